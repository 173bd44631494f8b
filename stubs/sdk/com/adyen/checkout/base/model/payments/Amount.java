// Stand-in for the Adyen checkout SDK (a billing service, not rebuilt): only what this app calls.
package com.adyen.checkout.base.model.payments;

public class Amount {
    private String mCurrency;
    private int mValue;

    public String getCurrency() {
        return mCurrency;
    }

    public void setCurrency(String currency) {
        mCurrency = currency;
    }

    public int getValue() {
        return mValue;
    }

    public void setValue(int value) {
        mValue = value;
    }

    @Override
    public String toString() {
        return mValue + " " + mCurrency;
    }
}
