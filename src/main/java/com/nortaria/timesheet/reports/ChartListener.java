/*
 * Keeps a client from com.android.billingclient.api connected and caches query results for the
 * ProductIds.getOnetimeSkus() list and the "inapp" type. The constructor passes this object into
 * the builder chain, then starts a connection whose success runs the first detail and purchase
 * queries. Both queries go through whenConnected, which runs the work at once or only after a
 * fresh connection reports 0. Results fill skuDetails and the static purchases map, and
 * isPurchased reads that map together with the last stored connection code.
 */
package com.nortaria.timesheet.reports;

import android.app.Activity;

import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.nortaria.timesheet.purchase.ProductIds;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ChartListener
        implements com.android.billingclient.api.h {

    private boolean connected;
    /**
     * Stays -1 until the first connect callback stores a code; any value but 0 makes isPurchased
     * return false.
     */
    private int responseCode = -1;
    private Activity activity;
    private com.android.billingclient.api.b_2 billingClient;
    private Map<String, i> skuDetails;
    /**
     * Static, so one map serves every instance of this class, and each constructor call replaces
     * it with a new empty map.
     */
    private static Map<String, com.android.billingclient.api.g> purchases;

    public ChartListener(Activity activity) {

        this.activity = activity;

        billingClient = com.android.billingclient.api.b_2.a(this.activity).a(this).a();
        skuDetails = new HashMap<>();
        purchases = new HashMap<>();

        // This Runnable runs only when the connect callback reports 0; on any other code the first
        // queries are skipped until a later whenConnected call reconnects.
        startConnection(new Runnable() {
            @Override
            public void run() {

                querySkuDetails(ProductIds.getOnetimeSkus());
                queryInAppPurchases();
            }
        });
    }

    /**
     * When not connected, the work is handed to startConnection and runs only on a 0 callback; a
     * failed connection drops it and nothing retries.
     */
    private void whenConnected(Runnable executeOnConnect) {

        if (connected) {
            executeOnConnect.run();
        } else {
            startConnection(executeOnConnect);
        }
    }

    public void queryInAppPurchases() {

        whenConnected(new Runnable() {
            @Override
            public void run() {

                com.android.billingclient.api.g.a_2 purchasesResult = billingClient.b("inapp");
                com.android.billingclient.api.g.a_2 inAppResult = billingClient.b("inapp");
                // The map is cleared and refilled only when the second result's a() is 0; on any
                // other code the old entries stay.
                if (inAppResult.a() == 0) {
                    purchasesResult.b().addAll(inAppResult.b());
                    purchases.clear();

                    // Keys come from each element's a(); elements with the same key overwrite, so
                    // the last one wins.
                    for (com.android.billingclient.api.g purchase : purchasesResult.b()) {
                        purchases.put(purchase.a(), purchase);
                    }
                }
            }
        });
    }

    /**
     * The passed list is not read: a 0 code with a non-null list triggers queryInAppPurchases,
     * which rebuilds the map from the client, and other codes are ignored.
     */
    @Override
    public void a(int responseCode, List<com.android.billingclient.api.g> purchases) {

        if (responseCode == 0) {
            if (purchases != null) {
                queryInAppPurchases();
            }
        }
    }

    public void startConnection(final Runnable executeOnSuccess) {

        billingClient.a(new com.android.billingclient.api.d() {
            @Override
            public void a() {
                // A later whenConnected call then sees false and reconnects before running its
                // work.
                connected = false;
            }

            @Override
            public void a(int responseCode) {
                if (responseCode == 0) {
                    connected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
                // Stored after executeOnSuccess has run, so during the first successful Runnable
                // isPurchased still sees -1.
                ChartListener.this.responseCode = responseCode;
            }
        });
    }

    public void querySkuDetails(final List<String> skuList) {

        whenConnected(new Runnable() {
            @Override
            public void run() {

                j.a_2 params = j.c();
                params.a(skuList).a("inapp");
                billingClient.a(params.a(), new k() {
                    @Override
                    public void a(int responseCode, List<i> skuDetailsList) {
                        if (responseCode == 0) {
                            if (skuDetailsList != null) {
                                // Cleared only on a 0 code with a non-null list, so a failed query
                                // keeps the previous details.
                                skuDetails.clear();
                                for (i skuDetails : skuDetailsList) {
                                    ChartListener.this.skuDetails.put(skuDetails.a(), skuDetails);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    public boolean isPurchased(String sku) {

        // sku must not be null, since isEmpty() would throw; an empty sku gives false. Example:
        // before the first connect callback responseCode is -1, so the result is false even if the
        // map holds the key.
        return (responseCode == 0) && (!sku.isEmpty()) && (purchases != null) && purchases.containsKey(sku);
    }

    public void dispose() {

        // billingClient is nulled only when a() returns true; after that the query and connection
        // methods cannot run, since each dereferences the field.
        if (billingClient != null && billingClient.a()) {
            billingClient.b();
            billingClient = null;
        }
    }
}
