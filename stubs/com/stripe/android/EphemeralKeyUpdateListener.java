// Stand-in for the Stripe Android SDK (not served here): receives a fetched ephemeral key.
package com.stripe.android;

public interface EphemeralKeyUpdateListener {
    void onKeyUpdate(String stripeResponseJson);

    void onKeyUpdateFailure(int responseCode, String message);
}
