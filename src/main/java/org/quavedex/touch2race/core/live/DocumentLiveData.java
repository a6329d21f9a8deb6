package org.quavedex.touch2race.core.live;

import androidx.lifecycle.LiveData;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.ListenerRegistration;

import org.quavedex.touch2race.core.CrashReporter;

/**
 * Exposes one Firestore document as LiveData, with a snapshot listener attached only while the
 * LiveData has active observers.
 */
public class DocumentLiveData extends LiveData<DocumentSnapshot> {

    private DocumentReference document;
    private ListenerRegistration registration;

    public DocumentLiveData(DocumentReference ref) {
        document = ref;
    }

    /**
     * An error is reported and leaves the current value unchanged. A document that does not exist
     * publishes null, and a null snapshot with no error is ignored.
     */
    private EventListener<DocumentSnapshot> listener = (value, e) -> {
        if (e != null) {
            CrashReporter.reportError(e);
            return;
        }

        if (value != null) {
            if(value != null && value.exists()){
                setValue(value);

            }else{
                setValue(null);

            }
        }
    };

    // start listening to the document
    @Override
    protected void onActive() {
        registration = document.addSnapshotListener(listener);
    }

    // stop listening to the document
    @Override
    protected void onInactive() {
        // LiveData calls this only after onActive, so registration is set at this point.
        registration.remove();

    }
}
