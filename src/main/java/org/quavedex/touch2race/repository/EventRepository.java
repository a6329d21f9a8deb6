/*
 * Static Firestore helpers for events stored under the collection named by EventCollectionName.
 * Each method runs a one-time get or delete and keeps no listener afterwards. Reads report back
 * through a ResultCallback or through a MutableLiveData set from the success listener. cloneEvent
 * starts five reads of the source event and its subcollections at once. Each read's listener
 * stages writes into one shared WriteBatch under a new id, and the batch is committed only after
 * every read has completed, so the copy lands in a single commit.
 */
package org.quavedex.touch2race.repository;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.lifecycle.MutableLiveData;

import app.racetime.R;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.quavedex.touch2race.model.Event;
import org.quavedex.touch2race.model.ParticipantCategory;
import org.quavedex.touch2race.model.Quota;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.model.Surcharge;
import org.quavedex.touch2race.core.CrashReporter;

public class EventRepository {

    /**
     * The new id is the source id followed by the current epoch milliseconds, so "abc" at 1234
     * gives "abc1234".
     */
    public static void cloneEvent(Context ctx, @NonNull String sourceEventId, ResultCallback<String> callback) {
        // A null id returns before any read, and the callback is never called.
        if(sourceEventId == null) return;

        FirebaseFirestore db = FirebaseFirestore.getInstance();
        com.google.firebase.auth.FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // One batch is shared by all the read listeners; nothing is written until the commit at
        // the end.
        WriteBatch batch = db.batch();

        // Every staged write and the final callback use this one id.
        String[] clonedEventId = {sourceEventId + (new Date()).getTime()};

        Task<DocumentSnapshot> eventSnapshot = db.collection(EventCollectionName.collectionName())
                .document(sourceEventId)
                .get();
        // The read listeners run as their reads finish, in any order; they only stage writes to
        // distinct documents, so their order does not change what is committed.
        eventSnapshot.addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                DocumentSnapshot doc = task.getResult();
                if(doc != null){
                    Map<String, Object> entity = doc.getData();
                    if(entity != null){
                        // The copy's title is the source title followed by the localized
                        // cloned-copy label in parentheses. "id" is overwritten so the copy points
                        // to itself, and "createdBy" keeps whatever the source had when nobody is
                        // signed in.
                        entity.put("title", String.format("%1$s (%2$s)", doc.getString("title"), ctx.getString(R.string.event_details__cloned_copy)));
                        entity.put("id", clonedEventId[0]);
                        if (user != null) entity.put("createdBy", user.getUid());
                        // If the source document is missing, no event document is staged, though
                        // subcollection copies still may be.
                        batch.set(db.collection(EventCollectionName.collectionName()).document(clonedEventId[0]), entity);
                    }
                }
            }else{
                Exception error = task.getException();
                if(error != null) CrashReporter.reportError(error);
            }
        });

        Task<QuerySnapshot> categoriesSnapshot = db.collection(EventCollectionName.collectionName())
                .document(sourceEventId)
                .collection("categories")
                .get();
        categoriesSnapshot.addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                QuerySnapshot snapshot = task.getResult();

                // An empty subcollection stages nothing, so the copy simply lacks it.
                if(!snapshot.isEmpty()) {
                    CollectionReference categories = db.collection(EventCollectionName.collectionName())
                            .document(clonedEventId[0])
                            .collection("categories");

                    for(DocumentSnapshot doc : snapshot.getDocuments()){
                        Map<String, Object> entity = doc.getData();
                        if(entity != null){
                            // Subcollection documents keep their source ids; only the parent event
                            // id changes.
                            batch.set(categories.document(doc.getId()), entity);
                        }
                    }
                }
            } else {
                Exception error = task.getException();
                if(error != null) CrashReporter.reportError(error);
            }
        });

        Task<QuerySnapshot> rolesSnapshot = db.collection(EventCollectionName.collectionName())
                .document(sourceEventId)
                .collection("roles")
                .get();
        rolesSnapshot.addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                QuerySnapshot snapshot = task.getResult();
                if(!snapshot.isEmpty()) {
                    CollectionReference roles = db.collection(EventCollectionName.collectionName())
                            .document(clonedEventId[0])
                            .collection("roles");
                    for(DocumentSnapshot doc : snapshot.getDocuments()){
                        Map<String, Object> entity = doc.getData();
                        if(entity != null){
                            batch.set(roles.document(doc.getId()), entity);
                        }
                    }
                }
            } else {
                Exception error = task.getException();
                if(error != null) CrashReporter.reportError(error);
            }
        });

        Task<QuerySnapshot> participantsSnapshot = db.collection(EventCollectionName.collectionName())
                .document(sourceEventId)
                .collection("participants")
                .get();
        participantsSnapshot.addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                QuerySnapshot snapshot = task.getResult();
                if(!snapshot.isEmpty()) {
                    CollectionReference participants = db.collection(EventCollectionName.collectionName())
                            .document(clonedEventId[0])
                            .collection("participants");
                    for(DocumentSnapshot doc : snapshot.getDocuments()){
                        Map<String, Object> entity = doc.getData();
                        if(entity != null){
                            // Participants are reset for a fresh race: unconfirmed, with no start
                            // or finish time, and back at the start stage, while their other
                            // fields are copied.
                            entity.put("confirmed", false);
                            entity.remove("startTime");
                            entity.remove("finishTime");
                            entity.put("stage", Racer.STAGE_START);
                            batch.set(participants.document(doc.getId()), entity);
                        }
                    }
                }
            } else {
                Exception error = task.getException();
                if(error != null) CrashReporter.reportError(error);
            }
        });

        // Only checkpoints of the "_default" route are copied; no other route is read.
        Task<QuerySnapshot> checkpointsSnapshot = db.collection(EventCollectionName.collectionName())
                .document(sourceEventId)
                .collection("routes")
                .document("_default")
                .collection("checkpoints")
                .get();
        checkpointsSnapshot.addOnCompleteListener(task -> {
            if(task.isSuccessful()){
                QuerySnapshot snapshot = task.getResult();
                if(!snapshot.isEmpty()) {
                    CollectionReference checkpoints = db.collection(EventCollectionName.collectionName())
                            .document(clonedEventId[0])
                            .collection("routes")
                            .document("_default")
                            .collection("checkpoints");
                    for(DocumentSnapshot doc : snapshot.getDocuments()){
                        Map<String, Object> entity = doc.getData();
                        if(entity != null){
                            batch.set(checkpoints.document(doc.getId()), entity);
                        }
                    }
                }
            } else {
                Exception error = task.getException();
                if(error != null) CrashReporter.reportError(error);
            }
        });

        // This is staged at once rather than after a read, so every clone gets a fresh Quota
        // thresholds document; billing settings are not copied.
        batch.set(db.collection(EventCollectionName.collectionName())
                .document(clonedEventId[0])
                .collection("billing")
                .document("thresholds"), new Quota());

        // Commit the batch once all source reads have finished
        Tasks.whenAllComplete(eventSnapshot,
                categoriesSnapshot,
                rolesSnapshot,
                participantsSnapshot,
                checkpointsSnapshot
        ).addOnCompleteListener(task -> {
            // whenAllComplete finishes once every read has ended, whether or not it succeeded;
            // failed reads are reported by their own listeners and add no writes.
            if(task.isSuccessful()){
                // Even when only the thresholds document was staged, the commit creates it under
                // the new id and the callback still receives that id.
                batch.commit().addOnCompleteListener(t -> {
                    if(t.isSuccessful()){
                        // On success the callback gets the new event id; on any failure it gets
                        // null and the error.
                        if(callback != null) callback.onResult(clonedEventId[0], null);
                    }else{
                        Exception error = t.getException();
                        if(error != null) CrashReporter.reportError(error);
                        if(callback != null) callback.onResult(null, error);
                    }
                });

            }else{
                Exception error = task.getException();
                if(error != null) CrashReporter.reportError(error);
                if(callback != null) callback.onResult(null, error);
            }
        });
    }

    /**
     * Deletes only the event document, since Firestore deletes do not remove subcollections such
     * as categories or participants; no completion listener is attached.
     */
    public static void deleteEvent(@NonNull String eventId) {
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        db.collection(EventCollectionName.collectionName())
                .document(eventId)
                .delete();
    }

    /**
     * Delivers categories ordered by sequenceNum, each keyed by its document id. An empty result
     * gives a null list rather than an empty one, and a failed read gives null plus the exception,
     * so callers must handle both cases.
     */
    public static void loadCategories(@NonNull String eventId, ResultCallback<List<ParticipantCategory>> listResultCallback) {
        Task<QuerySnapshot> categoriesTask = FirebaseFirestore.getInstance()
                .collection(EventCollectionName.collectionName())
                .document(eventId)
                .collection("categories")
                .orderBy("sequenceNum")
                .get();
        categoriesTask.addOnSuccessListener(new com.google.android.gms.tasks.OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot querySnapshot) {
                if(!querySnapshot.isEmpty()) {
                    List<ParticipantCategory> list = new ArrayList<>();
                    for(DocumentSnapshot document : querySnapshot.getDocuments()){
                        ParticipantCategory category = document.toObject(ParticipantCategory.class);
                        if(category != null){
                            category.key(document.getId());
                            list.add(category);
                        }
                    }
                    listResultCallback.onResult(list, null);
                }else{
                    listResultCallback.onResult(null, null);
                }
            }
        });
        categoriesTask.addOnFailureListener(e -> {
            CrashReporter.reportError(e);
            listResultCallback.onResult(null, e);
        });
    }
    /**
     * Reads the event once and returns the LiveData at once. It gets a value only if the read
     * succeeds and the document exists, and later changes to the document do not update it.
     */
    public static MutableLiveData<Event> observeEvent(@NonNull String eventId) {
        MutableLiveData<Event> activeEvent = new MutableLiveData<>();
        Task<DocumentSnapshot> snapshot = FirebaseFirestore.getInstance()
                .collection(EventCollectionName.collectionName())
                .document(eventId)
                .get();
        // Task success listeners registered without an executor run on the main thread, where
        // setValue must be called.
        snapshot.addOnSuccessListener(documentSnapshot -> {
            if(documentSnapshot.exists()) {
                Event e = documentSnapshot.toObject(Event.class);
                if(e != null){
                    e.key(documentSnapshot.getId());
                    activeEvent.setValue(e);
                }
            }
        });
        snapshot.addOnFailureListener(CrashReporter::reportError);
        return activeEvent;
    }

    /**
     * Always answers: a missing document yields null with no error, and a failed read yields null
     * with the exception.
     */
    public static void loadEvent(@NonNull String eventId, @NonNull ResultCallback<Event> callback) {
        Task<DocumentSnapshot> eventSnapshot = FirebaseFirestore.getInstance()
                .collection(EventCollectionName.collectionName())
                .document(eventId)
                .get();
        eventSnapshot.addOnSuccessListener(documentSnapshot -> {
            Event e = null;
            if (documentSnapshot.exists()){
                e = documentSnapshot.toObject(Event.class);
                if(e != null) e.key(documentSnapshot.getId());
            }
            callback.onResult(e, null);
        });
        eventSnapshot.addOnFailureListener(e -> {
            CrashReporter.reportError(e);
            callback.onResult(null, e);
        });
    }

    /**
     * Follows the same one-time pattern as observeEvent for billing/settings, mapped to Surcharge
     * and keyed with the document id "settings".
     */
    public static MutableLiveData<Surcharge> observeBillingSettings(@NonNull String eventId) {
        MutableLiveData<Surcharge> live = new MutableLiveData<>();
        Task<DocumentSnapshot> snapshot = FirebaseFirestore.getInstance()
                .collection(EventCollectionName.collectionName())
                .document(eventId)
                .collection("billing")
                .document("settings")
                .get();
        snapshot.addOnSuccessListener(documentSnapshot -> {
            if(documentSnapshot.exists()) {
                Surcharge s = documentSnapshot.toObject(Surcharge.class);
                if(s != null){
                    s.key(documentSnapshot.getId());
                    live.setValue(s);
                }
            }
        });
        snapshot.addOnFailureListener(CrashReporter::reportError);
        return live;
    }

}
