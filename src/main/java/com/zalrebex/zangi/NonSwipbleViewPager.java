/*
 * A ViewPager whose touch handling can be turned off as a whole. When scrollEnabled is false, both
 * the intercept and touch handlers report the event as not handled.
 */
package com.zalrebex.zangi;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The home screen's pager. Swiping between pages can be switched off; pages still change through
 * setCurrentItem.
 */
public class NonSwipbleViewPager extends ViewPager {

    private boolean scrollEnabled = true;

    public NonSwipbleViewPager(Context context) {
        super(context);
    }

    public NonSwipbleViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void enableScrollLeftRight(Boolean enabled) {
        scrollEnabled = enabled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // The && short-circuits, so the pager never sees the gesture while scrolling is off.
        return scrollEnabled && super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return scrollEnabled && super.onTouchEvent(event);
    }
}
