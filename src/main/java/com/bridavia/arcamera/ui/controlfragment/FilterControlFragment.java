/*
 * Builds a control panel with two tabs: a grid of cartoon styles, and a grid of style filters with
 * a strength slider. The chosen item goes to mOnFUControlListener, which comes from
 * BaseControlFragment. The radio listener, the style adapter and the slider all share one index,
 * mStylePositionSelect. Filter strengths are kept in the static map
 * BeautyParameterModel.sFilterLevel, under keys made of "FilterLevel_" plus the filter name. After
 * the first layout pass the cartoon button is clicked once, so the panel opens on the cartoon tab.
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
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.entity.BeautyParameterModel;
import com.bridavia.arcamera.entity.CartoonFilterEnum;
import com.bridavia.arcamera.entity.FilterEnum;
import com.bridavia.arcamera.ui.adapter.BaseRecyclerAdapter;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.faceunity.entity.CartoonFilter;
import com.faceunity.entity.Filter;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.List;

public class FilterControlFragment extends BaseControlFragment {
    private RecyclerView mCartoonRv;
    private RecyclerView mStyleRv;

    private RadioButton mStyleButton, mCartoonButton;
    private RadioGroup mRadioGroup;
    private AppCompatSeekBar mStyleSeekBar;

    private List<Filter> mFilters;

    /**
     * Index into mFilters of the chosen style filter. Index 0 never shows the slider. setFilter
     * can set it to -1 when the current filter is not in the list.
     */
    private int mStylePositionSelect = 0;
    private View mainView;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Must be set before initView, because StyleRecyclerAdapter.setFilter calls indexOf on
        // this list while the views are built.
        mFilters = FilterEnum.getFiltersByFilterType();
        View view = inflater.inflate(R.layout.fragment_filter_control, null);
        initView(view);
        mainView=view;
        return view;
    }



    private void initView(View view) {
        mStyleSeekBar = view.findViewById(R.id.filter_seek_bar);

        mCartoonRv = view.findViewById(R.id.recycler_cartoon);
        mCartoonRv.setHasFixedSize(true);
        mStyleRv = view.findViewById(R.id.recycler_style);
        mStyleRv.setHasFixedSize(true);

        mRadioGroup = view.findViewById(R.id.filter_radiogroup);
        mCartoonButton = view.findViewById(R.id.radiogroup_cartoon);
        mStyleButton = view.findViewById(R.id.radiogroup_style);

        mRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.radiogroup_style) {
                    mStyleButton.setTextColor(getResources().getColor(R.color.control_text_selected_color));
                    mCartoonButton.setTextColor(getResources().getColor(R.color.control_text_color));
                    mCartoonRv.setVisibility(View.GONE);
                    mStyleRv.setVisibility(View.VISIBLE);
                    // Uses the level stored for BeautyParameterModel.sFilter, not for the row at
                    // the index, and falls back to 0.4 when nothing is stored. For example, a
                    // stored 0.7 puts the slider at 70.
                    if (mStylePositionSelect > 0) {
                        Float level = BeautyParameterModel.sFilterLevel.get("FilterLevel_" + BeautyParameterModel.sFilter.getName());
                        if (level == null){
                            level = 0.4f;
                        }
                        seekToSeekBar(level);
                    } else {
                        mStyleSeekBar.setVisibility(View.GONE);
                    }

                } else if (checkedId == R.id.radiogroup_cartoon) {
                    mStyleButton.setTextColor(getResources().getColor(R.color.control_text_color));
                    mCartoonButton.setTextColor(getResources().getColor(R.color.control_text_selected_color));
                    mCartoonRv.setVisibility(View.VISIBLE);
                    mStyleRv.setVisibility(View.GONE);
                    mStyleSeekBar.setVisibility(View.GONE);
                }

                SensorsDataAutoTrackHelper.trackRadioGroup(group,checkedId);
            }
        });

        mCartoonRv.setLayoutManager(new GridLayoutManager(getContext(),
                5, GridLayoutManager.VERTICAL, false));
        ((SimpleItemAnimator)mCartoonRv.getItemAnimator()).setSupportsChangeAnimations(false);
        CartoonAdapter adapter = new CartoonAdapter(CartoonFilterEnum.getAllCartoonFilters());
        adapter.setOnItemClickListener(new OnCartoonItemClickListener());
        // Marks the first cartoon item as selected when the grid first appears.
        adapter.setItemSelected(0);
        mCartoonRv.setAdapter(adapter);

        mStyleRv.setLayoutManager(new GridLayoutManager(getContext(),
                5, GridLayoutManager.VERTICAL, false));
        mStyleRv.setHasFixedSize(true);
        ((SimpleItemAnimator)mStyleRv.getItemAnimator()).setSupportsChangeAnimations(false);
        final StyleRecyclerAdapter styleRecyclerAdapter = new StyleRecyclerAdapter();
        mStyleRv.setAdapter(styleRecyclerAdapter);

        // Starts the highlight at the filter that is already chosen, so a new fragment shows the
        // current choice rather than row 0.
        styleRecyclerAdapter.setFilter(BeautyParameterModel.sFilter);

        mStyleSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Skips the setProgress calls made in seekToSeekBar, so that restoring a saved
                // level does not write it back or notify the listener again.
                if (!fromUser) {
                    return;
                }

                // Divides progress by 100: 40 gives 0.4, which is then stored for the highlighted
                // filter.
                float value = progress * 1.0f / 100;
                // The slider only changes the style filter while the style tab is checked.
                if (mRadioGroup.getCheckedRadioButtonId() == R.id.radiogroup_style){
                    styleRecyclerAdapter.setFilterLevels(value);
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

        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Clears the pro flag before the default cartoon selection is shown.
                BaseControlFragment.IS_USE_PRO_FILTER=false;
                // Removes the listener before clicking, so later layout passes do not switch back
                // to the cartoon tab.
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                //默认选择动漫
                mCartoonButton.performClick();
            }
        });
    }

    private class StyleRecyclerAdapter extends RecyclerView.Adapter<StyleRecyclerAdapter.MyRecyclerHolder>{
        @NonNull
        @Override
        public MyRecyclerHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new MyRecyclerHolder(LayoutInflater.from(getContext()).inflate(R.layout.layout_beauty_control_recycler, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull final MyRecyclerHolder holder, final int position) {

            final List<Filter> filters = mFilters;

            holder.filterImg.setImageResource(filters.get(position).getIconId());
            holder.filterName.setText(filters.get(position).getNameId());
            // The highlight comes only from mStylePositionSelect, so every row has to be rebound
            // whenever that index changes.
            if (mStylePositionSelect == position){
                holder.filterName.setSelected(true);
                holder.filterName.setTextColor(getResources().getColor(R.color.control_text_selected_color));
            }else {
                holder.filterName.setTextColor(getResources().getColor(R.color.control_text_color));
                holder.filterName.setSelected(false);
            }

            holder.itemView.setOnClickListener(new OnMultiClickListener() {
                @Override
                protected void onMultiClick(View v) {
                    // Order matters here. The index is set first, so setFilterProgress reads the
                    // right filter. setFilterProgress goes through getFilterLevel, so the level
                    // reaches the listener before the filter name does. notifyDataSetChanged then
                    // moves the highlight.
                    mStylePositionSelect = position;
                    setFilterProgress();
                    notifyDataSetChanged();

                    if (mOnFUControlListener != null) {
                        // The shared sFilter and the name callback change only when a listener is
                        // attached.
                        BeautyParameterModel.sFilter = filters.get(mStylePositionSelect);
                        mOnFUControlListener.onFilterNameSelected(BeautyParameterModel.sFilter.getName());
                        SensorsDataUtil.addtrackData("effect_type","滤镜");
                        SensorsDataUtil.addtrackData("effect_id",BeautyParameterModel.sFilter.getName());
                        SensorsDataUtil.track("ArUseEffect");
                    }
                }
            });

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

        @Override
        public int getItemCount() {
            // The row count follows mFilters, which must be loaded before the adapter is attached.
            return mFilters.size();
        }


        /**
         * 手动刷新滤镜强度
         */
        void setFilterLevels(float level) {
            // Skips the -1 index that setFilter leaves when the current filter is not in mFilters.
            if (mStylePositionSelect >= 0){
                setFilterLevel(mFilters.get(mStylePositionSelect).getName(), level);
            }
        }

        public void setFilter(Filter filter) {
            // indexOf depends on how Filter defines equals, and returns -1 when the filter is not
            // found.
            mStylePositionSelect = mFilters.indexOf(filter);
        }

        /**
         * 滤镜选择item 切换 seekbar 是否可见
         */
        void setFilterProgress() {
            // Index 0 hides the slider. Any other index shows the stored level, or 0.4 when none
            // is stored, and also sends that level to the listener.
            if (mStylePositionSelect > 0) {
                seekToSeekBar(getFilterLevel(mFilters.get(mStylePositionSelect).getName()));
            } else {
                mStyleSeekBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Selection state and click dispatch are handled by BaseRecyclerAdapter. This subclass only
     * draws a row and its highlight.
     */
    private static class CartoonAdapter extends BaseRecyclerAdapter<CartoonFilter> {

        public CartoonAdapter(List<CartoonFilter> data) {
            super(data, R.layout.layout_base_recycler_item);
        }

        @Override
        protected void bindViewHolder(BaseRecyclerAdapter.BaseViewHolder holder, CartoonFilter item) {
            holder.setImageResource(R.id.iv_anim_item, item.getIconId());
            holder.setImageResource(R.id.iv_pro_item, R.drawable.icon_home_page_pro);
            // The pro badge is shown only for items whose VIP level is above 0.
            holder.setVisibility(R.id.iv_pro_item, item.getVipLevel() > 0 ? View.VISIBLE : View.GONE);
        }

        @Override
        protected void handleSelectedState(BaseRecyclerAdapter.BaseViewHolder holder, CartoonFilter item, boolean isSelected) {
            // A background of 0 removes the highlight from rows that are not selected.
            holder.setBackground(isSelected ? R.drawable.control_effect_btn_background : 0);
        }
    }

    private class OnCartoonItemClickListener implements BaseRecyclerAdapter.OnItemClickListener<CartoonFilter> {
        @Override
        public void onItemClick(BaseRecyclerAdapter<CartoonFilter> adapter, View view, int position) {
            CartoonFilter cartoonFilter = adapter.getItem(position);
            // Set before the listener check, so the pro flag follows the last tapped item even
            // when no listener is attached.
            IS_USE_PRO_FILTER = cartoonFilter.getVipLevel() > 0;
            if (mOnFUControlListener != null) {
                mOnFUControlListener.setCartoonFilter(cartoonFilter.getStyle());
                SensorsDataUtil.addtrackData("effect_type","动漫滤镜");
                SensorsDataUtil.addtrackData("effect_id", String.valueOf(cartoonFilter.getStyle()));
                SensorsDataUtil.track("ArUseEffect");
            }
        }
    }

    private void seekToSeekBar(float value) {
        mStyleSeekBar.setVisibility(View.VISIBLE);
        // Scales the level to slider units: 0.4 gives 40, and the cast truncates, so 0.555 gives
        // 55.
        mStyleSeekBar.setProgress((int) (value * 100));
    }

    public void setFilterLevel(String filterName, float filterLevel){
        // The level is stored even when no listener is attached, so it can be read back later by
        // getFilterLevel or the style tab.
        BeautyParameterModel.sFilterLevel.put("FilterLevel_" + filterName, filterLevel);
        if (mOnFUControlListener != null) {
            mOnFUControlListener.onFilterLevelSelected(filterLevel);
        }
    }
    /**
     * Reading has side effects. When the key is missing, it stores 0.4 as the default, and in
     * every case it calls setFilterLevel. For example, a first read of a filter saves 0.4, sends
     * 0.4 to the listener and returns 0.4.
     */
    public float getFilterLevel(String filterName){
        float level;
        if (BeautyParameterModel.sFilterLevel.get("FilterLevel_" + filterName) != null) {
            level = BeautyParameterModel.sFilterLevel.get("FilterLevel_" + filterName);
        } else {
            level = 0.4f;
            BeautyParameterModel.sFilterLevel.put("FilterLevel_" + filterName, level);
        }
        setFilterLevel(filterName, level);
        return level;
    }

}
