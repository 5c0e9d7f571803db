package com.zalrebex.zangi.screens.settings.more.settings;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * The home screen's Settings tab, also opened from the conversation list's menu: a list that opens
 * the notification settings and the data storage screen.
 */
public class SettingsFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView list = new ListView(getActivity());
        list.setAdapter(new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1,
                new String[]{getString(R.string.notification_settings), getString(R.string.data_storage)}));
        list.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                getScreenManager().openScreen(NotificationSettingsFragment.class);
            } else {
                startActivity(new Intent(getActivity(), DataStorageActivity.class));
            }
        });
        return list;
    }
}
