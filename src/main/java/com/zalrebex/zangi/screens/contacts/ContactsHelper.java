package com.zalrebex.zangi.screens.contacts;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.bibimessenger.bibi.R;
import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.screens.BaseScreenFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The home screen's Contacts tab: the stored contacts, filtered by the search text; a row opens
 * the contact's info. It reloads when the contact lists are told to refresh.
 */
public class ContactsHelper extends BaseScreenFragment {

    private EditText search;
    private ArrayAdapter<String> adapter;
    private final List<ZangiContact> shown = new ArrayList<>();

    private final BroadcastReceiver contactsChanged = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            reload();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        search = new EditText(getActivity());
        search.setHint(R.string.search);
        search.setSingleLine();
        search.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                reload();
            }
        });
        ListView list = new ListView(getActivity());
        adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_list_item_1, new ArrayList<String>());
        list.setAdapter(adapter);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openContact(shown.get(position));
            }
        });
        layout.addView(search);
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        getActivity().registerReceiver(contactsChanged, new IntentFilter("com.bibimessenger.bibi.updateContactListUI"));
        reload();
        return layout;
    }

    @Override
    public void onDestroyView() {
        getActivity().unregisterReceiver(contactsChanged);
        super.onDestroyView();
    }

    /** Shows the stored contacts whose name or a number holds the search text, case aside. */
    private void reload() {
        String query = search.getText().toString().trim().toLowerCase();
        shown.clear();
        adapter.clear();
        for (ZangiContact contact : getContactService().getContacts()) {
            if (matches(contact, query)) {
                shown.add(contact);
                adapter.add(contact.getName());
            }
        }
    }

    private static boolean matches(ZangiContact contact, String query) {
        if (query.isEmpty() || contact.getName() != null && contact.getName().toLowerCase().contains(query)) {
            return true;
        }
        for (ZangiNumber number : contact.getNumbers()) {
            if (number.getNumber() != null && number.getNumber().contains(query)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasSearchQuery() {
        return search != null && search.getText().length() > 0;
    }

    /** The search text is being typed. */
    public boolean isFiltering() {
        return search != null && search.hasFocus();
    }
}
