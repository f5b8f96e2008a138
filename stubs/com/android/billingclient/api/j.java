// Stand-in for Play billing 1.x SkuDetailsParams (shrunk name j) and its builder (j.a_2): which
// products to look up, and of which type ("subs" or "inapp").
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public class j {

    final List<String> skus;
    final String type;

    private j(List<String> skus, String type) {
        this.skus = skus;
        this.type = type;
    }

    /** newBuilder */
    public static a_2 c() {
        return new a_2();
    }

    public static class a_2 {

        private List<String> skus = new ArrayList<>();
        private String type;

        /** setSkusList */
        public a_2 a(List<String> skus) {
            this.skus = skus;
            return this;
        }

        /** setType */
        public a_2 a(String type) {
            this.type = type;
            return this;
        }

        /** build */
        public j a() {
            return new j(skus, type);
        }
    }
}
