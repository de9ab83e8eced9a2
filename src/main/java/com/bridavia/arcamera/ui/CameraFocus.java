/*
 * The tap-to-focus ring of the camera screen. showCameraFocus takes a point in screen coordinates,
 * lays the view out as a camera_focus_wh square centred there and draws a white ring that shrinks
 * into place. The ring is drawn at the point in the parent's coordinates, so it stays put when a
 * layout pass gives the view back a frame from the layout file that covers the point (the layout
 * should let it fill the screen). The host hides it with layout(0, 0, 0, 0); a zero-size layout
 * clears the ring until the next showCameraFocus.
 */
package com.bridavia.arcamera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.bridavia.arcamera.R;

public class CameraFocus extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int mSize;
    /**
     * Centre of the ring in the parent's coordinates.
     */
    private float mFocusX, mFocusY;
    private boolean mShowing = false;
    private float mScale = 1f;
    private ValueAnimator mAnimator;

    public CameraFocus(Context context) {
        this(context, null);
    }

    public CameraFocus(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSize = getResources().getDimensionPixelSize(R.dimen.camera_focus_wh);
        mPaint.setColor(Color.WHITE);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(getResources().getDisplayMetrics().density * 1.5f);
    }

    public void showCameraFocus(float x, float y) {
        int[] parent = new int[2];
        ((View) getParent()).getLocationOnScreen(parent);
        mFocusX = x - parent[0];
        mFocusY = y - parent[1];
        mShowing = true;
        int left = (int) (mFocusX - mSize / 2f);
        int top = (int) (mFocusY - mSize / 2f);
        layout(left, top, left + mSize, top + mSize);
        if (mAnimator != null) {
            mAnimator.cancel();
        }
        mAnimator = ValueAnimator.ofFloat(1.3f, 1f);
        mAnimator.setDuration(300);
        mAnimator.addUpdateListener(animation -> {
            mScale = (float) animation.getAnimatedValue();
            invalidate();
        });
        mAnimator.start();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (right <= left || bottom <= top) {
            mShowing = false;
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!mShowing) {
            return;
        }
        // The largest ring (at the start of the animation) still fits the square.
        float radius = (mSize - mPaint.getStrokeWidth()) / 2f / 1.3f * mScale;
        canvas.drawCircle(mFocusX - getLeft(), mFocusY - getTop(), radius, mPaint);
    }
}
