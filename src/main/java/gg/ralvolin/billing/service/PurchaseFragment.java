/*
 * Runs the purchase screen of the billing flow: it shows the game, the price and any discount, and
 * lets the user pick a payment method and accept the agreement. It then either creates an order on
 * the server or builds a hosted checkout URL and hands it to another component. Much of the state
 * is static and shared with PurchaseActivity and BillingService, including the selected method,
 * the price strings, the balance and the order number. The purchase button is re-evaluated from
 * that shared state whenever the method, the agreement box or the balance changes. Card, PayPal,
 * web and drop-in payments are started from the createOrder response, and the PayPal path returns
 * through the listener callbacks near the end of the class.
 */
package gg.ralvolin.billing.service;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.adyen.checkout.base.model.PaymentMethodsApiResponse;
import com.braintreepayments.api.PayPal;
import com.braintreepayments.api.exceptions.ErrorWithResponse;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PayPalRequest;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.squareup.picasso.Picasso;

import gg.ralvolin.billing.service.bean.GetBuyIntentTypeAdapter;
import gg.ralvolin.billing.service.bean.INAPP_PURCHASE_DATA;
import gg.ralvolin.billing.service.bean.OrderData;
import gg.ralvolin.billing.service.bean.OrderDataOuter;
import gg.ralvolin.billing.service.bean.PayData;
import gg.ralvolin.billing.service.bean.PayMethod;
import gg.ralvolin.billing.service.bean.Result;
import gg.ralvolin.billing.service.dobuleclick.DoubleClickUtil;
import gg.ralvolin.billing.service.utils.NGGRequest;
import gg.ralvolin.billing.service.utils.ToastUtil;
import gg.ralvolin.billing.service.view.TextViewDrawable;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Set;
import java.util.UUID;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for its own views and for every payment-method row, and as the
 * PaypalMessageListener that the activity's Braintree setup calls back into.
 */
public class PurchaseFragment extends Fragment implements View.OnClickListener, PaypalMessageListener {
    /**
     * Log tag; the class's simple name.
     */
    public static final String TAG = PurchaseFragment.class.getSimpleName();
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";


    /**
     * Whether tapping purchase with the "bitpay" method first shows the prompt overlay.
     * onCreateView loads it from the "config" preferences and the prompt's checkbox writes it
     * back.
     */
    private boolean allowPromptBitypayDialog = true;
    /**
     * Copied from ApplicationSDK.preview when the fragment is constructed. When true, every
     * balance check below treats the balance as sufficient, except the warning-only checks made
     * while the agreement is unchecked.
     */
    private boolean isSandboxEnv = ApplicationSDK.preview;

    /**
     * Set only by createOrder from the order response. Read later by the web-payment checks and by
     * launchSinglePayment.
     */
    private String currency;
    /**
     * Amount string from the order response. It is passed unchanged as the PayPal request amount
     * and must be non-empty before the web or PayPal payment is started.
     */
    private String realAmount;
    /**
     * Amount in micros from the order response, passed to startDropIn together with currency.
     */
    private int realAmountMicros;

    /**
     * Adapter over PurchaseActivity.payMethodsNoBalance. The balance method is shown by the
     * separate coin view, not as a row.
     */
    private PayMethodsListRecyclerViewAdapter payMethodsListRecyclerViewAdapter;

    /**
     * Points to whichever of the two recycler views onCreateView leaves visible, and it gets the
     * layout manager and adapter.
     */
    private RecyclerView purchase_method_list;
    private ViewGroup view_coin;
    private TextView tv_insufficient_balance;
    /**
     * True when the server's method list contains a "balance" entry. It picks the layout and gates
     * the balance refresh in onResume.
     */
    private boolean hasBalance;
    private ImageView iv_paymethod_coin_check;
    private TextView btn_purchase;
    private CheckBox checkbox_payhost;
    private ImageView iv_game_icon;
    private TextView tv_game_tittle;
    private TextView tv_symbol_sku;
    private TextView tv_total_price;
    private View place_holder;
    private TextView tv_balance;
    private TextView tv_symbol_user;
    private TextViewDrawable btn_recharge;


    private TextView tv_balance_text;
    private TextViewDrawable spinner_about;
    private ViewGroup about_dialog;

    private TextView tv_promotion;
    private ViewGroup layout_sale;

    private ViewGroup vg_bitpayPrompt;

