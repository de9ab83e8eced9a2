/*
 * Plays an imported video in a GLSurfaceView, runs each frame through FURenderer, and records the
 * processed frames plus audio into a cache MP4. Save and share then use that MP4 once recording is
 * done. Recording starts when the GL surface changes and the renderer streams frames through
 * onSendData. VIP users' frames go straight to the encoder; other frames first get a watermark,
 * then are read back and re-uploaded. When both encoders report stopped, isRecorded flips, and
 * onSave/onShare poll on the UI thread until that happens or onStop sets isRecordPaused.
 * The source file and the cache MP4 are deleted in onDestroy.
 */
package com.bridavia.arcamera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.opengl.GLUtils;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseActivity;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.base.BaseSaveActivity;
import com.bridavia.arcamera.renderer.VideoRenderer;
import com.bridavia.arcamera.ui.SaveFootView;
import com.bridavia.arcamera.ui.controlfragment.BaseControlFragment;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.encoder.MediaAudioEncoder;
import com.bridavia.arcamera.utils.encoder.MediaEncoder;
import com.bridavia.arcamera.utils.encoder.MediaMuxerWrapper;
import com.bridavia.arcamera.utils.encoder.MediaVideoEncoder;
import com.bridavia.arcamera.utils.water.WaterSignSProgram;
import com.bridavia.arcamera.utils.water.WaterSignature;
import com.faceunity.FURenderer;
import com.faceunity.gles.core.GlUtil;
import com.faceunity.utils.Constant;
import com.faceunity.utils.FileUtils;
import com.faceunity.utils.MiscUtil;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;

