/*
 * Stand-in for the effects SDK's Constant: where saved photos and videos go (made on first use)
 * and the nanoseconds in a millisecond.
 */
package com.faceunity.utils;

import android.os.Environment;

import java.io.File;

public class Constant {
    public static final String PHOTO_FILE_PATH = folder(Environment.DIRECTORY_DCIM, "Camera");
    public static final String VIDEO_FILE_PATH = folder(Environment.DIRECTORY_MOVIES, "ARSnap");
    public static final long NANO_IN_ONE_MILLI_SECOND = 1000000L;

    private static String folder(String publicDir, String name) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(publicDir), name);
        dir.mkdirs();
        return dir.getAbsolutePath();
    }
}
