package com.zalrebex.zangi.interfaces;

import java.util.List;

/**
 * Keeps the multi-selection of a list, by item id.
 */
public interface SelectionListener {

    /** Selects the item, or deselects it when it was selected; returns whether it is selected now. */
    boolean toggleSelection(String itemId);

    boolean hasSelection();

    boolean isSelected(String itemId);

    List<String> getSelectedIds();
}