public class SaveImportVideoActivity extends BaseSaveActivity implements VideoRenderer.OnRendererStatusListener, SaveFootView.OnSaveClickListener {
    private static final String TAG = "SaveImportVideoActivity";
    private GLSurfaceView mGlSurfaceView;
    private VideoRenderer mVideoRenderer;
    private FURenderer mFURenderer;
    private String mFilePath;
    private File mVideoOutFile;
    private SaveFootView mVideoFoot;
    private ImageView mWaterIv;
    private boolean isRecorded = false; // 是否录制完毕
    private boolean isRecordPaused = false; // 录制过程界面暂停了
    /**
     * Only logs, when status is not positive and type is none of the three listed values; it
     * changes no state.
     */
    private FURenderer.OnTrackingStatusChangedListener trackingStatusChangedListener = new FURenderer.OnTrackingStatusChangedListener() {
        @Override
        public void onTrackStatusChanged(int type, int status) {
            if (status <= 0 && type != 1024 && type != 32768 && type != 8) {
                Log.d(TAG, "onTrackStatusChanged 检测到人脸");
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The imported file path; onDestroy deletes this file unless onBackPressed has cleared the
        // field first.
        mFilePath = getIntent().getStringExtra("FilePath");
        setContentView(R.layout.activity_save_video);
        mGlSurfaceView = findViewById(R.id.save_video_gl_surface);
        mGlSurfaceView.setEGLContextClientVersion(GlUtil.getSupportGlVersion(this));
        mVideoRenderer = new VideoRenderer(mFilePath, mGlSurfaceView, this);
        mVideoRenderer.setCrop(false);
        mGlSurfaceView.setRenderer(mVideoRenderer);
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mVideoRenderer.setOnMediaEventListener(new VideoRenderer.OnMediaEventListener() {
            @Override
            public void onCompletion() {
                // Restarting on completion makes preview playback loop.
                mVideoRenderer.startMediaPlayer();
            }

            @Override
            public void onLoadError(final String error) {
                // Posted to the UI thread because the error callback may arrive on another thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(SaveImportVideoActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });

            }
        });
        mVideoFoot = findViewById(R.id.save_video_foot);
        mVideoFoot.setOnSaveClickListener(this);
        mWaterIv = findViewById(R.id.save_video_remove_watermark);
        mWaterIv.setOnClickListener(new OnMultiClickListener() {
            @Override
            protected void onMultiClick(View v) {
                startActivity(new Intent(SaveImportVideoActivity.this, SubscriptionActivity.class).putExtra("from_source", "去除水印入口"));
            }
        });
        // Built once per activity with the application context; its GL-side setup happens later in
        // onSurfaceCreated on the GL thread.
        mFURenderer = new FURenderer.Builder(BaseApplication.getContext())
                .maxFaces(4)
                .maxHumans(1)
                .inputImageOrientation(0)
                .inputTextureType(1)
                .setNeedFaceBeauty(true)
                .setNeedAnimoji3D(true)
                .setCameraFacing(0)
                .setOnTrackingStatusChangedListener(trackingStatusChangedListener)
                .build();
        mFURenderer.getPortion();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (BaseApplication.isVip()) {
            mWaterIv.setVisibility(View.GONE);
        }
        // Fallback size, kept if the metadata cannot be read or parsed.
        int videoWidth = 720, videoHeight = 1280;
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(mFilePath);
            videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
            int rotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
            // Swaps width and height for rotated video, so a 1280x720 stream tagged 90 degrees is
            // laid out as 720x1280.
            if (rotation == 90 || rotation == 270) {
                int t = videoWidth;
                videoWidth = videoHeight;
                videoHeight = t;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Fits the surface inside the screen at the video's aspect ratio. For a 1080x2340 screen
        // and 720x1280 video, 2340*720 > 1080*1280, so the width becomes 1080, the height
        // 1280*1080/720 = 1920, and the top margin (2340-1920)/2 = 210.
        if (ScreenHeight * videoWidth > ScreenWidth * videoHeight) {
            params.width = BaseActivity.ScreenWidth;
            params.height = videoHeight * BaseActivity.ScreenWidth / videoWidth;
            params.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            params.topMargin = (BaseActivity.ScreenHeight - params.height) / 2;
        } else {
            params.height = BaseActivity.ScreenHeight;
            params.width = videoWidth * BaseActivity.ScreenHeight / videoHeight;
            params.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
            params.leftMargin = (BaseActivity.ScreenWidth - params.width) / 2;
        }
        mGlSurfaceView.setLayoutParams(params);
        mVideoRenderer.startMediaPlayer();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Resumes the renderer and installs the record interface each time the activity becomes
        // visible, pairing with the onPause call in onStop.
        mVideoRenderer.onResume();
        mVideoRenderer.setRecordInterface(new VideoRenderer.RecordInterface() {
            @Override
            public void onSendData(int texId, float[] texMatrix, float[] mvpMatrix, long timeStamp) {
                // VIP frames need no watermark, so the renderer's texture and matrices go to the
                // encoder unchanged. The lock keeps stopRecording from clearing mVideoEncoder
                // mid-call.
                if (BaseApplication.isVip()) {
                    synchronized (mRecordLock) {
                        if (mVideoEncoder == null) {
                            return;
                        }
                        mVideoEncoder.frameAvailableSoon(texId, texMatrix, mvpMatrix, true);
                    }
                } else {
                    sendRecordingData();
                }
            }

            @Override
            public void onStop() {
                // Renderer-driven stop, reached when playback finishes. Clearing the pause flag
                // first makes onStopped keep the output and set isRecorded.
                if (!isRecorded) {
                    isRecordPaused = false;
                    stopRecording();
                }
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stopping while recording is incomplete marks the pause, so onStopped deletes the partial
        // file and any pending save/share poll ends.
        if (!isRecorded) {
            isRecordPaused = true;
            stopRecording();
        }
        mVideoRenderer.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes the imported source unless onBackPressed set mFilePath to null. It also removes
        // the cache MP4, which onSave has already copied out.
        if (!TextUtils.isEmpty(mFilePath)) {
            File file = new File(mFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
        if (mVideoOutFile != null && mVideoOutFile.exists()) {
            mVideoOutFile.delete();
        }
    }

    @Override
    public void onSurfaceCreated() {
        // Runs on the GL thread, where the watermark program and texture must be created before
        // sendRecordingData draws with them.
        mFURenderer.onSurfaceCreated();
        waterSignature = new WaterSignature();
        waterSignature.setShaderProgram(new WaterSignSProgram());
        waterId = GlUtil.createImageTexture(BitmapFactory.decodeResource(getResources(), R.drawable.icon_watermark));
    }

    @Override
    public void onSurfaceChanged(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int videoRotation, boolean isCrop) {
        // Starts recording only once per successful pass. After isRecorded is set, later surface
        // changes do not restart it.
        if (!isRecorded) {
            startRecording();
        }
    }

    @Override
    public int onDrawFrame(int texId, int width, int height, float[] mvpMatrix, long timeStamp) {
        // Returns the texture id produced by FURenderer for the renderer to display and forward.
        return mFURenderer.onDrawFrame(texId, width, height);
    }

    @Override
    public void onSurfaceDestroy() {
        // Releases the GL objects created in onSurfaceCreated, and the frames' texture, on the same
        // thread.
        mFURenderer.onSurfaceDestroyed();
        waterSignature.release();
        GlUtil.deleteTextures(new int[]{waterId, mSendTexId});
        mSendTexId = 0;
    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Runs after the back handling; clearing the path keeps the imported file from deletion in
        // onDestroy.
        mFilePath = null;
    }

    @Override
    public void onSave() {
        // When checkVip() is true, the user is sent to the subscription screen instead of saving.
        if (checkVip()) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra("from_source", BaseControlFragment.getSensorsStr() + "保存入口");
            startActivity(intent);
            return;
        }
        showLoading(getString(R.string.loading_save_string));
        isRecordPaused = false;
        // The destination name comes from the current date; the cache file is copied to it once
        // recording finishes.
        String fileName = "ARSnap_" + MiscUtil.getCurrentDate() + ".mp4";
        final File out = new File(Constant.PHOTO_FILE_PATH, fileName);
        mVideoFoot.post(new Runnable() {
            @Override
            public void run() {
                // Polls every 200 ms on the UI thread. It stops if onStop marked a pause, and acts
                // once onStopped has set isRecorded.
                if (isRecordPaused) {
                    dismissLoading();
                } else {
                    if (isRecorded) {
                        try {
                            FileUtils.copyFile(mVideoOutFile, out);
                        } catch (IOException e) {
                            // A failed copy ends in the failure toast, and the screen stays.
                            e.printStackTrace();
                            saveSensorsData("视频","Fail",false);
                            dismissLoading();
                            showToast(SaveImportVideoActivity.this, R.string.save_fail);
                            return;
                        }
                        saveSensorsData("视频","Success",false);
                        dismissLoading();
                        // Asks the media scanner to index the new file so galleries can see it.
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)));
                        showToast(SaveImportVideoActivity.this, R.string.save_video_success);
                        onBackPressed();
                    } else {
                        mVideoFoot.postDelayed(this, 200);
                    }
                }
            }
        });
    }

    @Override
    public void onShare() {
        if (checkVip()) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra("from_source", BaseControlFragment.getSensorsStr() + "分享入口");
            startActivity(intent);
            return;
        }
        showLoading(getString(R.string.loading_share_string));
        isRecordPaused = false;
        mVideoFoot.post(new Runnable() {
            @Override
            public void run() {
                // Same 200 ms polling as onSave, but the cache file is shared directly without
                // copying.
                if (isRecordPaused) {
                    dismissLoading();
                } else {
                    if (isRecorded) {
                        dismissLoading();
                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.setType("video/*");
                        intent.putExtra(Intent.EXTRA_SUBJECT, "分享给朋友");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri contentUri = FileProvider.getUriForFile(SaveImportVideoActivity.this, BaseApplication.getContext().getPackageName() + ".fileprovider", mVideoOutFile);
                            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mVideoOutFile));
                        }
                        Intent shareIntent = Intent.createChooser(intent, "share");
                        shareSensorsData("视频","Success",false);
                        startActivityForResult(shareIntent, 1);
                    } else {
                        mVideoFoot.postDelayed(this, 200);
                    }
                }
            }
        });

    }

