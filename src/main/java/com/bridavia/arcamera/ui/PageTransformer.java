/*
 * Moves ViewPager2 pages against their scroll position by a fraction of (ScreenWidth - 850),
 * drawing neighbours toward the centre; pages beyond one page away are made invisible.
 */
package com.bridavia.arcamera.ui;

import android.view.View;

import androidx.viewpager2.widget.ViewPager2;

public class PageTransformer implements ViewPager2.PageTransformer {
    private int ScreenWidth;
    private static int offset = 143;

    public static void setOffset(int offset) {
        PageTransformer.offset = offset;
    }
    public PageTransformer(int ScreenWidth) {
        this.ScreenWidth = ScreenWidth;
    }

    // position 屏幕外左侧是 -1， 屏幕左侧是 0，中间是 0，右侧是 0， 屏幕外右侧是1
    @Override
    public void transformPage(View page, float position) {
        page.setAlpha(1);
        if (position < 0 && position > -1) {
            // Shift is -position * (ScreenWidth - 850); with ScreenWidth 1080 and position -0.5,
            // the page moves right by 115. The exact ±1 cases below give the same value as this
            // formula.
            page.setTranslationX(-position * (ScreenWidth - 850));
        } else if (position == -1) {
            page.setTranslationX(ScreenWidth - 850);
        } else if (position == 1) {
            page.setTranslationX(-(ScreenWidth - 850));
        } else if (position < 1 && position > 0) {
            page.setTranslationX(-position * (ScreenWidth - 850));
        } else if (position == 0) {
            page.setTranslationX(0);
        } else {
            page.setAlpha(0);
        }
    }
}
