// Stand-in for the Stripe Android SDK (not served here): a customer session that fetches an
// ephemeral key through the app's provider and keeps it.
package com.stripe.android;

import android.content.Context;

public final class CustomerSession {
    private static CustomerSession instance;
    private String ephemeralKeyJson;

    public static void initCustomerSession(Context context, EphemeralKeyProvider provider) {
        if (PaymentConfiguration.key() == null) {
            throw new IllegalStateException("PaymentConfiguration.init must come first");
        }
        CustomerSession session = new CustomerSession();
        instance = session;
        provider.createEphemeralKey(Stripe.API_VERSION, new EphemeralKeyUpdateListener() {
            @Override
            public void onKeyUpdate(String stripeResponseJson) {
                session.ephemeralKeyJson = stripeResponseJson;
            }

            @Override
            public void onKeyUpdateFailure(int responseCode, String message) {
                session.ephemeralKeyJson = null;
            }
        });
    }
}
