package com.zalrebex.zangi.extended;

import android.content.Context;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.util.AttributeSet;
import android.view.View;

/**
 * Moves the home screen's FAB down by as much as the app bar has scrolled up, so both leave the
 * screen together.
 */
public class ScrollingFABBehavior extends CoordinatorLayout.Behavior<FloatingActionButton> {

    public ScrollingFABBehavior() {
    }

    public ScrollingFABBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * A negative offset puts the FAB back in its place.
     */
    public static void setOffset(FloatingActionButton fab, int offset) {
        fab.setTranslationY(Math.max(offset, 0));
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        return dependency instanceof AppBarLayout;
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, FloatingActionButton child, View dependency) {
        setOffset(child, -(int) dependency.getY());
        return true;
    }
}
