/*
 * Robolectric tests of what the app does in the background. They cover NativeService and its
 * receivers, going offline and back online, a failed sign-in after the engine stops, a second
 * launcher activity, avatar loading and its cache, and removing an image from the message image
 * cache. setUp gets the application and calls StartApp.newProcess before each test. Most tests
 * then call StartApp.launch, and several pass the start request through startedService. Tests that
 * need a server start one with StandInServer.start and stop it in finally, and they wait for
 * results with StartApp.waitFor.
 */
package com.zalrebex.zangi;

import android.app.AlarmManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.core.helpers.NotificationCenter;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.recent.RecentContact;
import com.zalrebex.zangi.core.services.ConfigurationService;
import com.zalrebex.zangi.core.services.impl.StickerPaths;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.receivers.InviteReceiver;
import com.zalrebex.zangi.receivers.MissedPushNotificationReceiver;
import com.zalrebex.zangi.receivers.NetworkReceiver;
import com.zalrebex.zangi.receivers.RegistrationReceiver;
import com.zalrebex.zangi.receivers.UnreadSmsReceiver;
import com.zalrebex.zangi.screens.images.ImageCache;
import com.zalrebex.zangi.screens.images.ImageLoader;
import com.zalrebex.zangi.server.StandInServer;
import com.zalrebex.zangi.utils.AvatarImageLoader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import kotlin.Triple;
import kotlin.Unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalrebex.zangi.StartApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

