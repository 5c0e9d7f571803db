package com.zalrebex.zangi.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * The rows of a dialog that lets the user pick one number of a contact. The rows keep the order
 * of the contact's numbers, so a row index is also an index into contact.getNumbers().
 */
public class AlertDialogAdapter extends BaseAdapter {

    /** Which of the contact's numbers are listed. */
    public enum DialogFilterMode {
        ALL
    }

    private final Activity activity;
    private final List<ZangiNumber> numbers = new ArrayList<>();

    public AlertDialogAdapter(Activity activity, ZangiContact contact, DialogFilterMode mode) {
        this.activity = activity;
        if (contact.getNumbers() != null) {
            numbers.addAll(contact.getNumbers());
        }
    }

    @Override
    public int getCount() {
        return numbers.size();
    }

    @Override
    public ZangiNumber getItem(int position) {
        return numbers.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = (TextView) convertView;
        if (view == null) {
            view = (TextView) activity.getLayoutInflater().inflate(android.R.layout.select_dialog_item, parent, false);
        }
        ZangiNumber number = numbers.get(position);
        view.setText(number.getFullNumber() != null ? number.getFullNumber() : number.getNumber());
        return view;
    }
}
