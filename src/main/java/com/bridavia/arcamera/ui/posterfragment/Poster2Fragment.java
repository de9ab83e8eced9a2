/*
 * Collects the poster's name and one of three types, then hands both to the host's
 * PosterFragmentListener. The next button first checks that the name field is not empty. If it has
 * text, the handler maps the checked radio button to an index and calls onNameAndType before
 * onNext. Otherwise it asks the hosting PosterActivity to show a toast. setFragmentListener must
 * be called before the button is pressed, since the handler calls the listener directly.
 */
package com.bridavia.arcamera.ui.posterfragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.activity.PosterActivity;
import com.bridavia.arcamera.base.BaseApplication;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

public class Poster2Fragment extends Fragment {

    private View mainView;

    private PosterActivity.PosterFragmentListener fragmentListener;

    private EditText nameEdit;

    private RadioGroup mTypeRadio;
    private Button nextBtn;
    public void setFragmentListener(PosterActivity.PosterFragmentListener fragmentListener) {
        this.fragmentListener = fragmentListener;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_poster_2, null);
        initView(view);
        mainView = view;
        return view;
    }

    private void initView(View view) {
        nameEdit = view.findViewById(R.id.poster_2_name_edit);
        mTypeRadio = view.findViewById(R.id.poster_type);

        nextBtn = view.findViewById(R.id.poster_2_next);
        nextBtn.setOnClickListener(new OnMultiClickListener() {
            @Override
            protected void onMultiClick(View view) {
                // A missing or empty name stops here and shows the edit_nothing message instead of
                // advancing.
                if(nameEdit.getText() != null && !TextUtils.isEmpty(nameEdit.getText().toString())){
                    // Radio ids map to 0, 1 and 2. When no button is checked,
                    // getCheckedRadioButtonId returns -1, which matches none of them, so the index
                    // stays 0.
                    int index = 0;
                    if (mTypeRadio.getCheckedRadioButtonId() == R.id.function_type_0) {
                        index = 0;
                    } else if (mTypeRadio.getCheckedRadioButtonId() == R.id.function_type_1) {
                        index = 1;
                    } else if (mTypeRadio.getCheckedRadioButtonId() == R.id.function_type_2) {
                        index = 2;
                    }
                    // Name and type are delivered before onNext, so the host already holds them
                    // when it moves on. For example, typing Cat with the second button checked
                    // sends ("Cat", 1).
                    fragmentListener.onNameAndType(String.valueOf(nameEdit.getText()), index);
                    fragmentListener.onNext();
                }else{
                    // The cast requires this fragment to be hosted by PosterActivity.
                    PosterActivity activity = (PosterActivity) getActivity();
                    activity.showToast(BaseApplication.getContext(), getString(R.string.edit_nothing));
                }
            }
        });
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
