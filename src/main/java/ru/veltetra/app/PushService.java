/*
 * Hands Firebase token updates to Push.register and incoming pushes to Push.handle.
 */
package ru.veltetra.app;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/** Принимает события Firebase: новый токен устройства и входящие пуши. */
public class PushService extends FirebaseMessagingService {

    @Override
    public void onNewToken(String token) {
        // Новый токен сразу отправляем серверу.
        new Thread(() -> Push.register(getApplicationContext(), token), "cordo-push").start();
    }

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        // data.t — тип события («msg» или «call»); без него считаем «msg».
        String t = msg.getData() != null ? msg.getData().get("t") : null;
        Push.handle(this, t != null ? t : "msg");
    }
}
