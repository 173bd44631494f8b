// Stand-in for the Braintree payments SDK (a billing service, not rebuilt): only what this app calls.
package com.braintreepayments.api.models;

public class PaymentMethodNonce {
    private final String mNonce;

    /**
     * Concrete here, unlike the SDK's abstract PaymentMethodNonce.
     */
    public PaymentMethodNonce(String nonce) {
        mNonce = nonce;
    }

    public String getNonce() {
        return mNonce;
    }
}