    /**
     * Factory for the fragment; both strings are kept in the arguments bundle under fixed keys.
     */
    public static PurchaseFragment newInstance(String param1, String param2) {
        Log.i(TAG, "newInstance: ");
        PurchaseFragment fragment = new PurchaseFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate: ");
        if (getArguments() != null) {
            String mParam1 = getArguments().getString(ARG_PARAM1);
            String mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onStart() {
        // Set on every start, including when the user returns from a web or host payment.
        BillingService.needSendCanceled=true;
        super.onStart();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.i(TAG, "onCreateView: ");
        // Cleared each time the view is built. createHostOrderUrl and the "bitpay" path set it
        // back to true when the payment continues elsewhere.
        BillingService.isPending = false;
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_purchase, container, false);

        view.findViewById(R.id.purchase_fragment_parent).setOnClickListener(this);

        iv_game_icon = view.findViewById(R.id.iv_game_icon);
        tv_game_tittle = view.findViewById(R.id.tv_game_tittle);
        // Needs iv_game_icon and tv_game_tittle to be bound first, since it writes into them.
        getAndSetGameInfo();

        tv_symbol_sku = view.findViewById(R.id.tv_symbol_sku);
        tv_symbol_sku.setText(PurchaseActivity.symbolSku);

        tv_total_price = view.findViewById(R.id.tv_total_price);
        tv_total_price.setText(PurchaseActivity.marketingPrice);

        layout_sale=view.findViewById(R.id.layout_sale);
        place_holder=view.findViewById(R.id.place_holder);
        tv_promotion=view.findViewById(R.id.tv_promotion);
        // The discount comes from the first entry of the activity's quantityList and is shown as
        // the remaining percentage. A missing list or a non-numeric value counts as 0.
        if (PurchaseActivity.hasPromotion){
            layout_sale.setVisibility(View.VISIBLE);
            String salePercentageStr = "";
            if (getActivity() != null && ((PurchaseActivity)getActivity()).quantityList != null) {
                salePercentageStr = ((PurchaseActivity)getActivity()).quantityList.get(0).getDiscount();
            }
            int salePercentage = 0;
            try {
                salePercentage = Integer.parseInt(salePercentageStr);
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            // For example, a discount of "20" displays 80, and an unparsable discount displays
            // 100.
            int resultValue = 100 - salePercentage;
            tv_promotion.setText(String.valueOf(resultValue));
        }else {
            layout_sale.setVisibility(View.GONE);
        }

        tv_balance_text = view.findViewById(R.id.tv_balance_text);
        tv_balance = view.findViewById(R.id.tv_balance);
        tv_balance.setText(PurchaseActivity.userCash);

        tv_symbol_user = view.findViewById(R.id.tv_symbol_user);
        tv_symbol_user.setText(PurchaseActivity.symbolUser);


        btn_recharge = view.findViewById(R.id.btn_recharge);
        // Without recharge rights the button gets no click listener, and its text and icon are
        // tinted with a fixed color instead.
        if (PurchaseActivity.canRecharge) btn_recharge.setOnClickListener(this);
        else {
            btn_recharge.tv_text.setTextColor(0xFFCDCDCD);
            btn_recharge.iv_icon.setColorFilter(0xFFCDCDCD);
        }

        spinner_about=view.findViewById(R.id.spinner_about);

        view.findViewById(R.id.iv_close_about).setOnClickListener(this);
        view.findViewById(R.id.spinner_about).setOnClickListener(this);

        about_dialog=view.findViewById(R.id.about_dialog);
        // Runs on every layout pass, keeping the spinner's activated state in step with whether
        // the about panel is visible. This covers both the spinner and the close icon changing it.
        about_dialog .getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int newVis = about_dialog .getVisibility();
                if (newVis == View.GONE) {
                    spinner_about.setActivated(false);
                } else if (newVis == View.VISIBLE) {
                    spinner_about.setActivated(true);
                }
            }
        });

        // Two list views exist for the two layouts. The second replaces the first only when
        // methods exist but none is "balance", in which case the coin row and placeholder are
        // hidden.
        RecyclerView purchase_method_list01 = view.findViewById(R.id.purchase_method_list);
        RecyclerView purchase_method_list02 = view.findViewById(R.id.purchase_method_list02);
        purchase_method_list = purchase_method_list01;

        view_coin = view.findViewById(R.id.constraintLayout);

        if (PurchaseActivity.payMethods != null && PurchaseActivity.payMethods.size() > 0) {
            for (PayMethod payMethod : PurchaseActivity.payMethods) {
                if ("balance".equals(payMethod.getPayType())) {
                    hasBalance = true;
                    break;
                }
            }
            if (hasBalance) {
                view_coin.setVisibility(View.VISIBLE);
                place_holder.setVisibility(View.VISIBLE);
                purchase_method_list01.setVisibility(View.VISIBLE);
                purchase_method_list02.setVisibility(View.GONE);
            } else {
                view_coin.setVisibility(View.GONE);
                place_holder.setVisibility(View.GONE);
                purchase_method_list01.setVisibility(View.GONE);
                purchase_method_list02.setVisibility(View.VISIBLE);
                purchase_method_list = purchase_method_list02;
            }
        } else {
            view_coin.setVisibility(View.GONE);
            place_holder.setVisibility(View.GONE);
            purchase_method_list01.setVisibility(View.VISIBLE);
            purchase_method_list02.setVisibility(View.GONE);

        }
        // Three payment methods per row.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        purchase_method_list.setLayoutManager(gridLayoutManager);
        payMethodsListRecyclerViewAdapter=new PayMethodsListRecyclerViewAdapter();
        purchase_method_list.setAdapter(payMethodsListRecyclerViewAdapter);

        view.findViewById(R.id.iv_paymethod_coin).setOnClickListener(this);
        iv_paymethod_coin_check=view.findViewById(R.id.purchase_method_coin_checked);

        tv_insufficient_balance=view.findViewById(R.id.tv_insufficient_balance);

