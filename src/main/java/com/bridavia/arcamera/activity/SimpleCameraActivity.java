/*
 * Camera screen built on Camera1Renderer and FURenderer. The shutter captures one effect-processed
 * frame, saves it to the cache directory, returns its path with RESULT_OK and finishes; back
 * returns RESULT_CANCELED. Capturing uses the same flag handshake as the photo screen: takePic
 * sets flags on the UI thread, and the next onDrawFrame on the GL thread consumes them.
 * BaseCameraRenderer's static scale class is set to 1 for the lifetime of this screen and set back
 * to 0 in onDestroy.
 */
package com.bridavia.arcamera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseNamaActivity;
import com.bridavia.arcamera.renderer.BaseCameraRenderer;
import com.bridavia.arcamera.renderer.Camera1Renderer;
import com.bridavia.arcamera.renderer.OnRendererStatusListener;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.faceunity.gles.core.GlUtil;
import com.faceunity.utils.BitmapUtil;
import com.faceunity.utils.FileUtils;
import com.faceunity.utils.MiscUtil;

/**
 * 拍照页面，可切换前后置摄像头，拍照后将图片路径返回给源页
 */

public class SimpleCameraActivity extends BaseNamaActivity implements OnRendererStatusListener {
    private static final String TAG = "SimpleCameraActivity";
    private BaseCameraRenderer mCameraRenderer;
    private GLSurfaceView mGlSurfaceView;
    /**
     * Consumed by the first frame drawn after takePic, so one press yields exactly one captured
     * frame.
     */
    private boolean mIsNeedTakePic = false;
    /**
     * Volatile because the UI thread reads it in takePic and the read-back listener writes it; it
     * blocks repeat presses until the capture finishes.
     */
    protected volatile boolean mIsTakingPic = false;

    private OnMultiClickListener onMultiClickListener = new OnMultiClickListener() {
        @Override
        protected void onMultiClick(View v) {
            switch (v.getId()) {
                case R.id.simplecamera_back:
                    onBackPressed();
                    break;
                case R.id.simplecamera_change_camera:
                    // Switching cameras ends in onCameraChanged, which passes the new facing and
                    // orientation on to FURenderer.
                    mCameraRenderer.switchCamera();
                    break;
                case R.id.simplecamera_takepic:
                    takePic();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_simple_camera);

        mGlSurfaceView = findViewById(R.id.simplecamera_gl_surface);
        mGlSurfaceView.setEGLContextClientVersion(GlUtil.getSupportGlVersion(this));
        mCameraRenderer = new Camera1Renderer(this, mGlSurfaceView, this);
        // Static and shared by all BaseCameraRenderer users; it is set before the renderer is
        // attached and reset in onDestroy.
        BaseCameraRenderer.setCameraScaleClass(1);
        mGlSurfaceView.setRenderer(mCameraRenderer);
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // 返回回调
        findViewById(R.id.simplecamera_back).setOnClickListener(onMultiClickListener);
        // 切换摄像头
        findViewById(R.id.simplecamera_change_camera).setOnClickListener(onMultiClickListener);
        // 拍照
        findViewById(R.id.simplecamera_takepic).setOnClickListener(onMultiClickListener);
        // mFURenderer must exist before the GL thread calls onSurfaceCreated, so it is built here
        // in onCreate.
        initDefaultFURenderer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mCameraRenderer.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mCameraRenderer.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Sets the shared scale class back to 0 so later camera screens get the default value
        // again.
        BaseCameraRenderer.setCameraScaleClass(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void takePic() {
        if (mIsTakingPic) {
            return;
        }
        mIsNeedTakePic = true;
        mIsTakingPic = true;
    }

    /**
     * Runs on the GL thread and returns at once unless a capture is pending.
     */
    protected void takePicture(int textureId, float[] mvpMatrix, float[] texMatrix, int w, int h) {
        if (!mIsNeedTakePic) {
            return;
        }
        // Cleared before the read-back so the frames that follow are not captured too.
        mIsNeedTakePic = false;//截一帧
        BitmapUtil.glReadBitmap(textureId, texMatrix, mvpMatrix, w, h, mOnReadBitmapListener,false);
    }

    protected BitmapUtil.OnReadBitmapListener mOnReadBitmapListener = new BitmapUtil.OnReadBitmapListener() {
        @Override
        public void onReadBitmapListener(Bitmap bitmap) {
            String saveUrl = MiscUtil.saveBitmap(bitmap,FileUtils.getExternalCacheDir(SimpleCameraActivity.this).getAbsolutePath(),MiscUtil.getCurrentPhotoName());
            Log.d(TAG,"onReadBitmapListener: " + saveUrl);
            Intent intent = new Intent();
            intent.putExtra("FilePath", saveUrl);
            // The saved path goes back to the caller in the FilePath extra, and the screen closes
            // right after.
            setResult(RESULT_OK, intent);// 给源页返回数据
            finish();
            mIsTakingPic =false;
        }
    };

    @Override
    public void onBackPressed() {
        // The cancel result is set before super.onBackPressed finishes the activity, so the caller
        // always receives a result.
        setResult(RESULT_CANCELED, new Intent());// 给源页返回数据
        super.onBackPressed();
    }

    @Override
    public void onSurfaceCreated() {
        mFURenderer.onSurfaceCreated();

    }

    @Override
    public int onDrawFrame(byte[] img, int tex, int w, int h, float[] mvpMatrix, float[] texMatrix, long timeStamp) {
        int texture = mFURenderer.onDrawFrame(img, tex, w, h);
        // Width and height are swapped for the read-back, so a 1280 by 720 frame is saved as 720
        // wide and 1280 tall. The identity MVP keeps the on-screen transform out of the capture.
        takePicture(texture, GlUtil.IDENTITY_MATRIX, texMatrix, h, w);//宽高互换后截图

        return texture;
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
    }

    @Override
    public void onSurfaceDestroy() {
        mFURenderer.onSurfaceDestroyed();
    }


    /**
     * 切换摄像头，记得在这里进行摄像头参数切换
     */
    @Override
    public void onCameraChanged(int cameraFacing, int cameraOrientation) {
        // Without this call FURenderer would keep using the old facing and orientation after a
        // switch.
        mFURenderer.onCameraChange(cameraFacing, cameraOrientation);
    }
}
