package com.zalrebex.zangi.screens.contacts;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zalrebex.zangi.screens.BaseScreenFragment;

/**
 * The home screen's Contacts tab: the contact list and its search.
 */
public class ContactsHelper extends BaseScreenFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return new ListView(getActivity()); // TODO(home) the contacts and their search
    }

    public boolean hasSearchQuery() {
        return false; // TODO(home)
    }

    public boolean isFiltering() {
        return false; // TODO(home)
    }
}
