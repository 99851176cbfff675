package android.view.alwaysontop;

/** The system service "alwaysontop", as the always-on-top apps call it. */
public interface AlwaysOnTopManager {
    /** The action an always-on-top app's service handles. */
    String SERVICE_INTERFACE = "android.alwaysontopservice.AlwaysOnTopService";

    void setMediaApp(boolean isMediaApp);

    /** The app of that id hid its window. */
    void hideAlwaysOnTop(String id);

    /** Closes the app of that id. */
    boolean stopAlwaysOnTop(String id);

    boolean isMediaRunning(int appType);

    int isCameraRunning();
}
