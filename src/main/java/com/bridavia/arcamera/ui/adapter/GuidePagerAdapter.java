/*
 * Builds a four-page guide pager in which each page plays a looping raw-resource video above a
 * page-specific layout inflated from a ViewStub. Binding fills a static position-to-holder map,
 * and the host then drives playback through startPlayer, pausePlayer and resumePlayer, which act
 * on the holder stored for the last started position. The fourth page holds two plan options whose
 * clicks set guideSelectSku, and each page's button reports its position through
 * GuideAdapterInterface.
 */
package com.bridavia.arcamera.ui.adapter;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.module.ParameterModule;
import com.bridavia.arcamera.utils.OnMultiClickListener;
import com.bridavia.arcamera.utils.SensorsDataUtil;
import com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper;

import java.util.HashMap;
import java.util.Map;

public class GuidePagerAdapter extends RecyclerView.Adapter<GuidePagerAdapter.ViewPagerViewHolder> {

    /**
     * Static, so it is shared by every adapter instance; filled on bind, pruned on recycle and
     * emptied by release.
     */
    private static Map<Integer,ViewPagerViewHolder> viewHolders = new HashMap<>();

    /**
     * Stays -1 until startPlayer runs, so pausePlayer and resumePlayer do nothing before that.
     */
    private int lastPosition = -1;

    /**
     * Starts at 1, becomes 6 when the fourth page binds, then follows the user's option clicks;
     * the host reads it through getGuideSelectSku.
     */
    private int guideSelectSku = 1;

    private GuideAdapterInterface guideAdapterInterface;

    public interface GuideAdapterInterface {
        void onNext(int position);
    }

    public void setGuideAdapterInterface(GuideAdapterInterface guideAdapterInterface){
        this.guideAdapterInterface = guideAdapterInterface;
    }

