// Stand-in for the Adyen checkout SDK (a billing service, not rebuilt): only what this app calls.
package com.adyen.checkout.card;

import android.content.Context;

import com.adyen.checkout.core.api.Environment;

/**
 * Settings of the card payment page of the drop-in.
 */
public class CardConfiguration {
    private final String mClientKey;
    private final String mShopperReference;
    private final boolean mShowStorePaymentField;
    private final Environment mEnvironment;

    CardConfiguration(Builder builder) {
        mClientKey = builder.mClientKey;
        mShopperReference = builder.mShopperReference;
        mShowStorePaymentField = builder.mShowStorePaymentField;
        mEnvironment = builder.mEnvironment;
    }

    public static class Builder {
        private final String mClientKey;
        private String mShopperReference;
        private boolean mShowStorePaymentField = true;
        private Environment mEnvironment = Environment.TEST;

        /**
         * The context argument is ignored here, while Adyen's builder reads the shopper locale
         * from it; this stub keeps no locale at all.
         */
        public Builder(Context context, String clientKey) {
            mClientKey = clientKey;
        }

        public Builder setShopperReference(String shopperReference) {
            mShopperReference = shopperReference;
            return this;
        }

        public Builder setShowStorePaymentField(boolean showStorePaymentField) {
            mShowStorePaymentField = showStorePaymentField;
            return this;
        }

        public Builder setEnvironment(Environment environment) {
            mEnvironment = environment;
            return this;
        }

        public CardConfiguration build() {
            return new CardConfiguration(this);
        }
    }
}
