/*
 * Drives a step-by-step poster flow: choose a photo, enter a name and style, then send the photo
 * to `TXFaceModule.FaceSwipe` and show the returned image with the name laid over it.
 * `mFragmentProgress` (1 to 4) is the shared state that `onNext`, `onBackPressed` and the step
 * label all read and write. The fragments report back only through `PosterFragmentListener`.
 * `mMainBitmap` must be set by `onActivityResult` before step 3, because `Poster3Fragment` and
 * every `FaceSwipe` call receive it. Generation results arrive in `mTXFaceListener` and are posted
 * to the UI thread. Save and share render `mSaveCl` to a bitmap on the main thread and write the
 * PNG on a worker thread.
 */
package com.bridavia.arcamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseActivity;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.entity.TXFaceEnum;
import com.bridavia.arcamera.module.CallBackListener;
import com.bridavia.arcamera.module.TXFaceModule;
import com.bridavia.arcamera.ui.NoPaddingTextView;
import com.bridavia.arcamera.ui.PosterTextView;
import com.bridavia.arcamera.ui.posterfragment.Poster1Fragment;
import com.bridavia.arcamera.ui.posterfragment.Poster2Fragment;
import com.bridavia.arcamera.ui.posterfragment.Poster3Fragment;
import com.bridavia.arcamera.utils.BitmapUtils;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.bridavia.arcamera.utils.TXFaceManageUtils;
import com.bridavia.arcamera.utils.ThreadHelper;
import com.faceunity.utils.BitmapUtil;
import com.faceunity.utils.Constant;
import com.faceunity.utils.MiscUtil;

import java.io.File;
import java.util.Random;

/**
 * 海报基础页面
 */
public class PosterActivity extends BaseActivity {

    private static final String TAG = "PosterActivity";
    // 时尚海报基础布局
    private Poster1Fragment mPoster1Fragment;
    /**
     * Created in `onCreate` but only added to the container on the first `onNext` from step 1;
     * after that it is hidden and shown, never re-added.
     */
    private Poster2Fragment mPoster2Fragment;
    /**
     * Stays null until step 2 advances; each such advance creates and adds a new instance built
     * from the `mMainBitmap` of that moment.
     */
    private Poster3Fragment mPoster3Fragment;

    /**
     * Used by every step change to build hide, show and add transactions on the `poster_fl`
     * container.
     */
    private FragmentManager mFragmentManager;
    // 生成海报显示区域
    private ConstraintLayout mShowCl, mSaveCl;
    // 海报人像区域
    private ImageView mShowBodyIv;
    // 用户照片与生成的海报图片
    private Bitmap mMainBitmap, mSaveBitmap;

    /**
     * Shows the current step number, kept in sync with `mFragmentProgress` after every transition.
     */
    private NoPaddingTextView mProgressTv;
    private TextView mProgressHint;
    /**
     * `mName` is filled by `onNameAndType`. `mFilePath` is set only by the camera branch of
     * `onActivityResult`, so only camera captures are deleted in `onDestroy`.
     */
    private String mName, mFilePath;
    /**
     * Template index in 0..9, grouped as 0–3, 4–7 and 8–9. `onNameAndType` picks it at random
     * within a group, and `getTXFaceType` cycles it without leaving that group.
     */
    private int mType;
    /**
     * 1 = photo step, 2 = information step, 3 = third fragment, 4 = result panel visible with the
     * fragments hidden.
     */
    private int mFragmentProgress = 1;

    // 填充的名字
    private PosterTextView mNameTv;
    // 填字模板的位置
    private Guideline mTvHorizontal, mTvVertical;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStatusBarColor(R.color.transparent);
        // Lets the layout draw behind the status bar; together with the transparent status bar
        // colour, the content fills the whole screen.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_poster_base);

        findViewById(R.id.poster_back).setOnClickListener(new OnMultiClickListener() {
            @Override
            protected void onMultiClick(View v) {
                onBackPressed();
            }
        });

