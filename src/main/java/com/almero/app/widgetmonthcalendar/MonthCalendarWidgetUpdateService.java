/*
 * Draws and refreshes the month-calendar home-screen widgets as RemoteViews, either in a compact
 * layout (stored layout type 1) or in a larger grid whose day cells show dots or event titles.
 * onCreate loads the day colours and the 42 day-cell view ids, then registers a broadcast receiver
 * for clock, time-zone, refresh and theme actions and a content observer on calendar events.
 * onStartCommand turns init intents into update() and routes arrow and day-cell taps through
 * receiveIntent, which adjusts the static month offset sMonthMove and the focused cell sPosition.
 * update() rebuilds every widget through updateView and makeDateView, attaches click
 * PendingIntents that re-enter this service, and sets an alarm for the next midnight. Theme
 * broadcasts take a separate path, performThemeUpdate then updateWidgetTheme, which repaints one
 * widget partially or the other widgets fully. Navigation and focus state is static, so all widget
 * instances share one shown month and one focused cell.
 */
package com.almero.app.widgetmonthcalendar;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.almero.app.widgetmonthcalendar.MyWidgetManager.WidgetColor;
import com.almero.util.CalendarUtil;
import com.almero.util.Event;
import com.almero.util.HolidayData;
import com.almero.util.OtherEvent;
import com.almero.util.StickerInfo;
import com.almero.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

/**
 * Navigation, focus and event lists live in static fields, so they outlive a single service
 * instance for as long as the process runs; onDestroy resets only sMonthMove and sPosition.
 */
public class MonthCalendarWidgetUpdateService extends Service {
    private static final String TAG = "MonthCalendarWidgetUpdateService";
    /**
     * Values of mViewEventFormat, read from the calendar app's month view setting. TEXT_TYPE (0)
     * draws event titles in big-layout cells and every other value draws dot markers; the same
     * constants are passed to startCalendarDayViewActivity to pick how the day's start time is
     * found.
     */
    private static final int TEXT_TYPE = 0;
    private static final int DOT_TYPE = 1;

    /**
     * Treated by onStartCommand, like a null restart intent, as a plain full refresh that bypasses
     * receiveIntent and keeps the service sticky.
     */
    public static final String ACTION_MONTH_CALENDAR_WIDGET_INIT = "com.almero.app.widgetmonthcalendar.APPWIDGET_INIT";
    /**
     * Fired by the daily alarm built in getUpdateIntent and heard by mReceiver; in the big layout
     * it also resets navigation to the current month.
     */
    private static final String ACTION_MONTH_CALENDAR_WIDGET_UPDATE = "com.almero.app.widgetmonthcalendar.APPWIDGET_UPDATE";
    /**
     * Sent by the arrow buttons straight to this service, carrying the offset at build time in
     * EXTRA_MOVE_MONTH; receiveIntent steps that offset by one month.
     */
    private static final String ACTION_MONTH_CALENDAR_WIDGET_PREV_MONTH = "com.almero.app.widgetmonthcalendar.PREV_MONTH";
    private static final String ACTION_MONTH_CALENDAR_WIDGET_NEXT_MONTH = "com.almero.app.widgetmonthcalendar.NEXT_MONTH";
    /**
     * Attached to grid cells outside the shown month; receiveIntent matches no branch for it, so
     * such a tap only clears bEnableFocusDay and redraws.
     */
    private static final String ACTION_MONTH_CALENDAR_WIDGET_CLEAR_EVENT = "com.almero.app.widgetmonthcalendar.DAYCLEAR";
    /**
     * Added to the event-list adapter intent only when updateWidgetList receives changed ids; both
     * callers in this class pass null.
     */
    static final String EXTRA_EVENT_IDS = "com.android.calendar.EXTRA_EVENT_IDS";
    public static final String ACTION_MONTH_CALENDAR_WIDGET_DELETED = "com.almero.app.widgetmonthcalendar.WIDGET_DELETED";

