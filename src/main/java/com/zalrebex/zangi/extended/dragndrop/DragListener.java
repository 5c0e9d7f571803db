package com.zalrebex.zangi.extended.dragndrop;

import android.view.View;
import android.widget.ListView;

/**
 * Follows a drag in a DragNDropListView: its start and end on the dragged row's view, and each
 * move over another row.
 */
public interface DragListener {

    void onStartDrag(View itemView);

    /** The row at position from is being dragged over position to. */
    void onDrag(int from, int to, ListView listView);

    void onStopDrag(View itemView);
}
