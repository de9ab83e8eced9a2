/*
 * Base for camera screens that render through FURenderer. onCreate makes the window draw under a
 * transparent status bar and keeps the screen on, checks permissions and reads the front camera's
 * orientation. Subclasses then call initDefaultFURenderer, which depends on that orientation
 * already being read. The activity itself receives the renderer's debug and tracking callbacks.
 */
package com.bridavia.arcamera.base;

import android.hardware.Camera;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.utils.CameraUtils;
import com.bridavia.arcamera.utils.PermissionUtil;
import com.faceunity.FURenderer;

public class BaseNamaActivity extends BaseActivity implements FURenderer.OnFUDebugListener, FURenderer.OnTrackingStatusChangedListener {
    private static final String TAG = BaseNamaActivity.class.getSimpleName();
    protected FURenderer mFURenderer;
    /**
     * Read once in onCreate and passed to the renderer as its input image orientation.
     */
    protected int mFrontCameraOrientation;
    /**
     * Static and volatile, so a value written on any thread or screen is seen by all of them; it
     * is read through isNeedProSave, and nothing in this class writes it.
     */
    protected static volatile boolean isNeedProSave = false;

    public static boolean isNeedProSave() {
        return isNeedProSave;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // UI层面
        setStatusBarColor(R.color.transparent);
        // Lays content out behind the status bar, which setStatusBarColor has just made
        // transparent.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // 所需权限
        PermissionUtil.checkPermissions(this);

        // 人脸方向
        mFrontCameraOrientation = CameraUtils.getCameraOrientation(Camera.CameraInfo.CAMERA_FACING_FRONT);

    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }


    @Override
    public void onFpsChange(double fps, double renderTime) {

    }

    @Override
    public void onTrackStatusChanged(int type, int status) {
        // Logs only when the status is zero or below and the type is none of 1024, 32768 or 8;
        // nothing else reacts to tracking changes.
        if (status <= 0 && type != 1024 &&
                type != 32768 && type != 8) {
            Log.d(TAG, "onTrackStatusChanged 检测到人脸");
        }
    }

    protected FURenderer initDefaultFURenderer() {
        // Builds a renderer for up to four faces with 3D Animoji on and this activity as both
        // listeners, then stores it in mFURenderer for subclasses to use; it must run after
        // onCreate so that the orientation is set.
        FURenderer fu = new FURenderer.Builder(this)
                .maxFaces(4)
                .inputTextureType(1)
                .setOnFUDebugListener(this)
                .setNeedAnimoji3D(true)
                .inputImageOrientation(mFrontCameraOrientation)
                .setOnTrackingStatusChangedListener(this)
                .build();
        Log.d(TAG, "initDefaultFURenderer :" + FURenderer.getVersion());
        mFURenderer = fu;
        return mFURenderer;
    }
}
