// Stand-in for the Braintree payments SDK (a billing service, not rebuilt): only what this app calls.
package com.braintreepayments.api.models;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The gateway configuration fetched for a client authorization.
 */
public class Configuration {
    private final String mAuthorization;

    public Configuration(String authorization) {
        mAuthorization = authorization;
    }

    public String toJson() {
        try {
            // Fixed JSON here; the SDK returns the gateway's fetched configuration.
            return new JSONObject().put("clientApiUrl", "braintree-stand-in").put("authorization", mAuthorization).toString();
        } catch (JSONException e) {
            return "{}";
        }
    }
}
