/*
 * Starts the whole app once per test and checks what it offers before any sign-in: the page served
 * by LocalServer, its request guards, the built-in ringtone provider and the photo FileProvider.
 * http() adds the WebView cookie and a Host header unless the test passes its own. Each guard case
 * can therefore change exactly one thing from the accepted request.
 */
package ru.veltetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;

import org.junit.Test;

/** The app starts as a whole; LocalServer's guards; the built-in ringtones; the photo provider. */
public class StartTest extends PhoneTest {

    @Test
    public void appStartsWithPageServiceAndNoPush() throws Exception {
        assertEquals(phone.main.get(), MainActivity.current());
        // A plain GET of / needs no bridge header and comes back with a Content-Security-Policy
        // header.
        assertEquals("http://127.0.0.1:47931/", shadowOf(phone.web()).getLastLoadedUrl());
        Reply page = http("GET", "/", null);
        assertEquals(200, page.code);
        assertTrue(page.head.contains("Content-Security-Policy: default-src 'self'"));
        assertTrue(page.body().contains("<title>Cordo</title>"));
        // The service is waited for rather than expected at once. Push is unavailable here, so it
        // stays off even after a short run.
        phone.until(() -> phone.service(VeltetraService.class) != null, 5000);
        assertFalse(Push.available(phone.app));
        phone.run(300);
        assertFalse(Push.on(phone.app));
    }

    @Test
    public void guardsRefuseForeignRequestsAndParentPaths() throws Exception {
        assertEquals(200, local("/local/info", null).code);
        // Each refused request differs from the accepted one in a single way: no X-Veltetra
        // header, a wrong cookie, another Host, or another Origin. The page's own origin passes.
        assertEquals(403, http("GET", "/local/info", null).code);
        assertEquals(403, http("GET", "/local/info", null, "X-Veltetra: 1", "Cookie: veltetra-key=guess").code);
        assertEquals(403, http("GET", "/local/info", null, "X-Veltetra: 1", "Host: evil.test").code);
        assertEquals(403, http("GET", "/local/info", null, "X-Veltetra: 1", "Origin: http://evil.test").code);
        assertEquals(200, http("GET", "/local/info", null, "X-Veltetra: 1", "Origin: " + LocalServer.ORIGIN).code);
        // /api paths are guarded in the same way, so a request without the bridge header gets 403.
        assertEquals(403, http("GET", "/api/info", null).code);
        // Parent-directory segments are answered with 404, whether written plainly or
        // percent-encoded.
        assertEquals(404, http("GET", "/web/../index.html", null).code);
        assertEquals(404, http("GET", "/%2e%2e/x", null).code);
    }

    @Test
    public void ringtonesAreServedReadOnly() throws Exception {
        ContentResolver cr = phone.app.getContentResolver();
        // Each built-in key gets a content URI under the ringtones authority and opens as
        // audio/wav data that begins with RIFF.
        for (String key : new String[] {"vkontakte", "messenger", "whatsapp"}) {
            Uri uri = RingtoneProvider.uri(phone.app, key);
            assertEquals("content://ru.veltetra.app.ringtones/" + key, uri.toString());
            assertEquals("audio/wav", cr.getType(uri));
            try (AssetFileDescriptor fd = cr.openAssetFileDescriptor(uri, "r");
                 InputStream in = fd.createInputStream()) {
                byte[] head = new byte[4];
                assertEquals(4, in.read(head));
                assertEquals("RIFF", new String(head, "US-ASCII"));
            }
        }
        // An unknown key has no type and cannot be opened. A known file opens only for reading,
        // and insert and delete are unsupported.
        Uri unknown = RingtoneProvider.uri(phone.app, "unknown");
        assertEquals(null, cr.getType(unknown));
        assertThrows(FileNotFoundException.class, () -> cr.openAssetFileDescriptor(unknown, "r"));
        Uri known = RingtoneProvider.uri(phone.app, "whatsapp");
        assertThrows(FileNotFoundException.class, () -> cr.openAssetFileDescriptor(known, "w"));
        assertThrows(UnsupportedOperationException.class, () -> cr.insert(known, null));
        assertThrows(UnsupportedOperationException.class, () -> cr.delete(known, null, null));
    }

    @Test
    public void photoProviderServesTheCameraFolder() throws Exception {
        File shot = new File(new File(phone.app.getCacheDir(), "camera"), "Cordo-1.jpg");
        shot.getParentFile().mkdirs();
        // createNewFile returns false when the file is left over from an earlier run, and exists()
        // covers that case.
        assertTrue(shot.createNewFile() || shot.exists());
        Uri uri = FileProvider.getUriForFile(phone.app, "ru.veltetra.app.photos", shot);
        assertEquals("content://ru.veltetra.app.photos/camera/Cordo-1.jpg", uri.toString());
        assertNotNull(phone.app.getContentResolver().openInputStream(uri));
    }
}
