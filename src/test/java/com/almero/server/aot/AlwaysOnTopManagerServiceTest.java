/*
 * Drives the always-on-top manager on a booted phone with a scripted set of apps: boot, the handle
 * window, the picker, starting apps, window moves, min and max, closing, and the back key. Every
 * test boots a fresh manager and shuts it down afterwards. Most steps touch a view found by name
 * and then pump the phone so that the resulting windows, toasts and log lines can be checked. The
 * manager tracks started apps by component id, and app windows are read from the front of the
 * window list.
 */
package com.almero.server.aot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.os.PowerManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.almero.phone.AotCommands;
import com.almero.phone.ExampleAotApp;
import com.almero.phone.Phone;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Phone.SCREEN)
public class AlwaysOnTopManagerServiceTest {
    /**
     * Component id of the music app, the key under which the manager tracks it.
     */
    private static final String MUSIC = "com.almero.app.alwaysonMusic/.AlwaysOnTopMusic";
    private AlwaysOnTopManagerService mManager;

    @Before
    public void setUp() {
        Phone.boot();
        // The manager is booted after the phone and pumped once, so its handle window is shown
        // before any test looks at the windows.
        mManager = AotCommands.boot();
        Phone.pump();
    }

    @After
    public void tearDown() {
        AotCommands.shutdown();
    }

    /**
     * A window's title is how the tests tell the handle window from an app window.
     */
    private static String title(Dialog dialog) {
        return dialog.getWindow().getAttributes().getTitle().toString();
    }

    /**
     * Pumps before finding the view, touches it, and returns the text of the second pump, which
     * tests search for lines such as activity started or service started.
     */
    private static String tap(String view) {
        Phone.pump();
        AotCommands.touch(AotCommands.find(view));
        return Phone.pump();
    }

    /**
     * The back key goes to the first window in the list, which is the app window once an app is
     * open.
     */
    private static void back() {
        AotCommands.press(AotCommands.windows().get(0), KeyEvent.KEYCODE_BACK);
        Phone.pump();
    }

    /**
     * Opens the picker from the handle, picks Music, checks that the app window is first in the
     * list, and returns it.
     */
    private Dialog startMusic() {
        tap("entry");
        tap("Music");
        Dialog window = AotCommands.windows().get(0);
        assertEquals("AlwaysOnTop", title(window));
        return window;
    }

