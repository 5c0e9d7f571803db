package com.zalrebex.zangi.screens.phone;

import com.zalrebex.zangi.AbstractZangiActivity;

/**
 * The dialer, opened from the home screen's Recent tab.
 */
public class ScreenDialerActivity extends AbstractZangiActivity {
    // TODO(calls)
}
