/*
 * Shows a captured photo on a GLSurfaceView through PhotoRenderer and lets the user save or share
 * it, sending them to SubscriptionActivity instead whenever checkVip() returns true. The source
 * path comes from the "FilePath" intent extra, and the "isCrop" extra decides whether the surface
 * keeps its layout size or is resized in onResume to the image's aspect ratio. The renderer is
 * started in onResume and torn down in onPause, so it is built again on every return to the
 * screen. Sharing writes a watermarked copy into mShareFile once, and a later save copies that
 * file instead of watermarking again.
 */
package com.bridavia.arcamera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.FileProvider;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.base.BaseSaveActivity;
import com.bridavia.arcamera.renderer.PhotoRenderer;
import com.bridavia.arcamera.ui.SaveFootView;
import com.bridavia.arcamera.ui.controlfragment.BaseControlFragment;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.bridavia.arcamera.utils.ThreadHelper;
import com.bridavia.arcamera.utils.water.PhotoWaterMarkUtil;
import com.faceunity.gles.core.GlUtil;
import com.faceunity.utils.BitmapUtil;
import com.faceunity.utils.Constant;
import com.faceunity.utils.FileUtils;
import com.faceunity.utils.MiscUtil;

import java.io.File;
import java.io.IOException;

/**
 * 图片保存页面
 */
