package com.zalrebex.zangi.screens.contacts

import android.content.BroadcastReceiver
import android.graphics.Bitmap
import android.os.Build
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.widget.NestedScrollView
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.util.DisplayMetrics
import android.view.Menu
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bibimessenger.bibi.R
import com.zalrebex.zangi.ContactAvatarHelper
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.helpers.AppConstants
import com.zalrebex.zangi.core.model.AccountInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentContact
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ContactScreenListener
import com.zalrebex.zangi.screens.actions.ContactActionsView
import java.lang.ref.WeakReference

class ContactInfoFragment : BaseScreenFragment(), InfoNumberAdapter.InfoNumberListener, ContactScreenListener {

    companion object {
        /**
         * The weak reference does not keep the fragment alive, so get() can return null.
         */
        var instance: WeakReference<ContactInfoFragment?> = WeakReference<ContactInfoFragment?>(null)
    }

    private val isRTL by lazy {
        val configuration = resources.getConfiguration()
        // getLayoutDirection exists only from API 17. Older devices are treated as left-to-right.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
        } else false
    }

    /**
     * Equals the screen width in pixels, so the header image is square. It needs an attached
     * activity on first read, or the !! throws.
     */
    private val CONTACT_IMAGE_HEIGHT by lazy {
        val widthPixels: Int
        val displayMetrics = DisplayMetrics()
        val windowManager = getActivity()!!.getWindowManager()
        windowManager.getDefaultDisplay().getMetrics(displayMetrics)
        widthPixels = displayMetrics.widthPixels
        widthPixels
    }

    /**
     * Image height minus the 227dp expanded height. With 1dp = 3px and a 1080px width: 1080 - 681
     * = 399px. It goes negative on screens narrower than 227dp.
     */
    private val COLLAPSING_TOOLAR_OFFSET by lazy {
        CONTACT_IMAGE_HEIGHT - expandedHeight
    }

    /**
     * The text geometry is captured once, on first read, and stays fixed for the fragment's life.
     * Reading it before contactName is assigned throws, and reading it before layout stores zeros.
     */
    private val TEXT_VIEW_HEIGHT by lazy {
        contactName.getHeight().toFloat()
    }

    private val TEXT_VIEW_WIDTH by lazy {
        contactName.getWidth().toFloat()
    }

    private val TEXT_VIEW_X by lazy {
        contactName.getX()
    }

    private val TEXT_VIEW_Y by lazy {
        contactName.getY()
    }

    /**
     * Captured once on first read, like the name geometry, so it must be read after layout.
     */
    private val NAME_STATUS_LAYOUT_Y by lazy {
        nameStatusLayout.getY()
    }

    private val COLL_BOTTOM_LENGTH by lazy {
        // A quarter of the image height minus 32dp, capped at 100dp. With 1dp = 3px and a 1080px
        // width: (1080 - 96) / 4 = 246px, below the 300px cap, so 246px.
        if ((CONTACT_IMAGE_HEIGHT - 32.dpToPx()) / 4 > 100.dpToPx()) 100.dpToPx() else (CONTACT_IMAGE_HEIGHT - 32.dpToPx()) / 4
    }

    private val STATUS_BAR_HEIGHT by lazy {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        // getIdentifier returns 0 when the resource is missing, and the height then falls back to
        // 0.
        if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    /**
     * These lazy resource reads need the fragment attached on first access. Fragment.getResources
     * throws otherwise.
     */
    private val TEXT_SIZE_START by lazy {
        resources.getDimension(R.dimen.contact_info_contact_name_start_size)
    }
    private val TEXT_SIZE_END by lazy {
        resources.getDimension(R.dimen.contact_info_contact_name_end_size)
    }
    private val TEXT_SIZE_STATUS by lazy {
        resources.getDimension(R.dimen.contact_info_contact_status_size)
    }
    private val TEXT_SIZE_FUNCTIONAL_BUTTON by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_text_size)
    }
    private val TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY by lazy {
        resources.getDimension(R.dimen.contact_info_functional_button_property_text_size)
    }
    private val TEXT_SIZE_CALL_BUTTON by lazy {
        resources.getDimension(R.dimen.contact_info_call_button_text_size)
    }
    private val CONTACT_TILE_AVATAR_SIZE by lazy {
        resources.getDimension(R.dimen.contact_info_avatar_size).toInt()
    }
    private val NUMBER_LIST_ITEM_HEIGHT by lazy {
        resources.getDimension(R.dimen.contact_info_number_list_item_size).toInt()
    }

    private val TAG = ContactInfoFragment::class.java.canonicalName

    private var contactListDivider: View? = null
    private var inviteToZangiDivider: View? = null
    private var createNewContactDivider: View? = null
    private var createGroupDivider: View? = null
    private var addToFavoriteDivider: View? = null
    private var chatBackgroundDivider: View? = null
    private var sharedMediaDivider: View? = null
    private var notificationDivider: View? = null
    private var blockContactDivider: View? = null

    private var collapsingContainer: RelativeLayout? = null
    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var chatButton: Button? = null
    private var fourthFunctionalButton: Button? = null
    private var parentLayoutV: LinearLayout? = null

    private var inviteToZangiLayout: LinearLayout? = null
    private var createNewContactLayout: LinearLayout? = null
    private var createGroupLayout: LinearLayout? = null
    private var addToFavoriteLayout: LinearLayout? = null
    private var notificationLayout: LinearLayout? = null
    private var chatBackgroundLayout: LinearLayout? = null
    private var sharedMediaLayout: LinearLayout? = null
    private var blockContactLayout: LinearLayout? = null

    private var avatarBitmap: Bitmap? = null

    private var blockedFlag: Boolean = false
    private var textSizeFactor: Float? = null

    private var collapsed: Boolean = false

    private var recentAdapter: RecentInfoAdapter? = null
    private var adapter: InfoNumberAdapter? = null
    private var numbersListView: ListView? = null
    private var infoNumbersRecyclerView: RecyclerView? = null
    private var phoneNumbers: ArrayList<String>? = null
    private var recentItems: ArrayList<RecentItem>? = null
    private var avatarBitmap2: Bitmap? = null
    private var blockNumber: ZangiBlockNumber? = null
    private var broadcastReceiver: BroadcastReceiver? = null
    private var blockReceiver: BroadcastReceiver? = null
    private var contactUpdateReceiver: BroadcastReceiver? = null
    private var blockReceiver2: BroadcastReceiver? = null
    private var optionsMenu: Menu? = null

    private var blockChecked: Boolean = false


    private var callEnabled = false

    private var progressBar: ProgressBar? = null

    private var rootLayout: RelativeLayout? = null

    private var coordinatorLayout: CoordinatorLayout? = null
    private var appBarLayout: AppBarLayout? = null
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private var toolbar: Toolbar? = null
    private lateinit var nameStatusLayout: LinearLayout
    private var collapsingLayoutParams: CollapsingToolbarLayout.LayoutParams? = null
    private lateinit var contactName: TextView
    private var contactStatus: TextView? = null
    private var scrollView: NestedScrollView? = null

    private var recentOutgoingDate: TextView? = null
    private var recentListDivider: View? = null

    private var includeNonZangi = true

    private var allowCallOut = true

    private val isGroup: Boolean

    private var contact: ZangiContact? = null
    private var recentContact: RecentContact? = null
    private var smsContact: SmsConversation? = null
    private var canCall: Boolean = false
    private var accountInfo: AccountInfo? = null
    private var menuHandler: ContactActionsView? = null
    private var displayName = ""

    private val shortOffset = 30.dpToPx()
    private val collHeightOffset = 60.dpToPx()
    private val minHeight = 80.dpToPx()
    private val expandedHeight = 227.dpToPx()
    private val bottomMargin = 18.dpToPx()
    private val smallSpacing = 5.dpToPx()

    init {
        setScreenTag(TAG)
        setScreenState(BaseScreenFragment.ScreenState.TAB_INFO_T)
        // Fixed at construction. Later changes to the flag are not seen by this instance.
        this.isGroup = (AppConstants.notificationSoundEnabled)
        this.contact = (ContactAvatarHelper.instance.getContact())
        this.recentContact = (ContactAvatarHelper.instance.getRecentItem())
        this.smsContact = (ContactAvatarHelper.instance.getLastSms())
        this.canCall = (ContactAvatarHelper.instance.isUpdating())
        this.accountInfo = (ContactAvatarHelper.instance.getEngineItem())
        // Every value is taken from ContactAvatarHelper before reset() is called. Reading after it
        // could see reset state.
        ContactAvatarHelper.instance.reset()

        // Created last, so it receives the contact, account, recent item and canCall values
        // assigned just above.
        menuHandler = ContactActionsView(this, contact, accountInfo, recentContact, canCall)
    }
}
