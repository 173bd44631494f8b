/*
 * Shows a purchase or recharge screen and routes the payment result back to the caller. onCreate
 * reads the sku extras and starts three independent OkHttp requests: order display data, the pay
 * method list and the recharge quantity list. Each response stores its data in static or instance
 * fields and sets a flag. Each handler commits PurchaseFragment only when the flags it checks are
 * set and the activity is still alive. Payment outcomes arrive three ways: Adyen Drop-In results
 * through onNewIntent, BitPay and Rapyd results through onActivityResult, and Braintree callbacks
 * forwarded to one PaypalMessageListener. finish() turns BillingService flags into the result
 * returned to the caller.
 */
package gg.ralvolin.billing.service;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;

import com.adyen.checkout.base.model.PaymentMethodsApiResponse;
import com.adyen.checkout.base.model.payments.Amount;
import com.adyen.checkout.card.CardConfiguration;
import com.adyen.checkout.core.api.Environment;
import com.adyen.checkout.core.exception.CheckoutException;
import com.adyen.checkout.core.log.Logger;
import com.adyen.checkout.dropin.DropIn;
import com.adyen.checkout.dropin.DropInConfiguration;
import com.braintreepayments.api.BraintreeFragment;
import com.braintreepayments.api.exceptions.InvalidArgumentException;
import com.braintreepayments.api.interfaces.BraintreeCancelListener;
import com.braintreepayments.api.interfaces.BraintreeErrorListener;
import com.braintreepayments.api.interfaces.BraintreePaymentResultListener;
import com.braintreepayments.api.interfaces.ConfigurationListener;
import com.braintreepayments.api.interfaces.PaymentMethodNonceCreatedListener;
import com.braintreepayments.api.models.BraintreePaymentResult;
import com.braintreepayments.api.models.Configuration;
import com.braintreepayments.api.models.PaymentMethodNonce;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;

import gg.ralvolin.billing.service.bean.JsonRootBean;
import gg.ralvolin.billing.service.bean.PayMethod;
import gg.ralvolin.billing.service.bean.PayMethodOuter;
import gg.ralvolin.billing.service.bean.RechargingQuantity;
import gg.ralvolin.billing.service.bean.RechargingQuantityOuter;
import gg.ralvolin.billing.service.utils.NGGRequest;
import gg.ralvolin.billing.service.utils.ToastUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import okhttp3.Call;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;

/**
 * The activity is its own Braintree listener for all five interfaces; each callback only forwards
 * to paypalMessageCall.
 */
