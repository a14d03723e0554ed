/*
 * Handles a reply typed into a notification's inline reply field. It reads the text from the
 * RemoteInput results under KEY and takes the chat id and notification id from extras. It then
 * tries MainActivity.quickReply, and if that fails it queues the reply in preferences; either way
 * Notifier.replied updates the notification. addPending and takePending share the
 * "pending_replies" JSON array and synchronize on the class, so an append and a take never
 * interleave.
 */
package ru.veltetra.app;

import android.app.RemoteInput;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Прямой ответ из уведомления.
 */
public class ReplyReceiver extends BroadcastReceiver {
    /**
     * Result key looked up in the RemoteInput bundle; a reply action using any other key leaves
     * reply null and the broadcast is ignored.
     */
    static final String KEY = "reply";

    @Override
    public void onReceive(Context ctx, Intent intent) {
        Bundle results = RemoteInput.getResultsFromIntent(intent);
        CharSequence reply = results == null ? null : results.getCharSequence(KEY);
        String chatId = intent.getStringExtra("chat");
        int id = intent.getIntExtra("id", 0);
        // Missing text or chat id ends here without touching the notification.
        if (reply == null || chatId == null) return;
        String text = reply.toString().trim();
        // Whitespace-only replies are dropped the same way.
        if (text.isEmpty()) return;

        if (MainActivity.quickReply(text, chatId)) {
            Notifier.replied(ctx, id, "Ответ отправлен");
            return;
        }
        // Сразу отправить не удалось: ответ ждёт открытия Cordo.
        addPending(ctx, chatId, text);
        Notifier.replied(ctx, id, "Ответ отправится, когда вы откроете Cordo");
    }

    // Очередь неотправленных ответов хранится в настройках как JSON-массив.
    static synchronized void addPending(Context ctx, String chat, String text) {
        try {
            // Read-modify-write of the whole array; if the stored string is not a valid array, the
            // exception is swallowed and this reply is lost.
            JSONArray arr = new JSONArray(Prefs.get(ctx).getString("pending_replies", "[]"));
            arr.put(new JSONObject().put("chat", chat).put("text", text)
                    .put("ts", System.currentTimeMillis()));
            Prefs.get(ctx).edit().putString("pending_replies", arr.toString()).apply();
        } catch (Exception ignored) {
        }
    }

    // Забирает всю очередь и очищает её.
    static synchronized String takePending(Context ctx) {
        String all = Prefs.get(ctx).getString("pending_replies", "[]");
        // The key is removed before returning, so the caller owns the returned entries; any it
        // fails to send are gone.
        Prefs.get(ctx).edit().remove("pending_replies").apply();
        return all;
    }
}
