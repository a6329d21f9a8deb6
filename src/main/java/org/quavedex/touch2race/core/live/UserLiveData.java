package org.quavedex.touch2race.core.live;

import androidx.lifecycle.LiveData;

import com.google.firebase.firestore.h_2;
import com.google.firebase.firestore.i_2;
import com.google.firebase.firestore.j_2;
import com.google.firebase.firestore.u;

import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.model.Event;

public class UserLiveData extends LiveData<Event> {

    private h_2 document;
    private u registration;

    private static UserLiveData instance;

    public static void clearInstance(){
        if(instance!=null && instance.registration != null){
            instance.registration.remove();
        }
        instance = null;
    }

    // shared instance, listening from its creation until clearInstance()
    public static UserLiveData getInstance(h_2 ref){
        // The ref counts only on first creation; later calls keep the current document, so switch
        // with setDocument.
        if(instance == null){
            instance = new UserLiveData(ref);
            instance.i();
            return instance;
        }
        return instance;
    }
    public UserLiveData(h_2 ref) {
        document = ref;
    }

    /**
     * Errors are reported and keep the last value; a missing or unconvertible document gives null.
     */
    private final j_2<i_2> listener = (value, e) -> {
        if (e != null) {
            CrashReporter.reportError(e);
            return;
        }

        if (value != null && value.g()) {
            Event event = value.z(Event.class);
            if(event != null) {
                event.key(value.q());
                m(event);
                return;
            }
        }
        m(null);
    };

    // start listening to the document
    @Override
    protected void i() {
        // Prevents two listeners when getInstance has already started one.
        if(registration!=null){
            registration.remove();
        }
        registration = document.a(listener);
    }

    // stop listening to the document
    @Override
    protected void j() {
        if(registration!=null){
            registration.remove();
        }
        registration = null;
    }

    /**
     * Listening resumes on the new document even with no observers.
     */
    public void setDocument(h_2 document){
        j();
        this.document = document;
        i();
    }
}
