/*
 * The subscription page's pager of feature clips: an endless run of pages (the host starts near
 * the middle) that alternate between the AI portrait clip (even positions) and the cut-out clip
 * (odd positions). Only the page the host started plays; when its clip ends, the host is told
 * through VideoViewAdapterInterface.onNext so it can turn to the next page.
 */
package com.bridavia.arcamera.ui.adapter;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bridavia.arcamera.R;

import java.util.HashMap;
import java.util.Map;

public class ProVideoDanmuAdapter extends RecyclerView.Adapter<ProVideoDanmuAdapter.VideoViewHolder> {

    /**
     * Bound pages by position; filled on bind, pruned on recycle, emptied by release.
     */
    private final Map<Integer, VideoViewHolder> viewHolders = new HashMap<>();

    /**
     * The page that plays; -1 until startPlayer runs.
     */
    private int lastPosition = -1;

    private VideoViewAdapterInterface videoViewAdapterInterface;

    public interface VideoViewAdapterInterface {
        void onNext(int position);
    }

    public void setVideoViewAdapterInterface(VideoViewAdapterInterface videoViewAdapterInterface) {
        this.videoViewAdapterInterface = videoViewAdapterInterface;
    }

    @NonNull
    @Override
    public VideoViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_provideo_page, parent, false);
        return new VideoViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull VideoViewHolder holder, int position) {
        int clip = position % 2 == 0 ? R.raw.dialog_cartoon : R.raw.dialog_koutu;
        holder.videoView.setVideoURI(Uri.parse("android.resource://"
                + holder.itemView.getContext().getPackageName() + "/" + clip));
        holder.videoView.setOnCompletionListener(mp -> {
            int pos = holder.getAdapterPosition();
            if (pos == lastPosition && videoViewAdapterInterface != null) {
                videoViewAdapterInterface.onNext(pos);
            }
        });
        viewHolders.put(position, holder);
        if (position == lastPosition) {
            holder.videoView.start();
        }
    }

    @Override
    public void onViewRecycled(@NonNull VideoViewHolder holder) {
        super.onViewRecycled(holder);
        holder.videoView.stopPlayback();
        viewHolders.values().remove(holder);
    }

    @Override
    public int getItemCount() {
        return Integer.MAX_VALUE;
    }

    /**
     * Stops the page that was playing and plays the clip of position from its start.
     */
    public void startPlayer(int position) {
        VideoViewHolder last = viewHolders.get(lastPosition);
        if (last != null && position != lastPosition) {
            last.videoView.pause();
        }
        lastPosition = position;
        VideoViewHolder holder = viewHolders.get(position);
        if (holder != null) {
            holder.videoView.seekTo(0);
            holder.videoView.start();
        }
    }

    public void pausePlayer() {
        VideoViewHolder holder = viewHolders.get(lastPosition);
        if (holder != null) {
            holder.videoView.pause();
        }
    }

    public void resumePlayer() {
        VideoViewHolder holder = viewHolders.get(lastPosition);
        if (holder != null && !holder.videoView.isPlaying()) {
            holder.videoView.start();
        }
    }

    public void release() {
        for (VideoViewHolder holder : viewHolders.values()) {
            holder.videoView.stopPlayback();
        }
        viewHolders.clear();
        lastPosition = -1;
    }

    static class VideoViewHolder extends RecyclerView.ViewHolder {
        final VideoView videoView;

        VideoViewHolder(View root) {
            super(root);
            videoView = root.findViewById(R.id.provideo_video_view);
        }
    }
}
