// Stand-in for Play Billing's BillingClientStateListener (not served; the real client talks only to
// the Play Store app).
package com.android.billingclient.api;

public interface BillingClientStateListener {
    void onBillingSetupFinished(BillingResult billingResult);

    void onBillingServiceDisconnected();
}
