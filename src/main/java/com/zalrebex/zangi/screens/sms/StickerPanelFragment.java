/*
 * Shows a horizontal tab strip above a page area and swaps what the page holds as tabs are shown.
 * loadTabs rebuilds the tabs list and a new StickerTabAdapter each time the view is made, each
 * time the fragment resumes, and each time the pack-ready broadcast arrives. The indexes in tabs
 * are the positions showTab takes. Recent fills the page as a child fragment and a pack as a grid
 * of views. The settings and store tabs open activities and leave the page alone. Picks from both
 * pages end in onStickerPathSelected.
 */
package com.zalrebex.zangi.screens.sms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.zalrebex.zangi.ZangiEngine;
import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.model.sticker.StickerItem;
import com.zalrebex.zangi.core.model.sticker.StickerPack;
import com.zalrebex.zangi.core.model.sticker.StickerSet;
import com.zalrebex.zangi.core.services.StickerService;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.extended.dragndrop.DragNDropListActivity;
import com.zalrebex.zangi.screens.sms.stickers.base.PanelItem;
import com.zalrebex.zangi.screens.sms.stickers.tabs.TabItem;
import com.zalrebex.zangi.screens.sms.stickers.tabs.TabType;
import com.zalrebex.zangi.screens.stikers.RecentStickersFragment;
import com.zalrebex.zangi.screens.stikers.StickersTabActivity;
import com.zalrebex.zangi.utils.DisplayUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The sticker panel of the chat screen. Its tab strip (StickerTabAdapter) starts with the store's
 * tab when AppConstants.rateShareInviteShown, then baseTabCount fixed tabs: emoji, recent, GIF and
 * settings, then the store's tab when the flag is false, then one tab per shown pack (visible and
 * active); it opens on Recent. A pack's tab shows its stickers; a sticker picked there or in Recent
 * is recorded as used and handed, by name (e.g. "2051_1"), to the parent fragment or activity when
 * it is a StickerSelectedListener.
 */
public class StickerPanelFragment extends Fragment implements View.OnClickListener, RecentStickersFragment.StickerPathListener {

    public static final int baseTabCount = 4;

    public interface StickerSelectedListener {
        void onStickerSelected(String stickerName);
    }

    private RecyclerView tabStrip;
    private StickerTabAdapter tabAdapter;
    private FrameLayout page;
    private final List<TabItem> tabs = new ArrayList<>();
    /**
     * The index of Recent in tabs: 2 when the store's tab leads, else 1. loadTabs sets it and
     * onCreateView opens on it.
     */
    private int recentTab;

