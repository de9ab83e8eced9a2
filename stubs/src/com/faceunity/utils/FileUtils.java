/*
 * Stand-in for the effects SDK's FileUtils: the external cache folder, file copies, and the copy of
 * the face templates from the assets folder "change_face" into the app's files folder.
 */
package com.faceunity.utils;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    private static final String TAG = "FileUtils";
    private static final String CHANGE_FACE_DIR = "change_face";

    /**
     * The external cache folder, or the internal one when no external storage is mounted.
     */
    public static File getExternalCacheDir(Context context) {
        File dir = context.getExternalCacheDir();
        return dir != null ? dir : context.getCacheDir();
    }

    public static void copyFile(File src, File dest) throws IOException {
        dest.getParentFile().mkdirs();
        try (InputStream in = new FileInputStream(src)) {
            copy(in, dest);
        }
    }

    /**
     * Copies assets/change_face (and its sub folders) to files/change_face; copies nothing when the
     * assets hold no such folder.
     */
    public static void copyAssetsChangeFaceTemplate(Context context) {
        try {
            copyAssets(context.getAssets(), CHANGE_FACE_DIR, new File(context.getFilesDir(), CHANGE_FACE_DIR));
        } catch (IOException e) {
            Log.e(TAG, "copyAssetsChangeFaceTemplate", e);
        }
    }

    private static void copyAssets(AssetManager assets, String path, File dest) throws IOException {
        String[] names = assets.list(path);
        if (names == null) {
            return;
        }
        for (String name : names) {
            String child = path + "/" + name;
            String[] grandChildren = assets.list(child);
            if (grandChildren != null && grandChildren.length > 0) {
                copyAssets(assets, child, new File(dest, name));
            } else {
                dest.mkdirs();
                try (InputStream in = assets.open(child)) {
                    copy(in, new File(dest, name));
                }
            }
        }
    }

    static void copy(InputStream in, File dest) throws IOException {
        try (OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
        }
    }
}
