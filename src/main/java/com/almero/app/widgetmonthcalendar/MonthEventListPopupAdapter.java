/*
 * Feeds the day popup's list from an Event list that setEvents swaps in whole, drawing each row
 * straight from the Event fields. Rows keep no state of their own, so every recycled row is fully
 * rewritten for its new position.
 */
package com.almero.app.widgetmonthcalendar;

import android.content.Context;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.almero.util.Event;
import com.almero.util.OtherEvent;
import com.almero.util.StickerInfo;

import java.util.ArrayList;

/** The rows of the day popup: colour, all-day label or time, title and the sticker's small icon. */
public class MonthEventListPopupAdapter extends BaseAdapter {
    private final Context mContext;
    private final LayoutInflater mInflater;
    private ArrayList<Event> mEvents = new ArrayList<Event>();

    public MonthEventListPopupAdapter(Context context) {
        mContext = context;
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Stores the caller's list as given and asks the attached list view to redraw at once.
     */
    public void setEvents(ArrayList<Event> events) {
        mEvents = events;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mEvents.size();
    }

    @Override
    public Object getItem(int position) {
        return mEvents.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Row ids are plain positions, so the same id points to a different entry after a new list
        // is set.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list offers one; otherwise it inflates a new row
        // without attaching it, since the list view adds the row itself.
        View view = convertView != null ? convertView : mInflater.inflate(R.layout.month_event_list_item, parent, false);
        Event event = mEvents.get(position);

        view.findViewById(R.id.color).setBackgroundColor(event.color);
        TextView when = (TextView) view.findViewById(R.id.when);
        if (event.allDay) {
            when.setText(R.string.all_day);
        } else {
            when.setText(DateUtils.formatDateTime(mContext, event.startMillis, DateUtils.FORMAT_SHOW_TIME));
        }

        String title = event.title.toString();
        if (event.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_BIRTHDAY
                || event.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY
                || event.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_OTHER
                || event.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_CUSTOM) {
            // Contact event titles carry a prefix up to their first dot, which the row drops, so
            // "5.Birthday" shows as "Birthday". With no dot, indexOf gives -1, substring(0) runs
            // and the whole title stays.
            title = title.substring(title.indexOf(".") + 1);
        }
        ((TextView) view.findViewById(R.id.title)).setText(title);

        ImageView sticker = (ImageView) view.findViewById(R.id.location);
        // Both branches set the visibility because a recycled row may still show the previous
        // entry's sticker.
        if (event.sticker != null) {
            sticker.setImageDrawable(StickerInfo.getInstance().getDrawable(mContext, event.sticker, true));
            sticker.setVisibility(View.VISIBLE);
        } else {
            sticker.setVisibility(View.GONE);
        }
        return view;
    }
}