    /**
     * Non-null only while a recording is in progress; stopRecording sets it back to null.
     */
    private MediaMuxerWrapper mMuxer;
    /**
     * Set on the GL thread in onPrepared and cleared in stopRecording; both sides hold
     * mRecordLock.
     */
    private MediaVideoEncoder mVideoEncoder;
    private final Object mRecordLock = new Object();

    // Draws the watermark onto the current frame, reads it back and hands it to the video encoder
    private void sendRecordingData() {
        // Positions the watermark in view pixels: a 20-video-pixel margin scaled to the view, a
        // width of viewWidth/4, and a height of 0.32 of that. For a 1080x1920 view and 720x1280
        // video, heightRatio = 1.78, invalidHeight = 0, x = 30, w = 270, height = 86, and y = 1920-0-30-86.4
        // = 1803. That puts it near the top-left, since GL's origin is bottom-left.
        float heightRatio = 1.0f * mVideoRenderer.getVideoHeight() / mVideoRenderer.getVideoWidth();
        int invalidHeight = mVideoRenderer.getViewHeight() - (int) (mVideoRenderer.getViewWidth() * heightRatio);
        GLES20.glViewport((int) (20 * 1.0f / mVideoRenderer.getVideoWidth() * mVideoRenderer.getViewWidth()),
                (int) (mVideoRenderer.getViewHeight() - invalidHeight / 2 - (int) (20 * 1.0f / mVideoRenderer.getVideoWidth() * mVideoRenderer.getViewWidth()) - mVideoRenderer.getViewWidth() / 4 * 0.32),
                mVideoRenderer.getViewWidth() / 4,
                (int) (mVideoRenderer.getViewWidth() / 4 * 0.32));
        // Draws into the current framebuffer on top of the frame, so the read-back in sendImage
        // includes the watermark.
        waterSignature.drawFrame(waterId);
        synchronized (mRecordLock) {
            if (mVideoEncoder == null) {
                return;
            }
            mVideoEncoder.frameAvailableSoon(sendImage(mVideoRenderer.getViewWidth(), mVideoRenderer.getViewHeight()), mTexMatrix, mMvpMatrix, true);
        }
    }

