/*
 * The shutter button: a white ring around a filled centre (white for photos, red for video and
 * GIF), with a red arc that fills the ring while recording. In photo mode (setShowVideo(false))
 * every tap is click(). In video mode, in which the camera screen opens, the first tap is click(),
 * which asks the host to start recording; the host calls start() once it records, and the arc then
 * runs from the elapsed time (setSecond) to the maximum (setMax, in ms). The next tap, or the arc
 * reaching the maximum, is stopRecord(). pause() freezes the arc and ignores taps while the host
 * saves, and stop() resets the button for the next take.
 */
package com.bridavia.arcamera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public class RecordBtn extends View {
    private static final int IDLE = 0, RECORDING = 1, STOPPING = 2;
    private static final int RED = Color.parseColor("#FFFF4A4A");

    public interface OnRecordListener {
        void click();

        void stopRecord();
    }

    private OnRecordListener mListener;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private boolean mShowVideo = true;
    private int mState = IDLE;
    /**
     * Longest take in ms; a video take is 15 s unless the host sets another.
     */
    private int mMax = 15000;
    private float mElapsed = 0;
    private ValueAnimator mAnimator;

    public RecordBtn(Context context) {
        this(context, null);
    }

    public RecordBtn(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnClickListener(v -> onTap());
    }

    public void setOnRecordListener(OnRecordListener listener) {
        mListener = listener;
    }

    public void setMax(int max) {
        mMax = max;
        invalidate();
    }

    /**
     * Sets the elapsed recording time in seconds; a running arc goes on from there.
     */
    public void setSecond(long second) {
        mElapsed = Math.min(second * 1000f, mMax);
        if (mState == RECORDING && mAnimator != null) {
            runProgress();
        }
        invalidate();
    }

    public void setShowVideo(boolean showVideo) {
        mShowVideo = showVideo;
        invalidate();
    }

    public void start() {
        mState = RECORDING;
        runProgress();
    }

    public void pause() {
        mState = STOPPING;
        cancelProgress();
        invalidate();
    }

    public void stop() {
        mState = IDLE;
        cancelProgress();
        mElapsed = 0;
        invalidate();
    }

    private void onTap() {
        if (!mShowVideo) {
            if (mListener != null) {
                mListener.click();
            }
        } else if (mState == IDLE) {
            mState = RECORDING;
            invalidate();
            if (mListener != null) {
                mListener.click();
            }
        } else if (mState == RECORDING) {
            finish();
        }
    }

    private void finish() {
        mState = STOPPING;
        cancelProgress();
        invalidate();
        if (mListener != null) {
            mListener.stopRecord();
        }
    }

    private void runProgress() {
        cancelProgress();
        mAnimator = ValueAnimator.ofFloat(mElapsed, mMax);
        mAnimator.setInterpolator(new LinearInterpolator());
        mAnimator.setDuration((long) Math.max(0, mMax - mElapsed));
        mAnimator.addUpdateListener(animation -> {
            mElapsed = (float) animation.getAnimatedValue();
            invalidate();
            if (mElapsed >= mMax && mState == RECORDING) {
                finish();
            }
        });
        mAnimator.start();
    }

    private void cancelProgress() {
        if (mAnimator != null) {
            mAnimator.cancel();
            mAnimator = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        cancelProgress();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        float r = Math.min(cx, cy);
        float stroke = r * 0.12f;
        float ringR = r - stroke / 2f;
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(stroke);
        mPaint.setColor(Color.argb(0xCC, 0xFF, 0xFF, 0xFF));
        canvas.drawCircle(cx, cy, ringR, mPaint);
        if (mElapsed > 0 && mMax > 0) {
            mPaint.setColor(RED);
            mRect.set(cx - ringR, cy - ringR, cx + ringR, cy + ringR);
            canvas.drawArc(mRect, -90, 360f * mElapsed / mMax, false, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        if (!mShowVideo) {
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(cx, cy, r * 0.72f, mPaint);
        } else if (mState == IDLE) {
            mPaint.setColor(RED);
            canvas.drawCircle(cx, cy, r * 0.72f, mPaint);
        } else {
            // A rounded square while a take runs: the next tap stops it.
            mPaint.setColor(RED);
            float half = r * 0.35f;
            mRect.set(cx - half, cy - half, cx + half, cy + half);
            canvas.drawRoundRect(mRect, r * 0.1f, r * 0.1f, mPaint);
        }
    }
}
