/*
 * Shows a chooser of conversations and contacts to forward messages to, lets the user pick several
 * targets, and forwards the messages to each one when send is tapped. loadDataSource builds the
 * full sectioned list once. filterList narrows that list for display without changing it. The
 * vertical list adapter owns the selection, and a horizontal strip adapter is built over the same
 * selectedItems, so the selection callbacks here notify the strip and show or hide the send
 * button. On send, loadForwardMessages reads the messages from the host activity's intent and
 * dispatches them to each selected chat or contact.
 */
package com.zalrebex.zangi.screens.sms

import android.content.Intent
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v7.widget.DefaultItemAnimator
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalrebex.zangi.AddContact
import com.zalrebex.zangi.ContactAvatarHelper
import com.zalrebex.zangi.NotificationEngine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiMainApplication
import com.zalrebex.zangi.adapter.ForwardHorizontalAdapter
import com.zalrebex.zangi.adapter.ForwardListAdapter
import com.zalrebex.zangi.core.helpers.AppConstants
import com.zalrebex.zangi.core.helpers.Logger
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ContactData
import com.zalrebex.zangi.screens.ActiveScreen
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.CallingFragmentActivity
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.phone.CallState
import com.zalrebex.zangi.utils.ConversationLoader
import com.zalrebex.zangi.utils.ConversationUtils
import com.zalrebex.zangi.utils.ForwardInfo
import com.zalrebex.zangi.utils.ForwardInfo.ForwardItemType
import com.bibimessenger.bibi.R
import java.lang.ref.WeakReference
import java.util.LinkedList

/**
 * Acts as the listener for both the vertical list adapter and the horizontal strip adapter. Both
 * adapters, and ActiveScreen, hold it only through WeakReferences.
 */
class ForwardFragment : BaseScreenFragment(), ForwardHorizontalAdapter.ItemSelectionListener, ForwardListAdapter.SelectionListener {
    private val TAG = ForwardFragment::class.java.canonicalName
    private lateinit var recyclerViewMsg: RecyclerView
    /**
     * The full, unfiltered row list, rebuilt by loadDataSource. Section titles sit immediately
     * before their items, and filterList depends on that order to place titles in its results.
     */
    private val dataList: MutableList<ForwardInfo> = ArrayList()
    /**
     * Read from the activity intent only when send is tapped. forwardToChat and forwardToContact
     * dereference forwardMessages with !!, so loadForwardMessages must fill it before either one
     * is called.
     */
    private var forwardMessageIds: List<String>? = null
    private var forwardMessages: MutableList<ZangiMessage>? = null
    private var progressBar: View? = null
    private lateinit var sendButton: FloatingActionButton

    private lateinit var layoutManagerHorizontal: LinearLayoutManager
    private lateinit var recyclerViewHorizontal: RecyclerView
    private lateinit var verticalAdapter: ForwardListAdapter
    private lateinit var horizontalAdapter: ForwardHorizontalAdapter

    init {
        setScreenType(BaseScreenFragment.ScreenType.ABOUT_T)
        setScreenTag(TAG)
    }

    /**
     * The order of steps matters here. loadDataSource fills dataList before the vertical adapter
     * is created with it, and the vertical adapter must exist before the horizontal adapter is
     * built from its selectedItems.
     */
    override fun onCreateView(inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?): View {
        val view = inflater.inflate(R.layout.message_forward_fragment, group, false)
        sendButton = view.findViewById(R.id.sand_button)
        // The root view is passed along so that loadForwardMessages can find the progress bar
        // inside this layout.
        sendButton.setOnClickListener { loadForwardMessages(view) }
        recyclerViewMsg = view.findViewById(R.id.forward_list)
        val layoutManager = LinearLayoutManager(context)
        recyclerViewMsg.layoutManager = layoutManager
        loadDataSource()
        verticalAdapter = ForwardListAdapter(activity!!, dataList)
        verticalAdapter.setListener(WeakReference(this))
        recyclerViewMsg.adapter = verticalAdapter
        verticalAdapter.setLayoutManager(WeakReference(layoutManager))
        layoutManagerHorizontal = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        recyclerViewHorizontal = view.findViewById(R.id.horizontal_recycler)
        recyclerViewHorizontal.layoutManager = layoutManagerHorizontal
        // The 6dp side padding with clipToPadding off lets the strip's chips scroll into the
        // padded edges instead of being cut off at them.
        recyclerViewHorizontal.setPadding(dpToPx(6), 0, dpToPx(6), 0)
        recyclerViewHorizontal.clipToPadding = false
        horizontalAdapter = ForwardHorizontalAdapter(context!!, verticalAdapter.selectedItems)
        horizontalAdapter.setListener(WeakReference(this))
        recyclerViewHorizontal.itemAnimator = DefaultItemAnimator()
        recyclerViewHorizontal.adapter = horizontalAdapter
        ActiveScreen.setForwardListener(WeakReference(this));
        return view
    }

