/*
 * Checks how the app talks to its server through the local bridge: setting the server address,
 * forwarding /api calls, keeping a session, polling in the background and switching to push. Each
 * test goes through PhoneTest. local() and http() act as the page, api() acts as another user
 * calling ApiServer directly, and phone.command, until and run move the device forward. server()
 * builds its ApiServer on first use from the push field, so a test that wants push must set push
 * before that first call.
 */
package ru.veltetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;

import org.json.JSONObject;
import org.junit.Test;

import stub.ApiServer;

/** The jobs that talk to the app's server: connect, proxy, session, background polling, FCM. */
public class ServerTest extends PhoneTest {

    /**
     * Returns the raw body so that tests can compare error JSON exactly or search it for fragments
     * such as "ok":true.
     */
    private String config(String server) throws Exception {
        return local("/local/config", new JSONObject().put("server", server).toString()).body();
    }

    @Test
    public void connectChecksThePinAndDropsTheSessionOnAnotherServer() throws Exception {
        String address = server().address;
        assertTrue(config(address).contains("\"app\":\"veltetra\""));
        assertEquals(address, local("/local/info", null).json().getString("server"));
        assertTrue(config("veltetra://" + address.replace("#", "/#")).contains("\"ok\":true"));
        assertEquals(address, Prefs.serverString(phone.app));

        String pin = address.substring(address.indexOf('#') + 1);
        // Reversing the pin keeps it the same length and alphabet, so it passes the format check
        // and fails against the certificate. Appending '!' instead fails the format check.
        String wrong = address.replace(pin, new StringBuilder(pin).reverse());
        assertEquals("{\"error\":\"отпечаток сертификата не совпадает — проверьте адрес\"}", config(wrong));
        assertEquals("{\"error\":\"неверный отпечаток сервера после знака #\"}", config(address + "!"));
        assertEquals("{\"error\":\"укажите адрес сервера\"}", config(" "));
        // None of the three refused configs replaced the stored address.
        assertEquals(address, Prefs.serverString(phone.app));

        signIn();
        // Sending the same address again keeps the session. The different server below clears both
        // the token and the user id.
        config(address);
        assertEquals(token("alice"), Prefs.token(phone.app));
        // Port 0 gives this second server its own free port, so its address differs from the first
        // one. The finally block stops it even when an assertion fails.
        ApiServer other = new ApiServer(0, "carol", null, false, KEYS);
        try {
            assertTrue(config(other.address).contains("\"ok\":true"));
            assertEquals("", Prefs.token(phone.app));
            assertEquals("", Prefs.get(phone.app).getString("user_id", ""));
        } finally {
            other.stop();
        }
    }

    @Test
    public void proxyPassesRequestsAndReportsOffline() throws Exception {
        assertEquals(400, local("/api/info", null).code);
        signIn();
        // The page's own Authorization header is forwarded. Bob then sees the message through his
        // own direct call.
        Reply sent = http("POST", "/api/send", "{\"to\":\"bob\",\"text\":\"привет\"}".getBytes("UTF-8"),
                "X-Veltetra: 1", "Authorization: Bearer " + token("alice"), "Content-Type: application/json");
        assertEquals(200, sent.code);
        assertEquals("привет", sent.json().getString("text"));
        JSONObject row = api("bob", "/api/peek?after=0&wait=0", null).getJSONArray("msgs").getJSONObject(0);
        assertEquals("alice", row.getString("from"));
        assertEquals("привет", row.getString("text"));
        // A rejected token gets the server's 401 and JSON error back through the bridge unchanged.
        Reply refused = http("GET", "/api/peek?after=0", null, "X-Veltetra: 1", "Authorization: Bearer nope");
        assertEquals(401, refused.code);
        assertEquals("unauthorized", refused.json().getString("error"));
        // With the server gone, the bridge answers 502 and sets an offline flag.
        server().stop();
        Reply offline = local("/api/info", null);
        assertEquals(502, offline.code);
        assertTrue(offline.json().getBoolean("offline"));
    }

