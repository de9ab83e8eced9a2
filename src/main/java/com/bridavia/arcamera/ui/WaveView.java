/*
 * Draws an animated circular badge into an offscreen bitmap and copies that bitmap to the view on
 * each frame. A status value drives both drawing and animation. startAnim moves it from 0 to 1 and
 * runs a two-second rising wave with an orbiting dot, then steps to 2 and repeats. Status 3 fades
 * the waves into a green tick circle, status 4 crossfades to a red circle with text, and the chain
 * stops at 5. Every status change goes to the listener. onMeasure must run before onDraw because
 * it creates the bitmap and sizes the waves.
 */
package com.bridavia.arcamera.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import com.bridavia.arcamera.R;

public class WaveView extends View {

    /**
     * Called from setViewStatus on every status change, including each step of the animation
     * chain.
     */
    private OnChangeStatusListener onChangeStatusListener;

    public void setOnChangeStatusListener(OnChangeStatusListener onChangeStatusListener) {
        this.onChangeStatusListener = onChangeStatusListener;
    }

    public interface OnChangeStatusListener{
        void onChangeStatus(int status);
    }

    private int mWidth;
    private int mHeight;

    /**
     * Both sizes are static, so all instances share them; onMeasure overwrites them with the width
     * and a fifth of the height.
     */
    private static int WAVE_LENGTH = 1500;
    private static int WAVE_HEIGHT = 300;

    /**
     * 0 and 1–2 draw waves, 3 fades waves into the green tick, and 4 and anything higher draw the
     * green-to-red crossfade.
     */
    private int viewStatus = 0;

    private Paint mBgCircleP;
    private Paint mBeforeWaveP;
    private Paint mBehindWaveP;

    private Paint mGlobuleP;
    private Paint mGreenCircleP;
    private Paint mRedCircleP;
    private Paint mTextP;

    private Path mBehindWavePath;
    private Path mBeforeWavePath;

    /**
     * All drawing goes to this canvas first, so the SRC_IN wave paints composite only against the
     * circle drawn here and not against the window.
     */
    private Canvas mCanvas;
    private Bitmap mBitmap;

    private int mRadius;

    /**
     * dx is the 0..1 wave progress, dx2 is the 0..1 fade progress for statuses 3 and 4, and
     * currentAngle is the dot's angle in degrees.
     */
    private float dx;
    private float dx2;
    private double currentAngle = 0;

    private Bitmap mTickBitmap;

    public WaveView(Context context) {
        super(context);
        init(context);
    }

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public WaveView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * The listener is notified synchronously, even when the status is unchanged.
     */
    public void setViewStatus(int status){
        viewStatus = status;
        if(onChangeStatusListener!=null){
            onChangeStatusListener.onChangeStatus(status);
        }
    }

    public int getViewStatus() {
        return viewStatus;
    }

    private void init(Context context) {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        // Decoded once and drawn centred in statuses 3 and above.
        mTickBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.white_tick);

        mBgCircleP = new Paint();
        mBgCircleP.setColor(Color.WHITE);
        mBgCircleP.setStyle(Paint.Style.FILL);

        mGlobuleP = new Paint();
        mGlobuleP.setColor(Color.parseColor("#FF417C"));
        mGlobuleP.setStyle(Paint.Style.FILL);

        mBeforeWaveP = new Paint();
        mBeforeWaveP.setColor(Color.parseColor("#7FFFE800"));
        mBeforeWaveP.setStyle(Paint.Style.FILL);
        mBeforeWavePath = new Path();

        mBehindWaveP = new Paint();
        mBehindWaveP.setColor(Color.parseColor("#FFAF00"));
        mBehindWaveP.setStyle(Paint.Style.FILL);
        mBehindWavePath = new Path();

        mGreenCircleP = new Paint();
        mGreenCircleP.setColor(Color.GREEN);
        mGreenCircleP.setStyle(Paint.Style.FILL);

        mRedCircleP = new Paint();
        mRedCircleP.setColor(Color.parseColor("#FF4E7C"));
        mRedCircleP.setStyle(Paint.Style.FILL);

        mTextP = new Paint();
        mTextP.setColor(Color.WHITE);

        mTextP.setTextAlign(Paint.Align.CENTER);
        mTextP.setTextSize(40);

        mTextP.setStyle(Paint.Style.FILL_AND_STROKE);
        mTextP.setStrokeWidth(2);