        mShowCl = findViewById(R.id.show_poster_cl);
        mSaveCl = findViewById(R.id.poster_show_body_cl);
        mShowBodyIv = findViewById(R.id.poster_show_body_iv);
        // 填字模板
        mNameTv = findViewById(R.id.poster_show_body_name_tv);
        mTvHorizontal = findViewById(R.id.tv_align_horizontal);
        mTvVertical = findViewById(R.id.tv_align_vertical);
        // The result panel stays hidden until step 4 makes it visible.
        mShowCl.setVisibility(View.GONE);

        mProgressHint = findViewById(R.id.posterbase_progress_hint);
        mProgressTv = findViewById(R.id.posterbase_progress);
        mProgressTv.setText(String.valueOf(8));
        // The posted runnable runs after the view is attached and replaces the initial text with
        // `mFragmentProgress`, which is 1 at this point.
        mProgressTv.post(() -> mProgressTv.setText(String.valueOf(mFragmentProgress)));

        // All four bottom controls share one listener that dispatches on the view id.
        findViewById(R.id.poster_refresh_iv).setOnClickListener(multiClickListener);
        findViewById(R.id.poster_refresh_tv).setOnClickListener(multiClickListener);
        findViewById(R.id.poster_show_save_btn).setOnClickListener(multiClickListener);
        findViewById(R.id.poster_show_share).setOnClickListener(multiClickListener);

        // Both fragments share `fragmentListener`, but only the first is added now; the second is
        // added on the first `onNext`.
        mPoster1Fragment = new Poster1Fragment();
        mPoster1Fragment.setFragmentListener(fragmentListener);
        mPoster2Fragment = new Poster2Fragment();
        mPoster2Fragment.setFragmentListener(fragmentListener);

