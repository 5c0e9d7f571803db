package com.zalrebex.zangi.mediabrowser;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

/**
 * The pager of the image viewer: one MediaBrowserFragment page per image.
 */
public class ViewPagerWithTouchListener extends ViewPager {

    public ViewPagerWithTouchListener(Context context) {
        super(context);
    }

    public ViewPagerWithTouchListener(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
