/*
 * Helpers for the month-calendar widget: choosing the holiday provider from the device model,
 * building PendingIntents that open the calendar, the event-list popup or the event editor,
 * adjusting event colors, and reaching the shared preferences. Instance methods are reached
 * through the eagerly created mInstance. Every PendingIntent uses request code 0 with
 * FLAG_UPDATE_CURRENT. Calls whose intents differ only in extras therefore share one
 * PendingIntent, and the latest call's extras replace the earlier ones.
 */
package com.almero.util;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.text.format.Time;
import android.util.Log;

public class Utils {
    
    public static final String WIDGET_CALENDAR_DUMMY_PENDING = "com.almero.widgetcalendar.dummypendingintent";
    
    public static final String KEY_HIDE_DECLINED = "preferences_hide_declined";
    public static final String KEY_DEFAULT_CALENDAR = "preference_defaultCalendar";
    public static final String KEY_START_VIEW = "preferred_startView";
    public static final String KEY_DETAILED_VIEW = "preferred_detailedView";
    
    public static final String KEY_DISPLAY_CONTACT_EVENT = "preferences_display_contact_event";    
    public static final String KEY_DISPLAY_FACEBOOK_BIRTHDAY = "preferences_display_facebook_birthday";        
    public static final String KEY_DISPLAY_TODO = "preferences_display_todo";
    
    public static final String SHARED_PREFS_NAME = "com.android.calendar_preferences";

    /**
     * This is the weight, out of 256, that getDeclinedColorFromColor gives the original channel.
     */
    private static final int DECLINED_EVENT_ALPHA = 0x66;
    private final static float SATURATION_ADJUST = 1.3f;
    private final static float INTENSITY_ADJUST = 0.8f;
    private static final CalendarUtil.TimeZoneUtils mTZUtils = new CalendarUtil.TimeZoneUtils(SHARED_PREFS_NAME);
    
    public static Utils mInstance = new Utils();
    
    final ComponentName CALENDAR_COMPONENT_NAME =
        new ComponentName("com.android.calendar",
                "com.android.calendar.AllInOneActivity");
    final ComponentName MONTH_EVENTLIST_POPUP_ACTIVITY_NAME =
        new ComponentName("com.almero.app.widgetmonthcalendar",
                "com.almero.app.widgetmonthcalendar.MonthEventListPopupActivity");
      final ComponentName CALENDAR_EDIT_COMPONENT_NAME =
                  new ComponentName("com.android.calendar",
                          "com.android.calendar.EditEventActivity");
    
    
    /**
     * Models are compared by exact string, so any model not listed falls through to
     * PROVIDER_KOREA.
     */
    public void checkProvider() {
        if(CalendarUtil.showLog) Log.e("CalendarUtils", "model = " + Build.MODEL);
        if(Build.MODEL.equals("ADR910L") || Build.MODEL.equals("ADR930L")) { //VZ
            if(CalendarUtil.showLog) Log.e("CalendarUtils", "VZW");
            HolidayData.getInstance().setProvider(HolidayData.PROVIDER_VZW);
        }
        else if(Build.MODEL.equals("P8010")) {//ATT 
            if(CalendarUtil.showLog) Log.e("CalendarUtils", "ATT");
            HolidayData.getInstance().setProvider(HolidayData.PROVIDER_ATT);
        }
        else {
            //SK KT LG
            if(CalendarUtil.showLog) Log.e("CalendarUtils", "SKT-KT-LGT");
            HolidayData.getInstance().setProvider(HolidayData.PROVIDER_KOREA);
        }
    }
    
    public static Utils getInstance() {
        return mInstance;
    }

