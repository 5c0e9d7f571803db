package com.zalrebex.zangi.screens.settings.more.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * The home screen's Settings tab, also opened from the conversation list's menu.
 */
public class SettingsFragment extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ListView(getActivity()); // TODO(settings)
    }
}
