/*
 * Tells which phone maker the app runs on, from Build.MANUFACTURER and Build.BRAND.
 */
package com.bridavia.arcamera.utils;

import android.os.Build;

public class BrandUtils {
    public static boolean isXiaomi() {
        return "xiaomi".equalsIgnoreCase(Build.MANUFACTURER) || "xiaomi".equalsIgnoreCase(Build.BRAND);
    }
}
