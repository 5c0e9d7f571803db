package com.zalrebex.zangi.screens.phone;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.model.recent.RecentContact;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.core.model.recent.RecentType;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallsTest {

    private Activity home;

    /** A registered user on the home screen, connected to the server. */
    @Before
    public void startApp() throws Exception {
        NotificationEngine.getInstance().getConfigurationService().putBoolean("continue", true, true);
        NotificationEngine.getInstance().getSettings().put("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", "5550000", true);
        home = StartApp.launch();
        connect();
    }

    /** The stand-in core's connection to the server. */
    private static void connect() throws Exception {
        java.lang.reflect.Method connected = ZangiWrapper.class.getDeclaredMethod("setConnected", boolean.class);
        connected.setAccessible(true);
        connected.invoke(null, true);
    }

    @After
    public void endCalls() {
        while (AvSession.getCurrentSession() != null) {
            AvSession.getCurrentSession().hangUp();
        }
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

    private ActivityController<CallingFragmentActivity> dial(String number) throws Exception {
        ScreenDialerActivity dialer = Robolectric.buildActivity(ScreenDialerActivity.class,
                new Intent(home, ScreenDialerActivity.class)).setup().get();
        ((TextView) dialer.findViewById(R.id.screen_tab_dialer_editText_number)).setText(number);
        connect();
        dialer.findViewById(R.id.dialer_call_button).performClick();
        return openCallScreen(dialer);
    }

    private static void swipe(View container, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        container.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        container.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 10, 0));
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
    public void aDialledCallCountsItsTimeSendsKeypadDigitsAndHangsUpIntoRecent() throws Exception {
        CallingFragmentActivity calling = dial("5550100").get();
        assertTrue(screen(calling) instanceof AnsweringCallFragment);
        String callId = AvSession.getCurrentSession().getSessionId();
        assertEquals("5550100", ZangiWrapper.getCallNumber(callId));
        assertTrue(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(19833892) != null);

        ZangiWrapper.remoteCallEvent(callId, ZangiWrapper.CALL_ACTIVE);
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(65500, java.util.concurrent.TimeUnit.MILLISECONDS);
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
        RecentItem recent = lastRecent("5550100");
        assertEquals(RecentType.OUTGOING, recent.getType());
        assertTrue(Math.abs(recent.getDuration() - 65) <= 1);
        assertNull(shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(19833892));
    }

    private static ActivityController<CallingFragmentActivity> ringIn(String number, String name) {
        ZangiWrapper.receiveCall(number, name, null, false);
        ShadowLooper.idleMainLooper();
        ActivityController<CallingFragmentActivity> calling = openCallScreen(null);
        assertTrue(screen(calling.get()) instanceof IncomingCallFragment);
        return calling;
    }

    @Test
    public void anIncomingCallIsAcceptedWithASwipeAndEndedByTheCaller() {
        CallingFragmentActivity calling = ringIn("5550101", "Ann").get();
        String callId = AvSession.getCurrentSession().getSessionId();

        View swipeArea = calling.findViewById(R.id.container_view);
        swipe(swipeArea, 10, swipeArea.getWidth() - 10);
        assertEquals(ZangiWrapper.CALL_ACTIVE, ZangiWrapper.getCallState(callId));
        assertTrue(screen(calling) instanceof AnsweringCallFragment);
        assertEquals("0:00", ((TextView) calling.findViewById(R.id.call_timer)).getText().toString());
        assertFalse(NotificationEngine.getInstance().getRingtoneService().isActive());

        ZangiWrapper.remoteCallEvent(callId, ZangiWrapper.CALL_ENDED);
        ShadowLooper.idleMainLooper();
        assertTrue(calling.isFinishing());
        assertEquals(RecentType.INCOMING, lastRecent("5550101").getType());
        assertEquals(0, missedCount());
    }

    @Test
    public void anIncomingCallIsDeclinedAsBusyWithoutBecomingAMissedCall() {
        CallingFragmentActivity calling = ringIn("5550102", "Bob").get();
        String callId = AvSession.getCurrentSession().getSessionId();

        View swipeArea = calling.findViewById(R.id.container_view);
        swipe(swipeArea, swipeArea.getWidth() - 10, 10);
        assertEquals(ZangiWrapper.CALL_BUSY, ZangiWrapper.getCallState(callId));
        assertNull(AvSession.getCurrentSession());
        assertTrue(calling.isFinishing());
        assertEquals(RecentType.INCOMING, lastRecent("5550102").getType());
        assertEquals(0, missedCount());
    }

    @Test
    public void aCallThatRingsOutIsMissedAndItsNotificationOpensTheRecentTab() throws Exception {
        ringIn("5550103", "Cy");
        ZangiWrapper.remoteCallEvent(AvSession.getCurrentSession().getSessionId(), ZangiWrapper.CALL_ENDED);
        ShadowLooper.idleMainLooper();
        assertEquals(RecentType.MISSED, lastRecent("5550103").getType());
        assertEquals(1, missedCount());

        Notification missed = shadowOf(RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class)).getNotification(19833899);
        assertEquals(2, missed.actions.length);
        missed.contentIntent.send();
        Activity shown = StartApp.follow(shadowOf(missed.contentIntent).getSavedIntent());
        assertTrue(shown instanceof HomeActivity);
        assertEquals(1, ((android.support.v4.view.ViewPager) shown.findViewById(R.id.pager)).getCurrentItem());
    }

    @Test
    public void aBusyPeerShowsTheBusyScreenAndRetryDialsAgain() throws Exception {
        ActivityController<CallingFragmentActivity> controller = dial("5550104");
        CallingFragmentActivity calling = controller.get();
        String firstCall = AvSession.getCurrentSession().getSessionId();
        ZangiWrapper.remoteCallEvent(firstCall, ZangiWrapper.CALL_BUSY);
        ShadowLooper.idleMainLooper();
        assertTrue(screen(calling) instanceof BusyCallFragment);
        assertEquals(calling.getString(R.string.user_busy),
                ((TextView) calling.findViewById(R.id.view_call_trying_textView_info)).getText().toString());
        assertNull(AvSession.getCurrentSession());

        connect();
        calling.findViewById(R.id.retry_keypad_button_image).performClick();
        for (int i = 0; i < 100 && AvSession.getCurrentSession() == null; i++) {
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
        controller.newIntent(nextStarted(calling));
        assertTrue(screen(calling) instanceof AnsweringCallFragment);
        assertEquals("5550104", ZangiWrapper.getCallNumber(AvSession.getCurrentSession().getSessionId()));
        assertEquals(ZangiWrapper.CALL_CALLING, ZangiWrapper.getCallState(AvSession.getCurrentSession().getSessionId()));
    }
}
