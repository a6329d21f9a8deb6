/*
 * Backs a participant form. name and bib are LiveData for the UI; loadParticipant fills them from
 * the event's participants subcollection and keeps the Racer, and saveParticipant writes them
 * back. setEventId must come first, because both methods build Firestore paths from eventId.
 * Saving a new participant goes through RaceService; saving an existing one overwrites its
 * participant document and copies name and bib into the matching results document when that
 * document exists.
 */
package org.quavedex.touch2race;

import android.text.TextUtils;

import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.HashMap;
import java.util.Map;

import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.core.RaceService;

public class ParticipantViewModel extends ViewModel {

    private String categoryId;
    private String eventId;
    private String participantId;
    /**
     * Either the Racer loaded by loadParticipant or a new one made on save; reusing it keeps
     * fields the form doesn't edit when the whole object is written back.
     */
    private Racer racer;

    public MutableLiveData<String> name = new MutableLiveData<>();
    public MutableLiveData<String> bib = new MutableLiveData<>();

    void setCategoryId(String categoryId) {
        this.categoryId = categoryId;
    }

    public void setEventId(String eventId) {
        this.eventId = eventId;
    }

    /**
     * Saves / registers a new participant at the current category.
     * @param register  False, if the participant is already registered and its data should be updated
     */
    public void saveParticipant(boolean register) {
        if (racer == null) {
            racer = new Racer();
        }

        // A null categoryId keeps whatever category the Racer already has.
        if (categoryId != null) {
            racer.setCategoryId(categoryId);
        }
        // name must have a value; if it is unset, getValue() returns null and trim() throws a
        // NullPointerException.
        racer.setName(name.getValue().trim());

        String value = bib.getValue();
        Long bibValue = null;
        // "42" gives 42, while "", "4a" or " 42" give null and clear the bib, since the digits
        // check runs before trim. A string of digits too long for a Long makes Long.valueOf throw
        // a NumberFormatException.
        if (!TextUtils.isEmpty(value) && TextUtils.isDigitsOnly(value)) {
            bibValue = Long.valueOf(value.trim());
        }
        racer.setBib(bibValue);

        if (register) {
            // The participant doesn't exist, set it as not confirmed and register it
            racer.setConfirmed(false);
            RaceService.create().registerParty(eventId, racer, null, null);
        } else {
            // The participant exists, update its reference and the associated result
            FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                    .document(eventId)
                    .collection("participants")
                    .document(participantId).set(racer);

            // The results document uses the participant's id. It is only updated, never created,
            // and only its name and bib fields change.
            DocumentReference resultRef = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                    .document(eventId)
                    .collection("results")
                    .document(participantId);
            // A failed read leaves the result untouched.
            resultRef.get().addOnCompleteListener(task -> {
                if (task.isSuccessful()) {
                    DocumentSnapshot snap = task.getResult();
                    if (snap != null && snap.exists()) {
                        Map<String, Object> data = new HashMap<>();
                        data.put("name", racer.getName());
                        data.put("bib", racer.getBib());
                        resultRef.update(data);
                    }
                }
            });
        }
    }

    void loadParticipant(String participantId) {
        // Stored even when empty, because an update save later uses this id in its paths.
        this.participantId = participantId;
        // A null or empty id loads nothing and leaves name and bib as they are.
        if (TextUtils.isEmpty(participantId)) {
            return;
        }

        FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                .document(eventId)
                .collection("participants")
                .document(participantId)
                .get().addOnCompleteListener(task -> {
           // A failed read has no result; it leaves name and bib as they are.
           DocumentSnapshot snap = task.isSuccessful() ? task.getResult() : null;
           if (snap != null && snap.exists()) {
                // Replaces the held Racer, so a later save writes back the loaded object with the
                // form's edits.
                racer = snap.toObject(Racer.class);
                if (racer != null) {
                    name.setValue(racer.getName());
                    // A null bib leaves the bib field's previous text.
                    if (racer.getBib() != null) {
                        bib.setValue(racer.getBib().toString());

                    }
                }
           }
        });
    }
}
