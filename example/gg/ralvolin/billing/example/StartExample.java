/*
 * Runs the billing app from start to checkout in one Robolectric test, in the game's place. It
 * installs a game package, builds BillingService, takes its binder through onBind, and points the
 * app at the BackendStandIn. It then calls isBillingSupported, getSkuDetails and getBuyIntent over
 * IInAppBillingService. The PendingIntent from getBuyIntent is sent, and the intent it starts is
 * used to build PurchaseActivity. The screen is polled until it has loaded, and its texts are
 * printed. isBillingSupported comes first because it hands over the session tokens that the later
 * backend calls rely on.
 */
package gg.ralvolin.billing.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.squareup.picasso.PicassoProvider;

import gg.ralvolin.billing.backend.BackendStandIn;
import gg.ralvolin.billing.service.ApplicationSDK;
import gg.ralvolin.billing.service.BillingService;
import gg.ralvolin.billing.service.PurchaseActivity;
import gg.ralvolin.billing.service.PurchaseFragment;
import gg.ralvolin.billing.service.R;
import gg.ralvolin.billing.service.bean.PayMethod;
import gg.ralvolin.vending.billing.IInAppBillingService;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts the app under Robolectric, its host here, and plays the game's part: binds
 * BillingService, asks for the SKU details and the buy intent, opens the checkout screen it
 * carries and prints what the game got and what the screen shows.
 * Run: mvn -B -q test -Dtest=StartExample -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {

    @Test
    public void start() throws Exception {
        // try-with-resources closes the backend when the run ends, even if a call throws.
        try (BackendStandIn backend = new BackendStandIn("com.example.game")) {
            Application app = RuntimeEnvironment.getApplication();
            // Sets up Picasso's content provider under the authority app.getPackageName() plus
            // ".com.squareup.picasso" before any screen is built.
            Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
            // The game has to be known to the package manager, because the checkout shows its
            // label; that is why "Example Game" appears later.
            PackageInfo game = new PackageInfo();
            game.packageName = "com.example.game";
            game.applicationInfo = new ApplicationInfo();
            game.applicationInfo.packageName = game.packageName;
            game.applicationInfo.nonLocalizedLabel = "Example Game";
            shadowOf(app.getPackageManager()).installPackage(game);

            // Only create() runs, and onBind is then called directly, so no bind through the
            // system happens.
            BillingService service = Robolectric.buildService(BillingService.class).create().get();
            IInAppBillingService billing = IInAppBillingService.Stub.asInterface(
                    service.onBind(new Intent("gg.ralvolin.vending.billing.InAppBillingService.BIND")));
            // This must come after onBind, because onBind picks baseUrl itself, as
            // onBindPicksTheBackendForCloudAndBlueStacks shows; set earlier, it would be
            // overwritten.
            ApplicationSDK.baseUrl = backend.url();
            System.out.println("backend stand-in: " + backend.url());

            // With 3600 here no token refresh falls due during this short run, whereas
            // BillingServiceTest passes 60 and sees a refresh after 60 seconds of main-looper
            // time.
            int supported = billing.isBillingSupported(3, "com.example.game", "7", "Release", "refresh-0",
                    "token-0", "login-0", 3600, "", "inapp", "US");
            System.out.println("isBillingSupported: " + supported);
            Bundle skus = new Bundle();
            // Unknown ids in ITEM_ID_LIST are left out of the reply rather than failing it, as
            // skuDetailsListsTheKnownSkus shows.
            skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList("gem_pack_small", "premium_upgrade")));
            Bundle details = billing.getSkuDetails(3, "com.example.game", "inapp", skus);
            System.out.println("getSkuDetails: " + details.getStringArrayList(BillingService.RESPONSE_GET_SKU_DETAILS_LIST));

            Bundle buy = billing.getBuyIntent(3, "com.example.game", "premium_upgrade", "inapp", "example-payload");
            ((PendingIntent) buy.getParcelable(BillingService.RESPONSE_BUY_INTENT_KEY)).send();
            // Under Robolectric, sending the PendingIntent only records the started intent, and
            // getNextStartedActivity takes it so the activity can be built by hand.
            Intent checkout = shadowOf(app).getNextStartedActivity();
            System.out.println("getBuyIntent opens: " + checkout.getComponent().getClassName());

            // setup() runs the activity through create, start, resume and visible, so its backend
            // calls begin here.
            ActivityController<PurchaseActivity> controller = Robolectric.buildActivity(PurchaseActivity.class, checkout).setup();
            PurchaseActivity activity = controller.get();
            // Polls up to 300 times, each step advancing the main looper's clock 100 ms and
            // sleeping 10 ms so OkHttp's threads can answer. It stops once PurchaseFragment is
            // shown and the purchase button exists, or after about 30 simulated seconds.
            for (int i = 0; i < 300 && !(shown(activity) instanceof PurchaseFragment && activity.findViewById(R.id.btn_purchase) != null); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(10);
            }
            System.out.println("checkout screen: " + shown(activity).getClass().getSimpleName() + " for " + text(activity, R.id.tv_game_tittle));
            System.out.println("  price:   " + text(activity, R.id.tv_symbol_sku) + text(activity, R.id.tv_total_price));
            System.out.println("  balance: " + text(activity, R.id.tv_symbol_user) + text(activity, R.id.tv_balance));
            List<String> methods = new ArrayList<>();
            RecyclerView grid = activity.findViewById(R.id.purchase_method_list);
            for (int i = 0; i < grid.getChildCount(); i++) {
                // Each grid item's tag holds its PayMethod, which is how the checked one is found;
                // only children that are laid out are visited.
                PayMethod method = (PayMethod) grid.getChildAt(i).getTag();
                methods.add(method.getPayType() + (method.isChecked() ? " (checked)" : ""));
            }
            // Balance is written in by hand because it is not an item of this grid.
            System.out.println("  pay methods: balance, " + methods);
            System.out.println("  purchase button enabled: " + activity.findViewById(R.id.btn_purchase).isEnabled()
                    + ", insufficient balance shown: " + activity.findViewById(R.id.tv_insufficient_balance).isShown());
            // Runs the activity down through its lifecycle before the try block closes the
            // backend.
            controller.pause().stop().destroy();
        }
    }

    /**
     * The fragment currently in mainLayout, or null when none is attached yet.
     */
    private static Fragment shown(PurchaseActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.mainLayout);
    }

    /**
     * Casts without a check, so id must name a TextView.
     */
    private static String text(PurchaseActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
