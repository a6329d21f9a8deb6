/*
 * Shows the user how acknowledging a Play Billing purchase ended. ResultsFragment passes itself in
 * when it acknowledges a new subscription, and the callback shows a short snackbar on the
 * fragment's snackbarAnchor.
 */
package org.quavedex.touch2race.event.progress;

import app.racetime.R;

import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.google.android.material.snackbar.Snackbar;

import org.quavedex.touch2race.core.CrashReporter;

class PurchaseAcknowledgeListener implements AcknowledgePurchaseResponseListener {

    /**
     * Held only to reach the fragment's binding, which must still be set when the callback runs.
     */
    final ResultsFragment fragment;

    PurchaseAcknowledgeListener(ResultsFragment f) {
        fragment = f;
    }

    @Override
    public void onAcknowledgePurchaseResponse(BillingResult ackPurchaseResult) {
        if (ackPurchaseResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

            Snackbar.make(fragment.binding.snackbarAnchor,
                    R.string.checkout__msg_subs_purchased,
                    Snackbar.LENGTH_SHORT)
                    .show();
        } else {
            // Any code other than OK is sent to CrashReporter with the billing debug message
            // before the generic error is shown.
            CrashReporter.reportError(new Exception(ackPurchaseResult.getDebugMessage()));
            Snackbar.make(fragment.binding.snackbarAnchor,
                    R.string.msg_unexpected_error,
                    Snackbar.LENGTH_SHORT)
                    .show();
        }
    }
}