    /**
     * Produces the rows in this order: a create-contact row, an optional "you" section, favorites,
     * recent chats, then contacts. Each section's title row is added only when that section has
     * items. For example, with 2 favorite contacts, no chats, 3 other contacts and firstLaunch
     * false, the result is create, Favorites title, fav1, fav2, Contacts title, c1, c2, c3, which
     * is 8 rows.
     */
    private fun loadDataSource() {
        dataList.clear()
        Logger.d(TAG, "getDataSource -> START")
        val msgList = ConversationLoader.loadConversations("", false, true)
        Logger.d(TAG, "getDataSource -> MSG LIST FINISH")
        val contactList = ContactAvatarHelper.instance.contacts
        Logger.d(TAG, "getDataSource -> DB FINISH")
        val profile = NotificationEngine.getInstance().zangiProfileService.profile
        // The result is null when the profile or its number is missing, and in that case no
        // personal conversation is built.
        val myNormalizePhoneNumber = PhoneNumberUtils.normalizeNumber(profile?.number, PhoneNumberUtils.getDefaultRegion(), false)
        var myConv: SmsConversation? = null
        if (myNormalizePhoneNumber != null) {
            myConv = SmsConversation()
            myConv.setPhoneNumber(myNormalizePhoneNumber)
            myConv.setDisplayName( activity?.getString(R.string.you))
            myConv.conversationName = activity?.getString(R.string.you)
        }
        var tempFavoriteList = LinkedList<ForwardInfo>()
        var tempContactList = LinkedList<ForwardInfo>()
        var tempChatList = LinkedList<ForwardInfo>()
        for (model in msgList) {
            val conversation = model as SmsConversation
            // Leaves out the user's own conversation by comparing displayNumber. When myConv is
            // null, this comparison is against null, so every conversation with a non-null
            // displayNumber is kept.
            if (conversation.displayNumber != myConv?.displayNumber) {
                // Chat rows use the fixed id -100, while contact rows use the contact's extId.
                tempChatList.add(ForwardInfo(-100, null, conversation, ForwardItemType.CHAT_TYPE, null, false))
            }
        }
        Logger.d(TAG, "getDataSource -> MSG LIST FINISH")
        if (contactList != null) {
            var k = 0
            val size = contactList.size
            while (k < size) {
                // Only contacts flagged isZangi are listed, and they are split into favorites and
                // ordinary contacts. extId is dereferenced with !!, so every such contact must
                // have one.
                if (contactList[k].isZangi) {
                    if (contactList[k].isFavorite) {
                        tempFavoriteList.add(ForwardInfo(contactList[k].extId!!, contactList[k], null, ForwardItemType.FAVORITE_TYPE, null, false))
                    } else {
                        tempContactList.add(ForwardInfo(contactList[k].extId!!, contactList[k], null, ForwardItemType.CONTACT_TYPE, null, false))
                    }
                }
                k++
            }
        }
        Logger.d(TAG, "getDataSource -> CONTACT LIST FINISH")
        // The create-contact row is always the first row, whether or not any other section exists.
        dataList.add(ForwardInfo(0, null, null, ForwardItemType.CREATE_CONTACT_TYPE, null, false))
        // The "you" title is added whenever firstLaunch is set, even when myConv is null and no
        // personal row follows it.
        if (AppConstants.firstLaunch) {
            dataList.add(ForwardInfo(0, null, null, ForwardItemType.TITLE_TYPE, getString(R.string.you), false))
            if (myConv != null) {
                dataList.add(ForwardInfo(0, null, myConv, ForwardItemType.PERSONAL_TYPE, null, false))
            }
        }
        if (tempFavoriteList.size > 0) {
            dataList.add(ForwardInfo(0, null, null, ForwardItemType.TITLE_TYPE, getString(R.string.favorites), false))
        }
        dataList.addAll(tempFavoriteList)
        if (tempChatList.size > 0) {
            dataList.add(ForwardInfo(0, null, null, ForwardItemType.TITLE_TYPE, getString(R.string.recent_chats), false))
        }
        dataList.addAll(tempChatList)
        if (tempContactList.size > 0) {
            dataList.add(ForwardInfo(0, null, null, ForwardItemType.TITLE_TYPE, getString(R.string.indicator_contacts), false))
        }
        dataList.addAll(tempContactList)
        Logger.d(TAG, "getDataSource -> FINISH")
        // Conversation names are filled in afterwards on the main thread. filterList also fills in
        // any name that is still null when it searches a chat.
        ZangiApplication.getMainThreadExecutor().execute {
            for (model in msgList) {
                val item = model as SmsConversation
                if (item.conversationName == null) {
                    item.conversationName = ConversationUtils.getConversationName(context, item)
                }
            }
        }
    }

