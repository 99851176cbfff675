/*
 * A Dialog that takes its window type from the AlwaysOnTopService that owns it and sits under a
 * window token supplied later. Each key, touch, trackball and generic-motion event goes first to
 * an optional Window.Callback. The Dialog's own dispatch sees an event only when no callback is
 * set or the callback returns false.
 */
package android.alwaysontopservice;

import android.app.Dialog;
import android.content.Context;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.Window;
import android.view.WindowManager;

/**
 * The window an always-on-top app shows, shaped like SoftInputWindow: each window event goes to the
 * service first, and to the Dialog's own handling when the service declines it.
 */
public class AlwaysOnTopWindow extends Dialog {
    /**
     * Reset on every focus change, so key tracking (a long press, or an up that follows a down)
     * begun before focus moved is dropped.
     */
    final KeyEvent.DispatcherState mDispatcherState;
    /**
     * May stay null; each dispatch method checks it, and events then go straight to Dialog's
     * handling.
     */
    Window.Callback mWindowCallback;

    public AlwaysOnTopWindow(Context context, int theme, KeyEvent.DispatcherState dispatcherState) {
        super(context, theme);
        mDispatcherState = dispatcherState;
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // The cast requires the context to be an AlwaysOnTopService; any other Context throws
        // ClassCastException here.
        lp.type = ((AlwaysOnTopService) context).getDialogWindowType();
        lp.setTitle("AlwaysOnTop");
        // setAttributes is what applies the changed type and title to the window.
        getWindow().setAttributes(lp);
        // touches outside the window go to the window below
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL | WindowManager.LayoutParams.FLAG_DIM_BEHIND);
    }

    public void setWindowCallback(Window.Callback callback) {
        mWindowCallback = callback;
    }

    /**
     * Stores the token in the window's layout params by the same read, change and write-back steps
     * the constructor uses.
     */
    public void setToken(IBinder token) {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        lp.token = token;
        getWindow().setAttributes(lp);
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // && binds tighter than ||, so if the callback returns true, Dialog never sees the key,
        // and if it returns false or is unset, Dialog.dispatchKeyEvent handles it.
        return mWindowCallback != null && mWindowCallback.dispatchKeyEvent(event) || super.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        return mWindowCallback != null && mWindowCallback.dispatchTouchEvent(event) || super.dispatchTouchEvent(event);
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return mWindowCallback != null && mWindowCallback.dispatchTrackballEvent(event)
                || super.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return mWindowCallback != null && mWindowCallback.dispatchGenericMotionEvent(event)
                || super.dispatchGenericMotionEvent(event);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs after Dialog's own focus handling, on both gaining and losing focus.
        mDispatcherState.reset();
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Only a callback set before attach gets this call; one set later misses it.
        if (mWindowCallback != null) {
            mWindowCallback.onAttachedToWindow();
        }
    }
}
