package com.zalrebex.zangi.screens.sms

import android.support.v7.app.AppCompatActivity

/**
 * Picks the chat background, for the number in AppConstants.userIndividualBackgroundKey when given.
 */
class ScreenChooseBackground : AppCompatActivity() {
    // TODO(contact-info)
}
