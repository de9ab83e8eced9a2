/*
 * Plays an imported video on a GL surface through VideoRenderer and applies the FURenderer effects
 * chosen in the foot panel to every frame. Playback loops: the completion callback restarts the
 * player on the UI thread. The player starts on every resume and the renderer is paused on pause.
 * Pressing done calls savePortion and hands the same file path to SaveImportVideoActivity. The
 * file at that path is deleted when this activity is destroyed.
 */
package com.bridavia.arcamera.activity;

import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseNamaActivity;
import com.bridavia.arcamera.renderer.VideoRenderer;
import com.bridavia.arcamera.ui.ControlFootView;
import com.bridavia.arcamera.ui.controlfragment.BaseControlFragment;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.faceunity.FURenderer;
import com.faceunity.gles.core.GlUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.io.File;

public class ShowVideoActivity extends BaseNamaActivity implements VideoRenderer.OnRendererStatusListener ,
        View.OnClickListener{
    private ControlFootView mShowVideoFoot;
    private GLSurfaceView mGlSurfaceView;
    private VideoRenderer mVideoRenderer;
    private String mFilePath;
    private  ImageView backIv;
    private  ImageView doneIv;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_show_video);

        mShowVideoFoot = findViewById(R.id.show_video_footview);
        mShowVideoFoot.importMode();
        mGlSurfaceView = findViewById(R.id.show_video_gl_surface);
        mGlSurfaceView.setEGLContextClientVersion(GlUtil.getSupportGlVersion(this));
        mFilePath = getIntent().getStringExtra("FilePath");
        mVideoRenderer = new VideoRenderer(mFilePath, mGlSurfaceView, this);
        mVideoRenderer.setCrop(false);
        mGlSurfaceView.setRenderer(mVideoRenderer);
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

        // Both media callbacks hop to the UI thread with runOnUiThread before calling the player
        // or showing a toast.
        mVideoRenderer.setOnMediaEventListener(new VideoRenderer.OnMediaEventListener() {
            @Override
            public void onCompletion() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Restarting at completion makes the preview loop for as long as the
                        // screen is open.
                        mVideoRenderer.startMediaPlayer();
                    }
                });
            }

            @Override
            public void onLoadError(final String msg) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ShowVideoActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        // Unlike the photo screen, this sets an input texture type and no external input type,
        // debug listener or Animoji option.
        mFURenderer = new FURenderer.Builder(this)
                .maxFaces(4)
                .maxHumans(1)
                .inputImageOrientation(0)
                .inputTextureType(1)
                .setNeedFaceBeauty(true)
                .setCameraFacing(0)
                .setOnTrackingStatusChangedListener(this)
                .build();
        mShowVideoFoot.setOnFUControlListener(mFURenderer);
        mShowVideoFoot.performClickByType(1);

        backIv= findViewById(R.id.back);
        backIv.setOnClickListener(this);
        doneIv=findViewById(R.id.done);
        doneIv.setOnClickListener(this);


        SensorsDataUtil.track("type", "视频", "ArImportWorks");
    }


    @Override
    protected void onResume() {
        super.onResume();
        mVideoRenderer.onResume();
        // Playback is started again on every resume, after the renderer has resumed.
        mVideoRenderer.startMediaPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoRenderer.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Whenever this activity is destroyed, the video at FilePath is removed, so any screen
        // given this path must be done with the file by then.
        if (!TextUtils.isEmpty(mFilePath)) {
            File file = new File(mFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }


    @Override
    public void onSurfaceCreated() {
        mFURenderer.onSurfaceCreated();
        // Beautification is turned on again every time the GL surface is created, right after
        // FURenderer initialises on it.
        mFURenderer.setBeautificationOn(true);
    }

    @Override
    public int onDrawFrame(int texId, int w, int h, float[] mvpMatrix, long timeStamp) {
        // Returns the processed texture for display; frames are never read back here, and saving
        // is handed to the next screen.
        return mFURenderer.onDrawFrame(texId, w, h);
    }

    @Override
    public void onSurfaceDestroy() {
        mFURenderer.onSurfaceDestroyed();
    }

    @Override
    public void onSurfaceChanged(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int videoRotation, boolean isCrop) {
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.done:
                // Snapshots the BaseControlFragment flag into isNeedProSave before the save screen
                // opens.
                isNeedProSave = BaseControlFragment.getIsUsrPro();
                // savePortion is called on mFURenderer before the save screen starts.
                mFURenderer.savePortion();
                Intent intent =new Intent(ShowVideoActivity.this,SaveImportVideoActivity.class);
                intent.putExtra("FilePath", mFilePath);
                startActivity(intent);
                break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }
}
