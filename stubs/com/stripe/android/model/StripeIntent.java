// Stand-in for the Stripe Android SDK (not served here): an intent and its statuses.
package com.stripe.android.model;

public interface StripeIntent {
    enum Status {
        Canceled, Processing, RequiresAction, RequiresConfirmation, RequiresPaymentMethod, Succeeded,
        RequiresCapture
    }

    String getClientSecret();

    Status getStatus();
}