        // fm添加fragment
        mFragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = mFragmentManager.beginTransaction();
        fragmentTransaction.add(R.id.poster_fl, mPoster1Fragment);
        fragmentTransaction.commit();
        // Records the entry source, then sends the enter-camera analytics event.
        SensorsDataUtil.addtrackData("from_source","ai海报");
        SensorsDataUtil.track("ArEnterCamera");

    }

    @Override
    protected void onStart() {
        super.onStart();

    }

    @Override
    protected void onDestroy() {
        // Releases both bitmaps and deletes the camera capture file; a gallery pick's path is
        // local to `onActivityResult` and is never deleted here.
        super.onDestroy();
        if (mMainBitmap != null) {
            mMainBitmap.recycle();
            mMainBitmap = null;
        }
        if (mSaveBitmap != null) {
            mSaveBitmap.recycle();
            mSaveBitmap = null;
        }
        if (!TextUtils.isEmpty(mFilePath)) {
            File file = new File(mFilePath);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * fragment点击事件回调
     */
    private PosterFragmentListener fragmentListener = new PosterFragmentListener() {
        // Advances one step per call. At step 3 the user must be VIP and have remaining uses
        // before generation starts.
        @Override
        public void onNext() {
            // 处理fragment显示内容
            if (mFragmentProgress == 1) {
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.hide(mPoster1Fragment);
                if (mPoster2Fragment.isAdded()) {
                    transaction.show(mPoster2Fragment);
                } else {
                    transaction.add(R.id.poster_fl, mPoster2Fragment);
                }
                transaction.commit();

                mFragmentProgress = 2;
                mProgressTv.setText(String.valueOf(mFragmentProgress));
                mProgressHint.setText(R.string.information_supplement);
            } else if (mFragmentProgress == 2) {
                // The third fragment is built with the photo chosen in step 1, so a new photo
                // picked after going back only reaches it through a fresh instance.
                mPoster3Fragment = new Poster3Fragment(mMainBitmap);
                mPoster3Fragment.setFragmentListener(fragmentListener);
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.hide(mPoster2Fragment);
                transaction.add(R.id.poster_fl, mPoster3Fragment);
                transaction.commit();

                mFragmentProgress = 3;
                mProgressTv.setText(String.valueOf(mFragmentProgress));
                mProgressHint.setText(R.string.network_render);
            } else {
                // Non-VIP users are sent to subscription with request 555; `onActivityResult`
                // repeats this VIP branch when that screen returns `RESULT_OK`.
                if (BaseApplication.isVip()) {
                    // 判断次数是否用完
                    if (TXFaceManageUtils.getRemain(TXFaceEnum.TXFACE_FACE_SWIPE) <= 0) {
                        showToast(BaseApplication.getContext(), getString(R.string.txface_count_hint));
                        return;
                    }
                    FragmentTransaction transaction = mFragmentManager.beginTransaction();
                    transaction.hide(mPoster3Fragment);
                    transaction.commit();
                    // Progress becomes 4 before the request finishes, so back from the loading or
                    // result state returns to step 2.
                    mFragmentProgress = 4;
                    mShowCl.setVisibility(View.VISIBLE);
                    showLoading(getString(R.string.loading_string));
                    // `FaceSwipe` runs on the `ThreadHelper` executor; its outcome comes back
                    // through `mTXFaceListener` on that thread.
                    ThreadHelper.getInstance().execute(() -> TXFaceModule.FaceSwipe(mMainBitmap, mType, mTXFaceListener));
                } else {
                    Intent intent = new Intent(PosterActivity.this, SubscriptionActivity.class);
                    intent.putExtra("from_source","腾讯功能");
                    intent.putExtra("channel",1);
                    startActivityForResult(intent, 555);
                }
            }
        }

        @Override
        public void onOpenCamera() {
            // Opens the capture screen with request 666, handled in `onActivityResult`.
            toSimpleCamera();
        }

        @Override
        public void onOpenAlbum() {
            // Opens an image picker with IMAGE_REQUEST_CODE_PosterImg; on KitKat and later the two
            // allowed MIME types are also passed as an array through `EXTRA_MIME_TYPES`.
            Intent intent = new Intent(Intent.ACTION_PICK, null);
            intent.setType("image/*");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                String[] mimeTypes = {"image/png", "image/jpeg"};
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }

            startActivityForResult(intent, IMAGE_REQUEST_CODE_PosterImg);
        }

        @Override
        public void onNameAndType(String fontName, int fontType) {
            // The incoming `fontType` is replaced by a random template in its group. For example,
            // `fontType` 0 gives 8 + `nextInt(2)`, so 8 or 9; 1 gives 4..7; any other value gives
            // 0..3.
            mName = fontName;
            mType = fontType;
            Random random = new Random();
            if (fontType == 0) {
                mType = 8 + random.nextInt(2);
            } else if (fontType == 1) {
                mType = 4 + random.nextInt(4);
            } else {
                mType = random.nextInt(4);
            }
            mNameTv.setText(mName);
        }
    };

    /**
     * 底部按钮点击
     */
    private OnMultiClickListener multiClickListener = new OnMultiClickListener() {
        @Override
        protected void onMultiClick(View v) {
            switch (v.getId()) {
                case R.id.poster_refresh_iv:
                case R.id.poster_refresh_tv:
                    // Regenerates with the same photo but the next template in the current group;
                    // for example, `mType` 7 becomes 4 and 9 becomes 8.
                    showLoading(getString(R.string.loading_string));
                    ThreadHelper.getInstance().execute(() -> TXFaceModule.FaceSwipe(mMainBitmap, getTXFaceType(), mTXFaceListener));
                    break;
                case R.id.poster_show_save_btn:
                    if (mSaveBitmap != null) {
                        // The view is drawn into a bitmap on the UI thread, because views may only
                        // be touched there. The worker only encodes the PNG and then recycles that
                        // snapshot.
                        final Bitmap bitmap = BitmapUtils.loadBitmapFromView(mSaveCl);
                        ThreadHelper.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                String result = MiscUtil.saveBitmap2Png(bitmap, Constant.PHOTO_FILE_PATH, MiscUtil.getCurrentPhotoName());
                                bitmap.recycle();
                                runOnUiThread(()-> {
                                    // The media-scan broadcast makes the new PNG visible to
                                    // gallery apps. `finish` then ends the activity, which runs
                                    // the `onDestroy` cleanup.
                                    Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(result)));
                                    sendBroadcast(intent);
                                    showToast(BaseApplication.getContext(), R.string.save_photo_success);
                                    finish();
                                });
                            }
                        });
                    } else {
                        // `mSaveBitmap` is null until a generation succeeds, so saving before a
                        // result only shows a failure toast.
                        showToast(BaseApplication.getContext(), R.string.save_fail);
                    }
                    break;
                case R.id.poster_show_share:
                    if (mSaveBitmap != null) {
                        // Same snapshot-and-save path as the save button, but the file is kept and
                        // handed to a share chooser instead of closing the activity.
                        final Bitmap bitmap = BitmapUtils.loadBitmapFromView(mSaveCl);
                        ThreadHelper.getInstance().execute(new Runnable() {
                            @Override
                            public void run() {
                                String result = MiscUtil.saveBitmap2Png(bitmap, Constant.PHOTO_FILE_PATH, MiscUtil.getCurrentPhotoName());
                                bitmap.recycle();
                                File file = new File(result);
                                runOnUiThread(() -> {
                                    Intent intent = new Intent();
                                    intent.setAction(Intent.ACTION_SEND);
                                    intent.setType("image/*");
                                    // 设置分享列表的标题，并且每次都显示分享列表
                                    intent.putExtra(Intent.EXTRA_SUBJECT, "分享给朋友");
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                        // 对目标应用临时授权该Uri所代表的文件
                                        intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(PosterActivity.this, BaseApplication.getContext().getPackageName() + ".fileprovider", file));
                                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    } else {
                                        intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
                                    }
                                    // Wrapping in a chooser makes the app list appear every time
                                    // rather than reusing a default target.
                                    Intent chooser = Intent.createChooser(intent, "share");
                                    startActivity(chooser);
                                });
                            }
                        });
                    } else {
                        showToast(BaseApplication.getContext(), R.string.save_fail);
                    }
                    break;
            }
        }
    };

    /**
     * 腾讯回调
     */
    private CallBackListener mTXFaceListener = new CallBackListener() {
        // `strings[0]` is a base64 image decoded on the calling worker thread; `strings[1]` is a
        // number passed to `setPosterTextClass` to place the name text using the two guidelines.
        @Override
        public void onSuccess(String... strings) {
            // 生成图片的bitmap
            mSaveBitmap = BitmapUtils.base64ToBitmap(strings[0]);
            runOnUiThread(() -> {
                dismissLoading();
                mShowBodyIv.setImageBitmap(mSaveBitmap);
                // 根据类型显示填字区
                mNameTv.setPosterTextClass(Integer.valueOf(strings[1]), mTvHorizontal, mTvVertical);
            });
        }

        // Only hides the loading indicator and toasts. The flow stays at step 4 with the result
        // panel visible, so refresh or back remain the ways out.
        @Override
        public void onFail(String msg) {
            runOnUiThread(() -> {
                dismissLoading();
                showToast(BaseApplication.getContext(), R.string.generate_failure);
            });
        }

        // Progress updates are ignored; the loading indicator is the only feedback while
        // generating.
        @Override
        public void onProcess(String percent) {

        }
    };

    @Override
    public void onBackPressed() {
        // Reverses `onNext` one step, except from step 4, which jumps to step 2. There the result
        // panel is hidden and `mPoster3Fragment` stays hidden, since the next `onNext` from step 2
        // builds a new one.
        if (mFragmentProgress == 1) {
            // At step 1 the default back behaviour applies, which leaves the activity.
            super.onBackPressed();
        } else if (mFragmentProgress == 2) {
            mFragmentProgress = 1;
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.hide(mPoster2Fragment);
            transaction.show(mPoster1Fragment);
            transaction.commit();
            mProgressTv.setText(String.valueOf(mFragmentProgress));
            mProgressHint.setText(R.string.add_photo);
        } else if (mFragmentProgress == 3) {
            mFragmentProgress = 2;
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.hide(mPoster3Fragment);
            transaction.show(mPoster2Fragment);
            transaction.commit();
            mProgressTv.setText(String.valueOf(mFragmentProgress));
            mProgressHint.setText(R.string.information_supplement);
        } else {
            mFragmentProgress = 2;
            mShowCl.setVisibility(View.GONE);
            FragmentTransaction transaction = mFragmentManager.beginTransaction();
            transaction.show(mPoster2Fragment);
            transaction.commit();
            mProgressTv.setText(String.valueOf(mFragmentProgress));
            mProgressHint.setText(R.string.information_supplement);
        }
    }

    /**
     * 调取拍照页面
     */
    private void toSimpleCamera() {
        // Request 666 identifies the capture result in `onActivityResult`.
        Intent intent = new Intent(this, SimpleCameraActivity.class);
        startActivityForResult(intent, 666);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Handles three requests: 666 for a camera capture, IMAGE_REQUEST_CODE_PosterImg for a
        // gallery pick and 555 for a return from subscription. Any other code or a non-OK result
        // is ignored.
        if (requestCode == 666 && resultCode == Activity.RESULT_OK) {
            // 根据路径获取图片bitmap
            mFilePath = data.getStringExtra("FilePath");
            if (TextUtils.isEmpty(mFilePath)) {
                toSimpleCamera();
            } else {
                // The decoded bitmap becomes the shared photo for later steps and is shown by the
                // first fragment.
                mMainBitmap = BitmapUtil.loadBitmap(mFilePath, 1080, 1920);
                mPoster1Fragment.setShowImage(mMainBitmap);
            }
        } else if (requestCode == IMAGE_REQUEST_CODE_PosterImg && resultCode == Activity.RESULT_OK) {
            if (data == null) {
                return;
            }
            // The picked URI is resolved to a file path; if no file exists at that path, a toast
            // is shown and the current photo is kept.
            String path = MiscUtil.getFileAbsolutePath(this, data.getData());
            File file = new File(path);
            if (!file.exists()) {
                showToast(this, getString(R.string.image_file_does_not_exist));
                return;
            }
            // Only paths passing `checkIsImage` are decoded; a null decode result shows
            // `file_load_fail` and leaves the previous photo in place.
            if (checkIsImage(path)) {
                mMainBitmap = BitmapUtil.loadBitmap(path, 1080, 1920);
                if (mMainBitmap == null) {
                    showToast(this, getString(R.string.file_load_fail));
                    return;
                }
                mPoster1Fragment.setShowImage(mMainBitmap);
            } else {
                showToast(this, getString(R.string.not_supported_file));
            }
        } else if (requestCode == 555 && resultCode == Activity.RESULT_OK) {
            // If the user is still not VIP after subscription, nothing happens and the flow stays
            // at step 3.
            if (BaseApplication.isVip()) {
                // 判断次数是否用完
                if (TXFaceManageUtils.getRemain(TXFaceEnum.TXFACE_FACE_SWIPE) <= 0) {
                    showToast(BaseApplication.getContext(), getString(R.string.txface_count_hint));
                    return;
                }
                FragmentTransaction transaction = mFragmentManager.beginTransaction();
                transaction.hide(mPoster3Fragment);
                transaction.commit();
                mFragmentProgress = 4;
                mShowCl.setVisibility(View.VISIBLE);
                showLoading(getString(R.string.loading_string));
                ThreadHelper.getInstance().execute(() -> TXFaceModule.FaceSwipe(mMainBitmap, mType, mTXFaceListener));
            }
        }
    }

    /**
     * 循环获取腾讯模板
     */
    private int getTXFaceType(){
        // Advances `mType` by one and wraps inside its group. For example, 3 becomes 0, 5 becomes
        // 6, and 9 becomes 10, which wraps to 8. Values from 8 upward all fall into the last
        // branch.
        if (mType < 4) {
            mType++;
            if (mType == 4) {
                mType = 0;
            }
        } else if (mType >= 4 && mType < 8) {
            mType++;
            if (mType == 8) {
                mType = 4;
            }
        } else {
            mType++;
            if (mType == 10) {
                mType = 8;
            }
        }
        return mType;
    }

    /**
     * Callbacks the poster fragments use to ask the activity to advance, open the camera, open the
     * gallery picker, or report the entered name and style.
     */
    public interface PosterFragmentListener {

        void onNext();

        void onOpenCamera();

        void onOpenAlbum();

        void onNameAndType(String fontName, int fontType);
    }
}