public class PurchaseActivity extends AppCompatActivity implements PaymentMethodNonceCreatedListener,
        ConfigurationListener, BraintreeErrorListener, BraintreePaymentResultListener, BraintreeCancelListener {
    private static final String TAG = PurchaseActivity.class.getSimpleName();
    /**
     * startDropIn passes CLIENT_KEY_TEST to the card configuration when ApplicationSDK.preview is
     * true and CLIENT_KEY otherwise.
     */
    public static final String CLIENT_KEY = "YOUR_ADYEN_CLIENT_KEY";
    public static final String CLIENT_KEY_TEST = "YOUR_ADYEN_TEST_CLIENT_KEY";
    public static final String BUY = "BUY";
    /**
     * Request codes handled in onActivityResult: the BitPay codes 100 and 101 show a result
     * fragment at once, while the Rapyd codes 110 and 111 first poll the order status.
     */
    public static final int BITPAY_PURCHASE_REQUEST_CODE = 100;
    public static final int BITPAY_RECHARGING_REQUEST_CODE = 101;
    public static final int RAPYD_PURCHASE_REQUEST_CODE = 110;
    public static final int RAPYD_RECHARGING_REQUEST_CODE = 111;
    /**
     * Adyen region for Drop-In. getPayTypeList overwrites it from the first sorted pay method's
     * state, and preview mode replaces it with Environment.TEST.
     */
    public static Environment environment = Environment.EUROPE;
    private static final String RESULT_KEY = "payment_result";
    private static final String ERROR_REASON_KEY = "error_reason";
    private static final String ERROR_REASON_USER_CANCELED = "Canceled by user";
    /**
     * These are static, so their values outlive a single activity instance within the process;
     * each successful response overwrites them.
     */
    static List<PayMethod> payMethods;
    static List<PayMethod> payMethodsNoBalance;
    static CharSequence type;
    static CharSequence developerPayload;
    /**
     * Starts at "0", which counts as no promotion; getOrderData replaces it from the server.
     */
    static String goodsDiscount = "0";
    static String marketingPrice;
    static String symbolSku;
    static String userCash;
    static String symbolUser;
    static CharSequence sku;
    /**
     * The default selections chosen in getPayTypeList: "balance" for purchase and
     * "braintreePayPal" for recharging, falling back to the first sorted entry.
     */
    static PayMethod checkedPayMethod = null;
    static PayMethod checkedRechargingMethod = null;
    /**
     * This class only ever sets this flag to true: in onNewIntent for a recharge and when a polled
     * order reports status "1".
     */
    static boolean requestUserCash = false; // this param launch an UserCash request after coming back from 3rd party
    public static boolean isPurchase; // true for purchase, false for recharging
    public static boolean hasPromotion; // true for has promotion
    public static boolean canRecharge; // true for can recharge
    public static boolean rechargingMethodsOK;
    static List<PayMethod> rechargingMethods;
    /**
     * Stays null until the showListData response succeeds; after that it is sorted by
     * RechargingQuantity's natural order.
     */
    public List<RechargingQuantity> quantityList;
    /**
     * Readiness flags, one per startup request; the fragment-commit checks read them to decide
     * whether the purchase screen can be shown.
     */
    private boolean purchasePayTypeListOK;
    private boolean beforeCreateShowDataOK;
    private boolean showListDataOK;
    private View progress_overlay;
    protected boolean initPaypal = false;
    /**
     * Created at most once per activity instance by initBraintreeListener; later calls with
     * another token keep the existing fragment.
     */
    public BraintreeFragment mBraintreeFragment;
    /**
     * Target of every Braintree callback; while it is null, those callbacks are dropped.
     */
    private PaypalMessageListener paypalMessageCall = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //初始化界面
        setContentView(R.layout.activity_login);
        Log.i("BillingService", "PurchaseActivity onCreate()");
        progress_overlay = findViewById(R.id.progress_overlay);
        if (getIntent().getExtras() != null && getIntent().hasExtra("sku")) {
            sku = getIntent().getExtras().getCharSequence("sku", "");
            type = getIntent().getExtras().getCharSequence("type", "");
            developerPayload = getIntent().getExtras().getCharSequence("developerPayload", "");
        } else {
            return;
        }
        // The three calls run concurrently and may complete in any order, which is why each
        // handler checks the readiness flags before committing a fragment.
        getOrderData(sku);
        getPayTypeList("2");
        getRechargingQuantityList();
    }

    /**
     * Fetches the recharge amounts. A failure is only logged and leaves showListDataOK false. This
     * request does not show or hide the progress overlay.
     */
    private void getRechargingQuantityList() {
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/goodsRecharge/showListData", "");
        // OkHttp invokes these callbacks on a background thread, so toasts go through
        // ToastUtil.toastToMain.
        ApplicationSDK.client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v1/goodsRecharge/showListData onFailure: " + e.getMessage());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null) {
                    String string = body.string();
                    JsonRootBean<RechargingQuantityOuter> quantityOuter =
                            new Gson().fromJson(string, new TypeToken<JsonRootBean<RechargingQuantityOuter>>() {
                            }.getType());
                    if (quantityOuter.getSuccess()) {
                        quantityList = quantityOuter.getData().getData();
                        // Collections.sort needs RechargingQuantity to be Comparable; the sorted
                        // list is later passed to RechargingFragment.
                        Collections.sort(quantityList);
                        showListDataOK = true;
                        // This is the only commit point that waits for all three responses. It
                        // also skips the commit if the activity is finishing or destroyed, because
                        // a transaction on a dead activity would fail.
                        if (purchasePayTypeListOK && beforeCreateShowDataOK
                                && !PurchaseActivity.this.isFinishing() && !PurchaseActivity.this.isDestroyed()) {
                            if (getSupportFragmentManager() != null) {
                                getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout,
                                        PurchaseFragment.newInstance("", "")).commit();
                            }
                        }
                    } else {
                        // A reply with success false shows the server's codeMsg and leaves
                        // showListDataOK unset.
                        ToastUtil.toastToMain(PurchaseActivity.this, quantityOuter.getCodeMsg());
                    }
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.i(TAG, "onStart: ");
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.i(TAG, "onResume: ");
    }

    /**
     * Renders a request body as text for logging: it writes the body into an okio Buffer and
     * decodes it as UTF-8. It returns "" for a null request, a null body or an IOException.
     */
    private String getRequestInfo(Request request) {
        String res = "";
        if (request == null) {
            return res;
        }
        RequestBody body = request.body();
        if (body == null) {
            return res;
        }
        try {
            final Buffer buffer = new Buffer();
            body.writeTo(buffer);
            res = buffer.readString(StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return res;
    }

    /**
     * Loads the discount, marketing price, user balance and the two currency symbols for the sku.
     * The overlay is hidden on network failure and after any response, whether or not it
     * succeeded.
     */
    private void getOrderData(CharSequence sku) {
        showProgressBar();
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v2/order/beforeCreateShowData",
                "channelName=" + BillingService.channelName + "&countryCode=" + BillingService.countryCode + "&productId=" + sku);
        String requestInfo = getRequestInfo(request);
        Log.d(TAG, "getOrderData Request : " + request + requestInfo);
        ApplicationSDK.client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v1/order/beforeCreateShowData onFailure: " + e.getMessage());
                hideProgressBar();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String string = responseBody.string();
                    Log.d(TAG, "/v1/order/beforeCreateShowData onResponse : " + string);
                    // The reply is read field by field with Gson's tree API rather than mapped to
                    // a bean, so each path must exist in the JSON.
                    JsonObject jsonObject = JsonParser.parseString(string).getAsJsonObject();
                    boolean success = jsonObject.getAsJsonPrimitive("success").getAsBoolean();
                    if (success) {
                        JsonObject data = jsonObject.getAsJsonObject("data");
                        goodsDiscount = data.getAsJsonPrimitive("goodsDiscount").getAsString();
                        // Example: goodsDiscount "0.8" gives hasPromotion true, while "0" or ""
                        // gives false.
                        hasPromotion = !TextUtils.isEmpty(goodsDiscount) && !goodsDiscount.equals("0");

                        JsonObject appSkuInfo = data.getAsJsonObject("appSkuInfo");
                        JsonObject appSkuData = appSkuInfo.getAsJsonObject("data");
                        marketingPrice = appSkuData.getAsJsonPrimitive("price").getAsString();
                        symbolSku = appSkuData.getAsJsonPrimitive("symbol").getAsString();

                        JsonObject userData = data.getAsJsonObject("userData");
                        userCash = userData.getAsJsonPrimitive("userCash").getAsString();
                        symbolUser = userData.getAsJsonPrimitive("symbol").getAsString();

                        // Recharging is offered only when the sku price and the user balance use
                        // the same symbol; for example "$" and "$" gives true, and "$" and "€"
                        // gives false.
                        canRecharge = symbolSku.equals(symbolUser);

                        beforeCreateShowDataOK = true;
                        // This check waits only for the pay method list, not for the recharge
                        // quantities.
                        if (purchasePayTypeListOK && !PurchaseActivity.this.isFinishing()
                                && !PurchaseActivity.this.isDestroyed()) {
                            if (getSupportFragmentManager() != null) {
                                getSupportFragmentManager()
                                        .beginTransaction()
                                        .replace(R.id.mainLayout, PurchaseFragment.newInstance("", ""))
                                        .commit();
                            }
                        }
                    }
                }
                hideProgressBar();
            }
        });
    }

    /**
     * Fetches the pay methods. useType "2" fills the purchase lists and "1" fills the recharge
     * list and opens RechargingFragment. Any other value succeeds but stores nothing. onCreate
     * calls it with "2"; the "1" path runs only when other code calls it.
     */
    public void getPayTypeList(String useType) {
        showProgressBar();
        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v2/payment/payTypeList",
                "channelName=" + BillingService.channelName + "&countryCode=" + BillingService.countryCode + "&flag=2&useType=" + useType + "&clientType=5");
        String requestInfo = getRequestInfo(request);
        Log.d(TAG, "getPayTypeList Request : " + request + requestInfo);
        ApplicationSDK.client.newCall(request).enqueue(new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i(TAG, "/v2/payment/payTypeList onFailure: " + e.getMessage());
                hideProgressBar();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                ResponseBody body = response.body();
                if (body != null) {
                    String string = body.string();
                    Log.d(TAG, "/v2/payment/payTypeList onResponse : " + string);
                    JsonRootBean<PayMethodOuter> payMethodOuter = new Gson().fromJson(string, new TypeToken<JsonRootBean<PayMethodOuter>>() {
                    }.getType());
                    if (payMethodOuter.getSuccess()) {
                        if (useType.equals("2")) {
                            // This flag is set before the list is stored, so it is true even if
                            // processing below throws.
                            purchasePayTypeListOK = true;
                            payMethods = payMethodOuter.getData().getData();
                            Collections.sort(payMethods);
                            // This is the same sorted order with every "balance" entry removed;
                            // for example [card, balance, paypal] becomes [card, paypal].
                            payMethodsNoBalance = new ArrayList<>();
                            for (PayMethod payMethod : payMethods) {
                                if (!"balance".equals(payMethod.getPayType())) {
                                    payMethodsNoBalance.add(payMethod);
                                }
                            }
                            // Adyen environment === state
                            if (!payMethods.isEmpty()) {
                                // Only the first sorted method's state decides the region. For
                                // example, "AUSTRALIA" selects AUSTRALIA and an unrecognised state
                                // falls to EUROPE. An empty list keeps the previous region.
                                String state = payMethods.get(0).getState();
                                switch (state) {
                                    case "UNITED_STATES":
                                        environment = Environment.UNITED_STATES;
                                        break;
                                    case "AUSTRALIA":
                                        environment = Environment.AUSTRALIA;
                                        break;
                                    case "EUROPE":
                                    default:
                                        environment = Environment.EUROPE;
                                        break;
                                }
                            }
                            // The first "balance" method becomes the default; if there is none,
                            // the first sorted method is used. For example, [card, balance] checks
                            // balance. Flags already set on other entries are not cleared here.
                            boolean foundCheckedPayMethods = false;
                            for (int i = 0; i < payMethods.size(); i++) {
                                PayMethod payMethod = payMethods.get(i);
                                if ("balance".equals(payMethod.getPayType())) {
                                    payMethod.setChecked(true);
                                    checkedPayMethod = payMethod;
                                    foundCheckedPayMethods = true;
                                    break;
                                }
                            }
                            if (!foundCheckedPayMethods && !payMethods.isEmpty()) {
                                payMethods.get(0).setChecked(true);
                                checkedPayMethod = payMethods.get(0);
                            }
                            // UI
                            if (beforeCreateShowDataOK
                                    && !PurchaseActivity.this.isFinishing() && !PurchaseActivity.this.isDestroyed()) {
                                if (getSupportFragmentManager() != null) {
                                    getSupportFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.mainLayout, PurchaseFragment.newInstance("", ""))
                                            .commit();
                                }
                            }
                        } else if (useType.equals("1")) {
                            rechargingMethodsOK = true;
                            rechargingMethods = payMethodOuter.getData().getData();
                            Collections.sort(rechargingMethods);
                            // For recharging, the first "braintreePayPal" method is preferred,
                            // otherwise the first sorted entry.
                            boolean foundCheckedPayMethods = false;
                            for (PayMethod payMethod : rechargingMethods) {
                                if ("braintreePayPal".equals(payMethod.getPayType())) {
                                    payMethod.setChecked(true);
                                    checkedRechargingMethod = payMethod;
                                    foundCheckedPayMethods = true;
                                    break;
                                }
                            }
                            if (!foundCheckedPayMethods && !rechargingMethods.isEmpty()) {
                                rechargingMethods.get(0).setChecked(true);
                                checkedRechargingMethod = rechargingMethods.get(0);
                            }
                            if (getSupportFragmentManager() != null) {
                                // Only a non-null empty list stops the screen, with a toast. A
                                // null list, meaning the quantities have not arrived or failed, is
                                // passed to RechargingFragment unchanged.
                                if (quantityList != null && quantityList.isEmpty()) {
                                    // Display a toast message to the user that no data is available
                                    ToastUtil.toastToMain(PurchaseActivity.this, "showListData returns an empty price list.");
                                } else {
                                    getSupportFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.mainLayout, RechargingFragment.newInstance("", "", quantityList))
                                            .addToBackStack("rechargingFragment")
                                            .commit();
                                }
                            }
                        }
                    }
                }
                // The overlay is hidden after every response, including unsuccessful ones.
                hideProgressBar();
            }
        });
    }

    /**
     * Initialize the listener for PayPal
     *
     * @param listener PaypalMessageListener
     * @param token    A Braintree client token can either be a Tokenization Key or a Client Token
     */
    public void initBraintreeListener(PaypalMessageListener listener, String token) {
        // The listener is replaced on each call, but the fragment is built only on the first call.
        // If the token is rejected, the exception is printed and mBraintreeFragment stays null, so
        // a later call can retry.
        try {
            paypalMessageCall = listener;
            if (mBraintreeFragment == null) {
                mBraintreeFragment = BraintreeFragment.newInstance(this, token);
            }
        } catch (InvalidArgumentException e) {
            e.printStackTrace();
        }
    }

    public void destroyPayPalListener() {
        // Clearing the listener silences the forwarded callbacks, but the Braintree fragment
        // itself stays attached.
        paypalMessageCall = null;
    }

    /**
     * Builds the Adyen card and Drop-In configuration, in TEST mode when ApplicationSDK.preview is
     * set and in the region picked by getPayTypeList otherwise. It then starts Drop-In with the
     * server-provided payment methods. realAmountMicros goes unchanged into Amount.setValue.
     */
    public void startDropIn(PaymentMethodsApiResponse paymentMethodsApiResponse, String currency, int realAmountMicros) {
        Logger.d(TAG, "startDropIn");
        CardConfiguration cardConfiguration = new CardConfiguration.Builder(this,
                (ApplicationSDK.preview ?
                        CLIENT_KEY_TEST : CLIENT_KEY))
                .setShopperReference("cloud_sdk")
                .setShowStorePaymentField(false)
                .setEnvironment(ApplicationSDK.preview ? Environment.TEST : environment)
                .build();

        DropInConfiguration.Builder dropInConfigurationBuilder = new DropInConfiguration.Builder(this, BSDropInService.class).setEnvironment(ApplicationSDK.preview ? Environment.TEST : environment).addCardConfiguration(cardConfiguration);

        /*
         * Sets amount value and currency.
         * This function can throw CheckoutException.
         */
        Amount amount = new Amount();
        amount.setCurrency(currency);
        amount.setValue(realAmountMicros);

        try {
            // If setAmount rejects the amount, the error is logged and a toast shown; the method
            // still goes on to build and start Drop-In.
            dropInConfigurationBuilder.setAmount(amount);
        } catch (CheckoutException e) {
            Logger.e(TAG, "Amount " + amount + " not valid", e);
            ToastUtil.toastToMain(this, "Amount not valid");
        }

        // The Drop-In result is delivered back to this activity
        Intent intent = new Intent(this, PurchaseActivity.class);
        // FLAG_ACTIVITY_CLEAR_TOP removes activities above PurchaseActivity in the task when
        // Drop-In delivers the result intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        dropInConfigurationBuilder.setResultHandlerIntent(intent);

        // Starts the Drop-In component.
        DropIn.startPayment(this, paymentMethodsApiResponse, dropInConfigurationBuilder.build());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Logger.d(TAG, "onNewIntent");
        if (intent != null && intent.hasExtra(RESULT_KEY)) {
            if (isPurchase) {
                ToastUtil.toastToMain(this, getString(R.string.Purchase_Successful));
                if (getSupportFragmentManager() != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Purchase", "")).commit();
                }
            } else {
                // After a recharge, the flag asks for the user's cash to be fetched again. The
                // recharging result is put on the back stack so Back can leave it.
                requestUserCash = true;
                ToastUtil.toastToMain(this, getString(R.string.Purchase_Successful));
                if (getSupportFragmentManager() != null) {
                    getSupportFragmentManager().beginTransaction().replace(R.id.mainLayout, PurchaseResultFragment.newInstance("Recharging", "")).addToBackStack("").commit();
                }
            }
        }
    }

    /**
     * Waits 2000 ms on the main looper, with the overlay shown, then queries the order or recharge
     * endpoint for orderNo. The isPurchase parameter shadows the static field of the same name.
     */
    private void getOrderPayStatus(String orderNo, boolean isPurchase) {
        showProgressBar();
        Handler handler = new Handler(Looper.getMainLooper());
        handler.postDelayed(() -> {
            Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + ((isPurchase) ? "/v1/order/query" : "/v1/orderRecharge/query"),
                    "channelName=" + BillingService.channelName + "&flag=2&orderNo=" + orderNo);
            String requestInfo = getRequestInfo(request);
            Log.d(TAG, "getOrderPayStatus Request : " + request + requestInfo);
            ApplicationSDK.client.newCall(request).enqueue(new okhttp3.Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    Log.i(TAG, "getOrderPayStatus onFailure: " + e.getMessage());
                    hideProgressBar();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // The overlay is hidden before the body is parsed, so it is cleared whatever
                    // the reply contains.
                    hideProgressBar();
                    ResponseBody body = response.body();
                    if (body != null) {
                        String string = body.string();
                        Log.d(TAG, "getOrderPayStatus onResponse : " + string);
                        JsonObject jsonObject = JsonParser.parseString(string).getAsJsonObject();
                        boolean success = jsonObject.getAsJsonPrimitive("success").getAsBoolean();
                        if (success) {
                            JsonObject data = jsonObject.getAsJsonObject("data");
                            JsonElement payStatus = data.get("payStatus");
                            String status = payStatus.getAsString();
                            // Only payStatus "1" shows the result fragment. Any other status ends
                            // with the overlay hidden and nothing else shown.
                            if (status.equals("1")) {
                                requestUserCash = true;
                                if (getSupportFragmentManager() != null) {
                                    getSupportFragmentManager()
                                            .beginTransaction()
                                            .replace(R.id.mainLayout,
                                                    PurchaseResultFragment.newInstance(isPurchase ? "Purchase" : "Recharging", ""))
                                            .addToBackStack("")
                                            .commit();
                                }
                            }
                        } else {
                            // On success false, the server's codeMsg is shown as a toast.
                            ToastUtil.toastToMain(PurchaseActivity.this, jsonObject.getAsJsonPrimitive("codeMsg").getAsString());
                        }
                    }
                }
            });
        }, 2000);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.i(TAG, "onActivityResult: " + resultCode + " | " + requestCode);
        // Only RESULT_OK is handled; cancelled or failed results from BitPay or Rapyd are ignored
        // here.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case BITPAY_PURCHASE_REQUEST_CODE:
                case BITPAY_RECHARGING_REQUEST_CODE: {
                    if (getSupportFragmentManager() != null) {
                        getSupportFragmentManager()
                                .beginTransaction()
                                .replace(R.id.mainLayout,
                                        PurchaseResultFragment.newInstance(requestCode == BITPAY_PURCHASE_REQUEST_CODE ? "BitpayPurchase" : "BitpayRecharging", ""))
                                .addToBackStack("")
                                .commit();
                    }
                }
                break;
                case RAPYD_PURCHASE_REQUEST_CODE:
                case RAPYD_RECHARGING_REQUEST_CODE: {
                    // Rapyd results are confirmed by polling the server with
                    // BillingService.orderNo; an empty order number skips the check.
                    if (!BillingService.orderNo.isEmpty()) {
                        getOrderPayStatus(BillingService.orderNo, requestCode == RAPYD_PURCHASE_REQUEST_CODE);
                    }
                }
                break;
            }
        }
    }

    /**
     * Each Braintree callback here is passed on unchanged when a listener is registered through
     * initBraintreeListener, and ignored otherwise.
     */
    @Override
    public void onConfigurationFetched(Configuration configuration) {
        if (paypalMessageCall != null)
            paypalMessageCall.onConfigurationFetched(configuration);
    }

    @Override
    public void onPaymentMethodNonceCreated(PaymentMethodNonce paymentMethodNonce) {
        if (paypalMessageCall != null)
            paypalMessageCall.onPaymentMethodNonceCreated(paymentMethodNonce);
    }

    @Override
    public void onError(Exception error) {
        if (paypalMessageCall != null)
            paypalMessageCall.onError(error);
    }

    @Override
    public void onBraintreePaymentResult(BraintreePaymentResult result) {
        if (paypalMessageCall != null)
            paypalMessageCall.onBraintreePaymentResult(result);
    }

    @Override
    public void onCancel(int requestCode) {
        if (paypalMessageCall != null)
            paypalMessageCall.onCancel(requestCode);
    }

    /**
     * Before closing, the result for the caller is set. needSendCanceled takes priority and
     * returns USER_CANCELED; otherwise isPending returns OK. Both use RESULT_OK with a
     * RESPONSE_CODE extra. If neither flag is set, no result is set and the caller gets Android's
     * default RESULT_CANCELED.
     */
    @Override
    public void finish() {
        Log.i(TAG, "finish: ");
        if (BillingService.needSendCanceled) {
            Intent intent = new Intent();
            intent.putExtra("RESPONSE_CODE", BillingService.USER_CANCELED);
            setResult(Activity.RESULT_OK, intent);
        } else {
            if (BillingService.isPending) {
                Intent intent = new Intent();
                intent.putExtra("RESPONSE_CODE", BillingService.OK);
                setResult(Activity.RESULT_OK, intent);
            }
        }
        super.finish();
        // Passing 0 and 0 turns off the exit animation, so the activity closes without a
        // transition.
        overridePendingTransition(0, 0);
    }

    /**
     * Both overlay methods post to the UI thread, so OkHttp background callbacks and the
     * main-looper handler can call them alike.
     */
    public void showProgressBar() {
        runOnUiThread(() -> progress_overlay.setVisibility(View.VISIBLE));
    }

    public void hideProgressBar() {
        runOnUiThread(() -> progress_overlay.setVisibility(View.GONE));
    }
}
