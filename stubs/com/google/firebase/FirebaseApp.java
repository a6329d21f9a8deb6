// Stand-in for Firebase's FirebaseApp (firebase-common): one app object per Android Application,
// found without a Context, so that each Application (each Robolectric test) gets fresh instances
// of the stand-ins that hang on it (Auth, Instance ID, Remote Config).
package com.google.firebase;

import android.app.Application;
import android.content.Context;

public class FirebaseApp {

    private static FirebaseApp instance;

    private final Application application;

    private FirebaseApp(Application application) {
        this.application = application;
    }

    /** The app of the running Application; a new one when the Application has changed. */
    public static synchronized FirebaseApp getInstance() {
        Application current = currentApplication();
        if (instance == null || instance.application != current) {
            instance = new FirebaseApp(current);
        }
        return instance;
    }

    public Context getApplicationContext() {
        return application;
    }

    private static Application currentApplication() {
        try {
            return (Application) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("No running Application", e);
        }
    }
}
