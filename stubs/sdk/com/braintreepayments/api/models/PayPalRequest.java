// Stand-in for the Braintree payments SDK (a billing service, not rebuilt): only what this app calls.
package com.braintreepayments.api.models;

/**
 * A one-time PayPal payment of an amount.
 */
public class PayPalRequest {
    public static final String INTENT_SALE = "sale";

    private final String mAmount;
    private String mCurrencyCode;
    /**
     * Left null here; the SDK defaults intent to authorize, readable via getIntent.
     */
    private String mIntent;

    public PayPalRequest(String amount) {
        mAmount = amount;
    }

    public PayPalRequest currencyCode(String currencyCode) {
        mCurrencyCode = currencyCode;
        return this;
    }

    public PayPalRequest intent(String intent) {
        mIntent = intent;
        return this;
    }

    public String getAmount() {
        return mAmount;
    }

    public String getCurrencyCode() {
        return mCurrencyCode;
    }
}
