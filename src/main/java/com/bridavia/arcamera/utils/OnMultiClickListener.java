/*
 * A click listener that drops repeated taps: a click less than MIN_CLICK_DELAY_TIME after the last
 * accepted one is ignored, so a double tap cannot start the same action twice. One instance may
 * serve several views; the interval then counts across all of them.
 */
package com.bridavia.arcamera.utils;

import android.os.SystemClock;
import android.view.View;

public abstract class OnMultiClickListener implements View.OnClickListener {
    private static final long MIN_CLICK_DELAY_TIME = 1000;
    /**
     * Starts one interval back, so the very first click is always accepted.
     */
    private long mLastClickTime = -MIN_CLICK_DELAY_TIME;

    protected abstract void onMultiClick(View v);

    @Override
    public void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        if (now - mLastClickTime >= MIN_CLICK_DELAY_TIME) {
            mLastClickTime = now;
            onMultiClick(v);
        }
    }
}
