package ru.veltetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import stub.MailServer;

/** The Gmail bridge under /local/mail, against the mail stand-in. */
public class MailTest extends PhoneTest {
    private MailServer mail;

    @Before
    public void mailServer() throws Exception {
        mail = new MailServer(0, 0, "me@example.test:apppass,you@example.test:other", KEYS);
        Mail.imapHost = "127.0.0.1";
        Mail.imapPort = mail.imapPort();
        Mail.smtpHost = "127.0.0.1";
        Mail.smtpPort = mail.smtpPort();
    }

    @After
    public void stopMail() throws Exception {
        mail.stop();
    }

    private static byte[] letter(String subject, String body) {
        return ("From: you@example.test\r\nTo: me@example.test\r\nSubject: " + subject + "\r\n\r\n" + body + "\r\n")
                .getBytes(StandardCharsets.UTF_8);
    }

    private Reply account(String email, String password) throws Exception {
        return local("/local/mail/account", new JSONObject().put("email", email).put("password", password).toString());
    }

    private JSONObject sync(long uidvalidity, long lastUid, int limit) throws Exception {
        return local("/local/mail/sync", new JSONObject().put("uidvalidity", uidvalidity).put("last_uid", lastUid)
                .put("limit", limit).toString()).json();
    }

    @Test
    public void accountIsCheckedAndStored() throws Exception {
        assertEquals("Gmail не принял адрес или пароль приложения", account("me@example.test", "wrong").json().getString("error"));
        assertEquals(400, account("me.example.test", "apppass").code);
        assertEquals(400, account("me@example.test", " ").code);
        assertEquals("", local("/local/mail/account", null).json().getString("email"));
        Reply ok = account(" Me@Example.test ", "app pass");
        assertEquals(200, ok.code);
        assertEquals("me@example.test", local("/local/mail/account", null).json().getString("email"));
        String stored = Prefs.get(phone.app).getString("mail_pass", "");
        assertFalse(stored.contains("app pass"));
        assertEquals("apppass", Prefs.unprotect(stored));
    }

    @Test
    public void syncTakesRecentThenNewerMessages() throws Exception {
        mail.deliver("me@example.test", letter("один", "первое"));
        byte[] big = new byte[Mail.PARTIAL_LIMIT + 1000];
        Arrays.fill(big, (byte) 'x');
        mail.deliver("me@example.test", letter("большое", new String(big, StandardCharsets.US_ASCII)));
        mail.deliver("me@example.test", letter("три", "третье"));
        account("me@example.test", "app pass");

        JSONObject first = sync(0, 0, 2);
        assertTrue(first.getBoolean("more"));
        assertEquals(2, first.getLong("last_uid"));
        JSONArray msgs = first.getJSONArray("msgs");
        assertEquals(2, msgs.length());
        JSONObject one = msgs.getJSONObject(0);
        assertEquals(1, one.getLong("uid"));
        assertTrue(one.getString("gmid").matches("\\d+"));
        assertEquals("", one.getString("flags"));
        assertEquals(letter("один", "первое").length, one.getLong("size"));
        assertTrue(new String(Base64.getDecoder().decode(one.getString("raw")), StandardCharsets.UTF_8).contains("первое"));
        assertFalse(one.getBoolean("truncated"));
        JSONObject two = msgs.getJSONObject(1);
        assertTrue(two.getBoolean("truncated"));
        assertEquals(Mail.PARTIAL_LIMIT, Base64.getDecoder().decode(two.getString("raw")).length);

        JSONObject next = sync(first.getLong("uidvalidity"), 2, 20);
        assertFalse(next.getBoolean("more"));
        assertEquals(1, next.getJSONArray("msgs").length());
        assertEquals(3, next.getJSONArray("msgs").getJSONObject(0).getLong("uid"));
        assertEquals(0, sync(first.getLong("uidvalidity"), 3, 20).getJSONArray("msgs").length());
    }

    @Test
    public void rawSeenSendAndLogout() throws Exception {
        mail.deliver("me@example.test", letter("тема", "целиком"));
        account("me@example.test", "app pass");
        long uidv = sync(0, 0, 20).getLong("uidvalidity");

        Reply raw = local("/local/mail/raw?uid=1&uidvalidity=" + uidv, null);
        assertTrue(Arrays.equals(letter("тема", "целиком"), raw.bytes));
        assertEquals("папка почты изменилась, обновите переписку",
                local("/local/mail/raw?uid=1&uidvalidity=" + (uidv + 1), null).json().getString("error"));

        assertEquals(200, local("/local/mail/seen", "{\"uids\":[1]}").code);
        assertEquals("\\Seen", sync(0, 0, 20).getJSONArray("msgs").getJSONObject(0).getString("flags"));

        byte[] out = "Subject: ответ\r\n\r\n.точка в начале\nвторая строка".getBytes(StandardCharsets.UTF_8);
        assertEquals(200, http("POST", "/local/mail/send?to=you@example.test,me@example.test", out, "X-Veltetra: 1").code);
        assertEquals(400, http("POST", "/local/mail/send?to=nobody", out, "X-Veltetra: 1").code);
        JSONArray mine = sync(0, 0, 20).getJSONArray("msgs");
        assertEquals(2, mine.length());
        assertEquals("Subject: ответ\r\n\r\n.точка в начале\r\nвторая строка\r\n",
                new String(Base64.getDecoder().decode(mine.getJSONObject(1).getString("raw")), StandardCharsets.UTF_8));
        local("/local/mail/logout", "{}");
        account("you@example.test", "other");
        assertEquals(1, sync(0, 0, 20).getJSONArray("msgs").length());

        local("/local/mail/logout", "{}");
        assertEquals("", local("/local/mail/account", null).json().getString("email"));
        Reply none = local("/local/mail/sync", "{}");
        assertEquals(400, none.code);
        assertEquals("почта не подключена", none.json().getString("error"));
    }
}
