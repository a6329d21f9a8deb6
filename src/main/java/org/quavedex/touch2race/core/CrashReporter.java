/*
 * Sends non-null throwables to Firebase Crashlytics as recorded non-fatal exceptions and ignores
 * null input.
 */
package org.quavedex.touch2race.core;

public class CrashReporter {

    public static void reportError(Throwable ex) {
        if (ex != null) {
            com.google.firebase.crashlytics.FirebaseCrashlytics.getInstance().recordException(ex);
        }
    }

    public static void logMessage(String message) {
    }
}
