/*
 * Segments a portrait out of an input photo and lets the user put a new background behind it
 * before saving. The bitmap from TXImageTaskManager goes to TXFaceModule on a worker thread, and
 * the result replaces mMainBitmap on the UI thread. A horizontal list built from the static bgList
 * changes the background view. That is a transparency pattern, a picked gallery image or a
 * built-in drawable. On completion, the last clicked list position decides the output. The
 * segmented bitmap is saved alone, or the whole save container is captured to PNG. Boolean view
 * tags hold the on/off state of the two toolbar tabs.
 */
package com.bridavia.arcamera.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.base.BaseSaveActivity;
import com.bridavia.arcamera.entity.TXFaceEnum;
import com.bridavia.arcamera.module.CallBackListener;
import com.bridavia.arcamera.module.TXFaceModule;
import com.bridavia.arcamera.taskk.TXImageTaskManager;
import com.bridavia.arcamera.ui.ZImageView;
import com.bridavia.arcamera.ui.adapter.BaseRecyclerAdapter;
import com.bridavia.arcamera.utils.BitmapUtils;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.TXFaceManageUtils;
import com.bridavia.arcamera.utils.ThreadHelper;
import com.faceunity.utils.BitmapUtil;
import com.faceunity.utils.Constant;
import com.faceunity.utils.MiscUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 照片抠图
 */
public class MattingImageActivity extends BaseSaveActivity implements View.OnClickListener {

    /**
     * Built once in the static block and shared by all instances; its order matters because index
     * 0 ("取消") is both the adapter's preselected item and the listener's default click position.
     */
    private static List<BackgroundClass> bgList = new ArrayList<>();

    private ConstraintLayout mMainView;
    private ConstraintLayout saveBitmapCl;
    private ConstraintLayout bgCl;

    private BackgroundAdapter bgAdapter;
    private RecyclerView bgRecycler;
    private ImageView mMattingCompileIv;
    private ImageView mMattingErasureIv;
    private ImageView mMattingBgIv;
    private TextView mMattingCompileTv;
    private TextView mMattingErasureTv;
    private TextView mMattingBgTv;
    private ImageView mBodyBgIv;
    ZImageView mBodyIv;
    /**
     * Starts as the input photo and is replaced by the segmented result; if segmentation fails it
     * stays the original input.
     */
    Bitmap mMainBitmap;

    /**
     * Kept as a field so the complete handler can read the last clicked background position.
     */
    private OnBgItemClickListener onBgItemClickListener;

    static {
        // The names "取消" and "导入" are matched literally in the click listener and the save logic;
        // changing them here breaks those branches.
        bgList.add(new BackgroundClass("取消",R.drawable.matting_selectbg_cancel));
        bgList.add(new BackgroundClass("导入",R.drawable.matting_selectbg_imp));
        // The two-argument constructor sets bgId equal to iconId, so this color resource is both
        // the thumbnail and the background.
        bgList.add(new BackgroundClass("white",R.color.white));
        bgList.add(new BackgroundClass("bg_0",R.drawable.bg_0));
        bgList.add(new BackgroundClass("bg_1",R.drawable.bg_1));
        bgList.add(new BackgroundClass("bg_2",R.drawable.bg_2));
        bgList.add(new BackgroundClass("bg_3",R.drawable.bg_3));
        bgList.add(new BackgroundClass("bg_4",R.drawable.bg_4));
        bgList.add(new BackgroundClass("bg_5",R.drawable.bg_5));
        bgList.add(new BackgroundClass("bg_6",R.drawable.bg_6));
        bgList.add(new BackgroundClass("bg_7",R.drawable.bg_7));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_matting);

        mMainView = findViewById(R.id.matting_main);
        mBodyBgIv = findViewById(R.id.matting_body_bg_iv);
        // The transparency pattern matches the initial "取消" selection at position 0.
        mBodyBgIv.setImageResource(R.drawable.bg_transparency);
        mBodyIv = findViewById(R.id.matting_body_iv);

