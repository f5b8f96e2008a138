// Stand-in for Play billing 1.x BillingClient (shrunk name b, renamed b_2 by the decompiler).
// Billing is a Play service that is not rebuilt here: this client connects to nothing and always
// answers unpaid. Setup succeeds (code 0), the store lists no products and holds no purchases,
// so no SKU is ever owned.
package com.android.billingclient.api;

import android.content.Context;

import java.util.ArrayList;

public class b_2 {

    /** BillingResponse.OK */
    private static final int OK = 0;

    private boolean ready;

    /** newBuilder(Context) */
    public static a_2 a(Context context) {
        return new a_2();
    }

    /** startConnection: setup finishes at once with code 0. */
    public void a(d stateListener) {
        ready = true;
        stateListener.a(OK);
    }

    /** isReady */
    public boolean a() {
        return ready;
    }

    /** endConnection */
    public void b() {
        ready = false;
    }

    /** isFeatureSupported(feature): every feature answers OK; the store still sells nothing. */
    public int a(String feature) {
        return OK;
    }

    /** queryPurchases(type): no purchases, in a mutable list. */
    public g.a_2 b(String skuType) {
        return new g.a_2(OK, new ArrayList<g>());
    }

    /** querySkuDetailsAsync(params, listener): none of the asked products is on offer. */
    public void a(j params, k responseListener) {
        responseListener.a(OK, new ArrayList<i>());
    }

    /** Builder of the client. */
    public static class a_2 {

        /**
         * setListener(PurchasesUpdatedListener). No purchase is ever made or changed here, so the
         * listener is never called.
         */
        public a_2 a(h listener) {
            return this;
        }

        /** build */
        public b_2 a() {
            return new b_2();
        }
    }
}
