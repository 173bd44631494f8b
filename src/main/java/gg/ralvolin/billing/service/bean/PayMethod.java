/*
 * One item of the checkout's pay-method grid. Every field except checked comes from parsing.
 * checked is the only mutable state; UI code sets it, and the tests read it back from each grid
 * item's tag.
 */
package gg.ralvolin.billing.service.bean;

/**
 * A pay method of /v2/payment/payTypeList. Ids are numeric strings; the natural order is by id.
 */
public class PayMethod implements Comparable<PayMethod> {
    private String id;
    private String payType;
    private String logo;
    /**
     * The Adyen region: EUROPE, UNITED_STATES or AUSTRALIA.
     */
    private String state;
    /**
     * The method may be paid on the host: its checkout URL can be copied for it.
     */
    private boolean payhost;
    /**
     * The method is paid inside this app; in the cloud the others go through the host.
     */
    private boolean payClient;
    private boolean checked;

    public String getId() {
        return id;
    }

    public String getPayType() {
        return payType;
    }

    public String getLogo() {
        return logo;
    }

    public String getState() {
        return state;
    }

    public boolean allowPayhost() {
        return payhost;
    }

    public boolean isPayClient() {
        return payClient;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    @Override
    public int compareTo(PayMethod other) {
        // Parses both ids on every call, so "3" sorts before "10", unlike string order. A null or
        // non-numeric id throws NumberFormatException.
        return Integer.compare(Integer.parseInt(id), Integer.parseInt(other.id));
    }
}
