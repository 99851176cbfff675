/*
 * Keeps every lock-screen month calendar widget drawn as a 42-cell month grid, and redraws it when
 * the user taps a control or when the time, calendar data or contacts change. Taps arrive as
 * service start intents that receiveIntent handles. Environment changes arrive through a
 * dynamically registered receiver and a content observer. Every path ends in update(), which
 * builds one RemoteViews per widget through updateView and makeDateView. The shown month and the
 * focused cell live in static fields (sMonthMove, sPosition), which the click intents also carry
 * back in extras. onCreate must resolve colors and cell ids before any redraw, and each update
 * re-arms a midnight alarm.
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
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.Time;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.almero.util.CalendarUtil;
import com.almero.util.Event;
import com.almero.util.HolidayData;
import com.almero.util.OtherEvent;
import com.almero.util.StickerInfo;
import com.almero.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

/**
 * The operation is performed by querying the calendar provider and updating the widget
 * when changes occur by means of a ContentObserver and a BroadCastReceiver 
 * that monitor the surrounding environment.
 * <br>
 * 프로바이더를 조회하여 조건에 맞는 정보를 얻어 위젯을 업데이트한다.
 * 변화를 시간이나 위치 주변 환경의 변화를 위해 ContentObserver 와 BroadCastReceiver를 통해
 * 프로바이더의 변화를 감시하고 변화가 발생하였을때 위젯을 업데이트 한다.
 */
public class MonthCalendarLockscreenWidgetUpdateService extends Service {
	private static final String TAG = "MonthCalendarLockscreenWidgetUpdateService";
	private static final boolean DEBUG = false;

	/**
	 * Prefix of the per-widget preference key; getLayoutType appends "_" and the widget id, so
	 * widget 7 reads "layoutType_7".
	 */
	private static final String KEY_LAYOUT_TYPE = "layoutType";

	/**
	 * Events URI of the calendar provider watched by mObserver, so inserting, editing or deleting
	 * an event triggers update().
	 */
	private static final Uri SCHEDULE_URI = Uri.parse("content://com.android.calendar/events");

	/**
	 * Navigation bounds that receiveIntent checks against the month last drawn (sCurYear and the
	 * 1-based sCurMonth): prev does nothing at 1970-01 and next does nothing at 2036-12.
	 */
	private static final int DEFAULT_START_YEAR = 1970;
	private static final int DEFAULT_START_MONTH = 1;
	private static final int DEFAULT_END_YEAR = 2036;
	private static final int DEFAULT_END_MONTH = 12;  

	/**
	 * Six rows of seven days, enough for any month; a 31-day month whose first day falls in the
	 * Saturday column needs 6 + 31 = 37 cells.
	 */
	private static final int DATE_CELL_COUNT = 42;

	/**
	 * Opened with MODE_MULTI_PROCESS, so the file is re-read when getSharedPreferences is called
	 * and changes made in another process are seen.
	 */
	private static final String SHARED_PREFS_NAME = "com.almero.app.widgetmonthcalendar_preferences";

	/**
	 * Prev, next and DAYCLEAR come back to onStartCommand as explicit service intents. UPDATE is
	 * broadcast by the midnight alarm and caught by mReceiver.
	 */
	private static final String ACTION_MONTH_CALENDAR_WIDGET_NEXT_MONTH = "com.almero.app.widgetmonthcalendar.NEXT_MONTH-Lockscreen";
	private static final String ACTION_MONTH_CALENDAR_WIDGET_PREV_MONTH = "com.almero.app.widgetmonthcalendar.PREV_MONTH-Lockscreen";
	private static final String ACTION_MONTH_CALENDAR_WIDGET_UPDATE = "com.almero.app.widgetmonthcalendar.APPWIDGET_UPDATE-Lockscreen";
	private static final String ACTION_MONTH_CALENDAR_WIDGET_CLEAR_EVENT = "com.almero.app.widgetmonthcalendar.DAYCLEAR-Lockscreen";

	/**
	 * Public start action. onStartCommand treats it like a null intent: a plain redraw that leaves
	 * the navigation state untouched.
	 */
	public static final String ACTION_MONTH_CALENDAR_WIDGET_INIT = "com.almero.app.widgetmonthcalendar.APPWIDGET_INIT";

	/**
	 * Preferences file of the calendar app, read by changeViewEventFormat through that app's
	 * package context.
	 */
	private static final String SHARED_CALENDAR_PREFS_NAME = "com.android.calendar_preferences";

	/**
	 * Extras carried by the click intents: moveMonth echoes sMonthMove as it was when the widget
	 * was drawn, and focus is the 1-based cell position (cell index + 1).
	 */
	private static final String EXTRA_MOVE_MONTH = "moveMonth";
	private static final String EXTRA_FOCUS = "focus";

	/**
	 * Static state shared by every call path. sLayoutType is the type of the last widget update()
	 * processed (1 small, otherwise big). sDayOfWeekIndex is the grid column of day 1 of the shown
	 * month (0 = Sunday). sMonthMove is the shown month's offset from the current month. sPosition
	 * is the focused 1-based cell, where -1 means recompute from today. sFocus is the day of month
	 * derived from sPosition.
	 */
	private static int sLayoutType = 0;
	private static int sDayOfWeekIndex = 0;
	private static int sMonthMove = 0;
	private static int sFocus = 0;
	private static int sPosition = -1;

	/**
	 * Year, 1-based month and chosen event day last drawn by updateView. receiveIntent's bounds
	 * checks and the click intents built in update() read them.
	 */
	private static int sCurYear = 0;
	private static int sCurMonth = 0;
	private static int sCurEvent = 0;

	private static int sWidgetMinHeight = 0;
	/**
	 * Format read from the calendar app. 0 selects the big text-type cells with titles in
	 * makeDateView; any other value selects the plain big cells.
	 */
	private static int mViewEventFormat = 0;
	/**
	 * Start time of the last event makeDateView matched; startCalendarDayViewActivity opens the
	 * day view at this time, and 0 opens it without a time.
	 */
	private static long mStartMillis = 0;

	/**
	 * Lists handed to CalendarUtil.checkMonthEventAll on each redraw; makeDateView then scans
	 * sDbEvent for each day's titles and stickers.
	 */
	private static List<String> sDbData = new ArrayList<String>();
	private static List<String> sDbTitle = new ArrayList<String>();
    	private static List<String> sDbSticker = new ArrayList<String>();

    	private static ArrayList<Event> sDbEvent = new ArrayList<Event>();

	final ComponentName MONTH_EVENTLIST_POPUP_ACTIVITY_NAME = new ComponentName("com.almero.app.widgetmonthcalendar", "com.almero.app.widgetmonthcalendar.MonthEventListPopupActivity");
	/**
	 * Explicit target of the day-view launch in startCalendarDayViewActivity.
	 */
	final ComponentName CALENDAR_COMPONENT_NAME = new ComponentName("com.android.calendar", "com.android.calendar.AllInOneActivity");

	/**
	 * View ids of the 42 date cells, resolved by name in init(); index 0 is the top-left cell in
	 * the Sunday column.
	 */
	private static int[] sDateViewIds = new int[DATE_CELL_COUNT];
	/**
	 * Set only after receiveIntent handles a date-cell tap. While it is set, makeDateView opens
	 * the day view for the tapped cell, then clears it so later redraws do not reopen the view.
	 */
	private boolean bEnableFocusDay;

