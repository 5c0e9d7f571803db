package com.zalrebex.zangi.listeners;

/**
 * Click on the item at a position.
 */
public interface OnItemClickListener {

    void onClick(int position);
}
