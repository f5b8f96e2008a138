// Stand-in for Play billing 1.x Purchase (shrunk name g) and its PurchasesResult (g.a_2). The
// stand-in store (b_2) holds no purchases, so no Purchase is ever made.
package com.android.billingclient.api;

import java.util.List;

public class g {

    private final String sku;

    g(String sku) {
        this.sku = sku;
    }

    /** getSku */
    public String a() {
        return sku;
    }

    /** PurchasesResult: a response code and the purchases found (a mutable list). */
    public static class a_2 {

        private final int responseCode;
        private final List<g> purchases;

        a_2(int responseCode, List<g> purchases) {
            this.responseCode = responseCode;
            this.purchases = purchases;
        }

        /** getResponseCode */
        public int a() {
            return responseCode;
        }

        /** getPurchasesList */
        public List<g> b() {
            return purchases;
        }
    }
}
