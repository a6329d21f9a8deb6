// Stand-in for FirebaseUI Firestore's com.firebase.ui.firestore.FirestoreRecyclerOptions: the query,
// the parser and the lifecycle owner of a FirestoreRecyclerAdapter.
package com.firebase.ui.firestore;

import androidx.lifecycle.LifecycleOwner;

import com.google.firebase.firestore.Query;

public final class FirestoreRecyclerOptions<T> {

    private final ObservableSnapshotArray<T> snapshots;
    private final LifecycleOwner owner;

    private FirestoreRecyclerOptions(ObservableSnapshotArray<T> snapshots, LifecycleOwner owner) {
        this.snapshots = snapshots;
        this.owner = owner;
    }

    public ObservableSnapshotArray<T> getSnapshots() {
        return snapshots;
    }

    public LifecycleOwner getOwner() {
        return owner;
    }

    public static final class Builder<T> {
        private ObservableSnapshotArray<T> snapshots;
        private LifecycleOwner owner;

        public Builder<T> setQuery(Query query, Class<T> modelClass) {
            return setQuery(query, new ClassSnapshotParser<>(modelClass));
        }

        public Builder<T> setQuery(Query query, SnapshotParser<T> parser) {
            // Builds the array straight from the query with no MetadataChanges option, where the
            // real builder makes a FirestoreArray that leaves out metadata-only changes by
            // default.
            this.snapshots = new ObservableSnapshotArray<>(query, parser);
            return this;
        }

        public Builder<T> setLifecycleOwner(LifecycleOwner owner) {
            this.owner = owner;
            return this;
        }

        public FirestoreRecyclerOptions<T> build() {
            if (snapshots == null) {
                throw new IllegalStateException("Snapshot array cannot be null. Call setQuery.");
            }
            return new FirestoreRecyclerOptions<>(snapshots, owner);
        }
    }
}
