package ru.veltetra.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.WindowManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.FutureTask;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The page's bridge to the device: files, calls, permissions, pickers, the camera, biometrics. */
public class DeviceTest extends PhoneTest {

    @Test
    public void saveKeepsTheFileUnderDownloads() throws Exception {
        byte[] body = "содержимое".getBytes(StandardCharsets.UTF_8);
        Reply saved = http("POST", "/local/save?name=" + java.net.URLEncoder.encode("a/b:c?.txt", "UTF-8")
                + "&mime=text/plain&open=1", body, "X-Veltetra: 1");
        assertEquals(200, saved.code);
        assertEquals("a_b_c_.txt", saved.json().getString("name"));
        assertTrue(saved.json().getBoolean("opened"));
        File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "Cordo/a_b_c_.txt");
        assertTrue(java.util.Arrays.equals(body, Files.readAllBytes(file.toPath())));
        assertEquals(Intent.ACTION_CHOOSER, lastActivity().getAction());
    }

    @Test
    public void storageNeedsAccessAndStaysInsideTheRoot() throws Exception {
        assertEquals(403, local("/local/storage/list?path=", null).code);
        local("/local/storage/access", "{}");
        assertEquals("android.settings.MANAGE_APP_ALL_FILES_ACCESS_PERMISSION", lastActivity().getAction());
        phone.command("allow files");

        File root = Environment.getExternalStorageDirectory();
        File dcim = new File(root, "DCIM");
        dcim.mkdirs();
        Bitmap picture = Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888);
        for (int i = 0; i < 25; i++) {
            File f = new File(dcim, "p" + i + ".png");
            try (FileOutputStream out = new FileOutputStream(f)) {
                picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            f.setLastModified(1_700_000_000_000L + i * 1000L);
        }
        Files.write(new File(root, "note.txt").toPath(), "заметка".getBytes(StandardCharsets.UTF_8));
        try (RandomAccessFile huge = new RandomAccessFile(new File(root, "huge.bin"), "rw")) {
            huge.setLength((100L << 20) + 1);
        }

        JSONArray rows = local("/local/storage/list?path=", null).json().getJSONArray("rows");
        boolean sawDir = false, sawMedia = false;
        for (int i = 0; i < rows.length(); i++) {
            JSONObject r = rows.getJSONObject(i);
            sawDir |= r.getString("name").equals("DCIM") && r.getBoolean("dir");
            sawMedia |= r.getString("name").equals("note.txt") && !r.getBoolean("media") && r.getLong("size") > 0;
        }
        assertTrue(sawDir && sawMedia);
        assertEquals(true, local("/local/storage/list?path=DCIM", null).json().getJSONArray("rows").getJSONObject(0).getBoolean("media"));
        Reply note = local("/local/storage/file?path=note.txt", null);
        assertEquals("заметка", note.body());
        assertTrue(note.head.contains("Content-Type: text/plain"));
        assertEquals(400, local("/local/storage/file?path=huge.bin", null).code);
        assertEquals(400, local("/local/storage/file?path=DCIM", null).code);
        assertEquals(403, local("/local/storage/list?path=../..", null).code);
        assertEquals(403, local("/local/storage/file?path=DCIM/../../secret", null).code);
        Reply thumb = local("/local/storage/thumb?path=DCIM/p3.png", null);
        assertEquals(200, thumb.code);
        assertTrue(thumb.head.contains("image/jpeg"));
        assertEquals(404, local("/local/storage/thumb?path=note.txt", null).code);

        JSONObject page = local("/local/storage/dcim?kind=photo", null).json();
        assertTrue(page.getBoolean("more"));
        JSONArray newest = page.getJSONArray("rows");
        assertEquals(20, newest.length());
        assertEquals("DCIM/p24.png", newest.getJSONObject(0).getString("path"));
        JSONObject last = newest.getJSONObject(19);
        JSONObject next = local("/local/storage/dcim?kind=photo&before=" + last.getLong("modified")
                + "&after=" + last.getString("path"), null).json();
        assertFalse(next.getBoolean("more"));
        assertEquals(5, next.getJSONArray("rows").length());
        assertEquals("DCIM/p4.png", next.getJSONArray("rows").getJSONObject(0).getString("path"));
        assertEquals(1, local("/local/storage/dcim?kind=documents", null).json().getJSONArray("rows").length());
    }

    @Test
    public void callAudioScreenAndServiceFollowTheCall() throws Exception {
        AudioManager am = phone.app.getSystemService(AudioManager.class);
        phone.command("deny RECORD_AUDIO");
        local("/local/audio", "{\"mode\":\"call\"}");
        assertEquals(AudioManager.MODE_IN_COMMUNICATION, am.getMode());
        assertEquals("earpiece", local("/local/audioroutes", null).json().getString("current"));
        local("/local/audio", "{\"mode\":\"call\",\"route\":\"speaker\"}");
        assertTrue((phone.main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(AudioManager.STREAM_VOICE_CALL, phone.main.get().getVolumeControlStream());
        JSONObject routes = local("/local/audioroutes", null).json();
        assertTrue(routes.toString(), routes.getJSONArray("routes").toString().contains("speaker"));
        assertEquals("speaker", routes.getString("current"));

        Phone.scripts.clear();
        phone.command("headset");
        assertTrue(Phone.scripts.contains("window.cordoHeadset && cordoHeadset()"));

        phone.command("bg");
        local("/local/notify", "{\"title\":\"Входящий звонок\"}");
        local("/local/callnotif", "{}");
        assertNull(phone.notification(50));
        phone.command("fg");

        local("/local/audio", "{\"mode\":\"idle\"}");
        assertEquals(AudioManager.MODE_NORMAL, am.getMode());
        assertEquals(0, phone.main.get().getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    @Test
    public void pageMediaRequestsGetWhatTheUserAllowed() throws Exception {
        phone.command("media http://evil.test/ audio");
        assertEquals("deny", Phone.mediaAnswer);
        phone.command("deny CAMERA");
        phone.command("media audio video");
        assertEquals("grant android.webkit.resource.AUDIO_CAPTURE", Phone.mediaAnswer);
        phone.command("allow CAMERA");
        phone.command("media audio video");
        assertEquals("grant android.webkit.resource.AUDIO_CAPTURE android.webkit.resource.VIDEO_CAPTURE", Phone.mediaAnswer);
    }

    @Test
    public void fileChooserHandsBackPicksAndPhotos() throws Exception {
        phone.command("choose image/*");
        assertEquals(MediaStore.ACTION_PICK_IMAGES, lastActivity().getAction());
        phone.command("pick content://media/picked/1");
        assertEquals("[content://media/picked/1]", Phone.chosen);

        phone.command("choose multi .pdf text/plain");
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, lastActivity().getAction());
        assertTrue(lastActivity().getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        phone.command("pick content://docs/1 content://docs/2");
        assertEquals("[content://docs/1, content://docs/2]", Phone.chosen);
        phone.command("choose");
        phone.command("pick cancel");
        assertEquals("null", Phone.chosen);

        phone.command("turn 90");
        phone.command("choose capture");
        assertEquals(PhotoCamera.class.getName(), lastActivity().getComponent().getClassName());
        phone.command("shutter");
        assertTrue(Phone.chosen, Phone.chosen.startsWith("[content://ru.veltetra.app.photos/camera/Cordo-"));
        assertEquals(0, Phone.photoRotation);
    }

    @Test
    public void biometricPromptAnswersThePage() throws Exception {
        assertTrue(local("/local/biometric", null).json().getBoolean("available"));
        FutureTask<Reply> ok = later("/local/biometric", "{}");
        phone.run(300);
        phone.command("finger ok");
        phone.until(ok::isDone, 5000);
        assertTrue(ok.get().json().getBoolean("ok"));
        FutureTask<Reply> failed = later("/local/biometric", "{}");
        phone.run(300);
        phone.command("finger error Слишком много попыток");
        phone.until(failed::isDone, 5000);
        assertEquals("{\"ok\":false,\"error\":\"Слишком много попыток\"}", failed.get().body());
        phone.main.pause().stop().destroy();
        assertEquals("недоступно", local("/local/biometric", "{}").json().getString("error"));
    }
}
