/*
 * Use quota of the server-side face transformations, counted per TXFaceEnum type. The count of uses
 * is kept in ACache, so it holds across starts; once a type has used up its quota,
 * txface_count_hint ("no uses of this feature left") is all the callers show.
 */
package com.bridavia.arcamera.utils;

import com.bridavia.arcamera.entity.TXFaceEnum;

public class TXFaceManageUtils {
    /**
     * Uses allowed per type.
     */
    private static final int LIMIT = 10;
    private static final String KEY_PREFIX = "TXFaceUse_";

    public static synchronized int getRemain(TXFaceEnum type) {
        return Math.max(0, LIMIT - used(type));
    }

    /**
     * Counts one use; the callers call it only after a successful result.
     */
    public static synchronized void use(TXFaceEnum type) {
        ACache.staticPut(KEY_PREFIX + type.name(), used(type) + 1);
    }

    private static int used(TXFaceEnum type) {
        return (int) ACache.staticGet(KEY_PREFIX + type.name(), 0);
    }
}
