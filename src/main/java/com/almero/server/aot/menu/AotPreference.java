/*
 * Keeps application slot numbers in a SharedPreferences file, with one int entry per application
 * name. putPreference writes every entry of a name-to-index map and commits. getPreference reads
 * back the slot of each name in a given map and places the names into an order array, failing on
 * an out-of-range or repeated slot.
 */
package com.almero.server.aot.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

public class AotPreference {
    
    private String mPreferenceName;
    
    private Context mContext;
    
    public AotPreference(Context context) {
        mContext = context;
        mPreferenceName = AOT_PREFERENCE;
    }
    
    public AotPreference(Context context, String preferencename) {
        mContext = context;
        mPreferenceName = preferencename;
    }

    /**
     * Returns false for an empty map before the preferences are opened. Otherwise it returns true
     * after commit, which writes all the entries in one synchronous step.
     */
    boolean putPreference(HashMap<String, Integer> availableSort) {
        boolean isSuccess = false;
        Log.v( TAG, "putPreference : hashMap = " + availableSort.size() );
        
        if( availableSort.size() == 0 ) {
            Log.e( TAG, "putPreference : hashMap Size is 0!!!" );
            return isSuccess;
        }
        
        SharedPreferences pref = mContext.getSharedPreferences( mPreferenceName, Context.MODE_PRIVATE );
        if( pref == null ) {
            Log.e( TAG, "putPreference : pref is  null" );
            return isSuccess;
        }
        
        SharedPreferences.Editor edit = pref.edit();
        Set<String> keySet = availableSort.keySet();
        Iterator<String> iterator = keySet.iterator();
        String appName;
        final int appCnt = availableSort.size();
        for ( int i = 0; i < appCnt;  i++ ) {
            appName = iterator.next();
            edit.putInt( appName, availableSort.get(appName) );
            Log.i( TAG, "putPreference : tag = " + appName + " , index = " 
                    + String.valueOf(availableSort.get(appName)) );
        }
        edit.commit();
        isSuccess = true;
        return isSuccess;
        
    }

    /**
     * Only the names in availableSort are looked up, so stored keys not in the map are ignored. A
     * name with no stored value reads as 0. For example, two unsaved names both claim slot 0, and
     * the second one makes the method return false.
     */
    boolean getPreference(String[] appLaunchOrder, int appCount,
            HashMap<String, Integer> availableSort) {
        SharedPreferences pref;
        boolean isSuccess = false;
        if( appLaunchOrder == null || availableSort == null ) {
            Log.e( TAG, "getPreference : order is " + ( appLaunchOrder == null ? "null" : "ok" ) 
                    + " , hashMap is " + ( availableSort == null ? "null" : "ok" ) );
            return isSuccess;
        }
        
        Set<String> keySet = availableSort.keySet();
        Iterator<String> iterator = keySet.iterator();
        
        pref = mContext.getSharedPreferences( mPreferenceName, Context.MODE_PRIVATE );
        if( pref == null ) {
            Log.e( TAG, "getPreference : pref is  null" ); 
            return isSuccess;
        }
        
        int appCnt = availableSort.size();
        if( appCnt == 0 ) {
            Log.e( TAG , "getPreference : hash size is 0 !!!" );
            return isSuccess;
        } 
        
        if( pref.getAll() == null ) {
            Log.e( TAG, "getPreference : sharedpreference is  null" );
        } else {
            Log.e( TAG, "getPreference : ok = " + appCnt );
        }
        
        for( int i = 0; i < appCnt; i++ ) {
            String string = iterator.next();
            final int index = pref.getInt( string, 0 );
            // appCount bounds the slot, so appLaunchOrder needs at least appCount elements.
            if( index < 0 || index >= appCount ) {  
                Log.e( TAG , "getPreference : illegal order number" );
                return isSuccess;
            }
            
            // A slot that is already filled means two names share a position, and the method stops
            // there. Names placed earlier stay in the array.
            if( appLaunchOrder[index] != null ) {
                isSuccess = false;
                return isSuccess;
            }
            
            appLaunchOrder[index] = string;
            Log.i( TAG, "string = " + string + " , value = " + index );
        }
        isSuccess = true;
        return isSuccess;        
    }
    
    
    static final String AOT_LOCAL_PREFERENCE_DIR = "/data/system/";
    
    /**
     * Name of the default preferences file, the same base name that AotListFile uses.
     */
    static final String AOT_PREFERENCE = "AotMenu";
    
  
    static final String TAG = "AlwaysOnTopMenu";
  

    
}
