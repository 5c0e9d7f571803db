package com.zalrebex.zangi.utils.screen;

import android.app.Activity;
import android.util.DisplayMetrics;

/**
 * The size and density of the screen that the current activity is shown on.
 */
public class ScreenHelper {

    private static final ScreenHelper instance = new ScreenHelper();

    private int width;
    private int height;
    private float density;

    public static ScreenHelper getInstance() {
        return instance;
    }

    /** Reads the metrics of activity's screen; a null activity changes nothing. */
    public void update(Activity activity) {
        if (activity == null) {
            return;
        }
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        width = metrics.widthPixels;
        height = metrics.heightPixels;
        density = metrics.density;
    }
}
