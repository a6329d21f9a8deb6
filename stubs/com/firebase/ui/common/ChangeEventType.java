// Stand-in for FirebaseUI's com.firebase.ui.common.ChangeEventType (the served AAR needs the real
// Firestore): the kind of change of one item of a FirestoreRecyclerAdapter.
package com.firebase.ui.common;

public enum ChangeEventType {
    ADDED, CHANGED, REMOVED, MOVED
}
