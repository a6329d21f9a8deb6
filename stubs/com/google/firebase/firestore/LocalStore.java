// Part of the stand-in for Firebase Cloud Firestore (not served by the registry): the in-memory
// documents of one FirebaseFirestore instance, keyed by path ("events/e1/roles/u1"). A commit
// applies its writes all together or not at all, then wakes every snapshot listener.
package com.google.firebase.firestore;


import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

final class LocalStore {

    static final int SET = 0;
    static final int MERGE = 1;
    static final int UPDATE = 2;
    static final int DELETE = 3;

    /** One write of a commit; data is already encoded and may hold FieldValue sentinels. */
    static final class Write {
        final int kind;
        final String path;
        final Map<String, Object> data;

        Write(int kind, String path, Map<String, Object> data) {
            this.kind = kind;
            this.path = path;
            this.data = data;
        }
    }

    /** A snapshot listener: re-reads the store after each commit and reports what changed. */
    interface Watch {
        void schedule();
    }

    private static final Object REMOVE = new Object();

    private final TreeMap<String, Map<String, Object>> docs = new TreeMap<>();
    final List<Watch> watches = new CopyOnWriteArrayList<>();

    synchronized Map<String, Object> read(String path) {
        return ValueMapper.copyMap(docs.get(path));
    }

    /** Documents directly in the collection at collectionPath, or in every collection named groupId. */
    synchronized List<Map.Entry<String, Map<String, Object>>> scan(String collectionPath, String groupId) {
        List<Map.Entry<String, Map<String, Object>>> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> e : docs.entrySet()) {
            String path = e.getKey();
            int slash = path.lastIndexOf('/');
            String parent = path.substring(0, slash);
            boolean match = collectionPath != null ? parent.equals(collectionPath)
                    : parent.substring(parent.lastIndexOf('/') + 1).equals(groupId);
            if (match) {
                out.add(new java.util.AbstractMap.SimpleImmutableEntry<>(path, ValueMapper.copyMap(e.getValue())));
            }
        }
        return out;
    }

    void commit(List<Write> writes) throws FirebaseFirestoreException {
        synchronized (this) {
            Map<String, Map<String, Object>> staged = new HashMap<>();
            for (Write w : writes) {
                Map<String, Object> current = staged.containsKey(w.path) ? staged.get(w.path) : docs.get(w.path);
                Map<String, Object> next;
                switch (w.kind) {
                    case SET:
                        // A FieldValue.delete() inside a plain set() just drops that key here.
                        // Firestore rejects it with IllegalArgumentException, because delete is
                        // allowed only in update() and in set() with SetOptions.merge().
                        next = merge(new LinkedHashMap<>(), w.data);
                        break;
                    case MERGE:
                        next = merge(current == null ? new LinkedHashMap<>() : ValueMapper.copyMap(current), w.data);
                        break;
                    case UPDATE:
                        if (current == null) {
                            throw new FirebaseFirestoreException("No document to update: " + w.path,
                                    FirebaseFirestoreException.Code.NOT_FOUND);
                        }
                        next = update(ValueMapper.copyMap(current), w.data);
                        break;
                    default:
                        next = null;
                }
                staged.put(w.path, next);
            }
            for (Map.Entry<String, Map<String, Object>> e : staged.entrySet()) {
                if (e.getValue() == null) {
                    docs.remove(e.getKey());
                } else {
                    docs.put(e.getKey(), e.getValue());
                }
            }
        }
        for (Watch w : watches) {
            w.schedule();
        }
    }

    /** Merges data into target: nested maps merge, other values (and sentinels) replace. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> merge(Map<String, Object> target, Map<String, Object> data) {
        for (Map.Entry<String, Object> e : data.entrySet()) {
            Object old = target.get(e.getKey());
            Object v = e.getValue();
            Object next;
            if (v instanceof Map) {
                next = merge(old instanceof Map ? (Map<String, Object>) old : new LinkedHashMap<>(), (Map<String, Object>) v);
            } else {
                next = resolve(v);
            }
            if (next == REMOVE) {
                target.remove(e.getKey());
            } else {
                target.put(e.getKey(), next);
            }
        }
        return target;
    }

    /** Applies field paths ("a.b") to target; a map value replaces the whole field. */
    @SuppressWarnings("unchecked")
    private static Map<String, Object> update(Map<String, Object> target, Map<String, Object> fields) {
        for (Map.Entry<String, Object> e : fields.entrySet()) {
            String[] parts = e.getKey().split("\\.");
            Map<String, Object> at = target;
            for (int i = 0; i < parts.length - 1; i++) {
                Object child = at.get(parts[i]);
                if (!(child instanceof Map)) {
                    child = new LinkedHashMap<String, Object>();
                    at.put(parts[i], child);
                }
                at = (Map<String, Object>) child;
            }
            String last = parts[parts.length - 1];
            Object v = e.getValue();
            // A FieldValue.delete() nested inside a map value is silently dropped here by merge().
            // Firestore's update() rejects such data, because delete may appear only at the top
            // level of the update fields.
            Object next = v instanceof Map ? merge(new LinkedHashMap<>(), (Map<String, Object>) v) : resolve(v);
            if (next == REMOVE) {
                at.remove(last);
            } else {
                at.put(last, next);
            }
        }
        return target;
    }

    private static Object resolve(Object v) {
        if (!(v instanceof FieldValue)) {
            return ValueMapper.copy(v);
        }
        return REMOVE;
    }
}
