/*
 * A Binder that implements AlwaysOnTopInterface by posting each call, as a Runnable, to a Handler
 * on the main looper of the service passed in. Each method returns at once, and the target's
 * matching method runs later on that thread. The Handler runs posted Runnables in the order they
 * were posted, so attachToken followed by showAlwaysOnTop still reaches the target in that order.
 */
package android.alwaysontopservice;

import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.view.alwaysontop.AlwaysOnTopInterface;

/**
 * The binder an always-on-top app's service returns from onBind, shaped like IInputMethodWrapper: it
 * takes the manager's calls and runs each on the service's main thread.
 */
public class IAlwaysOnTopInterfaceWrapper extends Binder implements AlwaysOnTopInterface {
    /**
     * Tied to the service's main looper rather than the caller's thread, so the target always runs
     * on the service's main thread.
     */
    final Handler mHandler;
    final AlwaysOnTopInterface mTarget;

    public IAlwaysOnTopInterfaceWrapper(AlwaysOnTopService context, AlwaysOnTopInterface target) {
        mHandler = new Handler(context.getMainLooper());
        mTarget = target;
    }

    @Override
    public void hideAlwaysOnTop() {
        mHandler.post(new Runnable() { public void run() { mTarget.hideAlwaysOnTop(); } });
    }

    @Override
    public void showAlwaysOnTop() {
        mHandler.post(new Runnable() { public void run() { mTarget.showAlwaysOnTop(); } });
    }

    @Override
    public void attachToken(final IBinder token) {
        // token is final so the anonymous Runnable can capture it; the other parameterised methods
        // follow the same pattern.
        mHandler.post(new Runnable() { public void run() { mTarget.attachToken(token); } });
    }

    @Override
    public void sendMediaStateEvent(final int appType, final int interval) {
        mHandler.post(new Runnable() { public void run() { mTarget.sendMediaStateEvent(appType, interval); } });
    }

    @Override
    public void saveState() {
        mHandler.post(new Runnable() { public void run() { mTarget.saveState(); } });
    }

    @Override
    public void restoreState() {
        mHandler.post(new Runnable() { public void run() { mTarget.restoreState(); } });
    }

    @Override
    public void skipAOTWindow() {
        mHandler.post(new Runnable() { public void run() { mTarget.skipAOTWindow(); } });
    }
}