    public PendingIntent getDummyIntentNotwork(Context context) {

        Intent dayintent = new Intent( WIDGET_CALENDAR_DUMMY_PENDING );
        
        return PendingIntent.getBroadcast(context, 0, dayintent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * nMonth goes into Time.month unchanged, and that field counts from 0. Callers therefore pass
     * a 0-based month here, while getCalendarEditPendingIntent subtracts 1. The time of day comes
     * from setToNow.
     */
    public PendingIntent getCalendarPendingIntent(Context context, int nYear, int nMonth, int nDay) {
        
        Time time = new Time(CalendarUtil.getInstance().getCurrentTimeZone(context));
        time.setToNow();

        time.year = nYear;
        time.month = nMonth;
        time.monthDay = nDay;
        long millis = time.toMillis(true);
        String str_date = "content://com.android.calendar/time";
        // If millis is 0, the URI has no time segment.
        if(millis != 0) {
            str_date = str_date + "/" + millis;
        }

        Uri data = Uri.parse(str_date);
        
        Intent dayintent = new Intent();
        dayintent.setAction(Intent.ACTION_VIEW);
        dayintent.setComponent(CALENDAR_COMPONENT_NAME);
        dayintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        dayintent.setData(data);
        dayintent.putExtra("VIEW", "MONTH");

        return PendingIntent.getActivity(context, 0, dayintent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * The data URI carries the current millisecond, so calls made at different moments get
     * separate PendingIntents.
     */
    public PendingIntent getCalendarPendingIntent(Context context) {
        
        Time time = new Time(CalendarUtil.getInstance().getCurrentTimeZone(context));

        time.setToNow();
        long millis = time.toMillis(true);
        
        String str_date = "content://com.android.calendar/time";
        if(millis != 0) {
            str_date = str_date + "/" + millis;
        }
        Uri data = Uri.parse(str_date);
        
        Intent dayintent = new Intent();
        dayintent.setAction(Intent.ACTION_VIEW);
        dayintent.setComponent(CALENDAR_COMPONENT_NAME);
        dayintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        dayintent.setData(data);
        dayintent.putExtra("VIEW", "MONTH");

        return PendingIntent.getActivity(context, 0, dayintent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    public  PendingIntent getMonthEventListPopupIntent(Context context) {
        Intent dayintent = new Intent();
        dayintent.setAction(Intent.ACTION_VIEW);
        dayintent.setComponent(MONTH_EVENTLIST_POPUP_ACTIVITY_NAME);
        dayintent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        
        return PendingIntent.getActivity(context, 0, dayintent, PendingIntent.FLAG_UPDATE_CURRENT);
    }
    
    /**
     * curMonth is 1-based here. Minutes are rounded up to the next half hour, and seconds are
     * cleared: 10:15 becomes 10:30, 10:42 becomes 11:00, and 10:00 or 10:30 stay unchanged. Time()
     * uses the default time zone, not the zone from CalendarUtil.
     */
    public PendingIntent getCalendarEditPendingIntent(Context context, int curYear, int curMonth, int curDay) {
        Intent dayintent = new Intent(Intent.ACTION_VIEW);
        Time mTime = new Time();
        mTime.setToNow();
        mTime.year = curYear; mTime.month = curMonth-1; mTime.monthDay = curDay;

		if (mTime.minute > 30) {
			mTime.hour++;
			mTime.minute = 0;
		} else if ((mTime.minute > 0) && (mTime.minute < 30)) {
			mTime.minute = 30;
		}
		mTime.second = 0;

		long mMillis = mTime.toMillis(true);
		
        dayintent.putExtra("beginTime", mMillis);
        dayintent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        dayintent.setClassName("com.android.calendar", "com.android.calendar.EditEventActivity");

        return PendingIntent.getActivity(context, 0, dayintent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public static boolean isJellybeanOrLater() {
        return Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN;
    }

    /*
     * Get display color from any color by adjust saturation and intensity.
     */
    public static int getDisplayColorFromColor(int color) {
        // Before Jelly Bean the color is returned unchanged. Otherwise saturation 0.5 becomes
        // 0.65, saturation 0.9 is capped at 1.0, and value 1.0 becomes 0.8.
        if (isJellybeanOrLater()) {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            hsv[1] = Math.min(hsv[1] * SATURATION_ADJUST, 1.0f);
            hsv[2] = hsv[2] * INTENSITY_ADJUST;
            color = Color.HSVToColor(hsv);
        }
        return color;
    }

    /**
     * Each channel c becomes (c * 0x66 + 0x9867) >> 8, which blends it with white. So c = 0 gives
     * 0x98 and c = 0xff gives 0xfe.
     */
    public int getDeclinedColorFromColor(int color) {
        // The largest channel sum is 0x659A + 0x9867 = 0xFE01, so no carry spills into the next
        // channel.
        int redValue = (0x00ff0000 & color) * DECLINED_EVENT_ALPHA + 0x98670000;
        int greenValue = (0x0000ff00 & color) * DECLINED_EVENT_ALPHA + 0x00986700;
        int blueValue = (0x000000ff & color) * DECLINED_EVENT_ALPHA + 0x00009867;

        redValue &= 0xff000000;
        greenValue &= 0x00ff0000;
        blueValue &= 0x0000ff00;
        
        // When red makes the int negative, the shift fills the top byte with ones, and the OR sets
        // that byte anyway. Input alpha is dropped. Example: 0xFFFF0000 gives 0xFFFE9898.
        return ((redValue | greenValue | blueValue) >> 8) | 0xff000000;
    }
    
    public String formatDateRange(Context context, long startMillis, long endMillis, int flags) {
        return mTZUtils.formatDateRange(context, startMillis, endMillis, flags);
    }
    
    /**
     * MODE_MULTI_PROCESS reloads the file so that values written by another process are seen.
     */
    public SharedPreferences getSharedPreferences(Context context) {
        return context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_MULTI_PROCESS);
    }
}