    /**
     * A null or empty query shows dataList again. Otherwise the query is lowercased and stripped
     * of "+", so "+374" searches for "374" and still matches as a substring of numbers stored with
     * or without a plus. Only favorite, contact and chat rows can match, so the create-contact and
     * personal rows disappear while a filter is active.
     */
    fun filterList(text: String?) {
        if (text != null && text.isNotEmpty()) {
            var refinedText = text.toLowerCase()
            if (refinedText.contains("+")) {
                refinedText = refinedText.replace("+", "")
            }
            val filterDataList: MutableList<ForwardInfo> = LinkedList()
            var contactTitle: ForwardInfo? = null
            var chatTitle: ForwardInfo? = null
            var favoriteTitle: ForwardInfo? = null
            // Title rows are remembered when they are reached. Each title is written out just
            // before the first matching item of its section and then cleared. So a section title
            // appears once, and only when at least one of its items matched.
            for (item in dataList) {
                if (item.type == ForwardItemType.FAVORITE_TYPE || item.type == ForwardItemType.CONTACT_TYPE || item.type == ForwardItemType.CHAT_TYPE) {
                    if (item.contact != null) {
                        // A match on the display name wins first. Otherwise each phone number is
                        // tried in turn against fullNumber, then number, then e164Number. The
                        // first hit adds the row once, and the breaks stop any further checks for
                        // that row.
                        if (item.contact?.displayName!!.toLowerCase().contains(refinedText)) {
                            if (item.type == ForwardItemType.CONTACT_TYPE) {
                                if (contactTitle != null) {
                                    filterDataList.add(contactTitle)
                                    contactTitle = null
                                }
                            } else if (item.type == ForwardItemType.FAVORITE_TYPE) {
                                if (favoriteTitle != null) {
                                    filterDataList.add(favoriteTitle)
                                    favoriteTitle = null
                                }
                            }
                            filterDataList.add(item)
                        } else {
                            var phoneNumberIsAdded = false
                            if (item.contact?.numbers != null) {
                                for (phoneNumber in item.contact?.numbers!!) {
                                    if (phoneNumberIsAdded) {
                                        break
                                    }
                                    if (phoneNumber.fullNumber != null && phoneNumber.fullNumber!!.contains(refinedText)) {
                                        if (item.type == ForwardItemType.CONTACT_TYPE) {
                                            if (contactTitle != null) {
                                                filterDataList.add(contactTitle)
                                                contactTitle = null
                                            }
                                        } else if (item.type == ForwardItemType.FAVORITE_TYPE) {
                                            if (favoriteTitle != null) {
                                                filterDataList.add(favoriteTitle)
                                                favoriteTitle = null
                                            }
                                        }
                                        filterDataList.add(item)
                                        phoneNumberIsAdded = true
                                    }
                                    if (phoneNumberIsAdded) {
                                        break
                                    }
                                    if (phoneNumber.number != null && phoneNumber.number!!.contains(refinedText)) {
                                        if (item.type == ForwardItemType.CONTACT_TYPE) {
                                            if (contactTitle != null) {
                                                filterDataList.add(contactTitle)
                                                contactTitle = null
                                            }
                                        } else if (item.type == ForwardItemType.FAVORITE_TYPE) {
                                            if (favoriteTitle != null) {
                                                filterDataList.add(favoriteTitle)
                                                favoriteTitle = null
                                            }
                                        }
                                        filterDataList.add(item)
                                        phoneNumberIsAdded = true
                                    }
                                    if (phoneNumberIsAdded) {
                                        break
                                    }
                                    if (phoneNumber.e164Number != null && phoneNumber.e164Number!!.contains(refinedText)) {
                                        if (item.type == ForwardItemType.CONTACT_TYPE) {
                                            if (contactTitle != null) {
                                                filterDataList.add(contactTitle)
                                                contactTitle = null
                                            }
                                        } else if (item.type == ForwardItemType.FAVORITE_TYPE) {
                                            if (favoriteTitle != null) {
                                                filterDataList.add(favoriteTitle)
                                                favoriteTitle = null
                                            }
                                        }
                                        filterDataList.add(item)
                                        phoneNumberIsAdded = true
                                    }
                                    if (phoneNumberIsAdded) {
                                        break
                                    }
                                }
                            }
                        }
                    } else if (item.conversation != null) {
                        // For chat rows, a missing conversation name is filled in here. The row
                        // then matches on its name, e164number, number or displayNumber, in that
                        // order, and the first match adds the row.
                        if (item.conversation?.conversationName == null) {
                            item.conversation?.conversationName = ConversationUtils.getConversationName(context, item.conversation)
                        }
                        if (item.conversation?.conversationName!!.toLowerCase().contains(refinedText)) {
                            if (item.type == ForwardItemType.CHAT_TYPE) {
                                if (chatTitle != null) {
                                    filterDataList.add(chatTitle)
                                    chatTitle = null
                                }
                            }
                            filterDataList.add(item)
                        } else if (item.conversation?.e164number!!.contains(refinedText)) {
                            if (item.type == ForwardItemType.CHAT_TYPE) {
                                if (chatTitle != null) {
                                    filterDataList.add(chatTitle)
                                    chatTitle = null
                                }
                            }
                            filterDataList.add(item)
                        } else if (item.conversation?.number!!.toLowerCase().contains(refinedText)) {
                            if (item.type == ForwardItemType.CHAT_TYPE) {
                                if (chatTitle != null) {
                                    filterDataList.add(chatTitle)
                                    chatTitle = null
                                }
                            }
                            filterDataList.add(item)
                        } else if (item.conversation?.displayNumber!!.contains(refinedText)) {
                            if (item.type == ForwardItemType.CHAT_TYPE) {
                                if (chatTitle != null) {
                                    filterDataList.add(chatTitle)
                                    chatTitle = null
                                }
                            }
                            filterDataList.add(item)
                        }
                    }
                } else if (item.type == ForwardItemType.TITLE_TYPE) {
                    // Title rows are recognised by comparing their text with the string resources
                    // used when the titles were created in loadDataSource.
                    if (item.title == getString(R.string.favorites)) {
                        favoriteTitle = item
                    }
                    if (item.title == getString(R.string.recent_chats)) {
                        chatTitle = item
                    }
                    if (item.title == getString(R.string.indicator_contacts)) {
                        contactTitle = item
                    }
                }
            }
            // Only the adapter's data source is replaced. dataList is left untouched, so clearing
            // the query later restores the full list.
            verticalAdapter.setDataSource(filterDataList)
        } else {
            verticalAdapter.setDataSource(dataList)
        }
    }

