/*
 * Manages call audio for one call session, held entirely in static state. start() enters
 * communication mode and, once per session, registers a device listener and a media-button
 * session; it then stores the video flag and requested route and calls apply(). apply() turns the
 * stored route, or a priority fallback, into a device choice and updates the proximity wake lock,
 * and stop() undoes all of it. routes() and info() report available and current routes as JSON,
 * and device changes re-enter through reapply() on the main thread.
 */
package ru.veltetra.app;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.media.session.PlaybackState;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.KeyEvent;

import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Управление звуком во время звонка: маршрут вывода (динамик / гарнитура /
 * Bluetooth), режим общения, WakeLock у уха и MediaSession для кнопки гарнитуры.
 */
final class CallAudio {
  private static final String TAG = "Cordo";
  private static final Handler main = new Handler(Looper.getMainLooper());
  private static PowerManager.WakeLock proximity;
  private static MediaSession session;
  private static AudioDeviceCallback devCb;
  /**
   * active is true between start() and stop(); scoRequested records that startBluetoothSco was
   * issued on pre-API-31 devices, so apply() stops SCO only if it was started.
   */
  private static boolean active;
  private static boolean scoRequested;

  private CallAudio() {}

  /**
   * Начать звонок (режим общения, слушатель устройств, кнопка гарнитуры) и
   * применить маршрут; пустая строка выбирает маршрут по умолчанию, null оставляет прежний.
   */
  static synchronized void start(Context context, boolean videoCall, String wanted) {
    Context ctx = context.getApplicationContext();
    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // Setup runs only on the first start of a session, and route is reset to automatic here; later
    // calls only change the video flag and route, and a null wanted keeps the current choice.
    if (!active) {
      active = true;
      route = "";
      am.setMode(AudioManager.MODE_IN_COMMUNICATION);
      // Подхватываем подключение/отключение гарнитуры и переприменяем маршрут.
      if (devCb == null) {
        am.registerAudioDeviceCallback(devCb = new AudioDeviceCallback() {
          @Override public void onAudioDevicesAdded(AudioDeviceInfo[] info) {
            // Reapplying is deferred 300 ms on the main thread; reapply() drops the post if stop()
            // ran in the meantime.
            main.postDelayed(() -> reapply(ctx), 300);
          }
          @Override public void onAudioDevicesRemoved(AudioDeviceInfo[] info) {
            main.postDelayed(() -> reapply(ctx), 300);
          }
        }, main);
      }
      startSession(ctx);
    }
    video = videoCall;
    if (wanted != null) route = wanted;
    apply(ctx);
  }

  /** Закрыть сессию: вернуть обычный режим и погасить WakeLock. */
  static synchronized void stop(Context ctx) {
    ctx = ctx.getApplicationContext();
    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // When no session is open nothing is changed, so repeated stop() calls have no effect.
    if (!active) return;
    active = false;
    route = "";
    scoRequested = false;
    // API 31+ routes through the communication device; older releases reset SCO and speakerphone
    // by hand.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) am.clearCommunicationDevice();
    else {
      try { am.stopBluetoothSco(); am.setBluetoothScoOn(false); } catch (Exception ignored) {}
      am.setSpeakerphoneOn(false);
    }
    am.setMode(AudioManager.MODE_NORMAL);
    if (devCb != null) { am.unregisterAudioDeviceCallback(devCb); devCb = null; }
    setProximity(ctx, false);
    if (session != null) { session.setActive(false); session.release(); session = null; }
  }

  /** Переприменить маршрут (устройство подключили/отключили во время сессии). */
  private static synchronized void reapply(Context ctx) {
    if (!active) return;
    apply(ctx);
  }

