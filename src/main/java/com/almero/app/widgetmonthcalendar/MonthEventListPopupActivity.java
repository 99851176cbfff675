/*
 * Shows a dialog listing one day's entries when started with a "beginTime" extra in milliseconds,
 * and finishes at once when that extra is missing. createEventListPopup builds a title from the
 * solar and lunar dates, then fills the static sDbEvent list through getEvents, which also sets
 * mEventCount. It then sizes the list from that count in changeEventListHeight, so the list must
 * be loaded before it is sized. The list holds holidays, contact events and calendar instances for
 * that day. A tapped entry is either handled by OtherEvent or opens the calendar app near that
 * time. The dialog is dismissed and the activity finished on pause, destroy, cancel, or a tap on
 * the close button or the date.
 */
package com.almero.app.widgetmonthcalendar;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.CalendarContract.Attendees;
import android.provider.CalendarContract.Instances;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.almero.util.CalendarUtil;
import com.almero.util.DescriptionInfo;
import com.almero.util.Event;
import com.almero.util.HolidayData;
import com.almero.util.OtherEvent;
import com.almero.util.SkyLunarDate;
import com.almero.util.SkyLunarDateConvert;
import com.almero.util.StickerInfo;
import com.almero.util.Utils;

import java.util.ArrayList;
import java.util.Locale;

public class MonthEventListPopupActivity extends Activity {

    private static final String TAG = "MonthEventListPopupActivity";
    private static final boolean DEBUG = BuildConfig.DEBUG;
    
    /**
     * Height of one row, in pixels, as written into the layout params. The list shows at most 8
     * rows in portrait and 4 in landscape.
     */
    private static final int LIST_ITEM_HEIGHT = 146;
    private static final int MAX_LIST_ITEM_COUNT = 8;
    private static final int MAX_LIST_ITEM_LAND_COUNT = 4;

    /**
     * Column positions in PROJECTION. Index 7 is DESCRIPTION, which is read for its sticker data.
     */
    private static final int PROJECTION_TITLE_INDEX = 0;
    private static final int PROJECTION_EVENT_ID_INDEX = 1;
    private static final int PROJECTION_ALL_DAY_INDEX = 2;
    private static final int PROJECTION_BEGIN_INDEX = 3;
    private static final int PROJECTION_END_INDEX = 4;
    private static final int PROJECTION_START_DAY_INDEX = 5;
    private static final int PROJECTION_END_DAY_INDEX = 6;
    private static final int PROJECTION_STICKER_INDEX = 7;

    /**
     * Inclusive range of years for which a lunar date is shown in the title.
     */
    private static final int MIN_CALENDAR_YEAR = 1970;
    private static final int MAX_CALENDAR_YEAR = 2036;

    private AlertDialog mEventListPopup;
    private MonthEventListPopupAdapter mEventListAdapter;
    private MonthEventListPopupView mEventListView;
    
    static final String EVENT_SORT_ORDER = "startDay ASC, startMinute ASC";
    /**
     * Keeps only visible instances whose own attendee status is not declined.
     */
    static final String EVENT_SELECT = String.format(
            "%s=1 AND %s!=%d", Instances.VISIBLE, Instances.SELF_ATTENDEE_STATUS,
            Attendees.ATTENDEE_STATUS_DECLINED);

    static final String[] PROJECTION = new String[] {
        Instances.TITLE,
        Instances.EVENT_ID,
        Instances.ALL_DAY,
        Instances.BEGIN,
        Instances.END,
        Instances.START_DAY,
        Instances.END_DAY,
        Instances.DESCRIPTION,
    };

    private Context mContext;
    private int mEventCount = 0;
    private long mBegin;
    
    /**
     * Shared by every instance of this activity. getEvents clears and refills it, and the adapter
     * is handed this same list.
     */
    private static ArrayList<Event> sDbEvent = new ArrayList<Event>();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    
        mContext = this;
        
