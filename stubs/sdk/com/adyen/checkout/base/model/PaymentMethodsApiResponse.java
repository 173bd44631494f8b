// Stand-in for the Adyen checkout SDK (a billing service, not rebuilt): only what this app calls.
package com.adyen.checkout.base.model;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The payment methods that the backend offers for an order: their types, in the order given.
 */
public class PaymentMethodsApiResponse {
    public static final Serializer SERIALIZER = new Serializer();

    private final List<String> mPaymentMethodTypes = new ArrayList<>();

    public List<String> getPaymentMethodTypes() {
        return mPaymentMethodTypes;
    }

    public static final class Serializer {
        public PaymentMethodsApiResponse deserialize(JSONObject json) {
            PaymentMethodsApiResponse response = new PaymentMethodsApiResponse();
            JSONArray methods = json.optJSONArray("paymentMethods");
            for (int i = 0; methods != null && i < methods.length(); i++) {
                JSONObject method = methods.optJSONObject(i);
                if (method != null && method.has("type")) {
                    response.mPaymentMethodTypes.add(method.optString("type"));
                }
            }
            return response;
        }
    }
}
