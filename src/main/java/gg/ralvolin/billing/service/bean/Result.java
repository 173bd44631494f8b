/*
 * Plain holder filled by parsing. paymentMethods stays an untyped Gson JsonArray that readers walk
 * themselves, and each getter returns null when the reply lacks that field.
 */
package gg.ralvolin.billing.service.bean;

import com.google.gson.JsonArray;

/**
 * How an order is paid: a web page to open (redirectUrl, URL-encoded), a Braintree client token,
 * or the Adyen payment methods, kept as the backend sends them.
 */
public class Result {
    private String redirectUrl;
    private String token;
    private JsonArray paymentMethods;

    public String getRedirectUrl() {
        return redirectUrl;
    }

    public String getToken() {
        return token;
    }

    public JsonArray getPaymentMethods() {
        return paymentMethods;
    }
}
