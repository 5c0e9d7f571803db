package com.zalrebex.zangi.screens;

import android.content.Intent;
import android.os.Bundle;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.navigation.ChatNavigator;

/**
 * Places the call that a notification's Call action asks for: the number comes under
 * AppConstants.callingAction, and the flags say which notification to take away first.
 */
public class CallActivity extends AbstractZangiActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        NotificationEngine engine = (NotificationEngine) getEngine();
        if (intent.getBooleanExtra(AppConstants.hideMsgNotificationAction, false)) {
            engine.cancelMessageNotification();
        }
        if (intent.getBooleanExtra(AppConstants.hideMissedNotificationAction, false)) {
            engine.cancelMissedCallNotification();
        }
        ChatNavigator.startCall(this, intent.getStringExtra(AppConstants.callingAction));
        finish();
    }
}
