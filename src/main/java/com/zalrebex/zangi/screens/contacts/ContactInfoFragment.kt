package com.zalrebex.zangi.screens.contacts

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.ColorStateList
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.design.widget.CollapsingToolbarLayout
import android.support.design.widget.CoordinatorLayout
import android.support.v4.content.ContextCompat
import android.support.v4.widget.NestedScrollView
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.Toolbar
import android.text.TextUtils
import android.util.DisplayMetrics
import android.util.Pair
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.bibimessenger.bibi.R
import com.zalrebex.zangi.AbstractZangiActivity
import com.zalrebex.zangi.AddContact
import com.zalrebex.zangi.ContactAvatarHelper
import com.zalrebex.zangi.Engine
import com.zalrebex.zangi.ZangiApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.actions.ContactAction
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.NumbersBottomSheetAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.events.RegistrationEvent
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs
import com.zalrebex.zangi.core.helpers.AppConstants
import com.zalrebex.zangi.core.helpers.Logger
import com.zalrebex.zangi.core.helpers.PermissionUtils
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils
import com.zalrebex.zangi.core.helpers.ZangiEngineUtils
import com.zalrebex.zangi.core.model.AccountInfo
import com.zalrebex.zangi.core.model.block.number.ZangiBlockNumber
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.mute.Mute
import com.zalrebex.zangi.core.model.mute.MuteInfo
import com.zalrebex.zangi.core.model.recent.RecentContact
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.model.recent.RecentType
import com.zalrebex.zangi.core.model.sms.GroupMember
import com.zalrebex.zangi.core.model.sms.InstantMessage
import com.zalrebex.zangi.core.model.sms.SmsConversation
import com.zalrebex.zangi.core.services.impl.ChatService
import com.zalrebex.zangi.core.services.impl.StickerPaths
import com.zalrebex.zangi.core.services.impl.ContactManager
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.items.ContactData
import com.zalrebex.zangi.items.ContactItem
import com.zalrebex.zangi.listeners.OnItemClickListener
import com.zalrebex.zangi.navigation.ChatNavigator
import com.zalrebex.zangi.screens.ActiveScreen
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ContactScreenListener
import com.zalrebex.zangi.screens.HomeActivity
import com.zalrebex.zangi.screens.actions.ContactActionsView
import com.zalrebex.zangi.screens.shared.media.SharedMediaActivity
import com.zalrebex.zangi.screens.sms.ConversationFragment
import com.zalrebex.zangi.screens.sms.ScreenChooseBackground
import com.zalrebex.zangi.show
import com.zalrebex.zangi.utils.DateTimeUtils
import com.zalrebex.zangi.utils.DateUtils
import com.zalrebex.zangi.utils.DialogUtils
import java.lang.ref.WeakReference
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar
import kotlin.math.pow
import org.jetbrains.anko.doAsync

/**
 * Implements InfoNumberAdapter.InfoNumberListener, whose onItemClicked, onItemRemoved and
 * onItemSelected handle taps in the numbers list, and ContactScreenListener, through which
 * setPendingUpdate and showContactInfo are driven from outside. The init block reads what it shows
 * from static fields of ContactAvatarHelper, so those fields must be filled before the constructor
 * runs.
 */
class ContactInfoFragment : BaseScreenFragment(), InfoNumberAdapter.InfoNumberListener, ContactScreenListener {

    companion object {
        /**
         * Weak reference to the fragment on screen. onCreateView sets it from a posted runnable
         * and onDestroyView replaces it with an empty WeakReference, so getInstance can return a
         * non-null reference whose get() is null; callers must check both.
         */
        private var instance: WeakReference<ContactInfoFragment>? = null

        fun getInstance(): WeakReference<ContactInfoFragment>? {
            return instance
        }

        fun setInstance(instance: WeakReference<ContactInfoFragment>) {
            Companion.instance = instance
        }
    }

