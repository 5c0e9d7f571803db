package com.zalrebex.zangi.items;

import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Holder of one row of the conversation list. The row view is the adapter's.
 */
public class ConversationListItem extends RecyclerView.ViewHolder {

    public ConversationListItem(View itemView) {
        super(itemView);
    }
}
