/*
 * Bridges the Drop-in payment flow to a backend. Each callback wraps the component's JSON in a
 * "stateData" object, Base64-encodes it and sends it with the static BillingService.orderNo
 * through the shared ApplicationSDK client, blocking until the response arrives. makePaymentsCall
 * sends the first submission, and makeDetailsCall sends follow-up data after an action. Both read
 * data.payData from the reply: a non-empty "action" becomes an ACTION result, otherwise the result
 * is FINISHED with resultCode.
 */
package gg.ralvolin.billing.service;

import android.util.Base64;

import com.adyen.checkout.dropin.service.CallResult;
import com.adyen.checkout.dropin.service.DropInService;
import com.adyen.checkout.redirect.RedirectComponent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import gg.ralvolin.billing.service.utils.NGGRequest;

import java.io.IOException;

import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class BSDropInService extends DropInService {

    private static final String TAG = BSDropInService.class.getSimpleName();

    @Override
    public CallResult makePaymentsCall(JSONObject paymentComponentJson) {
        try {
            // getJSONObject throws if "paymentMethod" is absent, which ends up as an ERROR result
            // with the message "JSONException".
            JSONObject paymentMethod = paymentComponentJson.getJSONObject("paymentMethod");

            JSONObject stateData = new JSONObject()
                    .put("stateData", paymentMethod)
                    .put("returnUrl", RedirectComponent.getReturnUrl(getApplicationContext()));

            byte[] extraData_bytes = stateData.toString().getBytes(); // Base64 변환
            String extraData = Base64.encodeToString(extraData_bytes, Base64.DEFAULT);

            // The order number is read from shared static state, so it must already be set before
            // Drop-in invokes this callback.
            Request req = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/pay/execPay", "orderNo=" + BillingService.orderNo + "&extraData=" + extraData);
            Response response = ApplicationSDK.client.newCall(req).execute();
            // A non-2xx reply is reported with the same "IOException" message as a transport
            // failure, so callers cannot tell the two apart.
            if (response.isSuccessful()) {
                String body = response.body().string();

                JSONObject root = new JSONObject(body);
                JSONObject data = root.getJSONObject("data");
                JSONObject payData = data.getJSONObject("payData");

                // 구매인지 아닌지 판단
                PurchaseActivity.isPurchase = payData.getString("orderNo").startsWith("1");

                String next = payData.getJSONObject("action").toString();

                // An empty action serializes to exactly "{}". For example, payData {"action":{}}
                // skips this branch and goes on to the result handling below.
                if (!(next.equals("{}"))) { // action
                    return new CallResult(CallResult.ResultType.ACTION, next);
                } else {

                    // "EMPTY" is kept when the reply has no resultCode. A string value such as
                    // "Authorised" becomes its plain text through toString.
                    String resultCode = "EMPTY";
                    if (payData.has("resultCode"))
                        resultCode = payData.get("resultCode").toString();

                    // The body is parsed again with Gson only to read the top-level "success"
                    // flag. That flag decides between FINISHED and ERROR when there is no action.
                    JsonObject jo = JsonParser.parseString(body).getAsJsonObject();
                    JsonPrimitive success = jo.getAsJsonPrimitive("success");

                    if (success.getAsBoolean()) {
                        return new CallResult(CallResult.ResultType.FINISHED, resultCode);
                    } else {
                        return new CallResult(CallResult.ResultType.ERROR, "execPay success return false!");
                    }
                }
            } else {
                return new CallResult(CallResult.ResultType.ERROR, "IOException");
            }

        } catch (IOException e) {
            e.printStackTrace();
            return new CallResult(CallResult.ResultType.ERROR, "IOException");
        } catch (JSONException e) {
            e.printStackTrace();
            return new CallResult(CallResult.ResultType.ERROR, "JSONException");
        }
    }

    @Override
    public CallResult makeDetailsCall(JSONObject actionComponentJson) {
        try {
            // Unlike the payment call, no returnUrl is added here.
            JSONObject stateData = new JSONObject()
                    .put("stateData", actionComponentJson);

            byte[] extraData_bytes = stateData.toString().getBytes(); // Base64 변환
            String extraData = Base64.encodeToString(extraData_bytes, Base64.DEFAULT);

            Request req = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/pay/execPaySupplement", "orderNo=" + BillingService.orderNo + "&extraData=" + extraData);
            Response response = ApplicationSDK.client.newCall(req).execute();
            if (response.isSuccessful()) {
                String body = response.body().string();

                JSONObject root = new JSONObject(body);
                JSONObject data = root.getJSONObject("data");
                JSONObject payData = data.getJSONObject("payData");

                String next = payData.getJSONObject("action").toString();

                if (!(next.equals("{}"))) { // action
                    return new CallResult(CallResult.ResultType.ACTION, next);
                } else
                {
                    String resultCode = "EMPTY";
                    if (payData.has("resultCode"))
                        resultCode = payData.get("resultCode").toString();

                    // Unlike makePaymentsCall, the top-level "success" flag is not checked, so an
                    // empty action always finishes.
                    return new CallResult(CallResult.ResultType.FINISHED, resultCode);
                }
            } else {
                return new CallResult(CallResult.ResultType.ERROR, "IOException");
            }
        } catch (IOException e) {
            e.printStackTrace();
            return new CallResult(CallResult.ResultType.ERROR, "IOException");
        } catch (JSONException e) {
            e.printStackTrace();
            return new CallResult(CallResult.ResultType.ERROR, "JSONException");
        }
    }
}
