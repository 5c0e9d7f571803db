package com.zalrebex.zangi.services;

/**
 * The screen navigator: shows screens and remembers the last one shown.
 */
public interface ContactRepository {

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
    void openScreen(Class<?> screenClass, android.content.Intent intent, android.os.Bundle options, boolean clearTop);

    /** Starts the activity screen with the intent's action and extras. */
    void startScreen(Class<?> screenClass, android.content.Intent intent, android.os.Bundle options);

    /** Shows the fragment screen, with these arguments, over the home screen. */
    void showFragment(Class<?> fragmentClass, android.os.Bundle args);
}
