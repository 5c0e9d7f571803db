package com.zalrebex.zangi.screens.phone;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * The status line of the call screen: the state of the call in text.
 */
public class CallTimer extends TextView {

    public CallTimer(Context context) {
        super(context);
    }

    public CallTimer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CallTimer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setCallText(String text) {
        setText(text);
    }

    public void connectionStatusChanged(boolean connect, Boolean is) {
        // TODO(calls)
    }
}
