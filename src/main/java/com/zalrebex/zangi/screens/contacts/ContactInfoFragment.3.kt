package com.zalrebex.zangi.screens.contacts

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Typeface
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
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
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
import com.zalrebex.zangi.adapter.InfoNumberAdapter
import com.zalrebex.zangi.adapter.RecentInfoAdapter
import com.zalrebex.zangi.core.helpers.Logger
import com.zalrebex.zangi.core.model.AccountInfo
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.recent.RecentContact
import com.zalrebex.zangi.core.model.recent.RecentItem
import com.zalrebex.zangi.core.services.impl.Constants
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.hide
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ContactScreenListener
import java.lang.ref.WeakReference

class ContactInfoFragment : BaseScreenFragment(), InfoNumberAdapter.InfoNumberListener, ContactScreenListener {

    companion object {
        /**
         * This starts as an empty WeakReference. It is replaced only through setInstance, and
         * callers must check get() for null.
         */
        private var instance: WeakReference<ContactInfoFragment?> = WeakReference(null)
        fun getInstance(): WeakReference<ContactInfoFragment?> {
            return instance
        }

        fun setInstance(`in`: WeakReference<ContactInfoFragment?>) {
            instance = `in`
        }
    }

    private val TAG = ContactInfoFragment::class.java.canonicalName
    private var allowCallOut: Boolean = true
    /*
    * UI Components
    * */
    private val COLL_BOTTOM_LENGTH = 0
    private val bottomMargin = 0

    private lateinit var callButtonLayout: Button
    private lateinit var videoCallButtonLayout: Button
    private lateinit var chatButtonLayout: Button
    private lateinit var zangiOutButtonLayout: Button
    private lateinit var recentOutgoingDate: TextView
    private lateinit var parentLayoutV: LinearLayout
    private lateinit var recentNumbersListView: ListView
    private lateinit var inviteToZangiDivider: View
    private lateinit var createNewContactDivider: View
    private lateinit var createGroupDivider: View
    private lateinit var addToFavoriteDivider: View
    private lateinit var recentListDivider: View
    private lateinit var contactListDivider: View
    private lateinit var inviteToZangiLayout: LinearLayout
    private lateinit var createNewContactLayout: LinearLayout
    private lateinit var createGroupLayout: LinearLayout
    private lateinit var addToFavoriteLayout: LinearLayout
    private lateinit var notificationLayout: LinearLayout
    private lateinit var notificationDivider: View
    private lateinit var chatBackgroundLayout: LinearLayout
    private lateinit var chatBackgroundDivider: View
    private lateinit var sharedMediaLayout: LinearLayout
    private lateinit var sharedMediaDivider: View
    private lateinit var blockContactLayout: LinearLayout
    private lateinit var blockContactDivider: View

    private lateinit var infoNumbersRecyclerView: RecyclerView
    private lateinit var adapter: InfoNumberAdapter

    private lateinit var recentAdapter: RecentInfoAdapter

    private var displayName = ""
    private var contact: ZangiContact? = null
    private var recentContact: RecentContact? = null
    private var accountInfo: AccountInfo? = null
    private lateinit var recentItems: ArrayList<RecentItem>

    private var avatarBitmap: Bitmap? = null
    private var avatarBitmap2: Bitmap? = null
    private lateinit var progressBar: ProgressBar

