/*
 * Drives PurchaseActivity through openCheckout and checks what it shows, what it sends to the
 * backend and what it answers the game. Tests set the balance with fundCash before opening,
 * because the screen reads it when it loads. They then pick pay methods by backend id and click
 * views by resource id. The methods "3", "4" and "5" matter only for the behaviour the tests pin
 * down.
 */
package gg.ralvolin.billing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class CheckoutTest extends BillingTestBase {

    @Test
    public void checkoutScreenShowsPriceBalanceAndMethods() throws Exception {
        openCheckout(Host.CLOUD, SKU);
        assertEquals("Example Game", text(R.id.tv_game_tittle));
        assertEquals("$0.99", text(R.id.tv_symbol_sku) + text(R.id.tv_total_price));
        assertEquals("$0.00", text(R.id.tv_symbol_user) + text(R.id.tv_balance));
        // The grid holds five methods; the balance sits outside it with its own check mark, which
        // is set by default.
        assertEquals(5, ((RecyclerView) view(R.id.purchase_method_list)).getAdapter().getItemCount());
        assertTrue(view(R.id.purchase_method_coin_checked).isShown());
        assertTrue(((CheckBox) view(R.id.checkbox_agreement)).isChecked());
        // Loading asks beforeCreateShowData about the SKU, asks payTypeList with useType 2, and
        // asks the recharge list exactly once.
        assertEquals(SKU, backend.requests("/v2/order/beforeCreateShowData").get(0).get("productId"));
        assertEquals("2", backend.requests("/v2/payment/payTypeList").get(0).get("useType"));
        assertEquals(1, backend.requests("/v1/goodsRecharge/showListData").size());

        // The spinner opens the about dialog and is marked activated; the close icon hides the
        // dialog again.
        click(R.id.spinner_about);
        assertTrue(view(R.id.about_dialog).isShown() && view(R.id.spinner_about).isActivated());
        click(R.id.iv_close_about);
        assertFalse(view(R.id.about_dialog).isShown());
        click(R.id.tv_agreement);
        // The agreement link leaves the app through an ACTION_VIEW intent.
        assertEquals(Intent.ACTION_VIEW, nextActivity().getAction());
    }

    @Test
    public void balancePaysAndAnswersTheGame() throws Exception {
        // A balance of 5 covers the $0.99 price, so the purchase button starts enabled.
        backend.fundCash("5");
        openCheckout(Host.CLOUD, SKU);
        assertTrue(view(R.id.btn_purchase).isEnabled());
        click(R.id.btn_purchase);
        // The result fragment is shown first and the activity finishes afterwards, so each is
        // awaited in turn.
        waitFor(() -> shown() instanceof PurchaseResultFragment);
        assertEquals(activity.getString(R.string.Purchase_Successful), text(R.id.tv_result));
        waitFor(activity::isFinishing);
        Bundle result = resultFor(activity);
        assertEquals(0, result.getInt("RESPONSE_CODE"));
        String data = result.getString("INAPP_PURCHASE_DATA");
        JsonObject json = JsonParser.parseString(data).getAsJsonObject();
        // The key order follows the fields of INAPP_PURCHASE_DATA.
        assertEquals(Arrays.asList("orderId", "packageName", "productId", "purchaseTime", "purchaseToken", "developerPayload", "purchaseState"),
                new ArrayList<>(json.keySet()));
        assertEquals(GAME, json.get("packageName").getAsString());
        assertEquals("payload-1", json.get("developerPayload").getAsString());
        assertSigned(data, result.getString("INAPP_DATA_SIGNATURE"));
    }

    @Test
    public void tooLittleBalanceKeepsThePurchaseOff() throws Exception {
        // 0.50 is below the 0.99 price, so the balance cannot pay.
        backend.fundCash("0.50");
        openCheckout(Host.CLOUD, SKU);
        assertFalse(view(R.id.btn_purchase).isEnabled());
        assertTrue(view(R.id.tv_insufficient_balance).isShown());
        // another method enables it
        pickMethod(R.id.purchase_method_list, "5");
        assertTrue(view(R.id.btn_purchase).isEnabled());
        assertFalse(view(R.id.tv_insufficient_balance).isShown());
    }

    @Test
    public void refusedOrderShowsItsMessageAndCloses() throws Exception {
        backend.fundCash("1");
        openCheckout(Host.CLOUD, SKU);
        // the balance is spent elsewhere before the click
        post(backend.url() + "/v2/order/create", "productId=" + SKU + "&payType=1&developerPayload=other");
        click(R.id.btn_purchase);
        waitFor(() -> "Insufficient balance".equals(ShadowToast.getTextOfLatestToast()));
        waitFor(activity::isFinishing);
        // After a refusal the game gets response code 1.
        assertEquals(1, resultFor(activity).getInt("RESPONSE_CODE"));
    }

    @Test
    public void cancelAnswersUserCanceled() throws Exception {
        openCheckout(Host.CLOUD, SKU);
        activity.finish();
        // Finishing without paying answers USER_CANCELED.
        assertEquals(BillingService.USER_CANCELED, resultFor(activity).getInt("RESPONSE_CODE"));
    }

    @Test
    public void payhostCheckBoxCopiesTheCheckoutUrlOutsideTheCloud() throws Exception {
        openCheckout(Host.BLUESTACKS_4, SKU);
        // On BLUESTACKS_4 the payhost check box is hidden for method "3" and shown for method "5".
        pickMethod(R.id.purchase_method_list, "3");
        assertFalse(view(R.id.cb_payhost_check).isShown());
        pickMethod(R.id.purchase_method_list, "5");
        assertTrue(view(R.id.cb_payhost_check).isShown());
        // The click copies the checkout URL to the clipboard; its fragment is URL-encoded, so =
        // and & appear as %3D and %26.
        click(R.id.cb_payhost_check);
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        String url = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(url, url.startsWith("https://checkout.store.example/checkout.html#channelName%3Dbscn"));
        assertTrue(url, url.contains("productId%3D" + SKU + "%26payType%3D5%26payName%3Drapyd"));
    }

    @Test
    public void hostPurchaseSendsTheUrlToTheFrontendInTheCloud() throws Exception {
        openCheckout(Host.CLOUD, SKU);
        // In the cloud, method "4" hands the payment to the host: confirming starts the
        // InfoTransmitter service with the URL instead of paying here.
        payWith("4");
        click(R.id.btn_confirm);
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals("gg.ralvolin.player.service.InfoTransmitter", sent.getComponent().getClassName());
        assertEquals("paymentSDKURL", sent.getStringExtra("msgType"));
        assertTrue(sent.getStringExtra("paymentUrl").startsWith("https://pay.example/user/payment/checkout.html#"));
        waitFor(() -> shown() instanceof PurchaseResultFragment);
        assertEquals(activity.getString(R.string.host_purchase_hint), text(R.id.tv_result));
        // A second confirm, on the hint, closes the checkout with code 0.
        click(R.id.btn_confirm);
        waitFor(activity::isFinishing);
        assertEquals(0, resultFor(activity).getInt("RESPONSE_CODE"));
        // This app creates no order itself for a host purchase.
        assertTrue(backend.requests("/v2/order/create").isEmpty());
    }
}
