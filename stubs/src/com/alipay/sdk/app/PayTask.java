/*
 * Stand-in for Alipay's PayTask (billing): no payment can be made here, so every order answers
 * unpaid, as if the user cancelled ("6001"), and no web page is taken over for paying.
 */
package com.alipay.sdk.app;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    private static final String TAG = "PayTask";
    private final Activity mActivity;

    public PayTask(Activity activity) {
        mActivity = activity;
    }

    /**
     * The result map: resultStatus "6001" (cancelled), an empty result and the memo.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Log.i(TAG, "payV2 from " + mActivity.getClass().getSimpleName() + " answers unpaid: " + orderInfo);
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "user cancelled");
        return result;
    }

    /**
     * Takes no page over: returns false, so the caller loads the url itself, and never calls back.
     */
    public boolean payInterceptorWithUrl(String url, boolean showLoading, H5PayCallback callback) {
        return false;
    }
}
