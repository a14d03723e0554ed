/*
 * Checks two features the page uses: installing an update downloaded from the server, and
 * reporting on and opening the system screens the app relies on. The update test writes random
 * bytes as the APK that the server serves, then posts their SHA-256 to /local/update/install three
 * times, one for each outcome. The compat test reads /local/compat, asks it to open screens or a
 * store page, and checks the last Intent the phone started.
 */
package ru.veltetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.MessageDigest;

import org.json.JSONObject;
import org.junit.Test;

/** Updates downloaded from the server and handed to the installer; the WebView compatibility screens. */
public class UpdateCompatTest extends PhoneTest {

    @Test
    public void updateIsCheckedStoredAndHandedToTheInstaller() throws Exception {
        // Seed 7 makes the bytes the same on every run. They are written before signIn() builds
        // the server that serves this file.
        byte[] apk = new byte[100_000];
        new java.util.Random(7).nextBytes(apk);
        Files.write(new File("target/stub-update.apk").toPath(), apk);
        StringBuilder sha = new StringBuilder();
        // The digest is sent as uppercase hex. The wrong-hash request below replaces its first
        // eight characters with zeros.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(apk)) sha.append(String.format("%02X", b));
        signIn();
        String body = "{\"token\":\"" + token("alice") + "\",\"sha256\":\"" + sha + "\"}";

        // Without install permission the reply is 400 with permission true, and the
        // unknown-sources settings for the app's own package are opened.
        Reply refused = local("/local/update/install", body);
        assertEquals(400, refused.code);
        assertTrue(refused.json().getBoolean("permission"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, lastActivity().getAction());
        assertEquals("package:ru.veltetra.app", lastActivity().getDataString());

        phone.command("allow installs");
        // Once installs are allowed, a hash mismatch gives 400 with permission false and leaves no
        // APK file stored.
        Reply wrong = local("/local/update/install", body.replace(sha.substring(0, 8), "00000000"));
        assertEquals(400, wrong.code);
        assertFalse(wrong.json().getBoolean("permission"));
        assertFalse(Updater.apkFile(phone.app).exists());

        Reply ok = local("/local/update/install", body);
        assertEquals("{\"ok\":true}", ok.body());
        assertTrue(Updater.apkFile(phone.app).exists());
        // The installer Intent carries a content URI with read permission granted. Querying it
        // gives the file name in column 0 and the size in column 1, and reading it returns the
        // exact downloaded bytes.
        Intent installer = lastActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = installer.getData();
        assertTrue(uri.toString().startsWith("content://ru.veltetra.app.apk/"));
        try (Cursor c = phone.app.getContentResolver().query(uri, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Cordo.apk", c.getString(0));
            assertEquals(apk.length, c.getLong(1));
        }
        try (ParcelFileDescriptor fd = phone.app.getContentResolver().openFileDescriptor(uri, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertTrue(java.util.Arrays.equals(apk, in.readAllBytes()));
        }
    }

    @Test
    public void compatReportsAndOpensScreens() throws Exception {
        // The status names the WebView package and reports the battery and notification flags that
        // the open requests below act on.
        JSONObject status = local("/local/compat", null).json();
        assertEquals("com.google.android.webview", status.getJSONObject("webview").getString("package"));
        assertFalse(status.getBoolean("battery"));
        assertTrue(status.getBoolean("notifications"));

        assertTrue(local("/local/compat", "{\"open\":\"battery\"}").json().getBoolean("ok"));
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, lastActivity().getAction());
        assertEquals("package:ru.veltetra.app", lastActivity().getDataString());
        assertTrue(local("/local/compat", "{\"open\":\"notifications\"}").json().getBoolean("ok"));
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, lastActivity().getAction());
        int before = phone.activities.size();
        // An unknown screen name answers ok false and starts nothing, as the unchanged activity
        // count shows.
        assertFalse(local("/local/compat", "{\"open\":\"radio\"}").json().getBoolean("ok"));
        assertEquals(before, phone.activities.size());

        local("/local/openstore", "{\"pkg\":\"org.example.browser\"}");
        assertEquals("market://details?id=org.example.browser", lastActivity().getDataString());
        // With no pkg given, openstore falls back to the WebView package's store page.
        local("/local/openstore", "{}");
        assertEquals("market://details?id=com.google.android.webview", lastActivity().getDataString());
    }
}
