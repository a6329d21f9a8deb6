// Stand-in for Firestore's com.google.firebase.firestore.Query (not served by the registry): filters,
// order and limit over one collection or a collection group of the in-memory store, read once with
// get() or watched with addSnapshotListener(). Values compare in Firestore's order of types; a
// filter or orderBy on a field leaves out documents without that field; ties go by document path.
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Query {

    public enum Direction {
        ASCENDING, DESCENDING
    }

    private enum Op {
        EQUAL, GREATER_OR_EQUAL
    }

    private static final class Filter {
        final String field;
        final Op op;
        final Object value;

        Filter(String field, Op op, Object value) {
            this.field = field;
            this.op = op;
            this.value = value;
        }
    }

    private static final class Order {
        final String field;
        final Direction direction;

        Order(String field, Direction direction) {
            this.field = field;
            this.direction = direction;
        }
    }

    private static final Object MISSING = new Object();

    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String groupId;
    private final List<Filter> filters;
    private final List<Order> orders;
    private final long limit;

    Query(FirebaseFirestore firestore, String collectionPath, String groupId) {
        this(firestore, collectionPath, groupId, Collections.emptyList(), Collections.emptyList(), -1);
    }

    private Query(FirebaseFirestore firestore, String collectionPath, String groupId, List<Filter> filters,
                  List<Order> orders, long limit) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.groupId = groupId;
        this.filters = filters;
        this.orders = orders;
        this.limit = limit;
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    private Query where(String field, Op op, Object value) {
        if (field == null) {
            throw new NullPointerException("Provided field path must not be null.");
        }
        Object encoded = ValueMapper.encode(value);
        List<Filter> f = new ArrayList<>(filters);
        f.add(new Filter(field, op, encoded));
        return new Query(firestore, collectionPath, groupId, f, orders, limit);
    }

    public Query whereEqualTo(String field, Object value) {
        return where(field, Op.EQUAL, value);
    }

    public Query whereGreaterThanOrEqualTo(String field, Object value) {
        return where(field, Op.GREATER_OR_EQUAL, value);
    }

    public Query orderBy(String field) {
        return orderBy(field, Direction.ASCENDING);
    }

    public Query orderBy(String field, Direction direction) {
        List<Order> o = new ArrayList<>(orders);
        o.add(new Order(field, direction));
        return new Query(firestore, collectionPath, groupId, filters, o, limit);
    }

    /**
     * There is no check on the limit. Any negative value means no limit, and limit(0) gives an
     * empty result. Firestore throws IllegalArgumentException for a limit that is not positive.
     */
    public Query limit(long limit) {
        return new Query(firestore, collectionPath, groupId, filters, orders, limit);
    }

    /**
     * The Task is already complete, with the store as it is at this call. Firestore's get()
     * completes later, from the server or the cache.
     */
    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> docs = execute();
        return Tasks.forResult(new QuerySnapshot(this, docs, QuerySnapshot.changes(Collections.emptyList(), docs)));
    }

    public ListenerRegistration addSnapshotListener(EventListener<QuerySnapshot> listener) {
        return listen(null, listener);
    }

    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<QuerySnapshot> listener) {
        return listen(activity, listener);
    }

    private ListenerRegistration listen(Activity activity, EventListener<QuerySnapshot> listener) {
        return new FirebaseFirestore.Registration(firestore, activity) {
            private List<QueryDocumentSnapshot> last = Collections.emptyList();

            @Override
            void deliver() {
                List<QueryDocumentSnapshot> docs = execute();
                List<DocumentChange> changes = QuerySnapshot.changes(last, docs);
                if (delivered && changes.isEmpty()) {
                    return;
                }
                delivered = true;
                last = docs;
                // The error argument is always null here, so this stub never calls the listener
                // with a FirebaseFirestoreException, as Firestore does when a listen fails.
                listener.onEvent(new QuerySnapshot(Query.this, docs, changes), null);
            }
        }.start();
    }

    /** The matching documents in query order. */
    List<QueryDocumentSnapshot> execute() {
        List<Order> order = new ArrayList<>(orders);
        if (order.isEmpty()) {
            for (Filter f : filters) {
                if (f.op != Op.EQUAL) {
                    order.add(new Order(f.field, Direction.ASCENDING));
                    break;
                }
            }
        }
        List<Map.Entry<String, Map<String, Object>>> rows = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : firestore.store.scan(collectionPath, groupId)) {
            if (matches(row.getValue(), order)) {
                rows.add(row);
            }
        }
        Direction keyDirection = order.isEmpty() ? Direction.ASCENDING : order.get(order.size() - 1).direction;
        rows.sort((a, b) -> {
            for (Order o : order) {
                int c = ValueMapper.compare(field(a.getValue(), o.field), field(b.getValue(), o.field));
                if (c != 0) {
                    return o.direction == Direction.ASCENDING ? c : -c;
                }
            }
            // Paths tie-break as whole strings, not segment by segment as Firestore does. In a
            // collection group, "a-b/y/g/d" sorts before "a/x/g/d" here, because '-' is below '/',
            // while Firestore puts "a/x/g/d" first, since "a" is below "a-b".
            int c = a.getKey().compareTo(b.getKey());
            return keyDirection == Direction.ASCENDING ? c : -c;
        });
        if (limit >= 0 && rows.size() > limit) {
            rows = rows.subList(0, (int) limit);
        }
        List<QueryDocumentSnapshot> out = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> row : rows) {
            out.add(new QueryDocumentSnapshot(new DocumentReference(firestore, row.getKey()), row.getValue()));
        }
        return out;
    }

    private boolean matches(Map<String, Object> data, List<Order> order) {
        for (Order o : order) {
            if (field(data, o.field) == MISSING) {
                return false;
            }
        }
        for (Filter f : filters) {
            Object v = field(data, f.field);
            if (v == MISSING) {
                return false;
            }
            if (!test(f, v)) {
                return false;
            }
        }
        return true;
    }

    private static boolean test(Filter f, Object v) {
        if (f.op == Op.EQUAL) {
            return ValueMapper.valueEquals(v, f.value);
        }
        return ValueMapper.sameKind(v, f.value) && ValueMapper.compare(v, f.value) >= 0;
    }

    /** The value at a field path ("a.b"), or MISSING. */
    @SuppressWarnings("unchecked")
    static Object field(Map<String, Object> data, String fieldPath) {
        Object at = data;
        for (String part : fieldPath.split("\\.")) {
            if (!(at instanceof Map) || !((Map<String, Object>) at).containsKey(part)) {
                return MISSING;
            }
            at = ((Map<String, Object>) at).get(part);
        }
        return at;
    }

    static boolean isMissing(Object value) {
        return value == MISSING;
    }
}
