package ru.veltetra.app;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/** Кнопка «Отклонить» в уведомлении о звонке: снимает уведомление и передаёт отказ странице. */
public class CallReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context ctx, Intent intent) {
        ((NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(50);
        MainActivity.declineCall();
    }
}
