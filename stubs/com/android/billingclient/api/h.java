// Stand-in for Play billing 1.x PurchasesUpdatedListener (shrunk name h). Billing is not rebuilt;
// see b_2.
package com.android.billingclient.api;

import java.util.List;

public interface h {

    /** onPurchasesUpdated(responseCode, purchases) */
    void a(int responseCode, List<g> purchases);
}
