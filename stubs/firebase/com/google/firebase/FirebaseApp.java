/*
 * Stand-in for Firebase's FirebaseApp: push through Firebase needs Google Play services and
 * Google's servers, which this build does not have. It has no Firebase project, so there are no
 * apps and none can be initialised; Push.available is then false and the app polls its server.
 */
package com.google.firebase;

import android.content.Context;

import java.util.Collections;
import java.util.List;

public class FirebaseApp {
    private FirebaseApp() {}

    public static List<FirebaseApp> getApps(Context context) {
        return Collections.emptyList();
    }

    /** Null, as Firebase answers when the build carries no project settings. */
    public static FirebaseApp initializeApp(Context context) {
        return null;
    }
}
