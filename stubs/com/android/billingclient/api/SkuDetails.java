// Stand-in for Play Billing's SkuDetails (not served; the real client talks only to the Play Store
// app): a product of the stand-in store, which has no price list, so its price reads as a dash.
package com.android.billingclient.api;

public final class SkuDetails {

    private final String sku;
    private final String type;

    SkuDetails(String sku, String type) {
        this.sku = sku;
        this.type = type;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return "\u2014";
    }
}
