// Stand-in for Firestore's com.google.firebase.firestore.MetadataChanges (not served by the
// registry). The local store has no pending or cached states, so both values behave alike.
package com.google.firebase.firestore;

public enum MetadataChanges {
    EXCLUDE, INCLUDE
}