	/**
	 * Text colors chosen once in init() by holiday provider and passed to makeDateView per cell.
	 */
	private int mHolidayColor;
	private int mSaturdayColor;
	private int mSundayColor;
	private int mTodayColor;
	private int mWeekdayColor;

	/**
	 * Indexed by Calendar.DAY_OF_WEEK - 1, so SUNDAY (1) maps to "SUN".
	 */
	private static final String[] ARR_DAY_OF_WEEK = {"SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT"};
	/**
	 * Indexed by showMonth - 1. The VZW provider shows unpadded month numbers; the others show two
	 * digits.
	 */
	private static final String[] ARR_MONTH = {"01", "02", "03", "04", "05", "06", "07", "08", "09", "10", "11", "12"};
	private static final String[] ARR_MONTH_VZW = {"1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12"};

	/**
	 * One action per cell, FOCUS1 to FOCUS42. PendingIntent.getService with the same request code
	 * treats intents that differ only in extras as one intent, so with FLAG_UPDATE_CURRENT every
	 * cell would send the last cell's focus. Distinct actions keep 42 separate PendingIntents.
	 * receiveIntent matches them by their 40-character common prefix.
	 */
	private static final String[] ACTION_MONTH_CALENDAR_DATE_CLICK = {
		"com.almero.app.widgetmonthcalendar.FOCUS1-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS2-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS3-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS4-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS5-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS6-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS7-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS8-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS9-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS10-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS11-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS12-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS13-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS14-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS15-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS16-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS17-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS18-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS19-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS20-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS21-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS22-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS23-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS24-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS25-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS26-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS27-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS28-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS29-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS30-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS31-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS32-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS33-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS34-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS35-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS36-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS37-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS38-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS39-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS40-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS41-Lockscreen",
		"com.almero.app.widgetmonthcalendar.FOCUS42-Lockscreen"
	};

	/** 
	 * Reads the month view event format from the calendar application's preferences
	 * <br>
	 * 캘린더 앱 설정에서 월간 보기 일정 표시 방식을 읽어온다.
	 */ 
	private void changeViewEventFormat()
	{
		// The value is stored as a string, with "0" when unset. If the calendar package cannot be
		// found, mViewEventFormat keeps its previous value.
		try 
		{
			mViewEventFormat = Integer.parseInt( createPackageContext("com.android.calendar", 0).getSharedPreferences(SHARED_CALENDAR_PREFS_NAME, Context.MODE_MULTI_PROCESS).getString("preferences_month_view_format", "0"));
		} 
		catch (PackageManager.NameNotFoundException e) 
		{
			e.printStackTrace();
		}
	}

	/**
	 * The Handler is created when the service is constructed, on the main thread, so onChange and
	 * thus update() run there.
	 */
	private ContentObserver mObserver = new ContentObserver(new Handler()) {
		@Override 
		public void onChange(boolean selfChange) { 
			update(); 
		}
	};

	/**
	 * Mirrors receiveIntent's null and dummy-action guard, then decides, by the layout type last
	 * drawn, whether a broadcast resets navigation, is ignored or just redraws.
	 */
	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = null;

