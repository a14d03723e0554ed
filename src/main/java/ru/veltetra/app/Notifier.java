package ru.veltetra.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Icon;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

/**
 * Уведомления: канал для фоновой службы и каналы для сообщений и звонков. Нажатие на
 * уведомление сообщения открывает приложение в нужном чате.
 */
final class Notifier {
    static final String CH_SILENT = "messages_silent";           // новые сообщения без звука
    private static int nextId = 100;

    private Notifier() {}

    /** Id общего уведомления фонового опроса. */
    static final int    ID_BG = 60;
    /**
     * Id уведомлений, закрытых пользователем. LinkedHashSet, чтобы при обрезке
     * удалялись самые старые.
     */
    private static final java.util.LinkedHashSet<String> withdrawn = new java.util.LinkedHashSet<>();

    /** Канал фоновой службы. */
    static final String CH_SERVICE = "service";
    static final int ID_SERVICE  = 1;

    /** Создаёт каналы уведомлений (Android 8+). */
    static void channels(Context ctx) {
        // Channels exist only from Android 8. Before that, sound and priority are set per
        // notification in message.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);

        NotificationChannel silent = new NotificationChannel(
                CH_SILENT, "Сообщения без звука", NotificationManager.IMPORTANCE_HIGH);
        silent.setDescription("Новые сообщения, когда звук уведомлений выключен в настройках Cordo");
        // без звука и вибрации
        silent.setSound(null, null);
        silent.enableVibration(false);
        // Re-creating an existing channel only updates its name and description. Sound, vibration
        // and importance stay as first created.
        nm.createNotificationChannel(silent);

        Sounds.ensureChannels(ctx);   // каналы сообщений и звонков со звуком

        NotificationChannel service = new NotificationChannel(
                CH_SERVICE, "Работа в фоне", NotificationManager.IMPORTANCE_MIN);
        service.setDescription("Нужно, чтобы получать сообщения, когда приложение закрыто. "
                + "Это уведомление можно скрыть в настройках.");
        service.setShowBadge(false);
        nm.createNotificationChannel(service);
    }

    /** Билдер с фирменной иконкой и акцентным цветом. */
    static Notification.Builder builder(Context ctx, String channel) {
        // Before Android 8 the channel argument is ignored.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(ctx, channel)
                : new Notification.Builder(ctx);
        b.setSmallIcon(R.drawable.ic_stat).setColor(0xFF3A63E6);   // #3A63E6
        return b;
    }

