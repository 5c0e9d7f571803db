package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.os.Bundle
import android.text.TextUtils
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.ContactAvatarHelper
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.model.AccountInfo
import com.zalrebex.zangi.core.model.mute.MuteInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentContact
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.model.recent.RecentType
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.ContactItem
import com.zalrebex.zangi.screens.BaseScreen
import com.zalrebex.zangi.screens.ContactScreenListener
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.DateUtils
import com.bibimessenger.bibi.R
import java.lang.ref.WeakReference
import org.jetbrains.anko.doAsync

class ContactInfoFragment : BaseScreen(), InfoNumberAdapter.InfoNumberListener, ContactScreenListener {


    companion object {
        var instance: WeakReference<ContactInfoFragment> = WeakReference(null)
    }

    private var adapter: InfoNumberAdapter? = null
    private lateinit var recentNumbersListView: ListView
    private lateinit var recentAdapter: RecentInfoAdapter


    private lateinit var recentCallsList: ArrayList<RecentItem>
    private lateinit var phoneNumbers: ArrayList<String>
    private var avatarBitmap2: Bitmap? = null
    private var blockNumber: ZangiBlockNumber? = null
    private var progressBar: ProgressBar? = null

    private var blockChecked = false
    private var callEnabled: Boolean = false

    private var smsContact: SmsConversation? = null
    private var contact: ZangiContact? = null
    private var recentContact: RecentContact? = null
    private var accountInfo: AccountInfo? = null
    private lateinit var rootLayout: RelativeLayout
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    private lateinit var contactStatus: TextView
    private lateinit var recentOutgoingDate: TextView

    private var collapsingToolbarTopBackground: View? = null
    private var collapsingToolbarBottomBackground: View? = null
    private lateinit var notificationDivider: View
    private lateinit var recentListDivider: View
    private var optionsMenu: Menu? = null
    private var canCall: Boolean = false
    private var allowCallOut: Boolean = true

    private var blockReceiver: BroadcastReceiver? = null
    private var blockReceiver2: BroadcastReceiver? = null
    private var contactsReceiver: BroadcastReceiver? = null


