// Stand-in for the Braintree payments SDK (a billing service, not rebuilt): only what this app calls.
package com.braintreepayments.api;

import com.braintreepayments.api.interfaces.BraintreeResponseListener;

import java.util.UUID;

public class DataCollector {

    /**
     * Answers the device data for a payment: a new correlation id.
     */
    public static void collectDeviceData(BraintreeFragment fragment, BraintreeResponseListener<String> listener) {
        // The stub answers at once, with only a random correlation id.
        listener.onResponse("{\"correlation_id\":\"" + UUID.randomUUID() + "\"}");
    }
}