    /** PendingIntent, открывающий приложение (в нужном чате, если задан id). */
    private static PendingIntent openApp(Context ctx, String chatId, int requestCode) {
        Intent open = new Intent(ctx, MainActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_NEW_TASK);
        if (chatId != null && !chatId.isEmpty()) open.putExtra("chat", chatId);
        return PendingIntent.getActivity(ctx, requestCode, open,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Открывает настройки канала фоновой службы (до Android 8 — страницу приложения).
     * Без Activity-контекста — через NEW_TASK.
     */
    static void openServiceChannelSettings(Context ctx) {
        Intent i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName())
                        .putExtra(Settings.EXTRA_CHANNEL_ID, CH_SERVICE)
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + ctx.getPackageName()));
        // Needed when ctx is not an Activity. startActivity throws if nothing handles the action,
        // and that is only logged.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx.startActivity(i); } catch (Exception e) { Log.w("Cordo", "channel settings", e); }
    }

    /**
     * Открывает настройки уведомлений приложения (до Android 8 — страницу приложения).
     */
    static void openAppSettings(Context ctx) {
        Intent i = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName())
                : new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + ctx.getPackageName()));
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try { ctx.startActivity(i); } catch (Exception e) { Log.w("Cordo", "app notif settings", e); }
    }

    /** Уведомление фоновой службы. */
    static Notification service(Context ctx) {
        Notification.Builder b = builder(ctx, CH_SERVICE)
                .setContentTitle("Cordo")
                .setContentText("Работает в фоне — уведомление можно скрыть в настройках Cordo")
                .setOngoing(true)
                .setShowWhen(false)
                .setContentIntent(openApp(ctx, null, ID_SERVICE));
        // Before Android 8 the channel's IMPORTANCE_MIN does not apply, so the priority is set
        // here.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_MIN);
        return b.build();
    }

    /** Уведомление о сообщении (heads — о звонке) со звуком. */
    static void message(Context ctx, String title, String text, String chatId, boolean heads) {
        message(ctx, title, text, chatId, heads, false);
    }

    /**
     * Уведомление о сообщении или звонке (heads). Уведомление сообщения группируется
     * по своему id; нажатие открывает приложение в этом чате.
     */
    static void message(Context ctx, String title, String text, String chatId,
                        boolean heads, boolean silent) {
        message(ctx, title, text, chatId, heads, silent, 0, null);
    }

    /** Стабильный id уведомления чата. */
    static int chatId(String chatId) { return (chatId.hashCode() & 0xFFFF) + 1000; }

    /**
     * notificationId — id уведомления (0 — по chatId, а без него — очередной свободный).
     * openChatId — чат, открываемый по нажатию; null — открывается chatId и можно ответить
     * прямо из уведомления.
     */
    static void message(Context ctx, String title, String text, String chatId,
                        boolean heads, boolean silent, int notificationId, String openChatId) {
        message(ctx, title, text, chatId, heads, silent, notificationId, openChatId,
                new java.util.ArrayList<>());
    }

    static synchronized void message(Context ctx, String title, String text, String chatId,
                        boolean heads, boolean silent, int notificationId, String openChatId,
                        java.util.ArrayList<String> notices) {
        // Всё, что под этим уведомлением, пользователь уже закрыл — не показываем снова.
        if (!notices.isEmpty() && withdrawn.containsAll(notices)) return;

        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // Calls always use id 50, so a new call replaces the previous one. Otherwise an explicit
        // id wins, then the chat id, then a counter starting at 100.
        int id = heads ? 50
                : notificationId != 0 ? notificationId
                : (chatId != null && !chatId.isEmpty()) ? chatId(chatId)
                : nextId++;
        // Only the shorter overloads pass null. backgroundRows and background pass a non-null
        // value, so their notifications get no reply action.
        boolean inApp = openChatId == null;   // только тогда можно ответить из уведомления
        Sounds.ensureChannels(ctx);
        String chan = silent ? CH_SILENT
                : heads ? Sounds.callChannel(ctx) : Sounds.msgChannel(ctx);

        Notification.Builder b = builder(ctx, chan)
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setAutoCancel(true)
                .setContentIntent(openApp(ctx, openChatId != null ? openChatId : chatId, id))
                .setCategory(heads ? Notification.CATEGORY_CALL : Notification.CATEGORY_MESSAGE);

        // Id уведомлений сервера под этим уведомлением — для снятия в withdraw.
        if (!notices.isEmpty()) b.getExtras().putStringArrayList("cordo.notices", notices);

        if (!heads) {   // звонок не группируем
            b.setGroup("cordo-" + id).setGroupSummary(true);
        }

        // «Ответить» прямо из уведомления, если интерфейс не заблокирован.
        if (inApp && !heads && chatId != null && !chatId.isEmpty()
                && !Prefs.get(ctx).getBoolean("locked_ui", false)) {
            RemoteInput ri = new RemoteInput.Builder("reply")
                    .setLabel("Ответ").build();
            // On Android 12+ the reply PendingIntent must be mutable so the system can fill in the
            // RemoteInput text. Before 12, 0 leaves the default.
            PendingIntent reply = PendingIntent.getBroadcast(ctx, id,
                    new Intent(ctx, ReplyReceiver.class)
                            .putExtra("chat", chatId).putExtra("id", id),
                    PendingIntent.FLAG_UPDATE_CURRENT
                            | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                                    ? PendingIntent.FLAG_MUTABLE : 0));
            b.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(ctx, R.drawable.ic_stat), "Ответить", reply)
                    .addRemoteInput(ri).setAllowGeneratedReplies(true).build());
        }

        // До Android 8 приоритет, звук, вибрация и свет задаются в самом уведомлении.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Parsed as (popup || heads) ? HIGH : DEFAULT, so calls are always HIGH.
            b.setPriority(Sounds.popup(ctx) || heads ? Notification.PRIORITY_HIGH
                    : Notification.PRIORITY_DEFAULT);
            if (!silent) {
                String kind = heads ? "call" : "msg";
                b.setSound(Sounds.soundUri(ctx, kind));
                long[] pat = Sounds.pattern(ctx, kind);
                if (pat != null) b.setVibrate(pat);
                b.setLights(0xFF3A63E6, 800, 2000);
            }
        }

        if (heads) {
            // Звонок: полноэкранный интент и кнопки «Отклонить»/«Ответить».
            Intent incall = new Intent(ctx, MainActivity.class)
                    .putExtra("incall", true).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            int piFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            // Fixed request codes 51–53 are enough because only one call notification (id 50)
            // exists at a time.
            PendingIntent full = PendingIntent.getActivity(ctx, 51, incall, piFlags);
            b.setFullScreenIntent(full, true)
                    .setContentIntent(full)
                    .setOngoing(true);
            // A copy of incall with "answer" added. Reusing incall itself would put the flag into
            // the full-screen intent too.
            PendingIntent answer = PendingIntent.getActivity(ctx, 52,
                    new Intent(incall).putExtra("answer", true), piFlags);
            PendingIntent hangup = PendingIntent.getBroadcast(ctx, 53,
                    new Intent(ctx, CallReceiver.class), piFlags);
            b.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(ctx, R.drawable.ic_stat), "Отклонить", hangup).build());
            b.addAction(new Notification.Action.Builder(
                    Icon.createWithResource(ctx, R.drawable.ic_stat), "Ответить", answer).build());
            // The notification is removed after 50 s if nobody answers.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTimeoutAfter(50_000);
            b.setVisibility(Notification.VISIBILITY_PUBLIC);

            // Android 12+: карточка звонка в стиле CallStyle.
            Notification built = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                try {
                    android.app.Person caller = new android.app.Person.Builder()
                            .setName(title).setImportant(true).build();
                    // A separate builder without b's actions, because CallStyle adds its own
                    // decline and answer buttons. If build() throws, b is used instead.
                    built = builder(ctx, silent ? CH_SILENT : Sounds.callChannel(ctx))
                            .setContentText(text)
                            .setCategory(Notification.CATEGORY_CALL)
                            .setOngoing(true)
                            .setFullScreenIntent(full, true)
                            .setContentIntent(full)
                            .setTimeoutAfter(50_000)
                            .setVisibility(Notification.VISIBILITY_PUBLIC)
                            .setStyle(Notification.CallStyle.forIncomingCall(
                                    caller, hangup, answer))
                            .build();
                } catch (Exception ignored) { /* без CallStyle — соберём обычное ниже */ }
            }
            if (built == null) built = b.build();
            // Set on whichever notification was built, so the sound repeats in both the CallStyle
            // and plain variants.
            if (!silent) built.flags |= Notification.FLAG_INSISTENT;   // звук повторяется, пока уведомление не снято
            try { nm.notify(id, built); }
            catch (Exception e) {
                // не вышло — пробуем обычное уведомление из основного билдера
                Log.w("Cordo", "уведомление о звонке", e);
                // The fallback notify also fails silently. The screen is still woken below.
                try { nm.notify(id, b.build()); } catch (Exception ignored) { }
            }
            wakeScreen(ctx);
            return;
        }
        // Only SecurityException is swallowed here. Other exceptions reach the caller.
        try { nm.notify(id, b.build()); }
        catch (SecurityException ignored) { }
    }

    /** Включает экран на 15 секунд, если он выключен. */
    static void wakeScreen(Context ctx) {
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm.isInteractive()) return;   // экран уже включён
            // The timed acquire releases itself after 15 s, so no release call is needed.
            pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                    "cordo:call")
                    .acquire(15_000);
        } catch (Exception e) { Log.w("Cordo", "экран", e); }
    }

    /**
     * Итог фонового опроса:
     *  • messages — число новых сообщений;
     *  • senders  — отправители (показываются, если включено «Отправитель»);
     *  • callerId — звонящий; не null — входящий звонок.
     */
    static void background(Context ctx, int messages, java.util.List<String> senders, String callerId) {
        if (Prefs.dnd(ctx)) {
            return;
        }
        boolean silent = !Prefs.np(ctx, "sound");

        if (callerId != null) {
            if (Prefs.np(ctx, "calls")) {
                message(ctx, "Входящий звонок", (Prefs.np(ctx, "sender") && !callerId.isEmpty()
                        ? callerId + " звонит вам" : "Вам звонят") + ". Нажмите, чтобы ответить.",
                        null, true, silent);
            }
        } else if (messages > 0) {
            // The counter accumulates across polls until clearMessages. For example, polls with 2
            // and then 3 messages show "Новых сообщений: 5".
            int summary = bump(ctx, "all", messages);
            String who = Prefs.np(ctx, "sender") && senders != null && !senders.isEmpty()
                    ? " от " + TextUtils.join(", ", senders) : "";
            String text = (summary == 1 ? "Новое сообщение" : "Новых сообщений: " + summary) + who;
            // openChatId "" is non-null, so there is no reply action. openApp ignores the empty
            // id, so a tap opens the app without a chat.
            message(ctx, "Cordo", text, null, false, silent, ID_BG, "");
        }
    }

    /**
     * Снимает уведомления с id из ids и запоминает их как закрытые. Уведомления, где
     * остались другие id, перестраиваются с новым счётчиком. chatId — для уведомлений
     * без списка id.
     */
    static synchronized void withdraw(Context ctx, org.json.JSONArray ids, String chatId) {
        java.util.Set<String> dead = new java.util.HashSet<>();
        // optString turns missing or non-string entries into strings. A null array only trims the
        // cap and scans the bar.
        for (int i = 0; ids != null && i < ids.length(); i++) dead.add(ids.optString(i));
        withdrawn.addAll(dead);
        while (withdrawn.size() > 4096) withdrawn.remove(withdrawn.iterator().next());

        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            // Call and service notifications are never touched here.
            if (!Notification.CATEGORY_MESSAGE.equals(n.category)) continue;
            java.util.ArrayList<String> left = n.extras.getStringArrayList("cordo.notices");
            if (left == null) {
                // уведомление без списка id опознаём по id чата
                if (!chatId.isEmpty() && sbn.getId() == chatId(chatId))
                    nm.cancel(sbn.getId());
                continue;
            }
            java.util.ArrayList<String> keep = new java.util.ArrayList<>(left);
            // removeAll returns false when nothing matched, so unaffected notifications are not
            // reposted.
            if (!keep.removeAll(dead)) continue;
            if (keep.isEmpty()) { nm.cancel(sbn.getId()); continue; }
            // часть осталась: перестраиваем текст и список id
            String text = countText(keep.size());
            Notification.Builder nb = Notification.Builder.recoverBuilder(ctx, n).setOnlyAlertOnce(true)
                    .setContentText(text).setStyle(new Notification.BigTextStyle().bigText(text));
            nb.getExtras().putStringArrayList("cordo.notices", keep);
            nm.notify(sbn.getId(), nb.build());
        }
    }

    /** Текст счётчика сообщений. */
    private static String countText(int n) {
        return n == 1 ? "Новое сообщение" : "Новых сообщений: " + n;
    }

    /**
     * Строки фонового опроса: одно уведомление на отправителя (или одно общее, если
     * отправитель не показывается). К уже показанному уведомлению с тем же id
     * добавляются его прежние id.
     */
    static synchronized void backgroundRows(Context ctx, org.json.JSONArray rows, long top, String self) {
        if (Prefs.dnd(ctx)) return;
        boolean bySender = Prefs.np(ctx, "sender");

        // id уведомлений и имя по группам: по отправителю или одна общая группа ""
        java.util.Map<String, java.util.LinkedHashSet<String>> ids = new java.util.LinkedHashMap<>();
        java.util.Map<String, String> who = new java.util.HashMap<>();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            org.json.JSONObject r = rows.optJSONObject(i);
            // Rows past top are left for a later poll.
            if (r == null || r.optLong("seq") > top) continue;
            if (self.equals(r.optString("from"))) continue;    // свои сообщения не показываем
            if (!"msg".equals(r.optString("hint"))) continue;
            String g = bySender ? r.optString("from") : "";
            // без notice_id — id по порядковому номеру
            String nid = r.optString("notice_id");
            // Gives rows without a notice id a stable key, so withdraw and the withdrawn check can
            // still match them.
            if (nid.isEmpty()) nid = "seq:" + r.optLong("seq");
            if (withdrawn.contains(nid)) continue;          // пользователь это уже закрыл
            ids.computeIfAbsent(g, k -> new java.util.LinkedHashSet<>()).add(nid);
            // The last row's name wins for the group.
            who.put(g, bySender ? r.optString("from_name") : "Cordo");
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        for (String g : ids.keySet()) {
            // "u:" + sender gives each sender a stable id through chatId(). Without senders,
            // everything goes into ID_BG.
            String chat = bySender ? "u:" + g : "";
            int id = bySender ? chatId(chat) : ID_BG;
            java.util.Set<String> noticeIds = ids.get(g);
            // notify заменяет уведомление целиком — сохраняем id, показанные раньше
            for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
                if (sbn.getId() != id) continue;
                java.util.ArrayList<String> old = sbn.getNotification().extras.getStringArrayList("cordo.notices");
                // The set removes duplicates, so a row seen again does not raise the count. For
                // example, old [n1, n2] plus new n2, n3 counts 3.
                if (old != null) noticeIds.addAll(old);
            }
            String title = who.get(g);
            message(ctx, (title == null || title.isEmpty()) ? "Cordo" : title,
                    countText(noticeIds.size()), chat, false,
                    !Prefs.np(ctx, "sound"), id,
                    bySender ? "from:" + g : "",
                    new java.util.ArrayList<>(noticeIds));
        }
    }

    /** Прибавляет by к счётчику group и возвращает новое значение. */
    private static int bump(Context ctx, String group, int by) {
        android.content.SharedPreferences bg = ctx.getSharedPreferences("bgcount", Context.MODE_PRIVATE);
        int n = bg.getInt(group, 0) + by;
        // apply() writes asynchronously. The returned value is already the new total.
        bg.edit().putInt(group, n).apply();
        return n;
    }

    /**
     * Короткое подтверждение ответа на месте уведомления с тем же id. Без звука,
     * исчезает само через 4 секунды (Android 8+).
     */
    static void replied(Context ctx, int id, String text) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        try {
            Notification.Builder b = builder(ctx, CH_SILENT)
                    .setContentTitle("Cordo").setContentText(text)
                    .setAutoCancel(true).setOnlyAlertOnce(true);
            // Before Android 8 there is no timeout, so the confirmation stays until tapped or
            // replaced.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) b.setTimeoutAfter(4000);
            // The same id replaces the message notification in place. CH_SILENT keeps it quiet.
            nm.notify(id, b.build());
        } catch (SecurityException ignored) { }
    }

    /** Снимает все уведомления, кроме фоновой службы ({@link #ID_SERVICE}), и обнуляет счётчики. */
    static void clearMessages(Context ctx) {
        // Resets the counter from bump, so the next poll starts again at "Новое сообщение".
        ctx.getSharedPreferences("bgcount", Context.MODE_PRIVATE).edit().clear().apply();
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        for (android.service.notification.StatusBarNotification sbn : nm.getActiveNotifications()) {
            // This also cancels calls and ID_BG. Only the service notification stays.
            if (sbn.getId() != ID_SERVICE) nm.cancel(sbn.getId());
        }
    }
}
