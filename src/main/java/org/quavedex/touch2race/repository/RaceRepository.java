/*
 * Records and manages race-day data for one event in Firestore. This covers track entries
 * (checkpoint passes, comments, GPS positions), participant start and finish state, result
 * documents and the route's checkpoint list. The constructor fixes the event document, and all
 * paths are built below it. A participant moves through stage values: startParticipants sets
 * STAGE_DISTANCE and a start time, and finishParticipant sets STAGE_FINISHED and writes a result
 * with the elapsed time. markDidNotStart and markDidNotFinish write DNS or DNF results, and
 * resetResult undoes a finish or a status. Changes that touch participant and result documents
 * together go through one WriteBatch, so they succeed or fail as a unit. The sequenceActive field
 * holds strings of the form PREFIX_o_NNN_o_millis, built in startParticipants,
 * updateSequenceActive and finishParticipant.
 */
package org.quavedex.touch2race.repository;

import android.location.Location;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.firestore.WriteBatch;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.quavedex.touch2race.model.RaceEvent;
import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.model.Result;
import org.quavedex.touch2race.model.TrackPoint;
import org.quavedex.touch2race.core.CrashReporter;

public class RaceRepository {

    /**
     * Points to events/{eventId} for the event given to the constructor.
     */
    private DocumentReference eventDoc;

