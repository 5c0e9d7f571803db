package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.model.AccountInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentContact
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.impl.ChatService
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.ContactItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ContactScreenListener
import com.zalrebex.zangi.show
import com.bibimessenger.bibi.R
import java.lang.ref.WeakReference

class ContactInfoFragment : BaseScreenFragment(), InfoNumberAdapter.InfoNumberListener, ContactScreenListener {
    private var contact: ZangiContact? = null
    private var zangiRecentGroup: RecentContact? = null
    private var smsContact: SmsConversation? = null
    private var accountInfo: AccountInfo? = null
    private lateinit var contactName: TextView
    private lateinit var contactListDivider: View
    private lateinit var inviteToZangiDivider: View
    private lateinit var createNewContactDivider: View
    private lateinit var createGroupDivider: View
    private lateinit var addToFavoriteDivider: View
    private lateinit var chatBackgroundDivider: View
    private lateinit var sharedMediaDivider: View
    private lateinit var blockContactDivider: View
    private lateinit var parentLayoutV: LinearLayout
    private lateinit var inviteToZangiLayout: LinearLayout
    private lateinit var createNewContactLayout: LinearLayout
    private lateinit var createGroupLayout: LinearLayout
    private lateinit var addToFavoriteLayout: LinearLayout
    private lateinit var chatBackgroundLayout: LinearLayout
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var blockContactLayout: LinearLayout
    private var collapsingToolbarTopBackground: View? = null
    private var canCall = false
    private var adapter: InfoNumberAdapter? = null
    private lateinit var infoNumbersRecyclerView: RecyclerView
    private var recentItems: ArrayList<RecentItem>? = null

    private var avatarBitmap2: Bitmap? = null
    private var blockNumber: ZangiBlockNumber? = null

    private var broadcastReceiver: BroadcastReceiver? = null

    companion object {
        /**
         * Held weakly so this static reference does not keep a destroyed fragment in memory.
         * Callers must handle a cleared reference.
         */
        var instance: WeakReference<ContactInfoFragment> = WeakReference(null)
    }

    private fun bindContact() {
        if (contact != null && contact?.numbers != null) {
            var displayName = contact?.displayName ?: ""
            var nameWithoutPrefix = ""
            var hasZangiNumber = false
            if ((displayName.startsWith("0") || displayName.startsWith("+")) && displayName.length > 1) {
                // Drops the leading "0" or "+" and also the last character, e.g. "+123456" gives
                // "12345". The match below is a substring check against ppUriSuffix, so a shorter
                // fragment still matches.
                nameWithoutPrefix = displayName.substring(1, displayName.length - 1)
            }
            // A name that looks like a number is replaced by the profile name when it matches the contact's number
            if (contact?.ppUriSuffix != null && (TextUtils.isEmpty(displayName) ||
                            (!TextUtils.isEmpty(nameWithoutPrefix) && contact!!.ppUriSuffix!!.contains(nameWithoutPrefix)))) {
                val profile = Engine.getInstance().getZangiProfileService().getProfile(contact?.ppUriSuffix)
                if (profile != null) {
                    displayName = ChatService.getProfileDisplayName(profile, contact?.displayNumber)
                }
            }

            // An empty name leaves whatever text the header already shows.
            if (!TextUtils.isEmpty(displayName)) {
                contactName.text = displayName
            }
            refreshView(parentLayoutV)

            // Favorites need an external contact id and at least one number not yet marked
            // favorite.
            if (contact!!.isAnyNotFavoriteNumber && contact?.extId != null) {
                addToFavoriteLayout.show()
                addToFavoriteDivider.show()
            } else {
                addToFavoriteLayout.hide()
                addToFavoriteDivider.hide()
            }

            if (hasZangiAccount()) {
                blockContactLayout.setRowText(R.string.unblock_contact)
            } else {
                blockContactLayout.setRowText(R.string.block_contact)
            }

            contactListDivider.show()
            setupNumbersList(contact?.numbers)
            loadPhoneNumbers(contact as ZangiContact)

            // A non-Zangi contact still counts as Zangi when its list of Zangi-only numbers is
            // non-empty.
            if (!contact!!.isZangi) {
                if (contact?.onlyZangiNumbersList != null && !contact?.onlyZangiNumbersList!!.isEmpty()) {
                    hasZangiNumber = true
                }
            } else {
                hasZangiNumber = true
            }

            updateCallButtons(hasZangiNumber)
            setContactOptionsVisible(hasZangiNumber)
        }
    }

