// Stand-in for the Braintree payments SDK (a billing service, not rebuilt): only what this app calls.
package com.braintreepayments.api;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PaymentMethodNonce;

/**
 * Stands for one activity's Braintree session and reports to that activity's own listeners,
 * on the main thread: the configuration once created, then each nonce or error.
 */
public class BraintreeFragment {
    private final Activity mActivity;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());

    private BraintreeFragment(Activity activity) {
        mActivity = activity;
    }

    /**
     * @throws InvalidArgumentException for an empty authorization
     */
    public static BraintreeFragment newInstance(Activity activity, String authorization) throws InvalidArgumentException {
        // Only an empty authorization is refused in this stub; the Braintree SDK also refuses a
        // string that is neither a tokenization key nor a client token.
        if (TextUtils.isEmpty(authorization)) {
            throw new InvalidArgumentException("Tokenization Key or Client Token was invalid.");
        }
        BraintreeFragment fragment = new BraintreeFragment(activity);
        // The configuration is built from the authorization alone, with no network call, unlike
        // the Braintree SDK, which fetches it from the gateway.
        fragment.mMainHandler.post(() -> {
            if (activity instanceof ConfigurationListener) {
                ((ConfigurationListener) activity).onConfigurationFetched(new Configuration(authorization));
            }
        });
        return fragment;
    }

    void postNonce(PaymentMethodNonce nonce) {
        mMainHandler.post(() -> {
            if (mActivity instanceof PaymentMethodNonceCreatedListener) {
                ((PaymentMethodNonceCreatedListener) mActivity).onPaymentMethodNonceCreated(nonce);
            }
        });
    }

    void postError(Exception error) {
        mMainHandler.post(() -> {
            if (mActivity instanceof BraintreeErrorListener) {
                ((BraintreeErrorListener) mActivity).onError(error);
            }
        });
    }
}
