// Stand-in for Play Billing's PurchasesUpdatedListener (not served; the real client talks only to
// the Play Store app).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
