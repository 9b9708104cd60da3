package com.selletor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * ViewPager for zoomable pages: a zoom view's multi-touch handling can make the pager's own touch
 * interception throw IllegalArgumentException, which is ignored here.
 */
public class HackyViewPager extends ViewPager {

    public HackyViewPager(Context context) {
        super(context);
    }

    public HackyViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            // The exception is only printed; the gesture is not retried.
            e.printStackTrace();
            // False means the pager does not take this gesture, so it reaches the page's zoom
            // view.
            return false;
        }
    }
}
