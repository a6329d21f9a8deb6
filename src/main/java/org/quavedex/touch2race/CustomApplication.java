package org.quavedex.touch2race;

import android.app.Application;
import android.content.Context;

/**
 * The application; keeps its Context for the classes that have none at hand.
 */
public class CustomApplication extends Application {

    private static Context appContext;

    public static Context getAppContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }
}
