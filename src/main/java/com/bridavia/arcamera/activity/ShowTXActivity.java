/*
 * Shows a picked photo, runs one TXFaceModule transformation on it and lets the user save the
 * result. The static TXInterface_type selects the transformation, and the static isSave acts as a
 * small state machine shared between instances. isSave is reset to 0 in onCreate and set to 1 from
 * outside through setIsSave. onStart sees the 1 and calls startTXTransform, which requires VIP
 * status and remaining quota and runs the call on a ThreadHelper worker. A successful callback
 * swaps in the result bitmap and sets isSave to 2. From then on, confirm saves the image instead
 * of opening TXFaceTransformActivity.
 */
package com.bridavia.arcamera.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.base.BaseSaveActivity;
import com.bridavia.arcamera.entity.TXFaceEnum;
import com.bridavia.arcamera.module.CallBackListener;
import com.bridavia.arcamera.module.TXFaceModule;
import com.bridavia.arcamera.taskk.TXImageTaskManager;
import com.bridavia.arcamera.utils.BitmapUtils;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.bridavia.arcamera.utils.TXFaceManageUtils;
import com.bridavia.arcamera.utils.ThreadHelper;
import com.faceunity.utils.BitmapUtil;
import com.faceunity.utils.Constant;
import com.faceunity.utils.MiscUtil;

import java.io.File;

public class ShowTXActivity extends BaseSaveActivity{
    private final static String TAG = "ShowTXActivity";
    private  ImageView mShowImage;
    private Bitmap mMainBitmap;
    /**
     * Static, so callers can choose the transformation with setTXInterface_type before this
     * activity is started; it keeps its value across instances.
     */
    private static TXFaceEnum TXInterface_type = TXFaceEnum.TXFACE_AGE_OLD;
    /**
     * Holds 0 when the screen is new, 1 once setIsSave(1) asks for a transform (until onStart
     * takes the request up), and 2 once a result is shown.
     */
    private static int isSave = 0;

    public static TXFaceEnum getTXInterface_type() {
        return TXInterface_type;
    }

    public static void setTXInterface_type(TXFaceEnum txInterface_type) {
        TXInterface_type = txInterface_type;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_save_tximage);

        findViewById(R.id.txface_show_confirm).setOnClickListener(onMultiClickListener);
        findViewById(R.id.txface_show_back).setOnClickListener(onMultiClickListener);

        // Loads the photo named by the FilePath extra, asking for 1080 by 1920; this bitmap is
        // what gets transformed and later saved.
        mMainBitmap = BitmapUtil.loadBitmap(getIntent().getStringExtra("FilePath"), 1080, 1920);
        mShowImage = findViewById(R.id.save_tximage_iv);
        mShowImage.setImageBitmap(mMainBitmap);

        // Picks the analytics source label from the current type; any type not listed here falls
        // into the final else.
        if (TXInterface_type == TXFaceEnum.TXFACE_SWAP_GENDER) {
            SensorsDataUtil.addtrackData("from_source", "性别转化");
        }else if (TXInterface_type == TXFaceEnum.TXFACE_AGE_OLD) {
            SensorsDataUtil.addtrackData("from_source", "变老");
        }else if (TXInterface_type == TXFaceEnum.TXFACE_AGE_YOUNG) {
            SensorsDataUtil.addtrackData("from_source", "变小");
        }else if (TXInterface_type == TXFaceEnum.TXFACE_SEGMENT_PORTRAIT) {
            SensorsDataUtil.addtrackData("from_source", "抠图");
        }else if (TXInterface_type == TXFaceEnum.TXFACE_IMAGE_ENHANCE) {
            SensorsDataUtil.addtrackData("from_source", "老照片修复");
        }else {
            SensorsDataUtil.addtrackData("from_source", "人像动漫化");
        }
        SensorsDataUtil.track("ArEnterCamera");

