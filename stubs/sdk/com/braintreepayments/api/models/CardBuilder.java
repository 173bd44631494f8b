// Stand-in for the Braintree payments SDK (a billing service, not rebuilt): only what this app calls.
package com.braintreepayments.api.models;

/**
 * The card to tokenize.
 */
public class CardBuilder {
    private String mCardNumber;
    private String mExpirationMonth;
    private String mExpirationYear;
    private String mCvv;
    private String mPostalCode;

    public CardBuilder cardNumber(String number) {
        mCardNumber = number;
        return this;
    }

    public CardBuilder expirationMonth(String expirationMonth) {
        mExpirationMonth = expirationMonth;
        return this;
    }

    public CardBuilder expirationYear(String expirationYear) {
        mExpirationYear = expirationYear;
        return this;
    }

    public CardBuilder cvv(String cvv) {
        mCvv = cvv;
        return this;
    }

    public CardBuilder postalCode(String postalCode) {
        mPostalCode = postalCode;
        return this;
    }

    public String getCardNumber() {
        return mCardNumber;
    }
}
