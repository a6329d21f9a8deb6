// Stand-in for Firebase Remote Config (it fetches from Google's servers, and the app sets no
// defaults): a number reads as the real one's static default, 0.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {

    private static final FirebaseRemoteConfig INSTANCE = new FirebaseRemoteConfig();

    public static FirebaseRemoteConfig getInstance() {
        return INSTANCE;
    }

    public long getLong(String key) {
        return 0L;
    }
}
