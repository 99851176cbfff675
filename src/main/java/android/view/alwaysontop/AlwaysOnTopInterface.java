package android.view.alwaysontop;

import android.os.IBinder;

/** What the manager asks of a running always-on-top app. */
public interface AlwaysOnTopInterface {
    void hideAlwaysOnTop();

    void showAlwaysOnTop();

    void attachToken(IBinder token);

    void sendMediaStateEvent(int appType, int interval);

    void saveState();

    void restoreState();

    void skipAOTWindow();
}
