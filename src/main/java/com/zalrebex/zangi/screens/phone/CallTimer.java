package com.zalrebex.zangi.screens.phone;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.TextView;

import com.bibimessenger.bibi.R;

import java.util.Locale;

/**
 * The status line of the call screen: the state of the call in text, and once the call is
 * answered the time it has lasted (m:ss), counted each second.
 */
public class CallTimer extends TextView {

    private long connectTime;
    private boolean offline;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            showTime();
        }
    };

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
        stop();
        setText(text);
    }

    /** Counts the call's time from connectTime (SystemClock.elapsedRealtime() ms). */
    public void start(long connectTime) {
        this.connectTime = connectTime;
        showTime();
    }

    public void stop() {
        connectTime = 0;
        removeCallbacks(tick);
    }

    private void showTime() {
        removeCallbacks(tick);
        if (connectTime == 0) {
            return;
        }
        if (offline) {
            setText(R.string.not_connected);
        } else {
            long seconds = Math.max(0, (SystemClock.elapsedRealtime() - connectTime) / 1000);
            setText(String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60));
        }
        postDelayed(tick, 1000);
    }

    /** The connection to the server was lost (connect false) or is back: the line says so. */
    public void connectionStatusChanged(boolean connect, Boolean is) {
        offline = !connect;
        showTime();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeCallbacks(tick);
    }
}
