/*
 * Tests the multi-page picker of the always-on-top menu: page size, apps hidden by secret mode,
 * the empty-list toast, starting an item, paging by rear pad, swipe and d-pad, reordering by drag,
 * and the saved list file. Each test boots a fresh manager with the multi picker selected and
 * shuts it down afterwards. Steps are short command lines that the phone harness runs. After each
 * step the phone is pumped and the screen refreshed, and then labels are read from the page
 * containers.
 */
package com.almero.server.aot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.almero.phone.AotCommands;
import com.almero.phone.Phone;
import com.almero.server.aot.menu.AotContainer;
import com.almero.server.aot.menu.AotListFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = Phone.SCREEN)
public class AlwaysOnTopMenuMultiTest {
    private AlwaysOnTopManagerService mManager;

    @Before
    public void setUp() throws Exception {
        Phone.boot();
        mManager = AotCommands.boot();
        // Every test starts with the multi-page picker selected.
        run("picker multi");
    }

    @After
    public void tearDown() {
        AotCommands.shutdown();
    }

    /**
     * Splits the line on whitespace and passes both the words and the text after the first space,
     * so multi-word arguments such as an item label stay whole; a single word passes an empty
     * argument. The command must report success before the phone is pumped and the screen updated.
     */
    private static void run(String line) throws Exception {
        String[] w = line.split("\\s+");
        assertTrue(line, AotCommands.command(w, w.length > 1 ? line.substring(line.indexOf(' ') + 1) : ""));
        Phone.pump();
        AotCommands.screen();
    }

    /**
     * Reads the labels of page which, in order, from its container; pages are numbered from 1 in
     * the container names.
     */
    private static List<String> page(int which) {
        ViewGroup page = (ViewGroup) AotCommands.find("aot_container_multi0" + which);
        List<String> labels = new ArrayList<String>();
        for (int i = 0; i < page.getChildCount(); i++) {
            labels.add(((TextView) page.getChildAt(i)).getText().toString());
        }
        return labels;
    }

    /**
     * An arrow counts as shown only when its bitmap view is VISIBLE.
     */
    private static boolean arrow(String side) {
        View root = AotCommands.windows().get(0).getWindow().getDecorView();
        return Phone.find(root, "aot_" + side + "_bitmap").getVisibility() == View.VISIBLE;
    }

    @Test
    public void pickerShowsFiveAPageAndLeavesSecretAppsOut() throws Exception {
        // The Video item is expected to belong to the package made secret here, and it stays off
        // both pages until secret mode is on.
        run("secret-app com.almero.app.movie");
        run("tap entry");
        // A page holds five items.
        assertEquals(5, page(1).size());
        assertFalse(page(1).contains("Video"));
        assertFalse(page(2).contains("Video"));
        run("back");
        run("secret-mode on");
        run("tap entry");
        assertTrue(page(1).contains("Video"));
    }

    @Test
    public void noAppAtAllGivesTheToastInsteadOfThePicker() throws Exception {
        // Every installed app's package, the part of the component id before the slash, is made
        // secret, so the picker has nothing to show.
        for (String id : AotCommands.INSTALLED) {
            run("secret-app " + id.substring(0, id.indexOf('/')));
        }
        run("tap entry");
        assertEquals("No always-on-top app", ShadowToast.getTextOfLatestToast());
        assertEquals(1, AotCommands.windows().size());
    }

    @Test
    public void tappingAnItemStartsItsApp() throws Exception {
        run("tap entry");
        run("tap Music");
        assertTrue(mManager.isAlwaysOnTopRunningID("com.almero.app.alwaysonMusic/.AlwaysOnTopMusic"));
    }

    @Test
    public void swipesTheRearPadAndTheDpadMoveThePagesAndTheArrowsFollow() throws Exception {
        run("tap entry");
        // The picker opens on page 0 with only the right arrow showing.
        assertEquals(0, AotCommands.page());
        assertFalse(arrow("left"));
        assertTrue(arrow("right"));
        // the rear pad pages a new picker, before any touch
        run("rear swipe left");
        assertEquals(1, AotCommands.page());
        assertTrue(arrow("left"));
        run("rear swipe right");
        assertEquals(0, AotCommands.page());
        run("swipe left");
        assertEquals(1, AotCommands.page());
        run("swipe right");
        // Six right presses are more than a page of five items holds, so focus must cross to the
        // second page.
        for (int i = 0; i < 6; i++) {
            run("key right");
        }
        // the focus has crossed to the second page, and the page followed it
        TextView focused = (TextView) AotCommands.windows().get(0).getWindow().getDecorView().findFocus();
        assertTrue(page(2).contains(focused.getText().toString()));
        assertEquals(1, AotCommands.page());

        // a new picker, once settled, doesn't page again each time it is drawn
        run("back");
        run("tap entry");
        AotContainer container = (AotContainer) AotCommands.find("aot_container_multi");
        // Counts the page changes the container reports; two redraws of a settled picker must
        // leave the count at zero.
        final int[] paged = new int[1];
        container.setChangedChildViewListener(position -> paged[0]++);
        for (int i = 0; i < 2; i++) {
            container.invalidate();
            Phone.pump();
        }
        assertEquals(0, paged[0]);
    }

    @Test
    public void draggingAnItemOverAnotherSavesTheNewOrder() throws Exception {
        run("tap entry");
        // Music starts second; after it is dropped on Video the two swap places, and the order
        // survives closing and reopening the picker.
        assertEquals("Music", page(1).get(1));
        run("long-press Music");
        run("drag-over Video");
        run("drop");
        assertEquals("Video", page(1).get(1));
        assertEquals("Music", page(1).get(2));
        run("back");
        run("tap entry");
        assertEquals("Music", page(1).get(2));

        // over an item several places away, each item between moves one place, and all stay in the window
        run("long-press Calculator");
        run("drag-over Mini sketch");
        run("drop");
        assertEquals(Arrays.asList("Calculator", "Mini sketch", "Video", "Music", "Camera"), page(1));
        // Every item on the first page must still be attached to the window after the shift.
        ViewGroup items = (ViewGroup) AotCommands.find("aot_container_multi01");
        for (int i = 0; i < items.getChildCount(); i++) {
            assertTrue(items.getChildAt(i).isAttachedToWindow());
        }
        run("back");
        run("tap entry");
        // The order is saved, so a reopened picker still starts with Calculator.
        assertEquals("Calculator", page(1).get(0));
    }

    @Test
    public void setShowOnListTakesAnAppOffTheSavedListAndBack() {
        String dictionary = "com.almero.app.aotdictionary/.AOTDictionary";
        // Hiding the dictionary removes its id from the saved AotMenu list while other apps stay;
        // showing it again adds it back.
        AlwaysOnTopMenu.setShowOnList(Phone.app(), dictionary, false);
        HashMap<String, Integer> saved = new HashMap<String, Integer>();
        // loadListIndex fills the map keyed by component id and is expected to return true here.
        assertTrue(new AotListFile(Phone.app(), "AotMenu").loadListIndex(saved, true));
        assertNull(saved.get(dictionary));
        assertTrue(saved.containsKey("com.almero.app.alwaysonMusic/.AlwaysOnTopMusic"));
        AlwaysOnTopMenu.setShowOnList(Phone.app(), dictionary, true);
        saved.clear();
        new AotListFile(Phone.app(), "AotMenu").loadListIndex(saved, true);
        assertTrue(saved.containsKey(dictionary));
    }
}
