/*
 * Holds three lists for a purchases result: item strings, purchase records and signature strings,
 * each reachable through a getter and setter pair.
 */
package gg.ralvolin.billing.service.bean;

import java.util.ArrayList;

public class GetPurchasesData {

    /**
     * All three fields stay null until their setters run; nothing here checks that the lists line
     * up by index or have equal sizes.
     */
    private ArrayList<String> INAPP_PURCHASE_ITEM_LIST;
    private ArrayList<INAPP_PURCHASE_DATA_LIST> INAPP_PURCHASE_DATA_LIST;
    private ArrayList<String> INAPP_DATA_SIGNATURE_LIST;

    /**
     * Returns the stored list itself, so edits made through it change this object.
     */
    public ArrayList<String> getINAPP_PURCHASE_ITEM_LIST() {
        return INAPP_PURCHASE_ITEM_LIST;
    }

    public void setINAPP_PURCHASE_ITEM_LIST(ArrayList<String> INAPP_PURCHASE_ITEM_LIST) {
        this.INAPP_PURCHASE_ITEM_LIST = INAPP_PURCHASE_ITEM_LIST;
    }

    public ArrayList<INAPP_PURCHASE_DATA_LIST> getINAPP_PURCHASE_DATA_LIST() {
        return INAPP_PURCHASE_DATA_LIST;
    }

    public void setINAPP_PURCHASE_DATA_LIST(ArrayList<INAPP_PURCHASE_DATA_LIST> INAPP_PURCHASE_DATA_LIST) {
        this.INAPP_PURCHASE_DATA_LIST = INAPP_PURCHASE_DATA_LIST;
    }

    public ArrayList<String> getINAPP_DATA_SIGNATURE_LIST() {
        return INAPP_DATA_SIGNATURE_LIST;
    }

    public void setINAPP_DATA_SIGNATURE_LIST(ArrayList<String> INAPP_DATA_SIGNATURE_LIST) {
        this.INAPP_DATA_SIGNATURE_LIST = INAPP_DATA_SIGNATURE_LIST;
    }
}
