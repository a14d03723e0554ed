/*
 * Connects Firebase Cloud Messaging to the app server and to the native notifications. init
 * fetches the device token off the main thread and passes it to register. register posts the
 * token, stores the server's answer as push_on, and starts or stops VeltetraService to match. When
 * a push arrives, handle peeks the message feed from the saved peek_after cursor, advances that
 * cursor, and shows a call notification at once. For new messages it defers to the page through
 * notifyUnread, which rereads from the old cursor. MainActivity.foreground and
 * LocalServer.lastJsNotify decide whether the page has already notified.
 */
package ru.veltetra.app;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/** Фоновые пуш-уведомления через Firebase Cloud Messaging.
 *  Без настроенного Firebase push выключен, и сообщения получает VeltetraService. */
final class Push {
    private static final String TAG = "Cordo";
    private Push() {}

    /** Последний сохранённый ответ сервера: включён ли push. */
    static boolean on(Context ctx) {
        // Defaults to false until register has stored an answer.
        return Prefs.get(ctx).getBoolean("push_on", false);
    }

    /** Есть ли в сборке Firebase (google-services.json). */
    static boolean available(Context ctx) {
        try {
            // Reuses an existing FirebaseApp or tries to create one from the build's
            // configuration.
            return !com.google.firebase.FirebaseApp.getApps(ctx).isEmpty()
                    || com.google.firebase.FirebaseApp.initializeApp(ctx) != null;
        } catch (Throwable t) {
            // Catching Throwable, not just Exception, also turns errors during initialization into
            // false.
            return false;
        }
    }

    /** Берёт токен устройства в фоновом потоке и передаёт его в register. */
    static void init(Context ctx) {
        Context app = ctx.getApplicationContext();
        // Tasks.await blocks and may not run on the main thread, so the wait happens on its own
        // thread.
        new Thread(() -> {
            String token = null;
            // Без Firebase токена нет: register(app, null) выключит push,
            // и сообщения будет получать VeltetraService.
            if (available(app)) {
                try {
                    // Waits at most 30 s; a timeout or failure leaves token null.
                    token = Tasks.await(FirebaseMessaging.getInstance().getToken(), 30, TimeUnit.SECONDS);
                } catch (Throwable t) {
                    Log.w(TAG, "push token", t);
                }
            }
            // Called even with a null token, so a build without Firebase still records push as off
            // and starts the WebSocket service.
            register(app, token);
        }, "cordo-push").start();
    }

