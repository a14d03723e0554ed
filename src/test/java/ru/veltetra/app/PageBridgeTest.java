package ru.veltetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.graphics.Color;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stub.ApiServer;

/** The page's bridge: notifications, withdrawal, settings, theme, previews, sounds, intents, lifecycle. */
public class PageBridgeTest extends PhoneTest {

    private long count(String script) {
        return Phone.scripts.stream().filter(script::equals).count();
    }

    private String notify(String title, String chat) throws Exception {
        return local("/local/notify", new JSONObject().put("title", title).put("body", "текст")
                .put("chat", chat).put("notice", "n-" + chat).toString()).body();
    }

    @Test
    public void pageNotificationsShowOnlyInTheBackground() throws Exception {
        int bob = Notifier.chatId("u:bob");
        notify("Боб", "u:bob");
        assertNull(phone.notification(bob));
        phone.command("bg");
        notify("Боб", "u:bob");
        Notification n = phone.notification(bob);
        assertEquals("Боб", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("текст", text(n));
        assertEquals("Ответить", Phone.actions(n).get(0).title);
        assertEquals("u:bob", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("chat"));

        local("/local/notify", "{\"title\":\"Видеозвонок\",\"body\":\"Боб\"}");
        assertEquals(2, Phone.actions(phone.notification(50)).size());

        int carol = Notifier.chatId("u:carol");
        local("/local/notify", "{\"title\":\"Кэрол\",\"chat\":\"u:carol\",\"skip\":true}");
        assertNull(phone.notification(carol));
        local("/local/settings", "{\"notify\":false}");
        notify("Кэрол", "u:carol");
        assertNull(phone.notification(carol));

        local("/local/notifytest", "{}");
        boolean sample = false;
        for (android.service.notification.StatusBarNotification s
                : phone.app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            sample |= text(s.getNotification()).equals("Так будут выглядеть уведомления о сообщениях");
        }
        assertTrue(sample);
    }

    @Test
    public void readNoticesWithdrawAndTheFrontClears() throws Exception {
        signIn();
        phone.command("bg");
        JSONObject one = api("bob", "/api/send", "{\"to\":\"alice\",\"text\":\"1\"}");
        api("bob", "/api/send", "{\"to\":\"alice\",\"text\":\"2\"}");
        int bob = Notifier.chatId("u:bob");
        phone.until(() -> phone.notification(bob) != null && text(phone.notification(bob)).endsWith("2"), 20000);
        local("/local/notification-read", "{\"ids\":[\"" + one.getString("notice_id") + "\"]}");
        assertEquals("Новое сообщение", text(phone.notification(bob)));

        local("/local/notify", "{\"title\":\"Кэрол\",\"body\":\"?\",\"chat\":\"u:carol\"}");
        int carol = Notifier.chatId("u:carol");
        assertNotNull(phone.notification(carol));
        local("/local/notification-read", "{\"chat\":\"u:carol\",\"all\":false}");
        assertNotNull(phone.notification(carol));
        local("/local/notification-read", "{\"chat\":\"u:carol\"}");
        assertNull(phone.notification(carol));

        phone.command("fg");
        assertNull(phone.notification(bob));
        assertNotNull(phone.notification(Notifier.ID_SERVICE));
    }

    @Test
    public void settingsAreKeptAndShown() throws Exception {
        local("/local/settings", "{\"notify\":false}");
        local("/local/deviceprefs", "{\"cordo-theme\":\"dark\",\"cordo-speed\":2,\"unknown\":\"x\"}");
        long dnd = System.currentTimeMillis() + 60_000;
        local("/local/notifyprefs", "{\"sound\":false,\"dnd\":" + dnd + "}");
        JSONObject info = local("/local/info", null).json();
        assertFalse(info.getBoolean("notify"));
        assertEquals("dark", info.getJSONObject("devicePrefs").getString("cordo-theme"));
        assertFalse(info.getJSONObject("devicePrefs").has("cordo-speed"));
        assertFalse(info.getJSONObject("devicePrefs").has("unknown"));
        assertFalse(info.getJSONObject("notifyPrefs").getBoolean("sound"));
        assertTrue(info.getJSONObject("notifyPrefs").getBoolean("calls"));
        assertEquals(dnd, info.getJSONObject("notifyPrefs").getLong("dnd"));

        local("/local/settings", "{\"notify\":true}");
        phone.command("bg");
        Notifier.background(phone.app, 0, Collections.emptyList(), "Боб");
        assertNull(phone.notification(50));
        local("/local/notifyprefs", "{\"dnd\":" + (System.currentTimeMillis() - 1) + "}");
        Notifier.background(phone.app, 0, Collections.emptyList(), "Боб");
        assertNotNull(phone.notification(50));

        local("/local/lockstate", "{\"enabled\":true}");
        local("/local/notify", "{\"title\":\"Боб\",\"chat\":\"u:bob\"}");
        assertTrue(Phone.actions(phone.notification(Notifier.chatId("u:bob"))).isEmpty());
    }

    @Test
    public void themeIsStoredAndFollowedOrTakenFromTheSystem() throws Exception {
        assertEquals(Color.WHITE, phone.main.get().getWindow().getStatusBarColor());
        local("/local/theme", "{\"mode\":\"dark\"}");
        assertEquals(Color.rgb(23, 26, 33), phone.main.get().getWindow().getStatusBarColor());
        assertEquals(Color.rgb(15, 17, 22), shadowOf(phone.web()).getBackgroundColor());
        phone.quit();
        phone = new Phone().boot();
        assertEquals(Color.rgb(23, 26, 33), phone.main.get().getWindow().getStatusBarColor());
        local("/local/theme", "{\"mode\":\"light\"}");
        assertEquals(Color.WHITE, phone.main.get().getWindow().getStatusBarColor());

        phone.quit();
        phone.app.getSharedPreferences("cordo_theme", 0).edit().clear().commit();
        RuntimeEnvironment.setQualifiers("+night");
        phone = new Phone().boot();
        assertEquals(Color.rgb(23, 26, 33), phone.main.get().getWindow().getStatusBarColor());
    }

    @Test
    public void previewReadsMetaTagsWithFallbacks() throws Exception {
        android.graphics.Bitmap picture = android.graphics.Bitmap.createBitmap(400, 200, android.graphics.Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        picture.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, png);
        HttpServer site = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(ApiServer.tls(ApiServer.keys(KEYS))));
        HttpHandler pages = x -> {
            String path = x.getRequestURI().getPath();
            if (path.equals("/moved")) {
                x.getResponseHeaders().set("Location", "https://127.0.0.1:" + secure.getAddress().getPort() + "/full");
                x.sendResponseHeaders(301, -1);
                x.close();
                return;
            }
            String html = path.equals("/full") ? "<html><head><meta property=\"og:title\" content=\"Статья &amp; ко\">"
                            + "<meta name=\"description\" content=\"Описание\"><meta property=\"og:site_name\" content=\"Сайт\">"
                            + "<meta property=\"og:image\" content=\"/pic.png\"><title>Другое</title></head></html>"
                    : path.equals("/1251") ? "<title>Новости дня</title>"
                    : path.equals("/1251meta") ? "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=windows-1251\">"
                            + "<title>Новости дня</title>"
                    : "<html><head><title>Только заголовок</title></head></html>";
            byte[] b = path.equals("/pic.png") ? png.toByteArray()
                    : html.getBytes(path.startsWith("/1251") ? Charset.forName("windows-1251") : StandardCharsets.UTF_8);
            x.getResponseHeaders().set("Content-Type", path.endsWith(".png") ? "image/png"
                    : path.equals("/1251") ? "text/html; charset=windows-1251"
                    : path.equals("/1251meta") ? "text/html" : "text/html; charset=utf-8");
            x.sendResponseHeaders(path.equals("/favicon.ico") ? 404 : 200, b.length);
            x.getResponseBody().write(b);
            x.close();
        };
        site.createContext("/", pages);
        secure.createContext("/", pages);
        site.start();
        secure.start();
        try {
            String base = "http://127.0.0.1:" + site.getAddress().getPort();
            JSONObject full = local("/local/preview", "{\"url\":\"" + base + "/full\"}").json();
            assertEquals("Статья & ко", full.getString("title"));
            assertEquals("Описание", full.getString("desc"));
            assertEquals("Сайт", full.getString("site"));
            assertTrue(full.getString("img").startsWith("data:image/jpeg;base64,"));
            JSONObject bare = local("/local/preview", "{\"url\":\"" + base + "/bare\"}").json();
            assertEquals("Только заголовок", bare.getString("title"));
            assertEquals("", bare.getString("desc"));
            assertFalse(bare.has("img"));
            assertEquals("{}", local("/local/preview", "{\"url\":\"ftp://127.0.0.1/x\"}").body());
            JSONObject moved = local("/local/preview", "{\"url\":\"" + base + "/moved\"}").json();
            assertEquals("Статья & ко", moved.getString("title"));
            assertTrue(moved.getString("img").startsWith("data:image/jpeg;base64,"));
            assertEquals("Новости дня", local("/local/preview", "{\"url\":\"" + base + "/1251\"}").json().getString("title"));
            assertEquals("Новости дня", local("/local/preview", "{\"url\":\"" + base + "/1251meta\"}").json().getString("title"));
        } finally {
            site.stop(0);
            secure.stop(0);
        }
    }

