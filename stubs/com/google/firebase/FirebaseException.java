// Stand-in for Firebase's com.google.firebase.FirebaseException (firebase-common, not served by the
// registry): the base of the Firebase exceptions.
package com.google.firebase;

public class FirebaseException extends Exception {

    public FirebaseException(String message) {
        super(message);
    }

    public FirebaseException(String message, Throwable cause) {
        super(message, cause);
    }
}
