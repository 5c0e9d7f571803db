/*
 * Serves as a LinearLayout that only carries a reference to a ListView set from outside, adding no
 * drawing or touch behavior of its own.
 */
package com.zalrebex.zangi.extended.dragview;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.ListView;

/**
 * A drop panel: a LinearLayout that keeps the list view its dropped items go to.
 */
public class LinearLayoutListView extends LinearLayout {

    /**
     * Null until setListView is called, so getListView returns null before then.
     */
    private ListView listView;

    public LinearLayoutListView(Context context) {
        super(context);
    }

    public LinearLayoutListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LinearLayoutListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListView(ListView listView) {
        this.listView = listView;
    }

    public ListView getListView() {
        return listView;
    }
}
