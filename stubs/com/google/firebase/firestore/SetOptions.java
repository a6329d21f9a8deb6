// Stand-in for Firestore's com.google.firebase.firestore.SetOptions (not served by the registry):
// set() either replaces the document or merges into it.
package com.google.firebase.firestore;

public final class SetOptions {

    private static final SetOptions MERGE = new SetOptions();

    final boolean merge = true;

    private SetOptions() {
    }

    public static SetOptions merge() {
        return MERGE;
    }
}
