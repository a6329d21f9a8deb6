// Stand-in for Play Billing's AcknowledgePurchaseResponseListener (not served; the real client
// talks only to the Play Store app).
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
