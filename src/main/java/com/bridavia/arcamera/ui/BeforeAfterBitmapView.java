/*
 * Shows the old bitmap on one side of a movable divider and the new bitmap on the other, with a
 * line and a handle image drawn over the boundary. onLayout allocates an offscreen bitmap the size
 * of the view. Each onDraw clears that buffer, paints a mask for the old side, composites both
 * bitmaps against the mask with Porter-Duff modes, draws the divider and handle, and then copies
 * the result to the screen. onTouchEvent and isClickBtn move the divider by changing splitRatio,
 * which onDraw reads. onLayout must run before onDraw, because it creates the buffer.
 */
package com.bridavia.arcamera.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.bridavia.arcamera.R;
import com.bridavia.arcamera.utils.BitmapUtils;

public class BeforeAfterBitmapView extends View {

    private Path splitLinePath;
    private Path mImageSplitPath;

    private int mWidth;
    private int mHeight;


    private Paint splitLineP;
    private Bitmap oldBitmap;
    private Bitmap newBitmap;


    /**
     * Divider position as a fraction of mSplitAreaWidth. It starts at 0.5, the middle, and
     * onTouchEvent keeps it between 0 and 1.
     */
    private float splitRatio = 0.5f;
    /**
     * Nothing here assigns this after construction, so only the true branches run: the divider is
     * a vertical line that moves along x.
     */
    private boolean isHorizontal = true;

    private int splitLineColor = 0xffffffff;
    private Paint splitLinePaint;
    private Bitmap splitBtnBitmap;
    private Paint mSplitBtnPaint;
    private Paint mImageSplitPaint;
    /**
     * init replaces these with the handle bitmap's size, and isClickBtn uses them as the hit
     * tolerance on each side of the handle centre.
     */
    private int mSplitClickWidth = 10;
    private int mSplitClickHeight = 10;
    private Matrix mOldMatrix = new Matrix();
    private Matrix mNewMatrix = new Matrix();

    private Paint mOldBitmapPaint;

    private Paint mNewBitmapPaint;


    /**
     * Offscreen buffer sized to the view. Compositing happens here so the Porter-Duff modes see
     * only the mask and the two bitmaps.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;

    private Rect mBespreadRect;

    private int mSplitAreaWidth;
    private int mSplitAreaHeight;

    public BeforeAfterBitmapView(Context context) {
        this(context, null);
    }

    public BeforeAfterBitmapView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BeforeAfterBitmapView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }


    /**
     * Both bitmaps are required, and the call does nothing if either is null. It only posts a
     * redraw, so the aspect-ratio height in onMeasure changes only when a later layout pass runs.
     */
    public void setBitmap(Bitmap oldBitmap, Bitmap newBitmap) {
        if (oldBitmap != null && newBitmap != null) {
            this.oldBitmap = oldBitmap;
            this.newBitmap = newBitmap;
            postInvalidate();
        }
    }

    /**
     * 添加一个处理过度的图片，也就是原图片
     */
    public void setOldBitmap(Bitmap oldBitmap) {
        if (oldBitmap != null) {
            this.oldBitmap = oldBitmap;
            postInvalidate();
        }
    }

    public void setNewBitmap(Bitmap newBitmap) {
        if (newBitmap != null) {
            this.newBitmap = newBitmap;
            postInvalidate();
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The handle is recycled on detach, so a view attached again decodes it anew.
        if (splitBtnBitmap == null) {
            splitBtnBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.def_split);
            if (!isHorizontal) {
                splitBtnBitmap = BitmapUtils.rotateBitmap(splitBtnBitmap, 90);
            }
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();


        if (splitBtnBitmap != null) {
            splitBtnBitmap.recycle();
            splitBtnBitmap = null;
        }


    }

    private void init(Context context) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);


