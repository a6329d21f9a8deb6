// Stand-in for FirebaseUI Firestore's com.firebase.ui.firestore.ClassSnapshotParser: maps a
// document to a model class with DocumentSnapshot.toObject.
package com.firebase.ui.firestore;

import com.google.firebase.firestore.DocumentSnapshot;

public class ClassSnapshotParser<T> implements SnapshotParser<T> {

    private final Class<T> modelClass;

    public ClassSnapshotParser(Class<T> modelClass) {
        this.modelClass = modelClass;
    }

    @Override
    public T parseSnapshot(DocumentSnapshot snapshot) {
        return snapshot.toObject(modelClass);
    }
}
