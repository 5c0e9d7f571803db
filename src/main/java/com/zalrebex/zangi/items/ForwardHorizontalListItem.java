/*
 * Builds a rounded chip in code with a name label and a remove mark, for a RecyclerView strip.
 * configureItem fills the name from a ForwardInfo and records the index; a tap anywhere on the
 * chip passes that index to a delegate held through a weak reference. Because the index is
 * captured when configured, the owner must configure chips again after they shift, or taps report
 * stale positions.
 */
package com.zalrebex.zangi.items;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.utils.ForwardInfo;

import java.lang.ref.WeakReference;

/**
 * A chip of the forward screen's selection strip: the target's name and a remove mark. A tap
 * tells the delegate the chip's index.
 */
public class ForwardHorizontalListItem extends LinearLayout {

    /**
     * Told when a chip is tapped.
     */
    public interface ForwardItemDelegate {
        void onItemSelected(int index);
    }

    private final TextView nameView;
    /**
     * Weak so the chip does not keep the delegate alive; once it is collected or never set, taps
     * do nothing.
     */
    private WeakReference<ForwardItemDelegate> delegate;
    private int index;

    public ForwardHorizontalListItem(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // RecyclerView layout params let the chip be added directly as a RecyclerView row; margins
        // and padding are in dp.
        RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.WRAP_CONTENT);
        params.setMargins(dp(4), dp(6), dp(4), dp(6));
        setLayoutParams(params);
        setPadding(dp(12), dp(6), dp(8), dp(6));

        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(dp(16));
        background.setColor(Color.parseColor("#E6E9ED"));
        setBackground(background);

        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        nameView.setSingleLine(true);
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        // Names wider than 140 dp are cut with an ellipsis at the end, on one line.
        nameView.setMaxWidth(dp(140));
        addView(nameView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        // The remove mark has no click listener of its own, so a tap on it falls through to the
        // chip and reports the same index as a tap on the name.
        TextView removeView = new TextView(context);
        removeView.setText("\u00D7");
        removeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        removeView.setPadding(dp(8), 0, 0, 0);
        addView(removeView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The delegate is read at tap time, so a delegate set after construction is still
                // used.
                ForwardItemDelegate d = delegate != null ? delegate.get() : null;
                if (d != null) {
                    d.onItemSelected(index);
                }
            }
        });
    }

    /** Shows the target's name; index is what the delegate is given on a tap. */
    public void configureItem(ForwardInfo info, int index) {
        this.index = index;
        ZangiContact contact = info.getContact();
        SmsConversation conversation = info.getConversation();
        // The contact's display name wins; otherwise the conversation name, then its displayName,
        // then its display number, e.g. a conversation with an empty name and empty displayName
        // shows its number. With neither contact nor conversation the name stays empty.
        String name = "";
        if (contact != null) {
            name = contact.getDisplayName();
        } else if (conversation != null) {
            if (!TextUtils.isEmpty(conversation.getConversationName())) {
                name = conversation.getConversationName();
            } else if (!TextUtils.isEmpty(conversation.displayName)) {
                name = conversation.displayName;
            } else {
                name = conversation.getDisplayNumber();
            }
        }
        nameView.setText(name);
    }

    public void setDelegate(WeakReference<ForwardItemDelegate> delegate) {
        this.delegate = delegate;
    }

    /**
     * Converts dp to pixels, rounded, e.g. 12 dp at density 1.5 gives 18 px and 4 dp at density
     * 1.5 gives 6 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