    public RaceRepository(String eventId) {
        eventDoc = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName()).document(eventId);
    }

    /**
     * Appends a track entry of type "checkpoint" for the participant. The checkpoint id goes in
     * the "comments" field, and the time is the device clock through Timestamp.now().
     */
    public void addCheckpoint(String eventId, final String participantId, final String checkpointId, final ResultCallback<Void> resultCallback) {

        Map<String, Object> track = new HashMap<>();
        track.put("userId", participantId);
        track.put("t", "checkpoint");

        track.put("comments", checkpointId);
        track.put("lt", Timestamp.now());

        Task<DocumentReference> future = eventDoc.collection("tracks").add(track);
        future.addOnCompleteListener(result -> {
            // getException is null on success, so the callback receives (null, null) on success
            // and (null, error) on failure.
            Exception error = result.getException();
            if (error != null) {
                CrashReporter.reportError(error);
            }

            if (resultCallback != null) {
                resultCallback.onResult(null, error);
            }
        });
    }


    /**
     * Appends a track entry with no "t" type field. Only failures are observed, and they go to
     * CrashReporter.
     */
    public void addComment(String eventId, final String participantId, final String comment) {

        Map<String, Object> track = new HashMap<>();
        track.put("userId", participantId);
        track.put("comments", comment);
        track.put("lt", Timestamp.now());

        Task<DocumentReference> future = eventDoc.collection("tracks").add(track);
        future.addOnCompleteListener(task -> {
            Exception e = task.getException();
            if (e != null) {
                CrashReporter.reportError(e);
            }
        });
    }


    /**
     * Appends a "position" track entry built from the Location, with a "lat,lng" text copy in
     * comments.
     */
    public void addPosition(String eventId, final String participantId,
                            final Location position,
                            final ResultCallback<Void> resultCallback) {

        TrackPoint trackPoint = new TrackPoint(position);
        trackPoint.setUserId(participantId);
        trackPoint.setT("position");
        trackPoint.setLt(Timestamp.now());

        try {
            // Example: latitude 45.5 and longitude -73.25 give "45.5,-73.25". If building the
            // string throws, the point is still saved without comments.
            String latlng = BigDecimal.valueOf(position.getLatitude()).toString()
                    + "," + BigDecimal.valueOf(position.getLongitude()).toString();
            trackPoint.setComments(latlng);
        }
        catch (Exception e){
        }

        Task<DocumentReference> future = eventDoc.collection("tracks").add(trackPoint);
        future.addOnCompleteListener(task -> {
            Exception e = task.getException();
            if (e != null) {
                CrashReporter.reportError(e);
            }
            if (resultCallback != null) {
                resultCallback.onResult(null, e);
            }
        });
    }


    /**
     * Undoes a participant's result according to the status stored in its result document. When
     * there is no result document, nothing is written and the callback is not called.
     */
    public void resetResult(final String participantId, final ResultCallback<Void> callback) {
        final FirebaseFirestore firestore = FirebaseFirestore.getInstance();

        final Task<DocumentSnapshot> fResult = eventDoc.collection("results").document(participantId).get();
        fResult.addOnSuccessListener(document -> {
            Result result = document.toObject(Result.class);
            if (result != null) {
                WriteBatch batch = firestore.batch();
                // A null status is treated as a regular finish.
                String status = result.getStatus();

                // No status: the participant has a regular finish
                if(status == null){
                    // Remove his finishTime from participants' document
                    Map<String, Object> participantUpdate = new HashMap<>();
                    participantUpdate.put(Racer.FD_STAGE, Racer.STAGE_DISTANCE);
                    // This stores an explicit Firestore null rather than removing the field. The
                    // whereEqualTo(finishTime, null) query in markDidNotFinish matches explicit
                    // nulls, so a reset participant can later be marked DNF.
                    participantUpdate.put(Racer.FD_FINISH_TIME, null);

                    DocumentReference participantRef = eventDoc
                            .collection("participants")
                            .document(participantId);
                    batch.update(participantRef, participantUpdate);

                    // Delete the result document
                    DocumentReference rxRef = eventDoc
                            .collection("results").document(participantId);
                    batch.delete(rxRef);

                }
                else {

                    // Remove the race status from the result document
                    Map<String, Object> rxUpdate = new HashMap<>();
                    // Clearing the status of a DQ or any other non-DNS/DNF status keeps the result
                    // document with its times.
                    rxUpdate.put("status", null);
                    DocumentReference rxRef = eventDoc
                            .collection("results").document(participantId);
                    batch.update(rxRef, rxUpdate);

                    // If the status is one of the 'is Removed' statuses then
                    // we remove the result document
                    if ("DNS".equals(status) || "DNF".equals(status)) {
                        DocumentReference resultRef = eventDoc
                                .collection("results").document(participantId);
                        // The batch applies the update and then the delete to the same document in
                        // order, so a DNS or DNF result ends up removed.
                        batch.delete(resultRef);
                    }
                }

                // The batch commits atomically: either the participant update and the result
                // change all apply, or none of them do.
                Task<Void> task = batch.commit();
                task.addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // A failed commit is answered by the failure listener below.
                        if(callback != null && task.isSuccessful()) callback.onResult(null, null);
                    }
                });
                task.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        CrashReporter.reportError(e);
                        if(callback != null) callback.onResult(null, e);
                    }
                });
            }
        });
        // Runs when the initial read of the result document fails.
        fResult.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                CrashReporter.reportError(e);
                if(callback != null) callback.onResult(null, e);
            }
        });
    }


    /**
     * Sets the start time of each of the specified participants to now
     * @param riders
     * @param callback
     */
    public void startParticipants(List<Racer> riders, final ResultCallback<Void> callback) {
        // Start the participants
        if (riders != null && riders.size() > 0) {

            // Now we create the launch
            Calendar calendar = Calendar.getInstance();
            // One clock reading is shared by every rider, so all riders get identical startTime
            // and orderByTime values. A null or empty list skips everything, and the callback is
            // then not called.
            Timestamp startTime = new Timestamp(calendar.getTime());
            long startTimeMillis = calendar.getTimeInMillis();

            final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
            WriteBatch batch =firestore.batch();
            for (Racer rider : riders) {

                // The passed Racer objects are changed in memory before the commit, so the
                // caller's list shows the new values even if the write later fails.
                rider.setOrderByTime(startTimeMillis);
                rider.setStartTime(startTime);
                // Replaces the first "1_" with "0_". Example: "1_0042" becomes "0_0042".
                rider.setSequenceStart(rider.getSequenceStart().replaceFirst("1_", "0_"));
                // Example: orderByTime 1234 gives "START_o_999_o_1234". The number is not
                // zero-padded here, but for 13-digit epoch millis it equals the %013d form that
                // updateSequenceActive builds.
                rider.setSequenceActive("START_o_999_o_" + rider.getOrderByTime());
                rider.setStage(Racer.STAGE_DISTANCE);

                Map<String, Object> participantUpdate = new HashMap<>();
                participantUpdate.put(Racer.FD_ORDER_BY_TIME, rider.getOrderByTime());
                participantUpdate.put(Racer.FD_START_TIME, rider.getStartTime());
                participantUpdate.put(Racer.FD_SEQUENCE_START, rider.getSequenceStart());
                participantUpdate.put(Racer.FD_SEQUENCE_ACTIVE, rider.getSequenceActive());
                participantUpdate.put(Racer.FD_STAGE, rider.getStage());

                // Each rider must already carry its document id in key().
                DocumentReference reference = eventDoc.collection("participants").document(rider.key());
                batch.update(reference, participantUpdate);
            }

            Task<Void> fuStart = batch.commit();
            fuStart.addOnSuccessListener(result -> {
                if (callback != null) {
                    callback.onResult(null, null);
                }
            });
            fuStart.addOnFailureListener(error -> {
                CrashReporter.reportError(error);
                if (callback != null) {
                    callback.onResult(null, error);
                }
            });
        }
    }

    /**
     * Marks all participants who have not finished
     * @param callback
     */
    public void markDidNotFinish(ResultCallback<Void> callback) {

        // Finds riders still in the distance stage whose finishTime is stored as null. Firestore's
        // null equality matches only an explicit null, and orderBy on startTime leaves out
        // documents that lack that field.
        CollectionReference collectionRef = eventDoc.collection("participants");
        Query query = collectionRef
                .whereEqualTo(Racer.FD_STAGE, Racer.STAGE_DISTANCE)
                .whereEqualTo(Racer.FD_FINISH_TIME, null)
                .orderBy(Racer.FD_START_TIME);
        Task<QuerySnapshot> fResults = query.get();
        fResults.addOnSuccessListener(snapshots -> {
            if (!snapshots.isEmpty()) {

                final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                WriteBatch batch = firestore.batch();
                for (DocumentSnapshot document : snapshots.getDocuments()) {

                    Racer rider = document.toObject(Racer.class);
                    if(rider != null) {

                        rider.key(document.getId());

                        // The result copies rider data through the Result constructor and then
                        // gets status DNF.
                        Result result = new Result(rider);
                        result.setStatus("DNF");

                        DocumentReference rxRef = eventDoc
                                .collection("results").document(document.getId());
                        // set replaces any existing result document with the same participant id.
                        batch.set(rxRef, result);
                    }
                }
                // The callback is called without a null check, so a non-null callback is required.
                // It receives the commit exception, which is null on success.
                batch.commit().addOnCompleteListener(t -> {
                    callback.onResult(null, t.getException());
                });
            }
            else{
                // Nothing matched, so the method reports success without writing.
                callback.onResult(null, null);
            }
        });
        fResults.addOnFailureListener(e -> {
            CrashReporter.reportError(e);
            callback.onResult(null, e);
        });
    }

    /**
     * Marks all participants who have not started
     * @param callback
     */
    public void markDidNotStart(ResultCallback<Void> callback) {

        // Finds riders still in the start stage whose startTime is stored as an explicit null.
        CollectionReference collectionRef = eventDoc.collection("participants");
        Query query = collectionRef
                .whereEqualTo(Racer.FD_STAGE, Racer.STAGE_START)
                .whereEqualTo(Racer.FD_START_TIME, null);
        Task<QuerySnapshot> fResults = query.get();
        fResults.addOnSuccessListener(snapshots -> {
            if (!snapshots.isEmpty()) {

                final FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                WriteBatch batch = firestore.batch();
                for (DocumentSnapshot document : snapshots.getDocuments()) {

                    Racer rider = document.toObject(Racer.class);
                    if(rider != null) {

                        rider.key(document.getId());

                        Result result = new Result(rider);
                        // Each such rider gets a DNS result keyed by the participant id, which
                        // replaces any earlier result.
                        result.setStatus("DNS");

                        DocumentReference rxRef = eventDoc
                                .collection("results").document(document.getId());
                        batch.set(rxRef, result);
                    }
                }
                batch.commit().addOnCompleteListener(t -> {
                    callback.onResult(null, t.getException());
                });
            }
            else{
                callback.onResult(null, null);
            }
        });
        fResults.addOnFailureListener(e -> {
            CrashReporter.reportError(e);
            callback.onResult(null, e);
        });
    }

    /**
     * Writes sequenceActive as START_o_ + a 3-digit checkpoint number + _o_ + a 13-digit time.
     * Example: checkpoint 7 at time 1234 gives "START_o_007_o_0000000001234".
     */
    public void updateSequenceActive(
            final String eventId,
            final String participantId,
            final int checkpointNum,
            final Double timeInMillis)
    {
        DocumentReference participantsRef = eventDoc
                .collection("participants").document(participantId);

        // With no time given, the participant's stored orderByTime supplies it, which needs an
        // extra read before the update.
        if (timeInMillis == null) {
            // Retrieve the orderbytime, then update the sequenceActive field
            final Task<DocumentSnapshot> future = participantsRef.get();
            future.addOnSuccessListener(document -> {
                if (document.exists()) {
                    Racer participant = document.toObject(Racer.class);
                    if (participant != null) {
                        Long orderByTime = participant.getOrderByTime();
                        String sequenceActive = String.format(Locale.US, "START%1$s%2$03d%3$s%4$013d", "_o_", checkpointNum, "_o_", orderByTime);
                        // The update result is not observed, and a missing participant document
                        // causes no write.
                        participantsRef.update("sequenceActive", sequenceActive);
                    }
                }
            });
            future.addOnFailureListener(error -> {
                CrashReporter.reportError(error);
            });
        }
        else{
            // longValue drops any fraction, so 1234.9 is written as 0000000001234.
            String sequenceActive = String.format(Locale.US, "START%1$s%2$03d%3$s%4$013d", "_o_", checkpointNum, "_o_", timeInMillis.longValue());
            participantsRef.update("sequenceActive", sequenceActive);
        }
    }


    public void setConfirmed(final String eventId, final String participantId, boolean confirmed) {
        // A Firestore update fails when the participant document does not exist, and this call
        // does not observe the outcome.
        eventDoc.collection("participants").document(participantId).update("confirmed", confirmed);
    }

    /**
     * Sets status DQ on an existing result document. The update fails if the participant has no
     * result yet. The callback is called without a null check.
     */
    public void disqualify(String userId, final ResultCallback<Void> callback) {

        DocumentReference document = eventDoc
                .collection("results").document(userId);
        document
            .update("status", "DQ")
            .addOnSuccessListener(aVoid -> callback.onResult(null, null))
            .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        CrashReporter.reportError(e);
                        callback.onResult(null, e);
                    }
            });
    }


    public void setGpsOn(String eventId, String participantId, Boolean on) {
        // Fire-and-forget; a null value stores an explicit null.
        eventDoc.collection("participants").document(participantId).update("gpsOn", on);
    }


    /**
     * Loads a route's checkpoints in sequenceNum order and moves the checkpoint of type "finish"
     * to the end. Example: start(1), finish(2), cp(3) becomes start, cp, finish.
     */
    public void loadCheckpoints(String routeId, ResultCallback<List<RaceEvent>> callback) {

        CollectionReference collectionRef = eventDoc.collection("routes").document(routeId).collection("checkpoints");
        Query query = collectionRef
                .orderBy("sequenceNum");

        Task<QuerySnapshot> future = query.get();
        future.addOnSuccessListener(snapshots -> {

            List<RaceEvent> checkpoints = new ArrayList<>();

            if (!snapshots.isEmpty()) {

                RaceEvent finish = null;

                for (DocumentSnapshot document : snapshots.getDocuments()) {
                    RaceEvent checkpoint = document.toObject(RaceEvent.class);
                    if(checkpoint != null) {

                        checkpoint.key(document.getId());

                        if("finish".equals(checkpoint.getType())){
                            // If several checkpoints have type "finish", only the last one in
                            // sequence order is kept.
                            finish = checkpoint;
                        }
                        else {
                            checkpoints.add(checkpoint);
                        }
                    }
                }

                if(finish != null){
                    checkpoints.add(finish);
                }
            }

            callback.onResult(checkpoints, null);
        });
        future.addOnFailureListener(error -> {
            CrashReporter.reportError(error);
            callback.onResult(null, error);
        });
    }


    /**
     * Finishes one rider in a single batch: the participant gets finishTime, a FINISH
     * sequenceActive and STAGE_FINISHED, and the results document is replaced.
     */
    public void finishParticipant(Racer rider, final ResultCallback<Void> callback) {
        // Update result, and 'finished' racer

        WriteBatch batch = FirebaseFirestore.getInstance().batch();

        Map<String, Object> participantUpdate = new HashMap<>();
        Timestamp finishTime = rider.getFinishTime();

        // A finish time already set on the Racer is kept; otherwise the current device time is
        // used.
        if(finishTime == null) {
            Calendar calendar = Calendar.getInstance();
            finishTime = new Timestamp(calendar.getTime());
            participantUpdate.put("finishTime", finishTime);
        }
        else{
            participantUpdate.put("finishTime", finishTime);
        }

        String sequenceActive = rider.getSequenceActive();
        // sequenceActive must be non-null and contain "_o_", or this throws. Example:
        // "START_o_003_o_0000000001234" becomes "FINISH_o_003_o_0000000001234".
        int i = sequenceActive.indexOf("_o_");
        sequenceActive = "FINISH" + sequenceActive.substring(i);

        participantUpdate.put("sequenceActive", sequenceActive);
        participantUpdate.put("stage", Racer.STAGE_FINISHED);

        DocumentReference reference = eventDoc.collection("participants").document(rider.key());
        batch.update(reference, participantUpdate);

        Result result = new Result(rider);
        result.setFinishTime(finishTime);

        Timestamp startTime = rider.getStartTime();
        if(startTime != null) {
            result.setStartTime(startTime);

            // Example: start 10:00:00.000 and finish 10:42:30.500 give 2550500 ms. Without a
            // startTime, no elapsed time is set.
            long finishTimeMillis = finishTime.toDate().getTime();
            long startTimeMillis = startTime.toDate().getTime();
            long elapsedMillis = finishTimeMillis - startTimeMillis;

            result.setTime(elapsedMillis);
        }

        reference = eventDoc.collection("results").document(rider.key());
        // set overwrites the whole result document, including any earlier status.
        batch.set(reference, result);

        Task<Void> task = batch.commit();
        task.addOnSuccessListener(ignore -> {
            if(callback != null) callback.onResult(null, null);
        });
        task.addOnFailureListener(error -> {
            CrashReporter.reportError(error);
            if(callback != null) callback.onResult(null, error);
        });
    }


    /**
     * Loads every track entry of a user (checkpoint passes, comments and positions alike) in
     * timestamp order, each mapped to a TrackPoint.
     */
    public void loadTracks(String userId, ResultCallback<List<TrackPoint>> callback) {

        CollectionReference collectionRef = eventDoc.collection("tracks");
        Query query = collectionRef
                .whereEqualTo("userId", userId)
                .orderBy("lt");

        final Task<QuerySnapshot> fTracks = query.get();
        fTracks.addOnSuccessListener(snapshots -> {
            List<TrackPoint> tracks = new ArrayList<>(snapshots.size());
            if (!snapshots.isEmpty()) {

                for (DocumentSnapshot document : snapshots.getDocuments()) {
                    TrackPoint trackPoint = document.toObject(TrackPoint.class);
                    if (trackPoint != null) {
                        trackPoint.key(document.getId());
                        tracks.add(trackPoint);
                    }
                }
            }

            callback.onResult(tracks, null);
        });
        fTracks.addOnFailureListener(error -> {
            CrashReporter.reportError(error);
            callback.onResult(null, error);
        });
    }


    /**
     * Reports TRUE only when the participant document exists and its startTime holds a non-null
     * value. A missing document, a missing field or an explicit null all give FALSE.
     */
    public void isStarted(String participantId, ResultCallback<Boolean> callback){
        DocumentReference ref = eventDoc.collection("participants").document(participantId);
        ref.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                Exception error = task.getException();
                // A read failure is the only case that passes an error, and then the value is
                // null.
                if(error != null){
                    CrashReporter.reportError(error);
                    callback.onResult(null, error);
                }
                else {
                    if (task.isSuccessful()) {
                        DocumentSnapshot doc = task.getResult();
                        if (doc.exists() && doc.contains(Racer.FD_START_TIME)) {
                           Object startTime = doc.get(Racer.FD_START_TIME);
                           if(startTime != null){
                               callback.onResult(Boolean.TRUE, null);
                           }
                           else{
                               callback.onResult(Boolean.FALSE, null);
                           }
                        }
                        else {
                            callback.onResult(Boolean.FALSE, null);
                        }
                    }
                    else {
                        callback.onResult(Boolean.FALSE, null);
                    }
                }
            }
        });
    }
}
