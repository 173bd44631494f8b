/*
 * Wrapper whose data list holds the pay methods parsed from a reply.
 */
package gg.ralvolin.billing.service.bean;

import java.util.List;

public class PayMethodOuter {
    private List<PayMethod> data;

    public List<PayMethod> getData() {
        return data;
    }
}
