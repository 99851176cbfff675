package com.almero.app.widgetmonthcalendar;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/** The day popup's list of entries (layout month_event_list_popup, id events_list). */
public class MonthEventListPopupView extends ListView {
    public MonthEventListPopupView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
