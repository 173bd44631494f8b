// Stand-in for the Adyen checkout SDK (a billing service, not rebuilt): only what this app calls.
package com.adyen.checkout.dropin;

import android.content.Context;
import android.content.Intent;

import com.adyen.checkout.base.model.payments.Amount;
import com.adyen.checkout.card.CardConfiguration;
import com.adyen.checkout.core.api.Environment;
import com.adyen.checkout.core.exception.CheckoutException;
import com.adyen.checkout.dropin.service.DropInService;

/**
 * What the drop-in needs: the service that talks to the backend, the environment, the card page's
 * settings, the amount and the intent that receives the result.
 */
public class DropInConfiguration {
    final Class<? extends DropInService> mServiceClass;
    final Environment mEnvironment;
    final CardConfiguration mCardConfiguration;
    final Amount mAmount;
    final Intent mResultHandlerIntent;

    DropInConfiguration(Builder builder) {
        mServiceClass = builder.mServiceClass;
        mEnvironment = builder.mEnvironment;
        mCardConfiguration = builder.mCardConfiguration;
        mAmount = builder.mAmount;
        mResultHandlerIntent = builder.mResultHandlerIntent;
    }

    public static class Builder {
        private final Class<? extends DropInService> mServiceClass;
        private Environment mEnvironment = Environment.TEST;
        private CardConfiguration mCardConfiguration;
        private Amount mAmount;
        private Intent mResultHandlerIntent;

        public Builder(Context context, Class<? extends DropInService> serviceClass) {
            mServiceClass = serviceClass;
        }

        public Builder setEnvironment(Environment environment) {
            mEnvironment = environment;
            return this;
        }

        public Builder addCardConfiguration(CardConfiguration cardConfiguration) {
            mCardConfiguration = cardConfiguration;
            return this;
        }

        /**
         * @throws CheckoutException for an amount without a three-letter currency or below zero
         */
        public Builder setAmount(Amount amount) throws CheckoutException {
            // Any three-letter string passes as a currency in this stub; the Adyen SDK also
            // refuses a currency code that it does not support.
            if (amount.getCurrency() == null || amount.getCurrency().length() != 3 || amount.getValue() < 0) {
                throw new CheckoutException("Currency and a value of 0 or more are needed.");
            }
            mAmount = amount;
            return this;
        }

        public Builder setResultHandlerIntent(Intent resultHandlerIntent) {
            mResultHandlerIntent = resultHandlerIntent;
            return this;
        }

        public DropInConfiguration build() {
            return new DropInConfiguration(this);
        }
    }
}
