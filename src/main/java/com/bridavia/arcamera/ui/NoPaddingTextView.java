/*
 * A TextView that sizes and draws its text by the glyphs' own bounds, without the font's extra
 * space above and below, so a large number sits tight in its box. The text is one line, centred.
 */
package com.bridavia.arcamera.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

public class NoPaddingTextView extends AppCompatTextView {
    private final Rect mBounds = new Rect();

    public NoPaddingTextView(Context context) {
        this(context, null);
    }

    public NoPaddingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setIncludeFontPadding(false);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        String text = getText().toString();
        getPaint().getTextBounds(text, 0, text.length(), mBounds);
        int width = mBounds.width() + getPaddingLeft() + getPaddingRight();
        int height = mBounds.height() + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        String text = getText().toString();
        Paint paint = getPaint();
        paint.setColor(getCurrentTextColor());
        paint.getTextBounds(text, 0, text.length(), mBounds);
        int contentWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int contentHeight = getHeight() - getPaddingTop() - getPaddingBottom();
        // Place the glyph box (not the baseline) in the middle of the content area.
        float x = getPaddingLeft() + (contentWidth - mBounds.width()) / 2f - mBounds.left;
        float y = getPaddingTop() + (contentHeight - mBounds.height()) / 2f - mBounds.top;
        canvas.drawText(text, x, y, paint);
    }
}
