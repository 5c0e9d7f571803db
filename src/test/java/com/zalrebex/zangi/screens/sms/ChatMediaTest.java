/*
 * Drives a chat screen under Robolectric with native graphics, so decoded bitmaps keep their real
 * sizes. openChat starts each test inside a chat with NUMBER that holds a single received "Hi
 * there", opened by following the message notification's intent from home. The fields home and
 * chat point at that screen and are replaced whenever a test reopens the chat. Work done on other
 * threads is waited for with settle or StartApp.waitFor, both of which keep the main looper
 * running. Inputs the host lacks come from shadows, such as recorded duration metadata and the
 * connectivity state.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NativeService;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.impl.ConversationService;
import com.zalrebex.zangi.core.services.impl.VoiceRecordService;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.images.ImageLoader;
import com.zalrebex.zangi.screens.settings.more.settings.DataStorageActivity;
import com.zalrebex.zangi.screens.settings.more.settings.SettingsFragment;
import com.zalrebex.zangi.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The chat's reply bar, voice messages, pictures from the other side and image viewer, in a chat
 * opened from the message notification on a registered user's home screen.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatMediaTest {

    /**
     * Stored with its plus sign here, while reply titles show it as "15550100", without the plus.
     */
    private static final String NUMBER = "+15550100";

    private final Application app = RuntimeEnvironment.getApplication();
    private final ConversationService messaging = NotificationEngine.getInstance().getMessagingService();
    private final VoiceRecordService recorder = NotificationEngine.getInstance().getRecordService();
    private StandInServer server;
    private Activity home;
    private View chat;

    @Before
    public void openChat() throws Exception {
        server = StandInServer.start(0);
        StartApp.newProcess();
        NotificationEngine.getInstance().getConfigurationService().putBoolean("continue", true, true);
        // Every stored conversation is deleted so the chat starts with only the message received
        // below, which keeps list positions and counts in the tests correct.
        for (SmsConversation conversation : messaging.getAllConversations()) {
            messaging.deleteChat(conversation.getJid());
        }
        StartApp.launch();
        ZangiWrapper.receiveMessage(NUMBER, "Hi there");
        // Idling lets the message notification post before its content intent is read.
        ShadowLooper.idleMainLooper();
        // Following the notification's saved intent opens home with this chat on top, and
        // ActiveScreen then gives the chat fragment's view.
        home = StartApp.follow(shadowOf(notification().contentIntent).getSavedIntent());
        chat = ActiveScreen.INSTANCE.getConversationRef().get().getView();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** The notification of the chat's unread messages. */
    private static Notification notification() {
        NotificationManager manager = ReflectionHelpers.getField(NotificationEngine.getInstance(), "notificationManager");
        // Looked up with NUMBER.hashCode() as the id; the result is null when no such notification
        // is showing, for example while the chat is open.
        return shadowOf(manager).getNotification(NUMBER.hashCode());
    }

    private LinearLayout list() {
        return chat.findViewById(R.id.messages_list);
    }

    /** Runs the main thread while the worker threads (reply titles, uploads) post to it, until done. */
    private static void settle(BooleanSupplier done) throws InterruptedException {
        // Always runs at least 10 rounds of 20 ms, then continues until done or 250 rounds, about
        // 5 seconds. It never fails by itself, so the caller's assertions report a timeout.
        for (int i = 0; i < 10 || !done.getAsBoolean() && i < 250; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }

    private static boolean titled(View quote) {
        return ((TextView) quote.findViewById(R.id.reply_title)).getText().length() > 0;
    }

    private boolean delivered() {
        return messaging.getLastMessage(NUMBER).getStatus() == ZangiMessage.STATUS_DELIVERED;
    }

    @Test
    public void aReplyQuotesTheMessageAndItsBarGoesToIt() throws Exception {
        // Fifteen more messages make the list long enough to scroll.
        for (int i = 0; i < 15; i++) {
            ZangiWrapper.receiveMessage(NUMBER, "Line " + i);
        }
        ShadowLooper.idleMainLooper();
        ZangiMessage quoted = messaging.getMessages(NUMBER, 0, 1, null).get(0);
        // Each message's view carries the message id as its tag. A long click opens its popup
        // menu, and item 1 of that menu puts the message in the reply bar.
        list().findViewWithTag(quoted.getId()).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        ViewGroup bar = chat.findViewById(R.id.reply_container);
        settle(() -> titled(bar));
        // The bar shows the sender's number without the plus, then the quoted text.
        assertEquals("15550100\nHi there\n", StartApp.shownText(bar));

        View scroll = chat.findViewById(R.id.messages_scroll);
        assertTrue(scroll.getScrollY() > 0);
        // Tapping the quote scrolls back so that the quoted message's top becomes the scroll
        // position.
        bar.getChildAt(0).performClick();
        assertEquals(list().findViewWithTag(quoted.getId()).getTop(), scroll.getScrollY());

        ((TextView) chat.findViewById(R.id.message_edit)).setText("Hello to you");
        chat.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        // A reply is shown as two views: the quote at last - 1 and the new text at last.
        int last = list().getChildCount() - 1;
        settle(() -> titled(list().getChildAt(last - 1)));
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(quoted.getId(), messaging.getLastMessage(NUMBER).getReplyId());
        assertEquals("15550100\nHi there\n", StartApp.shownText(list().getChildAt(last - 1)));
        assertEquals("Hello to you", ((TextView) list().getChildAt(last)).getText().toString());
    }

    @Test
    public void aReplyToOnesOwnMessageNamesItsSenderYou() throws Exception {
        // A registered user starts the app again; the host starts the service that it asks for.
        StartApp.signUp(server, "37491000013");
        StartApp.newProcess();
        StartApp.launch();
        // The launch asks for NativeService; it is built from that started intent and given its
        // first start by hand.
        Robolectric.buildService(NativeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        StartApp.waitFor(() -> NotificationEngine.getInstance().getProfileService().getMyProfile() != null);
        ZangiWrapper.receiveMessage(NUMBER, "Still there?");
        ShadowLooper.idleMainLooper();
        home = StartApp.follow(shadowOf(notification().contentIntent).getSavedIntent());
        chat = ActiveScreen.INSTANCE.getConversationRef().get().getView();
        ((TextView) chat.findViewById(R.id.message_edit)).setText("Mine");
        chat.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        list().findViewWithTag(messaging.getLastMessage(NUMBER).getId()).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        ViewGroup bar = chat.findViewById(R.id.reply_container);
        settle(() -> titled(bar));
        // A quoted message sent by the user is titled "You" instead of a number.
        assertEquals("You\nMine\n", StartApp.shownText(bar));
        ((TextView) chat.findViewById(R.id.message_edit)).setText("Again");
        chat.findViewById(R.id.send_button).performClick();
        ShadowLooper.idleMainLooper();
        int last = list().getChildCount() - 1;
        settle(() -> titled(list().getChildAt(last - 1)));
        assertEquals("You\nMine\n", StartApp.shownText(list().getChildAt(last - 1)));

        // The first message is still from the other side, so quoting it shows the number again in
        // the same bar.
        list().findViewWithTag(messaging.getMessages(NUMBER, 0, 1, null).get(0).getId()).performLongClick();
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(1, 0);
        settle(() -> titled(bar));
        assertEquals("15550100\nHi there\n", StartApp.shownText(bar));
    }

    private void touch(View button, int action) {
        long now = SystemClock.uptimeMillis();
        // Both times are the current uptime, and the touch lands in the middle of the button.
        button.dispatchTouchEvent(MotionEvent.obtain(now, now, action, button.getWidth() / 2f, button.getHeight() / 2f, 0));
    }

    /** What the microphone gives under the host: a take of the length and some bytes. */
    private void speak(String take, long millis) throws Exception {
        // Writes 512 zero bytes to the take's path and makes MediaMetadataRetriever report the
        // given duration for that path.
        try (FileOutputStream out = new FileOutputStream(take)) {
            out.write(new byte[512]);
        }
        ShadowMediaMetadataRetriever.addMetadata(take, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
    }

    /** Holds the record button while the microphone gives a take of that length. */
    private String record(long millis) throws Exception {
        chat.findViewById(R.id.voice_button).performClick();
        ShadowLooper.idleMainLooper();
        View button = chat.findViewById(R.id.record_btn);
        touch(button, MotionEvent.ACTION_DOWN);
        // The press starts a take, whose path the recorder exposes; speak fills that path before
        // the release.
        String take = recorder.getFilePath();
        speak(take, millis);
        // Advances the main looper's clock by the take's length, so the app sees the press last
        // that long.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        touch(button, MotionEvent.ACTION_UP);
        ShadowLooper.idleMainLooper();
        return take;
    }

    @Test
    public void holdingTheRecordButtonForTwoSecondsSendsAVoiceMessage() throws Exception {
        String take = record(2000);
        settle(this::delivered);

        ZangiMessage voice = messaging.getLastMessage(NUMBER);
        assertEquals(ZangiMessage.TYPE_VOICE, voice.getMessageType());
        // 2000 ms gives a duration of 2 seconds, shown as "00:02" in the label below.
        assertEquals(2, voice.getDuration());
        File file = new File(voice.getFilePath());
        // The take is moved into the chat's folder under the cache: its 512 bytes arrive there,
        // and the original path is gone.
        assertEquals(DataStorageActivity.conversationFolder(RuntimeEnvironment.getApplication().getCacheDir(), NUMBER), file.getParentFile());
        assertEquals(512, file.length());
        assertFalse(new File(take).exists());
        List<String> sent = ZangiWrapper.getSentMessages(NUMBER);
        assertEquals(file.getName(), sent.get(sent.size() - 1));
        assertEquals("Voice message 00:02", ((TextView) list().findViewWithTag(voice.getId())).getText().toString());
        assertEquals(ZangiMessage.STATUS_DELIVERED, voice.getStatus());
    }

    @Test
    public void aVoiceMessageThatCouldNotBeUploadedIsSentAtTheNextStart() throws Exception {
        // With the server down, the upload fails and the message stays pending.
        server.stop();
        record(2000);
        ZangiMessage voice = messaging.getLastMessage(NUMBER);
        assertEquals(ZangiMessage.STATUS_PENDING, voice.getStatus());
        List<String> sent = ZangiWrapper.getSentMessages(NUMBER);
        assertFalse(sent.contains(new File(voice.getFilePath()).getName()));

        // A new server and a fresh start with launch must find the pending message and send it.
        server = StandInServer.start(0);
        StartApp.newProcess();
        StartApp.launch();
        settle(this::delivered);
        assertEquals(ZangiMessage.STATUS_DELIVERED, messaging.getLastMessage(NUMBER).getStatus());
        sent = ZangiWrapper.getSentMessages(NUMBER);
        assertEquals(new File(voice.getFilePath()).getName(), sent.get(sent.size() - 1));
    }

    @Test
    public void aTapUnder700msSendsNothingAndTheButtonRestsForASecond() throws Exception {
        int sent = ZangiWrapper.getSentMessages(NUMBER).size();
        // A 500 ms take sends nothing, so the chat still holds only "Hi there" and the sent count
        // is unchanged.
        String take = record(500);
        assertEquals(1, messaging.getMessages(NUMBER, 0, -1, null).size());
        assertEquals(sent, ZangiWrapper.getSentMessages(NUMBER).size());

        // Resting: a press starts no take; a second later it does.
        View button = chat.findViewById(R.id.record_btn);
        touch(button, MotionEvent.ACTION_DOWN);
        // A press right after the short take starts no new take, so the recorder's path is
        // unchanged.
        assertEquals(take, recorder.getFilePath());
        // Real time passes here, not just the looper's clock, before the next press can start a
        // new take.
        Thread.sleep(1100);
        ShadowLooper.idleMainLooper();
        touch(button, MotionEvent.ACTION_DOWN);
        assertFalse(take.equals(recorder.getFilePath()));
        touch(button, MotionEvent.ACTION_UP);
    }

    /** The other side puts a 200 x 100 picture on the server and sends it from the number. */
    private void receiveImage(String name) {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A blank 200 x 100 bitmap compressed to PNG; the width of 200 is what later checks use to
        // confirm the real picture is shown.
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        server.putFile(name, png.toByteArray());
        ZangiWrapper.receiveImage(NUMBER, name);
    }

    private boolean downloaded() {
        // True once no stored message still needs its file downloaded.
        return messaging.getMessages(NUMBER, 0, -1, null).stream().noneMatch(ZangiMessage::isNeedToDownload);
    }

    /** Back from the chat to the home screen's tabs. */
    private void leaveChat() {
        home.onBackPressed();
        ShadowLooper.idleMainLooper();
    }

    /** Taps the picture in the chat: the image viewer over the chat, showing it. */
    private View openImage(ImageView thumb) {
        thumb.performClick();
        // One second of looper time lets the viewer finish opening.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The viewer is added as the chat view's second child, and its own second child is the
        // page holding the image.
        View viewer = ((ViewGroup) chat).getChildAt(1);
        assertTrue(viewer.isShown());
        ViewGroup page = (ViewGroup) ((ViewGroup) viewer).getChildAt(1);
        assertTrue(page.isShown());
        assertEquals(200, ((ImageView) ((ViewGroup) page.getChildAt(0)).getChildAt(0)).getDrawable().getIntrinsicWidth());
        return viewer;
    }

    /** Back on the home screen with the image viewer open: the viewer closes, the chat stays. */
    private void backClosesTheViewer(View viewer) {
        // The key event goes straight to the activity's onKeyDown, which must close the viewer
        // rather than leave the chat.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(viewer.isShown());
        assertTrue(chat.isShown());
    }

    @Test
    public void twoPicturesFromTheOtherSideAreAnnouncedShownAndOpenFullScreen() throws Exception {
        leaveChat();
        receiveImage("one.png");
        receiveImage("two.png");
        settle(this::downloaded);
        // The first tab's badge counts the two unread messages.
        assertEquals("2\n", StartApp.shownText(HomeActivity.tabLayout.getTabAt(0).getCustomView()));
        String photo = home.getString(R.string.send_image_message);
        assertEquals(photo, notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Both unread pictures appear as lines of the notification, each with the same photo text.
        assertEquals("[" + photo + ", " + photo + "]", Arrays.toString(notification().extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES)));

        home = StartApp.follow(shadowOf(notification().contentIntent).getSavedIntent());
        chat = ActiveScreen.INSTANCE.getConversationRef().get().getView();
        // Child 0 is "Hi there"; children 1 and 2 are the two pictures, each drawn at its full
        // 200-pixel width.
        assertEquals(200, ((ImageView) list().getChildAt(1)).getDrawable().getIntrinsicWidth());
        ImageView thumb = (ImageView) list().getChildAt(2);
        assertEquals(200, thumb.getDrawable().getIntrinsicWidth());

        backClosesTheViewer(openImage(thumb));
    }

    private int signIns() {
        // Counts the sign-in broadcasts the app has sent so far.
        return (int) shadowOf(app).getBroadcastIntents().stream().filter(i -> "com.bibimessenger.bibi.LOGIN_SUCCESS".equals(i.getAction())).count();
    }

    /** The user registers at the server; with the chat open, the network drops and returns, and the app signs in. */
    private void signInAfterTheNetworkReturns(String number) throws Exception {
        // The service is built from the intent the app asked to start, and then the user is signed
        // up at the server.
        Robolectric.buildService(NativeService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        StartApp.signUp(server, number);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // Clearing the active network and broadcasting the change simulates a drop; restoring the
        // saved network and broadcasting again simulates its return.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        shadowOf(connectivity).setActiveNetworkInfo(network);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        StartApp.waitFor(() -> signIns() > 0);
    }

    @Test
    public void theOpenChatStaysOpenWhenTheAppSignsInAgainAfterTheNetworkReturns() throws Exception {
        signInAfterTheNetworkReturns("37491000012");

        ZangiWrapper.receiveMessage(NUMBER, "Back online");
        ShadowLooper.idleMainLooper();
        // The message appears at the end of the open chat's list, and no notification is posted
        // for it.
        assertTrue(StartApp.shownText(list()).endsWith("Back online\n"));
        assertNull(notification());
        receiveImage("one.png");
        settle(this::downloaded);
        backClosesTheViewer(openImage(list().findViewWithTag(messaging.getLastMessage(NUMBER).getId())));
    }

    @Test
    public void aPictureWhoseFileIsClearedInDataStorageShowsTheMissingFilePlaceholder() throws Exception {
        receiveImage("one.png");
        settle(this::downloaded);
        long id = messaging.getLastMessage(NUMBER).getId();
        assertEquals(200, ((ImageView) list().findViewWithTag(id)).getDrawable().getIntrinsicWidth());
        // The decoded picture is also held in ImageLoader's cache, keyed by its message id as a
        // string.
        assertNotNull(ImageLoader.getImageCache().get(String.valueOf(id)));

        leaveChat();
        // Tab 3 is the settings tab, and row 1 of its list opens the data-storage screen.
        HomeActivity.tabLayout.getTabAt(3).select();
        ShadowLooper.idleMainLooper();
        ListView settings = (ListView) ((HomeActivity) home).getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SettingsFragment).findFirst().get().getView();
        settings.performItemClick(settings.getChildAt(1), 1, 1);
        Activity storage = StartApp.follow(shadowOf(home).getNextStartedActivity());
        storage.findViewById(R.id.cache_container).performClick();
        ViewGroup container = storage.findViewById(R.id.container_cache_usage_fragment);
        // One chat row plus the footer makes two children; clearing the row leaves only the
        // footer.
        settle(() -> container.getChildCount() > 0 && ((ViewGroup) container.getChildAt(0)).getChildCount() == 2);
        ((ViewGroup) container.getChildAt(0)).getChildAt(0).performClick();
        settle(() -> ((ViewGroup) container.getChildAt(0)).getChildCount() == 1);
        storage.finish();

        HomeActivity.tabLayout.getTabAt(0).select();
        ShadowLooper.idleMainLooper();
        ((ViewGroup) home.findViewById(R.id.tab_sms_recycler_view)).getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        chat = ActiveScreen.INSTANCE.getConversationRef().get().getView();
        // The picture is now drawn from the deletet_file resource instead of its bitmap.
        assertEquals(R.drawable.deletet_file, shadowOf(((ImageView) list().findViewWithTag(id)).getDrawable()).getCreatedFromResId());
    }
}
