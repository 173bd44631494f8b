/*
 * Writes a purchase-list entry as a JSON object holding four properties: productId, purchaseTime,
 * developerPayload and purchaseToken, in that order.
 */
package gg.ralvolin.billing.service.bean;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

public class GetPurchasesTypeAdapter extends TypeAdapter<INAPP_PURCHASE_DATA_LIST> {
    @Override
    public void write(JsonWriter out, INAPP_PURCHASE_DATA_LIST value) throws IOException {
        // Keys are fixed literals independent of Java field names; a null value makes the field
        // reads throw NullPointerException.
        out.beginObject();
        out.name("productId").value(value.productId);
        out.name("purchaseTime").value(value.purchaseTime);
        out.name("developerPayload").value(value.developerPayload);
        out.name("purchaseToken").value(value.purchaseToken);
        out.endObject();
    }

    @Override
    public INAPP_PURCHASE_DATA_LIST read(JsonReader in) throws IOException {
        return null;
    }
}
