// Stand-in for FirebaseUI Firestore's com.firebase.ui.firestore.ChangeEventListener: told of each
// change of an ObservableSnapshotArray, then once the whole change set is applied.
package com.firebase.ui.firestore;

import com.firebase.ui.common.ChangeEventType;

import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestoreException;

public interface ChangeEventListener {

    void onChildChanged(ChangeEventType type, DocumentSnapshot snapshot, int newIndex, int oldIndex);

    void onDataChanged();

    void onError(FirebaseFirestoreException e);
}
