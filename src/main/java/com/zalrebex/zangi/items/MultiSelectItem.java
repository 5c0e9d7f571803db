package com.zalrebex.zangi.items;

import com.zalrebex.zangi.core.model.contact.ZangiNumber;

/**
 * A number row of a multi-select contact list and whether it is checked.
 */
public class MultiSelectItem implements ListItem {

    private final ZangiNumber zangiNumber;
    private boolean checked;

    public MultiSelectItem(ZangiNumber zangiNumber, boolean checked) {
        this.zangiNumber = zangiNumber;
        this.checked = checked;
    }

    public ZangiNumber getZangiNumber() {
        return zangiNumber;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }
}
