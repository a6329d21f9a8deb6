// Stand-in for Firestore's com.google.firebase.firestore.WriteBatch (not served by the registry):
// writes collected and committed to the in-memory store all together.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class WriteBatch {

    private final FirebaseFirestore firestore;
    private final List<LocalStore.Write> writes = new ArrayList<>();

    WriteBatch(FirebaseFirestore firestore) {
        this.firestore = firestore;
    }

    public WriteBatch set(DocumentReference documentRef, Object data) {
        writes.add(documentRef.write(LocalStore.SET, data));
        return this;
    }

    /**
     * The options are ignored and every call writes as LocalStore.MERGE, whereas Firestore honours
     * the SetOptions given, such as mergeFields.
     */
    public WriteBatch set(DocumentReference documentRef, Object data, SetOptions options) {
        writes.add(documentRef.write(LocalStore.MERGE, data));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, Map<String, Object> data) {
        writes.add(documentRef.write(LocalStore.UPDATE, data));
        return this;
    }

    public WriteBatch update(DocumentReference documentRef, String field, Object value, Object... moreFieldsAndValues) {
        return update(documentRef, DocumentReference.fieldPairs(field, value, moreFieldsAndValues));
    }

    public WriteBatch delete(DocumentReference documentRef) {
        writes.add(new LocalStore.Write(LocalStore.DELETE, documentRef.getPath(), null));
        return this;
    }

    /**
     * This batch stays usable after commit, unlike Firestore's, which throws once commit has been
     * called.
     */
    public Task<Void> commit() {
        return firestore.commit(new ArrayList<>(writes));
    }
}
