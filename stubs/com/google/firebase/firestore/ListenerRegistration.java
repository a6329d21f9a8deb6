// Stand-in for Firestore's com.google.firebase.firestore.ListenerRegistration (not served by the
// registry): removes a snapshot listener.
package com.google.firebase.firestore;

public interface ListenerRegistration {
    void remove();
}
