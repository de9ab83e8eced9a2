/*
 * Footer bar of a camera screen: it holds the album button, a record button with its loading
 * spinner, three tabs (AR sticker, filter, beauty) and a hide/show toggle. The tabs and the toggle
 * all go through onClick, which updates lastClick and isHideFragment and then calls switchControl,
 * which runs one fragment transaction to show or hide the tab's panel. Outside code can drive the
 * same path through performClickByType, hideFragment and switchHideFragment.
 * OnHideFragmentListener is told of every change, and the OnFUControlListener is passed to each
 * panel when it is shown.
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
import android.widget.ProgressBar;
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

/**
 * The hosting context must be a BaseActivity, because both the fragment manager and the album
 * picker are taken from it by cast.
 */
public class ControlFootView extends ConstraintLayout implements View.OnClickListener {
    private ConstraintLayout mAlbumConstraint;
    private ConstraintLayout mARConstraint;
    private ConstraintLayout mFilterConstraint;
    private ConstraintLayout mBeautyConstraint;
    private ConstraintLayout mHideConstraint;
    private RecordBtn mTakePicBtn;
    private ProgressBar mTakePicLoading;
    private TextView mARTv;
    private TextView mFilterTv;
    private TextView mBeautyTv;
    private TextView mPhotoTv;
    private ImageView mPhotoIv;
    private TextView mHideTv;
    private ImageView mHideIv;

    /**
     * Panels are created lazily on the first tap of their tab and reused afterwards, so each one
     * keeps its state while hidden.
     */
    private BeautyControlFragment mBeautyControlFragment;
    private ARStickerControlFragment mARStickerControlFragment;
    private FilterControlFragment mFilterControlFragment;

    private OnFUControlListener mOnFUControlListener;

    private OnHideFragmentListener onHideFragmentListener;

    /**
     * Tab whose panel is current: 0 means none yet, 1 is AR sticker, 2 is filter and 3 is beauty;
     * getFragmentByClick maps it back to a fragment.
     */
    private int lastClick = 0;

    private Context mContext;
    private FragmentManager mFragmentManager;

    /**
     * True while no panel is visible, which is the state the view starts in.
     */
    private boolean isHideFragment = true;

    public ControlFootView(Context context) {
        super(context);
        initView(context);
    }

    public ControlFootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public ControlFootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private void initView(Context context) {
        mContext = context;
        View view = LayoutInflater.from(context).inflate(R.layout.layout_control_foot, this);
        // The cast throws ClassCastException if the view is inflated with any context other than a
        // BaseActivity.
        mFragmentManager = ((BaseActivity) context).getSupportFragmentManager();
        mAlbumConstraint = view.findViewById(R.id.control_photo_constraint);
        mARConstraint = view.findViewById(R.id.control_ar_constraint);
        mFilterConstraint = view.findViewById(R.id.control_filter_constraint);
        mBeautyConstraint = view.findViewById(R.id.control_beauty_constraint);
        mHideConstraint = view.findViewById(R.id.control_hide_constraint);

        mTakePicBtn = view.findViewById(R.id.control_take_pic);
        mTakePicLoading = view.findViewById(R.id.control_take_pic_loading);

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
        mTakePicLoading.setOnClickListener(this);

        // The bar starts with the album and record buttons visible and the hide toggle gone.
        takePicMode();
    }

    /**
     * Goes through performClick so the same toggle logic in onClick runs as for a real tap; values
     * other than 1 to 3 do nothing.
     */
    public void performClickByType(int type) {
        if (type == 1) {
            mARConstraint.performClick();
        } else if (type == 2) {
            mFilterConstraint.performClick();
        } else if (type == 3) {
            mBeautyConstraint.performClick();
        }
    }

    /**
     * takePicMode and importMode swap the album and record buttons for the hide toggle, so only
     * one of those two groups is visible at a time.
     */
    public void takePicMode() {
        mAlbumConstraint.setVisibility(VISIBLE);
        mTakePicBtn.setVisibility(VISIBLE);
        mHideConstraint.setVisibility(GONE);
    }

