package com.zalrebex.zangi.screens.phone;

import android.view.MotionEvent;
import android.view.View;

import com.zalrebex.zangi.enums.CallAction;
import com.zalrebex.zangi.interfaces.CallActionListener;

/**
 * Turns swipes on the incoming-call screen into call actions: right accepts, left declines and up
 * answers with a message. A swipe counts once it covers a quarter of the container.
 */
public class SwipeController {

    private final View container;
    private final CallActionListener listener;
    private float downX;
    private float downY;

    public SwipeController(View container, CallActionListener listener) {
        this.container = container;
        this.listener = listener;
    }

    /**
     * Starts listening to touches on the container.
     */
    public void start() {
        container.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getX();
                        downY = event.getY();
                        return true;
                    case MotionEvent.ACTION_UP:
                        onSwipe(event.getX() - downX, event.getY() - downY);
                        return true;
                    default:
                        return true;
                }
            }
        });
    }

    private void onSwipe(float dx, float dy) {
        float minX = container.getWidth() / 4f;
        float minY = container.getHeight() / 4f;
        if (Math.abs(dx) >= Math.abs(dy)) {
            if (dx > minX) {
                listener.onPointEvent(CallAction.ACCEPT);
            } else if (dx < -minX) {
                listener.onPointEvent(CallAction.DECLINE);
            }
        } else if (dy < -minY) {
            listener.onPointEvent(CallAction.MESSAGE);
        }
    }

    /**
     * Stops listening; the owner calls it when its view goes away.
     */
    @Override
    public void finalize() {
        container.setOnTouchListener(null);
    }
}
