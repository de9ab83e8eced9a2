/*
 * Shows a bottom bar that switches among three control fragments (AR sticker, filter, beauty) in
 * the host activity's R.id.control_fragment container, plus an album button and a show/hide
 * toggle. Taps go through onClick, which sets isHideFragment and then calls switchControl.
 * switchControl reads lastClick to find the fragment now on screen, so lastClick must change only
 * after it runs. performClickByType, hideFragment and switchHideFragment reuse this path by
 * simulating a tap. Changes are reported to OnHideFragmentListener, and the OnFUControlListener is
 * handed to each fragment as it is shown.
 */
package com.bridavia.arcamera.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.base.BaseActivity;
import com.bridavia.arcamera.ui.controlfragment.ARStickerControlFragment;
import com.bridavia.arcamera.ui.controlfragment.BaseControlFragment;
import com.bridavia.arcamera.ui.controlfragment.BeautyControlFragment;
import com.bridavia.arcamera.ui.controlfragment.FilterControlFragment;
import com.faceunity.OnFUControlListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

public class FootView extends ConstraintLayout implements View.OnClickListener {
    private ConstraintLayout mAlbumConstraint, mARConstraint, mFilterConstraint, mBeautyConstraint, mHideConstraint;//功能按钮区域（相册，AR，滤镜，美颜，隐藏/显示） 布局
    private TextView mARTv, mFilterTv, mBeautyTv, mPhotoTv, mHideTv;//功能按钮文字
    private ImageView mPhotoIv, mHideIv;//相册按钮、五角星按钮（隐藏/显示控制Fragment）
    private Context mContext;
    /**
     * 0 means no area tapped yet; 1, 2 and 3 are AR, filter and beauty, the same codes used by
     * performClickByType and getFragmentByClick.
     */
    private int lastClick = 0;//上一次点击按钮的index
    /**
     * onClick sets this before every switchControl call, and switchControl reads it to choose
     * between the hide and show branches.
     */
    private boolean isHideFragment = true;//是否隐藏Fragment

    //三个控制Fragment声明
    private FragmentManager mFragmentManager;
    /**
     * Each fragment is created on its area's first tap and then kept, so later shows reuse the
     * added instance.
     */
    private ARStickerControlFragment mARStickerControlFragment;
    private BeautyControlFragment mBeautyControlFragment;
    private FilterControlFragment mFilterControlFragment;

    /**
     * Handed to a fragment each time switchControl shows it, so a listener set later reaches an
     * already shown fragment only on its next show.
     */
    private OnFUControlListener mOnFUControlListener;

    public FootView(Context context) {
        super(context);
        initView(context);
    }

