/*
 * Keeps per-kind ("msg", "call") sound and vibration choices plus a popup flag in preferences, and
 * turns them into Android notification channels. A channel's sound and vibration are fixed once it
 * is created, so channel ids carry counters: ch_ver for messages, and call_ch_ver for calls, which
 * falls back to ch_ver. Changing a setting bumps a counter, creates channels under the new ids and
 * deletes the older ones. apply and pick are the write paths, info the read path, and
 * ensureChannels recreates missing channels without bumping versions.
 */
package ru.veltetra.app;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;

/**
 * Настраиваемые звук и вибрация уведомлений. Мелодия и вибрация привязаны
 * к каналу, поэтому любое изменение собирает каналы заново.
 *
 * Сообщения и звонки живут раздельно: у каждого свои мелодия, вибрация и канал.
 */
final class Sounds {

    /**
     * Off/on alternation in milliseconds starting with a delay; e.g. VIB_NORMAL waits 0, buzzes
     * 250, pauses 150, buzzes 250.
     */
    static final long[] VIB_SHORT  = {0, 120};
    static final long[] VIB_NORMAL = {0, 250, 150, 250};
    static final long[] VIB_LONG   = {0, 600, 200, 600};
    static final long[] VIB_CALL   = {0, 800, 600, 800, 600};

    private Sounds() {
    }

    /**
     * Stored value is "" for the system default, "none" for silence, a key accepted by
     * RingtoneProvider.title, or a ringtone URI string; soundUri and title decode it in that
     * order.
     */
    static String sound(Context ctx, String kind) {
        return Prefs.get(ctx).getString("snd_" + kind, "");
    }

    static String vib(Context ctx, String kind) {
        // Default differs by kind: "long" for calls, "normal" for messages.
        return Prefs.get(ctx).getString("vib_" + kind, kind.equals("call") ? "long" : "normal");
    }

    static boolean popup(Context ctx) {
        // По умолчанию всплывает.
        return Prefs.get(ctx).getBoolean("popup", true);
    }

    static Uri soundUri(Context ctx, String kind) {
        String s = sound(ctx, kind);
        if ("none".equals(s)) return null; // без звука
        if (RingtoneProvider.title(s) != null) return RingtoneProvider.uri(ctx, s);
        if (s.isEmpty()) return RingtoneManager.getDefaultUri(
                kind.equals("call") ? RingtoneManager.TYPE_RINGTONE
                                    : RingtoneManager.TYPE_NOTIFICATION);
        return Uri.parse(s); // выбранная мелодия
    }

    /**
     * Unknown values fall to the default branch; for calls both "long" and "normal" give VIB_CALL,
     * so only "off" and "short" change call vibration.
     */
    static long[] pattern(Context ctx, String kind) {
        switch (vib(ctx, kind)) {
        case "off":   return null;
        case "short": return VIB_SHORT;
        case "long":  return kind.equals("call") ? VIB_CALL : VIB_LONG;
        default:      return kind.equals("call") ? VIB_CALL : VIB_NORMAL;
        }
    }

    /**
     * Display name follows the same decoding order as soundUri; a system URI is resolved through
     * RingtoneManager, with a generic label if that fails or throws.
     */
    static String title(Context ctx, String kind) {
        String s = sound(ctx, kind);
        if ("none".equals(s)) return "Без звука";
        String builtin = RingtoneProvider.title(s);
        if (builtin != null) return builtin;
        if (s.isEmpty()) return "По умолчанию";
        try {
            android.media.Ringtone r =
                    RingtoneManager.getRingtone(ctx, Uri.parse(s));
            if (r != null) return r.getTitle(ctx);
        } catch (Exception ignored) {
        }
        return "Мелодия"; // название не удалось получить
    }

    /**
     * callPreset is non-empty only when the call sound is a built-in key, so the page can mark the
     * selected preset.
     */
    static org.json.JSONObject info(Context ctx) throws Exception {
        return new org.json.JSONObject()
                .put("msgSound", title(ctx, "msg")).put("callSound", title(ctx, "call"))
                .put("msgVib", vib(ctx, "msg")).put("callVib", vib(ctx, "call"))
                .put("popup", popup(ctx))
                // Ключ встроенной мелодии звонка, иначе пусто.
                .put("callPreset",
                        RingtoneProvider.title(sound(ctx, "call")) != null
                                ? sound(ctx, "call") : "");
    }

