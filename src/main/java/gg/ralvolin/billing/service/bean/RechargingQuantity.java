/*
 * Keeps each amount exactly as the string it arrived as; only compareTo converts them to numbers.
 */
package gg.ralvolin.billing.service.bean;

/**
 * A preset recharge amount of /v1/goodsRecharge/showListData: price is the whole number of coins,
 * marketPrice what is paid for them, discount the percentage of the price that is paid. The natural
 * order is by price, ascending.
 */
public class RechargingQuantity implements Comparable<RechargingQuantity> {
    private String id;
    private String price;
    private String marketPrice;
    private String discount;

    public String getId() {
        return id;
    }

    public String getPrice() {
        return price;
    }

    public String getMarketPrice() {
        return marketPrice;
    }

    public String getDiscount() {
        return discount;
    }

    @Override
    public int compareTo(RechargingQuantity other) {
        // Compares parsed doubles, so "5" sorts before "20", although as strings it would not. A
        // null price throws NullPointerException, and a non-numeric one throws
        // NumberFormatException.
        return Double.compare(Double.parseDouble(price), Double.parseDouble(other.price));
    }
}
