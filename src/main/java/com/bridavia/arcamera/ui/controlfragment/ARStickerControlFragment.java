/*
 * Builds the sticker control panel: two five-column grids, one of avatar effects and one of AR
 * sticker effects, with a radio group deciding which grid is visible. Tapping an item passes its
 * Effect to the shared listener from BaseControlFragment, updates the static pro flag and logs an
 * analytics event. onCreateView first decides whether the daily mouth hint is due, then builds the
 * views. The avatar tab is clicked once after the first layout, so the panel opens on avatars.
 * hintMouth and showOneHint are static, so their state spans every instance of this fragment.
 */
package com.bridavia.arcamera.ui.controlfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.entity.ARStickerEnum;
import com.bridavia.arcamera.entity.AvatarEnum;
import com.bridavia.arcamera.ui.adapter.BaseRecyclerAdapter;
import com.bridavia.arcamera.utils.ACache;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.faceunity.entity.Effect;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.List;

public class ARStickerControlFragment extends BaseControlFragment
{
	private View      mainView;
	private RadioButton mAvatarButton, mARButton;
	private RadioGroup mRadioGroup;

	private RecyclerView mArRv, mAvatarRv;

	/**
	 * Set at most once per 24 hours when the view is created, and cleared by the first avatar tap
	 * after that, which turns it into showOneHint.
	 */
	private static boolean hintMouth = false;
	public static boolean showOneHint = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_ar_sticker_control, null);
		
		// Show the mouth hint at most once per day
		Object lastTimeObj = ACache.staticGet("lastTime");
		// With no stored time the hint is due and now is stored; otherwise it is due only when
		// more than 86,400,000 ms (1000*60*60*24, which fits in an int) have passed, and then the
		// stored time is reset to now.
		if(lastTimeObj!=null)
		{
			long lastTime = (long)lastTimeObj;
			long nowTime = System.currentTimeMillis();
			if(nowTime-lastTime>1000*60*60*24)
			{
				ACache.staticPut("lastTime",System.currentTimeMillis());
				hintMouth =true;
			}
			else
			{
				hintMouth =false;
			}
		}
		else
		{
			ACache.staticPut("lastTime",System.currentTimeMillis());
			hintMouth =true;
		}
		
		initView(view);
		mainView = view;
		return view;
	}

	private void initView(View view){
		mAvatarRv = view.findViewById(R.id.recycler_avatar);
		mAvatarRv.setHasFixedSize(true);
		mArRv = view.findViewById(R.id.recycler_ar_sticker);
		mArRv.setHasFixedSize(true);
		mRadioGroup = view.findViewById(R.id.sticker_radiogroup);
		mARButton = view.findViewById(R.id.radiogroup_ar_sticker);
		mAvatarButton = view.findViewById(R.id.radiogroup_avatar);
		// Only one list is visible at a time; the checked tab gets the selected text colour and
		// its recycler is shown while the other is hidden.
		mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				if(checkedId == R.id.radiogroup_ar_sticker){
					mARButton.setTextColor(getResources().getColor(R.color.control_text_selected_color));
					mAvatarButton.setTextColor(getResources().getColor(R.color.control_text_color));
					mAvatarRv.setVisibility(View.GONE);
					mArRv.setVisibility(View.VISIBLE);
				}
				else if(checkedId == R.id.radiogroup_avatar){
					mARButton.setTextColor(getResources().getColor(R.color.control_text_color));
					mAvatarButton.setTextColor(getResources().getColor(R.color.control_text_selected_color));
					mAvatarRv.setVisibility(View.VISIBLE);
					mArRv.setVisibility(View.GONE);
				}
				SensorsDataAutoTrackHelper.trackRadioGroup(group, checkedId);
			}
		});
		//avatar recycler
		mAvatarRv.setLayoutManager(new GridLayoutManager(getContext(), 5, LinearLayoutManager.VERTICAL,false));
		((SimpleItemAnimator) mAvatarRv.getItemAnimator()).setSupportsChangeAnimations(false);
		BaseRecyclerAdapter<Effect> avatarAdapter = new AvatarAndArAdapter(AvatarEnum.getEffects());
		avatarAdapter.setOnItemClickListener(new OnAvatarAndArItemClickListener());
		avatarAdapter.setItemSelected(0);
		mAvatarRv.setAdapter(avatarAdapter);

		//AR recycler
		mArRv.setLayoutManager(new GridLayoutManager(getContext(), 5, LinearLayoutManager.VERTICAL,false));
		((SimpleItemAnimator) mArRv.getItemAnimator()).setSupportsChangeAnimations(false);
		BaseRecyclerAdapter<Effect> arAdapter = new AvatarAndArAdapter(ARStickerEnum.getEffects());
		arAdapter.setOnItemClickListener(new OnAvatarAndArItemClickListener());
		arAdapter.setItemSelected(0);
		mArRv.setAdapter(arAdapter);

		// Runs once after the first layout: the listener removes itself, clears the AR pro flag
		// and clicks the avatar button, which fires the radio group listener above so the avatar
		// grid is shown.
		view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
		{
			@Override
			public void onGlobalLayout() {
				IS_USE_PRO_AR = false;
				view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				mAvatarButton.performClick();
			}
		});
	}

	private class OnAvatarAndArItemClickListener implements BaseRecyclerAdapter.OnItemClickListener<Effect> {

		@Override
		public void onItemClick(BaseRecyclerAdapter<Effect> adapter, View view, int position) {
			Effect item = adapter.getItem(position);
			// Pro state follows the last tapped item: a vipLevel of 2 sets IS_USE_PRO_AR, 0 clears
			// it, and getIsUsrPro and getSensorsStr read it.
			IS_USE_PRO_AR = item.getVipLevel() > 0;

			// Without a listener the selection is neither applied nor logged, but the pro flag
			// above and the hint below still change.
			if (mOnFUControlListener != null) {
				mOnFUControlListener.onEffectSelected(item);
				// Type 7 is logged with the avatar label; any other type gets the AR sticker
				// label.
				SensorsDataUtil.addtrackData("effect_type",item.getType()==7?"Avatar":"AR特效");
				SensorsDataUtil.addtrackData("effect_id",item.getBundleName());
				SensorsDataUtil.track("ArUseEffect");
			}
			// Only an avatar-type tap while the daily hint is pending raises showOneHint, and
			// hintMouth is cleared so later taps the same day do not raise it again.
			if(item.getType()==7&&hintMouth){
			showOneHint =true;
			hintMouth = false;
			}
		}
	}


	/**
	 * Binds one Effect per cell: its icon, a pro badge shown only when vipLevel is above 0, and a
	 * selection background that is passed as 0 for unselected cells.
	 */
	private class AvatarAndArAdapter extends BaseRecyclerAdapter<Effect> {
		public AvatarAndArAdapter(List<Effect> data) {
			super(data, R.layout.layout_base_recycler_item);
		}

		@Override
		protected void bindViewHolder(BaseViewHolder holder, Effect effect) {
			holder.setImageResource(R.id.iv_anim_item, effect.getIconId());
			holder.setImageResource(R.id.iv_pro_item, R.drawable.icon_home_page_pro);
			holder.setVisibility(R.id.iv_pro_item, effect.getVipLevel() > 0 ? View.VISIBLE : View.GONE);
		}

		@Override
		protected void handleSelectedState(BaseViewHolder holder, Effect data, boolean isSelected) {
			holder.setBackground(isSelected?R.drawable.control_effect_btn_background:0);
		}
	}
}
