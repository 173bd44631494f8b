/*
 * Checks the request NGGRequest builds. It must be a POST whose form body gains appId, nonce,
 * timestamp, token and an MD5 signature, and whose Lang header is chosen from the default locale.
 */
package gg.ralvolin.billing.service;

import static org.junit.Assert.assertEquals;

import gg.ralvolin.billing.service.utils.NGGRequest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.Request;
import okio.Buffer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NGGRequestTest {
    /**
     * Captured when the test instance is made, so restoreLocale can undo the Locale.setDefault
     * calls of sendsChineseLocalesAsEnOrZh before the next test runs.
     */
    private final Locale locale = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(locale);
    }

    @Test
    public void signsTheValuesInKeyOrderWithTheLoginToken() throws Exception {
        BillingService.token = "tok";
        BillingService.appid = "7";
        BillingService.loginToken = "login";
        Request request = new NGGRequest().getRequest("http://127.0.0.1/v1/x", "productId=sku&channelName=bscn");
        Buffer body = new Buffer();
        request.body().writeTo(body);
        // A TreeMap sorts the field names, which is the order the signature joins their values in.
        Map<String, String> fields = new TreeMap<>();
        for (String field : body.readUtf8().split("&")) {
            fields.put(field.substring(0, field.indexOf('=')), field.substring(field.indexOf('=') + 1));
        }
        assertEquals("[appId, channelName, nonce, productId, signature, timestamp, token]", fields.keySet().toString());
        assertEquals("tok", fields.get("token"));
        // The values go in that key order, without signature itself, joined by '|' and followed by
        // the login token; here 7|bscn|nonce|sku|timestamp|tok|login.
        String signed = "7|bscn|" + fields.get("nonce") + "|sku|" + fields.get("timestamp") + "|tok|login";
        byte[] md5 = MessageDigest.getInstance("MD5").digest(signed.getBytes(StandardCharsets.UTF_8));
        // %032x turns the digest into 32 lowercase hex digits and keeps any leading zeros.
        assertEquals(String.format("%032x", new BigInteger(1, md5)), fields.get("signature"));
        assertEquals("POST", request.method());
    }

    @Test
    public void sendsChineseLocalesAsEnOrZh() {
        // Simplified Chinese (zh-CN, zh-Hans-SG) is sent as en, traditional Chinese (zh-TW,
        // zh-Hant-HK) as zh, and any other language as its own code; the locale tag serves as the
        // failure message.
        String[][] cases = {{"zh-CN", "en"}, {"zh-Hans-SG", "en"}, {"zh-TW", "zh"}, {"zh-Hant-HK", "zh"}, {"fr-FR", "fr"}};
        for (String[] c : cases) {
            Locale.setDefault(Locale.forLanguageTag(c[0]));
            assertEquals(c[0], c[1], new NGGRequest().getRequest("http://127.0.0.1/", "").header("Lang"));
        }
    }
}
