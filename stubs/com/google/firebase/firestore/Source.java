// Stand-in for Firestore's com.google.firebase.firestore.Source (not served by the registry). The
// local store is both server and cache, so every source reads the same data.
package com.google.firebase.firestore;

public enum Source {
    DEFAULT, SERVER, CACHE
}
