/*
 * Stand-in for the effects SDK's MiscUtil: date-stamped file names, the file path behind a
 * picked Uri, and Bitmap saving as JPEG or PNG; each save returns the written path (null when
 * writing failed).
 */
package com.faceunity.utils;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class MiscUtil {
    private static final String TAG = "MiscUtil";

    /**
     * Down to the millisecond, so two saves in the same second get different names.
     */
    public static String getCurrentDate() {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(new Date());
    }

    public static String getCurrentPhotoName() {
        return "ARSnap_" + getCurrentDate() + ".jpg";
    }

    /**
     * A file:// Uri gives its path; a content:// Uri gives the media store's DATA column when it
     * names a readable file, otherwise the content is copied into the cache folder and that copy's
     * path is returned. When the Uri cannot be read, the path of no file (the callers check that
     * the file exists).
     */
    public static String getFileAbsolutePath(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = context.getContentResolver().query(uri,
                new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                String path = cursor.getString(0);
                if (path != null && new File(path).canRead()) {
                    return path;
                }
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "getFileAbsolutePath: no DATA column for " + uri, e);
        }
        String ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(context.getContentResolver().getType(uri));
        File copy = new File(FileUtils.getExternalCacheDir(context), "picked_" + getCurrentDate() + (ext == null ? "" : "." + ext));
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            FileUtils.copy(in, copy);
            return copy.getAbsolutePath();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "getFileAbsolutePath: cannot read " + uri, e);
            copy.delete();
            return copy.getAbsolutePath();
        }
    }

    public static String saveBitmap(Bitmap bitmap, String dir, String name) {
        return save(bitmap, dir, name, Bitmap.CompressFormat.JPEG, ".jpg");
    }

    public static String saveBitmap2Png(Bitmap bitmap, String dir, String name) {
        return save(bitmap, dir, name, Bitmap.CompressFormat.PNG, ".png");
    }

    /**
     * Writes the bitmap into dir (made if missing) under name, its extension replaced by ext.
     */
    private static String save(Bitmap bitmap, String dir, String name, Bitmap.CompressFormat format, String ext) {
        int dot = name.lastIndexOf('.');
        File file = new File(dir, (dot > 0 ? name.substring(0, dot) : name) + ext);
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(format, 100, out);
            return file.getAbsolutePath();
        } catch (IOException e) {
            Log.e(TAG, "save " + file, e);
            return null;
        }
    }
}