    /**
     * Takes the messages from the host intent in priority order. First, an ID list is resolved
     * through storage. Next, a non-empty serialized message list is used as it is. Otherwise, a
     * single serialized message is used, and this last case requires that extra to be present. The
     * progress bar is hidden only in that single-message case.
     */
    private fun loadForwardMessages(view: View) {
        val intent = activity?.intent
        forwardMessageIds = intent?.getStringArrayListExtra(AppConstants.forwardMessageObjectIdsListKey)
        val messageList = intent?.getSerializableExtra(AppConstants.forwardMessageObjectsAction)
        progressBar = view.findViewById(R.id.progress_bar_rel)
        if (forwardMessageIds != null) {
            forwardMessages = ArrayList(forwardMessageIds!!.size)
            for (messageId in forwardMessageIds!!) {
                val message = BaseScreenFragment.getStorage().getMessageById(messageId)
                forwardMessages!!.add(message)
            }
        } else if (messageList != null && (messageList as ArrayList<ZangiMessage>).size > 0) {
            forwardMessages = messageList
        } else {
            progressBar!!.visibility = View.GONE
            val message = intent?.getSerializableExtra(AppConstants.forwardMessageObjectAction) as ZangiMessage
            forwardMessages = ArrayList(1)
            forwardMessages!!.add(message)
        }
        Logger.d(TAG, "FORWARD -> forward Item Count")
        // Iterates a HashSet copy of the selection, which collapses entries that are equal under
        // equals and hashCode.
        for (item in HashSet(verticalAdapter.selectedItems)) {
            if (item.conversation != null) {
                // Navigation happens only when exactly one target is selected. For example, with
                // two chats selected, both are forwarded with finishAfter false, nothing is
                // opened, and the activity is finished below.
                if (verticalAdapter.selectedItems.size > 1) {
                    forwardToChat(item.conversation, false)
                } else {
                    forwardToChat(item.conversation, true)
                }
            } else if (item.contact != null) {
                // A contact with several numbers is forwarded to each without navigation, as is a
                // contact among several targets. A contact with none is skipped.
                if (item.numbers.size > 1) {
                    for (number in item.numbers) {
                        forwardToContact(number, item.contact, false)
                    }
                } else if (item.numbers.size > 0) {
                    val number = item.numbers[0]
                    forwardToContact(number, item.contact, verticalAdapter.selectedItems.size == 1)
                }
            }
        }
        // The host activity is finished once every selected target has been handled, whether or
        // not any navigation took place.
        activity?.finish()
    }

