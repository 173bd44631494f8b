// Stand-in for the Braintree payments SDK (a billing service, not rebuilt): only what this app calls.
package com.braintreepayments.api;

import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.UUID;

public class PayPal {

    /**
     * The stand-in shows no PayPal page: the buyer approves at once, and a new nonce for the
     * amount and currency is answered.
     */
    public static void requestOneTimePayment(BraintreeFragment fragment, PayPalRequest request) {
        fragment.postNonce(new PaymentMethodNonce("paypal-" + request.getAmount() + "-" + request.getCurrencyCode() + "-" + UUID.randomUUID()));
    }
}