    @Test
    public void soundsRebuildChannelsAndPickRingtones() throws Exception {
        NotificationManager nm = phone.app.getSystemService(NotificationManager.class);
        JSONObject info = local("/local/notifysound", null).json();
        assertEquals("По умолчанию", info.getString("msgSound"));
        assertEquals("long", info.getString("callVib"));

        local("/local/notifysound", "{\"msgVib\":\"short\",\"popup\":false}");
        NotificationChannel msg = nm.getNotificationChannel(Sounds.msgChannel(phone.app));
        assertEquals("msg_2", msg.getId());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, msg.getImportance());
        assertEquals(Sounds.VIB_SHORT[1], msg.getVibrationPattern()[1]);
        assertNull(nm.getNotificationChannel("msg_1"));

        String oldCall = Sounds.callChannel(phone.app);
        info = local("/local/notifysound", "{\"callPreset\":\"whatsapp\"}").json();
        assertEquals("WhatsApp", info.getString("callSound"));
        assertEquals("whatsapp", info.getString("callPreset"));
        assertNull(nm.getNotificationChannel(oldCall));
        assertEquals("content://ru.veltetra.app.ringtones/whatsapp",
                nm.getNotificationChannel(Sounds.callChannel(phone.app)).getSound().toString());

        FutureTask<Reply> pick = later("/local/notifysound/pick", "{\"kind\":\"msg\"}");
        phone.until(() -> !phone.activities.isEmpty() && RingtoneManager.ACTION_RINGTONE_PICKER.equals(
                phone.activities.get(phone.activities.size() - 1).getAction()), 5000);
        phone.command("pick none");
        phone.until(pick::isDone, 5000);
        assertEquals("Без звука", pick.get().json().getString("msgSound"));