    /**
     * Two exclusive request shapes: an object with callPreset is handled alone and its other
     * fields are ignored; otherwise fields are applied one by one. callPreset accepts "" (back to
     * system default) or a built-in key, and any other value is silently skipped.
     */
    static synchronized void apply(Context ctx, org.json.JSONObject j) {
        // Пресет звонка применяется отдельно: он сам пересоздаёт канал звонка.
        if (j.has("callPreset")) {
            String key = j.optString("callPreset");
            if (key.isEmpty() || RingtoneProvider.title(key) != null) {
                setCallSound(ctx, key);
            }
            return;
        }
        SharedPreferences.Editor e = Prefs.get(ctx).edit();
        if (j.has("msgVib")) e.putString("vib_msg", j.optString("msgVib"));
        if (j.has("callVib")) e.putString("vib_call", j.optString("callVib"));
        if (j.has("popup")) e.putBoolean("popup", j.optBoolean("popup"));
        // The regex "|none" matches only "" or "none", so this path can reset to default or mute
        // but never stores a URI; URIs arrive through pick. Vibration strings are stored unchecked
        // and unknown ones fall to the default in pattern.
        if (j.has("msgSound") && j.optString("msgSound").matches("|none")) e.putString("snd_msg", j.optString("msgSound"));
        if (j.has("callSound") && j.optString("callSound").matches("|none")) e.putString("snd_call", j.optString("callSound"));
        e.apply();
        // Rebuilds even when no field was present, bumping both versions.
        rebuildChannels(ctx);
    }

    // Имена каналов версионные: звук канала меняется только пересозданием
    // под новым именем.
    static String msgChannel(Context ctx) { return "msg_" + Prefs.get(ctx).getInt("ch_ver", 1); }
    /**
     * Until a call-only change stores call_ch_ver, both channels share ch_ver; e.g. ch_ver 3 gives
     * msg_3 and call_3.
     */
    static String callChannel(Context ctx) { return "call_" + callChannelVersion(Prefs.get(ctx)); }

    private static int callChannelVersion(SharedPreferences p) {
        return p.getInt("call_ch_ver", p.getInt("ch_ver", 1));
    }