        // 传进来的图片
        mMainBitmap = TXImageTaskManager.getInBitmap();
        // Loading is dismissed in both onSuccess and onFail, so a failed segmentation does not
        // leave the dialog up.
        showLoading(getString(R.string.loading_string));
        ThreadHelper.getInstance().execute(()->{
            TXFaceModule.TXFaceInterface(TXFaceEnum.TXFACE_SEGMENT_PORTRAIT, mMainBitmap, new CallBackListener() {
                @Override
                public void onSuccess(String... path) {
                    // UI changes are posted with runOnUiThread because the callback may arrive off
                    // the main thread.
                    MattingImageActivity.this.runOnUiThread(()-> {
                        // The first result string is decoded as base64 into the new main bitmap.
                        mMainBitmap = BitmapUtils.base64ToBitmap(path[0]);
                        mBodyIv.setImageBitmap(mMainBitmap);
                        TXFaceManageUtils.use(ShowTXActivity.getTXInterface_type());
                        dismissLoading();
                    });
                }

                @Override
                public void onFail(String error) {
                    MattingImageActivity.this.runOnUiThread(()-> {
                        dismissLoading();
                        showToast(BaseApplication.getContext(), R.string.dialog_no_track_face);
                    });
                }

                @Override
                public void onProcess(String info) {
                }
            });
        });


        bgRecycler = findViewById(R.id.recycler_bg_select);
        bgRecycler.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        bgRecycler.setHasFixedSize(true);
        bgAdapter = new BackgroundAdapter(bgList);
        onBgItemClickListener = new OnBgItemClickListener();
        bgAdapter.setOnItemClickListener(onBgItemClickListener);
        bgRecycler.setAdapter(bgAdapter);
        // Preselecting index 0 keeps the highlighted item in step with clickPosition's default of
        // 0.
        bgAdapter.setItemSelected(0);


        saveBitmapCl = findViewById(R.id.matting_savetobitmap_cl);


        //退出、完成
        findViewById(R.id.matting_complete).setOnClickListener(clickListener);
        findViewById(R.id.matting_back).setOnClickListener(clickListener);

        //抠图、擦除、背景
        mMattingCompileIv = findViewById(R.id.matting_compile_iv);
        mMattingCompileTv = findViewById(R.id.matting_compile_tv);

        mMattingErasureIv = findViewById(R.id.matting_erasure_iv);
        mMattingErasureTv = findViewById(R.id.matting_erasure_tv);

        mMattingBgIv = findViewById(R.id.matting_bg_iv);
        mMattingBgTv = findViewById(R.id.matting_bg_tv);

        // These Boolean tags are the toggle state that onClick unboxes, so they must be set before
        // any listener can fire.
        mMattingCompileIv.setTag(false);
        mMattingErasureIv.setTag(false);
        mMattingBgIv.setTag(false);
        mMattingErasureTv.setOnClickListener(this);
        mMattingCompileIv.setOnClickListener(this);
        mMattingCompileTv.setOnClickListener(this);
        mMattingErasureIv.setOnClickListener(this);
        mMattingBgIv.setOnClickListener(this);
        mMattingBgTv.setOnClickListener(this);

