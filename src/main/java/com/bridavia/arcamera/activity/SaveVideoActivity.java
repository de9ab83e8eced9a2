/*
 * Plays a recorded video on a GLSurfaceView through VideoRenderer, looping it, and lets the user
 * save it to the video directory or share it, sending them to SubscriptionActivity instead when
 * checkVip() returns true. Both actions go through addWaterMarkSaveVideo, which copies an existing
 * share file, copies the source untouched, or runs EpEditor to draw a watermark PNG onto the
 * video. That PNG is written to the cache directory when the GL surface is created and deleted
 * when it is destroyed, so the watermark branch relies on the surface having been created first.
 * Media and editor callbacks post their UI work through runOnUiThread.
 */
package com.bridavia.arcamera.activity;

import VideoHandle.EpDraw;
import VideoHandle.EpEditor;
import VideoHandle.EpVideo;
import VideoHandle.OnEditorListener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.opengl.GLSurfaceView;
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
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.base.BaseSaveActivity;
import com.bridavia.arcamera.renderer.VideoRenderer;
import com.bridavia.arcamera.ui.SaveFootView;
import com.bridavia.arcamera.ui.controlfragment.BaseControlFragment;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.faceunity.gles.core.GlUtil;
import com.faceunity.utils.Constant;
import com.faceunity.utils.FileUtils;
import com.faceunity.utils.MiscUtil;

import java.io.File;
import java.io.IOException;

/**
 * 视频保存页面
 */
public class SaveVideoActivity extends BaseSaveActivity implements VideoRenderer.OnRendererStatusListener {
    private static final String TAG = "SaveVideoActivity";
    private GLSurfaceView mGlSurfaceView;
    private VideoRenderer mVideoRenderer;
    /**
     * Path of the temporary watermark PNG; null until onSurfaceCreated writes it, and the file is
     * deleted in onSurfaceDestroy.
     */
    private String waterMarkPath;
    /**
     * Overwritten from the "isCrop" extra; when false, onResume resizes the surface to the video's
     * aspect ratio.
     */
    private boolean isCrop = true;
    private ImageView mRemoveWaterMark;
    private SaveFootView mVideoFoot;
    /**
     * Whether mShareFile carries the watermark; a save copies it only when it wants the same.
     */
    private boolean isShareWaterMark;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SensorsDataUtil.track("type", "视频", "ArShootWorks");
        setContentView(R.layout.activity_save_video);
        mFilePath = getIntent().getStringExtra("FilePath");
        Log.i(TAG, "videoPath: " + mFilePath);

        mGlSurfaceView = findViewById(R.id.save_video_gl_surface);
        // The EGL client version has to be set before setRenderer is called below.
        mGlSurfaceView.setEGLContextClientVersion(GlUtil.getSupportGlVersion(this));

