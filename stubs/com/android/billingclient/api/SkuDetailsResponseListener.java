// Stand-in for Play Billing's SkuDetailsResponseListener (not served; the real client talks only to
// the Play Store app).
package com.android.billingclient.api;

import java.util.List;

public interface SkuDetailsResponseListener {
    void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetailsList);
}
