package com.almero.util;

/**
 * One entry of a day or month: a calendar instance, a holiday, a contact's event or a todo.
 * OtherEvent and CalendarUtil fill it; the widgets and the day popup read it.
 */
public class Event {
    public long id;
    public CharSequence title;
    public String sticker;
    public boolean allDay;
    public int color;

    public long startMillis;
    public long endMillis;
    public int startDay;      // Julian day
    public int endDay;        // Julian day
    public int startTime;     // minutes since midnight
    public int endTime;       // minutes since midnight

    // Day of the month that an all-day, holiday or contact entry falls on; 0 for none
    public int holiday;
    public String contact_custom_label;
    public String user_id;
}
