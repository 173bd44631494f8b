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
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.squareup.picasso.PicassoProvider;

import gg.ralvolin.billing.backend.BackendStandIn;
import gg.ralvolin.billing.service.dobuleclick.DoubleClickUtil;
import gg.ralvolin.vending.billing.IInAppBillingService;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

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

    BackendStandIn backend;
    IInAppBillingService billing;
    ActivityController<PurchaseActivity> controller;
    PurchaseActivity activity;

    enum Host { CLOUD, BLUESTACKS_4, BLUESTACKS_5 }

    @Before
    public void startHost() throws Exception {
        // a new process: what onBind reads is as the app starts
        ApplicationSDK.isCloudOrBS5 = true;
        ApplicationSDK.isBS5 = false;
        ApplicationSDK.preview = false;
        DoubleClickUtil.check(0);
        backend = new BackendStandIn(GAME);
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo game = new PackageInfo();
        game.packageName = GAME;
        game.applicationInfo = new ApplicationInfo();
        game.applicationInfo.packageName = GAME;
        game.applicationInfo.nonLocalizedLabel = "Example Game";
        shadowOf(app.getPackageManager()).installPackage(game);
        Robolectric.setupContentProvider(PicassoProvider.class, "gg.ralvolin.billing.service.com.squareup.picasso");
    }

    @After
    public void stopHost() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        backend.close();
    }

    IInAppBillingService bind(Host host) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.bluestacks", host != Host.CLOUD);
        File avatar = new File(Environment.getExternalStorageDirectory(), "DCIM/SharedFolder/bs_avatar.png");
        if (host == Host.BLUESTACKS_4) {
            assertTrue(avatar.getParentFile().mkdirs() || avatar.getParentFile().isDirectory());
            assertTrue(avatar.createNewFile() || avatar.exists());
        } else {
            avatar.delete();
        }
        BillingService service = Robolectric.buildService(BillingService.class).create().get();
        billing = IInAppBillingService.Stub.asInterface(service.onBind(new Intent("gg.ralvolin.vending.billing.InAppBillingService.BIND")));
        ApplicationSDK.baseUrl = backend.url();
        billing.isBillingSupported(3, GAME, "7", "", "refresh-0", "token-0", "login-0", 0, "", "inapp", "US|CA|LA");
        return billing;
    }

    /** Binds, asks for the buy intent of sku, and starts the activity that it carries. */
    PurchaseActivity openCheckout(Host host, String sku) throws Exception {
        bind(host);
        Bundle buy = billing.getBuyIntent(3, GAME, sku, "inapp", "payload-1");
        ((PendingIntent) buy.getParcelable(BillingService.RESPONSE_BUY_INTENT_KEY)).send();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        controller = Robolectric.buildActivity(PurchaseActivity.class, started).setup();
        activity = controller.get();
        waitFor(() -> shown() instanceof PurchaseFragment && view(R.id.btn_purchase) != null);
        return activity;
    }

    /** Runs the main looper, 100 ms of its clock a step, while the network answers. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    Fragment shown() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    @SuppressWarnings("unchecked")
    <T extends View> T view(int id) {
        return (T) activity.findViewById(id);
    }

    void click(int id) throws InterruptedException {
        view(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Picks the pay method of that backend id in the grid of the screen shown. */
    void pickMethod(String id, int itemId) throws InterruptedException {
        View grid = shown().getView();
        for (View item : grid.getTouchables()) {
            if (item.getId() == itemId && id.equals(((gg.ralvolin.billing.service.bean.PayMethod) item.getTag()).getId())) {
                item.performClick();
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
                return;
            }
        }
        throw new AssertionError("no pay method " + id);
    }
}
