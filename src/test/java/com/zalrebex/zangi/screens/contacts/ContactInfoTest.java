/*
 * Tests the contact info screen, reached from a launched home's contacts tab by tapping a stored
 * contact. Before each test, the contact tables and conversations are emptied and a contact, Ann
 * Lee, is stored with one app-user number and one plain number. Audio and camera permissions are
 * granted, any call session is hung up and both numbers are unblocked. open launches home, selects
 * the contacts tab and taps the contact's row, following whatever that starts; the helpers walk
 * the decor view tree to find lists, text and images.
 */
package com.zalrebex.zangi.screens.contacts;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.NativeService;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.services.impl.StickerPaths;
import com.zalrebex.zangi.core.signal.AvSession;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.items.InfoNumberItem;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.CallingFragmentActivity;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.phone.CallState;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.server.StandInServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowLooper;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contact screen, opened on a stored contact the way the contacts tab opens it. */
@RunWith(RobolectricTestRunner.class)
public class ContactInfoTest {

    /**
     * USER is stored as an app user and OTHER is not; the block list and presence key them by
     * their digits without the plus sign.
     */
    private static final String USER = "+37491123456";
    private static final String OTHER = "+37410111111";

    /**
     * The contact saved before each test; a test may replace it before calling open.
     */
    private ZangiContact stored;
    private HomeActivity home;
    /**
     * The list found by the last open(String), which contactsShown reads.
     */
    private ListView contacts;

