/*
 * Static helpers that add, delete, read once and partially update checkpoint documents stored in
 * Firestore under events/{eventId}/routes/{routeId}/checkpoints. Each method rebuilds that path
 * itself and starts one asynchronous Firestore task, so no state is shared between calls. Results
 * come back through a ResultCallback as a (value, error) pair when the task completes, and
 * exceptions are passed to CrashReporter before the callback runs. observeCheckpoint also returns
 * a MutableLiveData that is filled when its read succeeds.
 */
package org.quavedex.touch2race.repository;

import androidx.lifecycle.MutableLiveData;

import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;

import java.util.Map;

import org.quavedex.touch2race.model.RaceEvent;
import org.quavedex.touch2race.core.CrashReporter;

public class CheckpointRepository {

    /**
     * Firestore generates the new document id; on success the callback receives the new
     * DocumentReference.
     */
    public static void addCheckpoint(
            String eventId,
            String routeId,
            RaceEvent checkpoint,
            final ResultCallback<DocumentReference> callback)
    {
        // A null route id maps to "_default". Every method in this class applies the same
        // substitution, so writes and reads without a route reach the same route document.
        String rt = routeId == null ? "_default" : routeId;

        CollectionReference checkpointsRef = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName())
                .document(eventId)
                .collection("routes")
                .document(rt)
                .collection("checkpoints");

        // add serializes the RaceEvent fields into a new document.
        final Task<DocumentReference> task = checkpointsRef.add(checkpoint);
        task.addOnCompleteListener(result -> {
            if(!result.isSuccessful()) {
                Exception error = result.getException();
                // A failed task that carries no exception leads to no callback call at all.
                if (error != null) {
                    CrashReporter.reportError(error);
                    if (callback != null) {
                        callback.onResult(null, result.getException());
                    }
                }
            }
            else {
                if(callback != null) {
                    callback.onResult(task.getResult(), null);
                }
            }
        });
    }




    /**
     * Deletes the checkpoint by id. Success is reported as (null, null).
     */
    public static void deleteCheckpoint(
            String eventId,
            String routeId,
            String checkpointId,
            final ResultCallback<Void> callback)
    {
        String rt = routeId == null ? "_default" : routeId;

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        CollectionReference checkpointsRef = firestore.collection(EventCollectionName.collectionName())
                .document(eventId)
                .collection("routes")
                .document(rt)
                .collection("checkpoints");

        Task<Void> task =
        checkpointsRef.document(checkpointId).delete();
        task.addOnCompleteListener(result -> {
            if(!result.isSuccessful()) {
                Exception error = result.getException();
                if (error != null) {
                    CrashReporter.reportError(error);
                    if (callback != null) {
                        callback.onResult(null, result.getException());
                    }
                }
            }
            else {
                if(callback != null) {
                    callback.onResult(null, null);
                }
            }
        });
    }



    /**
     * Performs a single get rather than attaching a snapshot listener, so the returned LiveData
     * receives at most one value and later changes to the document are not delivered.
     */
    public static MutableLiveData<RaceEvent> observeCheckpoint(
            String eventId,
            String routeId,
            String checkpointId,
            final ResultCallback<RaceEvent> callback)
    {
        final MutableLiveData<RaceEvent> event = new MutableLiveData<>();

        String rt = routeId == null ? "_default" : routeId;

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        DocumentReference ref = firestore.collection(EventCollectionName.collectionName())
                .document(eventId)
                .collection("routes")
                .document(rt)
                .collection("checkpoints")
                .document(checkpointId);

        ref.get().addOnCompleteListener(result -> {
            if(result.isComplete()){
                if(!result.isSuccessful()){
                    Exception error = result.getException();
                    CrashReporter.reportError(error);
                    if(callback != null){
                        callback.onResult(null, error);
                    }
                }
                else {
                    // A missing document maps to a null RaceEvent. The LiveData is then set to
                    // null and the callback gets (null, null), so callers tell "not found" from
                    // "failed" only by the error argument.
                    DocumentSnapshot d = result.getResult();
                    if(d != null){
                        RaceEvent race = d.toObject(RaceEvent.class);
                        if(race != null){
                            // toObject does not copy the document id into the model, so it is
                            // stored through key() for later deletes and updates.
                            race.key(d.getId());
                        }
                        // setValue must run on the main thread; Firestore completion listeners
                        // registered without an executor run there.
                        event.setValue(race);
                        if(callback != null){
                            callback.onResult(race, null);
                        }
                    }
                }
            }
        });

        return event;
    }




    /**
     * Changes only the fields named in the map and leaves the others in place. A Firestore update
     * fails if the checkpoint document does not exist.
     */
    public static void updateCheckpoint(
            String eventId,
            String routeId,
            String checkpointId,
            Map<String, Object> fieldValueMap,
            final ResultCallback<DocumentReference> callback)
    {
        String rt = routeId == null ? "_default" : routeId;

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        CollectionReference checkpointsRef = firestore.collection(EventCollectionName.collectionName())
                .document(eventId)
                .collection("routes")
                .document(rt)
                .collection("checkpoints");
        final Task<Void> task =
        checkpointsRef.document(checkpointId)
                .update(fieldValueMap);
        task.addOnCompleteListener(result -> {
            if(!result.isSuccessful()) {
                Exception error = result.getException();
                if (error != null) {
                    CrashReporter.reportError(error);
                    if (callback != null) {
                        callback.onResult(null, result.getException());
                    }
                }
            }
            else {
                if(callback != null) {
                    // Success passes (null, null); no DocumentReference is supplied despite the
                    // callback type.
                    callback.onResult(null, null);
                }
            }
        });
    }

}
