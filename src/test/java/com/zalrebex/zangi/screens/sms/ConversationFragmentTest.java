/*
 * Drives the app's own screens under Robolectric from a freshly launched home screen and checks
 * the results in three places: the chat view's shown text, the messaging service's stored messages
 * and unread counts, and the notifications posted through the engine's notification manager. Setup
 * clears every stored chat and notification so counts start at zero. Incoming messages are
 * simulated through ZangiWrapper.receiveMessage, and the main looper is idled after each UI action
 * or message so that posted work runs before anything is read. Notification tests then act on the
 * posted notification's pending intents the way the system would.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.RemoteInput;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat screen and the messaging service, from a registered user's home screen: sending,
 * receiving while on the home screen, and the message notification's Reply and tap.
 */
@RunWith(RobolectricTestRunner.class)
public class ConversationFragmentTest {

    private static final String NUMBER = "+15550100";
    private static final String NEW_NUMBER = "12025550101";

    private final Context context = RuntimeEnvironment.getApplication();
    private final ConversationService messaging = NotificationEngine.getInstance().getMessagingService();
    private Activity home;

    @Before
    public void openHome() throws Exception {
        StartApp.newProcess();
        NotificationEngine.getInstance().getConfigurationService().putBoolean("continue", true, true);
        // Deleting every chat lets tests assert exact counts, such as a single conversation or one
        // unread message.
        for (SmsConversation conversation : messaging.getAllConversations()) {
            messaging.deleteChat(conversation.getJid());
        }
        // Posted notifications outlive a test, so they are cleared; otherwise the empty and
        // size-one checks would see leftovers.
        manager().cancelAll();
        home = StartApp.launch();
        assertTrue(home instanceof HomeActivity);
    }

    /** The engine's notification manager (it keeps the one of the app it started in). */
    private NotificationManager manager() {
        // Assertions read the shadow of this instance, read by reflection from the engine's
        // private field, because that is where the engine posts.
        return ReflectionHelpers.getField(NotificationEngine.getInstance(), "notificationManager");
    }

    private ShadowNotificationManager notifications() {
        return shadowOf(manager());
    }

    private String shownChat() {
        return StartApp.shownText(ActiveScreen.INSTANCE.getConversationRef().get().getView());
    }

    /** The other side writes; the message notification of its chat, if one is shown. */
    private Notification receive(String text) {
        ZangiWrapper.receiveMessage(NUMBER, text);
        ShadowLooper.idleMainLooper();
        // A chat's notification is looked up under the hash of its number; this is null when none
        // was posted, which the open-chat case relies on.
        return notifications().getNotification(NUMBER.hashCode());
    }

