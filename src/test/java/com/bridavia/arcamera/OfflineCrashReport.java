package com.bridavia.arcamera;

import android.content.Context;

import com.tencent.bugly.crashreport.CrashReport;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Keeps the crash reporter (the real Bugly SDK, which a start after privacy consent turns on) off
 * the network in the tests: it would send to its own servers, and only this machine is reachable.
 */
@Implements(CrashReport.class)
public class OfflineCrashReport {
    @Implementation
    protected static void initCrashReport(Context context, String appId, boolean isDebug) {
    }
}
