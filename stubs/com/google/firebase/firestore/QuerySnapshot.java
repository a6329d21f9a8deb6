// Stand-in for Firestore's com.google.firebase.firestore.QuerySnapshot (not served by the
// registry): the documents of a query result and the changes since the listener's last result.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {

    /**
     * The query is kept but never handed out: Firestore's QuerySnapshot also offers getQuery() and
     * getMetadata(), which this stub does not provide.
     */
    private final Query query;
    private final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(Query query, List<QueryDocumentSnapshot> documents, List<DocumentChange> changes) {
        this.query = query;
        this.documents = Collections.unmodifiableList(documents);
        this.changes = Collections.unmodifiableList(changes);
    }

    public List<DocumentSnapshot> getDocuments() {
        return new ArrayList<>(documents);
    }

    public List<DocumentChange> getDocumentChanges() {
        return changes;
    }

    public boolean isEmpty() {
        return documents.isEmpty();
    }

    public int size() {
        return documents.size();
    }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() {
        return documents.iterator();
    }

    /**
     * The changes that turn the old result into the new one: removals first, then in the new
     * order each added document, and each document whose data or place changed.
     */
    static List<DocumentChange> changes(List<QueryDocumentSnapshot> before, List<QueryDocumentSnapshot> after) {
        Map<String, QueryDocumentSnapshot> afterByPath = new HashMap<>();
        for (QueryDocumentSnapshot d : after) {
            afterByPath.put(d.getReference().getPath(), d);
        }
        List<DocumentChange> out = new ArrayList<>();
        List<QueryDocumentSnapshot> working = new ArrayList<>();
        for (QueryDocumentSnapshot d : before) {
            if (afterByPath.containsKey(d.getReference().getPath())) {
                working.add(d);
            }
        }
        int index = 0;
        for (QueryDocumentSnapshot d : before) {
            if (afterByPath.containsKey(d.getReference().getPath())) {
                index++;
            } else {
                out.add(new DocumentChange(d, DocumentChange.Type.REMOVED, index, -1));
            }
        }
        for (int i = 0; i < after.size(); i++) {
            QueryDocumentSnapshot d = after.get(i);
            int j = indexOf(working, d);
            if (j < 0) {
                out.add(new DocumentChange(d, DocumentChange.Type.ADDED, -1, i));
                working.add(i, d);
            } else if (j != i || !Objects.equals(working.get(j).rawData(), d.rawData())) {
                out.add(new DocumentChange(d, DocumentChange.Type.MODIFIED, j, i));
                working.remove(j);
                working.add(i, d);
            }
        }
        return out;
    }

    private static int indexOf(List<QueryDocumentSnapshot> list, QueryDocumentSnapshot d) {
        String path = d.getReference().getPath();
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).getReference().getPath().equals(path)) {
                return i;
            }
        }
        return -1;
    }
}
