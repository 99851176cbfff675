/*
 * Decides whether a Gregorian date, given as an int array of year, 1-based month and day, is a
 * holiday, and returns its name from a string-array resource. Korean dates are matched against
 * fixed solar month/day rules first. Only if those find nothing are they converted with
 * SkyLunarDateConvert and matched against lunar month/day rules. US dates use fixed days plus
 * nth-weekday rules read from Calendar. Every lookup returns an empty string for a non-holiday,
 * and the isHoliday methods only test that length.
 */
package com.almero.util;

import android.content.Context;
import android.text.format.Time;

import com.almero.app.widgetmonthcalendar.R;

import java.util.Calendar;

public class HolidayData {

	public static HolidayData mInstance = new HolidayData();
	public static HolidayData getInstance () { return mInstance; }

	public static int PROVIDER_KOREA = 1;
	public static int PROVIDER_VZW   = 2;
	public static int PROVIDER_ATT   = 3;
	
	public static boolean isShowHolidayEvent = true;
	
	public int nProvider = PROVIDER_KOREA;

	public void setProvider(int val) { nProvider = val; }
	public int  getProvider() { return nProvider; }

	/**
	 * Calendar months are 0-based, hence date[1]-1; the time of day kept from getInstance does not
	 * change the weekday.
	 */
	public boolean isSunday(Context c, int[] date) {
		Calendar mCal = Calendar.getInstance();
		mCal.set(date[0], date[1]-1, date[2]);
		return mCal.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY;
	}
	
	/**
	 * The lunar conversion runs only when the solar lookup returns empty, so a date that matches a
	 * solar rule never reaches the lunar tables.
	 */
	public boolean isHoliday_ko(Context c, int[] date, 
			int holiday_solar_ko_resID, int holiday_lunar_ko_resID) {
		boolean isHoliday = false;		
		String h1
			= getHolidaySolar_ko(c, date, holiday_solar_ko_resID);
		if (h1.length() > 0) {
			isHoliday = true;
		} else {
			String h2
				= getHolidayLunar_ko(c, date, holiday_lunar_ko_resID);
			if (h2.length() > 0) {
				isHoliday = true;
			}
		}
		return isHoliday;
	}
	
