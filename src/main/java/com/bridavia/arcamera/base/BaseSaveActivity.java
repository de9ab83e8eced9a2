/*
 * Base of the screens that save or share a finished shot. It holds the source path and the
 * watermarked share copy, tells the subclass when the shot needs a subscription before it may
 * leave the app (checkVip), and reports save and share outcomes to analytics. The footer
 * callbacks have plain defaults, because ShowTXActivity and MattingImageActivity extend this class
 * without a SaveFootView; the screens with one override them.
 */
package com.bridavia.arcamera.base;

import android.util.Log;

import com.bridavia.arcamera.ui.SaveFootView;
import com.bridavia.arcamera.utils.SensorsDataUtil;

import java.io.File;

public class BaseSaveActivity extends BaseActivity implements SaveFootView.OnSaveClickListener {
    private static final String TAG = "BaseSaveActivity";
    protected String mFilePath;
    /**
     * The watermarked copy made for sharing; a later save copies it instead of redoing the work.
     */
    protected File mShareFile;

    /**
     * True when the shot used pro effects and the user is not VIP: the subclass then opens the
     * subscription screen instead of saving or sharing.
     */
    protected boolean checkVip() {
        return BaseNamaActivity.isNeedProSave() && !BaseApplication.isVip();
    }

    protected void saveSensorsData(String type, String result, boolean isCrop) {
        trackWorks("ArSaveWorks", type, result, isCrop);
    }

    protected void shareSensorsData(String type, String result, boolean isCrop) {
        trackWorks("ArShareWorks", type, result, isCrop);
    }

    private void trackWorks(String event, String type, String result, boolean isCrop) {
        SensorsDataUtil.addtrackData("type", type);
        SensorsDataUtil.addtrackData("result", result);
        SensorsDataUtil.addtrackData("is_crop", String.valueOf(isCrop));
        SensorsDataUtil.track(event);
    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    public void onSave() {
        Log.w(TAG, getClass().getSimpleName() + " has no save action");
    }

    @Override
    public void onShare() {
        Log.w(TAG, getClass().getSimpleName() + " has no share action");
    }
}
