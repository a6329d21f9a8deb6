package org.quavedex.touch2race.core.live;

import androidx.lifecycle.LiveData;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.ListenerRegistration;

import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.model.Event;

/**
 * Holds one shared LiveData for a Firestore document mapped to an Event. It starts listening as
 * soon as getInstance creates it, keeps the registration in a field so listening can be stopped or
 * moved to another document, and is discarded by clearInstance.
 */
public class UserLiveData extends LiveData<Event> {

    private DocumentReference document;
    private ListenerRegistration registration;

    private static UserLiveData instance;

    /**
     * Removes the listener before dropping the instance, so the next getInstance starts fresh with
     * a new reference.
     */
    public static void clearInstance(){
        if(instance!=null && instance.registration != null){
            instance.registration.remove();
        }
        instance = null;
    }

    // shared instance, listening from its creation until clearInstance()
    public static UserLiveData getInstance(DocumentReference ref){
        // Only the first call uses ref. Later calls return the existing instance and ignore their
        // argument, so use setDocument to change the document.
        if(instance == null){
            instance = new UserLiveData(ref);
            instance.onActive();
            return instance;
        }
        return instance;
    }
    public UserLiveData(DocumentReference ref) {
        document = ref;
    }

    /**
     * The document id is copied onto the Event via key(). A missing document or a failed mapping
     * publishes null, while an error is reported and leaves the value unchanged.
     */
    private final EventListener<DocumentSnapshot> listener = (value, e) -> {
        if (e != null) {
            CrashReporter.reportError(e);
            return;
        }

        if (value != null && value.exists()) {
            Event event = value.toObject(Event.class);
            if(event != null) {
                event.key(value.getId());
                setValue(event);
                return;
            }
        }
        setValue(null);
    };

    // start listening to the document
    @Override
    protected void onActive() {
        // getInstance calls onActive itself, and LiveData calls it again when observed. Removing
        // the old registration first keeps a single listener.
        if(registration!=null){
            registration.remove();
        }
        registration = document.addSnapshotListener(listener);
    }

    // stop listening to the document
    @Override
    protected void onInactive() {
        // After the last observer leaves, the shared instance stops listening until it is observed
        // again or setDocument is called.
        if(registration!=null){
            registration.remove();
        }
        registration = null;
    }

    /**
     * Moves the listener to the new document and resumes listening at once, even when nothing is
     * observing.
     */
    public void setDocument(DocumentReference document){
        onInactive();
        this.document = document;
        onActive();
    }
}