    /**
     * True for right-to-left layout direction; below API 17 the direction is not read and the
     * value is false. Being lazy, it reads resources on first use, so it must not be touched
     * before the fragment is attached.
     */
    private val isRTL by lazy {
        val configuration = resources.getConfiguration()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL
        } else false
    }

    /**
     * The header image height is the display width in pixels, so the expanded header is square: a
     * 1080 px wide screen gives a 1080 px tall image. getActivity()!! makes a first read before
     * attachment throw; onCreateView is the first reader.
     */
    private val CONTACT_IMAGE_HEIGHT by lazy {
        val displayMetrics = DisplayMetrics()
        val windowManager = getActivity()!!.getWindowManager()
        windowManager.getDefaultDisplay().getMetrics(displayMetrics)
        displayMetrics.widthPixels
    }

    /**
     * How far the app bar is pushed up when it first appears. With density 3 and a 1080 px wide
     * screen, expandedHeight is 681 px, so the header opens 399 px collapsed and shows 681 px of
     * image. The offset listener also uses this value as the height below which the name animation
     * starts.
     */
    private val COLLAPSING_TOOLBAR_OFFSET by lazy {
        CONTACT_IMAGE_HEIGHT - expandedHeight
    }

    /**
     * These values, and NAME_STATUS_LAYOUT_Y below, are captured from contactName and its parent
     * on first read in the offset listener and then kept. They are the baseline the listener
     * scales and moves the name from, so later changes to the name's size or place are not picked
     * up.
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

    private val NAME_STATUS_LAYOUT_Y by lazy {
        nameStatusLayout.getY()
    }

    /**
     * Side inset of the name block: the smaller of a quarter of (image height minus 32 dp) and 100
     * dp. With density 3 and a 1080 px width, (1080 - 96) / 4 = 246 px, under the 300 px cap, so
     * 246 px. The offset listener also uses it to work out how far the block rises.
     */
    private val COLL_BOTTOM_LENGTH by lazy {
        if ((CONTACT_IMAGE_HEIGHT - 32.dpToPx()) / 4 > 100.dpToPx()) 100.dpToPx() else (CONTACT_IMAGE_HEIGHT - 32.dpToPx()) / 4
    }

    /**
     * Height of the system status bar, read from the platform's "status_bar_height" dimension by
     * name. It is 0 when that resource is not found, which removes the toolbar's top margin and
     * that part of the collapse offset.
     */
    private val STATUS_BAR_HEIGHT by lazy {
        val resourceId = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (resourceId > 0) {
            resources.getDimensionPixelSize(resourceId)
        } else 0
    }

    /**
     * Text sizes in pixels. The name is created at TEXT_SIZE_END and afterwards only its scaleX
     * and scaleY change, reaching TEXT_SIZE_START / TEXT_SIZE_END at full collapse.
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

    private lateinit var contactListDivider: View
    private lateinit var inviteToZangiDivider: View
    private lateinit var createNewContactDivider: View
    private lateinit var createGroupDivider: View
    private lateinit var addToFavoriteDivider: View
    private lateinit var chatBackgroundDivider: View
    private lateinit var sharedMediaDivider: View
    private lateinit var notificationDivider: View
    private lateinit var blockContactDivider: View

    private var collapsingContainer: RelativeLayout? = null
    private var callButton: Button? = null
    private var messageButton: Button? = null
    private var chatButton: Button? = null
    private var fourthFunctionalButton: Button? = null
    private lateinit var parentLayoutV: LinearLayout

    private lateinit var inviteToZangiLayout: LinearLayout
    private lateinit var createNewContactLayout: LinearLayout
    private lateinit var createGroupLayout: LinearLayout
    private lateinit var addToFavoriteLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    private lateinit var chatBackgroundLayout: LinearLayout
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var blockContactLayout: LinearLayout

    /**
     * Bitmap read straight from the profile-picture folder in onCreateView. It is used only while
     * photoBitmap, which ContactAvatarHelper.loadAvatar fills, is still null.
     */
    private var avatarBitmap: Bitmap? = null

    /**
     * Set when SharedMediaActivity is started; onResume reloads the shared-media count once and
     * clears it.
     */
    private var sharedMediaOpened: Boolean = false
    private var textSizeFactor: Float? = null

    /**
     * Marks that the options menu must be recomputed: the next showContactInfo calls
     * updateMenuItems and clears the flag. openAddContact, startAddContact, onRegistrationEvent,
     * reloadContact and the presence receiver set it.
     */
    private var collapsed: Boolean = false

    private lateinit var recentAdapter: RecentInfoAdapter
    private var adapter: InfoNumberAdapter? = null
    private var numbersListView: ListView? = null
    private lateinit var infoNumbersRecyclerView: RecyclerView
    /**
     * Raw numbers of the shown contact, rebuilt by loadPhoneNumbers. showInviteOptions,
     * addToFavorites and showCallOutOptions act at once when it holds exactly one entry and open a
     * bottom sheet when it holds more; null or empty means nothing happens.
     */
    private var phoneNumbers: ArrayList<String>? = null
    private var recentItems: ArrayList<RecentItem>? = null
    /**
     * Avatar produced by ContactAvatarHelper.loadAvatar. It is written from background work in
     * onCreate and showContactInfo and painted on the main thread.
     */
    private var photoBitmap: Bitmap? = null
    private var blockNumber: ZangiBlockNumber? = null
    private var muteReceiver: BroadcastReceiver? = null
    private var presenceReceiver: BroadcastReceiver? = null
    private var contactUpdateReceiver: BroadcastReceiver? = null
    private var blockReceiver2: BroadcastReceiver? = null
    private var optionsMenu: Menu? = null

    /**
     * True from onViewCreated until clearViewCache in onDestroyView. While false, showContactInfo
     * returns at once and the avatar callback in onCreate does not touch the views.
     */
    private var viewCreated: Boolean = false


    /**
     * Set through setPendingUpdate; when true, onViewCreated replays showContactInfo with the
     * fields loaded in init.
     */
    private var pendingUpdate = false

    private lateinit var progressBar: ProgressBar

    private var rootLayout: RelativeLayout? = null

    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var appBarLayout: AppBarLayout
    private var collapsingToolbar: CollapsingToolbarLayout? = null
    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private var toolbar: Toolbar? = null
    private lateinit var nameStatusLayout: LinearLayout
    private var collapsingLayoutParams: CollapsingToolbarLayout.LayoutParams? = null
    private lateinit var contactName: TextView
    private lateinit var contactStatus: TextView
    private var scrollView: NestedScrollView? = null

    private lateinit var recentOutgoingDate: TextView
    private lateinit var recentListDivider: View

    /**
     * Passed as the last argument to NumbersBottomSheetAdapter. Invite, favorites and call-out set
     * it to false before building a sheet; message, call and chat background set it to true.
     */
    private var includeNonZangi = true

    /**
     * Whether the avatar is a real picture. True selects CENTER_CROP with the gradient overlays in
     * setContactImage; false shows the bitmap centred without overlays.
     */
    private var cropPhoto = true

    private val isGroup: Boolean

    private var contact: ZangiContact? = null
    private var recentContact: RecentContact? = null
    private var smsContact: SmsConversation? = null
    /**
     * Gates the recent-calls section in showContactInfo and the registering and unregistering of
     * callReceiver. resetOptionRows sets it to false.
     */
    private var canCall: Boolean = false
    private var accountInfo: AccountInfo? = null
    private var menuHandler: ContactActionsView? = null
    private var displayName = ""

    private val shortOffset = 30.dpToPx()
    private val collHeightOffset = 60.dpToPx()
    private val minHeight = 80.dpToPx()
    /**
     * Pixel sizes computed once at construction with dpToPx. expandedHeight is the visible image
     * height right after opening, through COLLAPSING_TOOLBAR_OFFSET, and bottomMargin is the gap
     * under the name block.
     */
    private val expandedHeight = 227.dpToPx()
    private val bottomMargin = 18.dpToPx()
    private val smallSpacing = 5.dpToPx()

    /**
     * The shown entity is copied from ContactAvatarHelper's static fields and only then is reset()
     * called, so the reads must stay before the reset. menuHandler is built from the same copied
     * values.
     */
    init {
        setScreenTag(TAG)
        setScreenState(BaseScreenFragment.ScreenState.TAB_INFO_T)
        this.isGroup = (AppConstants.notificationSoundEnabled)
        this.contact = (ContactAvatarHelper.contact)
        this.recentContact = (ContactAvatarHelper.recentItem)
        this.smsContact = (ContactAvatarHelper.lastSms)
        this.canCall = (ContactAvatarHelper.isUpdating)
        this.accountInfo = (ContactAvatarHelper.accountInfo)
        ContactAvatarHelper.instance.reset()

        menuHandler = ContactActionsView(this, contact, accountInfo, recentContact, canCall)
    }

    private var rowLayout: LinearLayout? = null
    private val allowFreeCall by lazy { resources.getBoolean(R.bool.allow_free_call) }

    private var subtitle = ""

    /**
     * Overload that only paints a bitmap; the one-argument updateAvatar(animate) further down
     * re-runs showContactInfo instead.
     */
    private fun updateAvatar(crop: Boolean, bitmap: Bitmap?) = setContactImage(crop, bitmap)

    // Looks up the contact's numbers in the block list and keeps the first match.
    private fun isContactBlocked(): Boolean {
        // Each number is normalized with the current country code before lookup, so local and
        // international forms reach the same block-list key. blockNumber keeps the last lookup
        // result, the matching entry or null when nothing matched. A null contact or an empty
        // number list gives false.
        var phoneRegion = PhoneNumberUtils.getCountryCode()
        if (contact != null && contact!!.numbers != null && !contact!!.numbers.isEmpty()) {
            for (number in contact!!.numbers) {
                var key = PhoneNumberUtils.normalizeNumber(number.number, phoneRegion, false)
                blockNumber = engine.blockService.getBlockNumber(key)
                if (blockNumber != null) {
                    return true
                }
            }
        }
        return false
    }

    /**
     * True when any of the contact's numbers passes isPhoneNumber; a null contact or null list
     * gives false. updateCallButtons uses it to turn the free-call button back on.
     */
    private fun hasPhoneNumbers(): Boolean {
        contact?.numbers?.forEach {
            if (PhoneNumberUtils.isPhoneNumber(it.number)) return true
        }
        return false
    }

    /**
     * The account's numbers are checked when accountInfo is set, the contact's otherwise. True as
     * soon as one entry fails isPhoneNumber; updateCallButtons then enables the call-out button. A
     * null list gives false.
     */
    private fun hasUnverifiedNumbers(): Boolean {
        val list = if (accountInfo != null) {
            accountInfo?.numbers
        } else {
            contact?.numbers
        }

        if (list != null) {
            for (it in list) {
                if (!PhoneNumberUtils.isPhoneNumber(it.number)) {
                    return true
                }
            }
        }

        return false
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)


        // The avatar is chosen from contact first, then recentContact, then accountInfo. Loading
        // runs off the main thread because it builds a bitmap.
        doAsync {
            if (contact != null) {
                // loadAvatar returns three values: the bitmap, whether it is a real picture, and a
                // subtitle. A contact is looked up with an empty key, a recent entry with its
                // number normalized by the current country code, and an account with its phone
                // number.
                val (bitmap, isPicture, subtitle) = ContactAvatarHelper.loadAvatar(
                    contact,
                    "",
                    screenWidth,
                    availableHeight,
                    context!!
                )
                photoBitmap = bitmap
                cropPhoto = isPicture
                this@ContactInfoFragment.subtitle = subtitle

            } else if (recentContact != null) {
                val (bitmap, isPicture, subtitle) = ContactAvatarHelper.loadAvatar(
                    recentContact,
                    PhoneNumberUtils.normalizeNumber(recentContact?.number, PhoneNumberUtils.getCountryCode(), false),
                    screenWidth,
                    availableHeight,
                    context!!
                )
                photoBitmap = bitmap
                cropPhoto = isPicture
                this@ContactInfoFragment.subtitle = subtitle

            } else if (accountInfo != null) {
                val (bitmap, isPicture, subtitle) = ContactAvatarHelper.loadAvatar(
                    accountInfo,
                    accountInfo?.phoneNumber,
                    screenWidth,
                    availableHeight,
                    context!!
                )
                photoBitmap = bitmap
                cropPhoto = isPicture
                this@ContactInfoFragment.subtitle = subtitle
            }
            // The result is painted only when the view already exists. If onCreateView has not run
            // yet, photoBitmap and cropPhoto are kept and onCreateView paints them itself, so
            // either order of load and view creation shows the avatar.
            activity!!.runOnUiThread {
                if (viewCreated) {
                    photoBitmap?.let {
                        updateAvatar(cropPhoto, it)
                    }
                }
            }
        }
    }

    /*
    * UI Components
    * */

    private lateinit var callButtonLayout: Button
    private lateinit var videoCallButtonLayout: Button
    private lateinit var chatButtonLayout: Button
    private lateinit var zangiOutButtonLayout: Button
    private lateinit var recentNumbersListView: ListView

    private lateinit var parentLayoutR: RelativeLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var toolbarLayout: Toolbar
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    private lateinit var nestedScrollView : NestedScrollView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The whole tree is built in code: parentLayoutR holds a CoordinatorLayout with the
        // AppBarLayout (a CollapsingToolbarLayout with image, two gradient overlays, toolbar and
        // name block) and a NestedScrollView whose vertical parentLayoutV holds the buttons, lists
        // and option rows.
        val activity = activity as AppCompatActivity
        // The theme is set on the context before any view is created from it, so the widgets built
        // below pick up the app-bar overlay style.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        parentLayoutR = RelativeLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.WHITE)
            isClickable = true
        }

        coordinatorLayout = CoordinatorLayout(context!!).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            parentLayoutR.addView(this)
        }

        appBarLayout = AppBarLayout(context).apply {
            layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            coordinatorLayout.addView(this)
        }

        // The post defers this until after the first layout pass. CoordinatorLayout has attached
        // the app bar's behavior by then, and the null check skips the offset if no behavior is
        // present. The negative offset starts the app bar moved up by COLLAPSING_TOOLBAR_OFFSET, so
        // the screen opens partly collapsed.
        appBarLayout.post {
            val params: CoordinatorLayout.LayoutParams = appBarLayout.getLayoutParams() as CoordinatorLayout.LayoutParams
            if (params.behavior != null) {
                val behavior = (appBarLayout.getLayoutParams() as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior
                behavior.setTopAndBottomOffset(-COLLAPSING_TOOLBAR_OFFSET)
            }
        }
        // The listener drives name position, status position, avatar fade and name scaling as the
        // app bar moves; see createOffsetListener.
        appBarLayout.addOnOffsetChangedListener(createOffsetListener())

        collapsingToolbarLayout = CollapsingToolbarLayout(context).apply {
            appBarLayout.addView(this)
            val params = layoutParams as AppBarLayout.LayoutParams
            // SCROLL lets the header scroll away with the content, and EXIT_UNTIL_COLLAPSED stops
            // it at its minimum height, so the pinned toolbar stays visible.
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        }

        contactImage = ImageView(context).apply {
            layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, CONTACT_IMAGE_HEIGHT).apply {
                collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
            }
            // CENTER shows the default avatar at its own size, without scaling, on the main-colour
            // background. Its height comes from CONTACT_IMAGE_HEIGHT.
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(R.drawable.ic_default_contact_avatar)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.app_main_color))
            collapsingToolbarLayout.addView(this)
        }

        collapsingToolbarTopBackground = View(context).apply {
            setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
            collapsingToolbarLayout.addView(this)
            (layoutParams as CollapsingToolbarLayout.LayoutParams).gravity = Gravity.TOP
            (layoutParams as CollapsingToolbarLayout.LayoutParams).collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
            (layoutParams as CollapsingToolbarLayout.LayoutParams).parallaxMultiplier = 1.0f

            // The height is set after addView because addView gives the child
            // CollapsingToolbarLayout's own LayoutParams, which the casts above rely on. Both 75
            // dp gradients stay hidden until setContactImage shows a cropped picture.
            layoutParams.height = dpToPx(75)

            hide(this)
        }

        collapsingToolbarBottomBackground = View(context).apply {
            setBackgroundResource(R.drawable.contact_info_toolbar_bottom_background)
            collapsingToolbarLayout.addView(this)
            (layoutParams as CollapsingToolbarLayout.LayoutParams).gravity = Gravity.BOTTOM

            layoutParams.height = dpToPx(75)

            hide(this)
        }

        toolbarLayout = Toolbar(context).apply {
            // PIN keeps the toolbar fixed at the top while the image, in parallax mode, scrolls
            // under it.
            layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx(55)).apply {
                collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
            }
            // The status bar colour and the top margin of STATUS_BAR_HEIGHT apply only on Lollipop and
            // later with an attached activity. Otherwise the toolbar keeps no top margin.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this@ContactInfoFragment.activity != null) {
                val window = this@ContactInfoFragment.activity!!.window
                window.statusBarColor = ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_status_bar_color)
                (layoutParams as CollapsingToolbarLayout.LayoutParams).setMargins(0, STATUS_BAR_HEIGHT, 0, 0)
            }
        }

        // The toolbar becomes the activity's action bar with an up arrow; setHasOptionsMenu makes
        // onCreateOptionsMenu run, and the title is cleared because contactName shows the name
        // instead.
        activity.setSupportActionBar(toolbarLayout)
        activity.supportActionBar?.setDisplayShowHomeEnabled(true)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setHasOptionsMenu(true)
        activity.title = null

        collapsingToolbarLayout.addView(toolbarLayout)
        toolbarLayout.requestLayout()

        nameStatusLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            collapsingToolbarLayout.addView(this)
            // The name block sits at the bottom of the header, inset by COLL_BOTTOM_LENGTH on both
            // sides and bottomMargin below. Its laid-out y becomes NAME_STATUS_LAYOUT_Y, the
            // baseline the offset listener moves it from.
            nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM
                setMargins(COLL_BOTTOM_LENGTH, 0, COLL_BOTTOM_LENGTH, bottomMargin)
            }
            layoutParams = nameStatusLayoutParams
        }

        contactName = TextView(context).apply {
            // Only the scale of the name changes during collapse, so its measured width and height
            // stay those captured in TEXT_VIEW_WIDTH and TEXT_VIEW_HEIGHT.
            setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_END)
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.color_white))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            nameStatusLayout.addView(this)
        }

        contactStatus = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_STATUS)
            setText("")
            maxLines = 1
            setTextColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.color_white))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            nameStatusLayout.addView(this)
        }

        nestedScrollView = NestedScrollView(context!!).apply {
            layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                // ScrollingViewBehavior places the scroll view under the app bar and passes its
                // scrolling to the app bar, so scrolling the details collapses the header.
                behavior = AppBarLayout.ScrollingViewBehavior()
            }
            clipToPadding = false
            coordinatorLayout.addView(this)
        }

        nestedScrollView.requestLayout()

        parentLayoutV = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            )

            nestedScrollView.addView(this)
        }

        // A centred horizontal row for the four action buttons, each CONTACT_IMAGE_SIZE_SMALL wide
        // from styleButton.
        val callOutLayout = LinearLayout(context).apply {
            orientation = LinearLayout.HORIZONTAL
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(16), dpToPx(28), dpToPx(16), dpToPx(10))
            gravity = Gravity.CENTER_HORIZONTAL
            parentLayoutV.addView(this)
        }

        callButtonLayout =
            styleButton(Button(context), R.drawable.contact_info_call_button_selector, R.string.free_call)
        videoCallButtonLayout =
            styleButton(Button(context), R.drawable.contact_info_video_button_selector, R.string.video_call)
        chatButtonLayout =
            styleButton(Button(context), R.drawable.contact_info_chat_button_selector, R.string.message_from_message)
        zangiOutButtonLayout =
            styleButton(Button(context), R.drawable.contact_info_zangiout_button_selector, R.string.call_out)
        // Free call, video call and call-out go through a permission request first; messaging
        // needs none.
        callButtonLayout.setOnClickListener { requestFreeCallPermission() }
        videoCallButtonLayout.setOnClickListener { requestVideoCallPermission() }
        chatButtonLayout.setOnClickListener { startMessage() }
        zangiOutButtonLayout.setOnClickListener { requestCallOutPermission() }
        callOutLayout.addView(callButtonLayout)
        callOutLayout.addView(videoCallButtonLayout)
        callOutLayout.addView(chatButtonLayout)
        callOutLayout.addView(zangiOutButtonLayout)

        recentOutgoingDate = TextView(context).apply {
            parentLayoutV.addView(this)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY)
            setTextColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.color_black))
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), dpToPx(13))
            try {
                typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
            } catch (e: Exception) {
                Logger.error(TAG, "OS has bug in font")
            }
        }

        recentNumbersListView = ListView(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), dpToPx(13))
            cacheColorHint = ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.color_light_gray)
            setHeaderDividersEnabled(false)
            parentLayoutV.addView(this)
        }

        // The adapter gets the ListView it feeds; showContactInfo later hands it recentCallsList
        // through update.
        recentAdapter = RecentInfoAdapter(this.activity, recentNumbersListView)

        recentNumbersListView.adapter = recentAdapter

        recentListDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_divider_color))
        }

        // The recent-calls header, list and divider start hidden; showContactInfo shows them only
        // when canCall is set, recentContact exists and recent calls were found.
        hide(recentNumbersListView)
        hide(recentListDivider)
        hide(recentOutgoingDate)

        infoNumbersRecyclerView = RecyclerView(context!!)
        val layoutManager = LinearLayoutManager(context)
        infoNumbersRecyclerView.layoutManager = layoutManager
        // With nested scrolling off, the RecyclerView does not take scroll events away from the
        // NestedScrollView and is laid out at its full height inside it.
        infoNumbersRecyclerView.isNestedScrollingEnabled = false
        infoNumbersRecyclerView.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        (infoNumbersRecyclerView.layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), dpToPx(6), dpToPx(25), dpToPx(10))
        parentLayoutV.addView(infoNumbersRecyclerView)

        contactListDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_divider_color))
        }

        // The numbers list and its divider stay hidden until a bind method calls setupNumbersList
        // and shows the divider.
        hide(infoNumbersRecyclerView)
        hide(contactListDivider)

        // Eight option rows from buildRow. Only notification settings and shared media get a
        // right-hand value, starting at "on" and "0", which getRowValue later updates.
        inviteToZangiLayout = buildRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.invite_btn)
        createNewContactLayout = buildRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.create_new_contact)
        createGroupLayout = buildRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.create_group)
        addToFavoriteLayout = buildRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.add_to_favorites)
        notificationLayout = buildRow(LinearLayout(context), R.color.color_black, R.string.notification_settings, true, rightText = resources.getString(R.string.on))
        chatBackgroundLayout = buildRow(LinearLayout(context), R.color.color_black, R.string.chat_bg)
        sharedMediaLayout = buildRow(LinearLayout(context), R.color.color_black, R.string.shared_media_text, true, rightText = "0")
        blockContactLayout = buildRow(LinearLayout(context), R.color.contact_info_block_contact_color, R.string.block_contact)

        // Rows and dividers are added in a fixed order: invite, create contact, create group,
        // favorites, chat background, shared media, notifications, block. The visibility helpers
        // show and hide each row together with its divider.
        parentLayoutV.addView(inviteToZangiLayout)

        inviteToZangiDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_divider_color))
        }

        parentLayoutV.addView(createNewContactLayout)

        createNewContactDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_divider_color))
        }

        parentLayoutV.addView(createGroupLayout)

        createGroupDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_divider_color))
        }

        parentLayoutV.addView(addToFavoriteLayout)

        addToFavoriteDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_divider_color))
        }

        parentLayoutV.addView(chatBackgroundLayout)

        chatBackgroundDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_divider_color))
        }

        parentLayoutV.addView(sharedMediaLayout)

        sharedMediaDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_divider_color))
        }

        parentLayoutV.addView(notificationLayout)

        notificationDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_divider_color))
        }

        parentLayoutV.addView(blockContactLayout)

        blockContactDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_divider_color))
        }


        inviteToZangiLayout.setOnClickListener { showInviteOptions() }
        createGroupLayout.setOnClickListener { chooseNumberForGroup() }
        addToFavoriteLayout.setOnClickListener { addToFavorites() }
        notificationLayout.setOnClickListener {
            // Nothing happens when smsContact is null.
            if (smsContact != null) {
                showMuteDialog(listOf(smsContact))
            }
        }
        chatBackgroundLayout.setOnClickListener { requestContactsPermission() }
        sharedMediaLayout.setOnClickListener { openSharedMedia() }
        blockContactLayout.setOnClickListener { toggleBlockContact() }
        createNewContactLayout.setOnClickListener { startAddContact() }
        toolbarLayout.popupTheme = R.style.AppTheme_PopupOverlay

        recentItems = ArrayList()

        // The name shown before any bind runs: the contact's display name, or the recent entry's
        // or account's name, falling back to its number when the name is empty. If all are empty
        // the "unknown" string is used.
        when {
            contact != null -> displayName = contact?.displayName ?:""
            recentContact != null -> {
                displayName = if (!TextUtils.isEmpty(recentContact?.getName())) recentContact?.getName()?:"" else recentContact?.getNumber()?:""
            }
            accountInfo != null -> {
                displayName = if (!TextUtils.isEmpty(accountInfo?.getName())) accountInfo?.getName()?:"" else accountInfo?.getNumber()?:""
            }
        }

        if (TextUtils.isEmpty(displayName)) displayName = resources.getText(R.string.unknown) as String

        contactName.text = displayName

        // The avatar is read from PROFILE_PICTURES_DIR + key + "/avatar.png", where the key is ppUriSuffix
        // for a contact and the number otherwise. decodeFile returns null if the file is missing
        // or cannot be decoded, and then no avatar is set.
        when {
            contact != null -> {
                avatarBitmap = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + contact?.ppUriSuffix + "/" + "avatar" + ".png", BitmapFactory.Options())
            }
            recentContact != null -> {
                avatarBitmap = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + recentContact?.getNumber() + "/" + "avatar" + ".png", BitmapFactory.Options())
            }
            accountInfo != null -> {
                avatarBitmap = BitmapFactory.decodeFile(StickerPaths.PROFILE_PICTURES_DIR + accountInfo?.getNumber() + "/" + "avatar" + ".png", BitmapFactory.Options())
            }
        }
        // photoBitmap is filled only while it is still null, so a bitmap kept on this fragment
        // instance from an earlier onCreateView is not replaced.
        if (avatarBitmap != null && photoBitmap == null) {
            photoBitmap = avatarBitmap
        }
        // A bitmap loaded by onCreate before the view existed is painted here with the crop flag
        // that came with it.
        if (photoBitmap != null) {
            setContactImage(cropPhoto, photoBitmap)
        }

        // The instance is published from a posted runnable, so it becomes visible through
        // getInstance only after the root view has been returned and the queue reaches this step.
        parentLayoutR.post(Runnable {
            setInstance(WeakReference(this))
        })
        return parentLayoutR
    }

    /**
     * Filled by loadRecentCalls and handed to recentAdapter; the same list object is cleared and
     * reused on each refresh.
     */
    private val recentCallsList = ArrayList<RecentItem>()

    private var contactsReceiver: BroadcastReceiver? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The conversation, if any, is passed to the contact service here and cleared in
        // onDestroyView. Receivers are registered before viewCreated turns true, and a pending
        // update is replayed last, once showContactInfo accepts calls.
        getContactService().setConversation(smsContact)
        registerReceivers()
        viewCreated = true
        if (pendingUpdate) {
            this.showContactInfo(contact, accountInfo, recentContact, false)
        }
    }


    /**
     * Undoes onViewCreated: the static instance becomes an empty reference, the conversation is
     * cleared, receivers are unregistered and viewCreated is reset so later showContactInfo calls
     * are dropped.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        instance = WeakReference<ContactInfoFragment>(null)
        getContactService().clearConversation()
        unregisterReceivers()
        clearViewCache()
    }

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // The menu is cleared first so repeated calls do not add the inflated items twice; it is
        // kept in optionsMenu so updateMenuItems can toggle items later.
        if (menu != null) {
            menu.clear()
        }
        inflater?.inflate(R.menu.contact_info_page, menu)
        optionsMenu = menu
        updateMenuItems()
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Edit opens AddContact filled with this contact, add starts a new contact from the number,
     * and home acts as back. The result of super is returned in every case, so handling here does
     * not mark the event consumed.
     */
    override fun onOptionsItemSelected(item: MenuItem?): Boolean {
        when (item?.itemId) {
            R.id.edit_contact_button -> openAddContact()
            R.id.recent_add_contact_button -> startAddContact()
            android.R.id.home -> activity!!.onBackPressed()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun updateMenuItems() {
        // A saved contact is assumed when a recent entry has a contact number found in storage, or
        // when a contact is shown without accountInfo. Then only edit is visible, otherwise only
        // add. A null optionsMenu turns both calls into no-ops.
        val savedContact = if (recentContact != null && !TextUtils.isEmpty(recentContact?.getContactNumber())) {
            Engine.getInstance().getStorageService().getContactByNumber(recentContact?.getContactNumber())
        } else if (accountInfo == null && contact != null) {
            contact
        } else {
            null
        }
        if (savedContact != null) {
            optionsMenu?.findItem(R.id.recent_add_contact_button)?.isVisible = false
            optionsMenu?.findItem(R.id.edit_contact_button)?.isVisible = true
        } else {
            optionsMenu?.findItem(R.id.recent_add_contact_button)?.isVisible = true
            optionsMenu?.findItem(R.id.edit_contact_button)?.isVisible = false
        }
    }

    /**
     * The parameter's value becomes the pending-update flag read in onViewCreated.
     */
    override fun setPendingUpdate(callEnabled: Boolean) {
        this.pendingUpdate = callEnabled
    }

    override fun showContactInfo(contact: ZangiContact?, accountInfo: AccountInfo?, recentContact: RecentContact?, animate: Boolean) {
        // Returns only when there is neither an activity nor an added state; a fragment that still
        // has one of the two goes on.
        if (activity == null && !isAdded) return

        // viewCreated is set only in onViewCreated, so calls made before the view exists are
        // dropped. setPendingUpdate(true) makes onViewCreated replay the call with the stored
        // fields.
        if (!viewCreated)
            return


        // The new values are stored before binding because every bind helper reads the fields, not
        // the parameters.
        this.contact = contact
        this.recentContact = recentContact
        this.accountInfo = accountInfo

        if (collapsed) {
            updateMenuItems()
            collapsed = false
        }

        // Choice of binder: a recent entry without a contact gets a synthetic contact from
        // bindRecentContact, which bindContact then shows like a stored one; an account without a
        // contact uses bindContactEntry; everything else goes to bindContact, which does nothing
        // without a contact and its number list.
        if (this.contact == null && this.recentContact != null) {
            bindRecentContact()
            bindContact()
        } else if (this.contact == null && accountInfo != null) {
            bindContactEntry()
        } else {
            bindContact()

        }
        // The recent-calls section is refreshed only when canCall is set: the list is reloaded,
        // passed to the adapter, and shown with the recent entry's date as its header, or hidden
        // when empty.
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

                // Contact data is requested for each number in getOnlyZangiNumbersList, formatted
                // with the current country code; empty results and the user's own default number
                // are skipped.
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

        // Only a screen opened for a conversation shows the notification row. Its mute state is
        // read on a background thread and written into the row on the main thread.
        if (smsContact != null) {
            var muteInfo: MuteInfo? = null
            doAsync {
                muteInfo = getContactService().getMuteInfo(smsContact)
                activity!!.runOnUiThread {
                    if (muteInfo != null) {
                        updateMuteState(muteInfo!!.getMuteState(), muteInfo!!.getMuteTime(), getRowValue(notificationLayout), true)
                    }
                }
            }
            // The numbers list is rebuilt around the conversation's phone number. For a stored
            // contact every number becomes an item, isZangi falling back to isZangiNumber, and the
            // one whose full number equals the conversation's number is marked current. An unknown
            // number becomes a single current item without label or status, flagged isZangi. While
            // adapter is still null nothing is set.
            val savedContact = ZangiEngine.getInstance().getStorageService().getContactByNumber(smsContact?.getPhoneNumber())
            if (savedContact != null) {

                val items = ArrayList<ContactItem>()

                savedContact.numbers.forEach { number ->
                    var isZangi = number.isZangi
                    if (!isZangi) {
                        isZangi = PhoneNumberUtils.isZangiNumber(number.getNumber())
                    }
                    items.add(ContactItem(number.getNumber(), number.getLabel(), getNumberStatus(number), isZangi, number.isFavorite, number.getFullNumber() == smsContact?.getPhoneNumber()))
                }
                adapter?.setItems(items)

            } else {
                val number = ZangiEngine.getInstance().getStorageService().getZangiNumber(smsContact?.getPhoneNumber())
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
            // Only the animated path loads the avatar. It caches the bitmap and cropPhoto,
            // which later non-animated calls reuse. Those may still hold null and true if no load
            // has finished yet.
            if (animate) {
                doAsync {
                    // The key here is ppUriSuffix formatted with the current country code;
                    // result.first becomes photoBitmap and result.second becomes cropPhoto, and
                    // the subtitle is not read.
                    val result = ContactAvatarHelper.loadAvatar(this@ContactInfoFragment.contact, PhoneNumberUtils.formatNumber(this@ContactInfoFragment.contact!!.getPpUriSuffix(), PhoneNumberUtils.getCountryCode(), false), getScreenWidth(), getAvailableHeight(), context!!)
                    photoBitmap = result.first
                    cropPhoto = result.second
                    activity!!.runOnUiThread {
                        setContactImage(cropPhoto, photoBitmap)
                    }
                }
            } else {
                setContactImage(cropPhoto, photoBitmap)
            }

            // The count is "0" without a ppUriSuffix; otherwise storage counts shared media for
            // that key, and the value fills the shared-media row's right-hand text.
            val sharedMediaCount: String = if (this.contact?.getPpUriSuffix().isNullOrEmpty()) "0" else {
                Engine.getInstance().getStorageService().getSharedMediaCount(this.contact?.getPpUriSuffix()).toString()
            }
            val textView = getRowValue(sharedMediaLayout)
            textView?.text = sharedMediaCount


        }
    }

    /**
     * Rebuilds recentCallsList from the recent entry's calls; without a recent entry the previous
     * list stays. An outgoing call with duration 0 is relabelled CANCELED on the call object
     * itself. Only OUTGOING, CANCELED, ZANGI_OUT, INCOMING, MISSED and CALLBACK calls are kept, in
     * their original order.
     */
    private fun loadRecentCalls() {
        if (recentContact != null) {
            recentCallsList.clear()
            recentContact?.getCalls()?.asSequence()?.forEach {
                if (it.getDuration() == 0L && it.getType() == RecentType.OUTGOING) {
                    it.setType(RecentType.CANCELED)
                }
                if (it.getType() == RecentType.OUTGOING || it.getType() == RecentType.CANCELED || it.getType() == RecentType.ZANGI_OUT) {
                    recentCallsList.add(it)
                } else if (it.getType() == RecentType.INCOMING || it.getType() == RecentType.MISSED || it.getType() == RecentType.CALLBACK) {
                    recentCallsList.add(it)
                }
            }
        }
    }

    private fun bindContact() {
        // The display name may be replaced from the profile service; then the favorite row, block
        // label, numbers list and call buttons are all set from the contact.
        if (contact != null && contact?.numbers != null) {
            var displayName = contact?.displayName ?: ""
            var nameWithoutPrefix = ""
            var hasZangiNumber = false
            // nameWithoutPrefix is filled only for names of two or more characters starting with
            // "0" or "+", which look like numbers.
            if ((displayName.startsWith("0") || displayName.startsWith("+")) && displayName.length > 1) {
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

            if (!TextUtils.isEmpty(displayName)) {
                contactName.text = displayName
            }
            refreshView(parentLayoutV)

            // The favorites row shows only for a contact with an extId that still has a number not
            // marked favorite.
            if (contact!!.isAnyNotFavoriteNumber && contact?.extId != null) {
                addToFavoriteLayout.show()
                addToFavoriteDivider.show()
            } else {
                addToFavoriteLayout.hide()
                addToFavoriteDivider.hide()
            }

            // The block row's label carries the block state: toggleBlockContact and the presence
            // receiver read it back to decide what to do.
            if (isContactBlocked()) {
                setRowText(blockContactLayout, R.string.unblock_contact)
            } else {
                setRowText(blockContactLayout, R.string.block_contact)
            }

            contactListDivider.show()
            setupNumbersList(contact?.numbers)
            loadPhoneNumbers(contact as ZangiContact)

            // hasZangiNumber is true when the contact's isZangi flag is set or its
            // onlyZangiNumbersList is non-empty; it drives both the buttons and which option rows
            // appear.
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
    private fun resetOptionRows() {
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
        // Clearing canCall here, from bindContactEntry, happens before showContactInfo checks it,
        // so account entries show no recent calls.
        canCall = false
    }

    private fun setupNumbersList(numbers: List<ZangiNumber>?) {
        // A new adapter is made on every bind, so items from an earlier contact never linger; the
        // listener is held through a WeakReference, so the adapter does not keep the fragment
        // reachable.
        infoNumbersRecyclerView.show()
        adapter = InfoNumberAdapter(context!!)
        adapter?.setListener(WeakReference<InfoNumberAdapter.InfoNumberListener>(this))
        infoNumbersRecyclerView.adapter = adapter
        fillNumbersAdapter(numbers)
    }

    /**
     * Null numbers leave the current items untouched. isCurrent: on a screen opened from a
     * conversation with phone number "+15551230000", the number whose fullNumber is exactly that
     * is current; from a recent entry, a number is current when the entry's displayNumber contains
     * its full number.
     */
    private fun fillNumbersAdapter(numbers: List<ZangiNumber>?) {
        if (numbers == null) return
        val viberArray = ArrayList<ContactItem>()
        for (number in numbers) {
            var isZangiNumber = number.isZangi
            if (!isZangiNumber) {
                isZangiNumber = PhoneNumberUtils.isZangiNumber(number.number)
            }
            val isCurrent: Boolean
            if (smsContact != null) {
                isCurrent = number.fullNumber == smsContact!!.phoneNumber
            } else isCurrent = recentContact != null && recentContact!!.displayNumber != null &&
                    number.fullNumber != null && recentContact!!.displayNumber.contains(number.fullNumber)

            viberArray.add(ContactItem(number.number,
                    number.label,
                    getNumberStatus(number),
                    isZangiNumber,
                    number.isFavorite,
                    isCurrent
            ))
        }
        adapter?.setItems(viberArray)
    }

    private fun bindContactEntry() {
        resetOptionRows()

        // The account counts as having an isZangi number when any entry in its number list has
        // that flag.
        var isZangiNumber = accountInfo?.numbers != null &&
                accountInfo?.numbers!!.any { it.isZangi }

        val number = PhoneNumberUtils.normalizeNumber(accountInfo?.number, PhoneNumberUtils.getCountryCode(), false)
        val contacts = Engine.getInstance().getContactService()
        val zangiNumber = contacts.getZangiNumber(number)
        // Status is requested from the server when the contact service does not know the number or
        // has it without the isZangi flag.
        if (zangiNumber == null || !zangiNumber.isZangi) {
            loadNumberStatus(number)
        }

        if (zangiNumber != null) {
            // The account's raw number is written back into the ZangiNumber returned by the
            // contact service.
            zangiNumber.number = accountInfo?.number
        }

        // When a profile exists, its first name replaces the account name before displayName is
        // read below.
        val profile = Engine.getInstance().getZangiProfileService().getProfile(accountInfo?.number)
        if (profile != null) {
            accountInfo?.setName(profile.firstName)
        }

        if (accountInfo?.numbers != null) {
            val displayName = accountInfo?.displayName ?: ""
            if (!TextUtils.isEmpty(displayName)) {
                contactName.text = displayName
            }
            // A temporary ZangiContact only carries the numbers, because loadPhoneNumbers fills
            // phoneNumbers from ZangiContact sources only.
            val accountContact =  ZangiContact()
            accountContact.numbers = accountInfo?.numbers
            contactListDivider.show()
            setupNumbersList(accountInfo?.numbers)
            loadPhoneNumbers(accountContact)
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

        // Invite is hidden when the account has an isZangi number or no invite address.
        if (isZangiNumber || accountInfo?.inviteAddress == null) {
            inviteToZangiLayout.hide()
            inviteToZangiDivider.hide()
        }

        // setContactOptionsVisible hides create-contact in both branches, so for account entries
        // it is shown again afterwards.
        createNewContactLayout.show()
    }

    private fun bindRecentContact() {
        // contact is replaced by a new ZangiContact built from the recent entry, so after this
        // call the fragment treats the entry as a contact with one number.
        contact = ZangiContact()
        val number = PhoneNumberUtils.normalizeNumber(recentContact?.displayNumber, PhoneNumberUtils.getCountryCode(), false)
        val contacts = Engine.getInstance().getContactService()
        var zangiNumber = contacts.getZangiNumber(number)
        if (zangiNumber == null || !zangiNumber.isZangi) {
            loadNumberStatus(number)
        }

        // An unknown number gets a new ZangiNumber labelled with the "mobile" title; in every case
        // its number field is set to the raw display number.
        if (zangiNumber == null) {
            zangiNumber = ZangiNumber()
            zangiNumber.label = getString(R.string.title_mobile)

        }
        zangiNumber.number = recentContact?.displayNumber

        // Name from the profile: first and last name joined by a space when both exist, whichever
        // exists otherwise, and the display number when there is no profile or both names are
        // empty.
        var displayName = recentContact?.displayNumber
        val profile = Engine.getInstance().getZangiProfileService().getProfile(recentContact?.displayNumber)

        if (profile != null) {
            contact?.firstName = profile.firstName
            if (!TextUtils.isEmpty(profile.firstName)) {
                displayName = profile.firstName
            }

            contact?.lastName = profile.lastName
            if (!TextUtils.isEmpty(profile.lastName)) {
                displayName = if (!TextUtils.isEmpty(profile.firstName)) {
                    profile.firstName + " " + profile.lastName
                } else {
                    profile.lastName
                }
            }
        }

        // The normalized number becomes ppUriSuffix, the key later used for the avatar file, the
        // shared-media count and the avatar-broadcast match.
        contact?.setPpUriSuffix(number)
        contact?.displayNumber = displayName
        if (!TextUtils.isEmpty(displayName)) {
            contact?.name = displayName
        } else if (TextUtils.isEmpty(contact?.name)) {
            contact?.name = recentContact?.displayNumber
        }

        contactName.text = displayName

        // Favorites are offered only when the number belongs to a stored contact.
        val savedContact = Engine.getInstance().getContactService().getContactByNumber(number)
        if (savedContact != null) {
            addToFavoriteLayout.show()
            addToFavoriteDivider.show()
        } else {
            addToFavoriteLayout.hide()
            addToFavoriteDivider.hide()
        }

        val numbers = ArrayList<ZangiNumber>()
        numbers.add(zangiNumber)
        contact?.setNumbers(numbers)
        val viberArray = ArrayList<ZangiNumber>()
        viberArray.add(zangiNumber)

        setupNumbersList(viberArray)

        contactListDivider.show()
    }

    private fun registerReceivers() {
        // The mute receiver is rebuilt on every call, the other two only when null.
        // unregisterReceivers nulls them, so each onViewCreated after an onDestroyView registers
        // new objects.
        muteReceiver = object : BroadcastReceiver() {
            public override fun onReceive(context: Context, intent: Intent) {
                // The broadcast carries the new mute type and an end time (0 when missing); only
                // the type changes the row text.
                val state: Mute.MuteType = intent.getSerializableExtra("com.bibimessenger.bibi.MUTE_CHANGED_TYPE") as Mute.MuteType
                val tillWhen: Long = intent.getLongExtra("com.bibimessenger.bibi.MUTE_CHANGED_TILL_WHEN", 0L)
                updateMuteStatus(state, tillWhen, getRowValue(notificationLayout), true)
            }
        }
        if (presenceReceiver == null) {
            presenceReceiver = object : BroadcastReceiver() {
                public override fun onReceive(context: Context, intent: Intent) {
                    // Broadcasts arriving after the fragment is removed are ignored. The message
                    // is read on a background thread, and a missing message ends the work.
                    if (!isAdded()) {
                        return
                    }
                    doAsync {
                        val message: InstantMessage = intent.getSerializableExtra("com.bibimessenger.bibi.INST_MESSAGE_OBJECT") as InstantMessage? ?: return@doAsync
                        // UI work follows only when the sender matches one of the contact's
                        // numbers and updateNumberPresence stored the new status and last
                        // activity.
                        if (updateNumberPresence(contact, PhoneNumberUtils.extractNumber(message!!.getFrom()), message!!.getStatus(), message!!.getLastActivity())) {
                            activity!!.runOnUiThread(object : Runnable {
                                public override fun run() {
                                    if (activity == null) {
                                        return
                                    }
                                    val layoutText: String = getRowText(blockContactLayout) ?: ""
                                    // Presence is shown only while the block row reads "block
                                    // contact", i.e. while the contact is not blocked. One isZangi
                                    // number puts its status in the header; several clear the
                                    // header status and refill the list, which shows a status per
                                    // number.
                                    if (layoutText.contains(resources.getString(R.string.block_contact))) {
                                        var zangiNumbers: List<ZangiNumber>? = null
                                        if (accountInfo != null) {
                                            zangiNumbers = accountInfo!!.getZangiNumbers()
                                        } else {
                                            zangiNumbers = if (contact == null) null else contact!!.getOnlyZangiNumbersList()
                                        }
                                        if (zangiNumbers == null || zangiNumbers.isEmpty()) {
                                            contactStatus.setText("")
                                        } else {
                                            if (zangiNumbers.size == 1) {
                                                val number: ZangiNumber = zangiNumbers.get(0)
                                                setOnlineStatus(number.getStatus(), number.getLastActivity())
                                            } else {
                                                if (adapter != null) {
                                                    contactStatus.setText("")
                                                    fillNumbersAdapter(if (contact == null) null else contact!!.numbers)
                                                }
                                            }
                                            // Statuses 0 and 1 expand the header again and mark
                                            // the menu for refresh.
                                            if (message!!.getStatus() < 2) {
                                                appBarLayout.setExpanded(true)
                                                collapsed = true
                                            }
                                        }
                                        Logger.d(TAG, "!!!!!isOnline=" + message!!.getStatus())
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
                public override fun onReceive(context: Context, intent: Intent) {
                    // When nothing is shown any more the screen closes. Otherwise the contact is
                    // reloaded; for the single-avatar broadcast the intent's number is compared
                    // with each identifier stripped of "+", so a ppUriSuffix of "+15551230000"
                    // matches "15551230000", and a match re-runs showContactInfo with animate set
                    // so the avatar is loaded again.
                    if (contact == null && recentContact == null && accountInfo == null) {
                        closeScreen()
                        return
                    }
                    reloadContact(true)
                    if (intent.action == "com.bibimessenger.bibi.UPDATE_SINGLE_CONTACT_AVATAR") {
                        val number: String? = intent.getStringExtra("com.bibimessenger.bibi.PROFILE_PICTURE_USER_NUMBER")
                        if (contact != null) {
                            if (number == contact!!.getPpUriSuffix()?.replace("+", "")) {
                                updateAvatar(true)
                                return
                            }
                        }
                        if (recentContact != null) {
                            if (number == recentContact!!.getPhoneNumber()?.replace("+", "")) {
                                updateAvatar(true)
                                return
                            }
                        }
                        if (accountInfo != null) {
                            if (number == accountInfo!!.getPhoneNumber()?.replace("+", "")) {
                                updateAvatar(true)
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
                // Receivers are registered on the activity and removed in onDestroyView.
                // callReceiver is registered only when canCall is set at this moment.
                activity!!.registerReceiver(muteReceiver, IntentFilter("com.bibimessenger.bibi.MUTE_CHANGED"))
                val presenceFilter: IntentFilter = IntentFilter()
                presenceFilter.addAction("com.bibimessenger.bibi.updateContactListUI")
                presenceFilter.addAction("com.bibimessenger.bibi.UPDATE_SINGLE_CONTACT_AVATAR")
                activity!!.registerReceiver(contactUpdateReceiver, presenceFilter)
                activity!!.registerReceiver(presenceReceiver, IntentFilter("com.bibimessenger.bibi.INST_MESSAGES_RECEIVED"))
                if (canCall) {
                    activity!!.registerReceiver(callReceiver, IntentFilter("com.bibimessenger.bibi.UPDATE_RECENT_LIST_UI_KEY"))
                }
            }
        }).run()
    }

    public override fun onResume() {
        super.onResume()
        // After returning from SharedMediaActivity the count is read again for the contact's
        // ppUriSuffix; without one the row shows "0".
        if (sharedMediaOpened) {
            sharedMediaOpened = false
            var result: String = "0"
            if (!(if (contact == null) null else contact!!.getPpUriSuffix()).isNullOrEmpty()) {
                result = (Engine.getInstance().getStorageService().getSharedMediaCount(if (contact == null) null else contact!!.getPpUriSuffix())).toString()
            }
            val row = getRowValue(sharedMediaLayout)
            if (row != null) {
                row.text = result
            }
        }
        // When ContactAvatarHelper.isShowing is set, the shown contact is replaced by
        // ContactAvatarHelper.contact, its name is displayed and the flag is cleared so this
        // happens only once.
        if (ContactAvatarHelper.isShowing) {
            contact = ContactAvatarHelper.contact
            displayName = contact!!.getDisplayName()
            contactName.setText(displayName)
            ContactAvatarHelper.isShowing = false
        }
    }

    private fun unregisterReceivers() {
        // Without an activity nothing is unregistered. Each receiver is nulled after unregistering
        // so registerReceivers builds a new one; callReceiver is unregistered only when canCall is
        // still set.
        if (activity == null) {
            return
        }
        if (presenceReceiver != null) {
            activity!!.unregisterReceiver(presenceReceiver)
            presenceReceiver = null
        }
        if (contactUpdateReceiver != null) {
            activity!!.unregisterReceiver(contactUpdateReceiver)
            contactUpdateReceiver = null
        }
        if (muteReceiver != null) {
            activity!!.unregisterReceiver(muteReceiver)
            muteReceiver = null
        }
        if (canCall) {
            activity!!.unregisterReceiver(callReceiver)
        }
    }

    private fun setContactImage(crop: Boolean, bitmap: Bitmap?) {
        // A null bitmap leaves the current image, scale type and overlays as they are.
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

    /**
     * Status 1 shows "online". Status 0 with a known lastActivity, counted in seconds before now,
     * shows a friendly date, so 120 gives a time two minutes ago. Status 0 with -1, and any other
     * status, clear the text.
     */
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

    /**
     * Only ZangiContact sources fill the list, rebuilt from scratch; anything else leaves
     * phoneNumbers as it was. Entries with a null number are skipped.
     */
    private fun loadPhoneNumbers(source: Any?) {
        if (source is ZangiContact) {
            phoneNumbers = ArrayList<String>()
            val numbers = source.numbers
            for (zangiNumber: ZangiNumber in numbers) {
                if (zangiNumber.getNumber() != null) {
                    phoneNumbers?.add(zangiNumber.getNumber())
                }
            }
        }
    }

    /**
     * All four buttons first follow enable; then free call is turned on when any phone number
     * exists and call-out when any non-phone entry exists. Example: enable false with one plain
     * phone number leaves only the free-call button enabled.
     */
    private fun updateCallButtons(enable: Boolean) {
        setCallButtonsEnabled(enable)
        if (hasPhoneNumbers()) {
            callButtonLayout.setEnabled(true)
        }
        if (hasUnverifiedNumbers()) {
            zangiOutButtonLayout.setEnabled(true)
        }
    }

    /**
     * true shows group, chat background, shared media and block and hides invite; false does the
     * reverse. Create-contact is hidden either way.
     */
    private fun setContactOptionsVisible(visible: Boolean) {
        if (visible) {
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

    private var contactOptionsLayout: LinearLayout ?= null
    private var callOutDivider: View ?= null
    private var freeCallDivider: View ?= null
    private var videoCallDivider: View ?= null
    private var contactInfoView: View ?= null

    private fun openAddContact() {
        // The menu is recomputed on the next showContactInfo. The data for AddContact travels
        // through static ContactAvatarHelper fields, not through intent extras.
        collapsed = true
        val phoneNumbers = ArrayList<String>()

        val zangiContact = contact
        if (zangiContact != null) {
            for (number: ZangiNumber in zangiContact.numbers) {
                phoneNumbers.add(number.fullNumber)
            }
            var displayName = zangiContact.displayName
            var firstName = zangiContact.firstName
            var lastName = zangiContact.lastName
            // A name that starts with "+" and contains the last name looks like a number, so the
            // editor opens with an empty display name and both first and last name null.
            if (zangiContact.name != null && zangiContact.lastName != null && zangiContact.name!!.startsWith("+") && zangiContact.name!!.contains(zangiContact.lastName!!)) {
                displayName = ""
                firstName = null
                lastName = firstName
            }
            val contactData = ContactData(displayName, firstName, lastName, phoneNumbers, zangiContact.extId, zangiContact.id)
            ContactAvatarHelper.currentItem = contactData
            ContactAvatarHelper.contact = zangiContact
        }

        val intent = Intent(context, AddContact().javaClass)
        context!!.startActivity(intent)
    }

    fun startAddContact() {
        collapsed = true
        if (recentContact != null || accountInfo != null) {
            // A recent entry starts the add-contact screen with its number. An account passes its
            // numbers through ContactAvatarHelper.currentItem and leaves collapsed false.
            if (recentContact != null) {
                AbstractZangiActivity.startAddContactActivity(activity as Context, recentContact!!.number, "", true)
            } else if (accountInfo != null) {
                val aPhoneNumbers = ArrayList<String>()
                var aZangiNumbers = ArrayList<ZangiNumber>()
                if (accountInfo != null) {
                    collapsed = false
                    if (accountInfo!!.numbers != null) {
                        aZangiNumbers = accountInfo!!.numbers as ArrayList<ZangiNumber>
                        for (number: ZangiNumber in accountInfo!!.numbers!!) {
                            aPhoneNumbers.add(number.fullNumber)
                        }
                    }
                    val contactData = ContactData(accountInfo!!.displayName, null, null, aPhoneNumbers, null, null, aZangiNumbers)

                    ContactAvatarHelper.currentItem = contactData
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
        // One number opens the SMS invite at once; several open a bottom sheet of the contact's
        // numbers with includeNonZangi false; none does nothing.
        includeNonZangi = false
        if (phoneNumbers != null && phoneNumbers!!.isNotEmpty()) {
            if (phoneNumbers!!.size == 1) {
                inviteNumber(phoneNumbers!![0])
            } else {
                val adapter = NumbersBottomSheetAdapter(
                    activity as Context,
                    contact,
                    NumbersBottomSheetAdapter.DisplayMode.ALL, includeNonZangi
                )
                showNumbersBottomSheet(ContactAction.INVITE, resources.getText(R.string.invite_by_SMS) as String, adapter)
            }
        }
    }

    private fun chooseNumberForGroup() {
        // The contact is used as is; otherwise a temporary contact carries the account's numbers
        // and extId. With neither the method returns.
        val zangiContact = contact ?: run {
            accountInfo?.let {
                ZangiContact().apply {
                    numbers = it.numbers
                    extId = it.extId
                }
            } ?: return
        }

        val numbers = zangiContact.numbers

        // One number, or exactly one entry in onlyZangiNumbersList among several, creates the
        // group at once; anything else asks through a bottom sheet. An empty or null list does
        // nothing.
        if (numbers != null && numbers.isNotEmpty()) {
            if (numbers.size == 1) {
                createGroupFor(numbers[0].number, zangiContact.extId)
            } else {
                val list = zangiContact.onlyZangiNumbersList

                if (list != null && list.isNotEmpty() && list.size == 1) {
                    createGroupFor(numbers[0].number, numbers[0].contactExtId)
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
        // A single number is marked favorite and the row hidden. Several open a sheet in
        // NO_FAVORITES mode; when that sheet would be empty the row is hidden instead.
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
                if (adapter.count > 0) {
                    showNumbersBottomSheet(ContactAction.ADD_TO_FAVORITE, resources.getText(R.string.add_to_favorites) as String, adapter)
                } else {
                    hide(addToFavoriteLayout)
                }
            }
        }
    }


    private fun requestContactsPermission() {
        // checkPermission's result picks the path: true runs chooseBackground at once, false
        // leaves it to the listener, which runs it only when every permission was allowed.
        // requestCallOutPermission, requestVideoCallPermission and requestFreeCallPermission
        // follow the same pattern with their own request codes.
        if (!PermissionUtils.checkPermission(
                activity as Context,
                1007,
                true,
                object : PermissionUtils.PermissionResultListener {
                    override fun onResult(permissions: ArrayList<Pair<String, Boolean>>, allPermissionsAllowed: Boolean) {
                        if (allPermissionsAllowed) {
                            chooseBackground()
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
            val zangiNumbers = contact!!.onlyZangiNumbersList
            if (zangiNumbers != null) {
                // The numbers of onlyZangiNumbersList are formatted with the default region, and
                // entries that format to null are dropped.
                val phoneNumbers = (0 until zangiNumbers.size).map { contact?.onlyZangiNumbersList!![it].number }.mapNotNull { longNumber -> PhoneNumberUtils.formatNumber(longNumber, defaultRegion, false) }.toTypedArray()
                val intent = Intent(activity as Context, SharedMediaActivity::class.java)
                intent.putExtra(AppConstants.userPhoneNumberForMediaKey, phoneNumbers)
                startActivity(intent)
                // Marked after starting so onResume refreshes the count on return. Without a
                // contact or without that list nothing opens.
                sharedMediaOpened = true
            }
        }
    }

    private fun toggleBlockContact() {
        // The contact's numbers are formatted with the default region and deduplicated; with no
        // contact the list stays empty.
        val numbers = ArrayList<String>()
        if (contact != null) {
            val defaultRegion = PhoneNumberUtils.getDefaultRegion()
            val contactNumbers = contact!!.numbers
            for (number in contactNumbers) {
                val phoneNumber = PhoneNumberUtils.formatNumber(number.number, defaultRegion, false)
                if (phoneNumber != null && !numbers.contains(phoneNumber)) {
                    numbers.add(phoneNumber)
                }
            }
        }

        // The row label decides: the "block contact" text blocks every number, anything else
        // unblocks, and blockNumbers or unblockNumbers then flip the label.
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
                            showCallOutOptions()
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
                            startVideoCall()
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
                            startFreeCall()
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
        // canMakeCall(false) is asked for a voice call and canMakeCall(true) below for video; a
        // false result stops before any number is chosen.
        if (!ChatNavigator.canMakeCall(false)) {
            return
        }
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

        // Uses the contact when both it and phoneNumbers exist, otherwise a temporary contact from
        // the account; with neither nothing happens.
        val zangiContact = if (contact == null || phoneNumbers == null) {
            accountInfo?.let {
                ZangiContact().apply {
                    numbers = it.numbers
                    extId = it.extId
                    name = it.name
                }
            } ?: return
        } else contact!!

        if (phoneNumbers != null && phoneNumbers!!.isNotEmpty()) {
            if (phoneNumbers!!.size == 1) {

                val number = phoneNumbers!![0]
                // A single number starts call-out directly; when the callback reports confirmed,
                // the block row reads "block contact" again.
                ChatNavigator.startCallOut(activity as Activity, number, object : ConversationFragment.BooleanCallback {
                    override fun callback(confirmed: Boolean) {
                        if (confirmed) {
                            setRowText(blockContactLayout, R.string.block_contact)
                        }
                    }
                })
            } else {
                val adapter = NumbersBottomSheetAdapter(
                    activity as Context,
                    zangiContact, NumbersBottomSheetAdapter.DisplayMode.ALL, includeNonZangi
                )
                showNumbersBottomSheet(ContactAction.CALL_OUT, resources.getText(R.string.call_out) as String, adapter)
            }
        }
    }

    private var contactInfoLayout: LinearLayout? = null

    private fun startMessage() {
        includeNonZangi = true
        var shownContact = contact
        if (shownContact == null) {
            if (accountInfo != null) {
                shownContact = ZangiContact()
                shownContact.numbers = accountInfo!!.getNumbers()
                shownContact.extId = accountInfo!!.getExtId()
                shownContact.name = accountInfo!!.getName()
            } else {
                return
            }
        }
        val numbersList = shownContact.numbers
        if (numbersList == null || numbersList.isEmpty()) {
            return
        }
        // With one number and an open conversation, back is pressed to return to it instead of
        // opening a second one. A number for which isNotPhoneNumber is true is used raw; a phone
        // number is reduced with getNumberFromFullNumber.
        if (shownContact.numbers != null && shownContact.numbers?.size == 1) {
            if (smsContact != null) {
                activity!!.onBackPressed()
                return
            }
            val number = numbersList[0]
            if (ZangiEngineUtils.isNotPhoneNumber(number.number)) {
                openConversation(number.number, shownContact.name, contact, false)
            } else {
                openConversation(ZangiEngineUtils.getNumberFromFullNumber(number.fullNumber), shownContact.name, shownContact, false)
            }
            return
        }

        // Several numbers with exactly one entry in onlyZangiNumbersList message that entry
        // directly; otherwise the MESSAGE sheet lists the numbers.
        val list = shownContact.onlyZangiNumbersList
        if (list != null && !list.isEmpty()) {
            if (list.size == 1) {
                if (smsContact != null) {
                    activity!!.onBackPressed()
                    return
                }
                val number = numbersList[0]
                if (ZangiEngineUtils.isNotPhoneNumber(number.number)) {
                    val free = list[0]
                    openConversation(free.number, shownContact.name, contact, false)
                } else {
                    val free = list[0]
                    openConversation(ZangiEngineUtils.getNumberFromFullNumber(ZangiEngineUtils.getNumberFromFullNumber(free.fullNumber)), shownContact.name, shownContact, false)
                }
                return
            }
        }
        val adapter = NumbersBottomSheetAdapter(
            activity,
            shownContact,
            NumbersBottomSheetAdapter.DisplayMode.ALL,
            includeNonZangi
        )
        showNumbersBottomSheet(
            ContactAction.MESSAGE,
            resources.getText(R.string.message_from_message) as String,
            adapter
        )
    }

    private fun startChat(action: ContactAction, title: String) {
        includeNonZangi = true
        // The video flag is set in ChatNavigator before a number is chosen, so both the direct
        // call and a later sheet selection start the right kind of call.
        ChatNavigator.setVideoCall(action == ContactAction.FREE_VIDEO_CALL)
        var shownContact = contact
        if (shownContact == null) {
            if (accountInfo != null) {
                shownContact = ZangiContact()
                shownContact.numbers = accountInfo!!.getNumbers()
                shownContact.extId = accountInfo!!.getExtId()
            } else {
                return
            }
        }
        val numbersList = shownContact.numbers
        if (numbersList == null || numbersList.isEmpty()) {
            return
        }

        val regionCode = ZangiEngineUtils.getRegionCode()
        // Same choice as in startMessage: one number is called at once, exactly one entry of
        // onlyZangiNumbersList among several is called directly, anything else opens a sheet with
        // the given action and title.
        if (numbersList.size == 1) {
            val number = numbersList[0]
            if (ZangiEngineUtils.isNotPhoneNumber(number.number)) {
                callWithRegionCode(numbersList[0].number, regionCode)
            } else {
                val fullNumber = ZangiEngineUtils.getNumberFromFullNumber(number.fullNumber)
                callWithRegionCode(fullNumber, regionCode)
            }
            return
        }

        val list = shownContact.onlyZangiNumbersList
        if (list != null && !list.isEmpty()) {
            if (list.size == 1) {
                callWithRegionCode(list[0].number, regionCode)
                return
            }
        }

        showNumbersBottomSheet(
            action,
            title,
            NumbersBottomSheetAdapter(
                activity,
                shownContact,
                NumbersBottomSheetAdapter.DisplayMode.ALL,
                includeNonZangi
            )
        )
    }

    private fun showNumbersBottomSheet(action: ContactAction, title: String, adapter: NumbersBottomSheetAdapter) {
        val bottomSheetFragment = NumbersBottomSheetFragment()
        bottomSheetFragment.setOnItemClickListener(object :
            OnItemClickListener {
            // The clicked position indexes adapter.getZangiNumbers(), so the sheet must list items
            // in that order.
            override fun onClick(i: Int) {
                onActionSelected(action, adapter.getZangiNumbers()[i].number)
            }

        })
        bottomSheetFragment.setAdapter(adapter)
        bottomSheetFragment.setTitle(title)
        bottomSheetFragment.show(activity!!.supportFragmentManager, "Numbers Bottom Sheet")
    }

    fun onActionSelected(action: ContactAction, number: String) {
        // Empty numbers are ignored. Each action repeats the final step of the matching starter
        // method with the chosen number.
        if (TextUtils.isEmpty(number)) {
            return
        }
        when (action) {
            ContactAction.FREE_CALL,
            ContactAction.FREE_VIDEO_CALL -> {
                ChatNavigator.setVideoCall(action == ContactAction.FREE_VIDEO_CALL)
                val regionCode = ZangiEngineUtils.getRegionCode()
                callWithRegionCode(number, regionCode)
            }
            ContactAction.MESSAGE -> {
                val regionCode = ZangiEngineUtils.getRegionCode()
                val normalizedNumber = ZangiEngineUtils.normalizeNumber(number, regionCode, false)
                // Choosing the number of the conversation already open returns to it; the chosen
                // number is normalized with the region code before the comparison.
                if (smsContact != null && smsContact?.getNumber() == normalizedNumber) {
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
                        if (isBlocked) applyLayout(
                            contactInfoLayout,
                            R.string.block_contact
                        )
                    }

                })
            ContactAction.CALL_BACK -> callNumber(number)
            ContactAction.CHAT_BACKGROUND -> {
                // Here a true result opens the background at once, and the listener opens it once
                // permissions are granted.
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
                // The row is hidden once no number remains non-favorite.
                if (!contact?.isAnyNotFavoriteNumber!!) addToFavoriteLayout.hide()
            }
            ContactAction.INVITE -> inviteNumber(number)
            ContactAction.CREATE_GROUP -> createGroup(number, contact?.extId)
            else -> {
            }
        }
    }

    private fun chooseBackground() {
        includeNonZangi = true
        val shownContact = contact
        val shownRecentContact = recentContact
        val intent = Intent(activity, ScreenChooseBackground::class.java)
        // With onlyZangiNumbersList: an empty list falls back to the recent entry's display
        // number, one entry opens the picker for it, several open a sheet. Without a contact the
        // recent entry's number is used. A number for which isNotPhoneNumber is true shows the
        // invalid-number toast instead.
        if (shownContact != null && shownContact.onlyZangiNumbersList != null) {
            val list = shownContact.onlyZangiNumbersList
            if (list.isEmpty()) {
                if (shownRecentContact != null && shownRecentContact.displayNumber != null && shownRecentContact.displayNumber.isNotEmpty()) {
                    if (ZangiEngineUtils.isNotPhoneNumber(recentContact?.displayNumber)) {
                        BaseScreenFragment.showToast(activity, R.string.invalid_number)
                        return
                    }
                    intent.putExtra(AppConstants.userIndividualBackgroundKey, shownRecentContact.displayNumber)
                    startActivity(intent)
                }
            } else {
                if (shownContact.onlyZangiNumbersList?.size!! > 1) {
                    val adapter = NumbersBottomSheetAdapter(
                        activity,
                        shownContact,
                        NumbersBottomSheetAdapter.DisplayMode.ALL,
                        includeNonZangi
                    )
                    showNumbersBottomSheet(
                        ContactAction.CHAT_BACKGROUND,
                        resources.getText(R.string.chat_bg) as String,
                        adapter
                    )
                } else if (shownContact.onlyZangiNumbersList?.size == 1) {
                    if (ZangiEngineUtils.isNotPhoneNumber(shownContact.onlyZangiNumbersList!![0].number)) {
                        BaseScreenFragment.showToast(activity, R.string.invalid_number)
                        return
                    }
                    intent.putExtra(AppConstants.userIndividualBackgroundKey, shownContact.onlyZangiNumbersList!![0].number)
                    startActivity(intent)
                }
            }
        } else if (shownRecentContact != null && shownRecentContact.displayNumber != null && shownRecentContact.displayNumber.isNotEmpty()) {
            if (ZangiEngineUtils.isNotPhoneNumber(recentContact?.displayNumber)) {
                BaseScreenFragment.showToast(activity, R.string.invalid_number)
                return
            }
            intent.putExtra(AppConstants.userIndividualBackgroundKey, shownRecentContact.displayNumber)
            startActivity(intent)
        }
    }

    private fun setFavoriteNumber(number: String, isFavorite: Boolean) {
        // Every number that normalizes to the same value as the chosen one is updated, so
        // duplicates in different formats all change. The contact is saved, a favorites broadcast
        // is sent and the list redrawn; without a contact nothing changes.
        if (contact != null) {
            val favoriteNumbers = ArrayList<ZangiNumber>()
            for (num in contact!!.numbers) {
                if (ZangiEngineUtils.normalizeNumber(
                        num.number,
                        ZangiEngineUtils.getRegionCode(),
                        false
                    ) == ZangiEngineUtils.normalizeNumber(
                        number,
                        ZangiEngineUtils.getRegionCode(),
                        false
                    )
                ) favoriteNumbers.add(
                    num
                )
            }
            for (num in favoriteNumbers) {
                num.setFavorite(isFavorite)
            }
            Engine.getInstance().getContactService().updateContact(contact, false)
            ZangiApplication.getContext().sendBroadcast(Intent("com.bibimessenger.bibi.favoriteAdd"))
            fillNumbersAdapter(contact!!.numbers)
        }
    }

    fun callNumber(zangiNumber: String) {
        // A blocked number gets the unblock dialog. Otherwise the overlay is created if needed,
        // shown with parentLayoutV disabled, and hidden again when requestCallBack reports that
        // the call did not start.
        if (Engine.getInstance().getBlockContactService().getBlockedContact(zangiNumber) == null) {
            ensureProgressOverlay()
            showProgress(collapsingContainer, parentLayoutR, progressBar)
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

    private fun ensureProgressOverlay() {
        // Built once and kept. progressBar is lateinit and assigned only here, so callNumber must
        // call this before reading progressBar.
        if (collapsingContainer == null) {
            collapsingContainer = RelativeLayout(context)
            collapsingContainer?.layoutParams = RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT)
            progressBar = ProgressBar(context)
            val barParams = RelativeLayout.LayoutParams(dpToPx(200), dpToPx(7))
            barParams.addRule(RelativeLayout.END_OF)
            progressBar.layoutParams = barParams
            collapsingContainer?.addView(progressBar)
            parentLayoutR.addView(collapsingContainer)
        }
    }

    private fun hideProgressOverlay() {
        collapsingContainer?.hide()
        // Undoes showProgress and also re-enables the home tab layout.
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

    private fun callWithRegionCode(number: String, regionCode: String) {
        // The block check uses the number normalized with the region code and the last flag true,
        // while the call and the stored value use the raw string.
        val callNumber = ZangiEngineUtils.normalizeNumber(number, regionCode, true)
        if (Engine.getInstance().getBlockContactService().getBlockedContact(callNumber) == null) {
            ChatNavigator.startCall(activity, number)
            // The dialled number is saved under a fixed key; onItemClicked writes the same key
            // through configurationService.
            preferencesService.putString("IDENTITI_CALL_NUMBER.com.bibimessenger.bibi.core.c.b", number, true)
        } else {
            ChatNavigator.showUnblockDialog(activity, callNumber, object : ConversationFragment.BooleanCallback{
                override fun callback(isBlocked: Boolean) {
                    if (isBlocked) applyLayout(contactInfoLayout, R.string.block_contact)
                }
                
            })
        }
    }

    /**
     * Unlike isRTL it reads layoutDirection without a version check. NONE skips locking because
     * only the main-thread offset listener reads it.
     */
    private val isLayoutRtl by lazy(LazyThreadSafetyMode.NONE) {
        resources.configuration.layoutDirection == View.LAYOUT_DIRECTION_RTL
    }

    /**
     * Toolbar height when fully collapsed; percentage reaches 0 at this visible header height.
     */
    private val collapsedHeight by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.toolbar_height_collapsed).toInt()
    }

    // Width of the four call buttons and the collapsed x of nameStatusLayout. Unlike
    // CONTACT_IMAGE_HEIGHT (the screen width), this is the small contact image size.
    private val CONTACT_IMAGE_SIZE_SMALL by lazy(LazyThreadSafetyMode.NONE) {
        resources.getDimension(R.dimen.contact_image_size_small).toInt()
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
            // runs only once the visible height drops below COLLAPSING_TOOLBAR_OFFSET. percentage
            // is 1 at that threshold and 0 where the visible height equals collapsedHeight.
            if (screenWidth + offset < COLLAPSING_TOOLBAR_OFFSET) {
                // Example: with screenWidth 1080, COLLAPSING_TOOLBAR_OFFSET 399 and
                // collapsedHeight 168, an offset of -800 leaves 280 px, so percentage = (280 -
                // 168) / (399 - 168) ≈ 0.48. scale runs from 1 at the threshold to TEXT_SIZE_START
                // / TEXT_SIZE_END at full collapse; with sizes 60 and 48 px that is 1.25, and at
                // 0.48 about 1.13.
                percentage = (screenWidth + offset - collapsedHeight) / (COLLAPSING_TOOLBAR_OFFSET.toFloat() - collapsedHeight)
                scale = (TEXT_SIZE_START + (TEXT_SIZE_END - TEXT_SIZE_START) * percentage) / TEXT_SIZE_END
                // Scaling happens around the view's centre, so half of the width and height
                // difference between the two sizes is applied as a shift to keep the name's edge
                // in place; nameY starts from TEXT_VIEW_Y.
                val nameWidthShift = TEXT_VIEW_WIDTH * (1 - TEXT_SIZE_START / TEXT_SIZE_END)
                val nameHeightShift = TEXT_VIEW_HEIGHT * (1 - TEXT_SIZE_START / TEXT_SIZE_END)
                nameY = (nameHeightShift - nameHeightShift * percentage) / 2.0f + TEXT_VIEW_Y
                val collapseLevel = 1.0f - percentage
                // collapseLevel is 0 at the threshold and 1 at full collapse. The block's offset
                // grows to STATUS_BAR_HEIGHT minus COLL_BOTTOM_LENGTH: with 72 and 246 px it ends
                // at -174 px, i.e. 174 px up.
                nameStatusOffsetY = (STATUS_BAR_HEIGHT - COLL_BOTTOM_LENGTH) * collapseLevel
                // For right-to-left layouts the horizontal correction and the status offset flip
                // sign.
                contactNameX = if (isLayoutRtl) {
                    TEXT_VIEW_X + (nameWidthShift - nameWidthShift * percentage) / 2.0f
                } else {
                    TEXT_VIEW_X - (nameWidthShift - nameWidthShift * percentage) / 2.0f
                }
                // nameStatusX moves from CONTACT_TILE_AVATAR_SIZE towards CONTACT_IMAGE_SIZE_SMALL
                // in left-to-right layouts and by the same amount the other way in right-to-left
                // ones.
                nameStatusX = if (isLayoutRtl) {
                    CONTACT_TILE_AVATAR_SIZE - (CONTACT_IMAGE_SIZE_SMALL - CONTACT_TILE_AVATAR_SIZE) * collapseLevel
                } else {
                    CONTACT_TILE_AVATAR_SIZE + (CONTACT_IMAGE_SIZE_SMALL - CONTACT_TILE_AVATAR_SIZE) * collapseLevel
                }
            } else {
                // Above the threshold everything returns to the baseline; x is reset only once
                // contactNameX has been set, so before the first collapse the name keeps its own
                // laid-out x.
                if (contactNameX != null) contactNameX = TEXT_VIEW_X
                percentage = 1.0f
                scale = 1.0f
                nameStatusOffsetY = 0f
            }

            if (contactNameX != null)
                contactName.x = contactNameX as Float

            // When the status text is empty, half of nameStatusOffsetY is added to the name's y
            // inside the block; with a status line the name stays at nameY.
            contactName.y = nameY + if (contactStatus.text.isEmpty()) nameStatusOffsetY.toInt() / 2 else 0


            // The avatar and its overlays fade with percentage: fully opaque above the threshold,
            // transparent at full collapse.
            contactImage.alpha = percentage
            collapsingToolbarTopBackground.alpha = percentage
            collapsingToolbarBottomBackground.alpha = percentage


            nameStatusLayout.x = nameStatusX



            // Every callback starts again from NAME_STATUS_LAYOUT_Y, so positions never accumulate
            // across callbacks.
            nameStatusLayout.y = nameStatusOffsetY + NAME_STATUS_LAYOUT_Y


            contactName.scaleX = scale
            contactName.scaleY = scale
        }
    }

    private fun styleButton(button: Button, icon: Int, label: Int): Button {
        // Each button is CONTACT_IMAGE_SIZE_SMALL wide and 70 dp tall; the theme's
        // selectableItemBackground gives the press feedback.
        val params = LinearLayout.LayoutParams(CONTACT_IMAGE_SIZE_SMALL, dpToPx(70))
        button.layoutParams = params

        val typedValue = TypedValue()
        button.context.theme.resolveAttribute(android.R.attr.selectableItemBackground, typedValue, true)
        button.setBackgroundResource(typedValue.resourceId)
        // The ripple has no padding: without this the button's default 12 dp sides leave its label 16 dp.
        button.setPadding(0, 0, 0, 0)

        @Suppress("DEPRECATION")
        val drawable = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            button.context.resources.getDrawable(icon, button.context.theme)
        } else {
            button.context.resources.getDrawable(icon)
        }
        // mutate gives this button its own drawable state, so later changes to it do not reach
        // other users of the same resource.
        drawable.mutate()

        button.setCompoundDrawablesWithIntrinsicBounds(null, drawable, null, null)
        // The label is the call-button colour when enabled and grey when disabled, which is how
        // setCallButtonsEnabled shows unavailable actions. minLines 2 keeps all four buttons the
        // same height when some labels wrap.
        val states = arrayOf(
            intArrayOf(android.R.attr.state_enabled), // enabled
            intArrayOf(-android.R.attr.state_enabled) // disabled
        )

        val enabledColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) button.resources.getColor(R.color.contact_info_call_button_color, button.context.theme) else
            ContextCompat.getColor(button.context, R.color.contact_info_call_button_color)
        val disabledColor = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) button.resources.getColor(R.color.color_gray, button.context.theme) else
            ContextCompat.getColor(button.context, R.color.color_gray)


        val colors = intArrayOf(
            enabledColor,
            disabledColor // disabled
        )
        val textColors = ColorStateList(states, colors)

        button.setTextColor(textColors)
        button.text = button.context.resources.getText(label)
        button.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_CALL_BUTTON)
        button.minLines = 2

        return button
    }

    private fun buildRow(
        layout: LinearLayout,
        color: Int,
        label: Int, rightLabel: Boolean = false, rightText: String = ""
    ): LinearLayout {

        // Rows are 49 dp tall with 25 dp side margins. Child 0 is always the label; child 1, the
        // value, exists only with rightLabel, and the row accessors depend on this order.
        layout.orientation = LinearLayout.HORIZONTAL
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
        layout.addView(labelText)

        if (rightLabel) {
            val rightTextOnRow = TextView(layout.context)
            rightTextOnRow.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            rightTextOnRow.setTextSize(TypedValue.COMPLEX_UNIT_PX, TEXT_SIZE_FUNCTIONAL_BUTTON_PROPERTY)
            // The value fills the remaining width and aligns to the end edge, so it sits opposite
            // the label in either layout direction.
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
     * setRowText, getRowText and getRowLabel all work on child 0; a row whose first child is not a
     * TextView gives a no-op or null.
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

    /**
     * Reads child 1, so rows built without a value give null and callers skip them.
     */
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
            // Request 2445 returns a phone number; the contact is looked up again and shown with
            // animate set so the avatar reloads. A missing intent or number changes nothing, and
            // other codes only reach super.
            2445 -> {
                data?.let {
                    val phoneNumber = it.getStringExtra("com.bibimessenger.bibi.USER_PHONE_NUMBER")
                    if (phoneNumber != null) {
                        showContactInfo(ContactManager.getInstance().getContactByNumber(phoneNumber), accountInfo, recentContact, true)
                    }
                }
                return
            }
        }
    }


    override fun onItemClicked(contactItem: ContactItem) {
        val number = contactItem?.number
        val isValid = PhoneNumberUtils.isValidNumber(number)

        val normalizedNumber = PhoneNumberUtils.normalizeNumber(number, PhoneNumberUtils.getDefaultCountryCode(), true)
        // Nothing happens while a call with the normalized number is in progress. Valid numbers go
        // through ChatNavigator.callNumber; others reset the video flag, call through
        // callZangiNumber or callGsmNumber by the item's isZangi flag, and store the number under
        // the last-call key.
        if (ZangiEngine.getInstance().callService.getCall(normalizedNumber) == null) {
            if (isValid) {
                ChatNavigator.callNumber(activity, contactItem?.number, normalizedNumber, true)
            } else {

                ChatNavigator.setVideoCall(false)
                if (contactItem != null && contactItem.isZangi) {
                    ChatNavigator.callZangiNumber(activity, contactItem.number)
                } else {
                    ChatNavigator.callGsmNumber(activity, contactItem?.number)
                }
                Engine.getInstance().configurationService.putString("IDENTITI_CALL_NUMBER.com.bibimessenger.bibi.core.c.b", contactItem?.number, true)
            }
        }
    }

    /**
     * Shows a one-item dialog titled with the number; choosing the item copies the number to the
     * clipboard as plain text. An item with a null number is ignored.
     */
    override fun onItemRemoved(item: ContactItem) {
        item?.number ?: return
        val dialog = DialogUtils.createAlertDialogBuilder(context)
        dialog.setCancelable(true)
        dialog.setTitle(item.number)
        val items: Array<CharSequence> = arrayOf(context!!.getString(R.string.copy_title_message))
        dialog.setItems(
            items
        ) { _, i ->
            if (i == 0) {
                val clipboard = context?.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager?
                val clipData = ClipData.newPlainText("phone_number", item.number)
                clipboard?.primaryClip = clipData
            }
        }

        val alertDialog = dialog.create()
        alertDialog.setCanceledOnTouchOutside(true)
        alertDialog.show()
        alertDialog.window!!.setLayout(
            AppConstants.ALERT_DIALOG_WIDTH,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        DialogUtils.applyDialogStyle(alertDialog)
    }

    override fun onItemSelected(item: ContactItem) {
        val engine = Engine.getInstance()
        val networkService = engine.networkService
        // The number dialog opens only when the network service reports online; otherwise a
        // not-connected toast appears.
        if (networkService.isOnline()) {
            DialogUtils.showNumberDialog(activity, this, item?.number)
        } else {
            BaseScreenFragment.showCustomToast(context, R.string.not_connected)
        }
    }

    /**
     * Status 1 gives "online", or null without a context. Status 0 gives a date lastActivity
     * seconds before now, or null when lastActivity is -1. Any other status gives null.
     */
    fun getNumberStatus(number: ZangiNumber): String? {
        var status: String? = null
        when (number.status) {
            1 -> context?.resources?.let {
                status = it.getString(R.string.online)
            }
            0 -> {
                if (number.lastActivity == -1L) {
                    status = null
                } else {
                    val calendar = GregorianCalendar()
                    calendar.time = Date(System.currentTimeMillis() - number.lastActivity * 1000)

                    status = DateUtils.formatDate(calendar, true)
                }

            }
        }

        return status

    }



    private var contactActionsLayout: LinearLayout? = null

    fun onRegistrationEvent(args: ZangiRegistrationEventArgs) {
        // On REGISTRATION_OK the status of every onlyZangiNumbersList entry except the user's own
        // number is requested; any other event requests the status of the display number. Errors
        // are only logged, and without a contact only collapsed changes.
        collapsed = true
        try {
            Logger.d(TAG, "Main Signal Receive ${args.eventType}!!!!!!!!!!")

            if (contact != null) {
                val zContact = contact as ZangiContact
                when (args.eventType) {
                    RegistrationEvent.REGISTRATION_OK -> {
                        if (zContact.onlyZangiNumbersList != null && !zContact.onlyZangiNumbersList.isEmpty()) {
                            val defCountry = PhoneNumberUtils.getDefaultCountryCode()
                            val userNumber = PhoneNumberUtils.getCurrentUserNumber()
                            zContact.onlyZangiNumbersList.map {
                                PhoneNumberUtils.normalizeNumber(it.number, defCountry, false)
                            }.filter {
                                it != null && !it.isEmpty() && !it.equals(userNumber)
                            }.forEach {
                                accountService.requestNumberStatus(it)
                            }
                        }
                        return
                    }
                    else -> {
                        val number = PhoneNumberUtils.normalizeNumber(contact?.displayNumber, PhoneNumberUtils.getDefaultCountryCode(), false)
                        accountService.requestNumberStatus(number)
                    }
                }
            }
        } catch (e: Exception) {
            Logger.d(TAG, "mSignallingBroadcastReceiver exception message " + e.message + "!!!!!!!!!!")
        }
    }

    /**
     * Null until the first callback below the threshold; while null the name's x is never written
     * by the listener.
     */
    private var contactNameX: Float? = null

    // A call with the contact ended: the recent calls are shown again.
    private var callReceiver: BroadcastReceiver? = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            showContactInfo(contact, accountInfo, recentContact, false)
        }
    }

    /**
     * A null layout is skipped, so callers may pass a row that was never built.
     */
    private fun applyLayout(layout: LinearLayout?, text: Int) {
        if (layout != null) {
            setRowText(layout, text)
        }
    }

    private fun setViewEnabled(view: View, enabled: Boolean) {
        view.isEnabled = enabled
    }

    private fun updateAvatar(animate: Boolean) {
        showContactInfo(contact, accountInfo, recentContact, animate)
    }

    private fun clearViewCache() {
        // The view is gone: showContactInfo waits for the next onViewCreated.
        viewCreated = false
        adapter = null
    }

    private fun refreshView(view: View) {
        view.requestLayout()
    }

    private fun loadNumberStatus(number: String?) {
        accountService.requestNumberStatus(number)
    }

    /**
     * Both mute handlers write into the notification row's value: "on" for the not-muted state and
     * blank text otherwise.
     */
    private fun updateMuteState(state: MuteInfo.MuteState, muteTime: Long, view: TextView?, animate: Boolean) {
        view?.text = if (state == MuteInfo.MuteState.NOT_MUTED) getString(R.string.on) else ""
    }

    private fun updateMuteStatus(state: Mute.MuteType, tillWhen: Long, view: TextView?, animate: Boolean) {
        view?.text = if (state == Mute.MuteType.NOT_MUTED) getString(R.string.on) else ""
    }

    // Keeps the presence the server sent for one of the contact's numbers; false when it is not theirs.
    private fun updateNumberPresence(contact: ZangiContact?, number: String?, status: Int, lastActivity: Long): Boolean {
        val entry = contact?.numbers?.firstOrNull {
            // An entry matches by raw number, by full number, or by the number formatted with the
            // current country code; only the first match is updated, in place.
            it.number == number || it.fullNumber == number || PhoneNumberUtils.formatNumber(it.number, PhoneNumberUtils.getCountryCode(), false) == number
        } ?: return false
        entry.status = status
        entry.lastActivity = lastActivity
        return true
    }

    // The contact changed: it is read again from storage and shown, with the menu refreshed.
    private fun reloadContact(collapse: Boolean) {
        collapsed = collapse
        // When the contact has an id and storage returns it, the stored version replaces the
        // field; otherwise the current object is shown again.
        contact?.id?.let { id -> getContactService().getContactById(id)?.let { contact = it } }
        showContactInfo(contact, accountInfo, recentContact, false)
    }

    // The group of the contact's one number (createGroup).
    private fun createGroupFor(number: String?, extId: Long?) {
        // A null number means no group is created.
        createGroup(number ?: return, extId)
    }

    private fun blockNumbers(numbers: List<String>, label: TextView?) {
        // Each number is blocked through the block service, then the row label is switched; the
        // presence receiver reads that label to decide whether to show status.
        numbers.forEach { engine.blockService.blockNumber(it) }
        label?.setText(R.string.unblock_contact)
    }

    private fun unblockNumbers(numbers: List<String>, label: TextView?) {
        numbers.forEach { engine.blockService.unblockNumber(it) }
        label?.setText(R.string.block_contact)
    }

    private fun openConversation(number: String?, name: String?, contact: ZangiContact?, animate: Boolean) {
        // An existing conversation for the number is reused; otherwise an in-memory
        // SmsConversation is made with the number as jid and as number. It opens into the
        // activity's content container, and a null number does nothing.
        val jid = number ?: return
        val conversation = ZangiEngine.getInstance().getMessagingService().getConversationByJid(jid) ?: SmsConversation().apply {
            this.jid = jid
            this.number = jid
            conversationName = name
            if (contact != null) setContact(contact)
        }
        ActiveScreen.openConversation(conversation, activity, android.R.id.content, null)
    }

    private fun inviteNumber(number: String) {
        // The smsto URI opens an SMS composer addressed to the number.
        startActivity(Intent(Intent.ACTION_SENDTO, Uri.fromParts("smsto", number, null)))
    }

    // A new group chat ("gid" jid) with the number as its member, opened at once.
    private fun createGroup(number: String, extId: Long?) {
        // The jid is "gid" followed by the current time in milliseconds, and the one member
        // carries this screen's displayName.
        val jid = "gid" + System.currentTimeMillis()
        ZangiEngine.getInstance().getMessagingService().addParticipants(jid, listOf(GroupMember(number, displayName, "", false)))
        openConversation(jid, null, null, false)
    }

    private fun showProgress(container: RelativeLayout?, parent: RelativeLayout, progressBar: ProgressBar) {
        // Shows the overlay container and disables parentLayoutV; hideProgressOverlay reverses
        // both.
        container?.show()
        setViewEnabled(parentLayoutV, false)
    }

    // The number is called through the app. Once the call has started the overlay stays while the
    // call screen opens, and goes on the screen's next turn.
    private fun requestCallBack(number: String, container: RelativeLayout?, view: View?): Boolean {
        // Returns false when startCall reports failure, and callNumber then hides the overlay
        // itself. On success, hiding is posted to the view's message queue.
        if (!ChatNavigator.startCall(activity, number)) {
            return false
        }
        view?.post { hideProgressOverlay() }
        return true
    }
}