        btn_purchase = view.findViewById(R.id.btn_purchase);
        btn_purchase.setOnClickListener(this);
        checkbox_payhost = view.findViewById(R.id.cb_payhost_check);
        // Checking the payhost box at once builds the hosted URL and copies it to the clipboard.
        // Unchecking it does nothing here, but it changes how the purchase button routes.
        checkbox_payhost.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
              if (isChecked) createHostOrderUrl(true);
            }
         });

        // The field is declared further down in the class. It must be bound before the initial
        // enable state is computed just below.
        checkbox_agreement = view.findViewById(R.id.checkbox_agreement);

        // Initial button state. Both price and cash strings must parse as decimals, and this first
        // check does not apply isSandboxEnv; onResume enables the button afterwards in sandbox.
        if (PurchaseActivity.checkedPayMethod.getPayType().equals("balance")) {
            // 使用余额支付: 勾选同意手动 && 有足够余额
            if (Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash) && checkbox_agreement.isChecked()) {
                btn_purchase.setEnabled(true);
                tv_insufficient_balance.setVisibility(View.INVISIBLE);
            } else if (!checkbox_agreement.isChecked()) {
                btn_purchase.setEnabled(false);
            } else {
                btn_purchase.setEnabled(false);
                tv_insufficient_balance.setVisibility(View.VISIBLE);
            }
        } else {
            // 第三方支付: 勾选同意即可
            if (!ApplicationSDK.isCloudOrBS5){
                // The payhost option only exists outside the cloud/BS5 environment, and only for
                // methods that allow it.
                if (PurchaseActivity.checkedPayMethod.allowPayhost()) {
                    checkbox_payhost.setVisibility(View.VISIBLE);
                    checkbox_payhost.setChecked(false);
                }
            }
            if (checkbox_agreement.isChecked()) {
                btn_purchase.setEnabled(true);
                tv_insufficient_balance.setVisibility(View.INVISIBLE);
            }
        }

        // Re-evaluates the button whenever the agreement changes. Unchecking always disables
        // purchase, but the insufficient-balance warning still reflects the balance so the user
        // sees why it would stay disabled.
        checkbox_agreement.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // 勾选同意
                    if (PurchaseActivity.checkedPayMethod.getPayType().equals("balance")) {
                        // 使用余额支付
                        if (Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash)|| isSandboxEnv) {
                            // 有足够余额
                            btn_purchase.setEnabled(true);
                            tv_insufficient_balance.setVisibility(View.INVISIBLE);
                        } else {
                            // 没余额
                            btn_purchase.setEnabled(false);
                            tv_insufficient_balance.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // 第三方支付
                        btn_purchase.setEnabled(true);
                        tv_insufficient_balance.setVisibility(View.INVISIBLE);
                    }
                } else {
                    // 取消同意,限制购买
                    btn_purchase.setEnabled(false);
                    if (PurchaseActivity.checkedPayMethod.getPayType().equals("balance")) {
                        // 使用余额支付
                        if (Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash)|| isSandboxEnv) {
                            // 有足够余额
                            tv_insufficient_balance.setVisibility(View.INVISIBLE);
                        } else {
                            // 没余额
                            tv_insufficient_balance.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // 第三方支付
                        btn_purchase.setEnabled(false);
                        tv_insufficient_balance.setVisibility(View.INVISIBLE);
                    }
                }
            }
        });

        view.findViewById(R.id.tv_agreement).setOnClickListener(this);

        // The setting persists across launches once the user ticks "don't prompt again". Without
        // an activity the default of true is kept.
        if (getActivity()!=null)allowPromptBitypayDialog=getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("allowPromptBitypayDialog",true);

        // Prompt overlay shown before a "bitpay" purchase. Cancel only hides it; confirm continues
        // the purchase.
        vg_bitpayPrompt=view.findViewById(R.id.bitpay_prompt_dlglog);
        TextView btn_cancel = view.findViewById(R.id.btn_cancel);
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vg_bitpayPrompt.setVisibility(View.GONE);
            }
        });
        TextView btn_confirm = view.findViewById(R.id.btn_confirm);
        // Confirm uses the same routing as the purchase button but skips the prompt check, so the
        // overlay is not shown again.
        btn_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                vg_bitpayPrompt.setVisibility(View.GONE);
                // Hosted checkout is used in the cloud/BS5 environment for methods that are not
                // client-side, or elsewhere when the payhost box is checked. Every other case
                // creates the order directly.
                if ((ApplicationSDK.isCloudOrBS5&&!PurchaseActivity.checkedPayMethod.isPayClient())||(!ApplicationSDK.isCloudOrBS5&&checkbox_payhost.isChecked())){
                    createHostOrderUrl(false);
                } else{
                    createOrder();
                }
            }
        });

        CheckBox checkbox_prompt = view.findViewById(R.id.checkbox_prompt);
        // A checked box means "don't ask again", so the stored flag is the inverse of the box.
        checkbox_prompt.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                allowPromptBitypayDialog=!isChecked;
                if (getActivity()!=null)getActivity().getSharedPreferences("config", Context.MODE_PRIVATE).edit().putBoolean("allowPromptBitypayDialog",allowPromptBitypayDialog).apply();
            }
        });

        return view;
    }

    /**
     * Loads the icon and label of the app named by BillingService.packageName from the package
     * manager. Any failure, such as an unknown package, is logged and leaves the views unchanged.
     */
    private void getAndSetGameInfo() {
        try {
            if (getActivity() != null) {
                PackageManager pm = getActivity().getPackageManager();
                ApplicationInfo applicationInfo = pm.getApplicationInfo(BillingService.packageName, 0);
                // 获取应用图标
                Drawable icon = applicationInfo.loadIcon(pm);
                iv_game_icon.setImageDrawable(icon);

                PackageInfo packageInfo = pm.getPackageInfo(BillingService.packageName, 0);
                CharSequence appName = packageInfo.applicationInfo.loadLabel(pm);
                tv_game_tittle.setText(appName);
                tv_game_tittle.setSelected(true);
        }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Refreshes the user's balance when the activity has flagged it, for example after a recharge.
     * It then applies the sandbox override.
     */
    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");


        // 重新拉取用户余额
        if (PurchaseActivity.requestUserCash && hasBalance) {
            if (getActivity() != null) {
                ((PurchaseActivity) getActivity()).showProgressBar();
            }
            // Cleared before the request is sent, so one flag set triggers only one refresh even
            // if the fragment resumes again while it is in flight.
            PurchaseActivity.requestUserCash = false; // 请求后重置变量为false
            // Requests the same pre-order data the activity uses and reads only userData.userCash
            // from it.
            Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v2/order/beforeCreateShowData",
                    "channelName=" + BillingService.channelName + "&countryCode=" + BillingService.countryCode + "&productId=" + PurchaseActivity.sku);
            ApplicationSDK.client.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "/v1/order/beforeCreateShowData onFailure: " + e.getMessage());
                    if (getActivity() != null) {
                        ((PurchaseActivity) getActivity()).hideProgressBar();
                    }
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    ResponseBody body = response.body();
                    if (body != null) {
                        JsonObject jsonObject = JsonParser.parseString(body.string()).getAsJsonObject();
                        // A response without a "success" field, or one whose body is not a JSON
                        // object, throws inside the callback. In that case the progress bar below
                        // is not hidden.
                        if (jsonObject.getAsJsonPrimitive("success").getAsBoolean()) {
                            PurchaseActivity.userCash = jsonObject.getAsJsonObject("data").getAsJsonObject("userData").getAsJsonPrimitive("userCash").getAsString();

                            // OkHttp runs this callback on a background thread, so view updates
                            // are posted to the main looper. The null checks cover a view that has
                            // not been built yet.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    if (tv_balance != null) {
                                        tv_balance.setText(PurchaseActivity.userCash);
                                    }
                                    // Only the balance method depends on the cash value. The
                                    // agreement box is not consulted here, so sufficient cash
                                    // enables purchase even while it is unchecked.
                                    if (btn_purchase != null) {
                                        // 考虑到 balance => coin
                                        if (PurchaseActivity.checkedPayMethod.getPayType().equals("balance")) {
                                            // 使用余额支付
                                            if (Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash) || isSandboxEnv) {
                                                // 有足够余额
                                                btn_purchase.setEnabled(true);
                                                tv_insufficient_balance.setVisibility(View.INVISIBLE);
                                            } else {
                                                // 没余额
                                                btn_purchase.setEnabled(false);
                                                tv_insufficient_balance.setVisibility(View.VISIBLE);
                                            }

                                        }
                                    }
                                }
                            });
                        }
                    }

                    if (getActivity() != null) {
                        ((PurchaseActivity) getActivity()).hideProgressBar();
                    }
                }
            });
        }

        // 如果是沙盒环境, 余额默认够
        if (isSandboxEnv) {
            // Runs on every resume, after the initial state from onCreateView. In sandbox it
            // enables purchase regardless of the agreement box or the selected method.
            btn_purchase.setEnabled(true);
            tv_insufficient_balance.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * 复制内容到剪贴板
     */
    public void copyContentToClipboard(Context context, String content) {
        // Stores the text as plain clip data under a fixed label, replacing the current clipboard
        // content.
        ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData mClipData = ClipData.newPlainText("Label", content);
        cm.setPrimaryClip(mClipData);
    }


    /**
     * 官方游戏
     */
    public void sendInfoToFrontend(ContentValues contentValues, String msgType, Context context, boolean saveToDisk) {
        // Starts the InfoTransmitter service of another package through an explicit component,
        // with the action "sendInfoToFrontend". msgType is written into the caller's
        // ContentValues. Every entry is then copied as a string extra, so non-string values arrive
        // as their string form. Any exception, including a missing service, is only logged.
        try {
            Intent intent = new Intent();
            ComponentName cn =
                    new ComponentName(
                            "gg.ralvolin.player",
                            "gg.ralvolin.player.service.InfoTransmitter");
            intent.setAction("sendInfoToFrontend");
            intent.putExtra("saveToDisk", saveToDisk);
            contentValues.put("msgType", msgType);
            Set<String> set = contentValues.keySet();
            for (String key : set) {
                intent.putExtra(key, contentValues.getAsString(key));
            }
            intent.setComponent(cn);
            context.startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * BS游戏
     */
    public void sendInfoToBSFrontend(Context context, String paymentUrl) {
        // Asks an external command-processor service to open paymentUrl, using the action
        // "openUrl" and the "url" extra. Unlike sendInfoToFrontend, exceptions from startService
        // are not caught here.
        Intent intent = new Intent();
        ComponentName cn = new ComponentName(
                "com.bluestacks.BstCommandProcessor",
                "com.bluestacks.BstCommandProcessor.BstCommandProcessorService");
        intent.setComponent(cn);
        intent.setAction("openUrl");
        intent.putExtra("url", paymentUrl);
        context.startService(intent);
    }

    /**
     * Agreement checkbox; every purchase-enable decision in this class reads it.
     */
    private CheckBox checkbox_agreement;

    /**
     * 生成 host 支付链接
     */
    void createHostOrderUrl(boolean isPayhost) {
        // Builds the hosted checkout URL for the selected product and method. With isPayhost it
        // only copies the URL to the clipboard. Otherwise it hands the URL to the host environment
        // and shows the result screen. The pending flag marks the purchase as continuing outside
        // this fragment.
        BillingService.isPending = true;
        String paymentUrl;
        // The base is picked by environment and by ApplicationSDK.preview; the parameters follow
        // the '#' as a fragment, not as a query string.
        if (ApplicationSDK.isCloudOrBS5) {
            paymentUrl = !ApplicationSDK.preview
                    ? "https://pay.example/user/payment/checkout.html#"
                    : "https://sandbox.pay.example/user/payment/checkout.html#";
        } else {
            paymentUrl = !ApplicationSDK.preview
                    ? "https://checkout.store.example/checkout.html#"
                    : "https://preview-checkout.store.example/checkout.html#";
        }

        // A fresh random id is appended each time, so two calls for the same product never yield
        // the same URL. The session tokens t1 and t2 are carried in the URL.
        StringBuilder paramsBuilder = new StringBuilder("");
        paramsBuilder.append("channelName=").append(BillingService.channelName)
                .append("&dev=").append(BillingService.variant)
                .append("&countryCode=").append(BillingService.countryCode)
                .append("&version=2")
                .append("&productId=").append(PurchaseActivity.sku)
                .append("&payType=").append(PurchaseActivity.checkedPayMethod.getId())
                .append("&payName=").append(PurchaseActivity.checkedPayMethod.getPayType())
                .append("&developerPayload=").append(PurchaseActivity.developerPayload)
                .append("&t1=").append(BillingService.token)
                .append("&t2=").append(BillingService.loginToken)
                .append("&id=").append(UUID.randomUUID().toString())
                .append("&appid=").append(BillingService.appid);
        // The whole parameter string is encoded as one value, so separators are escaped too; for
        // example "a=1&b=2" becomes "a%3D1%26b%3D2". If encoding fails, the URL ends at '#'.
        String encodedParams = "";
        try {
            encodedParams = URLEncoder.encode(paramsBuilder.toString(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // The payhost path stays on this screen. Only the hand-off path below moves to the result
        // fragment.
        if (isPayhost) {
            if (getActivity() != null) {
                copyContentToClipboard(getActivity(), paymentUrl + encodedParams);
                ToastUtil.toastToMain(getActivity(),"已生成host信息到剪贴板");
            }
        } else {
            // The BS5 environment gets the URL through its command service. Other environments get
            // it through the InfoTransmitter message typed "paymentSDKURL".
            if (ApplicationSDK.isBS5) {
                if (getActivity() != null) {
                    sendInfoToBSFrontend(getActivity(), paymentUrl + encodedParams);
                }
            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put("paymentUrl", paymentUrl + encodedParams);
                contentValues.put("anyOtherINFO", "anyOtherINFO");
                if (getActivity() != null) sendInfoToFrontend(contentValues, "paymentSDKURL", getActivity().getApplicationContext(), false);
            }

            // The "HostPurchase" result screen is added to the back stack, so back returns to this
            // purchase screen.
            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, PurchaseResultFragment.newInstance("HostPurchase", "")).addToBackStack("").commit();
            }
        }
    }

    /**
     * Central click dispatch by view id. Method rows share the item_purchase_method id and carry
     * their PayMethod in the view tag.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.purchase_fragment_parent) {
            if(about_dialog.getVisibility()==View.VISIBLE){
                about_dialog.setVisibility(View.GONE);
            }
            if (purchase_method_list.getVisibility() == View.VISIBLE) {
            } else {
            }
        } else if (view.getId() == R.id.item_purchase_method) {
            // The tag is set in onBindViewHolder. The selection is stored before the checks below,
            // so it is updated even when the tapped row was already checked.
            PayMethod payMethod = (PayMethod) view.getTag();
            PurchaseActivity.checkedPayMethod = payMethod;
            // 标记选中的支付方式
            for (PayMethod payMethod1 : PurchaseActivity.payMethods) {
                // Tapping the row that is already checked returns here, skipping the rebind and
                // the re-evaluation.
                if (payMethod1.getId().equals(payMethod.getId())) {
                    if (payMethod1.isChecked()) {
                        return;
                    } else {
                        payMethod1.setChecked(true);
                    }
                }

            }
            // Leaves exactly one method checked, which also clears the balance method if it was
            // selected.
            for (PayMethod payMethod1 : PurchaseActivity.payMethods) {
                if (!payMethod1.getId().equals(payMethod.getId())) {
                    payMethod1.setChecked(false);
                }
            }
            // Rebinding hides the balance labels and the coin tick for the newly checked row.
            payMethodsListRecyclerViewAdapter.notifyDataSetChanged();
            // Deferred by 100 ms so it runs after the rebind queued above, whose onBindViewHolder
            // sets tv_insufficient_balance to INVISIBLE for the checked row.
            new Handler().postDelayed(() -> {
                if (PurchaseActivity.checkedPayMethod.getPayType().equals("balance")) {
                    // 使用余额支付
                    if (checkbox_agreement.isChecked()) {
                        // 同意协议
                        if (Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash) || isSandboxEnv) {
                            // 有足够余额
                            btn_purchase.setEnabled(true);
                            tv_insufficient_balance.setVisibility(View.INVISIBLE);
                        } else {
                            // 没余额
                            btn_purchase.setEnabled(false);
                            tv_insufficient_balance.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // Without agreement, purchase stays disabled. The warning still shows a
                        // real shortfall, and isSandboxEnv is not applied to it here.
                        btn_purchase.setEnabled(false);
                        if (Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash)) {
                            tv_insufficient_balance.setVisibility(View.INVISIBLE);
                        } else {
                            tv_insufficient_balance.setVisibility(View.VISIBLE);
                        }
                    }

                } else {
                    // 第三方支付
                    if (!ApplicationSDK.isCloudOrBS5){
                        // Switching to a method without payhost support hides and clears the box.
                        // Switching to one with support shows it unchecked, so a copied link is
                        // never assumed to carry over.
                        if (payMethod != null && payMethod.allowPayhost()) {
                            checkbox_payhost.setVisibility(View.VISIBLE);
                            checkbox_payhost.setChecked(false);
                        } else {
                            checkbox_payhost.setVisibility(View.GONE);
                            checkbox_payhost.setChecked(false);
                        }
                    }
                    if (checkbox_agreement.isChecked()) {
                        btn_purchase.setEnabled(true);
                        tv_insufficient_balance.setVisibility(View.INVISIBLE);
                    } else {
                        btn_purchase.setEnabled(false);
                        tv_insufficient_balance.setVisibility(View.INVISIBLE);
                    }
                }
            }, 100);

        } else if (view.getId() == R.id.tv_agreement) {
            Uri uri;
            // Both branches open the same terms page in a browser.
            if (ApplicationSDK.preview) {
                uri = Uri.parse("https://pay.example/terms-and-privacy.html#terms");
            } else {
                uri = Uri.parse("https://pay.example/terms-and-privacy.html#terms");
            }
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);

        } else if (view.getId() == R.id.btn_purchase) {
            // Returns early when DoubleClickUtil.check reports a repeat for this id, so a fast
            // double tap cannot create two orders.
            if (DoubleClickUtil.check(view.getId())) return;

            // With the prompt enabled, a "bitpay" purchase stops at the overlay; its confirm
            // button resumes the flow.
            if (PurchaseActivity.checkedPayMethod.getPayType().equals("bitpay")&& allowPromptBitypayDialog){
                if (vg_bitpayPrompt!=null)vg_bitpayPrompt.setVisibility(View.VISIBLE);
                return;
            }

            if ((ApplicationSDK.isCloudOrBS5&&!PurchaseActivity.checkedPayMethod.isPayClient())||(!ApplicationSDK.isCloudOrBS5&&checkbox_payhost.isChecked())){
                createHostOrderUrl(false);
            } else{
                createOrder();
            }
        } else if (view.getId() == R.id.btn_recharge) {
            // Debounced like the purchase button. The activity's getPayTypeList handles the
            // recharge flow with the argument "1".
            if (DoubleClickUtil.check(view.getId())) return;
            if (getActivity() != null) {
                ((PurchaseActivity) getActivity()).getPayTypeList("1");
            }
        } else if (view.getId() == R.id.iv_paymethod_coin) {
            // Selecting the coin method shows the balance labels that onBindViewHolder hides
            // whenever a list method is checked.
            tv_balance_text.setVisibility(View.VISIBLE);
            tv_balance.setVisibility(View.VISIBLE);
            tv_symbol_user.setVisibility(View.VISIBLE);

            if (!ApplicationSDK.isCloudOrBS5&&checkbox_payhost!=null){
                checkbox_payhost.setVisibility(View.GONE);
                checkbox_payhost.setChecked(false);
            }

            // 非 金币 其他方式支付全部取消选中
            if (PurchaseActivity.payMethods != null && PurchaseActivity.payMethods.size() > 0) {
                // Walks the full method list, including balance, unlike the adapter. The balance
                // entry becomes checkedPayMethod and every other method is unchecked.
                for (int i = 0; i < PurchaseActivity.payMethods.size(); i++) {
                    PayMethod payMethod = PurchaseActivity.payMethods.get(i);
                    if ("balance".equals(payMethod.getPayType())) {
                        PurchaseActivity.payMethods.get(i).setChecked(true);
                        PurchaseActivity.checkedPayMethod = PurchaseActivity.payMethods.get(i);
                        iv_paymethod_coin_check.setVisibility(View.VISIBLE);

                        // 如果勾上了协议
                        if (checkbox_agreement.isChecked()) {
                            // Same rule as the agreement listener: enabled only with enough cash
                            // or in sandbox. For example, a price of "4.99" against a cash value
                            // of "10.00" enables purchase.
                            if (Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash) || isSandboxEnv) {
                                // 有足够余额
                                btn_purchase.setEnabled(true);
                                tv_insufficient_balance.setVisibility(View.INVISIBLE);
                            } else {
                                // 没余额
                                btn_purchase.setEnabled(false);
                                tv_insufficient_balance.setVisibility(View.VISIBLE);
                            }
                        } else {
                            btn_purchase.setEnabled(false);
                            if (Double.parseDouble(PurchaseActivity.marketingPrice) <= Double.parseDouble(PurchaseActivity.userCash)) {
                                tv_insufficient_balance.setVisibility(View.INVISIBLE);
                            } else {
                                tv_insufficient_balance.setVisibility(View.VISIBLE);
                            }
                        }
                    } else {
                        payMethod.setChecked(false);
                    }
                }
                // Refreshes the rows so their check marks clear. The coin tick was already shown
                // above.
                payMethodsListRecyclerViewAdapter.notifyDataSetChanged();
            }
        } else if (view.getId()==R.id.spinner_about){
            // The global layout listener in onCreateView then marks the spinner as activated.
            about_dialog.setVisibility(View.VISIBLE);
        }else if (view.getId()==R.id.iv_close_about){
            about_dialog.setVisibility(View.GONE);
        }
    }

    /**
     * Binds PurchaseActivity.payMethodsNoBalance into the grid. Binding also updates views outside
     * the row, hiding the balance labels and coin tick when the bound method is checked.
     */
    private class PayMethodsListRecyclerViewAdapter extends RecyclerView.Adapter<PayMethodsListRecyclerViewAdapter.ViewHolder> {
        public PayMethodsListRecyclerViewAdapter() {
        }

        /**
         * Inflates one method tile; its click listener is attached in the ViewHolder.
         */
        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(getContext())
                    .inflate(R.layout.item_purchase_method, parent, false);
            return new ViewHolder(view);
        }

        /**
         * Loads the logo with Picasso, with a placeholder until it arrives. Exceptions thrown by
         * the load call are logged, and the row still binds.
         */
        @Override
        public void onBindViewHolder(final ViewHolder holder, int position) {
            PayMethod payMethod = PurchaseActivity.payMethodsNoBalance.get(position);
            holder.itemView.setTag(payMethod);
            try {
                Picasso.get()
                        .load(payMethod.getLogo())
                        .placeholder(R.drawable.place_hoder_pay_type)
                        .into(holder.purchase_method_icon);
            } catch (Exception e) {
                e.printStackTrace();
            }

            // A checked list method means the coin method is not selected, so the balance labels
            // and warning are hidden while this row shows its check mark.
            if (payMethod.isChecked()) {
                tv_balance_text.setVisibility(View.INVISIBLE);
                tv_balance.setVisibility(View.INVISIBLE);
                tv_symbol_user.setVisibility(View.INVISIBLE);
                tv_insufficient_balance.setVisibility(View.INVISIBLE);
                holder.purchase_method_label_checked.setVisibility(View.VISIBLE);
            } else {
                holder.purchase_method_label_checked.setVisibility(View.INVISIBLE);
            }

            if (payMethod.isChecked()) {
                iv_paymethod_coin_check.setVisibility(View.INVISIBLE);
            }
        }

        @Override
        public int getItemCount() {
            // Counts only the non-balance methods, so a list holding only "balance" shows an empty
            // grid.
            return PurchaseActivity.payMethodsNoBalance.size();
        }

        public class ViewHolder extends RecyclerView.ViewHolder {
            public final ImageView purchase_method_icon;
            public final ImageView purchase_method_label_checked;

            public ViewHolder(View view) {
                super(view);
                // Every tile routes its clicks to the fragment's onClick, which reads the
                // PayMethod from the tag.
                view.setOnClickListener(PurchaseFragment.this);
                purchase_method_icon = view.findViewById(R.id.purchase_method_icon);
                purchase_method_label_checked = view.findViewById(R.id.purchase_method_label_checked);
            }
        }
    }

    /**
     * Creates the order on the server and dispatches on its payData. isPullPay 0 means the order
     * was settled directly, as with balance, and 1 means an external payment must be started.
     * Other values change no view. On server failure it shows codeMsg and closes the activity.
     */
    private void createOrder() {
        // preview环境需求: 仅demo 商品可以购买
        if (!"3".equals(BillingService.appid) && ApplicationSDK.preview) {
            // In preview, only the app with appid "3" may create orders. Every other app gets a
            // toast and no request.
            if (getActivity() != null) {
                ToastUtil.toastToMain(getActivity(), "Only demo APP can purchase in preview env.");
            }
            return;
        }

        if (getActivity() != null) {
            ((PurchaseActivity) getActivity()).showProgressBar();
        }

        // The chosen method's id is sent as payType, with the product and developer payload of the
        // current purchase.
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v2/order/create", "channelName=" + BillingService.channelName + "&countryCode=" + BillingService.countryCode + "&productId=" + PurchaseActivity.sku + "&payType=" + PurchaseActivity.checkedPayMethod.getId() + "&developerPayload=" + PurchaseActivity.developerPayload);

        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v2/order/create onFailure: " + e.getMessage());
                if (getActivity() != null) {
                    ((PurchaseActivity) getActivity()).hideProgressBar();
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The progress bar is hidden before parsing, so later failures do not leave it
                // showing.
                if (getActivity() != null) {
                    ((PurchaseActivity) getActivity()).hideProgressBar();
                }
                // A null body ends the callback without any user feedback.
                ResponseBody body = response.body();
                if (body != null) {
                    String res = body.string();
                    Log.i(TAG, "/v2/order/create: " + res);

                    JsonObject jsonObject = JsonParser.parseString(res).getAsJsonObject();
                    // A response without a "success" field, or with a body that is not a JSON
                    // object, throws inside the callback and nothing further happens.
                    if (jsonObject.getAsJsonPrimitive("success").getAsBoolean()) {
                        JsonObject jsonData = jsonObject.getAsJsonObject("data");
                        OrderDataOuter orderDataOuter = new Gson().fromJson(jsonData, OrderDataOuter.class);
                        OrderData orderData = orderDataOuter.getOrderData();

                        // Saved for the later payment steps: orderNo gates the PayPal callbacks,
                        // and the amounts feed the web checks, PayPal and drop-in.
                        BillingService.orderNo = orderDataOuter.getOrderNo();
                        currency = orderDataOuter.getCurrency();
                        realAmount = orderDataOuter.getRealAmount();
                        realAmountMicros = orderDataOuter.getRealAmountMicros();

                        PayData payData = orderDataOuter.getPayData();

                        // 0 means nothing more to launch: the order is already complete.
                        if (payData.getIsPullPay() == 0) {
                            // 普通支付 不需要拉起第三方
                            INAPP_PURCHASE_DATA inappPurchaseData = orderData.getINAPP_PURCHASE_DATA();
                            // Serializes the purchase data through GetBuyIntentTypeAdapter. The
                            // extras below use the in-app billing result keys: response code,
                            // purchase data JSON and signature.
                            Gson gson = new GsonBuilder()
                                    .registerTypeAdapter(INAPP_PURCHASE_DATA.class, new GetBuyIntentTypeAdapter())
                                    .create();
                            String inappPurchaseDataJson = gson.toJson(inappPurchaseData, INAPP_PURCHASE_DATA.class);

                            Intent intent = new Intent();
                            intent.putExtra("RESPONSE_CODE", orderData.getRESPONSE_CODE());
                            intent.putExtra("INAPP_PURCHASE_DATA", inappPurchaseDataJson);
                            intent.putExtra("INAPP_DATA_SIGNATURE", orderData.getINAPP_DATA_SIGNATURE());
                            if (getActivity() != null) {
                                getActivity().setResult(Activity.RESULT_OK, intent);
                                ToastUtil.toastToMain(getActivity(), getString(R.string.Purchase_Successful));
                            }

                            // Replaces this screen without adding to the back stack, so back
                            // cannot return to a completed purchase.
                            if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Balance", "")).commit();
                            }


                        } else if (payData.getIsPullPay() == 1) {
                            // 拉起第三方支付
                            Result result = payData.getResult();
                            // A null result means nothing is launched and the screen stays as it
                            // is.
                            if (result != null) {
                                // Method-specific launchers are tried by pay type first. The token
                                // and paymentMethods fields are checked only for the other types.
                                String payType = PurchaseActivity.checkedPayMethod.getPayType();
                                if (payType.equals("bitpay")) {
                                    // 拉起 bitpay webview
                                    BillingService.isPending = true;
                                    String redirectUrl = result.getRedirectUrl();

                                    // All of currency, order number, amount and redirect URL must
                                    // be non-empty, or nothing is launched. The URL arrives
                                    // encoded and is decoded before loading.
                                    if (!TextUtils.isEmpty(PurchaseFragment.this.currency) && !TextUtils.isEmpty(BillingService.orderNo) && !TextUtils.isEmpty(PurchaseFragment.this.realAmount) && !TextUtils.isEmpty(redirectUrl)) {
                                        // Started through the activity with the method's request
                                        // code, so the activity's onActivityResult receives the
                                        // outcome, not this fragment.
                                        redirectUrl = URLDecoder.decode(redirectUrl, "UTF-8");
                                        if (getActivity() != null) {
                                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("url", redirectUrl);
                                            getActivity().startActivityForResult(intent, PurchaseActivity.BITPAY_PURCHASE_REQUEST_CODE);
                                        }
                                    }
                                } else if (payType.equals("rapyd")) {
                                    // 拉起 Rapyd webview
                                    String redirectUrl = result.getRedirectUrl();
                                    // Same checks and decoding as the "bitpay" branch, with a
                                    // fixed title extra for the web view.
                                    if (!TextUtils.isEmpty(PurchaseFragment.this.currency) && !TextUtils.isEmpty(BillingService.orderNo) && !TextUtils.isEmpty(PurchaseFragment.this.realAmount) && !TextUtils.isEmpty(redirectUrl)) {
                                        redirectUrl = URLDecoder.decode(redirectUrl, "UTF-8");
                                        if (getActivity() != null) {
                                            Intent intent = new Intent(getActivity(), WebViewActivity.class);
                                            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                            intent.putExtra("url", redirectUrl);
                                            intent.putExtra("title", "Rapyd");
                                            getActivity().startActivityForResult(intent, PurchaseActivity.RAPYD_PURCHASE_REQUEST_CODE);
                                        }
                                    }
                                } else if (!TextUtils.isEmpty(result.getToken())) {
                                    // token 字段不为空 拉起 braintree web 部分
                                    String token = result.getToken();
                                    // The credit-card fragment is shown and registered as the
                                    // Braintree listener with the client token. Back returns here
                                    // via the "Purchase" back-stack entry.
                                    if (payType.equals("braintreeCreditCard")) {
                                        // 拉起 braintree web ui CreditCard
                                        CreditCardFragment creditCardFragment = CreditCardFragment.newInstance("Purchase", BillingService.orderNo);
                                        // Registering this fragment as the listener leads to
                                        // onConfigurationFetched, which starts the PayPal payment
                                        // once the Braintree configuration arrives.
                                        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, creditCardFragment).addToBackStack("Purchase").commit();
                                            ((PurchaseActivity) getActivity()).initBraintreeListener(creditCardFragment, token);
                                        }
                                    } else if (payType.equals("braintreePayPal")) {
                                        // 拉起 braintree paypal 支付
                                        if (!TextUtils.isEmpty(PurchaseFragment.this.currency) && !TextUtils.isEmpty(BillingService.orderNo) && !TextUtils.isEmpty(PurchaseFragment.this.realAmount) && getActivity() != null) {
                                            ((PurchaseActivity) getActivity()).initBraintreeListener(PurchaseFragment.this, token);
                                        }
                                    }
                                } else if (result.getPaymentMethods() != null) {
                                    // paymentMethods放回, adyen 支付相关拉起方式
                                    String jsonObj = new Gson().toJson(payData.getResult());
                                    // The result is turned back into JSON so the drop-in library's
                                    // serializer can parse it. On a JSONException, null is passed
                                    // to startDropIn.
                                    PaymentMethodsApiResponse methodsApiResponse = null;
                                    try {
                                        methodsApiResponse = PaymentMethodsApiResponse.SERIALIZER.deserialize(new JSONObject(jsonObj));
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    // The amount in micros and the currency from this order
                                    // configure the drop-in session.
                                    if (getActivity() != null)
                                        ((PurchaseActivity) getActivity()).startDropIn(methodsApiResponse, currency, realAmountMicros);
                                }
                            }
                        }
                    } else {
                        // Shows the server's message and then closes the activity after one
                        // second. A Handler on the main looper is needed because this callback
                        // runs on a background thread.
                        if (getActivity() != null) {
                            ToastUtil.toastToMain(getActivity(), jsonObject.getAsJsonPrimitive("codeMsg").getAsString());

                            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                if (getActivity() != null) {
                                    getActivity().finish();
                                }
                            }, 1000);
                        }
                    }
                }
            }
        });
    }

    /**
     * Called once the Braintree configuration is fetched. The activity's initPaypal flag lets only
     * the first call launch PayPal, even if the configuration is fetched again.
     */
    @Override
    public void onConfigurationFetched(Configuration configuration) {
        Log.i(TAG, "onConfigurationFetched => " + configuration.toJson());
        if (getActivity() != null && !((PurchaseActivity) getActivity()).initPaypal) {
            ((PurchaseActivity) getActivity()).initPaypal = true;
            // The flag is set before this check, so a fetch without an order or with another
            // method still uses up the single launch.
            if (BillingService.orderNo.isEmpty() || !PurchaseActivity.checkedPayMethod.getPayType().equals("braintreePayPal")) {
                return;
            }
            // Posted to the main looper, as the PayPal request starts UI from the activity's
            // Braintree fragment.
            new Handler(Looper.getMainLooper()).post(PurchaseFragment.this::launchSinglePayment);
        }
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        Log.i(TAG, "onPaymentMethodNonceCreated => " + paymentMethodNonce.getNonce());
        // The nonce from PayPal or the card form is sent to execPay for the current order. Without
        // an order number it is dropped.
        String nonce = paymentMethodNonce.getNonce();
        if (BillingService.orderNo.isEmpty()) {
            return;
        }
        new Handler(Looper.getMainLooper()).post(() -> execPay(nonce, BillingService.orderNo));
    }

    @Override
    public void onError(Exception error) {
        // Server-side errors show their error response, and other errors show their message.
        // Either way the progress bar is hidden afterwards.
        if (error instanceof ErrorWithResponse) {
            ErrorWithResponse errorWithResponse = (ErrorWithResponse) error;
            Log.i(TAG, "braintree onError: " + errorWithResponse.getErrorResponse());
            if (getActivity() != null) {
                ToastUtil.toastToMain(getActivity(), errorWithResponse.getErrorResponse());
            }
        } else {
            Log.i(TAG, "Error received (" + error.getClass() + ") : " + error.getMessage() + " | " + error.toString());
            if (getActivity() != null) {
                ToastUtil.toastToMain(getActivity(), error.getMessage());
            }
        }

        if (getActivity() != null) {
            ((PurchaseActivity) getActivity()).hideProgressBar();
        }
    }

    /**
     * Only logged; the payment is completed through onPaymentMethodNonceCreated instead.
     */
    @Override
    public void onBraintreePaymentResult(BraintreePaymentResult result) {
        Log.i(TAG, "Braintree Payment Result received: " + result.getClass().getSimpleName());
    }

    /**
     * Shows a cancellation toast; the screen and the order number are left unchanged.
     */
    @Override
    public void onCancel(int requestCode) {
        Log.i(TAG, "onCancel => " + requestCode);
        if (getActivity() != null) {
            ToastUtil.toastToMain(getActivity(), getString(R.string.Payment_cancelled));
        }
    }

    /**
     * Requests a one-time "sale" payment for realAmount in currency, so createOrder must have
     * stored both first. The result returns through onPaymentMethodNonceCreated or onError.
     */
    public void launchSinglePayment() {
        PayPalRequest payPalRequest = new PayPalRequest(realAmount).currencyCode(currency).intent("sale");
        if (getActivity() != null) {
            PayPal.requestOneTimePayment(((PurchaseActivity) getActivity()).mBraintreeFragment, payPalRequest);
        }
    }

    /**
     * Sends the payment nonce to the server to complete the order, then shows the result screen or
     * the server's message.
     */
    private void execPay(String nonce, String orderNo) {
        if (getActivity() != null) {
            ((PurchaseActivity) getActivity()).showProgressBar();
        }
        // The nonce is placed inside a hand-built JSON extraData value as it is.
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
                ResponseBody body = response.body();
                if (body != null) {
                    String s = body.string();
                    Log.i(TAG, "支付結果 =>  " + s);
                    JsonObject jsonObject = JsonParser.parseString(s).getAsJsonObject();
                    // On success the result screen goes on the back stack. The early return skips
                    // the shared hide below, since the progress bar was already hidden in this
                    // branch.
                    if (jsonObject.getAsJsonPrimitive("success").getAsBoolean()) {
                        Log.i(TAG, "支付成功 ~ ");
                        if (getActivity() != null && getActivity().getSupportFragmentManager() != null) {
                            ((PurchaseActivity) getActivity()).hideProgressBar();
                            ToastUtil.toastToMain(getActivity(), getString(R.string.Purchase_Successful));
                            getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Purchase", "")).addToBackStack("").commit();
                        }
                        // Leaving here means the final hide below runs only for a failed payment
                        // or an empty body.
                        return;
                    } else {
                        // 支付不成功
                        if (getActivity() != null) {
                            ToastUtil.toastToMain(getActivity(), jsonObject.getAsJsonPrimitive("codeMsg").getAsString());
                        }

                    }
                }
                // Reached on failure or a null body, so the progress bar never stays up after a
                // completed call.
                if (getActivity() != null) {
                    ((PurchaseActivity) getActivity()).hideProgressBar();
                }
            }
        });
    }


}
