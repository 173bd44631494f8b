// Stand-in for the Adyen checkout SDK (a billing service, not rebuilt): only what this app calls.
package com.adyen.checkout.dropin.service;

/**
 * What a DropInService call answers: an action to carry out, a final result, or an error.
 */
public class CallResult {
    public enum ResultType {
        ACTION, FINISHED, ERROR
    }

    private final ResultType mType;
    private final String mContent;

    public CallResult(ResultType type, String content) {
        mType = type;
        mContent = content;
    }

    public ResultType getType() {
        return mType;
    }

    public String getContent() {
        return mContent;
    }
}
