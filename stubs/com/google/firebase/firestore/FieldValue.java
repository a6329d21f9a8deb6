// Stand-in for Firestore's com.google.firebase.firestore.FieldValue (not served by the registry):
// the sentinel that set() and update() resolve against the stored value.
package com.google.firebase.firestore;

public abstract class FieldValue {

    FieldValue() {
    }

    public static FieldValue delete() {
        return new Delete();
    }

    static final class Delete extends FieldValue {
    }
}
