package com.almero.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.almero.app.widgetmonthcalendar.R;

import java.util.ArrayList;
import java.util.Formatter;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class CalendarUtil {

    public static boolean showLog = false;

    private static final CalendarUtil mInstance = new CalendarUtil();
    private static final TimeZoneUtils mTZUtils = new TimeZoneUtils(Utils.SHARED_PREFS_NAME);

    /**
     * Sorts by day and then by minute within the day, so each day's instances come out in time
     * order.
     */
    static final String EVENT_SORT_ORDER = "startDay ASC, startMinute ASC";
    /**
     * Keeps only instances of visible calendars that the user has not declined.
     */
    static final String EVENT_SELECT = String.format(
            "%s=1 AND %s!=%d", Instances.VISIBLE, Instances.SELF_ATTENDEE_STATUS,
            Attendees.ATTENDEE_STATUS_DECLINED);

    /**
     * addInstances reads these columns by index 0 to 6, so their order here must match.
     */
    static final String[] PROJECTION = new String[] {
        Instances.TITLE,
        Instances.ALL_DAY,
        Instances.BEGIN,
        Instances.END,
        Instances.START_DAY,
        Instances.END_DAY,
        Instances.DESCRIPTION,
    };

    public static CalendarUtil getInstance() {
        return mInstance;
    }

    /**
     * The calendar's time zone, shaped like the stock Calendar app's CalendarUtils.TimeZoneUtils;
     * no home time zone is kept in the preferences named, so it is always the device's zone.
     */
    public static class TimeZoneUtils {
        /**
         * The preferences name is not used.
         */
        public TimeZoneUtils(String prefsName) {
        }

        public String getTimeZone(Context context) {
            return TimeZone.getDefault().getID();
        }

        public String formatDateRange(Context context, long startMillis, long endMillis, int flags) {
            // FORMAT_UTC in the flags makes the range read in UTC; any other flags use the
            // device's zone.
            String tz = (flags & DateUtils.FORMAT_UTC) != 0 ? Time.TIMEZONE_UTC : getTimeZone(context);
            // Each call makes a new Formatter, so concurrent calls never share a buffer.
            Formatter formatter = new Formatter(new StringBuilder(50), Locale.getDefault());
            return DateUtils.formatDateRange(context, formatter, startMillis, endMillis, flags, tz).toString();
        }
    }

    public String getCurrentTimeZone(Context context) {
        return mTZUtils.getTimeZone(context);
    }

    /**
     * Gives the same zone as getCurrentTimeZone.
     */
    public String getTimeZone(Context context) {
        return mTZUtils.getTimeZone(context);
    }

    public String formatDateRange(Context context, long startMillis, long endMillis, int flags) {
        return mTZUtils.formatDateRange(context, startMillis, endMillis, flags);
    }

    public void checkMonthEvent(Context context, boolean[] arrHasEvent, int year, int month, int curDay,
            ArrayList<Event> dbEvent, List<String> dbData, List<String> dbTitle, List<String> dbSticker,
            int noTitleID, int holidaySolarID, int holidayLunarID, int holidayEventID,
            int birthID, int annivID, int otherID) {
        // Forwards every argument unchanged.
        checkMonthEventAll(context, arrHasEvent, year, month, curDay, dbEvent, dbData, dbTitle, dbSticker,
                noTitleID, holidaySolarID, holidayLunarID, holidayEventID, birthID, annivID, otherID);
    }

    /**
     * Marks arrHasEvent[day - 1] for each day of the month (1-12) that has an entry and, when dbEvent is
     * given, replaces its content by the month's entries: holidays, contact events (when the calendar app
     * shows them), calendar instances and todos. holidayLunarID 0 means the solar array is the US one.
     */
    public void checkMonthEventAll(Context context, boolean[] arrHasEvent, int year, int month, int curDay,
            ArrayList<Event> dbEvent, List<String> dbData, List<String> dbTitle, List<String> dbSticker,
            int noTitleID, int holidaySolarID, int holidayLunarID, int holidayEventID,
            int birthID, int annivID, int otherID) {
        Time first = new Time(getCurrentTimeZone(context));
        // Time counts months 0-11, so the 1-12 month is lowered by one, and day 1 makes this the
        // first of the month.
        first.set(1, month - 1, year);
        // normalize(true) ignores daylight saving and gives the millis of the month's first local
        // midnight.
        final long begin = first.normalize(true);
        final int julianStart = Time.getJulianDay(begin, first.gmtoff);
        final int maxDay = first.getActualMaximum(Time.MONTH_DAY);
        // For a 30-day month, julianEnd is julianStart + 29, the Julian day of the 30th.
        final int julianEnd = julianStart + maxDay - 1;
        // Raising the month and normalizing gives the first of the next month, so December rolls
        // into January of the next year. This end closes the instance query's range.
        first.month++;
        final long end = first.normalize(true);

        // the day popup's order, so that a day's own sticker title stands: holidays, contacts, calendar events
        ArrayList<Event> events = new ArrayList<Event>();
        // Holidays are looked up one date at a time, because the holiday data works on single
        // dates.
        for (int day = 1; day <= maxDay; day++) {
            addHolidayEventToSchedule(context, events, dbData, dbTitle, new int[] { year, month, day },
                    holidaySolarID, holidayLunarID, holidayEventID);
        }
        if (isContactEventDisplayed(context)) {
            // OtherEvent takes its month branch only for a range of more than 31 days
            ArrayList<Event> contacts = new ArrayList<Event>();
            OtherEvent.getInstance().addContactsEvent(context, julianStart, julianStart + 31, contacts, dbData, dbTitle,
                    curDay, arrHasEvent, birthID, annivID, otherID, 0);
            for (Event event : contacts) {
                // OtherEvent gives a contact's entry only its UTC midnight
                event.startDay = event.endDay = Time.getJulianDay(event.startMillis, 0);
            }
            events.addAll(contacts);
        }
        // Instances are added after holidays and contacts, which keeps the popup's order.
        addInstances(context, events, begin, end, noTitleID);
        ArrayList<Event> todos = new ArrayList<Event>();
        OtherEvent.getInstance().addTodoEvent(context, todos, julianStart, julianEnd);
        for (Event todo : todos) {
            // OtherEvent titles a todo "<task id>.<title>"
            String title = todo.title.toString();
            // When a title has no dot, indexOf gives -1 and the whole title stays.
            todo.title = title.substring(title.indexOf('.') + 1);
        }
        events.addAll(todos);

        if (dbEvent != null) {
            // dbEvent may be null when only the day marks are wanted; arrHasEvent is filled either
            // way.
            dbEvent.clear();
        }
        for (Event event : events) {
            // Clips the entry to the month. An entry from julianStart - 2 to julianStart + 1
            // becomes the days julianStart to julianStart + 1, marks indices 0 and 1, and, if it
            // is all-day, gets holiday 1.
            int from = Math.max(event.startDay, julianStart);
            int to = Math.min(event.endDay, julianEnd);
            // An entry wholly before or after the month marks nothing and is left out of dbEvent.
            if (from > to) {
                continue;
            }
            for (int day = from; day <= to; day++) {
                arrHasEvent[day - julianStart] = true;
            }
            if (event.allDay) {
                // An all-day entry's holiday becomes the day of the month of its first day shown,
                // 1 to maxDay. For holiday entries this equals the date[2] already set, since both
                // count from the month's first Julian day.
                event.holiday = from - julianStart + 1;
            }
            if (dbEvent != null) {
                dbEvent.add(event);
            }
        }
    }

    /** The calendar app's setting that the day popup also reads; off unless set. */
    private boolean isContactEventDisplayed(Context context) {
        try {
            // Reads the setting from the calendar app's own preferences through a context for that
            // package. MODE_MULTI_PROCESS makes the file be read again, because another process
            // writes it.
            return context.createPackageContext("com.android.calendar", 0).getSharedPreferences(
                    Utils.SHARED_PREFS_NAME, Context.MODE_MULTI_PROCESS)
                    .getBoolean(Utils.KEY_DISPLAY_CONTACT_EVENT, false);
        } catch (PackageManager.NameNotFoundException e) {
            // When that app is not installed, contact events are not shown.
            return false;
        }
    }

    private void addInstances(Context context, ArrayList<Event> events, long begin, long end, int noTitleID) {
        // The Instances URI takes the range as begin/end millis path segments, and the provider
        // expands recurring events within that range.
        final Uri uri = Uri.withAppendedPath(Instances.CONTENT_URI, String.format("%d/%d", begin, end));
        Cursor cursor = context.getContentResolver().query(uri, PROJECTION, EVENT_SELECT, null, EVENT_SORT_ORDER);
        // A null cursor leaves events unchanged.
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                Event event = new Event();
                event.title = cursor.getString(0);
                // Null and empty titles both get the noTitleID string.
                if (event.title == null || event.title.length() == 0) {
                    event.title = context.getResources().getString(noTitleID);
                }
                event.allDay = cursor.getInt(1) != 0;
                event.startMillis = cursor.getLong(2);
                event.endMillis = cursor.getLong(3);
                event.startDay = cursor.getInt(4);
                event.endDay = cursor.getInt(5);
                if (event.allDay) {
                    // the provider ends an all-day instance at the UTC midnight after its last day; the widgets
                    // read the days of startMillis and endMillis in the device's zone
                    Time day = new Time(getCurrentTimeZone(context));
                    // setJulianDay returns the local midnight of that day, so endMillis is the
                    // start of the last day rather than the midnight after it; a one-day entry has
                    // equal start and end.
                    event.startMillis = day.setJulianDay(event.startDay);
                    event.endMillis = day.setJulianDay(event.endDay);
                }
                DescriptionInfo info = new DescriptionInfo();
                // Each row's description is parsed into a fresh DescriptionInfo, so no sticker
                // carries over from the previous row.
                StickerInfo.getInstance().getDescriptionInfo(cursor.getString(6), info);
                event.sticker = info.getSticker();
                events.add(event);
            }
        } finally {
            // The cursor is closed in finally, so it is freed even when reading a row throws.
            cursor.close();
        }
    }

    /**
     * Adds one all-day entry for each holiday of date {year, month, day}; true if any was added.
     * holidayLunarID 0 means the solar array is the US one.
     */
    public boolean addHolidayEventToSchedule(Context context, ArrayList<Event> dbEvent, List<String> dbData,
            List<String> dbTitle, int[] date, int holidaySolarID, int holidayLunarID, int holidayEventID) {
        final HolidayData holidayData = HolidayData.getInstance();
        final String[] names;
        // Any other value of holidayLunarID yields two names, solar then lunar, so one date can
        // get two entries.
        if (holidayLunarID == 0) {
            names = new String[] { holidayData.getHolidaySolar_us(context, date, holidaySolarID) };
        } else {
            names = new String[] { holidayData.getHolidaySolar_ko(context, date, holidaySolarID),
                    holidayData.getHolidayLunar_ko(context, date, holidayLunarID) };
        }

        // The time is built in UTC, and the Julian day is taken with offset 0, so julianDay is the
        // date's own Julian day whatever the device's zone. Time months are 0-based, hence date[1]
        // - 1.
        Time time = new Time(Time.TIMEZONE_UTC);
        time.set(date[2], date[1] - 1, date[0]);
        final long startMillis = time.normalize(true);
        final int julianDay = Time.getJulianDay(startMillis, 0);

        boolean added = false;
        for (String name : names) {
            // An empty name means that source has no holiday on this date.
            if (name.length() == 0) {
                continue;
            }
            Event event = new Event();
            event.id = OtherEvent.CUSTOM_EVENT_ID_HOLIDAY;
            event.allDay = true;
            event.color = context.getResources().getColor(R.color.holiday_event_color);
            event.title = name;
            event.startMillis = startMillis;
            // The entry spans exactly one day: endMillis is the next UTC midnight, and the times
            // run from 0 to 24 * 60 = 1440 minutes.
            event.endMillis = startMillis + DateUtils.DAY_IN_MILLIS;
            event.startDay = julianDay;
            event.endDay = julianDay;
            event.startTime = 0;
            event.endTime = 24 * 60;
            // holiday holds the day of the month, 1 to 31.
            event.holiday = date[2];
            dbEvent.add(event);
            added = true;
        }
        return added;
    }
}
