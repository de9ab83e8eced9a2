/*
 * Previews a video picked by the user, lets them choose a time span on a strip of thumbnails, and
 * on confirm either copies the whole file or trims it with an ffmpeg-style command before opening
 * ShowVideoActivity with the result. Playback is drawn on a GLSurfaceView by VideoRenderer and
 * restarted on completion, so it loops. Dragging the ThumbnailView borders updates mStartTime,
 * mEndTime and isChange, which the done button later reads. A background task pulls ten frames
 * from MediaMetadataRetriever and sends them to VideoHandler, which adds them as image views. The
 * activity finishes in onStop, and onDestroy drops pending messages and recycles the frames.
 */
package com.bridavia.arcamera.activity;

import VideoHandle.CmdList;
import VideoHandle.EpEditor;
import VideoHandle.OnEditorListener;

import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseActivity;
import com.bridavia.arcamera.renderer.VideoRenderer;
import com.bridavia.arcamera.ui.ThumbnailView;
import com.bridavia.arcamera.utils.ThreadHelper;
import com.faceunity.gles.core.GlUtil;
import com.faceunity.utils.FileUtils;
import com.faceunity.utils.MiscUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ImprotVideoPreviewActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = ImprotVideoPreviewActivity.class.getSimpleName();
    /**
     * Sets both the number of frames extracted and the width of each thumbnail, which is the
     * screen width divided by this value.
     */
    public static int MaxSize = 10;  // 视频缩略图 张数
    private GLSurfaceView mGlSurfaceView;
    private VideoRenderer mVideoRenderer;
    private String mVideoPath;
    private ImageView backIv, doneIv;
    private ThumbnailView mLocalThumbView;
    private int mVideoWidth;
    private int mVideoHeight;

    /**
     * Set to null in onDestroy; VideoHandler checks for that and drops frames that arrive later.
     */
    private List<Bitmap> mThumbBitmap = new ArrayList<>();
    private int mVideoDuration;
    private VideoHandler videoHandler;
    /**
     * Stays false until a border is dragged, and decides whether the done button copies the file
     * or trims it.
     */
    private boolean isChange = false;
    /**
     * Both are in milliseconds of video time, worked out from the border positions in
     * onScrollBorder.
     */
    private float mStartTime, mEndTime;
    private LinearLayout mImgsListView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(R.color.transparent);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        // 保持屏幕常亮
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_import_video_preview);
        mGlSurfaceView = findViewById(R.id.import_video_preview_glsurfacevive);
        mImgsListView = findViewById(R.id.local_imgs_view);
        // The same intent URI is read again in initThumbs for metadata and frames; this path is
        // used for playback, copying and trimming.
        mVideoPath = MiscUtil.getFileAbsolutePath(this, getIntent().getData());
        mGlSurfaceView.setEGLContextClientVersion(GlUtil.getSupportGlVersion(this));
        mVideoRenderer = new VideoRenderer(mVideoPath, mGlSurfaceView, new VideoRenderer.OnRendererStatusListener() {
            @Override
            public void onSurfaceCreated() {

            }

            @Override
            public void onSurfaceChanged(int viewWidth, int viewHeight, int videoWidth, int videoHeight, int videoRotation, boolean isCrop) {

            }

            @Override
            public int onDrawFrame(int tex, int videoWidth, int videoHeight, float[] mvpMatrix, long timeStamp) {

                return 0;
            }

            @Override
            public void onSurfaceDestroy() {

            }
        });
        mVideoRenderer.setCrop(false);
        mGlSurfaceView.setRenderer(mVideoRenderer);
        // With RENDERMODE_WHEN_DIRTY the surface redraws only when a frame is requested, not in a
        // continuous loop.
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mVideoRenderer.setOnMediaEventListener(new VideoRenderer.OnMediaEventListener() {
            @Override
            public void onCompletion() {
                // Restarting the player and the progress bar when playback ends makes the preview
                // loop.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoRenderer.startMediaPlayer();
                        mLocalThumbView.startProgressBar();
                    }
                });
            }

            @Override
            public void onLoadError(final String error) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(ImprotVideoPreviewActivity.this, error, Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        videoHandler = new VideoHandler(this);
        backIv = findViewById(R.id.back);
        backIv.setOnClickListener(this);
        doneIv = findViewById(R.id.done);
        doneIv.setOnClickListener(this);
        mLocalThumbView = findViewById(R.id.local_thumb_view);
        // For example, on a 1080-pixel-wide screen the minimum interval passed is 180 pixels.
        mLocalThumbView.setMinInterval(BaseActivity.ScreenWidth / 6);
        mLocalThumbView.setOnScrollBorderListener(new ThumbnailView.OnScrollBorderListener() {
            @Override
            public void onScrollBorder(float startX, float endX) {
                // Border pixels map to time in proportion to the thumbnail strip width: with a
                // 1000 px strip, borders at 250 and 750 and a 20000 ms video, start is 5000 ms,
                // span 10000 ms, end 15000 ms.
                int thumbsTotalWidth = mImgsListView.getWidth();   // 缩略图总宽
                float thumbStartX = mLocalThumbView.getLeftInterval();  // 缩略图起点位置
                mStartTime = (thumbStartX / thumbsTotalWidth) * mVideoDuration;
                float thumbEndX = mLocalThumbView.getRightInterval();
                int spanTime = (int) ((thumbEndX - thumbStartX) * mVideoDuration / thumbsTotalWidth);  // 镂空宽度
                // When the right border sits at the very end, the span is taken as the rest of the
                // video so that integer truncation cannot stop it short of the last millisecond.
                if (thumbEndX == mLocalThumbView.getTotalWidth()) {
                    spanTime = mVideoDuration - (int) mStartTime;
                }
                // Caps the span at the full duration.
                if (spanTime > mVideoDuration) {
                    spanTime = mVideoDuration;
                }
                mEndTime = mStartTime + spanTime;
                mLocalThumbView.setStartTime((long) mStartTime);
                mLocalThumbView.setEndTime((long) mEndTime);
                Log.i(TAG, "OnScrollBorder: " + "mStartTime: " + mStartTime + " mEndTime: " + mEndTime);
            }

            @Override
            public void onScrollStateChange() {
                // Any border move marks the clip as changed, so done will run exec instead of
                // copying the original.
                isChange = true;
                mVideoRenderer.seekTo(-1);
                Log.i(TAG, "OnScrollBorder: " + "onScrollStateChange" + " startTime " + mStartTime + "             endTime ===             " + mEndTime);
            }

            @Override
            public void onDragProgress(long ms) {
                mVideoRenderer.seekTo(ms);
                Log.i(TAG, "OnScrollBorder: " + "onDragProgress " + ms);
            }

            @Override
            public void onAutoprogress(long value) {
                mVideoRenderer.seekToNoPause(value);
                Log.i(TAG, "OnScrollBorder: " + "onAutoprogress " + value);
            }
        });
        initThumbs();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mVideoRenderer.onResume();
        // Playback and the progress bar are started on every resume; onPause pauses the renderer
        // and onStop then finishes the activity.
        mVideoRenderer.startMediaPlayer();
        mLocalThumbView.startProgressBar();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mVideoRenderer.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Leaving the screen always ends it, so a later return starts over from a new pick.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes frame messages still queued before the bitmaps they would add are recycled
        // below.
        videoHandler.removeCallbacksAndMessages(null);
        for (int i = 0; i < mThumbBitmap.size(); i++) {
            mThumbBitmap.get(i).recycle();
        }
        mThumbBitmap = null;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                onBackPressed();
                break;
            case R.id.done: {
                // Trimming runs asynchronously and shows a loading view; the unchanged path copies
                // the file on this thread before opening the next screen.
                if (isChange) {
                    showLoading(getString(R.string.loading_string));
                    exec();
                } else {
                    // The file name is built from MiscUtil.getCurrentDate, so both branches write
                    // into the external cache directory with the same naming rule.
                    File newFile = new File(FileUtils.getExternalCacheDir(this), "ARSnap_" + MiscUtil.getCurrentDate() + ".mp4");
                    try {
                        // 生成文件
                        FileUtils.copyFile(new File(mVideoPath), newFile);
                    } catch (IOException e) {
                        // A failed copy leaves the screen open, as a failed trim does.
                        e.printStackTrace();
                        break;
                    }
                    Intent intent = new Intent(this, ShowVideoActivity.class);
                    intent.putExtra("FilePath", newFile.getAbsolutePath());
                    startActivity(intent);
                }
            }
            break;
        }
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    // 裁剪视频
    public void exec() {
        String outVideoPath;
        CmdList cmdList = new CmdList();
        cmdList.append("-y");
        // Both keep a fraction of a second: -ss from the whole milliseconds (5500 ms gives 5.5)
        // and -t from the span (15000 minus 5500 gives 9.5).
        cmdList.append("-ss").append(String.valueOf((int) mStartTime / 1000.0)).append("-t").append(String.valueOf(((mEndTime - mStartTime) / 1000))).append("-accurate_seek");
        cmdList.append("-i").append(mVideoPath);
        // Copying both streams avoids re-encoding.
        cmdList.append("-vcodec");
        cmdList.append("copy");
        cmdList.append("-acodec");
        cmdList.append("copy");
        File newFile;
        String outputName = "ARSnap_" + MiscUtil.getCurrentDate() + ".mp4";
        newFile = new File(FileUtils.getExternalCacheDir(this), outputName);
        outVideoPath = newFile.getAbsolutePath();

        cmdList.append(outVideoPath);

        // EpEditor.execCmd takes one string, so the arguments are joined with single spaces,
        // leaving a trailing space at the end.
        String[] cmdArr = cmdList.toArray(new String[cmdList.size()]);
        StringBuffer stringBuffer = new StringBuffer();
        for (String cmd :
                cmdArr) {
            stringBuffer.append(cmd).append(" ");
        }
        Log.e("EpMediaF", "cmd:    stringBuffer :  " + stringBuffer.toString());
        try {

            // On success the trimmed file's path is handed to ShowVideoActivity; on failure only
            // the loading view is dismissed.
            EpEditor.execCmd(stringBuffer.toString(), 0, new OnEditorListener() {
                @Override
                public void onSuccess() {
                    dismissLoading();
                    Intent intent = new Intent(ImprotVideoPreviewActivity.this, ShowVideoActivity.class);
                    intent.putExtra("FilePath", outVideoPath);
                    startActivity(intent);
                }

                @Override
                public void onFailure() {
                    dismissLoading();
                }

                @Override
                public void onProgress(float progress) {

                }
            });

        } catch (RuntimeException e) {
            e.printStackTrace();
        }

    }

    private void initThumbs() {
        final MediaMetadataRetriever mediaMetadata = new MediaMetadataRetriever();
        // The retriever is released by the background task below, after it has taken the last
        // frame, or here when the file gives no size.
        mediaMetadata.setDataSource(this, getIntent().getData());
        try {
            mVideoWidth = Integer.parseInt(mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
            mVideoHeight = Integer.parseInt(mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        } catch (NumberFormatException e) {
            e.printStackTrace();
            finish();
            try {
                mediaMetadata.release();
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }
            return;
        }
        // Duration is reported in milliseconds and sets both the progress maximum and the frame
        // spacing.
        mVideoDuration = Integer.parseInt(mediaMetadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        Log.e(TAG, "mVideoDuration:" + mVideoDuration);
        // Clips shorter than 1 s or longer than 60 s are rejected; posting the back press lets
        // onCreate finish before the activity closes.
        if (mVideoDuration < 1000 || mVideoDuration > 60 * 1000) {
            showToastView(getString(R.string.video_time_long));
            mLocalThumbView.post(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }
        mLocalThumbView.setMax(mVideoDuration);
        final int thumbCount = MaxSize;
        // getFrameAtTime takes microseconds, so the step in milliseconds is multiplied by 1000: a
        // 25000 ms video gives 2500000, with frames at 2.5 s, 5 s and so on up to 25 s.
        final int oneTime = mVideoDuration / thumbCount * 1000;  // 每一帧间隔的时间
        ThreadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    for (int i = 1; i <= thumbCount; i++) {
                        // Frames are taken on a pool thread and sent as what 2 messages carrying
                        // the bitmap and its index.
                        final Bitmap bitmap = mediaMetadata.getFrameAtTime(oneTime * i, MediaMetadataRetriever.OPTION_CLOSEST);
                        Message message = videoHandler.obtainMessage();
                        message.obj = bitmap;
                        message.arg1 = i;
                        message.what = 2;
                        videoHandler.sendMessage(message);
                    }
                    mediaMetadata.release();
                    // Message 1 marks the end of extraction, and handleMessage takes no action for
                    // it.
                    videoHandler.sendEmptyMessage(1);
                } catch (Throwable throwable) {
                    // release() may declare a checked exception; pass any failure on unchanged
                    throw sneakyThrow(throwable);
                }
            }

            @SuppressWarnings("unchecked")
            private <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
                throw (T) thrown;
            }
        });
    }

    /**
     * Holds the activity weakly so that queued messages do not keep a finished activity in memory.
     */
    private static class VideoHandler extends Handler {
        WeakReference<ImprotVideoPreviewActivity> mActivityReference;

        /**
         * Created in onCreate, so its messages are handled on the main thread.
         */
        public VideoHandler(ImprotVideoPreviewActivity activity) {
            mActivityReference = new WeakReference<>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            final ImprotVideoPreviewActivity activity = mActivityReference.get();
            switch (msg.what) {
                case 1:
                    break;
                case 2:
                    if (activity.mThumbBitmap != null) {
                        activity.addImageView((Bitmap) msg.obj);
                    }
                    break;
            }
        }
    }

    public void addImageView(final Bitmap bitmap) {
        if (bitmap == null) return;
        // Each thumbnail is a tenth of the screen width, for example 108 px on a 1080 px screen;
        // null frames are skipped.
        final int imageWidth = BaseActivity.ScreenWidth / MaxSize;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ImageView imageView = new ImageView(ImprotVideoPreviewActivity.this);
                imageView.setLayoutParams(new LinearLayout.LayoutParams(imageWidth, LinearLayout.LayoutParams.MATCH_PARENT));
                imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                imageView.setImageBitmap(bitmap);
                mImgsListView.addView(imageView);
            }
        });
    }
}
