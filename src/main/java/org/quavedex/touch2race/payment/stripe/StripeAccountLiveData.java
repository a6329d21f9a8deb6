/*
 * Exposes as LiveData whether the given user's document holds a non-empty stripeUserId value. A
 * Firestore snapshot listener is attached only while the LiveData has active observers and removed
 * when they go away, so each change to the document while observed emits a new value. A listener
 * error emits false and is reported.
 */
package org.quavedex.touch2race.payment.stripe;

import android.text.TextUtils;

import androidx.lifecycle.LiveData;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;

import org.quavedex.touch2race.core.CrashReporter;

/**
 * Observes a user document and reports whether it holds a non-empty Stripe user id.
 */
public class StripeAccountLiveData extends LiveData<Boolean> {

    private ListenerRegistration listenerRegistration;

    private DocumentReference userDocument;

    public StripeAccountLiveData(String userId) {
        userDocument = FirebaseFirestore.getInstance().collection("users").document(userId);
    }

    @Override
    protected void onActive() {
        listenerRegistration = userDocument.addSnapshotListener((snapshot, e) -> {
            if (null != e) {
                setValue(false);
                CrashReporter.reportError(e);
                return;
            }

            // False when the document is missing, lacks the field, or holds null or an empty
            // string.
            setValue(null != snapshot && snapshot.exists()
                    && snapshot.contains("stripeUserId")
                    && !TextUtils.isEmpty(snapshot.getString("stripeUserId")));
        });
    }

    @Override
    protected void onInactive() {

        // Relies on onActive having run first, which LiveData guarantees, so the registration set
        // there is the one removed.
        listenerRegistration.remove();
    }
}
