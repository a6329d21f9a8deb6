// Stand-in for Firestore's com.google.firebase.firestore.CollectionReference (not served by the
// registry): a collection path in the in-memory store; a query over its documents.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class CollectionReference extends Query {

    private final String path;

    CollectionReference(FirebaseFirestore firestore, String path) {
        super(firestore, path, null);
        this.path = path;
    }

    public String getId() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    public String getPath() {
        return path;
    }

    public DocumentReference getParent() {
        int slash = path.lastIndexOf('/');
        return slash < 0 ? null : new DocumentReference(getFirestore(), path.substring(0, slash));
    }

    public DocumentReference document() {
        return document(FirebaseFirestore.autoId());
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null) {
            throw new NullPointerException("Provided document path must not be null.");
        }
        return new DocumentReference(getFirestore(), FirebaseFirestore.checkPath(path + "/" + documentPath, false));
    }

    public Task<DocumentReference> add(Object data) {
        DocumentReference ref = document();
        Task<Void> written = ref.set(data);
        // Reads the write's outcome at once, so this relies on commit returning a finished task;
        // the real add completes only once the server accepts the write.
        return written.isSuccessful() ? Tasks.forResult(ref) : Tasks.forException(written.getException());
    }
}
