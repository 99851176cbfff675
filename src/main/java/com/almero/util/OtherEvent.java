/*
 * Builds extra all-day Event objects for a month calendar widget from three sources besides the
 * calendar: tasks from a to-do content provider, holiday names from HolidayData, and contact dates
 * (birthday, anniversary, other and labelled custom) from the contacts data, where lunar birthdays
 * are converted to solar dates through SkyLunarDateConvert. Each builder takes a range of Julian
 * days and appends the events that overlap it to a list the caller owns. Every event gets a
 * negative id that marks its source. To-do and contact titles start with the source id and a dot,
 * which clickOtherEvent later splits to open the matching task or contact. Both contact builders
 * first call contactState and compute a window of three solar months and three lunar months around
 * the range start before querying.
 */
package com.almero.util;

import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.format.Time;

import com.almero.app.widgetmonthcalendar.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Keeps no per-call data in fields; every builder creates fresh Event objects, adds them to a list
 * passed in and reports through its boolean result, and no field is written after class load.
 */
public class OtherEvent {
    public static final String AUTHORITY            = "com.android.contacts";
    /**
     * Base URI of the contacts provider; CONTENT_URI below appends the provider_status path to it.
     */
    public static final Uri    AUTHORITY_URI        = Uri.parse("content://" + AUTHORITY);

    public static final String CONTENT_TYPE         = "vnd.android.cursor.dir/provider_status";

    public static final String STATUS               = "status";
    public static final String DATA1                = "data1";
    /**
     * Provider status table that contactState queries with the STATUS and DATA1 projection; only
     * column 0, STATUS, is read.
     */
    public static final Uri         CONTENT_URI     = Uri.withAppendedPath(AUTHORITY_URI, "provider_status");

    /**
     * Column names in the to-do provider's tasks table; addTodoEvent uses them in its selection
     * string, in its sort order and when reading each row.
     */
    public static final String COLUMN_NAME_TASK_TASKID = "id";
    public static final String COLUMN_NAME_TASK_TITLE = "title";
    public static final String COLUMN_NAME_TASK_DUE = "due";
    public static final String COLUMN_NAME_TASK_DELETED = "deleted";

    /**
     * Bounds on the year of a range's first day: addHolidayEvent and both contact builders stop
     * early outside 1970 to 2036, and 1970 also fills in the year of a contact date that starts
     * with a dash.
     */
    private static final int MIN_CALENDAR_YEAR = 1970;
    private static final int MAX_CALENDAR_YEAR = 2036;

    /**
     * Negative ids that tag each synthetic event with its source; clickOtherEvent dispatches on
     * them, so every value here must stay distinct.
     */
    public static final long CUSTOM_EVENT_ID_HOLIDAY = -2;
    public static final long CUSTOM_EVENT_ID_CONTACT_BIRTHDAY = -3;
    public static final long CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY = -4;
    public static final long CUSTOM_EVENT_ID_CONTACT_OTHER = -7;
    public static final long CUSTOM_EVENT_ID_CONTACT_CUSTOM = -8;
    public static final long CUSTOM_EVENT_ID_CONTACT_FACEBOOK = -5;
    public static final long CUSTOM_EVENT_ID_TODO = -6;

    /**
     * The only STATUS value contactState accepts; any other value in the first row makes both
     * contact builders return false before querying.
     */
    public static final int STATUS_NORMAL           = 0;
    /**
     * Created eagerly; the public constructor still allows other instances, which behave the same
     * because nothing is stored per instance.
     */
    private static OtherEvent mInstance = new OtherEvent();

    public static OtherEvent getInstance() {
        return mInstance;
    }

    public OtherEvent() {
    }
    
    /**
     * Reports whether the contacts provider is ready, judged only by the first row of the status
     * table: returns false when that row's status is not STATUS_NORMAL, and true for a null
     * cursor, an empty cursor or a normal status.
     */
    private boolean contactState(Context context) {
        final Cursor cursor = context.getContentResolver().query(CONTENT_URI, new String[] { STATUS, DATA1 }, null, null, null);
        if(cursor != null) {
            try {
                if(cursor.moveToFirst()) {
                    if(cursor.getInt(0) != STATUS_NORMAL) {
                        return false;
                    }
                }
            }
            finally {
                // Closing in finally means the early return on an abnormal status still releases
                // the cursor.
                cursor.close();
            }
        }
        return true;
    }

