/*
 * Shows a live camera preview on a GLSurfaceView, runs each frame through the inherited
 * mFURenderer, and on request saves one processed frame and opens ShowTXActivity with its file
 * path. Camera1Renderer calls back into this class through OnRendererStatusListener. Surface
 * creation, surface destruction and camera changes are forwarded to mFURenderer, and onDrawFrame
 * returns the processed texture for display. A capture uses two flags: takePic raises
 * mIsNeedTakePic and mIsTakingPic, the next drawn frame consumes the first flag and reads the
 * texture back, and the read-back listener clears the second flag after saving.
 */
package com.bridavia.arcamera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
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

public class TXFaceActivity extends BaseNamaActivity implements OnRendererStatusListener{
    private static final String TAG = TXFaceActivity.class.getSimpleName();

    private GLSurfaceView mGlSurfaceView;
    private BaseCameraRenderer mCameraRenderer;

    /**
     * Dispatches by view id for the four views wired in onCreate; any other id falls to the
     * default branch and is ignored.
     */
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
                    // 打开相册页面, 读取手机相册的内容
                    Intent intent = new Intent(Intent.ACTION_PICK, null);
                    intent.setType("image/*");

                    // From KITKAT on, the two image types are passed as a list through
                    // EXTRA_MIME_TYPES, since that extra exists only from that release.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        intent.putExtra(
                                Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "image/jpeg"});
                    }
                    startActivityForResult(intent, IMAGE_REQUEST_CODE_TXFace);
                    break;

                case R.id.txface_takepic:
                    takePic();
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_txface);

        mGlSurfaceView = findViewById(R.id.txface_gl_surface);
        // The GL context version is chosen from what the device supports, and it must be set
        // before setRenderer is called.
        mGlSurfaceView.setEGLContextClientVersion(GlUtil.getSupportGlVersion(this));
        // The renderer receives this activity as its status listener, so its callbacks land in
        // onSurfaceCreated, onDrawFrame and the other listener methods below.
        mCameraRenderer = new Camera1Renderer(this, mGlSurfaceView, this);
        // Static setting on BaseCameraRenderer; it is set to 1 here and put back to 0 in
        // onDestroy.
        BaseCameraRenderer.setCameraScaleClass(1);
        mGlSurfaceView.setRenderer(mCameraRenderer);
        // In this mode GLSurfaceView draws a frame only after requestRender, not continuously.
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        findViewById(R.id.txface_back).setOnClickListener(onMultiClickListener);
        findViewById(R.id.txface_change_camera).setOnClickListener(onMultiClickListener);
        findViewById(R.id.txface_photo_iv).setOnClickListener(onMultiClickListener);
        findViewById(R.id.txface_takepic).setOnClickListener(onMultiClickListener);

        // The base class creates mFURenderer here, and the next line and every GL callback below
        // rely on it existing.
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
        BaseCameraRenderer.setCameraScaleClass(0);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Ignores the request while a capture is still in flight. Otherwise it raises both flags, so
     * the next onDrawFrame reads back one frame, and mIsTakingPic stays true until the saved file
     * has been handed to ShowTXActivity.
     */
    public void takePic(){
        if (mIsTakingPic){
            return;
        }
        mIsNeedTakePic = true;
        mIsTakingPic = true;
    }

    @Override
    public void onSurfaceCreated() {
        mFURenderer.onSurfaceCreated();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {

    }

    @Override
    public int onDrawFrame(byte[] img, int tex, int w, int h, float[] mvpMatrix, float[] texMatrix, long timeStamp) {
        // Called for every frame. mFURenderer turns the camera bytes and texture into a new
        // texture id, which is captured when requested and then returned for display.
        int fuTexId = mFURenderer.onDrawFrame(img, tex, w, h);

        // takePicture gets the identity matrix as its mvp matrix, and the frame height and width
        // in swapped positions, so its w parameter receives h.
        takePicture(fuTexId, GlUtil.IDENTITY_MATRIX, texMatrix, h, w);
        return fuTexId;
    }

    @Override
    public void onSurfaceDestroy() {
        mFURenderer.onSurfaceDestroyed();
    }

    @Override
    public void onCameraChanged(int cameraFacing, int cameraOrientation) {
        mFURenderer.onCameraChange(cameraFacing, cameraOrientation);
    }

    /**
     * Set in takePic and cleared in takePicture, so each request reads exactly one frame.
     */
    private boolean mIsNeedTakePic = false;
    /**
     * Volatile because different callbacks write and read it; it blocks new requests from takePic
     * until the read-back listener finishes.
     */
    protected volatile boolean mIsTakingPic = false;
    protected void takePicture(int fuTexId, float[] mvpMatrix, float[] texMatrix, int w, int h){
        if (!mIsNeedTakePic){
            return;
        }
        // Clearing the flag before the read means the following frames do not start a second read
        // for the same request; the bitmap arrives in mOnReadBitmapListener.
        mIsNeedTakePic = false;
        BitmapUtil.glReadBitmap(fuTexId, texMatrix, mvpMatrix, w, h, mOnReadBitmapListener, false);
    }

    protected BitmapUtil.OnReadBitmapListener mOnReadBitmapListener = new BitmapUtil.OnReadBitmapListener() {
        @Override
        public void onReadBitmapListener(Bitmap bmp) {
            // Saves into the app's external cache directory under MiscUtil's current photo name,
            // then opens ShowTXActivity with the returned path in the FilePath extra. mIsTakingPic
            // is cleared last, so a new capture can start only after this hand-off.
            String path = FileUtils.getExternalCacheDir(TXFaceActivity.this).getAbsolutePath();
            String name = MiscUtil.getCurrentPhotoName();
            String savePath = MiscUtil.saveBitmap(bmp, path, name);
            Log.d(TAG, "onReadBitmapListener: " + savePath);

            Intent intent = new Intent(TXFaceActivity.this, ShowTXActivity.class);
            intent.putExtra("FilePath", savePath);
            startActivity(intent);

            mIsTakingPic = false;
        }
    };
}