    @Before
    public void storeContact() throws Exception {
        // Emptying both contact tables removes contacts left by other tests, so names and list
        // positions are predictable.
        ZangiEngine.getInstance().getStorageService().getWritableDatabase().delete("contacts", null, null);
        ZangiEngine.getInstance().getStorageService().getWritableDatabase().delete("contact_numbers", null, null);
        NotificationEngine.getInstance().getMessagingService().deleteAllConversations();
        stored = new ZangiContact();
        stored.setFirstName("Ann");
        stored.setLastName("Lee");
        stored.setName("Ann Lee");
        stored.setExtId(7L);
        // The first number is marked as an app user and the second is not.
        stored.getNumbers().add(number(USER, true));
        stored.getNumbers().add(number(OTHER, false));
        ZangiEngine.getInstance().getContactService().updateContact(stored, false);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA);
        NotificationEngine.getInstance().getConfigurationService().putBoolean("continue", true, true);
        // The engine outlives each test: no call or block is left from an earlier one.
        for (AvSession session = AvSession.getCurrentSession(); session != null; session = AvSession.getCurrentSession()) {
            // The loop ends only once getCurrentSession returns null after a hang-up.
            session.hangUp();
        }
        // Block entries are looked up by digits without the plus sign.
        ZangiEngine.getInstance().getBlockService().unblockNumber("37491123456");
        ZangiEngine.getInstance().getBlockService().unblockNumber("37410111111");
    }

    private static ZangiNumber number(String value, boolean user) {
        ZangiNumber n = new ZangiNumber();
        n.setNumber(value);
        n.setFullNumber(value);
        n.setZangi(user);
        return n;
    }

    /** From the app's start: the contacts tab, then a tap on the stored contact. */
    private Activity open() throws Exception {
        home = (HomeActivity) StartApp.launch();
        // The contacts tab is position 2; idling lets its fragment build the list.
        HomeActivity.tabLayout.getTabAt(2).select();
        ShadowLooper.idleMainLooper();
        return open(stored.getDisplayName());
    }

    /** A tap on the contact with the name in the contacts tab. */
    private Activity open(String name) throws Exception {
        // Searches home's view tree for the list whose ArrayAdapter holds the name.
        contacts = contactsList(root(home), name);
        // The row clicked is the name's index among the adapter's items.
        contacts.performItemClick(null, contactsShown().indexOf(name), 0);
        // Follows the started intent, so the result is the contact screen or whatever it opens in
        // turn.
        return StartApp.follow(shadowOf(home).getNextStartedActivity());
    }

    private ListView contactsList(View view, String name) {
        // getPosition returns -1 for a name that is not in the adapter, so that list is passed
        // over.
        if (view instanceof ListView && ((ListView) view).getAdapter() instanceof ArrayAdapter
                && ((ArrayAdapter<String>) ((ListView) view).getAdapter()).getPosition(name) >= 0) {
            return (ListView) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView found = contactsList(((ViewGroup) view).getChildAt(i), name);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private List<Object> contactsShown() {
        ListAdapter adapter = contacts.getAdapter();
        List<Object> items = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            items.add(adapter.getItem(i));
        }
        return items;
    }

    private static <T extends View> T find(View view, Class<T> type, String text) {
        // With a null text, any view of the type matches; given a text, the view is cast to
        // TextView, so the type must be a TextView kind. Parents are checked before their
        // children.
        if (type.isInstance(view) && (text == null || ((TextView) view).getText().toString().equals(text))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Runs the main looper until the condition holds, for at most 5 s; whether it holds. */
    private static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 rounds of 50 ms, about 5 s; the condition is checked once more after the loop.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            ShadowLooper.idleMainLooper();
        }
        return condition.getAsBoolean();
    }

    private static View root(Activity activity) {
        return activity.getWindow().getDecorView();
    }

    @Test
    public void storedContactOpensWithBothNumbersAndTheUserMarked() throws Exception {
        View root = root(open());
        String shown = StartApp.shownText(root);
        // On failure, the message shows the full text that was shown.
        assertTrue(shown, shown.contains("Ann Lee") && shown.contains(USER) && shown.contains(OTHER));
        // Only the app user's row offers the message button.
        InfoNumberItem userRow = (InfoNumberItem) find(root, TextView.class, USER).getParent().getParent();
        // A number's TextView sits two levels below its InfoNumberItem row, and the row's third
        // child is the message button.
        InfoNumberItem otherRow = (InfoNumberItem) find(root, TextView.class, OTHER).getParent().getParent();
        assertEquals(View.VISIBLE, userRow.getChildAt(2).getVisibility());
        assertEquals(View.GONE, otherRow.getChildAt(2).getVisibility());
    }

    @Test
    public void theUsersPresenceShowsUnderTheName() throws Exception {
        // Presence is set before opening, and the screen may show it later, hence the wait.
        ZangiWrapper.setPresence("37491123456", true, 0);
        Activity activity = open();
        assertTrue(waitFor(() -> StartApp.shownText(root(activity)).contains(activity.getString(R.string.online))));
    }

    @Test
    public void blockThenUnblockChangesTheLabelAndTheBlockList() throws Exception {
        View root = root(open());
        String block = root.getResources().getString(R.string.block_contact);
        String unblock = root.getResources().getString(R.string.unblock_contact);
        ((View) find(root, TextView.class, block).getParent()).performClick();
        // One tap blocks every number of the contact: both entries now exist, and the label
        // changes to unblock.
        assertNotNull(find(root, TextView.class, unblock));
        assertNotNull(ZangiEngine.getInstance().getBlockService().getBlockNumber("37491123456"));
        assertNotNull(ZangiEngine.getInstance().getBlockService().getBlockNumber("37410111111"));
        // Opened again, the screen reads the block list: the row still offers to unblock.
        View again = root(open());
        ((View) find(again, TextView.class, unblock).getParent()).performClick();
        // Unblocking removes the user's number, and the label turns back to block.
        assertNull(ZangiEngine.getInstance().getBlockService().getBlockNumber("37491123456"));
        assertNotNull(find(again, TextView.class, block));
    }

    @Test
    public void messageOpensTheChatWithTheUsersNumber() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) open();
        find(root(activity), Button.class, activity.getString(R.string.message_from_message)).performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(ConversationFragment.class.getCanonicalName()));
        // The message button opens the conversation fragment inside the same activity, with a chat
        // id that ends in the user's digits.
        assertTrue(ActiveScreen.Refs.getCurrentConversation().getJid().endsWith("37491123456"));
    }

    @Test
    public void callAndVideoCallOpenTheCallScreenWithTheirKindOfCall() throws Exception {
        // Signed in at the stand-in server, as the engine's native service does it.
        StandInServer server = StandInServer.start(0);
        // Registers a separate number, so the engine has credentials to connect with.
        StartApp.signUp(server, "37491000010");
        Activity activity = open();
        // Robolectric does not run started services by itself, so the NativeService start queued
        // during launch is built and given a start command here.
        ServiceController<NativeService> service = Robolectric.buildService(NativeService.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // Waits up to 15 s for the connection before calling.
        StartApp.waitFor(() -> ZangiEngine.getInstance().getConnectionService().isConnected());
        find(root(activity), Button.class, activity.getString(R.string.free_call)).performClick();
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(CallingFragmentActivity.class.getName(), next.getComponent().getClassName());
        // A voice call leaves the video flag false.
        assertFalse(CallState.isVideoCall);
        // During that call a second one is not placed.
        find(root(activity), Button.class, activity.getString(R.string.free_call)).performClick();
        // A second tap during the call starts nothing.
        assertNull(shadowOf(activity).getNextStartedActivity());
        AvSession.getCurrentSession().hangUp();
        // After the hang-up, the screen is opened afresh for the video call.
        activity = open();
        find(root(activity), Button.class, activity.getString(R.string.video_call)).performClick();
        assertTrue(CallState.isVideoCall);
        service.destroy();
        server.stop();
    }

    @Test
    public void inviteOfAContactWithOneNumberOpensTheSmsNotACallBack() throws Exception {
        // Replaces the contact that open looks for with one holding a single non-user number; the
        // earlier contact stays stored.
        stored = new ZangiContact();
        stored.setName("Bob");
        stored.getNumbers().add(number(OTHER, false));
        ZangiEngine.getInstance().getContactService().updateContact(stored, false);
        Activity activity = open();
        ((View) find(root(activity), TextView.class, activity.getString(R.string.invite_btn)).getParent()).performClick();
        Intent sms = shadowOf(activity).getNextStartedActivity();
        // Invite sends an SMS through ACTION_SENDTO, and the scheme-specific part of its data is
        // the number.
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals(OTHER, sms.getData().getSchemeSpecificPart());
    }

    @Test
    public void aContactWithoutPictureShowsItsInitials() throws Exception {
        View root = root(open());
        ImageView avatar = find(root, ImageView.class, null);
        // Waits until the default avatar resource has been replaced; the lines after it check the
        // result.
        waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() != R.drawable.ic_default_contact_avatar);
        // The generated picture (initials of Ann Lee), shown uncropped as pictures are not.
        assertEquals(-1, shadowOf(avatar.getDrawable()).getCreatedFromResId());
        assertEquals(ImageView.ScaleType.CENTER, avatar.getScaleType());
    }

    @Test
    public void aPictureThatTheUserSetsReplacesTheInitials() throws Exception {
        // Only real image files decode; the picture is a real 8x8 PNG.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        // The user as registered, and as the contact's picture suffix: digits, no "+".
        String user = USER.substring(1);
        // Removes any picture already on disk, so the one shown must come from the server.
        new File(StickerPaths.PROFILE_PICTURES_DIR + user + "/avatar.png").delete();
        StandInServer server = StandInServer.start(0);
        try {
            // The server holds the profile and the picture under the user's digits.
            server.putProfile(user, "Ann", "Lee", png());
            // The suffix links the contact to that user's picture.
            stored.setPpUriSuffix(user);
            ZangiEngine.getInstance().getContactService().updateContact(stored, false);
            ImageView avatar = find(root(open()), ImageView.class, null);
            // The screen fetches the user's picture from the server and shows it cropped.
            assertTrue(waitFor(() -> avatar.getScaleType() == ImageView.ScaleType.CENTER_CROP));
            // A width of 8 shows that the decoded server PNG is the one on display.
            assertEquals(8, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop();
            System.clearProperty(ZangiWrapper.SERVER_URL_PROPERTY);
        }
    }

    /** A real 8x8 PNG: only real image files decode. */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // ImageIO encodes a new 8x8 RGB image, all black, as PNG bytes.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
        return png.toByteArray();
    }

    @Test
    public void aContactAddedWithTheFloatingButtonShowsItsInitialsThenItsServerPictureOnTheBroadcast() throws Exception {
        // From here on, only valid image bytes decode.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        StandInServer server = StandInServer.start(0);
        try {
            home = (HomeActivity) StartApp.launch();
            HomeActivity.tabLayout.getTabAt(2).select();
            home.findViewById(R.id.fabButton).performClick();
            Activity add = StartApp.follow(shadowOf(home).getNextStartedActivity());
            ViewGroup fields = (ViewGroup) ((ViewGroup) add.findViewById(android.R.id.content)).getChildAt(0);
            ((EditText) fields.getChildAt(0)).setText("Kim");
            ((EditText) fields.getChildAt(1)).setText("Park");
            ((EditText) fields.getChildAt(2)).setText("+16465550181");
            // The fields are filled by position: 0 first name, 1 last name, 2 number; child 3
            // saves.
            fields.getChildAt(3).performClick();
            ShadowLooper.idleMainLooper();
            // Opens the new contact by its display name in the list.
            ImageView avatar = find(root(open("Kim Park")), ImageView.class, null);
            // -1 marks the generated picture with the initials, which is shown uncropped.
            assertTrue(waitFor(() -> shadowOf(avatar.getDrawable()).getCreatedFromResId() == -1));
            assertEquals(ImageView.ScaleType.CENTER, avatar.getScaleType());
            // The user (registered as 16465550181) sets a picture; the server's broadcast tells of it.
            server.putProfile("16465550181", "Kim", "Park", png());
            // The broadcast names the user whose picture changed; the open screen then fetches it
            // and shows it cropped.
            home.sendBroadcast(new Intent("com.bibimessenger.bibi.PROFILE_PICTURE_INTENT")
                    .putExtra("com.bibimessenger.bibi.PROFILE_PICTURE_USER_NUMBER", "16465550181"));
            assertTrue(waitFor(() -> avatar.getScaleType() == ImageView.ScaleType.CENTER_CROP));
            assertEquals(8, ((BitmapDrawable) avatar.getDrawable()).getBitmap().getWidth());
        } finally {
            server.stop();
            System.clearProperty(ZangiWrapper.SERVER_URL_PROPERTY);
        }
    }

    @Test
    public void theNumbersAndTheChatOpenedFromTheScreenReadDarkOnWhite() throws Exception {
        AppCompatActivity activity = (AppCompatActivity) open();
        // The user's number is checked on the info screen, then the title and input of the chat
        // opened from it.
        assertDark(find(root(activity), TextView.class, USER));
        find(root(activity), Button.class, activity.getString(R.string.message_from_message)).performClick();
        ShadowLooper.idleMainLooper();
        assertDark(activity.findViewById(R.id.conversation_title));
        assertDark(activity.findViewById(R.id.message_edit));
    }

    private static void assertDark(TextView text) {
        // Luminance below 0.5 counts as dark; the failure message is the colour in hex.
        assertTrue(Integer.toHexString(text.getCurrentTextColor()), Color.luminance(text.getCurrentTextColor()) < 0.5f);
    }

    @Test
    public void editChangesTheNameShownInTheContactsAndChatsLists() throws Exception {
        // A message from the user creates a chat that shows the contact's name in the chats list.
        ZangiWrapper.receiveMessage(USER, "hi");
        Activity activity = open();
        // Edits through the options menu item.
        shadowOf(activity).clickMenuItem(R.id.edit_contact_button);
        Activity edit = StartApp.follow(shadowOf(activity).getNextStartedActivity());
        find(root(edit), EditText.class, "Ann").setText("Anna");
        find(root(edit), Button.class, edit.getString(R.string.ok)).performClick();
        // Pressing OK finishes the edit screen.
        assertTrue(edit.isFinishing());
        ((AppCompatActivity) activity).getSupportFragmentManager().findFragmentByTag(ContactInfoFragment.class.getCanonicalName()).onResume();
        // The fragment's onResume is called by hand just before this, and the screen then shows
        // the new name.
        assertTrue(StartApp.shownText(root(activity)).contains("Anna Lee"));
        assertEquals("Anna Lee", ZangiEngine.getInstance().getContactService().getContactById(stored.getId()).getDisplayName());
        // The contacts list shows the new name once the looper has run.
        ShadowLooper.idleMainLooper();
        assertTrue(contactsShown().contains("Anna Lee"));
        HomeActivity.tabLayout.getTabAt(0).select();
        // The chats tab may update later, so the test waits; on failure it prints the text shown.
        assertTrue(StartApp.shownText(root(home)), waitFor(() -> StartApp.shownText(root(home)).contains("Anna Lee")));
    }
}
