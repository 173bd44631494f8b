/*
 * Tests the binder methods that the game calls on BillingService, each on a fresh host set up by
 * BillingTestBase. bind points the service at the backend, and login hands over a session. own
 * buys SKU straight through the backend's order endpoint, so getPurchases and consumePurchase have
 * a purchase to find. The checks read what the backend recorded through backend.requests, or what
 * the static session fields of BillingService hold.
 */
package gg.ralvolin.billing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowSystemProperties;

public class BillingServiceTest extends BillingTestBase {

    @Test
    public void bindStoresSessionReportsLoginAndRefreshesToken() throws Exception {
        bind(Host.CLOUD);
        // The last argument is split on "|" and only its first part reaches recordLoginBehavior as
        // countryCode: "CA|ON|Toronto" gives "CA".
        assertEquals(BillingService.OK, billing.isBillingSupported(3, GAME, "7", "", "refresh-0", "token-0", "login-0", 60, "", "inapp", "CA|ON|Toronto"));
        assertEquals(GAME, BillingService.packageName);
        // The variant argument is "" here, yet variant reads "Release", so the stored value does
        // not come from that argument.
        assertEquals("Release", BillingService.variant);
        // The login report goes out on the network in the background, so the test waits for it
        // instead of asserting at once.
        waitFor(() -> backend.requests("/v1/recordLoginBehavior").size() == 1);
        Map<String, String> login = backend.requests("/v1/recordLoginBehavior").get(0);
        assertEquals("bscn", login.get("channelName"));
        assertEquals("CA", login.get("countryCode"));
        assertEquals("refresh-0", billing.getRefreshToken());

        // Advancing the main looper by the 60 seconds passed above makes the refresh fall due; the
        // request itself runs off the main thread, hence the wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        waitFor(() -> !"refresh-0".equals(BillingService.refreshToken));
        assertEquals("refresh-0", backend.requests("/v1/token/userRefreshToken").get(0).get("refreshToken"));
        // The new tokens carry the prefixes refresh-1- and token-1-, and getRefreshToken already
        // returns the new one.
        assertTrue(billing.getRefreshToken().startsWith("refresh-1-"));
        assertTrue(BillingService.token.startsWith("token-1-"));
    }

    @Test
    public void onBindPicksTheBackendForCloudAndBlueStacks() throws Exception {
        // Overriding the system property ro.aws.env moves a CLOUD host from BASE_URL to
        // BASE_URL_PREVIEW.
        onBind(Host.CLOUD);
        assertEquals(BillingService.BASE_URL, ApplicationSDK.baseUrl);
        ShadowSystemProperties.override("ro.aws.env", "test");
        onBind(Host.CLOUD);
        assertEquals(BillingService.BASE_URL_PREVIEW, ApplicationSDK.baseUrl);

        // On BLUESTACKS_5 this property gives the preview backend. BLUESTACKS_4 then clears every
        // flag and uses BASE_URL, even though the override is still set.
        ShadowSystemProperties.override("bst.debug.nowggaccountenv", "dev");
        onBind(Host.BLUESTACKS_5);
        assertTrue(ApplicationSDK.isBS5 && ApplicationSDK.isCloudOrBS5);
        assertEquals(BillingService.BASE_URL_PREVIEW, ApplicationSDK.baseUrl);

        onBind(Host.BLUESTACKS_4);
        assertFalse(ApplicationSDK.isBS5 || ApplicationSDK.isCloudOrBS5 || ApplicationSDK.preview);
        assertEquals(BillingService.BASE_URL, ApplicationSDK.baseUrl);
    }

