/*
 * Collects a card number, expiry date and CVV in a Braintree card form, tokenizes them through the
 * host PurchaseActivity's Braintree fragment, and sends the resulting nonce to the backend's
 * execPay endpoint for an order. Braintree results come back through the PaypalMessageListener
 * methods. onConfigurationFetched sets up the form and gathers device data,
 * onPaymentMethodNonceCreated starts execPay, and onError and onCancel report problems. A
 * successful payment replaces the main layout with a PurchaseResultFragment for the action. A
 * refused payment shows the server message and finishes the activity a second later. The
 * activity's progress bar is shown when paying starts and hidden again on the error, no-order and
 * response paths.
 */
package gg.ralvolin.billing.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.braintreepayments.api.Card;
import com.braintreepayments.api.DataCollector;
import com.braintreepayments.api.interfaces.BraintreeResponseListener;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.CardBuilder;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.braintreepayments.cardform.OnCardFormFieldFocusedListener;
import com.braintreepayments.cardform.OnCardFormSubmitListener;
import com.braintreepayments.cardform.utils.CardType;
import com.braintreepayments.cardform.view.CardEditText;
import com.braintreepayments.cardform.view.CardForm;
import com.braintreepayments.cardform.view.ExpirationDateEditText;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.ralvolin.billing.service.utils.NGGRequest;
import gg.ralvolin.billing.service.utils.ToastUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class CreditCardFragment extends Fragment implements OnCardFormFieldFocusedListener, OnCardFormSubmitListener, View.OnClickListener, PaypalMessageListener, TextWatcher {
    /**
     * Used only as the log tag for this fragment's Log calls.
     */
    private final String TAG = CreditCardFragment.class.getSimpleName();

    /**
     * The two argument keys hold the action (param1) and the order number (param2), as written by
     * newInstance and read in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private CardForm card_form;
    private View btn_purchase;
    /**
     * Decides which order number is paid and which result screen follows: "Purchase" uses this
     * fragment's own orderNo, any other action uses BillingService.orderNo.
     */
    private String action;
    /**
     * Card brand recomputed from the entered number whenever focus moves off the card-number
     * field.
     */
    private CardType mCardType;
    private CardEditText cardEditText;
    private ExpirationDateEditText expirationDateEditText;
    private String orderNo;
    /**
     * Filled asynchronously by DataCollector after the configuration arrives, and stays null until
     * that callback runs; execPay sends it with the order.
     */
    private String mDeviceData;

    public CreditCardFragment() {
    }

    /**
     * Values go into the arguments Bundle rather than fields so that Android can restore them when
     * it recreates the fragment.
     */
    public static CreditCardFragment newInstance(String action, String orderNo) {
        CreditCardFragment fragment = new CreditCardFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, action);
        args.putString(ARG_PARAM2, orderNo);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, action and orderNo remain null.
        if (getArguments() != null) {
            action = getArguments().getString(ARG_PARAM1);
            orderNo = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself.
        View rootView = inflater.inflate(R.layout.fragment_credit_card, container, false);
        rootView.findViewById(R.id.btn_return).setOnClickListener(this);
        card_form = rootView.findViewById(R.id.card_form);
        card_form.setVisibility(View.VISIBLE);
        card_form.setOnFormFieldFocusedListener(this);
        card_form.setOnCardFormSubmitListener(this);
        cardEditText = card_form.getCardEditText();
        // Both the number and expiry fields report to afterTextChanged, so the purchase button is
        // re-checked after every edit to either field.
        cardEditText.addTextChangedListener(this);
        expirationDateEditText = card_form.getExpirationDateEditText();
        expirationDateEditText.addTextChangedListener(this);
        btn_purchase = rootView.findViewById(R.id.btn_purchase);
        btn_purchase.setOnClickListener(this);
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null) {
            // Only the number, expiry and CVV are validated; the cardholder name is disabled, and
            // postal code and mobile number are optional. The same setup runs again in
            // onConfigurationFetched.
            card_form.cardRequired(true)
                    .cardholderName(CardForm.FIELD_DISABLED)
                    .expirationRequired(true)
                    .cvvRequired(true)
                    .postalCodeRequired(false)
                    .mobileNumberRequired(false)
                    .actionLabel("Purchase")
                    .setup(getActivity());
        }
    }

    @Override
    public void onCardFormFieldFocused(View field) {
        // Brand detection is skipped while the activity has no Braintree fragment yet.
        if (getActivity() != null && (((PurchaseActivity) getActivity()).mBraintreeFragment == null)) {
            return;
        }
        // Runs only when another field gains focus and some card number has been typed; the field
        // is updated only when the detected brand differs.
        if (!(field instanceof CardEditText) && !TextUtils.isEmpty(card_form.getCardNumber())) {
            CardType cardType = CardType.forCardNumber(card_form.getCardNumber());
            if (mCardType != cardType) {
                mCardType = cardType;
            }
        }
    }

    @Override
    public void onCardFormSubmit() {
        // The form's keyboard action takes the same path as the purchase button.
        onPurchase();
    }

    /**
     * The progress bar shown here is hidden by onError, by the execPay callbacks, or when there is
     * no order to pay. The postal code is passed even though the form does not require it.
     */
    public void onPurchase() {
        if (getActivity() != null) {
            ((PurchaseActivity) getActivity()).showProgressBar();
            CardBuilder cardBuilder = new CardBuilder()
                    .cardNumber(card_form.getCardNumber())
                    .expirationMonth(card_form.getExpirationMonth())
                    .expirationYear(card_form.getExpirationYear())
                    .cvv(card_form.getCvv())
                    .postalCode(card_form.getPostalCode());
            // Tokenizing is asynchronous: the result comes back through
            // onPaymentMethodNonceCreated or onError rather than from this call.
            Card.tokenize(((PurchaseActivity) getActivity()).mBraintreeFragment, cardBuilder);
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_purchase) {
            onPurchase();
        } else if (v.getId() == R.id.btn_return) {
            if (getActivity() != null) {
                // Popping the back stack returns to whichever fragment was shown before this one.
                getActivity().getSupportFragmentManager().popBackStack();
            }
        }
    }

    @Override
    public void onConfigurationFetched(Configuration configuration) {
        // Configuration events that arrive while this fragment is not on screen are ignored, so
        // neither setup nor device-data collection runs.
        if (!this.isVisible()) {
            return;
        }
        //initialization
        if (getActivity() != null) {
            card_form.cardRequired(true)
                    .cardholderName(CardForm.FIELD_DISABLED)
                    .expirationRequired(true)
                    .cvvRequired(true)
                    .postalCodeRequired(false)
                    .mobileNumberRequired(false)
                    .actionLabel("Purchase")
                    .setup(getActivity());
            // The collected device data is kept for the later execPay request.
            DataCollector.collectDeviceData(((PurchaseActivity) getActivity()).mBraintreeFragment, new BraintreeResponseListener<String>() {
                @Override
                public void onResponse(String deviceData) {
                    mDeviceData = deviceData;
                }
            });
        }
    }

    @Override
    public void onError(Exception error) {
        Log.i(TAG, "Error received (" + error.getClass() + ") : " + error.getMessage() + " | " + error.toString());
        if (getActivity() != null) {
            // Hiding the progress bar here ends a tokenize attempt that failed.
            ToastUtil.toastToMain(getActivity(), error.getMessage());
            ((PurchaseActivity) getActivity()).hideProgressBar();
        }
    }

    @Override
    public void onBraintreePaymentResult(BraintreePaymentResult result) {
        Log.i(TAG, "onBraintreePaymentResult: ");
    }

    @Override
    public void onCancel(int requestCode) {
        Log.i(TAG, "onCancel: " + requestCode);
        if (getActivity() != null) {
            ToastUtil.toastToMain(getActivity(), getString(R.string.Payment_cancelled));
        }
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        if (getActivity() != null) {
            ((PurchaseActivity) getActivity()).showProgressBar();
        }
        String nonce = paymentMethodNonce.getNonce();
        // For example, action "Purchase" with orderNo "A1" pays "A1". Any other action pays
        // BillingService.orderNo, and when that is empty no request is made and the progress bar
        // is hidden.
        if (action.equals("Purchase")) {
            // Posting to the main looper runs execPay after the current callback returns, on the
            // UI thread.
            new Handler(Looper.getMainLooper()).post(() -> execPay(nonce, orderNo));
        } else if (!BillingService.orderNo.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> execPay(nonce, BillingService.orderNo));
        } else if (getActivity() != null) {
            ((PurchaseActivity) getActivity()).hideProgressBar();
        }
    }

    private void execPay(String nonce, String orderNo) {
        if (getActivity() != null) {
            ((PurchaseActivity) getActivity()).showProgressBar();
        }
        // Form-style body: for orderNo "A1" and nonce "n1" it reads
        // orderNo=A1&deviceData=<collected data>&extraData={"nonce":"n1"}.
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/pay/execPay", "orderNo=" + orderNo + "&deviceData=" + mDeviceData + "&extraData={\"nonce\":\"" + nonce + "\"}");
        // OkHttp runs these callbacks on its worker thread, so toasts go through toastToMain.
        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v1/pay/execPay onFailure: " + e.getMessage());
                if (getActivity() != null) {
                    ((PurchaseActivity) getActivity()).hideProgressBar();
                    // Any network-level failure is reported with the time-out message.
                    ToastUtil.toastToMain(getActivity(), getString(R.string.Payment_time_out));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // If the fragment is detached, the body is never read and the response is only
                // closed.
                if (getActivity() != null) {
                    ((PurchaseActivity) getActivity()).hideProgressBar();
                    ResponseBody body = response.body();
                    if (body != null) {
                        // string() reads the whole body and closes it.
                        String bodyStr = body.string();
                        JsonObject jsonObject = JsonParser.parseString(bodyStr).getAsJsonObject();
                        // The reply must hold a boolean "success"; on false, "codeMsg" carries the
                        // text shown to the user.
                        if (jsonObject.getAsJsonPrimitive("success").getAsBoolean()) {
                            if (action.equals("Purchase")) {
                                ToastUtil.toastToMain(getActivity(), getString(R.string.Purchase_Successful));
                                if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                    // The result fragment goes onto the back stack; for "Purchase"
                                    // it fetches the order data that becomes the activity result.
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Purchase", ""))
                                            .addToBackStack("").commit();
                                }
                            } else if (action.equals("Recharging")) {
                                ToastUtil.toastToMain(getContext(), getString(R.string.Purchase_Successful));
                                // A static flag on PurchaseActivity is set after a successful
                                // recharge, before the result screen is shown.
                                PurchaseActivity.requestUserCash = true;
                                if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                    getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Recharging", ""))
                                            .addToBackStack("").commit();
                                }
                            }
                        } else {
                            ToastUtil.toastToMain(getActivity(), jsonObject.getAsJsonPrimitive("codeMsg").getAsString());
                            // The activity is finished after 1000 ms, and getActivity is checked
                            // again because the fragment may detach during the delay.
                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }, 1000);
                        }
                    }
                } else {
                    response.close();
                }
            }
        });
    }


    /**
     * Empty body, needed only to satisfy TextWatcher; afterTextChanged does the work.
     */
    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // The button is only ever enabled here, never disabled, and the CVV is not part of this
        // check.
        if (cardEditText.isValid() && expirationDateEditText.isValid()) {
            btn_purchase.setEnabled(true);
        }
    }
}