    public boolean addTodoEvent(Context context, ArrayList<Event> ret, int weekStart, int weekEnd) {
        final SharedPreferences prefs = Utils.getInstance().getSharedPreferences(context);
        boolean displayTodo = prefs.getBoolean(Utils.KEY_DISPLAY_TODO, false);
        
        // The preference defaults to false, so no query is made until the user turns it on.
        if (!displayTodo) return false;
        
        final Time startTime = new Time();
        // Lower bound is the start of the local day before weekStart and upper bound the start of
        // the day after weekEnd, both exclusive; tasks due on the extra leading day are fetched
        // but dropped by the Julian-day test further down.
        startTime.setJulianDay(weekStart - 1);
        // normalize(true) ignores the daylight-saving flag and returns the millis for the fields
        // just set.
        long startInMillis = startTime.normalize(true);

        final Time endTime = new Time();
        endTime.setJulianDay(weekEnd + 1);
        long endInMillis = endTime.normalize(true);
        
        // The bounds are formatted into the selection text instead of passed as arguments; for
        // bounds S and E it reads deleted=0 and due!=0 and (S < due and E > due). A null
        // projection returns every column, and rows come sorted by due time and then by title.
        Cursor todoCursor = context.getContentResolver().query(Uri.parse("content://com.almero.app.skytodo/tasks"), null, 
                String.format("%s=0 and %s!=0 and (%d < %s and %d > %s)", COLUMN_NAME_TASK_DELETED, COLUMN_NAME_TASK_DUE, 
                        startInMillis, COLUMN_NAME_TASK_DUE, endInMillis, COLUMN_NAME_TASK_DUE),
                null, COLUMN_NAME_TASK_DUE + " ASC, " + COLUMN_NAME_TASK_TITLE + " ASC");
        
        // A null cursor, as ContentResolver returns when no provider serves the URI, adds nothing
        // but the method still returns true.
        if (todoCursor != null) {
            while (todoCursor.moveToNext()) {
                String taskid = todoCursor.getString(todoCursor.getColumnIndex(COLUMN_NAME_TASK_TASKID));
                String title = todoCursor.getString(todoCursor.getColumnIndex(COLUMN_NAME_TASK_TITLE));
                long dueTime = todoCursor.getLong(todoCursor.getColumnIndex(COLUMN_NAME_TASK_DUE));
                // The Calendar uses the device's default zone, so the date fields read below give
                // the local calendar day of the due time.
                Calendar calTime = Calendar.getInstance();
                calTime.setTimeInMillis(dueTime);

                Event event = new Event();
                event.id = CUSTOM_EVENT_ID_TODO;
                event.allDay = true;
                event.color = context.getResources().getColor(R.color.other_event_color);
                // Empty or null titles get the resource label; the task id and a dot are then put
                // in front, so id 42 with Buy milk gives 42.Buy milk, which clickOtherEvent splits
                // at the first dot to reopen the task.
                if (title == null || title.length() == 0) {
                    title = context.getResources().getString(R.string.no_title_label);
                }
                event.title = taskid + "." + title;
                
                // The local date is rebuilt at midnight UTC, so startMillis marks the day the same
                // way in every device zone and fits the UTC Julian-day math below.
                Time time = new Time();
                time.timezone = Time.TIMEZONE_UTC;
                
                time.year = calTime.get(Calendar.YEAR);
                time.month = calTime.get(Calendar.MONTH);
                time.monthDay = calTime.get(Calendar.DAY_OF_MONTH);
                time.hour = 0;
                time.minute = 0;
                time.second = 0;

                event.startMillis = time.normalize(true);

                // The end is the next day's UTC midnight; Calendar.add rolls month and year over,
                // so Dec 31 gives Jan 1 of the following year.
                calTime.add(Calendar.DAY_OF_MONTH, 1);
                time.year = calTime.get(Calendar.YEAR);
                time.month = calTime.get(Calendar.MONTH);
                time.monthDay = calTime.get(Calendar.DAY_OF_MONTH);

                event.endMillis = time.normalize(true);

                // Minutes from midnight; 0 to 1440 spans the whole day.
                event.startTime = 0;
                event.endTime = 24 * 60;

                final Time startTimeL = new Time();
                startTimeL.timezone = Time.TIMEZONE_UTC;
                startTimeL.set(event.startMillis);
                // A Time in UTC has gmtoff 0, so the Julian day comes straight from the UTC
                // millis.
                event.startDay = Time.getJulianDay(event.startMillis, startTimeL.gmtoff);

                final Time endTimeL = new Time();
                endTimeL.timezone = Time.TIMEZONE_UTC;
                endTimeL.set(event.endMillis);
                event.endDay = Time.getJulianDay(event.endMillis, endTimeL.gmtoff);
                
                // An end exactly at midnight is exclusive: a one-day event on day J ends at the
                // start of J+1, which gives endDay J+1, and the decrement makes it J.
                int endMinutes = endTimeL.hour * 60 + endTimeL.minute;
                if (endMinutes == 0 && event.endDay > event.startDay) {
                    event.endDay--;
                }

                // Drops events that do not overlap weekStart..weekEnd, which removes tasks from
                // the extra leading day of the query window.
                if (event.startDay > weekEnd || event.endDay < weekStart) {
                    continue;
                }
                
                ret.add(event);
            }
            todoCursor.close();
        }
        
        return true;
    }
    
    /**
     * Adds an all-day event for each solar holiday name and each lunar holiday name that
     * HolidayData reports for the days of iJulianStart..iJulianEnd. Always returns true; a range
     * whose first day falls in a year outside 1970..2036 adds nothing.
     */
    public boolean addHolidayEvent(Context context, ArrayList<Event> ret, int iJulianStart, int iJulianEnd) {
        /* Initialize date setting */
        int nCount = iJulianEnd - iJulianStart;
        final Time tmDate = new Time();
        // setJulianDay places the Time at the start of that day in the device's zone, which
        // supplies the year checked next; only the first day is checked, so a range that begins
        // inside the bounds is scanned in full.
        tmDate.setJulianDay(iJulianStart);

        if (tmDate.year < MIN_CALENDAR_YEAR || tmDate.year > MAX_CALENDAR_YEAR) {
            return true;
        }

        final Calendar calTime = Calendar.getInstance();
        calTime.clear();
        // The walk starts one day before the range, in the device's default zone.
        calTime.setTimeInMillis(tmDate.normalize(true) - DateUtils.DAY_IN_MILLIS);

        /* Get holiday */
        int iMark[] = new int[3];
        // nCount+2 passes cover the day before iJulianStart through iJulianEnd: for start J and
        // end J+6, nCount is 6 and the 8 passes visit J-1..J+6, advancing the calendar one day
        // after each pass.
        for (int iCnt = 0; iCnt < nCount + 2; ++iCnt, calTime.add(Calendar.DAY_OF_MONTH, 1)) {
            // HolidayData receives year, 1-based month and day, in that order.
            iMark[0] = calTime.get(Calendar.YEAR);
            iMark[1] = calTime.get(Calendar.MONTH) + 1;
            iMark[2] = calTime.get(Calendar.DAY_OF_MONTH);

            // Both lookups are used as non-null strings; an empty string means no holiday of that
            // kind on the day.
            String szHolidaySolar_ko = HolidayData.getInstance().getHolidaySolar_ko(context, iMark);
            String szHolidayLunar_ko = HolidayData.getInstance().getHolidayLunar_ko(context, iMark);

            // Pass 0 handles the solar name and pass 1 the lunar name, so a day with both gives
            // two events with the same dates.
            for (int i = 0; i < 2; ++i) {
                if (i == 0 && szHolidaySolar_ko.length() > 0
                        || i == 1 && szHolidayLunar_ko.length() > 0) {
                    Event event = new Event();
                    event.id = CUSTOM_EVENT_ID_HOLIDAY;
                    event.allDay = true;
                    event.color = context.getResources().getColor(R.color.holiday_event_color);

                    if (i == 0 && szHolidaySolar_ko.length() > 0) {
                        event.title = szHolidaySolar_ko;
                    }
                    if (i == 1 && szHolidayLunar_ko.length() > 0) {
                        event.title = szHolidayLunar_ko;
                    }

                    // Cloned so that adding a day for the end date leaves the loop's own calendar
                    // where it is.
                    Calendar msCal = (Calendar) calTime.clone();

                    Time time = new Time();
                    time.timezone = Time.TIMEZONE_UTC;
                    time.year = msCal.get(Calendar.YEAR);
                    time.month = msCal.get(Calendar.MONTH);
                    time.monthDay = msCal.get(Calendar.DAY_OF_MONTH);
                    time.hour = 0;
                    time.minute = 0;
                    time.second = 0;

                    // Same scheme as addTodoEvent: start at the day's UTC midnight, end at the
                    // next day's, and endDay pulled back when the end falls exactly on midnight.
                    event.startMillis = time.normalize(true);

                    msCal.add(Calendar.DAY_OF_MONTH, 1);
                    time.year = msCal.get(Calendar.YEAR);
                    time.month = msCal.get(Calendar.MONTH);
                    time.monthDay = msCal.get(Calendar.DAY_OF_MONTH);
                    event.endMillis = time.normalize(true);

                    event.startTime = 0;
                    event.endTime = 24 * 60;

                    final Time startTime = new Time();
                    startTime.timezone = Time.TIMEZONE_UTC;
                    startTime.set(event.startMillis);
                    event.startDay = Time.getJulianDay(event.startMillis, startTime.gmtoff);

                    final Time endTime = new Time();
                    endTime.timezone = Time.TIMEZONE_UTC;
                    endTime.set(event.endMillis);
                    event.endDay = Time.getJulianDay(event.endMillis, endTime.gmtoff);
                    int endMinutes = endTime.hour * 60 + endTime.minute;
                    if (endMinutes == 0 && event.endDay > event.startDay) {
                        event.endDay--;
                    }

                    // The leading extra day ends on iJulianStart-1 after the decrement and is
                    // dropped here, so only days inside the range reach the list.
                    if (event.startDay > iJulianEnd || event.endDay < iJulianStart) {
                        continue;
                    }

                    ret.add(event);
                }
            }
        }
        return true;
    }