    private lateinit var parentLayoutR: RelativeLayout
    private lateinit var coordinatorLayout: CoordinatorLayout
    private lateinit var appBarLayout: AppBarLayout
    private lateinit var collapsingToolbarLayout: CollapsingToolbarLayout
    private lateinit var contactImage: ImageView
    private lateinit var collapsingToolbarTopBackground: View
    private lateinit var collapsingToolbarBottomBackground: View
    private lateinit var toolbarLayout: Toolbar
    private lateinit var nameStatusLayout: LinearLayout
    private lateinit var nameStatusLayoutParams: CollapsingToolbarLayout.LayoutParams
    private lateinit var contactName: TextView
    private lateinit var contactStatus: TextView
    private lateinit var nestedScrollView : NestedScrollView

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // The host must be an AppCompatActivity, because the cast throws otherwise and
        // setSupportActionBar below needs it.
        val activity = activity as AppCompatActivity
        // The theme is set before any view is created, so every view built below uses it.
        // context!! throws if the fragment is not attached.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        parentLayoutR = RelativeLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            setBackgroundColor(Color.WHITE)
            // A clickable root consumes touches, so taps on empty areas do not reach views
            // underneath this screen.
            isClickable = true
        }

        coordinatorLayout = CoordinatorLayout(context).apply {
            layoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            parentLayoutR.addView(this)
        }

        appBarLayout = AppBarLayout(context).apply {
            layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            coordinatorLayout.addView(this)
        }

        // The post defers this until after the first layout pass. CoordinatorLayout has attached
        // the app bar's behavior by then, and the null check skips the offset if no behavior is
        // present. The negative offset starts the app bar moved up by getContactHeight(this), so
        // the screen opens partly collapsed.
        appBarLayout.post {
            val params: CoordinatorLayout.LayoutParams = appBarLayout.getLayoutParams() as CoordinatorLayout.LayoutParams
            if (params.behavior != null) {
                val behavior = (appBarLayout.getLayoutParams() as CoordinatorLayout.LayoutParams).behavior as AppBarLayout.Behavior
                behavior.setTopAndBottomOffset(-getContactHeight(this))
            }
        }
        appBarLayout.addOnOffsetChangedListener(createOffsetListener())

        collapsingToolbarLayout = CollapsingToolbarLayout(context).apply {
            // The view is added before its layoutParams is read, because addView is what supplies
            // the AppBarLayout.LayoutParams that the cast on the next line needs.
            appBarLayout.addView(this)
            val params = layoutParams as AppBarLayout.LayoutParams
            // With scroll plus exit-until-collapsed, the bar scrolls away only down to its minimum
            // height and then stays, keeping the pinned toolbar visible.
            params.scrollFlags = AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL or AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
        }

        contactImage = ImageView(context).apply {
            val contactNameMarginTop = getCollapsedHeight()
            layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, contactNameMarginTop).apply {
                collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
            }
            // CENTER shows the default avatar at its own size, without scaling, on the main-colour
            // background. Its height comes from getCollapsedHeight().
            scaleType = ImageView.ScaleType.CENTER
            setImageResource(R.drawable.ic_default_contact_avatar)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.app_main_color))
            collapsingToolbarLayout.addView(this)
        }

        collapsingToolbarTopBackground = View(context).apply {
            setBackgroundResource(R.drawable.contact_info_toolbar_top_background)
            // Adding to the parent first gives default CollapsingToolbarLayout.LayoutParams, so
            // the casts below succeed. Before addView, layoutParams is null.
            collapsingToolbarLayout.addView(this)
            (layoutParams as CollapsingToolbarLayout.LayoutParams).gravity = Gravity.TOP
            (layoutParams as CollapsingToolbarLayout.LayoutParams).collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PARALLAX
            (layoutParams as CollapsingToolbarLayout.LayoutParams).parallaxMultiplier = 1.0f

            // This overrides the parent's default full-size params and keeps a 75 dp strip.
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
            val dpToPx = dpToPx(55)
            layoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dpToPx).apply {
                // The toolbar is pinned, so it stays in place while the image collapses behind it.
                collapseMode = CollapsingToolbarLayout.LayoutParams.COLLAPSE_MODE_PIN
            }
            // The status bar colour and the top margin of getSpacing() apply only on Lollipop and
            // later with an attached activity. Otherwise the toolbar keeps no top margin.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this@ContactInfoFragment.activity != null) {
                val window = this@ContactInfoFragment.activity!!.window
                window.statusBarColor = ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_status_bar_color)
                (layoutParams as CollapsingToolbarLayout.LayoutParams).setMargins(0, getSpacing(), 0, 0)
            }
        }

        activity.setSupportActionBar(toolbarLayout)
        activity.supportActionBar?.setDisplayShowHomeEnabled(true)
        activity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setHasOptionsMenu(true)
        // The title is cleared so the action bar shows no text. The name is shown by contactName
        // instead.
        activity.title = null

        // Children of the collapsing layout draw in the order they were added, so the toolbar sits
        // above the image and both backgrounds. nameStatusLayout, added next, draws above all of
        // them.
        collapsingToolbarLayout.addView(toolbarLayout)
        toolbarLayout.requestLayout()

        nameStatusLayout = LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            collapsingToolbarLayout.addView(this)
            nameStatusLayoutParams = CollapsingToolbarLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                gravity = Gravity.BOTTOM
                // Both constants are 0, so the name block starts with no side or bottom margin.
                // The params object is kept in a field and assigned below, replacing the defaults
                // from addView.
                setMargins(COLL_BOTTOM_LENGTH, 0, COLL_BOTTOM_LENGTH, bottomMargin)
            }
            layoutParams = nameStatusLayoutParams
        }

        contactName = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getTitleScale())
            typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
            maxLines = 1
            ellipsize = TextUtils.TruncateAt.END
            setTextColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.color_white))
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            nameStatusLayout.addView(this)
        }

        contactStatus = TextView(context).apply {
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getAvatarPaddingTop().toFloat())
            setText("")
            maxLines = 1
            setTextColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.color_white))
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            nameStatusLayout.addView(this)
        }

        nestedScrollView = NestedScrollView(context!!).apply {
            layoutParams = CoordinatorLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT).apply {
                // This behavior places the scroll view below the app bar and feeds its scrolls
                // into the app bar's collapse and expand.
                behavior = AppBarLayout.ScrollingViewBehavior()
            }
            isClipToPadding = false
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
        callButtonLayout.setOnClickListener { refreshHeader(this) }
        videoCallButtonLayout.setOnClickListener { refreshNumbers(this) }
        chatButtonLayout.setOnClickListener { refreshBlockState(this) }
        zangiOutButtonLayout.setOnClickListener { refreshAvatar(this) }
        // Buttons appear left to right in the order they are added, centred in callOutLayout.
        callOutLayout.addView(callButtonLayout)
        callOutLayout.addView(videoCallButtonLayout)
        callOutLayout.addView(chatButtonLayout)
        callOutLayout.addView(zangiOutButtonLayout)

        recentOutgoingDate = TextView(context).apply {
            // This is added before the cast below, because the vertical LinearLayout then supplies
            // LinearLayout.LayoutParams. Casting earlier would fail on a null value.
            parentLayoutV.addView(this)
            setTextSize(TypedValue.COMPLEX_UNIT_PX, getIconSize().toFloat())
            setTextColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.color_black))
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), dpToPx(13))
            // The family name is looked up at runtime. Any exception is only logged, and the view
            // keeps its default typeface.
            try {
                typeface = Typeface.create("sans_serif_medium", Typeface.NORMAL)
            } catch (e: Exception) {
                Logger.error(TAG, "OS has bug in font")
            }
        }

        recentNumbersListView = ListView(context).apply {
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), dpToPx(13))
            // Setting the cache colour hint to the list's light grey keeps the scrolling list
            // background from flashing.
            cacheColorHint = ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.color_light_gray)
            isHeaderDividersEnabled = false
            parentLayoutV.addView(this)
        }

        recentAdapter = RecentInfoAdapter(this.activity, recentNumbersListView)

        recentNumbersListView.adapter = recentAdapter

        recentListDivider = View(context).apply {
            parentLayoutV.addView(this)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 1)
            (layoutParams as LinearLayout.LayoutParams).setMargins(dpToPx(25), 0, dpToPx(25), 0)
            setBackgroundColor(ContextCompat.getColor(this@ContactInfoFragment.context!!, R.color.contact_info_divider_color))
        }

        // The recent list, its divider and the date line start hidden, so nothing shows for a
        // contact without recent entries.
        hide(recentNumbersListView)
        hide(recentListDivider)
        hide(recentOutgoingDate)

        infoNumbersRecyclerView = RecyclerView(context)
        val layoutManager = LinearLayoutManager(context)
        infoNumbersRecyclerView.layoutManager = layoutManager
        // Nested scrolling is off, so all scrolling belongs to the outer NestedScrollView and the
        // app bar collapse keeps following it. The list is wrap_content and lays out all of its
        // rows.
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

        // The number list and its divider start hidden in the same way.
        hide(infoNumbersRecyclerView)
        hide(contactListDivider)

        inviteToZangiLayout = buildRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.invite_btn)
        createNewContactLayout = buildRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.create_new_contact)
        createGroupLayout = buildRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.create_group)
        addToFavoriteLayout = buildRow(LinearLayout(context), R.color.contact_info_call_button_color, R.string.add_to_favorites)
        // This row starts with the value text "On". The shared media row below starts with "0".
        notificationLayout = buildRow(LinearLayout(context), R.color.color_black, R.string.notification_settings, true, value = resources.getString(R.string.on))
        chatBackgroundLayout = buildRow(LinearLayout(context), R.color.color_black, R.string.chat_bg)
        sharedMediaLayout = buildRow(LinearLayout(context), R.color.color_black, R.string.shared_media_text, true, value = "0")
        blockContactLayout = buildRow(LinearLayout(context), R.color.contact_info_block_contact_color, R.string.block_contact)

        // Views appear in the order they are added, not the order the rows were built above. The
        // notification row therefore shows after shared media, and each row is followed by its own
        // divider.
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


        inviteToZangiLayout.setOnClickListener { refreshToolbar(this) }
        createGroupLayout.setOnClickListener { refreshNotifications(this) }
        addToFavoriteLayout.setOnClickListener { refreshGroups(this) }
        notificationLayout.setOnClickListener {
            // Nothing happens when getSmsModel returns null.
            if (getSmsModel(this) != null) {
                showSms(this, getSmsModel(this))
            }
        }
        chatBackgroundLayout.setOnClickListener { refreshProfile(this) }
        sharedMediaLayout.setOnClickListener { refreshStatus(this) }
        blockContactLayout.setOnClickListener { refreshMenu(this) }
        createNewContactLayout.setOnClickListener { startAddContact() }
        toolbarLayout.popupTheme = R.style.AppTheme_PopupOverlay

        // The list starts empty each time the view is created.
        recentItems = ArrayList()

        // The first non-null source wins: contact, then recentContact, then accountInfo. For the
        // last two, an empty name falls back to the number. For example, a recent entry with an
        // empty name and number 123 gives "123".
        when {
            contact != null -> displayName = contact?.displayName ?:""
            recentContact != null -> {
                displayName = if (!TextUtils.isEmpty(recentContact?.getName())) recentContact?.getName()?:"" else recentContact?.getNumber()?:""
            }
            accountInfo != null -> {
                displayName = if (!TextUtils.isEmpty(accountInfo?.getName())) accountInfo?.getName()?:"" else accountInfo?.getNumber()?:""
            }
        }

        // This is reached when no source was set or every source gave an empty string.
        if (TextUtils.isEmpty(displayName)) displayName = resources.getText(R.string.unknown) as String

        contactName.text = displayName

        // The avatar is read from PROFILE_DIR + key + "/avatar.png", where the key is ppUriSuffix
        // for a contact and the number otherwise. decodeFile returns null if the file is missing
        // or cannot be decoded, and then no avatar is set.
        when {
            contact != null -> {
                avatarBitmap = BitmapFactory.decodeFile(Constants.PROFILE_DIR + contact?.ppUriSuffix + "/" + "avatar" + ".png", BitmapFactory.Options())
            }
            recentContact != null -> {
                avatarBitmap = BitmapFactory.decodeFile(Constants.PROFILE_DIR + recentContact?.getNumber() + "/" + "avatar" + ".png", BitmapFactory.Options())
            }
            accountInfo != null -> {
                avatarBitmap = BitmapFactory.decodeFile(Constants.PROFILE_DIR + accountInfo?.getNumber() + "/" + "avatar" + ".png", BitmapFactory.Options())
            }
        }
        // avatarBitmap2 is filled only while it is still null, so a bitmap kept on this fragment
        // instance from an earlier onCreateView is not replaced.
        if (avatarBitmap != null && avatarBitmap2 == null) {
            avatarBitmap2 = avatarBitmap
        }
        if (avatarBitmap2 == null) {
            setContactImage(allowCallOut, avatarBitmap2)
        }

        // Publishing is posted, so getInstance keeps returning the previous or empty reference
        // until the new view hierarchy has been laid out. The WeakReference never keeps the
        // fragment alive, so callers must allow get() to return null.
        parentLayoutR.post(Runnable {
            setInstance(WeakReference(this))
        })
        return parentLayoutR
    }

}
