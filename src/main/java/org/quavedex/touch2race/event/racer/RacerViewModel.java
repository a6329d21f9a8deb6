/*
 * Holds three live Firestore-backed streams for one racer screen: the event document, the racer's
 * participant document and the checkpoints of the event's default route. load() must run first,
 * since every getter returns null until it builds the streams from the two keys, and calling it
 * again replaces all three. The checkpoint stream keeps one list that a snapshot listener edits in
 * place from document changes. The listener attaches when the LiveData gains an active observer
 * and detaches when it loses the last one.
 */
package org.quavedex.touch2race.event.racer;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.GeoPoint;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.ArrayList;
import java.util.List;

import org.quavedex.touch2race.model.RaceEvent;
import org.quavedex.touch2race.repository.EventCollectionName;
import org.quavedex.touch2race.core.CrashReporter;
import org.quavedex.touch2race.core.live.DocumentLiveData;
import org.quavedex.touch2race.core.live.UserLiveData;

public class RacerViewModel extends ViewModel {

    /**
     * Set only by load(), so it is null before then.
     */
    private UserLiveData event;
    private LiveData<DocumentSnapshot> participant;
    private LiveData<List<RaceEvent>> checkpoints;

    /**
     * Null until load() runs. The list it emits stays the same object across updates and is edited
     * in place.
     */
    LiveData<List<RaceEvent>> getCheckpoints() {
        return checkpoints;
    }

    /**
     * Returns the firebase document for the event. Must be called after load().
     */
    UserLiveData getEvent() {
        return event;
    }

    LiveData<DocumentSnapshot> getParticipant() {
        return participant;
    }

    /**
     * Both keys are required, and a null key throws before any stream is replaced, so the earlier
     * streams stay in place. The participant is read from the participants subcollection under the
     * same event document the event stream watches.
     */
    void load(String eventKey, String participantKey) {
        if (eventKey == null || participantKey == null) {
            throw new IllegalArgumentException();
        }
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // the shared instance keeps the document it was made for: start afresh for this event
        UserLiveData.clearInstance();
        event = UserLiveData.getInstance(db.collection(EventCollectionName.collectionName()).document(eventKey));
        DocumentReference participantRef = db.collection(EventCollectionName.collectionName())
                .document(eventKey)
                .collection("participants")
                .document(participantKey);
        participant = new DocumentLiveData(participantRef);
        // Building it starts no query; the query begins only when an observer becomes active.
        checkpoints = new CheckpointsLiveData(eventKey);
    }

    /**
     * Mirrors the checkpoints subcollection under the route document named _default, turning each
     * snapshot's document changes into edits of one list.
     */
    class CheckpointsLiveData extends LiveData<List<RaceEvent>> {
        private CollectionReference checkpointsRef;
        private ListenerRegistration registration;

        public CheckpointsLiveData(String eventKey) {
            checkpointsRef = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                    .document(eventKey)
                    .collection("routes")
                    .document("_default")
                    .collection("checkpoints");
        }

        /**
         * Runs for every snapshot of the checkpoints query. On error it reports the exception and
         * keeps the last published list unchanged.
         */
        private EventListener<QuerySnapshot> checkpointListener = new EventListener<QuerySnapshot>() {

            @Override
            public void onEvent(QuerySnapshot snapshot, FirebaseFirestoreException e) {
                if (e != null) {
                    CrashReporter.reportError(e);
                    return;
                }
                // An empty snapshot before any list is published leaves the value unset; after
                // that, removing the last checkpoint clears the published list.
                if (snapshot.isEmpty() && getValue() == null) {
                    return;
                }

                // Reuses the published list, so observers already holding it see the edits even
                // before setValue is called again.
                List<RaceEvent> targets = getValue();
                if (targets == null) {
                    targets = new ArrayList<>();
                }

                for (DocumentChange ch : snapshot.getDocumentChanges()) {
                    // Each change is mapped to a RaceEvent and given the document id as its key,
                    // so the list lookups below depend on how RaceEvent compares instances.
                    RaceEvent checkPoint = ch.getDocument().toObject(RaceEvent.class);
                    checkPoint.key(ch.getDocument().getId());
                    switch (ch.getType()) {
                        case ADDED: {
                            targets.add(checkPoint);
                            break;
                        }
                        case REMOVED:
                            // Removal relies on RaceEvent equality. A removed checkpoint that
                            // matches nothing in the list leaves the list unchanged.
                            targets.remove(checkPoint);
                            break;
                        // Copies type, location and radius into the instance already in the list
                        // rather than replacing it, and a change for a checkpoint not in the list
                        // is ignored. Example: a checkpoint moved to new coordinates keeps its
                        // list position and only its location changes.
                        case MODIFIED: {
                            int index = targets.indexOf(checkPoint);
                            if (index >= 0) {
                                RaceEvent event = targets.get(index);
                                event.setType(checkPoint.getType());
                                event.setLocation(new GeoPoint(checkPoint.getLocation().getLatitude(),
                                        checkPoint.getLocation().getLongitude()));
                                event.setRadius(checkPoint.getRadius());
                            }
                            break;
                        }
                    }
                }
                // Publishes after every non-skipped snapshot, even one that changed nothing, so
                // active observers are notified each time.
                setValue(targets);
            }

        };

        @Override
        protected void onActive() {
            // A fresh listener's first snapshot adds every checkpoint again, so the published
            // list starts afresh.
            if (getValue() != null) {
                getValue().clear();
            }
            registration = checkpointsRef.addSnapshotListener(checkpointListener);
        }

        @Override
        protected void onInactive() {
            // Stops snapshots while nobody observes. The next onActive clears the list and adds a
            // fresh registration.
            registration.remove();
        }
    }

}
