/*
 * Runs the app inside Robolectric as an interactive phone. A daemon thread reads command lines
 * into a queue. The test thread either serves one command or calls step, which advances the main
 * looper by the real time elapsed, then creates and starts requested services, records started
 * activities, answers permission prompts, diffs notifications and plays the WebView's page load.
 * boot must run first: it sets the mail endpoints, resets static state, configures the shadows and
 * launches MainActivity, which command, until and run rely on. Static fields are written by the
 * nested shadows Task and Web and by page callbacks, and read by command handlers and tests. The
 * nested Media provider and Thumbnails shadow take the part of the media store and the image
 * thumbnailer.
 */
package ru.veltetra.app;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.RemoteInput;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.biometrics.BiometricManager;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.service.notification.StatusBarNotification;
import android.util.Size;
import android.view.KeyEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.google.firebase.messaging.RemoteMessage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBiometricManager;
import org.robolectric.shadows.ShadowBiometricPrompt;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: runs the app as a phone would, with Robolectric as its host. It launches
 * MainActivity through its launcher intent, creates each service that the app starts, keeps the
 * main looper running in step with the clock, and does the phone's part: it prints what the app
 * shows (notifications, started activities and services, the WebView's URL and scripts), answers
 * permission prompts as the user would, and takes the user's and the system's events as commands
 * (see HELP), from the file named by -Dphone.in (default target/phone.in; "-" is standard input).
 * -Dmail.imap=host:port and -Dmail.smtp=host:port point Mail at another server.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {
    /**
     * The first word of each command line is matched against these names in command; any other
     * word prints this text again.
     */
    static final String HELP = "commands: bg | fg | tap ID | press ID N [reply text] | back [handled]"
            + " | token TOKEN | push msg|call | media [ORIGIN] audio|video.. | choose [capture] [multi] [TYPE..]"
            + " | pick cancel|none|URI.. | shutter | turn 0|90|180|270 | headset | finger ok|error TEXT"
            + " | deny|allow PERM..|installs|files"
            + " | quit";

    /** Every script the WebView was given, in order. */
    static final List<String> scripts = new ArrayList<>();
    /** What the page's file chooser was answered; "" until it is. */
    static String chosen = "";
    /** What the page's permission request was answered: "grant ..." or "deny". */
    static String mediaAnswer = "";
    /** The rotation the camera was told to give the last photo taken. */
    static int photoRotation;
    /**
     * Set by Web.loadUrl and taken, then cleared, by loadPage on the next step, so each loadUrl
     * leads to one fetch.
     */
    private static String pageUrl;
    /**
     * The callback of the most recent evaluateJavascript call; the back command answers it, so
     * back needs a script to have been evaluated first.
     */
    private static ValueCallback<String> lastCallback;
    /**
     * Set by Task.moveTaskToBack; the back command reads it, moves the app to the background if it
     * is set, and then clears it.
     */
    private static boolean movedBack;

    /**
     * Null until boot sets it up, or until send builds it from a PendingIntent; most commands use
     * it without a check.
     */
    ActivityController<MainActivity> main;
    /**
     * Built when the app starts PhotoCamera, and released by shutter once its result has been
     * delivered.
     */
    ActivityController<PhotoCamera> camera;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by service class name, so a second start reaches the same instance; insertion order is
     * the order in which quit destroys them.
     */
    final Map<String, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    /**
     * What the last step printed, by notification id; notifications compares each new object
     * against it by identity.
     */
    private final Map<Integer, Notification> shown = new HashMap<>();
    /**
     * Simple permission names such as CAMERA, the part after the last dot of
     * android.permission.CAMERA, that the next prompt denies.
     */
    private final Set<String> denied = new HashSet<>();
    /** Every activity the app started, in order. */
    final List<Intent> activities = new ArrayList<>();
    /**
     * The last screen MainActivity started for a result that was not a permission prompt; pick and
     * shutter answer it.
     */
    private ShadowActivity.IntentForResult forResult;
    /**
     * background keeps bg and fg from repeating lifecycle calls; quit ends the command loop.
     */
    private boolean background, quit;
    /**
     * The nanoTime up to which the looper has been advanced; it moves in whole milliseconds, so
     * the remainder carries over to the next step.
     */
    private long clock = System.nanoTime();
    /**
     * Incremented before each startCommand, so the first start gets id 1.
     */
    private int startId;

    /** The start itself: boots the phone and serves commands until quit. */
    @Test
    public void run() throws Exception {
        // A file path, or "-" for standard input.
        String in = System.getProperty("phone.in", "target/phone.in");
        // Concurrent because the reader thread adds while the test thread polls.
        ConcurrentLinkedQueue<String> commands = new ConcurrentLinkedQueue<>();
        // For a file, end of input only means nothing new yet: the thread sleeps 100 ms and reads
        // again, so lines appended later still arrive. For standard input, end of stream ends the
        // thread.
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader("-".equals(in)
                    ? new InputStreamReader(System.in) : new FileReader(touch(in)))) {
                for (;;) {
                    String line = r.readLine();
                    // Lines are trimmed; lines that are then empty are skipped by the main loop.
                    if (line != null) commands.add(line.trim());
                    else if ("-".equals(in)) return;
                    else Thread.sleep(100);
                }
            } catch (Exception e) {
                // A reader failure is printed; the phone keeps stepping but gets no more commands.
                say("commands: " + e);
            }
        }, "phone-commands");
        // Daemon, so a thread blocked on input does not keep the JVM alive after quit.
        reader.setDaemon(true);
        reader.start();
        // Boot comes before the first command is taken, as commands use main.
        boot();
        say(HELP + " (from " + in + ")");
        // Each pass takes one command; when none waits, the loop sleeps 20 ms and steps, so the
        // looper keeps pace with real time. A failing command is printed and the loop goes on.
        while (!quit) {
            String c = commands.poll();
            if (c == null) {
                Thread.sleep(20);
                step();
            } else if (!c.isEmpty()) {
                try {
                    command(c);
                } catch (Exception e) {
                    say("command failed: " + e);
                }
            }
        }
    }

    private static File touch(String path) throws Exception {
        File f = new File(path);
        // Creates the file only if absent, so the reader can wait on it; an existing file is left
        // as it is.
        f.createNewFile();
        return f;
    }

    static void say(String s) {
        System.out.println("phone: " + s);
        // Flushed so each line shows at once when output is piped.
        System.out.flush();
    }

    /** Prepares the phone (camera, fingerprint, WebView provider, mail server) and launches the app. */
    Phone boot() throws Exception {
        // Each property has the form host:port; when unset, Mail keeps its own value.
        // "mail.test:2525" gives host mail.test and port 2525.
        Mail.imapHost = hostOf("mail.imap", Mail.imapHost);
        Mail.imapPort = portOf("mail.imap", Mail.imapPort);
        Mail.smtpHost = hostOf("mail.smtp", Mail.smtpHost);
        Mail.smtpPort = portOf("mail.smtp", Mail.smtpPort);
        // What outlives a test in the same JVM starts anew, as in a new process: FileProvider's
        // paths, and LocalServer, which then serves this test's application.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        // sCache is static, so paths resolved for an earlier test's application would otherwise be
        // reused.
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // Only an existing LocalServer instance is repointed; if none exists yet, one made later
        // gets this application anyway.
        Field f = LocalServer.class.getDeclaredField("instance");
        f.setAccessible(true);
        if (f.get(null) != null) {
            Field ctx = LocalServer.class.getDeclaredField("ctx");
            ctx.setAccessible(true);
            ctx.set(f.get(null), app);
        }
        // These statics are what a test inspects, so values left by an earlier run in the same JVM
        // are dropped.
        scripts.clear();
        chosen = "";
        mediaAnswer = "";
        // Reports that biometric authentication is possible; the finger command then completes or
        // fails the session the app starts.
        ShadowBiometricManager fingerprint = Shadow.extract(app.getSystemService(BiometricManager.class));
        fingerprint.setCanAuthenticate(true);
        // Gives the platform a current WebView package to report to code that asks for it.
        PackageInfo webview = new PackageInfo();
        webview.packageName = "com.google.android.webview";
        webview.versionName = "120.0.6099.230";
        ShadowWebView.setCurrentWebViewPackage(webview);
        // Declares picture-in-picture support, so the back command can see the activity enter that
        // mode.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // Earpiece and speaker are the communication devices the app can route call audio to.
        shadowOf(app.getSystemService(AudioManager.class)).setAvailableCommunicationDevices(Arrays.asList(
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_EARPIECE).build(),
                AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
        Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
        // Each ringtone gets a 1000 ms duration and no preparation delay, so a MediaPlayer given
        // its URI can prepare and play.
        for (String ringtone : Media.RINGTONES.keySet()) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(ringtone)), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        // A directory under the app's data is used as external storage and as the public
        // directories, so files written there stay inside the test's sandbox.
        java.nio.file.Path sdcard = app.getDir("sdcard", 0).toPath();
        ShadowEnvironment.setExternalStorageDirectory(sdcard);
        ShadowEnvironment.setExternalStoragePublicDirectory(sdcard);
        ShadowEnvironment.addExternalDir(sdcard.toString());
        // All-files access follows the permission that the user grants in its settings screen.
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), AppOpsManager.MODE_DEFAULT);
        // The launcher intent declared in the manifest, as a home screen would send it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        say("launching " + launch);
        // setup takes the activity through create, start and resume.
        main = Robolectric.buildActivity(MainActivity.class, launch).setup();
        // Two turns, so that work posted by the first turn is handled before the first command is
        // read.
        step();
        step();
        return this;
    }

    private static String hostOf(String key, String fallback) {
        String v = System.getProperty(key);
        // Takes everything before the last colon, so the value must contain one.
        return v == null ? fallback : v.substring(0, v.lastIndexOf(':'));
    }

    private static int portOf(String key, int fallback) {
        String v = System.getProperty(key);
        // Takes everything after the last colon, parsed as a decimal port.
        return v == null ? fallback : Integer.parseInt(v.substring(v.lastIndexOf(':') + 1));
    }

    /** One turn of the phone: the clock and the main looper, then what the app asked for. */
    void step() throws Exception {
        // With clock 0 and now 2_700_000 ns, ms is 2 and clock becomes 2_000_000; the 0.7 ms left
        // counts toward the next step.
        long now = System.nanoTime();
        long ms = (now - clock) / 1_000_000;
        clock += ms * 1_000_000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // With no whole millisecond elapsed, only tasks already due run.
        if (ms > 0) looper.idleFor(Duration.ofMillis(ms));
        else looper.idle();
        // Drains every service start the app asked for since the last step, in order.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) startService(i);
        // Iterates over a copy because entries are removed; a service that stopped itself is
        // destroyed and forgotten, so a later start creates a fresh one.
        for (Map.Entry<String, ServiceController<? extends Service>> e : new ArrayList<>(services.entrySet())) {
            if (shadowOf(e.getValue().get()).isStoppedBySelf()) {
                e.getValue().destroy();
                services.remove(e.getKey());
                say("service stopped: " + e.getKey());
            }
        }
        // Drains the activities started through the application; permission prompts among them are
        // answered in started.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) started(i);
        // Screens MainActivity started for a result. Prompts are passed over here so that
        // forResult keeps the last screen that pick or shutter must answer.
        while (main != null) {
            ShadowActivity.IntentForResult r = shadowOf(main.get()).getNextStartedActivityForResult();
            if (r == null) break;
            if (!prompt(r.intent)) forResult = r;
        }
        notifications();
        // Only a URL loaded since the last step is fetched.
        if (pageUrl != null) loadPage();
    }

    /** Steps until the condition holds, or fails after the time given. */
    void until(BooleanSupplier done, long ms) throws Exception {
        // The deadline is wall-clock time; the condition is checked before each 10 ms sleep and
        // step, and exceeding the deadline throws AssertionError.
        long end = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("phone: timed out");
            Thread.sleep(10);
            step();
        }
        // One more step after the condition holds, so whatever made it true is processed.
        step();
    }

    /** Steps for the time given. */
    void run(long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        // The timeout exceeds the wait by a second, so the time check ends the wait before the
        // timeout does.
        until(() -> System.currentTimeMillis() >= end, ms + 1000);
    }

    private void startService(Intent i) throws Exception {
        // The intent must name its component; the class name is both the class loaded and the key
        // in services.
        String name = i.getComponent().getClassName();
        ServiceController<? extends Service> s = services.get(name);
        // onCreate runs once per service life; each start then delivers onStartCommand with flags
        // 0 and the next startId.
        if (s == null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> cls = (Class<? extends Service>) Class.forName(name);
            s = Robolectric.buildService(cls, i).create();
            services.put(name, s);
            say("service created: " + name);
        }
        s.withIntent(i).startCommand(0, ++startId);
    }

    <T extends Service> T service(Class<T> cls) {
        // Null if the service was never started or has stopped itself.
        ServiceController<? extends Service> s = services.get(cls.getName());
        return s == null ? null : cls.cast(s.get());
    }

    private void started(Intent i) throws Exception {
        // A permission prompt is answered at once and is not added to activities.
        if (prompt(i)) {
            permissions(i);
            return;
        }
        activities.add(i);
        say("activity started: " + i + " data=" + i.getDataString() + describe(i.getExtras()));
        // A started PhotoCamera is run as its own activity, which shutter then drives.
        if (i.getComponent() != null && PhotoCamera.class.getName().equals(i.getComponent().getClassName())) {
            // The back camera, its sensor at 90 degrees; given anew, as ShadowCamera's
            // setDisplayOrientation writes the display angle into it.
            Camera.CameraInfo back = new Camera.CameraInfo();
            back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
            back.orientation = 90;
            // Registered as camera id 0 before the activity opens a camera.
            ShadowCamera.addCameraInfo(0, back);
            camera = Robolectric.buildActivity(PhotoCamera.class, i).setup();
        }
    }

    private static boolean prompt(Intent i) {
        // Prompts are recognized only by the platform's request-permissions action.
        return PackageManager.ACTION_REQUEST_PERMISSIONS.equals(i.getAction());
    }

    private static String describe(Bundle b) {
        // Gives "" without extras, else " extras: k=v ..." for each key.
        if (b == null) return "";
        StringBuilder s = new StringBuilder(" extras:");
        for (String k : b.keySet()) s.append(' ').append(k).append('=').append(b.get(k));
        return s.toString();
    }

    /** Answers a permission prompt as the user would, all but what was denied, through the activity's result. */
    private void permissions(Intent prompt) {
        // Names and results are aligned by index. Each permission is also granted or denied in the
        // application, so later permission checks agree with the answer.
        String[] asked = prompt.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        int[] results = new int[asked.length];
        for (int k = 0; k < results.length; k++) {
            boolean no = denied.contains(asked[k].substring(asked[k].lastIndexOf('.') + 1));
            if (no) shadowOf(app).denyPermissions(asked[k]);
            else shadowOf(app).grantPermissions(asked[k]);
            results[k] = no ? PackageManager.PERMISSION_DENIED : PackageManager.PERMISSION_GRANTED;
            say("permission " + asked[k] + (no ? " denied" : " granted"));
        }
        // MainActivity must exist; the answer reaches it as the result for the prompt intent, with
        // names and results under the platform's extra keys.
        shadowOf(main.get()).receiveResult(prompt, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Prints each notification that is posted or changed, and each that goes. */
    private void notifications() {
        // A notification is printed when its id is new or it now holds a different Notification
        // object than last step; an id missing from the active set is reported removed.
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Map<Integer, Notification> now = new HashMap<>();
        for (StatusBarNotification sbn : nm.getActiveNotifications()) {
            Notification n = sbn.getNotification();
            now.put(sbn.getId(), n);
            if (shown.get(sbn.getId()) == n) continue;
            StringBuilder s = new StringBuilder("notification " + sbn.getId() + " [" + n.getChannelId() + "] "
                    + n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | "
                    + n.extras.getCharSequence(Notification.EXTRA_TEXT));
            List<Action> actions = actions(n);
            // Buttons are numbered from 1, the number the press command takes.
            for (int k = 0; k < actions.size(); k++) s.append(" [").append(k + 1).append("] ").append(actions.get(k).title);
            say(s.toString());
        }
        for (Integer id : shown.keySet()) if (!now.containsKey(id)) say("notification " + id + " removed");
        shown.clear();
        // The active set replaces the last one, so the next step compares against this one.
        shown.putAll(now);
    }

    /** A notification's buttons: its actions, or a call style's decline and answer. */
    static List<Action> actions(Notification n) {
        // The notification's own actions come first. A decline intent is added only when there are
        // no actions, and an answer intent only when the list then holds exactly one button. A
        // call style with both becomes [1] decline, [2] answer.
        List<Action> list = new ArrayList<>();
        if (n.actions != null) {
            for (Notification.Action a : n.actions) {
                // Remote inputs are kept so press can attach typed reply text.
                list.add(new Action(a.title.toString(), a.actionIntent, a.getRemoteInputs()));
            }
        }
        PendingIntent decline = n.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT, PendingIntent.class);
        PendingIntent answer = n.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT, PendingIntent.class);
        if (list.isEmpty() && decline != null) list.add(new Action("Отклонить", decline, null));
        if (list.size() == 1 && answer != null) list.add(new Action("Ответить", answer, null));
        return list;
    }

    /**
     * One button: its title, the PendingIntent it sends and its remote inputs, which are null for
     * call-style buttons.
     */
    static final class Action {
        final String title;
        final PendingIntent intent;
        final RemoteInput[] inputs;

        Action(String title, PendingIntent intent, RemoteInput[] inputs) {
            this.title = title;
            this.intent = intent;
            this.inputs = inputs;
        }
    }

    /**
     * Looks among the active notifications; null when none has that id.
     */
    Notification notification(int id) {
        for (StatusBarNotification sbn : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            if (sbn.getId() == id) return sbn.getNotification();
        }
        return null;
    }

    /** The WebView's part: it loads the page from LocalServer and reports the load finished. */
    private void loadPage() throws Exception {
        // Cleared before the fetch, so a load that fails is not retried on later steps.
        String url = pageUrl;
        pageUrl = null;
        // The CookieManager's cookies for the URL are sent, as the WebView would send them, so
        // LocalServer sees the app's session.
        String cookie = CookieManager.getInstance().getCookie(url);
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Cookie", cookie);
        int code = c.getResponseCode();
        say("page " + url + ": " + code + " " + c.getHeaderField("Content-Type") + ", cookie " + cookie);
        c.disconnect();
        // Only a 200 response tells the WebViewClient the page finished; other codes are just
        // printed.
        if (code == 200) {
            WebView web = web();
            shadowOf(web).getWebViewClient().onPageFinished(web, url);
        }
    }

    WebView web() {
        // The WebView is taken as the first child of the activity's content view.
        return (WebView) ((ViewGroup) main.get().findViewById(android.R.id.content)).getChildAt(0);
    }

    /** Sends a PendingIntent as the system would: a broadcast to its receiver, an activity to the task. */
    void send(PendingIntent pi, Intent fill) throws Exception {
        // A copy of the saved intent, so filling it in leaves the PendingIntent unchanged; fillIn
        // with flags 0 sets only what the copy lacks, such as reply results.
        Intent i = new Intent(shadowOf(pi).getSavedIntent());
        if (fill != null) i.fillIn(fill, 0);
        // A broadcast target is instantiated fresh through its no-argument constructor, and its
        // onReceive runs directly on the test thread.
        if (shadowOf(pi).isBroadcast()) {
            say("broadcast " + i);
            ((BroadcastReceiver) Class.forName(i.getComponent().getClassName())
                    .getDeclaredConstructor().newInstance()).onReceive(app, i);
        } else if (main == null) {
            main = Robolectric.buildActivity(MainActivity.class, i).setup();
        } else {
            // Otherwise the running activity receives it as a new intent and is brought to the
            // front.
            say("activity gets " + i + describe(i.getExtras()));
            main.newIntent(i);
            foreground();
        }
    }

    void background() {
        // Repeated bg commands change nothing; foreground mirrors this.
        if (background) return;
        main.pause().stop();
        background = true;
    }

    void foreground() {
        if (!background) return;
        main.restart().resume();
        background = false;
    }

    void command(String line) throws Exception {
        say("> " + line);
        // w[0] is the command word and rest holds the words after it.
        String[] w = line.split("\\s+");
        List<String> rest = Arrays.asList(w).subList(1, w.length);
        switch (w[0]) {
            case "bg": background(); break;
            case "fg": foreground(); break;
            // Sends the content intent of the notification with that id.
            case "tap": send(notification(Integer.parseInt(w[1])).contentIntent, null); break;
            case "press": {
                // "press 5 2 on my way" picks the second button of notification 5; splitting with
                // limit 4 keeps "on my way" as one piece. The text goes under the first remote
                // input's result key.
                Action a = actions(notification(Integer.parseInt(w[1]))).get(Integer.parseInt(w[2]) - 1);
                String[] typed = line.split("\\s+", 4);
                Intent fill = null;
                if (a.inputs != null && typed.length > 3) {
                    fill = new Intent();
                    Bundle text = new Bundle();
                    text.putCharSequence(a.inputs[0].getResultKey(), typed[3]);
                    RemoteInput.addResultsToIntent(a.inputs, fill, text);
                }
                send(a.intent, fill);
                break;
            }
            case "back": {
                // The activity handles back, then the last script's callback gets a JSON string,
                // "true" or "false", as the page's answer to whether it handled back.
                main.get().onBackPressed();
                lastCallback.onReceiveValue(rest.contains("handled") ? "\"true\"" : "\"false\"");
                if (main.get().isInPictureInPictureMode()) say("picture-in-picture");
                // A task moved back while handling back puts the app in the background.
                if (movedBack) background();
                movedBack = false;
                break;
            }
            case "token": {
                // A fresh PushService instance, kept apart from services.
                PushService s = Robolectric.buildService(PushService.class).create().get();
                s.onNewToken(w[1]);
                break;
            }
            case "push": {
                PushService s = Robolectric.buildService(PushService.class).create().get();
                Bundle data = new Bundle();
                // The message data holds one entry, under key t, with the word given.
                data.putString("t", w[1]);
                // FCM calls onMessageReceived off the main thread.
                new Thread(() -> s.onMessageReceived(new RemoteMessage(data)), "fcm").start();
                break;
            }
            case "media": media(rest); break;
            case "choose": choose(rest); break;
            case "pick": pick(rest); break;
            case "shutter": shutter(); break;
            // Degrees become a quarter-turn count: 270 gives 3.
            case "turn": shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Integer.parseInt(w[1]) / 90); break;
            case "headset": headset(); break;
            case "finger": {
                // ok completes the current prompt; any other word fails it with code 7 and the
                // words after it as the message.
                if ("ok".equals(w[1])) ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully();
                else ShadowBiometricPrompt.authenticateCurrentSessionWithError(7,
                        String.join(" ", rest.subList(1, rest.size())));
                break;
            }
            case "deny": for (String p : rest) allow(p, false); break;
            // Each word is applied in turn, by allow.
            case "allow": for (String p : rest) allow(p, true); break;
            case "quit": quit(); break;
            // An unknown command word prints the help text.
            default: say(HELP);
        }
        // Each command is followed by a step, so its effects print right away.
        step();
    }

    /** The user's choice for a runtime permission, or in the settings screens for installs and files. */
    void allow(String what, boolean yes) {
        // installs and files act at once on the shadow state; any other word is a simple
        // permission name that only affects the next prompt.
        if ("installs".equals(what)) shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(yes);
        else if ("files".equals(what) && yes) shadowOf(app).grantPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        else if ("files".equals(what)) shadowOf(app).denyPermissions(Manifest.permission.MANAGE_EXTERNAL_STORAGE);
        else if (yes) denied.remove(what);
        else denied.add(what);
    }

    void quit() throws Exception {
        // Ends the command loop after this command.
        quit = true;
        if (main != null && !main.get().isDestroyed()) {
            // A backgrounded activity is already paused.
            if (!background) main.pause();
            main.stop().destroy();
        }
        // Services are destroyed in the order they were created.
        for (ServiceController<? extends Service> s : services.values()) s.destroy();
        services.clear();
        say("stopped");
    }

    /** The page's camera or microphone request, from the origin given or the page's own. */
    void media(List<String> words) {
        String origin = LocalServer.ORIGIN + "/";
        List<String> resources = new ArrayList<>();
        for (String word : words) {
            if (word.startsWith("http")) origin = word;
            else resources.add("audio".equals(word) ? PermissionRequest.RESOURCE_AUDIO_CAPTURE
                    : PermissionRequest.RESOURCE_VIDEO_CAPTURE);
        }
        Uri from = Uri.parse(origin);
        // The WebChromeClient's grant or deny is recorded in mediaAnswer and printed.
        PermissionRequest r = new PermissionRequest() {
            @Override public Uri getOrigin() { return from; }
            @Override public String[] getResources() { return resources.toArray(new String[0]); }
            @Override public void grant(String[] granted) { answer("grant " + String.join(" ", granted)); }
            @Override public void deny() { answer("deny"); }
        };
        // Delivered to the WebChromeClient as the WebView would deliver it.
        shadowOf(web()).getWebChromeClient().onPermissionRequest(r);
    }

    private static void answer(String s) {
        mediaAnswer = s;
        say("page media request: " + s);
    }

    /** The page's file chooser: capture, multiple, and the accepted types. */
    void choose(List<String> words) {
        // remove returns true and drops the first match, so capture and multi are flags in any
        // position and the remaining words are accept types.
        List<String> types = new ArrayList<>(words);
        boolean capture = types.remove("capture");
        boolean multi = types.remove("multi");
        WebChromeClient.FileChooserParams params = new WebChromeClient.FileChooserParams() {
            @Override public int getMode() { return multi ? MODE_OPEN_MULTIPLE : MODE_OPEN; }
            @Override public String[] getAcceptTypes() { return types.toArray(new String[0]); }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
        WebView web = web();
        // The page's callback records the URIs, or "null" when the chooser is cancelled.
        shadowOf(web).getWebChromeClient().onShowFileChooser(web, uris -> {
            chosen = uris == null ? "null" : Arrays.toString(uris);
            say("page chooser got " + chosen);
        }, params);
    }

    /** The user's answer in the last screen started for a result: cancel, none, or what was picked. */
    void pick(List<String> words) {
        // cancel gives RESULT_CANCELED without data. No words or none gives RESULT_OK with an
        // empty intent. One URI sets the data and the ringtone extra; several go into ClipData in
        // order, for example two URIs give two items.
        Intent data = null;
        if (!words.contains("cancel")) {
            data = new Intent();
            if (words.size() == 1 && !words.contains("none")) {
                Uri uri = Uri.parse(words.get(0));
                data.setData(uri).putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri);
            } else if (words.size() > 1) {
                ClipData clip = ClipData.newRawUri("picked", Uri.parse(words.get(0)));
                for (String w : words.subList(1, words.size())) clip.addItem(new ClipData.Item(Uri.parse(w)));
                data.setClipData(clip);
            }
        }
        // Answers forResult, so a screen must have been started for a result first.
        shadowOf(main.get()).receiveResult(forResult.intent,
                data == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, data);
    }

    /** The camera shows its first frame and the user presses the shutter; the result goes back. */
    void shutter() throws Exception {
        // Plays the TextureView's listener by hand: a 1080x1920 surface becomes available and one
        // frame arrives, as the camera preview would produce.
        PhotoCamera p = camera.get();
        TextureView surface = (TextureView) find((ViewGroup) p.getWindow().getDecorView(), TextureView.class);
        SurfaceTexture texture = new SurfaceTexture(0);
        surface.setSurfaceTexture(texture);
        p.onSurfaceTextureAvailable(texture, 1080, 1920);
        p.onSurfaceTextureUpdated(texture);
        // Reads the rotation the activity set on its camera's parameters, held in a field named
        // camera, before the shot is taken.
        photoRotation = ReflectionHelpers.<Camera>getField(p, "camera").getParameters().getInt("rotation");
        // The first Button in the window acts as the shutter.
        find((ViewGroup) p.getWindow().getDecorView(), android.widget.Button.class).performClick();
        step();
        say("camera result " + shadowOf(p).getResultCode() + " " + shadowOf(p).getResultIntent()
                + ", photo turned " + photoRotation);
        // The camera's result goes to MainActivity as the answer to forResult.
        shadowOf(main.get()).receiveResult(forResult.intent, shadowOf(p).getResultCode(), shadowOf(p).getResultIntent());
        // The camera activity is ended and released, so the next PhotoCamera start builds a new
        // one.
        camera.pause().stop().destroy();
        camera = null;
    }

    /**
     * Depth-first in child order: the first matching view wins, and null means none is found.
     */
    private static View find(ViewGroup g, Class<?> cls) {
        for (int k = 0; k < g.getChildCount(); k++) {
            View v = g.getChildAt(k);
            if (cls.isInstance(v)) return v;
            if (v instanceof ViewGroup && find((ViewGroup) v, cls) != null) return find((ViewGroup) v, cls);
        }
        return null;
    }

    /** A headset button press, delivered to the app's media session as the system does. */
    void headset() throws Exception {
        // Reads the static session of CallAudio; with none, only a message is printed.
        Field f = CallAudio.class.getDeclaredField("session");
        f.setAccessible(true);
        Object session = f.get(null);
        if (session == null) {
            say("no media session");
            return;
        }
        // Reaches the app's MediaSession.Callback through two private fields named mCallback, the
        // session's and its handler's, depending on the platform's internal field names.
        Field handler = session.getClass().getDeclaredField("mCallback");
        handler.setAccessible(true);
        Object h = handler.get(session);
        Field cb = h.getClass().getDeclaredField("mCallback");
        cb.setAccessible(true);
        ((android.media.session.MediaSession.Callback) cb.get(h)).onMediaButtonEvent(new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK)));
    }

    /** The phone's media store, as far as the app uses it: new downloads, written, named and deleted. */
    public static class Media extends ContentProvider {
        /** The phone's own ringtones, by their titles. */
        static final Map<String, String> RINGTONES = Map.of("content://media/internal/audio/media/7", "Колокольчик",
                "content://media/internal/audio/media/8", "Рассвет");
        /**
         * Maps each URI this provider handed out, as a string, to its file.
         */
        private final Map<String, File> files = new HashMap<>();

        @Override public boolean onCreate() { return true; }

        @Override
        public Uri insert(Uri uri, ContentValues v) {
            // The file lands in RELATIVE_PATH under external storage. If "a.pdf" exists, the name
            // becomes "a (1).pdf", then "a (2).pdf"; "notes" becomes "notes (1)", and "x.tar.gz"
            // becomes "x.tar (1).gz".
            File dir = new File(Environment.getExternalStorageDirectory(), v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH));
            dir.mkdirs();
            String name = v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            File f = new File(dir, name);
            for (int n = 1; f.exists(); n++) f = new File(dir, name.replaceFirst("(\\.[^.]*)?$", " (" + n + ")$1"));
            // Ids count the entries held: the first insert gives .../1.
            Uri item = Uri.withAppendedPath(uri, String.valueOf(files.size() + 1));
            files.put(item.toString(), f);
            return item;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // The mode string ("r", "w", "rw") is turned into platform flags for the mapped file.
            return ParcelFileDescriptor.open(files.get(uri.toString()), ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String s, String[] a, String order) {
            // One row for a known file or ringtone: _ID is 1 and every other requested column
            // holds the name or title. An unknown URI gives an empty cursor.
            MatrixCursor c = new MatrixCursor(projection);
            File f = files.get(uri.toString());
            String name = f != null ? f.getName() : RINGTONES.get(uri.toString());
            if (name == null) return c;
            Object[] row = new Object[projection.length];
            for (int k = 0; k < row.length; k++) row[k] = MediaStore.MediaColumns._ID.equals(projection[k]) ? 1 : name;
            c.addRow(row);
            return c;
        }

        /**
         * Accepts any update and reports one row, storing nothing.
         */
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 1; }
        @Override
        public int delete(Uri uri, String s, String[] a) {
            // Removes the mapping and the file, and reports how many rows went, 1 or 0.
            File f = files.remove(uri.toString());
            if (f != null) f.delete();
            return f != null ? 1 : 0;
        }
        @Override public String getType(Uri uri) { return null; }
    }

    /** The phone's thumbnailer for image files, which Robolectric's graphics can't decode. */
    @Implements(ThumbnailUtils.class)
    public static class Thumbnails {
        @Implementation
        protected static Bitmap createImageThumbnail(File file, Size size, CancellationSignal signal) throws IOException {
            // A file that BitmapFactory cannot decode raises IOException; otherwise
            // extractThumbnail fits the image to the requested size.
            Bitmap image = BitmapFactory.decodeFile(file.getPath());
            if (image == null) throw new IOException("not an image: " + file);
            return ThumbnailUtils.extractThumbnail(image, size.getWidth(), size.getHeight());
        }
    }

    /** The activity as the phone runs it: moving its task back is seen. */
    @Implements(Activity.class)
    public static class Task extends ShadowActivity {
        @Implementation
        @Override
        protected boolean moveTaskToBack(boolean nonRoot) {
            // Instead of moving a task, it flags movedBack for the back command and reports
            // success.
            say("task moved to back");
            movedBack = true;
            return true;
        }
    }

    /** The WebView as the phone runs it: it prints and keeps each script and loads the page. */
    @Implements(WebView.class)
    public static class Web extends ShadowWebView {
        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The shadow keeps its own record of the URL; pageUrl then makes the next step fetch
            // the page.
            super.loadUrl(url);
            say("webview loads " + url);
            pageUrl = url;
        }

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            // Each script is kept in order, and its callback becomes the one back answers.
            super.evaluateJavascript(script, callback);
            scripts.add(script);
            lastCallback = callback;
            say("js " + script);
        }
    }
}
