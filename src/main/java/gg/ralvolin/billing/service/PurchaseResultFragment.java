/*
 * Shows the result screen after a payment and decides when and how the host activity closes, based
 * on the first argument. For "Purchase" it fetches formatted order data for
 * BillingService.orderNo. It then sets the serialized purchase data, response code and signature
 * as the activity's OK result before closing. Crypto and host orders mark BillingService as
 * pending, and host orders wait for the confirm button. close() waits closeTime milliseconds. It
 * then either finishes the activity for purchase types or returns to a fresh PurchaseFragment.
 */
package gg.ralvolin.billing.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import gg.ralvolin.billing.service.bean.GetBuyIntentTypeAdapter;
import gg.ralvolin.billing.service.bean.INAPP_PURCHASE_DATA;
import gg.ralvolin.billing.service.bean.JsonRootBean;
import gg.ralvolin.billing.service.bean.OrderData;
import gg.ralvolin.billing.service.utils.NGGRequest;
import gg.ralvolin.billing.service.utils.ToastUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class PurchaseResultFragment extends Fragment {

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Selects the branch in onCreateView and the exit route in close().
     */
    private String mParam1;
    private String mParam2;
    public static final String TAG = PurchaseResultFragment.class.getSimpleName();
    TextView tv_result;
    /**
     * Delay in milliseconds before close() acts: 3000 by default, set to 5000 for crypto orders
     * and to 500 after the host-order confirm tap.
     */
    private int closeTime = 3000;


    public PurchaseResultFragment() {
    }

    public static PurchaseResultFragment newInstance(String param1, String param2) {
        PurchaseResultFragment fragment = new PurchaseResultFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
        // Cleared as soon as any result screen is created, whatever its type.
        BillingService.needSendCanceled = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_purchase_result, container, false);
        TextView btn_confirm = rootView.findViewById(R.id.btn_confirm);
        tv_result = rootView.findViewById(R.id.tv_result);

        switch (mParam1){
            case "Purchase": //in-app purchase
                tv_result.setText(getString(R.string.Purchase_Successful));
                // close() is not called here; provisioning calls it once the order-data response
                // has a body.
                provisioning();
                break;
            case "Balance":
                tv_result.setText(getString(R.string.Purchase_Successful));
                // "Balance" bypasses close() and finishes the activity itself after 3000 ms.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if(getActivity() != null) {
                            getActivity().finish();
                        }
                    }
                }, closeTime);
                break;
            case "BitpayPurchase": //crypto order
            case "BitpayRecharging": //crypto credits order
                BillingService.isPending = true;
                tv_result.setText(R.string.bitpay_hint);
                // After 5000 ms, close() finishes the activity for "BitpayPurchase" but replaces
                // the screen with PurchaseFragment for "BitpayRecharging".
                closeTime = 5000;
                close();
                break;
            case "HostPurchase":
                BillingService.isPending = true;
                tv_result.setText(R.string.host_purchase_hint);
                if (btn_confirm != null) {
                    btn_confirm.setVisibility(View.VISIBLE);
                    btn_confirm.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Disabling the button means the close is scheduled only once;
                            // "HostPurchase" then finishes the activity after 500 ms.
                            btn_confirm.setEnabled(false);
                            closeTime = 500;
                            close();

                        }
                    });
                }
                break;
            default:
                // For example, "Recharging" shows the payment text and, after 3000 ms, goes back
                // to PurchaseFragment because it is not one of the finishing types.
                tv_result.setText(getString(R.string.Payment_Successful));
                close();
                break;
        }
        return rootView;
    }

    private void provisioning() {
        // The order number comes from BillingService, not from this fragment's arguments.
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/order/formatOrderData", "orderNo=" + BillingService.orderNo);
        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only logged, and close() is not called on this path.
                Log.i(TAG, "/v1/order/formatOrderData onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null) {
                    String bodyStr = body.string();
                    // The anonymous TypeToken keeps the generic OrderData type so that Gson can
                    // build JsonRootBean<OrderData>.
                    JsonRootBean<OrderData> jrb = new Gson().fromJson(bodyStr, new TypeToken<JsonRootBean<OrderData>>() {
                    }.getType());
                    if (jrb.getSuccess()) {
                        OrderData orderData = jrb.getData();
                        INAPP_PURCHASE_DATA inapp_purchase_data = orderData.getINAPP_PURCHASE_DATA();
                        // The registered adapter decides how INAPP_PURCHASE_DATA is written as the
                        // JSON string placed in the result.
                        Gson gson = new GsonBuilder().registerTypeAdapter(INAPP_PURCHASE_DATA.class, new GetBuyIntentTypeAdapter()).create();
                        String inappPurchaseDataJson = gson.toJson(inapp_purchase_data, INAPP_PURCHASE_DATA.class);
                        Intent intent = new Intent();
                        intent.putExtra("RESPONSE_CODE", orderData.getRESPONSE_CODE());
                        intent.putExtra("INAPP_PURCHASE_DATA", inappPurchaseDataJson);
                        intent.putExtra("INAPP_DATA_SIGNATURE", orderData.getINAPP_DATA_SIGNATURE());
                        // The result is set only while the fragment is still attached to its
                        // activity.
                        if (getActivity() != null) {
                            getActivity().setResult(Activity.RESULT_OK, intent);
                        }
                    } else {
                        // On a server failure, codeMsg is toasted and the screen still closes on
                        // the usual delay.
                        ToastUtil.toastToMain(getContext(), jrb.getCodeMsg());
                    }
                    close();
                }
            }
        });
    }

    private void close() {
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            // Purchase types end the activity. Every other type replaces the main layout with a
            // new PurchaseFragment.
            if (mParam1.equals("Purchase") || mParam1.equals("BitpayPurchase") || mParam1.equals("HostPurchase")) {
                if(getActivity() != null) {
                    getActivity().finish();
                }
            } else {
                if (getFragmentManager() != null) {
                    // The replacement is not added to the back stack, so pressing back does not
                    // return to this result screen.
                    getFragmentManager().beginTransaction().replace(R.id.mainLayout, PurchaseFragment.newInstance("", "")).commit();
                }
            }
        }, closeTime);
    }
}
