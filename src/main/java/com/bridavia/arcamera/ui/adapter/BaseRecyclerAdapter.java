/*
 * A single-selection RecyclerView adapter over a list: each row inflates layoutId, subclasses fill
 * it in bindViewHolder and draw the selection in handleSelectedState. A click selects the row,
 * redraws the old and the new selection, then tells the OnItemClickListener.
 */
package com.bridavia.arcamera.ui.adapter;

import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Each bind runs bindViewHolder and then handleSelectedState, so the selection look is laid over
 * the content on every bind, including the rebinds that setItemSelected causes.
 */
public abstract class BaseRecyclerAdapter<T> extends RecyclerView.Adapter<BaseRecyclerAdapter.BaseViewHolder> {
    /**
     * The list is held as passed in; getItemCount and getItem read it directly, so edits to it
     * show only after the host notifies the adapter.
     */
    private final List<T> mData;
    private final int mLayoutId;
    /**
     * -1 while nothing is selected.
     */
    private int mSelectedPosition = -1;
    private OnItemClickListener<T> mOnItemClickListener;

    public BaseRecyclerAdapter(List<T> data, int layoutId) {
        mData = data;
        mLayoutId = layoutId;
    }

    protected abstract void bindViewHolder(BaseViewHolder holder, T item);

    protected abstract void handleSelectedState(BaseViewHolder holder, T item, boolean selected);

    @NonNull
    @Override
    public BaseViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(mLayoutId, parent, false);
        return new BaseViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull BaseViewHolder holder, int position) {
        T item = mData.get(position);
        bindViewHolder(holder, item);
        handleSelectedState(holder, item, position == mSelectedPosition);
        // The listener is set again on every bind and reads the holder's adapter position at click
        // time instead of capturing position, so a row that moved since binding still selects the
        // right item; NO_POSITION, as for a row being removed, ignores the click.
        holder.itemView.setOnClickListener(v -> {
            int pos = holder.getAdapterPosition();
            if (pos == RecyclerView.NO_POSITION) {
                return;
            }
            setItemSelected(pos);
            if (mOnItemClickListener != null) {
                mOnItemClickListener.onItemClick(this, v, pos);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mData.size();
    }

    public T getItem(int position) {
        return mData.get(position);
    }

    /**
     * Only the two affected rows are redrawn: with row 2 selected, a tap on row 5 notifies rows 2
     * and 5, and each rebinds through handleSelectedState; starting from -1, only the new row is
     * notified.
     */
    public void setItemSelected(int position) {
        int old = mSelectedPosition;
        mSelectedPosition = position;
        if (old >= 0) {
            notifyItemChanged(old);
        }
        notifyItemChanged(position);
    }

    public void setOnItemClickListener(OnItemClickListener<T> listener) {
        mOnItemClickListener = listener;
    }

    public interface OnItemClickListener<T> {
        void onItemClick(BaseRecyclerAdapter<T> adapter, View view, int position);
    }

    public static class BaseViewHolder extends RecyclerView.ViewHolder {
        private final SparseArray<View> mViews = new SparseArray<>();

        public BaseViewHolder(View itemView) {
            super(itemView);
        }

        @SuppressWarnings("unchecked")
        public <V extends View> V getViewById(int id) {
            // Each id is looked up in the row once, and later calls return the cached view, which
            // stays valid because a holder's itemView never changes.
            View view = mViews.get(id);
            if (view == null) {
                view = itemView.findViewById(id);
                mViews.put(id, view);
            }
            // The cast is unchecked, so asking for a type the view does not have fails with a
            // ClassCastException where the caller assigns the result.
            return (V) view;
        }

        public void setImageResource(int id, int resId) {
            ImageView imageView = getViewById(id);
            imageView.setImageResource(resId);
        }

        public void setVisibility(int id, int visibility) {
            getViewById(id).setVisibility(visibility);
        }

        /**
         * Sets the row's background; 0 removes it.
         */
        public void setBackground(int resId) {
            itemView.setBackgroundResource(resId);
        }
    }
}