    @Test
    public void bootFindsTheInstalledAppsAndShowsTheHandle() {
        // the single bar's device: the bar's five apps and the camera
        assertEquals(6, mManager.mAlwaysOnTopMap.size());
        assertTrue(mManager.mAlwaysOnTopMap.containsKey(MUSIC));
        // Besides component ids, the camera is tracked under its own id.
        assertTrue(mManager.mAlwaysOnTopMap.containsKey(AlwaysOnTopManagerService.CAMERA_ID));
        List<Dialog> windows = AotCommands.windows();
        assertEquals(1, windows.size());
        // The handle window is nearly transparent at alpha 0.1, and the not-focusable flag keeps
        // it from taking key focus.
        WindowManager.LayoutParams lp = windows.get(0).getWindow().getAttributes();
        assertEquals("AlwaysOnTopManagerWindow", title(windows.get(0)));
        assertEquals(0.1f, lp.alpha, 0.001f);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE) != 0);
    }

    @Test
    public void handleOpensThePickerWithItsEntriesAndInstalledApps() {
        tap("entry");
        // Tapping the handle adds the picker window to the handle window; after the text action
        // starts its activity, the picker is gone and one window remains.
        assertEquals(2, AotCommands.windows().size());
        AotCommands.find("Music");
        AotCommands.find("Memo");
        assertTrue(tap("Text action").contains("activity started: act=com.almero.action.TEXT_ACTION"));
        assertEquals(1, AotCommands.windows().size());
    }

    @Test
    public void pickingAnAppStartsItUnlessInACallOrSavingPower() {
        startMusic();
        assertTrue(mManager.isAlwaysOnTopRunningID(MUSIC));
        AotCommands.find("example app");

        // While a call is off hook, picking Memo shows the during-call toast and the app is not
        // started.
        shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        tap("entry");
        tap("Memo");
        assertEquals(Phone.app().getString(com.almero.server.aot.R.string.alwayson_top_not_available_during_call),
                ShadowToast.getTextOfLatestToast());
        assertFalse(mManager.isAlwaysOnTopRunningID("com.almero.app.aotnotepad/.AOTSkyNotepad"));

        shadowOf((TelephonyManager) Phone.app().getSystemService(Context.TELEPHONY_SERVICE))
                .setCallState(TelephonyManager.CALL_STATE_IDLE);
        // With the call idle but power saving on, the toast names the app instead, and again
        // nothing starts.
        shadowOf((PowerManager) Phone.app().getSystemService(Context.POWER_SERVICE)).setIsPowerSaveMode(true);
        tap("entry");
        tap("Memo");
        assertEquals("Memo is not available in power saving mode", ShadowToast.getTextOfLatestToast());
        assertFalse(mManager.isAlwaysOnTopRunningID("com.almero.app.aotnotepad/.AOTSkyNotepad"));
    }

    @Test
    public void theSingleBarStartsEachOfItsAppsInPortraitAndLandscape() throws Exception {
        // Each of the five bar apps is opened, checked for a started service and closed again,
        // first in portrait and then in landscape.
        for (String orientation : new String[] { "portrait", "landscape" }) {
            AotCommands.command(new String[] { "rotate", orientation }, orientation);
            for (String label : new String[] { "Music", "DMB", "Video", "Memo", "Dictionary" }) {
                tap("entry");
                assertTrue(orientation + " " + label, tap(label).contains("service started"));
                tap("alwaysontop_close_button");
            }
        }
    }

    @Test
    public void titleDragMovesTheWindowAndItKeepsItsPlaceThroughMinMaxAndRotation() throws Exception {
        Dialog window = startMusic();
        WindowManager.LayoutParams lp = window.getWindow().getAttributes();
        // The start position is saved so that each later step can be compared with it.
        int x = lp.x, y = lp.y;
        // Dragging the title by 30 and 40 moves the window by the same amounts.
        AotCommands.drag(AotCommands.find("alwaysontop_title_text"), 30, 40);
        assertEquals(x + 30, window.getWindow().getAttributes().x);
        assertEquals(y + 40, window.getWindow().getAttributes().y);

        ExampleAotApp app = AotCommands.app(MUSIC);
        // The window must stay at the dragged place through minimising, both rotations and
        // maximising; after each tap, the app's mini mode must match whether the min button was
        // tapped.
        for (String step : new String[] { "tap alwaysontop_min_button", "rotate landscape", "rotate portrait",
                "tap alwaysontop_max_button", "rotate landscape" }) {
            String[] w = step.split(" ");
            AotCommands.command(w, w[1]);
            AotCommands.screen();
            assertEquals(step, x + 30, window.getWindow().getAttributes().x);
            assertEquals(step, y + 40, window.getWindow().getAttributes().y);
            if (step.startsWith("tap")) {
                assertEquals(step, step.contains("min"), app.isMiniMode());
            }
        }
        // The min button is still present at the end, after the final rotation.
        AotCommands.find("alwaysontop_min_button");
    }

    @Test
    public void closeAndActionButtonsStopTheApp() {
        startMusic();
        // Closing stops the app and leaves only the handle window.
        tap("alwaysontop_close_button");
        assertFalse(mManager.isAlwaysOnTopRunningID(MUSIC));
        assertEquals(1, AotCommands.windows().size());

        // the example app shows its action button; the closed app's service was destroyed with its window
        startMusic();
        assertEquals(2, AotCommands.windows().size());
        // The action button stops the app as well.
        tap("alwaysontop_action_button");
        assertFalse(mManager.isAlwaysOnTopRunningID(MUSIC));
    }

    @Test
    public void backGoesBelowByDefaultAndOtherwiseClosesTheApp() {
        Dialog window = startMusic();
        // By default back does not close the app: the window becomes not touchable and the app
        // keeps running.
        back();
        assertTrue((window.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
        assertTrue(mManager.isAlwaysOnTopRunningID(MUSIC));

        // With back-key skipping turned off, picking Music again makes the window touchable, and
        // back then stops the app.
        AotCommands.app(MUSIC).setSkipBackKeyEvent(false);
        tap("entry");
        tap("Music");
        assertEquals(0, window.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        back();
        assertFalse(mManager.isAlwaysOnTopRunningID(MUSIC));
    }

    @Test
    public void managerCallsReachTheAppsHooks() {
        Dialog window = startMusic();
        // skipAOTWindow sets the app window not touchable, as back does by default; no camera is
        // running, and media id 1 reports not running.
        mManager.skipAOTWindow();
        Phone.pump();
        assertNotEquals(0, window.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        assertEquals(0, mManager.isCameraRunning());
        assertFalse(mManager.isMediaRunning(1));
    }
}
