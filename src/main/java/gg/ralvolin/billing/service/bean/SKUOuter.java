/*
 * Wraps a list of SKUBean entries; the list is null until setData runs.
 */
package gg.ralvolin.billing.service.bean;

import java.util.List;

public class SKUOuter {
    private List<SKUBean> data;

    public List<SKUBean> getData() {
        return data;
    }

    public void setData(List<SKUBean> data) {
        this.data = data;
    }
}
