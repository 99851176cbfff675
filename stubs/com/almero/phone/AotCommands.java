// The phone's program "aot": the system server's part (boot the always-on-top manager, register the
// system service "alwaysontop", install the example app under ids of the code's lists) and the user's
// taps, drags and keys on the windows. See README.md for the commands.
package com.almero.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.alwaysontop.AlwaysOnTopManager;

import com.almero.server.aot.AlwaysOnTopManagerService;
import com.almero.server.aot.AlwaysOnTopMenu;
import com.almero.server.aot.RearTouch;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class AotCommands {
    /** Ids of the code's lists under which the phone installs the example app. */
    public static final String[] INSTALLED = {
        "com.almero.app.alwaysonMusic/.AlwaysOnTopMusic",
        "com.almero.app.aotnotepad/.AOTSkyNotepad",
        "com.almero.app.minisketch/.main.miniSketch",
        "com.almero.app.movie/com.almero.app.video.aot.AOTVideoService",
        "com.almero.app.vegacamera/.aot.AOTCameraService",
        "com.almero.app.aotcalculator/.AOTCalculator",
        "com.almero.app.aotdictionary/.AOTDictionary",
        "com.almero.app.tdmb/.DmbAotPlayer",
        "com.almero.app.aotfolder/.AOTFolder",
    };
    /** Of those, the single bar's device's apps: the bar's own, and the camera that the bar doesn't show. */
    static final List<String> SINGLE = Arrays.asList(INSTALLED[0], INSTALLED[1], INSTALLED[3], INSTALLED[4],
            INSTALLED[6], INSTALLED[7]);

    /** The source bit of the rear touch pad's events. */
    static final int REAR_PAD_SOURCE = 0x20;

    static AlwaysOnTopManagerService sManager;
    static final List<ExampleAotApp> sApps = new ArrayList<ExampleAotApp>();
    /** How many of the manager's unbinds the phone has seen. */
    static int sUnboundSeen;

    /** Boots the manager as the system server does: register "alwaysontop", install the apps, show the handle. */
    public static AlwaysOnTopManagerService boot() {
        final Context context = Phone.app();
        // Robolectric then places each window as the device's window manager does (its own size, by its gravity
        // and lp.x, lp.y, within the screen), and each view root draws its window in its traversals, where the
        // draws end and clear the views' animations, as on the device
        System.setProperty("robolectric.windowManager.useRequestedSize", "true");
        System.setProperty("robolectric.useRealDrawTraversals", "true");
        sManager = new AlwaysOnTopManagerService(context);
        try {
            Class<?> fetcher = Class.forName("android.app.SystemServiceRegistry$ServiceFetcher", true,
                    Context.class.getClassLoader());
            Object instance = Proxy.newProxyInstance(fetcher.getClassLoader(), new Class<?>[] { fetcher },
                    (proxy, method, args) -> method.getName().equals("getService") ? sManager
                            : method.getName().equals("supportsFetchWithoutContext") ? Boolean.FALSE : null);
            Map<String, Object> fetchers = ReflectionHelpers.getStaticField(
                    Class.forName("android.app.SystemServiceRegistry"), "SYSTEM_SERVICE_FETCHERS");
            fetchers.put("alwaysontop", instance);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }

        Robolectric.setupContentProvider(SecretAppsProviderStandIn.class, SecretAppsProviderStandIn.AUTHORITY);
        sApps.clear();
        sUnboundSeen = 0;
        for (String id : INSTALLED) {
            sApps.add(register(id));
        }
        install(false);
        sManager.systemReady();
        return sManager;
    }

    /** Creates the app's service of that id and hands its binder to the manager's next bind of the id. */
    static ExampleAotApp register(String id) {
        ComponentName component = ComponentName.unflattenFromString(id);
        Intent bind = new Intent(AlwaysOnTopManager.SERVICE_INTERFACE).setComponent(component).putExtra("aot_id", id);
        ExampleAotApp app = Robolectric.buildService(ExampleAotApp.class, bind).create().get();
        IBinder binder = app.onBind(bind);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
        return app;
    }

    /**
     * As the device does at a bound service's last unbind: destroys the service of an app that the manager
     * unbound, and registers a new one for the id's next bind; false if no unbind is left.
     */
    static boolean unbound() {
        List<ServiceConnection> unbound = shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections();
        if (sUnboundSeen >= unbound.size()) {
            return false;
        }
        String id = ReflectionHelpers.getField(unbound.get(sUnboundSeen++), "mId");
        int i = Arrays.asList(INSTALLED).indexOf(id);
        sApps.get(i).onDestroy();
        sApps.set(i, register(id));
        return true;
    }

    /** Installs the apps of the picker's device: the nine, or the single bar's. */
    static void install(boolean multi) {
        ShadowPackageManager packages = shadowOf(Phone.app().getPackageManager());
        for (String id : INSTALLED) {
            ComponentName component = ComponentName.unflattenFromString(id);
            packages.removeService(component);
            if (multi || SINGLE.contains(id)) {
                packages.addServiceIfNotPresent(component);
                packages.addIntentFilterForService(component, new IntentFilter(AlwaysOnTopManager.SERVICE_INTERFACE));
            }
        }
    }

    /** Takes "alwaysontop" out of the registry again, which Robolectric resets at the end. */
    public static void shutdown() {
        System.clearProperty("robolectric.windowManager.useRequestedSize");
        System.clearProperty("robolectric.useRealDrawTraversals");
        Map<String, Object> fetchers = ReflectionHelpers.getStaticField(
                ReflectionHelpers.loadClass(Context.class.getClassLoader(), "android.app.SystemServiceRegistry"),
                "SYSTEM_SERVICE_FETCHERS");
        fetchers.remove("alwaysontop");
    }

    public static ExampleAotApp app(String id) {
        for (int i = 0; i < INSTALLED.length; i++) {
            if (INSTALLED[i].equals(id)) {
                return sApps.get(i);
            }
        }
        throw new IllegalArgumentException("no app " + id);
    }

    /** Every window shown, top first. */
    public static List<Dialog> windows() {
        List<Dialog> shown = new ArrayList<Dialog>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // hide() keeps a Dialog "showing" with its window gone
            if (dialog.isShowing() && dialog.getWindow().getDecorView().getVisibility() == View.VISIBLE) {
                shown.add(0, dialog);
            }
        }
        return shown;
    }

    /** The top window that takes keys (not FLAG_NOT_FOCUSABLE), or null. */
    static Dialog keyWindow() {
        for (Dialog dialog : windows()) {
            if ((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) == 0) {
                return dialog;
            }
        }
        return null;
    }

    /** The view of that id name, or else of that text, in the top window that takes touches and has one. */
    public static View find(String idName) {
        for (Dialog dialog : windows()) {
            if ((dialog.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0) {
                continue;
            }
            View view = Phone.find(dialog.getWindow().getDecorView(), idName);
            if (view == null) {
                view = withText(dialog.getWindow().getDecorView(), idName);
            }
            if (view != null && view.isShown()) {
                return view;
            }
        }
        throw new IllegalArgumentException("no window that takes touches has the view " + idName);
    }

    static View withText(View view, String text) {
        if (view instanceof android.widget.TextView && text.equals(((android.widget.TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Touches the view: down and up at its centre, as a finger does. */
    public static void touch(View view) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f;
        float y = at[1] + view.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        View root = view.getRootView();
        root.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        root.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Presses and releases the key on the window; true if the window took the press. */
    public static boolean press(Dialog window, int code) {
        long now = SystemClock.uptimeMillis();
        boolean handled = window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_DOWN, code, 0));
        window.dispatchKeyEvent(new KeyEvent(now, now, KeyEvent.ACTION_UP, code, 0));
        return handled;
    }

    /** Moves the focus for a D-pad key no view took, as the window's view root does. */
    static void navigate(View root, int code) {
        int direction = code == KeyEvent.KEYCODE_DPAD_LEFT ? View.FOCUS_LEFT : code == KeyEvent.KEYCODE_DPAD_RIGHT
                ? View.FOCUS_RIGHT : code == KeyEvent.KEYCODE_DPAD_UP ? View.FOCUS_UP : View.FOCUS_DOWN;
        // Unlike the view root, this passes no rectangle of the focused view to requestFocus, and
        // does not fall back to dispatchUnhandledMove when the next view refuses focus. When
        // nothing has focus, the root is asked to take focus in the key's direction, where the
        // view root restores the default focus.
        View focused = root.findFocus();
        if (focused == null) {
            root.requestFocus(direction);
            return;
        }
        View next = focused.focusSearch(direction);
        if (next != null) {
            next.requestFocus(direction);
        } else {
            root.dispatchUnhandledMove(focused, direction);
        }
    }

    /** A finger's touch at (x, y) of the view. */
    static boolean send(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        return view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /** Swipes across the view, towards the left or the right. */
    public static void swipe(View view, boolean left) {
        float y = view.getHeight() / 2f;
        float from = left ? view.getWidth() * 0.9f : view.getWidth() * 0.1f;
        float step = (left ? -1 : 1) * view.getWidth() * 0.2f;
        send(view, MotionEvent.ACTION_DOWN, from, y);
        for (int i = 1; i <= 4; i++) {
            send(view, MotionEvent.ACTION_MOVE, from + step * i, y);
        }
        send(view, MotionEvent.ACTION_UP, from + step * 4, y);
    }

    /** The centre of the view, in the coordinates of its ancestor. */
    static float[] centre(View view, View ancestor) {
        int[] a = new int[2];
        int[] b = new int[2];
        view.getLocationInWindow(a);
        ancestor.getLocationInWindow(b);
        return new float[] { a[0] - b[0] + view.getWidth() / 2f, a[1] - b[1] + view.getHeight() / 2f };
    }

    /** Drags the view by (dx, dy) pixels, as a finger does from the screen point (100, 100). */
    public static void drag(View view, int dx, int dy) {
        send(view, MotionEvent.ACTION_DOWN, 100, 100);
        send(view, MotionEvent.ACTION_MOVE, 100 + dx, 100 + dy);
        // the finger lifts a frame later, when the window manager has moved the window
        org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        send(view, MotionEvent.ACTION_UP, 100 + dx, 100 + dy);
    }

    /** The page the multi picker shows. */
    public static int page() {
        return ReflectionHelpers.getField(find("aot_container_multi"), "currentPage");
    }

    static String describe(Dialog dialog) {
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        StringBuilder out = new StringBuilder("-- window \"" + lp.getTitle() + "\" type " + lp.type + " at " + lp.x + "," + lp.y
                + ((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0 ? " (skipped: input goes below)" : "") + "\n");
        out.append(Phone.describeViews(dialog.getWindow().getDecorView()));
        if (Phone.find(dialog.getWindow().getDecorView(), "aot_container_multi") != null) {
            out.append("page ").append(page()).append('\n');
        }
        return out.toString();
    }

    public static String screen() {
        // a second of frames, which the view roots draw
        for (int i = 0; i < 20; i++) {
            Phone.pump();
            org.robolectric.shadows.ShadowLooper.idleMainLooper(50, java.util.concurrent.TimeUnit.MILLISECONDS);
        }
        StringBuilder out = new StringBuilder();
        for (Dialog dialog : windows()) {
            out.append(describe(dialog));
        }
        return out.length() == 0 ? "(no window)\n" : out.toString();
    }

    public static boolean command(String[] w, String rest) throws Exception {
        switch (w[0]) {
            case "tap":
                touch(find(rest));
                return true;
            case "drag":
                drag(find(w[1]), Integer.parseInt(w[2]), Integer.parseInt(w[3]));
                return true;
            case "back": {
                Dialog top = keyWindow();
                if (top == null) {
                    System.out.println("no window takes keys");
                } else {
                    press(top, KeyEvent.KEYCODE_BACK);
                }
                return true;
            }
            case "back-closes":
                // back-closes ID on|off: the app's setSkipBackKeyEvent(false|true)
                app(w[1]).setSkipBackKeyEvent(!w[2].equals("on"));
                return true;
            case "call":
                shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE))
                        .setCallState(w[1].equals("on") ? TelephonyManager.CALL_STATE_OFFHOOK : TelephonyManager.CALL_STATE_IDLE);
                return true;
            case "power-saving":
                shadowOf((PowerManager) Phone.app().getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(w[1].equals("on"));
                return true;
            case "save":
                sManager.saveState();
                return true;
            case "restore":
                sManager.restoreState();
                return true;
            case "skip":
                sManager.skipAOTWindow();
                return true;
            case "media":
                sManager.sendMediaStateEvent(Integer.parseInt(w[1]), Integer.parseInt(w[2]));
                return true;
            case "picker":
                // another device: its apps, which the manager finds again, and its picker
                install(w[1].equals("multi"));
                ReflectionHelpers.callInstanceMethod(sManager, "buildAlwaysOnTopMap");
                sManager.setMultiPicker(w[1].equals("multi"));
                return true;
            case "secret-app": {
                android.content.ContentValues values = new android.content.ContentValues();
                values.put("package_name", w[1]);
                Phone.app().getContentResolver().insert(android.net.Uri.parse(
                        "content://" + SecretAppsProviderStandIn.AUTHORITY + "/table_secret_apps_settings"), values);
                return true;
            }
            case "secret-mode":
                org.robolectric.shadows.ShadowSystemProperties.override("persist.vega.secretmode", w[1].equals("on") ? "1" : "0");
                return true;
            case "folder":
                org.robolectric.shadows.ShadowSystemProperties.override("persist.launcher2.aotfolder", w[1].equals("on") ? "1" : "0");
                return true;
            case "swipe":
                swipe(find("aot_container_multi"), w[1].equals("left"));
                return true;
            case "key": {
                int code = w[1].equals("left") ? KeyEvent.KEYCODE_DPAD_LEFT : w[1].equals("right") ? KeyEvent.KEYCODE_DPAD_RIGHT
                        : w[1].equals("up") ? KeyEvent.KEYCODE_DPAD_UP : w[1].equals("down") ? KeyEvent.KEYCODE_DPAD_DOWN
                        : KeyEvent.KEYCODE_DPAD_CENTER;
                Dialog top = keyWindow();
                if (top == null) {
                    System.out.println("no window takes keys");
                    return true;
                }
                // the first key leaves touch mode, and is used up when that focuses a view (the view root's early stage)
                boolean focused = ReflectionHelpers.callInstanceMethod(top.getWindow().getDecorView().getParent(),
                        "ensureTouchModeLocally", ReflectionHelpers.ClassParameter.from(boolean.class, false));
                if (!focused && !press(top, code) && code != KeyEvent.KEYCODE_DPAD_CENTER) {
                    navigate(top.getWindow().getDecorView(), code);
                }
                return true;
            }
            case "long-press":
                find(rest).performLongClick();
                return true;
            case "drag-over": {
                View layer = find("aot_drag_menu");
                float[] at = centre(find(rest), layer);
                send(layer, MotionEvent.ACTION_MOVE, at[0], at[1]);
                return true;
            }
            case "drop": {
                View layer = find("aot_drag_menu");
                send(layer, MotionEvent.ACTION_UP, layer.getWidth() / 2f, layer.getHeight() / 2f);
                return true;
            }
            case "rear": {
                // rear swipe left|right: the rear touch pad's gesture on the picker
                RearTouch.RearCallback callback = RearTouch.getRearCallback(windows().get(0).getWindow());
                if (callback == null) {
                    System.out.println("no window takes rear touches");
                    return true;
                }
                float from = w[2].equals("left") ? 200 : 40;
                float step = w[2].equals("left") ? -40 : 40;
                long now = SystemClock.uptimeMillis();
                List<MotionEvent> gesture = new ArrayList<MotionEvent>();
                gesture.add(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, from, 50, 0));
                for (int i = 1; i <= 4; i++) {
                    gesture.add(MotionEvent.obtain(now, now + 10 * i, MotionEvent.ACTION_MOVE, from + step * i, 50, 0));
                }
                gesture.add(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, from + step * 4, 50, 0));
                for (MotionEvent event : gesture) {
                    event.setSource(REAR_PAD_SOURCE);
                    callback.onRearTouchEvent(event);
                }
                return true;
            }
            case "show-on-list":
                // show-on-list ID on|off: the saved order gains or loses the app
                System.out.println("setShowOnList: " + AlwaysOnTopMenu.setShowOnList(Phone.app(), w[1], w[2].equals("on")));
                return true;
            case "rotate":
                Phone.rotate(w[1].equals("landscape"));
                for (ExampleAotApp app : sApps) {
                    app.onConfigurationChanged(Phone.app().getResources().getConfiguration());
                }
                return true;
            default:
                return false;
        }
    }
}
