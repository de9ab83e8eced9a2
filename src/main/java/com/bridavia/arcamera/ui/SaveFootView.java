/*
 * Inflates a footer of three icon-and-label pairs and turns a tap on either member of a pair into
 * a back, save or share callback on one listener set by the host. Every child shares the same
 * OnMultiClickListener instance, whose onMultiClick switches on the clicked view's id. The host
 * listener may be set or replaced at any time, and while it is null taps are ignored.
 */
package com.bridavia.arcamera.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.utils.OnMultiClickListener;

/**
 * @Description: 页面底部
 */
public class SaveFootView extends ConstraintLayout {

    /**
     * Receiver of the three footer actions; null until setOnSaveClickListener is called.
     */
    private OnSaveClickListener mOnSaveClickListener;

    public void setOnSaveClickListener(OnSaveClickListener onSaveClickListener) {
        mOnSaveClickListener = onSaveClickListener;
    }

    public interface OnSaveClickListener {
        void onBack();

        void onSave();

        void onShare();
    }

    public SaveFootView(Context context) {
        super(context);
        initView(context);
    }

    public SaveFootView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public SaveFootView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    private ImageView mBackIv;
    private ImageView mSaveIv;
    private ImageView mShareIv;
    private TextView mBackTv;
    private TextView mSaveTv;
    private TextView mShareTv;

    /**
     * Field initializers run right after the superclass constructor and before initView, so this
     * instance already exists when initView attaches it to the children.
     */
    private final OnMultiClickListener mOnMultiClickListener = new OnMultiClickListener() {
        @Override
        protected void onMultiClick(View v) {
            // Icon and text ids share a case, so either view of a pair fires the same callback;
            // unknown ids reach default and do nothing.
            switch (v.getId()){
                case R.id.save_onback_img:
                case R.id.save_onback_tv:
                    if (mOnSaveClickListener != null) {
                        mOnSaveClickListener.onBack();
                    }
                    break;
                case R.id.save_onsave_img:
                case R.id.save_onsave_tv:
                    if (mOnSaveClickListener != null) {
                        mOnSaveClickListener.onSave();
                    }
                    break;
                case R.id.save_onshare_img:
                case R.id.save_onshare_tv:
                    if (mOnSaveClickListener != null) {
                        mOnSaveClickListener.onShare();
                    }
                    break;
                default:
                    break;
            }
        }
    };


    private void initView(Context context) {
        // Passing this as the root attaches the inflated children to this view, so the ids below
        // are looked up among them.
        View view = LayoutInflater.from(context).inflate(R.layout.layout_save_foot, this);
        mBackIv = view.findViewById(R.id.save_onback_img);
        mSaveIv = view.findViewById(R.id.save_onsave_img);
        mShareIv = view.findViewById(R.id.save_onshare_img);
        mBackTv = view.findViewById(R.id.save_onback_tv);
        mSaveTv = view.findViewById(R.id.save_onsave_tv);
        mShareTv = view.findViewById(R.id.save_onshare_tv);

        mBackIv.setOnClickListener(mOnMultiClickListener);
        mSaveIv.setOnClickListener(mOnMultiClickListener);
        mShareIv.setOnClickListener(mOnMultiClickListener);
        mBackTv.setOnClickListener(mOnMultiClickListener);
        mSaveTv.setOnClickListener(mOnMultiClickListener);
        mShareTv.setOnClickListener(mOnMultiClickListener);
    }
}
