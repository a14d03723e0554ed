package ru.veltetra.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Отдаёт встроенные мелодии по content://<пакет>.ringtones/<имя>.
 * Только чтение.
 */
public final class RingtoneProvider extends ContentProvider {

    /**
     * Returns null for any unlisted key, and callers read null as "not built-in", so a new tune
     * needs a case here plus a matching asset file.
     */
    static String title(String key) { // название в списке мелодий
        switch (key) {
        case "vkontakte": return "ВКонтакте";
        case "messenger": return "Messenger";
        case "whatsapp":  return "WhatsApp";
        default:          return null;
        }
    }

    static Uri uri(Context ctx, String key) {
        return new Uri.Builder().scheme("content")
                .authority(ctx.getPackageName() + ".ringtones")
                .appendPath(key).build();
    }

    /**
     * Anything but exactly one segment maps to "", which title rejects; e.g. /whatsapp gives
     * "whatsapp", /a/b gives "".
     */
    private static String key(Uri uri) {
        return uri.getPathSegments().size() == 1 ? uri.getPathSegments().get(0) : "";
    }

    @Override public boolean onCreate() { return true; }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode)
            throws FileNotFoundException {
        String key = key(uri);
        // Only mode "r" is served; "w" or "rw" fail, and the asset path below is built only from
        // keys that title accepts.
        if (!"r".equals(mode) || title(key) == null || getContext() == null) {
            throw new FileNotFoundException();
        }
        try {
            // openFd works only on assets stored uncompressed in the package; its IOException is
            // rethrown as FileNotFoundException with the same message.
            return getContext().getAssets().openFd("web/ringtones/" + key + ".wav");
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
    }

    @Override public String getType(Uri uri) {
        return title(key(uri)) == null ? null : "audio/wav";
    }

    /**
     * No metadata cursor is offered; insert, delete and update all throw.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri u, String s, String[] a) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { throw new UnsupportedOperationException(); }
}
