package org.quavedex.touch2race.payment.stripe;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import org.quavedex.touch2race.util.CrashReporter;

/**
 * Observes a user document and reports whether it holds a non-empty Stripe user id.
 */
public class StripeAccountLiveData extends LiveData<Boolean> {

    private ListenerRegistration listenerRegistration;

    private DocumentReference userDocument;

    public StripeAccountLiveData(String userId) {
        userDocument = FirebaseFirestore.i().b("users").z(userId);
    }

    @Override
    protected void i() {
        listenerRegistration = userDocument.a((snapshot, e) -> {
            if (null != e) {
                // A listener error is reported as having no account rather than leaving the value
                // unchanged.
                m(false);
                CrashReporter.reportError(e);
                return;
            }

            // True only when the document exists and holds a non-empty stripeUserId.
            m(null != snapshot && snapshot.g()
                    && snapshot.c("stripeUserId")
                    && !TextUtils.isEmpty(snapshot.v("stripeUserId")));
        });
    }

    @Override
    protected void j() {
        listenerRegistration.remove();
    }
}
