package com.zalrebex.zangi.screens

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.FragmentActivity
import com.bibimessenger.bibi.R
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.helpers.AppConstants
import com.zalrebex.zangi.core.model.sms.MsgNotification
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.navigation.ActivityNavigation
import com.zalrebex.zangi.screens.navigation.Navigator
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.utils.ActivityTracker
import java.io.File
import java.lang.ref.WeakReference

/**
 * The screens that are open now, for the services that must reach them. A conversation opens as
 * a ConversationFragment over the home screen, in the container that the caller names.
 */
object ActiveScreen {
    @JvmField val instance = this

    /** The chat screen shown now. */
    var conversationRef: WeakReference<ConversationFragment>? = null
    private var forwardListener: WeakReference<out Any>? = null
    var fromCall = false

    /** Weak references to the screens that register themselves, and the conversations open now. */
    object Refs {
        @JvmStatic var callingChat: WeakReference<*>? = null
        @JvmStatic var contactInfo: WeakReference<*>? = null
        @JvmStatic var mapPicker: WeakReference<*>? = null
        @JvmStatic var fileGallery: WeakReference<*>? = null
        @JvmStatic var groupMembers: WeakReference<*>? = null
        /** The conversation that the chat screen shows, the last one opened. */
        @JvmStatic var currentConversation: SmsConversation? = null
        internal val conversations = ArrayList<SmsConversation>()

        @JvmStatic fun containsConversation(jid: String): Boolean = conversations.any { it.getJid() == jid }

        @JvmStatic fun clearConversation() {
            conversations.clear()
            currentConversation = null
        }

        /** Opens the intent's chat (a notification's) in the chat screen kept open from a call. */
        @JvmStatic fun startCallingChat(intent: Intent, activity: Activity?, containerId: Int?) {
            val host = activity ?: callingChat?.get() as? Activity ?: return
            openFromBundle(intent.extras ?: return, host, containerId ?: R.id.drawer_layout)
        }
    }

    /** Forgets a chat screen that has been closed. */
    fun updateState() {
        val fragment = conversationRef?.get()
        if (fragment == null || !fragment.isAdded) {
            conversationRef = null
            Refs.clearConversation()
        }
    }

    /** The forward screen open now, held weakly. */
    fun setForwardListener(listener: WeakReference<out Any>) {
        forwardListener = listener
    }

    fun clearState() {
        conversationRef = null
        forwardListener = null
        fromCall = false
        Refs.clearConversation()
    }

    fun clearScreens() {
        conversationRef?.get()?.fragmentManager?.popBackStack()
        conversationRef = null
        Refs.clearConversation()
    }

    fun getActiveConversation(): Any? = Refs.currentConversation

    /**
     * Shows the conversation in the activity's container, at the given message. Without them, the
     * home screen's chat container is used when the home screen is the current activity.
     */
    fun openConversation(conversation: SmsConversation, activity: Activity?, containerId: Int?, messageId: Long?) {
        Refs.currentConversation = conversation
        Refs.conversations.add(conversation)
        val host = activity ?: ActivityTracker.instance.state.current
        if (host !is FragmentActivity) {
            return
        }
        val fragment = ConversationFragment()
        val args = Bundle()
        if (messageId != null) {
            args.putLong("com.bibimessenger.bibi.MESSAGE_ID", messageId)
        }
        fragment.arguments = args
        host.supportFragmentManager.beginTransaction()
                .add(containerId ?: R.id.drawer_layout, fragment, ConversationFragment::class.java.canonicalName)
                .addToBackStack(null)
                .commit()
        conversationRef = WeakReference(fragment)
    }

    fun openNewConversation(conversation: SmsConversation, activity: Activity?, containerId: Int?, messageId: Long?) {
        openConversation(conversation, activity, containerId, messageId)
    }

    fun showConversation(conversation: SmsConversation, activity: Activity?, containerId: Int?, messageId: Long?) {
        openConversation(conversation, activity, containerId, messageId)
    }

    /**
     * Opens the chat that the extras name: the notification's chat (a new one with its number
     * where there is none yet, as for a missed call), or else the conversation last asked for.
     */
    fun openFromBundle(extras: Bundle, activity: Activity, containerId: Int) {
        val notification = extras.getParcelable<MsgNotification>(AppConstants.unreadMsgAction)
        var conversation = Refs.currentConversation
        if (notification != null) {
            conversation = ZangiEngine.getInstance().getMessagingService().getConversationByJid(notification.getJid())
                    ?: return Navigator.open(0, notification.getJid(), 0, notification.getNumber(), notification.getDisplayName(), activity)
        }
        if (conversation != null) {
            openConversation(conversation, activity, containerId, null)
        }
    }

    /**
     * Forwards the messages to the chat of the jid through the messaging service, each as what it
     * is: a text, a voice or image message (a copy of its file), or another kind (a sticker).
     */
    fun forwardMessages(jid: String, messages: MutableList<ZangiMessage>, isGroup: Boolean) {
        val service = ZangiEngine.getInstance().getMessagingService()
        for (message in messages) {
            val file = message.getFilePath()?.let { File(it) }
            if (file != null && file.exists()) {
                val copy = file.copyTo(File(ZangiApplication.getContext().cacheDir, file.name), true)
                service.sendFileMessage(jid, copy.path, message.getMessageType(), message.getDuration())
            } else if (message.getMessageType() == ZangiMessage.TYPE_TEXT) {
                service.sendTextMessage(jid, message.getMsg(), isGroup, null, null)
            } else {
                service.sendMessageWithType(jid, message.getMsg(), "", message.getMessageType())
            }
        }
    }

    /**
     * Shows the chat that the intent's c_jid names, asked from another screen (the forward screen):
     * the home screen comes to the front and opens it (SHOW_CHAT), as its screens cannot change
     * while it is stopped.
     */
    fun openIntent(intent: Intent, activity: Activity?, containerId: Int?) {
        Refs.currentConversation = ZangiEngine.getInstance().getMessagingService()
                .getConversationByJid(intent.getStringExtra("com.bibimessenger.bibi.c_jid")) ?: return
        intent.putExtra("com.bibimessenger.bibi.NAVIGATION_TYPE", ActivityNavigation.SHOW_CHAT)
        (ZangiEngine.getInstance() as NotificationEngine).getScreenNavigator().openScreen(HomeActivity::class.java, intent, null, false)
    }

    /** A contact's picture changed; the chat screen shows no picture, so nothing is redrawn. */
    fun updateAvatar(number: String) {
    }
}
