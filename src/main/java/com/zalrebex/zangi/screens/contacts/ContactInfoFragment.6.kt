package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.support.v4.widget.NestedScrollView
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.ContactAvatarHelper
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.core.helpers.Logger
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.model.mute.Mute
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.show
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ContactScreenListener
import com.zalrebex.zangi.utils.DateTimeUtils
import com.bibimessenger.bibi.R
import org.jetbrains.anko.doAsync
import java.lang.ref.WeakReference
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

class ContactInfoFragment : BaseScreenFragment(), InfoNumberAdapter.InfoNumberListener, ContactScreenListener {

    private lateinit var createGroupLayout: LinearLayout

    private lateinit var chatBackgroundLayout: LinearLayout

    private lateinit var sharedMediaLayout: LinearLayout

    private lateinit var callButtonLayout: Button

    private lateinit var videoCallButtonLayout: Button

    private lateinit var chatButtonLayout: Button

    private var broadcastReceiver: BroadcastReceiver? = null

    private var blockReceiver: BroadcastReceiver? = null

    private var contactUpdateReceiver: BroadcastReceiver? = null

    private lateinit var contactImage: ImageView

    private lateinit var collapsingToolbarTopBackground: View

    private lateinit var collapsingToolbarBottomBackground: View

    private lateinit var contactName: TextView

    private lateinit var contactStatus: TextView

    private lateinit var scrollView: NestedScrollView

    private lateinit var recentOutgoingDate: TextView

    private var displayName: String = ""

    private lateinit var contactListDivider: View

    private var zangiContact: ZangiContact? = null

    private var blockedFlag: Boolean = false

