package com.zalrebex.zangi.mediabrowser;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * The full-screen image viewer. From bottom to top: a black background, the pager of images and
 * the single full image that ImagePreviewAnimation moves between the thumbnail and the centre.
 * All of it stays hidden until an animation opens it.
 */
public class ImageSlideView extends FrameLayout {

    private View fullImagePreviewBackground;
    private ViewPagerWithTouchListener viewPager;
    private ImageView fullImagePreview;

    public ImageSlideView(Context context) {
        super(context);
        init(context);
    }

    public ImageSlideView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    private void init(Context context) {
        fullImagePreviewBackground = new View(context);
        fullImagePreviewBackground.setBackgroundColor(Color.BLACK);
        fullImagePreviewBackground.setVisibility(View.GONE);
        addView(fullImagePreviewBackground, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        viewPager = new ViewPagerWithTouchListener(context);
        viewPager.setId(View.generateViewId());
        viewPager.setVisibility(View.GONE);
        addView(viewPager, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The animation scales the image through its matrix, which takes effect only in MATRIX.
        fullImagePreview = new ImageView(context);
        fullImagePreview.setScaleType(ImageView.ScaleType.MATRIX);
        fullImagePreview.setVisibility(View.GONE);
        addView(fullImagePreview, new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        setVisibility(View.GONE);
    }

    public ImageView getFullImagePreview() {
        return fullImagePreview;
    }

    public View getFullImagePreviewBackground() {
        return fullImagePreviewBackground;
    }

    public ViewPagerWithTouchListener getViewPager() {
        return viewPager;
    }
}
