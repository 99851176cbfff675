/*
 * Chooses an ordered list of always-on-top component IDs from the device model in Build.DEVICE. It
 * also rebuilds and saves a map from those IDs to menu positions when one ID is shown on or
 * removed from the menu. getAlwaysOnTopList picks one of three fixed arrays. setShowOnList takes
 * that array as the default order, tries to load a saved order through AotListFile, drops or
 * appends the given ID, renumbers positions from zero and saves the result. The state shared
 * between calls is the static lists and whatever AotListFile stores under the name passed in
 * setShowOnList.
 */
package com.almero.server.aot;

import android.app.Dialog;
import android.content.Context;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;

import com.almero.server.aot.menu.AotListFile;

import java.util.ArrayList;
import java.util.HashMap;

public class AlwaysOnTopMenu extends Dialog {

    public static final String TAG = "AlwaysOnTopMenu";
    /**
     * Build.DEVICE values that select AlwaysOnTopIdList_EF52. Each model is listed in upper and
     * lower case because contains() compares exactly. The list is filled by an instance
     * initializer of an anonymous ArrayList subclass.
     */
    public static final ArrayList<String> EF52DeviceList = new ArrayList<String>() {
                                                                                        {   add("EF52S");
                                                                                            add("EF52K");
                                                                                            add("EF52L");
                                                                                            add("EF52W");
                                                                                            add("ef52s");
                                                                                            add("ef52k");
                                                                                            add("ef52l");
                                                                                            add("ef52w");
                                                                                        }
                                                                                    };

    /**
     * Build.DEVICE values that select AlwaysOnTopIdList_EF56. Matching is exact and
     * case-sensitive, so a value that differs only in case from an upper-case-only entry here
     * falls through to the default list.
     */
    public static final ArrayList<String> EF56DeviceList = new ArrayList<String>() {
                                                                                        {   add("EF56S");
                                                                                            add("EF57K");
                                                                                            add("EF58L");
                                                                                            add("ef56s");
                                                                                            add("ef57k");
                                                                                            add("ef58l");
                                                                                            add("IM-A880S");
                                                                                            add("IM-A880K");
                                                                                            add("IM-A880L");
                                                                                            add("EF59S");
                                                                                            add("ef59s");
                                                                                            add("EF59K");
                                                                                            add("ef59k");
                                                                                            add("EF59L");
                                                                                            add("ef59l");
                                                                                            add("IM-A890S");
                                                                                            add("IM-A890K");
                                                                                            add("IM-A890L");
                                                                                        }
                                                                                    };

    /**
     * Default order, used when Build.DEVICE is in neither device list. Each entry is a package and
     * a class joined by a slash, and an entry's index is its starting position in setShowOnList.
     */
    public static final String[] AlwaysOnTopIdList = {
            "com.almero.app.minisketch/.main.miniSketch",                      /*   minisketch     */
            "com.almero.app.alwaysonMusic/.AlwaysOnTopMusic",                  /*   AOTMusic       */
            "com.almero.app.movie/com.almero.app.video.aot.AOTVideoService",  /*   Media Player   */
            "com.almero.app.vegacamera/.aot.AOTCameraService",                 /*   Camera         */
            "com.almero.app.aotdialer/.PCUAOTDialer",                          /*   Dialer         */
            "com.almero.app.aotcalculator/.AOTCalculator",                     /*   Calculator     */
            "com.almero.app.aotdictionary/.AOTDictionary",                     /*   Dictionary     */
            "com.almero.app.aotnotepad/.AOTSkyNotepad",                        /*   Notepad        */
            "com.almero.app.tdmb/.DmbAotPlayer",                               /*   Dmb            */
            "com.almero.app.aotfolder/.AOTFolder"                              /*   Folder         */
    };

    /**
     * Same ten IDs as AlwaysOnTopIdList, in a different order.
     */
    public static final String[] AlwaysOnTopIdList_EF52 = {
            "com.almero.app.minisketch/.main.miniSketch",                      /*   minisketch     */
            "com.almero.app.alwaysonMusic/.AlwaysOnTopMusic",                  /*   AOTMusic       */
            "com.almero.app.movie/com.almero.app.video.aot.AOTVideoService",  /*   Media Player   */
            "com.almero.app.tdmb/.DmbAotPlayer",                               /*   Dmb            */
            "com.almero.app.vegacamera/.aot.AOTCameraService",                 /*   Camera         */
            "com.almero.app.aotcalculator/.AOTCalculator",                     /*   Calculator     */
            "com.almero.app.aotdictionary/.AOTDictionary",                     /*   Dictionary     */
            "com.almero.app.aotnotepad/.AOTSkyNotepad",                        /*   Notepad        */
            "com.almero.app.aotdialer/.PCUAOTDialer",                          /*   Dialer         */
            "com.almero.app.aotfolder/.AOTFolder"                              /*   Folder         */
    };

