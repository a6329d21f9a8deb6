// Stand-in for FirebaseUI Firestore's com.firebase.ui.firestore.ObservableSnapshotArray: the
// documents of a query, kept up to date by a Firestore snapshot listener while anyone listens, and
// parsed to models on demand.
package com.firebase.ui.firestore;

import com.firebase.ui.common.ChangeEventType;

import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QuerySnapshot;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ObservableSnapshotArray<T> extends AbstractList<T> implements EventListener<QuerySnapshot> {

    private final Query query;
    private final SnapshotParser<T> parser;
    private final List<DocumentSnapshot> snapshots = new ArrayList<>();
    private final List<ChangeEventListener> listeners = new CopyOnWriteArrayList<>();
    private ListenerRegistration registration;

    public ObservableSnapshotArray(Query query, SnapshotParser<T> parser) {
        this.query = query;
        this.parser = parser;
    }

    public ChangeEventListener addChangeEventListener(ChangeEventListener listener) {
        boolean first = listeners.isEmpty();
        listeners.add(listener);
        if (first) {
            registration = query.addSnapshotListener(this);
        } else {
            // a late listener learns the current items at once, as the first one did
            for (int i = 0; i < snapshots.size(); i++) {
                listener.onChildChanged(ChangeEventType.ADDED, snapshots.get(i), i, -1);
            }
            // Only a non-empty list counts here, so a late listener of a query that came back
            // empty gets no onDataChanged, where the real array tells it whenever a snapshot has
            // arrived.
            if (registration != null && !snapshots.isEmpty()) {
                listener.onDataChanged();
            }
        }
        return listener;
    }

    public void removeChangeEventListener(ChangeEventListener listener) {
        listeners.remove(listener);
        if (listeners.isEmpty() && registration != null) {
            registration.remove();
            registration = null;
            snapshots.clear();
        }
    }

    public boolean isListening() {
        return !listeners.isEmpty();
    }

    public boolean isListening(ChangeEventListener listener) {
        return listeners.contains(listener);
    }

    @Override
    public void onEvent(QuerySnapshot value, FirebaseFirestoreException error) {
        if (error != null) {
            for (ChangeEventListener l : listeners) {
                l.onError(error);
            }
            return;
        }
        for (DocumentChange change : value.getDocumentChanges()) {
            DocumentSnapshot doc = change.getDocument();
            int oldIndex = change.getOldIndex();
            int newIndex = change.getNewIndex();
            ChangeEventType type;
            switch (change.getType()) {
                case ADDED:
                    snapshots.add(newIndex, doc);
                    type = ChangeEventType.ADDED;
                    break;
                case REMOVED:
                    snapshots.remove(oldIndex);
                    type = ChangeEventType.REMOVED;
                    break;
                default:
                    snapshots.remove(oldIndex);
                    snapshots.add(newIndex, doc);
                    type = oldIndex == newIndex ? ChangeEventType.CHANGED : ChangeEventType.MOVED;
            }
            for (ChangeEventListener l : listeners) {
                l.onChildChanged(type, doc, newIndex, oldIndex);
            }
        }
        for (ChangeEventListener l : listeners) {
            l.onDataChanged();
        }
    }

    public List<DocumentSnapshot> getSnapshots() {
        return new ArrayList<>(snapshots);
    }

    @Override
    public T get(int index) {
        // Parses the snapshot again on each call, so repeated get calls give new model objects,
        // where the real array caches parsed models by document ID.
        return parser.parseSnapshot(snapshots.get(index));
    }

    @Override
    public int size() {
        return snapshots.size();
    }
}
