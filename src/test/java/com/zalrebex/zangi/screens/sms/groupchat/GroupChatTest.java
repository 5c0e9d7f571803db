/*
 * Puts the user in a three-member group named "Trip" through ZangiWrapper.receiveGroup. It then
 * follows the notification of a member's message into the chat, the group's info screen and its
 * mute dialog, checking the screen, the service's storage and the wrapper's record each time.
 * joinGroup starts a new process and clears chats and notifications before launching, so each test
 * sees the group fresh. receive returns the notification stored under GID's hashCode, or null when
 * none was posted, and this is how muting is checked. The helpers find views by exact text in
 * depth-first order and tap their parent rows.
 */
package com.zalrebex.zangi.screens.sms.groupchat;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.graphics.ColorUtils;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.mute.MuteInfo;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.GroupMembersActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.sms.ConversationFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * A group chat that the core puts the user in, from the app's start: its messages, its info with
 * the members, its admins and its mute choices.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupChatTest {

    /**
     * GID serves both as the conversation's jid and, through hashCode, as its notification id.
     */
    private static final String GID = "gid100";
    /**
     * MEMBERS[1] sends every received message, and MEMBERS[0] is reused as a contact's number in
     * the last test.
     */
    private static final String[] MEMBERS = {"+15550201", "+15550202", "+15550203"};

    private final ConversationService messaging = NotificationEngine.getInstance().getMessagingService();
    private Activity home;

    @Before
    public void joinGroup() throws Exception {
        StartApp.newProcess();
        NotificationEngine.getInstance().getConfigurationService().putBoolean("continue", true, true);
        // Each chat is deleted through deleteChat and the notifications are cancelled before
        // launch, so nothing from an earlier test shows; the launch must land on HomeActivity.
        for (SmsConversation conversation : messaging.getAllConversations()) {
            messaging.deleteChat(conversation.getJid());
        }
        manager().cancelAll();
        assertTrue(StartApp.launch() instanceof HomeActivity);
        ZangiWrapper.receiveGroup(GID, "Trip", MEMBERS);
    }

    private NotificationManager manager() {
        return ReflectionHelpers.getField(NotificationEngine.getInstance(), "notificationManager");
    }

    private Notification receive(String text) {
        // Always sends as MEMBERS[1], and the returned notification may be null.
        ZangiWrapper.receiveGroupMessage(GID, MEMBERS[1], text);
        ShadowLooper.idleMainLooper();
        return shadowOf(manager()).getNotification(GID.hashCode());
    }

    /** A message comes and its notification is tapped: the group's chat. */
    private void openChat() throws Exception {
        // The activity that handles the notification's saved intent becomes home, so later back
        // presses and started activities are read from it.
        home = StartApp.follow(shadowOf(receive("Hi all").contentIntent).getSavedIntent());
    }

    /** Leaves the group's screens and its chat for the home screen. */
    private void leave(Activity info) {
        // Finishing closes the info screen, and the back press on home then leaves the chat;
        // idling and updateState come after both.
        info.finish();
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        ActiveScreen.INSTANCE.updateState();
    }

    /** From the chat, a tap on its title: the group's info. */
    private Activity openInfo() throws Exception {
        openChat();
        View chat = ActiveScreen.INSTANCE.getConversationRef().get().getView();
        // A click on the chat's title starts the info activity, and follow turns the started
        // intent into a running one.
        chat.findViewById(R.id.conversation_title).performClick();
        return StartApp.follow(shadowOf(home).getNextStartedActivity());
    }

    private static TextView find(View view, String text) {
        // Searches depth-first with children in index order and returns the first TextView whose
        // whole text equals the given text, or null when none does.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            TextView found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String shown(Activity activity) {
        // Idles first, so pending updates are on screen before shownText reads them.
        ShadowLooper.idleMainLooper();
        return StartApp.shownText(activity.getWindow().getDecorView());
    }

    /** Taps the row whose label (or member number) is the text. */
    private static void tap(Activity activity, String text) {
        ((View) find(activity.getWindow().getDecorView(), text).getParent()).performClick();
        // The parent of the matched label is the row that takes clicks, and a missing label throws
        // NullPointerException; idling runs what the click posted before the caller reads the
        // screen.
        ShadowLooper.idleMainLooper();
    }

    private AlertDialog openMuteDialog(Activity info) {
        // The row labelled notification_settings opens the mute choices as an AlertDialog.
        tap(info, info.getString(R.string.notification_settings));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void aGroupOfThreeReceivesAndSendsAMessage() throws Exception {
        Notification notification = receive("Hi all");
        // The title is the group's name, and the text is the sender's number, a colon, then the
        // message.
        assertEquals("Trip", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("+" + MEMBERS[1] + ": Hi all", notification.extras.getString(Notification.EXTRA_TEXT));
        StartApp.follow(shadowOf(notification.contentIntent).getSavedIntent());
        View chat = ActiveScreen.INSTANCE.getConversationRef().get().getView();
        ((TextView) chat.findViewById(R.id.message_edit)).setText("Hello");
        chat.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();

        // shownText gives the chat's texts one per line: the title, the received message, then the
        // sent one.
        assertEquals("Trip\nHi all\nHello\n", StartApp.shownText(chat));
        // The wrapper has recorded exactly the one message sent to GID.
        assertEquals(Arrays.asList("Hello"), ZangiWrapper.getSentMessages(GID));
        assertTrue(messaging.getConversationByJid(GID).isGroup());
    }

    @Test
    public void itsInfoListsTheThreeMembers() throws Exception {
        Activity info = openInfo();
        assertTrue(info instanceof GroupMembersActivity);
        String shown = shown(info);
        assertTrue(shown, shown.startsWith("Trip\n"));
        TextView title = find(info.getWindow().getDecorView(), "Trip");
        // The title's grandparent is the bar, and the contrast between the text and bar colors
        // must exceed 4.5:1, the WCAG minimum for normal text.
        int bar = ((ColorDrawable) ((View) title.getParent().getParent()).getBackground()).getColor();
        assertTrue(ColorUtils.calculateContrast(title.getCurrentTextColor(), bar) > 4.5);
        for (String member : MEMBERS) {
            assertTrue(shown, shown.contains(member));
        }
    }

    @Test
    public void aMemberMadeAdminIsListedAsAdminAndRemovedIsNot() throws Exception {
        Activity info = openInfo();
        String admin = info.getString(R.string.group_admin);
        // The chat_admins row opens the admins list, and tapping MEMBERS[1] there makes it an
        // admin.
        tap(info, info.getString(R.string.chat_admins));
        tap(info, MEMBERS[1]);
        // Text that holds the admin label once, between newlines, splits into two pieces, so only
        // one member is labelled admin.
        assertEquals(2, shown(info).split("\n" + admin + "\n").length);
        assertTrue(shown(info).contains(MEMBERS[1] + "\n" + admin + "\n"));
        // Index 1 of the stored members is MEMBERS[1], in the order given to receiveGroup.
        assertTrue(messaging.getGroupMembers(GID).get(1).isAdmin());
        assertTrue(ZangiWrapper.isGroupAdmin(GID, MEMBERS[1]));
        // The info lists the admin too; back in the admins, a second tap removes it.
        info.onBackPressed();
        assertTrue(shown(info).contains(MEMBERS[1] + "\n" + admin + "\n"));
        tap(info, info.getString(R.string.chat_admins));
        tap(info, MEMBERS[1]);
        // The second tap removes the label from the screen and the admin right from the wrapper.
        assertFalse(shown(info).contains("\n" + admin + "\n"));
        assertFalse(ZangiWrapper.isGroupAdmin(GID, MEMBERS[1]));
    }

    @Test
    public void mutedForEightHoursItShowsMutedAndItsNextMessageMakesNoSound() throws Exception {
        Activity info = openInfo();
        AlertDialog dialog = openMuteDialog(info);
        ListView choices = dialog.getListView();
        int eightHours = 0;
        // Finds the mute_8_hours choice by its label, not by a fixed index; if no item matches,
        // getItem fails once the scan runs past the end.
        while (!choices.getAdapter().getItem(eightHours).toString().equals(info.getString(R.string.mute_8_hours))) {
            eightHours++;
        }
        choices.performItemClick(null, eightHours, 0);
        ShadowLooper.idleMainLooper();

        assertTrue(shown(info).contains(info.getString(R.string.notifications_muted)));
        MuteInfo mute = messaging.getMuteInfo(GID);
        assertEquals(MuteInfo.MuteState.MUTED_8_HRS, mute.getMuteState());
        // The expected end is now plus 8 × 3600 × 1000 = 28,800,000 ms, with a delta of 60,000 ms.
        assertEquals(System.currentTimeMillis() + 8 * 3600 * 1000L, mute.getMuteTime(), 60 * 1000L);
        leave(info);
        // The chats list marks it muted.
        View row = find(home.getWindow().getDecorView(), "Trip");
        // Climbs from the "Trip" label until an ancestor contains mute_icon, which is the chat's
        // row.
        while (row.findViewById(R.id.mute_icon) == null) {
            row = (View) row.getParent();
        }
        assertTrue(row.findViewById(R.id.mute_icon).isShown());
        // No notification is posted, yet the message is stored as the group's last one.
        assertNull(receive("Quiet please"));
        assertEquals("Quiet please", messaging.getLastMessage(GID).getMsg());
    }

    @Test
    public void cancelLeavesTheMuteStateAsItWas() throws Exception {
        Activity info = openInfo();
        AlertDialog dialog = openMuteDialog(info);
        // The negative button dismisses the dialog without a choice.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();

        assertFalse(dialog.isShowing());
        assertEquals(MuteInfo.MuteState.NOT_MUTED, messaging.getMuteInfo(GID).getMuteState());
        // The row still reads notification_settings followed by on.
        assertTrue(shown(info).contains(info.getString(R.string.notification_settings) + "\n" + info.getString(R.string.on) + "\n"));
        leave(info);
        assertNotNull(receive("Still loud"));
    }

    @Test
    public void createGroupOnAContactMakesAGroupChatWithItsNumber() throws Exception {
        // Empties the contacts table so that Ann is the only contact listed.
        ZangiEngine.getInstance().getStorageService().getWritableDatabase().delete("contacts", null, null);
        ZangiContact ann = new ZangiContact();
        ann.setName("Ann");
        ZangiNumber number = new ZangiNumber();
        number.setNumber(MEMBERS[0]);
        number.setFullNumber(MEMBERS[0]);
        number.setZangi(true);
        ann.getNumbers().add(number);
        // Ann's one number is MEMBERS[0], set as both number and full number, and the contact is
        // saved through the contact service before the new launch.
        ZangiEngine.getInstance().getContactService().updateContact(ann, false);
        Activity home = StartApp.launch();
        // Tab index 2 of the static tabLayout shows the contacts list.
        HomeActivity.tabLayout.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        View row = find(home.getWindow().getDecorView(), "Ann");
        View list = row;
        // Climbs from Ann's label to its ListView and clicks the row at its position, as a touch
        // would.
        while (!(list instanceof ListView)) {
            list = (View) list.getParent();
        }
        ((ListView) list).performItemClick(row, ((ListView) list).getPositionForView(row), 0);
        Activity contact = StartApp.follow(shadowOf(home).getNextStartedActivity());
        // The contact screen's create_group row makes the group and opens its chat.
        tap(contact, contact.getString(R.string.create_group));

        SmsConversation group = ActiveScreen.Refs.getCurrentConversation();
        // The new conversation's jid starts with "gid", it is a group, and its only member is Ann,
        // both in storage and in the wrapper; the chat fragment is attached to the contact
        // activity under its canonical class name.
        assertTrue(group.getJid().startsWith("gid") && group.isGroup());
        assertEquals(MEMBERS[0] + " Ann", messaging.getGroupMembers(group.getJid()).get(0).getPhone() + " " + messaging.getGroupMembers(group.getJid()).get(0).getName());
        assertEquals(Arrays.asList(MEMBERS[0]), ZangiWrapper.getGroupMembers(group.getJid()));
        assertNotNull(((AppCompatActivity) contact).getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getCanonicalName()));
    }
}
