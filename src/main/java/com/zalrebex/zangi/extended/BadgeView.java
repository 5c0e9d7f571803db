/*
 * Builds a red round counter label and attaches itself to the custom view of one tab when
 * constructed. It stays hidden until show plays an entrance animation chained into a second one.
 * hide stops any animation and removes it from the layout.
 */
package com.zalrebex.zangi.extended;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.design.widget.TabLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.TextView;

/**
 * A count shown over a tab of the home screen's TabLayout, in the top end corner of the tab's
 * custom view.
 */
public class BadgeView extends TextView {

    public BadgeView(Context context, TabLayout tabLayout, int tabIndex) {
        super(context);
        GradientDrawable background = new GradientDrawable();
        background.setShape(GradientDrawable.OVAL);
        background.setColor(Color.RED);
        setBackground(background);
        setTextColor(Color.WHITE);
        setTextSize(11);
        setGravity(Gravity.CENTER);
        // 18 dp in pixels; at density 2 the badge is at least 36 px wide and high.
        int size = (int) (18 * getResources().getDisplayMetrics().density);
        setMinWidth(size);
        setMinHeight(size);
        // GONE, so it takes no space in the tab until show is called.
        setVisibility(View.GONE);

        // The tab at tabIndex must exist and have a custom view that is a ViewGroup. The gravity
        // only places the badge in the top end corner when that view is a FrameLayout.
        ViewGroup tabView = (ViewGroup) tabLayout.getTabAt(tabIndex).getCustomView();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END);
        tabView.addView(this, params);
    }

    /**
     * Shows the badge with the first animation, then plays the second one when the first ends.
     */
    public void show(Animation in, final Animation out) {
        setVisibility(View.VISIBLE);
        in.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The second animation starts where the first ends. Setting this listener replaces
                // any listener the caller had put on in.
                startAnimation(out);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(in);
    }

    public void hide() {
        // Clearing first stops a running animation, so it does not keep drawing the badge once
        // hidden.
        clearAnimation();
        setVisibility(View.GONE);
    }
}
