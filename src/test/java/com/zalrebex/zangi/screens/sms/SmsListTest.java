/*
 * Drives the home screen's chats tab with Robolectric. Chats are made by receiving through
 * ZangiWrapper.receiveMessage and by sending from a chat opened with the floating button, and the
 * RecyclerView's laid-out rows are then read back as strings. openHome launches the app before
 * each test, and leaveNoScreenBehind starts a new process and deletes every conversation
 * afterwards, so storage carries nothing from one test to the next. Work posted to the main thread
 * is run with ShadowLooper.idleMainLooper, and results that come from background work are polled
 * with until or StartApp.waitFor. Notifications are looked up by the jid's hashCode in the
 * engine's NotificationManager.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.ContactInfoActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chats tab from a registered user's start: the list of the chats made by sending and
 * receiving, search, pin, mute and delete.
 */
@RunWith(RobolectricTestRunner.class)
public class SmsListTest {

    /**
     * Each constant is a chat's jid, and a row shows it as the name unless a stored contact has
     * that number, as ANNIKA, DANA and EVE get in their tests; BOB alone is written without "+".
     */
    private static final String ANN = "+15550201";
    private static final String BOB = "12025550302";
    private static final String CAT = "+15550403";
    private static final String ANNIKA = "+15550504";
    private static final String DANA = "+16465550181";
    private static final String EVE = "+15550706";

    /**
     * Taken from the engine singleton when the test instance is made, and used to check storage
     * directly beside what the screen shows.
     */
    private final ConversationService messaging = NotificationEngine.getInstance().getMessagingService();
    private HomeActivity home;

    /**
     * The configuration flag is written before StartApp.launch, and the result is cast to
     * HomeActivity, so a launch that lands on any other screen fails here with a
     * ClassCastException.
     */
    @Before
    public void openHome() throws Exception {
        NotificationEngine.getInstance().getConfigurationService().putBoolean("continue", true, true);
        home = (HomeActivity) StartApp.launch();
    }

    /**
     * The new process comes first and the service then deletes every conversation, so the next
     * test's launch starts from an empty list, which the first assertions of the ordering test
     * depend on.
     */
    @After
    public void leaveNoScreenBehind() {
        StartApp.newProcess();
        messaging.deleteAllConversations();
    }