        mVideoRenderer = new VideoRenderer(mFilePath, mGlSurfaceView, this);
        isCrop = getIntent().getBooleanExtra("isCrop", true);
        mVideoRenderer.setCrop(isCrop);
        mGlSurfaceView.setRenderer(mVideoRenderer);
        // Frames are drawn only when the renderer requests them rather than continuously.
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mVideoRenderer.setOnMediaEventListener(new VideoRenderer.OnMediaEventListener() {

            @Override
            public void onCompletion() {
                // 循环播放视频
                SaveVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoRenderer.startMediaPlayer();
                    }
                });
            }

            @Override
            public void onLoadError(final String msg) {
                SaveVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Load errors reach the user only as a short toast.
                        Toast.makeText(SaveVideoActivity.this, msg, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        mVideoFoot = findViewById(R.id.save_video_foot);
        mVideoFoot.setOnSaveClickListener(this);
        mRemoveWaterMark = findViewById(R.id.save_video_remove_watermark);
        mRemoveWaterMark.setOnClickListener(new OnMultiClickListener() {
            @Override
            protected void onMultiClick(View v) {
                startActivity(new Intent(SaveVideoActivity.this, SubscriptionActivity.class).putExtra("from_source", "去除水印入口"));
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Checked in onStart, so the remove-watermark button is hidden again after returning from
        // the subscription screen as a VIP.
        if (BaseApplication.isVip()) {
            mRemoveWaterMark.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The renderer is resumed before startMediaPlayer at the end of this method; onPause
        // pauses it again.
        mVideoRenderer.onResume();
        if (!isCrop) {
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            // Portrait full-HD defaults are kept if the metadata cannot be read; if an exception
            // hits midway, whatever values were already parsed stay in use.
            int videoWidth = 1080;
            int videoHeight = 1920;
            try {
                retriever.setDataSource(mFilePath);
                videoWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
                videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
                int videoRotation = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
                // A rotation of 90 or 270 means the stored frames are sideways to how they play,
                // so width and height swap; e.g. 1920x1080 stored with rotation 90 becomes
                // 1080x1920.
                if (videoRotation == 90 || videoRotation == 270) {
                    int temp = videoWidth;
                    videoWidth = videoHeight;
                    videoHeight = temp;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Released in finally so the retriever is freed on both the success and failure
                // paths.
                try {
                    retriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Always fits the screen width; for 1080x1920 on a 1080x2340 screen the height is
            // 1080*1920/1080 = 1920 and the top margin (2340 - 1920) / 2 = 210.
            layoutParams.width = ScreenWidth;
            layoutParams.height = ScreenWidth * videoHeight / videoWidth;
            layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.topMargin = (ScreenHeight - layoutParams.height) / 2;
            mGlSurfaceView.setLayoutParams(layoutParams);
        }
        // Playback restarts on every resume, including the first one after onCreate.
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
    }

    @Override
    public void onSurfaceCreated() {
        // The watermark drawable is saved as a date-stamped PNG because EpDraw takes an image
        // path, not a Bitmap.
        Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.icon_watermark);
        waterMarkPath = MiscUtil.saveBitmap2Png(bitmap, FileUtils.getExternalCacheDir(this).getAbsolutePath(), "ARSnap_" + MiscUtil.getCurrentDate() + ".png");
    }

    @Override
    public int onDrawFrame(int texture, int w, int h, float[] mvpMatrix, long timeStamp) {
        return 0;
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onSurfaceChanged(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int videoRotation, boolean isCrop) {

    }

    @Override
    public void onSurfaceDestroy() {
        // Removes the temporary watermark PNG once the surface is gone; a path that was never set
        // is skipped.
        if (!TextUtils.isEmpty(waterMarkPath)) {
            File file = new File(waterMarkPath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    public void onSave() {
        // When checkVip() returns true nothing is written and the subscription screen opens with a
        // source tag for the save entry.
        if (checkVip()) {
            Intent intent = new Intent(SaveVideoActivity.this, SubscriptionActivity.class);
            intent.putExtra("from_source", BaseControlFragment.getSensorsStr() + "保存入口");
            startActivity(intent);
            return;
        }
        // The loading indicator stays up until the listener reports success or failure.
        showLoading(getString(R.string.loading_save_string));
        // The date-stamped name under the video directory keeps each save from overwriting earlier
        // ones.
        final String outputPathMp4 = Constant.VIDEO_FILE_PATH + File.separator + MiscUtil.getCurrentDate() + ".mp4";
        // Only non-VIP users get the watermark; VIP users get a plain copy of the source.
        addWaterMarkSaveVideo(!BaseApplication.isVip(), new File(outputPathMp4), new OnEditorListener() {
            @Override
            public void onSuccess() {
                SaveVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        // Asks the media scanner to index the new video so it appears in the
                        // gallery, then shows a toast and leaves the screen.
                        SaveVideoActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(outputPathMp4))));
                        showToast(SaveVideoActivity.this, R.string.save_video_success);
                        onBackPressed();
                    }
                });
            }

            @Override
            public void onFailure() {
                SaveVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(SaveVideoActivity.this, R.string.save_fail);
                        dismissLoading();
                    }
                });
            }

            @Override
            public void onProgress(float v) {
            }
        });
    }

    @Override
    public void onShare() {
        if (checkVip()) {
            Intent intent = new Intent(SaveVideoActivity.this, SubscriptionActivity.class);
            intent.putExtra("from_source", BaseControlFragment.getSensorsStr() + "分享入口");
            startActivity(intent);
            return;
        }
        showLoading(getString(R.string.loading_share_string));
        // mShareFile gets a new date-stamped path in the cache directory before
        // addWaterMarkSaveVideo runs, so that method's exists() check normally sees an unwritten
        // file and produces the video again into it.
        mShareFile = new File(FileUtils.getExternalCacheDir(this), MiscUtil.getCurrentDate() + ".mp4");
        isShareWaterMark = !BaseApplication.isVip();
        addWaterMarkSaveVideo(!BaseApplication.isVip(), mShareFile, new OnEditorListener() {

            @Override
            public void onSuccess() {
                dismissLoading();
                SaveVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("video/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享给朋友");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SaveVideoActivity.this, BaseApplication.getContext().getPackageName() + ".fileprovider", mShareFile));
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mShareFile));
                        }
                        Intent chooser = Intent.createChooser(shareIntent, "share");
                        shareSensorsData("视频", "Success", true);
                        // The chooser is started for a result with request code 1.
                        startActivityForResult(chooser, 1);
                    }
                });
            }

            @Override
            public void onFailure() {
                SaveVideoActivity.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        showToast(SaveVideoActivity.this, R.string.toast_share_fail);
                        dismissLoading();
                    }
                });
            }

            @Override
            public void onProgress(float v) {

            }
        });
    }

    /**
     * Produces videoFile by one of three routes: copy an existing share file, draw the watermark
     * with EpEditor, or copy the source unchanged; in both copy routes the listener is called
     * directly from this method.
     */
    private void addWaterMarkSaveVideo(boolean isAddWaterMark, File videoFile, OnEditorListener onEditorListener) {
        // After a share has produced mShareFile, a save copies that already processed file instead
        // of encoding the video again, when it has the watermark or lacks it as this one should.
        if (mShareFile != null && mShareFile.exists() && isShareWaterMark == isAddWaterMark) {
            try {
                FileUtils.copyFile(mShareFile, videoFile);
            } catch (IOException e) {
                e.printStackTrace();
                onEditorListener.onFailure();
                return;
            }
            onEditorListener.onSuccess();
        } else {
            if (isAddWaterMark) {
                EpVideo epVideo = new EpVideo(mFilePath);
                // The watermark is placed 20 px from the top-left corner, a quarter of the video
                // width wide and 0.32 of that tall; for a 1080-wide video that is 270 x 86.4.
                EpDraw draw = new EpDraw(waterMarkPath, 20, 20, mVideoRenderer.getVideoWidth() / 4.0F, (float) (mVideoRenderer.getVideoWidth() / 4.0 * 0.32), false);
                epVideo.addDraw(draw);
                // EpEditor writes the watermarked video to videoFile and reports the outcome
                // through the given listener.
                EpEditor.exec(epVideo, new EpEditor.OutputOption(videoFile.getAbsolutePath()), onEditorListener);
            } else {
                try {
                    // Without a watermark the source video is copied byte for byte; a failed copy
                    // reports onFailure and stops there.
                    FileUtils.copyFile(new File(mFilePath), videoFile);
                } catch (IOException e) {
                    e.printStackTrace();
                    onEditorListener.onFailure();
                    return;
                }
                onEditorListener.onSuccess();
            }
        }
    }
}
