/*
 * The trim strip drawn over the row of video thumbnails: a left and a right border the user drags
 * (kept at least the minimum interval apart), shading outside them, and a progress line that runs
 * from the start time to the end time and then loops. Border moves are reported through
 * OnScrollBorderListener in pixels; the listener sets the start and end times back.
 */
package com.bridavia.arcamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

public class ThumbnailView extends View {
    private static final int NONE = 0, LEFT = 1, RIGHT = 2;
    private static final long TICK_MS = 30;

    public interface OnScrollBorderListener {
        /**
         * A border moved; startX and endX are the left and right edges of the kept part.
         */
        void onScrollBorder(float startX, float endX);

        /**
         * The finger left a border.
         */
        void onScrollStateChange();

        /**
         * While a border moves: the time (ms) at that border.
         */
        void onDragProgress(long ms);

        /**
         * The progress line (re)starts at this time (ms).
         */
        void onAutoprogress(long ms);
    }

    private final Paint mShadePaint = new Paint();
    private final Paint mBorderPaint = new Paint();
    private final Paint mProgressPaint = new Paint();
    private final float mBorderWidth;
    private OnScrollBorderListener mListener;
    private float mLeft, mRight = -1;
    private int mMinInterval, mMax, mDrag = NONE;
    private long mStartTime, mEndTime, mProgress, mProgressStartAt;

    private final Runnable mTick = new Runnable() {
        @Override
        public void run() {
            mProgress = mStartTime + SystemClock.uptimeMillis() - mProgressStartAt;
            if (mProgress >= mEndTime) {
                restartProgress();
            }
            invalidate();
            postDelayed(this, TICK_MS);
        }
    };

    public ThumbnailView(Context context) {
        this(context, null);
    }

    public ThumbnailView(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        mBorderWidth = 6 * density;
        mShadePaint.setColor(0x99000000);
        mBorderPaint.setColor(0xFFFFFFFF);
        mProgressPaint.setColor(0xFFFFFFFF);
        mProgressPaint.setStrokeWidth(2 * density);
    }

    public void setOnScrollBorderListener(OnScrollBorderListener listener) {
        mListener = listener;
    }

    public void setMinInterval(int px) {
        mMinInterval = px;
    }

    /**
     * The clip length in ms; the kept part starts as the whole clip.
     */
    public void setMax(int ms) {
        mMax = ms;
        mStartTime = 0;
        mEndTime = ms;
    }

    public void setStartTime(long ms) {
        mStartTime = ms;
    }

    public void setEndTime(long ms) {
        mEndTime = ms;
    }

    public float getLeftInterval() {
        return mLeft;
    }

    public float getRightInterval() {
        return mRight < 0 ? getWidth() : mRight;
    }

    public int getTotalWidth() {
        return getWidth();
    }

    /**
     * Starts the progress line at the start time and asks for playback from there.
     */
    public void startProgressBar() {
        removeCallbacks(mTick);
        restartProgress();
        postDelayed(mTick, TICK_MS);
    }

    private void restartProgress() {
        mProgress = mStartTime;
        mProgressStartAt = SystemClock.uptimeMillis();
        if (mListener != null) {
            mListener.onAutoprogress(mStartTime);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (mRight < 0 || mRight > w) {
            mRight = w;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(mTick);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float right = getRightInterval(), h = getHeight();
        canvas.drawRect(0, 0, mLeft, h, mShadePaint);
        canvas.drawRect(right, 0, getWidth(), h, mShadePaint);
        canvas.drawRect(mLeft, 0, mLeft + mBorderWidth, h, mBorderPaint);
        canvas.drawRect(right - mBorderWidth, 0, right, h, mBorderPaint);
        canvas.drawRect(mLeft, 0, right, mBorderWidth / 2, mBorderPaint);
        canvas.drawRect(mLeft, h - mBorderWidth / 2, right, h, mBorderPaint);
        if (mMax > 0) {
            float x = (float) mProgress / mMax * getWidth();
            canvas.drawLine(x, 0, x, h, mProgressPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), right = getRightInterval();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer border is taken when the touch is within a few border widths of it.
                float toLeft = Math.abs(x - mLeft), toRight = Math.abs(x - right);
                mDrag = Math.min(toLeft, toRight) > mBorderWidth * 4 ? NONE : toLeft < toRight ? LEFT : RIGHT;
                if (mDrag != NONE) {
                    removeCallbacks(mTick);
                }
                return mDrag != NONE;
            case MotionEvent.ACTION_MOVE:
                if (mDrag == LEFT) {
                    mLeft = Math.max(0, Math.min(x, right - mMinInterval));
                } else if (mDrag == RIGHT) {
                    mRight = Math.min(getWidth(), Math.max(x, mLeft + mMinInterval));
                } else {
                    return false;
                }
                invalidate();
                if (mListener != null) {
                    mListener.onScrollBorder(mLeft, getRightInterval());
                    mListener.onDragProgress(mDrag == LEFT ? mStartTime : mEndTime);
                }
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDrag != NONE) {
                    mDrag = NONE;
                    if (mListener != null) {
                        mListener.onScrollStateChange();
                    }
                    startProgressBar();
                }
                return true;
        }
        return super.onTouchEvent(event);
    }
}
