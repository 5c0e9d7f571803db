/*
 * Shows the user's recently used stickers in a grid and passes a tapped sticker's file path to an
 * optional listener. Each resume registers a broadcast receiver and reloads the list from the
 * sticker service, and each pause unregisters that receiver. The grid has 6 columns in landscape
 * and 3 otherwise, set when the view is created and again on configuration change. A tap records
 * the use, stamps the current time on the item and re-sorts the list so the latest use comes
 * first.
 */
package com.zalrebex.zangi.screens.stikers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zalrebex.zangi.core.helpers.AppConstants;
import com.zalrebex.zangi.core.model.sticker.RecentStickersItem;
import com.zalrebex.zangi.core.services.impl.StickerServiceImpl;
import com.zalrebex.zangi.screens.BaseScreenFragment;
import com.bibimessenger.bibi.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

public class RecentStickersFragment extends BaseScreenFragment implements RecentStickersAdapter.RecentStickerClickListener {

    /**
     * Both views are created in createLayout, so onCreateView must have run before
     * loadRecentStickers or onConfigurationChanged touch them.
     */
    private RecyclerView recyclerView;
    private TextView emptyText;
    private ArrayList<RecentStickersItem> recentItems = new ArrayList<>();
    private RecentStickersAdapter adapter;
    /**
     * Each onResume replaces this with a new receiver, and onPause unregisters whichever one is
     * current.
     */
    private BroadcastReceiver recentReceiver;
    /**
     * Copied from setUserVisibleHint; the receiver reloads the list only while this is false.
     */
    private boolean visibleToUser = false;
    /**
     * Public and optional; onItemClick checks it for null before calling it.
     */
    public StickerPathListener pathListener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // createLayout assigns recyclerView, so it has to run before the layout manager is set
        // below.
        View layout = createLayout();
        GridLayoutManager gridLayoutManager;

        // Checks the orientation of the screen
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridLayoutManager = new GridLayoutManager(getContext(), 6);
        } else {
            gridLayoutManager = new GridLayoutManager(getContext(), 3);
        }

        recyclerView.setLayoutManager(gridLayoutManager);
        return layout;
    }

    /**
     * Builds the view in code: a full-size white RelativeLayout holding the grid and a centered
     * placeholder text. The grid starts GONE and the text visible, so only the text shows until
     * loadRecentStickers finds items.
     */
    private View createLayout() {
        RelativeLayout relativeLayout = new RelativeLayout(getContext());
        // The getColor overload that takes a theme exists only from API 23 (M); older versions use
        // the one-argument form.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.color_white, getContext().getTheme()));
        } else {
            relativeLayout.setBackgroundColor(getResources().getColor(R.color.color_white));
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        relativeLayout.setLayoutParams(layoutParams);

        recyclerView = new RecyclerView(getContext());
        RelativeLayout.LayoutParams layoutParamsRV = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        layoutParamsRV.addRule(RelativeLayout.CENTER_IN_PARENT);
        recyclerView.setLayoutParams(layoutParamsRV);
        recyclerView.setVisibility(View.GONE);
        relativeLayout.addView(recyclerView);

        emptyText = new TextView(getContext());
        emptyText.setText(getResources().getString(R.string.recent_stickers));
        emptyText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            emptyText.setTextColor(getResources().getColor(R.color.recent_stick_text_color, getContext().getTheme()));
        } else {
            emptyText.setTextColor(getResources().getColor(R.color.recent_stick_text_color));
        }

        RelativeLayout.LayoutParams layoutParamsTV = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        layoutParamsTV.addRule(RelativeLayout.CENTER_IN_PARENT);
        emptyText.setLayoutParams(layoutParamsTV);
        relativeLayout.addView(emptyText);

        return relativeLayout;
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        visibleToUser = isVisibleToUser;
    }

    private void loadRecentStickers() {
        // Each load replaces both the list and the adapter, so the adapter always wraps the list
        // object that onItemClick indexes and sorts.
        recentItems = getStickerService().getRecentStickers();
        adapter = new RecentStickersAdapter(this, recentItems);
        recyclerView.setAdapter(adapter);

        // An empty list shows only the placeholder text; one or more items show only the grid.
        if (recentItems.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyText.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sorts recentItems in place by last-used time, largest first: times 100, 500, 300 become 500,
     * 300, 100. Equal times compare as 0, and Collections.sort is stable, so their relative order
     * is kept.
     */
    private void sortRecentStickers() {
        Collections.sort(recentItems, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareByLastUsed((RecentStickersItem) o1, (RecentStickersItem) o2);
            }

            public int compareByLastUsed(RecentStickersItem o1, RecentStickersItem o2) {
                if (o1.getLastUsedTime() > o2.getLastUsedTime()) {
                    return -1;
                } else if (o1.getLastUsedTime() < o2.getLastUsedTime()) {
                    return 1;
                } else {
                    return 0;
                }
            }
        });
    }

    private void registerRecentReceiver() {
        recentReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Reacts only to broadcasts on the update action whose add-new extra is true, and
                // skips the reload while visibleToUser is true.
                if (intent.getBooleanExtra(AppConstants.addNewRecentStickerAction, false)) {
                    if (!visibleToUser) {
                        loadRecentStickers();
                    }
                }
            }
        };
        getActivity().registerReceiver(recentReceiver, new IntentFilter(AppConstants.updateRecentStickerListAction));
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registration here pairs with the unregister in onPause, so the receiver is live only
        // while the fragment is resumed.
        registerRecentReceiver();
        loadRecentStickers();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregisters the receiver created in the most recent onResume.
        getActivity().unregisterReceiver(recentReceiver);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        GridLayoutManager gridLayoutManager;
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            gridLayoutManager = new GridLayoutManager(getContext(), 6);
        } else {
            gridLayoutManager = new GridLayoutManager(getContext(), 3);
        }
        recyclerView.setLayoutManager(gridLayoutManager);
    }

    @Override
    public void onItemClick(int pos) {
        // pos indexes recentItems, the same list sortRecentStickers reorders; the adapter is
        // notified after each sort so its positions keep matching this list.
        RecentStickersItem recentStickersItem = recentItems.get(pos);
        if (recentStickersItem != null) {
            getStickerService().recordStickerUse(recentStickersItem, true);
            StickerServiceImpl.StickerFileInfo fileInfo = getStickerService().parseStickerName(recentStickersItem.getFileName());
            if (fileInfo != null) {
                // The path given to the listener is the variant getFileNameForMode returns for
                // false.
                String path = fileInfo.getFileNameForMode(false);
                if (pathListener != null) {
                    pathListener.onStickerPathSelected(path);
                }
                // Stamping the current time makes this item the newest, so the sort moves it to
                // position 0: with times 500 and 900 and the 500 item tapped, the order becomes
                // now, 900.
                recentStickersItem.setLastUsedTime(System.currentTimeMillis());
                sortRecentStickers();
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Receives the chosen sticker's path; the fragment calls it from onItemClick.
     */
    public interface StickerPathListener {
        void onStickerPathSelected(String path);
    }
}
