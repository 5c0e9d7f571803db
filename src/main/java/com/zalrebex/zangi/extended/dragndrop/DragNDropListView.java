/*
 * Takes over touch handling when a press lands on a row's handle. It snapshots the row into a
 * bitmap, tracks the finger's height while moving and reports each hovered position to the
 * DragListener. On release it reports start and end positions to the DropListener. Other touches
 * pass to ListView untouched. dispatchDraw paints the snapshot over the rows for as long as a drag
 * lasts.
 */
package com.zalrebex.zangi.extended.dragndrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are reordered by dragging. A touch that starts on the left quarter of a
 * row (its handle) picks the row up; an image of it follows the finger, and lifting the finger
 * over another row drops it there. Footer rows can be neither picked up nor dropped on.
 */
public class DragNDropListView extends ListView {

    /**
     * True from a pickup until ACTION_UP or ACTION_CANCEL, and only then are moves handled here.
     */
    private boolean dragMode;
    private int startPosition = INVALID_POSITION;
    /**
     * Distance from the row's top to the touch point, so the image keeps the same spot under the
     * finger.
     */
    private int dragPointOffset;
    private int dragY;
    private View dragView;
    private Bitmap dragBitmap;

    private DropListener dropListener;
    private RemoveListener removeListener;
    private DragListener dragListener;

    public DragNDropListView(Context context) {
        super(context);
    }

    public DragNDropListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DragNDropListView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setDropListener(DropListener listener) {
        dropListener = listener;
    }

    /** Kept with the list; a drag here only reorders rows. */
    public void setRemoveListener(RemoveListener listener) {
        removeListener = listener;
    }

    public void setDragListener(DragListener listener) {
        dragListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        int x = (int) ev.getX();
        int y = (int) ev.getY();

        // The handle is the left quarter, e.g. a 400 px wide list picks rows up only for x below
        // 100.
        if (action == MotionEvent.ACTION_DOWN && x < getWidth() / 4) {
            int position = pointToPosition(x, y);
            // Excludes footer positions: with 10 items of which 1 is a footer, positions 0 to 8
            // qualify.
            if (position != INVALID_POSITION && position < getCount() - getFooterViewsCount()) {
                // getChildAt counts visible children only, so position 12 with first visible 10
                // gives child 2. A row of zero size is skipped because no bitmap can be made for
                // it.
                View item = getChildAt(position - getFirstVisiblePosition());
                if (item != null && item.getWidth() > 0 && item.getHeight() > 0) {
                    dragMode = true;
                    startPosition = position;
                    dragPointOffset = y - item.getTop();
                    startDrag(item, y);
                    // Consuming the down keeps ListView from starting its own press or scroll for
                    // this gesture.
                    return true;
                }
            }
        }
        if (!dragMode) {
            return super.onTouchEvent(ev);
        }

        switch (action) {
            case MotionEvent.ACTION_MOVE: {
                dragY = y;
                int over = pointToPosition(x, y);
                if (over != INVALID_POSITION && dragListener != null) {
                    // Always reports the original start position, not the last hovered one, and
                    // may repeat the same pair on successive moves.
                    dragListener.onDrag(startPosition, over, this);
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                // Both positions are read before stopDrag resets startPosition.
                int end = pointToPosition(x, y);
                int start = startPosition;
                stopDrag();
                // A cancel ends the drag without a drop, and a release outside any row gives
                // INVALID_POSITION, so nothing is dropped.
                if (action == MotionEvent.ACTION_UP && end != INVALID_POSITION && dropListener != null) {
                    dropListener.onDrop(start, end);
                }
                break;
            }
            default:
                break;
        }
        return true;
    }

    private void startDrag(View item, int y) {
        dragView = item;
        // The image is taken before the listener hides the row.
        dragBitmap = Bitmap.createBitmap(item.getWidth(), item.getHeight(), Bitmap.Config.ARGB_8888);
        // Draws the row as it looks now into the snapshot.
        item.draw(new Canvas(dragBitmap));
        dragY = y;
        if (dragListener != null) {
            dragListener.onStartDrag(item);
        }
        invalidate();
    }

    private void stopDrag() {
        // The listener gets back the same view it got in onStartDrag.
        if (dragListener != null && dragView != null) {
            dragListener.onStopDrag(dragView);
        }
        dragMode = false;
        startPosition = INVALID_POSITION;
        dragView = null;
        dragBitmap = null;
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (dragBitmap != null) {
            // Drawn after the rows so it lies on top, at the left edge. With the row top at 200
            // and the touch at 230, the offset is 30, and a finger at 300 puts the image top at
            // 270.
            canvas.drawBitmap(dragBitmap, 0, dragY - dragPointOffset, null);
        }
    }
}
