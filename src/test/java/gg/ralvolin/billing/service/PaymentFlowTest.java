/*
 * Drives the checkout through each pay method against the backend. The test picks a method by its
 * id, then plays the part Android would: it starts the web page activity or the drop-in service
 * and hands their results back. Each test ends by checking what the backend received, and whether
 * the checkout finished with the product's purchase data or stayed open. Payments are declined
 * unless a test calls approvePayments first. Ids 2 to 6 are the backend's PayPal, card, bitpay,
 * rapyd and adyen methods.
 */
package gg.ralvolin.billing.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Base64;

import com.braintreepayments.cardform.view.CardForm;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;

import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class PaymentFlowTest extends BillingTestBase {

    /** The web page opens in WebViewActivity; the browser loads it; the user leaves it. */
    private Intent payOnTheWeb(boolean load) throws Exception {
        // The checkout starts WebViewActivity itself; the test waits until that start is recorded,
        // then takes it from the queue.
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        Intent web = nextActivity();
        assertEquals(WebViewActivity.class.getName(), web.getComponent().getClassName());
        assertTrue(web.getStringExtra("url").startsWith(backend.url() + "/pay/"));
        // Loading the page is what pays the order when payments are approved; bitpay passes false,
        // so its order stays unpaid.
        if (load) {
            try (Response page = ApplicationSDK.client.newCall(new Request.Builder().url(web.getStringExtra("url")).build()).execute()) {
                assertTrue(page.isSuccessful());
            }
        }
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, web).setup().get();
        page.finish();
        // Hands the web activity's result code back to the checkout, as returning from an activity
        // started for a result would.
        shadowOf(activity).receiveResult(web, shadowOf(page).getResultCode(), null);
        return web;
    }

    /**
     * Reads productId out of the INAPP_PURCHASE_DATA JSON string in the finished checkout's
     * result.
     */
    private String productOf(PurchaseActivity finished) {
        return JsonParser.parseString(resultFor(finished).getString("INAPP_PURCHASE_DATA")).getAsJsonObject().get("productId").getAsString();
    }

    @Test
    public void rapydPaysOnTheWebAndTheOrderIsQueried() throws Exception {
        backend.approvePayments();
        openCheckout(Host.CLOUD, SKU);
        payWith("5");
        assertEquals("Rapyd", payOnTheWeb(true).getStringExtra("title"));
        waitFor(() -> shown() instanceof PurchaseResultFragment);
        // The checkout queries the same order number it created, which it keeps in
        // BillingService.orderNo.
        assertEquals(BillingService.orderNo, backend.requests("/v1/order/query").get(0).get("orderNo"));
        waitFor(activity::isFinishing);
        assertEquals(SKU, productOf(activity));
    }

    @Test
    public void rapydUnpaidStaysOnTheCheckout() throws Exception {
        openCheckout(Host.CLOUD, SKU);
        payWith("5");
        payOnTheWeb(true);
        // Without approvePayments the page answers "Payment declined", still with status 200. The
        // order query therefore reports the order unpaid, and the checkout stays on
        // PurchaseFragment once the progress overlay hides.
        waitFor(() -> backend.requests("/v1/order/query").size() == 1);
        waitFor(() -> !view(R.id.progress_overlay).isShown());
        assertTrue(shown() instanceof PurchaseFragment);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void bitpayPromptsUnlessToldNotToAndEndsPending() throws Exception {
        openCheckout(Host.BLUESTACKS_4, SKU);
        payWith("4");
        assertTrue(view(R.id.bitpay_prompt_dlglog).isShown());
        // The prompt comes before any order is created.
        assertTrue(backend.requests("/v2/order/create").isEmpty());
        click(R.id.checkbox_prompt);
        // Ticking the checkbox stores allowPromptBitypayDialog as false in the "config"
        // preferences, which is what the second checkout below reads.
        assertFalse(activity.getSharedPreferences("config", Context.MODE_PRIVATE).getBoolean("allowPromptBitypayDialog", true));
        click(R.id.btn_confirm);
        // bitpay's web page carries no title extra; the page is not loaded, so the order is never
        // paid.
        assertNull(payOnTheWeb(false).getStringExtra("title"));
        waitFor(() -> shown() instanceof PurchaseResultFragment);
        assertEquals(activity.getString(R.string.bitpay_hint), text(R.id.tv_result));
        waitFor(activity::isFinishing);
        // Even unpaid, bitpay ends with the pending hint and RESPONSE_CODE 0.
        assertEquals(0, resultFor(activity).getInt("RESPONSE_CODE"));

        // the next checkout remembers: no prompt
        controller.destroy();
        openCheckout(Host.BLUESTACKS_4, SKU);
        payWith("4");
        assertFalse(view(R.id.bitpay_prompt_dlglog).isShown());
        // The request log spans both checkouts, so the second order makes the count 2.
        waitFor(() -> backend.requests("/v2/order/create").size() == 2);
    }

    @Test
    public void cardPaysThroughTheCardForm() throws Exception {
        backend.approvePayments();
        openCheckout(Host.CLOUD, SKU);
        payWith("3");
        waitFor(() -> shown() instanceof CreditCardFragment && view(R.id.card_form) != null);
        // The purchase button stays disabled until the card number, expiry and CVV are all filled.
        assertFalse(view(R.id.btn_purchase).isEnabled());
        CardForm form = view(R.id.card_form);
        form.getCardEditText().setText("4111111111111111");
        form.getExpirationDateEditText().setText("1230");
        form.getCvvEditText().setText("123");
        assertTrue(view(R.id.btn_purchase).isEnabled());
        click(R.id.btn_purchase);
        waitFor(() -> shown() instanceof PurchaseResultFragment);
        // The nonce sent to execPay carries the card's last four digits.
        assertTrue(backend.requests("/v1/pay/execPay").get(0).get("extraData").startsWith("{\"nonce\":\"card-1111-"));
        waitFor(activity::isFinishing);
        assertEquals(SKU, productOf(activity));
    }

    @Test
    public void payPalPaysTheOrderAmount() throws Exception {
        backend.approvePayments();
        openCheckout(Host.CLOUD, SKU);
        payWith("2");
        waitFor(() -> shown() instanceof PurchaseResultFragment);
        // PayPal needs no form; its nonce carries the order's amount, 0.99, and its currency, USD.
        assertTrue(backend.requests("/v1/pay/execPay").get(0).get("extraData").startsWith("{\"nonce\":\"paypal-0.99-USD-"));
        waitFor(activity::isFinishing);
        assertEquals(SKU, productOf(activity));
    }

    /** Starts the drop-in service as Android would, and waits until it ends. */
    private Intent runDropIn() throws Exception {
        payWith("6");
        // Robolectric only records startService, so the test builds the service from the recorded
        // intent, creates it and delivers one start command (flags 0, start id 1).
        waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        Intent start = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        BSDropInService service = Robolectric.buildService(BSDropInService.class, start).create().startCommand(0, 1).get();
        // The service stops itself when its payment work is over. The activity it started, if any,
        // is then returned; null means it started none.
        waitFor(() -> shadowOf(service).isStoppedBySelf());
        return nextActivity();
    }

    @Test
    public void dropInPaysAndReturnsToTheCheckout() throws Exception {
        backend.approvePayments();
        openCheckout(Host.CLOUD, SKU);
        Intent result = runDropIn();
        assertTrue(result.hasExtra("payment_result"));
        // The checkout receives the drop-in result as a new intent.
        controller.newIntent(result);
        waitFor(() -> shown() instanceof PurchaseResultFragment);
        // For adyen, extraData is Base64 of the drop-in's state data, which names the scheme
        // method.
        String stateData = new String(Base64.decode(backend.requests("/v1/pay/execPay").get(0).get("extraData"), Base64.DEFAULT), StandardCharsets.UTF_8);
        assertTrue(stateData, stateData.contains("\"type\":\"scheme\""));
        waitFor(activity::isFinishing);
        assertEquals(SKU, productOf(activity));
    }

    @Test
    public void dropInAnswersAnActionThroughTheSupplement() throws Exception {
        backend.approvePayments();
        backend.answerNextPaymentWithAction();
        openCheckout(Host.CLOUD, SKU);
        // The first execPay answers with an action; the service completes it through exactly one
        // execPaySupplement and still reports Authorised.
        assertEquals("Authorised", runDropIn().getStringExtra("payment_result"));
        assertEquals(1, backend.requests("/v1/pay/execPaySupplement").size());
    }

    @Test
    public void dropInDeliversNothingWhenDeclined() throws Exception {
        openCheckout(Host.CLOUD, SKU);
        // A refused payment starts no activity, so nothing reaches the checkout, which stays open
        // after its single execPay.
        assertNull(runDropIn());
        assertEquals(1, backend.requests("/v1/pay/execPay").size());
        assertFalse(activity.isFinishing());
    }
}
