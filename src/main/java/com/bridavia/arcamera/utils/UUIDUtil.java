/*
 * The device id the app uses as its client id when nobody is logged in: Android's ANDROID_ID, or,
 * where the device gives none, a random UUID made once and kept in ACache.
 */
package com.bridavia.arcamera.utils;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import java.util.UUID;

public class UUIDUtil {
    private static final String KEY_RANDOM_ID = "randomAndroidId";

    public static synchronized String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!TextUtils.isEmpty(id)) {
            return id;
        }
        ACache cache = ACache.get(context);
        Object saved = cache.getAsObject(KEY_RANDOM_ID);
        if (saved == null) {
            saved = UUID.randomUUID().toString();
            cache.put(KEY_RANDOM_ID, (String) saved);
        }
        return (String) saved;
    }
}