    /**
     * Normalizes the number, which must succeed because of the !!. If no contact is given, or the
     * given one has no extId, the contact is looked up in storage by the normalized number. The
     * conversation is then bound to that contact or just to the number. After ActiveScreen state
     * is cleared, the conversation is shown in HomeActivity's drawer_layout when that activity
     * exists, and with no host otherwise.
     */
    fun startChatWith(number: String, displayName: String, contact: ZangiContact?, finishAfter: Boolean) {
        val normalizedNumber = PhoneNumberUtils.normalizeNumber(number, PhoneNumberUtils.getDefaultRegion(), false)
        Logger.d(TAG, "!!!!!Start conversation with ${normalizedNumber!!}")
        var numberContact = contact
        if (numberContact == null || numberContact.extId == null) {
            numberContact = BaseScreenFragment.getStorage().getContactByNumber(normalizedNumber)
        }
        val conversation = SmsConversation()
        conversation.conversationName = displayName
        conversation.setHidden(false)

        if (numberContact != null) {
            conversation.setContactInfo(numberContact, normalizedNumber)
            conversation.setContact(numberContact)
        } else {
            conversation.setPhoneNumber(normalizedNumber)
        }
        conversation.conversationName = displayName
        ActiveScreen.clearState()
        val instance = HomeActivity.getInstance()
        if (instance == null) {
            ActiveScreen.showConversation(conversation, null, null, null)
        } else {
            ActiveScreen.showConversation(conversation, instance, R.id.drawer_layout, null)
        }
    }

    /**
     * A number that fails normalization only shows the invalid-number toast. Otherwise the
     * messages are forwarded as a non-group send, but only when an activity is attached and
     * SmsHelper.checkNumber accepts the number. With finishAfter set, the code opens the active
     * conversation through an intent, or tells an active call screen to show the chat, or starts a
     * new chat with the contact's name. That last path requires contact to be non-null, which the
     * caller guarantees by passing item.contact.
     */
    private fun forwardToContact(number: String, contact: ZangiContact?, finishAfter: Boolean) {
        Logger.d("ssssssssss", "FORWARD -> startConversation START")
        val phoneNumber = PhoneNumberUtils.normalizeNumber(number, PhoneNumberUtils.getDefaultRegion(), false)
        if (phoneNumber != null) {
            if (activity != null) {
                if (SmsHelper.checkNumber(phoneNumber, activity!!)) {
                    ActiveScreen.forwardMessages(phoneNumber, forwardMessages!!, false)
                    if (finishAfter) {
                        if (ActiveScreen.getActiveConversation() != null) {
                            val resultIntent = Intent()
                            resultIntent.putExtra("com.bibimessenger.bibi.c_jid", phoneNumber)
                            val instance = HomeActivity.getInstance()
                            if (instance != null) {
                                ActiveScreen.openIntent(resultIntent, instance, R.id.drawer_layout)
                            } else {
                                ActiveScreen.openIntent(resultIntent, null, null)
                            }
                        } else if (CallingFragmentActivity.getInstance() != null && CallState.isActive) {
                            ZangiMainApplication.getContext().sendBroadcast(Intent(AppConstants.showChatInVideoCallAction).putExtra("com.bibimessenger.bibi.c_jid", phoneNumber).putExtra("show", true))
                            Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_instrue")
                        } else {
                            startChatWith(number, contact!!.name, contact, false)
                        }
                    }
                }
            }
            // The activity is finished whenever finishAfter is set, even if checkNumber rejected
            // the number and nothing was forwarded.
            if (finishAfter) {
                activity?.finish()
            }
        } else {
            showToast(R.string.invalid_number)

        }
    }

