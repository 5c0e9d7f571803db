/*
 * Robolectric tests that drive the app's sticker features end to end against a local HTTP server:
 * built-in packs, the store's category and country lists, pack details and downloads, the chat's
 * sticker panel, the drag-and-drop settings list (reorder, hide, delete, restore), network
 * failures and the call-rate requests. One server is set up for the whole class in startServer.
 * Most tests restart the app as a fresh process through StartApp, then navigate with helpers that
 * chain openChat, storeFromChat, openStore, detailFromStore and downloadFromStore. Asynchronous
 * work is awaited with waitFor and main-looper idling. One test first checks whether pack 2051 is
 * already downloaded in this process and handles both cases.
 */
package com.zalrebex.zangi.screens.stikers;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.widget.GridView;
import com.zalrebex.zangi.screens.sms.ConversationFragment;
import com.zalrebex.zangi.screens.sms.StickerPanelFragment;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.StartApp;
import com.zalrebex.zangi.StickerMarketActivity;
import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.model.http.CountriesRateResponse;
import com.zalrebex.zangi.core.model.http.CountryRateResponse;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.model.sticker.StickerDownloadItem;
import com.zalrebex.zangi.core.wrapper.ZangiWrapper;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.core.model.http.Sticker;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.impl.HTTPServices;
import com.zalrebex.zangi.core.services.impl.RequestResponse;
import com.zalrebex.zangi.core.services.impl.StickerPaths;
import com.zalrebex.zangi.core.services.impl.StickerWebService;
import com.zalrebex.zangi.extended.dragndrop.DragNDropAdapter;
import com.zalrebex.zangi.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.zangi.server.StandInServer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.zalrebex.zangi.StartApp.waitFor;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StickersTest {

    /**
     * Holds the server this class started, or null when one already answered on the configured
     * port; withServerStopped reads null as "not ours" and leaves that server alone.
     */
    private static StandInServer server;
    /**
     * Kept after the server stops, so withServerStopped can start it again on the same port.
     */
    private static int port;

    /**
     * HTTPServices keeps the base URL of its first call, so the server stays on one port for the
     * whole run: the one already named when nothing answers there, else a free one.
     */
    @BeforeClass
    public static void startServer() throws Exception {
        String url = System.getProperty("zangi.server.url");
        // A missing property gives 0, and URI.getPort gives -1 for a URL without a port; either
        // way the probe below is skipped.
        port = url == null ? 0 : URI.create(url).getPort();
        if (port > 0) {
            // A successful connect means a server already listens there, so this returns with
            // server still null and port left as named.
            try (Socket ignored = new Socket("127.0.0.1", port)) {
                return;
            } catch (IOException e) {
                // nothing answers there: start one there
            }
        }
        server = StandInServer.start(port);
        // Reads back the port actually bound, which differs from the requested one when the
        // request was 0.
        port = server.getPort();
    }

    /** Starts the app as a new process would: the engine stopped and no screen alive. */
    private static void startApp() throws Exception {
        StartApp.newProcess();
        StartApp.launch();
    }


    private static StickerService stickers() {
        return ZangiEngine.getInstance().getStickerService();
    }

    /**
     * Casts each adapter item to Sticker and keeps adapter order, so callers can compare against
     * an ordered string such as "[Cats, Dogs]"; any other item type would throw
     * ClassCastException.
     */
    private static List<String> listedNames(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((Sticker) list.getAdapter().getItem(i)).getName());
        }
        return names;
    }

    /**
     * Fragments whose view is not created yet are skipped, so null means the category page has not
     * been built; waitFor callers poll on that. Bundle.getInt gives 0 for an absent key, so a
     * fragment without the key would match category 0.
     */
    private static ListView categoryList(StickersTabActivity store, int categoryId) {
        for (Fragment fragment : store.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof StickersListFragment && fragment.getView() != null
                    && fragment.getArguments().getInt("SELECTION_TAB_CATEGOTY_ID") == categoryId) {
                return fragment.getView().findViewById(R.id.stickers_list_view);
            }
        }
        return null;
    }

    /**
     * The chat partner used to open the conversation and later to look up the messages sent to it.
     */
    private static final String NUMBER = "12025550177";

    /** From the app's start (a registered user): home, a new chat with NUMBER, its sticker panel shown. */
    private static ConversationFragment openChat() throws Exception {
        StartApp.newProcess();
        // Written between newProcess and launch, so the relaunched app starts with this value
        // already set.
        ZangiEngine.getInstance().getConfigurationService().putBoolean("continue", true, true);
        StartApp.launch().findViewById(R.id.fabButton).performClick();
        // Runs the posted work so the conversation screen exists before chat() reads it.
        ShadowLooper.idleMainLooper();
        ConversationFragment chat = chat();
        ((TextView) chat.getView().findViewById(R.id.conversation_number)).setText(NUMBER);
        // Sending with the number typed in opens the conversation with NUMBER, which the panel and
        // message checks rely on.
        chat.getView().findViewById(R.id.send_button).performClick();
        chat.getView().findViewById(R.id.sticker_button).performClick();
        return chat;
    }

    private static ConversationFragment chat() {
        // Reads the conversation through ActiveScreen's reference; get() can return null when no
        // conversation is alive, so call this only after openChat or downloadFromStore.
        return (ConversationFragment) ActiveScreen.INSTANCE.getConversationRef().get();
    }

    private static StickerPanelFragment panel(ConversationFragment chat) {
        // The panel lives in the conversation's child fragment manager, so the activity's manager
        // would not find it.
        return (StickerPanelFragment) chat.getChildFragmentManager().findFragmentById(R.id.sticker_panel_container);
    }

    /** Taps the chat's panel tab at the position; the screen it starts, if any. */
    private static Intent tapTab(ConversationFragment chat, int position) {
        // Idling first lets the panel's RecyclerView lay out; findViewHolderForAdapterPosition
        // returns null for a position not laid out, and the click would then throw.
        ShadowLooper.idleMainLooper();
        find(panel(chat).getView(), RecyclerView.class).findViewHolderForAdapterPosition(position).itemView.performClick();
        // getNextStartedActivity consumes the recorded intent; it is null when the tab only
        // switches content inside the panel.
        return shadowOf(chat.getActivity()).getNextStartedActivity();
    }

    /** The store from a chat's panel: its tab after the fixed ones. */
    private static StickersTabActivity storeFromChat() throws Exception {
        // baseTabCount is the number of fixed tabs, so that position is the first tab after them,
        // which must start the store.
        Intent intent = tapTab(openChat(), StickerPanelFragment.baseTabCount);
        assertEquals(StickersTabActivity.class.getName(), intent.getComponent().getClassName());
        // Robolectric records the start without creating the activity, so the store is built here
        // from that same intent.
        return Robolectric.buildActivity(StickersTabActivity.class, intent).setup().get();
    }

    private static StickersTabActivity openStore() throws Exception {
        StickersTabActivity store = storeFromChat();
        // The "Faces" label only shows once the categories have loaded from the server.
        waitFor(() -> StartApp.shownText(store.getWindow().getDecorView()).contains("Faces"));
        return store;
    }

    /** Taps the store's category tab where its label shows; the pager then shows the category. */
    private static void tapCategory(StickersTabActivity store, String name) {
        // Collects every TextView under the tab host, depth first, then taps each one whose text
        // equals name.
        List<View> labels = new ArrayList<>();
        collect(store.findViewById(R.id.tabhost), TextView.class, labels);
        for (View label : labels) {
            if (((TextView) label).getText().toString().equals(name)) {
                int[] at = new int[2];
                label.getLocationInWindow(at);
                // Taps the label's centre in window coordinates; for a label at (100, 40) sized 80
                // by 30 this gives x 140 and y 55.
                float x = at[0] + label.getWidth() / 2f, y = at[1] + label.getHeight() / 2f;
                // Sent through the decor view, so the events go through normal touch dispatch to
                // the tab; the up event at time 10 follows the down at time 0.
                store.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
                store.getWindow().getDecorView().dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
            }
        }
        // Lets the pager's page change and the new category fragment run before the caller checks.
        ShadowLooper.idleMainLooper();
    }

    /** Opens the pack's detail from the store's list of the category. */
    private static StickerMarketActivity detailFromStore(StickersTabActivity store, String name, int category) throws Exception {
        ((ViewPager) store.findViewById(R.id.pager)).setCurrentItem(category);
        waitFor(() -> categoryList(store, category) != null && listedNames(categoryList(store, category)).contains(name));
        ListView list = categoryList(store, category);
        int row = listedNames(list).indexOf(name);
        // performItemClick needs a row view, so one is built from the adapter for that row; the
        // item id passed is 0.
        list.performItemClick(list.getAdapter().getView(row, null, list), row, 0);
        // The list click only records a start, so the detail activity is built from the store's
        // next started intent.
        return Robolectric.buildActivity(StickerMarketActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
    }

    /** Opens the pack's detail from the store's list of the category (world wide) and downloads it. */
    private static StickerMarketActivity downloadFromStore(String name, int category) throws Exception {
        StickerMarketActivity market = detailFromStore(openStore(), name, category);
        TextView download = market.findViewById(R.id.download_stickers_button);
        // Waits until the detail has loaded this pack's name and shown the download button, so the
        // click starts the right download.
        waitFor(() -> download.isShown() && ((TextView) market.findViewById(R.id.bucet_name)).getText().toString().equals(name));
        download.performClick();
        // Checked at once after the click, while the download is still running.
        assertEquals(View.VISIBLE, market.findViewById(R.id.progress_layout).getVisibility());
        // The purchased-state view showing marks the end of the download.
        waitFor(() -> market.findViewById(R.id.bucket_purchased_state).isShown());
        return market;
    }

    private static DragNDropAdapter settingsAdapter(Activity settings) {
        ListView list = settings.findViewById(android.R.id.list);
        // The settings list has header or footer rows, so its adapter is a HeaderViewListAdapter
        // wrapping the DragNDropAdapter.
        return (DragNDropAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static List<StickerPack> listOf(DragNDropAdapter adapter) {
        List<StickerPack> packs = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            packs.add(adapter.getItem(i));
        }
        return packs;
    }

    /**
     * Pack codes in list order, so two lists can be compared for both content and order.
     */
    private static List<Integer> codes(List<StickerPack> packs) {
        List<Integer> codes = new ArrayList<>();
        for (StickerPack pack : packs) {
            codes.add(pack.getCode());
        }
        return codes;
    }

    @Test
    public void theBuiltInPacksArePresentFromTheStart() throws Exception {
        startApp();

        // A subset check: order and any packs added by earlier downloads do not matter.
        assertTrue(codes(stickers().getStickers()).containsAll(Arrays.asList(1021, 1020, 1016, 1005, 1010, 1022, 1003, 1004)));
        StickerPack pack = stickers().getStickerById(1022);
        assertTrue(pack.isVisible() && pack.getName().equals("Defailt_02"));
        // A built-in pack's first item name is its code, an underscore and 1, unlike downloaded
        // items whose names are file paths.
        assertEquals("1022_1", stickers().getStickerItems(1022).get(0).getItems().get(0).getName());
    }

    @Test
    public void theStoreListsTheServersPacksForACountryAndCategory() throws Exception {
        StickersTabActivity store = openStore();
        // Labels appear in tab order, so Animals is page 1 and Faces page 2 in the pager, as the
        // category ids below use.
        assertTrue(StartApp.shownText(store.getWindow().getDecorView()).contains("Recent\nAnimals\nFaces\n"));

        tapCategory(store, "Animals");
        assertEquals(1, ((ViewPager) store.findViewById(R.id.pager)).getCurrentItem());
        waitFor(() -> categoryList(store, 1) != null && listedNames(categoryList(store, 1)).size() == 1);
        assertEquals("[Cats]", listedNames(categoryList(store, 1)).toString());

        // Armenia, chosen in the country menu, also lists its own pack.
        Menu countries = ReflectionHelpers.<Menu>getField(store, "mStickersMenu").getItem(0).getSubMenu();
        // The country submenu is reached through the activity's mStickersMenu field by reflection;
        // performIdentifierAction runs the same action as choosing the Armenia item.
        for (int i = 0; i < countries.size(); i++) {
            if (countries.getItem(i).getTitle().toString().equals("Armenia")) {
                countries.performIdentifierAction(countries.getItem(i).getItemId(), 0);
            }
        }
        // Waiting for two rows means the list has reloaded for the new country.
        waitFor(() -> categoryList(store, 1) != null && listedNames(categoryList(store, 1)).size() == 2);
        assertEquals("[Cats, Dogs]", listedNames(categoryList(store, 1)).toString());
    }

    @Test
    public void theStoresRowsShowTheirPacksAvatars() throws Exception {
        StickersTabActivity store = openStore();
        tapCategory(store, "Faces");
        assertEquals(2, ((ViewPager) store.findViewById(R.id.pager)).getCurrentItem());
        // getChildCount counts rows laid out; a non-null drawable means the avatar image has
        // loaded into the row.
        waitFor(() -> categoryList(store, 2) != null && categoryList(store, 2).getChildCount() == 1
                && ((ImageView) categoryList(store, 2).getChildAt(0).findViewById(R.id.sticker_avatar)).getDrawable() != null);
    }

    @Test
    public void aTapOnTheBannerOpensItsPack() throws Exception {
        StickersTabActivity store = openStore();
        // Opening a detail consumes that started intent, so the next started intent below comes
        // from the banner tap.
        detailFromStore(store, "Faces", 2);
        View banners = store.findViewById(R.id.view_flipper);
        waitFor(() -> ((ViewGroup) banners).getChildCount() > 0);
        // A tap at (5, 5) falls inside the flipper's current banner.
        banners.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        banners.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));

        StickerMarketActivity market = Robolectric.buildActivity(StickerMarketActivity.class, shadowOf(store).getNextStartedActivity()).setup().get();
        waitFor(() -> ((TextView) market.findViewById(R.id.bucet_name)).getText().toString().equals("Cats"));
    }

    @Test
    public void aPacksDetailDownloadsItWithProgressThenThePanelAndSettingsListIt() throws Exception {
        downloadFromStore("Cats", 1);

        // 2051 is the code of the Cats pack.
        StickerPack pack = stickers().getStickerById(2051);
        assertTrue(pack.isDownloaded() && pack.isVisible());
        assertEquals(3, pack.getSets().get(0).getItems().size());
        // After a download an item's name is a path to its image file on disk.
        assertTrue(new File(pack.getSets().get(0).getItems().get(0).getName()).isFile());
        assertTrue(new File(StickerPaths.rootPath + "2051/mdpi/preview.jpg").isFile());
        // A positive tab position means the panel shows a tab for the pack; a negative one means
        // no tab.
        assertTrue(panel(chat()).getTabPosition(2051) > 0);

        // Panel tab 3 starts the settings list activity.
        Activity settings = Robolectric.buildActivity(DragNDropListActivity.class, tapTab(chat(), 3)).setup().get();
        DragNDropAdapter adapter = settingsAdapter(settings);
        // The row is looked up by code because the list order depends on packs added earlier.
        int row = codes(listOf(adapter)).indexOf(2051);
        assertEquals("Cats", ((TextView) adapter.getView(row, null, null).findViewById(R.id.group_name)).getText().toString());
    }

    @Test
    public void aStickerSentFromThePanelShowsInTheChatAndInRecent() throws Exception {
        // If an earlier test in this process already downloaded Cats, opening a chat is enough.
        ConversationFragment chat = stickers().getStickerById(2051) != null ? openChat() : null;
        if (chat == null) {
            downloadFromStore("Cats", 1); // unless an earlier test of this process did
            chat = chat();
        }
        StickerPanelFragment panel = panel(chat);
        panel.showTab(panel.getTabPosition(2051));
        GridView grid = find(panel.getView(), GridView.class);
        // Position 1 is the pack's second sticker, so the expected name is 2051_2.
        grid.performItemClick(grid.getAdapter().getView(1, null, grid), 1, 1);
        ShadowLooper.idleMainLooper();

        ViewGroup messages = chat.getView().findViewById(R.id.messages_list);
        // The newest message is the last child; its content description is the sticker's name.
        ImageView shown = (ImageView) messages.getChildAt(messages.getChildCount() - 1);
        assertEquals("2051_2", shown.getContentDescription());
        assertTrue(shown.getDrawable() != null);
        List<String> sent = ZangiWrapper.getSentMessages(NUMBER);
        assertEquals("2051_2", sent.get(sent.size() - 1));
        assertEquals(ZangiMessage.TYPE_STICKER, ZangiEngine.getInstance().getMessagingService().getLastMessage(NUMBER).getMessageType());

        // Tab 1 is the recent tab and shows its content in place; its grid is the second
        // RecyclerView under the panel.
        tapTab(chat, 1);
        assertEquals(1, find(panel.getView(), RecyclerView.class, 1).getAdapter().getItemCount());
        assertEquals("2051_2.png", stickers().getRecentStickers().get(0).getFileName());
    }

    @Test
    public void reorderAndHideInSettingsLastAcrossARestart() throws Exception {
        ActivityController<DragNDropListActivity> controller = Robolectric.buildActivity(DragNDropListActivity.class, tapTab(openChat(), 3)).setup();
        ListView list = controller.get().findViewById(android.R.id.list);
        List<Integer> before = codes(listOf(settingsAdapter(controller.get())));
        // Dragging from the first row's centre and dropping on the third row's moves pack 0 to
        // index 2.
        View first = list.getChildAt(0);
        View third = list.getChildAt(2);
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, first.getTop() + first.getHeight() / 2, 0));
        list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, third.getTop() + third.getHeight() / 2, 0));

        // After the move the row at the top holds the pack that was second, so this is the pack
        // whose delete button is tapped below.
        boolean wasActive = stickers().getStickerById(before.get(1)).isActive();
        list.getChildAt(0).findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        controller.pause().stop().destroy();

        // The settings of the app started again.
        List<Integer> expected = new ArrayList<>(before);
        // Mirrors the drag: from [A, B, C, D], remove(0) then add(2, A) gives [B, C, A, D].
        expected.add(2, expected.remove(0));
        ConversationFragment chat = openChat();
        assertEquals(expected, codes(listOf(settingsAdapter(Robolectric.buildActivity(DragNDropListActivity.class, tapTab(chat, 3)).setup().get()))));
        assertEquals(!wasActive, stickers().getStickerById(expected.get(0)).isActive());
        // A pack that was active before becomes inactive and loses its panel tab, giving a
        // negative position.
        assertEquals(wasActive, panel(chat).getTabPosition(expected.get(0)) < 0);
    }

    @Test
    public void deleteRemovesADownloadedPack() throws Exception {
        // Faces downloads as pack 2053.
        downloadFromStore("Faces", 2);
        DragNDropListActivity settings = Robolectric.buildActivity(DragNDropListActivity.class, tapTab(chat(), 3)).setup().get();
        DragNDropAdapter adapter = settingsAdapter(settings);
        int row = codes(listOf(adapter)).indexOf(2053);

        adapter.getView(row, null, null).findViewById(R.id.delete_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();

        // The pack must be gone from the service, from the adapter already shown and from disk.
        assertNull(stickers().getStickerById(2053));
        assertFalse(codes(listOf(adapter)).contains(2053));
        assertFalse(new File(StickerPaths.rootPath + "2053/mdpi").exists());
    }

    @Test
    public void packsGrantedForAShareAreOwnedAndRestoredFromSettingsButOneAlreadyDownloading() throws Exception {
        startApp();
        // Sets the user name that the free-sticker calls below run under.
        ZangiEngine.getInstance().getConfigurationService().putString("IDENTITY_USERNAME.com.bibimessenger.bibi.core.c.b", "sharer");
        // Without a share id the grant is refused, and the body reports false.
        assertFalse(StickerWebService.getInstance().addFreeStickers("sharer", "add", "2052", "", false).getBody());
        assertTrue(StickerWebService.getInstance().addFreeStickers("sharer", "add", "2053", "fb-7", false).isOk());
        assertTrue(StickerWebService.getInstance().addFreeStickers("sharer", "add", "2052", "fb-7", false).isOk());
        // Purchased codes come back in the order they were granted.
        assertEquals(Arrays.asList(2053, 2052), StickerWebService.getInstance().getPurchasedBuckets(false).getBody());
        StickerDownloadItem downloading = new StickerDownloadItem();
        downloading.setGroupId(2053);
        // Queues 2053 as already downloading, so restore must skip it; that is why 2053 stays
        // absent.
        stickers().getDownloadQueue().add(downloading);

        DragNDropListActivity settings = Robolectric.buildActivity(DragNDropListActivity.class).setup().get();
        ListView list = settings.findViewById(android.R.id.list);
        // The restore control sits in the list's last adapter row, which is built here to reach
        // it.
        View restore = list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.restore_purchase);
        waitFor(() -> restore.getVisibility() == View.VISIBLE);
        restore.performClick();
        // Restore is asynchronous; 2052 appearing in the settings list marks it done.
        waitFor(() -> codes(listOf(settingsAdapter(settings))).contains(2052));
        assertTrue(stickers().getStickerById(2052).isPurchased());
        assertEquals(3, stickers().getStickerItems(2052).get(0).getItems().size());
        assertNull(stickers().getStickerById(2053));
        // Takes the queued item out again so later tests in this process start with the queue as
        // it was.
        stickers().getDownloadQueue().remove(downloading);
    }

    /** Runs the steps with the server stopped, then starts it again on its port. */
    private static void withServerStopped(ThrowingRunnable steps) throws Throwable {
        if (server == null) {
            // With no server of ours, the steps do not run, so the calling test passes without
            // checking anything.
            return; // the server of this run is another class's: not ours to stop
        }
        server.stop();
        try {
            steps.run();
        } finally {
            // In a finally block, so the server is back on the same port even when the steps fail;
            // HTTPServices keeps its first base URL, so a new port would not be reached.
            server = StandInServer.start(port);
        }
    }

    @Test
    public void withTheServerStoppedTheStoreShowsItsFailure() throws Throwable {
        withServerStopped(() -> {
            // storeFromChat, not openStore, since with no server the categories never load.
            StickersTabActivity store = storeFromChat();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
            assertEquals(View.GONE, store.findViewById(R.id.progress_layout).getVisibility());
            assertTrue(StartApp.shownText(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                    .contains(store.getString(R.string.not_connected_system_error)));
        });
    }

    @Test
    public void aCategoryWhoseListFailsOnTheNetworkSaysSo() throws Throwable {
        // The store opens while the server is up, so only the category request that follows fails.
        StickersTabActivity store = openStore();
        withServerStopped(() -> {
            tapCategory(store, "Faces");
            // Waits for both the category page and a toast, since the failure is reported after
            // the request fails.
            waitFor(() -> categoryList(store, 2) != null && ShadowToast.getTextOfLatestToast() != null);
            assertEquals(store.getString(R.string.not_connected_system_error), ShadowToast.getTextOfLatestToast());
        });
    }

    /** The skip-th view of the type under root, depth first. */
    private static <T extends View> T find(View root, Class<T> type, int... skip) {
        List<View> found = new ArrayList<>();
        collect(root, type, found);
        // skip picks the match index: find(v, RecyclerView.class, 1) gives the second
        // RecyclerView; fewer matches than that throws IndexOutOfBoundsException.
        return type.cast(found.get(skip.length > 0 ? skip[0] : 0));
    }

    /**
     * A parent is added before its children, so found is in depth-first, top-down order.
     */
    private static void collect(View view, Class<?> type, List<View> found) {
        if (type.isInstance(view)) {
            found.add(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, found);
            }
        }
    }

    /** The result that an HTTPServices call answers with. */
    private static <T> T result(Consumer<Callback<RequestResponse<T>>> call) throws InterruptedException {
        // An AtomicReference, since the callback may run on another thread than the waiting test.
        AtomicReference<T> result = new AtomicReference<>();
        call.accept(new Callback<RequestResponse<T>>() {
            @Override
            public void onResponse(Call<RequestResponse<T>> c, Response<RequestResponse<T>> response) {
                // body() is null for an unsuccessful HTTP response, so such a response would throw
                // here instead of setting a result.
                result.set(response.body().getResult());
            }

            @Override
            public void onFailure(Call<RequestResponse<T>> c, Throwable t) {
            }
        });
        // A failure or a null result leaves the reference empty, so this wait never sees a value.
        waitFor(() -> result.get() != null);
        return result.get();
    }

    @Test
    public void theCallRateCallsReturnTheServersRates() throws Exception {
        CountriesRateResponse rates = result(callback -> HTTPServices.INSTANCE.requestCountriesPriceList("USD", callback));
        assertEquals("USD", rates.getCurrency());
        assertEquals("AM", rates.getCountries().get(0).getCountry_code());
        // Rates are doubles, so they are compared within 1e-9 rather than exactly.
        assertEquals(0.05, rates.getCountries().get(0).getRate(), 1e-9);

        CountryRateResponse russia = result(callback -> HTTPServices.INSTANCE.requestCountryPrice("EUR", "RU", callback));
        assertEquals("EUR", russia.getCurrency());
        assertEquals(0.028, russia.getRate(), 1e-9);
    }
}
