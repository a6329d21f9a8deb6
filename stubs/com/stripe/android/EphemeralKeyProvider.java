// Stand-in for the Stripe Android SDK (not served here): the ephemeral key provider interface.
package com.stripe.android;

public interface EphemeralKeyProvider {
    void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener keyUpdateListener);
}
