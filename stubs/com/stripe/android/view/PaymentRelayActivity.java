// Stand-in for the Stripe Android SDK (not served here): the relay screen of a confirmation. With
// no payment network it shows nothing and hands the client secret back, the payment unconfirmed.
package com.stripe.android.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class PaymentRelayActivity extends Activity {
    public static final String EXTRA_CLIENT_SECRET = "com.stripe.android.view.CLIENT_SECRET";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_CLIENT_SECRET,
                getIntent().getStringExtra(EXTRA_CLIENT_SECRET)));
        finish();
    }
}
