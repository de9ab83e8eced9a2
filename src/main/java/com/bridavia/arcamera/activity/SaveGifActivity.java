/*
 * Shows a GIF from the path passed in the launching intent, lets the user switch its playback
 * speed, and saves or shares a watermarked copy. A GLSurfaceView draws through GifRenderer, and
 * this activity is the renderer's status listener. Saving and sharing are blocked behind the
 * subscription screen when checkVip() returns true. Otherwise they build the output on a
 * ThreadHelper worker and then post UI work back with runOnUiThread. The inherited mShareFile
 * links the two flows: it is built once by a share, and a later save at the same speed copies it.
 */
package com.bridavia.arcamera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.FileProvider;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.base.BaseSaveActivity;
import com.bridavia.arcamera.renderer.GifRenderer;
import com.bridavia.arcamera.ui.SaveFootView;
import com.bridavia.arcamera.ui.controlfragment.BaseControlFragment;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.bridavia.arcamera.utils.ThreadHelper;
import com.bridavia.arcamera.utils.water.GifWaterMarkUtil;
import com.faceunity.gles.core.GlUtil;
import com.faceunity.utils.Constant;
import com.faceunity.utils.FileUtils;
import com.faceunity.utils.MiscUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.io.File;
import java.io.IOException;

/**
 * DESC：预览、保存和分享 Gif
 */
public class SaveGifActivity extends BaseSaveActivity implements GifRenderer.OnRendererStatusListener {