        // Reset on every new screen, so a 2 left by an earlier instance does not make confirm save
        // the untransformed photo.
        isSave = 0;
    }


    @Override
    protected void onStart() {
        super.onStart();
        // onStart also runs on return from another activity, so a setIsSave(1) made while this
        // screen was hidden starts the transform as soon as it is visible again; the request is
        // taken up once, so a failed transform is not started again by a later onStart.
        if(isSave == 1){
            isSave = 0;
            startTXTransform();
        }
    }

    public static void setIsSave(int issave){
        isSave = issave;
    }


    private OnMultiClickListener onMultiClickListener = new OnMultiClickListener() {
        @Override
        protected void onMultiClick(View view) {
            switch (view.getId())
            {
                case R.id.txface_show_confirm:
                    // After a successful transform, confirm saves the result instead of going on
                    // to the transform screen.
                    if (isSave == 2) {
                        // The file is written on a worker thread, and then the broadcast, toast
                        // and navigation run on the UI thread.
                        ThreadHelper.getInstance().execute(() -> {
                            String saveUrl = MiscUtil.saveBitmap(mMainBitmap,
                                    Constant.PHOTO_FILE_PATH, MiscUtil.getCurrentPhotoName());//保存到sd卡

                           runOnUiThread(() -> {
                               // The media scanner broadcast lets the gallery pick up the newly
                               // saved file.
                               sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(saveUrl))));
                               showToast(BaseApplication.getContext(), R.string.save_photo_success);
                               startActivity(new Intent(ShowTXActivity.this, TXFaceActivity.class));
                           });

                        });
                    }else{
                        // Only these two types pass the bitmap through TXImageTaskManager before
                        // TXFaceTransformActivity opens; other types pass nothing.
                        if(TXInterface_type == TXFaceEnum.TXFACE_SEGMENT_PORTRAIT || TXInterface_type == TXFaceEnum.TXFACE_IMAGE_ENHANCE){
                            TXImageTaskManager.setInBitmap(mMainBitmap);
                        }

                        Intent intent = new Intent(ShowTXActivity.this, TXFaceTransformActivity.class);
                        startActivity(intent);
                    }
                    break;
                case R.id.txface_show_back:
                    onBackPressed();
                    break;
            }
        }
    };


    private void startTXTransform() {
        // When isVip is false nothing happens at all: no loading indicator and no message.
        if (BaseApplication.isVip()) {
            // Quota is counted per transformation type, and it is checked here but consumed only
            // in onSuccess.
            if (TXFaceManageUtils.getRemain(TXInterface_type) > 0) {
                showLoading(getString(R.string.loading_string));
                ThreadHelper.getInstance().execute(() -> {
                    // The module call runs on a ThreadHelper worker so the UI thread stays free
                    // while the loading indicator is shown.
                    TXFaceModule.TXFaceInterface(TXInterface_type, mMainBitmap, callBackListener);
                });
            } else {
                showToast(BaseApplication.getContext(), getString(R.string.txface_count_hint));
            }
        }
    }

    /**
     * Callbacks can arrive off the UI thread, so every view change and dialog call is posted with
     * runOnUiThread.
     */
    private CallBackListener callBackListener = new CallBackListener() {
        @Override
        public void onProcess(String message) {

        }

        @Override
        public void onSuccess(String... messages) {
            if (TXInterface_type == TXFaceEnum.TXFACE_SWAP_GENDER) {
                SensorsDataUtil.addtrackData("generate_type", "性别转化");
            }else if (TXInterface_type == TXFaceEnum.TXFACE_AGE_OLD) {
                SensorsDataUtil.addtrackData("generate_type", "变老");
            }else if (TXInterface_type == TXFaceEnum.TXFACE_AGE_YOUNG) {
                SensorsDataUtil.addtrackData("generate_type", "变小");
            }else if (TXInterface_type == TXFaceEnum.TXFACE_SEGMENT_PORTRAIT) {
                SensorsDataUtil.addtrackData("generate_type", "抠图");
            }else {
                SensorsDataUtil.addtrackData("generate_type", "人像动漫化");
            }
            SensorsDataUtil.addtrackData("result", "Success");
            SensorsDataUtil.track("ArEnterCamera");
            runOnUiThread(()->{
                // The first string is decoded from base64 and replaces mMainBitmap, so a later
                // confirm saves the transformed image.
                mMainBitmap = BitmapUtils.base64ToBitmap(messages[0]);
                mShowImage.setImageBitmap(mMainBitmap);
                // Moving to state 2 switches the confirm button from the transform path to the
                // save path.
                isSave = 2;
                // One use is deducted only after a successful result, so failed attempts leave the
                // remaining count unchanged.
                TXFaceManageUtils.use(getTXInterface_type());
                dismissLoading();
            });
        }

        @Override
        public void onFail(String error) {
            if (TXInterface_type == TXFaceEnum.TXFACE_SWAP_GENDER) {
                SensorsDataUtil.addtrackData("generate_type", "性别转化");
            }else if (TXInterface_type == TXFaceEnum.TXFACE_AGE_OLD) {
                SensorsDataUtil.addtrackData("generate_type", "变老");
            }else if (TXInterface_type == TXFaceEnum.TXFACE_AGE_YOUNG) {
                SensorsDataUtil.addtrackData("generate_type", "变小");
            }else if (TXInterface_type == TXFaceEnum.TXFACE_SEGMENT_PORTRAIT) {
                SensorsDataUtil.addtrackData("generate_type", "抠图");
            }else {
                SensorsDataUtil.addtrackData("generate_type", "人像动漫化");
            }
            SensorsDataUtil.addtrackData("result", "Fail");
            // Failures are tracked under a different event name than successes, which use
            // ArEnterCamera.
            SensorsDataUtil.track("ArClickGenerate");
            runOnUiThread(() -> {
                dismissLoading();
                // Every failure shows the same no-face message, whatever the error string
                // contains.
                showToast(BaseApplication.getContext(), R.string.dialog_no_track_face);
            });
        }
    };
}