    /**
     * Collects contact dates that fall in iJulianStart..iJulianEnd, adds them to dbEvent when it
     * is not null and marks their day offsets in eventDay. Returns false only when contactState
     * says the provider is not ready; otherwise true, including when the year check stops early or
     * nothing matched. eventDay needs at least 31 entries when the range is longer than 31 days
     * and at least 7 otherwise.
     */
    public boolean addContactsEvent(Context context, int iJulianStart, int iJulianEnd,
            ArrayList<Event> dbEvent,
            List<String> dbData, List<String> dbTitle, int thisDay,
            boolean[] eventDay, int birthID,
            int annivID, int otherID, int focusIndex) {
        if (!contactState(context))
            return false;

        final int MIN_DAY_IN_MONTH = 1;
        // Counts days inclusively, unlike addHolidayEvent: J..J+6 gives 7. More than 31 days
        // selects month mode further down, anything else selects week mode.
        int nCount = iJulianEnd - iJulianStart + 1;

        final Time tmDate = new Time();
        tmDate.setJulianDay(iJulianStart);

        if (tmDate.year < MIN_CALENDAR_YEAR || tmDate.year > MAX_CALENDAR_YEAR)
            return true;

        Calendar calTime = Calendar.getInstance();
        calTime.clear();

        // The reference day is the one before iJulianStart, in the device's default zone.
        calTime.setTimeInMillis(tmDate.normalize(true) - DateUtils.DAY_IN_MILLIS);

        int[] iMark = new int[3];
        int[] iMarkYear = new int[3];

        // iMark and iMarkYear receive three consecutive solar months with their years. After the
        // 21st the reference month is the first of the three, otherwise the middle one; a
        // reference of Jan 24 gives Jan, Feb and Mar of that year, while Jan 4 gives Dec of the
        // previous year, Jan and Feb.
        int iCalDay = calTime.get(Calendar.DAY_OF_MONTH);
        if (iCalDay > 21) {
            iMark[0] = calTime.get(Calendar.MONTH) + 1;
            iMarkYear[0] = calTime.get(Calendar.YEAR);

            // Month 12 wraps to month 1 of the next year, and month 1 back to 12 of the previous
            // year; each neighbour below follows the same rule.
            if (iMark[0] == 12) {
                iMark[1] = 1;
                iMarkYear[1] = iMarkYear[0] + 1;
            } else {
                iMark[1] = iMark[0] + 1;
                iMarkYear[1] = iMarkYear[0];
            }

            if (iMark[1] == 12) {
                iMark[2] = 1;
                iMarkYear[2] = iMarkYear[1] + 1;
            } else {
                iMark[2] = iMark[1] + 1;
                iMarkYear[2] = iMarkYear[1];
            }
        } else {
            iMark[1] = calTime.get(Calendar.MONTH) + 1;
            iMarkYear[1] = calTime.get(Calendar.YEAR);

            if (iMark[1] == 1) {
                iMark[0] = 12;
                iMarkYear[0] = iMarkYear[1] - 1;
            } else {
                iMark[0] = iMark[1] - 1;
                iMarkYear[0] = iMarkYear[1];
            }

            if (iMark[1] == 12) {
                iMark[2] = 1;
                iMarkYear[2] = iMarkYear[1] + 1;
            } else {
                iMark[2] = iMark[1] + 1;
                iMarkYear[2] = iMarkYear[1];
            }
        }

        int[] iMarkLunar = new int[3];
        int[] iMarkLunarYear = new int[3];
        // The first day of the middle solar month is converted with the flag true, which fills the
        // lunar fields from the solar ones; its lunar month becomes the middle of the three lunar
        // months.
        SkyLunarDate sSolarDate = new SkyLunarDate();

        sSolarDate.solarYear = (short) iMarkYear[1];
        sSolarDate.solarMonth = (byte) iMark[1];
        sSolarDate.solarDay = 1;
        sSolarDate.isLeapMonth = false;

        SkyLunarDateConvert.convertDate(sSolarDate, true);
        iMarkLunar[1] = sSolarDate.lunarMonth;
        iMarkLunarYear[1] = sSolarDate.lunarYear;

        // Lunar neighbours wrap the same way, so lunar month 1 gives month 12 of the previous
        // lunar year, then months 1 and 2.
        if (iMarkLunar[1] == 1) {
            iMarkLunar[0] = 12;
            iMarkLunarYear[0] = iMarkLunarYear[1] - 1;
        } else {
            iMarkLunar[0] = iMarkLunar[1] - 1;
            iMarkLunarYear[0] = iMarkLunarYear[1];
        }

        if (iMarkLunar[1] == 12) {
            iMarkLunar[2] = 1;
            iMarkLunarYear[2] = iMarkLunarYear[1] + 1;
        } else {
            iMarkLunar[2] = iMarkLunar[1] + 1;
            iMarkLunarYear[2] = iMarkLunarYear[1];
        }

        String strFilter;
        String strFilterLunar;

        // One query per month slot k; the same k indexes iMark, iMarkYear, iMarkLunar and
        // iMarkLunarYear throughout the loop body.
        for (int k = 0; k < 3; k++) {
            // The month is zero-padded into a GLOB pattern, so 3 gives *-03-*, which matches
            // 1990-03-15 as well as a yearless --03-15.
            if (iMark[k] > 9) {
                strFilter = "*-" + iMark[k] + "-*";
            } else {
                strFilter = "*-0" + iMark[k] + "-*";
            }
            if (iMarkLunar[k] > 9) {
                strFilterLunar = "*-" + iMarkLunar[k] + "-*";
            } else {
                strFilterLunar = "*-0" + iMarkLunar[k] + "-*";
            }

            // AND binds tighter than OR in SQL, so this selects contact-event rows matching the
            // solar month pattern together with lunar_event rows matching the lunar month pattern.
            String selection = "mimetype=? AND data1 GLOB ? OR mimetype=? AND data1 GLOB ?";

            String[] selectionArgs = {
                    ContactsInfo.CONTENT_ITEM_TYPE,
                    strFilter,
                    "vnd.almero.cursor.item/lunar_event",
                    strFilterLunar
            };

            Cursor cursor = context.getContentResolver().query(
                    ContactsInfo.CONTENT_URI,
                    ContactsInfo.DATA_PROJECTION, selection, selectionArgs,
                    ContactsInfo.ORDER_BY);

            // The finally closes the cursor even when a continue or an exception leaves the row
            // loop.
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // columns: 0 type, 1 date, 2 contact id, 3 name, 4 lunar type, 5 custom label
                        final long contactID = cursor.getLong(ContactsInfo.CONTACT_ID_COLUMN_INDEX);
                        String name = cursor.getString(ContactsInfo.CONTACT_NAME_COLUMN_INDEX);
                        String date = cursor.getString(ContactsInfo.DATE_COLUMN_INDEX);
                        int eventtype = cursor.getInt(ContactsInfo.TYPE_COLUMN_INDEX);
                        int lunartype = cursor.getInt(ContactsInfo.CONTACT_LUNA_EVENT);
                        String custom_label = cursor.getString(ContactsInfo.CONTACT_CUSTOM_EVENT_LABEL);

                        // Rows are skipped when the name is empty, when the type is not birthday,
                        // anniversary, other or a custom type with a non-empty label, or when the
                        // date is empty.
                        if (name == null || name.length() == 0) {
                            continue;
                        }

                        // event types: 3 birthday, 1 anniversary, 2 other, 0 custom
                        if (!(eventtype == ContactsInfo.TYPE_BIRTHDAY
                                || eventtype == ContactsInfo.TYPE_ANNIVERSARY
                                || eventtype == ContactsInfo.TYPE_OTHER || (eventtype == ContactsInfo.TYPE_CUSTOM && custom_label != null && custom_label
                                        .length() != 0)) || TextUtils.isEmpty(date)) {
                            continue;
                        }

                        // The id is fixed by event type, and a custom event also carries its
                        // label.
                        final Event event = new Event();
                        if (eventtype == ContactsInfo.TYPE_BIRTHDAY) {
                            event.id = CUSTOM_EVENT_ID_CONTACT_BIRTHDAY;
                        } else if (eventtype == ContactsInfo.TYPE_ANNIVERSARY) {
                            event.id = CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY;
                        } else if (eventtype == ContactsInfo.TYPE_OTHER) {
                            event.id = CUSTOM_EVENT_ID_CONTACT_OTHER;
                        } else {
                            event.id = CUSTOM_EVENT_ID_CONTACT_CUSTOM;
                            event.contact_custom_label = custom_label;
                        }

                        event.allDay = true;
                        // Title is contact id, dot, name; clickOtherEvent relies on this prefix,
                        // and a name containing dots still works because only the first dot is
                        // used.
                        event.title = contactID + "." + name;

                        // A date that starts with a dash has no year, so 1970 is put in its place
                        // before parsing; --05-12 becomes 1970-05-12.
                        if (date.charAt(0) == '-') {
                            date = Integer.toString(MIN_CALENDAR_YEAR) + date.substring(1);
                        }

                        // Parsed in the default zone into a cleared Calendar; a ParseException
                        // skips the row.
                        SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date dt = new Date();

                        Calendar msCal = Calendar.getInstance();
                        msCal.clear();
                        
                        try {
                            dt = fromFormat.parse(date);
                            msCal.setTimeInMillis(dt.getTime());

                            // A stored year later than the slot's displayed year is skipped, so a
                            // date never shows before the year it holds; yearless dates, now 1970,
                            // always pass.
                            if (iMarkYear[k] < msCal.get(Calendar.YEAR)) {
                                continue;
                            }

                            // For lunar rows in the stored year itself, a displayed month earlier
                            // than the stored month is skipped as well.
                            if ((lunartype == 1 || lunartype == 2)
                                    && iMarkYear[k] == msCal.get(Calendar.YEAR)
                                    && iMark[k] < msCal.get(Calendar.MONTH) + 1) {
                                continue;
                            }

                            // The stored month and day stay and only the year changes. A lunar row
                            // takes the slot's lunar year when it lags the solar year, so a
                            // January slot that still falls in lunar month 12 uses the displayed
                            // year minus one.
                            if (lunartype == 1 || lunartype == 2) {
                                if (iMarkYear[k] > iMarkLunarYear[k]) {
                                    msCal.set(Calendar.YEAR, iMarkYear[k] - 1);
                                } else {
                                    msCal.set(Calendar.YEAR, iMarkYear[k]);
                                }
                            } else {
                                // Calendar is lenient by default, so Feb 29 moved into a non-leap
                                // year reads back as Mar 1.
                                msCal.set(Calendar.YEAR, iMarkYear[k]);
                            }
                        } catch (ParseException e) {
                            continue;
                        }

                        Time time = new Time();
                        time.timezone = Time.TIMEZONE_UTC;

                        long msTimeMillis = 0;
                        // lunartype 1 is a regular lunar date and 2 a leap-month lunar date; only
                        // birthdays are converted, and other event types with either flag are
                        // skipped.
                        if (lunartype == 1 || lunartype == 2) {
                            SkyLunarDate remoteDate = new SkyLunarDate();

                            if (eventtype != ContactsInfo.TYPE_BIRTHDAY) {
                                continue;
                            }

                            // The stored month and day are read as a lunar date in the chosen year
                            // and converted to solar with the flag false. The solar result is
                            // converted back with true, and a row whose round trip reports a
                            // different leap flag than expected is skipped.
                            if (lunartype == 1) {
                                remoteDate.lunarYear = (short) msCal.get(Calendar.YEAR);
                                remoteDate.lunarMonth = (byte) (msCal.get(Calendar.MONTH) + 1);
                                remoteDate.lunarDay = (byte) msCal.get(Calendar.DAY_OF_MONTH);
                                remoteDate.isLeapMonth = false;

                                SkyLunarDateConvert.convertDate(remoteDate, false);

                                SkyLunarDate checkLunarDay = new SkyLunarDate();
                                checkLunarDay.solarYear = remoteDate.solarYear;
                                checkLunarDay.solarMonth = remoteDate.solarMonth;
                                checkLunarDay.solarDay = remoteDate.solarDay;
                                SkyLunarDateConvert.convertDate(checkLunarDay, true);

                                if (checkLunarDay.isLeapMonth) {
                                    continue;
                                }
                            } else {
                                remoteDate.lunarYear = (short) msCal.get(Calendar.YEAR);
                                remoteDate.lunarMonth = (byte) (msCal.get(Calendar.MONTH) + 1);
                                remoteDate.lunarDay = (byte) msCal.get(Calendar.DAY_OF_MONTH);
                                remoteDate.isLeapMonth = true;

                                SkyLunarDateConvert.convertDate(remoteDate, false);

                                SkyLunarDate checkLunarDay = new SkyLunarDate();
                                checkLunarDay.solarYear = remoteDate.solarYear;
                                checkLunarDay.solarMonth = remoteDate.solarMonth;
                                checkLunarDay.solarDay = remoteDate.solarDay;
                                SkyLunarDateConvert.convertDate(checkLunarDay, true);

                                if (!checkLunarDay.isLeapMonth) {
                                    continue;
                                }
                            }

                            // Solar months are 1-based and Time months 0-based, hence the minus
                            // one; msCal moves to the solar date so the end-day step below starts
                            // from it.
                            time.year = remoteDate.solarYear;
                            time.month = remoteDate.solarMonth - 1;
                            time.monthDay = remoteDate.solarDay;

                            time.hour = 0;
                            time.minute = 0;
                            time.second = 0;

                            msTimeMillis = time.normalize(true);
                            msCal.set(remoteDate.solarYear, remoteDate.solarMonth - 1,
                                    remoteDate.solarDay);
                        } else {
                            // Solar rows use the stored month and day in the chosen year, at UTC
                            // midnight.
                            time.year = msCal.get(Calendar.YEAR);
                            time.month = msCal.get(Calendar.MONTH);
                            time.monthDay = msCal.get(Calendar.DAY_OF_MONTH);

                            time.hour = 0;
                            time.minute = 0;
                            time.second = 0;

                            msTimeMillis = time.normalize(true);
                        }

                        event.startMillis = msTimeMillis;
                        // The end is the next day's UTC midnight, taken from msCal so month and
                        // year roll over.
                        msCal.add(Calendar.DAY_OF_MONTH, 1);

                        time.year = msCal.get(Calendar.YEAR);
                        time.month = msCal.get(Calendar.MONTH);
                        time.monthDay = msCal.get(Calendar.DAY_OF_MONTH);

                        long nextDayMillis = time.normalize(true);

                        final Time startTime = new Time();
                        startTime.timezone = Time.TIMEZONE_UTC;
                        startTime.set(msTimeMillis);
                        int iEventJulianStart = Time.getJulianDay(msTimeMillis, startTime.gmtoff);

                        final Time endTime = new Time();
                        endTime.timezone = Time.TIMEZONE_UTC;
                        endTime.set(nextDayMillis);
                        int iEventJulianEnd = Time.getJulianDay(nextDayMillis, endTime.gmtoff);
                        int endMinutes = endTime.hour * 60 + endTime.minute;
                        // A midnight end is exclusive, so the one-day event's end Julian day drops
                        // back to its start day.
                        if (endMinutes == 0 && iEventJulianEnd > iEventJulianStart) {
                            iEventJulianEnd--;
                        }

                        // Dates outside iJulianStart..iJulianEnd are dropped, including those that
                        // the wider three-month filters brought in.
                        if (iEventJulianStart > iJulianEnd || iEventJulianEnd < iJulianStart) {
                            continue;
                        }

                        // Month mode: iDiff is the 1-based offset of the event day from
                        // iJulianStart, and offsets 1 to 31 mark eventDay[iDiff-1]; start J with
                        // an event on J+3 gives iDiff 4 and eventDay[3]. Later days stay unmarked
                        // but are still added below.
                        if (nCount > MIN_DAY_IN_MONTH + 30) {
                            /* This Month Event Check */
                            int iDiff = iEventJulianStart - iJulianStart + 1;
                            if (iDiff > 0 && iDiff <= MIN_DAY_IN_MONTH + 30) {
                                eventDay[iDiff - 1] = true;

                                if (dbEvent != null && thisDay != -1) {
                                    if (eventtype == ContactsInfo.TYPE_BIRTHDAY) {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_BIRTHDAY;
                                        event.title = contactID + "." + name;
                                    } else if (eventtype == ContactsInfo.TYPE_ANNIVERSARY) {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY;
                                        event.title = contactID + "." + name;
                                    } else if (eventtype == ContactsInfo.TYPE_OTHER) {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_OTHER;
                                        event.title = contactID + "." + name;
                                    } else {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_CUSTOM;
                                        event.title = contactID + "." + name;
                                        event.contact_custom_label = custom_label;
                                    }
                                    event.allDay = true;
                                }
                            }
                        } else {
                            /* This One Week Event Check */
                            int iDiff = iEventJulianStart - iJulianStart + 1;
                            // Week mode marks only offsets 1 to 7, so here eventDay needs just
                            // seven entries.
                            if (iDiff > 0 && iDiff <= MIN_DAY_IN_MONTH + 6) {
                                eventDay[iDiff - 1] = true;

                                if (dbEvent != null) {
                                    if (eventtype == ContactsInfo.TYPE_BIRTHDAY) {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_BIRTHDAY;
                                        event.title = contactID + "." + name;
                                    } else if (eventtype == ContactsInfo.TYPE_ANNIVERSARY) {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY;
                                        event.title = contactID + "." + name;
                                    } else if (eventtype == ContactsInfo.TYPE_OTHER) {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_OTHER;
                                        event.title = contactID + "." + name;
                                    } else {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_CUSTOM;
                                        event.title = contactID + "." + name;
                                        event.contact_custom_label = custom_label;
                                    }
                                    event.allDay = true;
                                }
                            }
                        }

                        // Every row that passed the range check is added when a list is given,
                        // whether or not its day was marked; with a null list only eventDay
                        // changes.
                        if (dbEvent != null) {
                            dbEvent.add(event);
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return true;
    }

    /**
     * Opens what a synthetic event points to, chosen by its id. Returns true for every id of the
     * sources below, even when nothing could be launched, and false for any other id so the caller
     * can handle the click itself.
     */
    public boolean clickOtherEvent(Context context, Event event) {
        // Holiday clicks are consumed with no action.
        if (event.id == CUSTOM_EVENT_ID_HOLIDAY) {
            // nothing to do
            return true;
        } else if (event.id == CUSTOM_EVENT_ID_CONTACT_BIRTHDAY
                  || event.id == CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY
                  || event.id == CUSTOM_EVENT_ID_CONTACT_OTHER
                  || event.id == CUSTOM_EVENT_ID_CONTACT_CUSTOM) {
            String full_title = event.title.toString();
            // The contact id is the title text before the first dot, so 123.Kim gives 123; a title
            // without a dot makes substring throw, and a non-numeric prefix makes parseLong throw.
            int i = full_title.indexOf(".");
            long contactid = Long.parseLong(full_title.substring(0, i));
    
            final Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactid);
            // A null lookup URI starts nothing, yet the click still counts as handled.
            final Uri lookupUri = ContactsContract.Contacts.getLookupUri(context.getContentResolver(), uri);
            if (lookupUri != null) {
                final Intent viewContactIntent = new Intent(Intent.ACTION_VIEW, lookupUri);
                // NEW_TASK is needed to start an activity from a context that is not an activity;
                // CLEAR_TOP and RESET_TASK_IF_NEEDED reuse and reset an existing task for the
                // contact screen.
                viewContactIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                viewContactIntent.putExtra("requestEditResult", true);
                context.startActivity(viewContactIntent);
            }
            return true;
        } else if (event.id == CUSTOM_EVENT_ID_CONTACT_FACEBOOK) {
            // This source sends a custom feeds action carrying the event's user_id and type 2.
            Intent intent = new Intent("com.almero.sns.action.FACEBOOK.FEEDS");
            intent.putExtra("user_id", event.user_id);
            intent.putExtra("type", 2);
            context.startActivity(intent);
            return true;
        } else if (event.id == CUSTOM_EVENT_ID_TODO) {
            // The task id is the title text before the first dot, as addTodoEvent builds it, and
            // is passed on as a string.
            String full_title = event.title.toString();
            int i = full_title.indexOf(".");
            String todoId = full_title.substring(0, i);
            
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // An explicit component in the to-do app; startActivity throws
            // ActivityNotFoundException if that activity is not installed.
            intent.setClassName("com.almero.app.skytodo", "com.almero.app.skytodo.detailview.DetailViewActivity");
            intent.putExtra("detailview_taskid", todoId);
            context.startActivity(intent);
            return true;
        }
        
        return false;
    }
  
    /**
     * Runs the same month-window queries and row filters as addContactsEvent, but its result tells
     * whether any contact date was found: false when the provider is not ready, when the range's
     * first year lies outside 1970..2036, or when no row passes the range check.
     */
    public boolean addContactsEventForPopup(Context context, int iJulianStart, int iJulianEnd,
            ArrayList<Event> dbEvent,
            List<String> dbData, List<String> dbTitle, int thisDay,
            boolean[] eventDay, int birthID,
            int annivID, int otherID, int focusIndex) {
        boolean bRet = false;
        if (!contactState(context))
            return bRet;
        
        final int MIN_DAY_IN_MONTH = 1;
        int nCount = iJulianEnd - iJulianStart + 1;
        
        final Time tmDate = new Time();
        tmDate.setJulianDay(iJulianStart);

        // Unlike addContactsEvent, an out-of-range year returns false here, because bRet has not
        // been set yet.
        if (tmDate.year < MIN_CALENDAR_YEAR || tmDate.year > MAX_CALENDAR_YEAR)
            return bRet;

        Calendar calTime = Calendar.getInstance();
        calTime.clear();
        
        calTime.setTimeInMillis(tmDate.normalize(true) - DateUtils.DAY_IN_MILLIS);

        // Same three solar months: after the 21st the reference day's month opens the window,
        // otherwise it sits in the middle.
        int[] iMark = new int[3];
        int[] iMarkYear = new int[3];

        int iCalDay = calTime.get(Calendar.DAY_OF_MONTH);
        if (iCalDay > 21) {
            iMark[0] = calTime.get(Calendar.MONTH) + 1;
            iMarkYear[0] = calTime.get(Calendar.YEAR);

            if (iMark[0] == 12) {
                iMark[1] = 1;
                iMarkYear[1] = iMarkYear[0] + 1;
            } else {
                iMark[1] = iMark[0] + 1;
                iMarkYear[1] = iMarkYear[0];
            }

            if (iMark[1] == 12) {
                iMark[2] = 1;
                iMarkYear[2] = iMarkYear[1] + 1;
            } else {
                iMark[2] = iMark[1] + 1;
                iMarkYear[2] = iMarkYear[1];
            }
        } else {
            iMark[1] = calTime.get(Calendar.MONTH) + 1;
            iMarkYear[1] = calTime.get(Calendar.YEAR);

            if (iMark[1] == 1) {
                iMark[0] = 12;
                iMarkYear[0] = iMarkYear[1] - 1;
            } else {
                iMark[0] = iMark[1] - 1;
                iMarkYear[0] = iMarkYear[1];
            }

            if (iMark[1] == 12) {
                iMark[2] = 1;
                iMarkYear[2] = iMarkYear[1] + 1;
            } else {
                iMark[2] = iMark[1] + 1;
                iMarkYear[2] = iMarkYear[1];
            }
        }

        int[] iMarkLunar = new int[3];
        int[] iMarkLunarYear = new int[3];
        // Lunar months come from the first day of the middle solar month, with the same wrap at
        // months 1 and 12.
        SkyLunarDate sSolarDate = new SkyLunarDate();

        sSolarDate.solarYear = (short) iMarkYear[1];
        sSolarDate.solarMonth = (byte) iMark[1];
        sSolarDate.solarDay = 1;
        sSolarDate.isLeapMonth = false;

        SkyLunarDateConvert.convertDate(sSolarDate, true);
        iMarkLunar[1] = sSolarDate.lunarMonth;
        iMarkLunarYear[1] = sSolarDate.lunarYear;

        if (iMarkLunar[1] == 1) {
            iMarkLunar[0] = 12;
            iMarkLunarYear[0] = iMarkLunarYear[1] - 1;
        } else {
            iMarkLunar[0] = iMarkLunar[1] - 1;
            iMarkLunarYear[0] = iMarkLunarYear[1];
        }

        if (iMarkLunar[1] == 12) {
            iMarkLunar[2] = 1;
            iMarkLunarYear[2] = iMarkLunarYear[1] + 1;
        } else {
            iMarkLunar[2] = iMarkLunar[1] + 1;
            iMarkLunarYear[2] = iMarkLunarYear[1];
        }

        String strFilter;
        String strFilterLunar;

        // Three queries, one per month slot, with zero-padded GLOB patterns; lunar month 11 gives
        // *-11-* and month 4 gives *-04-*.
        for (int k = 0; k < 3; k++) {
            if (iMark[k] > 9) {
                strFilter = "*-" + iMark[k] + "-*";
            } else {
                strFilter = "*-0" + iMark[k] + "-*";
            }
            if (iMarkLunar[k] > 9) {
                strFilterLunar = "*-" + iMarkLunar[k] + "-*";
            } else {
                strFilterLunar = "*-0" + iMarkLunar[k] + "-*";
            }

            // AND binds before OR, pairing each mimetype with its own month pattern.
            String selection = "mimetype=? AND data1 GLOB ? OR mimetype=? AND data1 GLOB ?";

            String[] selectionArgs = {
                    ContactsInfo.CONTENT_ITEM_TYPE,
                    strFilter,
                    "vnd.almero.cursor.item/lunar_event",
                    strFilterLunar
            };

            Cursor cursor = context.getContentResolver().query(
                    ContactsInfo.CONTENT_URI,
                    ContactsInfo.DATA_PROJECTION, selection, selectionArgs,
                    ContactsInfo.ORDER_BY);

            // Closed in finally so a continue or an exception inside the loop still releases the
            // cursor.
            if (cursor != null) {
                try {
                    while (cursor.moveToNext()) {
                        // columns: 0 type, 1 date, 2 contact id, 3 name, 4 lunar type, 5 custom label
                        final long contactID = cursor.getLong(ContactsInfo.CONTACT_ID_COLUMN_INDEX);
                        String name = cursor.getString(ContactsInfo.CONTACT_NAME_COLUMN_INDEX);
                        String date = cursor.getString(ContactsInfo.DATE_COLUMN_INDEX);
                        int eventtype = cursor.getInt(ContactsInfo.TYPE_COLUMN_INDEX);
                        int lunartype = cursor.getInt(ContactsInfo.CONTACT_LUNA_EVENT);
                        String custom_label = cursor.getString(ContactsInfo.CONTACT_CUSTOM_EVENT_LABEL);

                        // Same row filters: a named contact, one of the four accepted types, and a
                        // non-empty date.
                        if (name == null || name.length() == 0) {
                            continue;
                        }

                        // event types: 3 birthday, 1 anniversary, 2 other, 0 custom
                        if (!(eventtype == ContactsInfo.TYPE_BIRTHDAY
                                || eventtype == ContactsInfo.TYPE_ANNIVERSARY
                                || eventtype == ContactsInfo.TYPE_OTHER || (eventtype == ContactsInfo.TYPE_CUSTOM && custom_label != null && custom_label
                                        .length() != 0)) || TextUtils.isEmpty(date)) {
                            continue;
                        }

                        final Event event = new Event();
                        if (eventtype == ContactsInfo.TYPE_BIRTHDAY) {
                            event.id = CUSTOM_EVENT_ID_CONTACT_BIRTHDAY;
                        } else if (eventtype == ContactsInfo.TYPE_ANNIVERSARY) {
                            event.id = CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY;
                        } else if (eventtype == ContactsInfo.TYPE_OTHER) {
                            event.id = CUSTOM_EVENT_ID_CONTACT_OTHER;
                        } else {
                            event.id = CUSTOM_EVENT_ID_CONTACT_CUSTOM;
                            event.contact_custom_label = custom_label;
                        }

                        event.allDay = true;
                        event.title = contactID + "." + name;

                        // A yearless date gets 1970 before parsing, as in addContactsEvent.
                        if (date.charAt(0) == '-') {
                            date = Integer.toString(MIN_CALENDAR_YEAR) + date.substring(1);
                        }

                        SimpleDateFormat fromFormat = new SimpleDateFormat("yyyy-MM-dd");
                        Date dt = new Date();

                        Calendar msCal = Calendar.getInstance();
                        msCal.clear();
                        
                        try {
                            dt = fromFormat.parse(date);
                            msCal.setTimeInMillis(dt.getTime());

                            // Year handling matches addContactsEvent: later stored years are
                            // skipped, and the stored month and day move into the displayed year
                            // or the lagging lunar year.
                            if (iMarkYear[k] < msCal.get(Calendar.YEAR)) {
                                continue;
                            }

                            if ((lunartype == 1 || lunartype == 2)
                                    && iMarkYear[k] == msCal.get(Calendar.YEAR)
                                    && iMark[k] < msCal.get(Calendar.MONTH) + 1) {
                                continue;
                            }

                            if (lunartype == 1 || lunartype == 2) {
                                if (iMarkYear[k] > iMarkLunarYear[k]) {
                                    msCal.set(Calendar.YEAR, iMarkYear[k] - 1);
                                } else {
                                    msCal.set(Calendar.YEAR, iMarkYear[k]);
                                }
                            } else {
                                msCal.set(Calendar.YEAR, iMarkYear[k]);
                            }
                        } catch (ParseException e) {
                            continue;
                        }

                        Time time = new Time();
                        time.timezone = Time.TIMEZONE_UTC;

                        long msTimeMillis = 0;
                        // Lunar dates apply to birthdays only and are kept only when the
                        // solar-to-lunar round trip gives back the expected leap flag.
                        if (lunartype == 1 || lunartype == 2) {
                            SkyLunarDate remoteDate = new SkyLunarDate();

                            if (eventtype != ContactsInfo.TYPE_BIRTHDAY) {
                                continue;
                            }

                            if (lunartype == 1) {
                                remoteDate.lunarYear = (short) msCal.get(Calendar.YEAR);
                                remoteDate.lunarMonth = (byte) (msCal.get(Calendar.MONTH) + 1);
                                remoteDate.lunarDay = (byte) msCal.get(Calendar.DAY_OF_MONTH);
                                remoteDate.isLeapMonth = false;

                                SkyLunarDateConvert.convertDate(remoteDate, false);

                                SkyLunarDate checkLunarDay = new SkyLunarDate();
                                checkLunarDay.solarYear = remoteDate.solarYear;
                                checkLunarDay.solarMonth = remoteDate.solarMonth;
                                checkLunarDay.solarDay = remoteDate.solarDay;
                                SkyLunarDateConvert.convertDate(checkLunarDay, true);

                                if (checkLunarDay.isLeapMonth) {
                                    continue;
                                }
                            } else {
                                remoteDate.lunarYear = (short) msCal.get(Calendar.YEAR);
                                remoteDate.lunarMonth = (byte) (msCal.get(Calendar.MONTH) + 1);
                                remoteDate.lunarDay = (byte) msCal.get(Calendar.DAY_OF_MONTH);
                                remoteDate.isLeapMonth = true;

                                SkyLunarDateConvert.convertDate(remoteDate, false);

                                SkyLunarDate checkLunarDay = new SkyLunarDate();
                                checkLunarDay.solarYear = remoteDate.solarYear;
                                checkLunarDay.solarMonth = remoteDate.solarMonth;
                                checkLunarDay.solarDay = remoteDate.solarDay;
                                SkyLunarDateConvert.convertDate(checkLunarDay, true);

                                if (!checkLunarDay.isLeapMonth) {
                                    continue;
                                }
                            }

                            // The 1-based solar month becomes a 0-based Time month, and msCal
                            // moves to the solar date for the end-day step.
                            time.year = remoteDate.solarYear;
                            time.month = remoteDate.solarMonth - 1;
                            time.monthDay = remoteDate.solarDay;

                            time.hour = 0;
                            time.minute = 0;
                            time.second = 0;

                            msTimeMillis = time.normalize(true);
                            msCal.set(remoteDate.solarYear, remoteDate.solarMonth - 1,
                                    remoteDate.solarDay);
                        } else {
                            time.year = msCal.get(Calendar.YEAR);
                            time.month = msCal.get(Calendar.MONTH);
                            time.monthDay = msCal.get(Calendar.DAY_OF_MONTH);

                            time.hour = 0;
                            time.minute = 0;
                            time.second = 0;

                            msTimeMillis = time.normalize(true);
                        }

                        event.startMillis = msTimeMillis;
                        // The end is the next day's UTC midnight; a midnight end is then treated
                        // as exclusive.
                        msCal.add(Calendar.DAY_OF_MONTH, 1);

                        time.year = msCal.get(Calendar.YEAR);
                        time.month = msCal.get(Calendar.MONTH);
                        time.monthDay = msCal.get(Calendar.DAY_OF_MONTH);

                        long nextDayMillis = time.normalize(true);

                        final Time startTime = new Time();
                        startTime.timezone = Time.TIMEZONE_UTC;
                        startTime.set(msTimeMillis);
                        int iEventJulianStart = Time.getJulianDay(msTimeMillis, startTime.gmtoff);

                        final Time endTime = new Time();
                        endTime.timezone = Time.TIMEZONE_UTC;
                        endTime.set(nextDayMillis);
                        int iEventJulianEnd = Time.getJulianDay(nextDayMillis, endTime.gmtoff);
                        int endMinutes = endTime.hour * 60 + endTime.minute;
                        if (endMinutes == 0 && iEventJulianEnd > iEventJulianStart) {
                            iEventJulianEnd--;
                        }

                        // Dates outside the requested range are dropped before eventDay or the
                        // list is touched.
                        if (iEventJulianStart > iJulianEnd || iEventJulianEnd < iJulianStart) {
                            continue;
                        }

                        // Month mode marks offsets 1 to 31 and week mode marks offsets 1 to 7,
                        // both counted from iJulianStart.
                        if (nCount > MIN_DAY_IN_MONTH + 30) {
                            /* This Month Event Check */
                            int iDiff = iEventJulianStart - iJulianStart + 1;
                            if (iDiff > 0 && iDiff <= MIN_DAY_IN_MONTH + 30) {
                                eventDay[iDiff - 1] = true;

                                if (dbEvent != null && thisDay != -1) {
                                    if (eventtype == ContactsInfo.TYPE_BIRTHDAY) {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_BIRTHDAY;
                                        event.title = contactID + "." + name;
                                    } else if (eventtype == ContactsInfo.TYPE_ANNIVERSARY) {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY;
                                        event.title = contactID + "." + name;
                                    } else if (eventtype == ContactsInfo.TYPE_OTHER) {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_OTHER;
                                        event.title = contactID + "." + name;
                                    } else {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_CUSTOM;
                                        event.title = contactID + "." + name;
                                        event.contact_custom_label = custom_label;
                                    }
                                    event.allDay = true;
                                }
                            }
                        } else {
                            /* This One Week Event Check */
                            int iDiff = iEventJulianStart - iJulianStart + 1;
                            if (iDiff > 0 && iDiff <= MIN_DAY_IN_MONTH + 6) {
                                eventDay[iDiff - 1] = true;

                                if (dbEvent != null) {
                                    if (eventtype == ContactsInfo.TYPE_BIRTHDAY) {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_BIRTHDAY;
                                        event.title = contactID + "." + name;
                                    } else if (eventtype == ContactsInfo.TYPE_ANNIVERSARY) {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY;
                                        event.title = contactID + "." + name;
                                    } else if (eventtype == ContactsInfo.TYPE_OTHER) {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_OTHER;
                                        event.title = contactID + "." + name;
                                    } else {
                                        event.id = CUSTOM_EVENT_ID_CONTACT_CUSTOM;
                                        event.title = contactID + "." + name;
                                        event.contact_custom_label = custom_label;
                                    }
                                    event.allDay = true;
                                }
                            }
                        }

                        // Added whenever a list is given, whether or not its offset was marked.
                        if (dbEvent != null) {
                            dbEvent.add(event);
                        }
                        
                        // Every event that reaches this line got one of the four contact ids when
                        // it was created, so bRet turns true as soon as any row passes the range
                        // check, even when dbEvent is null.
                        if (event.id == CUSTOM_EVENT_ID_CONTACT_BIRTHDAY
                                || event.id == CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY
                                || event.id == CUSTOM_EVENT_ID_CONTACT_OTHER
                                || event.id == CUSTOM_EVENT_ID_CONTACT_CUSTOM) {
                            bRet = true;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        // Stays false when every query returned null or no row passed the filters and the range
        // check.
        return bRet;
    }
}