    @Test
    public void skuDetailsListsTheKnownSkus() throws Exception {
        bind(Host.CLOUD);
        login();
        Bundle skus = new Bundle();
        // no_such_sku is dropped rather than failing the call, so the list has one entry.
        skus.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(Arrays.asList(SKU, "no_such_sku")));
        Bundle details = billing.getSkuDetails(3, GAME, "inapp", skus);
        assertEquals(BillingService.OK, details.getInt(BillingService.RESPONSE_CODE));
        List<String> list = details.getStringArrayList(BillingService.RESPONSE_GET_SKU_DETAILS_LIST);
        assertEquals(1, list.size());
        JsonObject detail = JsonParser.parseString(list.get(0)).getAsJsonObject();
        assertEquals(SKU, detail.get("productId").getAsString());
        assertEquals("$0.99", detail.get("price").getAsString());
    }

    @Test
    public void buyIntentOpensTheCheckoutForTheSku() throws Exception {
        bind(Host.CLOUD);
        // Answers OK without a login; the intent is only built here, with the SKU and payload as
        // extras for PurchaseActivity.
        Bundle buy = billing.getBuyIntent(3, GAME, SKU, "inapp", "payload-1");
        assertEquals(BillingService.OK, buy.getInt(BillingService.RESPONSE_CODE));
        Intent intent = shadowOf((PendingIntent) buy.getParcelable(BillingService.RESPONSE_BUY_INTENT_KEY)).getSavedIntent();
        assertEquals(PurchaseActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(SKU, intent.getStringExtra("sku"));
        assertEquals("payload-1", intent.getStringExtra("developerPayload"));
    }

    /** Buys SKU with the balance through the backend and returns the purchase's token. */
    private String own() throws Exception {
        // A balance of 1 covers the $0.99 SKU. The order goes straight to the backend and never
        // touches the checkout screen.
        backend.fundCash("1");
        String reply = post(backend.url() + "/v2/order/create", "productId=" + SKU + "&payType=1&developerPayload=p1");
        // The token sits at data.orderData.INAPP_PURCHASE_DATA.purchaseToken in the reply.
        return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("data").getAsJsonObject("orderData")
                .getAsJsonObject("INAPP_PURCHASE_DATA").get("purchaseToken").getAsString();
    }

    @Test
    public void purchasesListTheOwnedItemsInTheGamesKeyOrder() throws Exception {
        bind(Host.CLOUD);
        login();
        String token = own();
        Bundle owned = billing.getPurchases(3, GAME, "inapp", null);
        assertEquals(BillingService.OK, owned.getInt(BillingService.RESPONSE_CODE));
        assertEquals(Arrays.asList(SKU), owned.getStringArrayList(BillingService.RESPONSE_INAPP_ITEM_LIST));
        String data = owned.getStringArrayList(BillingService.RESPONSE_INAPP_PURCHASE_DATA_LIST).get(0);
        JsonObject json = JsonParser.parseString(data).getAsJsonObject();
        // The key order is part of the check, and the token must be the one own received.
        assertEquals(Arrays.asList("productId", "purchaseTime", "developerPayload", "purchaseToken"), new ArrayList<>(json.keySet()));
        assertEquals(token, json.get("purchaseToken").getAsString());
        // The signature must verify over the exact JSON string against the backend's public key.
        assertSigned(data, owned.getStringArrayList(BillingService.RESPONSE_INAPP_SIGNATURE_LIST).get(0));

        // the backend says no (no login token): still OK, with nothing owned
        billing.isBillingSupported(3, GAME, "7", "", "refresh-0", "", "login-0", 0, "", "inapp", "US");
        owned = billing.getPurchases(3, GAME, "inapp", null);
        assertEquals(BillingService.OK, owned.getInt(BillingService.RESPONSE_CODE));
        assertTrue(owned.getStringArrayList(BillingService.RESPONSE_INAPP_PURCHASE_DATA_LIST).isEmpty());
    }

    @Test
    public void consumeAnswersOkThenNotOwnedAndErrorWithoutBackend() throws Exception {
        bind(Host.CLOUD);
        login();
        String token = own();
        // The first consume succeeds. The second finds nothing to consume and answers
        // ITEM_NOT_OWNED, and getPurchases no longer lists the item.
        assertEquals(BillingService.OK, billing.consumePurchase(3, GAME, token));
        assertEquals(BillingService.ITEM_NOT_OWNED, billing.consumePurchase(3, GAME, token));
        assertTrue(billing.getPurchases(3, GAME, "inapp", null).getStringArrayList(BillingService.RESPONSE_INAPP_ITEM_LIST).isEmpty());
        // With the backend closed, the call fails on the network and answers ERROR rather than
        // throwing.
        backend.close();
        assertEquals(BillingService.ERROR, billing.consumePurchase(3, GAME, token));
    }
}