        // Waves are only painted where the background circle already is
        PorterDuffXfermode porterDuffXfermode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);
        mBeforeWaveP.setXfermode(porterDuffXfermode);
        mBehindWaveP.setXfermode(porterDuffXfermode);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        mWidth = getMeasuredWidth();
        mHeight = getMeasuredHeight();
        int min = Math.min(mWidth, mHeight);
        // For a 500×500 view this gives a wavelength of 500, a WAVE_HEIGHT of 100 and a radius of
        // 240.
        WAVE_LENGTH = mWidth;
        WAVE_HEIGHT = mHeight/5;
        mRadius = min/2 - 10;
        setMeasuredDimension(mWidth, mHeight);
        // A new bitmap and canvas are made on every measure pass, so onDraw always has a surface
        // matching the current size; a zero side gets one pixel, since a bitmap needs at least that.
        mBitmap = Bitmap.createBitmap(Math.max(mWidth, 1), Math.max(mHeight, 1), Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);

        // Adds antialiasing and bitmap filtering to every paint used on the offscreen canvas.
        mCanvas.setDrawFilter(new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (viewStatus){
            case 0:
            case 1:
            case 2:{
                // The paths and bitmap are reset each frame so earlier frames do not pile up, and
                // the white circle is drawn first as the SRC_IN destination.
                mBeforeWavePath.rewind();
                mBehindWavePath.rewind();
                mBitmap.eraseColor(0);
                mCanvas.drawCircle(mWidth/2, mHeight/2, mRadius, mBgCircleP);

                // Shift the wave start left until it is off the left edge
                int beforeOffset = (int)(WAVE_LENGTH * dx * (dx + 1) * 3);
                while (beforeOffset > 0) {
                    beforeOffset -= WAVE_LENGTH;
                }

                // The front wave's baseline starts at half height and rises by 1.125 heights over
                // the whole animation, so at dx 1 it sits above the top and the circle is covered.
                mBeforeWavePath.moveTo(beforeOffset, mHeight*5/10 - (dx*3/2) * mHeight * 3/4);

                // Each pass appends one full wavelength, a crest then a trough. Starting one
                // wavelength to the left and ending one past the right keeps the shifted start
                // spanning the width. The quadratic's real peak is half its control offset, about
                // two thirds of WAVE_HEIGHT.
                for(int i = -WAVE_LENGTH; i < getWidth() + WAVE_LENGTH; i+=WAVE_LENGTH){
                    mBeforeWavePath.rQuadTo(WAVE_LENGTH/4, -WAVE_HEIGHT*4/3, WAVE_LENGTH/2, 0);
                    mBeforeWavePath.rQuadTo(WAVE_LENGTH/4, WAVE_HEIGHT*4/3, WAVE_LENGTH/2, 0);
                }
                // Closing the path through the bottom corners fills the whole region under the
                // wave.
                mBeforeWavePath.lineTo(getWidth(), getHeight());
                mBeforeWavePath.lineTo(0, getHeight());
                mBeforeWavePath.close();
                mCanvas.drawPath(mBeforeWavePath, mBeforeWaveP);

                // The back wave moves linearly and lags by a quarter wavelength; its baseline
                // rises from 0.7 of the height to 0.3 of a height above the top.
                int behindOffset = (int)(WAVE_LENGTH * dx * 3/2 - WAVE_LENGTH/4);
                while (behindOffset > 0) {
                    behindOffset -= WAVE_LENGTH;
                }

                mBehindWavePath.moveTo(behindOffset, (mHeight*7/10 - dx * mHeight));

                for(int i = -WAVE_LENGTH-30; i < getWidth() + WAVE_LENGTH-30; i+=WAVE_LENGTH){
                    mBehindWavePath.rQuadTo(WAVE_LENGTH/4, -WAVE_HEIGHT, WAVE_LENGTH/2, 0);
                    mBehindWavePath.rQuadTo(WAVE_LENGTH/4, WAVE_HEIGHT, WAVE_LENGTH/2, 0);
                }
                mBehindWavePath.lineTo(getWidth(), getHeight());
                mBehindWavePath.lineTo(0, getHeight());
                mBehindWavePath.close();
                mCanvas.drawPath(mBehindWavePath, mBehindWaveP);

                // The dot is drawn last with a plain paint, so it sits over both waves.
                drawGlobule(mCanvas);
                canvas.drawBitmap(mBitmap, 0, 0, null);
                break;
            }

            // Status 3 does not erase the bitmap or rebuild the paths, so it redraws the paths
            // from the last wave frame with alphas that fall to 0 as dx2 reaches 1.
            case 3:{
                mCanvas.drawCircle(mWidth/2, mHeight/2, mRadius, mBgCircleP);
                mBeforeWaveP.setAlpha((int)(127*(1-dx2)));
                mBehindWaveP.setAlpha((int)(255*(1-dx2)));
                mGlobuleP.setAlpha((int)(255*(1-dx2)));
                mCanvas.drawPath(mBeforeWavePath, mBeforeWaveP);
                mCanvas.drawPath(mBehindWavePath, mBehindWaveP);
                // At angle 360 the orbiting dot is at (mRadius+10, 30), so the dot is held where
                // the orbit ended.
                mCanvas.drawCircle(mRadius+10, 30, 20, mGlobuleP);

                // The green circle and the tick share one alpha, so both fade in together as the
                // waves fade out.
                mGreenCircleP.setAlpha((int)(255 * dx2));
                mCanvas.drawCircle(mWidth/2, mHeight/2, mRadius, mGreenCircleP);
                mCanvas.drawBitmap(mTickBitmap, (mWidth - mTickBitmap.getWidth())/2, (mHeight - mTickBitmap.getHeight())/2, mGreenCircleP);
                canvas.drawBitmap(mBitmap, 0, 0, null);
                break;
            }

            default:{
                // The green layer fades out while the red circle and text fade in; at status 5 dx2
                // stays at 1, so only red and text remain. The bitmap is cleared first, so each
                // frame shows only this frame's alphas.
                mBitmap.eraseColor(0);
                mGreenCircleP.setAlpha((int)(255 * (1-dx2)));
                mCanvas.drawCircle(mWidth/2, mHeight/2, mRadius, mGreenCircleP);
                mCanvas.drawBitmap(mTickBitmap, (mWidth - mTickBitmap.getWidth())/2, (mHeight - mTickBitmap.getHeight())/2, mGreenCircleP);

                mRedCircleP.setAlpha((int)(255 * dx2));
                mTextP.setAlpha((int)(255 * dx2));
                mCanvas.drawCircle(mWidth/2, mHeight/2, mRadius, mRedCircleP);

                // Baseline that centres the text vertically
                Paint.FontMetrics fontMetrics = mTextP.getFontMetrics();
                float top = fontMetrics.top;
                float bottom = fontMetrics.bottom;
                // top is negative and bottom positive; with top −42 and bottom 11 the baseline is
                // the centre plus 15.5, which centres the glyph box.
                int baseLineY = (int) (mHeight/2 - top/2 - bottom/2);
                CharSequence text = getResources().getText(R.string.now_view);
                mCanvas.drawText((String) text, mWidth/2, baseLineY, mTextP);
                canvas.drawBitmap(mBitmap, 0, 0, null);
                break;
            }
        }

    }

    /**
     * Angle 0 is the top, and angles increase clockwise on an orbit of radius mRadius−20 around
     * (mRadius+10, mRadius+10); at 90° x is the centre plus mRadius−20.
     */
    private void drawGlobule(Canvas canvas){
        float radian = (float) (currentAngle * (Math.PI / 180));
        double x = (mRadius + 10) + (mRadius-20) * Math.sin(radian);
        double y = (mRadius + 10) - (mRadius-20) * Math.cos(radian);
        canvas.drawCircle((float)x,(float)y, 20, mGlobuleP);
    }

    /**
     * Each stage starts the next one from its final animation frame by bumping the status and
     * calling startAnim again.
     */
    public void startAnim(){
        if(viewStatus == 0){
            setViewStatus(viewStatus+1);
        }
        if(viewStatus == 1 || viewStatus == 2){
            // The wave and angle animators run in parallel for 2 s, and only the angle animator
            // moves the status on.
            final ValueAnimator valueAnimator = ValueAnimator.ofFloat(0,1);
            valueAnimator.setDuration(2000).setRepeatCount(0);
            valueAnimator.setInterpolator(new LinearInterpolator());
            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    dx = (float) valueAnimator.getAnimatedValue();
                    WaveView.this.postInvalidate();
                }
            });
            valueAnimator.start();

            final ValueAnimator valueAnimator2 = ValueAnimator.ofFloat(0,1);
            valueAnimator2.setDuration(2000).setRepeatCount(0);
            valueAnimator2.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    currentAngle = (float) animation.getAnimatedValue() * 360;
                    WaveView.this.postInvalidate();
                    // The last frame yields exactly 1f, so 1·360 compares equal to 360 and the
                    // step fires once per run.
                    if(currentAngle == 360){
                        setViewStatus(viewStatus+1);
                        startAnim();
                    }
                }
            });
            valueAnimator2.start();
        } else if(viewStatus == 3){
            // A 600 ms linear fade that moves to status 4 and starts its crossfade at the end.
            final ValueAnimator valueAnimator3 = ValueAnimator.ofFloat(0,1);
            valueAnimator3.setDuration(600).setRepeatCount(0);
            valueAnimator3.setInterpolator(new LinearInterpolator());
            valueAnimator3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    dx2 = (float) valueAnimator3.getAnimatedValue();
                    WaveView.this.postInvalidate();
                    if(dx2==1){
                        setViewStatus(viewStatus+1);
                        startAnim();
                    }
                }
            });
            valueAnimator3.start();
        } else if(viewStatus == 4){
            // The green tick stays for a second before the red crossfade starts; the animator
            // waits out that second, so the thread that called goes on.
            dx2 = 0;
            final ValueAnimator valueAnimator4 = ValueAnimator.ofFloat(0,1);
            valueAnimator4.setDuration(600).setRepeatCount(0);
            valueAnimator4.setStartDelay(1000);
            valueAnimator4.setInterpolator(new LinearInterpolator());
            valueAnimator4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    dx2 = (float) valueAnimator4.getAnimatedValue();
                    WaveView.this.postInvalidate();
                    // This is the end of the chain; no further startAnim call follows status 5.
                    if(dx2==1){
                        setViewStatus(viewStatus+1);
                    }
                }
            });
            valueAnimator4.start();
        }

    }

}
