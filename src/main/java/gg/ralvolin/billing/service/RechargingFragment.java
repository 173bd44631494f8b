/*
 * Runs a coin-recharge screen: the user picks a preset amount or types a custom one, picks a
 * payment method and accepts the agreement, then the code creates an order on the server. The
 * order response decides the next step: a redirect page in WebViewActivity, the Adyen drop-in, the
 * Braintree PayPal flow, or a hand-off to a credit-card fragment. The preset list reaches the
 * screen through a static field set by newInstance. The chosen method id and pay type also live in
 * static fields, which the adapters' row clicks set and the order request reads. When a Braintree
 * nonce arrives through the listener callbacks implemented here, execPay submits it against the
 * stored order number and, on success, replaces this screen with the result fragment.
 */
package gg.ralvolin.billing.service;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.adyen.checkout.base.model.PaymentMethodsApiResponse;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import gg.ralvolin.billing.service.bean.PayData;
import gg.ralvolin.billing.service.bean.PayMethod;
import gg.ralvolin.billing.service.bean.RechargingQuantity;
import gg.ralvolin.billing.service.bean.Result;
import gg.ralvolin.billing.service.dobuleclick.DoubleClickUtil;
import gg.ralvolin.billing.service.utils.NGGRequest;
import gg.ralvolin.billing.service.utils.ToastUtil;
import gg.ralvolin.billing.service.view.TextViewDrawable;
import gg.ralvolin.billing.service.view.TwoTextViewDrawable;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the click listener for the root, the buttons and every row of both adapters, so
 * onClick routes purely on the clicked view's id.
 */
public class RechargingFragment extends Fragment implements View.OnClickListener, PaypalMessageListener {
    public static final String TAG = RechargingFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Static, so the choice persists across instances of this screen. While it is empty the
     * purchase button stays disabled, and it is passed to Integer.parseInt when an order is
     * created, so by then it must hold a numeric id.
     */
    public static String selectedPayMethodId = "";
    /**
     * Compared against "bitpay", "rapyd", "braintreePayPal" and "braintreeCreditCard" to pick the
     * flow after the order is created.
     */
    public static String selectedPayType;
    /**
     * Set by newInstance and shared by every instance; the quantity adapter keeps a reference to
     * the same list.
     */
    private static List<RechargingQuantity> quantityList;
    /**
     * Set true when this screen hands off to the credit-card or result fragment. When the view is
     * rebuilt on return, it stops onCreateView from resetting selectedPayQuantityId to the first
     * preset.
     */
    private boolean fromNextFragment;
    private String mParam1;
    private String mParam2;


    /**
     * Last preset row tapped. It stays null until a row is tapped, and afterTextChanged then falls
     * back to the first preset's market price.
     */
    private RechargingQuantity quantityClicked;
    private ViewGroup about_dialog;
    private TwoTextViewDrawable btn_recharging_spinner;
    private ImageView im_off_bg;
    private TextViewDrawable spinner_about;
    private TextView tv_event_tittle, tv_event_content, tv_fake_amount, tv_off_value, tv_amount, tv_recharging_rate;
    private RecyclerView recharging_quantity_list;
    private RecyclerView recharging_method_list;
    private CheckBox checkbox_agreement;
    private CheckBox checkbox_payhost;
    /**
     * True after the "Other Amount" row is chosen. In that mode the promotion views are hidden and
     * the amount label shows the typed value.
     */
    private boolean inEditMode;

    private PayMethodsListRecyclerViewAdapter payMethodsListRecyclerViewAdapter;
    /**
     * payClientToken comes from a non-empty token in the order response; payCurrency comes from
     * orderData and is also the PayPal currency.
     */
    private String payClientToken, payCurrency;
    private int realAmountMicros;

    /**
     * Loaded from the "config" preferences in onCreateView. While true, a "bitpay" purchase shows
     * the prompt dialog before any order is created.
     */
    private boolean allowPromptBitypayDialog = true;
    private ViewGroup vg_bitpayPrompt;

    /**
     * "0" marks a custom amount: orderRechargeCreate sends the custom price only when goodsId is
     * 0.
     */
    private String selectedPayQuantityId = "0";
    /**
     * Filled from tv_amount's text with the currency symbol stripped. It is sent as the custom
     * price and is also the PayPal amount in launchSinglePayment.
     */
    private String selectedPayCustomPrice = "0.00";

    public RechargingFragment() {
    }

