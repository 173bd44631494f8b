// Stand-in for the Adyen checkout SDK (a billing service, not rebuilt): only what this app calls.
package com.adyen.checkout.dropin.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the merchant's backend for the drop-in. Started with the chosen payment method's type,
 * it sends {"paymentMethod": {"type": …}} to makePaymentsCall off the main thread, passes each
 * ACTION to makeDetailsCall (the stand-in carries the action out as given), and on FINISHED starts
 * the result handler intent with the extra "payment_result". An ERROR delivers nothing.
 */
public abstract class DropInService extends Service {
    public static final String PAYMENT_METHOD_TYPE_KEY = "payment_method_type";
    public static final String RESULT_HANDLER_INTENT_KEY = "result_handler_intent";
    private static final String RESULT_KEY = "payment_result";

    public abstract CallResult makePaymentsCall(JSONObject paymentComponentJson);

    public abstract CallResult makeDetailsCall(JSONObject actionComponentJson);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String type = intent.getStringExtra(PAYMENT_METHOD_TYPE_KEY);
        Intent resultHandlerIntent = intent.getParcelableExtra(RESULT_HANDLER_INTENT_KEY);
        new Thread(() -> {
            CallResult result;
            try {
                result = makePaymentsCall(new JSONObject().put("paymentMethod", new JSONObject().put("type", type)));
                while (result.getType() == CallResult.ResultType.ACTION) {
                    result = makeDetailsCall(new JSONObject(result.getContent()));
                }
            } catch (JSONException e) {
                result = new CallResult(CallResult.ResultType.ERROR, e.getMessage());
            }
            CallResult finalResult = result;
            new Handler(Looper.getMainLooper()).post(() -> {
                if (finalResult.getType() == CallResult.ResultType.FINISHED && resultHandlerIntent != null) {
                    startActivity(new Intent(resultHandlerIntent)
                            .putExtra(RESULT_KEY, finalResult.getContent())
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                }
                stopSelf(startId);
            });
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
