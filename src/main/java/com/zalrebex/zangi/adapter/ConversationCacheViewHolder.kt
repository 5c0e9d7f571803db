/*
 * Binds one row of a per-conversation cache list. A null ConversationSize shows the row's spinner.
 * Otherwise the conversation is fetched from the engine's SMS repository by the size's jid, its
 * formatted total is shown, and its name and avatar are filled in. bindConversation picks the
 * avatar: system conversations get the app icon, and conversations with a known contact get that
 * contact's avatar. Groups without a contact load by group name, and the rest load by jid.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.screens.avatar.AvatarInitialLoader
import com.zalrebex.zangi.screens.avatar.GroupAvatarInitialLoader
import com.zalrebex.zangi.utils.ConversationUtils
import com.bibimessenger.bibi.R

class ConversationCacheViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val avatarView: ImageView = itemView.findViewById<View>(R.id.cache_avatar) as ImageView
    private val nameView: TextView = itemView.findViewById<View>(R.id.cache_name) as TextView
    private val sizeView: TextView = itemView.findViewById<View>(R.id.cache_size) as TextView
    private val progressView: ProgressBar = itemView.findViewById<View>(R.id.cache_progress_adapter) as ProgressBar

    fun bind(_context: Context, size: ConversationSize?, _avatarInitialLoader: AvatarInitialLoader, _groupAvatarInitialLoader: GroupAvatarInitialLoader) {
        // Assigned only when a size is present.
        var conversation: SmsConversation? = null
        // A null size means the size is still loading. In that case the name and avatar views are
        // not touched here.
        if (size == null) {
            sizeView.visibility = View.GONE
            progressView.visibility = View.VISIBLE
        } else {
            sizeView.visibility = View.VISIBLE
            progressView.visibility = View.GONE

            conversation =
                ZangiEngine.getInstance().smsRepository.getConversation(size.jid)
            // bindConversation below loads onto the same avatar view again, so its contact, group
            // or icon choice is what ends up shown.
            _avatarInitialLoader.load(conversation.jid, avatarView, R.drawable.chat_default_avatar)
            // The total is passed to PhoneNumberUtils.formatSize to get the displayed size text.
            sizeView.text = PhoneNumberUtils.formatSize(size.total)
            bindConversation(
                _context,
                conversation,
                avatarView,
                nameView,
                _avatarInitialLoader,
                _groupAvatarInitialLoader
            )
        }
    }

    fun bindConversation(_context: Context, _zangiConversation: SmsConversation, _avatar: ImageView, _name: TextView, _avatarInitialLoader: AvatarInitialLoader, _groupAvatarInitialLoader: GroupAvatarInitialLoader) {
        // The name is set for every conversation, system ones included.
        _name.text = ConversationUtils.getConversationName(_context, _zangiConversation)
        if (!_zangiConversation.isSystem()) {
            val zangiEngine = NotificationEngine.getInstance()
            val contact = zangiEngine.getContactStore().getContact(_zangiConversation.jid)
            // A contact found by jid takes precedence over group or jid avatars. It is also
            // attached to the conversation through setContact.
            if (contact != null) {
                _avatarInitialLoader.load(contact, _avatar, R.drawable.chat_default_avatar)
                _zangiConversation.setContact(contact)
            } else {
                // Group info is read only when no contact matches the jid.
                if (_zangiConversation.isGroup) {
                    val groupInfo = _zangiConversation.getGroupInfo()
                    val groupName = groupInfo.groupName
                    _groupAvatarInitialLoader.load(
                        groupName,
                        _avatar,
                        R.drawable.group_chat_default_avatar
                    )
                } else {
                    _avatarInitialLoader.load(
                        _zangiConversation.jid,
                        _avatar,
                        R.drawable.chat_default_avatar
                    )
                }
            }
        } else {
            // System conversations skip the contact lookup entirely and show the app icon.
            _avatar.setImageResource(R.drawable.zangi_icon)
        }
    }

}
