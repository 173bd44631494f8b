/*
 * Checks that a WeChatPayConfiguration written to a Parcel and read back through CREATOR keeps its
 * locale, environment and client key.
 */
package gg.ralvolin.billing.service;

import static org.junit.Assert.assertEquals;

import android.os.Parcel;

import com.adyen.checkout.core.api.Environment;
import com.adyen.checkout.wechatpay.WeChatPayConfiguration;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WeChatPayConfigurationTest {

    @Test
    public void builtConfigurationSurvivesAParcel() {
        // setEnvironment replaces the TEST environment given to the Builder, so AUSTRALIA is the
        // value that must survive.
        WeChatPayConfiguration built = new WeChatPayConfiguration.Builder(Locale.CHINA, Environment.TEST)
                .setEnvironment(Environment.AUSTRALIA)
                .setClientKey("client-key")
                .build();
        Parcel parcel = Parcel.obtain();
        built.writeToParcel(parcel, 0);
        // Rewinds the parcel so that reading starts at the first written value.
        parcel.setDataPosition(0);
        WeChatPayConfiguration read = WeChatPayConfiguration.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        assertEquals(Locale.CHINA, read.getShopperLocale());
        assertEquals(Environment.AUSTRALIA, read.getEnvironment());
        assertEquals("client-key", read.getClientKey());
    }
}
