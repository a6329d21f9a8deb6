// Stand-in for Firestore's com.google.firebase.firestore.DocumentReference (not served by the
// registry): a document path in the in-memory store, with reads, writes and snapshot listeners.
package com.google.firebase.firestore;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

public class DocumentReference {

    private final FirebaseFirestore firestore;
    private final String path;

    DocumentReference(FirebaseFirestore firestore, String path) {
        this.firestore = firestore;
        this.path = path;
    }

    public FirebaseFirestore getFirestore() {
        return firestore;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public CollectionReference getParent() {
        return new CollectionReference(firestore, path.substring(0, path.lastIndexOf('/')));
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(firestore, FirebaseFirestore.checkPath(path + "/" + collectionPath, true));
    }

    /**
     * Reads the in-memory store at once and returns a finished task, where the real get may wait
     * on the server.
     */
    public Task<DocumentSnapshot> get() {
        return Tasks.forResult(new DocumentSnapshot(this, firestore.store.read(path)));
    }

    public Task<Void> set(Object data) {
        return firestore.commit(Collections.singletonList(write(LocalStore.SET, data)));
    }

    /**
     * The options are ignored and every call merges, so a field mask from SetOptions.mergeFields
     * limits nothing, unlike the real call.
     */
    public Task<Void> set(Object data, SetOptions options) {
        return firestore.commit(Collections.singletonList(write(LocalStore.MERGE, data)));
    }

    public Task<Void> update(Map<String, Object> data) {
        return firestore.commit(Collections.singletonList(write(LocalStore.UPDATE, data)));
    }

    public Task<Void> update(String field, Object value, Object... moreFieldsAndValues) {
        return update(fieldPairs(field, value, moreFieldsAndValues));
    }

    public Task<Void> delete() {
        return firestore.commit(Collections.singletonList(new LocalStore.Write(LocalStore.DELETE, path, null)));
    }

    LocalStore.Write write(int kind, Object data) {
        return new LocalStore.Write(kind, path, ValueMapper.encodeDocument(data));
    }

    static Map<String, Object> fieldPairs(String field, Object value, Object... more) {
        if (more.length % 2 != 0) {
            throw new IllegalArgumentException("Missing value in call to update(). There must be an even number of arguments");
        }
        Map<String, Object> map = new LinkedHashMap<>();
        map.put(field, value);
        for (int i = 0; i < more.length; i += 2) {
            // Each extra key is cast to String, so a FieldPath key throws ClassCastException here,
            // while the real update also accepts FieldPath keys.
            map.put((String) more[i], more[i + 1]);
        }
        return map;
    }

    public ListenerRegistration addSnapshotListener(EventListener<DocumentSnapshot> listener) {
        return listen(null, listener);
    }

    public ListenerRegistration addSnapshotListener(Activity activity, EventListener<DocumentSnapshot> listener) {
        return listen(activity, listener);
    }

    private ListenerRegistration listen(Activity activity, EventListener<DocumentSnapshot> listener) {
        return new FirebaseFirestore.Registration(firestore, activity) {
            private Map<String, Object> last;

            @Override
            void deliver() {
                Map<String, Object> data = firestore.store.read(path);
                if (delivered && Objects.equals(data, last)) {
                    return;
                }
                delivered = true;
                last = data;
                listener.onEvent(new DocumentSnapshot(DocumentReference.this, ValueMapper.copyMap(data)), null);
            }
        }.start();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DocumentReference && ((DocumentReference) o).firestore == firestore
                && ((DocumentReference) o).path.equals(path);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }
}
