// Stand-in for the phone's calendar provider (authority com.android.calendar): an events table, and
// instances/when/<begin>/<end> answering the events that overlap that range (no recurrence).
package com.almero.phone;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.text.format.Time;

import java.util.List;
import java.util.TimeZone;

public class CalendarProviderStandIn extends SQLiteProviderStandIn {
    public static final String AUTHORITY = "com.android.calendar";

    @Override
    protected String[] schema() {
        return new String[] {
            "CREATE TABLE events (_id INTEGER PRIMARY KEY AUTOINCREMENT, calendar_id INTEGER DEFAULT 1,"
                    + " title TEXT, description TEXT, eventLocation TEXT, dtstart INTEGER, dtend INTEGER,"
                    + " allDay INTEGER DEFAULT 0, visible INTEGER DEFAULT 1, selfAttendeeStatus INTEGER DEFAULT 0,"
                    + " startDay INTEGER, endDay INTEGER, startMinute INTEGER, endMinute INTEGER)",
        };
    }

    @Override
    protected String view(Uri uri) {
        List<String> segments = uri.getPathSegments();
        // The calendar provider also answers other instance paths, such as instances/whenbyday;
        // here those fall through to super.view.
        if (segments.size() == 4 && "instances".equals(segments.get(0)) && "when".equals(segments.get(1))) {
            long begin = Long.parseLong(segments.get(2));
            long end = Long.parseLong(segments.get(3));
            return "(SELECT *, _id AS event_id, dtstart AS begin, dtend AS end FROM events"
                    + " WHERE dtstart <= " + end + " AND dtend >= " + begin + ")";
        }
        return super.view(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Uri row = super.insert(uri, values);
        // Recomputes startDay, endDay, startMinute and endMinute for every event row on each
        // insert or update, and stores them in the events table itself, whereas the calendar
        // provider keeps these in its separate Instances table.
        expand();
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count = super.update(uri, values, selection, selectionArgs);
        expand();
        return count;
    }

    // The instance columns, as the phone's provider computes them: all-day events in UTC, others in the device's zone
    private void expand() {
        Cursor c = mDb.rawQuery("SELECT _id, dtstart, dtend, allDay FROM events", null);
        try {
            while (c.moveToNext()) {
                long start = c.getLong(1);
                long end = c.isNull(2) ? start : c.getLong(2);
                Time time = new Time(c.getInt(3) != 0 ? Time.TIMEZONE_UTC : TimeZone.getDefault().getID());
                ContentValues values = new ContentValues();
                values.put("dtend", end);
                time.set(start);
                values.put("startDay", Time.getJulianDay(start, time.gmtoff));
                values.put("startMinute", time.hour * 60 + time.minute);
                long last = Math.max(start, end - 1);
                time.set(last);
                values.put("endDay", Time.getJulianDay(last, time.gmtoff));
                values.put("endMinute", time.hour * 60 + time.minute);
                mDb.update("events", values, "_id=" + c.getLong(0), null);
            }
        } finally {
            c.close();
        }
    }
}
