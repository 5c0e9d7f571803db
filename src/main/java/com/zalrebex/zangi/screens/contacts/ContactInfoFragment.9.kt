package com.zalrebex.zangi.screens.contacts

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.os.Build
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.events.RegistrationEvent
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.helpers.AppConstants
import com.zalrebex.zangi.core.helpers.Logger
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.model.AccountInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.recent.RecentContact
import com.zalrebex.zangi.core.services.impl.ContactManager
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.ContactItem
import com.zalrebex.zangi.navigation.ChatNavigator
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.actions.ContactActionsView
import com.zalrebex.zangi.screens.ContactScreenListener
import com.zalrebex.zangi.utils.DateUtils
import com.zalrebex.zangi.utils.DialogUtils
import com.bibimessenger.bibi.R
import java.lang.ref.WeakReference
import java.util.Date
import java.util.GregorianCalendar
import kotlin.math.pow

class ContactInfoFragment : BaseScreenFragment(), InfoNumberAdapter.InfoNumberListener, ContactScreenListener {

    private var menuHandler: ContactActionsView? = null
    private val TAG = ContactInfoFragment::class.java.canonicalName


    private val freeCall by lazy(LazyThreadSafetyMode.NONE) {
        resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Lazy so resources are read only on first use, after the fragment is attached. NONE skips
     * locking, so these values must be read on the main thread only.
     */
    private val collapsedHeight by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.toolbar_height_collapsed).toInt()
    }

    /**
     * This is half of dp56 in whole pixels. For example, 147 px gives 73.5, truncated to 73.
     */
    private val COLLAPSING_TOOLAR_OFFSET by lazy(LazyThreadSafetyMode.NONE) {
        (resources.getDimension(R.dimen.dp56).toInt() * 2.0.pow(-1.0)).toInt()
    }

    private val TEXT_VIEW_HEIGHT by lazy(LazyThreadSafetyMode.NONE) {
        // This is a ratio of two text sizes, not a pixel height. For example, 20 / 16 gives 1.25.
        resources.getDimension(R.dimen.toolbar_text_size) / resources.getDimension(R.dimen.toolbar_text_size_collapsed)
    }

    private val TEXT_VIEW_WIDTH by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.contact_image_size_small).toInt().toFloat()
    }

    private val TEXT_VIEW_X by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.toolbar_contact_name_margin) -
                resources.getDimension(R.dimen.contact_image_size_small) * 0.1f
    }

    private val TEXT_VIEW_Y by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.toolbar_contact_name_margin) +
                resources.getDimension(R.dimen.toolbar_contact_name_margin) +
                resources.getDimension(R.dimen.toolbar_contact_device_state_margin) -
                ((resources.getDimension(R.dimen.toolbar_height_collapsed) -
                        resources.getDimension(R.dimen.toolbar_text_size_collapsed) -
                        resources.getDimension(R.dimen.toolbar_text_size))) / 2.0f -
                (resources.getDimension(R.dimen.toolbar_height_collapsed) -
                        resources.getDimension(R.dimen.contact_image_size_top) / 2.0f - resources.getDimension(R.dimen.spacing_small)) * (1.0f - resources.getDimension(
                    R.dimen.toolbar_text_size_collapsed
                ) / resources.getDimension(R.dimen.toolbar_text_size))
    }

    private val NAME_STATUS_LAYOUT_Y by lazy(LazyThreadSafetyMode.NONE) {
        (resources.getDimension(R.dimen.toolbar_height_collapsed) -
                resources.getDimension(R.dimen.contact_image_size_top) * 0.5f -
                resources.getDimension(R.dimen.spacing_small))
    }

    private val CONTACT_IMAGE_HEIGHT by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.contact_image_size_small).toInt()
    }

    private val STATUS_BAR_HEIGHT by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.dp60).toInt()
    }

    /**
     * This is not lazy, so it is evaluated when the fragment is constructed.
     */
    private val COLL_BOTTOM_LENGTH = dpToPx(30)

    private val TEXT_SIZE_START by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.spacing_large)
    }

    private val TEXT_SIZE_END by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.spacing_normal)
    }

    private val TEXT_SIZE_STATUS by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.spacing_normal)
    }

    private val TEXT_SIZE_FUNCTIONAL_BUTTON by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.scroll_view_padding_right)
    }

    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.spacing_micro)
    }

    private val TEXT_SIZE_CALL_BUTTON by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.text_size_smallest_plus) / resources.getDimension(R.dimen.text_size_smaller)
    }

    /**
     * The two factors multiply to about 0.625, so a 96 px tile size gives 60 px.
     */
    private val CONTACT_TILE_AVATAR_SIZE by lazy(LazyThreadSafetyMode.NONE) {
        (resources.getDimensionPixelSize(R.dimen.contact_tile_avatar_size) * 1.5f * (620f / 1488f)).toInt()
    }

    // Moves, fades and scales the header views while the app bar collapses.
    private fun createOffsetListener(): AppBarLayout.OnOffsetChangedListener {
        return AppBarLayout.OnOffsetChangedListener { _, offset ->
            var nameStatusX = CONTACT_TILE_AVATAR_SIZE.toFloat()
            var nameY = 0f
            val percentage: Float
            val scale: Float
            val nameStatusOffsetY: Float
            // The offset is zero when fully expanded and negative while collapsing, so this branch
            // runs only once the visible height drops below COLLAPSING_TOOLAR_OFFSET. percentage
            // is 1 at that threshold and 0 where the visible height equals collapsedHeight.
            if (screenWidth + offset < COLLAPSING_TOOLAR_OFFSET) {
                percentage = (screenWidth + offset - collapsedHeight) / (COLLAPSING_TOOLAR_OFFSET.toFloat() - collapsedHeight)
                // Text size goes from TEXT_SIZE_START at percentage 0 to TEXT_SIZE_END at 1.
                // Dividing by TEXT_SIZE_END makes the scale 1 at the threshold, which matches the
                // else branch. With START 24 and END 16, percentage 0.5 gives size 20 and scale
                // 1.25.
                scale = (TEXT_SIZE_START + (TEXT_SIZE_END - TEXT_SIZE_START) * percentage) / TEXT_SIZE_END
                // Views scale around their center by default, so growing text widens in both
                // directions. Half of this shift is added back to x so the name keeps its edge in
                // place.
                val nameWidthShift = TEXT_VIEW_WIDTH * (1 - TEXT_SIZE_START / TEXT_SIZE_END)
                val nameHeightShift = TEXT_VIEW_HEIGHT * (1 - TEXT_SIZE_START / TEXT_SIZE_END)
                nameY = (nameHeightShift - nameHeightShift * percentage) / 2.0f + TEXT_VIEW_Y
                val collapseLevel = 1.0f - percentage
                nameStatusOffsetY = (STATUS_BAR_HEIGHT - COLL_BOTTOM_LENGTH) * collapseLevel
                // freeCall is true for right-to-left layouts, so the horizontal correction and the
                // status offset flip sign there.
                contactNameX = if (freeCall) {
                    TEXT_VIEW_X + (nameWidthShift - nameWidthShift * percentage) / 2.0f
                } else {
                    TEXT_VIEW_X - (nameWidthShift - nameWidthShift * percentage) / 2.0f
                }
                nameStatusX = if (freeCall) {
                    CONTACT_TILE_AVATAR_SIZE - (CONTACT_IMAGE_HEIGHT - CONTACT_TILE_AVATAR_SIZE) * collapseLevel
                } else {
                    CONTACT_TILE_AVATAR_SIZE + (CONTACT_IMAGE_HEIGHT - CONTACT_TILE_AVATAR_SIZE) * collapseLevel
                }
            } else {
                // contactNameX stays null until the collapsing branch has set it once. Until then
                // the name keeps its layout position.
                if (contactNameX != null) contactNameX = TEXT_VIEW_X
                percentage = 1.0f
                scale = 1.0f
                nameStatusOffsetY = 0f
            }

            // The explicit cast is needed because contactNameX is a mutable property, so the null
            // check cannot smart-cast it.
            if (contactNameX != null)
                contactName.x = contactNameX as Float

            // Without a status line, the name also moves down by half the status offset. toInt
            // truncates before the integer halving, so 45.6 gives 22.
            contactName.y = nameY + if (contactStatus.text.isEmpty()) nameStatusOffsetY.toInt() / 2 else 0


            // The header pieces fade with percentage and stay fully opaque above the threshold.
            contactImage.alpha = percentage
            collapsingToolbarTopBackground.alpha = percentage
            collapsingToolbarBottomBackground.alpha = percentage


            nameStatusLayout.x = nameStatusX



            nameStatusLayout.y = nameStatusOffsetY + NAME_STATUS_LAYOUT_Y


            contactName.scaleX = scale
            contactName.scaleY = scale
        }
    }

    private fun styleButton(button: Button, icon: Int, label: Int): Button {
        val params = LinearLayout.LayoutParams(CONTACT_IMAGE_HEIGHT, dpToPx(70))
        button.layoutParams = params

        val typedValue = TypedValue()
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        button.setBackgroundResource(typedValue.resourceId)

        val imgId = icon
        @Suppress("DEPRECATION")
        val d = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.context.resources.getDrawable(imgId, button.context.theme)
        } else {
            button.context.resources.getDrawable(imgId)
        }
        // Mutating keeps later changes to this drawable from reaching other users of the same
        // resource.
        d.mutate()

        button.setCompoundDrawablesWithIntrinsicBounds(null, d, null, null)
        // ColorStateList uses the first spec that matches. Enabled comes first and disabled
        // second, paired index by index with colors.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled), // enabled
            intArrayOf(-android.R.attr.state_enabled) // disabled
        )

        // getColor with a theme exists only from M. Older versions go through ContextCompat.
        val tintList = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) button.resources.getColor(R.color.contact_info_call_button_color, button.context.theme) else
            ContextCompat.getColor(button.context, R.color.contact_info_call_button_color)
        val tintList2 = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) button.resources.getColor(R.color.color_gray, button.context.theme) else
            ContextCompat.getColor(button.context, R.color.color_gray)


        val colors = intArrayOf(
            tintList,
            tintList2 // disabled
        )
        val myList = ColorStateList(states, colors)

        button.setTextColor(myList)
        button.text = button.context.resources.getText(label)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_CALL_BUTTON)
        // Two lines keep one-line and two-line labels at the same button height.
        button.minLines = 2

        return button
    }

    private fun buildRow(
        layout: LinearLayout,
        color: Int,
        label: Int, rightLabel: Boolean = false, rightText: String = ""
    ): LinearLayout {

        layout.orientation = LinearLayout.HORIZONTAL
        // The cast below works because LinearLayout params were just assigned here.
        layout.layoutParams = LinearLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            dpToPx(49)
        )

        (layout.layoutParams as LinearLayout.LayoutParams).setMargins(
            dpToPx(25), 0,
            dpToPx(25), 0
        )


        layout.gravity = Gravity.CENTER_VERTICAL
        layout.setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
        // label
        val labelText = TextView(layout.context)
        labelText.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.WRAP_CONTENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        labelText.text = layout.resources.getString(label)
        labelText.setTextColor(ContextCompat.getColor(layout.context, color))
        labelText.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON)
        // The label is always child 0. setRowText, getRowText and getRowLabel rely on that index.
        layout.addView(labelText)

        // The value view exists only when rightLabel is true, so getRowValue returns null for
        // other rows.
        if (rightLabel) {
            val rightTextOnRow = TextView(layout.context)
            rightTextOnRow.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            rightTextOnRow.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY)
            rightTextOnRow.gravity = Gravity.END
            rightTextOnRow.text = rightText
            rightTextOnRow.setTextColor(
                ContextCompat.getColor(
                    layout.context,
                    R.color.contact_info_call_button_color
                )
            )
            layout.addView(rightTextOnRow)
        }

        return layout
    }

    /**
     * text is a string resource id, not a literal.
     */
    private fun setRowText(layout: LinearLayout, text: Int) {
        val item = layout.getChildAt(0)
        if (item is TextView) {
            item.setText(text)
        }
    }

    private fun getRowText(layout: LinearLayout): String? {
        val item = layout.getChildAt(0)
        if (item is TextView) {
            return item.text.toString()
        }
        return null
    }

    private fun getRowLabel(layout: LinearLayout): TextView? {
        val item = layout.getChildAt(0)
        if (item is TextView) {
            return item
        }
        return null
    }

    private fun getRowValue(layout: LinearLayout): TextView? {
        val item = layout.getChildAt(1)
        if (item is TextView) {
            return item
        }
        return null
    }


    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // Only a result carrying a phone number opens a chat. Any other request code is left
            // to the superclass call above.
            2445 -> {
                data?.let {
                    val phoneNumber = it.getStringExtra("com.bibimessenger.bibi.USER_PHONE_NUMBER")
                    if (phoneNumber != null) {
                        openChat(ContactManager.getInstance().getContactByNumber(phoneNumber), accountInfo, recentContact, true)
                    }
                }
                return
            }
        }
    }


    override fun onItemClicked(contactItem: ContactItem?) {
        val number = contactItem?.number
        val isExist = PhoneNumberUtils.isValidNumber(number)

        val dbNumber = PhoneNumberUtils.normalizeNumber(number, PhoneNumberUtils.getDefaultCountryCode(), true)
        // When a call for the normalized number already exists, the click does nothing.
        if (ZangiEngine.getInstance().callService.getCall(dbNumber) == null) {
            // A number that passes isValidNumber is dialed with both its raw and normalized forms.
            // Otherwise the call type depends on isZangi.
            if (isExist) {
                ChatNavigator.callNumber(activity, contactItem?.number, dbNumber, true)
            } else {

                ChatNavigator.setVideoCall(false)
                if (contactItem != null && contactItem.isZangi) {
                    ChatNavigator.callZangiNumber(activity, contactItem.number)
                } else {
                    ChatNavigator.callGsmNumber(activity, contactItem?.number)
                }
                // The raw number is stored after the call starts, and it may be null when
                // contactItem is null.
                Engine.getInstance().configurationService.putString("IDENTITI_CALL_NUMBER.com.bibimessenger.bibi.core.c.b", contactItem?.number, true)
            }
        }
    }

    override fun onItemRemoved(item: ContactItem?) {
        // Returns without a dialog when the item or its number is null.
        item?.number ?: return
        val dialog = DialogUtils.createAlertDialogBuilder(context)
        dialog.setCancelable(true)
        dialog.setTitle(item.number)
        // context!! throws if the fragment is detached.
        val items: Array<CharSequence> = arrayOf(context!!.getString(R.string.copy_title_message))
        dialog.setItems(
            items
        ) { _, i ->
            if (i == 0) {
                val cn = context
                val sysService = cn?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val clipData = ClipData.newPlainText("phone_number", item.number)
                sysService?.primaryClip = clipData
            }
        }

        val alertDialog = dialog.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
        // The width is set after show() so it applies to the created window.
        alertDialog.window!!.setLayout(
            AppConstants.ALERT_DIALOG_WIDTH,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        DialogUtils.applyDialogStyle(alertDialog)
    }

    override fun onItemSelected(item: ContactItem?) {
        val engine = Engine.getInstance()
        val networkService = engine.networkService
        // The number dialog is shown only while online. Otherwise a toast explains why.
        if (networkService.isOnline()) {
            DialogUtils.showNumberDialog(activity, this, item?.number)
        } else {
            BaseScreenFragment.showCustomToast(context, R.string.not_connected)
        }
    }

    private var avatarBitmap: Bitmap? = null

    fun getNumberStatus(number: ZangiNumber): String? {
        var status: String? = null
        when (number.status) {
            // With no context, an online number yields null.
            1 -> context?.resources?.let {
                status = it.getString(R.string.online)
            }
            0 -> {
                // A lastActivity of -1 means no time is shown and the status stays null.
                if (number.lastActivity == -1L) {
                    status = null
                } else {
                    val calendar = GregorianCalendar()
                    // lastActivity is in seconds before now. For example, 90 becomes a time 90,000
                    // ms ago. Status codes other than 0 and 1 give null.
                    calendar.time = Date(System.currentTimeMillis() - number.lastActivity * 1000)

                    status = DateUtils.formatDate(calendar, true)
                }

            }
        }

        return status

    }



    private var collapsed: Boolean = false
    private var recentAdapter: RecentInfoAdapter? = null
    private var adapter: InfoNumberAdapter? = null
    private var parentLayoutV: LinearLayout? = null
    private var numbersListView: ListView? = null
    private var infoNumbersRecyclerView: RecyclerView? = null
    private var rootLayout: RelativeLayout? = null
    private lateinit var collapsingToolbarTopBackground: View
    private var inviteToZangiLayout: LinearLayout? = null
    private var createNewContactLayout: LinearLayout? = null
    private var contactActionsLayout: LinearLayout? = null
    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var chatButton: Button? = null
    private var fourthFunctionalButton: Button? = null
    private var addToFavoriteLayout: LinearLayout? = null
    private var notificationLayout: LinearLayout? = null
    private var chatBackgroundLayout: LinearLayout? = null
    private var recentOutgoingDate: TextView? = null
    private var sharedMediaLayout: LinearLayout? = null
    private var blockContactLayout: LinearLayout? = null

    private var contact: ZangiContact? = null
    private var accountInfo: AccountInfo? = null
    private var recentContact: RecentContact? = null

    companion object {
        // Reference to the currently shown screen.
        var instance: WeakReference<ContactInfoFragment> = WeakReference<ContactInfoFragment>(null)
    }

    fun onRegistrationEvent(args: ZangiRegistrationEventArgs) {
        // Set before anything else, even when contact is null or an exception follows.
        collapsed = true
        try {
            Logger.d(TAG, "Main Signal Receive ${args.eventType}!!!!!!!!!!")

            if (contact != null) {
                // The cast is needed because contact is mutable and cannot be smart-cast.
                val zContact = contact as ZangiContact
                when (args.eventType) {
                    RegistrationEvent.REGISTRATION_OK -> {
                        if (zContact.onlyZangiNumbersList != null && !zContact.onlyZangiNumbersList.isEmpty()) {
                            val defCountry = PhoneNumberUtils.getDefaultCountryCode()
                            val user = PhoneNumberUtils.getCurrentUserNumber()
                            // Every Zangi number gets its own status request. Null or empty
                            // results and the user's own number are skipped, but duplicates are
                            // requested again.
                            zContact.onlyZangiNumbersList.map {
                                PhoneNumberUtils.normalizeNumber(it.number, defCountry, false)
                            }.filter {
                                it != null && !it.isEmpty() && !it.equals(user)
                            }.forEach {
                                accountService.requestNumberStatus(it)
                            }
                        }
                        return
                    }
                    else -> {
                        // For any other event, only the display number is queried.
                        val number = PhoneNumberUtils.normalizeNumber(contact?.displayNumber, PhoneNumberUtils.getDefaultCountryCode(), false)
                        accountService.requestNumberStatus(number)
                    }
                }
            }
        } catch (e: Exception) {
            // Failures are logged and swallowed, so a bad number stops the remaining requests
            // without reaching the caller.
            Logger.d(TAG, "mSignallingBroadcastReceiver exception message " + e.message + "!!!!!!!!!!")
        }
    }
}
