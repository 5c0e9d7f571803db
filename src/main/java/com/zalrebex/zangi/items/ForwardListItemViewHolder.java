package com.zalrebex.zangi.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holds a row view built in code (a forward row, a selection chip or a contact number row).
 */
public class ForwardListItemViewHolder extends RecyclerView.ViewHolder {

    public ForwardListItemViewHolder(View itemView) {
        super(itemView);
    }
}