    /**
     * Per-widget preference key, stored as "layoutType_<widgetId>"; getLayoutType returns -1 when
     * it is missing.
     */
    private static final String KEY_LAYOUT_TYPE = "layoutType";
    /**
     * Carries sMonthMove inside arrow and cell PendingIntents. receiveIntent copies it back into
     * sMonthMove before acting, so the offset baked into the tapped widget wins over the current
     * static value, for example after the process was restarted and the static fell back to 0.
     */
    private static final String EXTRA_MOVE_MONTH = "moveMonth";
    private static final String EXTRA_FOCUS = "focus";
    /**
     * Observed with descendants enabled in initReceiver, so any change under the calendar events
     * URI triggers update().
     */
    private static final Uri SCHEDULE_URI = Uri.parse("content://com.android.calendar/events");
    private static final String SHARED_PREFS_NAME = "com.almero.app.widgetmonthcalendar_preferences";
    /**
     * Preferences file of the system calendar package, read through a package context in
     * changeViewEventFormat.
     */
    private static final String SHARED_CALENDAR_PREFS_NAME = "com.android.calendar_preferences";
    private static final boolean DEBUG = false;
    private static final int WEEK_CELL_COUNT = 7;
    /**
     * Six rows of seven cells: a month needs at most 6 leading blanks plus 31 days, 37 cells, so
     * 42 always fits.
     */
    private static final int DATE_CELL_COUNT = 42;
    /**
     * Counts of grid separator views coloured by updateInLine; the vertical count differs between
     * the big and the small layout.
     */
    private static final int LINE_HORIZONTAL_COUNT = 5;
    private static final int LINE_VERTICAL_BIG_COUNT = 36;
    private static final int LINE_VERTICAL_SMALL_COUNT = 30;
    private static final int LINE_VERTICAL_EXTRA = 6;
    /**
     * Day categories passed to makeDateView to choose the colour of the day number; today's cell
     * is passed as DAY_WEEKDAY.
     */
    private static final int DAY_HOLIDAY = 0;
    private static final int DAY_SUNDAY = 1;
    private static final int DAY_SATURDAY = 2;
    private static final int DAY_WEEKDAY = 3;
    /**
     * One action per grid cell, FOCUS1 to FOCUS42. PendingIntent identity ignores extras, so with
     * request code 0 everywhere, cells sharing one action would collapse into a single
     * PendingIntent and FLAG_UPDATE_CURRENT would leave the last cell's EXTRA_FOCUS on all of
     * them. The common 40-character prefix is what receiveIntent tests for.
     */
    private static final String[] ACTION_MONTH_CALENDAR_DATE_CLICK = { "com.almero.app.widgetmonthcalendar.FOCUS1",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS2",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS3",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS4",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS5",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS6",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS7",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS8",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS9",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS10",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS11",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS12",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS13",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS14",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS15",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS16",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS17",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS18",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS19",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS20",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS21",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS22",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS23",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS24",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS25",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS26",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS27",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS28",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS29",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS30",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS31",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS32",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS33",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS34",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS35",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS36",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS37",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS38",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS39",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS40",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS41",
                                                                      "com.almero.app.widgetmonthcalendar.FOCUS42" };
    /**
     * Month labels indexed by thisMonth - 1; the form without a leading zero is used when the
     * holiday provider is PROVIDER_VZW.
     */
    private static final String[] ARR_MONTH = { "01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12" };
    private static final String[] ARR_MONTH_VZW = { "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12" };
    /**
     * Indexed by Calendar.DAY_OF_WEEK - 1, so Calendar.SUNDAY (1) maps to "SUN".
     */
    private static final String[] ARR_DAY_OF_WEEK = { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" };

    /**
     * Navigation limits checked against the last drawn month: receiveIntent drops a previous-month
     * tap while the start year and month are shown and a next-month tap while the end year and
     * month are shown.
     */
    private static final int DEFAULT_START_YEAR = 1970;
    private static final int DEFAULT_START_MONTH = 1;
    private static final int DEFAULT_END_YEAR = 2036;
    private static final int DEFAULT_END_MONTH = 12;
    
    /**
     * Months between the current month and the shown one, negative meaning earlier. Reset to 0 by
     * clock broadcasts in the big layout and by onDestroy.
     */
    public static int sMonthMove = 0;
    /**
     * One-based grid cell of the focused day (cell index + 1), or -1 for none chosen, which
     * updateView replaces with today's cell. Example: a month whose 1st is a Wednesday
     * (sDayOfWeekIndex 3) with today the 10th gives sPosition 13, which is zero-based cell 12.
     */
    public static int sPosition = -1;
    /**
     * Year and month (1-12) of the last drawn month, assigned at the end of updateView and read by
     * the navigation limits and the calendar PendingIntents.
     */
    private static int sCurYear = 0;
    private static int sCurMonth = 0;
    /**
     * Day of month that the calendar intents and the day view open on. It starts as today, becomes
     * the focused day, or the month's last day when the focus lies past it; it ends as -1 when the
     * focus lies before day 1 and the month does not start on a Sunday.
     */
    private static int sCurEvent = 0;
    /**
     * Focused day of month, sPosition minus sDayOfWeekIndex; it can exceed the month's length
     * after moving to a shorter month, in which case the last day is used.
     */
    private static int sFocus = 0;
    /**
     * Weekday of the shown month's 1st, Sunday 0 to Saturday 6, used as the count of leading blank
     * cells and by receiveIntent to shift sPosition.
     */
    private static int sDayOfWeekIndex = 0;
    // 0: big month layout, 1: small month layout
    private static int sLayoutType;
    /**
     * Calendar app month-view format, 0 meaning TEXT_TYPE; keeps its last value when the calendar
     * package cannot be found.
     */
    private static int mViewEventFormat = 0;
    /**
     * Start time of the last event matched by the text-mode scan in makeDateView;
     * startCalendarDayViewActivity uses it for TEXT_TYPE and appends no time when it is 0.
     */
    private static long mStartMillis = 0;
    
    /**
     * Shared lists handed to CalendarUtil.checkMonthEventAll in the big layout; makeDateView scans
     * sDbEvent to match events to each text-mode cell.
     */
    private static List<String> sDbData = new ArrayList<String>();
    private static List<String> sDbTitle = new ArrayList<String>(); 
    private static List<String> sDbSticker = new ArrayList<String>();
    private static ArrayList<Event> sDbEvent = new ArrayList<Event>();
    /**
     * View ids of the 42 day containers, day_1 to day_42, filled by init() before any draw.
     */
    private static int[] sDateViewIds = new int[DATE_CELL_COUNT];

    /**
     * Day-number colours, loaded in init() from resources according to the holiday provider.
     */
    private int mHolidayColor;
    private int mSundayColor;
    private int mSaturdayColor;
    private int mWeekdayColor;   
    private int mTodayColor;        
    /**
     * Set only by a day-cell tap. While true, makeDateView opens the calendar day view when it
     * draws the tapped cell, then clears it so later redraws do not open it again.
     */
    private boolean bEnableFocusDay;
    private static final String WHITE_THEME = "white";
    /**
     * Theme colours per widget id, replaced on every update and theme change.
     */
    public static Map<Integer, WidgetColor> mColors = new HashMap<Integer, WidgetColor>(); 
    final ComponentName MONTH_EVENTLIST_POPUP_ACTIVITY_NAME =
        new ComponentName("com.almero.app.widgetmonthcalendar", "com.almero.app.widgetmonthcalendar.MonthEventListPopupActivity");
    /**
     * Activity started by startCalendarDayViewActivity.
     */
    final ComponentName CALENDAR_COMPONENT_NAME =
        new ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity");
    
    /**
     * Created on the thread that builds the service, so onChange runs there; any calendar event
     * change redraws every widget.
     */
    private ContentObserver mObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            update();
        }
    };    
    Bitmap mWeekBgBitmap;
    
    /**
     * update() relies on init() having filled sDateViewIds and the colours, and the receiver
     * registration here is what later brings clock, refresh and theme broadcasts in.
     */
    @Override
    public void onCreate() {
        super.onCreate();
		Utils.getInstance().checkProvider();

        init();
        initReceiver();
    }
    
    /**
     * Null intents, null actions and the dummy pending-intent action are ignored without a redraw.
     */
    public void receiveIntent(Context context, Intent intent) {
        String action = null;

		if(intent != null) {
        	action = intent.getAction();
		}
        
        if (intent != null && action != null && !action.equals(Utils.WIDGET_CALENDAR_DUMMY_PENDING)) {
            // A missing extra yields 0, which snaps back to the current month.
            sMonthMove = intent.getIntExtra(EXTRA_MOVE_MONTH, 0);
            
            if (action.equals(ACTION_MONTH_CALENDAR_WIDGET_PREV_MONTH)) {
                // Checked against sCurYear and sCurMonth, the last month drawn; at the limit the
                // tap is dropped without a redraw.
                if (sCurYear == DEFAULT_START_YEAR && sCurMonth == DEFAULT_START_MONTH) { 
                    return; 
                }
                
                sMonthMove--;
                // getDayOfWeekIndex must run after sMonthMove changed, so it reports the new
                // month. Both branches amount to sPosition - move, which keeps the focused day
                // number: old month starting Wednesday (3), new one Saturday (6) gives move -3, so
                // cell 13 becomes cell 16 and sFocus stays 16 - 6 = 10.
                int move = sDayOfWeekIndex - getDayOfWeekIndex();
                
                if (move > 0) { 
                    sPosition = sPosition - move; 
                } else { 
                    sPosition = sPosition + Math.abs(move); 
                } 
            } else if (action.equals(ACTION_MONTH_CALENDAR_WIDGET_NEXT_MONTH)) { 
                if (sCurYear == DEFAULT_END_YEAR && sCurMonth == DEFAULT_END_MONTH) { 
                    return; 
                }
                
                sMonthMove++;
                // Same shift as in the previous-month branch, applied after stepping forward.
                int move = sDayOfWeekIndex - getDayOfWeekIndex();
                
                if (move > 0) { 
                    sPosition = sPosition - move; 
                } else { 
                    sPosition = sPosition + Math.abs(move); 
                } 
            } else if (action != null
                       && action.length() > 40 
                       && action.substring(0, 40).equals("com.almero.app.widgetmonthcalendar.FOCUS")) {
                // date cell click: every cell action shares the FOCUS prefix
                if(intent.hasExtra(EXTRA_FOCUS)) {
            	    // EXTRA_FOCUS holds the tapped cell index + 1 (1 to 42). Returning early keeps
            	    // bEnableFocusDay true during this update, so makeDateView can open the day
            	    // view for that cell.
            	    Bundle extras = intent.getExtras();
            	 
            	    if(extras != null) {
            	        sPosition = extras.getInt(EXTRA_FOCUS);
            	        bEnableFocusDay = true; 
            	        update(); 
            	        return;
            	    }
                }
            }

            // Arrow taps, DAYCLEAR taps and focus actions without an extra all end here: no day
            // view is opened and the widgets are redrawn.
            bEnableFocusDay = false;
            update();
        }
    }
    
    /**
     * Reads "preferences_month_view_format" from the calendar package's shared preferences; the
     * default "0" equals TEXT_TYPE.
     */
    private void changeViewEventFormat(){
        try{
            Context calendarContext = createPackageContext("com.android.calendar", 0);
            // MODE_MULTI_PROCESS makes the preferences reload values that another process has
            // written.
            SharedPreferences sp = calendarContext.getSharedPreferences(SHARED_CALENDAR_PREFS_NAME, Context.MODE_MULTI_PROCESS);
            mViewEventFormat = Integer.parseInt(sp.getString("preferences_month_view_format", "0")); 
          }catch (PackageManager.NameNotFoundException e) {
              e.printStackTrace();
          }
    }
    
    /**
     * A null intent, which the system passes when it restarts a sticky service, gets a full update
     * just like the init action.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = "";       

        if (intent != null) {
            action = intent.getAction();
        }
        
        if (intent == null || action.equals(ACTION_MONTH_CALENDAR_WIDGET_INIT)) {
            update();
            return START_STICKY;
        }
      
        // Every other action goes through receiveIntent, and the default start result is returned.
        receiveIntent(this, intent);
      
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Legacy start path: only the init action triggers a redraw here.
     */
    @Deprecated
    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        String action = intent.getAction();
                
        if (intent == null || action.equals(ACTION_MONTH_CALENDAR_WIDGET_INIT)) {
            update();
        }
    }    

    /**
     * Redraws so labels and layouts taken from resources follow the new configuration, such as a
     * locale change.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);    
        update();
    }
    
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Dropping the receivers and the alarm stops every self-driven refresh; resetting the offsets
     * makes the next start show the current month with today focused.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        deInitReceiver();
        sMonthMove = 0;
        sPosition = -1;
        if (mWeekBgBitmap != null) {
            mWeekBgBitmap.recycle();
            mWeekBgBitmap = null;
        }
    }
    
    private void init() {
        // Under PROVIDER_ATT every day category gets the weekday colour, so Sundays, Saturdays and
        // holidays are not coloured apart; other providers get a separate colour per category.
        if(HolidayData.getInstance().getProvider() == HolidayData.PROVIDER_ATT) {
            mHolidayColor = getResources().getColor(R.color.weekday);
            mSundayColor = getResources().getColor(R.color.weekday);
            mSaturdayColor = getResources().getColor(R.color.weekday);
            mWeekdayColor = getResources().getColor(R.color.weekday);
            mTodayColor = getResources().getColor(R.color.today);    
        } else {
            mHolidayColor = getResources().getColor(R.color.holiday);
            mSundayColor = getResources().getColor(R.color.sunday);
            mSaturdayColor = getResources().getColor(R.color.saturday);
            mWeekdayColor = getResources().getColor(R.color.weekday);
            mTodayColor = getResources().getColor(R.color.today);    
        }
        
        sDateViewIds = getDayViewIdsFromRes(this);
    }

    /**
     * Resolves each id by name; getIdentifier returns 0 for a name the package lacks.
     */
    private int[] getDayViewIdsFromRes(Context context) {
        int[] ids = new int[DATE_CELL_COUNT];
        
        for (int i = 0; i < DATE_CELL_COUNT; i++) {
            ids[i] = getResources().getIdentifier("day_" + (i + 1), "id", getPackageName());                
        }
        
        return ids;
    }    
  
    /**
     * Registered at runtime, so these broadcasts arrive only while the service exists; the
     * observer's descendant flag also covers URIs below the events URI.
     */
    private void initReceiver() {
        if (CalendarUtil.showLog) Log.d(TAG, "initReceiver");

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
        intentFilter.addAction(Intent.ACTION_TIME_CHANGED);          
        intentFilter.addAction(ACTION_MONTH_CALENDAR_WIDGET_UPDATE);
        intentFilter.addAction(MyWidgetManager.ACTION_MYWIDGET_UPDATE);
        intentFilter.addAction("com.android.calendar.APPWIDGET_UPDATE_CONTACT");

        registerReceiver(mReceiver, intentFilter);
        getContentResolver().registerContentObserver(SCHEDULE_URI, true, mObserver);
    }

    /**
     * Cancelling with a freshly built getUpdateIntent works because an equal PendingIntent, same
     * action and request code, matches the one set in update().
     */
    private void deInitReceiver() {
        if (mReceiver != null) {
            unregisterReceiver(mReceiver);
        }

        if(mObserver != null) {
            getContentResolver().unregisterContentObserver(mObserver);
        }
        
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingUpdate = getUpdateIntent(this);
        am.cancel(pendingUpdate);    	
    }

    /**
     * Behaviour follows sLayoutType, which holds the layout of the last widget update() visited.
     * Small layout: each listed action redraws while keeping the shown month and focus. Big
     * layout: clock and refresh actions first reset to the current month and today and reread the
     * event format, and provider and contact changes are dropped while another month is shown. In
     * both, theme broadcasts go to performThemeUpdate instead of a plain redraw.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver () { 		
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = null;

			if(intent != null) {
            	action = intent.getAction();
			}
            
            if(intent != null && action != null && !action.equals(Utils.WIDGET_CALENDAR_DUMMY_PENDING)) {
                if(sLayoutType == 1) {
					if(action.equals(Intent.ACTION_DATE_CHANGED)
					   || action.equals(Intent.ACTION_TIME_CHANGED)
					   || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
					   || action.equals(Intent.ACTION_PROVIDER_CHANGED)
					   || action.equals("com.android.calendar.APPWIDGET_UPDATE_CONTACT")
					   || action.equals(ACTION_MONTH_CALENDAR_WIDGET_UPDATE)
                        || action.equals(MyWidgetManager.ACTION_MYWIDGET_UPDATE)) {
                        // Theme broadcasts carry the target widget and colours, so they are
                        // handled by performThemeUpdate rather than update().
                        if (action.equals(MyWidgetManager.ACTION_MYWIDGET_UPDATE)) {                	       	
                            performThemeUpdate(context, intent);
                        } else {
					        update();
						}
					}
				} else {
            		if(action.equals(Intent.ACTION_DATE_CHANGED)
			           || action.equals(Intent.ACTION_TIME_CHANGED)
					   || action.equals(Intent.ACTION_TIMEZONE_CHANGED)
					   || action.equals(ACTION_MONTH_CALENDAR_WIDGET_UPDATE)) {
					    // Clock changes and the midnight alarm return the big layout to the
					    // current month with today focused.
					    sMonthMove = 0;
                        sPosition = -1;
                        changeViewEventFormat();
            	        
                    }else if(action.equals(Intent.ACTION_PROVIDER_CHANGED)
            		         || action.equals("com.android.calendar.APPWIDGET_UPDATE_CONTACT")){
            		    // Leaves the month the user navigated to as it is instead of redrawing.
            		    if(sMonthMove != 0) return;
            	    
            	    }
           		    if (action.equals(MyWidgetManager.ACTION_MYWIDGET_UPDATE)) {
           		        performThemeUpdate(context, intent);
           		    } else {
                        update();
           		    }
           		}
            }
        }
    };
    
    /**
     * Returns -1 when no type was stored for the widget; update() then draws the big layout, since
     * it only tests for 1.
     */
    private int getLayoutType(int appWidgetId) {
        SharedPreferences prefs = getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_MULTI_PROCESS);        
        
        return prefs.getInt(KEY_LAYOUT_TYPE + "_" + appWidgetId, -1);
    }

    /**
     * Order matters inside the loop: updateView sets sCurYear, sCurMonth and sCurEvent, which the
     * PendingIntents built after it read. With no widgets placed the loop is skipped, but the
     * midnight alarm is still set.
     */
    private void update() {
		Utils.getInstance().checkProvider();

        ComponentName widget = new ComponentName(this, MonthCalendarWidgetProvider.class);
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);        
        int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);
        WidgetColor colors = null;
        
        for(int i = 0; i < appWidgetIds.length; i++) { 
        	sLayoutType = getLayoutType(appWidgetIds[i]);
        	// Falls back to the default theme when the widget has no stored colours.
        	colors = MyWidgetManager.getWidgetValues(this, appWidgetIds[i], null);
			if(colors == null){
			    colors = MyWidgetManager.getDefaultColor();
			}
            
			// register the theme set
            if (mColors.containsKey(appWidgetIds[i])) {
                mColors.remove(appWidgetIds[i]);
            }

            mColors.put(appWidgetIds[i], colors);         
            
            RemoteViews view = null;
            // Type 1 is the small layout; any other value, including -1 for unset, gets the big
            // one.
            if (sLayoutType == 1) {
                view = new RemoteViews(getPackageName(), R.layout.small_month_calendar_widget_layout);
            } else {
                view = new RemoteViews(getPackageName(), R.layout.big_month_calendar_widget_layout);
            }
            
            updateView(this, view, sLayoutType, colors, true);
        
            // The header tap receives sCurMonth - 1, while the edit button below receives
            // sCurMonth as stored (1-12).
            PendingIntent calendarIntent = Utils.getInstance().getCalendarPendingIntent(this, sCurYear, sCurMonth - 1, sCurEvent); 
            view.setOnClickPendingIntent(R.id.year_month_label_area, calendarIntent);

            PendingIntent prevIntent = getPrevMonthIntent(this); 
            view.setOnClickPendingIntent(R.id.prev_button, prevIntent);
        
            PendingIntent nextIntent = getNextMonthIntent(this);
            view.setOnClickPendingIntent(R.id.next_button, nextIntent);
        
            // Only type 0 wires the plus button; other types make the whole calendar area open the
            // calendar instead.
            if (sLayoutType == 0) {
                PendingIntent editIntent = Utils.getInstance().getCalendarEditPendingIntent(this, sCurYear, sCurMonth, sCurEvent);
                view.setOnClickPendingIntent(R.id.plus_button, editIntent);
            } else {
                PendingIntent smallCalendarIntent = Utils.getInstance().getCalendarPendingIntent(this, sCurYear, sCurMonth - 1, sCurEvent); 
                view.setOnClickPendingIntent(R.id.calendar_area, smallCalendarIntent);
            }
        
            // Replaces the widget's views completely, including the click handlers set above.
            appWidgetManager.updateAppWidget(appWidgetIds[i], view);        
        }
        
        //schedule next update event
        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone(CalendarUtil.getInstance().getCurrentTimeZone(this)));
        // Next midnight in the configured time zone: add one day, then set hour, minute and second
        // to zero. At 23:10 on day 14 the alarm is set for 00:00:00 of day 15; the millisecond
        // field keeps its current value.
        cal.add(Calendar.DATE, 1);
        int year = cal.get(Calendar.YEAR);
        int month = cal.get(Calendar.MONTH);
        int day = cal.get(Calendar.DAY_OF_MONTH);

        // Calendar.MONTH from get is zero-based and is passed back to set unchanged.
        cal.set(year,month,day,0,0,0);
        long triggerTime = cal.getTimeInMillis();

        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        PendingIntent pendingUpdate = getUpdateIntent(this);
        // Drops any earlier alarm before setting the new one; RTC does not wake a sleeping device,
        // so the refresh arrives at the next wake-up.
        am.cancel(pendingUpdate);
        am.set(AlarmManager.RTC, triggerTime, pendingUpdate);
    }

    /**
     * Shared by every getColorizedImage call; each call sets a new filter and a new target bitmap
     * on them.
     */
    static   Paint sColorizedPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    static   Canvas sCanvas         = new Canvas();

    /**
     * Draws the source onto a new ARGB_8888 bitmap of the same size through a MULTIPLY colour
     * filter, so each channel is scaled by the colour: an opaque white pixel becomes the colour,
     * black stays black and transparent pixels stay transparent. Returns null for a null or empty
     * source and on any exception.
     */
    public static Bitmap getColorizedImage(Bitmap originBitmap, int color) {
        try {
            if (originBitmap != null && originBitmap.getWidth() > 0 && originBitmap.getHeight() > 0) {
                Bitmap bitmap = Bitmap.createBitmap(originBitmap.getWidth(), originBitmap.getHeight(), Bitmap.Config.ARGB_8888);

                sColorizedPaint.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
                sCanvas.setBitmap(bitmap);
                sCanvas.drawBitmap(originBitmap, 0, 0, sColorizedPaint);

                return bitmap;
            }	 	
        } catch (Exception e) {
        }

        return null;
    }

    public static Bitmap getColorizedImage(Context context, int resId, int color) {
        Bitmap bitmap = null;

        try {
            // A drawable that is not a BitmapDrawable makes this cast fail; the exception is
            // swallowed and null returned.
            BitmapDrawable resImage = (BitmapDrawable)context.getResources().getDrawable(resId);

            bitmap = getColorizedImage(resImage.getBitmap(), color);	 	
        } catch (Exception e) {
        }

        return bitmap;
    }
    
    /**
     * Draws the chrome and the 42-cell grid into view for layoutType and records the shown month
     * in the static state. Passing false for updateBackground leaves the background colour
     * untouched, which the inline-only theme update needs.
     */
    private void updateView(Context context, RemoteViews view, int layoutType, WidgetColor colors, Boolean updateBackground) {
        if (view != null) {
            int i;
            if (updateBackground) {
                view.setInt(R.id.widget_background, "setBackgroundColor", colors.getBg1());
            }

            // Light or dark arrow and plus icons by theme; their alpha comes from the alpha byte
            // of the text colours.
            if(colors.getTheme().equals(WHITE_THEME)) {
                view.setInt(R.id.prev_button, "setImageResource", R.drawable.monthly_arrow_l_nor_w);
                view.setInt(R.id.prev_button, "setAlpha", Color.alpha(colors.getText2()));
                view.setInt(R.id.next_button, "setImageResource", R.drawable.monthly_arrow_r_nor_w);        
                view.setInt(R.id.next_button, "setAlpha", Color.alpha(colors.getText2()));
            
                view.setInt(R.id.plus_button, "setImageResource", R.drawable.ic_add_nor_w);
                view.setInt(R.id.plus_button, "setAlpha", Color.alpha(colors.getText1()));
            } else {
                view.setInt(R.id.prev_button, "setImageResource", R.drawable.monthly_arrow_l_nor_b);
                view.setInt(R.id.prev_button, "setAlpha", Color.alpha(colors.getText2()));
                view.setInt(R.id.next_button, "setImageResource", R.drawable.monthly_arrow_r_nor_b);
                view.setInt(R.id.next_button, "setAlpha", Color.alpha(colors.getText2()));
            
                view.setInt(R.id.plus_button, "setImageResource", R.drawable.ic_add_nor_b);
                view.setInt(R.id.plus_button, "setAlpha", Color.alpha(colors.getText1()));
            }

            //update inline color
            updateInLine(view, colors.getText1(), layoutType);

            //update outline color
            updateOutLine(view, colors.getOutline1());
    
            TimeZone tz = TimeZone.getTimeZone(CalendarUtil.getInstance().getCurrentTimeZone(context));
            Calendar calendar = Calendar.getInstance(tz);
        
            int year = calendar.get(Calendar.YEAR);
            int month = calendar.get(Calendar.MONTH) + 1;
            int today = calendar.get(Calendar.DAY_OF_MONTH);
    
            // Shown month from today plus sMonthMove. Java division and remainder truncate toward
            // zero, so one correction step is enough: in month 3 with offset -5, -5 / 12 = 0 and
            // -5 % 12 = -5 give month -2, corrected to month 10 of the previous year. In month 11
            // with offset 14, year + 1 and month 13 are corrected to month 1 of year + 2.
            int thisYear = year + sMonthMove / 12;
            int thisMonth = month + sMonthMove % 12;
        
            if (thisMonth < 1) {
                thisMonth += 12;
                thisYear--;
            } else if (thisMonth > 12) {
                thisMonth -= 12;
                thisYear++;
            }
        
            //update week of day labels
            String[] weekOfDays = getResources().getStringArray(R.array.week_of_days);
            // Labels come from R.array.week_of_days into week_of_day_0 to week_of_day_6 in the
            // text colour; the Sunday and Saturday columns are then recoloured through
            // getOpacityColor2.
            for (i = 0; i < WEEK_CELL_COUNT; i++) {
                view.setTextViewText(getResources().getIdentifier("week_of_day_" + i, "id", getPackageName()), weekOfDays[i]);
                view.setTextColor(getResources().getIdentifier("week_of_day_" + i, "id", getPackageName()), colors.getText1());
            }
            view.setTextColor(R.id.week_of_day_0, colors.getOpacityColor2(mSundayColor, colors.getText1()));
            view.setTextColor(R.id.week_of_day_6, colors.getOpacityColor2(mSaturdayColor, colors.getText1()));
            
            if (layoutType == 1) {
                // update year and month
                view.setTextViewText(R.id.year, String.format("%d", thisYear));
                view.setTextColor(R.id.year, colors.getText1());
                if(HolidayData.getInstance().getProvider() == HolidayData.PROVIDER_VZW ) {
                    view.setTextViewText(R.id.month, ARR_MONTH_VZW[thisMonth - 1]);
                }else {
                    view.setTextViewText(R.id.month, ARR_MONTH[thisMonth - 1]);
                }
                
                view.setTextColor(R.id.month, colors.getText1());

                // Setting the day to 1 before any read matters: Calendar recomputes its fields
                // lazily, so a current day of 31 never carries a 30-day month over into the next
                // one.
                calendar.set(Calendar.YEAR, thisYear);
                calendar.set(Calendar.MONTH, thisMonth - 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);

                // Days in the shown month, so February gives 28 or 29 depending on the year.
                int maxDay = calendar.getActualMaximum(Calendar.DATE);
                // Sunday 0 to Saturday 6, the number of leading blank cells.
                sDayOfWeekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
        
                calendar.add(Calendar.MONTH, 1);

                if (sPosition == -1) {
                    // No focus yet: take today's cell, one-based. When another month is shown, the
                    // focus lands on the same day number there.
                    sPosition = sDayOfWeekIndex + today;
                }
    
                // Derives sCurEvent before drawing: the focused day, or the last day when sFocus
                // passes the month end, so a focus of 31 in a 30-day month gives 30. Cells before
                // the 1st reset it to -1, so a focus below 1 leaves -1 unless the month starts on
                // a Sunday.
                sCurEvent = today;
                sFocus = sPosition - sDayOfWeekIndex; 

                for(i = 0; i < DATE_CELL_COUNT; i++) {                                    
                    if(i < sDayOfWeekIndex) {
                        sCurEvent = -1;
                    } else if (i < sDayOfWeekIndex + maxDay) {
                        int thisDay = i - sDayOfWeekIndex;
    
                        if (sFocus == thisDay + 1) {
                            sCurEvent = thisDay + 1;
                        }
    
                        if (sFocus > maxDay) { 
                            if ((thisDay + 1) == maxDay) { 
                                sCurEvent = thisDay + 1; 
                            } 
                        }
                    }
                }

                // One flag per day of month, read as arrHasEvent[day - 1]. PROVIDER_VZW and
                // PROVIDER_ATT pass the holiday_solar_us array and no lunar array; other providers
                // pass the _ko solar and lunar arrays.
                boolean[] arrHasEvent = new boolean[31];
                if(HolidayData.getInstance().getProvider() == HolidayData.PROVIDER_VZW || HolidayData.getInstance().getProvider() == HolidayData.PROVIDER_ATT){
                    CalendarUtil.getInstance().checkMonthEvent(context, arrHasEvent, thisYear, thisMonth, -1, null, null, null, null,
                                                           R.string.no_title, R.array.holiday_solar_us, 0, R.string.holiday_event, 
                                                           R.string.birthday_label, R.string.anniv_label, R.string.other_label);                
                }else{
                CalendarUtil.getInstance().checkMonthEvent(context, arrHasEvent, thisYear, thisMonth, -1, null, null, null, null,
                                                           R.string.no_title, R.array.holiday_solar_ko, R.array.holiday_lunar_ko, R.string.holiday_event, 
                                                           R.string.birthday_label, R.string.anniv_label, R.string.other_label);
                }

                // Each cell's container is emptied before a freshly built child is added, since
                // RemoteViews.addView appends. Classification runs leading blank, today (only when
                // the shown month is the current one), Sunday, holiday, Saturday by column (i % 7
                // == 6), weekday, then trailing blank. The small layout passes no focus and a
                // fixed event format of 1.
                for(i = 0; i < DATE_CELL_COUNT; i++) {
                    if(i < sDayOfWeekIndex) {
                        view.removeAllViews(sDateViewIds[i]);
                        // Leading blanks get empty text, colour -1 and enable false.
                        view.addView(sDateViewIds[i], makeDateView(false, false, false, colors, -1, -1, "", layoutType, DAY_WEEKDAY, thisYear, thisMonth, 1, false, false, i));			    
                    } else if (i < sDayOfWeekIndex + maxDay) {
                        int thisDay = i - sDayOfWeekIndex;
                        // Today's cell is zero-based sDayOfWeekIndex + today - 1; with a Wednesday
                        // start and today the 10th that is cell 12.
                        if (i == sDayOfWeekIndex + today - 1 && thisYear == year && thisMonth == month) {
                            view.removeAllViews(sDateViewIds[i]);
                            view.addView(sDateViewIds[i], makeDateView(true, arrHasEvent[thisDay], false, colors, colors.getText1(),
                                                                       colors.getText2(), String.valueOf(thisDay + 1), layoutType, DAY_WEEKDAY, thisYear,
                                                                       thisMonth, 1, false, true, i));
                        } else if (HolidayData.getInstance().isSunday(context, new int[] { thisYear, thisMonth, thisDay + 1}) ) {
                            view.removeAllViews(sDateViewIds[i]);                   
                            view.addView(sDateViewIds[i], makeDateView(false, arrHasEvent[thisDay], false, colors, colors.getText1(),
                                                                       colors.getText2(), String.valueOf(thisDay + 1), layoutType, DAY_SUNDAY, thisYear,
                                                                       thisMonth, 1, false, true, i));
                        } else if (isHoliday(context, new int[] { thisYear, thisMonth, thisDay + 1} ) ) {
                            view.removeAllViews(sDateViewIds[i]);                   
                            view.addView(sDateViewIds[i], makeDateView(false, arrHasEvent[thisDay], false, colors, colors.getText1(),
                                                                       colors.getText2(), String.valueOf(thisDay + 1), layoutType, DAY_HOLIDAY, thisYear,
                                                                       thisMonth, 1, true, true, i));
                        } else {
                            if (i % 7 == 6) {
                                view.removeAllViews(sDateViewIds[i]);
                                view.addView(sDateViewIds[i], makeDateView(false, arrHasEvent[thisDay], false, colors, colors.getText1(),
                                                                           colors.getText2(), String.valueOf(thisDay + 1), layoutType, DAY_SATURDAY, thisYear,
                                                                           thisMonth, 1, false, true, i));
                            } else {
                                view.removeAllViews(sDateViewIds[i]);
                                view.addView(sDateViewIds[i], makeDateView(false, arrHasEvent[thisDay], false, colors, colors.getText1(),
                                                                           colors.getText2(), String.valueOf(thisDay + 1), layoutType, DAY_WEEKDAY, thisYear,
                                                                           thisMonth, 1, false, true, i));
                            }
                        }
                    } else {
                        view.removeAllViews(sDateViewIds[i]);
                        view.addView(sDateViewIds[i], makeDateView(false, false, false, colors, -1, -1, "", layoutType, DAY_WEEKDAY, thisYear,
                                                                   thisMonth, 1, false, true, i));
                    }
                }

                // Stored only after drawing, so during the cell loop these fields still hold the
                // previous draw's month.
                sCurYear = thisYear;
                sCurMonth = thisMonth;
            } else {
                // update year and month
                view.setTextViewText(R.id.year, String.format("%d", thisYear));
                view.setTextColor(R.id.year, colors.getText1());

                if(HolidayData.getInstance().getProvider() == HolidayData.PROVIDER_VZW) {
                    view.setTextViewText(R.id.month, ARR_MONTH_VZW[thisMonth - 1]);
                }else {
                    view.setTextViewText(R.id.month, ARR_MONTH[thisMonth - 1]);
                }
                view.setTextColor(R.id.month, colors.getText1());
                
                calendar.set(Calendar.YEAR, thisYear);
                calendar.set(Calendar.MONTH, thisMonth - 1);
                calendar.set(Calendar.DAY_OF_MONTH, 1);

                int maxDay = calendar.getActualMaximum(Calendar.DATE);
                sDayOfWeekIndex = calendar.get(Calendar.DAY_OF_WEEK) - 1;
                calendar.add(Calendar.MONTH, 1);

                // Only layout type 0 gets day-cell tap intents: in-month cells get their FOCUS
                // action, the others DAYCLEAR.
                if (layoutType == 0) {
                    initPendingButton(context, view, sDayOfWeekIndex, sDayOfWeekIndex + maxDay);
                }

                if (sPosition == -1) {
                    sPosition = sDayOfWeekIndex + today;
                }

                sCurEvent = today;
                sFocus = sPosition - sDayOfWeekIndex;  

                int weekDay;
    
                // calendar.add above moved the calendar one month ahead, so year and month are set
                // back before weekdays are read.
                calendar.set(Calendar.YEAR, thisYear);
                calendar.set(Calendar.MONTH, thisMonth - 1);

                weekDay = calendar.get(Calendar.DAY_OF_WEEK);

                // The header day is clamped like sCurEvent: a focus past the month end shows the
                // last day and that day's weekday.
                if (sFocus > maxDay) {
                    // update day of week
                    calendar.set(Calendar.DAY_OF_MONTH, maxDay);
                    weekDay = calendar.get(Calendar.DAY_OF_WEEK);
                    view.setTextViewText(R.id.weekday, ARR_DAY_OF_WEEK[weekDay - 1]);
                    view.setTextViewText(R.id.day, String.format("%d", maxDay));
                } else {
                    // update day of week
                    calendar.set(Calendar.DAY_OF_MONTH, sFocus);
                    weekDay = calendar.get(Calendar.DAY_OF_WEEK);
                    view.setTextViewText(R.id.weekday, ARR_DAY_OF_WEEK[weekDay - 1]);
                    view.setTextViewText(R.id.day, String.format("%d", sFocus));
                }

                view.setTextColor(R.id.weekday, colors.getText1());
                view.setTextColor(R.id.day, colors.getText1());
    
                for(i = 0; i < DATE_CELL_COUNT; i++) {                                    
                    if(i < sDayOfWeekIndex) {
                        sCurEvent = -1;
                    } else if (i < sDayOfWeekIndex + maxDay) {
                        int thisDay = i - sDayOfWeekIndex;
    
                        if (sFocus == thisDay + 1) {
                            sCurEvent = thisDay + 1;
                        }
    
                        if (sFocus > maxDay) { 
                            if ((thisDay + 1) == maxDay) { 
                                sCurEvent = thisDay + 1; 
                            } 
                        }
                    }
                }

                boolean[] arrHasEvent = new boolean[31];

                // Must run before the cell loop: makeDateView matches text-mode cells against the
                // static event lists passed here, and arrHasEvent supplies each day's event flag.
                CalendarUtil.getInstance().checkMonthEventAll(context, arrHasEvent, thisYear, thisMonth, sCurEvent, sDbEvent, 
                                                              sDbData, sDbTitle, sDbSticker, R.string.no_title, R.array.holiday_solar_ko, R.array.holiday_lunar_ko, R.string.holiday_event, 
                                                              R.string.birthday_label, R.string.anniv_label, R.string.other_label);

                // Read before the loop because every cell receives mViewEventFormat.
                changeViewEventFormat();
               
                for(i = 0; i < DATE_CELL_COUNT; i++) {
                    if(i < sDayOfWeekIndex) {
                        view.removeAllViews(sDateViewIds[i]);
                        view.addView(sDateViewIds[i], makeDateView(false, false, false, colors, -1, -1, "", layoutType, DAY_WEEKDAY, thisYear, 
                                                                   thisMonth, mViewEventFormat, false, false, i));
                    } else if (i < sDayOfWeekIndex + maxDay) {
                        int thisDay = i - sDayOfWeekIndex;
                        // Same focus rule as the sCurEvent loop above; sCurEvent is set just
                        // before the focused cell is drawn, and startCalendarDayViewActivity reads
                        // it for DOT_TYPE.
                        boolean focus = false;
    
                        if (sFocus == thisDay + 1) {
                            sCurEvent = thisDay + 1;
                            focus = true;
                        }
    
                        if (sFocus > maxDay) { 
                            if ((thisDay + 1) == maxDay) { 
                                sCurEvent = thisDay + 1; 
                                focus = true;
                            } 
                        }

                        if (i == sDayOfWeekIndex + today - 1 && thisYear == year && thisMonth == month) {
                            view.removeAllViews(sDateViewIds[i]);
                            view.addView(sDateViewIds[i], makeDateView(true, arrHasEvent[thisDay], focus, colors, colors.getText1(),
                                                                       colors.getText2(), String.valueOf(thisDay + 1), layoutType, DAY_WEEKDAY, thisYear,
                                                                       thisMonth, mViewEventFormat, false, true, i));
                        } else if (HolidayData.getInstance().isSunday(context, new int[] { thisYear, thisMonth, thisDay + 1} ) ) {
                            view.removeAllViews(sDateViewIds[i]);                   
                            view.addView(sDateViewIds[i], makeDateView(false, arrHasEvent[thisDay], focus, colors, colors.getText1(),
                                                                       colors.getText2(), String.valueOf(thisDay + 1), layoutType, DAY_SUNDAY, thisYear,
                                                                       thisMonth, mViewEventFormat, false, true, i));
                        } else if (isHoliday(context, new int[] { thisYear, thisMonth, thisDay + 1} )) {
                            view.removeAllViews(sDateViewIds[i]);                  
                            view.addView(sDateViewIds[i], makeDateView(false, arrHasEvent[thisDay], focus, colors, colors.getText1(),
                                                                       colors.getText2(), String.valueOf(thisDay + 1), layoutType, DAY_HOLIDAY, thisYear,
                                                                       thisMonth, mViewEventFormat, true, true, i));
                        } else {
                            if (i % 7 == 6) {
                                view.removeAllViews(sDateViewIds[i]);
                                view.addView(sDateViewIds[i], makeDateView(false, arrHasEvent[thisDay], focus, colors, colors.getText1(),
                                                                           colors.getText2(), String.valueOf(thisDay + 1), layoutType, DAY_SATURDAY, thisYear,
                                                                           thisMonth, mViewEventFormat, false, true, i));
                            } else {
                                view.removeAllViews(sDateViewIds[i]);
                                view.addView(sDateViewIds[i], makeDateView(false, arrHasEvent[thisDay], focus, colors, colors.getText1(),
                                                                           colors.getText2(), String.valueOf(thisDay + 1), layoutType, DAY_WEEKDAY, thisYear,
                                                                           thisMonth, mViewEventFormat, false, true, i));
                            }
                        }
                    } else {
                        view.removeAllViews(sDateViewIds[i]);
                        // Trailing blanks are passed as disabled, so the text-mode event scan
                        // skips them.
                        view.addView(sDateViewIds[i], makeDateView(false, false, false, colors, -1, -1, "", layoutType, DAY_WEEKDAY, thisYear, 
                                                                   thisMonth, mViewEventFormat, false, false, i));
                    }
                }

                sCurYear = thisYear;
                sCurMonth = thisMonth;
            }
        } else {
            // With a null RemoteViews nothing is drawn and the shown month and focus stay
            // unchanged.
            Log.e(TAG, "updateView view is null!! layoutType=" + layoutType);
        }
    }    
    
    /**
     * Builds one day cell as its own RemoteViews. Small layout: four layouts chosen by today and
     * event. Big layout with a non-text format: focus wins over today, then normal, each with or
     * without an event marker. Text format: scans sDbEvent for the day's events and picks a
     * sticker layout or up to three title lines. cellNumber is the zero-based grid index, compared
     * with the one-based sPosition to spot the tapped cell.
     */
    private RemoteViews makeDateView(boolean isToday, boolean hasEvent, boolean hasFocus, WidgetColor colors, int color1, int color2, 
                                     String dateNum, int layoutType, int dayType, int thisYear, int thisMonth, int viewEventFormat, boolean bHoliday, boolean enable, int cellNumber) {
        RemoteViews views = null;
        
        if (layoutType == 1) {
            if (isToday) {
                if (hasEvent) {
                    views = new RemoteViews(getPackageName(), R.layout.smallday_layout_today_event);
                    if(colors.getTheme().equals(WHITE_THEME)) {
                        views.setInt(R.id.small_month_today_event, "setImageResource", R.drawable.widget_today);
                        views.setInt(R.id.small_today_event, "setImageResource", R.drawable.calendar05_month_rehistration_today);        
                    } else {
                        views.setInt(R.id.small_month_today_event, "setImageResource", R.drawable.widget_today_b);
                        views.setInt(R.id.small_today_event, "setImageResource", R.drawable.calendar05_month_rehistration_today);
                    }
                    views.setInt(R.id.small_month_today_event, "setAlpha", Color.alpha(colors.getText1()));
                    views.setInt(R.id.small_today_event, "setAlpha", Color.alpha(colors.getText1()));
                    
                } else {
                    views = new RemoteViews(getPackageName(), R.layout.smallday_layout_today);
                    if(colors.getTheme().equals(WHITE_THEME)) {
                        views.setInt(R.id.small_month_today, "setImageResource", R.drawable.widget_today);
                    } else {
                        views.setInt(R.id.small_month_today, "setImageResource", R.drawable.widget_today_b);
                    }
                    views.setInt(R.id.small_month_today, "setAlpha", Color.alpha(colors.getText1()));
                }
                // Today's number keeps color1 whatever dayType is.
                views.setTextColor(R.id.daytext, color1);
            } else {
                if (hasEvent) {
                    views = new RemoteViews(getPackageName(), R.layout.smallday_layout_normal_event);
                    if(colors.getTheme().equals(WHITE_THEME)) {
                        views.setInt(R.id.small_normal_event, "setImageResource", R.drawable.calendar05_month_rehistration_sel);
                    }else {
                        views.setInt(R.id.small_normal_event, "setImageResource", R.drawable.calendar05_month_rehistration_sel);
                    }
                    views.setInt(R.id.small_normal_event, "setAlpha", Color.alpha(colors.getText1()));
                } else {
                    views = new RemoteViews(getPackageName(), R.layout.smallday_layout_normal);
                }

                // Holiday, Sunday and Saturday numbers combine their category colour with color1
                // through getOpacityColor2; weekdays use color1 as is.
                if (dayType == DAY_HOLIDAY) {
                    views.setTextColor(R.id.daytext, colors.getOpacityColor2(mHolidayColor, color1));
                } else if (dayType == DAY_SUNDAY) {
                    views.setTextColor(R.id.daytext, colors.getOpacityColor2(mSundayColor, color1));
                } else if (dayType == DAY_SATURDAY) {
                    views.setTextColor(R.id.daytext, colors.getOpacityColor2(mSaturdayColor, color1));
                } else {
                    views.setTextColor(R.id.daytext, color1);
                }
            }
            views.setTextViewText(R.id.daytext, dateNum);
        } else { 
            // Any format other than TEXT_TYPE draws dot cells.
            if (viewEventFormat != TEXT_TYPE) {
                if (hasFocus) {
                    if (hasEvent) {
                        views = new RemoteViews(getPackageName(), R.layout.bigday_layout_focus_event);
                        // The day view is opened during drawing and only for the tapped cell;
                        // clearing the flag keeps later redraws from opening it again.
                        if (sPosition == cellNumber + 1 && bEnableFocusDay) {
                            startCalendarDayViewActivity(DOT_TYPE);
                            bEnableFocusDay = false;
                        }
                        if(colors.getTheme().equals(WHITE_THEME)) {
                            views.setInt(R.id.month_focus_event_dot, "setImageResource", R.drawable.widget_soild_10);
                            views.setInt(R.id.big_focus_event, "setImageResource", R.drawable.calendar02_schedule_rehistration_today);       
                        } else {
                            views.setInt(R.id.month_focus_event_dot, "setImageResource", R.drawable.widget_soild_10_b);
                            views.setInt(R.id.big_focus_event, "setImageResource", R.drawable.calendar02_schedule_rehistration_today);
                        }
                        views.setInt(R.id.month_focus_event_dot, "setAlpha", Color.alpha(colors.getText1()));
                        views.setInt(R.id.big_focus_event, "setAlpha", Color.alpha(colors.getText1()));
                    } else {
                        views = new RemoteViews(getPackageName(), R.layout.bigday_layout_focus);
                        if(colors.getTheme().equals(WHITE_THEME)) {
                            views.setInt(R.id.month_focus_dot, "setImageResource", R.drawable.widget_soild_10);            
                        } else {
                            views.setInt(R.id.month_focus_dot, "setImageResource", R.drawable.widget_soild_10_b);
                        }
                        views.setInt(R.id.month_focus_dot, "setAlpha", Color.alpha(colors.getText1()));
                    }
                } else if (isToday) {
                    if (hasEvent) {
                        views = new RemoteViews(getPackageName(), R.layout.bigday_layout_today_event);
                        if(colors.getTheme().equals(WHITE_THEME)) {
                            views.setInt(R.id.month_today_event_dot, "setImageResource", R.drawable.widget_today);     
                            views.setInt(R.id.big_today_event, "setImageResource", R.drawable.calendar02_schedule_rehistration_today);
                        } else {
                            views.setInt(R.id.month_today_event_dot, "setImageResource", R.drawable.widget_today_b);
                            views.setInt(R.id.big_today_event, "setImageResource", R.drawable.calendar02_schedule_rehistration_today);
                        }
                        views.setInt(R.id.month_today_event_dot, "setAlpha", Color.alpha(colors.getText1()));
                        views.setInt(R.id.big_today_event, "setAlpha", Color.alpha(colors.getText1()));
                    } else {
                        views = new RemoteViews(getPackageName(), R.layout.bigday_layout_today);
                        if(colors.getTheme().equals(WHITE_THEME)) {
                            views.setInt(R.id.month_today_dot, "setImageResource", R.drawable.widget_today);
                        } else {
                            views.setInt(R.id.month_today_dot, "setImageResource", R.drawable.widget_today_b);
                        }
                        views.setInt(R.id.month_today_dot, "setAlpha", Color.alpha(colors.getText1()));
                    }
                } else {
                    if (hasEvent) {
                        views = new RemoteViews(getPackageName(), R.layout.bigday_layout_normal_event);
                        views.setInt(R.id.big_normal_event, "setImageResource", R.drawable.calendar02_schedule_rehistration_sel);        
                        views.setInt(R.id.big_normal_event, "setAlpha", Color.alpha(colors.getText1()));
                    } else {
                        views = new RemoteViews(getPackageName(), R.layout.bigday_layout_normal);
                    }                
                }

                if (dayType == DAY_HOLIDAY) {
                    views.setTextColor(R.id.daytext, colors.getOpacityColor2(mHolidayColor, color1));
                } else if (dayType == DAY_SUNDAY) {
                    views.setTextColor(R.id.daytext, colors.getOpacityColor2(mSundayColor, color1));
                } else if (dayType == DAY_SATURDAY) {
                    views.setTextColor(R.id.daytext, colors.getOpacityColor2(mSaturdayColor, color1));
                } else {
                    views.setTextColor(R.id.daytext, color1);
                }
                views.setTextViewText(R.id.daytext, dateNum);
            } else {
                // Text format. mThisDay is the cell's day number, 0 for empty cells. The scan
                // counts matching events that have a title in mEventCount and remembers the last
                // sticker found, its event title, and the count at that point in mStickerCount.
                int mThisDay = 0;
                int mEventCount = 0;
                int mStickerCount = 0;
                String stickerName = null;
                String eventTitle = null;
                
                // Disabled cells skip the scan and keep zero counts, which leads to the plain
                // normal text layout with blank titles.
                if (enable) {         
                    if(dateNum.compareTo("") != 0){
                        mThisDay = Integer.parseInt(dateNum);  
                    }  
                    
                    for (Event eventInfo : sDbEvent) { 
                        Time tempTime = new Time();
                        tempTime.set(eventInfo.startMillis);
                    
                        // Single-day events (equal startDay and endDay) match when they start in
                        // the shown month on this day, or when their holiday field equals the day.
                        // Time.month is zero-based, hence the + 1.
                        if (eventInfo.startDay == eventInfo.endDay) {
                            if (thisYear == tempTime.year && thisMonth == tempTime.month + 1) { 
                                if (mThisDay == tempTime.monthDay || mThisDay == eventInfo.holiday ) {
                                    mStartMillis = eventInfo.startMillis;
                                    if (eventInfo.title != null) { 
                                        mEventCount++;
                                    }
                                    if (mThisDay == tempTime.monthDay && eventInfo.sticker != null) {
                                        mStickerCount = mEventCount;
                                        stickerName = eventInfo.sticker;
                                        eventTitle = eventInfo.title.toString(); 
                                    }
                                }
                                // Contact events (the birthday, anniversary, other and custom
                                // contact ids) show the text after the first '.', so "label.text"
                                // gives "text"; with no '.' indexOf returns -1 and the whole title
                                // is kept.
                                if((mThisDay == tempTime.monthDay || mThisDay == eventInfo.holiday) && (eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_BIRTHDAY ||eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY || eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_OTHER 
                                   ||eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_CUSTOM)){
                                    String full_title = eventInfo.title.toString();
                                    int idx = full_title.indexOf(".");
                                    eventTitle = full_title.substring(idx+1);        
                                }                                        
                            }
                        } else {                                        
                            // Multi-day events match when they start or end in the shown month and
                            // the day lies between the start and end day numbers, e.g. days 5 to 8
                            // for an event from the 5th to the 8th.
                            Time tempEndTime = new Time();
                            tempEndTime.set(eventInfo.endMillis);
                            if ((thisYear == tempTime.year && thisMonth == tempTime.month + 1) || 
                                (thisYear == tempEndTime.year && thisMonth == tempEndTime.month + 1)) {                                
                                if ((tempTime.monthDay <= mThisDay && mThisDay <= tempEndTime.monthDay) || mThisDay == eventInfo.holiday) {
                                    mStartMillis = eventInfo.startMillis;
                                    if (eventInfo.title != null) { 
                                        mEventCount++;
                                    }
                                    if ((tempTime.monthDay <= mThisDay && mThisDay <= tempEndTime.monthDay) && eventInfo.sticker != null) {
                                        mStickerCount = mEventCount;
                                        stickerName = eventInfo.sticker;
                                        eventTitle = eventInfo.title.toString();
                                    }
                                    continue;
                                }
                                if(eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_BIRTHDAY ||eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY || eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_OTHER 
                                   ||eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_CUSTOM){
                                    String full_title = eventInfo.title.toString();
                                    int idx = full_title.indexOf(".");
                                    eventTitle = full_title.substring(idx+1);        
                                }
                            }
                        }
                    }                    
                }
                
                // A sticker was found, which means at least one event matched. Layout is chosen by
                // focus, today or normal, then by count: one event shows the sticker and its
                // title; more show the sticker, the title and "+n" with n = count - 1, so three
                // events give "+2".
                if (mStickerCount > 0) {
                    if (hasFocus) {
                        if (mEventCount == 1) {
                            views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_focus_event_sticker1);
                            if (mStickerCount > 0) {
                                views.setImageViewBitmap(R.id.sticker, StickerInfo.getInstance().getScaledBitmap(getApplicationContext(), stickerName, false));
                                views.setViewVisibility(R.id.sticker, View.VISIBLE);
                                views.setTextViewText(R.id.texttype_text1_title, eventTitle);
                                views.setInt(R.id.sticker, "setAlpha", Color.alpha(colors.getText1()));
                            } else {
                                views.setViewVisibility(R.id.sticker, View.GONE);
                            }
                            // The sticker match also set mStartMillis during this cell's scan, so
                            // the day view opens at that cell's last matched event.
                            if (sPosition == cellNumber + 1 && bEnableFocusDay) {
                                startCalendarDayViewActivity(TEXT_TYPE);
                                bEnableFocusDay = false;
                            }
                            if(colors.getTheme().equals(WHITE_THEME)) {
                                views.setInt(R.id.month_focus_sticker1, "setImageResource", R.drawable.widget_soild_10);
                            } else {
                                views.setInt(R.id.month_focus_sticker1, "setImageResource", R.drawable.widget_soild_10_b);
                            }
                            views.setInt(R.id.month_focus_sticker1, "setAlpha", Color.alpha(colors.getText1()));
                        } else {
                            if (mEventCount > 1) {
                                views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_focus_event_sticker2);
                                views.setImageViewBitmap(R.id.sticker, StickerInfo.getInstance().getScaledBitmap(getApplicationContext(), stickerName, false));
                                views.setViewVisibility(R.id.sticker, View.VISIBLE);
                                views.setTextViewText(R.id.texttype_text_title_count, "+" + Integer.toString(mEventCount-1));
                                views.setTextViewText(R.id.texttype_text1_title, eventTitle);
                                views.setInt(R.id.sticker, "setAlpha", Color.alpha(colors.getText1()));
                                if (sPosition == cellNumber + 1 && bEnableFocusDay) {
                                    startCalendarDayViewActivity(TEXT_TYPE);
                                    bEnableFocusDay = false;
                                }
                                if(colors.getTheme().equals(WHITE_THEME)) {
                                    views.setInt(R.id.month_focus_sticker2, "setImageResource", R.drawable.widget_soild_10);
                                } else {
                                    views.setInt(R.id.month_focus_sticker2, "setImageResource", R.drawable.widget_soild_10_b);
                                }
                                views.setInt(R.id.month_focus_sticker2, "setAlpha", Color.alpha(colors.getText1()));
                            } else {
                                views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_focus);
                                if(colors.getTheme().equals(WHITE_THEME)) {
                                    views.setInt(R.id.month_focus_text, "setImageResource", R.drawable.widget_soild_10);
                                } else {
                                    views.setInt(R.id.month_focus_text, "setImageResource", R.drawable.widget_soild_10_b);
                                }
                                views.setInt(R.id.month_focus_text, "setAlpha", Color.alpha(colors.getText1()));
                            }
                        }
                    } else if (isToday) {
                        if (mEventCount == 1) {
                            views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_today_event_sticker1);
                            if (mStickerCount > 0) {
                                views.setImageViewBitmap(R.id.sticker, StickerInfo.getInstance().getScaledBitmap(getApplicationContext(), stickerName, false));
                                views.setViewVisibility(R.id.sticker, View.VISIBLE);
                                views.setTextViewText(R.id.texttype_text1_title, eventTitle);
                                views.setInt(R.id.sticker, "setAlpha", Color.alpha(colors.getText1()));
                            } else {
                                views.setViewVisibility(R.id.sticker, View.GONE);
                            }
                            if(colors.getTheme().equals(WHITE_THEME)) {
                                views.setInt(R.id.month_today_sticker1, "setImageResource", R.drawable.widget_today);
                            } else {
                                views.setInt(R.id.month_today_sticker1, "setImageResource", R.drawable.widget_today_b);
                            }
                            views.setInt(R.id.month_today_sticker1, "setAlpha", Color.alpha(colors.getText1()));
                        } else {
                            if (mEventCount > 1) {
                                views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_today_event_sticker2);
                                views.setImageViewBitmap(R.id.sticker, StickerInfo.getInstance().getScaledBitmap(getApplicationContext(), stickerName, false));
                                views.setViewVisibility(R.id.sticker, View.VISIBLE);
                                views.setTextViewText(R.id.texttype_text_title_count, "+" + Integer.toString(mEventCount-1));
                                views.setTextViewText(R.id.texttype_text1_title, eventTitle);
                                views.setInt(R.id.sticker, "setAlpha", Color.alpha(colors.getText1()));
                                if(colors.getTheme().equals(WHITE_THEME)) {
                                    views.setInt(R.id.month_today_sticker2, "setImageResource", R.drawable.widget_today);
                                } else {
                                    views.setInt(R.id.month_today_sticker2, "setImageResource", R.drawable.widget_today_b);
                                }
                                views.setInt(R.id.month_today_sticker2, "setAlpha", Color.alpha(colors.getText1()));
                            } else {
                                views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_today);
                                if(colors.getTheme().equals(WHITE_THEME)) {
                                    views.setInt(R.id.month_today_text, "setImageResource", R.drawable.widget_today);
                                } else {
                                    views.setInt(R.id.month_today_text, "setImageResource", R.drawable.widget_today_b);
                                }
                                views.setInt(R.id.month_today_text, "setAlpha", Color.alpha(colors.getText1()));
                            }
                        }
                    } else {
                        if (mEventCount == 1) {
                            views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_normal_event_sticker1);
                            if (mStickerCount > 0) {
                                views.setImageViewBitmap(R.id.sticker, StickerInfo.getInstance().getScaledBitmap(getApplicationContext(), stickerName, false));
                                views.setViewVisibility(R.id.sticker, View.VISIBLE);
                                views.setTextViewText(R.id.texttype_text1_title, eventTitle);
                                views.setInt(R.id.sticker, "setAlpha", Color.alpha(colors.getText1()));
                            } else {
                                views.setViewVisibility(R.id.sticker, View.GONE);
                            }
                        } else {
                            if (mEventCount > 1) {
                                views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_normal_event_sticker2);
                                views.setImageViewBitmap(R.id.sticker, StickerInfo.getInstance().getScaledBitmap(getApplicationContext(), stickerName, false));
                                views.setViewVisibility(R.id.sticker, View.VISIBLE);
                                views.setTextViewText(R.id.texttype_text_title_count, "+" + Integer.toString(mEventCount-1));
                                views.setTextViewText(R.id.texttype_text1_title, eventTitle);
                                views.setInt(R.id.sticker, "setAlpha", Color.alpha(colors.getText1()));
                            } else {
                                views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_normal);
                            }
                        }
                    }
                } else {
                    // No sticker: the layout follows focus, today and the hasEvent flag from
                    // checkMonthEventAll, and the day's events are then listed as text.
                    if (hasFocus) {
                        if (hasEvent) {            
                            views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_focus_event);
                            // mStartMillis holds the last match of this cell's scan, or an earlier
                            // value when the scan matched nothing.
                            if (sPosition == cellNumber + 1 && bEnableFocusDay) {
                                startCalendarDayViewActivity(TEXT_TYPE);
                                bEnableFocusDay = false;
                            }
                            if(colors.getTheme().equals(WHITE_THEME)) {
                                views.setInt(R.id.month_focus_event_text, "setImageResource", R.drawable.widget_soild_10);
                            } else {
                                views.setInt(R.id.month_focus_event_text, "setImageResource", R.drawable.widget_soild_10_b);
                            }
                            views.setInt(R.id.month_focus_event_text, "setAlpha", Color.alpha(colors.getText1()));
                        } else {
                            views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_focus);
                            if(colors.getTheme().equals(WHITE_THEME)) {
                                views.setInt(R.id.month_focus_text, "setImageResource", R.drawable.widget_soild_10);
                            } else {
                                views.setInt(R.id.month_focus_text, "setImageResource", R.drawable.widget_soild_10_b);
                            }
                            views.setInt(R.id.month_focus_text, "setAlpha", Color.alpha(colors.getText1()));
                        }
                    } else if (isToday) {
                        if (hasEvent) {
                            views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_today_event);
                            if(colors.getTheme().equals(WHITE_THEME)) {
                                views.setInt(R.id.month_today_event_text, "setImageResource", R.drawable.widget_today);
                            } else {
                                views.setInt(R.id.month_today_event_text, "setImageResource", R.drawable.widget_today_b);
                            }
                            views.setInt(R.id.month_today_event_text, "setAlpha", Color.alpha(colors.getText1()));
                        } else {
                            views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_today);
                            if(colors.getTheme().equals(WHITE_THEME)) {
                                views.setInt(R.id.month_today_text, "setImageResource", R.drawable.widget_today);
                            } else {
                                views.setInt(R.id.month_today_text, "setImageResource", R.drawable.widget_today_b);
                            }
                            views.setInt(R.id.month_today_text, "setAlpha", Color.alpha(colors.getText1()));
                        }
                    }  else {
                        if (hasEvent) {
                            views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_normal_event);
                        } else {
                            views = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_normal);
                        }
                    } 
                    // Blanked first so slots without a matching event show nothing.
                    views.setTextViewText(R.id.texttype_text1_title, "");
                    views.setTextViewText(R.id.texttype_text2_title, "");
                    views.setTextViewText(R.id.texttype_text3_title, "");
                    // Uses the same day matching as the count scan. The first three matches fill
                    // the three title lines; every later one writes "+n" with n = mEventCount - 3,
                    // so five titled events show three titles and "+2". Contact events again show
                    // the text after the first '.'.
                    if (enable) {
                        int index = 0;
                        for (Event eventDay : sDbEvent) {
                            Time tempTime = new Time();
                            tempTime.set(eventDay.startMillis);

                            if (eventDay.startDay == eventDay.endDay) {
                                if (thisYear == tempTime.year && thisMonth == tempTime.month + 1) { 
                                    if (mThisDay == tempTime.monthDay || mThisDay == eventDay.holiday) {
                                        if(eventDay.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT_BIRTHDAY && eventDay.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY 
                                        && eventDay.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT_OTHER && eventDay.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT_CUSTOM){
                                        if(index == 0){ 
                                                views.setTextViewText(R.id.texttype_text1_title, eventDay.title);    
                                        }else if(index == 1){
                                                views.setTextViewText(R.id.texttype_text2_title, eventDay.title);    
                                        }else if(index == 2){
                                                views.setTextViewText(R.id.texttype_text3_title, eventDay.title);    
                                        }else{
                                                views.setTextViewText(R.id.texttype_text_title_count, "+" + Integer.toString(mEventCount-3));
                                        }
                                        }else{
                                            String full_title = eventDay.title.toString();
                                            int idx = full_title.indexOf(".");
                                            String eTitle = full_title.substring(idx+1);
                                            if(index == 0){ 
                                                views.setTextViewText(R.id.texttype_text1_title, eTitle);
                                            }else if(index == 1){
                                                views.setTextViewText(R.id.texttype_text2_title, eTitle);
                                            }else if(index == 2){
                                                views.setTextViewText(R.id.texttype_text3_title, eTitle);
                                            }else{
                                                views.setTextViewText(R.id.texttype_text_title_count, "+" + Integer.toString(mEventCount-3));
                                            }
                                        }

                                        index++;  
                                    }                             
                                }
                            } else {
                                Time tempEndTime = new Time();
                                tempEndTime.set(eventDay.endMillis);

                                if ((thisYear == tempTime.year && thisMonth == tempTime.month + 1) || 
                                     (thisYear == tempEndTime.year && thisMonth == tempEndTime.month + 1)) {
                                     if ((tempTime.monthDay <= mThisDay && mThisDay <= tempEndTime.monthDay) || mThisDay == eventDay.holiday) {
                                         if(eventDay.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT_BIRTHDAY && eventDay.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY && eventDay.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT_OTHER
                                            && eventDay.id != OtherEvent.CUSTOM_EVENT_ID_CONTACT_CUSTOM) {
                                         if(index == 0){ 
                                                 views.setTextViewText(R.id.texttype_text1_title, eventDay.title);    
                                         }else if(index == 1){
                                                 views.setTextViewText(R.id.texttype_text2_title, eventDay.title);    
                                         }else if(index == 2){
                                                 views.setTextViewText(R.id.texttype_text3_title, eventDay.title);    
                                         }else{
                                                 views.setTextViewText(R.id.texttype_text_title_count, "+" + Integer.toString(mEventCount-3));
                                         }
                                         }else{
                                             String full_title = eventDay.title.toString();
                                            int idx = full_title.indexOf(".");
                                            String eTitle = full_title.substring(idx+1);
                                            if(index == 0){ 
                                                views.setTextViewText(R.id.texttype_text1_title, eTitle);
                                            }else if(index == 1){
                                                views.setTextViewText(R.id.texttype_text2_title, eTitle);
                                            }else if(index == 2){
                                                views.setTextViewText(R.id.texttype_text3_title, eTitle);
                                            }else{
                                                views.setTextViewText(R.id.texttype_text_title_count, "+" + Integer.toString(mEventCount-3));
                                            }
                                         }
                                         index++;
                                     }
                                }
                            }
                        }
                    }
                }
                // Title lines and the count take color1 in every text layout.
                views.setTextColor(R.id.texttype_text_title_count, color1);
                views.setTextColor(R.id.texttype_text1_title, color1);
                views.setTextColor(R.id.texttype_text2_title, color1);
                views.setTextColor(R.id.texttype_text3_title, color1);

                if (dayType == DAY_HOLIDAY) {
                    views.setTextColor(R.id.daytext, colors.getOpacityColor2(mHolidayColor, color1));
                } else if (dayType == DAY_SUNDAY) {
                    views.setTextColor(R.id.daytext, colors.getOpacityColor2(mSundayColor, color1));
                } else if (dayType == DAY_SATURDAY) {
                    views.setTextColor(R.id.daytext, colors.getOpacityColor2(mSaturdayColor, color1));
                } else {
                    views.setTextColor(R.id.daytext, color1);
                }
                views.setTextViewText(R.id.daytext, dateNum);
            }
        }
        return views;
    }    

    private void startCalendarDayViewActivity(int drawType) {
        String dataString = "content://com.android.calendar/time";
        if (drawType == DOT_TYPE) {
            Time mTime = new Time();
            mTime.year = sCurYear;
            // Time.month is zero-based; normalize(true) ignores daylight saving when converting to
            // milliseconds.
            mTime.month = sCurMonth-1;
            mTime.monthDay = sCurEvent;
            long startMillis = mTime.normalize(true);
            // A zero result leaves the URI without a time.
            if (startMillis != 0) {
                dataString += "/" + startMillis;
            }
        } else if (mStartMillis != 0) {
            dataString += "/" + mStartMillis;                 
        }
        Uri data = Uri.parse(dataString);
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setComponent(CALENDAR_COMPONENT_NAME);
        // NEW_TASK is required to start an activity from a service context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        intent.setData(data);
        intent.putExtra("VIEW", "DAY");
        startActivity (intent);
    }    
    
    /**
     * PROVIDER_VZW and PROVIDER_ATT get no holiday highlighting; other providers are checked
     * against the _ko solar and lunar tables.
     */
    private boolean isHoliday(Context context, int[] date) {
        if(HolidayData.getInstance().getProvider() == HolidayData.PROVIDER_VZW || HolidayData.getInstance().getProvider() == HolidayData.PROVIDER_ATT) {
            return false;
        }else {
            return HolidayData.getInstance()
                .isHoliday_ko(context, date, R.array.holiday_solar_ko, R.array.holiday_lunar_ko);
        }
    }

    /**
     * Weekday index (Sunday 0) of the 1st of the month that sMonthMove points at, using the same
     * offset arithmetic as updateView; receiveIntent calls it right after changing sMonthMove.
     */
    private int getDayOfWeekIndex() {
        TimeZone tz = TimeZone.getTimeZone(CalendarUtil.getInstance().getCurrentTimeZone(this));
        Calendar calendar = Calendar.getInstance(tz);

        int year = calendar.get(Calendar.YEAR);
        int month = calendar.get(Calendar.MONTH) + 1;
        int thisYear = year + sMonthMove / 12;
        int thisMonth = month + sMonthMove % 12;

        if (thisMonth < 1) {
            thisMonth += 12;
            thisYear--;
        } else if (thisMonth > 12) {
            thisMonth -= 12;
            thisYear++;
        }

        calendar.set(Calendar.YEAR, thisYear);
        calendar.set(Calendar.MONTH, thisMonth - 1);
        calendar.set(Calendar.DAY_OF_MONTH, 1);

        return calendar.get(Calendar.DAY_OF_WEEK) - 1;
    }

    /**
     * Cells in [start, end) are the days of the month and get their own FOCUS action. The rest
     * share the single DAYCLEAR action, so they resolve to one PendingIntent whose extras are the
     * last ones written; receiveIntent ignores those extras for that action.
     */
    private void initPendingButton(Context context, RemoteViews view, int start, int end) {
        if (view != null) {
            for (int i = 0; i < sDateViewIds.length; i++) {
                if (i >= start && i < end) {
                    view.setOnClickPendingIntent(sDateViewIds[i], getDayIntent(context, i));
                } else {
                    view.setOnClickPendingIntent(sDateViewIds[i], getDayIntentNotwork(context, i));
                }
            }
        }        
    }

    /**
     * Separate actions keep the previous and next PendingIntents distinct under the shared request
     * code 0; FLAG_UPDATE_CURRENT refreshes the carried offset on every update.
     */
    private PendingIntent getPrevMonthIntent(Context context) {
        Intent prevIntent = new Intent(ACTION_MONTH_CALENDAR_WIDGET_PREV_MONTH);
        prevIntent.putExtra(EXTRA_MOVE_MONTH, sMonthMove); 
        prevIntent.setComponent(new ComponentName(context, MonthCalendarWidgetUpdateService.class));

        return PendingIntent.getService(context, 0 , prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);        
    }

    private PendingIntent getNextMonthIntent(Context context) {
        Intent nextIntent = new Intent(ACTION_MONTH_CALENDAR_WIDGET_NEXT_MONTH);
        nextIntent.putExtra(EXTRA_MOVE_MONTH, sMonthMove); 
        nextIntent.setComponent(new ComponentName(context, MonthCalendarWidgetUpdateService.class));

        return PendingIntent.getService(context, 0 , nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);        
    }

    /**
     * Broadcast heard by mReceiver; building an equal intent each time lets update and
     * deInitReceiver cancel the pending alarm.
     */
    private PendingIntent getUpdateIntent(Context context) {
        Intent updateIntent = new Intent(ACTION_MONTH_CALENDAR_WIDGET_UPDATE);
        
        return PendingIntent.getBroadcast(context, 0, updateIntent, 0);
    }

    /**
     * focus is the zero-based cell index; the extra carries index + 1, the form sPosition uses.
     */
    private PendingIntent getDayIntent(Context context, int focus) {
        Intent dayIntent = new Intent(ACTION_MONTH_CALENDAR_DATE_CLICK[focus]);
        dayIntent.putExtra(EXTRA_FOCUS, focus + 1);
        dayIntent.putExtra(EXTRA_MOVE_MONTH, sMonthMove); 
        dayIntent.setComponent(new ComponentName(context, MonthCalendarWidgetUpdateService.class));

        return PendingIntent.getService(context, 0 , dayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getDayIntentNotwork(Context context, int focus) {
        Intent dayIntent = new Intent(ACTION_MONTH_CALENDAR_WIDGET_CLEAR_EVENT);
        dayIntent.putExtra(EXTRA_FOCUS, focus + 1);
        dayIntent.putExtra(EXTRA_MOVE_MONTH, sMonthMove); 
        dayIntent.setComponent(new ComponentName(context, MonthCalendarWidgetUpdateService.class));

        return PendingIntent.getService(context, 0 , dayIntent, PendingIntent.FLAG_UPDATE_CURRENT);        
    }       

    /**
     * Acts only when the broadcast names a widget ("widget_id") that belongs to this provider, or
     * asks to apply to all ("applyall"); "update_target" picks which colours to repaint.
     */
    private void performThemeUpdate(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(MyWidgetManager.ACTION_MYWIDGET_UPDATE)) {
            ComponentName widget = new ComponentName(this, MonthCalendarWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);	
            // -1 when the extra is missing, which makes the method do nothing.
            int widgetId = intent.getIntExtra("widget_id", -1);
            boolean isApplyAll = intent.getBooleanExtra("applyall", false);
            boolean isThisWidget = false;

            for (int i = 0; i < appWidgetIds.length; i++) { 	
                if(appWidgetIds[i] == widgetId) {
                    isThisWidget = true;
                    break;
                }
            }
		
            if (widgetId != -1) {
                if(isThisWidget || isApplyAll) {
                    int target = intent.getIntExtra("update_target", -1);
                    updateWidgetTheme(context, widgetId, isThisWidget, isApplyAll, target, intent);
                }
            }
        }
    }
	
    private void updateWidgetTheme(Context context, int id, boolean isThisWidget, boolean applyAll, int target, Intent intent) {
        // Apply-to-all: every other widget of this provider gets colours from
        // MyWidgetManager.getWidgetValues and a full redraw; the originating widget, when it is
        // one of ours, is skipped in this branch.
        if (applyAll) {
            ComponentName widget = new ComponentName(this, MonthCalendarWidgetProvider.class);
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(widget);	

            for (int i = 0; i < appWidgetIds.length; i++) { 							
                if(isThisWidget && appWidgetIds[i] == id) {
                    continue;
                } else {
                    WidgetColor colors = MyWidgetManager.getWidgetValues(context, appWidgetIds[i], intent);
                    if(colors != null) {
                        // register the theme set
                        if (mColors.containsKey(appWidgetIds[i])) {
                            mColors.remove(appWidgetIds[i]);
                        }
                        mColors.put(appWidgetIds[i], colors);
                        requestUpdateWidget_AllTargetColor(context, appWidgetIds[i], colors, colors.getBg1(), colors.getText1(), colors.getText2(), colors.getOutline1());
                    }
                }
            }
        } else {
            // Single widget: cache its colours, pick its layout and repaint only the requested
            // part.
            WidgetColor colors = MyWidgetManager.getWidgetValues(context, id, intent);
            if(colors != null) {
                // register the theme set
                if (mColors.containsKey(id)) {
                    mColors.remove(id);
                }
                mColors.put(id, colors);
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
    	        sLayoutType = getLayoutType(id);
                RemoteViews views;
    	        // Here only type 0 selects the big layout, so a widget with no stored type (-1)
    	        // gets the small one, unlike in update().
    	        if (sLayoutType == 0) {
    	            views = new RemoteViews(context.getPackageName(), R.layout.big_month_calendar_widget_layout);
    	        } else {
    		        views = new RemoteViews(context.getPackageName(), R.layout.small_month_calendar_widget_layout);
    	        }
    	        
                // target: 0 background, 1 inline, 2 outline, 3 everything
                if(target == 0) {
                    views.setInt(R.id.widget_background, "setBackgroundColor", colors.getBg1());
                } else if (target == 1) {
                    // The inline target redraws the whole grid through updateView but keeps the
                    // background; a target outside 0 to 3 repaints nothing.
                    updateView(this, views, sLayoutType, colors, false);
                } else if (target == 2) {
                    updateOutLine(views, colors.getOutline1());
                } else if(target == 3) {
                    updateView(this, views, sLayoutType, colors, true);
                }
                
                // Adds the event-list adapter to the same views; partiallyUpdateAppWidget then
                // merges these actions into the widget's current views instead of replacing them,
                // so parts not repainted keep their look.
                updateWidgetList(context, appWidgetManager, views, id, null);
		        appWidgetManager.partiallyUpdateAppWidget(id, views);
            }
        } 
    }

    /**
     * The adapter intent's data is set to its own URI form so intents for different widget ids
     * differ under Intent.filterEquals, which ignores extras, and each widget keeps its own list.
     * notifyAppWidgetViewDataChanged then asks the list to reload its data.
     */
    private void updateWidgetList(Context context, AppWidgetManager awm, RemoteViews views, int appWidgetId, long[] changedEventIds) {
        Intent updateIntent = new Intent(context, MonthEventListPopupView.class);
        updateIntent.putExtra("appWidgetId", appWidgetId);
    
        if (changedEventIds != null) {
            updateIntent.putExtra(EXTRA_EVENT_IDS, changedEventIds);
        }
        updateIntent.setData(Uri.parse(updateIntent.toUri(Intent.URI_INTENT_SCHEME)));
    
        views.setRemoteAdapter(appWidgetId, R.id.events_list, updateIntent);
        awm.notifyAppWidgetViewDataChanged(appWidgetId, R.id.events_list);
    }

    /**
     * Relies on the generated ids of each numbered line series being consecutive, since later
     * lines are reached by adding i to the first id. Big layout: 5 horizontal, 36 vertical and 2
     * week-header lines; small layout: 5 horizontal, 30 vertical, 6 extra vertical and 2
     * week-header lines.
     */
    private void updateInLine(RemoteViews views, int inlineColor, int layoutType) {
        int i;

        if(layoutType == 0) {
            for (i = 0; i < LINE_HORIZONTAL_COUNT; i++) {
                views.setInt(R.id.table_line_horizontal_1 + i, "setBackgroundColor", inlineColor);            
            }

            for (i = 0; i < LINE_VERTICAL_BIG_COUNT; i++) {
                views.setInt(R.id.table_line_vertical_1 + i, "setBackgroundColor", inlineColor);
            }

            views.setInt(R.id.table_line_vertical_32, "setBackgroundColor", inlineColor);
            views.setInt(R.id.table_line_vertical_33, "setBackgroundColor", inlineColor);
            views.setInt(R.id.table_line_vertical_34, "setBackgroundColor", inlineColor);
            views.setInt(R.id.table_line_vertical_35, "setBackgroundColor", inlineColor);
            views.setInt(R.id.table_line_vertical_36, "setBackgroundColor", inlineColor);     
            
            views.setInt(R.id.table_line_horizontal_weekbg_1, "setBackgroundColor", inlineColor);
            views.setInt(R.id.table_line_horizontal_weekbg_2, "setBackgroundColor", inlineColor);
        } else {
            for (i = 0; i < LINE_HORIZONTAL_COUNT; i++) {
                views.setInt(R.id.table_line_horizontal_1 + i, "setBackgroundColor", inlineColor);
            }

            views.setInt(R.id.table_line_horizontal_5, "setBackgroundColor", inlineColor);
            views.setInt(R.id.table_line_horizontal_weekbg_1, "setBackgroundColor", inlineColor);
            views.setInt(R.id.table_line_horizontal_weekbg_2, "setBackgroundColor", inlineColor);

            for (i = 0; i < LINE_VERTICAL_SMALL_COUNT; i++) {
                views.setInt(R.id.table_line_vertical_1 + i, "setBackgroundColor", inlineColor);
            }

            views.setInt(R.id.table_line_vertical_27, "setBackgroundColor", inlineColor);
            views.setInt(R.id.table_line_vertical_28, "setBackgroundColor", inlineColor);
            views.setInt(R.id.table_line_vertical_29, "setBackgroundColor", inlineColor);
            views.setInt(R.id.table_line_vertical_30, "setBackgroundColor", inlineColor);        
            
            for (i = 0; i < LINE_VERTICAL_EXTRA; i++) {
                views.setInt(R.id.table_line_vertical_extra_1 + i, "setBackgroundColor", inlineColor);    
            }
        }
    }    

    /**
     * The outline colour goes only to the four border views.
     */
    private void updateOutLine(RemoteViews views, int outlineColor) {
        views.setInt(R.id.top_line, "setBackgroundColor", outlineColor);
        views.setInt(R.id.left_line, "setBackgroundColor", outlineColor);
        views.setInt(R.id.right_line, "setBackgroundColor", outlineColor);
        views.setInt(R.id.bottom_line, "setBackgroundColor", outlineColor);
    }

    /**
     * Full redraw of one widget during apply-to-all: background, grid and event-list adapter, then
     * a complete updateAppWidget. As in updateWidgetTheme, type 0 picks the big layout and any
     * other value the small one; the static sLayoutType is overwritten as a side effect.
     */
    private void requestUpdateWidget_AllTargetColor(Context context, int widgetId, WidgetColor colors, int bg1_color, int text1_color, int text2_color, int outline1_color) {
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
        sLayoutType = getLayoutType(widgetId);
    
        if (sLayoutType == 0) {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.big_month_calendar_widget_layout);
            updateView(this, views, sLayoutType, colors, true);
            updateWidgetList(context, appWidgetManager, views, widgetId, null);
            appWidgetManager.updateAppWidget(widgetId, views);
        } else {
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.small_month_calendar_widget_layout);
            updateView(this, views, sLayoutType, colors, true);
            updateWidgetList(context, appWidgetManager, views, widgetId, null);
            appWidgetManager.updateAppWidget(widgetId, views);
        }
    }    
}
