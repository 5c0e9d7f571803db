/*
 * Defines the messaging operations that callers use: looking up chats and messages by jid,
 * building and sending messages, read, delivery, mute and archive state, drafts, and group
 * participants. It only declares signatures, so any ordering or threading rules come from the
 * implementing class.
 */
package com.zalrebex.zangi.core.services.impl

import android.content.Context
import com.zalrebex.zangi.core.model.sms.GroupMember
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage

interface MessageService {
    fun hasChat(jid: String): Boolean

    fun showNotification(type: NotificationHelper.NotificationType, id: Int, statusMessage: String)

    fun createMessage(jid: String, outgoing: Boolean, body: String): ZangiMessage
    /**
     * Mention details are given here as a map from String to Int, while sendTextMessage takes them
     * as a single String.
     */
    fun buildMessage(jid: String, body: String, wrap: Boolean, mentionDetails: Map<String, Int>, replyTo: ZangiMessage): ZangiMessage

    fun setDraftText(conversation: SmsConversation, text: String)
    fun getLastMessage(jid: String): ZangiMessage
    /**
     * The time argument is nullable, so callers may page by offset and limit without a time bound.
     */
    fun getMessages(jid: String, offset: Int, limit: Int, time: Long?): List<ZangiMessage>
    fun getUnreadCount(jid: String): Int
    /**
     * Returns null when there is no conversation for the jid, unlike getLastMessage, which is
     * declared non-null.
     */
    fun getChat(jid: String): SmsConversation?
    fun markMessage(isOutgoing: Boolean, zangiMessage: ZangiMessage)
    fun openChat(conversation: SmsConversation)
    fun updateUnreadCount(count: Int)
    fun sendInstantMessage(message: InstantMessage)
    fun setTyping(active: Boolean, jid: String)
    fun setMuted(jid: String, muted: Boolean)
    fun markMessageSent(message: ZangiMessage)
    fun markMessageDelivered(message: ZangiMessage)

    fun setArchived(jid: String)

    fun sendMessageWithType(jid: String, body: String, clientKey: String, typeMessage: Int)

    fun sendTextMessage(jid: String, body: String, mentionDetails: String)

    fun sendMessage(zangiMessage: ZangiMessage)

    /**
     * Accepts a null message, as removeMessage and openMessageAttachment also do.
     */
    fun deleteMessage(message: ZangiMessage?)

    fun resendMessage(message: ZangiMessage)

    fun updateMessage(message: ZangiMessage)

    fun markChatRead(jid: String)

    fun deleteChat(jid: String)

    fun clearHistory(jid: String)

    fun removeMessage(message: ZangiMessage?)

    fun addParticipants(jid: String, participants: List<GroupMember>)

    fun removeChat(jid: String)

    fun getCurrentConversation(): SmsConversation?

    fun openMessageAttachment(message: ZangiMessage?, fileName: String, context: Context)

    /**
     * The callback is optional and defaults to null. It receives a String, although the text is
     * passed in as a CharSequence.
     */
    fun saveIncompleteText(conversation: SmsConversation, text: CharSequence, callback: ((text: String) -> Unit)? = null)

}
