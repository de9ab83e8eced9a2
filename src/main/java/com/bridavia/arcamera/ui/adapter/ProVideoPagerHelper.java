/*
 * Turns a ViewPager2 to another page over a chosen time: a ValueAnimator drives a fake drag
 * across the distance between the current and the wanted page, then ends it so the pager settles
 * on that page. Works while user input is disabled. A call while a turn is under way is dropped.
 */
package com.bridavia.arcamera.ui.adapter;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.viewpager2.widget.ViewPager2;

public class ProVideoPagerHelper {

    public static void setCurrentItem(ViewPager2 pager, int item, long duration) {
        // A turn is under way: let it end where it goes. RadioGroup.check reports one change to
        // its listener twice, and the second call would turn one page further.
        if (pager.isFakeDragging()) {
            return;
        }
        int pageSize = pager.getOrientation() == ViewPager2.ORIENTATION_HORIZONTAL ? pager.getWidth() : pager.getHeight();
        int distance = pageSize * (item - pager.getCurrentItem());
        ValueAnimator animator = ValueAnimator.ofInt(0, distance);
        int[] dragged = {0};
        animator.addUpdateListener(animation -> {
            int value = (int) animation.getAnimatedValue();
            // Dragging towards negative offsets moves to later pages.
            pager.fakeDragBy(-(value - dragged[0]));
            dragged[0] = value;
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                pager.beginFakeDrag();
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                pager.endFakeDrag();
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }
}
