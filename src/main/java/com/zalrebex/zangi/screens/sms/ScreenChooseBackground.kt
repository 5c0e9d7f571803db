package com.zalrebex.zangi.screens.sms

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.TextView
import com.bibimessenger.bibi.R
import com.zalrebex.zangi.core.helpers.AppConstants

/**
 * Picks the chat background, for the number in AppConstants.userIndividualBackgroundKey when given.
 * The tree holds no background pictures and nothing that draws one in a chat, so the screen shows
 * its title and whose chat it is for.
 */
class ScreenChooseBackground : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        title = getString(R.string.chat_bg)
        setContentView(TextView(this).apply { text = intent.getStringExtra(AppConstants.userIndividualBackgroundKey) ?: "" })
    }
}