    // Resets the option rows to their default visibility
    private fun showEvents() {
        inviteToZangiLayout.show()
        inviteToZangiDivider.show()
        createNewContactLayout.show()
        createNewContactDivider.show()
        createGroupLayout.hide()
        createGroupDivider.hide()
        addToFavoriteLayout.hide()
        addToFavoriteDivider.hide()
        chatBackgroundLayout.hide()
        chatBackgroundDivider.hide()
        sharedMediaLayout.hide()
        sharedMediaDivider.hide()
        blockContactLayout.hide()
        blockContactDivider.hide()
        canCall = false
    }

    private fun setupNumbersList(numbers: List<ZangiNumber>?) {
        infoNumbersRecyclerView.show()
        // A new adapter is built on every call. The listener is held weakly so the adapter does
        // not keep this fragment alive.
        adapter = InfoNumberAdapter(context)
        adapter?.setListener(WeakReference<InfoNumberAdapter.InfoNumberListener>(this))
        infoNumbersRecyclerView.adapter = adapter
        fillNumbersAdapter(numbers)
    }

    private fun fillNumbersAdapter(numbers: List<ZangiNumber>?) {
        // With null numbers, the freshly built adapter stays without items.
        if (numbers == null) return
        val viberArray = ArrayList<ContactItem>()
        for (number in numbers) {
            var isZangiNumber = number.isZangi
            // Numbers not flagged as Zangi are checked again through PhoneNumberUtils.
            if (!isZangiNumber) {
                isZangiNumber = PhoneNumberUtils.isZangiNumber(number.number)
            }
            val flag: Boolean
            if (smsContact != null) {
                // Marks the row whose full number matches the open SMS conversation. Otherwise it
                // marks the row whose full number occurs within the recent entry's display number.
                // Only one of the two sources is consulted, and the SMS conversation wins.
                flag = number.fullNumber == smsContact!!.phoneNumber
            } else flag = zangiRecentGroup != null && zangiRecentGroup!!.displayNumber != null &&
                    number.fullNumber != null && zangiRecentGroup!!.displayNumber.contains(number.fullNumber)

            viberArray.add(ContactItem(number.number,
                    number.label,
                    getNumberStatus(number),
                    isZangiNumber,
                    number.isFavorite,
                    flag
            ))
        }
        adapter?.setItems(viberArray)
    }

