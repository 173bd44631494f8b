/*
 * Groups an int response code, a purchase record and a signature string, with plain accessors for
 * each.
 */
package gg.ralvolin.billing.service.bean;

public class OrderData {
    private int RESPONSE_CODE;
    /**
     * Field and type share the name INAPP_PURCHASE_DATA; Java allows it, but inside this class a
     * bare INAPP_PURCHASE_DATA in an expression resolves to the field, not the type.
     */
    private INAPP_PURCHASE_DATA INAPP_PURCHASE_DATA;
    private String INAPP_DATA_SIGNATURE;


    public int getRESPONSE_CODE() {
        return RESPONSE_CODE;
    }

    public void setRESPONSE_CODE(int RESPONSE_CODE) {
        this.RESPONSE_CODE = RESPONSE_CODE;
    }

    public INAPP_PURCHASE_DATA getINAPP_PURCHASE_DATA() {
        return INAPP_PURCHASE_DATA;
    }

    public void setINAPP_PURCHASE_DATA(INAPP_PURCHASE_DATA INAPP_PURCHASE_DATA) {
        this.INAPP_PURCHASE_DATA = INAPP_PURCHASE_DATA;
    }

    public String getINAPP_DATA_SIGNATURE() {
        return INAPP_DATA_SIGNATURE;
    }

    public void setINAPP_DATA_SIGNATURE(String INAPP_DATA_SIGNATURE) {
        this.INAPP_DATA_SIGNATURE = INAPP_DATA_SIGNATURE;
    }
}
