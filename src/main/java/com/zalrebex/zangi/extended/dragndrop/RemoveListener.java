package com.zalrebex.zangi.extended.dragndrop;

/**
 * Told when a row of a DragNDropListView is to be removed. Listeners that don't care need not
 * write anything.
 */
public interface RemoveListener {

    default void onRemove(int which) {
    }
}
