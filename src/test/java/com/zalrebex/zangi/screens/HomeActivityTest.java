/*
 * Exercises HomeActivity through real launches: tab titles and the floating button, badges, the
 * return-to-call bar, routing from notification taps through the splash, adding and searching
 * contacts, chat selection, profile sync and the offline title. home sets the continue flag and
 * launches through StartApp. open builds a single activity without following it, so a test can
 * step a notification's intent, the splash and home one hop at a time. Notification intents are
 * read back from the shadow NotificationManager by an int extra, which defaults to
 * AppConstants.zangiAction. After each test, newProcess and deleteAllConversations reset shared
 * state, so counts and badges start at zero.
 */
package com.zalrebex.zangi.screens;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.AddContact;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.NotificationCenter;
import com.zalrebex.zangi.core.model.contact.Profile;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.services.impl.ProfileService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.extended.BadgeView;
import com.zalrebex.zangi.screens.contacts.ContactsHelper;
import com.zalrebex.zangi.screens.phone.ScreenDialerActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.screens.sms.SmsListFragment;
import com.zalrebex.zangi.server.StandInServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    /**
     * The tests rely on the continue flag to bring the launcher through to HomeActivity; the cast
     * fails if another screen ends the chain.
     */
    private static HomeActivity home() throws Exception {
        NotificationEngine.getInstance().getConfigurationService().putBoolean("continue", true, true);
        return (HomeActivity) StartApp.launch();
    }

    /** Builds the activity of the intent, without following what it starts. */
    private static Activity open(Intent intent) throws Exception {
        // Unlike StartApp.follow, this leaves the next started intent queued, for the caller to
        // read with nextStarted.
        Activity activity = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
        ShadowLooper.idleMainLooper();
        return activity;
    }

    private static Intent nextStarted() {
        // Reads and removes one intent from the application's queue of started activities; null
        // when the queue is empty.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static void forgetStarted() {
        // Drains the queue, so that a later nextStarted sees only starts made after this point.
        while (nextStarted() != null) {
        }
    }

    private static void selectTab(int position) {
        HomeActivity.tabLayout.getTabAt(position).select();
        // Tab changes take effect once the looper runs, so callers can check the page and the
        // title straight after.
        ShadowLooper.idleMainLooper();
    }

    private static int page(HomeActivity home) {
        return ((ViewPager) home.findViewById(R.id.pager)).getCurrentItem();
    }

    private static String title(HomeActivity home) {
        return String.valueOf(((Toolbar) home.findViewById(R.id.toolbar)).getTitle());
    }

    private static BadgeView badge(int tab) {
        // Looks only at the direct children of the tab's custom view; the test fails if none of
        // them is a BadgeView, and a tab without a custom view throws NullPointerException.
        ViewGroup tabView = (ViewGroup) HomeActivity.tabLayout.getTabAt(tab).getCustomView();
        for (int i = 0; i < tabView.getChildCount(); i++) {
            if (tabView.getChildAt(i) instanceof BadgeView) {
                return (BadgeView) tabView.getChildAt(i);
            }
        }
        throw new AssertionError("no badge on tab " + tab);
    }

    /** The intent that the posted notification with this action code opens. */
    private static Intent notificationIntent(int action) {
        return notificationIntent(AppConstants.zangiAction, action);
    }

    private static Intent notificationIntent(String key, int action) {
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification notification : shadowOf(manager).getAllNotifications()) {
            // Notifications without a content intent are skipped; an absent extra reads as -1,
            // which none of the action codes looked up here equals.
            Intent intent = notification.contentIntent == null ? null : shadowOf(notification.contentIntent).getSavedIntent();
            if (intent != null && intent.getIntExtra(key, -1) == action) {
                return intent;
            }
        }
        throw new AssertionError("no notification for action " + action);
    }

    @After
    public void leaveNoScreenBehind() {
        // Resets the static routing state and deletes conversations, so unread counts from one
        // test do not carry into the next.
        StartApp.newProcess();
        NotificationEngine.getInstance().getMessagingService().deleteAllConversations();
    }

    @Test
    public void aRegisteredUserReachesHomeOnTheChatsTab() throws Exception {
        HomeActivity home = home();

        // The chats tab is page 0 of four tabs.
        assertEquals(0, page(home));
        assertEquals(4, HomeActivity.tabLayout.getTabCount());
        // a pause and a resume (another screen over home and back) keep it running
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        assertFalse(home.isFinishing());
    }

    @Test
    public void eachTabShowsItsTitleAndFloatingButton() throws Exception {
        HomeActivity home = home();
        View fab = home.findViewById(R.id.fabButton);

        // Recent (1) opens the dialer, contacts (2) the add-contact screen and settings (3) hides
        // the button; chats (0) shows it again and opens a new conversation in place instead of
        // starting an activity.
        selectTab(1);
        assertEquals(home.getString(R.string.indicator_recent), title(home));
        fab.performClick();
        assertEquals(ScreenDialerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        selectTab(2);
        assertEquals(home.getString(R.string.indicator_contacts), title(home));
        fab.performClick();
        assertEquals(AddContact.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());

        selectTab(3);
        assertEquals(home.getString(R.string.indicator_settings), title(home));
        assertEquals(View.GONE, fab.getVisibility());

        selectTab(0);
        assertEquals(home.getString(R.string.indicator_messages), title(home));
        assertEquals(View.VISIBLE, fab.getVisibility());
        fab.performClick();
        // The conversation fragment only shows up after the looper runs the fragment transaction.
        ShadowLooper.idleMainLooper();
        assertTrue(ActiveScreen.Refs.getCurrentConversation().isNew());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getCanonicalName()));
    }

    @Test
    public void anUnreadMessageRaisesTheChatsBadgeAndAMissedCallTheRecentBadgeUntilRecentIsOpened() throws Exception {
        home();

        // One received message sets the chats badge to 1 and leaves the recent badge hidden.
        ZangiWrapper.receiveMessage("+15550001", "hello");
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, badge(0).getVisibility());
        assertEquals("1", badge(0).getText().toString());
        assertEquals(View.GONE, badge(1).getVisibility());

        // A call that the remote side ends without it being accepted counts as missed and raises
        // the recent badge to 1.
        String call = ZangiWrapper.receiveCall("+15550002", "Bob", "15550002", false);
        ZangiWrapper.remoteCallEvent(call, ZangiWrapper.CALL_ENDED);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, badge(1).getVisibility());
        assertEquals("1", badge(1).getText().toString());

        // Opening recent clears its badge.
        selectTab(1);
        assertEquals(View.GONE, badge(1).getVisibility());
    }

    @Test
    public void duringACallHomeShowsTheReturnToCallBarAndKeepsRunningThroughPauses() throws Exception {
        HomeActivity home = home();
        String call = ZangiWrapper.receiveCall("+15550003", "Cat", "15550003", false);
        ZangiWrapper.acceptCall(call);
        ShadowLooper.idleMainLooper();
        try {
            View bar = home.findViewById(R.id.return_to_call_tv);
            // Two rounds of pause and resume check that the bar survives repeated lifecycle
            // changes, not just one.
            for (int i = 0; i < 2; i++) {
                InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
                InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
                assertEquals(View.VISIBLE, bar.getVisibility());
            }
            bar.performClick();
            assertEquals(View.GONE, bar.getVisibility());
        } finally {
            // Ends the call even when an assertion fails, so no session carries into later tests.
            ZangiWrapper.remoteCallEvent(call, ZangiWrapper.CALL_ENDED);
            ShadowLooper.idleMainLooper();
        }
    }

    @Test
    public void aMissedCallNotificationOpensRecentFromAStoppedApp() throws Exception {
        home();
        String call = ZangiWrapper.receiveCall("+15550002", "Bob", "15550002", false);
        ZangiWrapper.remoteCallEvent(call, ZangiWrapper.CALL_ENDED);
        ShadowLooper.idleMainLooper();
        // Action code 7 picks the missed-call notification; its intent is read before the state is
        // reset.
        Intent tapped = notificationIntent(7);
        // Acts as a stopped app: no screen and no queued starts remain, so the tap alone must
        // rebuild the route.
        leaveNoScreenBehind();
        forgetStarted();

        // The tap starts the splash, which starts home; each hop is built by hand so every step
        // can be checked.
        open(tapped);
        Activity splash = open(nextStarted());
        HomeActivity home = (HomeActivity) open(nextStarted());

        assertEquals("com.zalrebex.zangi.NavigationManagerSplashActivity", splash.getClass().getName());
        // Home opens on recent (page 1). Drawables are compared by constant state, because each
        // getDrawable call returns a new instance.
        assertEquals(1, page(home));
        ImageView fab = home.findViewById(R.id.fabButton);
        assertEquals(home.getResources().getDrawable(R.drawable.numpad_btn).getConstantState(), fab.getDrawable().getConstantState());
        fab.performClick();
        assertEquals(ScreenDialerActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theSplashOpensHomeOnceForItsNotificationAndThenTheChatOfTheNextOne() throws Exception {
        home();
        String call = ZangiWrapper.receiveCall("+15550002", "Bob", "15550002", false);
        ZangiWrapper.remoteCallEvent(call, ZangiWrapper.CALL_ENDED);
        ZangiWrapper.receiveMessage("+15550001", "hello");
        ShadowLooper.idleMainLooper();
        // Codes 7 and 4 pick the missed-call and the message notifications, both read before the
        // reset.
        Intent missedCall = notificationIntent(7);
        Intent message = notificationIntent(4);
        StartApp.newProcess();
        forgetStarted();

        open(missedCall);
        Activity splash = open(nextStarted());
        // Home is kept as a controller so the test can take it through pause, stop and destroy.
        ActivityController<HomeActivity> home = Robolectric.buildActivity(HomeActivity.class, nextStarted()).setup();
        // Back from home to the splash, which opens nothing again.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(splash);
        // Home is destroyed and the splash resumes; it must start nothing, or it would route to
        // home again.
        home.pause().stop().destroy();
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(splash);
        assertNull(nextStarted());

        // The message notification's tap reaches the splash again.
        open(message);
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(splash);
        // The second tap reaches the existing splash through onNewIntent, between a pause and a
        // resume.
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(splash, nextStarted());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(splash);
        // This time home opens on chats, with the message's sender as the current conversation.
        assertEquals(0, page((HomeActivity) open(nextStarted())));
        assertEquals("+15550001", ActiveScreen.Refs.getCurrentConversation().getJid());
    }

    @Test
    public void aContactNotificationOpensContactsAndTheContactFromAStoppedApp() throws Exception {
        home();
        ZangiContact joined = new ZangiContact();
        joined.setExtId(5L);
        ((NotificationEngine) NotificationEngine.getInstance()).showContactNotification(R.drawable.zangi_icon, "joined", joined, "+15550005");
        // Action code 3 picks the contact notification.
        Intent tapped = notificationIntent(3);
        leaveNoScreenBehind();
        forgetStarted();

        open(tapped);
        open(nextStarted());
        HomeActivity home = (HomeActivity) open(nextStarted());

        // Home lands on contacts (page 2) and goes straight on to the contact's info screen.
        assertEquals(2, page(home));
        assertEquals(ContactInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theLauncherOpensContactsForItsContactsNotificationAndRecentForAMissedCallAction() throws Exception {
        home();
        ((NotificationEngine) NotificationEngine.getInstance()).notify(19833895, R.drawable.zangi_icon, "joined");
        // This notification keeps its code under the plain "action" key rather than zangiAction.
        Intent contacts = notificationIntent("action", 3);
        // A copy of the same intent with the code changed to 7 checks the launcher's missed-call
        // route without posting a notification.
        Intent missedCall = new Intent(contacts).putExtra("action", 7);

        leaveNoScreenBehind();
        // Each launch follows every hop to home after a fresh reset.
        assertEquals(2, page((HomeActivity) StartApp.follow(contacts)));
        leaveNoScreenBehind();
        assertEquals(1, page((HomeActivity) StartApp.follow(missedCall)));
    }

    @Test
    public void aMessageNotificationOpensTheChatOverTheRunningHome() throws Exception {
        HomeActivity home = home();
        ZangiWrapper.receiveMessage("+15550001", "hello");
        ShadowLooper.idleMainLooper();
        // Discards starts made while the message was received, so the next read is the
        // notification's.
        forgetStarted();

        // Home is already running, so the tap's intent reaches it through onNewIntent, between a
        // pause and a resume, rather than through a new activity.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        open(notificationIntent(4));
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(home, nextStarted());
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        ShadowLooper.idleMainLooper();

        assertEquals("+15550001", ActiveScreen.Refs.getCurrentConversation().getJid());
        assertNotNull(home.getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getCanonicalName()));
        assertEquals(0, page(home));
    }

    @Test
    public void aContactAddedWithTheFloatingButtonIsListedAndFoundBySearch() throws Exception {
        HomeActivity home = home();
        selectTab(2);
        // Each contact is added through the floating button, and the form is filled by child
        // position: 0 is the first name, 2 is the number and 3 is the control that saves.
        for (String[] entry : new String[][]{{"Annika", "+15550101"}, {"Boris", "+15550102"}}) {
            home.findViewById(R.id.fabButton).performClick();
            AddContact add = (AddContact) open(shadowOf(home).getNextStartedActivity());
            ViewGroup form = (ViewGroup) add.findViewById(android.R.id.content);
            ViewGroup fields = (ViewGroup) form.getChildAt(0);
            ((EditText) fields.getChildAt(0)).setText(entry[0]);
            ((EditText) fields.getChildAt(2)).setText(entry[1]);
            fields.getChildAt(3).performClick();
            ShadowLooper.idleMainLooper();
        }

        // The contacts fragment is found by type; its view holds the search field first and the
        // list second.
        ViewGroup contacts = (ViewGroup) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof ContactsHelper).findFirst().get().getView();
        EditText search = (EditText) contacts.getChildAt(0);
        ListView list = (ListView) contacts.getChildAt(1);
        List<Object> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(list.getAdapter().getItem(i));
        }
        assertTrue(names.containsAll(Arrays.asList("Annika", "Boris")));
        // Search ignores case and matches inside names, so "NNIK" finds only Annika.
        search.setText("NNIK");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Annika", list.getAdapter().getItem(0));
        // A digit query matches numbers: "0102" is part of Boris's +15550102 only.
        search.setText("0102");
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("Boris", list.getAdapter().getItem(0));

        // A tap on the single filtered row opens that contact's info screen.
        list.performItemClick(null, 0, 0);
        assertEquals(ContactInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void theAddContactFieldsSayWhatEachTakes() throws Exception {
        HomeActivity home = home();
        selectTab(2);
        home.findViewById(R.id.fabButton).performClick();
        AddContact add = (AddContact) open(shadowOf(home).getNextStartedActivity());
        ViewGroup fields = (ViewGroup) ((ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
        // The first three fields, in order, carry the first-name, last-name and number hints.
        int[] hints = {R.string.first_name, R.string.last_name, R.string.registration_number_hint};
        for (int i = 0; i < hints.length; i++) {
            assertEquals(add.getString(hints[i]), String.valueOf(((EditText) fields.getChildAt(i)).getHint()));
        }
    }

    @Test
    public void theSelectionBarShowsForASelectedChatAndBackClearsIt() throws Exception {
        HomeActivity home = home();
        ZangiWrapper.receiveMessage("+15550001", "hello");
        ShadowLooper.idleMainLooper();
        View bar = home.findViewById(R.id.container_extend_bar);
        RecyclerView chats = findRecycler(home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SmsListFragment).findFirst().get().getView());
        // Nothing lays out the RecyclerView here, so it is measured and laid out by hand to create
        // its row views.
        chats.measure(0, 0);
        chats.layout(0, 0, 1000, 1000);

        // Tapping the avatar selects the chat and shows the selection bar.
        chats.getChildAt(0).findViewById(R.id.avatar).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());

        // Back is consumed while a chat is selected: it clears the selection instead of finishing
        // home.
        assertTrue(home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(home.isFinishing());

        // Selected again: the bar holds one set of buttons.
        chats.measure(0, 0);
        // The list is laid out again before the second selection.
        chats.layout(0, 0, 1000, 2000);
        chats.getChildAt(0).findViewById(R.id.avatar).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Selecting a second time must not add another set of buttons to the bar.
        assertEquals(1, ((ViewGroup) bar).getChildCount());
    }

    private static RecyclerView findRecycler(View view) {
        // Depth-first, parent before children; returns the first RecyclerView found, or null.
        if (view instanceof RecyclerView) {
            return (RecyclerView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                RecyclerView found = findRecycler(((ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void theOwnProfileSentAfterRegistrationReachesTheServerAndThenCountsAsSynced() throws Exception {
        StandInServer server = StandInServer.start(0);
        try {
            ProfileService profiles = NotificationEngine.getInstance().getProfileService();
            // Before the update the profile does not count as synced.
            assertFalse(profiles.isProfileSynced("15550009", true));
            profiles.updateProfile(new Profile(null, "Ann", "Lee"), "15550009", "avatar");
            // Polls up to 100 times at 50 ms, about 5 s, for the background sync; the loop stops
            // early once it is synced, and the final assertions decide the result.
            for (int i = 0; i < 100 && !profiles.isProfileSynced("15550009", true); i++) {
                Thread.sleep(50);
            }
            // Asks the server for the profile and waits the same way for it to appear locally.
            profiles.requestProfile("15550009", true);
            for (int i = 0; i < 100 && profiles.getProfile("15550009") == null; i++) {
                Thread.sleep(50);
            }
            assertTrue(profiles.isProfileSynced("15550009", true));
            assertEquals("Lee", profiles.getProfile("15550009").getLastName());
        } finally {
            // Stopped even when an assertion fails.
            server.stop();
        }
    }

    @Test
    public void theTitleWaitsForTheNetworkOnlySevenSecondsAfterTheConnectionDrops() throws Exception {
        HomeActivity home = home();
        selectTab(1);
        // With no active network, the app sees no connectivity once the status changes.
        shadowOf((ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);

        NotificationCenter.instance.postNotification(NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, false);
        // After a drop, the title is still the tab's own at 6 s and reads waiting-for-network by 8
        // s, so the switch falls between 6 and 8 seconds.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        assertEquals(home.getString(R.string.indicator_recent), title(home));
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(home.getString(R.string.waiting_network), title(home));

        // A reconnect restores the tab title straight away, with no idling.
        NotificationCenter.instance.postNotification(NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, true);
        assertEquals(home.getString(R.string.indicator_recent), title(home));
    }
}