        bgCl = findViewById(R.id.matting_bg_select_clayout);
        // The background picker stays hidden until the background tab is toggled on.
        bgCl.setVisibility(View.GONE);
    }

    private OnMultiClickListener clickListener = new OnMultiClickListener() {
        @Override
        protected void onMultiClick(View v) {
            switch (v.getId()){
                case R.id.matting_back:
                    onBackPressed();
                    break;
                case R.id.matting_complete:
                    // The frame is hidden before the save container may be captured below.
                    mBodyIv.hideFrame();
                    // With "取消" selected, the segmented bitmap is saved by itself. Any other
                    // choice (say bg_2 at position 5) renders saveBitmapCl, background and body
                    // together, into a new bitmap.
                    Bitmap bitmap = "取消".equals(bgList.get(onBgItemClickListener.getClickPosition()).bgName)?
                            mMainBitmap:BitmapUtils.loadBitmapFromView(saveBitmapCl);
                    ThreadHelper.getInstance().execute(()->{
                        // The PNG is written off the main thread. Its path then feeds the media
                        // scanner broadcast so the file shows up in media listings.
                        final String path = MiscUtil.saveBitmap2Png(bitmap, Constant.PHOTO_FILE_PATH, MiscUtil.getCurrentPhotoName());
                        // Only the captured container is recycled; mMainBitmap is still shown.
                        if (bitmap != mMainBitmap) {
                            bitmap.recycle();
                        }
                        runOnUiThread(()-> {
                            sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(path))));
                            showToast(BaseApplication.getContext(), R.string.save_photo_success);
                            // BaseApplication is asked to remove the activity registered under
                            // ShowTXActivity's simple name before this screen goes back.
                            BaseApplication.getInstance().removeActivityByName(ShowTXActivity.class.getSimpleName());
                            onBackPressed();
                        });
                    });

                    break;
            }
        }
    };

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.matting_bg_iv:
            case R.id.matting_bg_tv:
                // The background and compile tabs exclude each other, so choosing one first resets
                // the other's tag, text color and icon.
                mMattingCompileIv.setTag(false);
                mMattingCompileTv.setTextColor(getResources().getColor(R.color.black));
                mMattingCompileIv.setImageResource(R.drawable.matting_compile_img_b);

                mBodyIv.hideFrame();
                // The first tap highlights the tab and shows the picker panel; a second tap
                // reverses both.
                if (!(Boolean)mMattingBgIv.getTag()) {
                    mMattingBgIv.setImageResource(R.drawable.matting_bg_img_y);
                    mMattingBgTv.setTextColor(getResources().getColor(R.color.matting_tv_color));
                    mMattingBgIv.setTag(true);
                    bgCl.setVisibility(View.VISIBLE);
                } else {
                    mMattingBgIv.setImageResource(R.drawable.matting_bg_img_b);
                    mMattingBgTv.setTextColor(getResources().getColor(R.color.black));
                    mMattingBgIv.setTag(false);
                    bgCl.setVisibility(View.GONE);
                }
                break;
            case R.id.matting_compile_iv:
            case R.id.matting_compile_tv:
                mMattingBgIv.setTag(false);
                mMattingBgTv.setTextColor(getResources().getColor(R.color.black));
                mMattingBgIv.setImageResource(R.drawable.matting_bg_img_b);
                // Opening the compile tab always closes the background panel.
                bgCl.setVisibility(View.GONE);

                if (!(Boolean)mMattingCompileIv.getTag()) {
                    mMattingCompileIv.setImageResource(R.drawable.matting_compile_img_y);
                    mMattingCompileTv.setTextColor(getResources().getColor(R.color.matting_tv_color));
                    mMattingCompileIv.setTag(true);
                } else {
                    mMattingCompileIv.setImageResource(R.drawable.matting_compile_img_b);
                    mMattingCompileTv.setTextColor(getResources().getColor(R.color.black));
                    mMattingCompileIv.setTag(false);
                }
                // Called on every compile tap, in step with the tag flip above.
                mBodyIv.switchShowFrame();
                break;
        }
        // Reports the click to the Sensors Data analytics SDK for every view handled here.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Non-OK results, such as a cancelled picker, are ignored.
        if(resultCode != Activity.RESULT_OK) return;

        switch (requestCode) {
            // The same request code is passed to startActivityForResult in the "导入" branch.
            case IMAGE_REQUEST_CODE_KoutuBG://对应背景选择的导入，选中之后
                if (data == null ) return;
                // The returned content Uri is turned into a file path; the file's existence is
                // checked before decoding.
                String absoluteFilePath = MiscUtil.getFileAbsolutePath(this, data.getData());
                File file = new File(absoluteFilePath);
                if (!file.exists()) {
                    showToast(this, getString(R.string.video_file_does_not_exist));
                    return;
                }
                boolean isImg = checkIsImage(absoluteFilePath);//过滤类型
                if (isImg) {
                    // Only the background view changes, bounded by 1080 by 1920. clickPosition
                    // still points at "导入", so saving captures the container with this image.
                    Bitmap bitmap = BitmapUtil.loadBitmap(absoluteFilePath, 1080, 1920);
                    mBodyBgIv.setImageBitmap(bitmap);
                } else {
                    showToast(this, getString(R.string.not_supported_file));
                }
                break;
        }
    }

    /**
     * bgName selects the behavior, iconId is the list thumbnail and bgId is what the background
     * view shows.
     */
    static class BackgroundClass {
        String bgName;
        boolean isEnable;
        int iconId;
        int bgId;

        public BackgroundClass(String bgName,int iconId) {
            this.bgName = bgName;
            this.isEnable = true;
            this.iconId = iconId;
            this.bgId = iconId;
        }

        public BackgroundClass(String bgName, boolean isEnable, int iconId,int bgId) {
            this.bgName = bgName;
            this.isEnable = isEnable;
            this.iconId = iconId;
            this.bgId = bgId;
        }
    }

    /**
     * Static, so the adapter holds no reference to the activity.
     */
    private static class BackgroundAdapter extends BaseRecyclerAdapter<BackgroundClass> {

        public BackgroundAdapter(List<BackgroundClass> datas) {
            super(datas, R.layout.layout_matting_bg_rv_item);
        }

        @Override
        protected void bindViewHolder(@NonNull BaseViewHolder bvHolder, BackgroundClass item) {
            // Binding hides both selection overlays; handleSelectedState turns them back on only
            // for the selected item.
            bvHolder.setImageResource(R.id.matting_bg_icon, item.iconId);
            bvHolder.getViewById(R.id.matting_bg_icon_clicked).setVisibility(View.INVISIBLE);
            bvHolder.getViewById(R.id.matting_bg_frame).setVisibility(View.INVISIBLE);
        }

        @Override
        protected void handleSelectedState(@NonNull BaseViewHolder bvHolder, BackgroundClass item, boolean isSelected) {
            bvHolder.getViewById(R.id.matting_bg_icon_clicked).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
            bvHolder.getViewById(R.id.matting_bg_frame).setVisibility(isSelected ? View.VISIBLE : View.INVISIBLE);
        }
    }

    /**
     * Non-static because it changes mBodyBgIv and starts the picker on the enclosing activity.
     */
    private class OnBgItemClickListener implements BaseRecyclerAdapter.OnItemClickListener<BackgroundClass> {
        private int clickPosition = 0;
        @Override
        public void onItemClick(BaseRecyclerAdapter<BackgroundClass> adapter, View view, int position) {
            // The position is recorded for every item, "导入" included, before the branch runs.
            clickPosition = position;
            BackgroundClass item = adapter.getItem(position);
            if ("取消".equals(item.bgName)){
                mBodyBgIv.setImageResource(R.drawable.bg_transparency);
            }else if("导入".equals(item.bgName)){
                Intent intent = new Intent(Intent.ACTION_PICK , null);
                // Any image is asked for in the type string, and on KitKat and later the two formats
                // are listed one by one in EXTRA_MIME_TYPES.
                intent.setType("image/*");
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/png","image/jpeg"});
                }
                startActivityForResult(intent, IMAGE_REQUEST_CODE_KoutuBG);
            }else {
                // Built-in entries show bgId, which the two-argument constructor set to the same
                // resource as the thumbnail.
                mBodyBgIv.setImageResource(item.bgId);
            }
        }

        public int getClickPosition() {
            return clickPosition;
        }
    }
}
