/*
 * Shows the first poster step: an image slot, a camera button and a hidden reselect link, all
 * routed through one click listener to the PosterFragmentListener that the host sets. The image
 * view's enabled flag doubles as this step's state. While it is enabled no picture has been set,
 * and the button asks the listener to open the camera. Once setShowImage supplies a bitmap, it
 * disables the image, reveals the reselect link and relabels the button, so the next press calls
 * onNext instead. setShowImage and the click handler touch views, so onCreateView must have run
 * first.
 */
package com.bridavia.arcamera.ui.posterfragment;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.activity.PosterActivity;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

public class Poster1Fragment extends Fragment{

    private View mainView;

    private TextView reselectTv;
    /**
     * 显示截取的图片
     */
    ImageView showImage;
    private Button cameraBtn;
    private PosterActivity.PosterFragmentListener fragmentListener;

    /**
     * Shared by all three clickable views, which are told apart by id; every branch does nothing
     * while no listener has been set.
     */
    private OnMultiClickListener multiClickListener= new OnMultiClickListener() {
        @Override
        protected void onMultiClick(View view) {
            switch (view.getId()){
                case R.id.poster_1_show:
                case R.id.poster_1_reselect:
                    if(fragmentListener != null){
                        fragmentListener.onOpenAlbum();
                    }
                    break;
                case R.id.poster_1_camera:
                    if(fragmentListener != null){
                        // The image stays enabled until setShowImage, the only place that disables
                        // it, has run. So this press opens the camera before a picture exists, and
                        // after one is chosen the same button confirms and advances.
                        if(showImage.isEnabled()){
                            fragmentListener.onOpenCamera();
                        }else{
                            fragmentListener.onNext();
                        }

                    }
                    break;
            }
        }
    };

    public void setFragmentListener(PosterActivity.PosterFragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poster_1, null);
        initView(view);
        mainView = view;
        return view;
    }

    private void initView(View view) {
        showImage = view.findViewById(R.id.poster_1_show);
        showImage.setOnClickListener(multiClickListener);
        cameraBtn = view.findViewById(R.id.poster_1_camera);
        cameraBtn.setOnClickListener(multiClickListener);
        reselectTv = view.findViewById(R.id.poster_1_reselect);
        reselectTv.setOnClickListener(multiClickListener);
        // Hidden until a picture exists, since there is nothing to reselect before then.
        reselectTv.setVisibility(View.GONE);
    }

    public void setShowImage(Bitmap showImage) {
        this.showImage.setImageBitmap(showImage);
        // A disabled view no longer performs clicks, so from here on only the reselect link calls
        // onOpenAlbum.
        this.showImage.setEnabled(false);

        reselectTv.setVisibility(View.VISIBLE);
        cameraBtn.setText(R.string.confirm);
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
