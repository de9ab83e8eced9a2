/*
 * Draws a horizontal rounded bar: a dark full-width track and an orange fill whose width grows
 * from 0 to the measured width over two seconds when startAnim runs. onMeasure caches the width,
 * the height and a corner radius of half the height, and onDraw reads them. Each animator update
 * writes mCurrentProgress and requests a redraw. Once the fill reaches full width, the update
 * tells the given fragment.
 */
package com.bridavia.arcamera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.bridavia.arcamera.ui.posterfragment.Poster3Fragment;

/**
 * @Description: 海报制作 进度条
 */
public class PosterProgress extends View {
    /**
     * Fill width in pixels, animated from 0 to mWidth; e.g. at 1 s of the 2 s run with a width of
     * 600 it is 0.5 * 600 = 300.
     */
    private float mCurrentProgress;
    private int mWidth;
    private Paint mPaint;
    private int mHeight;
    private int mRadius;

    public PosterProgress(Context context) {
        this(context, null);
    }

    public PosterProgress(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PosterProgress(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mPaint.setAntiAlias(true);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        //背景
        mPaint.setColor(Color.parseColor("#202020"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0, mWidth, mHeight, mRadius, mRadius, mPaint);
        //进度
        mPaint.setColor(Color.parseColor("#FF9500"));
        mPaint.setStyle(Paint.Style.FILL);
        canvas.drawRoundRect(0, 0, mCurrentProgress, getHeight(), mRadius, mRadius, mPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        // Half the height gives fully round ends; e.g. a height of 24 gives a radius of 12.
        mRadius = mHeight / 2;
        setMeasuredDimension(mWidth, mHeight);
    }

    public void startAnim(final Poster3Fragment fragment) {
        ValueAnimator animator = ValueAnimator.ofFloat(0, 1);
        animator.setDuration(2000).setRepeatCount(0);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // The linear 0..1 fraction is scaled by the cached width, so the last frame yields
                // exactly mWidth and triggers the end callback below.
                mCurrentProgress = (float) animator.getAnimatedValue() * mWidth;
                postInvalidate();
                if (mCurrentProgress >= mWidth) {
                    if (fragment != null) {
                        fragment.progressEnd();
                    }
                }
            }
        });
        animator.start();
    }
}