    public void importMode() {
        mAlbumConstraint.setVisibility(GONE);
        mTakePicBtn.setVisibility(GONE);
        mHideConstraint.setVisibility(VISIBLE);
    }

    /**
     * Passing true greys out the album button and stops it taking clicks; passing false restores
     * the normal icon, colour and clickability.
     */
    public void noClickHide(boolean disable) {
        if (!disable) {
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
     * With false this replays the last tab tap. That tap flips isHideFragment when it is the same
     * tab, so the panel is shown only if it was hidden before.
     */
    public void hideFragment(boolean hideFragment) {
        if (hideFragment) {
            this.isHideFragment = hideFragment;
            switchControl(null);
        } else {
            performClickByType(lastClick);
        }
    }

    /**
     * Toggles the current panel: replaying the last tab shows it again, and otherwise it is
     * hidden.
     */
    public void switchHideFragment() {
        if (isHideFragment) {
            performClickByType(lastClick);
        } else {
            isHideFragment = true;
            switchControl(null);
        }
    }

    public void setSecond(long second) {
        mTakePicBtn.setSecond(second);
    }

    /**
     * Pauses the record button and covers it with the spinner while saving; startRecord removes
     * the spinner again.
     */
    public void saveLoading() {
        mTakePicBtn.pause();
        mTakePicLoading.setVisibility(VISIBLE);
    }

    public void startRecord(boolean start) {
        mTakePicLoading.setVisibility(GONE);
        if (start) {
            mTakePicBtn.start();
        } else {
            mTakePicBtn.stop();
        }
    }

    public void setMax(int max) {
        if (mTakePicBtn != null) {
            mTakePicBtn.setMax(max);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.control_photo_constraint:
                // Opens a picker for PNG images and videos; the chosen item comes back to the
                // activity's onActivityResult with request code 513.
                Intent intent = new Intent(Intent.ACTION_PICK, null);
                intent.setType("*/*");
                // The MIME_TYPES extra is only read from API 19 on; older devices get any type and
                // the result is checked in onActivityResult.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[]{"image/png", "video/*"});
                }
                ((BaseActivity) mContext).startActivityForResult(intent, BaseActivity.IMAGE_REQUEST_CODE_Camera);
                break;
            case R.id.control_ar_constraint:
                if (mARStickerControlFragment == null) {
                    mARStickerControlFragment = new ARStickerControlFragment();
                }
                //lastClick==1代表上一个界面也是贴纸界面
                if (lastClick == 1) {
                    isHideFragment = !isHideFragment;
                } else {
                    isHideFragment = false;
                }
                switchControl(mARStickerControlFragment);
                // lastClick must be updated only after switchControl, because switchControl uses
                // the old value to find the previous panel to hide. Example: with AR shown and
                // lastClick 1, tapping filter hides AR, adds filter, and only then sets lastClick
                // to 2.
                lastClick = 1;
                selectedText(mARTv.getId());
                break;
            case R.id.control_filter_constraint:
                if (mFilterControlFragment == null) {
                    mFilterControlFragment = new FilterControlFragment();
                }
                if (lastClick == 2) {
                    isHideFragment = !isHideFragment;
                } else {
                    isHideFragment = false;
                }
                switchControl(mFilterControlFragment);
                lastClick = 2;
                selectedText(mFilterTv.getId());
                break;
            case R.id.control_beauty_constraint:
                if (mBeautyControlFragment == null) {
                    mBeautyControlFragment = new BeautyControlFragment();
                }
                if (lastClick == 3) {
                    isHideFragment = !isHideFragment;
                } else {
                    isHideFragment = false;
                }
                switchControl(mBeautyControlFragment);
                lastClick = 3;
                selectedText(mBeautyTv.getId());
                break;
            case R.id.control_hide_constraint:
                // When the panel is hidden and no tab has been tapped yet (lastClick 0), the
                // toggle does nothing.
                if (!isHideFragment) {
                    isHideFragment = true;
                    switchControl(null);
                } else {
                    if (lastClick != 0) {
                        performClickByType(lastClick);
                    }
                }
                break;
            default:
                break;
        }
        // Runs for every click, including ones fired by performClick, so each one is recorded by
        // the analytics helper.
        SensorsDataAutoTrackHelper.trackViewOnClick(v);
    }

    /**
     * Gives the selected-tab colour to the text view whose id matches and resets the others to the
     * hide label's current colour.
     */
    private void selectedText(int id) {
        int defaultColor = mHideTv.getCurrentTextColor();
        mARTv.setTextColor(mARTv.getId() == id ? getResources().getColor(R.color.control_text_selected_color) : defaultColor);
        mFilterTv.setTextColor(mFilterTv.getId() == id ? getResources().getColor(R.color.control_text_selected_color) : defaultColor);
        mBeautyTv.setTextColor(mBeautyTv.getId() == id ? getResources().getColor(R.color.control_text_selected_color) : defaultColor);
        mPhotoTv.setTextColor(mPhotoTv.getId() == id ? getResources().getColor(R.color.control_text_selected_color) : defaultColor);
    }

    private BaseControlFragment getFragmentByClick() {
        if (lastClick == 1) {
            return mARStickerControlFragment;
        } else if (lastClick == 2) {
            return mFilterControlFragment;
        } else if (lastClick == 3) {
            return mBeautyControlFragment;
        }
        return null;
    }

    /**
     * Callers set isHideFragment before calling; it chooses which branch runs, and a null argument
     * means the fragment for lastClick.
     */
    private void switchControl(BaseControlFragment fragment) {
        FragmentTransaction transaction = mFragmentManager.beginTransaction();
        if (isHideFragment) {
            // Only the previous panel is hidden; the fragment argument is ignored in this branch.
            if (getFragmentByClick() != null) {
                transaction.hide(getFragmentByClick());
            }
            if (onHideFragmentListener != null) {
                onHideFragmentListener.hideFragment(true, null);
            }
            // The toggle's icon and label switch to their show form while the panel is hidden.
            mHideIv.setImageResource(R.drawable.camera_show_fragment);
            mHideTv.setText(R.string.control_show_text);
        } else {
            if (fragment == null) {
                fragment = getFragmentByClick();
            }
            // The listener is attached before the fragment is added or shown, so the panel has it
            // from its first display. A listener set later reaches a panel only when it is shown
            // again.
            if (mOnFUControlListener != null) {
                fragment.setOnFUControlListener(mOnFUControlListener);
            }
            // Switching tabs hides the previously current panel first, so only one panel is
            // visible in the container.
            if (fragment != getFragmentByClick() && getFragmentByClick() != null) {
                transaction.hide(getFragmentByClick());
            }
            // A panel is added to the container the first time it appears and only shown after
            // that, so it is never added twice.
            if (!fragment.isAdded()) {
                transaction.add(R.id.control_fragment, fragment);
            } else {
                transaction.show(fragment);
            }

            if (onHideFragmentListener != null) {
                onHideFragmentListener.hideFragment(false, fragment);
            }
            mHideIv.setImageResource(R.drawable.camera_hide_fragment);
            mHideTv.setText(R.string.control_hide_text);
        }
        // commit schedules the transaction on the main thread rather than running it at once.
        transaction.commit();
    }

    /**
     * isHide is true with a null fragment when the panel is hidden, and false with the panel just
     * shown.
     */
    public interface OnHideFragmentListener {
        void hideFragment(boolean isHide, Fragment showFragment);
    }

    public void setOnHideFragmentListener(OnHideFragmentListener onHideFragmentListener) {
        this.onHideFragmentListener = onHideFragmentListener;
    }

    /**
     * The listener goes straight to the record button; this view keeps no copy of it.
     */
    public void setOnRecordListener(RecordBtn.OnRecordListener listener) {
        if (mTakePicBtn != null) {
            mTakePicBtn.setOnRecordListener(listener);
        }
    }

    public void setOnFUControlListener(OnFUControlListener onFUControlListener) {
        mOnFUControlListener = onFUControlListener;
    }

}