  /** Доступные маршруты вывода звука для звонка. */
  static JSONArray routes(Context ctx) {
    JSONArray out = new JSONArray();
    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    // Before API 31 an earpiece is assumed on telephony hardware; from API 31 it counts only if
    // the device list contains one.
    boolean hasEarpiece = Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        && ctx.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    String wiredName = null, btName = null;
    List<AudioDeviceInfo> devices = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
        ? am.getAvailableCommunicationDevices()
        : Arrays.asList(am.getDevices(AudioManager.GET_DEVICES_OUTPUTS));
    for (AudioDeviceInfo d : devices) {
      switch (routeOf(d)) {
        case "earpiece": hasEarpiece = true; break;
        case "wired": wiredName = name(d, "Наушники"); break;
        case "bluetooth": btName = name(d, "Bluetooth"); break;
      }
    }
    // Старые Android могут не перечислить подключённую Bluetooth-гарнитуру
    // среди устройств вывода — проверяем профиль гарнитуры напрямую.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S
        && btName == null
        && am.isBluetoothScoAvailableOffCall()) {
      BluetoothAdapter bt = BluetoothAdapter.getDefaultAdapter();
      if (bt != null
          && bt.getProfileConnectionState(BluetoothProfile.HEADSET)
          == BluetoothProfile.STATE_CONNECTED) {
        btName = "Bluetooth";
      }
    }
    try {
      // The earpiece is hidden while a wired headset is present, and speaker is always offered.
      // Example: a pre-API-31 phone with wired headphones and no Bluetooth yields [speaker,
      // wired].
      if (hasEarpiece && wiredName == null)
        out.put(new JSONObject().put("id", "earpiece").put("name", "Телефон"));
      out.put(new JSONObject().put("id", "speaker").put("name", "Динамик"));
      if (wiredName != null) out.put(new JSONObject().put("id", "wired").put("name", wiredName));
      if (btName != null) out.put(new JSONObject().put("id", "bluetooth").put("name", btName));
    } catch (Exception ignored) {}
    return out;
  }

  private static String routeOf(AudioDeviceInfo d) {
    if (d == null) return "";
    switch (d.getType()) {
      case AudioDeviceInfo.TYPE_BUILTIN_EARPIECE: return "earpiece";
      case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER: return "speaker";
      case AudioDeviceInfo.TYPE_WIRED_HEADSET:
      case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
      case AudioDeviceInfo.TYPE_USB_HEADSET: return "wired";
      case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
      case AudioDeviceInfo.TYPE_BLE_HEADSET: return "bluetooth";
      default: return "";
    }
  }

  static synchronized JSONObject info(Context ctx) throws Exception {
    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    JSONArray r = routes(ctx);
    String cur = currentRoute(ctx, am, r);
    // Reading the state also refreshes the proximity lock, keeping it on only for an active audio
    // call heard through the earpiece.
    if (active) setProximity(ctx, cur.equals("earpiece") && !video);
    return new JSONObject().put("routes", r).put("current", cur).put("active", active);
  }

  private static String currentRoute(Context ctx, AudioManager am, JSONArray routes) {
    if (!active) return "";
    // On API 31+ the answer comes from the current communication device, so a device of an
    // unmapped type gives an empty string.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) return routeOf(am.getCommunicationDevice());
    if (scoRequested) {
      // Registering a null receiver returns the last sticky SCO state broadcast without
      // subscribing; only the CONNECTED state counts as Bluetooth.
      Intent st = ctx.registerReceiver(null, new IntentFilter(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED));
      if (st != null && st.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1)
          == AudioManager.SCO_AUDIO_STATE_CONNECTED) return "bluetooth";
    }
    if (am.isSpeakerphoneOn()) return "speaker";
    // Without speakerphone or connected SCO, audio is reported as the wired headset if one is
    // listed, otherwise the earpiece.
    return has(routes, "wired") ? "wired" : "earpiece";
  }

  private static String name(AudioDeviceInfo d, String fallback) {
    CharSequence raw = d.getProductName();
    String n = raw == null ? "" : raw.toString().trim();
    // Пустое имя или имя модели телефона заменяем общим названием.
    if (n.isEmpty() || n.equalsIgnoreCase(Build.MODEL)) return fallback;
    return n;
  }

  private static boolean has(JSONArray routes, String id) {
    for (int i = 0; i < routes.length(); i++)
      if (id.equals(routes.optJSONObject(i).optString("id"))) return true;
    return false;
  }

  /**
   * Requested route id; an empty string means automatic selection in apply().
   */
  private static String route = "";
  private static boolean video;

  private static void apply(Context ctx) {
    JSONArray routes = routes(ctx);
    String want = route;
    // A stored route is honoured only while routes() still lists it. Example: route "bluetooth"
    // after the headset disconnects, with wired headphones present, falls back to "wired"; with
    // nothing attached an audio call gets "earpiece" if listed and a video call gets "speaker".
    if (want.isEmpty() || !has(routes, want)) {
      // Приоритет: БТ → проводная → телефон (аудио) / динамик (видео).
      want = has(routes, "bluetooth") ? "bluetooth"
          : has(routes, "wired") ? "wired"
          : video || !has(routes, "earpiece") ? "speaker" : "earpiece";
    }
    AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        AudioDeviceInfo target = null;
        // The first available communication device whose type maps to the wanted id is chosen.
        for (AudioDeviceInfo d : am.getAvailableCommunicationDevices())
          if (routeOf(d).equals(want)) { target = d; break; }
        // Нет подходящего устройства — возвращаемся к маршруту по умолчанию.
        if (target == null) {
          am.clearCommunicationDevice();
        } else if (!am.setCommunicationDevice(target)) {
          Log.w(TAG, "Маршрут звонка недоступен: " + want);
          am.clearCommunicationDevice();
        }
      } else {
        if (want.equals("bluetooth")) {
          am.setSpeakerphoneOn(false);
          // startBluetoothSco is issued once per request; repeated applies to Bluetooth only
          // re-assert the SCO flag.
          if (!scoRequested) am.startBluetoothSco();
          scoRequested = true;
          am.setBluetoothScoOn(true);
        } else {
          if (scoRequested) { am.stopBluetoothSco(); am.setBluetoothScoOn(false); }
          scoRequested = false;
          am.setSpeakerphoneOn(want.equals("speaker"));
        }
      }
    } catch (Exception e) { Log.w(TAG, "маршрут звука", e); }
    // The lock follows the route actually reported, not the requested one, so a Bluetooth request
    // whose SCO link is not yet connected reports wired or earpiece here.
    setProximity(ctx, currentRoute(ctx, am, routes).equals("earpiece") && !video);
  }

  private static void setProximity(Context ctx, boolean on) {
    PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
    if (on) {
      // An existing lock is kept rather than re-acquired, and devices without this wake-lock level
      // are skipped silently.
      if (proximity == null && pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
        proximity = pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "cordo:proximity");
        proximity.setReferenceCounted(false);
        // Датчик у уха гасит экран, пока телефон у лица; блокировка
        // снимается не позже чем через 4 часа.
        proximity.acquire(4 * 60 * 60 * 1000L);
      }
    } else if (proximity != null) {
      // The screen stays off until the phone leaves the face.
      try { proximity.release(PowerManager.RELEASE_FLAG_WAIT_FOR_NO_PROXIMITY); } catch (Exception ignored) {}
      proximity = null;
    }
  }

  private static void startSession(Context ctx) {
    try {
      session = new MediaSession(ctx, "CordoCall");
      session.setCallback(new MediaSession.Callback() {
        @Override public boolean onMediaButtonEvent(Intent intent) {
          // Only key-up events of hook, play/pause, call and end-call keys reach
          // MainActivity.headsetButton(), so one press fires it once.
          KeyEvent k = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
          if (k != null && k.getAction() == KeyEvent.ACTION_UP) {
            int c = k.getKeyCode();
            if (c == KeyEvent.KEYCODE_HEADSETHOOK || c == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE
                || c == KeyEvent.KEYCODE_MEDIA_PLAY || c == KeyEvent.KEYCODE_MEDIA_PAUSE
                || c == KeyEvent.KEYCODE_CALL || c == KeyEvent.KEYCODE_ENDCALL) {
              MainActivity.headsetButton();
            }
          }
          // Returning true consumes every media button event, including key-down and unmatched
          // keys.
          return true;
        }
      });
      session.setPlaybackState(new PlaybackState.Builder()
          .setActions(PlaybackState.ACTION_PLAY_PAUSE).setState(PlaybackState.STATE_PLAYING, 0, 1f).build());
      session.setActive(true);
    } catch (Exception e) { Log.w(TAG, "кнопка гарнитуры", e); }
  }

}