    private fun registerReceivers() {
        broadcastReceiver = object : BroadcastReceiver() {
            public override fun onReceive(context: Context, intent: Intent) {
                val state: Mute.MuteType = intent.getSerializableExtra("com.bibimessenger.bibi.MUTE_CHANGED_TYPE") as Mute.MuteType
                val tillWhen: Long = intent.getLongExtra("com.bibimessenger.bibi.MUTE_CHANGED_TILL_WHEN", 0L)
                updateMuteStatus(state, tillWhen, getTextViewFromLayout(notificationLayout), true)
            }
        }
        if (blockReceiver == null) {
            blockReceiver = object : BroadcastReceiver() {
                public override fun onReceive(context: Context, intent: Intent) {
                    if (!isAdded()) {
                        return
                    }
                    doAsync {
                        val message: InstantMessage = intent.getSerializableExtra("com.bibimessenger.bibi.INST_MESSAGE_OBJECT") as InstantMessage? ?: return@doAsync
                        if (addContactEntry(zangiContact, PhoneNumberUtils.extractNumber(message!!.getFrom()), message!!.getStatus(), message!!.getLastActivity())) {
                            activity!!.runOnUiThread(object : Runnable {
                                public override fun run() {
                                    if (activity == null) {
                                        return
                                    }
                                    val layoutText: String = getLayoutText(blockContactLayout)
                                    if (layoutText.contains(resources.getString(R.string.block_contact))) {
                                        var nums: List<ZangiNumber>? = null
                                        if (accountInfo != null) {
                                            nums = accountInfo!!.getZangiNumbers()
                                        } else {
                                            nums = if (zangiContact == null) null else zangiContact!!.getOnlyZangiNumbersList()
                                        }
                                        if (nums == null || nums.isEmpty()) {
                                            contactStatus.setText("")
                                        } else {
                                            if (nums.size == 1) {
                                                val number: ZangiNumber = nums.get(0)
                                                setOnlineStatus(number.getStatus(), number.getLastActivity())
                                            } else {
                                                if (adapter != null) {
                                                    contactStatus.setText("")
                                                    populateNumbers(if (zangiContact == null) null else zangiContact!!.numbers)
                                                }
                                            }
                                            if (message!!.getStatus() < 2) {
                                                setExpanded(true)
                                                setCollapsed(true)
                                            }
                                        }
                                        Logger.d(CLASS_NAME, "!!!!!isOnline=" + message!!.getStatus())
                                    }
                                }

                            })
                        }
                    }
                }
            }
        }
        if (contactUpdateReceiver == null) {
            contactUpdateReceiver = object : BroadcastReceiver() {
                public override fun onReceive(arg0: Context, intent: Intent) {
                    if (zangiContact == null && recentInfo == null && accountInfo == null) {
                        closeScreen()
                        return
                    }
                    setAspectFlag(true)
                    if (intent.action == "com.bibimessenger.bibi.UPDATE_SINGLE_CONTACT_AVATAR") {
                        val number: String? = intent.getStringExtra("com.bibimessenger.bibi.PROFILE_PICTURE_USER_NUMBER")
                        if (zangiContact != null) {
                            if (number == zangiContact!!.getPpUriSuffix()?.replace("+", "")) {
                                presenter.updateAvatar(true)
                                return
                            }
                        }
                        if (recentInfo != null) {
                            if (number == recentInfo!!.getPhoneNumber()?.replace("+", "")) {
                                presenter.updateAvatar(true)
                                return
                            }
                        }
                        if (accountInfo != null) {
                            if (number == accountInfo!!.getPhoneNumber()?.replace("+", "")) {
                                presenter.updateAvatar(true)
                                return
                            }
                        }
                    }
                }
            }
        }
        // Runs on the calling thread, not on a new one
        Thread(object : Runnable {
            public override fun run() {
                if (activity == null) {
                    return
                }
                activity!!.registerReceiver(broadcastReceiver, IntentFilter("com.bibimessenger.bibi.MUTE_CHANGED"))
                val presenceFilter: IntentFilter = IntentFilter()
                presenceFilter.addAction("com.bibimessenger.bibi.updateContactListUI")
                presenceFilter.addAction("com.bibimessenger.bibi.UPDATE_SINGLE_CONTACT_AVATAR")
                activity!!.registerReceiver(contactUpdateReceiver, presenceFilter)
                activity!!.registerReceiver(blockReceiver, IntentFilter("com.bibimessenger.bibi.INST_MESSAGES_RECEIVED"))
                if (canCall) {
                    activity!!.registerReceiver(callReceiver, IntentFilter("com.bibimessenger.bibi.UPDATE_RECENT_LIST_UI_KEY"))
                }
            }
        }).run()
    }

    public override fun onResume() {
        super.onResume()
        if (blockedFlag) {
            blockedFlag = false
            var result: String = "0"
            if (!(if (zangiContact == null) null else zangiContact!!.getPpUriSuffix()).isNullOrEmpty()) {
                result = (Engine.getInstance().getStorageService().getSharedMediaCount(if (zangiContact == null) null else zangiContact!!.getPpUriSuffix())).toString()
            }
            val row = getRowValue(sharedMediaLayout)
            if (row != null) {
                row.text = result
            }
        }
        if (ContactAvatarHelper.isShowing()) {
            zangiContact = ContactAvatarHelper.getContact()
            displayName = zangiContact!!.getDisplayName()
            contactName.setText(displayName)
            ContactAvatarHelper.setShowing(false)
        }
    }

    private fun unregisterReceivers() {
        if (activity == null) {
            return
        }
        if (blockReceiver != null) {
            activity!!.unregisterReceiver(blockReceiver)
            blockReceiver = null
        }
        if (contactUpdateReceiver != null) {
            activity!!.unregisterReceiver(contactUpdateReceiver)
            contactUpdateReceiver = null
        }
        if (broadcastReceiver != null) {
            activity!!.unregisterReceiver(broadcastReceiver)
            broadcastReceiver = null
        }
    }

