/*
 * Shows the chat list tab: conversations, or search hits while a query is typed, in a RecyclerView
 * driven by a ConversationAdapter, with an empty-state panel and a search field in the options
 * menu. Typing or deleting goes through reloadConversations, which replaces the adapter contents
 * through ConversationListLoadTask. Between onCreateView and onDestroyView, broadcast receivers
 * turn message, seen, mute, pin, group and avatar events into small AsyncTasks that fetch one or
 * all conversations off the main thread and patch the adapter in onPostExecute. A long press
 * starts multi-selection: selected jids sit in selectedChats, and the ExtendedBar's buttons (mute,
 * pin, delete, menu) act on them and then clear the selection. The static searchQuery is read by
 * the receivers and the load task to decide between patching a row in place and reloading it.
 */
package com.zalrebex.zangi.screens.sms;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.TextUtils;
import android.util.TimingLogger;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.zangi.NotificationEngine;
import com.zalrebex.zangi.ZangiApplication;
import com.zalrebex.zangi.ZangiMainApplication;
import com.zalrebex.zangi.adapter.ConversationAdapter;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.helpers.Logger;
import com.zalrebex.zangi.core.helpers.MessageItem;
import com.zalrebex.zangi.core.helpers.PhoneNumberHelper;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.mute.MuteInfo;
import com.zalrebex.zangi.core.model.sms.ConversationInfo;
import com.zalrebex.zangi.core.model.sms.LiveDuration;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.services.MuteService;
import com.zalrebex.zangi.interfaces.ItemClickListener;
import com.zalrebex.zangi.interfaces.SelectionListener;
import com.zalrebex.zangi.interfaces.ToolbarListener;
import com.zalrebex.zangi.items.ConversationListItem;
import com.zalrebex.zangi.screens.ActiveScreen;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.zalrebex.zangi.screens.ExtendedBar;
import com.zalrebex.zangi.screens.HomeActivity;
import com.zalrebex.zangi.screens.images.ImageLoader;
import com.zalrebex.zangi.screens.list.HeaderItem;
import com.zalrebex.zangi.screens.settings.more.settings.SettingsFragment;
import com.zalrebex.zangi.utils.AvatarImageLoader;
import com.zalrebex.zangi.utils.ConversationLoader;
import com.zalrebex.zangi.utils.ConversationUtils;
import com.zalrebex.zangi.utils.DialogUtils;
import com.bibimessenger.bibi.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Acts as the adapter's callback target, as its selection store (SelectionListener) and as the
 * delegate of the contextual ExtendedBar, so the adapter and the bar both call back into this one
 * instance.
 */
public class SmsListFragment extends BaseScreenFragment implements ConversationAdapter.ConversationAdapterListener, SelectionListener, ExtendedBar.ExtendedBarListener {

    /**
     * Used both as this screen's tag for the base fragment and as the log tag.
     */
    private static final String TAG = SmsListFragment.class.getCanonicalName();
    private LinearLayout noMessagesLayout;
    private TextView noMessagesTitle;
    private TextView noMessageText;
    private ConversationAdapter adapter;
    private RecyclerView recyclerView;
    private MenuItem deleteHistoryItem;
    private MenuItem searchItem;

    /**
     * Receivers are built in initReceivers and must be registered and unregistered as a group
     * against the same activity, since unregisterReceivers drops every one of them.
     */
    BroadcastReceiver avatarReceiver;
    private BroadcastReceiver seenReceiver;
    private BroadcastReceiver messagesUpdateReceiver;
    private BroadcastReceiver muteReceiver;
    private BroadcastReceiver p2pListUpdateReceiver;
    BroadcastReceiver groupChatReceiver;
    private BroadcastReceiver singleAvatarReceiver;

    /**
     * Static, so it is shared by every instance of this fragment; reloadConversations writes it
     * and the receivers and ConversationListLoadTask read it, where a non-empty value means a
     * search result list is on screen.
     */
    static String searchQuery = "";
    private String searchText = "";
    /**
     * Remembers the delete-history state because onPrepareOptionsMenu inflates a fresh menu each
     * time and must restore the enabled flag on the new item.
     */
    private boolean deleteEnabled = false;
    private AsyncTask loadTask;
    /**
     * Sum of all vertical scroll deltas since the view was built; 0 means the list has not moved
     * off the top.
     */
    private float scrollOffset = 0;
    /**
     * Jids of the selected conversations in the order they were picked; a jid is present at most
     * once because toggleSelection removes it when it is already there.
     */
    private List<String> selectedChats = new ArrayList<>();
    private ToolbarListener toolbarListener;
    private ExtendedBar extendedBar;
    /**
     * Button id to drawable resource for the ExtendedBar; rebuilt from scratch on every
     * toggleSelection and then given the delete and menu buttons in onConversationSelected.
     */
    private LinkedHashMap buttonsMap;
    private ScreenMode screenMode = ScreenMode.SMS_TAB;
    private Object pendingItem = null;
    /**
     * Elapsed-realtime millisecond stamp of the last accepted row click, used to drop repeat
     * clicks.
     */
    private long lastClickTime = 0;
    /**
     * When true, loading, empty-state titles and delete-all switch to group conversations only; it
     * is only read here.
     */
    private boolean isGroup = false;
    List<Object> items;

    /**
     * Registers the screen tag and the SMS tab screen type with the base fragment at construction,
     * before any lifecycle callback runs.
     */
    public SmsListFragment() {
        setScreenTag(TAG);
        setScreenType(BaseScreenFragment.ScreenType.TAB_SMS_T);
    }

    public void setLongClickListener(ItemLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    /**
     * Receives the ExtendedBar built when a row becomes selected, so the host can place it; null
     * means nobody is told.
     */
    private ItemLongClickListener longClickListener;

    public interface ItemLongClickListener {
        void onItemLongClicked(ExtendedBar extendedBar);
    }

    // Toolbar and options menu >>>>>>

    private void setMenuItemEnabled(MenuItem item, boolean enabled) {
        // The flag is stored even when the item is null, so a menu inflated later still picks up
        // the right state through onPrepareOptionsMenu.
        deleteEnabled = enabled;
        if (item != null) {
            item.setEnabled(enabled);
        }
    }

    /**
     * Rebuilds the whole menu on every call: clears it, inflates the tab menu, rebinds
     * deleteHistoryItem and searchItem to the new items, then styles and wires the SearchView; it
     * returns early while the fragment has no activity.
     */
    @Override
    public void onPrepareOptionsMenu(final Menu menu) {
        if (menu == null || getActivity() == null) {
            return;
        }

        // Clearing first keeps repeated prepare calls from stacking duplicate items on top of the
        // inflated ones.
        menu.clear();
        getActivity().getMenuInflater().inflate(R.menu.tab_sms_menu, menu);

        // Get the Action Items
        deleteHistoryItem = menu.findItem(R.id.delete_history_list)
                .setEnabled(deleteEnabled);
        searchItem = menu.findItem(R.id.search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        SearchView searchView = (SearchView) searchItem.getActionView();

        // When the search field loses focus while still expanded, the search item is set to show
        // if room and to collapse its action view.
        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus && isSearchExpanded()) {
                    searchItem.setShowAsAction(MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
                }
            }
        });

