package com.zalrebex.zangi.data;

/**
 * The screen navigator that NotificationEngine hands out.
 */
public interface ScreenNavigator extends com.zalrebex.zangi.services.ScreenNavigator {
}
