package ru.veltetra.app;

import android.app.NotificationManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;
import android.webkit.WebView;

import org.json.JSONObject;

/** Проверка WebView, в котором работает страница, и системные экраны, которые чинят найденное. */
final class Compat {
    private Compat() {}

    static JSONObject status(Context ctx) throws Exception {
        PackageInfo wv = WebView.getCurrentWebViewPackage();
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        NotificationManager nm = ctx.getSystemService(NotificationManager.class);
        return new JSONObject()
                .put("webview", new JSONObject()
                        .put("package", wv == null ? "" : wv.packageName)
                        .put("version", wv == null ? "" : wv.versionName))
                .put("battery", pm.isIgnoringBatteryOptimizations(ctx.getPackageName()))
                .put("notifications", nm.areNotificationsEnabled());
    }

    /** Открывает экран для ключа из status; false — ключ неизвестен или экрана нет. */
    static boolean open(Context ctx, String what) {
        Intent i;
        switch (what) {
            case "battery":
                i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + ctx.getPackageName()));
                break;
            case "notifications":
                i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, ctx.getPackageName());
                break;
            case "webview":
                PackageInfo wv = WebView.getCurrentWebViewPackage();
                i = market(wv == null ? "com.google.android.webview" : wv.packageName);
                break;
            default:
                return false;
        }
        try {
            ctx.startActivity(i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /** Страница пакета в магазине, без магазина — в браузере. */
    static void openStore(Context ctx, String pkg) {
        try {
            ctx.startActivity(market(pkg).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            try {
                ctx.startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("https://play.google.com/store/apps/details?id=" + pkg))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            } catch (Exception e2) {
                Log.w("Cordo", "store", e2);
            }
        }
    }

    private static Intent market(String pkg) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg));
    }
}
