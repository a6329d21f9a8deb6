// Stand-in for Firestore's com.google.firebase.firestore.EventListener (not served by the
// registry): receives snapshots or an error.
package com.google.firebase.firestore;

public interface EventListener<T> {
    void onEvent(T value, FirebaseFirestoreException error);
}
