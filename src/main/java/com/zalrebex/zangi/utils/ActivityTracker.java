package com.zalrebex.zangi.utils;

import android.app.Activity;

import java.lang.ref.WeakReference;

/**
 * Knows the activity that hosts the app's screens now.
 */
public class ActivityTracker {

    public static final ActivityTracker instance = new ActivityTracker();

    private final State state = new State();

    public State getState() {
        return state;
    }

    public static class State {

        private WeakReference<Activity> current = new WeakReference<>(null);

        /** Makes activity the current one; it is not kept alive by this. */
        public void register(Activity activity) {
            current = new WeakReference<>(activity);
        }

        /** The current activity, or null once it is gone. */
        public Activity getCurrent() {
            return current.get();
        }
    }
}