        // The handle image is decoded once. Its size controls both where it is drawn and how large
        // its touch target is.
        splitBtnBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.def_split);
        if (!isHorizontal) {
            splitBtnBitmap = BitmapUtils.rotateBitmap(splitBtnBitmap, 90);
        }


        mSplitClickWidth = splitBtnBitmap.getWidth();
        mSplitClickHeight = splitBtnBitmap.getHeight();

        splitLinePaint = new Paint();
        splitLinePaint.setColor(splitLineColor);
        splitLinePaint.setStyle(Paint.Style.STROKE);
        splitLinePaint.setStrokeWidth(2);


        mSplitBtnPaint = new Paint();
        mSplitBtnPaint.setColor(0xffffffff);
        mSplitBtnPaint.setStyle(Paint.Style.FILL);


        mImageSplitPaint = new Paint();
        mImageSplitPaint.setColor(0xffffffff);
        mImageSplitPaint.setStyle(Paint.Style.FILL);


        // old bitmap is drawn only inside the split mask, new bitmap fills the rest
        mOldBitmapPaint = new Paint();
        mOldBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));

        mNewBitmapPaint = new Paint();
        // DST_ATOP keeps the old pixels already in the buffer wherever they exist. The new bitmap
        // shows only where the buffer is still transparent, which is outside the mask.
        mNewBitmapPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_ATOP));


        splitLinePath = new Path();
        mImageSplitPath = new Path();

    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Without an old bitmap the default measurement stands. Otherwise the height follows that
        // bitmap's aspect ratio at the given width: a 1000x750 bitmap in 1080 px gives h =
        // 750*1080/1000 = 810, with integer division truncating.
        if (oldBitmap != null) {
            int w = MeasureSpec.getSize(widthMeasureSpec);
            int h = oldBitmap.getHeight() * w / oldBitmap.getWidth();

            Log.i("onMeasure", "w " + w + "  h " + h);

            setMeasuredDimension(w, h);
        }

    }


    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        mWidth = right - left;
        mHeight = bottom - top;

        mBespreadRect = new Rect(0, 0, mWidth, mHeight);


        // Lengths along and across the axis the divider travels on. They are swapped when not
        // horizontal, so the touch and drawing code can use one pair of names.
        mSplitAreaWidth = isHorizontal ? mWidth : mHeight;
        mSplitAreaHeight = isHorizontal ? mHeight : mWidth;


        // A new ARGB_8888 buffer is created on every layout call, so its size always matches the
        // view's current bounds.
        mBitmap = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
        mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The paths and buffer are reset on every frame because the divider may have moved. The
        // transparency left after erasing is what lets DST_ATOP place the new bitmap.
        splitLinePath.rewind();
        mImageSplitPath.rewind();
        mBitmap.eraseColor(Color.TRANSPARENT);


        if (oldBitmap != null && newBitmap != null) {


            // Scales are recomputed only when a bitmap's width differs from the view's width;
            // otherwise the matrices are the identity.
            // Example: a 540x405 bitmap in a 1080x810 view gives sw = sh = 2.
            if (mWidth != oldBitmap.getWidth() || mWidth != newBitmap.getWidth()) {

                float sw = (float) mWidth / oldBitmap.getWidth();
                float sh = (float) mHeight / oldBitmap.getHeight();

                mOldMatrix.setScale(sw, sh);
                mNewMatrix.setScale((float) mWidth / newBitmap.getWidth(), (float) mHeight / newBitmap.getHeight());

            } else {
                mOldMatrix.reset();
                mNewMatrix.reset();
            }


            if (isHorizontal) {
                mImageSplitPath.moveTo(0, 0);
                mImageSplitPath.lineTo(mSplitAreaWidth * splitRatio, 0);
                mImageSplitPath.lineTo(mSplitAreaWidth * splitRatio, mSplitAreaHeight);
                mImageSplitPath.lineTo(0, mSplitAreaHeight);
                mImageSplitPath.close();
                // The opaque mask must be drawn before the bitmaps, because SRC_IN keeps the old
                // bitmap only where the mask is. With width 1080 and ratio 0.5, the mask spans x 0
                // to 540.
                mCanvas.drawPath(mImageSplitPath, mImageSplitPaint);
                mCanvas.drawBitmap(oldBitmap, mOldMatrix, mOldBitmapPaint);
                mCanvas.drawBitmap(newBitmap, mNewMatrix, mNewBitmapPaint);

                splitLinePath.moveTo(mSplitAreaWidth * splitRatio, 0);
                splitLinePath.lineTo(mSplitAreaWidth * splitRatio, mSplitAreaHeight);
                mCanvas.drawPath(splitLinePath, splitLinePaint);
                // The handle is centred on the divider and vertically in the view. A 60 px wide
                // handle at x 540 starts at 510, and the integer divisions drop any half pixel.
                mCanvas.drawBitmap(splitBtnBitmap, mSplitAreaWidth * splitRatio - splitBtnBitmap.getWidth() / 2, (mHeight - splitBtnBitmap.getHeight()) / 2, mSplitBtnPaint);
            } else {
                mImageSplitPath.moveTo(0, 0);
                mImageSplitPath.lineTo(mSplitAreaHeight, 0);
                mImageSplitPath.lineTo(mSplitAreaHeight, mSplitAreaWidth * splitRatio);
                mImageSplitPath.lineTo(0, mSplitAreaHeight);
                mImageSplitPath.close();
                mCanvas.drawPath(mImageSplitPath, mImageSplitPaint);
                mCanvas.drawBitmap(oldBitmap, mOldMatrix, mOldBitmapPaint);
                mCanvas.drawBitmap(newBitmap, mNewMatrix, mNewBitmapPaint);


                splitLinePath.moveTo(0, mSplitAreaWidth * splitRatio);
                splitLinePath.lineTo(mSplitAreaHeight, mSplitAreaWidth * splitRatio);
                mCanvas.drawPath(splitLinePath, splitLinePaint);

                mCanvas.drawBitmap(splitBtnBitmap, (mWidth - splitBtnBitmap.getWidth()) / 2, mSplitAreaHeight * splitRatio - splitBtnBitmap.getHeight() / 2, mSplitBtnPaint);
            }


            // Nothing is copied to the screen until both bitmaps are set.
            canvas.drawBitmap(mBitmap, 0, 0, null);

        }
    }

    /**
     * True from an ACTION_DOWN that hits the handle until the next ACTION_UP or ACTION_CANCEL.
     * Only during that span do ACTION_MOVE events move the divider.
     */
    private boolean isMoveStage = false;


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // The touch position is divided by the area width and then clamped: x 270 in a 1080 px
        // view gives 0.25, and x -20 gives 0.
        if (isMoveStage && event.getAction() == MotionEvent.ACTION_MOVE) {
            float ratio = isHorizontal ? event.getX() / mSplitAreaWidth : event.getY() / mSplitAreaWidth;
            splitRatio = ratio < 0 ? 0 : ratio > 1f ? 1f : ratio;
            postInvalidate();
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {

            // Both axes must hit: first across the divider, near the middle of the view, and then
            // along it, near the divider.
            if (isClickBtn(event, false)) {
                if (isClickBtn(event, true)) {
                    isMoveStage = true;
                }
            }
        } else if (isMoveStage && (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)) {

            isMoveStage = false;
        }

        // Consuming every event keeps the MOVE and UP events of a gesture that started here coming
        // to this view.
        return true;
    }


    /**
     * Tests one axis per call and accepts a point within a full handle width or height on either
     * side of the centre, so the target is twice the handle's size. Example: a divider at 540 with
     * a 60 px handle accepts x from 480 to 600.
     */
    private boolean isClickBtn(MotionEvent event, boolean isSplitLine) {

        if (isSplitLine) {
            float x = isHorizontal ? event.getX() : event.getY();

            float basPoint = mSplitAreaWidth * splitRatio;


            if (x >= (basPoint - mSplitClickWidth) && x <= (basPoint + mSplitClickWidth)) {
                return true;
            } else {
                return false;
            }
        } else {
            float y = !isHorizontal ? event.getX() : event.getY();

            // The handle is always drawn at the middle of the cross axis, so this check uses a
            // fixed 0.5 instead of splitRatio.
            float basPoint = mSplitAreaHeight * 0.5f;


            if (y >= (basPoint - mSplitClickHeight) && y <= (basPoint + mSplitClickHeight)) {
                return true;
            } else {
                return false;
            }
        }

    }


}
