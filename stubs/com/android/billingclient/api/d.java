// Stand-in for Play billing 1.x BillingClientStateListener (shrunk name d). Billing is not
// rebuilt; see b_2.
package com.android.billingclient.api;

public interface d {

    /** onBillingServiceDisconnected */
    void a();

    /** onBillingSetupFinished(responseCode) */
    void a(int responseCode);
}
