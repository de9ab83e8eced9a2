/*
 * Holds what all control fragments share: the host's OnFUControlListener, through which subclasses
 * send selections, and two static pro flags that any fragment may set and that the static getters
 * combine. The lifecycle and visibility overrides each call the superclass and then forward the
 * event to the analytics auto-track helper, so subclasses get page tracking without code of their
 * own.
 */
package com.bridavia.arcamera.ui.controlfragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.faceunity.OnFUControlListener;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

public class BaseControlFragment extends Fragment
{
	protected static final int DEFAULT_STICKER_INDEX = 0;
	protected static final int DEFAULT_FILTER_INDEX = 0;
	protected static final int DEFAULT_ANIMOJI_INDEX = 0;
	/**
	 * Static, so a value set by one fragment is seen by all of them and stays until changed;
	 * ARStickerControlFragment sets IS_USE_PRO_AR.
	 */
	protected static boolean IS_USE_PRO_FILTER = false;
	protected static boolean IS_USE_PRO_AR = false;

	/**
	 * Picks the analytics label for which pro features are on; when neither flag is set it falls
	 * through to the same label as AR alone.
	 */
	public static String getSensorsStr(){
		if(IS_USE_PRO_AR&&IS_USE_PRO_FILTER)
		{
			return "使用漫画滤镜和avatar和贴纸时";
		}
		else if(IS_USE_PRO_FILTER)
		{
			return "使用漫画滤镜时";
		}
		else
		{
			return "使用avatar和贴纸时";
		}
	}
	public static boolean getIsUsrPro(){
		return IS_USE_PRO_AR || IS_USE_PRO_FILTER;
	}
	protected OnFUControlListener mOnFUControlListener;
	@Nullable
	@Override
	public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	public void setOnFUControlListener (OnFUControlListener listener){
		mOnFUControlListener = listener;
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
