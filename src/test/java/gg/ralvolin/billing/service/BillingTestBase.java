/*
 * Shared host for the Robolectric billing tests. Before each test it resets the static flags of
 * ApplicationSDK and DoubleClickUtil, starts a BackendStandIn for GAME, and installs the game and
 * Picasso's provider. After each test it destroys any checkout activity and closes the backend.
 * Tests go through bind, then login, and optionally openCheckout, which sends the buy intent and
 * waits for the screen to load. The helpers find views, pick methods, click, and read the result
 * handed back to the game, and waitFor is how every network answer is awaited.
 */
package gg.ralvolin.billing.service;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import gg.ralvolin.billing.backend.BackendStandIn;
import gg.ralvolin.billing.service.bean.PayMethod;
import gg.ralvolin.billing.service.dobuleclick.DoubleClickUtil;
import gg.ralvolin.billing.service.utils.NGGRequest;
import gg.ralvolin.vending.billing.IInAppBillingService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.Signature;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import okhttp3.Response;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Plays the host's and the game's part: the backend stand-in, a game installed beside the app that
 * binds BillingService, and the checkout activity started from the game's PendingIntent.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class BillingTestBase {
    static final String GAME = "com.example.game";
    static final String SKU = "gem_pack_small";
    static final String BIND = "gg.ralvolin.vending.billing.InAppBillingService.BIND";

    BackendStandIn backend;
    IInAppBillingService billing;
    ActivityController<PurchaseActivity> controller;
    PurchaseActivity activity;

    enum Host { CLOUD, BLUESTACKS_4, BLUESTACKS_5 }

    @Before
    public void startHost() throws Exception {
        // a new process: onBind's flags as the app starts, and no click left from another test
        ApplicationSDK.isCloudOrBS5 = true;
        ApplicationSDK.isBS5 = false;
        ApplicationSDK.preview = false;
        // check(0) records view id 0, so the first click on a real button cannot match the last
        // click of a previous test.
        DoubleClickUtil.check(0);
        backend = new BackendStandIn(GAME);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        game.applicationInfo.nonLocalizedLabel = "Example Game";
        shadowOf(app.getPackageManager()).installPackage(game);
        // The authority is written out; it equals app.getPackageName() plus
        // ".com.squareup.picasso", as StartExample builds it, only while the app package is
        // gg.ralvolin.billing.service.
        Robolectric.setupContentProvider(PicassoProvider.class, "gg.ralvolin.billing.service.com.squareup.picasso");
    }

    @After
    public void stopHost() {
        if (controller != null) {
            // Runs only when openCheckout built an activity, and destroys it before the backend is
            // closed.
            controller.pause().stop().destroy();
        }
        backend.close();
    }

    /** The game binds BillingService on that host; onBind picks the backend. */
    IBinder onBind(Host host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Every host except CLOUD reports the android.hardware.bluestacks feature.
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluestacks", host != Host.CLOUD);
        // This avatar file is the only setup difference between BLUESTACKS_4 and BLUESTACKS_5. It
        // is deleted for the other hosts so a file left by an earlier bind does not carry over.
        File avatar = new File(Environment.getExternalStorageDirectory(), "DCIM/SharedFolder/bs_avatar.png");
        if (host == Host.BLUESTACKS_4) {
            avatar.getParentFile().mkdirs();
            avatar.createNewFile();
        } else {
            avatar.delete();
        }
        // Builds a new service each call, so onBind makes its choices afresh.
        return Robolectric.buildService(BillingService.class).create().get().onBind(new Intent(BIND));
    }

    /** Binds, then points the app at the backend stand-in. */
    void bind(Host host) throws Exception {
        billing = IInAppBillingService.Stub.asInterface(onBind(host));
        // Must follow onBind, which sets baseUrl itself.
        ApplicationSDK.baseUrl = backend.url();
    }

    void login() throws Exception {
        // Hands the service a session. The backend calls made on the user's behalf depend on it,
        // as the empty-token case in purchasesListTheOwnedItemsInTheGamesKeyOrder shows.
        billing.isBillingSupported(3, GAME, "7", "", "refresh-0", "token-0", "login-0", 0, "", "inapp", "US|CA|LA");
    }

    /** Binds, asks for the buy intent of sku, and starts the activity that it carries. */
    PurchaseActivity openCheckout(Host host, String sku) throws Exception {
        bind(host);
        login();
        Bundle buy = billing.getBuyIntent(3, GAME, sku, "inapp", "payload-1");
        ((PendingIntent) buy.getParcelable(BillingService.RESPONSE_BUY_INTENT_KEY)).send();
        // Sending the PendingIntent only records the started intent; nextActivity takes it so the
        // activity can be built by hand with that intent.
        controller = Robolectric.buildActivity(PurchaseActivity.class, nextActivity()).setup();
        activity = controller.get();
        // loaded once the recharge price list has come too: recharging and the promotion need it
        waitFor(() -> activity.quantityList != null && shown() instanceof PurchaseFragment && view(R.id.btn_purchase) != null);
        return activity;
    }

    static Intent nextActivity() {
        // Removes the intent as it returns it, so each started activity is seen only once.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Sends a form to the backend as the app does, signed by NGGRequest. */
    static String post(String url, String form) throws Exception {
        // body().string() reads the whole reply before try-with-resources closes the response.
        try (Response response = ApplicationSDK.client.newCall(new NGGRequest().getRequest(url, form)).execute()) {
            return response.body().string();
        }
    }

    /** Runs the main looper, 100 ms of its clock a step, while the network answers. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 1000 steps of 100 ms looper time and 10 ms real sleep: about 100 simulated
        // seconds, and at least 10 real ones, before the final assert fails with "timed out".
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    void click(int id) throws InterruptedException {
        view(id).performClick();
        // 200 ms of looper time lets the work posted by the click run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Picks the pay method of that backend id in the grid listId. */
    void pickMethod(int listId, String id) throws InterruptedException {
        RecyclerView grid = view(listId);
        for (int i = 0; i < grid.getChildCount(); i++) {
            View item = grid.getChildAt(i);
            // Matches on getId of the PayMethod in each item's tag; only children that are laid
            // out are searched.
            if (id.equals(((PayMethod) item.getTag()).getId())) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return;
            }
        }
        // Fails the test when no visible item has that id.
        throw new AssertionError("no pay method " + id);
    }

    void payWith(String methodId) throws InterruptedException {
        pickMethod(R.id.purchase_method_list, methodId);
        click(R.id.btn_purchase);
    }

    /** The result that the checkout activity hands back to the game. */
    Bundle resultFor(PurchaseActivity finished) {
        // Asserts the activity is finishing, then reads the extras of the result intent that
        // Robolectric recorded.
        assertTrue(finished.isFinishing());
        return shadowOf(finished).getResultIntent().getExtras();
    }

    void assertSigned(String data, String signature) throws Exception {
        // Checks the Base64 signature over the UTF-8 bytes of the exact data string with
        // SHA1withRSA and the backend's public key.
        Signature verifier = Signature.getInstance("SHA1withRSA");
        verifier.initVerify(backend.publicKey());
        verifier.update(data.getBytes(StandardCharsets.UTF_8));
        assertTrue("signature", verifier.verify(Base64.decode(signature, Base64.DEFAULT)));
    }
}
