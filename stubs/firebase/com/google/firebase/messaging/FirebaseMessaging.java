/*
 * Stand-in for Firebase Cloud Messaging's token source. Without a Firebase project there is no
 * default app, so getInstance fails as Firebase does.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public class FirebaseMessaging {
    private FirebaseMessaging() {}

    public static FirebaseMessaging getInstance() {
        throw new IllegalStateException("Default FirebaseApp is not initialized in this process");
    }

    public Task<String> getToken() {
        return Task.failed(new IllegalStateException("no Firebase project"));
    }
}
