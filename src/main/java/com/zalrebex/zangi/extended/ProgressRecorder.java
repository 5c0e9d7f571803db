package com.zalrebex.zangi.extended;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.zalrebex.zangi.ZangiEngine;
import com.bibimessenger.bibi.R;

/**
 * The hold-to-record button: a round button in the middle of the view. It is in record state
 * while the finger is on the round button; sliding off it leaves that state, and releasing there
 * discards the take. While a take runs the button is drawn larger, and grey when the finger is
 * off it.
 */
public class ProgressRecorder extends View {

    private final Paint buttonPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int buttonAlpha = 0xff;
    private boolean recording = false;
    private boolean record = false;

    public ProgressRecorder(Context context) {
        super(context);
    }

    public ProgressRecorder(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * The listener gets every touch of the view; null leaves the button unresponsive.
     */
    public void setTouchListener(OnTouchListener listener) {
        setOnTouchListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Kept before the touch listener runs, so isRecord() answers for this event.
        record = isOnButton(event.getX(), event.getY());
        return super.dispatchTouchEvent(event);
    }

    /** True while the last touch is on the round button. */
    public boolean isRecord() {
        return record;
    }

    public void startRecord() {
        recording = true;
        invalidate();
    }

    /** Ends the take of the engine's record service and draws the button at rest. */
    public void stopRecord() {
        recording = false;
        ZangiEngine.getInstance().getRecordService().stopRecording();
        invalidate();
    }

    /** The button's opacity, 0 to 0xff. */
    public void setButtonAlpha(int alpha) {
        buttonAlpha = alpha;
        invalidate();
    }

    /** Redraws the button for the record state of the last touch. */
    public void moveStateDrawing() {
        invalidate();
    }

    private float getButtonRadius() {
        float radius = Math.min(getWidth(), getHeight()) / 4f;
        return recording ? radius * 1.5f : radius;
    }

    private boolean isOnButton(float x, float y) {
        float dx = x - getWidth() / 2f;
        float dy = y - getHeight() / 2f;
        float radius = getButtonRadius();
        return dx * dx + dy * dy <= radius * radius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int color = recording && !record ? Color.GRAY : getResources().getColor(R.color.app_main_color);
        buttonPaint.setColor(color);
        buttonPaint.setAlpha(buttonAlpha);
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getButtonRadius(), buttonPaint);
    }
}
