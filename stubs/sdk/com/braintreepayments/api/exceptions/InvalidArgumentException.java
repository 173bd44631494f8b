// Stand-in for the Braintree payments SDK (a billing service, not rebuilt): only what this app calls.
package com.braintreepayments.api.exceptions;

public class InvalidArgumentException extends Exception {
    public InvalidArgumentException(String message) {
        super(message);
    }
}
