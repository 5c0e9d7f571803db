package com.zalrebex.zangi.extended.dragview;

import android.graphics.Bitmap;

/**
 * A row of a drag-and-drop list: an icon, a name, an id and whether it is checked.
 */
public class DragListItem {

    private final Bitmap bitmap;
    private final String name;
    private int id;
    private boolean checked = true;

    public DragListItem(Bitmap bitmap, String name) {
        this.bitmap = bitmap;
        this.name = name;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    /** True unless the item was deselected; a new item is checked. */
    public boolean isChecked() {
        return checked;
    }

    public void setSelected(boolean selected) {
        this.checked = selected;
    }
}