    /**
     * Takes the first SmsListFragment among the home activity's fragments; get() throws
     * NoSuchElementException if none is attached.
     */
    private SmsListFragment list() {
        return (SmsListFragment) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SmsListFragment).findFirst().get();
    }

    /**
     * A RecyclerView creates and binds its child views only during layout, so it is measured and
     * laid out in a 1000 by 2000 pixel box on every call; without this getChildCount could stay
     * zero or show rows from before the adapter's latest change.
     */
    private RecyclerView recycler() {
        RecyclerView recycler = list().getView().findViewById(R.id.tab_sms_recycler_view);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 1000, 2000);
        return recycler;
    }

    /** Each row shown: its name, then its unread count, mute and pin marks. */
    private List<String> rows() {
        RecyclerView recycler = recycler();
        List<String> rows = new ArrayList<>();
        // Only rows laid out inside the box are children, so the list holds what fits on screen,
        // not every item of the adapter.
        for (int i = 0; i < recycler.getChildCount(); i++) {
            View row = recycler.getChildAt(i);
            TextView unread = row.findViewById(R.id.unread_count);
            // For example, a row named BOB with one unread message, a hidden mute icon and a
            // visible pin icon gives "12025550302 (1) pinned"; the marks always come in the order
            // count, muted, pinned, so expected lists must follow it.
            rows.add(((TextView) row.findViewById(R.id.display_name)).getText()
                    + (unread.getVisibility() == View.VISIBLE ? " (" + unread.getText() + ")" : "")
                    + (row.findViewById(R.id.mute_icon).getVisibility() == View.VISIBLE ? " muted" : "")
                    + (row.findViewById(R.id.pin_icon).getVisibility() == View.VISIBLE ? " pinned" : ""));
        }
        return rows;
    }

    /** Runs the main looper until the list's background loads have given what is asked. */
    private void until(BooleanSupplier done) throws InterruptedException {
        // Polls up to 500 times with a 10 ms sleep, about five seconds plus looper time, so
        // background threads can finish while their main-thread callbacks run; the final
        // assertTrue turns a timeout into a failure.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(done.getAsBoolean());
    }

    private void receive(String from, String text) {
        // Idling runs what the received message posted to the main thread, so the next rows()
        // already includes it.
        ZangiWrapper.receiveMessage(from, text);
        ShadowLooper.idleMainLooper();
    }

    /** Writes to the number from a new chat opened with the floating button, then goes back. */
    private void send(String to, String text) {
        // The floating button opens an empty chat; after idling, ActiveScreen's conversation
        // reference holds it, and its number and text fields are filled before send is clicked.
        home.findViewById(R.id.fabButton).performClick();
        ShadowLooper.idleMainLooper();
        View chat = ActiveScreen.INSTANCE.getConversationRef().get().getView();
        ((TextView) chat.findViewById(R.id.conversation_number)).setText(to);
        ((TextView) chat.findViewById(R.id.message_edit)).setText(text);
        chat.findViewById(R.id.send_button).performClick();
        // Returns to the chats tab, so the next call or rows() reads the list and not the chat.
        leaveChat();
    }

    private void leaveChat() {
        // Idles before and after the back press so the chat's pending posts and then the list's
        // posts on its return have both run before ActiveScreen.updateState is called.
        ShadowLooper.idleMainLooper();
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
        ActiveScreen.INSTANCE.updateState();
    }

    /** Selects the row with the avatar and taps the selection bar's button. */
    private void selectAndTap(int row, int button) {
        // A click on the avatar, not on the row, selects it; the bar button is found by a tag
        // equal to the Integer id, because findViewWithTag compares tags with equals.
        recycler().getChildAt(row).findViewById(R.id.avatar).performClick();
        home.findViewById(R.id.container_extend_bar).findViewWithTag(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    private void search(String text) {
        // The SearchView is the action view of the toolbar's search item; setQuery with submit
        // false only changes the text, so results come through the query-change path and the tests
        // wait for them with until.
        SearchView search = (SearchView) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        search.setQuery(text, false);
    }

    private View emptyText() {
        return list().getView().findViewById(R.id.no_messages_layout);
    }

    private String emptyTitle() {
        return ((TextView) list().getView().findViewById(R.id.no_messages_title_text)).getText().toString();
    }

    private AlertDialog dialog() {
        // Reads the latest dialog anew on each call, so after a second dialog opens it returns
        // that one.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private NotificationManager notifications() {
        // Reads the engine's private notificationManager field by reflection; its shadow keeps the
        // posted notifications, keyed in these tests by the jid's hashCode.
        return ReflectionHelpers.getField(NotificationEngine.getInstance(), "notificationManager");
    }

    @Test
    public void theTabListsTheChatsNewestFirstWithTheirUnreadCounts() {
        // With storage freshly emptied, the empty layout is shown with the no_messages_title text.
        assertEquals(View.VISIBLE, emptyText().getVisibility());
        assertEquals(home.getString(R.string.no_messages_title), emptyTitle());

        receive(ANN, "Hi");
        receive(ANN, "Are you there?");
        send(BOB, "Hello Bob");
        receive(CAT, "Meow");
        // Worked order: ANN has two unread received messages, BOB one sent message and so no
        // count, CAT one unread received message; newest last message first gives CAT, BOB, ANN.
        assertEquals(Arrays.asList(CAT + " (1)", BOB, ANN + " (2)"), rows());
        // Row 1 is BOB's, and its last message is the one sent to it.
        assertEquals("Hello Bob", ((TextView) recycler().getChildAt(1).findViewById(R.id.last_message)).getText().toString());
        assertTrue(emptyText().getVisibility() != View.VISIBLE);

        // A new message moves its chat up; the order is kept in storage for the next start.
        receive(ANN, "Hello?");
        // ANN's third message makes it the newest, so "+15550201 (3)" goes to the top and the
        // other two keep their order.
        assertEquals(Arrays.asList(ANN + " (3)", CAT + " (1)", BOB), rows());
        // Reloading with an empty filter rebuilds the rows from storage, so getting the same order
        // again shows that the order was stored.
        list().reloadConversations("");
        assertEquals(Arrays.asList(ANN + " (3)", CAT + " (1)", BOB), rows());

        // A tap opens the chat, which reads it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After the reorder, row 1 is CAT's; opening it clears its unread count in storage.
        recycler().getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(CAT, ActiveScreen.Refs.getCurrentConversation().getJid());
        assertEquals(0, messaging.getUnreadCount(CAT));
    }

    @Test
    public void aChatReadAndLeftShowsNoCountInItsRow() throws Exception {
        receive(ANN, "Hi");
        receive(BOB, "Yo");
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // ANN was received first, so it is row 1; opening and leaving it reads it, so ANN loses
        // its count while BOB (1) stays on top.
        recycler().getChildAt(1).performClick();
        leaveChat();
        until(() -> rows().equals(Arrays.asList(BOB + " (1)", ANN)));

        // Opened from its notification.
        home = (HomeActivity) StartApp.follow(shadowOf(shadowOf(notifications()).getNotification(BOB.hashCode()).contentIntent).getSavedIntent());
        // The notification tap opened BOB's chat in a new HomeActivity, now held in home so that
        // leaveChat presses back there; after that neither row shows a count.
        leaveChat();
        until(() -> rows().equals(Arrays.asList(BOB, ANN)));
    }

    @Test
    public void aRowShowsTheUsersPictureFromTheServerWhateverFormItsNumberHasElseItsInitials() throws Exception {
        // Only real image files decode; the picture is a real 8x8 PNG.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // ImageIO writes an 8 by 8 RGB image as PNG bytes, so a decoded server picture is 8 pixels
        // wide and cannot be mistaken for the letter tile.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        // The server is stopped and the URL property cleared in finally, even when the wait fails,
        // so neither outlives this test.
        StandInServer server = StandInServer.start(0);
        try {
            // The server keeps each user's picture under the number as registered: digits, no "+".
            for (String user : new String[] {"4917699990000", "4917699990001", "4917612345678"}) {
                // Every profile gets the same first and last name and the same PNG.
                server.putProfile(user, "Jo", "Kim", png.toByteArray());
            }
            // One contact has a number that also has a server picture, and the other belongs to
            // EVE, who has none; the stored name does not stop the server picture from being
            // shown.
            StartApp.storeContact("Lena Berg", "+4917612345678");
            StartApp.storeContact("Eve Lee", EVE);
            // Received in this order, the rows run newest first: row 0 is "+4917612345678", row 1
            // "+4917699990001", row 2 "4917699990000" and row 3 EVE, so the first three rows match
            // server profiles whether the sender had a "+" or not.
            receive(EVE, "Hello");
            receive("4917699990000", "Hi");
            receive("+4917699990001", "Hey");
            receive("+4917612345678", "Hallo");
            // The three users' pictures, once they have come; Eve's initials on a letter tile.
            int tile = home.getResources().getDimensionPixelSize(R.dimen.letter_tile_size);
            // A width of 8 means the server's PNG was decoded for that row; EVE's row, which has
            // no profile, holds a tile as wide as letter_tile_size. The pictures arrive in the
            // background, so the condition is polled.
            StartApp.waitFor(() -> avatar(0).getWidth() == 8 && avatar(1).getWidth() == 8 && avatar(2).getWidth() == 8
                    && avatar(3).getWidth() == tile);
        } finally {
            server.stop();
            System.clearProperty(ZangiWrapper.SERVER_URL_PROPERTY);
        }
    }

    private Bitmap avatar(int row) {
        // Assumes the avatar's drawable is a BitmapDrawable; any other drawable throws
        // ClassCastException.
        return ((BitmapDrawable) ((ImageView) recycler().getChildAt(row).findViewById(R.id.avatar)).getDrawable()).getBitmap();
    }

    @Test
    public void searchFindsChatsContactsAndMessagesAndOpensWhatIsTapped() throws Exception {
        // The stored contact name "Annika" replaces the number in ANNIKA's row.
        StartApp.storeContact("Annika", ANNIKA);
        receive(ANNIKA, "Lunch at noon?");
        receive(BOB, "ok");
        // BOB's message came last, so his row leads.
        assertEquals(Arrays.asList(BOB + " (1)", "Annika (1)"), rows());

        // "NNIK" in capitals still matches, giving the chat row, the contacts header row and then
        // the contact row.
        search("NNIK");
        until(() -> rows().equals(Arrays.asList("Annika (1)", home.getString(R.string.indicator_contacts), "Annika")));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Row 2 is the contact under the header; tapping it starts ContactInfoActivity, not a
        // chat.
        recycler().getChildAt(2).performClick();
        assertEquals(ContactInfoActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        // "0302" matches part of BOB's number and no other chat.
        search("0302");
        until(() -> rows().equals(Arrays.asList(BOB + " (1)")));
        // When nothing is found, the empty layout shows no_found_results in place of
        // no_messages_title.
        search("zzz");
        until(() -> rows().isEmpty());
        assertEquals(View.VISIBLE, emptyText().getVisibility());
        assertEquals(home.getString(R.string.no_found_results), emptyTitle());

        // "lunch" matches the text of ANNIKA's message; the result is a messages header row, then
        // a row named by the bare number, and tapping row 1 opens that chat.
        search("lunch");
        until(() -> rows().equals(Arrays.asList(home.getString(R.string.indicator_messages), ANNIKA)));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        recycler().getChildAt(1).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ANNIKA, ActiveScreen.Refs.getCurrentConversation().getJid());
    }

    @Test
    public void aChatMadeFromAContactsScreenShowsTheContactsName() throws Exception {
        StartApp.storeContact("Dana", DANA);
        search("Dana");
        // The contact search gives two rows; row 1, tapped, starts a contact screen that follow
        // turns into a running activity.
        until(() -> rows().size() == 2);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        recycler().getChildAt(1).performClick();
        Activity info = StartApp.follow(shadowOf(home).getNextStartedActivity());
        ArrayList<View> found = new ArrayList<>();
        // Collects the views in the contact screen showing the message_from_message text and
        // clicks the first one that is a Button, which opens a chat.
        info.getWindow().getDecorView().findViewsWithText(found, info.getString(R.string.message_from_message), View.FIND_VIEWS_WITH_TEXT);
        found.stream().filter(v -> v instanceof Button).findFirst().get().performClick();
        ShadowLooper.idleMainLooper();
        // The chat's number is the contact's without "+".
        View chat = ActiveScreen.INSTANCE.getConversationRef().get().getView();
        ((TextView) chat.findViewById(R.id.message_edit)).setText("Hi Dana");
        chat.findViewById(R.id.send_button).performClick();
        // Clearing the search brings back the full list, where the new chat shows the contact name
        // with no count, since it was only written to.
        search("");
        until(() -> rows().equals(Arrays.asList("Dana")));
    }

    @Test
    public void pinMovesAChatToTheTopAndUnpinPutsItBack() {
        receive(ANN, "First");
        receive(BOB, "Second");
        // BOB's message is newer, so ANN is row 1.
        assertEquals(Arrays.asList(BOB + " (1)", ANN + " (1)"), rows());

        // Selecting ANN in row 1 and tapping this bar button pins it: ANN moves to the top with
        // the pin mark, and isPinned is stored.
        selectAndTap(1, SmsListFragment.BarButton.UNPIN_MESSAGE_BUTTON.buttonId);
        assertEquals(Arrays.asList(ANN + " (1) pinned", BOB + " (1)"), rows());
        assertTrue(messaging.getConversationByJid(ANN).isPinned());
        // A new message for BOB does not lift it above the pinned chat; only its count rises to 2.
        receive(BOB, "Third");
        assertEquals(Arrays.asList(ANN + " (1) pinned", BOB + " (2)"), rows());

        // Row 0 is now the pinned ANN; this button unpins it, and the list falls back to newest
        // first with BOB on top, in storage as well.
        selectAndTap(0, SmsListFragment.BarButton.PIN_MESSAGE_BUTTON.buttonId);
        assertEquals(Arrays.asList(BOB + " (2)", ANN + " (1)"), rows());
        assertEquals(BOB, messaging.getAllConversations().get(0).getJid());
    }

    @Test
    public void muteMarksAChatAndItsNextMessageMakesNoSoundUntilUnmuted() throws Exception {
        receive(ANN, "Hi");
        // A message to an unmuted chat posts a notification under ANN.hashCode(); cancelAll clears
        // it so the null check below can only see a new post.
        assertNotNull(shadowOf(notifications()).getNotification(ANN.hashCode()));
        notifications().cancelAll();

        // For an unmuted chat the bar button opens a dialog of five choices, and choice 2 mutes
        // it.
        selectAndTap(0, SmsListFragment.BarButton.UNMUTE_MESSAGE_BUTTON.buttonId);
        assertEquals(5, dialog().getListView().getCount());
        dialog().getListView().performItemClick(null, 2, 2);
        until(() -> rows().equals(Arrays.asList(ANN + " (1) muted")));
        receive(ANN, "Still there?");
        // The muted chat's message is still stored and counted, but no notification is posted.
        assertNull(shadowOf(notifications()).getNotification(ANN.hashCode()));
        until(() -> rows().equals(Arrays.asList(ANN + " (2) muted")));

        // A muted chat's dialog offers Unmute, last.
        selectAndTap(0, SmsListFragment.BarButton.MUTE_MESSAGE_BUTTON.buttonId);
        // Six choices appear now, and index 5 is the last one.
        assertEquals(6, dialog().getListView().getCount());
        dialog().getListView().performItemClick(null, 5, 5);
        until(() -> rows().equals(Arrays.asList(ANN + " (2)")));
        receive(ANN, "Hello?");
        // After unmuting, a new message posts a notification again.
        assertNotNull(shadowOf(notifications()).getNotification(ANN.hashCode()));
    }

    @Test
    public void aTimedMuteEndsByItself() {
        receive(ANN, "Hi");
        selectAndTap(0, SmsListFragment.BarButton.UNMUTE_MESSAGE_BUTTON.buttonId);
        // Choice 0 sets a timed mute; its stored end lies within five seconds of now plus 15
        // minutes, or 900,000 ms.
        dialog().getListView().performItemClick(null, 0, 0);
        long end = messaging.getMuteInfo(ANN).getMuteTime();
        assertTrue(Math.abs(end - System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(15)) < 5000);

        // The quarter of an hour has passed (the wall clock does not follow the test's clock).
        ContentValues ended = new ContentValues();
        // Writes a mute_until one millisecond in the past straight into ANN's row of the
        // conversations table, so the stored mute has ended without waiting.
        ended.put("mute_until", System.currentTimeMillis() - 1);
        NotificationEngine.getInstance().getStorageService().getWritableDatabase().update("conversations", ended, "jid = ?", new String[]{ANN});
        notifications().cancelAll();
        // With the mute over, the message posts a notification, and the row shows two unread with
        // no mute mark.
        receive(ANN, "Not muted any more");
        assertNotNull(shadowOf(notifications()).getNotification(ANN.hashCode()));
        assertEquals(Arrays.asList(ANN + " (2)"), rows());
    }

    /** Two chats selected, one of them deleted with a long press: the other is tapped off the selection. */
    @Test
    public void aSelectedChatIsTappedOffAfterTheOtherSelectedOneIsDeleted() throws Exception {
        receive(ANN, "Hi");
        receive(BOB, "Yo");
        // Both rows are selected by their avatars: BOB in row 0 and ANN in row 1.
        recycler().getChildAt(0).findViewById(R.id.avatar).performClick();
        recycler().getChildAt(1).findViewById(R.id.avatar).performClick();
        // The long press on ANN opens a confirmation dialog, and performLongClick returns true
        // only when the press is handled; the positive button deletes the chat.
        assertTrue(recycler().getChildAt(1).performLongClick());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> rows().equals(Arrays.asList(BOB + " (1)")));

        // BOB is still selected, and a tap takes it off the selection: its background
        // ColorDrawable then has color 0, fully transparent.
        recycler().getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(0, ((ColorDrawable) recycler().getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void deleteRemovesAChatFromTheListAndFromStorage() throws Exception {
        receive(ANN, "Hi");
        receive(BOB, "Yo");

        // Long press on ANN in row 1; confirming removes the chat and its messages from storage,
        // as the service checks show.
        assertTrue(recycler().getChildAt(1).performLongClick());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> rows().equals(Arrays.asList(BOB + " (1)")));
        assertNull(messaging.getConversationByJid(ANN));
        assertTrue(messaging.getMessages(ANN, 0, -1, null).isEmpty());

        // The selection bar's delete, confirmed.
        receive(CAT, "Meow");
        // CAT's new message puts it in row 0, which is selected and deleted with the bar's delete
        // button.
        selectAndTap(0, SmsListFragment.BarButton.DELETE_MESSAGE_BUTTON.buttonId);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> rows().equals(Arrays.asList(BOB + " (1)")));
        assertNull(messaging.getConversationByJid(CAT));

        // Delete all, from the menu.
        ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.delete_history_list, 0);
        // Confirming the menu item's dialog deletes every chat and its messages, which leaves the
        // empty layout showing.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> rows().isEmpty());
        assertEquals(View.VISIBLE, emptyText().getVisibility());
        assertTrue(messaging.getAllConversations().isEmpty());
        assertTrue(messaging.getMessages(BOB, 0, -1, null).isEmpty());
    }
}
