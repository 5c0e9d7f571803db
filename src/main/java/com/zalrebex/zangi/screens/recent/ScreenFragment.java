package com.zalrebex.zangi.screens.recent;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * The home screen's Recent tab: the list of recent calls.
 */
public class ScreenFragment extends BaseScreenFragment {

    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(getActivity());
        return listView; // TODO(home) the recent calls
    }

    public boolean hasContent() {
        return listView != null && listView.getAdapter() != null && !listView.getAdapter().isEmpty();
    }

    public boolean isFocused() {
        return getView() != null && getView().hasFocus();
    }
}