    @Override
    public ViewPagerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_guide_base, parent, false);
        return new ViewPagerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewPagerViewHolder holder, int position) {
        String uri;
        // A holder bound before has its stub replaced by the page it inflated; the stub goes back
        // in that page's place, so it can inflate this position's layout.
        if (holder.viewStubInflate != null) {
            ViewGroup parent = (ViewGroup) holder.viewStubInflate.getParent();
            int index = parent.indexOfChild(holder.viewStubInflate);
            parent.removeViewAt(index);
            parent.addView(holder.viewStub, index);
        }
        // Positions 0 to 2 each get their own layout, video and analytics event; every other
        // position, which with four items is only 3, gets the fourth layout and sends no event.
        if (position == 0){
            holder.viewStub.setLayoutResource(R.layout.layout_guide_stub_item1);
            uri = "android.resource://com.bridavia.arcamera/" + R.raw.guide_01;
            SensorsDataUtil.addtrackData("page_type","人像动漫化引导");
            // Position 0 records page_position, while positions 1 and 2 record generate_type
            // instead.
            SensorsDataUtil.addtrackData("page_position",1);
            SensorsDataUtil.track("ArViewGuidePage");
        } else if (position == 1){
            holder.viewStub.setLayoutResource(R.layout.layout_guide_stub_item2);
            uri = "android.resource://com.bridavia.arcamera/" + R.raw.dialog_old;
            SensorsDataUtil.addtrackData("page_type","时光穿梭照引导");
            SensorsDataUtil.addtrackData("generate_type",2);
            SensorsDataUtil.track("ArViewGuidePage");
        } else if (position == 2){
            holder.viewStub.setLayoutResource(R.layout.layout_guide_stub_item3);
            uri = "android.resource://com.bridavia.arcamera/" + R.raw.guide_03;
            SensorsDataUtil.addtrackData("page_type","性别转有趣自拍照引导化");
            SensorsDataUtil.addtrackData("generate_type",3);
            SensorsDataUtil.track("ArViewGuidePage");
        } else {
            holder.viewStub.setLayoutResource(R.layout.layout_guide_stub_item4);
            uri = "android.resource://com.bridavia.arcamera/" + R.raw.guide_04;
        }
        holder.videoView.setVideoURI(Uri.parse(uri));
        // Loop the guide video
        holder.videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                holder.videoView.start();
            }
        });
        // Must follow setLayoutResource, because the stub inflates whichever layout was set last.
        holder.viewStubInflate = holder.viewStub.inflate();
        if (position == 3){
            // Only the fourth layout holds the plan-option views that initGuide4 looks up.
            initGuide4(holder.viewStubInflate);
        }
        // Every stub layout needs a guide_stub_btn view; otherwise findViewById returns null and
        // the next call throws.
        Button button= holder.viewStubInflate.findViewById(R.id.guide_stub_btn);
        button.setOnClickListener(new OnMultiClickListener() {
            @Override
            protected void onMultiClick(View v) {
                if (guideAdapterInterface != null){
                    // Reports the position captured at bind time for this page.
                    guideAdapterInterface.onNext(position);
                }

            }
        });
        // Playback begins as soon as the page binds, without waiting for startPlayer.
        holder.videoView.start();
        // Replaces any holder stored earlier under the same position.
        viewHolders.put(position,holder);
    }

    @Override
    public void onViewRecycled(ViewPagerViewHolder holder) {
        super.onViewRecycled(holder);
        // The map is keyed by position, so the recycled holder is found by scanning values;
        // breaking right after remove stops the loop before the iterator advances over the changed
        // map.
        for (Map.Entry<Integer, ViewPagerViewHolder> entry : viewHolders.entrySet()) {
            if (entry.getValue().equals(holder)){
                viewHolders.remove(entry.getKey());
                break;
            }
        }
    }

    /**
     * After this, the player methods find no holders until pages are bound again.
     */
    public void release() {
        if (viewHolders != null){
            viewHolders.clear();
        }
    }

    public void startPlayer(int position){
        if (viewHolders.get(position) != null){
            viewHolders.get(position).videoView.start();
        }
        // Stored even when no holder exists yet, so later pause and resume calls still target this
        // page.
        lastPosition = position;
    }

    public void pausePlayer(){
        if (lastPosition >= 0 && viewHolders.get(lastPosition) != null){
            viewHolders.get(lastPosition).videoView.pause();
        }
    }

    public void resumePlayer(){
        if (lastPosition >= 0 && viewHolders.get(lastPosition) != null){
            // Skipping a view that is already playing leaves its current playback untouched.
            if (!viewHolders.get(lastPosition).videoView.isPlaying()){
                viewHolders.get(lastPosition).videoView.start();
            }
        }
    }

    public int getGuideSelectSku(){
        return guideSelectSku;
    }


    class ViewPagerViewHolder extends RecyclerView.ViewHolder {
        VideoView videoView;
        ViewStub viewStub;
        View viewStubInflate;

        public ViewPagerViewHolder(View root) {
            super(root);
            videoView = root.findViewById(R.id.guide_video_view);
            viewStub = root.findViewById(R.id.guide_viewstub);
            // The inflated layout takes the stub's id, so the replacement view keeps that id in
            // the hierarchy.
            viewStub.setInflatedId(R.id.guide_viewstub);
        }
    }

    @Override
    public int getItemCount() {
        // Fixed at four, which matches the branches in onBindViewHolder.
        return 4;
    }

    private void initGuide4(View guide4View){
        TextView titleTv = guide4View.findViewById(R.id.guide4_discounts_title);
        // Integer arithmetic: if getMONTH returned 3000 and getSEMESTER 12000, the title argument
        // would be (3000 - 12000 / 6) / 100 = 10.
        titleTv.setText(guide4View.getContext().getString(R.string.monthly_cheap_title, (ParameterModule.getMONTH() - ParameterModule.getSEMESTER() / 6) / 100));

        ConstraintLayout select1m = guide4View.findViewById(R.id.guide4_select_1m);
        ConstraintLayout select6m = guide4View.findViewById(R.id.guide4_select_6m);

        // The six-month option starts selected, with the title visible, in step with
        // guideSelectSku = 6.
        select1m.setBackgroundResource(R.drawable.guide_noselect_sku_bg);
        select6m.setBackgroundResource(R.drawable.guide_select_sku_bg);
        titleTv.setVisibility(View.VISIBLE);
        guideSelectSku = 6;

        select1m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each click swaps the two backgrounds, and the title is shown only while the
                // six-month option is selected.
                select6m.setBackgroundResource(R.drawable.guide_noselect_sku_bg);
                select1m.setBackgroundResource(R.drawable.guide_select_sku_bg);
                titleTv.setVisibility(View.INVISIBLE);
                guideSelectSku = 1;
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });
        select6m.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                select1m.setBackgroundResource(R.drawable.guide_noselect_sku_bg);
                select6m.setBackgroundResource(R.drawable.guide_select_sku_bg);
                titleTv.setVisibility(View.VISIBLE);
                guideSelectSku = 6;
                SensorsDataAutoTrackHelper.trackViewOnClick(view);
            }
        });

        TextView guide4_1m_price = guide4View.findViewById(R.id.guide4_1m_price);
        // Prices are divided by 100, so a value of 3000 shows as 30; the per-month six-month price
        // divides again by 6, so 12000 shows as 20.
        guide4_1m_price.setText(guide4View.getContext().getString(R.string.rmb_price, ParameterModule.getMONTH() / 100));
        TextView guide4_6m_price = guide4View.findViewById(R.id.guide4_6m_price);
        guide4_6m_price.setText(guide4View.getContext().getString(R.string.rmb_price, ParameterModule.getSEMESTER() / 100 / 6 ));
        TextView guide4_6m_total = guide4View.findViewById(R.id.guide4_6m_total);
        // The total shows the whole six-month value divided by 100, so 12000 shows as 120.
        guide4_6m_total.setText(guide4View.getContext().getString(R.string.total_price, ParameterModule.getSEMESTER() / 100));
    }
}
