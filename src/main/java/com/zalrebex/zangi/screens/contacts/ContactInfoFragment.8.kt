package com.zalrebex.zangi.screens.contacts

import android.content.Intent
import android.text.TextUtils
import android.util.Pair
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.navigation.ChatNavigator
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.listeners.OnItemClickListener
import com.zalrebex.zangi.core.helpers.AppConstants
import com.zalrebex.zangi.core.helpers.PermissionUtils
import com.zalrebex.zangi.core.helpers.ZangiEngineUtils
import com.zalrebex.zangi.core.model.AccountInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentContact
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.ContactScreenListener
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.bibimessenger.bibi.R
import java.lang.ref.WeakReference
import java.util.ArrayList

class ContactInfoFragment : BaseScreenFragment(),
        InfoNumberAdapter.InfoNumberListener,
        ContactScreenListener {
    private var contact: ZangiContact? = null
    private var recentContact: RecentContact? = null
    private var smsContact: SmsConversation? = null
    private var accountInfo: AccountInfo? = null

    private lateinit var parentLayoutR: RelativeLayout

    private var contactInfoLayout: LinearLayout? = null

    var includeNonZangi = true

    private var collapsingToolbarTopBackground: View? = null

    /**
     * Read lazily because fragment resources are only available once the fragment is attached, so
     * the first access must come after attach.
     */
    private val TEXT_VIEW_Y: Int by lazy { resources.getDimension(R.dimen.contact_image_text_x).toInt() }

    /**
     * The three dimensions are added as floats and truncated once, e.g. 8.5 + 20.5 + 40.5 = 69.5
     * px gives 69.
     */
    private val NAME_STATUS_LAYOUT_Y: Int by lazy {
        (resources.getDimension(R.dimen.contact_status_bottom_padding) +
                resources.getDimension(R.dimen.item_status_height) +
                resources.getDimension(R.dimen.contact_name_status_height)).toInt()
    }

    private val CONTACT_IMAGE_HEIGHT: Int by lazy {
        (resources.getDimension(R.dimen.app_bar_height) +
                resources.getDimension(R.dimen.short_margin) +
                resources.getDimension(R.dimen.contact_image_size)).toInt()
    }

    private val STATUS_BAR_HEIGHT: Int by lazy { resources.getDimension(R.dimen.status_bar_height).toInt() }

    private lateinit var parentLayoutV: LinearLayout

    private var contactStatus: TextView? = null

    private var chatBackgroundDivider: View? = null

    private lateinit var progressBar: ProgressBar

    private var collapsingContainer: RelativeLayout? = null

    private lateinit var addToFavoriteLayout: LinearLayout

    /**
     * Opens a conversation directly when only one number can be chosen; otherwise it lets the user
     * pick from a bottom sheet.
     */
    private fun startMessage() {
        // Reset on every entry so the bottom sheet lists non-Zangi numbers as well.
        includeNonZangi = true
        var c = contact
        // With no contact, a temporary contact is built from the account info so the same number
        // logic applies.
        if (c == null) {
            if (accountInfo != null) {
                c = ZangiContact()
                c.numbers = accountInfo!!.getNumbers()
                c.extId = accountInfo!!.getExtId()
                c.name = accountInfo!!.getName()
            } else {
                return
            }
        }
        val numbersList = c.numbers
        if (numbersList == null || numbersList.isEmpty()) {
            return
        }
        // A single number skips the picker entirely.
        if (c.numbers != null && c.numbers?.size == 1) {
            // An SMS conversation is already underneath this screen, so going back reuses it
            // instead of stacking a second one.
            if (smsContact != null) {
                activity!!.onBackPressed()
                return
            }
            val number = numbersList[0]
            // Non-phone identifiers are passed as they are; phone numbers are reduced from their
            // full form first.
            if (ZangiEngineUtils.isNotPhoneNumber(number.number)) {
                openConversation(number.number, c.name, contact, false)
            } else {
                openConversation(ZangiEngineUtils.getNumberFromFullNumber(number.fullNumber), c.name, c, false)
            }
            return
        }

        // With several numbers but exactly one Zangi number, that number is chosen without asking.
        val list = c.onlyZangiNumbersList
        if (list != null && !list.isEmpty()) {
            if (list.size == 1) {
                if (smsContact != null) {
                    activity!!.onBackPressed()
                    return
                }
                val number = numbersList[0]
                if (ZangiEngineUtils.isNotPhoneNumber(number.number)) {
                    val free = list[0]
                    openConversation(free.number, c.name, contact, false)
                } else {
                    val free = list[0]
                    openConversation(ZangiEngineUtils.getNumberFromFullNumber(ZangiEngineUtils.getNumberFromFullNumber(free.fullNumber)), c.name, c, false)
                }
                return
            }
        }
        val adapter = NumbersBottomSheetAdapter(
            activity,
            c,
            NumbersBottomSheetAdapter.DisplayMode.ALL,
            includeNonZangi
        )
        showNumbersBottomSheet(
            ContactAction.MESSAGE,
            resources.getText(R.string.message_from_message) as String,
            adapter
        )
    }

    /**
     * Same selection order as startMessage: single number, then single Zangi number, then the
     * picker with the given action and title.
     */
    private fun startChat(action: ContactAction, title: String) {
        includeNonZangi = true
        var c = contact
        if (c == null) {
            if (accountInfo != null) {
                c = ZangiContact()
                c.numbers = accountInfo!!.getNumbers()
                c.extId = accountInfo!!.getExtId()
            } else {
                return
            }
        }
        val numbersList = c.numbers
        if (numbersList == null || numbersList.isEmpty()) {
            return
        }

        // Read once and used to normalize whichever number is called.
        val accountZipCode = ZangiEngineUtils.getZipCode()
        if (numbersList.size == 1) {
            val number = numbersList[0]
            if (ZangiEngineUtils.isNotPhoneNumber(number.number)) {
                callWithZipCode(numbersList[0].number, accountZipCode)
            } else {
                val fullNumber = ZangiEngineUtils.getNumberFromFullNumber(number.fullNumber)
                callWithZipCode(fullNumber, accountZipCode)
            }
            return
        }

        val list = c.onlyZangiNumbersList
        if (list != null && !list.isEmpty()) {
            if (list.size == 1) {
                callWithZipCode(list[0].number, accountZipCode)
                return
            }
        }

        showNumbersBottomSheet(
            action,
            title,
            NumbersBottomSheetAdapter(
                activity,
                c,
                NumbersBottomSheetAdapter.DisplayMode.ALL,
                includeNonZangi
            )
        )
    }

    /**
     * The click index is looked up in adapter.getZangiNumbers(), so the rows shown must follow
     * that list's order.
     */
    private fun showNumbersBottomSheet(action: ContactAction, title: String, adapter: NumbersBottomSheetAdapter) {
        val bottomSheetFragment = NumbersBottomSheetFragment()
        bottomSheetFragment.setOnItemClickListener(object :
            OnItemClickListener {
            override fun onClick(i: Int) {
                onActionSelected(action, adapter.getZangiNumbers()[i].number)
            }

        })
        bottomSheetFragment.setAdapter(adapter)
        bottomSheetFragment.setTitle(title)
        bottomSheetFragment.show(activity!!.supportFragmentManager, "Numbers Bottom Sheet")
    }

    private fun onActionSelected(action: ContactAction, number: String) {
        // An empty selection does nothing.
        if (TextUtils.isEmpty(number)) {
            return
        }
        when (action) {
            ContactAction.FREE_CALL,
            ContactAction.FREE_VIDEO_CALL -> {
                val accountZipCode = ZangiEngineUtils.getZipCode()
                callWithZipCode(number, accountZipCode)
            }
            ContactAction.MESSAGE -> {
                val accountZipCode = ZangiEngineUtils.getZipCode()
                // Normalized so the comparison with the open SMS conversation ignores formatting
                // differences.
                val c = ZangiEngineUtils.normalizeNumber(number, accountZipCode, false)
                // The chosen number matches the SMS conversation underneath, so going back returns
                // to it rather than opening a duplicate.
                if (smsContact != null && smsContact?.getNumber() == c) {
                    activity!!.onBackPressed()
                } else {
                    openConversation(number, contact?.name, contact, false)
                }
            }
            ContactAction.CALL_OUT -> ChatNavigator.startCallOut(
                activity,
                number,
                object : ConversationFragment.BooleanCallback {
                    override fun callback(isBlocked: Boolean) {
                        // A blocked result switches the screen to the blocked-contact layout.
                        if (isBlocked) applyLayout(
                            contactInfoLayout,
                            R.string.block_contact
                        )
                    }

                })
            ContactAction.CALL_BACK -> callNumber(number)
            ContactAction.CHAT_BACKGROUND -> {
                // When the permission is already held this returns true and the background opens
                // at once; otherwise the listener opens it after the user grants it.
                if (PermissionUtils.checkPermission(
                        activity,
                        1007,
                        true,
                        object : PermissionUtils.PermissionResultListener {
                            override fun onResult(
                                results: ArrayList<Pair<String, Boolean>>,
                                isGranted: Boolean
                            ) {
                                if (isGranted) openChatBackground(number)
                            }
                        })
                ) {
                    openChatBackground(number)
                }
            }
            ContactAction.ADD_TO_FAVORITE -> {
                setFavoriteNumber(number, true)
                // The add-to-favorite row is hidden once every number of the contact is a
                // favorite.
                if (!contact?.isAnyNotFavoriteNumber!!) addToFavoriteLayout.hide()
            }
            ContactAction.INVITE -> inviteNumber(number)
            ContactAction.CREATE_GROUP -> createGroup(number, contact?.extId)
            else -> {
            }
        }
    }

    /**
     * Chooses whose chat background to edit: the contact's Zangi numbers come first, then the
     * recent contact's display number.
     */
    private fun chooseBackground() {
        includeNonZangi = true
        val c = contact
        val r = recentContact
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        if (c != null && c.onlyZangiNumbersList != null) {
            val list = c.onlyZangiNumbersList
            // A contact without Zangi numbers falls back to the recent contact's display number.
            if (list.isEmpty()) {
                if (r != null && r.displayNumber != null && r.displayNumber.isNotEmpty()) {
                    // Backgrounds are keyed by phone number, so other identifiers are rejected
                    // with a toast.
                    if (ZangiEngineUtils.isNotPhoneNumber(recentContact?.displayNumber)) {
                        BaseScreenFragment.showToast(activity, R.string.invalid_number)
                        return
                    }
                    intent.putExtra(AppConstants.userIndividualBackgroundKey, r.displayNumber)
                    startActivity(intent)
                }
            } else {
                // More than one Zangi number needs the picker; exactly one opens the background
                // screen directly.
                if (c.onlyZangiNumbersList?.size!! > 1) {
                    val adapter = NumbersBottomSheetAdapter(
                        activity,
                        c,
                        NumbersBottomSheetAdapter.DisplayMode.ALL,
                        includeNonZangi
                    )
                    showNumbersBottomSheet(
                        ContactAction.CHAT_BACKGROUND,
                        resources.getText(R.string.chat_bg) as String,
                        adapter
                    )
                } else if (c.onlyZangiNumbersList?.size == 1) {
                    if (ZangiEngineUtils.isNotPhoneNumber(c.onlyZangiNumbersList!![0].number)) {
                        BaseScreenFragment.showToast(activity, R.string.invalid_number)
                        return
                    }
                    intent.putExtra(AppConstants.userIndividualBackgroundKey, c.onlyZangiNumbersList!![0].number)
                    startActivity(intent)
                }
            }
        } else if (r != null && r.displayNumber != null && r.displayNumber.isNotEmpty()) {
            if (ZangiEngineUtils.isNotPhoneNumber(recentContact?.displayNumber)) {
                BaseScreenFragment.showToast(activity, R.string.invalid_number)
                return
            }
            intent.putExtra(AppConstants.userIndividualBackgroundKey, r.displayNumber)
            startActivity(intent)
        }
    }

    /**
     * Numbers are matched by normalized form, so every stored entry equal to the chosen number
     * changes, not only an exact string match.
     */
    private fun setFavoriteNumber(number: String, isFavorite: Boolean) {
        if (contact != null) {
            val favoriteNumbers = ArrayList<ZangiNumber>()
            for (num in contact!!.numbers) {
                if (ZangiEngineUtils.normalizeNumber(
                        num.number,
                        ZangiEngineUtils.getZipCode(),
                        false
                    ) == ZangiEngineUtils.normalizeNumber(
                        number,
                        ZangiEngineUtils.getZipCode(),
                        false
                    )
                ) favoriteNumbers.add(
                    num
                )
            }
            for (num in favoriteNumbers) {
                num.setFavorite(isFavorite)
            }
            // Persisted first, then announced by broadcast, then the on-screen list is refreshed
            // from the updated numbers.
            Engine.getInstance().getContactService().updateContact(contact, false)
            ZangiApplication.getContext().sendBroadcast(Intent("com.bibimessenger.bibi.favoriteAdd"))
            fillNumbersAdapter(contact!!.numbers)
        }
    }

    fun callNumber(zangiNumber: String) {
        // Blocked numbers get an unblock prompt instead of a call-back request.
        if (Engine.getInstance().getBlockContactService().getBlockedContact(zangiNumber) == null) {
            // Must run before showProgress, because progressBar is a lateinit assigned only inside
            // ensureProgressOverlay.
            ensureProgressOverlay()
            showProgress(collapsingContainer, parentLayoutR, progressBar)
            // When requestCallBack returns false the overlay is removed here; otherwise it stays
            // visible.
            if (!requestCallBack(zangiNumber, collapsingContainer, view)) {
                hideProgressOverlay()
            }
        } else {
            ChatNavigator.showUnblockDialog(activity, zangiNumber, object : ConversationFragment.BooleanCallback{
                override fun callback(isBlocked: Boolean) {
                    if(isBlocked) applyLayout(contactInfoLayout, R.string.block_contact)
                }
            })
        }
    }

    /**
     * Creates the overlay once and keeps it, so repeated calls do not add a second container to
     * parentLayoutR.
     */
    private fun ensureProgressOverlay() {
        if (collapsingContainer == null) {
            collapsingContainer = RelativeLayout(context)
            collapsingContainer?.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT)
            progressBar = ProgressBar(context)
            // The bar is 200 dp wide and 7 dp high.
            val rl = RelativeLayout.LayoutParams(dpToPx(200), dpToPx(7))
            rl.addRule(RelativeLayout.END_OF)
            progressBar.layoutParams = rl
            collapsingContainer?.addView(progressBar)
            parentLayoutR.addView(collapsingContainer)
        }
    }

    private fun hideProgressOverlay() {
        collapsingContainer?.hide()
        // Re-enables the tab layout and the contact layout so the screen accepts input again.
        HomeActivity.tabLayout.isEnabled = true
        setViewEnabled(parentLayoutV, true)
    }

    private fun openChatBackground(number: String) {
        if (ZangiEngineUtils.isNotPhoneNumber(number)) {
            BaseScreenFragment.showToast(activity, R.string.invalid_number)
            return
        }
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        intent.putExtra(AppConstants.userIndividualBackgroundKey, number)
        startActivity(intent)
    }

    private fun callWithZipCode(number: String, accountZipCode: String) {
        // The block lookup uses the normalized number, while the call and the stored preference
        // use the number as given.
        val callNumber = ZangiEngineUtils.normalizeNumber(number, accountZipCode, true)
        if (Engine.getInstance().getBlockContactService().getBlockedContact(callNumber) == null) {
            ChatNavigator.startCall(activity, number)
            preferencesService.putString("IDENTITI_CALL_NUMBER.com.bibimessenger.bibi.core.c.b", number, true)
        } else {
            ChatNavigator.showUnblockDialog(activity, callNumber, object : ConversationFragment.BooleanCallback{
                override fun callback(isBlocked: Boolean) {
                    if (isBlocked) applyLayout(contactInfoLayout, R.string.block_contact)
                }
                
            })
        }
    }

    companion object {
        /**
         * Held weakly so this static reference does not keep a destroyed fragment alive; callers
         * must handle a cleared reference or null.
         */
        private var instance: WeakReference<ContactInfoFragment>? = null

        fun getInstance(): WeakReference<ContactInfoFragment>? {
            return instance
        }

        fun setInstance(instance: WeakReference<ContactInfoFragment>) {
            ContactInfoFragment.instance = instance
        }
    }
}