    @Test
    public void sessionWithoutFirebaseKeepsPolling() throws Exception {
        signIn();
        assertEquals("d1", Prefs.get(phone.app).getString("device_id", ""));
        assertEquals("alice", Prefs.get(phone.app).getString("user_id", ""));
        // The short run lets the push check finish. It leaves push_on stored but false, and the
        // service keeps running to poll.
        phone.run(500);
        assertFalse(Push.on(phone.app));
        assertTrue(Prefs.get(phone.app).contains("push_on"));
        assertNotNull(phone.service(VeltetraService.class));
    }

    @Test
    public void pollingInTheBackgroundNotifiesAndWithdraws() throws Exception {
        signIn();
        phone.command("bg");
        JSONObject first = api("bob", "/api/send", "{\"to\":\"alice\",\"text\":\"раз\"}");
        JSONObject second = api("bob", "/api/send", "{\"to\":\"alice\",\"text\":\"два\"}");
        int id = Notifier.chatId("u:bob");
        // Both messages share the one notification keyed by chatId("u:bob"). The wait ends once
        // its text ends in "2".
        phone.until(() -> phone.notification(id) != null && text(phone.notification(id)).endsWith("2"), 20000);
        assertEquals("Боб", phone.notification(id).extras.getString(Notification.EXTRA_TITLE));
        assertEquals("from:bob", shadowOf(phone.notification(id).contentIntent).getSavedIntent().getStringExtra("chat"));

        api("bob", "/api/call", "{\"to\":\"alice\"}");
        phone.until(() -> phone.notification(50) != null, 10000);
        assertEquals(2, Phone.actions(phone.notification(50)).size());

        // Alice reads both notices from another client, and the polling then withdraws the chat
        // notification.
        api("alice", "/api/read", "{\"ids\":[\"" + first.getString("notice_id") + "\",\"" + second.getString("notice_id") + "\"]}");
        phone.until(() -> phone.notification(id) == null, 10000);

        // Tapping the call notification (id 50) sends the page its visibility script and removes
        // the notification.
        phone.command("tap 50");
        phone.run(1000);
        assertTrue(Phone.scripts.contains("window.cordoCallVisibility && window.cordoCallVisibility(true)"));
        assertNull(phone.notification(50));
    }

    @Test
    public void rejectedTokenIsDroppedAndPollingStops() throws Exception {
        local("/local/config", "{\"server\":\"" + server().address + "\"}");
        phone.command("bg");
        local("/local/session", "{\"token\":\"expired\",\"user_id\":\"alice\"}");
        phone.until(() -> Prefs.token(phone.app).isEmpty(), 10000);
    }

    @Test
    public void fcmTokenIsRegisteredAndPushReplacesPolling() throws Exception {
        // Set before signIn() first calls server(), so the server turns push on for alice's
        // registered device.
        push = true;
        signIn();
        phone.command("token device-42");
        phone.until(() -> Push.on(phone.app), 10000);
        assertEquals("device-42", server().devices.get("alice"));
        phone.until(() -> phone.service(VeltetraService.class) == null, 5000);

        phone.command("bg");
        api("bob", "/api/send", "{\"to\":\"alice\",\"text\":\"пуш\"}");
        phone.command("push msg");
        int id = Notifier.chatId("u:bob");
        phone.until(() -> phone.notification(id) != null, 15000);
        // peek_after moves on by one for each push handled: 1 after the message and 2 after the
        // call.
        assertEquals(1, Prefs.get(phone.app).getLong("peek_after", 0));
        api("bob", "/api/call", "{\"to\":\"alice\"}");
        phone.command("push call");
        phone.until(() -> phone.notification(50) != null, 5000);
        assertEquals(2, Prefs.get(phone.app).getLong("peek_after", 0));
    }

    @Test
    public void fcmTokenRefusedKeepsTheService() throws Exception {
        // Here push stays false, so the server records the token without turning push on, and the
        // app keeps polling through its service.
        signIn();
        ApiServer s = server();
        phone.command("token device-7");
        phone.until(() -> "device-7".equals(s.devices.get("alice")), 10000);
        phone.run(500);
        assertFalse(Push.on(phone.app));
        assertNotNull(phone.service(VeltetraService.class));
    }
}