    /** Шлёт токен на сервер и сохраняет его ответ (вкл/выкл). */
    static void register(Context ctx, String token) {
        Net.Server server = Prefs.server(ctx);
        String jwt = Prefs.token(ctx);
        // Stays false when the request is skipped or the server answers with a status other than
        // 200.
        boolean enabled = false;
        // Без токена устройства или без входа на сервер ничего не отправляем: push выключен.
        if (token != null && !token.isEmpty() && server != null && !jwt.isEmpty()) {
            HttpURLConnection conn = null;
            try {
                // Sends POST /api/push with body {"token": ...} and the session JWT as a bearer
                // token.
                conn = Net.open(server, "/api/push");
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Authorization", "Bearer " + jwt);
                conn.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = conn.getOutputStream()) {
                    os.write(new JSONObject().put("token", token).toString()
                            .getBytes(StandardCharsets.UTF_8));
                }
                if (conn.getResponseCode() == 200) {
                    byte[] b = Net.readAll(conn.getInputStream(), 64 << 10);
                    JSONObject r = new JSONObject(new String(b, StandardCharsets.UTF_8));
                    // A missing or non-boolean "enabled" field counts as false.
                    enabled = r.optBoolean("enabled");
                }
            } catch (Exception e) {
                Log.w(TAG, "push register", e);
                // Ответ не пришёл — оставляем прежнее значение.
                enabled = on(ctx);
            } finally { if (conn != null) conn.disconnect(); }
        }
        // Always written, so on() reflects the latest outcome, including the fallback in the catch
        // above.
        Prefs.get(ctx).edit().putBoolean("push_on", enabled).apply();
        Log.i(TAG, "пуш-уведомления: " + (enabled ? "включены" : "выключены"));
        // С push фоновый WebSocket-сервис не нужен; без push он нужен, чтобы получать сообщения.
        if (enabled) VeltetraService.stopIfIdle(ctx);
        else if (!Prefs.token(ctx).isEmpty()) VeltetraService.start(ctx);
    }

    /** Повторно читает ленту с курсора after и показывает уведомления из фона, если приложение
     *  не на экране и страница не показала уведомление после момента since. */
    static void notifyUnread(Context ctx, long after, long seq, long since, String cur) {
        HttpURLConnection conn = null;
        try {
            Net.Server server = Prefs.server(ctx);
            // Skips the request if the session token changed since the caller read it.
            if (server == null || !cur.equals(Prefs.token(ctx))) return;
            conn = Net.open(server, "/api/peek?after=" + after + "&wait=0");
            // Short 4 s timeouts keep the wake lock held by handle from running out during this
            // request.
            conn.setConnectTimeout(4000);
            conn.setReadTimeout(4000);
            conn.setRequestProperty("Authorization", "Bearer " + cur);
            if (conn.getResponseCode() != 200) return;
            byte[] b = Net.readAll(conn.getInputStream(), 4 << 20);
            org.json.JSONArray msgs = new JSONObject(new String(b, StandardCharsets.UTF_8))
                    .optJSONArray("msgs");
            // Приложение на экране, страница уже показала уведомление или сессия сменилась — молчим.
            if (MainActivity.foreground || LocalServer.lastJsNotify >= since
                    || !Prefs.notify(ctx) || !cur.equals(Prefs.token(ctx))) return;
            // Passed on so rows from the user's own messages can be told apart.
            String myId = Prefs.get(ctx).getString("user_id", "");
            // seq is the highest sequence handle saw, so the rows shown here match the batch
            // handle read.
            Notifier.backgroundRows(ctx, msgs, seq, myId);
        } catch (Exception e) {
            Log.w(TAG, "notification recheck", e);
        } finally { if (conn != null) conn.disconnect(); }
    }

    /** Вызывается при получении пуша: через peek смотрит свежие сообщения и показывает
     *  уведомление, если страница не покажет его сама. */
    static void handle(Context ctx, String pushHint) {
        // The application context is used so nothing holds on to the calling service.
        Context app = ctx.getApplicationContext();
        // Приложение на экране — уведомления показывает сама страница.
        if (MainActivity.foreground) return;
        android.os.PowerManager.WakeLock wl =
                ((android.os.PowerManager) app.getSystemService(Context.POWER_SERVICE))
                        .newWakeLock(android.os.PowerManager.PARTIAL_WAKE_LOCK, "cordo:push");
        // The 15 s timeout releases the lock even if this method hangs.
        wl.acquire(15000);
        try {
            long start = System.currentTimeMillis();
            // A true result means the page is waking up, and the code below waits for it to
            // notify.
            boolean woken = MainActivity.wakePage();
            java.util.List<String> senders = new java.util.ArrayList<>();
            Map<String, String> senderNames = new java.util.LinkedHashMap<>();
            Map<String, Integer> counts = new java.util.LinkedHashMap<>();
            String callFrom = null;
            Net.Server server = Prefs.server(app);
            String cur = Prefs.token(app);
            // Keeps the cursor from before this peek so notifyUnread can reread the same batch
            // after peek_after moves on.
            long peekAfter = 0;
            long seq = 0;
            if (server != null && !cur.isEmpty()) {
                // Читаем ленту с сохранённого курсора; курсор сдвигаем после разбора.
                peekAfter = Prefs.get(app).getLong("peek_after", 0);
                seq = peekAfter;
                HttpURLConnection conn = null;
                try {
                    conn = Net.open(server, "/api/peek?after=" + peekAfter + "&wait=0");
                    conn.setRequestProperty("Authorization", "Bearer " + cur);
                    if (conn.getResponseCode() == 200) {
                        byte[] b = Net.readAll(conn.getInputStream(), 4 << 20);
                        org.json.JSONArray msgs = new JSONObject(
                                new String(b, StandardCharsets.UTF_8)).optJSONArray("msgs");
                        // Свои исходящие не считаем; по их read_ids снимаем уведомления.
                        String myId = Prefs.get(app).getString("user_id", "");
                        for (int i = 0; msgs != null && i < msgs.length(); i++) {
                            JSONObject m = msgs.getJSONObject(i);
                            // seq ends at the highest sequence in the batch, or the old cursor if
                            // the batch is empty.
                            seq = Math.max(seq, m.optLong("seq"));
                            if (myId.equals(m.optString("from"))) {
                                if (m.optJSONArray("read_ids") != null) {
                                    // Read receipts from the user's own messages remove
                                    // notifications that are already read; the message itself is
                                    // not counted.
                                    Notifier.withdraw(app, m.optJSONArray("read_ids"), "");
                                }
                                continue;
                            }
                            String from = m.optString("from_name", "");
                            if ("msg".equals(m.optString("hint"))) {
                                // counts and senderNames are keyed by sender id, while senders
                                // holds unique display names in arrival order.
                                counts.put(m.optString("from"), counts.getOrDefault(m.optString("from"), 0) + 1);
                                senderNames.put(m.optString("from"), from);
                                if (!senders.contains(from)) senders.add(from);
                            // Звонок считаем входящим, только если он не старше минуты.
                            } else if ("call".equals(m.optString("hint"))
                                    && System.currentTimeMillis() - m.optLong("ts") < 60_000) {
                                // ts is compared against currentTimeMillis, so it is taken as
                                // epoch milliseconds; an older call is ignored.
                                callFrom = from;
                            }
                        }
                        // The cursor advances only after a 200 reply is parsed; on failure the
                        // same batch is read again on the next push.
                        Prefs.get(app).edit().putLong("peek_after", seq).apply();
                    }
                } catch (Exception e) {
                    Log.w(TAG, "push peek", e);
                    // Ленту прочитать не вышло, но пуш о звонке — звоним без имени.
                    if ("call".equals(pushHint)) callFrom = "";
                } finally { if (conn != null) conn.disconnect(); }
            }
            // This also covers a missing server or session, since nothing is collected then.
            if (senders.isEmpty() && callFrom == null) return;   // показывать нечего
            if (!Prefs.notify(app)) return;
            if (callFrom != null) {
                // Calls are shown right away without waiting for the page; the message count
                // argument is 0.
                Notifier.background(app, 0, senders, callFrom);
                return;
            }
            // The page gets up to 16 polls of 500 ms, 8 s in all, and the wait stops early once
            // lastJsNotify reaches start.
            if (woken) {
                // Страница просыпается: даём ей до 8 с показать уведомление самой.
                for (int i = 0; i < 16 && LocalServer.lastJsNotify < start; i++) {
                    try { Thread.sleep(500); } catch (InterruptedException ignored) { }
                }
                if (LocalServer.lastJsNotify >= start) return;
            }
            // Rereads from peekAfter, because peek_after has already moved past these messages.
            notifyUnread(app, peekAfter, seq, start, cur);
        } finally {
            // isHeld guards against releasing a lock its 15 s timeout already freed.
            if (wl.isHeld()) wl.release();
        }
    }
}
