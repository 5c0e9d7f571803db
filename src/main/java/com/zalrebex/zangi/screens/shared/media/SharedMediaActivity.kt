/*
 * Lists the names of the files attached to the messages of every chat whose number arrives in the
 * intent, one row per file. The list is built once, in onCreate.
 */
package com.zalrebex.zangi.screens.shared.media

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.ArrayAdapter
import android.widget.ListView
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.helpers.AppConstants
import java.io.File

/**
 * The media shared with the numbers given in AppConstants.userPhoneNumberForMediaKey: the files of
 * their chats' messages, a row each.
 */
class SharedMediaActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing extra gives an empty array and so an empty list. Messages without a file path
        // are dropped, and each path keeps only its last segment.
        val files = (intent.getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey) ?: arrayOf())
            .flatMap { ZangiEngine.getInstance().messagingService.getMessages(it, 0, -1, null) }
            .mapNotNull { it.filePath }
            .map { File(it).name }
        setContentView(ListView(this).apply { adapter = ArrayAdapter(context, android.R.layout.simple_list_item_1, files) })
    }
}
