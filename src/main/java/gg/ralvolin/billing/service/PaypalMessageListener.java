/*
 * Callback set through which Braintree configuration, nonce, payment result, cancel and error
 * events reach a payment screen such as CreditCardFragment.
 */
package gg.ralvolin.billing.service;

import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PaymentMethodNonce;

public interface PaypalMessageListener {
    void onBraintreePaymentResult(BraintreePaymentResult result);
    void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce);
    void onConfigurationFetched(Configuration configuration);
    void onCancel(int requestCode);
    void onError(Exception error);

}
