package gg.ralvolin.billing.service;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;

public class CheckoutTest extends BillingTestBase {

    @Test
    public void checkoutScreenShowsPriceBalanceAndMethods() throws Exception {
        openCheckout(Host.CLOUD, SKU);
        assertEquals("0.99", ((TextView) view(R.id.tv_total_price)).getText().toString());
        assertEquals("0.00", ((TextView) view(R.id.tv_balance)).getText().toString());
        assertEquals("Example Game", ((TextView) view(R.id.tv_game_tittle)).getText().toString());
    }
}
