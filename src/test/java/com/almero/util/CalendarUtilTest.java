package com.almero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.text.format.DateUtils;

import com.almero.app.widgetmonthcalendar.R;
import com.almero.phone.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class CalendarUtilTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private ContentResolver mResolver;

    @Before
    public void setUp() {
        Phone.boot();
        Phone.pref("display_contact_event", "on");
        mResolver = mContext.getContentResolver();
    }

    /**
     * The month is 1-based and turned into Calendar's 0-based month; clear() zeroes seconds and
     * milliseconds so the instant is exact. For example, millis(2024, 9, 5, 10) is 10:00 on 5
     * September 2024 in the default zone.
     */
    private static long millis(int y, int m, int d, int hour) {
        Calendar cal = new GregorianCalendar(TimeZone.getDefault());
        cal.clear();
        cal.set(y, m - 1, d, hour, 0);
        return cal.getTimeInMillis();
    }

    private void addContactEvent(String name, String mimetype, String date, int type, int lunar) {
        // An empty raw contact is inserted first, and its id ties the two data rows below to one
        // contact.
        Uri raw = mResolver.insert(ContactsContract.RawContacts.CONTENT_URI, new ContentValues());
        ContentValues values = new ContentValues();
        values.put("raw_contact_id", ContentUris.parseId(raw));
        values.put("mimetype", "vnd.android.cursor.item/name");
        values.put("data1", name);
        mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
        // The same ContentValues is reused, so raw_contact_id carries over while mimetype and
        // data1 are overwritten; data2 is the event type and data14 the lunar flag.
        values.put("mimetype", mimetype);
        values.put("data1", date);
        values.put("data2", type);
        values.put("data14", lunar);
        mResolver.insert(ContactsContract.Data.CONTENT_URI, values);
    }

    /**
     * Contact entries are matched with a leading "." in the suffix, as ".Kim". A missing entry
     * gives null, so the assertion that follows fails with a NullPointerException.
     */
    private static Event find(ArrayList<Event> events, String titleEnd) {
        for (Event event : events) {
            if (event.title.toString().endsWith(titleEnd)) {
                return event;
            }
        }
        return null;
    }

    @Test
    public void monthGathersInstancesHolidaysContactEventsAndTodos() {
        ContentValues event = new ContentValues();
        event.put("title", "Dentist");
        event.put("dtstart", millis(2024, 9, 5, 10));
        event.put("dtend", millis(2024, 9, 5, 11));
        event.put("description", "teeth (cake)");
        mResolver.insert(CalendarContract.Events.CONTENT_URI, event);
        // Type 3 is the platform's birthday type, and only the month and day of 1990-09-20 are
        // expected to show in 2024.
        addContactEvent("Kim", "vnd.android.cursor.item/contact_event", "1990-09-20", 3, 0);
        // Lunar 8/1 falls on 2024-09-03
        addContactEvent("Lee", "vnd.almero.cursor.item/lunar_event", "1985-08-01", 3, 1);
        Phone.pref("display_todo", "on");
        ContentValues todo = new ContentValues();
        todo.put("title", "Pay rent");
        todo.put("due", millis(2024, 9, 10, 12));
        mResolver.insert(Uri.parse("content://com.almero.app.skytodo/tasks"), todo);

        // Index day - 1 holds September's days 1 to 31.
        boolean[] hasEvent = new boolean[31];
        ArrayList<Event> events = new ArrayList<Event>();
        CalendarUtil.getInstance().checkMonthEventAll(mContext, hasEvent, 2024, 9, 1, events, null, null, null,
                R.string.no_title, R.array.holiday_solar_ko, R.array.holiday_lunar_ko, R.string.holiday_event,
                R.string.birthday_label, R.string.anniv_label, R.string.other_label);

        for (int day : new int[] { 3, 5, 10, 16, 17, 18, 20 }) {
            assertTrue("day " + day, hasEvent[day - 1]);
        }
        // Days 1 and 4 have nothing.
        assertFalse(hasEvent[0]);
        assertFalse(hasEvent[3]);
        // The bracketed word at the end of the description becomes the sticker.
        assertEquals("(cake)", find(events, "Dentist").sticker);
        assertEquals(3, find(events, ".Lee").holiday);
        assertEquals(-3, find(events, ".Kim").id);
        assertEquals(20, find(events, ".Kim").holiday);
        assertEquals(17, find(events, "Chuseok").holiday);
        assertEquals(10, find(events, "Pay rent").holiday);
        assertEquals(7, events.size());
    }

    @Test
    public void dayWithTwoHolidaysGivesTwoEntriesForThePopup() {
        ArrayList<Event> events = new ArrayList<Event>();
        // 2025-05-05 is Children's Day and lunar 4/8
        assertTrue(CalendarUtil.getInstance().addHolidayEventToSchedule(mContext, events, null, null,
                new int[] { 2025, 5, 5 }, R.array.holiday_solar_ko, R.array.holiday_lunar_ko, R.string.holiday_event));
        // A solar and a lunar holiday on one day come out in that order, one entry each.
        assertEquals(2, events.size());
        assertEquals("Children's Day", events.get(0).title);
        assertEquals("Buddha's Birthday", events.get(1).title);
        assertEquals(OtherEvent.CUSTOM_EVENT_ID_HOLIDAY, events.get(1).id);
        // False is returned for a day with no holiday.
        assertFalse(CalendarUtil.getInstance().addHolidayEventToSchedule(mContext, events, null, null,
                new int[] { 2025, 5, 7 }, R.array.holiday_solar_ko, R.array.holiday_lunar_ko, R.string.holiday_event));
    }

    @Test
    public void datesAreFormattedInTheCalendarsTimeZone() {
        // The default zone is restored in finally so that later tests run under the zone they
        // started with.
        TimeZone saved = TimeZone.getDefault();
        try {
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
            assertEquals("Asia/Seoul", CalendarUtil.getInstance().getCurrentTimeZone(mContext));
            // 2024-09-16 20:00 UTC is already the 17th in Seoul
            long when = Date.UTC(2024, 9, 16, 20);
            // 20:00 UTC is 05:00 the next day in Seoul (UTC+9), so CalendarUtil, which formats in
            // the calendar's zone, shows the 17th. Utils with FORMAT_UTC stays on the 16th.
            assertEquals("September 17", CalendarUtil.getInstance().formatDateRange(mContext, when, when,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR));
            assertEquals("September 16", Utils.getInstance().formatDateRange(mContext, when, when,
                    DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_UTC));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private static class Date {
        /**
         * Unlike millis, this builds the instant in UTC, so it does not depend on the default zone
         * the test sets.
         */
        static long UTC(int y, int m, int d, int hour) {
            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            cal.clear();
            cal.set(y, m - 1, d, hour, 0);
            return cal.getTimeInMillis();
        }
    }
}
