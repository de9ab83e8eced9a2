/*
 * Shows an image that the user can drag with one finger and pinch-scale and rotate with two, but
 * only while frame mode is on. The gestures are applied as the view's own translation, scale and
 * rotation properties. Running totals live in fields, so each move event adds only the change
 * since the last one. Frame mode also draws a white rectangular outline. Touch events always go on
 * to the superclass.
 */
package com.bridavia.arcamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

import com.bridavia.arcamera.utils.DisplayUtil;


public class ZImageView extends AppCompatImageView {

    private int moveType ;
    /**
     * Totals passed to setTranslationX/Y, measured from the view's laid-out position.
     */
    private float translationX,translationY;
    /**
     * Last raw screen position of the finger. Raw coordinates are used because the view's local
     * coordinates shift as the view itself moves.
     */
    private float actionX,actionY;
    private float scale=1;
    private float rotation;
    /**
     * Finger distance and line angle recorded when the second finger goes down, and again after
     * each move event.
     */
    private float spacing;
    private float degree;
    private boolean isShowFrame=false;
    private Path framePath;
    private Paint framePaint;

    public ZImageView(Context context) {
        this(context,null);
    }

    public ZImageView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public ZImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs,defStyleAttr);
        // Being clickable makes the superclass accept ACTION_DOWN, so the rest of the gesture is
        // delivered here.
        setClickable(true);
        initView(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if(isShowFrame){
            // moveType: 1 = drag with one finger, 2 = pinch/rotate with two
            switch (event.getAction()&MotionEvent.ACTION_MASK){
                case MotionEvent.ACTION_DOWN:
                    moveType=1;
                    actionX = event.getRawX();
                    actionY = event.getRawY();
                    break;
                case MotionEvent.ACTION_POINTER_DOWN:
                    moveType=2;
                    spacing = getSpacing(event);
                    degree = getDegree(event);
                    break;
                case MotionEvent.ACTION_MOVE:
                    if(moveType==1){
                        // If the finger moves from raw x 100 to 130, translationX grows by 30 and
                        // actionX becomes 130 for the next event.
                        translationX = translationX + event.getRawX() - actionX;
                        translationY = translationY + event.getRawY() - actionY;
                        setTranslationX(translationX);
                        setTranslationY(translationY);
                        actionX = event.getRawX();
                        actionY = event.getRawY();
                    }else if(moveType==2){
                        // The ratio of the current finger distance to the recorded one multiplies
                        // the scale; a distance of 200 against 100 doubles it.
                        scale= scale *getSpacing(event) /spacing;
                        spacing = getSpacing(event);
                        if (scale > 5.0f) {
                            scale = 5.0f;
                        }
                        if (scale < 0.5) {
                            scale = 0.5f;
                        }
                        setScaleX(scale);
                        setScaleY(scale);
                        // Each step of wrapping removes or adds one full turn once the total
                        // passes ±360.
                        rotation = rotation + getDegree(event) - degree;
                        degree = getDegree(event);
                        if (rotation > 360f) {
                            rotation = rotation - 360f;
                        }
                        if (rotation < -360f) {
                            rotation = rotation + 360f;
                        }
                        setRotation(rotation);
                    }
                    break;
                case MotionEvent.ACTION_UP:
                    moveType=0;
                    break;
                case MotionEvent.ACTION_POINTER_UP:
                    moveType=0;
                    break;
            }
        }
        return super.onTouchEvent(event);
    }

    private void initView(Context context){
        framePath=new Path();
        framePaint=new Paint();
        framePaint.setColor(Color.WHITE);
        framePaint.setStyle(Paint.Style.STROKE);
        // The stroke width is 6 dp converted to pixels for this device.
        framePaint.setStrokeWidth(DisplayUtil.dip2px(context,6.0f));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Set on each draw so the image and the frame are filtered and antialiased.
        canvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
        super.onDraw(canvas);
        if(isShowFrame){
            // The outline is rebuilt on each frame from the view's own bounds, in its own
            // coordinates.
            int l=0;
            int t=0;
            int r=getWidth();
            int b=getHeight();
            framePath.rewind();
            framePath.moveTo(l,t);
            framePath.lineTo(r,t);
            framePath.lineTo(r,b);
            framePath.lineTo(l,b);
            framePath.close();
            canvas.drawPath(framePath,framePaint);
        }
    }

    /**
     * postInvalidate makes the outline appear or vanish on the next frame, and it can be called
     * off the UI thread.
     */
    public void setShowFrame(boolean showFrame){
        isShowFrame=showFrame;
        postInvalidate();
    }

    public void switchShowFrame(){
        isShowFrame=!isShowFrame;
        postInvalidate();
    }

    public void hideFrame(){
        isShowFrame=false;
        postInvalidate();
    }

    /**
     * Needs at least two pointers, so it is only called after ACTION_POINTER_DOWN.
     */
    private float getSpacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * atan2 gives the angle from pointer 1 to pointer 0 in the range −180..180; a delta of (0, 10)
     * gives 90.
     */
    private float getDegree(MotionEvent event) {
        double delta_x = event.getX(0) - event.getX(1);
        double delta_y = event.getY(0) - event.getY(1);
        double radians = Math.atan2(delta_y, delta_x);
        return (float) Math.toDegrees(radians);
    }

}
