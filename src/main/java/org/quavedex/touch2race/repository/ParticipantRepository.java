/*
 * Reads participant and payment data for one event from Firestore. The constructor fixes the event
 * document, and each method reaches its subcollection ("participants" or "transactions") from it.
 * Each load starts one asynchronous query or get and answers through ResultCallback with either a
 * value or an error. Participant documents are mapped to Racer objects and given their document id
 * through key(), and loadBalance folds transaction amounts into a BigDecimal total.
 */
package org.quavedex.touch2race.repository;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.quavedex.touch2race.model.Racer;
import org.quavedex.touch2race.core.CrashReporter;

public class ParticipantRepository {

    /**
     * Set once in the constructor; it points to events/{eventId}.
     */
    private DocumentReference eventDoc;

    public ParticipantRepository(String eventId) {
        eventDoc = FirebaseFirestore.getInstance().collection(EventCollectionName.collectionName()).document(eventId);
    }


     /**
      * A null categoryId loads every participant ordered by sequence number. Otherwise only the
      * participants whose category field equals categoryId are loaded.
      */
     public void loadParticipants(
             String categoryId,
             final ResultCallback<List<Racer>> resultCallback) {

        CollectionReference collectionRef = eventDoc.collection("participants");
        Query query;

        if(categoryId == null){
            query = collectionRef
                    .orderBy(Racer.FD_SEQUENCE_NUM);
        }
        else{
            // TODO: We want to select one category,
            // but alphabetical order of categoryId is not useful for this
            query = collectionRef
                    .whereEqualTo(Racer.FD_CATEGORY_ID, categoryId)
                    .orderBy(Racer.FD_CATEGORY_ID);
        }

        Task<QuerySnapshot> task = query.get();
        task.addOnSuccessListener(new OnSuccessListener<QuerySnapshot>() {
            @Override
            public void onSuccess(QuerySnapshot documents) {
                List<Racer> racers = new ArrayList<>();

                // An empty query result produces an empty list, not null.
                if (!documents.isEmpty()) {

                    for (DocumentSnapshot document : documents.getDocuments()) {
                        Racer racer = document.toObject(Racer.class);
                        // Documents that cannot be mapped to a Racer are skipped rather than
                        // failing the whole load.
                        if(racer != null) {

                            racer.key(document.getId());

                            racers.add(racer);
                        }
                    }
                }

                resultCallback.onResult(racers, null);
            }
        });
        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // The failure goes to CrashReporter and then to the callback as (null, error).
                CrashReporter.reportError(e);
                resultCallback.onResult(null, e);
            }
        });
    }


    /**
     * Loads a single participant by document id.
     */
    public void loadParticipant(String participantId,
                                final ResultCallback<Racer> resultCallback) {

        DocumentReference docRef = eventDoc.collection("participants").document(participantId);

        Task<DocumentSnapshot> future = docRef.get();
        future.addOnSuccessListener(document -> {

            Racer racer = document.toObject(Racer.class);
            if(racer != null) {

                racer.key(document.getId());

                resultCallback.onResult(racer, null);
            }
            else {
                // A missing document gives a null Racer, which is reported as (null, null),
                // separate from a read failure, which carries an error.
                resultCallback.onResult(null, null);
            }
        });
        future.addOnFailureListener(error -> {
            CrashReporter.reportError(error);
            resultCallback.onResult(null, error);
        });
    }


    /**
     * Computes a money balance from the event's transactions. With a bibNum, only the transactions
     * whose "participant" field equals it count; with null, every transaction of the event counts.
     */
    public void loadBalance(String bibNum,
                            final ResultCallback<BigDecimal> resultCallback) {

        CollectionReference collectionRef;
        Query query;
        if (bibNum != null) {
            collectionRef = eventDoc.collection("transactions");
            query = collectionRef
                    .whereEqualTo("participant", bibNum)
                    .orderBy("transactionDate");
        }
        else{
            collectionRef = eventDoc.collection("transactions");
            query = collectionRef
                    .orderBy("transactionDate");
        }


        final Task<QuerySnapshot> fBalance = query.get();
        fBalance.addOnSuccessListener(snapshots -> {
            // No matching transactions gives a balance of zero, not null.
            if (snapshots.isEmpty()) {
                resultCallback.onResult(BigDecimal.ZERO, null);
            }
            else {
                BigDecimal balance = BigDecimal.ZERO;
                for (DocumentSnapshot document : snapshots.getDocuments()) {
                    // getDouble returns null when "amount" is absent, and such documents add
                    // nothing.
                    Double someValue = document.getDouble("amount");
                    String type = document.getString("type");
                    if(someValue != null) {
                        // PAYMENT adds and RETURN subtracts; any other type is ignored. Example:
                        // PAYMENT 20.0, RETURN 5.5 and FEE 3.0 give 14.5.
                        if ("PAYMENT".equals(type)) {
                            // BigDecimal.valueOf(double) goes through Double.toString, so 0.1 is
                            // added as exactly 0.1 rather than its binary expansion.
                            balance = balance.add(BigDecimal.valueOf(someValue));
                        } else if ("RETURN".equals(type)) {
                            balance = balance.subtract(BigDecimal.valueOf(someValue));
                        }
                    }
                }
                resultCallback.onResult(balance, null);
            }
        });
        // A failure is passed to the callback only and is not sent to CrashReporter.
        fBalance.addOnFailureListener(error -> resultCallback.onResult(null, error));
    }

}
