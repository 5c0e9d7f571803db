/*
 * Robolectric tests of the notification and data-storage settings, for a user already marked as
 * registered. Each test launches the app, goes to the settings tab, opens one entry and flips rows
 * on that screen. It then checks the effect elsewhere: on the channel and sound of the next
 * message's notification, on the server's join-notification value, or on the files in the app's
 * cache. Several checks are repeated after finishing home and calling StartApp.newProcess, to show
 * the choice was stored.
 */
package com.zalrebex.zangi.screens.settings.more.settings;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.core.helpers.Preferences;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.server.StandInServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private static final String NUMBER = "37491123456";

    private StandInServer server;

    @Before
    public void setUp() throws Exception {
        server = StandInServer.start(0);
        StartApp.newProcess();
        // The stored "continue" flag and username make StartApp.launch open the home screen rather
        // than registration.
        NotificationEngine.getInstance().getConfigurationService().putBoolean("continue", true, true);
        NotificationEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", NUMBER, true);
    }

    @After
    public void tearDown() {
        StartApp.newProcess();
        server.stop();
    }

    /**
     * Each round sleeps 20 ms and runs 20 ms of main-looper work, so background results posted to
     * the main thread get handled. After 10 seconds the assertion fails with "timed out".
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        }
    }

    /** From the app's start: the settings tab, then its entry at the position. */
    private static HomeActivity openSetting(int position) throws Exception {
        HomeActivity home = (HomeActivity) StartApp.launch();
        // Tab index 3 is the settings tab, whose fragment's view is the list of entries read
        // below.
        HomeActivity.tabLayout.getTabAt(3).select();
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        ListView list = (ListView) home.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof SettingsFragment).findFirst().get().getView();
        // Clicks the row at the position as a tap would, passing the position as its id as well.
        list.performItemClick(list.getChildAt(position), position, position);
        ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
        return home;
    }

    private static View notificationSettings() throws Exception {
        HomeActivity home = openSetting(0);
        // The chosen entry adds its fragment with its class's canonical name as the tag, which is
        // how it is found here.
        return home.getSupportFragmentManager().findFragmentByTag(NotificationSettingsFragment.class.getCanonicalName()).getView();
    }

    private static View restartAndOpenNotificationSettings() throws Exception {
        HomeActivity.getInstance().finish();
        StartApp.newProcess();
        return notificationSettings();
    }

    private static boolean checked(View screen, int id) {
        return ((SwitchCompat) screen.findViewById(id)).isChecked();
    }

    /** The channel of the notification that the chat's next message (from the sender) posts. */
    private static NotificationChannel nextMessageChannel(String chat, String sender) {
        // A chat equal to the sender is a one-to-one chat; any other chat is treated as a group,
        // with the sender as a member.
        if (chat.equals(sender)) {
            ZangiWrapper.receiveMessage(chat, "Hi");
        } else {
            ZangiWrapper.receiveGroupMessage(chat, sender, "Hi");
        }
        NotificationManager manager = ReflectionHelpers.getField(NotificationEngine.getInstance(), "notificationManager");
        // The notification is posted with no tag and the chat's hashCode as its id, so it is
        // looked up the same way. Its channel is then read from the manager by channel id.
        Notification notification = shadowOf(manager).getNotification(null, chat.hashCode());
        return manager.getNotificationChannel(notification.getChannelId());
    }

    /** Whether the notification that a message from the number shows is silent: no sound, and on Android 8+ a channel without sound. */
    private static boolean messageIsSilent(String number) {
        NotificationChannel channel = nextMessageChannel(number, number);
        NotificationManager manager = ReflectionHelpers.getField(NotificationEngine.getInstance(), "notificationManager");
        // String.valueOf turns a null sound into "null". A notification therefore counts as silent
        // only when its sound is set and prints as empty, and its channel has no sound at all.
        return "".equals(String.valueOf(shadowOf(manager).getNotification(null, number.hashCode()).sound)) && channel.getSound() == null;
    }

    @Test
    public void messageSoundOffSilencesTheNextMessageAndStaysOffAfterARestart() throws Exception {
        View screen = notificationSettings();
        // By default a message from the number is not silent, which shows that the switch causes
        // the silence that follows.
        assertFalse(messageIsSilent("37477000001"));

        screen.findViewById(R.id.message_inapp_sound_layout).performClick();
        assertFalse(checked(screen, R.id.check_box_message_inapp_sound_status));
        assertTrue(messageIsSilent("37477000001"));

        // After a restart, both the switch and a message from another number are still silent, so
        // the choice was stored and not only held in memory.
        View again = restartAndOpenNotificationSettings();
        assertFalse(checked(again, R.id.check_box_message_inapp_sound_status));
        assertTrue(messageIsSilent("37477000002"));
    }

    @Test
    public void eachRowIsLabelledAndMessagesAndGroupsPostOnChannelsWithTheirSoundAndVibration() throws Exception {
        View screen = notificationSettings();
        // The screen's first child holds one row per setting, and the first child of each row is
        // taken as its label.
        ViewGroup rows = (ViewGroup) ((ViewGroup) screen).getChildAt(0);
        for (int i = 0; i < rows.getChildCount(); i++) {
            TextView label = (TextView) ((ViewGroup) rows.getChildAt(i)).getChildAt(0);
            assertTrue(label.getText().length() > 0);
        }
        String member = "37477000021";
        ZangiWrapper.receiveGroup("gid-trip", "Trip", member);
        // The one-to-one chat is checked first, then the group, each against its own vibrate and
        // sound rows.
        for (boolean group : new boolean[]{false, true}) {
            String chat = group ? "gid-trip" : member;
            NotificationChannel channel = nextMessageChannel(chat, member);
            assertTrue(channel.shouldVibrate());
            // The default sound is the app's raw sms resource, addressed by package and resource
            // id.
            assertEquals("android.resource://com.bibimessenger.bibi/" + R.raw.sms, String.valueOf(channel.getSound()));

            // Each toggle is checked on the channel of a new message, so the very next
            // notification after a click must already carry the change.
            screen.findViewById(group ? R.id.group_inapp_vibrate_layout : R.id.message_inapp_vibrate_layout).performClick();
            assertFalse(nextMessageChannel(chat, member).shouldVibrate());
            screen.findViewById(group ? R.id.group_inapp_sound_layout : R.id.message_inapp_sound_layout).performClick();
            assertNull(nextMessageChannel(chat, member).getSound());
        }
    }

    @Test
    public void resetRestoresTheDefaultsAndTellsTheServer() throws Exception {
        View screen = notificationSettings();
        // Clicks five rows, each flipping a setting away from its default, before reset is tried.
        int[] rows = {R.id.show_preview_layout, R.id.chat_in_app_sounds, R.id.message_inapp_sound_layout, R.id.call_inapp_vibrate_layout, R.id.show_join_notification};
        for (int row : rows) {
            screen.findViewById(row).performClick();
        }
        // The join-notification row also reports to the server, which must record false for the
        // number before the test goes on.
        waitFor(() -> Boolean.FALSE.equals(server.getJoinNotification(NUMBER)));
        screen.findViewById(R.id.message_sound_layout).performClick();
        AlertDialog chooser = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, chooser.getWindow().getAttributes().width);
        // Picking item 1 of the chooser stores true under the message sound type key, which the
        // reset later undoes.
        chooser.getListView().performItemClick(null, 1, 1);
        assertTrue(Preferences.getBoolean("com.bibimessenger.bibi.MESSAGE_SOUND_TYPE", false));

        screen.findViewById(R.id.reset_notification_layout).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // Six switches are checked, one more than the rows clicked, so the quick-dialog switch
        // must also be on after a reset.
        int[] switches = {R.id.check_box_show_preview_status, R.id.check_box_chat_in_app_sounds, R.id.check_box_message_inapp_sound_status,
                R.id.check_box_call_inapp_vibrate_status, R.id.check_box_quick_dialog, R.id.check_box_join_notification};
        for (int id : switches) {
            // The switch's resource entry name is the assertion message, so a failure names the
            // switch that stayed off.
            assertTrue(screen.getResources().getResourceEntryName(id), checked(screen, id));
        }
        assertEquals(screen.getContext().getString(R.string.titel_zangi), ((TextView) screen.findViewById(R.id.choosen_message_sound_text)).getText().toString());
        // The reset also sends the default value true back to the server, and the test polls for
        // that result.
        waitFor(() -> Boolean.TRUE.equals(server.getJoinNotification(NUMBER)));
        View again = restartAndOpenNotificationSettings();
        for (int id : switches) {
            assertTrue(checked(again, id));
        }
    }

    @Test
    public void dataStorageListsChatsWithTheirFilesAndClearsThem() throws Exception {
        File cache = RuntimeEnvironment.getApplication().getCacheDir();
        // Two chats get one file each, of 3000 and 5000 bytes; the sizes below come from dividing
        // by 1024 and keeping one decimal.
        for (String[] chat : new String[][]{{"37477000011", "3000"}, {"37477000012", "5000"}}) {
            ZangiWrapper.receiveMessage(chat[0], "photo");
            File folder = DataStorageActivity.conversationFolder(cache, chat[0]);
            folder.mkdirs();
            try (FileOutputStream out = new FileOutputStream(new File(folder, "photo.jpg"))) {
                out.write(new byte[Integer.parseInt(chat[1])]);
            }
        }
        HomeActivity home = openSetting(1);
        DataStorageActivity storage = (DataStorageActivity) StartApp.follow(shadowOf(home).getNextStartedActivity());
        TextView total = storage.findViewById(R.id.cache_size);
        // 8000 bytes divided by 1024 is 7.81, shown as "7.8 KB".
        waitFor(() -> "7.8 KB".equals(total.getText().toString()));
        ViewGroup container = storage.findViewById(R.id.container_cache_usage_fragment);
        assertFalse(container.isShown());

        storage.findViewById(R.id.cache_container).performClick();
        // Rows come largest first, followed by the footer total: 5000 bytes shows as "4.9 KB",
        // 3000 bytes as "2.9 KB", and the sum as "7.8 KB".
        waitFor(() -> container.getChildCount() > 0 && sizes((RecyclerView) container.getChildAt(0)).equals("4.9 KB|2.9 KB|7.8 KB|"));
        RecyclerView list = (RecyclerView) container.getChildAt(0);
        TextView name = list.getChildAt(0).findViewById(R.id.cache_name);
        assertEquals(Gravity.CENTER_VERTICAL, name.getGravity() & Gravity.VERTICAL_GRAVITY_MASK);

        // The first row is the 5000-byte chat, 37477000012. Clearing it removes its folder and
        // leaves one row and a footer, both at "2.9 KB".
        list.getChildAt(0).performClick();
        waitFor(() -> sizes(list).equals("2.9 KB|2.9 KB|"));
        assertFalse(DataStorageActivity.conversationFolder(cache, "37477000012").exists());
        storage.onBackPressed();
        // Going back, the total on the storage screen is updated to what remains.
        waitFor(() -> "2.9 KB".equals(total.getText().toString()));

        storage.findViewById(R.id.cache_container).performClick();
        waitFor(() -> container.getChildCount() > 0 && sizes((RecyclerView) container.getChildAt(0)).equals("2.9 KB|2.9 KB|"));
        RecyclerView reopened = (RecyclerView) container.getChildAt(0);
        // Child 1 is now the footer; clicking it empties the list down to the footer alone, at "0
        // B".
        reopened.getChildAt(1).performClick();
        waitFor(() -> sizes(reopened).equals("0 B|"));
    }

    /** The size that each row of the cache list shows, then the total in the footer, each followed by "|". */
    private static String sizes(RecyclerView list) {
        StringBuilder sizes = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Every child except the last is a chat row read from cache_size; the last is the
            // footer, read from cache_footer_size. An empty list gives "".
            int id = i < list.getChildCount() - 1 ? R.id.cache_size : R.id.cache_footer_size;
            sizes.append(((TextView) list.getChildAt(i).findViewById(id)).getText()).append('|');
        }
        return sizes.toString();
    }
}