    /**
     * The list is not stored in the arguments, so a fragment rebuilt from its Bundle sees whatever
     * list the static field holds at that time. The two strings go into the arguments and are read
     * back in onCreate.
     */
    public static RechargingFragment newInstance(String param1, String param2, List<RechargingQuantity> quantityList) {
        RechargingFragment fragment = new RechargingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        RechargingFragment.quantityList = quantityList;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Clears BillingService.needSendCanceled on every start, including returns from the
     * credit-card or result fragment.
     */
    @Override
    public void onStart() {
        BillingService.needSendCanceled = false;
        super.onStart();
    }

    /**
     * Releases the host activity's PayPal listener. The null check skips this when the fragment is
     * already detached, and the cast assumes the host is PurchaseActivity.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null) {
            ((PurchaseActivity) getActivity()).destroyPayPalListener();
        }
    }

    /**
     * Binds the views and wires all their listeners. It reads quantityList.get(0) several times,
     * so the list must not be empty, and the initial setText on et_quantity runs the text watcher
     * before the agreement checkbox is bound.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_recharging, container, false);
        root.findViewById(R.id.recharging_fragment_parent).setOnClickListener(this);
        root.findViewById(R.id.btn_return).setOnClickListener(this);
        root.findViewById(R.id.tv_coin_tittle).setSelected(true);
        tv_recharging_rate = root.findViewById(R.id.tv_recharging_rate);
        tv_recharging_rate.setText(String.format("(1%s=1%s)", PurchaseActivity.symbolUser, getText(R.string.Coin)));
//觸發Promotion標題設定
        tv_event_tittle = root.findViewById(R.id.tv_event_tittle);
        tv_event_content = root.findViewById(R.id.tv_event_content);
        // The promotion title and content are shown only while PurchaseActivity.hasPromotion is
        // set.
        if (PurchaseActivity.hasPromotion) {
            tv_event_tittle.setVisibility(View.VISIBLE);
            tv_event_content.setVisibility(View.VISIBLE);
        } else {
            tv_event_tittle.setVisibility(View.GONE);
            tv_event_content.setVisibility(View.GONE);
        }
        about_dialog = root.findViewById(R.id.about_dialog);
        // Mirrors about_dialog's visibility onto spinner_about's activated state after each layout
        // pass, so any code that shows or hides the dialog keeps the toggle in step without
        // updating it directly.
        about_dialog.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newVis = about_dialog.getVisibility();
                if (newVis == View.GONE) {
                    spinner_about.setActivated(false);
                } else if (newVis == View.VISIBLE) {
                    spinner_about.setActivated(true);
                }
            }
        });
        tv_fake_amount = root.findViewById(R.id.tv_fake_amount);
        im_off_bg = root.findViewById(R.id.im_off_bg);

        tv_off_value = root.findViewById(R.id.tv_off_value);
//        Discount label
        // This requires quantityList to hold at least one entry. The first entry's discount drives
        // the label.
        String discount = quantityList.get(0).getDiscount();
        // If the discount text is not an integer, parsing fails and the value stays 0.
        int integerDiscount = 0;
        try {
            integerDiscount = Integer.parseInt(discount);
        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
        // For example, a discount of "80" gives 100 - 80 = 20 and the label "-20"; an unparsable
        // discount gives "-100".
        int resultValue = 100 - integerDiscount;
        tv_off_value.setText(String.format("-%s", resultValue));
        tv_amount = root.findViewById(R.id.tv_amount);
        TextView btn_purchase = root.findViewById(R.id.btn_purchase);
        btn_purchase.setOnClickListener(this);

        spinner_about = root.findViewById(R.id.spinner_about);
        spinner_about.setOnClickListener(this);

        btn_recharging_spinner = root.findViewById(R.id.btn_recharging_spinner);
        btn_recharging_spinner.setOnClickListener(this);
        // Each edit to the quantity field recomputes the price labels and the purchase button
        // state.
        btn_recharging_spinner.et_quantity.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }


            @Override
            public void afterTextChanged(Editable s) {
                // With a promotion, tv_fake_amount shows the entered value and tv_amount shows the
                // selected preset's market price, or the first preset's if none was tapped. In
                // custom edit mode the promotion views are hidden and tv_amount is overwritten
                // with the entered value.
                if (PurchaseActivity.hasPromotion) {
                    tv_fake_amount.setText(PurchaseActivity.symbolUser + s);
                    if (quantityClicked != null) {
                        tv_amount.setText(PurchaseActivity.symbolUser + quantityClicked.getMarketPrice());
                    } else {
                        tv_amount.setText(PurchaseActivity.symbolUser + quantityList.get(0).getMarketPrice());
                    }
                    if (inEditMode) {
                        handlePromotion(false);
                        tv_amount.setText(PurchaseActivity.symbolUser + s);
                    } else {
                        handlePromotion(true);
                    }

                } else {
                    tv_amount.setText(PurchaseActivity.symbolUser + s);
                }
                // Empty text counts as a quantity of 0.
                int quantity = 0;
                if (!s.toString().isEmpty()) {
                    quantity = Integer.parseInt(s.toString());
                }
                // Enabling and disabling are asymmetric here. An enabled button is only turned off
                // when the quantity drops to 0 or below, and a disabled one is only turned on when
                // the agreement is ticked, the quantity is positive and a method id is set.
                if (btn_purchase.isEnabled()) {
                    if (quantity <= 0) {
                        btn_purchase.setEnabled(false);
                    }
                } else if (checkbox_agreement != null && checkbox_agreement.isChecked() && quantity > 0 && !TextUtils.isEmpty(selectedPayMethodId)) {
                    btn_purchase.setEnabled(true);
                }
            }
        });
        // Fires the text watcher right away with the first preset's price, which fills the amount
        // labels before the lists are set up.
        btn_recharging_spinner.et_quantity.setText(quantityList.get(0).getPrice());
        //        Quantity list
        recharging_quantity_list = root.findViewById(R.id.recharging_quantity_list);

        // Same mirroring as for about_dialog: the spinner button is activated while the quantity
        // list is visible.
        recharging_quantity_list.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newVis = recharging_quantity_list.getVisibility();
                if (newVis == View.GONE) {
                    btn_recharging_spinner.setActivated(false);
                } else if (newVis == View.VISIBLE) {
                    btn_recharging_spinner.setActivated(true);
                }
            }
        });

        recharging_quantity_list.setLayoutManager(new LinearLayoutManager(getContext()));
        // The adapter shows every preset plus one trailing "Other Amount" row.
        recharging_quantity_list.setAdapter(new RechargingQuantityListRecyclerViewAdapter(RechargingFragment.quantityList));
        // A default quantity id is taken only on a fresh view. When returning from a following
        // screen, the earlier choice is kept.
        if (!RechargingFragment.quantityList.isEmpty() && !fromNextFragment) {
            selectedPayQuantityId = RechargingFragment.quantityList.get(0).getId();
        }
        recharging_method_list = root.findViewById(R.id.recharging_method_list);
        // Payment methods are laid out in a three-column grid.
        recharging_method_list.setLayoutManager(new GridLayoutManager(getContext(), 3));
        payMethodsListRecyclerViewAdapter = new PayMethodsListRecyclerViewAdapter();
        recharging_method_list.setAdapter(payMethodsListRecyclerViewAdapter);
        // Takes the method already marked checked as the selection; if several are checked, the
        // last one wins. With no methods and no earlier selection, the purchase button is
        // disabled.
        if (PurchaseActivity.rechargingMethods != null && PurchaseActivity.rechargingMethods.size() > 0) {
            for (PayMethod tmpPayMethod : PurchaseActivity.rechargingMethods) {
                if (tmpPayMethod.isChecked()) {
                    selectedPayMethodId = tmpPayMethod.getId();
                    selectedPayType = tmpPayMethod.getPayType();
                }
            }
        } else {
            if (TextUtils.isEmpty(selectedPayMethodId)) {
                btn_purchase.setEnabled(false);
            }
        }
        checkbox_payhost = root.findViewById(R.id.cb_payhost_check);
        checkbox_agreement = root.findViewById(R.id.checkbox_agreement);
        // Recomputes the button state from scratch: agreement ticked, quantity text not empty and
        // a method id set. It also closes the quantity dropdown.
        checkbox_agreement.setOnCheckedChangeListener((v, isChecked) -> {
            btn_purchase.setEnabled((isChecked && !btn_recharging_spinner.et_quantity.getText().toString().isEmpty()) && !TextUtils.isEmpty(selectedPayMethodId));
            recharging_quantity_list.setVisibility(View.GONE);
        });
        root.findViewById(R.id.tv_agreement).setOnClickListener(this);

        if (getActivity() != null) {
            SharedPreferences sharedPreferences = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
            allowPromptBitypayDialog = sharedPreferences.getBoolean("allowPromptBitypayDialog", true);
        }
        vg_bitpayPrompt = root.findViewById(R.id.bitpay_prompt_dlglog);
        TextView btn_cancel = root.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vg_bitpayPrompt.setVisibility(View.GONE);
            }
        });
        TextView btn_confirm = root.findViewById(R.id.btn_confirm);
        // Continues the purchase that the bitpay prompt interrupted, using the same price
        // extraction and order call as the purchase button.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vg_bitpayPrompt.setVisibility(View.GONE);
                if (!TextUtils.isEmpty(tv_amount.getText().toString())) {
                    selectedPayCustomPrice = tv_amount.getText().toString().replace(PurchaseActivity.symbolUser, "");
                }
                orderRechargeCreate(Integer.parseInt(selectedPayMethodId), Integer.parseInt(selectedPayQuantityId), selectedPayCustomPrice);
            }
        });
        CheckBox checkbox_prompt = root.findViewById(R.id.checkbox_prompt);
        // Ticking "don't prompt" stores false and unticking stores true again. The value is
        // persisted with apply(), so the write happens asynchronously.
        checkbox_prompt.setOnCheckedChangeListener((v, isChecked) -> {
            allowPromptBitypayDialog = !isChecked;
            if (getActivity() != null) {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("config", Context.MODE_PRIVATE);
                sharedPreferences.edit()
                        .putBoolean("allowPromptBitypayDialog", allowPromptBitypayDialog)
                        .apply();
            }
        });

        // Sets the initial visibility of the struck price, discount label and badge from the
        // activity-wide promotion flag.
        handlePromotion(PurchaseActivity.hasPromotion);
        return root;
    }

    /**
     * Shows or hides the struck-through price, the discount label and its background together.
     */
    private void handlePromotion(boolean hasPromotion) {
        if (hasPromotion) {
            tv_fake_amount.setVisibility(View.VISIBLE);
            tv_off_value.setVisibility(View.VISIBLE);
            im_off_bg.setVisibility(View.VISIBLE);
        } else {
            tv_fake_amount.setVisibility(View.GONE);
            tv_off_value.setVisibility(View.GONE);
            im_off_bg.setVisibility(View.GONE);
        }
    }

    /**
     * The two spinner ids only toggle their popups. Any other click first closes both popups and
     * then acts by id.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_recharging_spinner) {
            if (recharging_quantity_list.getVisibility() == View.VISIBLE) {
                recharging_quantity_list.setVisibility(View.GONE);
            } else if (recharging_quantity_list.getVisibility() == View.GONE) {
                recharging_quantity_list.setVisibility(View.VISIBLE);
            }
        } else if (id == R.id.spinner_about) {
            if (about_dialog.getVisibility() == View.VISIBLE) {
                about_dialog.setVisibility(View.GONE);
            } else if (about_dialog.getVisibility() == View.GONE) {
                about_dialog.setVisibility(View.VISIBLE);
            }
        } else {
            about_dialog.setVisibility(View.GONE);
            recharging_quantity_list.setVisibility(View.GONE);
            if (id == R.id.recharging_fragment_parent) {
                if (recharging_quantity_list.getVisibility() == View.VISIBLE) {
                    recharging_quantity_list.setVisibility(View.GONE);
                }
            } else if (id == R.id.btn_return) {
                if (getActivity() != null) {
                    getActivity().getSupportFragmentManager().popBackStack();
                }
            } else if (id == R.id.item_recharge_list) {
                recharging_quantity_list.setVisibility(View.GONE);
                //            取得選中的充值資料
                Object objTag = v.getTag();
                if (objTag instanceof RechargingQuantity) {
                    inEditMode = false;
                    RechargingQuantity quantity = (RechargingQuantity) objTag;
                    quantityClicked = quantity;
                    selectedPayQuantityId = quantity.getId();
                    // inEditMode is cleared before setText, so the text watcher this triggers
                    // shows the promotion views for the preset.
                    btn_recharging_spinner.et_quantity.setText(quantity.getPrice());
                    btn_recharging_spinner.et_quantity.setEnabled(false);
                } else {
                    // inEditMode is set before setText("0"), so the watcher hides the promotion,
                    // and a quantity of 0 disables the purchase button. selectAll lets the first
                    // keystroke replace the 0.
                    inEditMode = true;
                    selectedPayQuantityId = "0";
                    btn_recharging_spinner.et_quantity.setEnabled(true);
                    btn_recharging_spinner.et_quantity.setText("0");
                    btn_recharging_spinner.et_quantity.requestFocus();
                    btn_recharging_spinner.et_quantity.selectAll();
                    if (getActivity() != null) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
                    }

                }
            } else if (id == R.id.item_recharge_method) {
                // Tapping the method that is already checked returns early with no refresh.
                // Otherwise the tapped method is checked, all others are unchecked, and the grid
                // is redrawn.
                PayMethod payMethod = (PayMethod) v.getTag();
                selectedPayMethodId = payMethod.getId();
                selectedPayType = payMethod.getPayType();
                for (PayMethod method : PurchaseActivity.rechargingMethods) {
                    if (method.getId().equals(selectedPayMethodId)) {
                        if (method.isChecked()) {
                            return;
                        } else {
                            method.setChecked(true);
                        }
                    }
                }
                for (PayMethod method : PurchaseActivity.rechargingMethods) {
                    if (!method.getId().equals(selectedPayMethodId)) {
                        method.setChecked(false);
                    }
                }
                payMethodsListRecyclerViewAdapter.notifyDataSetChanged();
            } else if (id == R.id.tv_agreement) {
                // Opens the terms page in whatever app handles ACTION_VIEW for the URI.
                Uri agreementUri;
                if (ApplicationSDK.preview) {
                    agreementUri = Uri.parse("https://ralvolin.gg/terms-and-privacy.html#terms");
                } else {
                    agreementUri = Uri.parse("https://ralvolin.gg/terms-and-privacy.html#terms");
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, agreementUri);
                startActivity(intent);
            } else if (id == R.id.btn_purchase) {
                // Returns early when DoubleClickUtil.check rejects this click for the button's id.
                if (DoubleClickUtil.check(v.getId())) return;
                // For "bitpay", the prompt is shown instead of ordering while prompting is
                // allowed; its confirm button then places the order.
                if (selectedPayType.equals("bitpay")) {
                    if (allowPromptBitypayDialog) {
                        if (vg_bitpayPrompt != null) {
                            vg_bitpayPrompt.setVisibility(View.VISIBLE);
                        }
                        return;
                    }
                }
                // The price is tv_amount's text without the currency symbol. For example, with a
                // symbol "$", "$12.50" becomes "12.50".
                if (!TextUtils.isEmpty(tv_amount.getText().toString())) {
                    selectedPayCustomPrice = tv_amount.getText().toString().replace(PurchaseActivity.symbolUser, "");
                }
                orderRechargeCreate(Integer.parseInt(selectedPayMethodId), Integer.parseInt(selectedPayQuantityId), selectedPayCustomPrice);
            }
        }
    }

    /**
     * The payType parameter receives the method id. strPayType captures selectedPayType at call
     * time, so the callback branches on the type in force when the order was placed even if the
     * user changes the selection meanwhile.
     */
    private void orderRechargeCreate(int payType, int goodsId, String customPrice) {
        if (getActivity() != null) {
            ((PurchaseActivity) getActivity()).showProgressBar();
        }
        String strPayType = selectedPayType;
        // The custom price is sent only for goodsId 0. For example, goodsId 5 sends
        // customPrice=0.00, while goodsId 0 with "12.50" sends customPrice=12.50.
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/orderRecharge/create", "channelName=" + BillingService.channelName + "&payType=" + payType + "&goodsId=" + goodsId + "&customPrice=" + (goodsId == 0 ? customPrice : "0.00"));
        // OkHttp runs these callbacks off the main thread, which is why toasts go through
        // ToastUtil.toastToMain and the Braintree steps are posted to the main looper.
        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v1/orderRecharge/create onFailure: " + e.getMessage());
                if (getActivity() != null) {
                    ((PurchaseActivity) getActivity()).hideProgressBar();
                    ToastUtil.toastToMain(getActivity(), getString(R.string.Payment_time_out));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final ResponseBody body = response.body();
                boolean braintreeHandle = false;
                if (body != null) {
                    String bodyStr = body.string();
                    Log.d(TAG, "orderRechargeCreate onResponse : " + bodyStr);
                    JsonObject jsonObject = JsonParser.parseString(bodyStr).getAsJsonObject();
                    // A successful response must carry data.orderData with orderNo, currency and
                    // realAmountMicros, plus data.payData. The order number is kept in
                    // BillingService for execPay and onConfigurationFetched.
                    if (jsonObject.getAsJsonPrimitive("success").getAsBoolean()) {
                        JsonObject data = jsonObject.getAsJsonObject("data");
                        BillingService.orderNo = data.getAsJsonObject("orderData").getAsJsonPrimitive("orderNo").getAsString();
                        payCurrency = data.getAsJsonObject("orderData").getAsJsonPrimitive("currency").getAsString();
                        realAmountMicros = data.getAsJsonObject("orderData").getAsJsonPrimitive("realAmountMicros").getAsInt();
                        PayData payData = new Gson().fromJson(data.getAsJsonObject("payData"), PayData.class);
                        Result res = payData.getResult();
                        if (res != null) {
                            // The redirect flows URL-decode the address and open it in
                            // WebViewActivity with the activity's request code, so the activity
                            // can tell which flow returned.
                            if (strPayType.equals("bitpay")) {
                                String url = res.getRedirectUrl();
                                if (!TextUtils.isEmpty(payCurrency) && !TextUtils.isEmpty(BillingService.orderNo) && !TextUtils.isEmpty(url) && getActivity() != null) {
                                    String decodeUrl = URLDecoder.decode(url, "UTF-8");
                                    Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                    intent.putExtra("url", decodeUrl);
                                    getActivity().startActivityForResult(intent, PurchaseActivity.BITPAY_RECHARGING_REQUEST_CODE);
                                }
                            } else if (strPayType.equals("rapyd")) {
                                String url = res.getRedirectUrl();
                                if (!TextUtils.isEmpty(payCurrency) && !TextUtils.isEmpty(BillingService.orderNo) && !TextUtils.isEmpty(url)) {
                                    String decodeRapydUrl = URLDecoder.decode(url, "UTF-8");
                                    if (getActivity() != null) {
                                        Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        intent.putExtra("url", decodeRapydUrl);
                                        intent.putExtra("title", "Rapyd");
                                        getActivity().startActivityForResult(intent, PurchaseActivity.RAPYD_RECHARGING_REQUEST_CODE);
                                    }
                                }
                            } else {
                                // A non-empty token selects the Braintree path, which is deferred
                                // until after the progress bar is hidden. Without a token, a
                                // paymentMethods result goes to the Adyen drop-in.
                                if (!TextUtils.isEmpty(res.getToken())) {
                                    payClientToken = res.getToken();
                                    braintreeHandle = true;
                                } else {
                                    if (res.getPaymentMethods() != null) {
                                        String resultJson = new Gson().toJson(payData.getResult());
                                        PaymentMethodsApiResponse paymentMethodResponse = null;
                                        // The result is re-serialized to JSON so Adyen's own
                                        // serializer can parse it. If that fails, the drop-in
                                        // receives null.
                                        try {
                                            paymentMethodResponse = PaymentMethodsApiResponse.SERIALIZER.deserialize(new JSONObject(resultJson));
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                        if (getActivity() != null)
                                            ((PurchaseActivity) getActivity()).startDropIn(paymentMethodResponse, payCurrency, realAmountMicros);
                                    } else {
                                        if (getActivity() != null) {
                                            ToastUtil.toastToMain(getActivity(), "Error parameter");
                                        }
                                    }
                                }
                            }
                        } else {
                            if (getActivity() != null) {
                                ToastUtil.toastToMain(getActivity(), "Error result is null");
                            }
                        }
                    } else {
                        if (getActivity() != null) {
                            ToastUtil.toastToMain(getActivity(), jsonObject.getAsJsonPrimitive("codeMsg").getAsString());
                        }
                    }
                }
                // Hides the progress bar for every response, with or without a body, before any
                // Braintree step starts.
                if (getActivity() != null) {
                    ((PurchaseActivity) getActivity()).hideProgressBar();
                }

                // Runs only when both an order number and a currency exist. On the first pass
                // (initPaypal false) it installs the Braintree listener on this fragment for
                // PayPal, or on a new CreditCardFragment for cards; the PayPal payment itself then
                // starts from onConfigurationFetched. On later passes it starts PayPal directly or
                // opens the card screen.
                if (braintreeHandle) {
                    if (!TextUtils.isEmpty(BillingService.orderNo) && !TextUtils.isEmpty(payCurrency)) {
                        new Handler(Looper.getMainLooper()).post(new Runnable() {
                            @Override
                            public void run() {
                                if (getActivity() != null) {
                                    if (!((PurchaseActivity) getActivity()).initPaypal) {
                                        if (strPayType.equals("braintreePayPal")) {
                                            ((PurchaseActivity) getActivity()).initBraintreeListener(RechargingFragment.this, payClientToken);
                                        } else if (strPayType.equals("braintreeCreditCard")) {
                                            CreditCardFragment fragment = CreditCardFragment.newInstance("Recharging", "");
                                            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                                getActivity().getSupportFragmentManager().beginTransaction()
                                                        .replace(R.id.mainLayout, fragment)
                                                        .addToBackStack("Recharging")
                                                        .commit();
                                                ((PurchaseActivity) getActivity()).initBraintreeListener(fragment, payClientToken);
                                                // Marks the hand-off so that returning to this
                                                // screen keeps the chosen quantity.
                                                fromNextFragment = true;
                                            }
                                        }
                                    } else {

                                        if (strPayType.equals("braintreePayPal")) {
                                            launchSinglePayment();
                                        } else if (strPayType.equals("braintreeCreditCard")) {
                                            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                                getActivity().getSupportFragmentManager().beginTransaction()
                                                        .replace(R.id.mainLayout, CreditCardFragment.newInstance("Recharging", ""))
                                                        .addToBackStack("Recharging")
                                                        .commit();
                                                fromNextFragment = true;
                                            }
                                        }
                                    }
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Requests a one-time PayPal sale for selectedPayCustomPrice in payCurrency through the
     * activity's Braintree fragment. It relies on orderRechargeCreate having set payCurrency.
     */
    public void launchSinglePayment() {
        PayPalRequest request = new PayPalRequest(selectedPayCustomPrice)
                .currencyCode(payCurrency)
                .intent(PayPalRequest.INTENT_SALE);
        if (getActivity() != null) {
            PayPal.requestOneTimePayment(((PurchaseActivity) getActivity()).mBraintreeFragment, request);
        }
    }

    /**
     * Sends the Braintree nonce for the given order to the server; the result comes back on the
     * OkHttp callback thread.
     */
    private void execPay(String nonce, String orderNo) {//支付
        if (getActivity() != null) {
            ((PurchaseActivity) getActivity()).showProgressBar();
        }
        // extraData is JSON built by concatenation. For example, a nonce abc gives
        // extraData={"nonce":"abc"}.
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/pay/execPay", "orderNo=" + orderNo + "&extraData={\"nonce\":\"" + nonce + "\"}");
        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v1/pay/execPay onFailure: " + e.getMessage());
                if (getActivity() != null) {
                    ((PurchaseActivity) getActivity()).hideProgressBar();
                    ToastUtil.toastToMain(getActivity(), getString(R.string.Payment_time_out));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                final ResponseBody body = response.body();
                if (body != null) {
                    String bodyStr = body.string();
                    Log.i(TAG, "支付結果 =>  " + bodyStr);
                    JsonObject jsonObject = JsonParser.parseString(bodyStr).getAsJsonObject();
                    if (jsonObject.getAsJsonPrimitive("success").getAsBoolean()) {
                        Log.i(TAG, "支付成功 ~ ");
                        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                            ((PurchaseActivity) getActivity()).hideProgressBar();
                            PurchaseActivity.requestUserCash = true;//如果有付費完成才刷新我的虛擬幣資料
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Recharging", ""))
                                    .addToBackStack("")
                                    .commit();
                            fromNextFragment = true;
                        }
                        // Returns early because the success branch has already hidden the progress
                        // bar.
                        return;
                    } else {
                        if (getActivity() != null) {
                            ToastUtil.toastToMain(getActivity(), jsonObject.getAsJsonPrimitive("codeMsg").getAsString());
                        }
                    }
                }
                // Reached on a failure response or an empty body.
                if (getActivity() != null) {
                    ((PurchaseActivity) getActivity()).hideProgressBar();
                }
            }
        });
    }

    /**
     * Acts only once per activity, because it sets initPaypal on its first run. If an order
     * already exists and the selected method id is "2", it launches the PayPal payment on the main
     * thread.
     */
    @Override
    public void onConfigurationFetched(Configuration configuration) {
        Log.i(TAG, "onConfigurationFetched => " + configuration.toJson());
        if (getActivity() != null) {
            if (!((PurchaseActivity) getActivity()).initPaypal) {
                ((PurchaseActivity) getActivity()).initPaypal = true;

                if (!BillingService.orderNo.isEmpty()) {
                    if (selectedPayMethodId.equals("2")) {
                        new Handler(Looper.getMainLooper()).post(this::launchSinglePayment);
                    }
                }
            }
        }
    }

    /**
     * Hands the nonce to execPay on the main thread, but only when an order number exists.
     */
    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        Log.i(TAG, "onPaymentMethodNonceCreated => " + paymentMethodNonce.getNonce());
        String nonce = paymentMethodNonce.getNonce();
        if (!BillingService.orderNo.isEmpty()) {
            new Handler(Looper.getMainLooper()).post(() -> execPay(nonce, BillingService.orderNo));
        }
    }

    /**
     * Hides the progress bar and shows the error's message as a toast.
     */
    @Override
    public void onError(Exception error) {
        Log.i(TAG, "Error received (" + error.getClass() + ") : " + error.getMessage() + " | " + error.toString());
        if (getActivity() != null) {
            ((PurchaseActivity) getActivity()).hideProgressBar();
            ToastUtil.toastToMain(getActivity(), error.getMessage());
        }
    }

    /**
     * Only logs the result type; completion is handled through the nonce callback.
     */
    @Override
    public void onBraintreePaymentResult(BraintreePaymentResult braintreePaymentResult) {
        Log.i(TAG, "Braintree Payment Result received: " + braintreePaymentResult.getClass().getSimpleName());
    }

    /**
     * Shows a cancellation toast; the request code is only logged.
     */
    @Override
    public void onCancel(int requestCode) {
        Log.i(TAG, "onCancel => " + requestCode);
        if (getActivity() != null) {
            ToastUtil.toastToMain(getActivity(), getString(R.string.Payment_cancelled));
        }
    }

    /**
     * Reads PurchaseActivity.rechargingMethods directly on every bind, so after the checked flags
     * change, the data set is refreshed with notifyDataSetChanged.
     */
    private class PayMethodsListRecyclerViewAdapter
            extends RecyclerView.Adapter<PayMethodsListRecyclerViewAdapter.ViewHolder> {

        public PayMethodsListRecyclerViewAdapter() {
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_recharge_method, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            PayMethod payMethod = PurchaseActivity.rechargingMethods.get(position);

            holder.itemView.setTag(payMethod);
            Picasso.get().load(payMethod.getLogo()).placeholder(R.drawable.place_hoder_pay_type).into(holder.recharging_method_icon);
            // INVISIBLE rather than GONE keeps the checkmark's space, so cells do not shift when
            // the selection moves.
            if (payMethod.isChecked()) {
                holder.recharging_method_label_checked.setVisibility(View.VISIBLE);
            } else {
                holder.recharging_method_label_checked.setVisibility(View.INVISIBLE);
            }

        }

        @Override
        public int getItemCount() {
            return PurchaseActivity.rechargingMethods.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView recharging_method_icon;
            public final ImageView recharging_method_label_checked;

            public ViewHolder(View view) {
                super(view);
                // Row clicks go to the fragment's onClick, which recognizes them by the row root's
                // id and reads the PayMethod from the tag set in onBindViewHolder.
                view.setOnClickListener(RechargingFragment.this);
                recharging_method_icon = view.findViewById(R.id.recharging_method_icon);
                recharging_method_label_checked = view.findViewById(R.id.recharging_method_label_checked);
            }
        }
    }

    /**
     * Lists the presets plus one extra row for a custom amount.
     */
    private class RechargingQuantityListRecyclerViewAdapter
            extends RecyclerView.Adapter<RechargingQuantityListRecyclerViewAdapter.ViewHolder> {

        private final List<RechargingQuantity> quantityList;

        public RechargingQuantityListRecyclerViewAdapter(List<RechargingQuantity> quantityList) {
            this.quantityList = quantityList;
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_recharge_list, parent, false);
            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {

            // With 3 presets, for example, positions 0 to 2 show presets and position 3 shows
            // "Other Amount"; that row gets no RechargingQuantity tag.
            if (position == quantityList.size()) {
                holder.tv_quantity.setText(R.string.Other_Amount);//Other Amount
            } else {
                RechargingQuantity quantity = quantityList.get(position);
                holder.itemView.setTag(quantity);
                holder.tv_quantity.setText(quantity.getPrice());
            }

        }

        @Override
        public int getItemCount() {
            return quantityList.size() + 1;//1為自定義選項
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final TextView tv_quantity;

            public ViewHolder(View view) {
                super(view);
                view.setOnClickListener(RechargingFragment.this);
                // The row's label uses the id et_quantity inside the item layout.
                tv_quantity = view.findViewById(R.id.et_quantity);
            }
        }
    }
}
