/*
 * Shows the bitmap handed to the constructor, blurred, while a PosterProgress animation runs, and
 * then reveals the next button. The animation starts from a one-shot global layout listener, so it
 * begins only after the view has been laid out. progressEnd later hides the progress bar and its
 * text and shows the button after a short delay. The button forwards to the
 * PosterFragmentListener's onNext when a listener has been set.
 */
package com.bridavia.arcamera.ui.posterfragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.activity.PosterActivity;
import com.bridavia.arcamera.ui.PosterProgress;
import com.bridavia.arcamera.utils.BitmapUtils;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

public class Poster3Fragment extends Fragment {
    private View mainView;

    private Bitmap mBitmap;

    private PosterProgress posterProgress;
    private TextView posterProgressTv;


    private ImageView mShowIv;
    private Button mButton;

    private PosterActivity.PosterFragmentListener fragmentListener;

    /**
     * The framework recreates the fragment through this one, after a rotation or a process
     * restore. The photo is not kept in the arguments: a parcelled photo would exceed what the
     * saved state may hold, so the recreated fragment shows none.
     */
    public Poster3Fragment(){
    }

    /**
     * The bitmap is only stored by reference here; initView places it in the image view.
     */
    public Poster3Fragment(Bitmap bitmap){
        this.mBitmap = bitmap;
    }

    public void setFragmentListener(PosterActivity.PosterFragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poster_3, null);
        initView(view);
        mainView = view;
        return view;
    }

    private void initView(View view) {
        mShowIv = view.findViewById(R.id.poster_3_iv);
        posterProgress = view.findViewById(R.id.poster3progress);
        posterProgressTv = view.findViewById(R.id.poster3progress_tv);
        mButton = view.findViewById(R.id.poster_3_next);

        mShowIv.setImageBitmap(mBitmap);

        // Blurs what the image view currently shows, so the bitmap must be set first; the 20.0f
        // value is passed straight to BitmapUtils.
        BitmapUtils.blurImageView(getActivity(), mShowIv, 20.0f);

        mButton.setOnClickListener(new OnMultiClickListener() {
            @Override
            protected void onMultiClick(View view) {
                if(fragmentListener != null){
                    fragmentListener.onNext();
                }
            }
        });

        // Waiting for global layout means the progress view has its measured size when the
        // animation starts.
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps the animation from restarting on every later
                // layout pass. mainView is already assigned here, because onCreateView sets it
                // before the view is ever laid out.
                mainView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                posterProgress.startAnim(Poster3Fragment.this);
            }
        });
    }

    /**
     * Posting through posterProgress runs the change 500 ms later on the view's thread. The
     * finished bar therefore stays on screen briefly before it and its label disappear and the
     * button appears.
     */
    public void progressEnd() {
        posterProgress.postDelayed(() -> {
            posterProgress.setVisibility(View.GONE);
            posterProgressTv.setVisibility(View.GONE);
            mButton.setVisibility(View.VISIBLE);
        }, 500);
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden);
    }

    @Override
    public void onResume() {
        super.onResume();
        SensorsDataAutoTrackHelper.trackFragmentResume(this);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState);
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser);
    }
}