    @Test
    public void aNewChatSendsMessagesInOrderAndTheCoreAcknowledgesThem() {
        home.findViewById(R.id.fabButton).performClick();
        // Idling lets the new chat fragment attach, so getConversationRef below has a view to
        // return.
        ShadowLooper.idleMainLooper();
        View chat = ActiveScreen.INSTANCE.getConversationRef().get().getView();
        ((TextView) chat.findViewById(R.id.conversation_number)).setText(NEW_NUMBER);
        // Both texts are sent with no idle in between, so the order checks cover messages queued
        // back to back.
        for (String text : new String[]{"Hello", "Are you there?"}) {
            ((TextView) chat.findViewById(R.id.message_edit)).setText(text);
            chat.findViewById(R.id.send_button).performClick();
        }
        ShadowLooper.idleMainLooper();

        // shownText puts each visible text on its own line: the number field first, then the
        // bubbles in send order.
        assertEquals(NEW_NUMBER + "\nHello\nAre you there?\n", shownChat());
        assertEquals(Arrays.asList("Hello", "Are you there?"), ZangiWrapper.getSentMessages(NEW_NUMBER));
        List<ZangiMessage> stored = messaging.getMessages(NEW_NUMBER, 0, -1, null);
        assertEquals(2, stored.size());
        for (ZangiMessage message : stored) {
            assertFalse(message.isIncoming());
            // Delivered status means the core acknowledged each message, not just that it was
            // stored as outgoing.
            assertEquals(ZangiMessage.STATUS_DELIVERED, message.getStatus());
        }
        // Outgoing messages must never raise a notification.
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void aTypedNumberIsNormalizedSoTheReplyJoinsTheSameChat() {
        home.findViewById(R.id.fabButton).performClick();
        ShadowLooper.idleMainLooper();
        View chat = ActiveScreen.INSTANCE.getConversationRef().get().getView();
        TextView number = chat.findViewById(R.id.conversation_number);
        ((TextView) chat.findViewById(R.id.message_edit)).setText("Hello");
        // A two-digit number is refused: the number field is still shown afterwards, so no chat
        // was started and nothing is stored for it.
        number.setText("12");
        chat.findViewById(R.id.send_button).performClick();
        assertTrue(number.isShown());
        // The plus sign and spaces are stripped, giving the chat id 31620003002, which is the
        // sender id the reply below arrives from.
        number.setText("+31 6 2000 3002");
        chat.findViewById(R.id.send_button).performClick();
        ZangiWrapper.receiveMessage("31620003002", "Hi back");
        ShadowLooper.idleMainLooper();

        assertEquals("31620003002\nHello\nHi back\n", shownChat());
        // The reply landing in the open chat rather than a new one is what proves the normalized
        // id matches.
        assertEquals(1, messaging.getAllConversations().size());
        assertTrue(notifications().getAllNotifications().isEmpty());
    }

    @Test
    public void aMessageOnTheHomeScreenRaisesTheBadgeAndANotification() {
        Notification notification = receive("Hi there");

        assertEquals(1, NotificationEngine.getInstance().getStorageService().getUnreadCount());
        // The badge is a private field of the home activity, read by reflection; its text is the
        // unread count.
        assertEquals("1", ((TextView) ReflectionHelpers.getField(home, "smsBadge")).getText().toString());
        assertNotNull(notification);
        assertEquals(home.getString(R.string.indicator_messages), manager().getNotificationChannel(notification.getChannelId()).getName());
        assertEquals(NUMBER, notification.extras.getString(Notification.EXTRA_TITLE));
        // actions[0] is the Reply action used by the reply test.
        assertEquals(2, notification.actions.length);

        // A second message joins the same notification, the lines in order.
        notification = receive("Call me");
        // The second message updates the notification under the same id instead of adding one, so
        // there is still exactly one.
        assertEquals(1, notifications().size());
        assertEquals("[Hi there, Call me]", Arrays.toString(notification.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));
        assertEquals(2, messaging.getUnreadCount(NUMBER));
    }

    @Test
    public void replyFromTheNotificationSendsTheTextAndReadsTheChat() {
        Notification.Action reply = receive("Hi there").actions[0];
        // getSavedIntent gives the broadcast intent wrapped by the action's PendingIntent, so
        // sending it below stands in for the system firing the action.
        Intent intent = shadowOf(reply.actionIntent).getSavedIntent();
        Bundle typed = new Bundle();
        // The typed text is stored under the key the app's remote input uses; addResultsToIntent
        // attaches it the way the system does when the user replies.
        typed.putCharSequence("com.bibimessenger.bibi.REPLY_MESSAGE_TEXT", "On my way");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), intent, typed);
        context.sendBroadcast(intent);
        ShadowLooper.idleMainLooper();

        assertEquals(Arrays.asList("On my way"), ZangiWrapper.getSentMessages(NUMBER));
        assertEquals(0, messaging.getUnreadCount(NUMBER));
        // Replying marks the chat read and removes its notification.
        assertNull(notifications().getNotification(NUMBER.hashCode()));
        assertEquals(ZangiMessage.STATUS_DELIVERED, messaging.getLastMessage(NUMBER).getStatus());
    }

    @Test
    public void aTapOnTheNotificationOpensTheChatAndBackReturnsHome() throws Exception {
        Notification notification = receive("Hi there");
        // follow starts the activity named by the content intent's saved intent; the chat opens
        // inside the home activity.
        Activity shown = StartApp.follow(shadowOf(notification.contentIntent).getSavedIntent());

        assertTrue(shown instanceof HomeActivity);
        assertEquals(NUMBER + "\nHi there\n", shownChat());
        assertEquals(0, NotificationEngine.getInstance().getStorageService().getUnreadCount());

        // While the chat is open, a new message is read there at once: no notification.
        assertNull(receive("Still there?"));
        assertEquals(NUMBER + "\nHi there\nStill there?\n", shownChat());
        assertEquals(0, messaging.getUnreadCount(NUMBER));

        shown.onBackPressed();
        ShadowLooper.idleMainLooper();
        // The conversation reference is only cleared once the screen state is updated after going
        // back.
        ActiveScreen.INSTANCE.updateState();
        assertNull(ActiveScreen.INSTANCE.getConversationRef());
        assertNull(messaging.getCurrentConversation());
    }
}