    private static final String TAG = "SaveGifActivity";
    private GLSurfaceView mGlSurfaceView;
    /**
     * Plays the GIF in the preview, and also supplies the frame delay that is written into the
     * saved or shared file.
     */
    private GifRenderer mGifRenderer;
    private SaveFootView mSaveFoot;
    private ImageView mRemoveWaterMark;
    private SwitchCompat mGifSpeed;
    /**
     * The frame delay mShareFile was encoded with; a save or share at another speed encodes anew.
     */
    private int mShareDelay;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_gif);

        //发送神策埋点——表情包使用
        SensorsDataUtil.track("type", "表情包", "ArShootWorks");

        // mFilePath is inherited from BaseSaveActivity; it is the source GIF for both the preview
        // and the watermark encoder.
        mFilePath = getIntent().getStringExtra("FilePath");
        mGlSurfaceView = findViewById(R.id.save_gif_gl_surface);
        // The EGL context version must be set before setRenderer, because GLSurfaceView allows it
        // only before a renderer is attached.
        mGlSurfaceView.setEGLContextClientVersion(GlUtil.getSupportGlVersion(this));
        mGifRenderer = new GifRenderer(mFilePath, mGlSurfaceView, this);
        mGlSurfaceView.setRenderer(mGifRenderer);
        // In this mode the surface redraws only when requestRender is called, so timing frames at
        // the chosen delay falls to the renderer.
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mSaveFoot = findViewById(R.id.save_gif_foot);
        mSaveFoot.setOnSaveClickListener(this);
        mRemoveWaterMark = findViewById(R.id.save_gif_remove_watermark);
        // This entry point opens the subscription screen. Once the user is a VIP, onResume hides
        // it.
        mRemoveWaterMark.setOnClickListener(new OnMultiClickListener() {
            @Override
            protected void onMultiClick(View view) {
                startActivity(new Intent(SaveGifActivity.this, SubscriptionActivity.class).putExtra("from_source", "清除水印入口"));
            }
        });
        mGifSpeed = findViewById(R.id.gif_speed);
        mGifSpeed.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                // Checked means fast playback: a delay of 62 is about half the default of 125, so
                // frames advance about twice as often.
                if (isChecked) {
                    mGifRenderer.setDelay(62);
                } else {
                    mGifRenderer.setDelay(125);
                }
                SensorsDataAutoTrackHelper.trackViewOnClick(compoundButton);
            }
        });
        // Starts at the normal speed, which matches the switch's unchecked state.
        mGifRenderer.setDelay(125);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked on every resume, so the button disappears after the user returns from a purchase
        // on SubscriptionActivity.
        if (BaseApplication.isVip()) mRemoveWaterMark.setVisibility(View.GONE);
        mGifRenderer.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mGifRenderer.onPause();
    }

    @Override
    protected void onDestroy() {
        // The renderer is torn down before super.onDestroy, while the activity is still valid.
        mGifRenderer.onDestroy();
        super.onDestroy();
    }

    @Override
    public void onSurfaceCreated() {
        // Sets the delay the switch shows again each time the GL surface is created.
        mGifRenderer.setDelay(mGifSpeed.isChecked() ? 62 : 125);
    }

    @Override
    public void onSurfaceChanged(int width, int height) {

    }

    @Override
    public int onDrawFrame(int textureId, int width, int height) {
        // Returns the texture unchanged, so the GIF frame is drawn without extra processing.
        return textureId;
    }

    @Override
    public void onSurfaceDestroy() {

    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    @Override
    public void onLoadPhotoError(String error) {

    }

    @Override
    public void onSave() {
        // When checkVip() is true, the user goes to the subscription page, tagged with the current
        // control fragment's sensors string plus the save entry label, and nothing is written.
        if (checkVip()) {
            Intent intent = new Intent(this, SubscriptionActivity.class);
            intent.putExtra("from_source", BaseControlFragment.getSensorsStr() + "保存入口");
            startActivity(intent);
            return;
        }
        showLoading(getString(R.string.loading_save_string));
        // The GIF copy or encode happens on a worker thread. The UI waits behind the loading
        // dialog until the posted runnable dismisses it.
        ThreadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The file is named from the current date, so each save creates a new file under
                // PHOTO_FILE_PATH.
                final File out = new File(Constant.PHOTO_FILE_PATH + File.separator + "ARSnap_" + MiscUtil.getCurrentDate() + ".gif");
                boolean written = true;
                // 已生成过分享文件时直接复制,否则重新生成带水印的 Gif
                if (mShareFile != null && mShareFile.exists() && mShareDelay == mGifRenderer.getDelay()) {
                    try {
                        FileUtils.copyFile(mShareFile, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                        written = false;
                    }
                    saveSensorsData("表情包", written ? "Success" : "Fail", true);
                } else {
                    // The watermark bitmap is decoded fresh for each save and recycled after
                    // encoding.
                    Bitmap waterMark = BitmapFactory.decodeResource(SaveGifActivity.this.getResources(), R.drawable.icon_watermark);
                    try {
                        // The delay is read from the renderer at this moment, so the saved GIF
                        // plays at the speed the switch currently selects.
                        GifWaterMarkUtil.saveWaterGifToOut(mFilePath, waterMark, out.getAbsolutePath(), mGifRenderer.getDelay());
                        saveSensorsData("表情包", "Success", true);
                    } catch (IOException e) {
                        e.printStackTrace();
                        saveSensorsData("表情包", "Fail", true);
                        written = false;
                    }
                    waterMark.recycle();
                }
                final boolean saved = written;
                // A failed copy or encode ends in the failure toast, and the screen stays. Else it
                // asks the media scanner to index the new file, then closes the screen with
                // onBackPressed.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        if (!saved) {
                            showToast(SaveGifActivity.this, R.string.save_fail);
                            return;
                        }
                        sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)));
                        showToast(BaseApplication.getContext(), R.string.save_gif_success);
                        onBackPressed();
                    }
                });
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
        ThreadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // A share file that was already built is reused, so the watermark encode runs at
                // most once per speed while the file exists.
                if (mShareFile == null || !mShareFile.exists() || mShareDelay != mGifRenderer.getDelay()) {
                    final String path = Constant.PHOTO_FILE_PATH + File.separator + "ARSnap_" + MiscUtil.getCurrentDate() + ".gif";
                    // mShareFile is assigned before encoding, so onSave and later shares will find
                    // and reuse this path.
                    mShareFile = new File(path);
                    mShareDelay = mGifRenderer.getDelay();
                    Bitmap waterMark = BitmapFactory.decodeResource(SaveGifActivity.this.getResources(), R.drawable.icon_watermark);
                    try {
                        // On success the watermark is recycled here. On the IOException path a
                        // partly written file is removed, so no later share or save reuses it, and
                        // a failure toast is posted instead.
                        GifWaterMarkUtil.saveWaterGifToOut(mFilePath, waterMark, mShareFile.getAbsolutePath(), mShareDelay);
                        waterMark.recycle();
                    } catch (IOException e) {
                        e.printStackTrace();
                        mShareFile.delete();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                dismissLoading();
                                Toast.makeText(SaveGifActivity.this, getString(R.string.toast_share_fail), Toast.LENGTH_LONG).show();
                                shareSensorsData("表情包", "Fail", true);
                            }
                        });
                        return;
                    }
                }
                // Posted once a share file exists: the one built above or an earlier one.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        dismissLoading();
                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("image/gif");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享给朋友");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SaveGifActivity.this, BaseApplication.getContext().getPackageName() + ".fileprovider", mShareFile));
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mShareFile));
                        }
                        // Opens a chooser rather than a default app. Request code 1 tags the
                        // result.
                        Intent shareIntentChooser = Intent.createChooser(shareIntent, "share");
                        startActivityForResult(shareIntentChooser, 1);
                        shareSensorsData("表情包", "Success", true);
                    }
                });
            }
        });
    }
}
