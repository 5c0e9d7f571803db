package com.zalrebex.zangi.items;

/**
 * A choice of a sound dialog: its label and whether it is the current one.
 */
public class SoundModeItem {

    private final String title;
    private final boolean checked;

    public SoundModeItem(String title, boolean checked) {
        this.title = title;
        this.checked = checked;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }
}
