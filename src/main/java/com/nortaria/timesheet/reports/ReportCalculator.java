/*
 * Runs the same connect-then-query pattern as ChartListener, but for the
 * ProductIds.getSubscriptionSkus() list and the "subs" type. The constructor passes this object
 * into the client's builder chain, connects, and on a 0 code loads details and then subscriptions.
 * Every query passes through whenConnected, which runs work at once or only after a fresh
 * successful connection. querySubscriptions rebuilds the static purchases map only when
 * isSubscriptionSupported() holds, and isPurchased reads that map together with the last stored
 * connection code.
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

public class ReportCalculator
        implements com.android.billingclient.api.h {

    private boolean connected;
    /**
     * -1 until the first connect callback; isPurchased needs it to be exactly 0.
     */
    private int responseCode = -1;
    private Activity activity;
    private com.android.billingclient.api.b_2 billingClient;
    private Map<String, i> skuDetails;
    /**
     * Static and separate from ChartListener's map; every ReportCalculator shares it, and each
     * constructor call resets it to empty.
     */
    private static Map<String, com.android.billingclient.api.g> purchases;

    public ReportCalculator(Activity activity) {

        this.activity = activity;

        billingClient = com.android.billingclient.api.b_2.a(this.activity).a(this).a();
        skuDetails = new HashMap<>();
        purchases = new HashMap<>();

        // Runs only on a 0 connect code, so a failed first connection leaves both maps empty until
        // a later query reconnects.
        startConnection(new Runnable() {
            @Override
            public void run() {

                querySkuDetails(ProductIds.getSubscriptionSkus());
                querySubscriptions();
            }
        });
    }

    /**
     * Work given while disconnected runs from the success callback of a new connection, or never
     * if that connection fails.
     */
    private void whenConnected(Runnable executeOnConnect) {

        if (connected) {
            executeOnConnect.run();
        } else {
            startConnection(executeOnConnect);
        }
    }

    public void querySubscriptions() {

        whenConnected(new Runnable() {
            @Override
            public void run() {

                com.android.billingclient.api.g.a_2 purchasesResult = billingClient.b("subs");
                // When isSubscriptionSupported() is false, nothing is written and the map keeps
                // its previous entries.
                if (isSubscriptionSupported()) {
                    com.android.billingclient.api.g.a_2 subscriptionResult = billingClient.b("subs");
                    // The map is cleared only when this result's a() is 0, so a failed query never
                    // empties it.
                    if (subscriptionResult.a() == 0) {
                        purchasesResult.b().addAll(subscriptionResult.b());
                        purchases.clear();

                        // Keyed by each element's a(); duplicate keys keep the last element.
                        for (com.android.billingclient.api.g purchase : purchasesResult.b()) {
                            purchases.put(purchase.a(), purchase);
                        }
                    }
                } else if (purchasesResult.a() == 0) {
                }
            }
        });
    }

    /**
     * The list argument is not read; a 0 code with a non-null list reruns querySubscriptions so
     * the map is rebuilt from the client.
     */
    @Override
    public void a(int responseCode, List<com.android.billingclient.api.g> purchases) {

        if (responseCode == 0) {
            if (purchases != null) {
                querySubscriptions();
            }
        }
    }

    public void startConnection(final Runnable executeOnSuccess) {

        billingClient.a(new com.android.billingclient.api.d() {
            @Override
            public void a() {
                // Resetting the flag makes the next whenConnected call reconnect first.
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
                // Stored after executeOnSuccess, so the first success Runnable still sees -1 in
                // isPurchased.
                ReportCalculator.this.responseCode = responseCode;
            }
        });
    }

    public void querySkuDetails(final List<String> skuList) {

        whenConnected(new Runnable() {
            @Override
            public void run() {

                j.a_2 params = j.c();
                params.a(skuList).a("subs");
                billingClient.a(params.a(), new k() {
                    @Override
                    public void a(int responseCode, List<i> skuDetailsList) {
                        if (responseCode == 0) {
                            if (skuDetailsList != null) {
                                // Replaced only on a 0 code with a non-null list; other outcomes
                                // keep the old details.
                                skuDetails.clear();
                                for (i skuDetails : skuDetailsList) {
                                    ReportCalculator.this.skuDetails.put(skuDetails.a(), skuDetails);
                                }
                            }
                        }
                    }
                });
            }
        });
    }

    public boolean isPurchased(String sku) {

        // A null sku throws at isEmpty(); an empty sku returns false without touching the map.
        return (responseCode == 0) && (!sku.isEmpty()) && (purchases != null) && purchases.containsKey(sku);
    }

    public boolean isSubscriptionSupported() {

        // Asked on every call with no caching; any code other than 0 counts as unsupported.
        int responseCode = billingClient.a("subscriptions");
        return responseCode == 0;
    }

    public void dispose() {

        // The field is nulled only when a() returns true; query and connection methods dereference
        // it, so they cannot run after that.
        if (billingClient != null && billingClient.a()) {
            billingClient.b();
            billingClient = null;
        }
    }
}
