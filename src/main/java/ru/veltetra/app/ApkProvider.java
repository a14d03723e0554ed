/*
 * Exposes the downloaded update package to other apps through a content URI. uri() builds the
 * address, while openFile and query both resolve to the one file returned by Updater.apkFile, so
 * the URI path is never consulted. Insert, delete and update accept calls but change nothing.
 */
package ru.veltetra.app;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/** Отдаёт установщику скачанный APK через content URI. */
public class ApkProvider extends ContentProvider {

  static Uri uri(Context c) {
    // The authority is the package name plus ".apk"; the fixed path segment is only cosmetic,
    // since every request maps to the same file.
    return Uri.parse("content://" + c.getPackageName() + ".apk/cordo-update.apk");
  }

  private File file() { return Updater.apkFile(getContext()); }

  @Override public boolean onCreate() { return true; }

  @Override public String getType(Uri u) { return "application/vnd.android.package-archive"; }

  @Override public ParcelFileDescriptor openFile(Uri u, String mode) throws FileNotFoundException {
    File f = file();
    // A missing download surfaces to the reader as FileNotFoundException rather than an empty
    // stream.
    if (!f.exists()) throw new FileNotFoundException("нет файла обновления");
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
  }

  @Override public Cursor query(Uri u, String[] p, String s, String[] a, String sort) {
    MatrixCursor cur = new MatrixCursor(new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
    File f = file();
    // The projection is ignored; with no file the cursor keeps both columns and has zero rows.
    if (f.exists()) cur.addRow(new Object[]{"Cordo.apk", f.length()});
    return cur;
  }

  @Override public Uri insert(Uri u, ContentValues v) { return null; }
  @Override public int delete(Uri u, String s, String[] a) { return 0; }
  @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
}
