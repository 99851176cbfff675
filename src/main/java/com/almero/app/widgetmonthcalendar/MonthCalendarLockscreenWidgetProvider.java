/*
 * Keeps a lock-screen month-calendar widget in step by handing all drawing to
 * MonthCalendarLockscreenWidgetUpdateService. Update broadcasts, enabling and resizing each start
 * that service with the init action, and disabling stops it. On each resize it first stores a
 * layout type for that widget under "layoutType_<id>" in the shared preferences file: 0 for the
 * large layout and 1 for the small one. onUpdate is empty, so nothing is redrawn outside the
 * service.
 */
package com.almero.app.widgetmonthcalendar;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.almero.util.Utils;

public class MonthCalendarLockscreenWidgetProvider extends AppWidgetProvider {
    
    private static final String SHARED_PREFS_NAME = "com.almero.app.widgetmonthcalendar_preferences";
    private static final String KEY_LAYOUT_TYPE = "layoutType"; 

    private static int sOldMinWidth = 0;
    private static int sOldMinHeight = 0;
    private static int sOldMaxWidth = 0;
    private static int sOldMaxHeight = 0;

    private static final boolean DEBUG = false;
    private static final String TAG = "MonthCalendarLockscreenWidgetProvider";
    
    /**
     * WidgetProvider Receiving Action(broadcast)
     * 
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (intent == null || action == null)
            return;
        
        // Update broadcasts are answered here and not passed to super, so onUpdate is never
        // reached for them; every other action goes to the default dispatch.
        if (action.equals(AppWidgetManager.ACTION_APPWIDGET_UPDATE)) {
            context.startService(getServiceIntent(context, true));
        } else {
            super.onReceive(context, intent);
        }
    }
    
    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
            int[] appWidgetIds) {
    }
    
    @Override
    public void onDisabled(Context context){
        // The stop intent carries no action, because only the component is needed to name the
        // service.
        context.stopService(getServiceIntent(context, false));
        
        super.onDisabled(context);
    }
    
    @Override
    public void onEnabled(Context context){
        // The provider check runs before the first service start.
        Utils.getInstance().checkProvider();
        
        context.startService(getServiceIntent(context, true));
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        super.onDeleted(context, appWidgetIds);
    }

    @Override
    public void onAppWidgetOptionsChanged(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        
        // Turns the reported minimum size into cell counts. For example, a min width of 250 and a
        // min height of 320 give 3 and 4 cells, which selects layout 0.
        int minCellX = getCellsForSize(minWidth);
        int minCellY = getCellsForSize(minHeight);
        
        if(minCellX >= 4 && minCellY >= 4){
            setSharedPreference(context, KEY_LAYOUT_TYPE+"_"+appWidgetId, 0);
            context.startService(getServiceIntent(context, true));
        } else if((minCellX == 3 && minCellY == 4) || (minCellX == 3 && minCellY >= 5)) {
            setSharedPreference(context, KEY_LAYOUT_TYPE+"_"+appWidgetId, 0);
            context.startService(getServiceIntent(context, true));
        } else {
            setSharedPreference(context, KEY_LAYOUT_TYPE+"_"+appWidgetId, 1);
            context.startService(getServiceIntent(context, true));
        }
        
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
                newOptions);
    }
    
    /**
     * Grows n until 70n-30 reaches the size, then returns n-1, so each cell adds 70. A size of 110
     * gives 1, sizes 111 to 180 give 2, and 250 gives 3; any size up to 110, including 0 or a
     * negative value, gives 1.
     */
    private static int getCellsForSize(int size) {        
        int n = 2; 
        
        while (70 * n - 30 < size) {
            ++n;
        }
        return n - 1;
    }
    
    /**
     * Opens the file in multi-process mode and writes with apply, so the write completes
     * asynchronously.
     */
    private void setSharedPreference(Context context, String key, int id) {
        SharedPreferences mSharedPref = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        
        SharedPreferences.Editor mEditor = mSharedPref.edit();
        mEditor.putInt(key, id);
        mEditor.apply();
    }
    
    /**
     * Both forms name the same service explicitly; only the update form carries the init action.
     */
    private Intent getServiceIntent(Context context, boolean isUpdate) {
        Intent intent;
        
        if(isUpdate) {
            intent = new Intent("com.almero.app.widgetmonthcalendar.APPWIDGET_INIT");
            intent.setComponent(new ComponentName(context, MonthCalendarLockscreenWidgetUpdateService.class));
            
        }
        else {
            intent = new Intent();
            intent.setComponent(new ComponentName(context, MonthCalendarLockscreenWidgetUpdateService.class));
        }
        
        return intent;
    }

}