        pick = later("/local/notifysound/pick", "{\"kind\":\"msg\"}");
        phone.run(300);
        phone.command("pick cancel");
        phone.until(pick::isDone, 5000);
        assertEquals("Без звука", pick.get().json().getString("msgSound"));

        pick = later("/local/notifysound/pick", "{\"kind\":\"msg\"}");
        phone.run(300);
        phone.command("pick content://media/internal/audio/media/7");
        phone.until(pick::isDone, 5000);
        assertEquals("content://media/internal/audio/media/7", Sounds.sound(phone.app, "msg"));
        assertEquals("Колокольчик", pick.get().json().getString("msgSound"));
    }

    @Test
    public void notificationIntentsOpenTheChatOrTheCall() throws Exception {
        phone.command("bg");
        notify("Боб", "u:bob");
        phone.command("tap " + Notifier.chatId("u:bob"));
        phone.run(1000);
        assertEquals(1, count("window.veltetraOpenChat && window.veltetraOpenChat(\"u:bob\")"));

        phone.command("bg");
        local("/local/notify", "{\"title\":\"Входящий звонок\",\"body\":\"Боб\"}");
        phone.command("press 50 2");
        assertTrue(shadowOf(phone.main.get()).getShowWhenLocked());
        assertNull(phone.notification(50));
        phone.run(1000);
        assertEquals(1, count("window.cordoAnswerCall && cordoAnswerCall()"));
    }

    @Test
    public void lifecycleAndBackReachThePage() throws Exception {
        Phone.scripts.clear();
        phone.command("bg");
        assertTrue(Phone.scripts.contains("window.cordoBackground && cordoBackground(true)"));
        assertTrue(Phone.scripts.contains("window.cordoCallVisibility && window.cordoCallVisibility(false)"));
        phone.command("fg");
        assertTrue(Phone.scripts.contains("window.cordoBackground && cordoBackground(false)"));
        assertTrue(Phone.scripts.contains("window.cordoCallVisibility && window.cordoCallVisibility(true)"));

        Phone.scripts.clear();
        phone.command("back handled");
        assertTrue(Phone.scripts.contains("window.veltetraBack ? String(window.veltetraBack()) : 'false'"));
        assertFalse(Phone.scripts.contains("window.cordoBackground && cordoBackground(true)"));
        assertFalse(phone.main.get().isInPictureInPictureMode());
        phone.command("back");
        assertTrue(Phone.scripts.contains("window.cordoBackground && cordoBackground(true)"));
        phone.command("fg");

        local("/local/audio", "{\"mode\":\"call\"}");
        phone.command("back");
        assertTrue(phone.main.get().isInPictureInPictureMode());
    }
}