    private fun setContactImage(crop: Boolean, bitmap: Bitmap?) {
        if (bitmap == null) {
            return
        }
        if (crop) {
            contactImage.setScaleType(ImageView.ScaleType.CENTER_CROP)
            collapsingToolbarTopBackground.show()
            collapsingToolbarBottomBackground.show()
        } else {
            contactImage.setScaleType(ImageView.ScaleType.CENTER)
            collapsingToolbarTopBackground.hide()
            collapsingToolbarBottomBackground.hide()
        }
        contactImage.setImageBitmap(bitmap)
    }

    private fun setOnlineStatus(status: Int, lastActivity: Long) {
        var lastSeenValue: String = ""
        if (status == 1) {
            lastSeenValue = resources.getString(R.string.online)
        } else {
            if (status == 0) {
                if (lastActivity != -1L) {
                    val calendar: Calendar = GregorianCalendar()
                    calendar.setTime(Date(System.currentTimeMillis() - (lastActivity * 1000L)))
                    lastSeenValue = DateTimeUtils.getFriendlyDateString(calendar, false)
                }
            }
        }
        contactStatus.setText(lastSeenValue)
    }

    private fun loadPhoneNumbers(o: Any?) {
        if (o is ZangiContact) {
            phoneNumbers = java.util.ArrayList<String>()
            val numbers = o.numbers
            for (zangiNumber: ZangiNumber in numbers) {
                if (zangiNumber.getNumber() != null) {
                    phoneNumbers?.add(zangiNumber.getNumber())
                }
            }
        }
    }

    private fun updateCallButtons(enable: Boolean) {
        setCallButtonsEnabled(enable)
        if (hasPhoneNumbers()) {
            callButtonLayout.setEnabled(true)
        }
        if (hasUnverifiedNumbers()) {
            zangiOutButtonLayout.setEnabled(true)
        }
    }

    private fun setContactOptionsVisible(contact: Boolean) {
        if (contact) {
            createGroupLayout.show()
            createGroupDivider.show()
            chatBackgroundLayout.show()
            chatBackgroundDivider.show()
            sharedMediaLayout.show()
            sharedMediaDivider.show()
            blockContactLayout.show()
            blockContactDivider.show()
            inviteToZangiLayout.hide()
            inviteToZangiDivider.hide()
            createNewContactLayout.hide()
            createNewContactDivider.hide()
        } else {
            createGroupLayout.hide()
            createGroupDivider.hide()
            chatBackgroundLayout.hide()
            chatBackgroundDivider.hide()
            sharedMediaLayout.hide()
            sharedMediaDivider.hide()
            blockContactLayout.hide()
            blockContactDivider.hide()
            inviteToZangiLayout.show()
            inviteToZangiDivider.show()
            createNewContactLayout.hide()
            createNewContactDivider.hide()
        }
    }

    private fun setCallButtonsEnabled(enable: Boolean) {
        callButtonLayout.setEnabled(enable)
        videoCallButtonLayout.setEnabled(enable)
        chatButtonLayout.setEnabled(enable)
        zangiOutButtonLayout.setEnabled(enable)
    }

    private lateinit var inviteToZangiLayout: LinearLayout

    private lateinit var inviteToZangiDivider: View

    private lateinit var createNewContactLayout: LinearLayout

    private lateinit var createNewContactDivider: View

    private lateinit var createGroupDivider: View

    private lateinit var addToFavoriteDivider: View

    private lateinit var chatBackgroundDivider: View

    private lateinit var sharedMediaDivider: View

    private lateinit var blockContactLayout: LinearLayout

    private lateinit var blockContactDivider: View

    private lateinit var zangiOutButtonLayout: Button

    private var phoneNumbers: java.util.ArrayList<String>? = null

    companion object {
        private var instance: WeakReference<ContactInfoFragment>? = null

        public fun getInstance(): WeakReference<ContactInfoFragment>? {
            return instance
        }

        public fun setInstance(instance: WeakReference<ContactInfoFragment>) {
            ContactInfoFragment.instance = instance
        }
    }
}
