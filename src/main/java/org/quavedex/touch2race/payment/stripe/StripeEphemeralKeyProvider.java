/*
 * Supplies Stripe ephemeral keys for one customer by passing each request, with the API version
 * and listener, to a new StripeClient. The listener receives the result from that client.
 */
package org.quavedex.touch2race.payment.stripe;

import com.stripe.android.EphemeralKeyProvider;
import com.stripe.android.EphemeralKeyUpdateListener;

/**
 * Provides Stripe ephemeral keys, fetched through {@link StripeClient}.
 */
public class StripeEphemeralKeyProvider implements EphemeralKeyProvider {

    private String customerId;

    public StripeEphemeralKeyProvider(String customerId) {
        this.customerId = customerId;
    }

    @Override
    public void createEphemeralKey(String apiVersion, EphemeralKeyUpdateListener ephemeralKeyUpdateListener) {
        StripeClient stripeClient = new StripeClient();
        stripeClient.fetchEphemeralKey(customerId, apiVersion, ephemeralKeyUpdateListener);
    }
}
