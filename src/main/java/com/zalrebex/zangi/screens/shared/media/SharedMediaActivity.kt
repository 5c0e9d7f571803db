package com.zalrebex.zangi.screens.shared.media

import android.support.v7.app.AppCompatActivity

/**
 * The media shared with the numbers given in AppConstants.userPhoneNumberForMediaKey.
 */
class SharedMediaActivity : AppCompatActivity() {
    // TODO(chat-media)
}
