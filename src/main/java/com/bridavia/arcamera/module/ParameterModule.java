/*
 * Parameters the app takes from its server: the prices of the two VIP plans in fen and the audit
 * flag (true while the store reviews the app, which hides the banner). getSKU and getIsAudit fetch
 * them on a ThreadHelper worker and keep them in static fields; until then the defaults hold.
 */
package com.bridavia.arcamera.module;

import android.util.Log;

import com.bridavia.arcamera.utils.ThreadHelper;

import org.json.JSONObject;

public class ParameterModule {
    private static final String TAG = "ParameterModule";
    private static volatile int MONTH = 2500;
    private static volatile int SEMESTER = 12000;
    private static volatile boolean audit = false;

    public static void getSKU() {
        ThreadHelper.getInstance().execute(() -> {
            try {
                JSONObject reply = VipModule.post("param/sku", new JSONObject());
                MONTH = reply.getInt("month");
                SEMESTER = reply.getInt("semester");
            } catch (Exception e) {
                Log.e(TAG, "getSKU: " + e);
            }
        });
    }

    public static void getIsAudit() {
        ThreadHelper.getInstance().execute(() -> {
            try {
                audit = VipModule.post("param/audit", new JSONObject()).getBoolean("audit");
            } catch (Exception e) {
                Log.e(TAG, "getIsAudit: " + e);
            }
        });
    }

    /**
     * Price of one month, in fen.
     */
    public static int getMONTH() {
        return MONTH;
    }

    /**
     * Price of six months, in fen.
     */
    public static int getSEMESTER() {
        return SEMESTER;
    }

    public static boolean isAudit() {
        return audit;
    }
}
