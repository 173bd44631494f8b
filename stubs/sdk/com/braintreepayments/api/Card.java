// Stand-in for the Braintree payments SDK (a billing service, not rebuilt): only what this app calls.
package com.braintreepayments.api;

import android.text.TextUtils;

import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.PaymentMethodNonce;

import java.util.UUID;

public class Card {

    /**
     * Answers a new nonce for the card, or an error when it has no number.
     */
    public static void tokenize(BraintreeFragment fragment, CardBuilder cardBuilder) {
        // The nonce is made here from the last four digits and a random UUID, unlike the Braintree
        // SDK, which sends the card to the gateway for its nonce.
        String number = cardBuilder.getCardNumber();
        if (TextUtils.isEmpty(number) || number.length() < 4) {
            fragment.postError(new ErrorWithResponse("Credit card number is required"));
            return;
        }
        fragment.postNonce(new PaymentMethodNonce("card-" + number.substring(number.length() - 4) + "-" + UUID.randomUUID()));
    }
}
