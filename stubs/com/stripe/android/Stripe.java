// Stand-in for the Stripe Android SDK (not served here). It reaches no payment network and never
// confirms a payment: a confirmation goes through PaymentRelayActivity and comes back with a
// payment intent that still requires a payment method, i.e. unpaid.
package com.stripe.android;

import android.content.Context;
import android.content.Intent;

import androidx.activity.ComponentActivity;

import com.stripe.android.model.ConfirmPaymentIntentParams;
import com.stripe.android.model.PaymentIntent;
import com.stripe.android.model.StripeIntent;
import com.stripe.android.view.PaymentRelayActivity;

public class Stripe {
    public static final String API_VERSION = "2020-03-02";
    static final int PAYMENT_REQUEST_CODE = 50000;

    public Stripe(Context context, String publishableKey) {
        if (publishableKey == null || publishableKey.isEmpty()) {
            throw new IllegalArgumentException("A publishable key is required");
        }
    }

    public void confirmPayment(ComponentActivity activity, ConfirmPaymentIntentParams params) {
        Intent relay = new Intent(activity, PaymentRelayActivity.class)
                .putExtra(PaymentRelayActivity.EXTRA_CLIENT_SECRET, params.getClientSecret());
        activity.startActivityForResult(relay, PAYMENT_REQUEST_CODE);
    }

    public boolean onPaymentResult(int requestCode, Intent data, ApiResultCallback<PaymentIntentResult> callback) {
        if (requestCode != PAYMENT_REQUEST_CODE || data == null) {
            return false;
        }
        String secret = data.getStringExtra(PaymentRelayActivity.EXTRA_CLIENT_SECRET);
        if (secret == null) {
            callback.onError(new IllegalArgumentException("No client secret"));
        } else {
            callback.onSuccess(new PaymentIntentResult(
                    new PaymentIntent(secret, StripeIntent.Status.RequiresPaymentMethod)));
        }
        return true;
    }
}
