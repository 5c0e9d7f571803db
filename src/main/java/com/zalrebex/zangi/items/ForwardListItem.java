/*
 * Builds one forward-list row in code, its layout fixed by the type passed at construction: title
 * rows hold bold text and take no taps, create-contact rows show a named string resource, and chat
 * or contact rows show a name, an optional number line and a check box. configureItem must be
 * given data for that same type; it fills the text and sets the checked state. A tap flips the
 * check box first and then tells the weakly held delegate the row's position.
 */
package com.zalrebex.zangi.items;

import android.app.Activity;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zalrebex.zangi.core.model.contact.ZangiContact;
import com.zalrebex.zangi.core.model.contact.ZangiNumber;
import com.zalrebex.zangi.core.model.sms.SmsConversation;
import com.zalrebex.zangi.utils.ForwardInfo;
import com.zalrebex.zangi.utils.ForwardInfo.ForwardItemType;

import java.lang.ref.WeakReference;
import java.util.List;

/**
 * A row of the forward list, built in code for its type: a section title, the create-contact
 * row, or a chat or contact with a name, a number line and a check box. A tap on a chat or
 * contact row flips its check box and then tells the delegate.
 */
public class ForwardListItem extends LinearLayout {

    /**
     * Told when a row is tapped.
     */
    public interface ItemDelegate {
        void onItemClicked(int position, ForwardListItem item);
    }

    /**
     * Final, so a row never changes type; the adapter has to create a separate row for each type.
     */
    private final ForwardItemType type;
    private final TextView titleView;
    /**
     * This and checkBox stay null for title and create-contact rows; only the chat and contact
     * branch of configureItem uses numberView, and checkBox is null-checked.
     */
    private TextView numberView;
    private CheckBox checkBox;
    private WeakReference<ItemDelegate> delegate;
    private int position;
    /**
     * Kept apart from the check box so isChecked answers for every type; it changes only through
     * setChecked.
     */
    private boolean checked;

    public ForwardListItem(Activity activity, ForwardItemType type) {
        super(activity);
        this.type = type;
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
        int padding = dp(16);

        titleView = new TextView(activity);
        titleView.setSingleLine(true);
        titleView.setEllipsize(TextUtils.TruncateAt.END);

        // The early return leaves title rows without a click listener.
        if (type == ForwardItemType.TITLE_TYPE) {
            setPadding(padding, dp(12), padding, dp(4));
            titleView.setTypeface(Typeface.DEFAULT_BOLD);
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
            addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return;
        }

        setPadding(padding, dp(10), padding, dp(10));
        setClickable(true);
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onRowClicked();
            }
        });

        if (type == ForwardItemType.CREATE_CONTACT_TYPE) {
            titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Looked up by name at runtime, giving 0 when no such string exists; the title is then
            // left empty, since setText with id 0 throws.
            int label = getResources().getIdentifier("create_new_contact", "string", activity.getPackageName());
            if (label != 0) {
                titleView.setText(label);
            }
            addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
            return;
        }

        LinearLayout texts = new LinearLayout(activity);
        texts.setOrientation(VERTICAL);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        texts.addView(titleView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        numberView = new TextView(activity);
        numberView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        numberView.setSingleLine(true);
        numberView.setEllipsize(TextUtils.TruncateAt.END);
        texts.addView(numberView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight 1 gives the text column all the space left over, so the check box
        // stays at the right edge and long texts are ellipsized.
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        checkBox = new CheckBox(activity);
        // Not clickable or focusable, so touches reach the row, whose listener flips the state and
        // the box together and tells the delegate; otherwise a tap on the box would flip it alone.
        checkBox.setClickable(false);
        checkBox.setFocusable(false);
        addView(checkBox, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void setDelegate(WeakReference<ItemDelegate> delegate) {
        this.delegate = delegate;
    }

    /** Shows the row's data; position is what the delegate is given on a tap. */
    public void configureItem(ForwardInfo info, int position) {
        // Stored before the early returns, so create-contact taps also report the current
        // position.
        this.position = position;
        if (type == ForwardItemType.TITLE_TYPE) {
            titleView.setText(info.getTitle());
            return;
        }
        if (type == ForwardItemType.CREATE_CONTACT_TYPE) {
            return;
        }
        ZangiContact contact = info.getContact();
        SmsConversation conversation = info.getConversation();
        String name = "";
        String number = "";
        if (contact != null) {
            name = contact.getDisplayName();
            // Picked numbers come first, joined with ", ", e.g. "111" and "222" become "111, 222";
            // without any, the first number's full form is used, or its plain number when the full
            // form is null.
            List<String> selected = info.getSelectedNumbers();
            if (!selected.isEmpty()) {
                number = TextUtils.join(", ", selected);
            } else if (contact.getNumbers() != null && !contact.getNumbers().isEmpty()) {
                ZangiNumber first = contact.getNumbers().get(0);
                number = first.getFullNumber() != null ? first.getFullNumber() : first.getNumber();
            }
        } else if (conversation != null) {
            if (!TextUtils.isEmpty(conversation.getConversationName())) {
                name = conversation.getConversationName();
            } else if (!TextUtils.isEmpty(conversation.displayName)) {
                name = conversation.displayName;
            } else {
                name = conversation.getDisplayNumber();
            }
            // Group chats show no number line.
            number = conversation.isGroup() ? "" : conversation.getDisplayNumber();
        }
        titleView.setText(name);
        numberView.setText(number);
        // The number line is hidden when empty or equal to the name, e.g. a chat named by its own
        // number would otherwise show it twice.
        numberView.setVisibility(TextUtils.isEmpty(number) || TextUtils.equals(number, name) ? GONE : VISIBLE);
        // Applies the model's state, so a reused row does not keep the previous row's check.
        setChecked(info.isChecked());
    }

    public ForwardItemType getType() {
        return type;
    }

    public boolean isChecked() {
        return checked;
    }

    /**
     * Works on every type; rows without a check box just record the value.
     */
    public void setChecked(boolean checked) {
        this.checked = checked;
        if (checkBox != null) {
            checkBox.setChecked(checked);
        }
    }

    /**
     * The state flips before the delegate is called, so the delegate reads the new value from
     * isChecked; create-contact rows have no box and only notify.
     */
    private void onRowClicked() {
        if (checkBox != null) {
            setChecked(!checked);
        }
        ItemDelegate d = delegate != null ? delegate.get() : null;
        if (d != null) {
            d.onItemClicked(position, this);
        }
    }

    /**
     * Converts dp to pixels, rounded, e.g. 10 dp at density 2.0 gives 20 px.
     */
    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
