/*
 * Builds a contact-info number row in code: a text column of number, label and status, then a
 * favorite star and a message button. configureItem copies a ContactItem into the views and keeps
 * it, so a delegate can read it back through getItemSource. A row tap, a long press and a tap on
 * the message button each reach a weakly held delegate with this row, through separate methods.
 */
package com.zalrebex.zangi.items;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

/**
 * A number row of the contact info screen, built in code: the number with its label, the
 * owner's status, a favorite star and a message button. A tap on the row, a long press and a tap
 * on the button each tell the delegate.
 */
public class InfoNumberItem extends LinearLayout {

    /**
     * Told about the row's gestures.
     */
    public interface InfoNumberItemDelegate {
        /** The row was tapped. */
        void onItemClicked(InfoNumberItem item);

        /** The row was long-pressed. */
        void onItemLongClicked(InfoNumberItem item);

        /** The row's message button was tapped. */
        void onItemSelected(InfoNumberItem item);
    }

    private final TextView numberView;
    private final TextView labelView;
    private final TextView statusView;
    private final ImageView favoriteView;
    private final ImageView actionView;
    /**
     * Weak so the row does not keep the delegate alive; after it is collected, gestures do
     * nothing.
     */
    private WeakReference<InfoNumberItemDelegate> delegate;
    /**
     * Null until configureItem runs, so getItemSource returns null before then.
     */
    private ContactItem itemSource;

    public InfoNumberItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        // The text column starts 25 dp from the left; the right edge has 16 dp.
        setPadding(dp(25), dp(8), dp(16), dp(8));

        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        numberView = new TextView(context);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        texts.addView(numberView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        texts.addView(labelView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        texts.addView(statusView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 lets the text column take all the width not used by the star
        // and the button, keeping them at the right edge.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        favoriteView = new ImageView(context);
        // Star and chat icons are platform drawables, so no app resource is needed.
        favoriteView.setImageResource(android.R.drawable.btn_star_big_on);
        addView(favoriteView, new LayoutParams(dp(24), dp(24)));

        actionView = new ImageView(context);
        actionView.setImageResource(android.R.drawable.sym_action_chat);
        actionView.setPadding(dp(12), dp(8), 0, dp(8));
        // The button has its own listener and so consumes its tap: a tap there gives only
        // onItemSelected, never onItemClicked.
        actionView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoNumberItemDelegate d = getDelegate();
                if (d != null) {
                    d.onItemSelected(InfoNumberItem.this);
                }
            }
        });
        addView(actionView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoNumberItemDelegate d = getDelegate();
                if (d != null) {
                    d.onItemClicked(InfoNumberItem.this);
                }
            }
        });
        setOnLongClickListener(new OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                InfoNumberItemDelegate d = getDelegate();
                if (d != null) {
                    d.onItemLongClicked(InfoNumberItem.this);
                }
                // Returning true consumes the long press, so no click is also delivered when the
                // finger lifts.
                return true;
            }
        });
    }

    /** Shows the number row; a current number is shown in bold. */
    public void configureItem(ContactItem item) {
        itemSource = item;
        numberView.setText(item.getNumber());
        // Set on every call, so a reused row does not stay bold after showing a current number.
        numberView.setTypeface(null, item.isCurrent() ? Typeface.BOLD : Typeface.NORMAL);
        labelView.setText(item.getLabel());
        // Label and status are hidden when null or empty, e.g. a null status takes no space in the
        // column.
        labelView.setVisibility(TextUtils.isEmpty(item.getLabel()) ? GONE : VISIBLE);
        statusView.setText(item.getStatus());
        statusView.setVisibility(TextUtils.isEmpty(item.getStatus()) ? GONE : VISIBLE);
        // The star shows only for favorites and is hidden otherwise, so reused rows reset it.
        favoriteView.setVisibility(item.isFavorite() ? VISIBLE : GONE);
        // Only the app's users can be messaged: the message button marks them.
        actionView.setVisibility(item.isZangi() ? VISIBLE : GONE);
    }

    /** The item the row shows. */
    public ContactItem getItemSource() {
        return itemSource;
    }

    public void setDelegate(WeakReference<InfoNumberItemDelegate> delegate) {
        this.delegate = delegate;
    }

    /**
     * Reads the weak reference on each gesture, so a delegate set after construction is used.
     */
    private InfoNumberItemDelegate getDelegate() {
        return delegate != null ? delegate.get() : null;
    }

    /**
     * Converts dp to pixels, rounded, e.g. 25 dp at density 1.5 gives 37.5, rounded to 38 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