/**
 * The shadows record started services, sent broadcasts, registered receivers and scheduled alarms,
 * and the tests read these through shadowOf.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    /**
     * This is the application whose shadow is queried for broadcasts, receivers and service
     * starts.
     */
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        StartApp.newProcess();
    }

    /** The service that the app's start asked for, run as the system runs it. */
    private ServiceController<NativeService> startedService() {
        // getNextStartedService removes the oldest recorded start request. If no request was made
        // it returns null, and the next line then fails with a NullPointerException.
        Intent intent = shadowOf(app).getNextStartedService();
        assertEquals(NativeService.class.getName(), intent.getComponent().getClassName());
        // The service is built with the intent the app sent, then created and given one start
        // command with flags 0 and start id 1.
        return Robolectric.buildService(NativeService.class, intent).create().startCommand(0, 1);
    }

    /**
     * Returns true if any receiver for the action is an instance of type. Matching by class means
     * other receivers registered for the same action do not count.
     */
    private boolean registered(String action, Class<? extends BroadcastReceiver> type) {
        for (BroadcastReceiver receiver : shadowOf(app).getReceiversForIntent(new Intent(action))) {
            if (type.isInstance(receiver)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void theAppsStartRunsNativeServiceWithItsReceivers() throws Exception {
        StartApp.launch();
        ServiceController<NativeService> service = startedService();

        // The five checks cover the registration, unread-message, invite, connectivity and
        // missed-push receivers.
        assertTrue(registered("com.bibimessenger.bibi.ACTION_REGISTRATION_CHANGED", RegistrationReceiver.class));
        assertTrue(registered("com.bibimessenger.bibi.XMPP_NOTIFICATION_UNREAD_MSG", UnreadSmsReceiver.class));
        assertTrue(registered("com.bibimessenger.bibi.ACTION_INVITE_EVENT", InviteReceiver.class));
        assertTrue(registered(ConnectivityManager.CONNECTIVITY_ACTION, NetworkReceiver.class));
        assertTrue(registered("com.bibimessenger.bibi.MISSED_PUSH_NOTIFY", MissedPushNotificationReceiver.class));
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The service must also have broadcast its state event with the started extra set to true.
        assertTrue(sent.stream().anyMatch(i -> NativeService.ACTION_STATE_EVENT.equals(i.getAction())
                && i.getBooleanExtra("com.bibimessenger.bibi.started", false)));

        // Removed with its task, it is started again a second later.
        service.get().onTaskRemoved(new Intent());
        // onTaskRemoved should have left an alarm with the AlarmManager.
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Application.ALARM_SERVICE)).getNextScheduledAlarm();
        // Robolectric's clock does not move by itself, so the trigger time can be compared exactly
        // with now plus 1000 ms.
        assertEquals(SystemClock.elapsedRealtime() + 1000, alarm.getTriggerAtMs());
        // The alarm's PendingIntent targets NativeService, so when the alarm fires the service is
        // started again.
        assertEquals(NativeService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // destroy() runs onDestroy, and after that the invite receiver must no longer be
        // registered.
        service.destroy();
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.bibimessenger.bibi.ACTION_INVITE_EVENT")).isEmpty());
    }



    @Test
    public void losingAndRegainingTheNetworkShowsWaitingNetworkThenSignsInAgain() throws Exception {
        StandInServer server = StandInServer.start(0);
        // The list is thread-safe because the observer may add to it on a thread other than the
        // one running waitFor.
        List<Object> statuses = new CopyOnWriteArrayList<>();
        // The observer is a Kotlin function, so it must return Unit.INSTANCE.
        NotificationCenter.instance.addObserver(this, NotificationCenter.NotificationType.CONNECTION_STATUS_CHANGED, status -> {
            statuses.add(status);
            return Unit.INSTANCE;
        });
        try {
            // A user that the server knows, as registration leaves it.
            String number = "37491000010";
            StartApp.signUp(server, number);
            AppCompatActivity home = (AppCompatActivity) StartApp.launch();
            startedService();
            // Status true is the signal that the first sign-in has finished.
            waitFor(() -> statuses.contains(true));
            // The title is kept so it can be compared once the network is back.
            CharSequence title = home.getSupportActionBar().getTitle();

            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE);
            // The real network is saved so it can be put back at the second step.
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            // Having no active network and then sending the connectivity broadcast is how this
            // test makes the network drop.
            shadowOf(connectivity).setActiveNetworkInfo(null);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor(() -> statuses.contains(false));
            // The main looper is run seven seconds ahead, so delayed title updates on the main
            // thread happen before the check.
            ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
            assertEquals(home.getString(R.string.waiting_network), home.getSupportActionBar().getTitle().toString());
            List<Intent> sent = shadowOf(app).getBroadcastIntents();
            // Losing the network must also have sent both heartbeat broadcasts.
            assertTrue(sent.stream().anyMatch(i -> "com.google.android.intent.action.GTALK_HEARTBEAT".equals(i.getAction())));
            assertTrue(sent.stream().anyMatch(i -> "com.google.android.intent.action.MCS_HEARTBEAT".equals(i.getAction())));

            // The list is cleared so the next wait needs a new true, not the one from the first
            // sign-in.
            statuses.clear();
            shadowOf(connectivity).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            waitFor(() -> statuses.contains(true));
            ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
            assertEquals(title, home.getSupportActionBar().getTitle());
        } finally {
            // Cleanup runs even when an assertion fails: the observer is removed, the engine
            // stopped and the server closed, so later tests do not see them.
            NotificationCenter.instance.removeAllObservers(this);
            NotificationEngine.getInstance().stop();
            server.stop();
        }
    }

    @Test
    public void aSignInThatCannotReachTheServerIsNotRetriedOnceTheEngineStops() throws Exception {
        StandInServer server = StandInServer.start(0);
        StartApp.signUp(server, "37491000060");
        // The server is stopped before launch, so the sign-in that starts next cannot connect.
        server.stop();
        StartApp.launch();
        startedService();
        // The registration-changed broadcast shows that the failed attempt has finished.
        waitFor(() -> shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.bibimessenger.bibi.ACTION_REGISTRATION_CHANGED".equals(i.getAction())));
        // Stopped as on sign-out; then the server can be reached again.
        NotificationEngine.getInstance().stop();
        // The server is started again on the same port, so any retry of the old sign-in could
        // reach it.
        server = StandInServer.start(server.getPort());
        try {
            StartApp.signUp(server, "37491000060");
            // Nine seconds gives a retry time to happen. The test then expects isConnected to
            // return 0.
            Thread.sleep(9000);
            assertEquals(0, ZangiWrapper.isConnected());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aSecondLauncherFinishesAtOnceAndADestroyedOneLeavesNoReceivers() throws Exception {
        // The first start stores the screen's size; the next ones find it stored.
        Robolectric.buildActivity(MainZangiActivity.class).setup().pause().stop().destroy();
        ActivityController<MainZangiActivity> launcher = Robolectric.buildActivity(MainZangiActivity.class).setup();
        // The launcher icon tapped again while it runs.
        assertTrue(Robolectric.buildActivity(MainZangiActivity.class).setup().get().isFinishing());
        launcher.pause().stop().destroy();
        // After the kept launcher is destroyed, no receiver may remain for the Login or
        // ringer-mode actions.
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.bibimessenger.bibi.Login")).isEmpty());
        assertTrue(shadowOf(app).getReceiversForIntent(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION)).isEmpty());
    }

    /**
     * Returns a PNG of an 8 x 8 picture in one colour. The same colour always gives the same
     * bytes, which the comparison with the file's contents relies on.
     */
    private static byte[] picture(int color) {
        Bitmap picture = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private static void writePicture(String path, int color) throws Exception {
        // The parent folders are created first, because Files.write does not create them.
        new File(path).getParentFile().mkdirs();
        Files.write(Paths.get(path), picture(color));
    }

    /**
     * A missing or unreadable file gives null instead of throwing, so a wait that compares with
     * Arrays.equals simply stays false.
     */
    private static byte[] read(String path) {
        try {
            return Files.readAllBytes(Paths.get(path));
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * The centre pixel is enough to tell the colours apart, because every test picture is one
     * solid colour.
     */
    private static int center(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private Bitmap loadAvatar(String number) throws Exception {
        CompletableFuture<Bitmap> loaded = new CompletableFuture<>();
        // The callback completes the future with the loaded bitmap, because the load finishes off
        // the test thread.
        AvatarImageLoader.INSTANCE.loadImageInto(app, new ImageView(app), number, null, false, R.drawable.default_contact_avatar, null, bitmap -> {
            loaded.complete(bitmap);
            return null;
        });
        // If nothing is loaded within ten seconds, get throws a TimeoutException and the test
        // fails.
        return loaded.get(10, TimeUnit.SECONDS);
    }

    /** ContactAvatarHelper listens from the app's start on. */
    @Test
    public void anAvatarIsAPictureOrInitialsAndComesFromTheCacheUntilTheProfilePictureBroadcast() throws Exception {
        StartApp.launch();
        // The picture goes in the folder for the number with "+", under the name image.png.
        writePicture(StickerPaths.PROFILE_PICTURES_DIR + "+37491000030/image.png", Color.GREEN);
        RecentContact recent = new RecentContact();
        recent.setNumber("+37491000030");
        Triple<Bitmap, Boolean, String> picture = ContactAvatarHelper.instance.loadAvatar(recent, null, 96, 96, app);
        assertEquals(Color.GREEN, center(picture.getFirst()));
        // The second value of the triple is true for a picture from disk and false for drawn
        // initials.
        assertTrue(picture.getSecond());
        ZangiContact contact = new ZangiContact();
        contact.setExtId(5L);
        contact.setFirstName("Ann");
        contact.setLastName("Lee");
        // This contact has a first and last name but no picture, so the avatar is drawn from the
        // initials.
        Triple<Bitmap, Boolean, String> initials = ContactAvatarHelper.instance.loadAvatar(contact, null, 96, 96, app);
        assertNotNull(initials.getFirst());
        assertFalse(initials.getSecond());

        String number = "37491000020";
        String path = StickerPaths.PROFILE_PICTURES_DIR + number + "/avatar.png";
        writePicture(path, Color.RED);
        // This first load puts the red picture in the loader's cache.
        assertEquals(Color.RED, center(loadAvatar(number)));
        // The user sets a blue picture, which comes with the user's profile.
        StandInServer server = StandInServer.start(0);
        try {
            server.putProfile(number, "Al", "Bo", picture(Color.BLUE));
            NotificationEngine.getInstance().getProfileService().requestProfile(number, true);
            // Waits until the profile request has written the blue bytes into the same file.
            waitFor(() -> Arrays.equals(picture(Color.BLUE), read(path)));
        } finally {
            server.stop();
        }
        // The file now holds blue, but the loader still returns the cached red copy.
        assertEquals(Color.RED, center(loadAvatar(number)));
        app.sendBroadcast(new Intent("com.bibimessenger.bibi.PROFILE_PICTURE_INTENT")
                .putExtra("com.bibimessenger.bibi.PROFILE_PICTURE_USER_NUMBER", number));
        // Running the main looper delivers the broadcast to its receiver before the next load.
        ShadowLooper.idleMainLooper();
        assertEquals(Color.BLUE, center(loadAvatar(number)));
        // The receiver must also have broadcast an avatar update carrying the same number.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "com.bibimessenger.bibi.UPDATE_SINGLE_CONTACT_AVATAR".equals(i.getAction())
                && number.equals(i.getStringExtra("com.bibimessenger.bibi.PROFILE_PICTURE_USER_NUMBER"))));
    }

    @Test
    public void anAvatarWithoutPictureHasTheInitialOfAFirstNameAfterASpaceAndNoneWithoutAName() throws Exception {
        // Only real image files decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        StartApp.launch();
        StandInServer server = StandInServer.start(0);
        try {
            // The profile has a first name that starts with a space, an empty last name and no
            // picture.
            server.putProfile("37491000040", " Ann", "", null);
            NotificationEngine.getInstance().getProfileService().requestProfile("37491000040", true);
            // Waits until the profile service has stored the profile, so the avatar below is built
            // from it.
            waitFor(() -> NotificationEngine.getInstance().getProfileService().getProfile("37491000040") != null);
        } finally {
            server.stop();
        }
        RecentContact recent = new RecentContact();
        recent.setNumber("+37491000040");
        Triple<Bitmap, Boolean, String> initial = ContactAvatarHelper.instance.loadAvatar(recent, null, 96, 96, app);
        // Even with the leading space, an initials bitmap must be drawn.
        assertNotNull(initial.getFirst());
        assertFalse(initial.getSecond());
        // A contact saved with a name alone gives no initials.
        ZangiContact contact = new ZangiContact();
        contact.setExtId(6L);
        contact.setName("Bob");
        // Only setName is called, with no first or last name, so the bitmap must be null.
        assertNull(ContactAvatarHelper.instance.loadAvatar(contact, null, 96, 96, app).getFirst());
    }

    @Test
    public void aReusedAvatarViewShowsTheAvatarAskedForLast() throws Exception {
        StartApp.launch();
        writePicture(StickerPaths.PROFILE_PICTURES_DIR + "37491000050/avatar.png", Color.RED);
        writePicture(StickerPaths.PROFILE_PICTURES_DIR + "37491000051/avatar.png", Color.BLUE);
        // Loading the blue avatar first puts it in the cache, so the row's second request can
        // finish at once.
        loadAvatar("37491000051");
        // A list row asks for one avatar, then, reused for another row, for one already loaded.
        ImageView row = new ImageView(app);
        CompletableFuture<Bitmap> first = new CompletableFuture<>();
        // The row first asks for the red avatar and is told through the future when that load is
        // done.
        AvatarImageLoader.INSTANCE.loadImageInto(app, row, "37491000050", null, false, R.drawable.default_contact_avatar, null, bitmap -> {
            first.complete(bitmap);
            return null;
        });
        // The same view, now reused for another row, asks for the blue one without a callback.
        AvatarImageLoader.INSTANCE.loadImageInto(app, row, "37491000051", null, false, R.drawable.default_contact_avatar, null, null);
        first.get(10, TimeUnit.SECONDS);
        // The sleep and the looper run let any pending work on the main thread finish before the
        // check.
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // Whichever load finishes last, the view must end up showing the avatar that was asked for
        // last.
        assertEquals(Color.BLUE, center(((BitmapDrawable) row.getDrawable()).getBitmap()));
    }

    @Test
    public void theCacheRemovalBroadcastDropsThatMessagesImage() throws Exception {
        StartApp.launch();
        ImageCache cache = ImageLoader.getImageCache();
        Bitmap image = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        // Two keys point to the same bitmap, so the test can show that only the named key is
        // dropped.
        cache.put("msg-1", image);
        cache.put("msg-2", image);
        app.sendBroadcast(new Intent("com.bibimessenger.bibi.REMOVE_FROM_CACHE_RECEIVER").putExtra("msgId", "msg-1"));
        // Running the main looper delivers the broadcast to the cache's receiver before the
        // checks.
        ShadowLooper.idleMainLooper();
        assertNull(cache.get("msg-1"));
        assertNotNull(cache.get("msg-2"));
    }
}
