/*
 * Exposes an in-app billing interface to other apps through a bound service. Its binder answers
 * support checks, product queries, buy requests, purchase listings and consumption by calling a
 * remote HTTP API. onBind must run first. It inspects the device environment, decides preview mode
 * and sets ApplicationSDK.baseUrl, which every later request uses. isBillingSupported then stores
 * the caller's session data in static fields that all binder calls share, and starts repeating
 * token-refresh and login-report loops on the main looper. The query methods block on the network
 * and turn JSON replies into Bundles that carry a response code.
 */
package gg.ralvolin.billing.service;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import gg.ralvolin.billing.service.bean.GetPurchasesData;
import gg.ralvolin.billing.service.bean.GetPurchasesTypeAdapter;
import gg.ralvolin.billing.service.bean.INAPP_PURCHASE_DATA_LIST;
import gg.ralvolin.billing.service.utils.NGGRequest;
import gg.ralvolin.billing.service.utils.SystemPropertiesProxy;
import gg.ralvolin.vending.billing.IInAppBillingService;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Set;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class BillingService extends Service {
    /**
     * Production endpoint, chosen by onBind whenever ApplicationSDK.preview ends up false.
     */
    static final String BASE_URL = "https://cloud-api.billing.example";
    /**
     * Preview endpoint, chosen by onBind only when ApplicationSDK.preview ends up true.
     */
    static final String BASE_URL_PREVIEW = "http://cloud-test-api.billing.example";

    public static final String ACCOUNT_TYPE = "ralvolin.gg";

    public static final String LIBRARY_VERSION_KEY = "libraryVersion";
    public static final String version = "2";

    public static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    ///< BillingClient response codes
    public static final int BILLING_UNAVAILABLE = 3;
    public static final int DEVELOPER_ERROR = 5;
    public static final int ERROR = 6; // Fatal error during the API action
    public static final int ITEM_ALREADY_OWNED = 7; // Failure to purchase since item is already owned
    public static final int ITEM_NOT_OWNED = 8; // Failure to consume since item is not owned
    public static final int ITEM_UNAVAILABLE = 4; ///< Requested product is not available for purchase
    public static final int OK = 0; ///< Success
    public static final int SERVICE_UNAVAILABLE = 2;
    public static final int USER_CANCELED = 1; ///< User pressed back or canceled a dialog
    public static final int FEATURE_NOT_SUPPORTED = -2; ///< Requested feature is not supported

    ///< keys for response
    public static final String RESPONSE_BUY_INTENT_KEY = "BUY_INTENT";
    public static final String RESPONSE_CODE = "RESPONSE_CODE";
    public static final String RESPONSE_GET_SKU_DETAILS_LIST = "DETAILS_LIST";
    public static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    public static final String RESPONSE_SUBS_MANAGEMENT_INTENT_KEY = "SUBS_MANAGEMENT_INTENT";

    ///< keys for extra
    public static final String EXTRA_PARAM_KEY_SUBS_PRICE_CHANGE = "subs_price_change";

    public static final int SERVICE_DISCONNECTED = -1; // Service is disconnected

    public static final String TAG = BillingService.class.getSimpleName();

    /**
     * Set to true by every getBuyIntent call; nothing in this class sets it back to false.
     */
    public static boolean needSendCanceled = false;
    public static boolean isPending;

    // session data of the calling app
    public static String packageName;
    /**
     * These session fields are static, so every bound client and every binder call sees the values
     * last stored by isBillingSupported, and the refresh loop replaces token and refreshToken in
     * place.
     */
    public static String appid;
    public static String variant;
    public static String refreshToken;
    public static String token;
    public static String channelName;
    public static String loginToken;
    public static String orderNo;
    /**
     * Stays US until isBillingSupported gets a countryRegionCity whose first pipe-separated field
     * replaces it; login reports and SKU queries send it.
     */
    public static String countryCode = "US";

    /**
     * Guards that keep each loop scheduled at most once per service instance, however many times
     * isBillingSupported runs.
     */
    private boolean isLoginBehaviorRun;
    private boolean isRefreshRun;
    /**
     * True only when the emulator feature check passes and the shared avatar file exists; it
     * forces preview off in onBind.
     */
    private boolean isBS4;

    /**
     * api method
     **/
    private final IInAppBillingService.Stub binder = new IInAppBillingService.Stub() {
        /**
         * Stores the session data of the calling app and starts the periodic
         * token refresh and login behaviour reporting.
         * @param apiVersion the api version requested by the caller
         * @param packageName the package name of the calling app
         * @param type the type of In-app billing or subscription
         *
         * @return always OK
         */
        @Override
        public int isBillingSupported(int apiVersion, String packageName, String appid, String variant, String refreshToken, String token, String loginToken, int tokenRefreshTime, String channelName, String type, String countryRegionCity) throws RemoteException {
            Log.i(TAG, "isBillingSupported()");
            BillingService.packageName = packageName;
            BillingService.appid = appid;
            // A null or empty variant falls back to Release, and a missing channelName falls back
            // to bscn, so later requests never send them empty.
            if (TextUtils.isEmpty(variant)) {
                BillingService.variant = "Release";
            } else {
                BillingService.variant = variant;
            }
            if (!TextUtils.isEmpty(channelName)) {
                BillingService.channelName = channelName;
            } else {
                BillingService.channelName = "bscn";
            }
            BillingService.refreshToken = refreshToken;
            BillingService.token = token;
            BillingService.loginToken = loginToken;

            // Later calls do not restart the loops; they only refresh the static fields, which the
            // running loops read again on each tick.
            userRefreshToken(tokenRefreshTime);
            recordLoginBehavior();
            if (!TextUtils.isEmpty(countryRegionCity)) {
                // The argument is a regex, so the pipe must be escaped. "DE|Bavaria|Munich" gives
                // countryCode DE, and a value with no pipe becomes the whole code. A lone "|"
                // splits to an empty array, which the length check catches, keeping the old code.
                String[] split = countryRegionCity.split("\\|");
                if(split.length > 0) {
                    countryCode = split[0];
                }
            }

            // OK is returned whatever apiVersion, type or session values are given.
            return OK;
        }

        // The period is in seconds: 3600 gives a first refresh after 3,600,000 ms and then one
        // every 3,600,000 ms. A value of zero schedules nothing and leaves isRefreshRun false, so
        // a later call with a nonzero period can still start the loop.
        private void userRefreshToken(int tokenRefreshTime) {
            if (isRefreshRun) {
                return;
            }
            // The loop ticks on the main looper, but the HTTP call is enqueued asynchronously, so
            // the main thread never waits on the network.
            Handler handler = new Handler(getMainLooper());
            if (tokenRefreshTime != 0) {
                isRefreshRun = true;
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // Reads the static refreshToken at each tick, so a token rotated by the
                        // previous reply is the one sent next.
                        Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/token/userRefreshToken", "refreshToken=" + BillingService.refreshToken);
                        ApplicationSDK.client.newCall(request).enqueue(new Callback() {
                            @Override
                            public void onFailure(Call call, IOException e) {
                                Log.i(TAG, "/v1/token/userRefreshToken onFailure: " + e.getMessage());
                            }

                            @Override
                            public void onResponse(Call call, Response response) throws IOException {
                                // Only a reply with success true changes state. Network failures
                                // are just logged, and the old tokens stay in use.
                                ResponseBody responseBody = response.body();
                                if (responseBody != null) {
                                    String responseString = responseBody.string();
                                    JsonObject jsonObject = JsonParser.parseString(responseString).getAsJsonObject();
                                    boolean success = jsonObject.getAsJsonPrimitive("success").getAsBoolean();
                                    if (success) {
                                        // token and refreshToken both come from the data object
                                        // and are replaced together.
                                        BillingService.token = jsonObject.getAsJsonObject("data").getAsJsonPrimitive("token").getAsString();
                                        BillingService.refreshToken = jsonObject.getAsJsonObject("data").getAsJsonPrimitive("refreshToken").getAsString();
                                    }

                                }
                            }
                        });
                        // Reschedules right after enqueuing, without waiting for the reply, so
                        // ticks keep a fixed period even when requests fail. The 1000L keeps the
                        // product a long; an int product would overflow beyond about 2,147,483
                        // seconds.
                        handler.postDelayed(this, 1000L * tokenRefreshTime);
                    }
                }, 1000L * tokenRefreshTime);
            }
        }

        // Unlike the refresh loop, this guard is set on the first call regardless of arguments.
        // The report is posted at once and then repeats every 1000 × 60 × 60 × 24 = 86,400,000 ms,
        // one day.
        private void recordLoginBehavior() {
            if (isLoginBehaviorRun) {
                return;
            }
            isLoginBehaviorRun = true;
            Handler handler = new Handler(getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // channelName and countryCode are read when the task runs, so values stored by
                    // later support checks appear in later reports.
                    Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/recordLoginBehavior", "channelName=" + channelName + "&countryCode=" + countryCode);
                    ApplicationSDK.client.newCall(request).enqueue(new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            Log.i(TAG, "/v1/recordLoginBehavior onFailure: " + e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            ResponseBody responseBody = response.body();
                            if (responseBody != null) {
                                String responseString = responseBody.string();
                                JsonObject jsonObject = JsonParser.parseString(responseString).getAsJsonObject();
                                // The reply only affects logging; no field changes on success or
                                // failure.
                                boolean success = jsonObject.getAsJsonPrimitive("success").getAsBoolean();
                                if (success) {
                                    Log.i(TAG, "/v1/recordLoginBehavior onResponse: success");
                                }
                            }
                        }
                    });
                    handler.postDelayed(this, 1000L * 60 * 60 * 24);
                }
            });
        }

        @Override
        public String getRefreshToken() throws RemoteException {
            // Returns the latest refresh token, including one rotated by the refresh loop.
            return BillingService.refreshToken;
        }

        @Override
        public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException {
            Log.i(TAG, "getSkuDetails()");
            // The whole request Bundle is serialized to one JSON string and sent as the skusBundle
            // parameter.
            String bundle = bundleToJson(skusBundle);

            ArrayList<String> responseSkuList = new ArrayList<>();

            Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v2/goods/getAppSkuDetails", "countryCode=" + BillingService.countryCode + "&type=" + type + "&skusBundle=" + bundle);
            try {
                // A blocking call, so the binder thread waits for the server's reply.
                Response response = ApplicationSDK.client.newCall(request).execute();
                if (response.body() != null) {
                    String string = response.body().string();
                    // Expects the array under data.data; each element is added as its raw JSON
                    // text, one string per product.
                    JsonArray jsonArray = JsonParser.parseString(string).getAsJsonObject().getAsJsonObject("data").getAsJsonArray("data");
                    if (jsonArray.size() != 0) {
                        for (int i = 0; i < jsonArray.size(); i++) {
                            responseSkuList.add(jsonArray.get(i).toString());
                        }
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            // RESPONSE_CODE is OK even after an IOException, in which case the details list is
            // empty.
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList(RESPONSE_GET_SKU_DETAILS_LIST, responseSkuList);
            querySkus.putInt(RESPONSE_CODE, OK);

            return querySkus;
        }

        // Each entry is converted with JSONObject.wrap, which turns collections and arrays into
        // JSON arrays and leaves plain values as they are. For example, a key k holding the list
        // [a, b] becomes {"k":["a","b"]}. A key whose put throws is skipped, and the remaining
        // keys are still written.
        private String bundleToJson(Bundle bundle) {
            JSONObject jsonObject = new JSONObject();
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                try {
                    jsonObject.put(key, JSONObject.wrap(bundle.get(key)));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            return jsonObject.toString();
        }

        @Override
        public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException {
            Log.i(TAG, "getBuyIntent()");
            needSendCanceled=true;
            Bundle bundle = new Bundle();
            // PurchaseActivity receives sku, type and developerPayload as extras, along with BUY
            // set to 1.
            Intent intent = new Intent(BillingService.this, PurchaseActivity.class)
                    .putExtra("BUY", 1)
                    .putExtra("sku", sku)
                    .putExtra("type", type)
                    .putExtra("developerPayload", developerPayload);
            // Every buy intent uses request code 200 and the same activity; FLAG_ONE_SHOT lets the
            // returned PendingIntent be sent only once.
            bundle.putParcelable(RESPONSE_BUY_INTENT_KEY, PendingIntent.getActivity(BillingService.this, 200, intent, PendingIntent.FLAG_ONE_SHOT));
            bundle.putInt(RESPONSE_CODE, OK);
            return bundle;
        }

        @Override
        public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException {
            Bundle bundle = new Bundle();


            // Only type goes to the server. packageName and continuationToken are not sent, and
            // the reply Bundle never includes INAPP_CONTINUATION_TOKEN.
            Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/getPurchases", "type=" + type);
            try {
                Response response = ApplicationSDK.client.newCall(request).execute();
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String responseString = responseBody.string();
                    JsonObject jsonObject = JsonParser.parseString(responseString).getAsJsonObject();
                    boolean success = jsonObject.getAsJsonPrimitive("success").getAsBoolean();
                    if (success) {
                        JsonObject data = jsonObject.getAsJsonObject("data");

                        // Maps data onto GetPurchasesData with a default Gson. A missing or empty
                        // purchase list yields three empty lists, never nulls.
                        GetPurchasesData getPurchasesData = new Gson().fromJson(data, GetPurchasesData.class);
                        ArrayList<INAPP_PURCHASE_DATA_LIST> inapp_purchase_data_list = getPurchasesData.getINAPP_PURCHASE_DATA_LIST();
                        if (inapp_purchase_data_list == null || inapp_purchase_data_list.size() == 0) {
                            bundle.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, new ArrayList<>());
                            bundle.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, new ArrayList<>());
                            bundle.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, new ArrayList<>());
                        } else {
                            ArrayList<String> arrayList = new ArrayList<>();
                            for (INAPP_PURCHASE_DATA_LIST inappPurchaseDataList : inapp_purchase_data_list) {
                                // Each purchase is serialized again through
                                // GetPurchasesTypeAdapter, giving one JSON string per purchase in
                                // server order. The item and signature lists pass through
                                // unchanged.
                                Gson gson = new GsonBuilder().registerTypeAdapter(INAPP_PURCHASE_DATA_LIST.class, new GetPurchasesTypeAdapter()).create();
                                arrayList.add(gson.toJson(inappPurchaseDataList, INAPP_PURCHASE_DATA_LIST.class));
                            }
                            bundle.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, getPurchasesData.getINAPP_PURCHASE_ITEM_LIST());
                            bundle.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, arrayList);
                            bundle.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, getPurchasesData.getINAPP_DATA_SIGNATURE_LIST());
                        }
                        bundle.putInt(RESPONSE_CODE, OK);
                        return bundle;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // This path covers a missing body, success false and an IOException. It still returns
            // three empty lists with OK, so callers see no purchases rather than an error.
            bundle.putStringArrayList(RESPONSE_INAPP_ITEM_LIST, new ArrayList<>());
            bundle.putStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST, new ArrayList<>());
            bundle.putStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST, new ArrayList<>());
            bundle.putInt(RESPONSE_CODE, BillingService.OK);
            return bundle;
        }

        // Sends a plain request without NGGRequest parameters and returns the body text, or an
        // empty string when there is no body; IOException reaches the caller.
        private String getResponseBody(String url) throws IOException {
            Request request = new Request.Builder().url(url).build();
            Response response = ApplicationSDK.client.newCall(request).execute();
            if (response.body() != null) {
                return response.body().string();
            }
            return "";
        }

        @Override
        public int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException {
            Request request = new NGGRequest().getRequest(ApplicationSDK.baseUrl + "/v1/order/consumePurchase", "purchaseToken=" + purchaseToken);
            try {
                Response response = ApplicationSDK.client.newCall(request).execute();
                ResponseBody responseBody = response.body();
                if (responseBody != null) {
                    String string = responseBody.string();
                    JsonObject jsonObject = JsonParser.parseString(string).getAsJsonObject();
                    // success true maps to OK and false to ITEM_NOT_OWNED. A missing body or an
                    // IOException falls through to ERROR.
                    boolean success = jsonObject.getAsJsonPrimitive("success").getAsBoolean();
                    if (success) {
                        JsonObject data = jsonObject.getAsJsonObject("data");
                        return BillingService.OK;
                    } else {
                        return BillingService.ITEM_NOT_OWNED;
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }

            return BillingService.ERROR;
        }
    };

    /**
     * Keeps the default start behaviour; the service does its work through onBind.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i(TAG, "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "onBind");
        // The system feature decides the emulator branch. Inside it, the shared avatar image in
        // external storage selects isBS4 if present and ApplicationSDK.isBS5 if absent.
        if (getPackageManager().hasSystemFeature("android.hardware.bluestacks")) {
            Log.d(TAG, "onBind: Running on BlueStacks AppPlayer");
            try {
                String externalStorageDirectoryStr = Environment.getExternalStorageDirectory().getAbsolutePath();
                String imgFile = externalStorageDirectoryStr + "/DCIM/SharedFolder/bs_avatar.png";
                File file = new File(imgFile);
                if (file.exists()) {
                    Log.i(TAG, "is BS4");
                    // isCloudOrBS5 is cleared only on this path; on the other paths the value
                    // already held by ApplicationSDK stays.
                    ApplicationSDK.isBS5 = false;
                    isBS4 = true;
                    ApplicationSDK.isCloudOrBS5 = false;
                } else {
                    Log.i(TAG, "is BS5");
                    ApplicationSDK.isBS5 = true;
                    isBS4 = false;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            Log.d(TAG, "onBind: NOT Running on BlueStacks AppPlayer");
            ApplicationSDK.isBS5 = false;
            isBS4 = false;
        }

        // When isCloudOrBS5 is set and isBS5 is true, preview is on only if the property equals
        // dev. Otherwise it is on when the other property is anything but prod, and a missing
        // property reads as prod. When isCloudOrBS5 is false, preview keeps its prior value.
        if (ApplicationSDK.isCloudOrBS5) {
            if (ApplicationSDK.isBS5) {
                String nowggaccountenv = SystemPropertiesProxy.get(getApplicationContext(), "bst.debug.nowggaccountenv", "");
                ApplicationSDK.preview = !nowggaccountenv.isEmpty() && nowggaccountenv.equals("dev");
            } else {
                String env = SystemPropertiesProxy.get(getApplicationContext(), "ro.aws.env", "prod");
                ApplicationSDK.preview = !env.equals("prod");
            }
        }

        // isBS4 overrides every earlier decision and forces production.
        if (isBS4) {
            ApplicationSDK.preview = false;
        }
        // Every binder request builds its URL from this, so it must be set before any binder
        // method runs; each bind recomputes it.
        if (ApplicationSDK.preview) {
            ApplicationSDK.baseUrl = BASE_URL_PREVIEW;
        } else {
            ApplicationSDK.baseUrl = BASE_URL;
        }
        Log.i(TAG, "preview = " + ApplicationSDK.preview);

        // Every bind returns this same binder instance, so all clients share one set of session
        // state.
        return binder;
    }
}