			if (intent != null) {
				action = intent.getAction();
			}
			if (intent==null || action==null || action.equals(Utils.WIDGET_CALENDAR_DUMMY_PENDING)) {
				return;
			}
			// System broadcasts carry no moveMonth extra, so the default keeps the current offset;
			// only intents that carry the extra overwrite sMonthMove.
			sMonthMove = intent.getIntExtra(EXTRA_MOVE_MONTH, sMonthMove);
			// In the small layout every listed action redraws the month being shown, without
			// resetting navigation.
			if (sLayoutType == 1) {
				if (action.equals(Intent.ACTION_DATE_CHANGED) ||  
						action.equals(Intent.ACTION_TIME_CHANGED) || 
						action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||
						action.equals(Intent.ACTION_PROVIDER_CHANGED) ||
						action.equals("com.android.calendar.APPWIDGET_UPDATE_CONTACT") ||
						action.equals(ACTION_MONTH_CALENDAR_WIDGET_UPDATE)
				   ) {
					update();
				}
			} else {
				// In the big layout, date, time and zone changes and the midnight UPDATE alarm
				// return to the current month focused on today (updateView recomputes sPosition
				// -1) and reload the event format.
				if (action.equals(Intent.ACTION_DATE_CHANGED) ||  
						action.equals(Intent.ACTION_TIME_CHANGED) || 
						action.equals(Intent.ACTION_TIMEZONE_CHANGED) ||

						action.equals(ACTION_MONTH_CALENDAR_WIDGET_UPDATE)
				   ) 
				{
					sMonthMove = 0;
					sPosition = -1;
				
					changeViewEventFormat();
				}
				else if( action.equals(Intent.ACTION_PROVIDER_CHANGED) ||
						action.equals("com.android.calendar.APPWIDGET_UPDATE_CONTACT") )
				{
					// Provider and contact changes are skipped while another month is shown, which
					// leaves the browsed month and focus as they are; they redraw only while the
					// current month is on screen.
					if( sMonthMove != 0 )
						return;
				}
				update();
			}
		}
	};


	/** 
	 * Handles the previous/next month and date cell clicks of the widget and updates the widget UI
	 * <br>
	 * 이전/다음 달 이동 및 날짜 선택 인텐트를 받아 위젯 UI 변경을 수행하는 함수
	 * 
	 * @param context 스크린 UI에 대한 패키지 정보를 가지고 온다.
         * @param intent 패키지 구분용 인텐트값
	 */ 
	public void receiveIntent(Context context, Intent intent) {
		String action = null;
		if (intent != null) {
			action = intent.getAction();
		}
		if (intent==null || action==null || action.equals(Utils.WIDGET_CALENDAR_DUMMY_PENDING)) {
			return;
		}
		// The offset comes from the extra baked into the tapped PendingIntent, so navigation
		// continues from the month the widget shows even if the static field was reset; a missing
		// extra means the current month.
		sMonthMove = intent.getIntExtra(EXTRA_MOVE_MONTH, 0);
		if (action.equals(ACTION_MONTH_CALENDAR_WIDGET_PREV_MONTH)) { 
			if (sCurYear==DEFAULT_START_YEAR && sCurMonth==DEFAULT_START_MONTH) {
				return;
			}	    	
			sMonthMove -= 1; 

			// sDayOfWeekIndex still holds the old month's first-day column, while
			// getDayOfWeekIndex() reads the new offset. Shifting sPosition by the difference keeps
			// the same day of month focused. Example: old column 3, new column 6, sPosition 13
			// (day 10) gives nDiff -3 and sPosition 16, which updateView turns back into day 16 -
			// 6 = 10.
			int nDiff = sDayOfWeekIndex - getDayOfWeekIndex();
	    
			// Both branches amount to sPosition -= nDiff.
			if (nDiff > 0) {
				sPosition -= nDiff;
			} else {
				sPosition += Math.abs(nDiff);
			}
	    }  
		else if (action.equals(ACTION_MONTH_CALENDAR_WIDGET_NEXT_MONTH)) {
			if (sCurYear==DEFAULT_END_YEAR && sCurMonth==DEFAULT_END_MONTH) {
				return;
			}
			sMonthMove += 1; 

			// Same realignment as for the previous month, after the offset was increased.
			int nDiff = sDayOfWeekIndex - getDayOfWeekIndex();
	        
			if (nDiff > 0) {
				sPosition -= nDiff;	            
			} else {
				sPosition += Math.abs(nDiff);	            
			}
		} 
		else if (action != null 
			&& action.length() > 40
				&& action.substring(0, 40).equals("com.almero.app.widgetmonthcalendar.FOCUS")
			&& intent.hasExtra(EXTRA_FOCUS)) {
			// Date-cell taps. The focus extra is the tapped 1-based cell and becomes the new
			// sPosition, and bEnableFocusDay lets makeDateView open the day view for that cell.
			Bundle bundle = intent.getExtras();
			if (bundle != null) {
				sPosition = bundle.getInt(EXTRA_FOCUS);
		        bEnableFocusDay = true;
				update();
				return;
			}
		}

		// Prev, next, DAYCLEAR (taps on blank cells) and any other action end here: the day-view
		// launch is disarmed and the month is redrawn.
		bEnableFocusDay = false;
		update();
	}

	/** 
	 * Lifecycle of service (IBinder interface is not permitted)
	 * <br>
	 * 서비스의 라이프 사이클 (IBinder 인터페이스 사용하지 않음)
	 */ 
	@Override
	public IBinder onBind(Intent intent) {
		// Started-only service; binding returns no interface.
		return null;
	}

	/** 
	 * This function is called first when creating a service
	 * <br>
	 * 서비스 생성 시 가장먼저 호출되는 함수
	 */ 
	@Override
	public void onCreate() {
		super.onCreate();

		// init() must run before initReceiver(): it fills the colors and cell ids that every
		// update() reads, and once registered the receiver or observer can trigger update().
		Utils.getInstance().checkProvider();

		//init
	 	init();

		//init receiver
		initReceiver();
	}

	/** 
	 * Lifecycle of service
	 * onCreate called and then this function
	 * <br>
	 * 서비스의 라이프 사이클
	 * onCreate() 호출 이후에 이 함수가 호출된다.
         * @param intent 패키지 구분용 인텐트값
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent means the system restarted the sticky service. A null intent or the INIT
		// action only redraws and returns START_STICKY. Other intents go to receiveIntent and then
		// to the superclass, whose default implementation calls onStart.
		String action = "";
		if (intent != null) {
			action = intent.getAction();
		}
		if (intent == null || action.equals(ACTION_MONTH_CALENDAR_WIDGET_INIT)) {
			update();
		} else {
			receiveIntent(this,intent);

			return super.onStartCommand(intent, flags, startId);
		}

		return START_STICKY;
	}

	/** 
	 * Legacy start callback; updates the widget on an init request.
	 * <br>
	 * 초기화 요청 시 위젯을 업데이트하는 이전 방식의 시작 콜백
	 * 
         * @param intent 패키지 구분용 인텐트값
         * @param startId 현재 시작된 것과 이전 모든 시작 요청에 대한 유일한 번호를 말한다.
	 */ 
	@Override
	@Deprecated
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);

		String action = intent.getAction();

		// Redraws only for INIT. Intents passed on by onStartCommand's other branch were already
		// handled by receiveIntent, so they are not drawn again here.
		if (intent == null || action.equals(ACTION_MONTH_CALENDAR_WIDGET_INIT)) {
			update();
		}
	}

	/** 
	 * This function is called when ChangeConfiguration occurs
	 * <br>
	 * ChangeConfiguration 변경시 호출되는 함수 
	 * 
         * @param newConfig 변경된 설정 정보
	 */ 
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Redrawing reloads resources such as the weekday names for the new configuration.
		update();
	}

	/** 
	 * Callback function called when the application is orderly destroyed
	 * <br>
	 * 서비스가 정상적으로 종료될 때 호출되는 콜백 함수
	 */ 
	@Override
	public void onDestroy() {
		super.onDestroy();

		// Unregisters the receiver and observer and cancels the midnight alarm. The reset below
		// makes the next start show the current month focused on today.
		deInitReceiver();

    	sMonthMove = 0;
		sPosition = -1;
	}

	/** 
	 * Initializes the text colors and the date cell view ids
	 * <br>
	 * 글자 색상과 날짜 셀 View ID를 초기화하는 함수
	 */ 
	private void init() {

	    //Text color setting
	    if(HolidayData.getInstance().getProvider() == HolidayData.PROVIDER_ATT)
	    {
	    	// With the ATT provider all dates use the weekday color, so Sundays, Saturdays and
	    	// holidays look like weekdays and only today stands out; isHoliday also returns false
	    	// for this provider.
	    	mHolidayColor = getResources().getColor(R.color.weekday_lockscreen);
	    	mSundayColor = getResources().getColor(R.color.weekday_lockscreen);
	    	mSaturdayColor = getResources().getColor(R.color.weekday_lockscreen);
	    	mWeekdayColor = getResources().getColor(R.color.weekday_lockscreen);
	    	mTodayColor = getResources().getColor(R.color.today_lockscreen);
	    }
		else
	    {
	    	mHolidayColor = getResources().getColor(R.color.holiday_lockscreen);
	    	mSundayColor = getResources().getColor(R.color.sunday_lockscreen);
	    	mSaturdayColor = getResources().getColor(R.color.saturday_lockscreen);
	    	mWeekdayColor = getResources().getColor(R.color.weekday_lockscreen);
	    	mTodayColor = getResources().getColor(R.color.today_lockscreen);
	    }
	    sDateViewIds = getDayViewIdsFromRes(this);
	}

	/** 
	 * Looks up the view ids of the date cells
	 * <br>
	 * 날짜 셀 View의 ID를 가져오는 함수
	 * 
         * @param context 스크린 UI에 대한 패키지 정보를 가지고 온다.
	 * @return int[] dateViewIdsArray 날짜에 따른 View의 ID값 배열을 값을 반환한다.
	 */ 
	private int[] getDayViewIdsFromRes(Context context) {
		// Cells are looked up by the names day_1 to day_42 in this package; a name with no
		// matching id yields 0.
		int dateViewIdsArray[] = new int[DATE_CELL_COUNT];

	    for (int i = 0; i < DATE_CELL_COUNT; ++i) {
	        dateViewIdsArray[i] = getResources().getIdentifier("day_" + (i+1), "id", getPackageName());
	    }

	    return dateViewIdsArray;
	}

	/** 
	 * Initialization function that registers the receiver to the received intent
	 * <br>
	 * 받을 intent에 대한 리시버를 등록하는 초기화 함수
	 */ 
	private void initReceiver() {
		if( CalendarUtil.showLog ) Log.d(TAG, "initReceiver");
		// Covers date, time and zone changes, the midnight UPDATE alarm and the contact update
		// broadcast; mReceiver decides per action what to do.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		intentFilter.addAction(Intent.ACTION_DATE_CHANGED);
		intentFilter.addAction(Intent.ACTION_TIME_CHANGED);
		intentFilter.addAction(ACTION_MONTH_CALENDAR_WIDGET_UPDATE);
		intentFilter.addAction("com.android.calendar.APPWIDGET_UPDATE_CONTACT");

		registerReceiver(mReceiver, intentFilter);

		// notifyForDescendants is true, so changes reported on individual event URIs below
		// SCHEDULE_URI also reach mObserver.
		getContentResolver().registerContentObserver(SCHEDULE_URI, true, mObserver);
	}

	/** 
	 * Close the registered receiver and cancel the time
	 * <br>
	 * 등록한 리시버 close 및 시간을 취소한다.
	 */ 
	private void deInitReceiver() {
		if (mReceiver != null) {
			unregisterReceiver(mReceiver);
		}

		if (mObserver != null) {
			getContentResolver().unregisterContentObserver(mObserver);
		}

		// Cancelling needs a PendingIntent equal to the scheduled one; getUpdateIntent rebuilds it
		// with the same action, request code and flags.
		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingUpdate = getUpdateIntent(this);
		am.cancel(pendingUpdate);
	}

	/** 
	 * This function gets the layout type value
	 * <br>
	 * 레이아웃 타입 값을 가져오는 함수
	 * 
         * @param appWidgetId 현재 실행되어 있는 위젯Id값
	 * @return layoutType layout타입 값
	 */ 
	private int getLayoutType(int appWidgetId) {
		SharedPreferences settings = getSharedPreferences(
				SHARED_PREFS_NAME, Context.MODE_MULTI_PROCESS);
		// Layout type stored per widget id, or -1 when unset. -1 gets the big layout in update(),
		// but takes the branch that binds calendar_area rather than the plus button.
		return settings.getInt(KEY_LAYOUT_TYPE + "_" + appWidgetId, -1);
	}


	/** 
	 * This function queries the provider and updates the widget
	 * <br>
	 * 프로바이더를 조회하여 위젯을 업데이트 하는 함수
	 */ 
	private void update() {
		Utils.getInstance().checkProvider();

		// Every placed instance shares the same static navigation state, so all instances show the
		// same month and focus.
		ComponentName myWidget = new ComponentName(this,MonthCalendarLockscreenWidgetProvider.class);		
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = appWidgetManager.getAppWidgetIds(myWidget);

		for (int i = 0; i < appWidgetIds.length; i++) {
			// Kept in the static sLayoutType, which mReceiver reads later; with several instances
			// the last one drawn decides.
			sLayoutType = getLayoutType(appWidgetIds[i]);

			RemoteViews views = null;
			if (sLayoutType == 1) {
				views = new RemoteViews(
						getPackageName(), R.layout.small_month_calendar_lockscreenwidget_layout);
			} else  {
				views = new RemoteViews(
						getPackageName(), R.layout.big_month_calendar_lockscreenwidget_layout);
			}
			// updateView fills the grid and sets sCurYear, sCurMonth and sCurEvent, which the
			// click intents built just below use.
			updateView(this, views, sLayoutType);

			PendingIntent calendarIntent = Utils.getInstance().getCalendarPendingIntent(this, sCurYear, sCurMonth-1, sCurEvent);
			views.setOnClickPendingIntent(R.id.year_month_label_area, calendarIntent);

			// Rebuilt on every redraw so that their moveMonth extra matches the month now shown.
			PendingIntent prevIntent = getPrevMonthIntent(this);
			views.setOnClickPendingIntent(R.id.prev_button, prevIntent);
			PendingIntent nextIntent = getNextMonthIntent(this);
			views.setOnClickPendingIntent(R.id.next_button, nextIntent);
			// Only type 0 gets the plus button; other types make the whole calendar area open the
			// calendar app.
			if (sLayoutType == 0) {
				PendingIntent editIntent = Utils.getInstance().getCalendarEditPendingIntent(this, sCurYear, sCurMonth, sCurEvent);
				views.setOnClickPendingIntent(R.id.plus_button, editIntent);
			} else {
				PendingIntent smallCalendarIntent = Utils.getInstance().getCalendarPendingIntent(this, sCurYear, sCurMonth-1, sCurEvent);
				views.setOnClickPendingIntent(R.id.calendar_area, smallCalendarIntent);
			}

			appWidgetManager.updateAppWidget(appWidgetIds[i], views);
		}

		//Schedule the next update at the start of the next day
		Calendar alertCalendar = Calendar.getInstance(TimeZone.getTimeZone( CalendarUtil.getInstance().getCurrentTimeZone(this)));
		// Adds one day, then zeroes hours, minutes and seconds in the app's time zone; 23:40 on
		// the 14th becomes 00:00:00 on the 15th.
		alertCalendar.add(Calendar.DATE, 1);
		int year = alertCalendar.get(Calendar.YEAR);    
		int month = alertCalendar.get(Calendar.MONTH);
		int day = alertCalendar.get(Calendar.DATE);
		alertCalendar.set(year,month,day,0,0,0);

		long time = alertCalendar.getTimeInMillis();

		AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		PendingIntent pendingUpdate = getUpdateIntent(this);
		// Cancel then set keeps a single pending alarm. RTC does not wake the device, so a
		// sleeping device redraws when it next wakes.
		am.cancel(pendingUpdate);
		am.set(AlarmManager.RTC, time, pendingUpdate);
	}


	/** 
	 * This function updates the view based on the Month Calendar.
	 * <br>
	 * 레이아웃 별로 달력을 가져와서 업데이트 해주는 함수
	 * 
         * @param context 스크린 UI에 대한 패키지 정보를 가지고 온다.
         * @param view 달력 구성에 필요한 view 정보
	 * @param layoutType layout타입 값
	 */ 
	private void updateView(Context context, RemoteViews view, int layoutType) {
		if (view == null) {
            Log.e(TAG, "updateView view is null!! layoutType="+layoutType);
			return;
        }

		// Today is taken in the app's configured time zone, so the highlighted day and the
		// midnight alarm use the same zone.
		TimeZone tz = TimeZone.getTimeZone(CalendarUtil.getInstance().getCurrentTimeZone(context));
		Calendar calendar = Calendar.getInstance(tz);	

		int year         	= calendar.get(Calendar.YEAR);		
		int month      		= (calendar.get(Calendar.MONTH) + 1); // Returns January~December[0~11]	
		int today      		= calendar.get(Calendar.DATE);

		
		// Java division truncates toward zero and % keeps the sign of sMonthMove, so one
		// correction of twelve months is enough. Month 3 with sMonthMove -5 gives month -2 in the
		// same year, corrected to month 10 of the previous year. Month 11 with sMonthMove 14 gives
		// year + 1 and month 13, corrected to month 1 of year + 2.
		int showYear  	= year  + ( sMonthMove / 12 );
		int showMonth 	
					= month + ( sMonthMove % 12 );

		if ( showMonth < 1 ) {
			showYear--;		
			showMonth += 12;
		}
		else if ( showMonth > 12 ) {
			showYear++;		
			showMonth -= 12;
		}	

		// Set day of the week
		String[] weekOfDays = getResources().getStringArray(R.array.week_of_days);
		// Header labels week_of_day_0 to week_of_day_6 take their text from the week_of_days array
		// on every redraw.
		for(int weekCount=0; weekCount<7; weekCount++){
			int weekId = getResources().getIdentifier("week_of_day_"+weekCount, "id", getPackageName());			
			view.setTextViewText(weekId, weekOfDays[weekCount]);
		}

		view.setTextViewText(R.id.year, String.format("%d", showYear));
	
		if(HolidayData.getInstance().getProvider() == HolidayData.PROVIDER_VZW)
		{
			view.setTextViewText(R.id.month, ARR_MONTH_VZW[showMonth-1]);
		}
		else
		{
			view.setTextViewText(R.id.month, ARR_MONTH[showMonth-1]);
		}

		// Moves the calendar to day 1 of the shown month. dateCount is that month's length, 28 or
		// 29 for February, and the day-of-week of day 1 gives its grid column.
		calendar.set(Calendar.YEAR,showYear);
		calendar.set(Calendar.MONTH, showMonth-1);
		calendar.set(Calendar.DATE,1);
		int dateCount 	    = calendar.getActualMaximum(Calendar.DATE);

		//getDayOfWeekIndex 값을 sDayOfWeekIndex 변수에 저장
		sDayOfWeekIndex = calendar.get(Calendar.DAY_OF_WEEK)-1;


		calendar.add(Calendar.MONTH,1);

		// Only the big layout makes cells tappable; cells from sDayOfWeekIndex up to, but not
		// including, sDayOfWeekIndex + dateCount get FOCUS intents.
		if (layoutType == 0) {
			initPendingButton(context, view, sDayOfWeekIndex, sDayOfWeekIndex + dateCount);
		}
	        
		// A reset position focuses today: with day 1 in column 3 and today the 10th, sPosition
		// becomes 13.
		if (sPosition == -1) 
			sPosition = sDayOfWeekIndex+today;                                                    

		    
                // Starts at today; the loop below replaces it with the focused day.
                sCurEvent = today;

		// Day of month of the focused cell; sPosition 13 with column 3 gives 10. After moving from
		// a longer month it can exceed dateCount, e.g. day 31 moved into a 30-day month.
		sFocus = sPosition - sDayOfWeekIndex;

		// put all day of month
		calendar.set(Calendar.YEAR, showYear);
		calendar.set(Calendar.MONTH, showMonth-1);

		int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

		// A focus past the month's end is shown in the header as the last day.
		if (sFocus > dateCount) {
    		calendar.set(Calendar.DATE, dateCount);
    		dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);

    		view.setTextViewText(R.id.weekday, ARR_DAY_OF_WEEK[dayOfWeek-1]);
		    view.setTextViewText(R.id.day, String.format("%d", dateCount));
		} else {
	        calendar.set(Calendar.DATE, sFocus);
		    dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
	        
		    view.setTextViewText(R.id.weekday, ARR_DAY_OF_WEEK[dayOfWeek-1]);											
			view.setTextViewText(R.id.day, String.format("%d", sFocus));
		} 

		// First pass sets sCurEvent before the event query. Blank leading cells set it to -1, then
		// the focused day, or the last day when the focus is past the end, overwrites it. If no
		// day matches, it stays -1, or stays today when day 1 is in column 0.
		for (int i = 0; i < DATE_CELL_COUNT; i++) {
	        int thisDay = 0;

	        if (i < sDayOfWeekIndex) {
				sCurEvent = -1;
				continue;
	        } else if (i >= sDayOfWeekIndex + dateCount) {
	        	continue;
	        } else {
				thisDay = i - sDayOfWeekIndex;
				if (sFocus == thisDay + 1) {
    				sCurEvent = thisDay + 1;
				}
			}

			if (sFocus > dateCount) {
			    if(thisDay + 1 == dateCount)
			    {
    			sCurEvent = thisDay + 1;
			    }
			}
		}

		// One flag per possible day, at index day - 1. The flags and the shared static lists go to
		// CalendarUtil; arrHasEvent and sDbEvent are then read per cell below.
		boolean arrHasEvent[] = new boolean[31];
		CalendarUtil.getInstance().checkMonthEventAll(context, arrHasEvent, showYear, showMonth, sCurEvent, sDbEvent, sDbData, sDbTitle, sDbSticker, R.string.no_title, R.array.holiday_solar_ko, R.array.holiday_lunar_ko, R.string.holiday_event, R.string.birthday_label, R.string.anniv_label, R.string.other_label);

		// The big layout re-reads the calendar app's format on each redraw, so a change there
		// shows on the next update.
		if( layoutType == 0 )
			changeViewEventFormat();

		// Second pass draws every cell. Cells outside the month get an empty, disabled cell.
		// In-month cells take the first matching style in the order today, Sunday, holiday,
		// Saturday, weekday.
		for (int i = 0; i < DATE_CELL_COUNT; i++) {
			int thisDay = 0;
			if (i < sDayOfWeekIndex) {
				view.removeAllViews(sDateViewIds[i]);
				view.addView(sDateViewIds[i], makeDateView(false, false, false, -1, "", layoutType, showYear, showMonth, mViewEventFormat, false, false, i));
				continue;
			} else if (i >= sDayOfWeekIndex + dateCount) {
				view.removeAllViews(sDateViewIds[i]);
				view.addView(sDateViewIds[i], makeDateView(false, false, false, -1, "", layoutType, showYear, showMonth, mViewEventFormat, false, false, i));
				continue;
			} else {
				thisDay = i - sDayOfWeekIndex;
				// Year, 1-based month and day handed to the Sunday and holiday checks.
				int[] arrSrc = new int[3];
				arrSrc[0] = showYear;
				arrSrc[1] = showMonth;
				arrSrc[2] = thisDay+1;

				boolean bFocus = false;
				if (sFocus == thisDay + 1) {
					sCurEvent = thisDay + 1;
					bFocus = true;
				}

				// Same clamping as the header: the last day draws focused when sFocus lies past
				// it.
				if (sFocus > dateCount) {
					if(thisDay + 1 == dateCount) {
						sCurEvent = thisDay + 1;
						bFocus = true;
					}
				}
				// Today only in the real current month; its cell index is day 1's column plus
				// today minus 1, e.g. 3 + 10 - 1 = 12.
				if (i == (sDayOfWeekIndex + today - 1) && showYear == year && showMonth == month) {
				    view.removeAllViews(sDateViewIds[i]);
				    view.addView(sDateViewIds[i], makeDateView(true, arrHasEvent[thisDay], bFocus, mTodayColor, String.valueOf(thisDay+1), layoutType, showYear, showMonth, mViewEventFormat, false, true, i));
				} else if (HolidayData.getInstance().isSunday(context, arrSrc)) {
		    	    view.removeAllViews(sDateViewIds[i]);
	            	view.addView(sDateViewIds[i], makeDateView(false, arrHasEvent[thisDay], bFocus, mSundayColor, String.valueOf(thisDay+1), layoutType, showYear, showMonth, mViewEventFormat, false, true, i));
	            } else if (isHoliday(context, arrSrc)) {
	            	view.removeAllViews(sDateViewIds[i]);
	            	view.addView(sDateViewIds[i], makeDateView(false, arrHasEvent[thisDay], bFocus, mHolidayColor, String.valueOf(thisDay+1), layoutType, showYear, showMonth, mViewEventFormat, true, true, i));
	            } else if (i%7 == 6) {
	            	// Saturday is decided by grid column 6, since column 0 is Sunday; Sundays are
	            	// found through HolidayData instead.
	            	view.removeAllViews(sDateViewIds[i]);
	            	view.addView(sDateViewIds[i], makeDateView(false, arrHasEvent[thisDay], bFocus, mSaturdayColor, String.valueOf(thisDay+1), layoutType, showYear, showMonth, mViewEventFormat, false, true, i));
	            } else {
	            	view.removeAllViews(sDateViewIds[i]);
	            	view.addView(sDateViewIds[i], makeDateView(false, arrHasEvent[thisDay], bFocus, mWeekdayColor, String.valueOf(thisDay+1), layoutType, showYear, showMonth, mViewEventFormat, false, true, i));
	            }
				continue;
        	}

		}// end of for loop

		// Recorded last, so receiveIntent's bounds checks and update()'s click intents refer to
		// the month just drawn.
		sCurYear = showYear;
	    sCurMonth = showMonth;
	}
 
	/**
	 * Builds one cell. The small layout picks one of four layouts by the today and event flags.
	 * The big layout with format 0 scans sDbEvent for this day's events to show either a sticker
	 * with one title or up to three titles; any other format uses plain focus, today or normal
	 * layouts. In the big layout focus outranks today.
	 */
	private RemoteViews makeDateView(boolean isToday, boolean hasEvent, boolean hasFocus, int color, String dateNum, int layoutType, int thisYear, int thisMonth, int viewEventFormat, boolean bHoliday, boolean enable, int cellNumber) {

		RemoteViews dateLayout;

		if (layoutType==1) {
			if (isToday) {
				if (hasEvent) {
					dateLayout = new RemoteViews(getPackageName(), R.layout.smallday_layout_today_event);
				} else {
					dateLayout = new RemoteViews(getPackageName(), R.layout.smallday_layout_today);
				}
			} else {
				if (hasEvent) {
					dateLayout = new RemoteViews(getPackageName(), R.layout.smallday_layout_normal_event);
				} else {
					dateLayout = new RemoteViews(getPackageName(), R.layout.smallday_layout_normal);
				}
			}

			dateLayout.setTextColor(R.id.daytext, color);
			dateLayout.setTextViewText(R.id.daytext, dateNum);
		} else {
			if( viewEventFormat == 0 )
			{
				int mThisDay = 0; 
				int mEventCount = 0;
				int mStickerCount = 0;
				String stickerName = null;
				String eTitle = null;

				if( enable )
				{
					// Blank cells pass an empty dateNum and enable false, so mThisDay stays 0 for
					// them.
					if (dateNum.compareTo("") != 0)
						mThisDay = Integer.parseInt(dateNum);

					for (Event eventInfo : sDbEvent) 
					{
						// Time.month is 0-based, hence the + 1 in the month comparisons.
						Time tempTime = new Time();
						tempTime.set(eventInfo.startMillis);
						// Single-day events match when they start in this year and month on this
						// day, or when their holiday field equals this day.
						if (eventInfo.startDay == eventInfo.endDay) 
						{
							if (thisYear == tempTime.year && thisMonth == tempTime.month + 1) 
							{
								if (mThisDay == tempTime.monthDay || mThisDay == eventInfo.holiday) 
								{
									mStartMillis = eventInfo.startMillis;
									if(eventInfo.title != null)
									{
										// Counts only events with a title. mStickerCount records
										// the count at which the last sticker was seen, and that
										// event's title is kept in eTitle.
										mEventCount++;
									}

									if (mThisDay == tempTime.monthDay && eventInfo.sticker != null) 
							        	{
							            		mStickerCount = mEventCount;
									    	stickerName = eventInfo.sticker;
									    	eTitle = eventInfo.title.toString();
							        	}

								}
								// This day's contact events: show the title after the first '.'
								if ((mThisDay == tempTime.monthDay || mThisDay == eventInfo.holiday)
										&& (eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_BIRTHDAY || eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY || eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_OTHER || eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_CUSTOM)) 
						    		{
								   		// indexOf returns -1 when the title has no '.', so
								   		// substring(0) keeps the whole title; "x.Party" becomes
								   		// "Party".
								   		String full_title = eventInfo.title.toString();
								   		int idx = full_title.indexOf(".");
								    		eTitle = full_title.substring(idx+1);
						    		}	
							}
						} 
						else 
						{
						     	// Multi-day events match when they start or end in this year and
						     	// month and this day lies between their start and end day numbers;
						     	// an event from the 5th to the 7th matches days 5, 6 and 7.
						     	Time tempEndTime = new Time(); 
			                			tempEndTime.set(eventInfo.endMillis);
			                			if ((thisYear == tempTime.year && thisMonth == tempTime.month + 1) || (thisYear == tempEndTime.year && thisMonth == tempEndTime.month + 1) ) 
						       		{
			                    				if ((tempTime.monthDay <= mThisDay && mThisDay <= tempEndTime.monthDay) || mThisDay == eventInfo.holiday)
			                    				{
			                    					mStartMillis = eventInfo.startMillis;
									if(eventInfo.title != null)
			                        					{
			                        						mEventCount++;
			                        					}

				                        
			                       				if ((tempTime.monthDay <= mThisDay && mThisDay <= tempEndTime.monthDay) && eventInfo.sticker != null) 
			                       				{
			                       					mStickerCount = mEventCount;
										stickerName = eventInfo.sticker;
										eTitle = eventInfo.title.toString();
			                       				}
								}
								// Contact entries: show the title after the first '.'
								else if (eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_BIRTHDAY || eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY || eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_OTHER || eventInfo.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_CUSTOM) 
						    		{
								    		String full_title = eventInfo.title.toString();
								   		int idx = full_title.indexOf(".");
					                			   eTitle = full_title.substring(idx+1);
						    		}		
			                		}
						}
					}
				}

				// A sticker was found: the sticker layouts show the sticker image and one title,
				// plus "+N" for the rest, so 4 events give "+3".
				if( mStickerCount > 0 )
				{
					if( hasFocus )
					{
						if( mEventCount == 1 )
						{
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_focus_event_sticker1);
							if( mStickerCount > 0)
							{	
								dateLayout.setImageViewBitmap(R.id.sticker, StickerInfo.getInstance().getScaledBitmap(getApplicationContext(), stickerName, false));
								dateLayout.setViewVisibility(R.id.sticker, View.VISIBLE);
								dateLayout.setTextViewText(R.id.texttype_text1_title, eTitle);
							}
							else
								dateLayout.setViewVisibility(R.id.sticker, View.GONE);
							
							
							//Open the day view for the tapped date
							if(sPosition == cellNumber+1 && bEnableFocusDay) {            
					            // Fires only for the cell the user just tapped (sPosition is cell
					            // index + 1), and clears the flag so redraws after this one do not
					            // launch again.
					            startCalendarDayViewActivity();
					            bEnableFocusDay = false;
			        		}
						}
						else if( mEventCount > 1 )
						{
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_focus_event_sticker2);

							dateLayout.setImageViewBitmap(R.id.sticker, StickerInfo.getInstance().getScaledBitmap(getApplicationContext(), stickerName, false));
							dateLayout.setViewVisibility(R.id.sticker, View.VISIBLE);
							dateLayout.setTextViewText(R.id.texttype_text_title_count, "+"+Integer.toString(mEventCount-1));
							dateLayout.setTextViewText(R.id.texttype_text1_title, eTitle);

							//Open the day view for the tapped date
							if(sPosition == cellNumber+1 && bEnableFocusDay) {            
					            startCalendarDayViewActivity();
					            bEnableFocusDay = false;
			        		}

						}
						else
						{
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_focus);
						}							
					} 	
					else if( isToday ) 
					{
						if( mEventCount == 1 )
						{
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_today_event_sticker1);
							if( mStickerCount > 0)
							{	
								dateLayout.setImageViewBitmap(R.id.sticker, StickerInfo.getInstance().getScaledBitmap(getApplicationContext(), stickerName, false));
								dateLayout.setViewVisibility(R.id.sticker, View.VISIBLE);
								dateLayout.setTextViewText(R.id.texttype_text1_title, eTitle);
							}
							else
								dateLayout.setViewVisibility(R.id.sticker, View.GONE);
						}
						else if( mEventCount > 1 )
						{
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_today_event_sticker2);
							dateLayout.setImageViewBitmap(R.id.sticker, StickerInfo.getInstance().getScaledBitmap(getApplicationContext(), stickerName, false));
							dateLayout.setViewVisibility(R.id.sticker, View.VISIBLE);
							dateLayout.setTextViewText(R.id.texttype_text_title_count, "+"+Integer.toString(mEventCount-1));
							dateLayout.setTextViewText(R.id.texttype_text1_title, eTitle);
						}
						else
						{
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_today);
						}
					} 
					else 
					{
						if( mEventCount == 1 )
						{
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_normal_event_sticker1);
							if( mStickerCount > 0)
							{	
								dateLayout.setImageViewBitmap(R.id.sticker, StickerInfo.getInstance().getScaledBitmap(getApplicationContext(), stickerName, false));
								dateLayout.setViewVisibility(R.id.sticker, View.VISIBLE);
								dateLayout.setTextViewText(R.id.texttype_text1_title, eTitle);
							}
							else
								dateLayout.setViewVisibility(R.id.sticker, View.GONE);
						}
						else if( mEventCount > 1 )
						{
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_normal_event_sticker2);
							dateLayout.setImageViewBitmap(R.id.sticker, StickerInfo.getInstance().getScaledBitmap(getApplicationContext(), stickerName, false));
							dateLayout.setViewVisibility(R.id.sticker, View.VISIBLE);
							dateLayout.setTextViewText(R.id.texttype_text_title_count, "+"+Integer.toString(mEventCount-1));
							dateLayout.setTextViewText(R.id.texttype_text1_title, eTitle);
						}
						else
						{
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_normal);
						}
					}
				}
				else
				{	
					// No sticker: the layout depends on focus, today and the hasEvent flag from
					// arrHasEvent.
					if( hasFocus )
					{
						if( hasEvent )
						{
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_focus_event);
							
							//Open the day view for the tapped date
							if(sPosition == cellNumber+1 && bEnableFocusDay) {            
					            startCalendarDayViewActivity();
					            bEnableFocusDay = false;
			        		}

						}
						else
						{
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_focus);
						}
					}
					else if( isToday )
					{
						if( hasEvent )
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_today_event);
						else
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_today);
					} 
					else 
					{
						if( hasEvent )
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_normal_event);
						else
							dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_texttype_normal);
					}
				
					// All three title slots start empty, so a day with fewer than three events
					// leaves the rest blank.
					dateLayout.setTextViewText(R.id.texttype_text1_title, "");	
					dateLayout.setTextViewText(R.id.texttype_text2_title, "");	
					dateLayout.setTextViewText(R.id.texttype_text3_title, "");
					if (enable) 
					{
						// index counts matched events in scan order. The first three fill text1 to
						// text3, and each later one writes "+(mEventCount - 3)" into the count
						// label, so 5 events show three titles and "+2".
						int index = 0;
						for (Event eventDay : sDbEvent) 
						{
							Time tempTime = new Time();
					        tempTime.set(eventDay.startMillis);
						    if (eventDay.startDay == eventDay.endDay) 
							{
					            if (thisYear == tempTime.year && thisMonth == tempTime.month + 1) 
								{
									if (mThisDay == tempTime.monthDay || mThisDay == eventDay.holiday) 
									{
										// Contact entries show the part of the title after the
										// first '.', the same stripping as in the count scan
										// above.
										if (eventDay.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_BIRTHDAY || eventDay.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY || eventDay.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_OTHER || eventDay.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_CUSTOM) 
										{
											String full_title = eventDay.title.toString();
											int idx = full_title.indexOf(".");
											eTitle = full_title.substring(idx+1);
												if(index == 0)			
												{
													dateLayout.setTextViewText(R.id.texttype_text1_title, eTitle);
												}
												else if(index == 1)			
												{
													dateLayout.setTextViewText(R.id.texttype_text2_title, eTitle);
												}
												else if(index == 2)			
												{
													dateLayout.setTextViewText(R.id.texttype_text3_title, eTitle);
												}
												else
												{
													dateLayout.setTextViewText(R.id.texttype_text_title_count, "+"+Integer.toString(mEventCount-3));
												}
										}
										else
										{
												if(index == 0)			
												{
													dateLayout.setTextViewText(R.id.texttype_text1_title, eventDay.title);
												}
												else if(index == 1)			
												{
													dateLayout.setTextViewText(R.id.texttype_text2_title, eventDay.title);
												}
												else if(index == 2)			
												{
													dateLayout.setTextViewText(R.id.texttype_text3_title, eventDay.title);
												}
												else
												{
													dateLayout.setTextViewText(R.id.texttype_text_title_count, "+"+Integer.toString(mEventCount-3));
												}
										}
										index++;			
									}
					            } 
					        } 
							else 
							{
					            Time tempEndTime = new Time();
					            tempEndTime.set(eventDay.endMillis);
					            if ((thisYear == tempTime.year && thisMonth == tempTime.month + 1) || (thisYear == tempEndTime.year && thisMonth == tempEndTime.month + 1) ) 
								{
					                if ( (tempTime.monthDay <= mThisDay && mThisDay <= tempEndTime.monthDay) || mThisDay == eventDay.holiday) 
									{
										// Same multi-day match and contact-title rules as in the
										// count scan above.
										if(eventDay.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_BIRTHDAY || eventDay.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_ANNIVERSARY || eventDay.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_OTHER || eventDay.id == OtherEvent.CUSTOM_EVENT_ID_CONTACT_CUSTOM) 
										{
											String full_title = eventDay.title.toString();
											int idx = full_title.indexOf(".");
											eTitle = full_title.substring(idx+1);
												if(index == 0)			
												{
													dateLayout.setTextViewText(R.id.texttype_text1_title, eTitle);
												}
												else if(index == 1)			
												{
													dateLayout.setTextViewText(R.id.texttype_text2_title, eTitle);
												}
												else if(index == 2)			
												{
													dateLayout.setTextViewText(R.id.texttype_text3_title, eTitle);
												}
												else
												{
													dateLayout.setTextViewText(R.id.texttype_text_title_count, "+"+Integer.toString(mEventCount-3));
												}
										}	
										else
										{
												if(index == 0)			
												{
													dateLayout.setTextViewText(R.id.texttype_text1_title, eventDay.title);
												}
												else if(index == 1)			
												{
													dateLayout.setTextViewText(R.id.texttype_text2_title, eventDay.title);
												}
												else if(index == 2)			
												{
													dateLayout.setTextViewText(R.id.texttype_text3_title, eventDay.title);
												}
												else
												{
													dateLayout.setTextViewText(R.id.texttype_text_title_count, "+"+Integer.toString(mEventCount-3));
												}
										}			
										index++;			
									}
								}
							}
						}
					}
				}
			}
			else
			{
			// Any format other than 0 shows no titles, only focus, today or normal styling, with
			// the event variant when hasEvent is set.
			if (hasFocus) {
				if (hasEvent) {
					dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_focus_event);
				} else {
					dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_focus);
				}
			} else {
				if (isToday) {
					if (hasEvent) {
						dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_today_event);
					} else {
						dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_today);
					}
				} else {
					if (hasEvent) {
						dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_normal_event);
					} else {
						dateLayout = new RemoteViews(getPackageName(), R.layout.bigday_layout_normal);
					}
				}
			}
			}

			// Color and number apply to every big-layout variant; blank cells get color -1 and an
			// empty number.
			dateLayout.setTextColor(R.id.daytext, color);

			dateLayout.setTextViewText(R.id.daytext, dateNum);
		}
	return dateLayout;
}

	private void startCalendarDayViewActivity() {
	    String dataString = "content://com.android.calendar/time";
	    if (mStartMillis != 0) {
	        dataString += "/" + mStartMillis;
	    }
	    Uri data = Uri.parse(dataString);

	    Intent intent = new Intent();
	    intent.setAction(Intent.ACTION_VIEW);
	    intent.setComponent(CALENDAR_COMPONENT_NAME);
	    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK 
	            | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
	    intent.setData(data);
	    intent.putExtra("VIEW", "DAY");
	    startActivity(intent);
	}

	/**
	 * VZW and ATT providers never mark holidays here; otherwise the holiday_solar_ko and
	 * holiday_lunar_ko arrays are checked.
	 */
	private boolean isHoliday(Context context, int[] arrSrc) {
		if(HolidayData.getInstance().getProvider() == HolidayData.PROVIDER_VZW ||
		   HolidayData.getInstance().getProvider() == HolidayData.PROVIDER_ATT )
		{
			return false;
		}

		return HolidayData.getInstance().isHoliday_ko(context, arrSrc, R.array.holiday_solar_ko, R.array.holiday_lunar_ko);				 
	}	

	/**
	 * Same month arithmetic as updateView, but for the current sMonthMove only. Returns the column
	 * (0 = Sunday) of day 1 of that month; receiveIntent calls it after changing the offset.
	 */
	private int getDayOfWeekIndex() {

		TimeZone tz = TimeZone.getTimeZone(CalendarUtil.getInstance().getCurrentTimeZone(this));
		Calendar calendar = Calendar.getInstance(tz);	

		int year         	= calendar.get(Calendar.YEAR);		
		int month      		= (calendar.get(Calendar.MONTH) + 1); // Returns January~December[0~11]	

		int showYear  	= year  + ( sMonthMove / 12 );
		int showMonth 	= month + ( sMonthMove % 12 );

		if ( showMonth < 1 ) {
			showYear--;		
			showMonth += 12;
		}
		else if ( showMonth > 12 ) {
			showYear++;		
			showMonth -= 12;
		}	

		calendar.set(Calendar.YEAR,showYear);
		calendar.set(Calendar.MONTH, showMonth-1);	
		calendar.set(Calendar.DATE,1);

		return calendar.get(Calendar.DAY_OF_WEEK)-1;
	}

    /**
     * Cells in the given range get their own FOCUS intent with focus i + 1. All others share one
     * DAYCLEAR intent, which receiveIntent handles as a plain redraw.
     */
    private void initPendingButton(Context context, RemoteViews views, int start, int end) {
        if (views == null)
        	return;
        
        for (int i = 0; i < sDateViewIds.length; i++) {
            if (i >= start && i < end) {
                views.setOnClickPendingIntent(sDateViewIds[i], getDayIntent(context, i));
            } else {
                views.setOnClickPendingIntent(sDateViewIds[i], getDayIntentNotwork(context, i));
            }
        }
	}

    /**
     * Carries the current offset, from which receiveIntent subtracts one. Prev and next both use
     * request code 0, but their actions differ, so they stay separate PendingIntents.
     */
    private PendingIntent getPrevMonthIntent(Context context) {
    	Intent prevIntent = new Intent(ACTION_MONTH_CALENDAR_WIDGET_PREV_MONTH);
    	prevIntent.putExtra(EXTRA_MOVE_MONTH, sMonthMove);
        prevIntent.setComponent(new ComponentName(context, 
    			MonthCalendarLockscreenWidgetUpdateService.class));
        return PendingIntent.getService(context, 0, prevIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private PendingIntent getNextMonthIntent(Context context) {
    	Intent nextIntent = new Intent(ACTION_MONTH_CALENDAR_WIDGET_NEXT_MONTH);
    	nextIntent.putExtra(EXTRA_MOVE_MONTH, sMonthMove);
        nextIntent.setComponent(new ComponentName(context, 
    			MonthCalendarLockscreenWidgetUpdateService.class));
        return PendingIntent.getService(context, 0, nextIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Broadcast with no component, delivered to mReceiver through its UPDATE filter. The fixed
     * request code and flags let deInitReceiver and update() rebuild an equal PendingIntent to
     * cancel.
     */
    private PendingIntent getUpdateIntent(Context context) {
        Intent updateIntent = new Intent(ACTION_MONTH_CALENDAR_WIDGET_UPDATE);
        return PendingIntent.getBroadcast(context, 0, updateIntent, 0);
    }

    /**
     * The focus extra is 1-based to match sPosition, and the per-cell action keeps this
     * PendingIntent apart from those of the other cells.
     */
    private PendingIntent getDayIntent(Context context, int focus) {
        Intent dayIntent = new Intent(ACTION_MONTH_CALENDAR_DATE_CLICK[focus]);
        dayIntent.putExtra(EXTRA_FOCUS, focus + 1);
        dayIntent.putExtra(EXTRA_MOVE_MONTH, sMonthMove);
        dayIntent.setComponent(new ComponentName(context, 
    			MonthCalendarLockscreenWidgetUpdateService.class));
        return PendingIntent.getService(context, 0, dayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Every blank cell shares one PendingIntent because the action is the same, so the focus extra
     * of the last one built wins; receiveIntent does not read focus for this action.
     */
    private PendingIntent getDayIntentNotwork(Context context, int focus) {
        Intent dayIntent = new Intent(ACTION_MONTH_CALENDAR_WIDGET_CLEAR_EVENT);
        dayIntent.putExtra(EXTRA_FOCUS, focus + 1);
        dayIntent.putExtra(EXTRA_MOVE_MONTH, sMonthMove);
        dayIntent.setComponent(new ComponentName(context, 
    			MonthCalendarLockscreenWidgetUpdateService.class));
        return PendingIntent.getService(context, 0, dayIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

}
