/*
 * Stand-in for Firebase's messaging service: an Android service whose two callbacks the system
 * side (here the start, acting as FCM) calls with a new token or an incoming push.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseMessagingService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {}

    public void onMessageReceived(RemoteMessage message) {}
}