public class SavePhotoActivity extends BaseSaveActivity implements PhotoRenderer.OnRendererStatusListener {
    private static final String TAG = "SavePhotoActivity";
    private GLSurfaceView mGlSurfaceView;
    private PhotoRenderer mPhotoRenderer;
    /**
     * Starts true but is overwritten from the "isCrop" extra in onCreate; when false, onResume
     * sizes the surface to the photo instead of using the layout's size.
     */
    private boolean isCrop = true;
    private ImageView mRemoveWaterMark;
    private SaveFootView mSaveFoot;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_photo);
        SensorsDataUtil.track("type", "照片", "ArShootWorks");
        mFilePath = getIntent().getStringExtra("FilePath");
        mGlSurfaceView = findViewById(R.id.save_photo_gl_surface);
        // The EGL client version has to be set before setRenderer, which is why this call precedes
        // the renderer wiring below.
        mGlSurfaceView.setEGLContextClientVersion(GlUtil.getSupportGlVersion(this));
        mPhotoRenderer = new PhotoRenderer(mFilePath, mGlSurfaceView, this);
        isCrop = getIntent().getBooleanExtra("isCrop", true);
        // The crop flag is handed to the renderer before setRenderer, so the first frame already
        // uses it.
        mPhotoRenderer.setCrop(isCrop);
        mGlSurfaceView.setRenderer(mPhotoRenderer);
        // A still photo needs no continuous redraw, so frames are drawn only when the renderer
        // requests one.
        mGlSurfaceView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        mSaveFoot = findViewById(R.id.save_photo_foot);
        mSaveFoot.setOnSaveClickListener(this);
        mRemoveWaterMark = findViewById(R.id.save_photo_remove_watermark);
        mRemoveWaterMark.setOnClickListener(new OnMultiClickListener() {
            @Override
            protected void onMultiClick(View v) {
                startActivity(new Intent(SavePhotoActivity.this, SubscriptionActivity.class).putExtra("from_source","去除水印入口"));
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Checked in onResume rather than onCreate, so the button disappears when the user comes
        // back from SubscriptionActivity as a VIP.
        if(BaseApplication.isVip()){
            mRemoveWaterMark.setVisibility(View.GONE);
        }
        // Paired with mPhotoRenderer.onDestroy() in onPause; the renderer lives only while the
        // activity is in the foreground.
        mPhotoRenderer.onCreate();
        if (!isCrop) {
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.WRAP_CONTENT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            // The bitmap is decoded only to read its dimensions and is recycled right after the
            // layout maths.
            Bitmap bitmap = BitmapUtil.loadBitmap(mFilePath, 1080, 1920);
            // Compares aspect ratios by cross-multiplying, which avoids integer division; e.g. a
            // 1080x1920 photo on a 1080x2340 screen gives 2,527,200 > 2,073,600, so the photo is
            // relatively wider and is fitted to screen width.
            if (bitmap.getWidth() * ScreenHeight > bitmap.getHeight() * ScreenWidth) {
                layoutParams.width = ScreenWidth;
                // Height keeps the photo's aspect at full screen width; with the numbers above,
                // 1920*1080/1080 = 1920.
                layoutParams.height = bitmap.getHeight() * ScreenWidth / bitmap.getWidth();
                layoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
                // Centres the surface vertically; with the example, (2340 - 1920) / 2 = 210 px of
                // margin above.
                layoutParams.topMargin = (ScreenHeight - layoutParams.height) / 2;
            } else {
                layoutParams.height = ScreenHeight;
                // Taller-than-screen photos are fitted to full height instead, with width scaled
                // by the same ratio and the surface centred horizontally below.
                layoutParams.width = bitmap.getWidth() * ScreenHeight / bitmap.getHeight();
                layoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
                layoutParams.leftMargin = (ScreenWidth - layoutParams.width) / 2;
            }
            bitmap.recycle();
            mGlSurfaceView.setLayoutParams(layoutParams);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        mPhotoRenderer.onDestroy();
    }

    // --- Renderer Listener
    @Override
    public void onSurfaceCreated() {

    }

    @Override
    public int onDrawFrame(int texture, int w, int h) {
        return 0;
    }

    @Override
    public void onSurfaceChanged(int w, int h) {

    }

    @Override
    public void onSurfaceDestroy() {

    }

    @Override
    public void onLoadPhotoError(String errorMsg) {
        // Load errors are only logged; the user sees no message.
        Log.e(TAG, "onLoadPhotoError " + errorMsg);
    }

    @Override
    public void onBack() {
        onBackPressed();
    }

    // 保存图片画面
    @Override
    public void onSave() {
        // When checkVip() returns true nothing is written; the user is sent to the subscription
        // screen with a source tag for the save entry.
        if (checkVip()) {
            Intent intent = new Intent(SavePhotoActivity.this, SubscriptionActivity.class);
            intent.putExtra("from_source", BaseControlFragment.getSensorsStr() + "保存入口");
            startActivity(intent);
            return;
        }
        ThreadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final File file = new File(mFilePath);
                // The date prefix keeps each saved file distinct from earlier saves and from the
                // share copy, which uses the bare file name in the same directory.
                final File out = new File(Constant.PHOTO_FILE_PATH,
                        MiscUtil.getCurrentDate() + "_" + file.getName());
                // Reuses the copy already watermarked by onShare rather than drawing the watermark
                // again.
                if (mShareFile != null && mShareFile.exists()) {
                    try {
                        FileUtils.copyFile(mShareFile, out);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // Nothing was saved: the failure is shown and the screen stays.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                showToast(BaseApplication.getContext(), R.string.save_fail);
                            }
                        });
                        return;
                    }
                } else {
                    // Otherwise the watermark drawable is drawn onto the source photo and written
                    // straight to the output path; the decoded icon is recycled once written.
                    Bitmap iconWater = BitmapFactory.decodeResource(getResources(), R.drawable.icon_watermark);
                    PhotoWaterMarkUtil.saveWaterPhotoToOut(mFilePath, iconWater, out.getAbsolutePath());
                    iconWater.recycle();
                }
                // File work runs on the ThreadHelper executor; broadcasting, the toast and leaving
                // the screen are posted back to the UI thread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Asks the media scanner to index the new file so it shows up in the
                        // gallery.
                        SavePhotoActivity.this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(out)));
                        showToast(BaseApplication.getContext(), R.string.save_photo_success);
                        SavePhotoActivity.this.saveSensorsData("照片", "Success", isCrop);
                        onBackPressed();
                    }
                });
            }
        });
    }

    // 分享图片
    @Override
    public void onShare() {
        if (checkVip()) {
            Intent intent = new Intent(SavePhotoActivity.this, SubscriptionActivity.class);
            intent.putExtra("from_source", BaseControlFragment.getSensorsStr() + "分享入口");
            startActivity(intent);
            return;
        }
        ThreadHelper.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The watermarked share file is built only once per activity; later shares, and
                // onSave, reuse it while it still exists.
                if (mShareFile == null || !mShareFile.exists()) {
                    final File inputFile = new File(mFilePath);
                    mShareFile = new File(Constant.PHOTO_FILE_PATH, inputFile.getName());
                    // 加 水印
                    Bitmap iconWater = BitmapFactory.decodeResource(getResources(), R.drawable.icon_watermark);
                    PhotoWaterMarkUtil.saveWaterPhotoToOut(mFilePath, iconWater, mShareFile.getAbsolutePath());
                    iconWater.recycle();
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        Intent shareIntent = new Intent();
                        shareIntent.setAction(Intent.ACTION_SEND);
                        shareIntent.setType("image/*");
                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "分享给朋友");
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(SavePhotoActivity.this, BaseApplication.getContext().getPackageName() + ".fileprovider", mShareFile));
                            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(mShareFile));
                        }

                        Intent chooser = Intent.createChooser(shareIntent, "share");
                        // The chooser is started for a result with request code 1.
                        startActivityForResult(chooser, 1);
                        shareSensorsData("照片", "Success", isCrop);
                    }
                });
            }
        });
    }

}
