package com.zalrebex.zangi.services;

import android.content.Intent;
import android.os.Bundle;

/**
 * The screen navigator: shows screens and remembers the last one shown.
 */
public interface ScreenNavigator {

    String getLastScreen(int index);

    boolean show(String screenClassName);

    boolean show(Class<?> screenClass);

    void showCallScreen();

    void closeScreen();

    /** Shows a screen: an activity, or a fragment over the home screen. */
    void openScreen(Class<?> screenClass);

    /**
     * Brings the activity screen to the front, or starts it, with the intent's action and extras;
     * clearTop closes the screens above it.
     */
    void openScreen(Class<?> screenClass, Intent intent, Bundle options, boolean clearTop);

    /** Starts the activity screen with the intent's action and extras. */
    void startScreen(Class<?> screenClass, Intent intent, Bundle options);

    /** Shows the fragment screen, with these arguments, over the home screen. */
    void showFragment(Class<?> fragmentClass, Bundle args);
}
