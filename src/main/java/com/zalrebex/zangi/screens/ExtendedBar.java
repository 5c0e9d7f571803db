package com.zalrebex.zangi.screens;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bibimessenger.bibi.R;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The bar that replaces the toolbar while list items are selected: a close button, the count of
 * selected items, then one button per entry of the map (button id to icon), in the map's order.
 * Each button reports its id to the delegate; the close button reports 0.
 */
public class ExtendedBar extends LinearLayout {

    public interface ExtendedBarListener {
        void buttonsClick(int buttonId);
    }

    private ExtendedBarListener delegate;
    private final TextView countOfSelectionTextView;

    public ExtendedBar(Context context, LinkedHashMap buttons) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setBackgroundColor(getResources().getColor(R.color.app_main_color));
        setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        int buttonSize = (int) (48 * getResources().getDisplayMetrics().density);
        addView(createButton(0, android.R.drawable.ic_menu_close_clear_cancel), buttonSize, buttonSize);

        countOfSelectionTextView = new TextView(context);
        countOfSelectionTextView.setTextColor(Color.WHITE);
        countOfSelectionTextView.setTextSize(20);
        countOfSelectionTextView.setText("1");
        addView(countOfSelectionTextView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        for (Object entry : buttons.entrySet()) {
            Map.Entry button = (Map.Entry) entry;
            addView(createButton((Integer) button.getKey(), (Integer) button.getValue()), buttonSize, buttonSize);
        }
    }

    private ImageButton createButton(final int buttonId, int iconRes) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(iconRes);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setScaleType(ImageView.ScaleType.FIT_CENTER);
        int padding = (int) (4 * getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        button.setTag(buttonId);
        button.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (delegate != null) {
                    delegate.buttonsClick(buttonId);
                }
            }
        });
        return button;
    }

    public void setDelegate(ExtendedBarListener delegate) {
        this.delegate = delegate;
    }

    public TextView getCountOfSelectionTextView() {
        return countOfSelectionTextView;
    }

    /**
     * Shows or hides the button with the given id, if the bar has one.
     */
    public void setButtonVisible(boolean show, int buttonId) {
        View button = getItemByTag(buttonId);
        if (button != null) {
            button.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public View getItemByTag(int buttonId) {
        return findViewWithTag(buttonId);
    }
}
