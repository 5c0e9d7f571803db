package com.zalrebex.zangi.screens.sms.groupchat

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.services.impl.ConversationService
import com.zalrebex.zangi.screens.BaseScreenFragment

/**
 * The info screen of a group chat.
 */
class GroupInfoFragment : BaseScreenFragment() {
    // TODO(group)

    companion object {
        /** The engine's conversation manager, which mutes and unmutes conversations. */
        @JvmStatic
        fun getConversationManager(): ConversationService = ZangiEngine.getInstance().getConversationManager()
    }
}
