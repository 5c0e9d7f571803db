package com.zalrebex.zangi.screens.phone;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NativeService;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.recent.RecentContact;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.extended.BadgeView;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalrebex.zangi.StartApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private static final String CONTACT = "+37491000100";

    private StandInServer server;
    private ServiceController<NativeService> nativeService;
    private HomeActivity home;

    /**
     * A registered user with a stored contact, on the home screen from the app's start; the
     * engine's native service signs in at the stand-in server as the system would run it.
     */
    @Before
    public void startApp() throws Exception {
        server = StandInServer.start(0);
        newProcess();
        String number = "37491000010";
        StartApp.signUp(server, number);
        ZangiContact contact = new ZangiContact();
        contact.setFirstName("Ann");
        contact.setLastName("Lee");
        contact.setName("Ann Lee");
        contact.setExtId(11L);
        ZangiNumber user = new ZangiNumber();
        user.setNumber(CONTACT);
        user.setFullNumber(CONTACT);
        user.setZangi(true);
        contact.getNumbers().add(user);
        ZangiEngine.getInstance().getContactService().updateContact(contact, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);

        home = (HomeActivity) StartApp.launch();
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        nativeService = Robolectric.buildService(NativeService.class, service).create().startCommand(0, 1);
        waitFor(() -> ZangiEngine.getInstance().getConnectionService().isConnected());
    }


    @After
    public void stop() {
        nativeService.destroy();
        newProcess();
        server.stop();
    }

    /** No call or chat screen of an earlier test is left. */
    private static void newProcess() {
        while (AvSession.getCurrentSession() != null) {
            AvSession.getCurrentSession().hangUp();
        }
        StartApp.newProcess();
    }


    private static Intent nextStarted(Activity from) {
        Intent intent = from == null ? null : shadowOf(from).getNextStartedActivity();
        return intent != null ? intent : shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static ActivityController<CallingFragmentActivity> openCallScreen(Activity from) {
        Intent intent = nextStarted(from);
        assertEquals(CallingFragmentActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(CallingFragmentActivity.class, intent).setup();
    }

    private static Fragment screen(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentById(R.id.call_fragment_container);
    }

    /** The dialer from the Recent tab's button: the number typed, then the call button. */
    private ActivityController<CallingFragmentActivity> dial(String number) throws Exception {
        HomeActivity.tabLayout.getTabAt(1).select();
        ShadowLooper.idleMainLooper();
        home.findViewById(R.id.fabButton).performClick();
        ScreenDialerActivity dialer = Robolectric.buildActivity(ScreenDialerActivity.class, nextStarted(home)).setup().get();
        ((TextView) dialer.findViewById(R.id.screen_tab_dialer_editText_number)).setText(number);
        dialer.findViewById(R.id.dialer_call_button).performClick();
        return openCallScreen(dialer);
    }

    /** The first view of the type that shows the text (a ListView: that lists it). */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (view instanceof ListView ? ((ListView) view).getAdapter() instanceof ArrayAdapter
                && ((ArrayAdapter<String>) ((ListView) view).getAdapter()).getPosition(text) >= 0
                : ((TextView) view).getText().toString().equals(text))) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The contacts tab, the stored contact's screen, then its call button. */
    private ActivityController<CallingFragmentActivity> callStoredContact() throws Exception {
        HomeActivity.tabLayout.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        ListView contacts = find(home.getWindow().getDecorView(), ListView.class, "Ann Lee");
        contacts.performItemClick(null, ((ArrayAdapter<String>) contacts.getAdapter()).getPosition("Ann Lee"), 0);
        Activity info = StartApp.follow(nextStarted(home));
        find(info.getWindow().getDecorView(), Button.class, info.getString(R.string.free_call)).performClick();
        return openCallScreen(info);
    }

    private static void swipe(View container, float fromX, float toX) {
        swipe(container, fromX, 10, toX, 10);
    }

    private static void swipe(View container, float fromX, float fromY, float toX, float toY) {
        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        ShadowLooper.idleMainLooper();
    }

    private static RecentItem lastRecent(String number) {
        for (RecentContact recent : NotificationEngine.getInstance().getStorageService().getRecentCalls()) {
            if (recent.getNumber().equals(number)) {
                return recent.getCalls().get(0);
            }
        }
        return null;
    }

    private static int missedCount() {
        return NotificationEngine.getInstance().getConfigurationService().get(AppConstants.missedCallsLabel, 0);
    }

    @Test
    public void aStoredContactCalledFromItsScreenCountsTimeTakesKeypadDigitsAndHangsUpIntoRecent() throws Exception {
        CallingFragmentActivity calling = callStoredContact().get();
        assertTrue(screen(calling) instanceof AnsweringCallFragment);
        String callId = AvSession.getCurrentSession().getSessionId();
        String number = ZangiWrapper.getCallNumber(callId);
        assertTrue(number, number.endsWith("37491000100"));
        Notification inCall = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(19833892);
        assertEquals(CallingFragmentActivity.class.getName(), shadowOf(inCall.contentIntent).getSavedIntent().getComponent().getClassName());

        ZangiWrapper.remoteCallEvent(callId, ZangiWrapper.CALL_ACTIVE);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(65500, TimeUnit.MILLISECONDS);
        assertTrue(((TextView) calling.findViewById(R.id.call_timer)).getText().toString().matches("1:0[45]"));

        calling.findViewById(R.id.call_keypad_button).performClick();
        ShadowLooper.idleMainLooper();
        DialerKeypadSheet sheet = (DialerKeypadSheet) calling.getSupportFragmentManager().findFragmentByTag("DialerKeypadSheet");
        View keys = sheet.getDialog().findViewById(R.id.button1).getRootView();
        keys.findViewById(R.id.button1).performClick();
        keys.findViewById(R.id.button2).performClick();
        keys.findViewById(R.id.button3).performClick();
        assertEquals("123", ZangiWrapper.getSentDtmf(callId));
        assertEquals("123", ((TextView) keys.findViewById(R.id.screen_tab_dialer_editText_number)).getText().toString());

        keys.findViewById(R.id.view_call_trying_imageButton_hang).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ZangiWrapper.CALL_ENDED, ZangiWrapper.getCallState(callId));
        assertTrue(calling.isFinishing());
        RecentItem recent = lastRecent(number);
        assertEquals(RecentType.OUTGOING, recent.getType());
        assertTrue(Math.abs(recent.getDuration() - 65) <= 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(19833892));
    }

    @Test
    public void aCallFromAContactsScreenShowsItsNameOnTheCallScreenAndInRecent() throws Exception {
        CallingFragmentActivity calling = callStoredContact().get();
        assertEquals("Ann Lee", ((TextView) calling.findViewById(R.id.dial_display_name)).getText().toString());
        ZangiWrapper.remoteCallEvent(AvSession.getCurrentSession().getSessionId(), ZangiWrapper.CALL_ENDED);
        ShadowLooper.idleMainLooper();
        // Back on home, the Recent tab lists the call under the contact's name.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(home);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(home);
        ShadowLooper.idleMainLooper();
        assertNotNull(find(home.getWindow().getDecorView(), ListView.class, "Ann Lee\noutgoing 0:00"));
    }

    private static ActivityController<CallingFragmentActivity> ringIn(String number, String name) {
        ZangiWrapper.receiveCall(number, name, null, false);
        ShadowLooper.idleMainLooper();
        ActivityController<CallingFragmentActivity> calling = openCallScreen(null);
        assertTrue(screen(calling.get()) instanceof IncomingCallFragment);
        return calling;
    }

    @Test
    public void anIncomingCallIsAcceptedWithASwipeLeftForHomeWithItsReturnBarAndEndedByTheCaller() {
        CallingFragmentActivity calling = ringIn("5550101", "Ann").get();
        String callId = AvSession.getCurrentSession().getSessionId();

        View swipeArea = calling.findViewById(R.id.container_view);
        swipe(swipeArea, 10, swipeArea.getWidth() - 10);
        assertEquals(ZangiWrapper.CALL_ACTIVE, ZangiWrapper.getCallState(callId));
        assertTrue(screen(calling) instanceof AnsweringCallFragment);
        assertEquals("0:00", ((TextView) calling.findViewById(R.id.call_timer)).getText().toString());
        assertFalse(NotificationEngine.getInstance().getRingtoneService().isActive());

        // Back during the call: the home screen above it shows the return-to-call bar, which
        // closes the home screen again.
        calling.onBackPressed();
        HomeActivity over = Robolectric.buildActivity(HomeActivity.class, nextStarted(calling)).setup().get();
        View bar = over.findViewById(R.id.return_to_call_tv);
        assertEquals(View.VISIBLE, bar.getVisibility());
        bar.performClick();
        assertTrue(over.isFinishing());
        assertFalse(calling.isFinishing());
        calling.onBackPressed();
        bar = Robolectric.buildActivity(HomeActivity.class, nextStarted(calling)).setup().get().findViewById(R.id.return_to_call_tv);

        ZangiWrapper.remoteCallEvent(callId, ZangiWrapper.CALL_ENDED);
        ShadowLooper.idleMainLooper();
        assertTrue(calling.isFinishing());
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(RecentType.INCOMING, lastRecent("5550101").getType());
        assertEquals(0, missedCount());
    }

    @Test
    public void anIncomingCallIsDeclinedAsBusyAnotherAnsweredWithAMessageNeitherMissed() {
        CallingFragmentActivity calling = ringIn("5550102", "Bob").get();
        String callId = AvSession.getCurrentSession().getSessionId();

        View swipeArea = calling.findViewById(R.id.container_view);
        swipe(swipeArea, swipeArea.getWidth() - 10, 10);
        assertEquals(ZangiWrapper.CALL_BUSY, ZangiWrapper.getCallState(callId));
        assertNull(AvSession.getCurrentSession());
        assertTrue(calling.isFinishing());
        assertEquals(RecentType.INCOMING, lastRecent("5550102").getType());

        // Another is answered with a message: its chat opens and the call ends, not as busy.
        calling = ringIn("5550105", "Dee").get();
        callId = AvSession.getCurrentSession().getSessionId();
        swipeArea = calling.findViewById(R.id.container_view);
        swipe(swipeArea, 10, swipeArea.getHeight() - 10, 10, 10);
        assertEquals(ZangiWrapper.CALL_ENDED, ZangiWrapper.getCallState(callId));
        assertTrue(calling.isFinishing());
        assertEquals("5550105", ActiveScreen.Refs.getCurrentConversation().getNumber());
        assertEquals(0, missedCount());
    }

    @Test
    public void aCallThatRingsOutIsMissedWithBadgeAndNotificationWhoseTapOpensTheRecentTabAndCallCallsBack() throws Exception {
        ringIn("5550103", "Cy");
        ZangiWrapper.remoteCallEvent(AvSession.getCurrentSession().getSessionId(), ZangiWrapper.CALL_ENDED);
        ShadowLooper.idleMainLooper();
        assertEquals(RecentType.MISSED, lastRecent("5550103").getType());
        assertEquals(1, missedCount());
        BadgeView badge = find(HomeActivity.tabLayout.getTabAt(1).getCustomView(), BadgeView.class, "1");
        assertEquals(View.VISIBLE, badge.getVisibility());

        Notification missed = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(19833899);
        assertEquals(2, missed.actions.length);
        missed.contentIntent.send();
        Activity shown = StartApp.follow(shadowOf(missed.contentIntent).getSavedIntent());
        assertTrue(shown instanceof HomeActivity);
        assertEquals(1, ((ViewPager) shown.findViewById(R.id.pager)).getCurrentItem());

        // Its Call action calls the number back.
        StartApp.follow(shadowOf(missed.actions[0].actionIntent).getSavedIntent());
        assertEquals("5550103", AvSession.getCurrentSession().getRemoteNumber());
    }

    @Test
    public void aMissedCallsMessageActionOpensTheCallersChatOrANewOne() throws Exception {
        ZangiWrapper.receiveMessage("15550106", "Call me");
        assertEquals("15550106\nCall me\n", missedCallsChat("+15550106", "+1 555 0106"));
        assertEquals("Bo\n", missedCallsChat("5550107", "Bo"));
        assertEquals("5550107", ActiveScreen.Refs.getCurrentConversation().getJid());
    }

    /** What the chat that a missed call's Message action opens shows. */
    private static String missedCallsChat(String number, String name) throws Exception {
        ringIn(number, name);
        ZangiWrapper.remoteCallEvent(AvSession.getCurrentSession().getSessionId(), ZangiWrapper.CALL_ENDED);
        ShadowLooper.idleMainLooper();
        Notification missed = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(19833899);
        Activity shown = StartApp.follow(shadowOf(missed.actions[1].actionIntent).getSavedIntent());
        return StartApp.shownText(((FragmentActivity) shown).getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getCanonicalName()).getView());
    }

    @Test
    public void aBusyPeerShowsTheBusyScreenRetryDialsAgainAndAnUnreachableOneIsCancelled() throws Exception {
        ActivityController<CallingFragmentActivity> controller = dial("5550104");
        CallingFragmentActivity calling = controller.get();
        String firstCall = AvSession.getCurrentSession().getSessionId();
        ZangiWrapper.remoteCallEvent(firstCall, ZangiWrapper.CALL_BUSY);
        ShadowLooper.idleMainLooper();
        assertTrue(screen(calling) instanceof BusyCallFragment);
        assertEquals(calling.getString(R.string.user_busy),
                ((TextView) calling.findViewById(R.id.view_call_trying_textView_info)).getText().toString());
        assertNull(AvSession.getCurrentSession());

        calling.findViewById(R.id.retry_keypad_button_image).performClick();
        waitFor(() -> shadowOf(calling).peekNextStartedActivity() != null);
        controller.newIntent(nextStarted(calling));
        assertTrue(screen(calling) instanceof AnsweringCallFragment);
        assertEquals("5550104", ZangiWrapper.getCallNumber(AvSession.getCurrentSession().getSessionId()));
        String retried = AvSession.getCurrentSession().getSessionId();
        assertEquals(ZangiWrapper.CALL_CALLING, ZangiWrapper.getCallState(retried));

        // Unreachable this time: the busy screen says so with no retry, and cancel closes it.
        ZangiWrapper.remoteCallEvent(retried, ZangiWrapper.CALL_FAILED);
        ShadowLooper.idleMainLooper();
        assertEquals(calling.getString(R.string.contact_offline),
                ((TextView) calling.findViewById(R.id.view_call_trying_textView_info)).getText().toString());
        assertEquals(View.GONE, calling.findViewById(R.id.retry_keypad_button).getVisibility());
        calling.findViewById(R.id.vie1w_call_trying_imageButton_hang).performClick();
        assertTrue(calling.isFinishing());
    }
}