    /**
     * Identity matrix, because the read-back texture needs no further texture-coordinate
     * transform.
     */
    private float[] mTexMatrix = new float[]{
            1.0f, 0.0f, 0.0f, 0.0f,
            0.0f, 1.0f, 0.0f, 0.0f,
            0.0f, 0.0f, 1.0f, 0.0f,
            0.0f, 0.0f, 0.0f, 1.0f
    };
    /**
     * Set in startRecording for the video size, then recomputed on every non-VIP frame in
     * saveRgb2Bitmap.
     */
    private float[] mMvpMatrix;
    private WaterSignature waterSignature;
    private int waterId;

    private void startRecording() {
        Log.d(TAG, "startRecording: ");
        try {
            // Counts two onStopped calls, one from the video encoder and one from the audio
            // encoder, before the result is judged.
            mRecordBarrier = new CountDownLatch(2);
            String fileName = "ARSnap_" + MiscUtil.getCurrentDate() + ".mp4";
            mVideoOutFile = new File(FileUtils.getExternalCacheDir(this), fileName);
            mMuxer = new MediaMuxerWrapper(mVideoOutFile.getAbsolutePath());
            mMvpMatrix = GlUtil.changeMvpMatrixCrop(mVideoRenderer.getVideoWidth(), mVideoRenderer.getVideoHeight(), mVideoRenderer.getVideoWidth(), mVideoRenderer.getVideoHeight());
            // The encoder width keeps the view's aspect at the video's height, evened for the
            // encoder. With video height 1280 and a 1080x1920 view, 1280*1080/1920 = 720, so the
            // size is 720x1280.
            new MediaVideoEncoder(mMuxer, mMediaEncoderListener,
                    even(mVideoRenderer.getVideoHeight() * mVideoRenderer.getViewWidth() / mVideoRenderer.getViewHeight()), even(mVideoRenderer.getVideoHeight()));
            new MediaAudioEncoder(mMuxer, mMediaEncoderListener);
            mMuxer.prepare();
            mMuxer.startRecording();
        } catch (final IOException e) {
            Log.e(TAG, "startCapture:", e);
        }
    }

