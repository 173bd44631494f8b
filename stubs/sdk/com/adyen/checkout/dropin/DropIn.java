// Stand-in for the Adyen checkout SDK (a billing service, not rebuilt): only what this app calls.
package com.adyen.checkout.dropin;

import android.content.Context;
import android.content.Intent;

import com.adyen.checkout.base.model.PaymentMethodsApiResponse;
import com.adyen.checkout.dropin.service.DropInService;

public final class DropIn {

    /**
     * The stand-in has no payment page to show: it starts the configured DropInService with the
     * first offered payment method's type, as if the shopper had picked it.
     */
    public static void startPayment(Context context, PaymentMethodsApiResponse paymentMethodsApiResponse, DropInConfiguration dropInConfiguration) {
        if (paymentMethodsApiResponse == null || paymentMethodsApiResponse.getPaymentMethodTypes().isEmpty()) {
            return;
        }
        Intent intent = new Intent(context, dropInConfiguration.mServiceClass)
                .putExtra(DropInService.PAYMENT_METHOD_TYPE_KEY, paymentMethodsApiResponse.getPaymentMethodTypes().get(0))
                .putExtra(DropInService.RESULT_HANDLER_INTENT_KEY, dropInConfiguration.mResultHandlerIntent);
        context.startService(intent);
    }
}
