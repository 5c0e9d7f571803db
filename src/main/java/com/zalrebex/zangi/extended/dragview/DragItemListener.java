/*
 * Handles a drop onto one list row by reading the DragState carried with the drag, moving the
 * dragged item in that shared list to this row's item's position, and asking the row's AdapterView
 * to redraw through its BaseAdapter. Events other than the drop are accepted so the row keeps
 * receiving this drag.
 */
package com.zalrebex.zangi.extended.dragview;

import android.view.DragEvent;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * Drop target of one row. An item dropped on the row, from the same list, moves to the row's
 * place and the list's adapter is told to redraw.
 */
public class DragItemListener implements View.OnDragListener {

    private final DragListItem item;

    public DragItemListener(DragListItem item) {
        this.item = item;
    }

    @Override
    public boolean onDrag(View v, DragEvent event) {
        // Returning true on the drag-start event is what keeps drop events coming to this view, so
        // every non-drop action returns true.
        if (event.getAction() != DragEvent.ACTION_DROP) {
            return true;
        }
        // A drag started without a DragState is not one of these rows; false reports the drop as
        // not handled.
        if (!(event.getLocalState() instanceof DragState)) {
            return false;
        }
        DragState state = (DragState) event.getLocalState();
        DragListItem dragged = state.getItem();
        List<DragListItem> list = state.getList();
        if (dragged == null || dragged == item || list == null) {
            return true;
        }
        // Both indices are taken before removal, e.g. in [A,B,C,D] dropping A (0) on C (2) gives
        // [B,C,D] then [B,C,A,D], while dropping D (3) on B (1) gives [A,D,B,C].
        int to = list.indexOf(item);
        int from = list.indexOf(dragged);
        // An item missing from the list, such as a row from another list, is refused.
        if (to < 0 || from < 0) {
            return false;
        }
        list.remove(from);
        list.add(to, dragged);
        // Only the row's direct parent is checked; any other adapter leaves the list changed but
        // not redrawn.
        ViewParent parent = v.getParent();
        if (parent instanceof AdapterView && ((AdapterView<?>) parent).getAdapter() instanceof BaseAdapter) {
            ((BaseAdapter) ((AdapterView<?>) parent).getAdapter()).notifyDataSetChanged();
        }
        return true;
    }
}
