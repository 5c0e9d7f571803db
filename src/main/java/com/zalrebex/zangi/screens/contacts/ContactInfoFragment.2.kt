package com.zalrebex.zangi.screens.contacts

import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.v4.widget.NestedScrollView
import android.view.Menu
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.zalrebex.zangi.ContactAvatarHelper
import com.bibimessenger.bibi.R
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.model.AccountInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ContactScreenListener
import java.lang.ref.WeakReference
import org.jetbrains.anko.doAsync

class ContactInfoFragment : BaseScreenFragment(), InfoNumberAdapter.InfoNumberListener, ContactScreenListener {
    private var contactListDivider: View? = null
    private var rowLayout: LinearLayout? = null
    private lateinit var notificationLayout: LinearLayout
    private lateinit var blockContactLayout: LinearLayout
    private var adapter: InfoNumberAdapter? = null
    private var blockNumber: ZangiBlockNumber? = null
    private var optionsMenu: Menu? = null
    private var blockChecked: Boolean = false
    private var callEnabled: Boolean = false
    private var progressBar: ProgressBar? = null
    private var rootLayout: RelativeLayout? = null
    private lateinit var appBarLayout: AppBarLayout
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private var collapsingToolbarTopBackground: View? = null
    private var collapsingToolbarBottomBackground: View? = null
    private var collapsingLayoutParams: CollapsingToolbarLayout.LayoutParams? = null
    private lateinit var contactStatus: TextView
    private var scrollView: NestedScrollView? = null
    private var recentOutgoingDate: TextView? = null
    private val TAG = ContactInfoFragment::class.java.canonicalName
    private var includeNonZangi: Boolean = true
    private var allowCallOut: Boolean = true
    /**
     * Lazy because resources can only be read once the fragment is attached, not when its fields
     * are initialized.
     */
    private val freeCall by lazy { resources.getBoolean(R.bool.allow_free_call) }
    private val collapsedHeight = lazy { resources.getDimensionPixelSize(R.dimen.view_pager_tabs_height) }
    private val COLLAPSING_TOOLAR_OFFSET = lazy { resources.getDimensionPixelSize(R.dimen.collapsing_toolbar_offset) }
    private val TEXT_VIEW_Y = lazy { resources.getDimensionPixelSize(R.dimen.status_text_view_y) }
    private val isGroup: Boolean = false


    private var contact: ZangiContact? = null
    private var smsContact: SmsConversation? = null
    private var accountInfo: AccountInfo? = null

    companion object {
        /**
         * Held weakly so this static slot does not keep a destroyed fragment and its views in
         * memory; callers must handle a cleared reference.
         */
        private var instance: WeakReference<ContactInfoFragment>? = null

        fun getInstance(): WeakReference<ContactInfoFragment>? {
            return instance
        }

        fun setInstance(instance: WeakReference<ContactInfoFragment>) {
            Companion.instance = instance
        }
    }

    // Looks up the contact's numbers in the block list and keeps the first match.
    private fun hasZangiAccount(): Boolean {
        var phoneRegion = PhoneNumberUtils.getCountryCode()
        if (contact != null && contact!!.numbers != null && !contact!!.numbers.isEmpty()) {
            for (number in contact!!.numbers) {
                // Numbers are normalized with the device's country code so that local and
                // international forms of a number map to the same block-list key.
                var key = PhoneNumberUtils.normalizeNumber(number.number, phoneRegion, false)
                // Each lookup overwrites blockNumber. After a false result it holds null from the
                // last lookup, or keeps its old value if the contact has no numbers.
                blockNumber = engine.blockService.getBlockNumber(key)
                if (blockNumber != null) {
                    return true
                }
            }
        }
        return false
    }

    private fun hasPhoneNumbers(): Boolean {
        // Returns on the first entry that passes isPhoneNumber; a null contact or number list
        // gives false.
        contact?.numbers?.forEach {
            if (PhoneNumberUtils.isPhoneNumber(it.number)) return true
        }
        return false
    }

    private fun hasUnverifiedNumbers(): Boolean {
        // A non-null accountInfo wins even when its number list is null; the contact's numbers are
        // then never checked.
        val list = if (accountInfo != null) {
            accountInfo?.numbers
        } else {
            contact?.numbers
        }

        if (list != null) {
            for (it in list) {
                // True as soon as any entry fails isPhoneNumber; a null or empty list gives false.
                if (!PhoneNumberUtils.isPhoneNumber(it.number)) {
                    return true
                }
            }
        }

        return false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // The avatar is chosen from contact first, then recentInfo, then accountInfo. Loading runs
        // off the main thread because it builds a bitmap.
        doAsync {
            if (contact != null) {
                val (bitmap, showTitle, subtitle) = ContactAvatarHelper.loadAvatar(
                    contact,
                    "",
                    screenWidth,
                    avalableHeight,
                    context!!
                )
                photoBitmap = bitmap
                shouldShowTitle = showTitle
                this@ContactInfoFragment.subtitle = subtitle

            } else if (recentInfo != null) {
                val (bitmap, showTitle, subtitle) = ContactAvatarHelper.loadAvatar(
                    recentInfo,
                    PhoneNumberUtils.normalizeNumber(recentInfo?.number, PhoneNumberUtils.getCountryCode(), false),
                    screenWidth,
                    avalableHeight,
                    context!!
                )
                photoBitmap = bitmap
                shouldShowTitle = showTitle
                this@ContactInfoFragment.subtitle = subtitle

            } else if (accountInfo != null) {
                val (bitmap, showTitle, subtitle) = ContactAvatarHelper.loadAvatar(
                    accountInfo,
                    accountInfo?.phoneNumber,
                    screenWidth,
                    avalableHeight,
                    context!!
                )
                photoBitmap = bitmap
                shouldShowTitle = showTitle
                this@ContactInfoFragment.subtitle = subtitle
            }
            // Views may only be touched on the main thread, so the result is posted back to it.
            activity.runOnUiThread {
                // The avatar is applied only after the contact is loaded. If none of the three
                // sources is set, an earlier photoBitmap is reused.
                if (isContactLoadedFlag) {
                    photoBitmap?.let {
                        updateAvatar(shouldShowTitle, it)
                    }
                }
            }
        }
    }


}
