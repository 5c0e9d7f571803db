/*
 * Puts the user in a three-member group, follows the notification of a member's message into its
 * chat, and keeps that chat's view for both tests. One test types "@" and a part of a number into
 * the message field and taps the member that the list narrows to. The other checks a contact in
 * the group info's add-members picker and confirms it. find walks the view tree depth-first and
 * returns the first view its predicate accepts.
 */
package com.zalrebex.zangi.screens.sms.groupchat;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.sms.GroupMember;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.ActiveScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.function.Predicate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The pickers of a group of three, from the app's start: the members offered on "@" in its chat,
 * and the contacts checked to add to it from its info.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupPickersTest {

    /**
     * A group id of its own, so its notification id, GID.hashCode(), is separate as well.
     */
    private static final String GID = "gid200";
    private static final String[] MEMBERS = {"+15550201", "+15550202", "+15550203"};

    private final ConversationService messaging = NotificationEngine.getInstance().getMessagingService();
    private Activity home;
    private View chat;

    /** The user is put in the group, a message comes and its notification is tapped: the chat. */
    @Before
    public void openGroupChat() throws Exception {
        StartApp.newProcess();
        NotificationEngine.getInstance().getConfigurationService().putBoolean("continue", true, true);
        for (SmsConversation conversation : messaging.getAllConversations()) {
            messaging.deleteChat(conversation.getJid());
        }
        NotificationManager manager = ReflectionHelpers.getField(NotificationEngine.getInstance(), "notificationManager");
        manager.cancelAll();
        StartApp.launch();
        ZangiWrapper.receiveGroup(GID, "Trip", MEMBERS);
        ZangiWrapper.receiveGroupMessage(GID, MEMBERS[1], "Hi all");
        ShadowLooper.idleMainLooper();
        // The activity that handles the notification becomes home, and the conversation shown
        // there gives the chat view.
        home = StartApp.follow(shadowOf(shadowOf(manager).getNotification(GID.hashCode()).contentIntent).getSavedIntent());
        chat = ActiveScreen.INSTANCE.getConversationRef().get().getView();
    }

    private static View find(View view, Predicate<View> match) {
        // Searches depth-first with children in index order and returns the first match, or null.
        if (match.test(view)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), match);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static View text(View view, String text) {
        return find(view, v -> v instanceof TextView && ((TextView) v).getText().toString().equals(text));
    }

    @Test
    public void anAtInTheMessageOffersTheMatchingMembersAndATapPutsOneIn() throws Exception {
        TextView edit = chat.findViewById(R.id.message_edit);
        // "0202" is contained only in MEMBERS[1]; the other two members end in 0201 and 0203.
        edit.setText("Hi @0202");
        // The first ListView in the chat's view tree is the list of offered members.
        ListView members = (ListView) find(chat, v -> v instanceof ListView);
        // Polls up to 300 times, 10 ms apart, until exactly one member is offered.
        for (int i = 0; i < 300 && members.getAdapter().getCount() != 1; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(members.isShown());
        assertEquals(1, members.getAdapter().getCount());
        // The tapped row replaces "@0202" with "@" plus the full number and a space, giving "Hi
        // @+15550202 ", and the list hides.
        members.getAdapter().getView(0, null, members).performClick();
        assertEquals("Hi @" + MEMBERS[1] + " ", edit.getText().toString());
        assertFalse(members.isShown());
        chat.findViewById(R.id.send_button).performClick();
        // The sent text is recorded without the trailing space.
        assertEquals(Arrays.asList("Hi @" + MEMBERS[1]), ZangiWrapper.getSentMessages(GID));
    }

    @Test
    @Config(qualifiers = "h1000dp")
    public void aContactCheckedInAddMembersJoinsTheGroupAndAMemberIsNotOffered() throws Exception {
        ZangiEngine.getInstance().getStorageService().getWritableDatabase().delete("contacts", null, null);
        // Ann is not in the group and Bob's number is MEMBERS[0], so the picker offers Ann alone.
        StartApp.storeContact("Ann", "+15550204");
        StartApp.storeContact("Bob", MEMBERS[0]);
        chat.findViewById(R.id.conversation_title).performClick();
        Activity info = StartApp.follow(shadowOf(home).getNextStartedActivity());
        ((View) text(info.getWindow().getDecorView(), info.getString(R.string.add_members)).getParent()).performClick();
        ShadowLooper.idleMainLooper();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        View picker = dialog.getWindow().getDecorView();
        // Bob's name is absent, and the picker's adapter holds a single item.
        assertNull(text(picker, "Bob"));
        RecyclerView contacts = (RecyclerView) find(picker, v -> v instanceof RecyclerView);
        assertEquals(1, contacts.getAdapter().getItemCount());
        // Checks Ann's row and confirms with the positive button.
        contacts.getChildAt(0).performClick();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Ann is appended after the three original members, so she is at index 3.
        GroupMember added = messaging.getGroupMembers(GID).get(3);
        assertEquals("+15550204 Ann", added.getPhone() + " " + added.getName());
        assertTrue(ZangiWrapper.getGroupMembers(GID).contains("+15550204"));
        ShadowLooper.idleMainLooper();
        // The info text lists her after MEMBERS[2], with her name first and then her number.
        assertTrue(StartApp.shownText(info.getWindow().getDecorView()).contains(MEMBERS[2] + "\nAnn\n+15550204\n"));
    }
}
