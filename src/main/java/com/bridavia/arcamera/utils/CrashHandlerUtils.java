/*
 * The app's default uncaught-exception handler: it records the crash (Log.e and a stack-trace file
 * in the app's files/crash folder) and then hands the exception on to the handler that was
 * installed before it, which ends the process as usual.
 */
package com.bridavia.arcamera.utils;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.PrintWriter;

public class CrashHandlerUtils implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "CrashHandlerUtils";
    private static final CrashHandlerUtils sInstance = new CrashHandlerUtils();
    private Thread.UncaughtExceptionHandler mDefaultHandler;
    private boolean mInstalled;
    private File mCrashDir;

    public static CrashHandlerUtils getInstance() {
        return sInstance;
    }

    /**
     * A second init moves the crash folder to the new context and keeps the handler found first,
     * so the handlers never hand on to each other in a circle.
     */
    public void init(Context context) {
        mCrashDir = new File(context.getApplicationContext().getFilesDir(), "crash");
        if (!mInstalled) {
            mInstalled = true;
            mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        }
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "uncaught exception in " + thread.getName(), throwable);
        mCrashDir.mkdirs();
        try (PrintWriter writer = new PrintWriter(new File(mCrashDir, "crash-" + System.currentTimeMillis() + ".txt"))) {
            writer.println("thread: " + thread.getName());
            throwable.printStackTrace(writer);
        } catch (Exception e) {
            Log.e(TAG, "cannot write the crash file", e);
        }
        if (mDefaultHandler != null) {
            mDefaultHandler.uncaughtException(thread, throwable);
        }
    }
}
