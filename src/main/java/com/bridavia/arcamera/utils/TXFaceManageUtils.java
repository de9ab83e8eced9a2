/*
 * Daily use quota of the server-side face transformations, counted per TXFaceEnum type. The count
 * is kept in ACache as {day (yyyyMMdd), uses that day}; a new day starts again from zero.
 */
package com.bridavia.arcamera.utils;

import com.bridavia.arcamera.entity.TXFaceEnum;

import java.util.Calendar;

public class TXFaceManageUtils {
    /**
     * Uses allowed per type and day.
     */
    public static final int DAILY_LIMIT = 10;
    private static final String KEY_PREFIX = "TXFaceUse_";

    public static synchronized int getRemain(TXFaceEnum type) {
        return Math.max(0, DAILY_LIMIT - usedToday(type));
    }

    /**
     * Counts one use; the callers call it only after a successful result.
     */
    public static synchronized void use(TXFaceEnum type) {
        ACache.staticPut(KEY_PREFIX + type.name(), new int[]{today(), usedToday(type) + 1});
    }

    private static int usedToday(TXFaceEnum type) {
        Object saved = ACache.staticGet(KEY_PREFIX + type.name());
        if (saved instanceof int[] && ((int[]) saved)[0] == today()) {
            return ((int[]) saved)[1];
        }
        return 0;
    }

    private static int today() {
        Calendar calendar = Calendar.getInstance();
        return calendar.get(Calendar.YEAR) * 10000 + (calendar.get(Calendar.MONTH) + 1) * 100
                + calendar.get(Calendar.DAY_OF_MONTH);
    }
}