    private int even(final int n) {
        // Rounds odd positive values up, 721 to 722; even values and negatives pass unchanged.
        return (n % 2) > 0 ? n + 1 : n;
    }

    private CountDownLatch mRecordBarrier;

    private void stopRecording() {
        Log.d(TAG, "stopRecording: ");
        if (null != mMuxer) {
            synchronized (mRecordLock) {
                // Cleared under the lock before the muxer stops, so no frame is sent to an encoder
                // that is shutting down.
                mVideoEncoder = null;
            }
            mMuxer.stopRecording();
            Log.d(TAG, "stopRecording: 2");
            mMuxer = null;
        }
    }

    private final MediaEncoder.MediaEncoderListener mMediaEncoderListener = new MediaEncoder.MediaEncoderListener() {
        @Override
        public void onPrepared(final MediaEncoder encoder) {
            if (encoder instanceof MediaVideoEncoder) {
                Log.d(TAG, "onPrepared: tid:" + Thread.currentThread().getId());
                // The encoder needs the EGL context current on the GL thread, so this is queued
                // there instead of run on the encoder's callback thread.
                mGlSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        MediaVideoEncoder videoEncoder = (MediaVideoEncoder) encoder;
                        videoEncoder.setEglContext(EGL14.eglGetCurrentContext());
                        synchronized (mRecordLock) {
                            mVideoEncoder = videoEncoder;
                        }
                        // Frames start flowing to onSendData only after mVideoEncoder is
                        // published.
                        mVideoRenderer.startSave(true);
                    }
                });
            }
        }

        @Override
        public void onStopped(MediaEncoder encoder) {
            mRecordBarrier.countDown();
            // Acts only on the second stop. A pause-caused stop discards the file and leaves
            // isRecorded false, so the next surface change records again.
            if (mRecordBarrier.getCount() == 0) {
                if (isRecordPaused) {
                    isRecorded = false;
                    if (mVideoOutFile.exists()) {
                        mVideoOutFile.delete();
                    }
                } else {
                    isRecorded = true;
                }
                Log.d(TAG, "onStopped: tid:" + Thread.currentThread().getId());
            }
        }
    };

    private ByteBuffer saveBuff;
    /**
     * The texture that carries each watermarked frame to the encoder; 0 until the first frame and
     * again once the surface is destroyed.
     */
    private int mSendTexId;

    private int sendImage(int w, int h) {
        if (saveBuff == null) {
            // Allocated on the first frame at w*h*4 bytes for RGBA and reused afterwards; clear()
            // resets its position so glReadPixels writes from the start.
            saveBuff = ByteBuffer.allocateDirect(w * h * 4);
        } else {
            saveBuff.clear();
        }
        // Reads the framebuffer just drawn, watermark included.
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, saveBuff);
        return saveRgb2Bitmap(saveBuff, w, h);
    }

    private int saveRgb2Bitmap(Buffer buf, int w, int h) {
        // Copies the RGBA bytes into an ARGB_8888 bitmap. The matrix is updated for the view size,
        // and the bitmap is uploaded into the texture that goes to the encoder, made on the first
        // frame and reused for the later ones.
        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        bitmap.copyPixelsFromBuffer(buf);
        mMvpMatrix = GlUtil.changeMvpMatrixCrop(mVideoRenderer.getViewWidth(), mVideoRenderer.getViewHeight(), bitmap.getWidth(), bitmap.getHeight());
        if (mSendTexId == 0) {
            mSendTexId = GlUtil.createImageTexture(bitmap);
        } else {
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mSendTexId);
            GLUtils.texSubImage2D(GLES20.GL_TEXTURE_2D, 0, 0, 0, bitmap);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        }
        return mSendTexId;
    }
}
