package com.zalrebex.zangi.screens.sms;

import com.zalrebex.zangi.AbstractZangiActivity;

/**
 * The screen that picks a location to send in a chat.
 */
public class MapLocationPicker extends AbstractZangiActivity {
}
