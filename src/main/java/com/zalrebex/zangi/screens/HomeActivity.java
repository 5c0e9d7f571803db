/*
 * Runs the four-tab home screen, with messages, recent calls, contacts and profile pages held in a
 * view pager that is kept in sync with a tab layout, plus unread and missed-call badges and a
 * floating button whose action depends on the page. Launch and new intents can pick the starting
 * tab, close this screen for an ongoing call, or open a chat or contact through
 * SwitchScreenIfNeeded. Broadcast receivers and a connection observer are created and registered
 * in onResume and removed in onPause. Connection changes drive the toolbar title, and a "waiting
 * for network" title appears only after a delay. In debug mode, in-app billing is set up in
 * onStart and queried after a successful registration, and purchases found there are validated
 * with a web service and then consumed.
 */
package com.zalrebex.zangi.screens;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;

import com.zalrebex.zangi.AbstractZangiActivity;
import com.zalrebex.zangi.ContactAvatarHelper;
import com.zalrebex.zangi.MainZangiActivity;
import com.zalrebex.zangi.NavigationManagerActivity;
import com.zalrebex.zangi.NonSwipbleViewPager;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.adapter.TabsAdapter;
import com.zalrebex.zangi.billing.utils.BillingResult;
import com.zalrebex.zangi.billing.utils.IabHelper;
import com.zalrebex.zangi.billing.utils.Inventory;
import com.zalrebex.zangi.billing.utils.ProductDetails;
import com.zalrebex.zangi.billing.utils.PurchaseInfo;
import com.zalrebex.zangi.core.events.ZangiRegistrationEventArgs;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.ConfigKeys;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.helpers.NotificationCenter;
import com.zalrebex.zangi.core.helpers.PhoneNumberUtils;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.http.ServiceResult;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.services.ZangiProfileService;
import com.zalrebex.zangi.core.services.impl.StickerWebService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.extended.BadgeView;
import com.zalrebex.zangi.extended.ScrollingFABBehavior;
import com.zalrebex.zangi.interfaces.ToolbarListener;
import com.zalrebex.zangi.navigation.ActivityNavigation;
import com.zalrebex.zangi.screens.contacts.ContactInfoFragment;
import com.zalrebex.zangi.screens.contacts.ContactsHelper;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.recent.ScreenFragment;
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.screens.sms.SmsListFragment;
import com.zalrebex.zangi.utils.ActivityTracker;
import com.zalrebex.zangi.utils.DisplayUtils;
import com.bibimessenger.bibi.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import kotlin.Unit;

/**
 * Home screen activity. It also receives toolbar and menu switch requests from fragments through
 * ToolbarListener, and long-clicks from the message list, which fill the extended bar.
 */
public class HomeActivity extends AppModeNotifierActivity implements ToolbarListener, SmsListFragment.ItemLongClickListener {

    private static final String TAG = HomeActivity.class.getCanonicalName();
    private TabsAdapter mTabsAdapter;
    private BadgeView recentBadge;
    private BadgeView smsBadge;
    private FloatingActionButton mFABButton;
    /**
     * Static, so it keeps pointing at the tab layout built by the most recently created instance.
     * It is assigned in setupTabsWithBadge and never cleared.
     */
    public static TabLayout tabLayout;
    private Toolbar toolbar;
    private BroadcastReceiver mSMSReceiver;
    private BroadcastReceiver mMissedCallReceiver;
    private BroadcastReceiver loginSuccess;
    private BroadcastReceiver callBroadcastResiver;
    private BroadcastReceiver connectionStateChanged;
    private View returnToCall;
    private NonSwipbleViewPager viewPager;
    /**
     * The handler and the lazily built runnable are used only by setEnableViewPagerSwipe to delay
     * hiding the coordinator view.
     */
    private Handler handler = new Handler();
    private Runnable runnable = null;
    private AppBarLayout appbarLayout;
    private CoordinatorLayout rootLayout;
    /**
     * Last tab title computed by setBarTitleByTab. connectionStatusChanged reapplies it once the
     * connection is back.
     */
    private String title;
    private ActionBar actionBar;
    /**
     * Starts as a fresh fragment that is never attached, so early calls such as hasSelection()
     * have an object to run on. onPageScrolled swaps it for the pager's real tab 0 fragment.
     */
    private SmsListFragment mSelectedListener;
    /**
     * Holds whatever view onItemLongClicked supplies. setVisibilityMenu shows it and
     * setVisibilityToolbar hides it.
     */
    private RelativeLayout extendBarContainer;
    private AppBarLayout.Behavior behavior;
    /**
     * Weak, so the static slot never keeps a finished activity alive. It starts empty, so
     * getInstance returns null until onCreate calls setInstance.
     */
    private static WeakReference<HomeActivity> thisWeak = new WeakReference<HomeActivity>(null);

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Both accessors lock on the class, so a read never sees a half-replaced reference. It returns
     * null before onCreate, after onDestroy, or once the activity has been collected.
     */
    synchronized public static HomeActivity getInstance() {
        return thisWeak.get();
    }
    synchronized public static void setInstance(HomeActivity activity) {
        thisWeak = new WeakReference<HomeActivity>(activity);
    }


    @Override
    public boolean processKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (AvSession.isActive()) {
                getScreenService().closeScreen();
                return true;
            }
            if (backConversationView()) return true;

