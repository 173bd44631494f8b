/*
 * Wraps one order: its number, the nested OrderData, currency, an amount held both as text and as
 * an int, and a PayData, all set and read through accessors.
 */
package gg.ralvolin.billing.service.bean;

public class OrderDataOuter {

    private String orderNo;
    private OrderData orderData;
    private String currency;
    /**
     * realAmount and realAmountMicros are stored independently; no setter derives or updates one
     * from the other, so callers must keep them consistent.
     */
    private String realAmount;
    /**
     * As an int this ranges from -2,147,483,648 to 2,147,483,647 and reads 0 until set.
     */
    private int realAmountMicros;
    private PayData payData;

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public OrderData getOrderData() {
        return orderData;
    }

    public void setOrderData(OrderData orderData) {
        this.orderData = orderData;
    }

    public PayData getPayData() {
        return payData;
    }

    public void setPayData(PayData payData) {
        this.payData = payData;
    }

    public String getCurrency() {
        return currency;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    public String getRealAmount() {
        return realAmount;
    }

    public void setRealAmount(String realAmount) {
        this.realAmount = realAmount;
    }

    public int getRealAmountMicros() {
        return realAmountMicros;
    }

    public void setRealAmountMicros(int realAmountMicros) {
        this.realAmountMicros = realAmountMicros;
    }
}
