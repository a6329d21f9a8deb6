// Stand-in for Firebase Cloud Firestore's com.google.firebase.firestore.FirebaseFirestore (not
// served by the registry): a working in-memory document store. getInstance() keeps one store per
// Application object, so a new application (each Robolectric test) starts with an empty store.
// Results come as play-services Tasks; listeners and snapshot callbacks run on the main looper.
package com.google.firebase.firestore;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.security.SecureRandom;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Executor;

public class FirebaseFirestore {

    private static final Map<Object, FirebaseFirestore> INSTANCES = new WeakHashMap<>();
    private static final Object NO_APPLICATION = new Object();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom RANDOM = new SecureRandom();

    static final Executor MAIN_THREAD = command -> new Handler(Looper.getMainLooper()).post(command);

    final LocalStore store = new LocalStore();

    private FirebaseFirestore() {
    }

    public static synchronized FirebaseFirestore getInstance() {
        Object key = currentApplication();
        FirebaseFirestore instance = INSTANCES.get(key);
        if (instance == null) {
            instance = new FirebaseFirestore();
            INSTANCES.put(key, instance);
        }
        return instance;
    }

    private static Object currentApplication() {
        try {
            Object app = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
            return app != null ? app : NO_APPLICATION;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return NO_APPLICATION;
        }
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, checkPath(collectionPath, true));
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, checkPath(documentPath, false));
    }

    public Query collectionGroup(String collectionId) {
        if (collectionId == null || collectionId.isEmpty() || collectionId.contains("/")) {
            throw new IllegalArgumentException("Invalid collectionId '" + collectionId + "'. Collection IDs must not contain '/'.");
        }
        return new Query(this, null, collectionId);
    }

    public WriteBatch batch() {
        return new WriteBatch(this);
    }

    static String checkPath(String path, boolean collection) {
        if (path == null) {
            throw new NullPointerException("Provided path must not be null.");
        }
        String[] segments = path.split("/", -1);
        for (String s : segments) {
            if (s.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
            }
        }
        if ((segments.length % 2 == 1) != collection) {
            throw new IllegalArgumentException("Invalid " + (collection ? "collection" : "document")
                    + " reference. It has " + segments.length + " segments: " + path);
        }
        return path;
    }

    static String autoId() {
        StringBuilder sb = new StringBuilder(20);
        for (int i = 0; i < 20; i++) {
            sb.append(ID_CHARS.charAt(RANDOM.nextInt(ID_CHARS.length())));
        }
        return sb.toString();
    }

    /**
     * The returned Task is already complete, and the writes are already in the store or have
     * already failed. Firestore's own commit Task completes only once the backend has accepted the
     * writes.
     */
    Task<Void> commit(List<LocalStore.Write> writes) {
        try {
            store.commit(writes);
            return Tasks.forResult(null);
        } catch (FirebaseFirestoreException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * A snapshot listener. It reports at once, then after every commit that changes what it
     * watches, on the main thread. Bound to an activity, it is
     * removed when the activity stops.
     */
    abstract static class Registration implements ListenerRegistration, LocalStore.Watch, Runnable {
        private final LocalStore store;
        private volatile boolean removed;
        private Application.ActivityLifecycleCallbacks activityCallbacks;
        private Activity activity;
        boolean delivered;

        Registration(FirebaseFirestore firestore, Activity activity) {
            this.store = firestore.store;
            if (activity != null) {
                this.activity = activity;
                activityCallbacks = new StoppedCallback(activity, this);
                activity.getApplication().registerActivityLifecycleCallbacks(activityCallbacks);
            }
        }

        final ListenerRegistration start() {
            store.watches.add(this);
            schedule();
            return this;
        }

        @Override
        public final void schedule() {
            MAIN_THREAD.execute(this);
        }

        @Override
        public final void run() {
            if (!removed) {
                deliver();
            }
        }

        /** Reads the store and calls the listener if this is the first report or something changed. */
        abstract void deliver();

        @Override
        public void remove() {
            removed = true;
            store.watches.remove(this);
            if (activityCallbacks != null) {
                activity.getApplication().unregisterActivityLifecycleCallbacks(activityCallbacks);
                activityCallbacks = null;
                activity = null;
            }
        }
    }

    private static final class StoppedCallback implements Application.ActivityLifecycleCallbacks {
        private final Activity activity;
        private final ListenerRegistration registration;

        StoppedCallback(Activity activity, ListenerRegistration registration) {
            this.activity = activity;
            this.registration = registration;
        }

        @Override
        public void onActivityStopped(Activity a) {
            if (a == activity) {
                registration.remove();
            }
        }

        @Override
        public void onActivityCreated(Activity a, Bundle b) {
        }

        @Override
        public void onActivityStarted(Activity a) {
        }

        @Override
        public void onActivityResumed(Activity a) {
        }

        @Override
        public void onActivityPaused(Activity a) {
        }

        @Override
        public void onActivitySaveInstanceState(Activity a, Bundle b) {
        }

        @Override
        public void onActivityDestroyed(Activity a) {
        }
    }
}
