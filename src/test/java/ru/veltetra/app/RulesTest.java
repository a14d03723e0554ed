package ru.veltetra.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the jobs rest on: addresses, pins, stored secrets, sounds, counters, mail encoding. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void serverAddressesAreNormalised() throws Exception {
        assertEquals("example.org:443", Net.parse(" https://example.org/ ").hostport);
        assertEquals("example.org:8443", Net.parse("veltetra://example.org:8443").hostport);
        assertEquals("[::1]:443", Net.parse("::1").hostport);
        assertEquals("[::1]:443", Net.parse("[::1]").hostport);
        assertEquals("[::1]:9000", Net.parse("[::1]:9000").hostport);
        String pin = "abcdefghijklmnopqrstuvwxyz234567";
        assertEquals(pin, Net.parse("h:1#" + pin.toUpperCase()).pin);
        assertEquals("", Net.parse("h:1").pin);
        assertThrows(Exception.class, () -> Net.parse("h:1#abc"));
        assertThrows(Exception.class, () -> Net.parse("h:1#" + pin.replace('a', '1')));
    }

    @Test
    public void pinsAreBase32OfTwentyBytes() {
        assertEquals("", Net.base32(new byte[0]));
        assertEquals("my", Net.base32(new byte[] {'f'}));
        assertEquals("mzxw6ytboi", Net.base32("foobar".getBytes(StandardCharsets.US_ASCII)));
        assertEquals(32, Net.base32(new byte[20]).length());
    }

    @Test
    public void failuresAreExplained() {
        assertEquals("отпечаток сертификата не совпадает — проверьте адрес",
                Net.explain(new Exception("x", new Exception("отпечаток сертификата сервера не совпадает"))).getMessage());
        assertEquals("сертификат сервера не подтверждён — добавьте к адресу отпечаток после знака #",
                Net.explain(new Exception("Trust anchor for certification path not found.")).getMessage());
        assertEquals("по этому адресу не сервер Cordo", Net.explain(new Exception("по этому адресу не сервер Cordo")).getMessage());
        assertEquals("сервер не отвечает: ConnectException refused",
                Net.explain(new java.net.ConnectException("refused")).getMessage());
    }

    @Test
    public void storedSecretsComeBack() {
        assertEquals("secret", Prefs.unprotect(Prefs.protect("secret")));
        assertEquals("", Prefs.unprotect(null));
        assertEquals("plain", Prefs.unprotect("plain"));
        assertEquals("", Prefs.unprotect("ks:AAAA:BBBB"));
    }

    @Test
    public void vibrationAndTitlesFollowTheChoice() {
        assertArrayEquals(Sounds.VIB_NORMAL, Sounds.pattern(app, "msg"));
        assertArrayEquals(Sounds.VIB_CALL, Sounds.pattern(app, "call"));
        Prefs.get(app).edit().putString("vib_msg", "long").putString("vib_call", "off")
                .putString("snd_call", "vkontakte").putString("snd_msg", "none").commit();
        assertArrayEquals(Sounds.VIB_LONG, Sounds.pattern(app, "msg"));
        assertNull(Sounds.pattern(app, "call"));
        assertEquals("ВКонтакте", Sounds.title(app, "call"));
        assertEquals("Без звука", Sounds.title(app, "msg"));
        assertNull(Sounds.soundUri(app, "msg"));
    }

    @Test
    public void backgroundCountsAddUpUntilCleared() {
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Notifier.channels(app);
        Notifier.background(app, 2, Arrays.asList("Боб"), null);
        Notifier.background(app, 3, Arrays.asList("Боб", "Кэрол"), null);
        Notification n = nm.getActiveNotifications()[0].getNotification();
        assertEquals("Новых сообщений: 5 от Боб, Кэрол", n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Notifier.clearMessages(app);
        assertEquals(0, nm.getActiveNotifications().length);
        Notifier.background(app, 1, Arrays.asList("Боб"), null);
        assertEquals("Новое сообщение от Боб",
                nm.getActiveNotifications()[0].getNotification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void mailEncodingsMatchTheirStandards() {
        for (String s : new String[] {"", "a", "ab", "abc", "Привет, мир"}) {
            byte[] b = s.getBytes(StandardCharsets.UTF_8);
            assertEquals(Base64.getEncoder().encodeToString(b), Mail.b64(b));
        }
        assertEquals("\"a\\\"b\\\\c\\u000a\\u0009\"", Mail.js("a\"b\\c\n\t"));
        assertEquals("\"me\\\"x\"", Mail.Imap.quote("me\"x"));
    }
}
