package com.zalrebex.zangi.extended.dragview;

import android.view.View;

import java.util.List;

/**
 * What a drag carries as its local state: the dragged row view, its item and the list it comes
 * from.
 */
public class DragState {

    private final View view;
    private final DragListItem item;
    private final List<DragListItem> list;

    public DragState(View view, DragListItem item, List<DragListItem> list) {
        this.view = view;
        this.item = item;
        this.list = list;
    }

    public View getView() {
        return view;
    }

    public DragListItem getItem() {
        return item;
    }

    public List<DragListItem> getList() {
        return list;
    }
}
