/*
 * Keeps a home-screen month-calendar widget in step by handing all drawing to
 * MonthCalendarWidgetUpdateService. Update broadcasts, enabling and resizing each start that
 * service with the init action, and disabling stops it. Each resize stores a layout type for that
 * widget under "layoutType_<id>": 0 for big and 1 for small. Deleting widgets removes their keys,
 * and it resets the service's static month offset and position once no remaining widget is stored
 * as big.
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

public class MonthCalendarWidgetProvider extends AppWidgetProvider {

    private static final String EXTRA_EVENT_IDS = "com.android.calendar.EXTRA_EVENT_IDS";
    
    private static final String SHARED_PREFS_NAME = "com.almero.app.widgetmonthcalendar_preferences";
    private static final String KEY_LAYOUT_TYPE = "layoutType"; 

    /**
     * Minimum reported width and height, read from the options bundle, for the big layout; both
     * must be met.
     */
    private static final int BIG_MONTH_MIN_WIDTH = 185;
    private static final int BIG_MONTH_MIN_HEIGHT = 206;

    private static final boolean DEBUG = false;
    private static final String TAG = "MonthCalendarWidgetProvider";
    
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
        // reached for them.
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
        Utils.getInstance().checkProvider();
        
        context.startService(getServiceIntent(context, true));
        super.onEnabled(context);
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // Removes the stored layout type of each deleted widget so that no key outlives its
        // widget.
        SharedPreferences mSharedPref = context.getSharedPreferences(
                SHARED_PREFS_NAME, Context.MODE_MULTI_PROCESS);
        
        for (int appWidgetId : appWidgetIds) {
            if(mSharedPref.contains(KEY_LAYOUT_TYPE+"_"+appWidgetId))
                mSharedPref.edit().remove(KEY_LAYOUT_TYPE+"_"+appWidgetId).apply();
        }
        
        ComponentName thisAppWidget = new ComponentName(context.getPackageName(), MonthCalendarWidgetProvider.class.getName());
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        // These are the widgets still bound to this provider. If none of them has layout 0 stored,
        // the service's shared sMonthMove and sPosition are reset to 0 and -1. A widget with no
        // key reads as -1, so it counts as not big.
        int[] remainingAppWidgetIds = appWidgetManager.getAppWidgetIds(thisAppWidget);
        
        boolean isBigLayout = false;
        for (int appWidgetId : remainingAppWidgetIds) {
            int layoutType = mSharedPref.getInt(KEY_LAYOUT_TYPE+"_"+appWidgetId, -1);
            if(layoutType == 0){
                isBigLayout = true;
                break;
            }
        }
        
            if(!isBigLayout) {
                MonthCalendarWidgetUpdateService.sMonthMove = 0;
                MonthCalendarWidgetUpdateService.sPosition = -1;
            }

        super.onDeleted(context, remainingAppWidgetIds);
    }
    
    @Override
    public void onAppWidgetOptionsChanged(Context context,
            AppWidgetManager appWidgetManager, int appWidgetId,
            Bundle newOptions) {
        Bundle options = appWidgetManager.getAppWidgetOptions(appWidgetId);
        
        int minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH);
        int minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT);
        // Both bounds are inclusive: 185x206 gives layout 0, while 184x300 and 300x205 give layout
        // 1.
        if(minWidth >= BIG_MONTH_MIN_WIDTH && minHeight >= BIG_MONTH_MIN_HEIGHT){
            setSharedPreference(context, KEY_LAYOUT_TYPE+"_"+appWidgetId, 0);
        } else {
            setSharedPreference(context, KEY_LAYOUT_TYPE+"_"+appWidgetId, 1);
        }

        // The service is started once, after whichever value was stored.
        context.startService(getServiceIntent(context, true));
        super.onAppWidgetOptionsChanged(context, appWidgetManager, appWidgetId,
                newOptions);
    }
    
    /**
     * Writes in multi-process mode and commits with apply, so the write completes asynchronously.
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
            intent.setComponent(new ComponentName(context, MonthCalendarWidgetUpdateService.class));
            
        }
        else {
            intent = new Intent();
            intent.setComponent(new ComponentName(context, MonthCalendarWidgetUpdateService.class));
        }
        
        return intent;
    }

}