    public FootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public FootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        this.mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_foot, this);

        // The context must be a BaseActivity or this cast throws ClassCastException; the fragments
        // are managed by that activity's fragment manager.
        mFragmentManager = ((BaseActivity) context).getSupportFragmentManager();

        mAlbumConstraint = view.findViewById(R.id.control_photo_constraint);
        mARConstraint = view.findViewById(R.id.control_ar_constraint);
        mFilterConstraint = view.findViewById(R.id.control_filter_constraint);
        mBeautyConstraint = view.findViewById(R.id.control_beauty_constraint);
        mHideConstraint = view.findViewById(R.id.control_hide_constraint);

        mARTv = view.findViewById(R.id.control_ar_tv);
        mFilterTv = view.findViewById(R.id.control_filter_tv);
        mBeautyTv = view.findViewById(R.id.control_beauty_tv);
        mPhotoTv = view.findViewById(R.id.control_photo_tv);

        mPhotoIv = view.findViewById(R.id.control_photo_iv);
        mHideTv = view.findViewById(R.id.control_hide_tv);
        mHideIv = view.findViewById(R.id.control_hide_iv);

        mAlbumConstraint.setOnClickListener(this);
        mARConstraint.setOnClickListener(this);
        mFilterConstraint.setOnClickListener(this);
        mBeautyConstraint.setOnClickListener(this);
        mHideConstraint.setOnClickListener(this);

        takePicMode();//默认切换至拍照模式
    }

    //按类型模拟点击对应功能区域（1 AR，2 滤镜，3 美颜）
    public void performClickByType(int type) {
        // Goes through performClick so the whole onClick path runs, including the same-area
        // toggle; any other type, including 0, does nothing.
        if (type == 1) {
            mARConstraint.performClick();
        } else if (type == 2) {
            mFilterConstraint.performClick();
        } else if (type == 3) {
            mBeautyConstraint.performClick();
        }
    }

    /**
     * 拍照模式
     */
    public void takePicMode() {
        // The album and hide buttons take turns in the bar: this mode shows the album button and
        // drops the hide button from the layout.
        mAlbumConstraint.setVisibility(View.VISIBLE);
        mHideConstraint.setVisibility(View.GONE);
    }

    /**
     * 导入模式
     */
    public void importMode() {
        mAlbumConstraint.setVisibility(View.GONE);
        mHideConstraint.setVisibility(View.VISIBLE);
    }

    /**
     * 相册按钮是否置灰不可点击
     *
     * @param isEnable 为true时相册按钮置灰且不可点击
     */
    public void noClickHide(boolean isEnable){
        if (!isEnable) {//为false 相册按钮恢复可点击
            mPhotoIv.setImageResource(R.drawable.control_photo);
            mPhotoTv.setTextColor(Color.parseColor("#FFEFEFEF"));
            mAlbumConstraint.setClickable(true);
        } else {
            mPhotoIv.setImageResource(R.drawable.control_photo_grey);
            mPhotoTv.setTextColor(Color.parseColor("#CCD6D6D6"));
            mAlbumConstraint.setClickable(false);
        }
    }

    /**
     * 是否隐藏Fragment /显示Fragment
     *
     * @param isHide
     */
    public void hideFragment(boolean isHide) {
        if (isHide) {
            // isHide is true here, so this marks the state as hidden before switchControl hides
            // the last area's fragment.
            isHideFragment = isHide;
            switchControl(null);
        } else if (isHideFragment) {
            // With lastClick 0 there is nothing to restore and the call does nothing. A fragment
            // already shown stays as it is, since the simulated tap would toggle it hidden.
            performClickByType(lastClick);//当isHide=false 且以前有过点击记录 显示上次点击的Fragment
        }
    }

    //切换Fragment显示 true变false false变true
    public void switchHideFragment() {
        // If no area was ever tapped (lastClick 0), this branch does nothing.
        if (isHideFragment) {
            performClickByType(lastClick);
        } else {
            isHideFragment = true;
            switchControl(null);
        }
    }

    //功能区域的点击事件
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control_photo_constraint://点击相册
                // Picks from images and videos; the result returns to the host BaseActivity's
                // onActivityResult with request code 513.
                Intent openAlbumIntent = new Intent(Intent.ACTION_PICK, null);
                openAlbumIntent.setType("*/*");
                // EXTRA_MIME_TYPES exists only from KitKat on, so older versions get any type and
                // the result is checked in onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    String[] mimeTypes = new String[]{"image/png", "video/*"};
                    openAlbumIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                }
                ((BaseActivity) mContext).startActivityForResult(openAlbumIntent, BaseActivity.IMAGE_REQUEST_CODE_Camera);
                break;

            case R.id.control_ar_constraint://点击AR区域
                if (mARStickerControlFragment == null) {
                    mARStickerControlFragment = new ARStickerControlFragment();
                }
                if (lastClick == 1) {//如果点击区域与上次点击区域重合，点击取反，即上次显示的Fragment现在是隐藏状态/上次隐藏的Fragment现在是显示状态
                    isHideFragment = !isHideFragment;
                } else {
                    isHideFragment = false;
                }
                // switchControl runs before lastClick changes, so it still sees the previous
                // area's fragment and hides it. Example: AR shown (lastClick 1), tap filter: flag
                // false, AR hidden, filter added or shown, lastClick becomes 2; tap filter again:
                // flag toggles to true and the filter fragment is hidden.
                switchControl(mARStickerControlFragment);
                lastClick = 1;
                selectedText(mARTv.getId());
                break;

            case R.id.control_filter_constraint://点击滤镜区域
                if (mFilterControlFragment == null) {
                    mFilterControlFragment = new FilterControlFragment();
                }

                if (lastClick == 2) {//如果点击区域与上次点击区域重合，点击取反，即上次显示的Fragment现在是隐藏状态/上次隐藏的Fragment现在是显示状态
                    isHideFragment = !isHideFragment;
                } else {
                    isHideFragment = false;
                }
                switchControl(mFilterControlFragment);
                lastClick = 2;
                selectedText(mFilterTv.getId());
                break;

            case R.id.control_beauty_constraint://点击美化区域
                if (mBeautyControlFragment == null) {
                    mBeautyControlFragment = new BeautyControlFragment();
                }
                if (lastClick == 3) {//如果点击区域与上次点击区域重合，点击取反，即上次显示的Fragment现在是隐藏状态/上次隐藏的Fragment现在是显示状态
                    isHideFragment = !isHideFragment;
                } else {
                    isHideFragment = false;
                }
                switchControl(mBeautyControlFragment);
                lastClick = 3;
                selectedText(mBeautyTv.getId());
                break;
            case R.id.control_hide_constraint://显示时隐藏Fragment，隐藏时恢复上次点击的Fragment
                if (!isHideFragment) {
                    isHideFragment = true;
                    switchControl(null);
                } else {
                    // With no earlier tap there is no fragment to bring back, so only the tracking
                    // call below runs.
                    if (lastClick != 0) {
                        performClickByType(lastClick);
                    }
                }
                break;
        }
        // Runs for every tap, including those simulated by performClickByType.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * 被选中的TextView改变颜色
     *
     * @param textViewId
     */
    private void selectedText(int textViewId) {
        // The hide label's colour is never changed here, so it serves as the unselected colour for
        // the other labels.
        int textColor = mHideTv.getCurrentTextColor();//获取非选中TextView的颜色
        mARTv.setTextColor(mARTv.getId() == textViewId ? getResources().getColor(R.color.control_text_selected_color) : textColor);
        mFilterTv.setTextColor(mFilterTv.getId() == textViewId ? getResources().getColor(R.color.control_text_selected_color) : textColor);
        mBeautyTv.setTextColor(mBeautyTv.getId() == textViewId ? getResources().getColor(R.color.control_text_selected_color) : textColor);
        // No caller passes the photo label's id, so this always sets it to the unselected colour.
        mPhotoTv.setTextColor(mPhotoTv.getId() == textViewId ? getResources().getColor(R.color.control_text_selected_color) : textColor);
    }

    /**
     * 按照上次点击区域的Index返回对应Fragment
     *
     * @return
     */
    private BaseControlFragment getFragmentByClick() {
        // Returns null only while lastClick is 0.
        if (lastClick == 1) return mARStickerControlFragment;
        else if (lastClick == 2) return mFilterControlFragment;
        else if (lastClick == 3) return mBeautyControlFragment;
        return null;
    }


    /**
     * 切换控制Fragment
     *
     * @param showFragment 需要显示的Fragment，如果是隐藏则传空
     */
    private void switchControl(BaseControlFragment showFragment) {
        // A fresh transaction for each switch; the custom animations apply to the hide, show and
        // add calls made on it after this.
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        transaction.setCustomAnimations(R.anim.foot_rv_in, R.anim.foot_rv_out);

        if (isHideFragment) {
            // Hides the last area's fragment if there is one and reports (true, null); the toggle
            // icon and label then switch to their show state.
            if (getFragmentByClick() != null) transaction.hide(getFragmentByClick());
            if (onHideFragmentListener != null) onHideFragmentListener.hideFragment(true, null);
            mHideIv.setImageResource(R.drawable.camera_show_fragment);
            mHideTv.setText(R.string.control_show_text);
        } else {
            // A null argument in the show branch means bringing back the last area's fragment.
            if (showFragment == null) showFragment = getFragmentByClick();
            if (mOnFUControlListener != null) showFragment.setOnFUControlListener(mOnFUControlListener);
            // Keeps a single control fragment visible by hiding the previous area's fragment when
            // a different one is shown.
            if (showFragment != getFragmentByClick() && getFragmentByClick() != null)
                transaction.hide(getFragmentByClick());
            // The first show adds the fragment to the control_fragment container; later shows only
            // unhide the same instance, keeping its state.
            if (!showFragment.isAdded()) {
                transaction.add(R.id.control_fragment, showFragment);
            } else {
                transaction.show(showFragment);
            }
            if (onHideFragmentListener != null)
                onHideFragmentListener.hideFragment(false, showFragment);
            mHideIv.setImageResource(R.drawable.camera_hide_fragment);
            mHideTv.setText(R.string.control_hide_text);
        }

        // commit schedules the transaction, so the fragment changes apply after this returns,
        // while the icon, label and listener updates above take effect at once.
        transaction.commit();
    }

    /**
     * Optional; switchControl reports to it on every switch, with (true, null) on hide and (false,
     * fragment) on show.
     */
    private OnHideFragmentListener onHideFragmentListener;

    public void setOnHideFragmentListener(OnHideFragmentListener onHideFragmentListener) {
        this.onHideFragmentListener = onHideFragmentListener;
    }

    public interface OnHideFragmentListener {
        void hideFragment(boolean isHide, Fragment fragment);
    }

    public void setOnFUControlListener(OnFUControlListener onFUControlListener) {
        this.mOnFUControlListener = onFUControlListener;
    }

}
