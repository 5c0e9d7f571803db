/*
 * Opens app screens from outside any activity. Activities are started through the application
 * context, and fragments are added to the activity the ActivityTracker reports as current. Each
 * screen class opened is recorded by canonical name, newest last, and getLastScreen reads that
 * record back from its end. closeScreen finishes the current activity and does not change that
 * record.
 */
package com.zalrebex.zangi.data.impl;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.data.ScreenNavigator;
import com.zalrebex.zangi.utils.ActivityTracker;
import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.screens.CallingFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class ScreenNavigatorImpl implements ScreenNavigator {

    private static final String TAG = "ScreenNavigatorImpl";

    private final List<String> shownScreens = new ArrayList<>();

    @Override
    public String getLastScreen(int index) {
        // Counts back from the newest entry: with three recorded screens, index 0 gives position 2
        // and index 3 gives -1, so null. The index must not be negative, or the position passes
        // the end of the list.
        int position = shownScreens.size() - 1 - index;
        return position >= 0 ? shownScreens.get(position) : null;
    }

    @Override
    public boolean show(String screenClassName) {
        if (screenClassName == null) {
            return false;
        }
        try {
            // The name is resolved by reflection. An unknown name is logged and returns false, and
            // nothing is recorded.
            return show(Class.forName(screenClassName));
        } catch (ClassNotFoundException e) {
            Logger.e(TAG, "no screen " + screenClassName);
            return false;
        }
    }

    @Override
    public boolean show(Class<?> screenClass) {
        Intent intent = new Intent(ZangiApplication.getContext(), screenClass);
        // NEW_TASK is needed because the application context is not an activity. SINGLE_TOP reuses
        // the screen if it is already on top.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        ZangiApplication.getContext().startActivity(intent);
        // Recorded once startActivity has returned, so this overload always answers true.
        shownScreens.add(screenClass.getCanonicalName());
        return true;
    }

    @Override
    public void showCallScreen() {
        show(CallingFragmentActivity.class);
    }

    /**
     * Closes the screen shown now, which uncovers the one below it (the call screen during a
     * call).
     */
    @Override
    public void closeScreen() {
        Activity current = ActivityTracker.instance.getState().getCurrent();
        if (current != null) {
            current.finish();
        }
    }

    @Override
    public void openScreen(Class<?> screenClass, Intent intent, Bundle options, boolean clearTop) {
        // Copies the caller's intent, which keeps its extras and action and leaves the caller's
        // object unchanged.
        Intent launch = new Intent(intent);
        launch.setClass(ZangiApplication.getContext(), screenClass);
        // REORDER_TO_FRONT brings an existing instance forward instead of creating a new one.
        // Android ignores that flag when CLEAR_TOP is also set, which finishes the activities
        // above the screen instead.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        if (clearTop) {
            launch.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        ZangiApplication.getContext().startActivity(launch, options);
        shownScreens.add(screenClass.getCanonicalName());
    }

    @Override
    public void startScreen(Class<?> screenClass, Intent intent, Bundle options) {
        Intent launch = new Intent(intent);
        launch.setClass(ZangiApplication.getContext(), screenClass);
        // With NEW_TASK alone, each call starts a new instance.
        launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        ZangiApplication.getContext().startActivity(launch, options);
        shownScreens.add(screenClass.getCanonicalName());
    }

    @Override
    public void showFragment(Class<?> fragmentClass, Bundle args) {
        // The current activity must be a FragmentActivity. When none is tracked, nothing is shown
        // or recorded.
        FragmentActivity host = (FragmentActivity) ActivityTracker.instance.getState().getCurrent();
        if (host == null) {
            return;
        }
        try {
            // newInstance needs a public no-argument constructor. A failure here is logged, and
            // the screen is not recorded.
            Fragment fragment = (Fragment) fragmentClass.newInstance();
            fragment.setArguments(args);
            // The fragment is laid over the contents of drawer_layout and tagged with its class
            // name. The back-stack entry lets Back remove it again.
            host.getSupportFragmentManager().beginTransaction()
                    .add(R.id.drawer_layout, fragment, fragmentClass.getCanonicalName())
                    .addToBackStack(null)
                    .commit();
            shownScreens.add(fragmentClass.getCanonicalName());
        } catch (Exception e) {
            Logger.e(TAG, "no screen " + fragmentClass);
        }
    }

    @Override
    public void openScreen(Class<?> screenClass) {
        // A class that is not a Fragment is opened as an activity through show. A fragment is
        // handled like showFragment without arguments.
        if (!Fragment.class.isAssignableFrom(screenClass)) {
            show(screenClass);
            return;
        }
        FragmentActivity host = (FragmentActivity) ActivityTracker.instance.getState().getCurrent();
        if (host == null) {
            return;
        }
        try {
            Fragment fragment = (Fragment) screenClass.newInstance();
            host.getSupportFragmentManager().beginTransaction()
                    .add(R.id.drawer_layout, fragment, screenClass.getCanonicalName())
                    .addToBackStack(null)
                    .commit();
            shownScreens.add(screenClass.getCanonicalName());
        } catch (Exception e) {
            Logger.e(TAG, "no screen " + screenClass);
        }
    }
}
