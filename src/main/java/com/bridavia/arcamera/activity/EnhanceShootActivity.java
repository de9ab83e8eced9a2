/*
 * Shows a live back-camera preview processed by FURenderer and captures one processed frame on
 * request, which it then hands to ShowTXActivity. A Camera1Renderer drives the GLSurfaceView and
 * calls back into this class as its OnRendererStatusListener. Each onDrawFrame passes the camera
 * texture through mFURenderer and offers the result to takePicture. A tap on the capture button
 * only sets flags; the GL thread then reads the next drawn frame into a bitmap, saves it to the
 * external cache and starts ShowTXActivity with its path.
 */
package com.bridavia.arcamera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseNamaActivity;
import com.bridavia.arcamera.entity.BeautyParameterModel;
import com.bridavia.arcamera.renderer.BaseCameraRenderer;
import com.bridavia.arcamera.renderer.Camera1Renderer;
import com.bridavia.arcamera.renderer.OnRendererStatusListener;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.faceunity.gles.core.GlUtil;
import com.faceunity.utils.BitmapUtil;
import com.faceunity.utils.FileUtils;
import com.faceunity.utils.MiscUtil;

public class EnhanceShootActivity extends BaseNamaActivity implements OnRendererStatusListener{
    private static final String TAG = EnhanceOldImageActivity.class.getSimpleName();
    private GLSurfaceView mGlSurfaceView;
    private BaseCameraRenderer mCameraRenderer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enhance_shoot);

        mGlSurfaceView = findViewById(R.id.txface_gl_surface);
        // The EGL client version comes from what GlUtil detects on this device, and GLSurfaceView
        // requires it to be set before setRenderer.
        mGlSurfaceView.setEGLContextClientVersion(GlUtil.getSupportGlVersion(this));
        mCameraRenderer = new Camera1Renderer(this,mGlSurfaceView,this);
        mCameraRenderer.setCameraFacing(Camera.CameraInfo.CAMERA_FACING_BACK);
        // Scale class 1 is a static setting on BaseCameraRenderer that other screens share, so
        // onDestroy puts it back to 0.
        BaseCameraRenderer.setCameraScaleClass(1);
        mGlSurfaceView.setRenderer(mCameraRenderer);
        // With RENDERMODE_WHEN_DIRTY the surface redraws only when requestRender is called, not
        // continuously.
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        findViewById(R.id.txface_back).setOnClickListener(onMultiClickListener);
        findViewById(R.id.txface_change_camera).setOnClickListener(onMultiClickListener);
        findViewById(R.id.txface_photo_iv).setOnClickListener(onMultiClickListener);
        findViewById(R.id.txface_takepic).setOnClickListener(onMultiClickListener);

        initDefaultFURenderer();
        BeautyParameterModel.tempRecoverChangeFace(mFURenderer);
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
        // Resets the shared static scale class so screens opened later are not left with this
        // activity's value of 1.
        BaseCameraRenderer.setCameraScaleClass(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }
    private OnMultiClickListener onMultiClickListener = new OnMultiClickListener() {
        @Override
        protected void onMultiClick(View v) {
            switch (v.getId()) {
                case R.id.txface_back:
                    onBackPressed();
                    break;
                case R.id.txface_change_camera:
                    mCameraRenderer.switchCamera();
                    break;
                case R.id.txface_photo_iv:
                    // The gallery picker asks for images; on KitKat and later PNG and JPEG are
                    // listed in EXTRA_MIME_TYPES, which that API level added.
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setType("image/*");
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg"});
                    }
                    startActivityForResult(intent, IMAGE_REQUEST_CODE_TXFace);
                    break;
                case R.id.txface_takepic:
                    EnhanceShootActivity.this.takePic();
                    break;
                default:
            }
        }
    };

    /**
     * Two flags split a capture: mIsNeedTakePic asks the GL thread for the next frame and is
     * cleared once that frame is taken, while mIsTakingPic stays set until the saved bitmap has
     * been handed on, so taps in between are ignored.
     */
    private boolean mIsNeedTakePic = false;
    protected volatile boolean mIsTakingPic = false;

    public void takePic() {
        if (mIsTakingPic) {
            return;
        }
        mIsNeedTakePic = true;
        mIsTakingPic = true;
    }
    /**
     * Called for every drawn frame on the GL thread; it returns at once unless a capture is
     * pending, and it clears the request before reading so that each tap grabs only one frame.
     */
    protected void takePicture(int texture, float[] mtx, float[] tex_mtx, int height, int width) {
        if (!mIsNeedTakePic) {
            return;
        }
        mIsNeedTakePic = false;
        BitmapUtil.glReadBitmap(texture, tex_mtx, mtx, height, width, mOnReadBitmapListener, false);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {

    }
    @Override
    public void onSurfaceCreated() {
        // Surface creation and destruction are forwarded to mFURenderer so that its GL-side setup
        // follows the lifetime of the renderer's surface.
        mFURenderer.onSurfaceCreated();
    }

    protected BitmapUtil.OnReadBitmapListener mOnReadBitmapListener = new BitmapUtil.OnReadBitmapListener() {
        @Override
        public void onReadBitmapListener(Bitmap bitmap) {
            // The frame is written to the app's external cache under the name
            // MiscUtil.getCurrentPhotoName gives; the path reaches ShowTXActivity as the FilePath
            // extra, and only then is mIsTakingPic cleared so the next tap is accepted.
            String filepath = MiscUtil.saveBitmap(bitmap, FileUtils.getExternalCacheDir(EnhanceShootActivity.this).getAbsolutePath(), MiscUtil.getCurrentPhotoName());
            Log.d(TAG, "onReadBitmapListener: " + filepath);
            Intent intent = new Intent(EnhanceShootActivity.this,ShowTXActivity.class);
            intent.putExtra("FilePath",filepath);
            startActivity(intent);
            mIsTakingPic = false;
        }
    };

    @Override
    public int onDrawFrame(byte[] cameraNv21Byte, int cameraTexture, int cameraWidth, int cameraHeight,
                           float[] mtx, float[] tex_mtx, long timeStamp) {
        // FURenderer turns the NV21 bytes and camera texture into the texture that is both
        // returned for display and, when a capture is pending, read back with an identity matrix
        // and the camera height and width in that order.
        int fuTex = mFURenderer.onDrawFrame(cameraNv21Byte, cameraTexture, cameraWidth, cameraHeight);/**以下代码是通过 fuTex 提取图片*/
        takePicture(fuTex, GlUtil.IDENTITY_MATRIX, tex_mtx, cameraHeight, cameraWidth);
        return fuTex;
    }

    @Override
    public void onSurfaceDestroy() {
        mFURenderer.onSurfaceDestroyed();
    }

    @Override
    public void onCameraChanged(int cameraFacing, int cameraOrientation) {
        // Facing and orientation changes, such as those after switchCamera, are passed on so
        // FURenderer processes frames for the current camera.
        mFURenderer.onCameraChange(cameraFacing, cameraOrientation);
    }


}
