/*
 * Turns a purchase record into a JSON object for Gson by writing seven named properties in a fixed
 * order.
 */
package gg.ralvolin.billing.service.bean;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class GetBuyIntentTypeAdapter extends TypeAdapter<INAPP_PURCHASE_DATA> {
    @Override
    public void write(JsonWriter out, INAPP_PURCHASE_DATA value) throws IOException {
        // JSON keys come from these string literals, so renaming a Java field leaves the output
        // unchanged; value must be non-null or the first field access throws NullPointerException.
        out.beginObject();
        out.name("orderId").value(value.orderId);
        out.name("packageName").value(value.packageName);
        out.name("productId").value(value.productId);
        out.name("purchaseTime").value(value.purchaseTime);
        out.name("purchaseToken").value(value.purchaseToken);
        out.name("developerPayload").value(value.developerPayload);
        out.name("purchaseState").value(value.purchaseState);
        out.endObject();
    }

    @Override
    public INAPP_PURCHASE_DATA read(JsonReader in) throws IOException {
        return null;
    }
}
