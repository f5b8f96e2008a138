// Stand-in for Play billing 1.x SkuDetailsResponseListener (shrunk name k). Billing is not
// rebuilt; see b_2.
package com.android.billingclient.api;

import java.util.List;

public interface k {

    /** onSkuDetailsResponse(responseCode, skuDetailsList) */
    void a(int responseCode, List<i> skuDetailsList);
}
