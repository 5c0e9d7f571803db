/*
 * Dialog item listener for mute choices: the clicked position indexes muteList, and that item's
 * mute state decides the conversation-manager call. NOT_MUTED unmutes the conversation, while each
 * timed state and MUTED_FOREVER mutes it with that state. muteList must be in the same order as
 * the dialog's items, or a click acts on a different option.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.content.DialogInterface

import com.zalrebex.zangi.core.model.mute.MuteInfo
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.items.MuteListItem

class MuteOptionClickListener(
        private val muteList: ArrayList<MuteListItem>,
        private val conversation: SmsConversation
): DialogInterface.OnClickListener {

    override fun onClick(dialogInterface: DialogInterface?, which: Int) {

        val selected = muteList[which]
        val muteState = selected.muteState
        when(muteState){
            MuteInfo.MuteState.NOT_MUTED -> {
                GroupInfoFragment.getConversationManager().unmuteConversation(conversation)
            }
            MuteInfo.MuteState.MUTED_15_MIN,
            MuteInfo.MuteState.MUTED_60_MIN,
            MuteInfo.MuteState.MUTED_8_HRS,
            MuteInfo.MuteState.MUTED_24_HRS,
            MuteInfo.MuteState.MUTED_FOREVER -> {
                GroupInfoFragment.getConversationManager().muteConversation(conversation, muteState)
            }
        }
    }

}
