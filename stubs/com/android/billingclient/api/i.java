// Stand-in for Play billing 1.x SkuDetails (shrunk name i): a product's details. The stand-in
// store (b_2) offers no products, so none is ever made.
package com.android.billingclient.api;

public class i {

    private final String sku;

    i(String sku) {
        this.sku = sku;
    }

    /** getSku */
    public String a() {
        return sku;
    }
}
