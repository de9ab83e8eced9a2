/*
 * Builds the beauty panel: a radio group switches between a face-shape grid and a skin grid, each
 * backed by its own BeautyRecyclerAdapter, and a single seek bar edits the level of the selected
 * item in the visible grid. Tapping an item or switching tab calls getSelectPositionLevel, which
 * reads the stored value from BeautyParameterModel and moves the seek bar to it. Dragging the bar
 * calls setSelectPositionLevel, which writes the value back and has the model apply it through the
 * shared listener. Position 0 in each grid means reset: tapping it hides the bar and restores shape
 * and skin defaults, while switching to a tab that is on it only hides the bar.
 */
package com.bridavia.arcamera.ui.controlfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.entity.BeautyBean;
import com.bridavia.arcamera.entity.BeautyEnum;
import com.bridavia.arcamera.entity.BeautyParameterModel;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.List;

public class BeautyControlFragment extends BaseControlFragment
{

	private View      mainView;
	private BeautyRecyclerAdapter mShapeRecyclerAdapter;
	private BeautyRecyclerAdapter mSkinRecyclerAdapter;

	private RecyclerView mShapeRv, mSkinRv;
	private RadioButton mShapeButton, mSkinButton;
	private RadioGroup mRadioGroup;

	private AppCompatSeekBar mBeautySeekBar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_beauty_control, null);
		initView(view);
		mainView = view;
		return view;
	}

	private void initView(View view){
		mBeautySeekBar = view.findViewById(R.id.beauty_seek_bar);
		mShapeRv = view.findViewById(R.id.recycler_beautyshape);
		mShapeRv.setHasFixedSize(true);
		mSkinRv = view.findViewById(R.id.recycler_beautyskin);
		mSkinRv.setHasFixedSize(true);
		mRadioGroup = view.findViewById(R.id.beauty_radiogroup);
		mShapeButton = view.findViewById(R.id.radiogroup_beautyshape);
		mSkinButton = view.findViewById(R.id.radiogroup_beautyskin);
		// Switching tab re-syncs the seek bar with that grid's own selection, so the bar never
		// shows the hidden grid's level.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group,final int checkedId) {

				if(checkedId == R.id.radiogroup_beautyshape){
					mShapeButton.setTextColor(getResources().getColor(R.color.control_text_selected_color));
					mSkinButton.setTextColor(getResources().getColor(R.color.control_text_color));
					mSkinRv.setVisibility(View.GONE);
					mShapeRv.setVisibility(View.VISIBLE);
					mShapeRecyclerAdapter.getSelectPositionLevel(false);
				}
				else if(checkedId == R.id.radiogroup_beautyskin){
					mShapeButton.setTextColor(getResources().getColor(R.color.control_text_color));
					mSkinButton.setTextColor(getResources().getColor(R.color.control_text_selected_color));
					mSkinRv.setVisibility(View.VISIBLE);
					mShapeRv.setVisibility(View.GONE);
					mSkinRecyclerAdapter.getSelectPositionLevel(false);
				}
				SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId);
			}
		});
		//shape recycler
		mShapeRv.setLayoutManager(new GridLayoutManager(getContext(), 5,LinearLayoutManager.VERTICAL,false));
		mShapeRv.setHasFixedSize(true);
		((SimpleItemAnimator) mShapeRv.getItemAnimator()).setSupportsChangeAnimations(false);
		mShapeRecyclerAdapter = new BeautyRecyclerAdapter(BeautyEnum.getBeautyShapeBeans());
		mShapeRv.setAdapter(mShapeRecyclerAdapter);

		//skin recycler
		mSkinRv.setLayoutManager(new GridLayoutManager(getContext(), 5,LinearLayoutManager.VERTICAL,false));
		mSkinRv.setHasFixedSize(true);
		((SimpleItemAnimator) mSkinRv.getItemAnimator()).setSupportsChangeAnimations(false);
		mSkinRecyclerAdapter = new BeautyRecyclerAdapter(BeautyEnum.getBeautySkinBeans());
		mSkinRv.setAdapter(mSkinRecyclerAdapter);

		//seekbar
		mBeautySeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

				// setSeekbar calls setProgress, which also triggers this callback; ignoring
				// non-user changes stops a restored value from being written straight back.
				if(!fromUser){
					return;
				}

				if(mRadioGroup == null){
					return;
				}

				// The level goes to the adapter of whichever tab is checked.
				int radioId =  mRadioGroup.getCheckedRadioButtonId();

				if(radioId == R.id.radiogroup_beautyshape){
					mShapeRecyclerAdapter.setSelectPositionLevel(progress);
				}else if(radioId == R.id.radiogroup_beautyskin){
					mSkinRecyclerAdapter.setSelectPositionLevel(progress);
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				SensorsDataAutoTrackHelper.trackViewOnClick(seekBar);
			}
		});

		// Once after the first layout the shape tab is clicked; with both adapters still on
		// position 0 this hides the bar, and every shape and skin value is reset to default.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout() {
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				mShapeButton.performClick();
				mShapeRecyclerAdapter.getSelectPositionLevel(true);
			}
		});
	}

	private class BeautyRecyclerAdapter extends RecyclerView.Adapter<BeautyRecyclerAdapter.MyRecyclerHolder>{

		/**
		 * Index into mData of the highlighted item; 0 is the reset entry, so each grid starts in
		 * the reset state.
		 */
		private int mPositionSelect = 0;
		private List<BeautyBean> mData;


		public BeautyRecyclerAdapter(List<BeautyBean> data){
			mData = data;
		}

		@NonNull
		@Override
		public BeautyRecyclerAdapter.MyRecyclerHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
			return new BeautyRecyclerAdapter.MyRecyclerHolder(LayoutInflater.from(getContext()).inflate(R.layout.layout_beauty_control_recycler,viewGroup,false));
		}


		@Override
		public void onBindViewHolder(@NonNull final BeautyRecyclerAdapter.MyRecyclerHolder myRecyclerHolder,final int position) {

			myRecyclerHolder.filterName.setText(mData.get(position).getNameId());

			if(mPositionSelect == position){
				myRecyclerHolder.filterName.setSelected(true);
				myRecyclerHolder.filterName.setTextColor(getResources().getColor(R.color.control_text_selected_color));
				myRecyclerHolder.filterImg.setImageResource(mData.get(position).getIconSelectedId());
			}else {
				myRecyclerHolder.filterName.setTextColor(getResources().getColor(R.color.control_text_color));
				myRecyclerHolder.filterName.setSelected(false);
				myRecyclerHolder.filterImg.setImageResource(mData.get(position).getIconId());
			}


			// The position captured here is the one bound to this cell; notifyDataSetChanged
			// rebinds every cell so the old highlight clears and the new one shows.
			myRecyclerHolder.itemView.setOnClickListener(new OnMultiClickListener() {
				@Override
				protected void onMultiClick(View v) {
					// The selection is stored before getSelectPositionLevel runs so the seek bar
					// reflects the tapped item.
					mPositionSelect = position;
					getSelectPositionLevel(true);
					notifyDataSetChanged();
					SensorsDataUtil.addtrackData("effect_type","滤镜");
					SensorsDataUtil.addtrackData("effect_id",mData.get(position).getName());
					SensorsDataUtil.track("ArUseEffect");
				}
			});

		}

		@Override
		public int getItemCount() {
			return mData.size();
		}

		/**
		 * Converts seek bar progress to a model value: plain items use progress/100, so 75 gives
		 * 0.75; centred items subtract 50 first, so 75 gives 0.25 and 50 gives 0.
		 */
		public void setSelectPositionLevel(int level){

			// On the reset entry there is no value to edit, so the bar is hidden and nothing is
			// stored.
			if(mPositionSelect == 0){
				mBeautySeekBar.setVisibility(View.GONE);
				return;
			}

			String name = mData.get(mPositionSelect).getName();
			float progress = level;

			// These parameters are centred: seek bar 0..100 maps to -0.5..0.5
			if(name.equals(BeautyEnum.BeautyShape_intensity_chin.getName()) ||
					name.equals(BeautyEnum.BeautyShape_intensity_mouth.getName()) ||
					name.equals(BeautyEnum.BeautyShape_intensity_forehead.getName()) ||
					name.equals(BeautyEnum.BeautyShape_philtrum.getName()) ||
					name.equals(BeautyEnum.BeautyShape_eye_space.getName()) ||
					name.equals(BeautyEnum.BeautyShape_eye_rotate.getName()) ||
					name.equals(BeautyEnum.BeautyShape_long_nose.getName())){

				progress = progress - 50;
			}

			BeautyParameterModel.setValue(name,progress/100);
			BeautyParameterModel.onChangeFaceBeautyLevel(name,mOnFUControlListener);
		}


		/**
		 * Inverse of setSelectPositionLevel: a centred value of 0.25 gives (0.25+0.5)*100 = 75 and
		 * a plain 0.25 gives 25; rounding to the nearest step undoes the float error of the division.
		 */
		public void getSelectPositionLevel(boolean recover){

			// Choosing the reset entry in either grid restores both shape and skin defaults and
			// pushes them through the listener, not only the visible grid's. A tab switch passes
			// recover false: it only hides the bar, and keeps the values.
			if(mPositionSelect == 0){
				mBeautySeekBar.setVisibility(View.GONE);
				if(recover){
					BeautyParameterModel.recoverFaceShapeToDefValue();
					BeautyParameterModel.recoverChangeFaceShapeLevel(mOnFUControlListener);
					BeautyParameterModel.recoverFaceSkinToDefValue();
					BeautyParameterModel.recoverChangeFaceSkinLevel(mOnFUControlListener);
				}
				return;
			}

			String name = mData.get(mPositionSelect).getName();
			float value = BeautyParameterModel.getValue(name);
			int progress;

			if( name.equals(BeautyEnum.BeautyShape_intensity_chin.getName()) ||
					name.equals(BeautyEnum.BeautyShape_intensity_mouth.getName()) ||
					name.equals(BeautyEnum.BeautyShape_intensity_forehead.getName()) ||
					name.equals(BeautyEnum.BeautyShape_philtrum.getName()) ||
					name.equals(BeautyEnum.BeautyShape_eye_space.getName()) ||
					name.equals(BeautyEnum.BeautyShape_eye_rotate.getName()) ||
					name.equals(BeautyEnum.BeautyShape_long_nose.getName())){

				progress = Math.round((value + 0.5f) * 100);

			}else{

				progress = Math.round(value * 100);
			}

			setSeekbar(progress);
		}

		class MyRecyclerHolder extends RecyclerView.ViewHolder{

			ImageView filterImg;
			TextView filterName;

			MyRecyclerHolder(View itemView) {
				super(itemView);
				filterImg = itemView.findViewById(R.id.control_recycler_img);
				filterName = itemView.findViewById(R.id.control_recycler_text);
			}
		}
	}

	/**
	 * Shows the bar before moving it, since the reset entry may have hidden it; the progress set
	 * here reaches the listener with fromUser false and is ignored.
	 */
	private void setSeekbar(int progress){
		mBeautySeekBar.setVisibility(View.VISIBLE);
		mBeautySeekBar.setProgress(progress);
	}
}