	public boolean isHoliday_us(Context c, int[] date, int holiday_solar_us_resID) {
		boolean isHoliday = false;		
		String h1 = getHolidaySolar_us(c, date, holiday_solar_us_resID);
		if (h1.length() > 0) {
			isHoliday = true;
		}
		return isHoliday;
	}
	/**
	 * Fields are read from a Calendar set to the date's millis. DAY_OF_WEEK_IN_MONTH is 1 for days
	 * 1-7, 2 for 8-14 and so on, so a rule like third Monday becomes two checks. For example,
	 * Monday January 15 gives 3 and picks index 1. The array needs at least ten entries.
	 */
	public String getHolidaySolar_us(Context c, int[] date, int holiday_solar_us_resID) {
		String sonholi = "";
		String[] sonholiarry = c.getResources().getStringArray(holiday_solar_us_resID);
		Time mTime = new Time(CalendarUtil.getInstance().getCurrentTimeZone(c));
		// Time.set takes day, 0-based month and year, the reverse of the array order.
		mTime.set(date[2], date[1]-1, date[0]);
		Calendar mCal = Calendar.getInstance();
		mCal.setFirstDayOfWeek(Calendar.SUNDAY);
		mCal.setTimeInMillis(mTime.normalize(true));
		if (date[1] == 1 && date[2] == 1)
			sonholi = sonholiarry[0];
		else if (date[1] == 1 && mCal.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 3
				&& mCal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
			sonholi = sonholiarry[1];
		else if (date[1] == 2 && mCal.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 3
				&& mCal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
			sonholi = sonholiarry[2];
		else if (date[1] == 5) {
			// Last Monday of May, derived from the weekday of May 31
			mTime.set(31, date[1]-1, date[0]);
			mCal.setTimeInMillis(mTime.normalize(true));
			int mLastDay = 31;
			// Example: if May 31 is a Wednesday (DAY_OF_WEEK 4), the Monday is 31 - (4 - 2) = 29;
			// a Sunday gives 25 and a Monday keeps 31.
			if (mCal.get(Calendar.DAY_OF_WEEK) > Calendar.MONDAY)
				mLastDay = 31 - (mCal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY);
			else if (mCal.get(Calendar.DAY_OF_WEEK) < Calendar.MONDAY)
				mLastDay = 25;
			if (date[2] == mLastDay)
				sonholi = sonholiarry[3];
		}
		else if (date[1] == 7 && date[2] == 4)
			sonholi = sonholiarry[4];
		else if (date[1] == 9 && mCal.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 1
				&& mCal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
			sonholi = sonholiarry[5];
		else if (date[1] == 10 && mCal.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 2
				&& mCal.get(Calendar.DAY_OF_WEEK) == Calendar.MONDAY)
			sonholi = sonholiarry[6];
		else if (date[1] == 11 && date[2] == 11)
			sonholi = sonholiarry[7];
		else if (date[1] == 11 && mCal.get(Calendar.DAY_OF_WEEK_IN_MONTH) == 4
				&& mCal.get(Calendar.DAY_OF_WEEK) == Calendar.THURSDAY)
			sonholi = sonholiarry[8];
		else if (date[1] == 12 && date[2] == 25)
			sonholi = sonholiarry[9];
		return sonholi;
	}
	/**
	 * Always empty, since no US lunar rules exist.
	 */
	public String getHolidayLunar_us(Context c, int[] date) {
		return "";
	}	
	/**
	 * One or two fixed days per listed month; other months return empty. The array needs at least
	 * eight entries.
	 */
	public String getHolidaySolar_ko(Context c, int[] date, int holiday_solar_ko_resID) {
		String sonholi = "";
		String[] sonholiarry = c.getResources().getStringArray(holiday_solar_ko_resID);
		switch (date[1])
		{
		case 1: {
			if (date[2] == 1) {
				sonholi = sonholiarry[0];
			}
			break;
		}
		case 3: {
			if (date[2] == 1) {
				sonholi = sonholiarry[1];
			}
			break;
		}
		case 5: {
			if (date[2] == 5) {
				sonholi = sonholiarry[2];
			}
			break;
		}
		case 6: {
			if (date[2] == 6) {
				sonholi = sonholiarry[3];
			}
			break;
		}
		case 8: {
			if (date[2] == 15) {
				sonholi = sonholiarry[4];
			}
			break;
		}
		case 10: {
			if (date[2] == 3) {
				sonholi = sonholiarry[5];
			}
			else if (date[2] == 9) {
				// October 9 counts only for years before 1991 or after 2012.
				if (date[0] < 1991 || date[0] > 2012)
					sonholi = sonholiarry[6];
			}
			break;
		}
		case 12: {
			if (date[2] == 25) {
				sonholi = sonholiarry[7];
			}
			break;
		}
		}
		return sonholi;
	}
	/**
	 * Converts the date to lunar in place, then matches lunar month and day; a date inside a leap
	 * month never matches. The array needs at least five entries.
	 */
	public String getHolidayLunar_ko(Context c, int[] date, int holiday_lunar_ko_resID) {
		String Moonholi = "";
		String[] moonholiarry = c.getResources().getStringArray(holiday_lunar_ko_resID);
		SkyLunarDate lunar = new SkyLunarDate();
		lunar.solarYear = (short)date[0];
		lunar.solarMonth = (byte)date[1];
		lunar.solarDay = (byte)date[2];
		SkyLunarDateConvert.convertDate(lunar, true);
		if (!lunar.isLeapMonth) {
			// A month code of 1 is taken as 29 days and 2 as 30. Any other code leaves lastDay at
			// 0, which no lunar day equals, so the month-12 rule cannot match.
			int monthCode = SkyLunarTable.getLunarMax(lunar.lunarYear, lunar.lunarMonth);
			int lastDay = 0;
			if (monthCode == 1)
				lastDay = 29;
			else if (monthCode == 2)
				lastDay = 30;
			switch (lunar.lunarMonth)
			{
			case 1: {
				if (lunar.lunarDay == 1) {
					Moonholi = moonholiarry[0];
				} else if (lunar.lunarDay == 2) {
					Moonholi = moonholiarry[1];
				}
				break;
			}
			case 4: {
				if (lunar.lunarDay == 8) {
					Moonholi = moonholiarry[2];
				}
				break;
			}
			// Days 14 and 16 share index 4 while day 15 uses index 3, so the three days report two
			// names.
			case 8: {
				if (lunar.lunarDay == 14) {
					Moonholi = moonholiarry[4];
				} else if (lunar.lunarDay == 15) {
					Moonholi = moonholiarry[3];
				} else if (lunar.lunarDay == 16) {
					Moonholi = moonholiarry[4];
				}
				break;
			}
			// The last day of month 12 reuses index 1, the name also given to lunar 1/2, so both
			// days beside 1/1 report it.
			case 12: {
				if (lastDay == lunar.lunarDay) {
					Moonholi = moonholiarry[1];
				}
				break;
			}
			}
		}
		return Moonholi;
	}
	
	/**
	 * Same rules as the resource-ID overload, always reading R.array.holiday_solar_ko.
	 */
	public String getHolidaySolar_ko(Context c, int[] date) {
		String sonholi = "";
		String[] sonholiarry = c.getResources().getStringArray(R.array.holiday_solar_ko);
		switch (date[1])
		{
		case 1: {
			if (date[2] == 1) {
				sonholi = sonholiarry[0];
			}
			break;
		}
		case 3: {
			if (date[2] == 1) {
				sonholi = sonholiarry[1];
			}
			break;
		}
		case 5: {
			if (date[2] == 5) {
				sonholi = sonholiarry[2];
			}
			break;
		}
		case 6: {
			if (date[2] == 6) {
				sonholi = sonholiarry[3];
			}
			break;
		}
		case 8: {
			if (date[2] == 15) {
				sonholi = sonholiarry[4];
			}
			break;
		}
		case 10: {
			if (date[2] == 3) {
				sonholi = sonholiarry[5];
			}
			else if (date[2] == 9) {
				if (date[0] < 1991 || date[0] > 2012)
					sonholi = sonholiarry[6];
			}
			break;
		}
		case 12: {
			if (date[2] == 25) {
				sonholi = sonholiarry[7];
			}
			break;
		}
		}
		return sonholi;
	}
	/**
	 * Same rules as the resource-ID overload with R.array.holiday_lunar_ko; a null context skips
	 * conversion and returns empty.
	 */
	public String getHolidayLunar_ko(Context c, int[] date) {
		String Moonholi = "";
		if (c != null) {
		String[] moonholiarry = c.getResources().getStringArray(R.array.holiday_lunar_ko);
		SkyLunarDate lunar = new SkyLunarDate();
		lunar.solarYear = (short)date[0];
		lunar.solarMonth = (byte)date[1];
		lunar.solarDay = (byte)date[2];
		SkyLunarDateConvert.convertDate(lunar, true);
		if (!lunar.isLeapMonth) {
			int monthCode = SkyLunarTable.getLunarMax(lunar.lunarYear, lunar.lunarMonth);
			int lastDay = 0;
			if (monthCode == 1)
				lastDay = 29;
			else if (monthCode == 2)
				lastDay = 30;
			switch (lunar.lunarMonth)
			{
			case 1: {
				if (lunar.lunarDay == 1) {
					Moonholi = moonholiarry[0];
				} else if (lunar.lunarDay == 2) {
					Moonholi = moonholiarry[1];
				}
				break;
			}
			case 4: {
				if (lunar.lunarDay == 8) {
					Moonholi = moonholiarry[2];
				}
				break;
			}
			case 8: {
				if (lunar.lunarDay == 14) {
					Moonholi = moonholiarry[4];
				} else if (lunar.lunarDay == 15) {
					Moonholi = moonholiarry[3];
				} else if (lunar.lunarDay == 16) {
					Moonholi = moonholiarry[4];
				}
				break;
			}
			case 12: {
				if (lastDay == lunar.lunarDay) {
					Moonholi = moonholiarry[1];
				}
				break;
			}
			}
		}
		}
		return Moonholi;
	}	
	
}