            switch (viewPager.getCurrentItem()){
                case 0:
                    SmsListFragment sms = (SmsListFragment) mTabsAdapter.getRegisteredFragment(0);
                    // A selection in the message list is cleared before any open search is
                    // collapsed, so a single press undoes only one of them.
                    if (mSelectedListener.hasSelection()) {
                        mSelectedListener.clearAdapterSelection();
                        setVisibilityToolbar();
                        return true;
                    }
                    if (sms != null && sms.isSearchExpanded()) {
                        // If collapseSearch reports false, the press falls through to the
                        // superclass.
                        if (sms.collapseSearch())
                            return true;
                    }
                    break;

                case 1:
                    ScreenFragment screen = (ScreenFragment) mTabsAdapter.getRegisteredFragment(1);
                    // On the recent and contacts pages, the key is consumed without further action
                    // while the fragment reports focused content or an active filter.
                    if (screen != null && screen.hasContent() && screen.isFocused()) {
                        return true;
                    }
                    break;
                case 2:
                    ContactsHelper contacts = (ContactsHelper) mTabsAdapter.getRegisteredFragment(2);
                    if (contacts != null && contacts.hasSearchQuery() && contacts.isFiltering()) {
                      return true;
                    }
                    break;
                case 3:
                  break;
            }
        }
        return super.processKeyDown(keyCode, event);
    }

    public boolean backConversationView() {
        // Returns true only when the conversation fragment held by ActiveScreen is visible and has
        // taken the back press. Otherwise the caller carries on.
        if (ActiveScreen.instance.getConversationRef() != null) {
            ConversationFragment cell = ActiveScreen.instance.getConversationRef().get();
            if (cell.isVisible()) {
                cell.handleBackPress();
                return true;
            }
        }
        return false;
    }

    public boolean onPrepareOptionsMenu (Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // For request code 1006, both refresh broadcasts are sent whatever the grant results were.
        switch (requestCode) {
            case 1006:
                sendBroadcast(new Intent("com.bibimessenger.bibi.updateContactListUI"));
                sendBroadcast(new Intent("com.bibimessenger.bibi.updateImageCache"));
                break;
            default:
                break;
        }
    }

    @SuppressLint("RestrictedApi")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The language-change flag is reset to false on every creation, before super.onCreate
        // runs.
        if (NotificationEngine.getInstance().getConfigurationService().get(AppConstants.isLanguageChangeKey, false)) {
            NotificationEngine.getInstance().getConfigurationService().put(AppConstants.isLanguageChangeKey, false, true);
        }

        super.onCreate(savedInstanceState);

        FragmentManager fragmentManager = getSupportFragmentManager();
        fragmentManager.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            public void onBackStackChanged() {
            }
        });

        // The sticker row width is a quarter of the stored screen width: 1080 gives 270, and a
        // missing width gives 0.
        getConfigurationService().put("STICKER_ROW_WIDHT.com.bibimessenger.bibi.core.c.b", getConfigurationService().get("SCREEN_WIDHT.com.bibimessenger.bibi.core.c.b", 0) / 4);

        // Once set false here, the status-icon flag stays false on later creations.
        if (getConfigurationService().get(AppConstants.showStatusIconKey, true)) {
            getConfigurationService().put(AppConstants.showStatusIconKey, false, true);
        }
        // Reset to false for the first page. onTabSelected later sets it true for any tab other
        // than 0.
        getConfigurationService().put(AppConstants.numpadAction, false, true);

        int screenWidth = getConfigurationService().get(ConfigKeys.SCREEN_WIDTH, 0);

        // The screen width is measured and stored only while no value has been saved yet, when it
        // reads 0.
        if (screenWidth == 0) {
            getConfigurationService().put(ConfigKeys.SCREEN_WIDTH, DisplayUtils.getScreenWidth(this), true);
        }

        // Only the Lollipop layout binds appbarLayout and rootLayout. On older versions they stay
        // null, and collapseToolbar and expandToolbar then do nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            setContentView(R.layout.home_activity_lollipop);
            appbarLayout = (AppBarLayout)findViewById(R.id.layout_top);
            rootLayout = (CoordinatorLayout)findViewById(R.id.coordinator);

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                getWindow().setStatusBarColor(getColor(R.color.status_bar_color));
            } else {
                getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            }
        } else {
            setContentView(R.layout.home_activity);
        }

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        extendBarContainer = (RelativeLayout) findViewById(R.id.container_extend_bar);
        mSelectedListener = new SmsListFragment();

        mFABButton = (FloatingActionButton)findViewById(R.id.fabButton);
        mFABButton.setOnClickListener(fabClickLisnener);

        this.returnToCall = findViewById(R.id.return_to_call_tv);
        // Tapping the return-to-call bar closes the current screen through the screen service and
        // hides the bar.
        this.returnToCall.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                getScreenService().closeScreen();
                returnToCall.setVisibility(View.GONE);
            }
        });
        setSupportActionBar(toolbar);

        getSupportActionBar().setShowHideAnimationEnabled(false);

        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

        // Sets tab 0's title before the tabs exist, so the toolbar has a title from the start.
        setBarTitleByTab(0);

        // Runs before setupTabsWithBadge because checkCalling may write CURRENT_TAB_POSITION into
        // the shared arguments, and setupTabsWithBadge reads that value to choose the first page.
        checkCalling(getIntent());
        setupTabsWithBadge();
        notifyUnreadMessages();
        // showFreeMinutes always leaves IS_FROM_FIRST_LOGIN false, so the check below in practice
        // passes only while "continue" is still false.
        showFreeMinutes();

        if (!getConfigurationService().get("continue", false) || getConfigurationService().get("IS_FROM_FIRST_LOGIN", false)) {
            // After a fresh login, the pager opens on contacts. Below Android M, Google Play
            // Services availability is also checked, and its error dialog is shown with request
            // code 69.
            if (MainZangiActivity.getArguments().getBoolean("com.bibimessenger.bibi.fromLogin", false)) {
                viewPager.setCurrentItem(2);
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
                    if (status != ConnectionResult.SUCCESS){
                        Dialog alertDialog = GooglePlayServicesUtil.getErrorDialog(status, this, 69);
                        alertDialog.show();
                    }
                }

            }

            // "continue" is set only while signalling is connected, so this whole block runs again
            // on the next creation if it is not.
            if (getSignallingService().isConnected()) {
                getConfigurationService().put("continue", true, true);
            }

            getConfigurationService().put("isRegistred", true, true);
        }

        // Navigation extras are handled only after the tabs exist, because SwitchScreenIfNeeded
        // opens screens on top of them.
        if (getIntent().getExtras() != null) {
            SwitchScreenIfNeeded(getIntent().getExtras());
        }

        if (getIntent() != null) {
            missedCallChecker(getIntent());
        }

        // The instance is published only after setup, so getInstance callers see a fully built
        // activity.
        setInstance(this);
        ActivityTracker.instance.getState().register(this);
    }

    /**
     * Does nothing when extras are null, the navigation key is absent, or its value is null.
     * SHOW_CHAT opens the conversation into the drawer_layout container, and SHOW_CONTACT clears
     * the avatar updating flag before starting contact info. Other navigation types are ignored.
     */
    private void SwitchScreenIfNeeded (final Bundle extras) {
        if (extras == null)
            return;

        if (extras.containsKey("com.bibimessenger.bibi.NAVIGATION_TYPE")) {

            ActivityNavigation type = (ActivityNavigation) extras.get("com.bibimessenger.bibi.NAVIGATION_TYPE");

            if (type == null)
                return;

            switch (type) {
                case SHOW_CHAT:
                    ActiveScreen.instance.openFromBundle(extras, this, R.id.drawer_layout);
                    break;

                case SHOW_CONTACT:
                    ContactAvatarHelper.instance.setUpdating(false);
                    AbstractZangiActivity.startContactInfoActivity(this, false);
                    break;
            }
        }
    }

    /**
     * Builds the tabs in a fixed order: 0 messages, 1 recent, 2 contacts, 3 profile. Every
     * position switch in this class relies on that order.
     */
    private void setupTabsWithBadge() {
        tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorHeight(0);

        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_messages).setIcon(R.drawable.tab_messages));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_recent).setIcon(R.drawable.tab_recent));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_contacts).setIcon(R.drawable.tab_contacts_ind));
        tabLayout.addTab(tabLayout.newTab().setCustomView(R.layout.tab_indicator_proffile).setIcon(R.drawable.tab_proffile));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        this.viewPager = (NonSwipbleViewPager) findViewById(R.id.pager);

        // When a scroll settles at offset 0, any message selection is cleared and the toolbar
        // restored. Every callback also rebinds the long-click listener to the real tab 0 fragment
        // and stores it in mSelectedListener.
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                if (positionOffset == 0 && positionOffsetPixels== 0) {
                    mSelectedListener.clearAdapterSelection();
                    setVisibilityToolbar();
                }
                SmsListFragment sms = (SmsListFragment) mTabsAdapter.getRegisteredFragment(0);
                if (sms != null) {
                    sms.setLongClickListener(HomeActivity.this);
                    mSelectedListener = sms;
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageSelected(int position) {

            }
        });

        // The adapter's page count comes from the tab count, so it tracks the four tabs added
        // above.
        mTabsAdapter = new TabsAdapter(getSupportFragmentManager(), tabLayout.getTabCount());

        viewPager.setAdapter(mTabsAdapter);

        // A limit of 4 keeps all pages alive, so getRegisteredFragment can find the fragment for
        // any index once it has been created.
        viewPager.setOffscreenPageLimit(4);
        // Pager swipes move the tab selection through this listener, and tab taps move the pager
        // through the listener set below.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        // Initial page comes from the shared arguments, either written by checkCalling or saved by
        // onPause. It defaults to 0.
        int position = MainZangiActivity.getArguments().getInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 0);

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Each tab switch re-expands the app bar, resets the button offset, updates the
                // title and button, moves the pager and saves the position.
                expandToolbar();
                ScrollingFABBehavior.setOffset(mFABButton, -1);
                int pos = tab.getPosition();
                setBarTitleByTab(pos);
                setFABButtonByTab(pos);
                viewPager.setCurrentItem(tab.getPosition());
                MainZangiActivity.getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", pos);

                // Opening the recent tab zeroes the missed-call count, then refreshes the app icon
                // badge and the recent badge. With a count of 0, setMissedBadge also moves the
                // pager to the position just saved, which is this same tab.
                if (pos == 1) {
                    getConfigurationService().put(AppConstants.missedCallsLabel, 0);
                    ZangiMainApplication.setAppIconBadge(HomeActivity.this);
                    setMissedBadge();
                }

                if (pos == 2) {
                    getContactService().refreshContacts();
                }

                // This pos 3 branch changes nothing on its own, because the if/else just below
                // decides the final value: true for tabs 1 to 3, false for tab 0.
                if (pos == 3) {
                    getConfigurationService().put(AppConstants.numpadAction, true, true);
                }

                if (pos != 0) {
                    getConfigurationService().put(AppConstants.numpadAction, true, true);
                } else {
                    getConfigurationService().put(AppConstants.numpadAction, false, true);
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
                int pos = tab.getPosition();
                // Leaving the messages tab while items are selected restores the toolbar, but the
                // selection itself is kept.
                if (pos == 0) {
                    if (mSelectedListener.hasSelection()) {
                        setVisibilityToolbar();
                    }
                }

                // Leaving the recent tab also clears a missed-call count that arrived while it was
                // open.
                if (pos == 1) {
                    if(getConfigurationService().get(AppConstants.missedCallsLabel, 0) > 0) {
                        getConfigurationService().put(AppConstants.missedCallsLabel, 0);
                        ZangiMainApplication.setAppIconBadge(HomeActivity.this);
                        setMissedBadge();
                    }
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // Selected once the listener is set, so the tab's title and FAB follow it.
        viewPager.setCurrentItem(position);

        // Badges are attached only after the tabs exist. If creation fails, the exception is
        // printed and the field stays null, and the badge setters then return early.
        try { recentBadge = new BadgeView(this, tabLayout, 1); } catch (Exception e) { e.printStackTrace(); }
        try { smsBadge = new BadgeView(this, tabLayout, 0); } catch (Exception e) { e.printStackTrace(); }


    }

    /**
     * The button acts on the current page: 0 starts a new one-to-one conversation, 1 opens the
     * dialer, and 2 opens add-contact with empty values. Page 3 does nothing, and its button is
     * hidden anyway.
     */
    View.OnClickListener fabClickLisnener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            int index = viewPager.getCurrentItem();
            switch (index) {
                case 0:
                    SmsConversation conversation = new SmsConversation();
                    conversation.setNew(true);
                    conversation.setGroup(false);
                    // The host passed here comes from getInstance(), which is set from onCreate
                    // and cleared in onDestroy.
                    ActiveScreen.instance.openNewConversation(conversation, HomeActivity.getInstance(), R.id.drawer_layout, null);
                    break;
                case 1:
                    Intent intent = new Intent(HomeActivity.this, ScreenDialerActivity.class);
                    startActivity(intent);
                    break;
                case 2:
                    AbstractZangiActivity.startAddContactActivity(HomeActivity.this, "", "");
                    break;
            }
        }
    };

    //used for in-app billing
    private IabHelper iabHelper;
    /**
     * Set only by the setup callback in initIab. queryIab and destroyIab both check it.
     */
    private Boolean iabStarted = false;
    /**
     * Product ids to query are kept in skus. skudLst collects the details returned for them, which
     * validatePurchase searches.
     */
    List skus = new ArrayList();
    List<ProductDetails> skudLst = new ArrayList<>();
    /**
     * Read by the delayed check in connectionStatusChanged, so a reconnect within the delay
     * cancels the "waiting" title.
     */
    private Boolean isNetwork = true;

    @Override
    protected void onStart() {
        // Billing setup starts on every start and is torn down in onStop, so each visible period
        // has a fresh helper.
        initIab();
        super.onStart();
    }

    @Override
    protected void onStop() {
        try {
            // If an async billing operation is still running, the exception is printed and the
            // stop continues.
            destroyIab();
        } catch (IabHelper.IabAsyncInProgressException e) {
            e.printStackTrace();
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After this, getInstance returns null.
        setInstance(null);
    }

    @Override
    public void onBackPressed() {
        // On Lollipop and later, the default status bar colour and the toolbar as action bar are
        // restored before the default back handling runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().setStatusBarColor(getResources().getColor(R.color.status_bar_color));
            setSupportActionBar(toolbar);
        }
        super.onBackPressed();
    }

    private void destroyIab() throws IabHelper.IabAsyncInProgressException {
        // Debug-mode gate, the same as in initIab, so a helper exists only in debug mode.
        if (!AppConstants.debugMode) {
            return;
        }

        // The helper is disposed only if setup succeeded, but the reference is dropped in every
        // case.
        if (iabHelper != null && iabStarted) {
            iabHelper.dispose();
            iabStarted = false;
        }
        iabHelper = null;

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            missedCallChecker(intent);
        }
        Logger.d(TAG, "!!!!!onNewIntent=" + intent);
        // Any tab position checkCalling stores here is not applied at once. It takes effect when
        // setMissedBadge next runs with zero missed calls, for example in onResume.
        checkCalling(intent);
        SwitchScreenIfNeeded(intent.getExtras());
    }

    public void actionRegisterEvent(ZangiRegistrationEventArgs args) {
        // On successful registration, the connection state is applied on the UI thread, contacts
        // are loaded and the user's own profile is checked. Then billing is queried. The case then
        // falls into default, which only breaks.
        switch (args.getType()) {
            case REGISTRATION_OK:
                runOnUiThread(() -> connectionStatusChanged(true));
                getContactService().loadContacts();
                // The current number with an empty fallback is normalized and used as the key for
                // the user's own profile.
                String number = PhoneNumberUtils.normalize(PhoneNumberUtils.getCurrentNumber(""));
                ZangiProfileService pService = NotificationEngine.getInstance().getProfileService();
                Profile profile = pService.getProfile(number);
                // With no stored profile, one is requested. An existing one is re-sent with its
                // avatar when its state is 1, or when it is not synced and its state is 5 or 2.
                if (profile == null) {
                    pService.requestProfile(number);
                } else if (profile.getState() == 1
                        || (!pService.isProfileSynced(number, true) && (profile.getState() == 5 || profile.getState() == 2))) {
                    pService.updateProfile(profile, number, "avatar");
                }

                try {
                    // Billing failures here are logged by message only, so they never interrupt
                    // registration handling.
                    queryIab();
                } catch (Exception ex) {
                    Logger.e(TAG, ex.getMessage());
                }

            default:
                break;
        }
    }

    /**
     * A new set of receivers is built on every resume. registerBroadcastRecvs registers exactly
     * these objects, and unRegisterBroadcastRecvs removes them.
     */
    private void initBroadcastRecvs() {

        mMissedCallReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMissedBadge();
            }
        };

        mSMSReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                setMessagesBadge();
            }
        };

        callBroadcastResiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                returnToCallSetVisibility();
            }
        };

        // After a login that came from the login flow, and while first-run still applies,
        // "continue" is marked true and the first-login flag is cleared.
        loginSuccess = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!getConfigurationService().get("continue", false) ||
                    getConfigurationService().get("IS_FROM_FIRST_LOGIN", false)) {
                    if (MainZangiActivity.getArguments().getBoolean("com.bibimessenger.bibi.fromLogin", false)) {
                        getConfigurationService().put("continue", true, true);
                        getConfigurationService().put("IS_FROM_FIRST_LOGIN", false, true);
                    }
                }
            }
        };

    }

    public void hideReturnToCall() {
        if (returnToCall.getVisibility() == View.VISIBLE) {
            returnToCall.setVisibility(View.GONE);
        }
    }

    private void registerBroadcastRecvs() {
        // The observer is keyed by this activity and the notification type, which is the same pair
        // removeObserver uses. It returns Unit.INSTANCE to satisfy the Kotlin function type of the
        // callback.
        NotificationCenter.instance.addObserver(this, NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, connected -> {
            connectionStatusChanged((Boolean) connected);
            return Unit.INSTANCE;
        });

        // The badge actions match the broadcasts sent by notifyUnreadMessages and checkCalling.
        registerReceiver(mSMSReceiver, new IntentFilter("com.bibimessenger.bibi.ScreenTabSms.badge"));
        registerReceiver(mMissedCallReceiver, new IntentFilter("com.bibimessenger.bibi.ScreenRecent.badge"));
        registerReceiver(loginSuccess, new IntentFilter("com.bibimessenger.bibi.LOGIN_SUCCESS"));
        registerReceiver(callBroadcastResiver, new IntentFilter("com.bibimessenger.bibi.ACTION_UI_EVENT"));
    }

    /**
     * Android throws IllegalArgumentException when a receiver that is not registered gets
     * unregistered. That is why onPause calls this only when mSMSReceiver is non-null.
     */
    private void unRegisterBroadcastRecvs() {
        NotificationCenter.instance.removeObserver(this, NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED);
        unregisterReceiver(mSMSReceiver);
        unregisterReceiver(mMissedCallReceiver);
        unregisterReceiver(loginSuccess);
        unregisterReceiver(callBroadcastResiver);
    }

    /**
     * Clears IS_FROM_FIRST_LOGIN whenever the first-run condition holds. Afterwards the flag is
     * false in every case.
     */
    public void showFreeMinutes() {
        if (!getConfigurationService().get("continue", false) || getConfigurationService().get("IS_FROM_FIRST_LOGIN", false)) {
            getConfigurationService().put("IS_FROM_FIRST_LOGIN", false, true);
        }
    }

    private void notifyUnreadMessages() {
        sendBroadcast(new Intent("com.bibimessenger.bibi.ScreenTabSms.badge"));
    }

    /**
     * Returns at once without extras. A missing action reads as -1. Any real action other than
     * showing SMS while a call screen exists finishes this activity and closes the call screen. A
     * missed-call action stores tab 1, closes any open conversation and refreshes the recent
     * badge, and a contact-share action stores tab 2.
     */
    private void checkCalling(Intent data) {
        if (data == null || data.getExtras() == null) {
            return;
        }

        int action = data.getIntExtra(AppConstants.zangiAction, -1);
        if (CallingFragmentActivity.getInstance() != null && action != -1 && action != NavigationManagerActivity.ACTION_SHOW_SMS) {
            finish();
            getScreenService().closeScreen();
        } else if (NavigationManagerActivity.ACTION_SHOW_MISSED_CALL == action) {
            Logger.d(TAG, "!!!!!Missed notification");
            MainZangiActivity.getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 1);
            backConversationView();
            ZangiApplication.getContext().sendBroadcast(new Intent("com.bibimessenger.bibi.ScreenRecent.badge"));
        } else if (NavigationManagerActivity.ACTION_SHOW_CONTSHARE_SCREEN == action) {
            MainZangiActivity.getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 2);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Saves the visible page so the next creation or setMissedBadge can return to it.
        MainZangiActivity.getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", viewPager.getCurrentItem());
        // Nothing is registered when onResume returned early during a call.
        if (mSMSReceiver != null) {
            // Nulling the SMS receiver marks the whole set as unregistered, so a repeated pause
            // skips this. onResume builds a new set.
            unRegisterBroadcastRecvs();
            mSMSReceiver = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // During an active call, only the return-to-call bar is shown. Nothing is registered, so
        // badges and the connection title are not refreshed on this resume.
        if (AvSession.isActive() && this.returnToCall != null) {
            returnToCall.setVisibility(View.VISIBLE);
            return;
        }

        setMessagesBadge();
        setMissedBadge();
        ZangiMainApplication.setAppIconBadge(this);
        initBroadcastRecvs();
        registerBroadcastRecvs();
        Logger.d("TAG", "Screen Home Resume!!!!!");

        // The dialer opens on every resume while FROM_CALL_ACTIVITY is true, because this method
        // never clears the flag.
        if (getConfigurationService().get("FROM_CALL_ACTIVITY", false)) {
            Intent intent = new Intent(HomeActivity.this, ScreenDialerActivity.class);
            startActivity(intent);
        }

        // Applies the current signalling state, so a title left from before the pause is
        // corrected.
        connectionStatusChanged(getSignallingService().isConnected());
    }

    /**
     * An intent position of 2 from the missed-call action (7) opens page 1 (Recent); the
     * contact-share action (3) sends 2 as well and stays on Contacts. The extra is then removed
     * from the activity's own intent.
     */
    private void missedCallChecker(Intent intent) {
        // The position defaults to 0. removeExtra acts on getIntent(), and onNewIntent here does
        // not call setIntent, so for a new intent it is the launch intent that gets changed.
        int pos = intent.getIntExtra("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 0);
        if (pos == 2 && intent.getIntExtra(AppConstants.zangiAction, -1) == NavigationManagerActivity.ACTION_SHOW_MISSED_CALL) {
            viewPager.setCurrentItem(1);
            mTabsAdapter.notifyDataSetChanged();
            getIntent().removeExtra("com.bibimessenger.bibi.CURRENT_TAB_POSITION");
        }
    }

    /**
     * Reads the unread count from storage. A positive count shows the badge growing from 0 to 1.2
     * times its size about its centre over 300 ms, then settling to 1 over 150 ms. Zero or less
     * hides it.
     */
    private void setMessagesBadge() {
        if (smsBadge == null) {
            return;
        }
        int unreadCount = getStorageService().getUnreadCount();
        if (unreadCount > 0) {
            smsBadge.setText(Integer.toString(unreadCount));
            ScaleAnimation fadeIn = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation fateOut = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            fadeIn.setFillAfter(false);
            fadeIn.setDuration(300);
            fateOut.setDuration(150);
            smsBadge.show(fadeIn, fateOut);
        } else {
            smsBadge.hide();
        }
    }

    /**
     * Reads the missed-call count from configuration. A positive count shows the animated badge.
     * Exactly 0 hides it, moves the pager to the saved tab and refreshes the engine. A negative
     * count neither shows nor hides it.
     */
    private void setMissedBadge() {
        if (recentBadge == null) {
            return;
        }
        int missedCalls = getConfigurationService().get(AppConstants.missedCallsLabel, 0);
        if (viewPager == null) { return; }
        if (missedCalls > 0) {
            recentBadge.setText(Integer.toString(missedCalls));
            ScaleAnimation fadeIn = new ScaleAnimation(0f, 1.2f, 0f, 1.2f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            ScaleAnimation fateOut = new ScaleAnimation(1.2f, 1f, 1.2f, 1f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            fadeIn.setFillAfter(false);
            fadeIn.setDuration(300);
            fateOut.setDuration(150);
            recentBadge.show(fadeIn, fateOut);
        }
        if (missedCalls == 0) {
            recentBadge.hide();
            // Every badge refresh with no missed calls also moves the pager, so storing a tab
            // position in the arguments and then calling this switches pages.
            viewPager.setCurrentItem(MainZangiActivity.getArguments().getInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 0));
            getEngine().refresh();
        }
    }

    public void hideFABButton() {
        mFABButton.setVisibility(View.GONE);
    }

    /**
     * Decides from the saved tab position rather than the pager, and hides the button for tab 3
     * just as setFABButtonByTab does.
     */
    public void showFABButton() {
        if (MainZangiActivity.getArguments().getInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 0) == 3)
            mFABButton.setVisibility(View.GONE);
        else
            mFABButton.setVisibility(View.VISIBLE);
    }

    /**
     * Positions outside 0 to 3 fall back to the new-message button.
     */
    public void setFABButtonByTab (int tab) {
        switch (tab) {
            case 0:
                mFABButton.setImageResource(R.drawable.new_message_btn);
                mFABButton.setVisibility(View.VISIBLE);
                break;

            case 1:
                mFABButton.setImageResource(R.drawable.numpad_btn);
                mFABButton.setVisibility(View.VISIBLE);
                break;

            case 2:
                mFABButton.setImageResource(R.drawable.add_contact_btn);
                mFABButton.setVisibility(View.VISIBLE);
                break;

            case 3:
                mFABButton.setVisibility(View.GONE);
                break;

            default:
                mFABButton.setImageResource(R.drawable.new_message_btn);
                mFABButton.setVisibility(View.VISIBLE);
                break;
        }
    }

    /**
     * Caches the action bar and computes the tab title. The toolbar is updated only when contact
     * info is not showing and the "waiting for network" title is not shown. The title field is
     * stored either way, so connectionStatusChanged can restore it later.
     */
    public void setBarTitleByTab(int pos) {
        actionBar = getSupportActionBar();

        if (actionBar == null)
            return;

        switch (pos) {
            case 0:
                title = getResources().getString(R.string.indicator_messages);
                break;
            case 1:
                title = getResources().getString(R.string.indicator_recent);
                break;
            case 2:
                title = getResources().getString(R.string.indicator_contacts);
                break;
            case 3:
                title = getResources().getString(R.string.indicator_settings);
                break;

            default:
                title = getResources().getString(R.string.titel_zangi);
                break;
        }

        // Contact info is found by its canonical class name used as the fragment tag.
        ContactInfoFragment cinfo = (ContactInfoFragment) getSupportFragmentManager().findFragmentByTag(ContactInfoFragment.class.getCanonicalName());
        if (cinfo == null || !cinfo.isVisible()) {
            // keep the "waiting for network" title until the connection is back
            if (!TextUtils.equals(actionBar.getTitle(), getResources().getString(R.string.waiting_network)))
                toolbar.setTitle(title);
        }
    }

    /**
     * Simulates a strong nested fling on the app bar's behavior to push the bar. expandToolbar
     * does the same with the opposite velocity and an unconsumed fling.
     */
    public void collapseToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appbarLayout != null) {
            this.behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) this.appbarLayout.getLayoutParams()).getBehavior();
            if (behavior != null) {
                behavior.onNestedFling(rootLayout, appbarLayout, null, 0, 10000f, true);
            }
        }
    }

    public void expandToolbar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && appbarLayout != null) {
            behavior = (AppBarLayout.Behavior) ((CoordinatorLayout.LayoutParams) appbarLayout.getLayoutParams()).getBehavior();
            if (behavior != null) {
                behavior.onNestedFling(rootLayout, appbarLayout, null, 0, -10000f, false);
            }
        }
    }

    /**
     * Debug mode only. It refills the four consumable product ids and creates the helper with the
     * configured public key. Setup is asynchronous, so if registration succeeds before setup
     * finishes, queryIab finds iabStarted false and skips the query.
     */
    private void initIab() {
        if (!AppConstants.debugMode) {
            return;
        }

        skus.clear();
        skudLst.clear();
        skus.add("zangi.inapp.consumable_0");
        skus.add("zangi.inapp.consumable_1");
        skus.add("zangi.inapp.consumable_2");
        skus.add("zangi.inapp.consumable_3");

        String base64EncodedPublicKey = AppConstants.publicKey;
        // Create the helper, passing it our context and the public key to verify signatures with
        iabHelper = new IabHelper(this, base64EncodedPublicKey);

        // Start setup; the listener reports whether it succeeded.
        iabHelper.startSetup(new IabHelper.SetupListener() {
            @Override
            public void onIabSetupFinished(BillingResult result) {
                if (!result.isSuccess()) {
                    Logger.e(TAG, "Problem setting up In-app Billing: " + result);
                    iabStarted = false;
                } else {
                    iabStarted = true;
                }
            }
        });

    }

    /**
     * Queries the inventory with details. For each id, its details are added to skudLst before its
     * purchase is checked, so validatePurchase can already find that product's price. skudLst is
     * cleared only in initIab, so repeated queries add duplicates, and the lookup takes the first
     * match.
     */
    private void queryIab() throws IabHelper.IabAsyncInProgressException {
        if (iabHelper == null || !iabStarted) {
            return;
        }

        Logger.d(TAG, "Iab setup successful");

        iabHelper.queryInventoryAsync(true, skus, null, new IabHelper.QueryInventoryListener() {
            @Override
            public void onQueryInventoryFinished(BillingResult result, Inventory inv) {
                if (result.isFailure()) {
                    // handle error
                    Logger.e(TAG, "Query inventory error: " + result);
                    return;
                }

                for (int i = 0; i < skus.size(); i++){
                    ProductDetails details = inv.getSkuDetails((String) skus.get(i));

                    if (details != null) {
                        skudLst.add(details);
                    }

                    if (inv.hasPurchase((String) skus.get(i))){
                        PurchaseInfo purchaseInfo = inv.getPurchase((String) skus.get(i));
                        try {
                            validatePurchase(purchaseInfo, false);
                        } catch (IabHelper.IabAsyncInProgressException e) {
                            e.printStackTrace();
                        }
                        Logger.d(TAG, "has not consumed prods");
                    }
                }
            }
        });
    }

    /**
     * Finds the product details for the purchased id. Price and currency stay null when none are
     * found. The purchase is validated with the web service. A thrown exception leaves worker
     * null, which is logged as no connection. A positive result shows a toast, requests a balance
     * refresh and consumes the purchase asynchronously.
     */
    private void validatePurchase(PurchaseInfo purchaseInfo, boolean showUI) throws IabHelper.IabAsyncInProgressException {
        if (purchaseInfo == null) {
            return;
        }

        ProductDetails prod = null;
        for (int k = 0; k < skudLst.size(); k++){
            if (purchaseInfo.getSku().equals(skudLst.get(k).getSku())) {
                prod = skudLst.get(k);
                break;
            }
        }

        String amount = null;
        String currency = null;
        if (prod != null) {
            amount = String.valueOf(prod.getPrice());
            currency = prod.getCurrencyCode();
        }

        ServiceResult<Boolean> worker = null;
        final String packageName = getPackageName();
        final String productId = purchaseInfo.getSku();
        final String purchaseToken = purchaseInfo.getToken();
        try {
            worker = StickerWebService.getInstance().validate(packageName, productId, purchaseToken, amount, currency);
        } catch (Exception e) {
            Logger.e(TAG, "Error" + e.getMessage());
        }

        if (worker != null) {
            if (worker.isOk()) {
                ToastHelper.show(this, R.string.iab_purchase_earlier_purchase);
                sendBroadcast(new Intent("com.bibimessenger.bibi.GET_BALANCE_REQUEST"));
                iabHelper.consumeAsync(purchaseInfo, new IabHelper.ConsumeListener() {
                    @Override
                    public void onConsumeFinished(PurchaseInfo purchase, BillingResult result) {

                    }
                });
                Logger.d(TAG, "purchase validated successfully");
            } else {
                Logger.d(TAG, "!!!! purchase NOT validated successfully");
            }
        } else {
            Logger.d(TAG, "no connection");
        }
    }

    /**
     * Shows the extended bar with a fade animation and switches the status bar to its menu colour.
     */
    @Override
    public void setVisibilityMenu() {
        Animation visabilitySwipe = AnimationUtils.loadAnimation(this, R.anim.alpha_swipe);
        extendBarContainer.setVisibility(View.VISIBLE);
        extendBarContainer.startAnimation(visabilitySwipe);
        setStatusBarColor("#919DAA");
    }

    /**
     * Undoes setVisibilityMenu: the extended bar is hidden, the toolbar shown, and the app bar and
     * status bar colours restored.
     */
    @Override
    public void setVisibilityToolbar (){
        extendBarContainer.setVisibility(View.GONE);
        toolbar.setVisibility(View.VISIBLE);

        if (appbarLayout != null)
            appbarLayout.setBackgroundColor(getResources().getColor(R.color.app_main_color));

        setStatusBarColor("#4A79A6");
    }

    /**
     * On Lollipop and later, the system-bar-backgrounds flag must be set for setStatusBarColor to
     * take effect. Earlier versions ignore the colour.
     */
    private void setStatusBarColor (String colorHex) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.parseColor(colorHex));
        }
    }

    /**
     * Shows the return-to-call bar only while at least one call is counted.
     */
    public void returnToCallSetVisibility() {
        if(AvSession.getCallCount() <= 0) {
            returnToCall.setVisibility(View.GONE);
        } else {
            returnToCall.setVisibility(View.VISIBLE);
        }
    }

    /**
     * When connected, the cached title is restored at once. When not, the check is deferred 7 s.
     * For example, a disconnect at 0 s and a reconnect at 3 s set isNetwork true again, so the
     * check at 7 s does nothing. If still disconnected, the title reads "waiting for network"
     * unless a network is available. Each disconnect posts its own check, and none is cancelled.
     */
    void connectionStatusChanged(Boolean result) {
        Logger.d(TAG, "connectionStatusChanged -> START");
        if (result) {
            Logger.d(TAG, "connectionStatusChanged -> isConnected == true, title = " + title);
            isNetwork = true;
            if (actionBar != null) {
                Logger.d(TAG, "connectionStatusChanged -> setTitlel isConnected == true");
                actionBar.setTitle(title);
            }
        } else {
            Logger.d(TAG, "connectionStatusChanged -> isConnected == false");
            isNetwork = false;
            ZangiMainApplication.getMainHandler().postDelayed(() -> {
                Logger.d(TAG, "connectionStatusChanged -> async task start");
                if (!isNetwork) {
                    Logger.d(TAG, "connectionStatusChanged -> !this.isNetwork isConnected == false");
                    if (actionBar != null) {
                        if (ZangiEngine.getInstance().getNetworkService().isNetworkAvailable()) {
                            isNetwork = true;
                            actionBar.setTitle(title);
                        } else {
                            actionBar.setTitle(R.string.waiting_network);
                        }
                    }
                }
            }, 7000);
        }
        Logger.d(TAG, "connectionStatusChanged -> FINISH");
    }

    /**
     * The runnable is built once, so removeCallbacks can cancel the same object. Enabling shows
     * the coordinator at once and cancels a pending hide. Disabling hides it after 100 ms unless
     * it is enabled again first.
     */
    public void setEnableViewPagerSwipe(Boolean isEnable) {
        if (runnable == null) {
            runnable = () -> {
                findViewById(R.id.coordinator).setVisibility(View.GONE);
            };
        }
        this.viewPager.enableScrollLeftRight(isEnable);
        if (isEnable) {
            handler.removeCallbacks(runnable);
            findViewById(R.id.coordinator).setVisibility(View.VISIBLE);
        } else {
            handler.postDelayed(runnable, 100);
        }
    }

    /**
     * Repeats onTabSelected's work for tab 0 directly, without the missed-call handling, and also
     * clears any message selection. scrollTo(0, 0) resets the pager's own scroll offset first.
     */
    public void scrollToChatScreen() {
        viewPager.scrollTo(0, 0);
        expandToolbar();
        ScrollingFABBehavior.setOffset(mFABButton, -1);
        setBarTitleByTab(0);
        setFABButtonByTab(0);
        viewPager.setCurrentItem(0);
        MainZangiActivity.getArguments().putInt("com.bibimessenger.bibi.CURRENT_TAB_POSITION", 0);
        getConfigurationService().put(AppConstants.numpadAction, false, true);
        mFABButton.setImageResource(R.drawable.new_message_btn);
        mFABButton.setVisibility(View.VISIBLE);
        if (mSelectedListener.hasSelection()) {
            mSelectedListener.clearAdapterSelection();
            setVisibilityToolbar();
        }
    }

    /**
     * A null bar is ignored. Otherwise the extended bar's contents are replaced by the given view,
     * and the toolbar is left as it is.
     */
    @Override
    public void onItemLongClicked(ExtendedBar adapter) {
        if (adapter != null) {
            extendBarContainer.setVisibility(View.VISIBLE);
            extendBarContainer.removeAllViews();
            extendBarContainer.addView(adapter);
        }
    }
}