    private var collapsed = false

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The conversation set here is cleared again in onDestroyView.
        getContactService().setConversation(smsContact)
        registerReceivers()
        blockChecked = true
        // The replay passes animate = false, so the cached avatar is used instead of a fresh load.
        if (callEnabled) {
            this.showContactInfo(contact, accountInfo, recentContact, false)
        }
    }


    override fun onDestroyView() {
        super.onDestroyView()
        // The weak instance is reset here so the static field stops pointing at a fragment with no
        // view.
        instance = WeakReference<ContactInfoFragment>(null)
        getContactService().clearConversation()
        unregisterReceivers()
        clearViewCache()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        if (menu != null) {
            // The menu is cleared before inflating so that repeated calls do not duplicate its
            // items.
            menu.clear()
        }
        inflater?.inflate(R.menu.contact_info_page, menu)
        optionsMenu = menu
        updateMenuItems()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.edit_contact_button -> openAddContact()
            R.id.recent_add_contact_button -> startAddContact()
            android.R.id.home -> activity!!.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateMenuItems() {
        // The edit item is shown when the recent contact's number resolves to a saved contact. It
        // is also shown when there is no account info and a contact is present. In every other
        // case the add item is shown.
        val contact2 = if (recentContact != null && !TextUtils.isEmpty(recentContact?.getContactNumber())) {
            Engine.getInstance().getChatService3().getContactByNumber(recentContact?.getContactNumber())
        } else if (accountInfo == null && contact != null) {
            contact
        } else {
            null
        }
        if (contact2 != null) {
            optionsMenu?.findItem(R.id.recent_add_contact_button)?.isVisible = false
            optionsMenu?.findItem(R.id.edit_contact_button)?.isVisible = true
        } else {
            optionsMenu?.findItem(R.id.recent_add_contact_button)?.isVisible = true
            optionsMenu?.findItem(R.id.edit_contact_button)?.isVisible = false
        }
    }

    /**
     * This only stores the flag. onViewCreated reads it once the view exists.
     */
    override fun setPendingUpdate(callEnabled: Boolean) {
        this.callEnabled = callEnabled
    }

    override fun showContactInfo(contact: ZangiContact?, accountInfo: AccountInfo?, recentContact: RecentContact?, animate: Boolean) {
        // This returns only when there is no activity and the fragment is not added. Either one
        // alone is enough to continue.
        if (activity == null && !isAdded) return

        // blockChecked is set only in onViewCreated, so calls made before the view exists are
        // dropped. setPendingUpdate(true) makes onViewCreated replay the call with the stored
        // fields.
        if (!blockChecked)
            return


        this.contact = contact
        this.recentContact = recentContact
        this.accountInfo = accountInfo

        if (collapsed) {
            updateMenuItems()
            collapsed = false
        }

        // A recent entry without a contact binds the recent data first. Account info without a
        // contact binds the contact entry.
        if (this.contact == null && this.recentContact != null) {
            bindRecentContact()
            updateContactInfo()
        } else if (this.contact == null && accountInfo != null) {
            bindContactEntry()
        } else {
            updateContactInfo()

        }
        if (canCall) {

            loadRecentCalls()
            recentAdapter.update(recentCallsList)

            if (recentCallsList.isEmpty()) {
                recentOutgoingDate.hide()
                recentListDivider.hide()
                recentNumbersListView.hide()
            } else {
                if (this.recentContact != null) {
                    recentOutgoingDate.show()
                    recentListDivider.show()
                    recentNumbersListView.show()
                    recentOutgoingDate.text = DateUtils.formatDate(this.recentContact!!.getDate())
                }
            }
        } else {
            recentNumbersListView.hide()
            recentListDivider.hide()
            recentOutgoingDate.hide()
        }


        // run() executes on the calling thread
        Thread(Runnable {
            if (this@ContactInfoFragment.contact != null) {
                val countryCode = PhoneNumberUtils.getCountryCode()
                val defaultNumber = PhoneNumberUtils.getDefaultNumber()

                this@ContactInfoFragment.contact?.getOnlyZangiNumbersList()?.asSequence()
                        ?.map { it!!.getNumber() }
                        ?.map { PhoneNumberUtils.formatNumber(it, countryCode, false) }
                        ?.filter { !TextUtils.isEmpty(it) }
                        ?.filter { it != defaultNumber }
                        ?.forEach {
                            Engine.getInstance().chatService.requestContact(it)
                        }
            }
        }).run()

        if (smsContact != null) {
            var muteInfo: MuteInfo? = null
            doAsync {
                muteInfo = getContactService().getMuteInfo(smsContact)
                // The mute state is read off the main thread and applied on the UI thread.
                activity!!.runOnUiThread {
                    if (muteInfo != null) {
                        updateMuteState(muteInfo!!.getMuteState(), muteInfo!!.getMuteTime(), getTextViewFromLayout(notificationLayout), true)
                    }
                }
            }
            val contact2 = ZangiEngine.getInstance().getChatService3().getContactByNumber(smsContact?.getPhoneNumber())
            if (contact2 != null) {

                val items = ArrayList<ContactItem>()

                contact2.numbers.forEach { number ->
                    var isZangi = number.isZangi
                    if (!isZangi) {
                        isZangi = PhoneNumberUtils.isZangiNumber(number.getNumber())
                    }
                    // The last argument marks the number whose full form equals the conversation's
                    // phone number.
                    items.add(ContactItem(number.getNumber(), number.getLabel(), getNumberStatus(number), isZangi, number.isFavorite, number.getFullNumber() == smsContact?.getPhoneNumber()))
                }
                adapter?.setItems(items)

            } else {
                val number = ZangiEngine.getInstance().getChatService3().getZangiNumber(smsContact?.getPhoneNumber())
                // A number with no record is still shown as a zangi number and marked as the
                // conversation's own.
                if (number == null) {

                    adapter?.setItem(ContactItem(smsContact?.getPhoneNumber(), null, null, true, false, true))
                } else {

                    var isZangi = number.isZangi
                    if (!isZangi) {
                        isZangi = PhoneNumberUtils.isZangiNumber(number.getNumber())
                    }

                    adapter?.setItem(ContactItem(smsContact?.getPhoneNumber(), number.getLabel(), getNumberStatus(number), isZangi, number.isFavorite, true))
                }
            }



            notificationLayout.show()
            notificationDivider.show()
        } else {
            notificationLayout.hide()
            notificationDivider.hide()
        }
        this.contact?.let {
            // Only the animated path loads the avatar. It caches the bitmap and allowCallOut,
            // which later non-animated calls reuse. Those may still hold null and true if no load
            // has finished yet.
            if (animate) {
                doAsync {
                    val result = ContactAvatarHelper.loadAvatar(this@ContactInfoFragment.contact, PhoneNumberUtils.formatNumber(this@ContactInfoFragment.contact!!.getPpUriSuffix(), PhoneNumberUtils.getCountryCode(), false), getScreenWidth(), getAvailableHeight(), context!!)
                    avatarBitmap2 = result.first
                    allowCallOut = result.second
                    activity!!.runOnUiThread {
                        setContactImage(allowCallOut, avatarBitmap2)
                    }
                }
            } else {
                setContactImage(allowCallOut, avatarBitmap2)
            }

            // An empty or null suffix shows "0" without querying the chat service.
            val sharedMediaCount: String = if (this.contact?.getPpUriSuffix().isNullOrEmpty()) "0" else {
                Engine.getInstance().getChatService3().getSharedMediaCount(this.contact?.getPpUriSuffix()).toString()
            }
            val textView = getCountTextView(sharedMediaLayout)
            textView?.text = sharedMediaCount


        }
    }

    private fun loadRecentCalls() {
        // The list is cleared only when recentContact is set. Otherwise entries from an earlier
        // call remain.
        if (recentContact != null) {
            recentCallsList.clear()
            recentContact?.getCalls()?.asSequence()?.forEach {
                // This rewrites the call item itself, so zero-duration outgoing calls stay
                // CANCELED for any other reader of the same list.
                if (it.getDuration() == 0L && it.getType() == RecentType.OUTGOING) {
                    it.setType(RecentType.CANCELED)
                }
                // Only outgoing, canceled, ZANGI_OUT, incoming, missed and callback calls are
                // listed. Every other type is dropped.
                if (it.getType() == RecentType.OUTGOING || it.getType() == RecentType.CANCELED || it.getType() == RecentType.ZANGI_OUT) {
                    recentCallsList.add(it)
                } else if (it.getType() == RecentType.INCOMING || it.getType() == RecentType.MISSED || it.getType() == RecentType.CALLBACK) {
                    recentCallsList.add(it)
                }
            }
        }
    }


}