        final Intent mIntent = getIntent();
        if (mIntent != null) {
            // -1 marks a missing extra, so the activity finishes without showing anything.
            mBegin = mIntent.getLongExtra("beginTime", -1);
            if (mBegin != -1) {
                Time mTime = new Time();
                // The title date is computed in the time zone that CalendarUtil reports.
                mTime.timezone = CalendarUtil.getInstance().getTimeZone(mContext);
                mTime.set(mBegin);
                createEventListPopup(mTime);
            } else {
                finish();
            }
        } else {
            finish();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.e("PopupDbg", "POPUP:: MonthEventListPopupActivity-onPause()");

        // The popup lives only while in the foreground: leaving the activity dismisses the dialog
        // and finishes it.
        dismissEventListPopup();
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.e("PopupDbg", "POPUP:: MonthEventListPopupActivity-onResume()");
        
        if (mEventListAdapter != null) {
            mEventListAdapter.notifyDataSetChanged();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.e("PopupDbg", "POPUP:: MonthEventListPopupActivity-onDestroy()");

        dismissEventListPopup();
        finish();
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        Log.e("PopupDbg", "POPUP:: MonthEventListPopupActivity-onConfigurationChanged()");
        super.onConfigurationChanged(newConfig);
        // The orientation may have changed, so the row limit is recomputed from the existing
        // mEventCount.
        changeEventListHeight();
    }

    private void createEventListPopup(Time mDay) {
        final String mDateTitle;
        int mFlags = DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_WEEKDAY
                | DateUtils.FORMAT_NO_YEAR;

        // Only the US and plain English locales abbreviate the weekday.
        if (Locale.getDefault().equals(Locale.US) || Locale.getDefault().equals(Locale.ENGLISH)) {
            mFlags |= DateUtils.FORMAT_ABBREV_WEEKDAY;
        }
        mDateTitle = CalendarUtil.getInstance().formatDateRange(mContext, mDay.toMillis(true),mDay.toMillis(true), mFlags);
        final String mLunarDateTitle = formatMonthLunar(mDay);

        LayoutInflater mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View mTitle = mInflater.inflate(R.layout.month_event_list_popup_title, null);
        View mLayout = mInflater.inflate(R.layout.month_event_list_popup, null);

        mEventListPopup = new AlertDialog.Builder(mContext)
                .setCustomTitle(mTitle).setView(mLayout).create();
        mEventListPopup.requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        TextView mDate = (TextView)mTitle.findViewById(R.id.title_date);
        mDate.setText(mDateTitle);
        mDate.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismissEventListPopup();
                finish();
            }
        });
        
        TextView mLunarDate = (TextView)mTitle.findViewById(R.id.title_lunar_date);
        mLunarDate.setText(mLunarDateTitle);
        
        Button mCloseButton = (Button)mTitle.findViewById(R.id.title_popup_close);
        mCloseButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                dismissEventListPopup();
                finish();
            }
        });

        mEventListAdapter = new MonthEventListPopupAdapter(mContext);
        mEventListView = (MonthEventListPopupView) mLayout.findViewById(R.id.events_list);
        
        // getEvents must run before changeEventListHeight, because it sets the mEventCount that
        // sizes the list.
        getEvents(sDbEvent, mBegin);
        mEventListAdapter.setEvents(sDbEvent);
        mEventListView.setAdapter(mEventListAdapter);

        changeEventListHeight();

        mEventListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> mParent, View mView, int mPosition,
                    long mID) {

                final Event mEvent = (Event) mParent.getAdapter().getItem(mPosition);

                // OtherEvent gets the first chance at a tapped entry. The calendar app is opened
                // only when OtherEvent does not handle it and the row id is not -1.
                if (mEvent != null
                        && OtherEvent.getInstance().clickOtherEvent(mContext, mEvent)) {
                    // a holiday has nothing to open, so the popup stays
                    if (mEvent.id != OtherEvent.CUSTOM_EVENT_ID_HOLIDAY) {
                        dismissEventListPopup();
                        finish();
                    }
                } else {
                    if (mID != -1 && mEvent != null) {
                        popupDetailViewIntent();
                        dismissEventListPopup();
                        finish();
                    }
                }
            }
        });

        // Cancelling the dialog ends the activity as well.
        mEventListPopup.setOnCancelListener(new DialogInterface.OnCancelListener() {
            
           @Override
           public void onCancel(DialogInterface dialog) {
               finish();
           }
       });

        mEventListPopup.show();
    }

    private void dismissEventListPopup() {
        if (mEventListPopup != null) {
            mEventListPopup.dismiss();
            mEventListPopup = null;
        }
    }

    /**
     * Rounds mBegin to a half hour before opening the calendar: 10:45 becomes 11:00 and 10:10
     * becomes 10:30, while minutes 0 and 30 stay as they are. This Time uses the default zone, not
     * the one from CalendarUtil.
     */
    public void popupDetailViewIntent() {
        Time mTime = new Time();
        mTime.set(mBegin);

        if (mTime.minute > 30) {
            mTime.hour++;
            mTime.minute = 0;
        } else if (mTime.minute > 0 && mTime.minute < 30) {
            mTime.minute = 30;
        }
        mTime.second = 0;

        long millis = mTime.toMillis(true);

        String baseUri = "content://com.android.calendar/time";
        // A result of zero falls back to the bare time URI.
        String dateUri = (millis != 0) ? baseUri + "/" + millis : baseUri;
        Uri calUri = Uri.parse(dateUri);
        final Intent detailView = new Intent();
        detailView.setAction(Intent.ACTION_VIEW);
        detailView.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        detailView.setData(calUri);
        // Targets the calendar package's main activity with a VIEW=DETAIL extra. If no such
        // activity is found, a toast is shown instead of the exception escaping.
        detailView.setClassName("com.android.calendar",
                                "com.android.calendar.AllInOneActivity");
        detailView.putExtra("VIEW", "DETAIL");
        try {
            startActivity(detailView);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(MonthEventListPopupActivity.this, R.string.error_excute_calendar,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Sets the height to rows × 146 px, capped by orientation. In portrait, 5 events give 730 and
     * 10 give 8 × 146 = 1168; in landscape, 5 give 584; with no events the height is 0.
     */
    private void changeEventListHeight() {
        final int mMaxItemCount;
        if (mContext.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            mMaxItemCount = MAX_LIST_ITEM_COUNT;
        } else {
            mMaxItemCount = MAX_LIST_ITEM_LAND_COUNT;
        }

        android.widget.LinearLayout.LayoutParams mParams = (android.widget.LinearLayout.LayoutParams) mEventListView
                .getLayoutParams();

        if (mEventCount > 0) {
            if (mEventCount < mMaxItemCount) {
                mParams.height = mEventCount * LIST_ITEM_HEIGHT;
            } else {
                mParams.height = mMaxItemCount * LIST_ITEM_HEIGHT;
            }
        } else {
            mParams.height = 0;
        }
    }

    /**
     * Returns a label followed by the lunar "month.day" for years 1970 to 2036, and an empty
     * string otherwise. Time's 0-based month is made 1-based before conversion.
     */
    private String formatMonthLunar(Time mTime) {
        String mLunarDateStr = "";

        if (mTime.year >= MIN_CALENDAR_YEAR && mTime.year <= MAX_CALENDAR_YEAR) {
    
            SkyLunarDate mLunar = new SkyLunarDate();
    
            mLunar.solarYear = (short) (mTime.year);
            mLunar.solarMonth = (byte) (mTime.month + 1);
            mLunar.solarDay = (byte) (mTime.monthDay);
    
            SkyLunarDateConvert.convertDate(mLunar, true);
    
            // A leap lunar month gets its own label. For example, lunar month 3, day 15 gives that
            // label, a space and "3.15".
            if (mLunar.isLeapMonth) {
                mLunarDateStr = mContext.getResources().getString(R.string.popup_title_date_leap)
                        + " "
                        + mTime.format((mLunar.lunarMonth) + "." + (mLunar.lunarDay));
            } else {
                mLunarDateStr = mContext.getResources().getString(R.string.popup_title_date_lunar)
                        + " " + mTime.format((mLunar.lunarMonth) + "." + (mLunar.lunarDay));
            }
        }
    
        return mLunarDateStr;
    }

    /**
     * Collects the entries for the day of startMillis into dbEvent, records their count in
     * mEventCount, and returns the same list it was given. Holidays come first, then contact
     * events, then calendar instances in start order.
     */
    public ArrayList<Event> getEvents(ArrayList<Event> dbEvent, long startMillis) {
        if(dbEvent != null) {
            dbEvent.clear();
        }
       
        Time mTime = new Time(CalendarUtil.getInstance().getCurrentTimeZone(this));
        mTime.set(startMillis);
        final long start = mTime.normalize(true);

        // startDay and endDay are the same Julian day, and start and end are the same instant. The
        // query below therefore spans from one day before to one day after, and rows are filtered
        // back to this day.
        final int startDay = Time.getJulianDay(startMillis, mTime.gmtoff);
        final int endDay = startDay;
        int thisDay = mTime.monthDay;
        final long end = mTime.normalize(true);

        int eventCount = 0;

        final ContentResolver contentResolver = mContext.getContentResolver();
        final Uri mUri = Uri.withAppendedPath(Instances.CONTENT_URI,
                String.format("%d/%d", start - DateUtils.DAY_IN_MILLIS, end + DateUtils.DAY_IN_MILLIS));
        Cursor mCursor = contentResolver.query(mUri, PROJECTION, EVENT_SELECT, null, EVENT_SORT_ORDER);

        // Time's month is 0-based, so one is added for the holiday lookup.
        final int[] dateArray = new int[]{mTime.year, mTime.month + 1, thisDay};
        if (isHoliday(mContext, dateArray) && thisDay != -1) {
            final boolean result = CalendarUtil.getInstance().addHolidayEventToSchedule(mContext, dbEvent, null, null, dateArray,
                    R.array.holiday_solar_ko, R.array.holiday_lunar_ko, R.string.holiday_event);
            
            // The holiday step and the contact step each add at most one to the count, however
            // many entries they add.
            if(result) {
                eventCount = eventCount + 1;
            }
        }

        boolean displayContactEvent = false;
        boolean[] arrHasEvent = new boolean[31];
        Context mCalContext;
        try {
            // Whether contact events are shown is read from the calendar package's own
            // preferences. If that package is not found, the setting stays false.
            mCalContext = mContext.createPackageContext("com.android.calendar", 0);
            SharedPreferences mPrefs = mCalContext.getSharedPreferences(Utils.SHARED_PREFS_NAME,
                    Context.MODE_MULTI_PROCESS);
            displayContactEvent = mPrefs.getBoolean(Utils.KEY_DISPLAY_CONTACT_EVENT, false);
        } catch (PackageManager.NameNotFoundException e) {
        }

        if (displayContactEvent && thisDay != -1) {
            final boolean result = OtherEvent.getInstance().addContactsEventForPopup(mContext, startDay, endDay, dbEvent, null, null, thisDay,
                    arrHasEvent, R.string.birthday_label, R.string.anniv_label, R.string.other_label,0);
            
            if(result) {
                eventCount = eventCount + 1;
            }
        }
        while (mCursor.moveToNext()) {
            final int mEventAllDay = mCursor.getInt(PROJECTION_ALL_DAY_INDEX);
            String mEventTitle = mCursor.getString(PROJECTION_TITLE_INDEX);
            long mEventBeginTime = mCursor.getLong(PROJECTION_BEGIN_INDEX);
            final int mEventStartDay = mCursor.getInt(PROJECTION_START_DAY_INDEX);
            final int mEventEndDay = mCursor.getInt(PROJECTION_END_DAY_INDEX);
            
            // The DESCRIPTION column is parsed by StickerInfo and only its sticker is kept; the
            // sticker stays null when the description is null.
            final String mDescription = mCursor.getString(PROJECTION_STICKER_INDEX);
            String mSticker = null;
            if(mDescription != null) {
                DescriptionInfo mDescriptionInfo = new DescriptionInfo();
                StickerInfo.getInstance().getDescriptionInfo(mDescription, mDescriptionInfo);
                mSticker = mDescriptionInfo.getSticker();
            }

            // Drops instances that lie entirely outside the day.
            if (mEventStartDay > endDay || mEventEndDay < startDay) {
                continue;
            }

            // Relative to the day, an instance must start on or before it and end on or after it.
            // For day J, one running from J-2 to J gives -2 and 1 and is kept, while one starting
            // on J+1 gives 1 and is dropped.
            final int cStartDay = mEventStartDay - startDay;
            final int cEndDay = 1 + mEventEndDay - startDay;

            if (!(cStartDay <= 0 && cEndDay > 0)) {
                continue;
            }

            if (thisDay != -1 && dbEvent != null) {
                final Event event = new Event();
                // Untitled instances get the no-title string, so every added instance has a title
                // and is counted.
                if (mEventTitle == null || mEventTitle.isEmpty()) {
                    mEventTitle = mContext.getResources().getString(R.string.no_title);
                }
                // All-day entries carry no start time; timed entries keep their begin time in
                // milliseconds.
                if(mEventAllDay == 1) {
                    event.title = mEventTitle;
                    event.sticker = mSticker;
                    event.allDay = true;
                } else {
                    event.startMillis = mEventBeginTime;
                    event.title = mEventTitle;
                    event.sticker = mSticker;
                }

                if (event.title != null) {
                    eventCount = eventCount + 1;
                }

                dbEvent.add(event);
            }
        }
        mCursor.close();

        // Stored for changeEventListHeight to read.
        mEventCount = eventCount;
        return dbEvent;
    }
    
    /**
     * Checks the _ko solar and lunar holiday tables unless HolidayData reports one of the two
     * excluded provider constants; for those, no day is a holiday.
     */
    private boolean isHoliday(Context context, int[] date) {
        boolean result = false;

        if (HolidayData.getInstance().getProvider() != HolidayData.PROVIDER_VZW
                && HolidayData.getInstance().getProvider() != HolidayData.PROVIDER_ATT) {
            result = HolidayData.getInstance().isHoliday_ko(context, date,
                    R.array.holiday_solar_ko, R.array.holiday_lunar_ko);
        }
        return result;
    }
}
