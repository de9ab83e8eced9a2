/*
 * Scales and shifts ViewPager2 pages by their offset from the centred page. Neighbours appear
 * shrunk to 80% and pulled toward the middle, while the current page sits on top at full size. The
 * width used in the offsets is a static field, so the constructor or setter of any instance
 * changes it for all instances.
 */
package com.bridavia.arcamera.ui;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

/**
 * @Description: 左右滑动缩放
 */
public class ScalePageTransformer implements ViewPager2.PageTransformer {

    private static final float MIN_SCALE = 0.8f;
    private static int MaxViewWidth = 530 - 55;

    public void setMaxViewWidth(int maxViewWidth) {
        MaxViewWidth = maxViewWidth;
    }

    public ScalePageTransformer(int width) {
        MaxViewWidth = width;
    }

    @Override
    public void transformPage(View page, float position) {
        // Linear from 1 at position 0 down to 0.8 at distance 1; e.g. position 0.5 gives 0.5 * 0.2
        // + 0.8 = 0.9.
        float scale = Math.max(MIN_SCALE, (1 - Math.abs(position)) * (1 - MIN_SCALE) + MIN_SCALE);
        page.setAlpha(1f);
        if (position < -1 && position > -2) {
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);
            page.setTranslationX(MaxViewWidth + (MaxViewWidth * 2 - 500) * -(position + 1) - 300);
        } else if (position < 0 && position > -1) {
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setTranslationX(-position * (MaxViewWidth - 300));
            page.setTranslationZ(10 * (position + 1));
        } else if (position == -1) {
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);
            page.setTranslationX(MaxViewWidth - 300);
            page.setTranslationZ(0);
        } else if (position == 1) {
            page.setScaleX(MIN_SCALE);
            page.setScaleY(MIN_SCALE);
            page.setTranslationX(-(MaxViewWidth - 300));
            page.setTranslationZ(0);
        } else if (position < 1 && position > 0) {
            page.setScaleX(scale);
            page.setScaleY(scale);
            // With the default width of 475, position 0.5 shifts the page by -0.5 * 175 = -87.5
            // pixels, pulling the right neighbour inward.
            page.setTranslationX(-position * (MaxViewWidth - 300));
            page.setTranslationZ(10 * (1 - position));
        } else if (position == 0) {
            page.setScaleX(1f);
            page.setScaleY(1f);
            page.setTranslationX(0);
            page.setTranslationZ(10);
        }else if (position > 1) {
            page.setAlpha(0f);
        }else if (position == -2){
            page.setAlpha(0f);
        }
    }
}
