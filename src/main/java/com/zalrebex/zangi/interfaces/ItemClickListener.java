package com.zalrebex.zangi.interfaces;

import android.view.View;

/**
 * Click and long click on a list row.
 */
public interface ItemClickListener {

    void onItemClick(View view, int position);

    void onItemLongClick(View view, int position);
}
