/*
 * Tests forwarding one message from an open chat to targets checked in the forward screen. Setup
 * clears chats, contacts and the block mark on one number, then stores a contact who uses the app.
 * It receives one message each from two numbers so those chats exist as targets, then opens a new
 * chat to SOURCE and sends "Hello" there. Each test opens the forward screen through the message's
 * long-press menu, checks rows or chips, sends, and then checks the screen that comes to the front
 * and each chat's stored messages. Helpers find views by their shown text instead of by id,
 * because rows and bubbles are built at run time.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.items.ForwardListItem;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.HomeActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Forwarding a message from a chat, from a registered user's home screen: the chat's Forward
 * action on the message, the targets checked in the forward screen, then send.
 */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest {

    private static final String SOURCE = "12025550101";
    private static final String FIRST = "+15550102";
    private static final String SECOND = "+15550103";
    private static final String ANN = "37491765432";

    private final ConversationService messaging = NotificationEngine.getInstance().getMessagingService();
    private Activity home;

    /** The stored chats FIRST and SECOND, the user Ann Lee, and the chat SOURCE open with "Hello" sent. */
    @Before
    public void openChatWithAMessage() throws Exception {
        StartApp.newProcess();
        NotificationEngine.getInstance().getConfigurationService().putBoolean("continue", true, true);
        for (SmsConversation conversation : messaging.getAllConversations()) {
            messaging.deleteChat(conversation.getJid());
        }
        // Both contact tables are emptied so rows from a previous test's stored contacts do not
        // appear in the forward list.
        ZangiEngine.getInstance().getStorageService().getWritableDatabase().delete("contacts", null, null);
        ZangiEngine.getInstance().getStorageService().getWritableDatabase().delete("contact_numbers", null, null);
        // The blocked-number test blocks this number; unblocking here keeps that from leaking into
        // later tests.
        ZangiEngine.getInstance().getBlockService().unblockNumber(ANN);
        store("Ann Lee", ANN);

        home = StartApp.launch();
        // These two received messages create the chats FIRST and SECOND, which then appear as
        // targets in the forward list.
        ZangiWrapper.receiveMessage(FIRST, "first");
        ZangiWrapper.receiveMessage(SECOND, "second");
        home.findViewById(R.id.fabButton).performClick();
        ShadowLooper.idleMainLooper();
        View chat = ActiveScreen.INSTANCE.getConversationRef().get().getView();
        ((TextView) chat.findViewById(R.id.conversation_number)).setText(SOURCE);
        ((TextView) chat.findViewById(R.id.message_edit)).setText("Hello");
        chat.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Stores a contact who uses the app on the first number (stored as the app stores numbers). */
    private static void store(String name, String... numbers) {
        ZangiContact contact = new ZangiContact();
        contact.setName(name);
        // The id comes from the name's hash, so storing the same name twice gives the same id.
        contact.setExtId((long) name.hashCode());
        contact.setZangi(true);
        for (String value : numbers) {
            ZangiNumber number = new ZangiNumber();
            number.setNumber(value);
            number.setFullNumber("+" + value);
            // Only the first number is marked as an app user; the several-numbers test depends on
            // the second one not being marked.
            number.setZangi(value.equals(numbers[0]));
            contact.getNumbers().add(number);
        }
        ZangiEngine.getInstance().getContactService().updateContact(contact, false);
    }

    private Activity forwardScreen() throws Exception {
        return forwardScreen("Hello");
    }

    /** The chat's Forward action on the message shown with the text: the forward screen that it opens. */
    private Activity forwardScreen(String message) throws Exception {
        // A long press on the bubble opens a popup menu; its first item must be Forward.
        find(ActiveScreen.INSTANCE.getConversationRef().get().getView(), TextView.class, message).performLongClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertEquals("Forward", menu.getMenu().getItem(0).getTitle().toString());
        // The item's click listener is called directly, and the activity it started from the home
        // screen is then followed.
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().getItem(0));
        return StartApp.follow(shadowOf(home).getNextStartedActivity());
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // The check is a substring match on the view's shown text, so the outermost matching view
        // wins, for example a whole row rather than its inner label.
        if (type.isInstance(view) && StartApp.shownText(view).contains(text)) {
            return type.cast(view);
        }
        // Depth-first search in child order; for a view that is not a ViewGroup the loop never
        // runs and null is returned, so callers get a NullPointerException when nothing matches.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type, text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static void tap(Activity forward, String target) {
        // A click toggles the row's check; the chip test shows that removing a chip also clears
        // the check.
        find(forward.findViewById(R.id.forward_list), ForwardListItem.class, target).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** Sends, which closes the forward screen; the screen that comes to the front then, if any. */
    private static Activity send(Activity forward) throws Exception {
        forward.findViewById(R.id.sand_button).performClick();
        ShadowLooper.idleMainLooper();
        // Sending must always close the forward screen, whatever comes to the front afterwards.
        assertTrue(forward.isFinishing());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // A null result means nothing was started: the forward tests only get a chat when a single
        // target is sent to.
        return next == null ? null : StartApp.follow(next);
    }

    private static ConversationFragment shownChat(Activity shown) {
        assertTrue(shown instanceof HomeActivity);
        return ActiveScreen.INSTANCE.getConversationRef().get();
    }

    /** The texts of the chat's messages, oldest first, "<" marking those received. */
    private List<String> stored(String jid) {
        List<String> texts = new ArrayList<>();
        for (ZangiMessage message : messaging.getMessages(jid, 0, -1, null)) {
            // For example, a received "first" followed by a forwarded "Hello" reads as [<first,
            // Hello].
            texts.add((message.isIncoming() ? "<" : "") + message.getMsg());
        }
        return texts;
    }

    @Test
    public void aMessageForwardedToTwoChatsIsStoredAndSentInBoth() throws Exception {
        Activity forward = forwardScreen();
        tap(forward, FIRST);
        tap(forward, SECOND);
        // With two targets nothing opens; each chat gets the message after its received line.
        assertNull(send(forward));

        assertEquals("[<first, Hello]", stored(FIRST).toString());
        assertEquals("[<second, Hello]", stored(SECOND).toString());
        // Handed to the core, which acknowledged them.
        assertEquals(ZangiMessage.STATUS_DELIVERED, messaging.getLastMessage(FIRST).getStatus());
        assertEquals(ZangiMessage.STATUS_DELIVERED, messaging.getLastMessage(SECOND).getStatus());
        // Forwarding adds nothing to the source chat.
        assertEquals("[Hello]", stored(SOURCE).toString());
    }

    @Test
    public void aMessageForwardedToOneContactOpensThatChatWithTheMessage() throws Exception {
        Activity forward = forwardScreen();
        tap(forward, "Ann Lee");
        ConversationFragment chat = shownChat(send(forward));
        assertEquals(ANN, chat.getConversation().getJid());
        // The number line shows the contact's name instead of the number.
        assertEquals("Ann Lee\nHello\n", StartApp.shownText(chat.getView()));
        assertEquals("[Hello]", stored(ANN).toString());
    }

    @Test
    public void aChipTappedAwayIsNotSentTo() throws Exception {
        Activity forward = forwardScreen();
        tap(forward, FIRST);
        tap(forward, SECOND);
        RecyclerView chips = forward.findViewById(R.id.horizontal_recycler);
        // Each chip shows its label followed by a × mark, in the order the rows were tapped.
        assertEquals(FIRST + "\n×\n" + SECOND + "\n×\n", StartApp.shownText(chips));

        // Tapping the first chip removes it, and its row is no longer checked.
        chips.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(SECOND + "\n×\n", StartApp.shownText(chips));
        assertFalse(find(forward.findViewById(R.id.forward_list), ForwardListItem.class, FIRST).isChecked());
        assertEquals(SECOND, shownChat(send(forward)).getConversation().getJid());

        // FIRST keeps only its received message, so the removed chip was not sent to.
        assertEquals("[<first]", stored(FIRST).toString());
        assertEquals("[<second, Hello]", stored(SECOND).toString());
    }

    @Test
    public void aVoiceMessageIsForwardedAsOneWithACopyOfItsRecordingForEachChat() throws Exception {
        File take = new File(RuntimeEnvironment.getApplication().getCacheDir(), "take.m4a");
        Files.write(take.toPath(), new byte[]{1, 2, 3});
        // A three-byte file with duration 3 is sent as a voice message; its bubble shows as "Voice
        // message 00:03", which is how it is found below.
        ZangiMessage voice = messaging.sendFileMessage(SOURCE, take.getPath(), ZangiMessage.TYPE_VOICE, 3);
        ShadowLooper.idleMainLooper();
        Activity forward = forwardScreen("Voice message 00:03");
        tap(forward, FIRST);
        tap(forward, SECOND);
        assertNull(send(forward));

        for (String jid : new String[]{FIRST, SECOND}) {
            ZangiMessage copy = messaging.getLastMessage(jid);
            assertEquals(ZangiMessage.TYPE_VOICE, copy.getMessageType());
            assertEquals(3, copy.getDuration());
            // Each target's copy holds the same bytes and keeps the type and duration.
            assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(copy.getFilePath()).toPath()));
        }
        // The source recording still exists after forwarding.
        assertTrue(new File(voice.getFilePath()).exists());
    }

    /** The row of a contact with several numbers asks which: a number of no app user is refused. */
    @Test
    public void aContactWithSeveralNumbersAsksWhichAndOnlyAUsersNumberIsTaken() throws Exception {
        String user = "37491123458";
        String other = "37491123457";
        store("Al Ray", user, other);
        Activity forward = forwardScreen();
        RecyclerView chips = forward.findViewById(R.id.horizontal_recycler);
        // Index 1 is tried first: no chip appears, so that choice is refused. Index 0 adds the
        // contact's chip, and the send then lands in user's chat, so index 0 is the app user's
        // number.
        for (int choice : new int[]{1, 0}) {
            tap(forward, "Al Ray");
            AlertDialog numbers = (AlertDialog) ShadowDialog.getLatestDialog();
            assertEquals(2, numbers.getListView().getCount());
            numbers.getListView().performItemClick(null, choice, 0);
            ShadowLooper.idleMainLooper();
            assertEquals(choice == 1 ? "" : "Al Ray\n×\n", StartApp.shownText(chips));
        }
        assertEquals(user, shownChat(send(forward)).getConversation().getJid());
        assertEquals("[Hello]", stored(user).toString());
        // The refused number got no chat and no message.
        assertEquals("[]", stored(other).toString());
    }

    @Test
    public void aBlockedNumberIsNotSentTo() throws Exception {
        ZangiEngine.getInstance().getBlockService().blockNumber(ANN);
        Activity forward = forwardScreen();
        tap(forward, "Ann Lee");
        // With only the blocked contact checked, nothing opens and nothing is stored for its
        // number.
        assertNull(send(forward));
        assertEquals("[]", stored(ANN).toString());
    }
}
