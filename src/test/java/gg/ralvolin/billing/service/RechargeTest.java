/*
 * Exercises the recharge screen reached from the checkout: choosing a preset or a custom amount,
 * the order fields sent to /v1/orderRecharge/create, and how a backend discount is shown. Clicks
 * are followed by advancing the main looper's clock, so that delayed work posted by the views runs
 * before the next assertion.
 */
package gg.ralvolin.billing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;

import gg.ralvolin.billing.service.view.TwoTextViewDrawable;

import java.time.Duration;
import java.util.Map;

import org.junit.Test;

public class RechargeTest extends BillingTestBase {

    private void openRecharging() throws Exception {
        openCheckout(Host.CLOUD, SKU);
        click(R.id.btn_recharge);
        // The wait covers both the fragment and its method list, which can appear after the
        // fragment does.
        waitFor(() -> shown() instanceof RechargingFragment && view(R.id.recharging_method_list) != null);
    }

    /** Clicks row of the quantity list ("Other Amount" is the last). */
    private void pickQuantity(int row) throws InterruptedException {
        click(R.id.btn_recharging_spinner);
        RecyclerView list = view(R.id.recharging_quantity_list);
        assertTrue(list.isShown());
        list.getChildAt(row).performClick();
        // Advancing the clock by 200 ms lets delayed work from the click run before the test reads
        // the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    /** Purchases, then waits for the order and for the double-click guard to pass. */
    private Map<String, String> order(int count) throws InterruptedException {
        click(R.id.btn_purchase);
        // count is the number of recharge orders made so far in this test; the newest one is the
        // one returned.
        waitFor(() -> backend.requests("/v1/orderRecharge/create").size() == count);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return backend.requests("/v1/orderRecharge/create").get(count - 1);
    }

    @Test
    public void rechargeWithPayPalAddsToTheBalance() throws Exception {
        backend.approvePayments();
        openRecharging();
        // Index 1 is the second method-list request, made by the recharge screen with useType 1;
        // the checkout made the first.
        assertEquals("1", backend.requests("/v2/payment/payTypeList").get(1).get("useType"));
        assertEquals("$5", text(R.id.tv_amount));
        Map<String, String> order = order(1);
        // Method id 2 is PayPal, and goods id 1 is the 5-coin preset shown as $5.
        assertEquals("2", order.get("payType"));
        assertEquals("1", order.get("goodsId"));
        waitFor(() -> shown() instanceof PurchaseResultFragment);
        // The balance starts at 0.00, so paying for 5 coins shows 5.00 back on the checkout.
        waitFor(() -> shown() instanceof PurchaseFragment && "5.00".equals(text(R.id.tv_balance)));
        assertTrue(backend.requests("/v1/pay/execPay").get(0).get("extraData").startsWith("{\"nonce\":\"paypal-5-USD-"));
    }

    @Test
    public void customPriceIsSentOnlyForOtherAmount() throws Exception {
        openRecharging();
        // The rows follow the backend's presets (ids 4, 1, 3, 2) with Other Amount after them. Row
        // 4 is therefore Other Amount, and row 2 below is id 3 with 20 coins.
        pickQuantity(4);
        TwoTextViewDrawable amount = view(R.id.btn_recharging_spinner);
        assertTrue(amount.et_quantity.isEnabled());
        assertFalse(view(R.id.btn_purchase).isEnabled());
        amount.et_quantity.setText("12");
        assertTrue(view(R.id.btn_purchase).isEnabled());
        Map<String, String> custom = order(1);
        // A custom amount is sent as goodsId 0 with the typed price, while a preset sends
        // customPrice 0.00.
        assertEquals("0", custom.get("goodsId"));
        assertEquals("12", custom.get("customPrice"));

        pickQuantity(2);
        assertEquals("$20", text(R.id.tv_amount));
        Map<String, String> preset = order(2);
        assertEquals("3", preset.get("goodsId"));
        assertEquals("0.00", preset.get("customPrice"));
    }

    @Test
    public void promotionShowsTheDiscountAndPayPalIsPreselected() throws Exception {
        // At 80 percent of the price, the checkout shows 20 off, and the $5 preset costs 5 × 80 /
        // 100 = $4.00.
        backend.setDiscountPercent(80);
        openCheckout(Host.CLOUD, SKU);
        assertEquals("20", text(R.id.tv_promotion));
        click(R.id.btn_recharge);
        waitFor(() -> shown() instanceof RechargingFragment && view(R.id.recharging_method_list) != null);
        assertEquals("-20", text(R.id.tv_off_value));
        assertEquals("$5", text(R.id.tv_fake_amount));
        assertEquals("$4.00", text(R.id.tv_amount));
        assertTrue(view(R.id.im_off_bg).isShown());
        RecyclerView methods = view(R.id.recharging_method_list);
        assertTrue(methods.getChildAt(0).findViewById(R.id.recharging_method_label_checked).isShown());
        // balance is left out of the recharge list, so PayPal is the first row and comes
        // preselected.
        assertEquals("braintreePayPal", RechargingFragment.selectedPayType);
    }
}
