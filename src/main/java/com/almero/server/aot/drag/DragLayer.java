/*
 * A FrameLayout that, while its DragController reports a drag, takes every touch from its children
 * and passes it to the controller. The package-private findItemAt, rearrange and dragEnded let the
 * drag code locate the visible AotItem under a point, move an item within the AotContainer, and
 * report the drag's end to the set Callback. The controller, child layout and callback are set
 * separately after inflation.
 */
package com.almero.server.aot.drag;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.almero.server.aot.menu.AotContainer;
import com.almero.server.aot.menu.AotItem;

/** The picker's layer that takes the touches while an item is dragged, and hands them to the controller. */
public class DragLayer extends FrameLayout {
    /**
     * The two end states a Callback receives.
     */
    public static final int DRAG_STATE_DROP = 2;
    public static final int DRAG_STATE_CANCEL = 3;

    /** Told when a drag ends: DRAG_STATE_DROP or DRAG_STATE_CANCEL. */
    public static interface Callback {
        boolean dragHandler(int state);
    }

    DragController mDragController;
    AotContainer mChildLayout;
    Callback mCallback;

    public DragLayer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDragController(DragController controller) {
        mDragController = controller;
    }

    public void setChildLayout(AotContainer childLayout) {
        mChildLayout = childLayout;
    }

    public void setDragLayerCallback(Callback callback) {
        mCallback = callback;
    }

    /** The items are being rearranged while the controller drags one. */
    public boolean changeModeToEdit(View container) {
        // Requires setDragController first; the container argument is not read.
        return mDragController.isDragging();
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true takes the rest of the gesture from the child that would receive it and
        // sends it to this layer's onTouchEvent; with no controller this acts as a plain
        // FrameLayout.
        return mDragController != null && mDragController.isDragging() || super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Same precedence as the intercept: the controller's true result consumes the event,
        // otherwise FrameLayout handles it.
        return mDragController != null && mDragController.onTouchEvent(ev) || super.onTouchEvent(ev);
    }

    /** The shown item under (x, y) of this layer, or null. */
    View findItemAt(int x, int y) {
        // One Rect reused for every item: getDrawingRect fills it in the item's own coordinates,
        // then offsetDescendantRectToMyCoords shifts it into this layer's, the space x and y are
        // in.
        Rect rect = new Rect();
        for (int page = 0; page < mChildLayout.getChildCount(); page++) {
            // Each child of the container must be a ViewGroup page of items; any other child
            // throws ClassCastException.
            ViewGroup items = (ViewGroup) mChildLayout.getChildAt(page);
            for (int i = 0; i < items.getChildCount(); i++) {
                View item = items.getChildAt(i);
                if (item instanceof AotItem && item.getVisibility() == View.VISIBLE) {
                    item.getDrawingRect(rect);
                    // The item must be a descendant of this layer, or this throws
                    // IllegalArgumentException, so mChildLayout has to sit inside it.
                    offsetDescendantRectToMyCoords(item, rect);
                    // Pages and items are searched in child order and the first hit returns, so
                    // where two visible items overlap, the one found first wins.
                    if (rect.contains(x, y)) {
                        return item;
                    }
                }
            }
        }
        return null;
    }

    void rearrange(View src, View target) {
        mChildLayout.rearrangeAotItem(src, target);
    }

    void dragEnded(int state) {
        // With no callback the end of a drag goes unreported; the callback's boolean result is not
        // used.
        if (mCallback != null) {
            mCallback.dragHandler(state);
        }
    }
}