    /**
     * Any broadcast of the pack-ready action rebuilds the tabs. It is heard only between onResume
     * and onPause.
     */
    private final BroadcastReceiver packsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            loadTabs();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        tabStrip = new RecyclerView(getContext());
        tabStrip.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        layout.addView(tabStrip, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(64)));
        page = new FrameLayout(getContext());
        // The page needs an id, because child fragment transactions and findFragmentById address
        // their container by id.
        page.setId(View.generateViewId());
        layout.addView(page, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, DisplayUtils.dpToPx(240)));
        // loadTabs must come first, since showTab indexes tabs and reads the recentTab that
        // loadTabs sets.
        loadTabs();
        showTab(recentTab);
        return layout;
    }

    @Override
    public void onResume() {
        super.onResume();
        getActivity().registerReceiver(packsReceiver, new IntentFilter(AppConstants.stickerBucketIsReadyAction));
        // Reloading here picks up packs that changed while the panel was paused.
        loadTabs();
    }

    @Override
    public void onPause() {
        super.onPause();
        getActivity().unregisterReceiver(packsReceiver);
    }

    private static StickerService getStickerService() {
        return ZangiEngine.getInstance().getStickerService();
    }

    /** The fixed tabs, the store's, then the shown packs in their sort order. */
    private void loadTabs() {
        // Clearing the list and making a new adapter keeps a reload from duplicating tabs.
        tabs.clear();
        tabAdapter = new StickerTabAdapter(getContext(), this);
        if (AppConstants.rateShareInviteShown) {
            tabs.add(new TabItem(TabType.MARKET)); // the adapter holds it already
        }
        // first is 1 when the store's tab leads and 0 otherwise; the adapter is given the tabs
        // from there on.
        int first = tabs.size();
        tabs.add(new TabItem(TabType.EMOJI));
        recentTab = tabs.size();
        tabs.add(new TabItem(TabType.RECENT));
        tabs.add(new TabItem(TabType.GIF));
        tabs.add(new TabItem(TabType.SETTINGS));
        if (!AppConstants.rateShareInviteShown) {
            tabs.add(new TabItem(TabType.MARKET));
        }
        for (StickerPack pack : getStickerService().getStickers()) {
            // A pack gets a tab only when it is visible, active and has at least one set.
            if (pack.isVisible() && pack.isActive() && !pack.getSets().isEmpty()) {
                tabs.add(new TabItem(TabType.BUCKET, pack));
            }
        }
        // subList is a view backed by tabs, which the next load clears, so the adapter gets its
        // own copy.
        tabAdapter.addItems(new ArrayList<PanelItem>(tabs.subList(first, tabs.size())));
        tabStrip.setAdapter(tabAdapter);
    }

    /** The tab strip's click listener: the clicked view is a tab's container. */
    @Override
    public void onClick(View v) {
        // onClick uses the strip's adapter position directly as the index into tabs, so the strip
        // and tabs must stay in the same order. A view outside the adapter gives -1, which showTab
        // ignores.
        showTab(tabStrip.getChildAdapterPosition(v));
    }

    /** The position of the pack's tab, or -1. */
    public int getTabPosition(int packCode) {
        for (int i = 0; i < tabs.size(); i++) {
            // Only pack tabs carry a pack; the first tab whose pack has the code wins.
            if (tabs.get(i).getStickerPack() != null && tabs.get(i).getStickerPack().getCode() == packCode) {
                return i;
            }
        }
        return -1;
    }

    public void showTab(int position) {
        if (position < 0 || position >= tabs.size()) {
            return;
        }
        TabItem tab = tabs.get(position);
        switch (tab.getType()) {
            // The settings and store tabs open an activity and return before the selection
            // changes, so the strip keeps its highlight and the page keeps its content.
            case SETTINGS:
                startActivity(new Intent(getActivity(), DragNDropListActivity.class));
                return;
            case MARKET:
                startActivity(new Intent(getActivity(), StickersTabActivity.class));
                return;
            case RECENT:
                // A new Recent fragment is made on each show, and its picks come back through this
                // fragment.
                RecentStickersFragment recent = new RecentStickersFragment();
                recent.pathListener = this;
                getChildFragmentManager().beginTransaction().replace(page.getId(), recent).commitNow();
                break;
            case BUCKET:
                // Any child fragment is removed first, then the old views, so only the grid is
                // left in the page.
                clearChildPage();
                page.removeAllViews();
                page.addView(packGrid(tab.getStickerPack()));
                break;
            default:
                // Nothing in the app supplies emoji or GIFs: their tabs show an empty page.
                clearChildPage();
                page.removeAllViews();
                break;
        }
        // Only tabs that fill the page, including emoji and GIF, move the highlight.
        tabAdapter.setSelectedIndex(position);
        tabAdapter.notifyDataSetChanged();
    }

    private void clearChildPage() {
        // commitNow empties the page at once, before the caller adds views to it.
        Fragment child = getChildFragmentManager().findFragmentById(page.getId());
        if (child != null) {
            getChildFragmentManager().beginTransaction().remove(child).commitNow();
        }
    }

    /** The pack's stickers; a sticker's name is the path of its image. */
    private GridView packGrid(StickerPack pack) {
        // The paths are gathered set by set, in the pack's order.
        final List<String> paths = new ArrayList<>();
        for (StickerSet set : pack.getSets()) {
            for (StickerItem item : set.getItems()) {
                paths.add(item.getName());
            }
        }
        GridView grid = new GridView(getContext());
        grid.setNumColumns(4);
        grid.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return paths.size();
            }

            @Override
            public Object getItem(int position) {
                return paths.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                // A recycled cell is reused when it is an ImageView.
                ImageView image = convertView instanceof ImageView ? (ImageView) convertView : new ImageView(getContext());
                image.setLayoutParams(new GridView.LayoutParams(DisplayUtils.dpToPx(64), DisplayUtils.dpToPx(64)));
                // A null bitmap for a missing file clears the recycled cell, so it does not keep
                // the previous sticker.
                image.setImageBitmap(new File(paths.get(position)).isFile() ? BitmapFactory.decodeFile(paths.get(position)) : null);
                image.setContentDescription(new File(paths.get(position)).getName());
                return image;
            }
        });
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                String fileName = new File(paths.get(position)).getName();
                // A file name that parseStickerName cannot read returns null, and the tap is
                // ignored.
                StickerServiceImpl.StickerFileInfo info = getStickerService().parseStickerName(fileName);
                if (info == null) {
                    return;
                }
                // The same parsed name gives two forms: the one for mode true is recorded as
                // recently used, and the one for mode false is what the listener gets.
                getStickerService().recordStickerUse(new RecentStickersItem(info.getFileNameForMode(true)), true);
                onStickerPathSelected(info.getFileNameForMode(false));
            }
        });
        return grid;
    }

    /** A sticker picked by its name without extension. */
    @Override
    public void onStickerPathSelected(String path) {
        // The parent fragment is tried before the activity. ConversationFragment adds this panel
        // through its child fragment manager, so it is the parent that gets the pick. A host that
        // is not a listener drops the pick.
        Object host = getParentFragment() != null ? getParentFragment() : getActivity();
        if (host instanceof StickerSelectedListener) {
            ((StickerSelectedListener) host).onStickerSelected(path);
        }
    }
}
