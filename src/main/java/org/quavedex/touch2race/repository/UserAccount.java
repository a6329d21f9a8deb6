/*
 * Reads and writes a user's profile document in the "users" collection, keyed by the user's uid,
 * and adds subscriptions in its "subscriptions" subcollection. The profile writers are
 * fire-and-forget, and their failures go only to CrashReporter. observeUser hands the snapshot to
 * a listener, and addSubscription reports through a ResultCallback. Several methods reject null
 * ids with IllegalArgumentException before touching Firestore.
 */
package org.quavedex.touch2race.repository;

import android.app.Activity;
import android.net.Uri;

import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.SetOptions;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.quavedex.touch2race.model.Subscription;
import org.quavedex.touch2race.core.CalendarUtils;
import org.quavedex.touch2race.core.CrashReporter;

public class UserAccount {

    /**
     * Loads the user's profile doc
     * @param userId
     * @param activity
     * @param listener
     */
    public static void observeUser(String userId, Activity activity, OnSuccessListener<DocumentSnapshot> listener){

        // Both checks run before any Firestore call.
        if(userId == null){
            throw new IllegalArgumentException();
        }
        if(listener == null){
            throw new IllegalArgumentException();
        }
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        CollectionReference collection = firestore.collection("users");
        DocumentReference document = collection.document(userId);
        Task<DocumentSnapshot> fDocument = document.get();

        // Listeners bound to an Activity are removed when that activity stops, so a late result is
        // not delivered. On failure the listener is never called; only CrashReporter sees the
        // error.
        if(activity != null) {
            fDocument.addOnSuccessListener(activity, listener);
            fDocument.addOnFailureListener(activity, error -> CrashReporter.reportError(error));
        }
        else{
            fDocument.addOnSuccessListener(listener);
            fDocument.addOnFailureListener(error -> CrashReporter.reportError(error));
        }
    }



    /**
     * A Firestore update fails if the user document does not exist yet, and such a failure is only
     * reported, not returned.
     */
    public static void saveFcmToken(String fcmToken, String userId) {
        if(fcmToken == null){
            throw new IllegalArgumentException();
        }
        if(userId == null){
            throw new IllegalArgumentException();
        }
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        CollectionReference collection = firestore.collection("users");
        DocumentReference document = collection.document(userId);
        document
                .update("fcmToken", fcmToken)
                .addOnFailureListener(error -> CrashReporter.reportError(error));
    }


    /**
     * displayName may be null, which stores an explicit null in the document.
     */
    public static void saveDisplayName(String displayName, String userId) {
        if(userId == null){
            throw new IllegalArgumentException();
        }
        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        CollectionReference collection = firestore.collection("users");
        DocumentReference document = collection.document(userId);
        document
                .update("displayName", displayName)
                .addOnFailureListener(error -> CrashReporter.reportError(error));
    }


    /**
     * A null user is ignored without error.
     */
    public static void saveUser(FirebaseUser user) {
        if(user == null){
            return;
        }

        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
        CollectionReference collection = firestore.collection("users");
        String uid = user.getUid();
        DocumentReference document = collection.document(uid);

        // With SetOptions.merge, fields not in this map, such as fcmToken, keep their stored
        // values. photoUrl is left out when absent, so an earlier value survives, while null email
        // or name values are written as nulls.
        Map<String, Object> data = new HashMap<>();
        data.put("uid", uid);
        data.put("email", user.getEmail());
        data.put("name", user.getDisplayName());
        Uri photoUri = user.getPhotoUrl();
        if(photoUri != null) {
            data.put("photoUrl", photoUri.toString());
        }

        document
                .set(data, SetOptions.merge())
                .addOnFailureListener(error -> CrashReporter.reportError(error));
    }


    /**
     * Adds a one-year subscription for the signed-in user, starting today
     * @param subscriptionId
     * @param callback
     */
    public static void addSubscription(String subscriptionId, final ResultCallback<String> callback){
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if(firebaseUser == null) {
            // With no signed-in user, the callback gets an IllegalStateException and nothing is
            // written.
            callback.onResult(null, new IllegalStateException());
            return;
        }

        CollectionReference users = FirebaseFirestore.getInstance().collection("users");
        DocumentReference user = users.document(firebaseUser.getUid());
        CollectionReference subscriptions = user.collection("subscriptions");

        Subscription subs = new Subscription();
        subs.setId(subscriptionId);

        // From the start of today
        Timestamp now = Timestamp.now();
        Calendar someCalendar = Calendar.getInstance();
        someCalendar.setTime(Timestamp.now().toDate());
        // fromDate is the start of the current day as computed by CalendarUtils.startOfDay.
        Calendar cal = CalendarUtils.startOfDay(someCalendar);
        subs.setFromDate(new Timestamp(cal.getTime()));

        // Thru one year from now
        someCalendar = Calendar.getInstance();
        someCalendar.setTime(now.toDate());
        // thruDate is exactly one year after now, not after the start of day. Calendar maps a Feb
        // 29 start to Feb 28 of the next year.
        someCalendar.add(Calendar.YEAR, 1);
        Timestamp timestamp = new Timestamp(someCalendar.getTime());
        subs.setThruDate(timestamp);

        Task<DocumentReference> task = subscriptions.add(subs);
        // The callback receives the id that Firestore generated for the new subscription document.
        task.addOnSuccessListener(docRef -> callback.onResult(docRef.getId(), null));
        task.addOnFailureListener(error -> {
            CrashReporter.reportError(error);
            callback.onResult(null, error);
        });
    }
}
