package org.quavedex.touch2race.core.live;

import androidx.lifecycle.LiveData;

import com.google.firebase.firestore.h_2;
import com.google.firebase.firestore.i_2;
import com.google.firebase.firestore.j_2;
import com.google.firebase.firestore.u;

import org.quavedex.touch2race.core.CrashReporter;

public class DocumentLiveData extends LiveData<i_2> {

    private h_2 document;
    private u registration;

    public DocumentLiveData(h_2 ref) {
        document = ref;
    }

    /**
     * Errors are reported and keep the last value. A missing document is passed on as null; a null
     * snapshot is ignored.
     */
    private j_2<i_2> listener = (value, e) -> {
        if (e != null) {
            CrashReporter.reportError(e);
            return;
        }

        if (value != null) {
            if(value != null && value.g()){
                m(value);

            }else{
                m(null);

            }
        }
    };

    // start listening to the document
    @Override
    protected void i() {
        registration = document.a(listener);
    }

    // stop listening to the document
    @Override
    protected void j() {
        registration.remove();

    }
}
