package com.zalrebex.zangi.extended.dragndrop;

/**
 * Told when a dragged row of a DragNDropListView is dropped.
 */
public interface DropListener {

    /** The row at position from was dropped at position to. */
    void onDrop(int from, int to);
}