    // Новая мелодия звонка: канал пересоздаётся под новой версией с прежней
    // важностью, старый канал удаляется.
    private static synchronized void setCallSound(Context ctx, String key) {
        // Re-selecting the current key leaves channels untouched.
        if (key.equals(sound(ctx, "call"))) return; // уже выбрано
        SharedPreferences p = Prefs.get(ctx);
        String old = callChannel(ctx);
        // Below Android O there are no channels, so only the preference changes and no version is
        // bumped.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            p.edit().putString("snd_call", key).apply();
            return;
        }
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        NotificationChannel o = nm.getNotificationChannel(old);
        // The current importance is carried over, so a level the user changed survives the swap;
        // HIGH is used if the old channel is gone.
        int imp = o == null ? NotificationManager.IMPORTANCE_HIGH : o.getImportance();
        // The new version is stored before createCallChannel, which derives the id from
        // preferences; e.g. with call_ch_ver 4, call_5 is created and then call_4 is deleted.
        p.edit().putString("snd_call", key)
         .putInt("call_ch_ver", callChannelVersion(p) + 1).commit();
        createCallChannel(ctx, nm, imp);
        if (o != null) nm.deleteNotificationChannel(old);
    }

    /**
     * Creates channels only if either current id is missing, leaving versions alone so existing
     * channels with user edits are kept.
     */
    static void ensureChannels(Context ctx) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        if (nm.getNotificationChannel(msgChannel(ctx)) == null
                || nm.getNotificationChannel(callChannel(ctx)) == null) {
            createChannels(ctx, nm);
        }
    }

    /**
     * Both counters advance before the API check, on every Android version; e.g. ch_ver 2 and
     * call_ch_ver 5 become msg_3 and call_6.
     */
    static void rebuildChannels(Context ctx) {
        SharedPreferences p = Prefs.get(ctx);
        p.edit().putInt("ch_ver", p.getInt("ch_ver", 1) + 1)
                .putInt("call_ch_ver", callChannelVersion(p) + 1).commit();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        createChannels(ctx, ctx.getSystemService(NotificationManager.class));
    }

    private static void createChannels(Context ctx, NotificationManager nm) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        String msg = msgChannel(ctx);
        String call = callChannel(ctx);
        // Deletes every msg_ or call_ channel that is not the current version, plus the
        // unversioned "messages" and "calls" ids, leaving only the current pair.
        for (NotificationChannel ch : nm.getNotificationChannels()) {
            String id = ch.getId();
            if ((id.startsWith("msg_") && !id.equals(msg)) // все старые сообщения
                    || (id.startsWith("call_") && !id.equals(call)) // все старые звонки
                    || id.equals("messages") || id.equals("calls")) {
                nm.deleteNotificationChannel(id);
            }
        }
        // The popup flag maps to importance: HIGH allows heads-up display, DEFAULT does not.
        int imp = popup(ctx) ? NotificationManager.IMPORTANCE_HIGH
                             : NotificationManager.IMPORTANCE_DEFAULT;
        NotificationChannel ch = new NotificationChannel(msg, "Сообщения", imp);
        ch.setDescription("Новые сообщения. Звук и вибрацию удобнее менять в настройках Cordo.");
        // A null sound from soundUri gives a silent channel; the usage marks the sound as instant
        // messaging.
        ch.setSound(soundUri(ctx, "msg"), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_COMMUNICATION_INSTANT)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        long[] pat = pattern(ctx, "msg");
        // Vibration is switched off when pattern returns null, and a pattern is set only when one
        // exists.
        ch.enableVibration(pat != null);
        if (pat != null) ch.setVibrationPattern(pat);
        ch.enableLights(true);
        ch.setLightColor(0xFF3A63E6);
        nm.createNotificationChannel(ch);
        // A full rebuild resets the call channel to high importance whatever the user chose.
        createCallChannel(ctx, nm, NotificationManager.IMPORTANCE_HIGH);
    }

    /**
     * The id is read from preferences at call time, so any version bump must be stored before this
     * runs.
     */
    private static void createCallChannel(Context ctx, NotificationManager nm, int imp) {
        NotificationChannel ch =
                new NotificationChannel(callChannel(ctx), "Звонки", imp);
        ch.setDescription("Входящие звонки");
        ch.setSound(soundUri(ctx, "call"), new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        long[] pat = pattern(ctx, "call");
        ch.enableVibration(pat != null);
        if (pat != null) ch.setVibrationPattern(pat);
        nm.createNotificationChannel(ch);
    }

    /** Стандартный выбор мелодии. Открывает диалог поверх страницы и ждёт
     *  выбора пользователя. */
    static org.json.JSONObject pick(Context ctx, String kind) throws Exception {
        // The system picker needs a live activity; without one the current info comes back with an
        // error field and nothing changes.
        MainActivity act = MainActivity.current();
        if (act == null) {
            return info(ctx).put("error", "окно закрыто");
        }
        java.util.concurrent.CountDownLatch done = new java.util.concurrent.CountDownLatch(1);
        // Single-element arrays let the callback lambda hand its results back to this waiting
        // thread.
        final Uri[] result = {null};
        final boolean[] picked = {false};
        Intent i = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE,
                        kind.equals("call") ? RingtoneManager.TYPE_RINGTONE
                                            : RingtoneManager.TYPE_NOTIFICATION)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE,
                        kind.equals("call") ? "Мелодия звонка" : "Звук сообщений")
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true)
                .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI,
                        // Встроенной мелодии нет в системном списке -
                        // тогда отмечаем стандартный звонок.
                        RingtoneProvider.title(sound(ctx, kind)) == null
                                ? soundUri(ctx, kind)
                                : RingtoneManager.getDefaultUri(
                                        RingtoneManager.TYPE_RINGTONE));
        // The picker runs on the UI thread while this thread blocks on the latch; calling pick
        // from the UI thread would hold off the callback until the timeout.
        act.runOnUiThread(() -> act.pickRingtone(i, (ok, uri) -> {
            picked[0] = ok; result[0] = uri; done.countDown();
        }));
        // On timeout picked stays false, so nothing is stored and current info is returned.
        done.await(5, java.util.concurrent.TimeUnit.MINUTES);
        if (picked[0]) {
            int type = kind.equals("call") ? RingtoneManager.TYPE_RINGTONE
                                           : RingtoneManager.TYPE_NOTIFICATION;
            Uri systemDefault = RingtoneManager.getDefaultUri(type);
            String key;
            // Picker result mapping: null (silent) becomes "none", either default URI becomes "",
            // and anything else is stored as its URI string.
            if (result[0] == null) key = "none";
            else if (result[0].equals(systemDefault)
                    || RingtoneManager.isDefault(result[0])) key = ""; // системный стандарт
            else key = result[0].toString();
            // Calls go through setCallSound to keep their importance and only replace the call
            // channel; messages bump and rebuild both channels.
            if (kind.equals("call")) setCallSound(ctx, key);
            else {
                Prefs.get(ctx).edit().putString("snd_" + kind, key).commit();
                rebuildChannels(ctx);
            }
        }
        return info(ctx);
    }

    /**
     * Callback from MainActivity.pickRingtone; pick stores uri only when ok is true.
     */
    interface Picked { void done(boolean ok, Uri uri); }
}
