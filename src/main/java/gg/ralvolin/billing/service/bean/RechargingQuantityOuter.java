/*
 * Wrapper whose data list holds the preset recharge amounts from a reply.
 */
package gg.ralvolin.billing.service.bean;

import java.util.List;

public class RechargingQuantityOuter {
    private List<RechargingQuantity> data;

    public List<RechargingQuantity> getData() {
        return data;
    }
}
