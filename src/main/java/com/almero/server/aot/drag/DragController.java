package com.almero.server.aot.drag;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Follows a drag that an item's long press starts (shaped like the stock launcher's drag controller):
 * the drag layer hands it the touches; over another item it rearranges the two and marks the order
 * dirty, near an edge it scrolls the page, on the drop it shows the item again and tells the layer.
 */
public class DragController {
    public static final int DRAG_ACTION_MOVE = 0;

    // how close to an edge, in dp, a drag scrolls the page
    static final int SCROLL_ZONE = 20;

    final int mScrollZone;
    View mScrollView;
    DragScroller mDragScroller;
    DragLayer mDragListener;
    DragLayer mDragLayer;

    View mDragView;
    View mLastTarget;
    boolean mDragging;
    boolean mDirty;
    boolean mInScrollZone;

    public DragController(Context context) {
        // Converts dp to px and truncates, e.g. a density of 2.0 gives 40 px.
        mScrollZone = (int) (SCROLL_ZONE * context.getResources().getDisplayMetrics().density);
    }

    public void setScrollView(View scrollView) {
        mScrollView = scrollView;
    }

    public void setDragScroller(DragScroller scroller) {
        mDragScroller = scroller;
    }

    public void setDragListener(DragLayer listener) {
        mDragListener = listener;
    }

    public void setDragLayer(DragLayer dragLayer) {
        mDragLayer = dragLayer;
    }

    public void startDrag(View view, DragSource source, Object dragInfo, int dragAction) {
        mDragView = view;
        mLastTarget = null;
        mInScrollZone = false;
        mDragging = true;
    }

    public boolean isDragging() {
        return mDragging;
    }

    public boolean isDirty() {
        return mDirty;
    }

    public void setDirty(boolean dirty) {
        mDirty = dirty;
    }

    /** A touch of the drag layer, in its coordinates; true while a drag takes it. */
    public boolean onTouchEvent(MotionEvent ev) {
        // Returning false lets the layer handle touches normally while no drag is running.
        if (!mDragging) {
            return false;
        }
        int x = (int) ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_MOVE:
                View target = mDragLayer.findItemAt(x, (int) ev.getY());
                // Only a newly entered item triggers a rearrange, so resting over one item swaps
                // once instead of on every move.
                if (target != null && target != mDragView && target != mLastTarget) {
                    mDragLayer.rearrange(mDragView, target);
                    mDirty = true;
                }
                mLastTarget = target;
                // There is a zone at each side of mScrollView's width, while x is in drag layer
                // coordinates.
                boolean inZone = x < mScrollZone || x > mScrollView.getWidth() - mScrollZone;
                // Scrolls once each time the touch enters a zone; to scroll again it must leave
                // the zone and come back.
                if (inZone && !mInScrollZone) {
                    if (x < mScrollZone) {
                        mDragScroller.scrollLeft();
                    } else {
                        mDragScroller.scrollRight();
                    }
                }
                mInScrollZone = inZone;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mDragging = false;
                mDragView.setVisibility(View.VISIBLE);
                // UP reports a drop and CANCEL reports a cancel; in both cases the item is shown
                // again first.
                mDragListener.dragEnded(ev.getAction() == MotionEvent.ACTION_UP
                        ? DragLayer.DRAG_STATE_DROP : DragLayer.DRAG_STATE_CANCEL);
                break;
        }
        return true;
    }
}
