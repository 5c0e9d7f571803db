package com.zalrebex.zangi.screens.contacts

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Pair
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.AddContact
import com.zalrebex.zangi.ContactAvatarHelper
import com.zalrebex.zangi.navigation.ChatNavigator
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.core.helpers.AppConstants
import com.zalrebex.zangi.core.helpers.PermissionUtils
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.model.AccountInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentContact
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.ContactData
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ContactScreenListener
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.bibimessenger.bibi.R
import java.lang.ref.WeakReference

class ContactInfoFragment : BaseScreenFragment(),
        InfoNumberAdapter.InfoNumberListener,
        ContactScreenListener {

    /**
     * Nullable because it is only assigned when a receiver is registered.
     */
    private var blockReceiver2: BroadcastReceiver? = null;
    private var includeNonZangi = true
    private var collapsed = false
    private var blockedFlag = false
    private var callEnabled = false

    private val isGroup: Boolean = false

    private var contact: ZangiContact? = null
    private var recentContact: RecentContact? = null
    private var accountInfo: AccountInfo? = null
    private lateinit var blockContactLayout: LinearLayout
    private lateinit var addToFavoriteLayout: LinearLayout
    private var contactOptionsLayout: LinearLayout ?= null
    private var callOutDivider: View ?= null
    private var freeCallDivider: View ?= null
    private var videoCallDivider: View ?= null
    private var phoneNumbers: ArrayList<String>? = null
    private var collapsingContainer: RelativeLayout ?= null
    private var contactStatus: TextView ?= null
    private var contactInfoView: View ?= null
    private var optionsMenu: Menu ?= null
    private var blockChecked = false
    /**
     * These lazies are declared without initializers, so each must be assigned in an init block or
     * constructor before the class compiles.
     */
    private val freeCallLazy: Lazy<Any>
    private val COLLAPSING_TOOLAR_OFFSET: Lazy<Any>
    private val videoCallLazy: Lazy<Any>
    private val callOutLazy: Lazy<Any>
    private val inviteLazy: Lazy<Any>
    private val createGroupLazy: Lazy<Any>
    private val addToFavoriteLazy: Lazy<Any>

    private var allowCallOut = true


    private fun openAddContact() {
        collapsed = true
        val phoneNumbers = ArrayList<String>()

        val zangiContact = contact
        if (zangiContact != null) {
            // Each number's full form is added in order, and duplicates are kept.
            for (number: ZangiNumber in zangiContact.numbers) {
                phoneNumbers.add(number.fullNumber)
            }
            var displayName = zangiContact.displayName
            var firstName = zangiContact.firstName
            var lastName = zangiContact.lastName
            // A name that starts with "+" and contains the last name is not carried into the
            // add-contact form. The display name becomes empty and both name parts become null.
            if (zangiContact.name != null && zangiContact.lastName != null && zangiContact.name!!.startsWith("+") && zangiContact.name!!.contains(zangiContact.lastName!!)) {
                displayName = ""
                firstName = null
                // firstName was set to null on the line above, so lastName also ends up null here.
                lastName = firstName
            }
            val aContact = ContactData(displayName, firstName, lastName, phoneNumbers, zangiContact.extId, zangiContact.id)
            // The contact data is handed to AddContact through ContactAvatarHelper because the
            // Intent below carries no extras. Both setters must run before the activity starts.
            ContactAvatarHelper.setContacts(aContact)
            ContactAvatarHelper.setContact(zangiContact)
        }

        val intent = Intent(context, AddContact().javaClass)
        // This throws if the fragment is not attached, since context is null then.
        context!!.startActivity(intent)
    }

    fun startAddContact() {
        collapsed = true
        if (recentContact != null || accountInfo != null) {
            if (recentContact != null) {
                AbstractZangiActivity.startAddContactActivity(activity as Context, recentContact!!.number, "", true)
            } else if (accountInfo != null) {
                val aPhoneNumbers = ArrayList<String>()
                var aZangiNumbers = ArrayList<ZangiNumber>()
                if (accountInfo != null) {
                    collapsed = false
                    if (accountInfo!!.numbers != null) {
                        // The unchecked cast needs numbers to be an ArrayList at runtime. It
                        // shares the same list rather than copying it.
                        aZangiNumbers = accountInfo!!.numbers as ArrayList<ZangiNumber>
                        for (number: ZangiNumber in accountInfo!!.numbers!!) {
                            aPhoneNumbers.add(number.fullNumber)
                        }
                    }
                    val aContact = ContactData(accountInfo!!.displayName, null, null, aPhoneNumbers, null, null, aZangiNumbers)

                    ContactAvatarHelper.setContacts(aContact)
                }
                AbstractZangiActivity.startAddContactActivity(activity as Context, true)
            } else {
                AbstractZangiActivity.startAddContactActivity(
                    activity as Context,
                    accountInfo?.phoneNumber, accountInfo?.displayName, true
                )
            }
        }

    }

    private fun showInviteOptions() {
        includeNonZangi = false
        if (phoneNumbers != null && phoneNumbers!!.isNotEmpty()) {
            // With a single number, no chooser is shown and the action runs on that number
            // directly.
            if (phoneNumbers!!.size == 1) {
                callNumber(phoneNumbers!![0])
            } else {
                val adapter = NumbersBottomSheetAdapter(
                    activity as Context,
                    contact,
                    NumbersBottomSheetAdapter.DisplayMode.ALL, includeNonZangi
                )
                val allNumbers = adapter
                showNumbersBottomSheet(ContactAction.INVITE, resources.getText(R.string.invite_by_SMS) as String, allNumbers)
            }
        }
    }

    private fun chooseNumberForGroup() {
        // With no contact, a temporary contact is built from accountInfo's numbers and extId. If
        // both are null, the method returns without doing anything.
        val zangiContact = contact ?: run {
            accountInfo?.let {
                ZangiContact().apply {
                    numbers = it.numbers
                    extId = it.extId
                }
            } ?: return
        }

        val numbers = zangiContact.numbers

        if (numbers != null && numbers.isNotEmpty()) {
            if (numbers.size == 1) {
                callNumberWithExtId(numbers[0].number, zangiContact.extId)
            } else {
                val list = zangiContact.onlyZangiNumbersList

                // When there are several numbers but exactly one Zangi number, the bottom sheet is
                // skipped.
                if (list != null && list.isNotEmpty() && list.size == 1) {
                    callNumberWithExtId(numbers[0].number, numbers[0].contactExtId)
                } else {
                    val adapter = NumbersBottomSheetAdapter(
                        activity as Context,
                        zangiContact,
                        NumbersBottomSheetAdapter.DisplayMode.ALL,
                        true
                    )

                    showNumbersBottomSheet(ContactAction.CREATE_GROUP, resources.getText(R.string.choose_number) as String, adapter)
                }
            }
        }
    }

    private fun addToFavorites() {
        includeNonZangi = false
        if (phoneNumbers != null && phoneNumbers!!.isNotEmpty()) {
            if (phoneNumbers!!.size == 1) {
                setFavoriteNumber(phoneNumbers!![0], true)
                hide(addToFavoriteLayout)
            } else {
                val adapter = NumbersBottomSheetAdapter(
                    activity as Context,
                    contact,
                    NumbersBottomSheetAdapter.DisplayMode.NO_FAVORITES, includeNonZangi
                )
                // An adapter with no rows means there is nothing left to offer. The favorite row
                // is hidden instead of showing an empty sheet.
                if (adapter.count > 0) {
                    showNumbersBottomSheet(ContactAction.ADD_TO_FAVORITE, resources.getText(R.string.add_to_favorites) as String, adapter)
                } else {
                    hide(addToFavoriteLayout)
                }
            }
        }
    }


    private fun requestContactsPermission() {
        // When checkPermission returns false, the listener handles the later result and
        // chooseBackground is not reached on this call.
        if (!PermissionUtils.checkPermission(
                activity as Context,
                1007,
                true,
                object : PermissionUtils.PermissionResultListener {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allPermissionsAllowed: Boolean) {
                        if (allPermissionsAllowed) {
                            refreshContactInfo(this@ContactInfoFragment)
                        }
                    }
                }
            )
        ) {
            return
        }

        chooseBackground()
    }

    private fun openSharedMedia() {
        val defaultRegion: String?
        defaultRegion = PhoneNumberUtils.getDefaultRegion()

        if (contact != null) {
            val tmpNumbers = contact!!.onlyZangiNumbersList
            if (tmpNumbers != null) {
                // Numbers that formatNumber returns as null are dropped by mapNotNull. The array
                // can therefore be shorter than the Zangi number list.
                val phoneNumbers = (0 until tmpNumbers.size).map { contact?.onlyZangiNumbersList!![it].number }.mapNotNull { longNumber -> PhoneNumberUtils.formatNumber(longNumber, defaultRegion, false) }.toTypedArray()
                val fileListActivity = Intent(activity as Context, SharedMediaActivity::class.java)
                fileListActivity.putExtra(AppConstants.userPhoneNumberForMediaKey, phoneNumbers)
                startActivity(fileListActivity)
                blockedFlag = true
            }
        }
    }

    private fun toggleBlockContact() {
        val numbers = ArrayList<String>()
        if (contact != null) {
            val defaultRegion = PhoneNumberUtils.getDefaultRegion()
            val contactNumbers = contact!!.numbers
            // Deduplication happens after formatting, so different stored forms that format to the
            // same string give one entry.
            for (number in contactNumbers) {
                val phoneNumber = PhoneNumberUtils.formatNumber(number.number, defaultRegion, false)
                if (phoneNumber != null && !numbers.contains(phoneNumber)) {
                    numbers.add(phoneNumber)
                }
            }
        }

        // The row's current text decides the direction. Text equal to block_contact blocks the
        // numbers, and any other text unblocks them. If the contact is null, an empty list is
        // passed.
        if (getRowText(blockContactLayout) == activity!!.getString(R.string.block_contact)) {
            blockNumbers(numbers, getRowLabel(blockContactLayout))
        } else {
            unblockNumbers(numbers, getRowLabel(blockContactLayout))
        }
    }

    private fun requestCallOutPermission() {
        if (!PermissionUtils.checkPermission(
                activity as Context,
                1001,
                true,
                object : PermissionUtils.PermissionResultListener {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allPermissionsAllowed: Boolean) {
                        if (allPermissionsAllowed) {
                            updateContactInfo(this@ContactInfoFragment)
                        }
                    }
                }
            )
        ) {
            return
        }

        showCallOutOptions()
    }

    private fun requestVideoCallPermission() {
        if (!PermissionUtils.checkPermission(
                activity as Context,
                1009,
                true,
                object : PermissionUtils.PermissionResultListener {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allPermissionsAllowed: Boolean) {
                        if (allPermissionsAllowed) {
                            updateTextViewHeight(this@ContactInfoFragment)
                        }
                    }
                }
            )
        ) {
            return
        }

        startVideoCall()
    }

    private fun requestFreeCallPermission() {
        if (!PermissionUtils.checkPermission(
                activity as Context,
                1001,
                true,
                object : PermissionUtils.PermissionResultListener {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allPermissionsAllowed: Boolean) {
                        if (allPermissionsAllowed) {
                            updateTextViewWidth(this@ContactInfoFragment)
                        }
                    }
                }
            )
        ) {
            return
        }

        startFreeCall()
    }

    private fun startFreeCall() {
        ChatNavigator.canMakeCall(false)
        startChat(ContactAction.FREE_CALL, resources.getText(R.string.free_call) as String)
    }

    private fun startVideoCall() {
        if (!ChatNavigator.canMakeCall(true)) {
            return
        }

        startChat(ContactAction.FREE_VIDEO_CALL, resources.getText(R.string.video_call) as String)
    }

    private fun showCallOutOptions() {
        includeNonZangi = false

        // If either the contact or the phone number list is missing, a contact is built from
        // accountInfo's numbers, extId and name. The method returns when accountInfo is also null.
        val zangiContact = if (contact == null || phoneNumbers == null) {
            accountInfo?.let {
                ZangiContact().apply {
                    numbers = it.numbers
                    extId = it.extId
                    name = it.name
                }
            } ?: return
        } else contact!!

        // Only phoneNumbers decides the path here. When it is null or empty, nothing is shown even
        // if a contact was built above.
        if (phoneNumbers != null && phoneNumbers!!.isNotEmpty()) {
            if (phoneNumbers!!.size == 1) {

                val number = phoneNumbers!![0]
                ChatNavigator.confirmBlockContact(activity as Activity, number, object : ConversationFragment.BooleanCallback {
                    override fun callback(confirmed: Boolean) {
                        if (confirmed) {
                            applyLayout(this@ContactInfoFragment, getBlockContactLayout(this@ContactInfoFragment), R.string.block_contact)
                        }
                    }
                })
            } else {
                val adapter = NumbersBottomSheetAdapter(
                    activity as Context,
                    zangiContact, NumbersBottomSheetAdapter.DisplayMode.ALL, includeNonZangi
                )
                val allNumbers = adapter
                showNumbersBottomSheet(ContactAction.CALL_OUT, resources.getText(R.string.call_out) as String, allNumbers)
            }
        }
    }

    companion object {
        /**
         * The companion holds the fragment weakly, so this static field does not keep a destroyed
         * fragment alive. Callers must handle get() returning null.
         */
        var instance: WeakReference<ContactInfoFragment> = WeakReference<ContactInfoFragment>(null)
    }
}