        // Updating the margin of search view
        SearchView.SearchAutoComplete searchAutoComplete = searchView.findViewById(R.id.search_src_text);
        // Copies the edit frame's layout params with left and right margins set to 0 onto the text
        // field, keeping the original top and bottom margins; skipped when the frame is not found.
        LinearLayout searchLayout = searchView.findViewById(R.id.search_edit_frame);
        if (searchLayout != null) {
            LinearLayout.LayoutParams searchLayoutParams = (LinearLayout.LayoutParams) searchLayout.getLayoutParams();
            searchLayoutParams.setMargins(0, searchLayoutParams.topMargin, 0, searchLayoutParams.bottomMargin);
            searchAutoComplete.setLayoutParams(searchLayoutParams);
        }
        searchAutoComplete.setPadding(0, searchAutoComplete.getPaddingTop(), 0, searchAutoComplete.getPaddingBottom());
        searchAutoComplete.setTextColor(getResources().getColor(R.color.color_white));
        searchAutoComplete.setHintTextColor(getResources().getColor(R.color.color_white_trans_9));
        searchAutoComplete.setHint(R.string.search);

        // Every keystroke reloads the list with the new text; returning false from both callbacks
        // leaves the SearchView's own handling in place.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                searchText = newText;
                reloadConversations(searchText);
                return false;
            }
        });

        // Searchable info is attached only when the search system service is available.
        if (searchManager != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        }
        super.onPrepareOptionsMenu(menu);
    }

    /**
     * Settings and delete-all are handled here, but super is still called for every item,
     * including those two.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int action = item.getItemId();
        if (action == R.id.settings_button) {
            openSettings();
        } else if (action == R.id.delete_history_list) {

            confirmDeleteAll();
        }

        return super.onOptionsItemSelected(item);
    }
    // Toolbar and options menu <<<<<<<<

    // Lifecycle >>>>>>>>>
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    ItemClickListener clickListener;

    /**
     * Builds the list view, wires adapter, click and scroll listeners, starts the first load with
     * the last search text and registers the receivers that onDestroyView later removes.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Logger.d(TAG, "OnCreateView");

        // Options menu
        Bundle args = getArguments();

        // Without arguments, or without the key, the fragment has an options menu; only an
        // explicit false in the arguments turns it off.
        setHasOptionsMenu(args != null && args.containsKey("com.bibimessenger.bibi.HAS_OPTIONS_MENU")
                ? args.getBoolean("com.bibimessenger.bibi.HAS_OPTIONS_MENU", true)
                : true);

        View rootView = inflater.inflate(R.layout.screen_sms, container, false);
        noMessagesLayout = rootView.findViewById(R.id.no_messages_layout);
        noMessagesTitle = rootView.findViewById(R.id.no_messages_title_text);
        noMessageText = rootView.findViewById(R.id.no_message_text);
        items = new ArrayList<>();

        // The click listener is kept in a field and built only once, so it survives view
        // recreation while the adapter is rebuilt each time.
        if (clickListener == null) {
            clickListener = new ItemClickListener() {
                @Override
                public void onItemClick(View view, int position) {
                    // ignore clicks that follow the previous one within a second
                    if (SystemClock.elapsedRealtime() - lastClickTime < 1000) {
                        return;
                    }

                    // With the previous accepted click at 5000 ms, a click at 5600 ms is dropped
                    // (600 < 1000), and one at 6100 ms is accepted and becomes the new stamp.
                    lastClickTime = SystemClock.elapsedRealtime();

                    // Timing splits are taken around keyboard hiding and the click handling and
                    // written out by dumpToLog at the end.
                    TimingLogger logger = new TimingLogger("asd", "pf -> OnClickListener");
                    logger.addSplit("A");
                    if (searchItem != null) {
                        hideKeyboard(searchItem.getActionView());
                    }
                    logger.addSplit("B");

                    // The shown name is read from the row's view and passed on, so a conversation
                    // opens with the same display name the list showed.
                    TextView nameView = view.findViewById(R.id.display_name);
                    CharSequence name = "";
                    if (nameView != null) {
                        name = nameView.getText();
                    }

                    SmsListFragment.this.onItemClick(position, name);
                    logger.addSplit("C");

                    // A click made from search results also collapses the search field after the
                    // screen is opened.
                    if (isSearchExpanded()) {
                        collapseSearch();
                    }

                    logger.dumpToLog();
                }

                @Override
                public void onItemLongClick(View v, int position) {
                    // A long press goes straight to the single-conversation delete dialog for that
                    // position.
                    confirmDeleteConversation(position);
                }
            };
        }
        // The fragment is passed as the adapter's listener, selection store and callback, so
        // selection state lives in selectedChats rather than in the adapter.
        adapter = new ConversationAdapter(this, clickListener);
        adapter.setSelectionListener(this);
        adapter.listener = this;
        if (getActivity() instanceof ToolbarListener) {
            toolbarListener = (ToolbarListener) getActivity();
        }
        recyclerView = rootView.findViewById(R.id.tab_sms_recycler_view);
        // Only accumulates dy; groupChatReceiver compares the total with one item height to decide
        // whether to jump to the top.
        recyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                scrollOffset += dy;
            }
        });

        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

        // Uses the stored searchText, so a recreated view shows the same filter that was active
        // before.
        reloadConversations(searchText);

        // initReceivers must run first, since registerReceivers reads the receiver fields it
        // fills.
        initReceivers();
        registerReceivers();

        getActivity().getSupportFragmentManager().addOnBackStackChangedListener(() -> {
        });

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Any pending list load is cancelled before the receivers are dropped, so no load result
        // is applied after the view is gone.
        cancelLoadTask();
        unregisterReceivers();
    }

    // Lifecycle <<<<<<<<<

    // Receiver
    private void initReceivers() {
        // While a search is shown, the conversation is fetched again with content through
        // ConversationByJidTask; otherwise the adapter refreshes its existing row by jid in place.
        seenReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (searchQuery != null && !searchQuery.equals("")) {
                    String xmppJid = intent.getStringExtra("com.bibimessenger.bibi.c_jid");
                    updateConversation(xmppJid, true);
                } else {
                    adapter.refreshConversation(intent.getStringExtra("com.bibimessenger.bibi.c_jid"));
                }
            }
        };

        messagesUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (searchQuery != null && !searchQuery.equals("")) {
                    String xmppJid = intent.getStringExtra("com.bibimessenger.bibi.c_jid");
                    updateConversation(xmppJid, true);
                } else {
                    adapter.refreshConversation(intent.getStringExtra("com.bibimessenger.bibi.c_jid"));
                }
            }
        };

        // Display names of every listed conversation are recomputed on the shared executor and
        // each pass posts a full adapter refresh to the main handler, one post per conversation.
        avatarReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Logger.d(TAG, "contct change recent update");
                if (adapter != null) {
                    List items = adapter.getItems();
                    // The item list is captured on the main thread before the work is submitted,
                    // so the background loop walks that list.
                    ZangiApplication.getMainExecutorService().submit(() -> {
                        updateAvatars(items);
                    });
                }
            }

            private void updateAvatars(List<SmsConversation> items) {
                for (SmsConversation p2pLastChat : items) {
                    p2pLastChat.displayName = ConversationUtils.getDisplayName(getContext(), p2pLastChat);
                    ZangiApplication.getMainHandler().post(() -> refreshAdapter());
                }
            }

            private void refreshAdapter() {
                adapter.refreshAll();
            }
        };

        // The extra defaults to 0 when missing, and updateConversationById ignores 0, so such a
        // broadcast changes nothing.
        muteReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                long
                        conversationId = intent.getLongExtra("com.bibimessenger.bibi.MUTE_CHANGED_CONVID", 0);
                updateConversationById(conversationId, false);
            }
        };

        // A list-wide update refetches all conversations and hides the empty panel at once, before
        // the fetch finishes.
        p2pListUpdateReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                reloadAllConversations(true);
                noMessagesLayout.setVisibility(View.GONE);
            }
        };

        groupChatReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {

                // Cached images are invalidated before the switch: by room id for an avatar change
                // and by jid for a room change, so the later row update loads fresh images.
                if (intent.getAction() != null) {
                    if (intent.getAction().equals("com.bibimessenger.bibi.GROUP_CHAT_CHANGE_ROOM_AVA")) {
                        ImageLoader.getInstance().invalidate(String.valueOf(intent.getStringExtra("com.bibimessenger.bibi.GROUP_CHAT_ROOMID")));
                    }
                    if (intent.getAction().equals("com.bibimessenger.bibi.GROUP_CHAT_CHANGE_ROOM")) {
                        ImageLoader.getInstance().invalidate(intent.getStringExtra("com.bibimessenger.bibi.c_jid"));
                    }
                }
                // Received and sent messages either reload the row (during a search) or let the
                // adapter move the conversation; pin and avatar changes reload with content; every
                // other registered action reloads the row without content.
                switch (intent.getAction()) {
                    case "com.bibimessenger.bibi.XMPP_MESSAGES_RECEIVED":
                    case "com.bibimessenger.bibi.XMPP_MESSAGES_SEND":
                        if (searchQuery != null && !searchQuery.equals("")) {
                            String xmppJid = intent.getStringExtra("com.bibimessenger.bibi.c_jid");
                            updateConversation(xmppJid, true);
                        } else {
                            adapter.onMessageReceived(intent.getStringExtra("com.bibimessenger.bibi.c_jid"));
                            noMessagesLayout.setVisibility(View.GONE);
                            // Jumps to the top only when the user has scrolled less than one item
                            // height; for example an offset of 0 always scrolls to position 0,
                            // while a list scrolled further down stays where it is.
                            if (scrollOffset < getActivity().getResources().getDimensionPixelOffset(R.dimen.searched_conv_item_height)) {
                                recyclerView.scrollToPosition(0);
                            }
                        }
                        break;
                    // A pin change always reloads the row with content, whether or not a search is
                    // active.
                    case "CHAT_IS_PINNED":
                        String xmppJid = intent.getStringExtra("com.bibimessenger.bibi.c_jid");
                        updateConversation(xmppJid, true);
                        break;
                    case "com.bibimessenger.bibi.GROUP_CHAT_CHANGE_ROOM_AVA":
                        AvatarImageLoader.INSTANCE.invalidate(intent.getStringExtra("com.bibimessenger.bibi.c_jid"));
                        String xmppJidForAva = intent.getStringExtra("com.bibimessenger.bibi.c_jid");
                        updateConversation(xmppJidForAva, true);
                        break;
                    // Covers unread, badge, group update, room change, leave-room and cache-clear
                    // actions; a missing jid makes updateConversation return without work, as for
                    // the delete-all badge broadcast.
                    default:
                        String xmppJidDefault = intent.getStringExtra("com.bibimessenger.bibi.c_jid");
                        updateConversation(xmppJidDefault, false);
                        break;
                }
                Logger.d(TAG, "!!!!!Receive " + intent.getAction());
            }
        };

        // Handles one contact's new picture: the cached avatar for that number is dropped and
        // AvatarUpdateTask finds the rows to rebind.
        singleAvatarReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String number = intent.getStringExtra("com.bibimessenger.bibi.PROFILE_PICTURE_USER_NUMBER");
                Logger.i(TAG, "singleContactAvatarUpdateReceiver");
                // Empty or missing numbers are ignored, so nothing is invalidated for them.
                if (!TextUtils.isEmpty(number)) {
                    AvatarImageLoader.INSTANCE.invalidate(number);
                    new AvatarUpdateTask().execute(adapter, number);
                }
            }
        };
    }

    private void registerReceivers() {
        // One filter routes all message, badge, group and pin events to groupChatReceiver; its
        // default branch handles every action here that the switch does not name.
        IntentFilter groupChatFilter = new IntentFilter();
        groupChatFilter.addAction("com.bibimessenger.bibi.XMPP_NOTIFICATION_UNREAD_MSG");
        groupChatFilter.addAction("com.bibimessenger.bibi.XMPP_MESSAGES_RECEIVED");
        groupChatFilter.addAction("com.bibimessenger.bibi.XMPP_MESSAGES_SEND");
        groupChatFilter.addAction("com.bibimessenger.bibi.ScreenTabSms.badge");
        groupChatFilter.addAction("com.bibimessenger.bibi.GROUP_CHAT_UPDATED");
        groupChatFilter.addAction("com.bibimessenger.bibi.GROUP_CHAT_CHANGE_ROOM_AVA");
        groupChatFilter.addAction("com.bibimessenger.bibi.GROUP_CHAT_CHANGE_ROOM");
        groupChatFilter.addAction("com.bibimessenger.bibi.GROUP_CHAT_LEAVE_ROOM_DELETE_HIST");
        groupChatFilter.addAction("CHAT_IS_PINNED");
        groupChatFilter.addAction("UPDATE_CHAT_ITEM_AFTER_CLEAR_CASH");
        // Each receiver is registered on the activity, so unregisterReceivers must use the same
        // activity and must not run twice.
        getActivity().registerReceiver(groupChatReceiver, groupChatFilter);

        getActivity().registerReceiver(p2pListUpdateReceiver, new IntentFilter("P2P SERVICE LIST UPDATE"));
        getActivity().registerReceiver(muteReceiver, new IntentFilter("com.bibimessenger.bibi.MUTE_CHANGED"));
        IntentFilter avatarIntentFilter = new IntentFilter();
        avatarIntentFilter.addAction("com.bibimessenger.bibi.PROFILE_PICTURE_INTENT");
        avatarIntentFilter.addAction("com.bibimessenger.bibi.PROFILE_PICTURE_USER_NUMBER");
        avatarIntentFilter.addAction("com.bibimessenger.bibi.PROFILE_PICTURE_TYPE");
        avatarIntentFilter.addAction("com.bibimessenger.bibi.PROFILE_PICTURE_IS_DELETEED");
        avatarIntentFilter.addAction("com.bibimessenger.bibi.updateImageCache");
        getActivity().registerReceiver(avatarReceiver, avatarIntentFilter);

        getActivity().registerReceiver(seenReceiver, new IntentFilter("com.bibimessenger.bibi.INST_SEEN"));
        getActivity().registerReceiver(messagesUpdateReceiver, new IntentFilter("com.bibimessenger.bibi.XMPP_MESSAGES_UPDATE"));
        getActivity().registerReceiver(singleAvatarReceiver, new IntentFilter("com.bibimessenger.bibi.UPDATE_SINGLE_CONTACT_AVATAR"));
    }

    private void unregisterReceivers() {
        // Removes every receiver registered in registerReceivers; both run once per view, from
        // onCreateView and onDestroyView.
        getActivity().unregisterReceiver(groupChatReceiver);
        getActivity().unregisterReceiver(p2pListUpdateReceiver);
        getActivity().unregisterReceiver(avatarReceiver);
        getActivity().unregisterReceiver(seenReceiver);
        getActivity().unregisterReceiver(messagesUpdateReceiver);
        getActivity().unregisterReceiver(muteReceiver);
        getActivity().unregisterReceiver(singleAvatarReceiver);
    }


    /**
     * Each resume tells the lifecycle observer and schedules one refresh of the live duration
     * values.
     */
    @Override
    public void onResume() {
        super.onResume();
        getLifecycleObserver().onResumed();

        scheduleLiveUpdate();
    }

    private void scheduleLiveUpdate() {
        // A failure while updating the active-screen state is printed and ignored so the timer
        // below is still scheduled.
        try {
            ActiveScreen.INSTANCE.updateState();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Runs once, 1000 ms after scheduling, on the Timer's thread; the duration check happens
        // there and the adapter update is posted to the main handler, since views may only change
        // on the main thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                LiveDuration.checkLiveDurationTimes();
                ZangiMainApplication.getMainHandler().post(() -> {
                    updateAdapter();
                });
            }

            private void updateAdapter() {
                adapter.updateLiveDurations();
            }
        };
        new Timer().schedule(task, 1000);
    }

    @Override
    public void onPause() {
        Logger.d(TAG, "!!! onPause");
        super.onPause();
        getLifecycleObserver().onPaused();
    }

    /**
     * No-op before the view has built the adapter.
     */
    public void refreshList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public void clearAdapterSelection() {
        if (adapter != null) {
            adapter.clearSelection();
        }
    }

    /**
     * Returns the adapter's current items, which may mix conversations with other row types such
     * as headers.
     */
    public List<Object> getAdapterItems() {
        return adapter.getItems();
    }

    public void showMuteOptions(List<SmsConversation> conversationItems) {
        showMuteDialog(conversationItems);
    }

    /**
     * Checks both menu ids independently; an item matching neither does nothing.
     */
    public void handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.settings_button_more) {
            openSettings();
        }

        if (item.getItemId() == R.id.delete_history_list_more) {
            confirmDeleteAll();
        }
    }

    /**
     * Sets the pinned flag through the messaging service for each conversation, then asks the
     * adapter to reorder and redraw so the pinned state shows in the order.
     */
    public void updateConversations(List<SmsConversation> conversationItems, boolean pinned) {
        for (int i = 0; i < conversationItems.size(); i++) {
            getMessagingService().setPinned(conversationItems.get(i), pinned);
        }
        adapter.reorderItems();
        refreshList();
    }

    /**
     * Shows a delete dialog for a conversation row; rows of other types are ignored. On confirm
     * the conversation is deleted and a badge broadcast with its jid is sent, which
     * groupChatReceiver receives through its default branch and uses to reload or remove the row.
     */
    public void confirmDeleteConversation(int position) {
        final MessageItem item = (MessageItem) adapter.getItem(position);
        switch (item.getType()) {
            case CHAT_CONTACTS:
                final SmsConversation conversation = (SmsConversation) item;

                // A group uses its info title, or the literal "Group" without info; a one-to-one
                // chat uses the contact's name, then the contact's display number, then the raw
                // number.
                String title = "";
                if (conversation.isGroup()) {
                    ConversationInfo info = conversation.getGroupInfo();
                    title = info != null ? info.getTitle() : "Group";
                } else {
                    // The number is normalized with the default country code before the contact
                    // lookup, so local and international forms of a number find the same contact.
                    ZangiContact contact = getContactService().getContactByNumber(PhoneNumberHelper.normalize(conversation.getNumber(), PhoneNumberHelper.getDefaultCountryCode(), false));
                    title = contact != null ? (contact.getName() != null ? contact.getName() : contact.getDisplayNumber()) : conversation.getNumber();
                }

                AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
                builder.setTitle(title);
                builder.setMessage(R.string.delete_conversation);

                builder.setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        getMessagingService().deleteConversation(conversation);
                        Intent broadcastIntent = new Intent("com.bibimessenger.bibi.ScreenTabSms.badge");
                        broadcastIntent.putExtra("com.bibimessenger.bibi.c_jid", conversation.getJid());
                        getActivity().sendBroadcast(broadcastIntent);

                        if (isSearchExpanded()) {
                            collapseSearch();
                        }
                    }
                });
                builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout(AppConstants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
                break;
            default:
                break;
        }
    }

    /**
     * Opens whatever the row holds: a conversation directly, a contact through openContact, or a
     * found message by opening its conversation positioned at that message id.
     */
    private void onItemClick(int position, CharSequence name) {
        TimingLogger logger = new TimingLogger("asd", "pf -> onItemClickFunctional");

        final MessageItem item = (MessageItem) adapter.getItem(position);
        switch (item.getType()) {
            case CHAT_CONTACTS:
                SmsConversation chat = (SmsConversation) item;
                chat.displayName = name.toString();
                ActiveScreen.INSTANCE.openConversation(chat, getActivity(), Integer.valueOf(R.id.drawer_layout), null);
                Logger.i(TAG, "CHAT_CONTACTS");
                break;
            case ZANGI_CONTACT:
                logger.addSplit("D");
                Logger.i(TAG, "OTHER_CONTACTS");
                openContact((ZangiContact) item);
                break;
            case ZANGI_MESSAGE:
                logger.addSplit("E");
                Logger.i(TAG, "MESSAGES");
                ZangiMessage message = (ZangiMessage) item;
                // A message hit is mapped back to its conversation by chat jid; if none is found,
                // the click does nothing.
                SmsConversation conversation = getMessagingService().getConversationByJid(message.getChat());
                if (conversation != null) {
                    // The unread count is zeroed and the conversation marked as opened from search
                    // before it is opened.
                    if (conversation.getUnreadCount() > 0) {
                        conversation.setUnreadCount(0);
                    }
                    conversation.setOpenedFromSearch(true);
                    ActiveScreen.INSTANCE.openConversation(conversation, getActivity(), Integer.valueOf(R.id.drawer_layout), Long.valueOf(message.getId()));
                }
                break;

            default:
                Logger.i(TAG, "default");
                break;
        }
        logger.dumpToLog();
    }

    /**
     * Shows the panel with the no-results title in a faded color and hides the explanatory text,
     * keeping its space in the layout.
     */
    private void showNoResults() {
        noMessageText.setVisibility(View.INVISIBLE);
        noMessagesLayout.setVisibility(View.VISIBLE);
        noMessagesTitle.setText(R.string.no_found_results);
        if (getContext() != null) {
            noMessagesTitle.setTextColor(getResources().getColor(R.color.bef_text_color_trans_6));
        }
    }

    /**
     * Resets the no-messages title, color and text but leaves the panel INVISIBLE; the load code
     * then sets it VISIBLE or GONE from the item count.
     */
    private void showNoMessages() {
        noMessagesTitle.setText(R.string.no_messages_title);
        noMessageText.setVisibility(View.VISIBLE);
        noMessagesLayout.setVisibility(View.INVISIBLE);
        noMessagesTitle.setTextColor(getResources().getColor(R.color.color_black));
    }

    /**
     * Cancels any running load, then publishes the text in the static searchQuery before building
     * the task, because the task reads that field and not its argument.
     */
    public void reloadConversations(String searchText) {
        // cancel(false) does not interrupt a running query, but AsyncTask then calls onCancelled
        // instead of onPostExecute, so an older result never replaces a newer one.
        cancelLoadTask();
        searchQuery = searchText;
        loadTask = new ConversationListLoadTask(SmsListFragment.this, searchText).executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * Fetches one conversation by jid off the main thread and updates, or removes, its row; a null
     * jid is ignored.
     */
    public void updateConversation(String jid, boolean withContent) {
        if (jid == null) return;
        new ConversationByJidTask(SmsListFragment.this, jid, withContent).executeOnExecutor(ZangiApplication.getMainExecutorService(), jid);
    }

    /**
     * Fetches every conversation on the shared executor and pushes each into the adapter.
     */
    public void reloadAllConversations(boolean withContent) {
        new AllConversationsTask(SmsListFragment.this, withContent).executeOnExecutor(ZangiApplication.getMainExecutorService());
    }

    /**
     * Same as the jid path but keyed by conversation id; id 0 means no id was supplied and is
     * ignored.
     */
    public void updateConversationById(long id, boolean withContent) {
        if (id == 0) return;
        new ConversationByIdTask(SmsListFragment.this, withContent).executeOnExecutor(ZangiApplication.getMainExecutorService(), id);
    }

    /**
     * Loads the list in one of two ways: with an empty query the constructor loads and applies it
     * at once on the calling thread; with a query the loader runs in doInBackground and
     * onPostExecute applies the result.
     */
    private static class ConversationListLoadTask extends AsyncTask<Void, Void, List<Object>> {

        private SmsListFragment owner;

        private ConversationListLoadTask(SmsListFragment owner, String searchText) {
            this.owner = owner;
            // without a query the list is loaded right away on the calling thread
            if (searchQuery.length() == 0) {
                // Runs on the thread that builds the task, which is the main thread for the calls
                // here, and applies the result before execute is even called.
                List<Object> conversations = ConversationLoader.loadConversations(searchQuery, owner.isGroup, owner.screenMode == ScreenMode.FORWARD_SCREEN);
                // With no items the no-results panel is shown first; the empty-query block below
                // then overwrites its title, so an empty list with no query ends with the
                // no-messages or no-group-messages title, panel visible and description hidden.
                if (conversations.size() == 0) {
                    owner.showNoResults();
                } else {
                    if (owner.isAdded()) owner.showNoMessages();
                }
                owner.adapter.setItems(conversations, searchQuery);
                // Only the full, unfiltered list may change the delete-history item and the
                // empty-state panel; search results leave both alone.
                if (searchQuery == null || searchQuery.isEmpty()) {
                    owner.setMenuItemEnabled(owner.deleteHistoryItem, conversations.size() != 0);
                    // A list holding just one header counts as empty; for example [HeaderItem]
                    // shows the panel, while [HeaderItem, conversation] hides it.
                    if (conversations.size() == 0 || (conversations.size() == 1 && conversations.get(0) instanceof HeaderItem)) {
                        if (owner.isGroup) {
                            owner.noMessagesTitle.setText(R.string.no_group_messages_title);
                        } else {
                            owner.noMessagesTitle.setText(R.string.no_messages_title);
                        }
                        owner.noMessagesLayout.setVisibility(View.VISIBLE);
                    } else {
                        owner.noMessagesLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

        /**
         * Returns null for an empty query, which tells onPostExecute that the constructor has
         * already applied the list.
         */
        @Override
        protected List<Object> doInBackground(Void... params) {
            if (searchQuery.length() > 0) {
                return ConversationLoader.loadConversations(searchQuery, owner.isGroup, owner.screenMode == ScreenMode.FORWARD_SCREEN);
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(List<Object> items) {
            super.onPostExecute(items);
            // A null result means the empty-query path already ran in the constructor, so nothing
            // more is done.
            if (items == null) return;

            if (owner.adapter != null) {
                // If the query was cleared while the search ran, the full list is loaded again
                // here, so cleared text shows all conversations rather than the stale hits.
                if (searchQuery.length() == 0) {
                    items = ConversationLoader.loadConversations(searchQuery, owner.isGroup, owner.screenMode == ScreenMode.FORWARD_SCREEN);
                }
                if (items == null) return;

                if (items.size() == 0) {
                    owner.showNoResults();
                } else {
                    if (owner.isAdded()) owner.showNoMessages();
                }
                owner.adapter.setItems(items, searchQuery);
                if (searchQuery == null || searchQuery.isEmpty()) {
                    owner.setMenuItemEnabled(owner.deleteHistoryItem, items.size() != 0);
                    // Same emptiness rule as in the constructor: zero items, or a single header,
                    // shows the empty panel.
                    if (items.size() == 0 || (items.size() == 1 && items.get(0) instanceof HeaderItem)) {
                        if (owner.isGroup) {
                            owner.noMessagesTitle.setText(R.string.no_group_messages_title);
                        } else {
                            owner.noMessagesTitle.setText(R.string.no_messages_title);
                        }
                        owner.noMessagesLayout.setVisibility(View.VISIBLE);
                    } else {
                        owner.noMessagesLayout.setVisibility(View.GONE);
                    }
                }
            }
        }

    }

    private void cancelLoadTask() {
        // Only a task not already cancelled is cancelled; a null task, before the first load, is
        // skipped.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(false);
        }
    }

    /**
     * Reloads one conversation by jid and applies it, or removes the row when the lookup gives
     * nothing; the empty-state panel and delete item are then updated from the adapter's remaining
     * conversation count.
     */
    private static class ConversationByJidTask extends AsyncTask<String, Void, List<SmsConversation>> {

        private boolean withContent;
        private String jid;
        private SmsListFragment owner;

        private ConversationByJidTask(SmsListFragment owner, String jid, boolean withContent) {
            this.owner = owner;
            this.jid = jid;
            this.withContent = withContent;
        }

        @Override
        protected List<SmsConversation> doInBackground(String... params) {
            return loadInBackground(params);
        }

        protected List<SmsConversation> loadInBackground(String... params) {
            List<SmsConversation> smsConversations = new ArrayList<SmsConversation>();
            // The lookup runs on the executor thread and the result is passed through resolveName;
            // a null result leaves the returned list empty.
            SmsConversation conversation = ConversationUtils.resolveName(getMessagingService().getConversationByJid(params[0]));
            if (conversation != null) {
                smsConversations.add(conversation);
            }
            return smsConversations;
        }

        @Override
        protected void onPostExecute(List<SmsConversation> conversations) {
            applyResult(conversations);
        }

        /**
         * Runs on the main thread from onPostExecute and does nothing if the adapter is gone.
         */
        protected void applyResult(List<SmsConversation> conversations) {
            super.onPostExecute(conversations);

            if (owner.adapter != null) {
                if (conversations.size() > 0) {
                    for (SmsConversation conversation : conversations) {
                        owner.adapter.updateConversation(conversation, withContent);
                    }
                } else {
                    // An empty result means the conversation no longer exists, as after a delete,
                    // so its row is dropped by jid.
                    owner.adapter.removeConversation(jid);
                }
                owner.setMenuItemEnabled(owner.deleteHistoryItem, owner.adapter.getConversationCount() != 0);
                // The panel shows only when the conversation vanished and none remain; for example
                // deleting the last chat gives an empty result and a count of 0, so the title is
                // set and the panel shown.
                if (conversations.size() == 0 && owner.adapter.getConversationCount() == 0) {
                    if (owner.isGroup) {
                        owner.noMessagesTitle.setText(R.string.no_group_messages_title);
                    } else {
                        owner.noMessagesTitle.setText(R.string.no_messages_title);
                    }
                    owner.noMessagesLayout.setVisibility(View.VISIBLE);
                } else {
                    owner.noMessagesLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Fetches all conversations and updates each row; an empty result changes nothing, including
     * the empty panel and delete item.
     */
    private static class AllConversationsTask extends AsyncTask<Void, Void, List<SmsConversation>> {

        private boolean withContent;
        private SmsListFragment owner;

        private AllConversationsTask(SmsListFragment owner, boolean withContent) {
            this.owner = owner;
            this.withContent = withContent;
        }

        @Override
        protected List<SmsConversation> doInBackground(Void... params) {
            return loadInBackground(params);
        }

        protected List<SmsConversation> loadInBackground(Void... params) {
            return getMessagingService().getAllConversations();
        }

        @Override
        protected void onPostExecute(List<SmsConversation> conversations) {
            applyResult(conversations);
        }

        protected void applyResult(List<SmsConversation> conversations) {
            super.onPostExecute(conversations);

            if (owner.adapter != null && conversations.size() > 0) {
                for (SmsConversation conversation : conversations) {
                    owner.adapter.updateConversation(conversation, withContent);
                    // Each conversation is handed to the adapter before its name is resolved, in
                    // the same loop on the main thread.
                    ConversationUtils.resolveName(conversation);
                }
            }
        }
    }

    /**
     * Like ConversationByJidTask but keyed by id; a missing conversation does not remove any row,
     * and the panel and delete item still follow the adapter's count.
     */
    private static class ConversationByIdTask extends AsyncTask<Long, Void, List<SmsConversation>> {

        private boolean withContent;
        private SmsListFragment owner;

        private ConversationByIdTask(SmsListFragment owner, boolean withContent) {
            this.owner = owner;
            this.withContent = withContent;
        }

        @Override
        protected List<SmsConversation> doInBackground(Long... params) {
            return loadInBackground(params);
        }

        protected List<SmsConversation> loadInBackground(Long... params) {
            List<SmsConversation> smsConversations = new ArrayList<SmsConversation>();

            SmsConversation conversation = ConversationUtils.resolveName(getMessagingService().getConversationById(params[0]));
            if (conversation != null) {
                smsConversations.add(conversation);
            }
            return smsConversations;
        }

        @Override
        protected void onPostExecute(List<SmsConversation> conversations) {
            applyResult(conversations);
        }

        protected void applyResult(List<SmsConversation> conversations) {
            super.onPostExecute(conversations);

            if (owner.adapter != null) {
                // Only found conversations are pushed; with an empty result the loop is skipped
                // and only the panel and delete item are updated.
                if (conversations.size() > 0) {
                    for (SmsConversation conversation : conversations) {
                        owner.adapter.updateConversation(conversation, withContent);
                    }
                }
                owner.setMenuItemEnabled(owner.deleteHistoryItem, owner.adapter.getConversationCount() != 0);
                if (conversations.size() == 0 && owner.adapter.getConversationCount() == 0) {
                    if (owner.isGroup) {
                        owner.noMessagesTitle.setText(R.string.no_group_messages_title);
                    } else {
                        owner.noMessagesTitle.setText(R.string.no_messages_title);
                    }
                    owner.noMessagesLayout.setVisibility(View.VISIBLE);
                } else {
                    owner.noMessagesLayout.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Rebinds only the rows that show a given number after its avatar changed; execute takes the
     * adapter first and the number second.
     */
    private static class AvatarUpdateTask extends AsyncTask<Object, Void, List<Integer>> {

        String number;
        ConversationAdapter adapter;

        @Override
        protected List<Integer> doInBackground(Object... params) {
            return loadInBackground(params);
        }

        protected List<Integer> loadInBackground(Object... params) {
            // Parameters are cast by position, so callers must pass exactly adapter then number;
            // the positions are looked up on the executor thread.
            adapter = (ConversationAdapter) params[0];
            number = (String) params[1];
            return adapter.getPositionsForNumber(number);
        }

        @Override
        protected void onPostExecute(List<Integer> positions) {
            applyResult(positions);
        }

        protected void applyResult(List<Integer> positions) {
            super.onPostExecute(positions);
            // Each found position is rebound on the main thread; an empty list rebinds nothing.
            for (Integer position : positions) {
                adapter.notifyItemChanged(position);
            }
        }
    }

    /**
     * Shows a delete-all dialog; on confirm it deletes group or all conversations, sends a badge
     * broadcast without a jid, reloads the list with the current text and resets the home toolbar
     * if a HomeActivity instance exists.
     */
    public void confirmDeleteAll() {
        AlertDialog.Builder builder = DialogUtils.createBuilder(getActivity());
        builder.setTitle(R.string.delete_all);
        builder.setMessage(R.string.delete_all_conversations);

        builder.setPositiveButton(getActivity().getString(R.string.delete).toUpperCase(), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // positive button logic
                if (isGroup) {
                    getMessagingService().deleteAllGroupConversations();
                } else {
                    getMessagingService().deleteAllConversations();
                }
                // This broadcast carries no jid, so the list itself is rebuilt by the reload that
                // follows.
                getActivity().sendBroadcast(new Intent("com.bibimessenger.bibi.ScreenTabSms.badge"));
                reloadConversations(searchText);

                if (HomeActivity.getInstance() != null) {
                    HomeActivity.getInstance().setVisibilityToolbar();
                }
            }
        });
        builder.setNegativeButton(getActivity().getString(R.string.cancel).toUpperCase(), null);
        AlertDialog dialog = builder.create();
        dialog.show();
        dialog.getWindow().setLayout(AppConstants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Opens the settings screen through the base fragment's screen manager.
     */
    public void openSettings() {
        getScreenManager().openScreen(SettingsFragment.class);
    }

    /**
     * False before the menu has been prepared, since searchItem is still null then.
     */
    public boolean isSearchExpanded() {
        return searchItem != null && MenuItemCompat.isActionViewExpanded(searchItem);
    }

    /**
     * Returns whether there was a search item to collapse, not whether it was expanded.
     */
    public boolean collapseSearch() {
        if (searchItem != null) {
            MenuItemCompat.collapseActionView(searchItem);
            return true;
        }
        return false;
    }

    /**
     * Needs buttonsMap to exist, so toggleSelection must already have run; the delete and menu
     * buttons are added to that map before the bar is built from it.
     */
    @Override
    public void onConversationSelected(ConversationListItem holder) {
        buttonsMap.put(BarButton.DELETE_MESSAGE_BUTTON.buttonId, R.drawable.ic_action_delete);
        buttonsMap.put(BarButton.MENU_MESSAGE_BUTTON.buttonId, R.drawable.ic_more);
        extendedBar = new ExtendedBar(getContext(), buttonsMap);
        extendedBar.setDelegate(this);

        if (longClickListener != null) {
            longClickListener.onItemLongClicked(extendedBar);
        }
    }

    @Override
    public boolean toggleSelection(String itemId) {
        boolean isSelected;
        // A new map is built on every toggle, so the mute and pin entries always reflect the
        // selection after this change.
        buttonsMap = new LinkedHashMap<>();
        // Deselecting also adds the mute-icon entry; the later mute check may add the other entry
        // as well.
        if (selectedChats.contains(itemId)) {
            buttonsMap.put(BarButton.UNMUTE_MESSAGE_BUTTON.buttonId, R.drawable.ic_action_mute);
            selectedChats.remove(itemId);
            isSelected = false;
        } else {
            selectedChats.add(itemId);
            isSelected = true;
            // The first selected chat switches the toolbar to its selection menu; when the count
            // returns to 0 the normal toolbar comes back.
            if (selectedChats.size() == 1) {
                toolbarListener.setVisibilityMenu();
            }
        }

        // The bar's counter shows the new selection size, for example 3 after picking a third
        // chat.
        if (hasSelection()) {
            if (extendedBar != null && extendedBar.getCountOfSelectionTextView() != null) {
                extendedBar.getCountOfSelectionTextView().setText(String.valueOf(selectedChats.size()));
            }
        } else {
            toolbarListener.setVisibilityToolbar();
        }

        boolean shouldHideButtons = false;

        // With exactly one chat selected whose mute option is hidden, both mute buttons are
        // hidden; any other selection shows them.
        if (selectedChats.size() == 1) {
            List<SmsConversation> selectedConversations = getSelectedConversations();
            if (!selectedConversations.isEmpty() && selectedConversations.get(0).isMuteHidden()) {
                shouldHideButtons = true;
            }
        }
        if (shouldHideButtons) {
            if (extendedBar != null) {
                extendedBar.setButtonVisible(false, BarButton.MUTE_MESSAGE_BUTTON.buttonId);
                extendedBar.setButtonVisible(false, BarButton.UNMUTE_MESSAGE_BUTTON.buttonId);
            }
        } else {
            // If any selected chat is muted the map gets button 2 with the unmute icon, otherwise
            // button 1 with the mute icon.
            if (hasMutedSelection()) {
                buttonsMap.put(BarButton.MUTE_MESSAGE_BUTTON.buttonId, R.drawable.ic_action_unmute);
            } else {
                buttonsMap.put(BarButton.UNMUTE_MESSAGE_BUTTON.buttonId, R.drawable.ic_action_mute);
            }
            if (extendedBar != null) {
                extendedBar.setButtonVisible(true, BarButton.MUTE_MESSAGE_BUTTON.buttonId);
                extendedBar.setButtonVisible(true, BarButton.UNMUTE_MESSAGE_BUTTON.buttonId);
            }
        }

        // If any selected chat is pinned the map gets button 4 with the unpin icon, otherwise
        // button 3 with the pin icon; buttonsClick pins on 3 and unpins on 4.
        if (hasPinnedSelection()) {
            buttonsMap.put(BarButton.PIN_MESSAGE_BUTTON.buttonId, R.drawable.ic_action_unpin);
        } else {
            buttonsMap.put(BarButton.UNPIN_MESSAGE_BUTTON.buttonId, R.drawable.ic_action_pin);
        }

        return isSelected;
    }

    public void clearSelection() {
        // Does nothing when nothing is selected or the adapter is not built; otherwise it redraws
        // rows, restores the toolbar and empties the jid list.
        if (selectedChats.size() > 0 && adapter != null) {
            adapter.notifyDataSetChanged();
            if (toolbarListener != null) {
                toolbarListener.setVisibilityToolbar();
            }
            selectedChats.clear();
        }
    }

    private boolean hasMutedSelection() {
        MuteService muteService = NotificationEngine.getInstance().getMuteService();
        boolean isMuted = false;
        for (int i = 0; i < selectedChats.size(); i++) {
            // A chat counts as muted when its state is known and is anything other than NOT_MUTED;
            // a null state counts as not muted, and the loop stops at the first muted chat.
            MuteInfo.MuteState state = muteService.getMuteState(selectedChats.get(i));
            if (state != null && !state.equals(MuteInfo.MuteState.NOT_MUTED)) {
                isMuted = true;
                break;
            }
        }
        return isMuted;
    }

    /**
     * True as soon as one selected conversation is pinned, so a mixed selection counts as pinned.
     */
    private boolean hasPinnedSelection() {
        List<SmsConversation> items = getSelectedConversations();
        boolean isPinned = false;
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).isPinned()) {
                isPinned = true;
                break;
            }
        }
        return isPinned;
    }

    /**
     * Maps selected jids to adapter conversations in selection order; jids with no matching row
     * are skipped, and each jid scans the whole item list.
     */
    private List<SmsConversation> getSelectedConversations() {
        List<SmsConversation> items = new ArrayList<>();
        for (int i = 0; i < selectedChats.size(); i++) {
            String jid = selectedChats.get(i);
            for (Object item : getAdapterItems()) {
                if (item instanceof SmsConversation) {
                    SmsConversation conversation = (SmsConversation) item;
                    if (conversation.getJid().equals(jid)) {
                        items.add(conversation);
                        break;
                    }
                }
            }
        }
        return items;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // When the tab is hidden with chats selected, both the adapter's and this fragment's
        // selections are cleared so the bar does not stay open on another tab.
        if (getActivity() != null && !isVisibleToUser && hasSelection()) {
            clearAdapterSelection();
            clearSelection();
        }
    }

    private void showPinToast() {
        String toastMessage;
        // Must run before the pin change is applied: if any chat is pinned beforehand the unpinned
        // text is shown, and the plural texts are used for more than one chat.
        if (selectedChats.size() == 1) {
            toastMessage = hasPinnedSelection() ? getContext().getResources().getString(R.string.chat_unpinned) : getContext().getResources().getString(R.string.chat_pinned);
        } else {
            toastMessage = hasPinnedSelection() ? getContext().getResources().getString(R.string.chats_unpinned) : getContext().getResources().getString(R.string.chats_pinned);
        }
        Toast.makeText(getContext(), toastMessage, Toast.LENGTH_SHORT).show();
    }

    /**
     * The jid list is the single source of truth for selection; the adapter asks through these
     * methods.
     */
    @Override
    public boolean hasSelection() {
        return selectedChats.size() > 0;
    }

    @Override
    public boolean isSelected(String itemId) {
        return selectedChats.contains(itemId);
    }

    @Override
    public List<String> getSelectedIds() {
        // Returns the live list, not a copy, so callers see later toggles.
        return selectedChats;
    }

    /**
     * The ids must match the literal cases in buttonsClick; 0 is not in this enum and is handled
     * there as clear selection.
     */
    public enum BarButton {
        UNMUTE_MESSAGE_BUTTON(1), MUTE_MESSAGE_BUTTON(2),
        UNPIN_MESSAGE_BUTTON(3), PIN_MESSAGE_BUTTON(4),
        DELETE_MESSAGE_BUTTON(5), MENU_MESSAGE_BUTTON(6);

        public final int buttonId;

        BarButton(int id) {
            buttonId = id;
        }
    }

    private void deleteSelectedConversations() {
        for (int i = 0; i < selectedChats.size(); i++) {
            String jid = selectedChats.get(i);
            SmsConversation conversation = null;

            // Each jid is looked up among the adapter's items at delete time; jids whose row is
            // gone are skipped.
            for (Object item : getAdapterItems()) {
                if (item instanceof SmsConversation) {
                    SmsConversation candidate = (SmsConversation) item;
                    if (candidate.getJid().equals(jid)) {
                        conversation = candidate;
                        break;
                    }
                }
            }
            if (conversation == null) {
                continue;
            }
            NotificationEngine.getInstance().getMessagingService().deleteConversation(conversation);

            // The badge broadcast with the jid reaches groupChatReceiver, which reloads that
            // conversation and removes its row when it no longer exists.
            Intent broadcastIntent = new Intent("com.bibimessenger.bibi.ScreenTabSms.badge");
            broadcastIntent.putExtra("com.bibimessenger.bibi.c_jid", conversation.getJid());
            ZangiApplication.getInstance().sendBroadcast(broadcastIntent);
        }
        clearSelection();
    }

    @Override
    public void buttonsClick(int buttonId) {
        // Dispatches on the ExtendedBar button id; most branches end by clearing the selection,
        // while delete waits for the dialog and the menu leaves it untouched.
        switch (buttonId) {
            case 0:
                clearSelection();
                break;
            // Both mute ids open the mute options for the selected conversations; nothing opens
            // when none of the jids match a row.
            case 1:
            case 2:
                List<SmsConversation> selected = getSelectedConversations();
                if (selected.size() != 0) {
                    showMuteOptions(selected);
                }
                clearSelection();
                break;
            // Button 3 pins and button 4 unpins; the toast is shown first because it reads the
            // pinned state before the change.
            case 3:
                showPinToast();
                updateConversations(getSelectedConversations(), true);
                clearSelection();
                break;
            case 4:
                showPinToast();
                updateConversations(getSelectedConversations(), false);
                clearSelection();
                break;
            // Deleting asks first; confirm deletes the selected chats and clears the selection,
            // cancel only clears it.
            case 5:
                AlertDialog.Builder builder = DialogUtils.createBuilder(getContext());
                builder.setMessage(R.string.delete_selected_conversation);

                builder.setPositiveButton(getContext().getString(R.string.delete).toUpperCase(), (dialogInterface, which) -> onDeleteConfirmed(dialogInterface, which));
                builder.setNegativeButton(getContext().getString(R.string.cancel).toUpperCase(), (dialogInterface, which) -> onDeleteCancelled(dialogInterface, which));
                AlertDialog dialog = builder.create();
                dialog.show();
                dialog.getWindow().setLayout(AppConstants.ALERT_DIALOG_WIDTH, ViewGroup.LayoutParams.WRAP_CONTENT);
                DialogUtils.applyStyle(dialog);
                break;
            // Returns early without a context; the theme is set on the context before the popup is
            // built, and the popup anchors on the bar's menu button.
            case 6:
                if (getContext() == null) {
                    return;
                }
                getContext().setTheme(R.style.ConversationTheme);
                PopupMenu popup = new PopupMenu(getContext(), extendedBar.getItemByTag(BarButton.MENU_MESSAGE_BUTTON.buttonId));
                MenuInflater inflater = popup.getMenuInflater();
                inflater.inflate(R.menu.extend_bar_menu, popup.getMenu());
                popup.setGravity(Gravity.END);
                popup.setOnMenuItemClickListener(item -> onPopupItemClick(item));
                popup.show();
                break;
            default:
                break;
        }
    }

    private void onDeleteConfirmed(DialogInterface dialogInterface, int which) {
        deleteSelectedConversations();
    }

    private void onDeleteCancelled(DialogInterface dialogInterface, int which) {
        clearSelection();
    }

    /**
     * Routes popup items through handleMenuItem and returns false in every case.
     */
    private boolean onPopupItemClick(MenuItem item) {
        handleMenuItem(item);
        return false;
    }

    /**
     * FORWARD_SCREEN is the only mode compared here; it is passed to the conversation loader as a
     * flag.
     */
    public enum ScreenMode {
        SMS_TAB, FORWARD_SCREEN, SCREEN_CHAT
    }
}