    /**
     * Twelve IDs: the ten from the other lists, in another order, plus a browser entry and a
     * calendar entry.
     */
    public static final String[] AlwaysOnTopIdList_EF56 = {
            "com.almero.app.alwaysonMusic/.AlwaysOnTopMusic",                  /*   AOTMusic       */
            "com.almero.app.movie/com.almero.app.video.aot.AOTVideoService",  /*   Media Player   */
            "com.almero.app.tdmb/.DmbAotPlayer",                               /*   Dmb            */
            "com.android.browser/.aot.AOTBrowser",                              /*   Browser        */
            "com.almero.app.vegacamera/.aot.AOTCameraService",                 /*   Camera         */
            "com.almero.app.aotcalculator/.AOTCalculator",                     /*   Calculator     */
            "com.almero.app.aotdictionary/.AOTDictionary",                     /*   Dictionary     */
            "com.almero.app.aotnotepad/.AOTSkyNotepad",                        /*   Notepad        */
            "com.almero.app.minisketch/.main.miniSketch",                      /*   minisketch     */
            "com.almero.app.aotcalendar/.AOTCalendar",                         /*   Calendar       */
            "com.almero.app.aotdialer/.PCUAOTDialer",                          /*   Dialer         */
            "com.almero.app.aotfolder/.AOTFolder"                              /*   Folder         */
    };

    public static final String[] getAlwaysOnTopList() {
        // The EF52 set is tested first, but the two sets share no value, so the order of the tests
        // does not change the result. The array itself is returned, so a caller writing into it
        // changes the list for every later caller.
        if( EF52DeviceList.contains(Build.DEVICE) == true )
            return AlwaysOnTopIdList_EF52;
        else if( EF56DeviceList.contains(Build.DEVICE) == true )
            return AlwaysOnTopIdList_EF56;
        else
            return AlwaysOnTopIdList;
    }

    public AlwaysOnTopMenu(Context context, int theme) {
        super(context, theme);
    }

    public void initWindow() {
        return;
    }

    public void setWindowService(AlwaysOnTopManagerService aotmService) {
        return;
    }

    public void setWindowCallback(Window.Callback callback) {
        return;
    }

    public boolean startDrag(View view) {
        return false;
    }

    public boolean endDrag() {
        return false;
    }

    public void endAnimation() {
        return;
    }

    public boolean showAotMenuWindow() {
        return true;
    }

    public void hideAotMenuWindow() {
        return;
    }

    /**
     * Returns false only when context is null, and in that case nothing is loaded or saved;
     * otherwise it returns true, whatever the load or save did. id must be non-null, because
     * id.equals is called on it for each list entry.
     */
    public static boolean setShowOnList(Context context, String id, boolean onList) {
        boolean rc      = true;
        int AotListNum  = 0;
        int count       = 0;

        String[] AlwaysOnTopList = getAlwaysOnTopList();

        HashMap<String, Integer> mTags = new HashMap<String, Integer>();
        AotListNum = AlwaysOnTopList.length;

        // Buffer handed to loadListIndex, with one slot per default entry; slots left null are
        // skipped further down.
        String sKey[] = new String[AotListNum];
        if( context == null ) {
            rc = false;
            Log.e( TAG, "setShowOnList fail. context is null" );
        } else {
            count = 0;
            for( int i = 0; i < AotListNum; i++) {
                // Both halves reduce to "id matches this entry and onList is false", so only a
                // removal drops the entry. Example with the default list: removing the dialer ID
                // at index 4 gives minisketch 0 through camera 3, then calculator 4 through folder
                // 8. With onList true, all ten entries get positions 0 to 9.
                if (id.equals(AlwaysOnTopList[i]) == true
                        && ((id.equals(AlwaysOnTopList[i]) == true && onList == false))) {
                    continue;
                }
                mTags.put(AlwaysOnTopList[i], count);
                count++;
            }

            AotListFile AotListFileCls = new AotListFile(context, "AotMenu");
            // When loadListIndex returns false, the default map just built is saved. If id is
            // being added and is not already present, it is appended at position count; for
            // example, an ID missing from the default list gets position 10.
            if( AotListFileCls.loadListIndex(sKey, sKey.length, mTags) == false ) {
                if( onList == true && mTags.get(id) == null )
                    mTags.put(id, count);
                AotListFileCls.saveListIndex(mTags);
            } else {
                // On a successful load, the default map is discarded and positions are rebuilt
                // from sKey in slot order. Null and empty slots are skipped, and so is id itself
                // on removal, so the saved positions are consecutive from 0.
                mTags.clear();
                count = 0;
                for( int i = 0; i < sKey.length; i++ ) {
                    if( sKey[i] == null )
                        continue;
                    if( (id.equals(sKey[i]) == true
                            && (id.equals(sKey[i]) == true && onList == false)) || sKey[i].equals("") == true )
                        continue;
                    // Example, using short names for the IDs: sKey = [music, dialer, null, camera]
                    // with id the dialer ID and onList false gives music 0, camera 1. With onList
                    // true and id a notepad ID not in sKey, it gives music 0, dialer 1, camera 2,
                    // notepad 3.
                    mTags.put(sKey[i], count);
                    count++;
                }
                // Appending after renumbering places a newly shown ID last; an ID already present
                // keeps its loaded position.
                if( onList == true && mTags.get(id) == null )
                    mTags.put(id, count);
                AotListFileCls.saveListIndex(mTags);
            }
        }

        return rc;
    }
}
