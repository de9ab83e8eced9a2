/*
 * Shows an imported photo on a GL surface and runs every frame through FURenderer, so the effects
 * chosen in the foot control panel are drawn on it. Pressing done saves one rendered frame to the
 * cache directory and opens SavePhotoActivity with that file's path. The UI thread calls takePic,
 * which only sets two flags. PhotoRenderer then calls onDrawFrame on the GL thread, and
 * takePicture there consumes the request and reads the texture back. mOnReadBitmapListener saves
 * the bitmap, starts the next screen and clears mIsTakingPic, which ends the capture cycle.
 */
package com.bridavia.arcamera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseNamaActivity;
import com.bridavia.arcamera.renderer.PhotoRenderer;
import com.bridavia.arcamera.ui.ControlFootView;
import com.bridavia.arcamera.ui.controlfragment.BaseControlFragment;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.faceunity.FURenderer;
import com.faceunity.gles.core.GlUtil;
import com.faceunity.utils.BitmapUtil;
import com.faceunity.utils.FileUtils;
import com.faceunity.utils.MiscUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

public class ShowPhotoActivity extends BaseNamaActivity implements View.OnClickListener,
        PhotoRenderer.OnRendererStatusListener{
    private static final String TAG = "ShowPhotoActivity";
    /**
     * Set by takePic and cleared by the next drawn frame, so exactly one frame is captured per
     * request.
     */
    private boolean mIsNeedTakePic = false;
    /**
     * Stays true from the press until the read-back listener finishes, so repeated done presses in
     * between are ignored.
     */
    private volatile boolean mIsTakingPic = false;
    private ControlFootView mShowPhotoFootView;
    private GLSurfaceView mGlSurfaceView;
    private PhotoRenderer mPhotoRenderer;
    private  ImageView backIv;
    private  ImageView doneIv;

    private BitmapUtil.OnReadBitmapListener mOnReadBitmapListener = new BitmapUtil.OnReadBitmapListener() {
        @Override
        public void onReadBitmapListener(Bitmap bitmap) {
            // Copies BaseControlFragment's flag into the inherited isNeedProSave at capture time,
            // before the save screen is started.
            ShowPhotoActivity.isNeedProSave = BaseControlFragment.getIsUsrPro();
            String saveUrl = MiscUtil.saveBitmap(bitmap,FileUtils.getExternalCacheDir(ShowPhotoActivity.this).getAbsolutePath(),MiscUtil.getCurrentPhotoName());
            Log.d(TAG,"onReadBitmapListener: " + saveUrl);
            Intent intent = new Intent(ShowPhotoActivity.this, SavePhotoActivity.class);
            intent.putExtra("FilePath", saveUrl);
            intent.putExtra("isCrop", false);
            startActivity(intent);
            // Cleared only after saving and launching, so a new capture cannot start while one is
            // still being written.
            mIsTakingPic =false;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_show_photo);

        mShowPhotoFootView = findViewById(R.id.show_photo_footview);
        mShowPhotoFootView.importMode();
        mGlSurfaceView = findViewById(R.id.show_photo_gl_surface);
        // The GL context version must be set before setRenderer, which is why this comes first.
        mGlSurfaceView.setEGLContextClientVersion(GlUtil.getSupportGlVersion(this));

        String filePath = getIntent().getStringExtra("FilePath");
        mPhotoRenderer = new PhotoRenderer(filePath, mGlSurfaceView, this);
        mPhotoRenderer.setCrop(false);
        mGlSurfaceView.setRenderer(mPhotoRenderer);
        // Frames are drawn only on request, so a capture waits for the next frame the renderer
        // asks for.
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);


        mFURenderer = new FURenderer.Builder(this)
                .maxFaces(4)
                .maxHumans(1)
                .setExternalInputType(0)
                .inputImageOrientation(0)
                .setNeedFaceBeauty(true)
                .setOnFUDebugListener(this)
                .setNeedAnimoji3D(true)
                .setCameraFacing(0)
                .setOnTrackingStatusChangedListener(this)
                .build();
        mShowPhotoFootView.setOnFUControlListener(mFURenderer);
        // Preselects control panel type 1 once the listener is attached, so the first panel
        // already drives mFURenderer.
        mShowPhotoFootView.performClickByType(1);

        backIv= findViewById(R.id.back);
        backIv.setOnClickListener(this);
        doneIv=findViewById(R.id.done);
        doneIv.setOnClickListener(this);


        SensorsDataUtil.track("type", "照片", "ArImportWorks");
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.done:
                 takePic();
                 break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The renderer is created on resume and destroyed on pause, so the two always come in
        // pairs across visibility changes.
        mPhotoRenderer.onCreate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPhotoRenderer.onDestroy();
    }

    public void takePic() {
        if(mIsTakingPic){
            return;
        }
        mIsNeedTakePic = true;
        mIsTakingPic = true;
    }
    /**
     * Runs on the GL thread from onDrawFrame and returns at once unless a capture is pending.
     */
    private void takePicture(int textureId, int w, int h) {
        if(!mIsNeedTakePic)return;

        mIsNeedTakePic = false;//截一帧
        // Reads the processed texture back with the renderer's image matrix and a 90-degree
        // rotation.
        BitmapUtil.glReadBitmap(textureId, PhotoRenderer.IMG_DATA_MATRIX, PhotoRenderer.ROTATE_90, w, h, mOnReadBitmapListener,false);
    }

    @Override
    public void onSurfaceCreated() {
        mFURenderer.onSurfaceCreated();
    }

    @Override
    public int onDrawFrame(int texId, int w, int h) {
        // The effect-processed texture is both captured and returned for display, so the saved
        // image matches what is on screen.
        int texture = mFURenderer.onDrawFrame(texId, w, h);
        takePicture(texture, w, h);

        return texture;
    }

    @Override
    public void onSurfaceDestroy() {
        mFURenderer.onSurfaceDestroyed();
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
    }

    @Override
    public void onLoadPhotoError(String msg) {
        Log.e(TAG, "onLoadPhotoError " + msg);
    }
}
