/*
 * Lists recent calls in a plain ListView, one text row per stored recent contact, and calls the
 * row's number again when it is tapped. reload rebuilds the rows from the storage service on every
 * resume and whenever the badge broadcast arrives. The receiver lives from onCreateView to
 * onDestroyView. A separate numbers list holds each row's number at the same index as the
 * adapter's text.
 */
package com.zalrebex.zangi.screens.recent;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zalrebex.zangi.core.model.recent.RecentContact;
import com.zalrebex.zangi.core.model.recent.RecentItem;
import com.zalrebex.zangi.navigation.ChatNavigator;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The home screen's Recent tab: the recent calls from storage, one row a number, the latest
 * first. It reloads when it is shown and when a missed call raises the Recent badge.
 */
public class ScreenFragment extends BaseScreenFragment {

    private ListView listView;
    private ArrayAdapter<String> adapter;
    /**
     * This list runs parallel to the adapter's rows. reload clears and fills both in one loop, so
     * a click at position i maps to numbers.get(i).
     */
    private final ArrayList<String> numbers = new ArrayList<>();

    private final BroadcastReceiver recentChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        listView.setAdapter(adapter);
        // A row shows the latest call's kind and length; a tap calls the number again.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ChatNavigator.startCall(getActivity(), numbers.get(position));
            }
        });
        // This is paired with the unregister in onDestroyView; moving either one breaks the
        // pairing.
        getActivity().registerReceiver(recentChanged, new IntentFilter("com.bibimessenger.bibi.ScreenRecent.badge"));
        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();
        reload();
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(recentChanged);
        super.onDestroyView();
    }

    private void reload() {
        adapter.clear();
        numbers.clear();
        // Each stored recent is expected to hold at least one call, and get(0) is taken as the
        // latest.
        for (RecentContact recent : getStorageService().getRecentCalls()) {
            RecentItem last = recent.getCalls().get(0);
            numbers.add(recent.getNumber());
            // The name is used unless it is null or empty, in which case the number is used. The
            // second line is the call type's enum name in lower case, followed by the duration
            // split by 60, so a duration of 125 reads 2:05.
            adapter.add((recent.getName() != null && recent.getName().length() > 0 ? recent.getName() : recent.getNumber())
                    + "\n" + last.getType().name().toLowerCase(Locale.US)
                    + String.format(Locale.US, " %d:%02d", last.getDuration() / 60, last.getDuration() % 60));
        }
    }

    /**
     * This is false before the view exists or while the list has no rows.
     */
    public boolean hasContent() {
        return listView != null && listView.getAdapter() != null && !listView.getAdapter().isEmpty();
    }

    public boolean isFocused() {
        return getView() != null && getView().hasFocus();
    }
}