    private fun bindContactEntry() {
        // Puts every option row back to its default first. All the show/hide calls below override
        // that baseline, so this call must stay first.
        showEvents()

        var isZangiNumber = accountInfo?.numbers != null &&
                accountInfo?.numbers!!.any { it.isZangi }

        val number = PhoneNumberUtils.normalizeNumber(accountInfo?.number, PhoneNumberUtils.getCountryCode(), false)
        val contacts = Engine.getInstance().getContactService()
        val zangiNumber = contacts.getZangiNumber(number)
        // The remote status is fetched only when the number is unknown locally or not known to be
        // Zangi.
        if (zangiNumber == null || !zangiNumber.isZangi) {
            loadNumberStatus(number)
        }

        if (zangiNumber != null) {
            // Puts the account's number, as given before normalization, onto the number object
            // returned by the lookup.
            zangiNumber.number = accountInfo?.number
        }

        val contactInfo = Engine.getInstance().getZangiProfileService().getProfile(accountInfo?.number)
        if (contactInfo != null) {
            accountInfo?.setName(contactInfo.firstName)
        }

        if (accountInfo?.numbers != null) {
            val displayName = accountInfo?.displayName ?: ""
            if (!TextUtils.isEmpty(displayName)) {
                contactName.text = displayName
            }
            val _contact =  ZangiContact()
            _contact.numbers = accountInfo?.numbers
            contactListDivider.show()
            setupNumbersList(accountInfo?.numbers)
            loadPhoneNumbers(_contact)
        }

        if (accountInfo!!.isSavedContact && accountInfo?.contactId != null && (accountInfo == null || accountInfo!!.contactId != -1L)) {
            addToFavoriteLayout.show()
            addToFavoriteDivider.show()
        } else {
            addToFavoriteLayout.hide()
            addToFavoriteDivider.hide()
        }

        updateCallButtons(isZangiNumber)

        setContactOptionsVisible(isZangiNumber)

        // Runs after setContactOptionsVisible so the invite row stays hidden for a Zangi account
        // or when there is no invite address.
        if (isZangiNumber || accountInfo?.inviteAddress == null) {
            inviteToZangiLayout.hide()
            inviteToZangiDivider.hide()
        }

        // The create-contact row is shown in every case, after all the other visibility changes.
        createNewContactLayout.show()
    }

    private fun bindRecentContact() {
        contact = ZangiContact()
        val number = PhoneNumberUtils.normalizeNumber(zangiRecentGroup?.displayNumber, PhoneNumberUtils.getCountryCode(), false)
        val contacts = Engine.getInstance().getContactService()
        var zangiNumber = contacts.getZangiNumber(number)
        if (zangiNumber == null || !zangiNumber.isZangi) {
            loadNumberStatus(number)
        }

        if (zangiNumber == null) {
            zangiNumber = ZangiNumber()
            zangiNumber.label = getString(R.string.title_mobile)

        }
        // The row shows the recent entry's own display number, not the normalized form used for
        // the lookups.
        zangiNumber.number = zangiRecentGroup?.displayNumber

        var displayName = zangiRecentGroup?.displayNumber
        val contactInfo = Engine.getInstance().getZangiProfileService().getProfile(zangiRecentGroup?.displayNumber)

        if (contactInfo != null) {
            contact?.firstName = contactInfo.firstName
            if (!TextUtils.isEmpty(contactInfo.firstName)) {
                displayName = contactInfo.firstName
            }

            contact?.lastName = contactInfo.lastName
            if (!TextUtils.isEmpty(contactInfo.lastName)) {
                // For example, "Ann" and "Lee" give "Ann Lee", and an empty first name gives
                // "Lee". With no profile, the recent entry's display number stays as the name.
                displayName = if (!TextUtils.isEmpty(contactInfo.firstName)) {
                    contactInfo.firstName + " " + contactInfo.lastName
                } else {
                    contactInfo.lastName
                }
            }
        }

        // The normalized number becomes the profile suffix, so later profile lookups for this
        // contact use the normalized form.
        contact?.setPpUriSuffix(number)
        contact?.displayNumber = displayName
        if (!TextUtils.isEmpty(displayName)) {
            contact?.name = displayName
        } else if (TextUtils.isEmpty(contact?.name)) {
            contact?.name = zangiRecentGroup?.displayNumber
        }

        contactName.text = displayName

        // The favorite row is offered only when the number belongs to a saved contact.
        val contact2 = Engine.getInstance().getContactService().getContactByNumber(number)
        if (contact2 != null) {
            addToFavoriteLayout.show()
            addToFavoriteDivider.show()
        } else {
            addToFavoriteLayout.hide()
            addToFavoriteDivider.hide()
        }

        val numbers = ArrayList<ZangiNumber>()
        numbers.add(zangiNumber)
        contact?.setNumbers(numbers)
        // Holds the same single number object that was stored on the contact.
        val viberArray = ArrayList<ZangiNumber>()
        viberArray.add(zangiNumber)

        setupNumbersList(viberArray)

        contactListDivider.show()
    }

}
