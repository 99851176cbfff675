package com.almero.server.aot;

import android.view.MotionEvent;
import android.view.Window;

import java.util.WeakHashMap;

/**
 * The phone's rear touch pad: a window registers its callback here, and the pad's driver delivers
 * each gesture to the callback of the window it belongs to.
 */
public final class RearTouch {
    private static final WeakHashMap<Window, RearCallback> sCallbacks = new WeakHashMap<Window, RearCallback>();

    public interface RearCallback {
        boolean onRearTouchEvent(MotionEvent event);

        boolean onTouchDown(MotionEvent ev);

        boolean onTouchUp(MotionEvent ev);

        void onLongPress(MotionEvent ev);

        void onLongPressWithGyroscope(MotionEvent ev);

        boolean onFlingLeft(MotionEvent ev1, MotionEvent ev2, float vx);

        boolean onFlingRight(MotionEvent ev1, MotionEvent ev2, float vx);

        boolean onFlingUp(MotionEvent ev1, MotionEvent ev2, float vy);

        boolean onFlingDown(MotionEvent ev1, MotionEvent ev2, float vy);

        boolean onDoubleTap(MotionEvent ev);

        boolean onScratchEvent(MotionEvent ev1, MotionEvent ev2);
    }

    private RearTouch() {
    }

    public static void setRearCallback(Window window, RearCallback callback) {
        sCallbacks.put(window, callback);
    }

    public static RearCallback getRearCallback(Window window) {
        return sCallbacks.get(window);
    }
}