    /**
     * Hidden or null conversations are skipped silently. The group flag is passed so that group
     * chats are forwarded as group messages. With finishAfter set, the code follows the same three
     * navigation cases as forwardToContact, but it opens the existing conversation, marked as
     * forwarded, instead of creating a new one.
     */
    private fun forwardToChat(conv: SmsConversation?, finishAfter: Boolean) {
        Logger.d(TAG, "FORWARD -> chatItemClickFunctional START")
        if (conv != null && !conv.isHidden) {
            Logger.d(TAG, "FORWARD -> chatItemClickFunctional in function")
            ActiveScreen.forwardMessages(conv.conversationJid, forwardMessages!!, conv.isGroup())
            if (finishAfter) {
                if (ActiveScreen.getActiveConversation() != null) {
                    val resultIntent = Intent()
                    resultIntent.putExtra("com.bibimessenger.bibi.c_jid", conv.conversationJid)
                    val instance = HomeActivity.getInstance()
                    if (instance != null) {
                        ActiveScreen.openIntent(resultIntent, instance, R.id.drawer_layout)
                    } else {
                        ActiveScreen.openIntent(resultIntent, null, null)
                    }
                } else if (CallingFragmentActivity.getInstance() != null && CallState.isActive) {
                    ZangiMainApplication.getContext().sendBroadcast(Intent(AppConstants.showChatInVideoCallAction).putExtra("com.bibimessenger.bibi.c_jid", conv.conversationJid).putExtra("show", true))
                    Logger.d("SHOW_CHAT_IN_VIDEO_CALL  ", "FORVARD_rtom videotrue")
                } else {
                    conv.setForwarded(true)
                    openConversation(conv)

                }
                activity?.finish()
            }

        }
    }

    /**
     * Prepares a blank ContactData with one empty number, stores it as ContactAvatarHelper's
     * currentItem, and then launches AddContact with request code 100.
     */
    override fun onCreateContact() {
        val item = ContactData()
        val addContactsIntent = Intent(context, AddContact::class.java)
        val numbers: MutableList<String?> = ArrayList()
        numbers.add("")
        item.setNumbers(numbers)
        ContactAvatarHelper.instance.currentItem = item
        startActivityForResult(addContactsIntent, 100)
    }


    /**
     * A newly checked target is taken to be appended at the end of selectedItems. Only that last
     * index is refreshed, and the strip scrolls to it with a 2px offset; for example, the third
     * pick refreshes index 2. An unchecked target can be at any index, so the whole strip is
     * refreshed instead.
     */
    override fun onItemChecked(position: Int, checked: Boolean) {
        if (checked) {
            horizontalAdapter.notifyItemChanged(verticalAdapter.selectedItems.size - 1)
            layoutManagerHorizontal.scrollToPositionWithOffset(verticalAdapter.selectedItems.size - 1, 2)
        } else {
            horizontalAdapter.notifyDataSetChanged()
        }
        updateSendButton()
    }

    /**
     * Tapping a chip in the strip removes that selection. The item at position is deselected
     * through the vertical adapter, and the strip is told it was removed. The strip then refreshes
     * from position onward, using the remaining selection size as the count. For example, with 4
     * selected and a tap at 1, the item is removed and the range (1, 3) is refreshed.
     */
    override fun onItemSelected(position: Int) {
        verticalAdapter.deselectItemAt(position)
        horizontalAdapter.notifyItemRemoved(position)
        horizontalAdapter.notifyItemRangeChanged(position, verticalAdapter.selectedItems.size)
        updateSendButton()
    }

    /**
     * The send button is visible only while at least one target is selected.
     */
    private fun updateSendButton() {
        if (verticalAdapter.selectedItems.size > 0) {
            sendButton.visibility = View.VISIBLE
        } else {
            sendButton.visibility = View.GONE
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Runs only while the fragment is attached, and posts the work to the main handler. The
     * rebuilt full list replaces whatever the adapter was showing, so an active filter is dropped.
     */
    fun refreshList() {
        if (isAdded
                && context != null) {
            ZangiApplication.getMainHandler().post {
                loadDataSource()
                verticalAdapter.setDataSource(dataList)
                verticalAdapter.notifyDataSetChanged()
            }
        }
    }

}
