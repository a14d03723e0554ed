package ru.veltetra.app;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/** Служба переднего плана: опрашивает сервер, пока пуш выключен, и держит тип службы на время звонка. */
public class VeltetraService extends Service {

    private static final String TAG = "Veltetra";

    private static final Object pauseLock = new Object();

    private static volatile VeltetraService instance;
    private static volatile Thread worker;
    /** Call state requested by the WebView. */
    private static volatile CallMode requestedMode = CallMode.IDLE;

    private final Handler main = new Handler(Looper.getMainLooper());
    private volatile boolean stopped;
    private int foregroundType = -1;

    static void start(Context c) {
        /* При включённом пуше служба нужна только для звонка. */
        if (Push.on(c) && requestedMode == CallMode.IDLE) return;
        Intent i = new Intent(c, VeltetraService.class);
        /* С Android 8 службу запускают сразу как переднеплановую. */
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) c.startForegroundService(i); else c.startService(i);
        } catch (Exception e) {
            // Система может запретить запуск: только пишем в лог.
            android.util.Log.w(TAG, "служба не запущена", e);
        }
    }

    static void callMode(Context c, boolean active, boolean video) {
        requestedMode = !active ? CallMode.IDLE
                : (video ? CallMode.VIDEO : CallMode.AUDIO);
        // Read once, because instance is volatile and may change between uses.
        VeltetraService s = instance;
        if (s == null) {
            /* No running service: start one only for an active call. */
            if (active) start(c);
            return;
        }
        s.main.post(s::updateForeground);
        if (!active) stopIfIdle(c);
    }

    /** Re-applies the foreground type for an active call, starting the service if it is not running. */
    static void refreshCallMode(Context c) {
        if (requestedMode == CallMode.IDLE) return;
        VeltetraService s = instance;
        if (s == null) start(c); else s.main.post(s::updateForeground);
    }

    /** Останавливает службу, когда звонка нет и уведомления приходят через пуш. */
    static void stopIfIdle(final Context c) {
        final VeltetraService s = instance;
        if (s == null || requestedMode != CallMode.IDLE || !Push.on(c)) return;
        s.main.post(() -> {
            // Re-checked on the main thread, because a call may start or push may turn off between
            // the post and the run.
            if (requestedMode == CallMode.IDLE && Push.on(s)) {
                s.stopForeground(STOP_FOREGROUND_REMOVE);
                s.stopSelf();
            }
        });
    }

    private void updateForeground() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return;
        /* Ignore posts that arrive after this service was destroyed or replaced. */
        if (instance != this) return;
        // On Android 14+ this base type is kept in every combination, including the plain non-call
        // state.
        int base = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                ? ServiceInfo.FOREGROUND_SERVICE_TYPE_REMOTE_MESSAGING : 0;
        CallMode mode = requestedMode;
        // The microphone type requires Android 11+ and a granted RECORD_AUDIO permission. Without
        // them a call keeps only the base type.
        boolean audio = mode != CallMode.IDLE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED;
        int type = audio ? base | ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE : base;
        // The camera type is added only when its startForeground succeeds. Otherwise the code
        // falls through to the type without the camera.
        if (mode == CallMode.VIDEO && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                checkSelfPermission(android.Manifest.permission.CAMERA)
                        == android.content.pm.PackageManager.PERMISSION_GRANTED
                && applyForegroundType(type | ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA)) {
            return;
        }
        // If neither the call type nor the plain type could be applied and the service has never
        // entered the foreground, fall back to the base type so startForeground still runs once.
        // The type != base check avoids retrying the same value.
        if (!applyForegroundType(type) && foregroundType < 0 && type != base) applyForegroundType(base);
    }

    private boolean applyForegroundType(int type) {
        // foregroundType starts at -1, so the first call always reaches startForeground. Later
        // calls with an unchanged type skip the repeated call.
        if (foregroundType == type) return true;
        try {
            startForeground(Notifier.ID_SERVICE, Notifier.service(this), type);
            foregroundType = type;
            return true;
        } catch (RuntimeException e) {
            android.util.Log.w(TAG, "тип службы не изменён", e);
            return false;
        }
    }

    static void kick() {
        synchronized (pauseLock) { pauseLock.notifyAll(); }
    }

    @Override public IBinder onBind(Intent i) { return null; }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
        /* Каналы уведомлений создаются до первого уведомления. */
        Notifier.channels(this);

        /* Android 10+: the foreground type follows the requested call state. */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) updateForeground();
        else startForeground(Notifier.ID_SERVICE, Notifier.service(this));
        /* Start the local server from the running service as well. */
        LocalServer.ensure(this);

        final Context ctx = this;
        Thread t = new Thread(() -> {
            long after = 0;
            boolean tight = false;      // после ответа сервера следующий опрос ждёт новых событий (wait=1)
            int fails = 0;              // неудачных опросов подряд: от них растёт пауза
            while (!stopped) {
                Net.Server sv = Prefs.server(ctx);
                String token = Prefs.token(ctx);

                /* Опрос не нужен, пока приложение на экране, нет сервера или токена либо включён пуш. */
                if (MainActivity.foreground || sv == null || token.isEmpty()
                        || Push.on(ctx)) {
                    pause(3000);
                    tight = false;
                    continue;
                }

                java.net.HttpURLConnection c = null;
                try {
                    c = Net.open(sv, "/api/peek?after=" + after + (tight ? "&wait=1&hold=170" : "&wait=0"));
                    /* The read timeout outlasts the server-side hold. */
                    c.setReadTimeout(200000);
                    c.setRequestProperty("Authorization", "Bearer " + token);
                    int st = c.getResponseCode();
                    if (st == 401) {
                        /* Токен отклонён: удаляем его; опрос не идёт, пока нет нового токена. */
                        Prefs.get(ctx).edit().remove("token").apply();
                        // Goes straight to the next iteration without a pause; the guard at the
                        // top then decides whether to wait.
                        continue;
                    }
                    if (st != 200) throw new Exception("HTTP " + st);

                    JSONObject body = new JSONObject(new String(Net.readAll(c.getInputStream(), 4 * 1024 * 1024), "UTF-8"));
                    fails = 0;
                    JSONArray msgs = body.optJSONArray("msgs");
                    String myId = Prefs.get(ctx).getString("user_id", "");
                    int unread = 0;
                    List<String> who = new ArrayList<>();
                    Map<String, String> names = new LinkedHashMap<>();
                    Map<String, Integer> byContact = new LinkedHashMap<>();
                    // The cursor before this batch; together with after it bounds the range handed
                    // to notifyUnread.
                    long before = after;
                    String calling = null;
                    if (msgs != null) for (int i = 0; i < msgs.length(); i++) {
                        JSONObject m = msgs.getJSONObject(i);
                        // The cursor advances over every message, including the user's own, so
                        // none of them is fetched again.
                        after = Math.max(after, m.optLong("seq"));
                        if (myId.equals(m.optString("from"))) {
                            /* Свои сообщения не уведомляют; прочитанное снимает уведомления. */
                            if (m.optJSONArray("read_ids") != null)
                                Notifier.withdraw(ctx, m.optJSONArray("read_ids"), "");
                            continue;
                        }
                        String whoName = m.optString("from_name", "");
                        if ("msg".equals(m.optString("hint"))) {
                            unread++;
                            /* Имена и число сообщений по собеседникам. */
                            String from = m.optString("from");
                            names.put(from, whoName);
                            Integer have = byContact.get(from);
                            byContact.put(from, have == null ? 1 : have + 1);
                            // Names are deduplicated by display name, not by sender id.
                            if (!who.contains(whoName)) who.add(whoName);
                        } else if ("call".equals(m.optString("hint")) && System.currentTimeMillis() - m.optLong("ts") < 60000) {
                            // Only a call younger than a minute rings.
                            calling = whoName;
                        }
                    }
                    // Set only after a successful response; a failed poll keeps the previous mode.
                    tight = true;
                    /* Whether the page could be woken decides the delay for ordinary messages. */
                    boolean wake = (unread > 0 || calling != null) && MainActivity.wakePage();
                    /* Notify only if notifications are enabled in the settings. */
                    if (Prefs.notify(ctx) && (unread > 0 || calling != null)) {
                        /* A call rings at once; messages wait 8 s if the page was woken, else 3.5 s. */
                        long delayMs = calling != null ? 0 : (wake ? 8000 : 3500);
                        scheduleNotify(before, after, token, unread, who, calling, delayMs);
                    }
                } catch (Exception e) {
                    // Ошибка сети или ответа: нарастающая пауза, не больше 30 секунд.
                    fails++;
                    // Delay grows by 5 s per failure and is capped at six steps: 1 failure gives 5
                    // s, 3 give 15 s, 6 or more give 30 s.
                    int sec = Math.min(fails, 6) * 5;
                    pause(sec * 1000L);
                } finally {
                    if (c != null) c.disconnect();
                }
            }
        }, "veltetra-peek");
        // A daemon thread does not keep the process alive on its own.
        t.setDaemon(true);
        worker = t;
        t.start();
    }

    /** Shows a background notification after delayMs unless the app came to the front or the page notified by
     * itself in the meantime. A wake lock covers the delay. */
    private void scheduleNotify(final long afterSeq, final long toSeq, final String token,
                                final int unread, final List<String> who, final String calling, long delayMs) {
        final long queuedAt = System.currentTimeMillis();
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        final PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "veltetra:notify");
        // The timeout covers the delay plus 6 s for the check thread. For example, 3500 ms becomes
        // 9.5 s. The lock is released even if the thread never runs.
        wl.acquire(6000L + delayMs);
        main.postDelayed(() -> new Thread(() -> {
            boolean directed = calling != null;
            try {
                /* Skip if the app is in front or the page notified after this was queued. */
                if (MainActivity.foreground || LocalServer.lastJsNotify >= queuedAt) return;
                if (directed) {
                    /* A call is shown directly. */
                    Notifier.background(VeltetraService.this, unread, who, calling);
                } else {
                    Push.notifyUnread(VeltetraService.this, afterSeq, toSeq, queuedAt, token);
                }
            } finally {
                // The timeout may already have released the lock, and releasing a lock that is no
                // longer held throws.
                if (wl.isHeld()) wl.release();
            }
        },"cordo-notification-check").start(), delayMs);
    }

    /** Ждёт ms миллисекунд или до kick(). */
    private static void pause(long ms) {
        synchronized (pauseLock) {
            try { pauseLock.wait(ms); } catch (InterruptedException ignored) { }
        }
    }

    private enum CallMode { IDLE, AUDIO, VIDEO }

    @Override public void onDestroy() {
        // Cleared only if no newer instance has replaced this one.
        if (instance == this) instance = null;
        // kick() wakes the worker from pause so it sees stopped without waiting out the delay.
        stopped = true; kick(); super.onDestroy();
    }

    @Override public int onStartCommand(Intent i, int flags, int id) {
        // Every start request re-applies the current call type.
        updateForeground();
        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }
}
