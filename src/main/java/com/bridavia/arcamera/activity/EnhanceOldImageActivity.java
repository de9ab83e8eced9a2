/*
 * Shows an old photo beside its enhanced version and lets the user save the result. onCreate takes
 * the input bitmap from TXImageTaskManager, shows it as the before image, and sends it to
 * TXFaceModule on a ThreadHelper worker thread. The callback hops back to the UI thread to decode
 * the base64 reply into mNewBitmap and show it as the after image. The complete button later
 * writes mNewBitmap to a PNG once that success callback has run, and before that only says that
 * saving failed.
 */
package com.bridavia.arcamera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseActivity;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.entity.TXFaceEnum;
import com.bridavia.arcamera.module.CallBackListener;
import com.bridavia.arcamera.module.TXFaceModule;
import com.bridavia.arcamera.taskk.TXImageTaskManager;
import com.bridavia.arcamera.ui.BeforeAfterBitmapView;
import com.bridavia.arcamera.utils.BitmapUtils;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.bridavia.arcamera.utils.TXFaceManageUtils;
import com.bridavia.arcamera.utils.ThreadHelper;
import com.faceunity.utils.Constant;
import com.faceunity.utils.MiscUtil;

import java.io.File;

public class EnhanceOldImageActivity extends BaseActivity  {
    static final String TAG=EnhanceOldImageActivity.class.getSimpleName();
    BeforeAfterBitmapView mEnhanceView;
    /**
     * Enhanced result decoded from the module's base64 reply; it is null until onSuccess runs, and
     * set back to null after onDestroy recycles it.
     */
    Bitmap mNewBitmap;
    private Bitmap mMainBitmap;

    private OnMultiClickListener clickListener = new OnMultiClickListener() {
        @Override
        protected void onMultiClick(View v) {
            switch (v.getId()) {
                case R.id.enhance_back:
                    onBackPressed();
                    break;
                case R.id.enhance_complete:
                    // With no enhanced result yet (still loading, or failed) there is nothing to
                    // save.
                    if (mNewBitmap == null) {
                        showToast(BaseApplication.getContext(), R.string.save_fail);
                        break;
                    }
                    // Saving runs on the worker thread so PNG encoding and the disk write stay off
                    // the UI thread; only the steps that touch the UI or activities are posted
                    // back.
                    ThreadHelper.getInstance().execute(
                            ()-> {
                                String path = MiscUtil.saveBitmap2Png(mNewBitmap, Constant.PHOTO_FILE_PATH, MiscUtil.getCurrentPhotoName());
                                runOnUiThread(()->{
                                    // The media-scan broadcast for the saved file lets the system
                                    // gallery index the new PNG.
                                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                                    showToast(BaseApplication.getContext(),R.string.save_photo_success);
                                    // Removes ShowTXActivity, by its simple name, from the list
                                    // BaseApplication keeps, before this screen closes itself.
                                    BaseApplication.getInstance().removeActivityByName(ShowTXActivity.class.getSimpleName());
                                    onBackPressed();
                                });
                            });
                    break;
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enhance);
        findViewById(R.id.enhance_back).setOnClickListener(clickListener);
        findViewById(R.id.enhance_complete).setOnClickListener(clickListener);
        // The input image comes from TXImageTaskManager, not from the Intent, so it has to be
        // stored there before this activity starts.
        mMainBitmap = TXImageTaskManager.getInBitmap();
        mEnhanceView = findViewById(R.id.enhance_body_iv);
        mEnhanceView.setOldBitmap(mMainBitmap);

        SensorsDataUtil.addtrackData("from_source","老照片修复");
        SensorsDataUtil.track("ArEnterCamera");
        // The loading indicator stays up until one of the callbacks dismisses it.
        showLoading(getString(R.string.loading_string));

        // TXFaceInterface runs on a worker thread and its callbacks may arrive off the UI thread,
        // which is why each one re-posts its work with runOnUiThread.
        ThreadHelper.getInstance().execute(
                ()-> TXFaceModule.TXFaceInterface(TXFaceEnum.TXFACE_IMAGE_ENHANCE, mMainBitmap, new CallBackListener() {
                    @Override
                    public void onSuccess(String... args) {
                        runOnUiThread(()-> {
                                // args[0] carries the base64 image; it is decoded and shown as the
                                // after picture, and then a use is recorded for the interface type
                                // ShowTXActivity reports.
                                mNewBitmap = BitmapUtils.base64ToBitmap(args[0]);
                                mEnhanceView.setNewBitmap(mNewBitmap);
                                TXFaceManageUtils.use(ShowTXActivity.getTXInterface_type());
                                dismissLoading();
                        });
                    }
                    @Override
                    public void onProcess(String args) {
                    }
                    @Override
                    public void onFail(String args) {
                        runOnUiThread(()-> {
                            dismissLoading();
                            // On failure the error text is logged and a toast asks the user to go
                            // back and retry; mNewBitmap stays null.
                            Log.e(TAG,args);
                            showToast(EnhanceOldImageActivity.this,"修复失败，请返回重试");
                        });
                    }
                })
        );
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the bitmap this screen decoded is recycled; mMainBitmap came from
        // TXImageTaskManager and is left as it is.
        if (mNewBitmap!=null){
            mNewBitmap.recycle();
            mNewBitmap = null;
        }
    }
}
