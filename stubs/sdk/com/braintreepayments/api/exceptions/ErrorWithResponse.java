// Stand-in for the Braintree payments SDK (a billing service, not rebuilt): only what this app calls.
package com.braintreepayments.api.exceptions;

/**
 * A request that the gateway refused, with its answer.
 */
public class ErrorWithResponse extends Exception {
    private final String mErrorResponse;

    public ErrorWithResponse(String errorResponse) {
        super(errorResponse);
        mErrorResponse = errorResponse;
    }

    public String getErrorResponse() {
        return mErrorResponse;
    }
}
