// Stand-in for Firestore's com.google.firebase.firestore.SnapshotMetadata (not served by the
// registry). Writes reach the local store at once: nothing is pending and nothing is from a cache.
package com.google.firebase.firestore;

public final class SnapshotMetadata {

    static final SnapshotMetadata SYNCED = new SnapshotMetadata();

    public boolean hasPendingWrites() {
        return false;
    }

    public boolean isFromCache() {
        return false;
    }
}
