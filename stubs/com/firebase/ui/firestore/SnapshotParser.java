// Stand-in for FirebaseUI Firestore's com.firebase.ui.firestore.SnapshotParser (the served AAR needs
// the real Firestore): turns a document into a model.
package com.firebase.ui.firestore;

import com.google.firebase.firestore.DocumentSnapshot;

public interface SnapshotParser<T> {
    T parseSnapshot(DocumentSnapshot snapshot);
}
