/*
 * Stand-in for ByteDance AppLog (analytics): sends nothing. It keeps the config it was started
 * with and writes each page visit (resume to pause, with its length) to the config's logger, or to
 * android.util.Log when none is set. Nothing is recorded before init, or while it is not started.
 */
package com.bytedance.applog;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

public class AppLog {
    private static final String TAG = "AppLog";
    private static InitConfig sConfig;
    private static String sPage;
    private static long sResumeTime;

    public static void init(Context context, InitConfig config) {
        sConfig = config;
        log("init " + context.getPackageName() + " " + config);
    }

    public static void onResume(Activity activity) {
        if (sConfig == null || !sConfig.autoStart) {
            return;
        }
        sPage = activity.getClass().getSimpleName();
        sResumeTime = SystemClock.elapsedRealtime();
        log("page start " + sPage);
    }

    public static void onPause(Activity activity) {
        if (sConfig == null || !sConfig.autoStart || !activity.getClass().getSimpleName().equals(sPage)) {
            return;
        }
        log("page end " + sPage + " after " + (SystemClock.elapsedRealtime() - sResumeTime) + " ms");
        sPage = null;
    }

    private static void log(String msg) {
        if (sConfig.logger != null) {
            sConfig.logger.log(msg, null);
        } else {
            Log.d(TAG, msg);
        }
    }
}
