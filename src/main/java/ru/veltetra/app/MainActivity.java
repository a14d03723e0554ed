/*
 * Runs the app's interface as a page in a WebView loaded from a loopback address, and bridges
 * Android events to that page and back. The static current field holds the live activity so that
 * static entry points (declineCall, quickReply, setCall, setAudio, applyTheme, wakePage,
 * headsetButton) can post scripts to the page on the UI thread; most return false or do nothing
 * when no activity or ready page exists. Permission dialogs, file and photo pickers and the
 * ringtone picker are started with request codes, and their results are routed back through single
 * stored callbacks. Lifecycle and Picture-in-Picture callbacks tell the page whether it is in the
 * background and whether the call UI is visible, and pageReady holds back chat and answer
 * hand-offs until the first page load finishes.
 */
package ru.veltetra.app;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.util.Rational;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class MainActivity extends Activity {
    private static final String TAG = "Veltetra";
    /**
     * Request codes separate the results in onRequestPermissionsResult and onActivityResult;
     * REQ_PHOTO is used both for the camera permission prompt and for the in-app camera's activity
     * result.
     */
    private static final int REQ_MEDIA = 10;
    private static final int REQ_START = 30;
    private static final int REQ_FILES = 20;
    private static final int REQ_PHOTO = 50;
    private WebView web;
    /**
     * A WebView media request waiting on the runtime permission dialog; only one is kept, and a
     * newer request denies the older one.
     */
    private PermissionRequest pendingPermission;
    /**
     * The page's open file-chooser callback; it must be answered exactly once, with null meaning
     * nothing chosen, and cleared after answering.
     */
    private ValueCallback<Uri[]> fileCallback;
    /**
     * Single slot for the ringtone picker; a new pick first reports failure to the previous
     * callback.
     */
    private Sounds.Picked ringtoneCallback;
    /**
     * Cleared in onDestroy only when it still points to the destroyed instance, so a newer
     * activity is not unset by an older one.
     */
    private static MainActivity current;
    private static final int REQ_RINGTONE = 40;
    /**
     * Set in onResume and onPause; volatile because the static bridge methods read it.
     */
    static volatile boolean foreground;
    /**
     * Chat id from a launch intent, kept until the page is ready to open it.
     */
    private String pendingChat;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        // Published before the page loads so the static bridge methods can reach this instance.
        current = this;
        Notifier.channels(this);
        // The page is served from a local loopback server.
        LocalServer.ensure(this);

        VeltetraService.start(this);
        Push.init(this);
        // Stored theme choice, or the system night mode when none was made.
        boolean dark = getSharedPreferences("cordo_theme", MODE_PRIVATE)
                .getString("mode", "").isEmpty()
                ? (getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK)
                        == Configuration.UI_MODE_NIGHT_YES
                : "dark".equals(getSharedPreferences("cordo_theme", MODE_PRIVATE)
                        .getString("mode", ""));
        // The WebView is created before applyBars so that its backdrop colour is set too;
        // applyBars skips the backdrop while web is null.
        web = new WebView(this);
        applyBars(dark);
        setContentView(web);

        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);
        // Lets playback started by script, not by a tap, run in the page.
        ws.setMediaPlaybackRequiresUserGesture(false);
        ws.setAllowFileAccess(false);
        ws.setAllowContentAccess(true);
        // No zoom; text follows the system font scale within 85..130 %.
        ws.setSupportZoom(false);
        ws.setBuiltInZoomControls(false);
        ws.setDisplayZoomControls(false);
        float scale = getResources().getConfiguration().fontScale;
        // Example: fontScale 1.15 gives 115 %, 0.8 gives 80 and is raised to 85, 1.5 gives 150 and
        // is cut to 130.
        ws.setTextZoom(Math.max(85, Math.min(Math.round(scale * 100), 130)));
        // Appends an app marker to the default user agent rather than replacing it.
        ws.setUserAgentString(ws.getUserAgentString() + " Veltetra/" + BuildConfig.VERSION_NAME);

        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri uri = request.getUrl();
                if (!request.isForMainFrame()) {
                    return false; // subresource — never route into the system
                }
                // LocalServer's own pages must load in-place.
                if (uri.toString().startsWith(LocalServer.ORIGIN + "/")) {
                    return false;
                }
                // Any other main-frame navigation goes to the system as a VIEW intent and is
                // always kept out of the WebView, even when no app handles it.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (ActivityNotFoundException e) {
                    // no handler
                }
                return true;
            }

            @Override
            public void onPageFinished(WebView v, String url) {
                // Only ever set to true, so after the first finished load the static bridge
                // methods treat the page as ready.
                pageReady = true;
                notifyCallVisibility();
                // Delivers an answer or chat that arrived before the page finished loading.
                openPendingChat();
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            // A 1x1 bitmap, transparent after creation, so videos without a poster show nothing
            // instead of the default placeholder.
            private final Bitmap emptyPoster = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);

            @Override
            public Bitmap getDefaultVideoPoster() {
                return emptyPoster;
            }

            @Override
            public void onPermissionRequest(PermissionRequest request) {
                // Moved to the UI thread, where the pending request field and the permission
                // dialog are handled.
                runOnUiThread(() -> handlePermission(request));
            }

            @Override
            public boolean onShowFileChooser(WebView v,
                    ValueCallback<Uri[]> callback, FileChooserParams params) {
                // An unanswered earlier chooser is cancelled with null before the new callback
                // takes the slot.
                if (fileCallback != null) fileCallback.onReceiveValue(null);
                fileCallback = callback;
                // Capture requests bypass the pickers: the camera opens now or after the
                // permission prompt, and a refusal answers the callback with null in
                // onRequestPermissionsResult.
                if (params.isCaptureEnabled()) {
                    if (granted(Manifest.permission.CAMERA)) openPhotoCamera();
                    else requestPermissions(new String[]{Manifest.permission.CAMERA}, REQ_PHOTO);
                    return true;
                }
                List<String> accepted = attachmentTypes(params.getAcceptTypes());
                String mime = accepted.size() == 1 ? accepted.get(0) : "*/*";
                boolean media = mime.startsWith("image/") || mime.startsWith("video/");
                boolean mixedMedia = accepted.size() == 2
                        && accepted.contains("image/*") && accepted.contains("video/*");
                boolean many = params.getMode() == FileChooserParams.MODE_OPEN_MULTIPLE;
                // The system photo picker is used only on API 33 and up; elsewhere, or if it
                // cannot be launched, the document chooser follows.
                if ((media || mixedMedia) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Intent pick = new Intent(MediaStore.ACTION_PICK_IMAGES);
                    if (media) pick.setType(mime);
                    // Multi-select is limited to 20 items, or less when the system limit is lower.
                    if (many) pick.putExtra(MediaStore.EXTRA_PICK_IMAGES_MAX,
                            Math.min(20, MediaStore.getPickImagesMaxLimit()));
                    try {
                        startActivityForResult(pick, REQ_FILES);
                        return true;
                    } catch (ActivityNotFoundException ignored) {
                        // continue with the document chooser fallback
                    }
                }
                Intent docs = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                docs.addCategory(Intent.CATEGORY_OPENABLE);
                docs.setType(mime);
                if (accepted.size() > 1) {
                    docs.putExtra(Intent.EXTRA_MIME_TYPES, accepted.toArray(new String[0]));
                }
                docs.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, many);
                try {
                    startActivityForResult(docs, REQ_FILES);
                } catch (ActivityNotFoundException e) {
                    // Fallback when no app handles OPEN_DOCUMENT: the same filters are sent as
                    // GET_CONTENT inside a chooser.
                    Intent get = new Intent(Intent.ACTION_GET_CONTENT);
                    get.addCategory(Intent.CATEGORY_OPENABLE);
                    get.setType(mime);
                    if (accepted.size() > 1) {
                        get.putExtra(Intent.EXTRA_MIME_TYPES, accepted.toArray(new String[0]));
                    }
                    get.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, many);
                    try {
                        startActivityForResult(Intent.createChooser(get, "Выберите файлы"), REQ_FILES);
                    } catch (ActivityNotFoundException e2) {
                        // No app can pick files, so the page is answered with null at once and is
                        // not left waiting.
                        fileCallback = null;
                        callback.onReceiveValue(null);
                    }
                }
                return true;
            }

            @Override
            public boolean onConsoleMessage(ConsoleMessage msg) {
                // Only script errors are logged; returning true suppresses the WebView's own
                // console logging.
                if (msg.messageLevel() == ConsoleMessage.MessageLevel.ERROR) {
                    Log.w(TAG, "js: " + msg.message());
                }
                return true;
            }
        });

        // Runs before the load so that a chat or answer from the launch intent is stored and then
        // handed over in onPageFinished.
        handleIntent(getIntent());
        // The page's requests carry LocalServer's key in this cookie, which other apps can't read.
        CookieManager.getInstance().setCookie(LocalServer.ORIGIN, LocalServer.COOKIE);
        web.loadUrl(LocalServer.ORIGIN + "/");
        askStartupPermissions();
    }

    private static List<String> attachmentTypes(String[] accept) {
        List<String> types = new ArrayList<>();
        if (accept == null) return types;
        for (String raw : accept) {
            if (raw == null) continue;
            for (String part : raw.split(",")) {
                String type = part.trim().toLowerCase(Locale.ROOT);
                if (type.isEmpty()) continue;
                if (type.startsWith(".")) {
                    type = MimeTypeMap.getSingleton()
                            .getMimeTypeFromExtension(type.substring(1));
                }
                if (type == null || "*/*".equals(type) || !type.contains("/")) {
                    return new ArrayList<>();
                }
                if (!types.contains(type)) types.add(type);
            }
        }
        return types;
    }

    // Asks the startup permissions once at first run, then the battery exemption.
    private void askStartupPermissions() {
        SharedPreferences prefs = Prefs.get(this);
        List<String> pending = new ArrayList<>();
        // Notification permission exists only from API 33, and write storage is only asked up to
        // API 28.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                        != PackageManager.PERMISSION_GRANTED) {
            pending.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
            pending.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        // The flag is stored before the dialog, so the startup prompt appears at most once; when
        // nothing is pending, or it was already asked, the battery prompt follows directly.
        if (!pending.isEmpty() && !prefs.getBoolean("asked_start", false)) {
            prefs.edit().putBoolean("asked_start", true).apply();
            // The battery prompt follows from onRequestPermissionsResult, one dialog at a time.
            requestPermissions(pending.toArray(new String[0]), REQ_START);
            return;
        }
        askBattery();
    }

    // One-time request to exempt the app from battery optimization.
    private void askBattery() {
        SharedPreferences prefs = Prefs.get(this);
        // The flag is set only when the settings screen is about to open, so an app that is
        // already exempt is checked again on a later start; a failed launch is not retried because
        // the flag is already stored.
        if (prefs.getBoolean("asked_battery", false)) return;
        android.os.PowerManager pm =
                (android.os.PowerManager) getSystemService(Context.POWER_SERVICE);
        if (pm.isIgnoringBatteryOptimizations(getPackageName())) return;
        prefs.edit().putBoolean("asked_battery", true).apply();
        try {
            Intent it = new Intent(
                    Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            it.setData(Uri.parse("package:" + getPackageName()));
            startActivity(it);
        } catch (Exception ignored) {}
    }

    private void handlePermission(PermissionRequest request) {
        String origin = request.getOrigin().toString().replaceFirst("/$", "");
        if (!LocalServer.ORIGIN.equals(origin)) {
            request.deny(); // anything that is not our own page loopback is foreign
            return;
        }
        // Collects the Android permissions that the requested page resources still lack; resources
        // other than audio and video capture add nothing and are never granted.
        List<String> missing = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && !granted(Manifest.permission.RECORD_AUDIO)) {
                missing.add(Manifest.permission.RECORD_AUDIO);
            }
            // Android 12+: BLUETOOTH_CONNECT is asked once, together with the audio request.
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && !granted(Manifest.permission.BLUETOOTH_CONNECT)
                    && !Prefs.get(this).getBoolean("bt_asked", false)) {
                missing.add(Manifest.permission.BLUETOOTH_CONNECT);
                Prefs.get(this).edit().putBoolean("bt_asked", true).apply();
            }
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && !granted(Manifest.permission.CAMERA)) {
                missing.add(Manifest.permission.CAMERA);
            }
        }
        // Everything needed is already held, so the request is answered without a dialog.
        if (missing.isEmpty()) {
            grantAllowed(request);
            return;
        }
        // Only one request can wait for the dialog; an older one is denied rather than left
        // unanswered.
        if (pendingPermission != null) pendingPermission.deny();
        pendingPermission = request;
        requestPermissions(missing.toArray(new String[0]), REQ_MEDIA);
    }

    private boolean granted(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Grants only the resources whose Android permission is now held, so a partial grant can
     * happen: audio plus video with only the microphone allowed grants audio alone. With nothing
     * allowed the request is denied.
     */
    private void grantAllowed(PermissionRequest request) {
        List<String> allowed = new ArrayList<>();
        for (String resource : request.getResources()) {
            if (PermissionRequest.RESOURCE_AUDIO_CAPTURE.equals(resource)
                    && granted(Manifest.permission.RECORD_AUDIO)) allowed.add(resource);
            if (PermissionRequest.RESOURCE_VIDEO_CAPTURE.equals(resource)
                    && granted(Manifest.permission.CAMERA)) allowed.add(resource);
        }
        if (allowed.isEmpty()) request.deny();
        else {
            VeltetraService.refreshCallMode(this);
            request.grant(allowed.toArray(new String[0]));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] results) {
        // Answer to the camera prompt from the file chooser: open the camera or cancel the chooser
        // with null.
        if (requestCode == REQ_PHOTO && fileCallback != null) {
            if (granted(Manifest.permission.CAMERA)) openPhotoCamera();
            else {
                fileCallback.onReceiveValue(null);
                fileCallback = null;
            }
            return;
        }
        if (requestCode == REQ_MEDIA && pendingPermission != null) {
            // grantAllowed checks permissions again itself, so the dialog's result arrays are not
            // read here.
            grantAllowed(pendingPermission);
            pendingPermission = null;
            return;
        }
        // The battery prompt waits until the startup permission dialog has closed.
        if (requestCode == REQ_START) askBattery();
    }

    private void openPhotoCamera() {
        // Photos are taken with the in-app camera; its result goes to the file chooser callback.
        startActivityForResult(new Intent(this, PhotoCamera.class), REQ_PHOTO);
    }

    /**
     * Starts a ringtone pick with the caller's intent; a launch failure reports done(false, null)
     * at once and frees the slot.
     */
    void pickRingtone(Intent intent, Sounds.Picked callback) {
        if (ringtoneCallback != null) ringtoneCallback.done(false, null);
        ringtoneCallback = callback;
        try {
            startActivityForResult(intent, REQ_RINGTONE);
        } catch (Exception e) {
            ringtoneCallback = null;
            callback.done(false, null);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQ_RINGTONE && ringtoneCallback != null) {
            // The slot is cleared before the callback runs, so the callback may start a new pick.
            Sounds.Picked callback = ringtoneCallback;
            ringtoneCallback = null;
            if (resultCode == RESULT_OK && data != null) {
                // API 33 and up use the typed getParcelableExtra; older versions use the untyped
                // form with a cast. The picked URI can still be null, for example for the silent
                // choice.
                callback.done(true, Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                        ? data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri.class)
                        : (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
            } else {
                callback.done(false, null);
            }
            return;
        }
        // Multiple picks arrive as ClipData and single picks in getData; ClipData wins and getData
        // is the fallback when it holds no URIs. A cancel or missing data answers null, meaning
        // nothing chosen.
        if ((requestCode == REQ_FILES || requestCode == REQ_PHOTO)
                && fileCallback != null) {
            Uri[] result = null;
            if (resultCode == RESULT_OK && data != null) {
                if (data.getClipData() != null) {
                    List<Uri> many = new ArrayList<>();
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        Uri uri = data.getClipData().getItemAt(i).getUri();
                        if (uri != null) many.add(uri);
                    }
                    if (!many.isEmpty()) result = many.toArray(new Uri[0]);
                }
                if (result == null && data.getData() != null) {
                    result = new Uri[]{data.getData()};
                }
            }
            ValueCallback<Uri[]> cb = fileCallback;
            fileCallback = null;
            cb.onReceiveValue(result);
            return;
        }
        // Results of other request codes go on to the default handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Set before notifyCallVisibility so the page is told it is visible.
        foreground = true;
        VeltetraService.refreshCallMode(this);
        web.onResume();
        notifyCallVisibility();
        web.evaluateJavascript("window.cordoBackground && cordoBackground(false)", null);
        Notifier.clearMessages(this);
    }

    @Override
    protected void onPause() {
        // Cleared first so notifyCallVisibility reports hidden, unless the activity is pausing
        // into Picture-in-Picture, which still counts as visible.
        foreground = false;
        notifyCallVisibility();
        if (web != null) {
            web.evaluateJavascript("window.cordoBackground && cordoBackground(true)", null);
        }
        VeltetraService.kick();
        super.onPause();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // A new intent's chat or answer is handed over at once if the page is ready, otherwise at
        // the next onPageFinished.
        handleIntent(intent);
        openPendingChat();
    }

    private void handleIntent(Intent intent) {
        // A later chat intent replaces an earlier one that was not opened yet.
        if (intent != null && intent.hasExtra("chat")) {
            pendingChat = intent.getStringExtra("chat");
        }
        if (intent != null && intent.getBooleanExtra("incall", false)) {
            // Opened from an incoming-call alert, possibly via its Answer button.
            showOverLock(true);
            // The answer is held until openPendingChat can pass it to a ready page.
            if (intent.getBooleanExtra("answer", false)) pendingAnswer = true;
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .cancel(50);
        }
    }

    /**
     * Shows the activity over the lock screen and turns the screen on, or clears both.
     */
    void showOverLock(boolean show) {
        // API 27 and up use the activity methods, older versions the window flags; show false
        // clears both so the activity stops appearing over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(show);
            setTurnScreenOn(show);
        } else if (show) {
            getWindow().addFlags(android.view.WindowManager.LayoutParams
                    .FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        } else {
            getWindow().clearFlags(android.view.WindowManager.LayoutParams
                    .FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
    }

    /**
     * Forwards a decline to the page's cordoDeclineCall. Returns whether the page
     * was ready to take it.
     */
    static boolean declineCall() {
        // Reads current once into a local so a concurrent onDestroy cannot change it between the
        // checks and the post. True means the script was posted, not that the page acted on it.
        final MainActivity a = current;
        if (a == null || a.web == null || !a.pageReady) return false;
        a.runOnUiThread(() -> a.web.evaluateJavascript(
                "window.cordoDeclineCall && cordoDeclineCall()", null));
        return true;
    }

    /** An answer pending from the incoming-call alert's Answer button. */
    private boolean pendingAnswer;

    private void openPendingChat() {
        // Hand off a pending answer and, after a short delay, a requested chat once the page is ready.
        if (pageReady && pendingAnswer) {
            // Cleared before the script runs so the answer is sent only once.
            pendingAnswer = false;
            web.evaluateJavascript("window.cordoAnswerCall && cordoAnswerCall()", null);
        }
        // The chat is opened only for a ready page; pendingChat is cleared first so a repeat call
        // does not open it twice, and the script runs after 800 ms.
        if (!pageReady || pendingChat == null) return;
        String js = "window.veltetraOpenChat && window.veltetraOpenChat("
                + JSONObject.quote(pendingChat) + ")";
        pendingChat = null;
        web.postDelayed(() -> web.evaluateJavascript(js, null), 800);
    }

    @Override
    public void onBackPressed() {
        // Reuse the page's own dismissal logic when possible. Otherwise leave the
        // app alive and enter Picture-in-Picture during an active call.
        web.evaluateJavascript(
                "window.veltetraBack ? String(window.veltetraBack()) : 'false'",
                result -> {
                    // evaluateJavascript returns JSON, so a handled back press arrives as
                    // "\"true\"" with quotes. Otherwise, for example when veltetraBack is missing
                    // and the result is "\"false\"", the app tries Picture-in-Picture and, if that
                    // is not entered, moves the task back without finishing.
                    if (!"\"true\"".equals(result) && !enterPip())
                        moveTaskToBack(true);
                }
        );
    }

    /**
     * Volatile because the static bridge methods read it off the UI thread.
     */
    private volatile boolean pageReady;

    @Override
    protected void onDestroy() {
        // Only the current instance resets shared state; a call still marked active ends its call
        // state, service call mode and call audio so they do not outlive the activity.
        if (current == this) {
            current = null;
            foreground = false;
            if (inCall) {
                setCall(false, false);
                VeltetraService.callMode(this, false, false);
                CallAudio.stop(this);
            }
            VeltetraService.kick();
        }
        if (web != null) {
            web.stopLoading();
            web.destroy();
        }
        super.onDestroy();
    }

    static MainActivity current() {
        return current;
    }

    /** Toggles the background state of a ready page while the app is in the
     *  background. Returns whether it was done. */
    static boolean wakePage() {
        // Acts only while the app is in the background: one script switches the page's background
        // state off and on again. Returns false in the foreground or without a ready page.
        final MainActivity a = current;
        if (a == null || a.web == null || !a.pageReady || foreground) return false;
        a.runOnUiThread(() -> a.web.evaluateJavascript(
                "window.cordoBackground && (cordoBackground(false),"
                        + " cordoBackground(true))", null));
        return true;
    }

    /** Passes an inline reply to the page. Returns false when no ready page exists. */
    static boolean quickReply(String text, String fallbackId) {
        final MainActivity a = current;
        if (a == null || a.web == null || !a.pageReady) return false;
        // Both strings are passed as quoted literals, reply text first and fallbackId second.
        String js = "window.cordoQuickReply && window.cordoQuickReply("
                + JSONObject.quote(text) + "," + JSONObject.quote(fallbackId) + ")";
        a.runOnUiThread(() -> a.web.evaluateJavascript(js, null));
        return true;
    }

    /** Call state reported by the page; drives PiP and showing over the lock screen. */
    private static volatile boolean inCall, callVideo;

    /**
     * The state is stored even when no activity exists; otherwise the PiP parameters and the
     * lock-screen display are updated on the UI thread, in that order.
     */
    static void setCall(boolean active, boolean video) {
        inCall = active;
        callVideo = video;
        final MainActivity a = current;
        if (a == null) return;
        a.runOnUiThread(a::updatePipParams);
        a.runOnUiThread(() -> a.showOverLock(active));
    }

    // ---- Picture-in-Picture (Android) ----------------------------------------
    // A call minimizes to a floating window; auto-enter when leaving mid-call on API 31+.
    private PictureInPictureParams pipParams() {
        // Aspect ratio is 9:16 for video calls and 1:1 otherwise; on API 31 and up auto-enter
        // follows inCall, so leaving the app outside a call does not enter PiP.
        PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(callVideo ? new Rational(9, 16) : new Rational(1, 1));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            b.setAutoEnterEnabled(inCall).setSeamlessResizeEnabled(true);
        }
        return b.build();
    }

    private void updatePipParams() {
        // Skipped below API 26 or without the PiP feature; failures are only logged.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !hasPip()) return;
        try {
            setPictureInPictureParams(pipParams());
        } catch (Exception e) {
            Log.w("Cordo", "pip", e);
        }
    }

    private boolean hasPip() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE);
    }

    private boolean enterPip() {
        // False when there is no call, no PiP support, PiP is already active or the system refuses
        // or throws; onBackPressed then moves the task back instead.
        if (!inCall || !hasPip() || isInPictureInPictureMode()) return false;
        try {
            return enterPictureInPictureMode(pipParams());
        } catch (Exception e) {
            Log.w("Cordo", "pip", e);
            return false;
        }
    }

    /** Asks the page to stop an in-progress round-video recording. */
    private void stopRoundRecording() {
        if (web != null) {
            web.evaluateJavascript("window.cordoStopRound && window.cordoStopRound()", null);
        }
    }

    @Override
    protected void onStop() {
        // Leaving the screen always ends an in-progress round-video recording.
        stopRoundRecording();
        super.onStop();
    }

    @Override
    protected void onUserLeaveHint() {
        stopRoundRecording();
        super.onUserLeaveHint();
        // API < 31 only (setAutoEnterEnabled covers 31+).
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) enterPip();
    }

    private void notifyCallVisibility() {
        if (web == null) return;
        // Example: pausing into PiP gives foreground false and PiP true, so the page sees true;
        // below API 26 only foreground counts. The boolean is concatenated as a JavaScript true or
        // false.
        boolean visible = foreground
                || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && isInPictureInPictureMode());
        web.evaluateJavascript(
                "window.cordoCallVisibility && window.cordoCallVisibility(" + visible + ")", null);
    }

    @Override
    public void onPictureInPictureModeChanged(boolean inPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(inPip, newConfig);
        // Tell the page it's in/out of PiP so it can adapt the call UI.
        if (web != null) {
            web.evaluateJavascript("window.cordoPip && window.cordoPip(" + inPip + ")", null);
        }
        // Visibility is recomputed because closing or leaving the PiP window changes what the page
        // should show.
        notifyCallVisibility();
    }

    /**
     * Paints the system bars, their glyph style and the WebView backdrop for the
     * dark or light theme.
     */
    void applyBars(boolean dark) {
        // The light theme asks for dark status-bar glyphs, and dark navigation-bar glyphs from API
        // 26; the dark theme sets flags to 0, which replaces the whole system UI visibility value.
        int bar = dark ? Color.rgb(23, 26, 33) : Color.WHITE; // chrome, bar background
        getWindow().setStatusBarColor(bar);
        getWindow().setNavigationBarColor(bar);
        int flags = 0;
        if (!dark) {
            flags = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;                 // dark glyphs on light bar
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;        // dark glyphs on light bar
            }
        }
        getWindow().getDecorView().setSystemUiVisibility(flags);
        // Skipped while no WebView exists.
        if (web != null) {
            // Backdrop shown behind the page before it paints.
            web.setBackgroundColor(dark ? Color.rgb(15, 17, 22) : Color.rgb(244, 245, 249));
        }
    }

    /**
     * Persists the theme choice and repaints the bars of the live window.
     */
    static void applyTheme(Context context, boolean dark) {
        // Stores "dark" or "light", which onCreate reads on the next start; an empty value means
        // following the system night mode.
        context.getSharedPreferences("cordo_theme", MODE_PRIVATE)
                .edit().putString("mode", dark ? "dark" : "light").apply();
        final MainActivity a = current;
        if (a != null) a.runOnUiThread(() -> a.applyBars(dark));
    }

    /** Keeps the screen on and routes the volume keys to the voice-call stream
     *  while call audio is active, then restores both. */
    static void setAudio(boolean active, boolean video, String voice) {
        // Without a live activity nothing happens, and call audio is neither started nor stopped
        // here.
        final MainActivity a = current;
        if (a == null) return;
        a.runOnUiThread(() -> {
            if (active) {
                a.getWindow().addFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                a.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
                CallAudio.start(a, video, voice);
            } else {
                a.getWindow().clearFlags(
                        android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                a.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
                CallAudio.stop(a);
            }
        });
    }

    /** Forwards a headset button press to the page. */
    static void headsetButton() {
        // Unlike the other bridge methods there is no pageReady check; the script's own guard
        // makes it a no-op when cordoHeadset is missing.
        final MainActivity a = current;
        if (a == null || a.web == null) return;
        a.runOnUiThread(() -> a.web.evaluateJavascript(
                "window.cordoHeadset && cordoHeadset()", null));
    }
}
