/*
 * Wraps the platform BiometricPrompt. available() reports whether a weak biometric is enrolled.
 * authenticate() shows the prompt on the UI thread of MainActivity.current() while the calling
 * thread blocks on a latch, then returns JSON with "ok" and, on failure, an optional "error"
 * message.
 */
package ru.veltetra.app;

import android.content.Context;
import android.hardware.biometrics.BiometricManager;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Build;
import android.os.CancellationSignal;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Разблокировка Cordo по отпечатку пальца / лицу (API 29+, BiometricPrompt).
 * На старых устройствах available() возвращает false.
 */
final class Biometric {
  private Biometric() {}

  /** Доступна ли биометрия на устройстве (есть датчик и хотя бы один отпечаток/лицо). */
  static boolean available(Context ctx) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) return false;
    BiometricManager bm = ctx.getSystemService(BiometricManager.class);
    if (bm == null) return false;
    // API 30 introduced authenticator classes, so weak biometrics are requested explicitly there;
    // API 29 falls back to the argument-less check.
    int r = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
        ? bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK)
        : bm.canAuthenticate();
    return r == BiometricManager.BIOMETRIC_SUCCESS;
  }

  /** Вызывается в фоновом потоке: показывает системный диалог и ждёт исход. */
  static JSONObject authenticate(Context ctx) throws Exception {
    JSONObject res = new JSONObject().put("ok", false);
    final MainActivity act = MainActivity.current();
    if (act == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return res.put("error", "недоступно");
    }
    // Single-element arrays carry results from the UI-thread callbacks back to this thread;
    // success, an error, the PIN button or a failure while building the prompt each count the
    // latch down.
    final CountDownLatch done = new CountDownLatch(1);
    final boolean[] ok = {false};
    final String[] err = {null};
    final CancellationSignal cancel = new CancellationSignal();

    act.runOnUiThread(() -> {
      try {
        // Pressing the PIN button releases the latch with ok still false and no error, so the
        // caller receives {"ok":false} without an "error" key.
        BiometricPrompt prompt = new BiometricPrompt.Builder(act)
            .setTitle("Разблокировать Cordo")
            .setSubtitle("Отпечаток пальца или лицо")
            .setNegativeButton("PIN-код", act.getMainExecutor(), (d, w) -> done.countDown())
            .build();
        prompt.authenticate(cancel, act.getMainExecutor(),
            new BiometricPrompt.AuthenticationCallback() {
              @Override public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) {
                ok[0] = true; done.countDown();
              }
              @Override public void onAuthenticationError(int code, CharSequence s) {
                err[0] = s == null ? null : s.toString(); done.countDown();
              }
            });
      } catch (Exception e) {
        err[0] = e.getMessage(); done.countDown();
      }
    });

    // If nothing happens within 90 seconds, the prompt is cancelled and whatever was recorded so
    // far (normally ok false) is returned.
    if (!done.await(90, TimeUnit.SECONDS)) cancel.cancel();
    res.put("ok", ok[0]);
    if (!ok[0] && err[0] != null) res.put("error", err[0]);
    return res;
  }
}
