/*
 * HolidayData's Korean lunar and solar holiday tables and its US floating holidays are checked
 * against known dates. Each date is passed as {year, month, day} with a 1-based month, and an
 * empty string means no holiday on that day. The lunar and solar helpers fix the resource arrays
 * so each assertion names only the date.
 */
package com.almero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.almero.app.widgetmonthcalendar.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HolidayDataTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    private final HolidayData mHolidays = HolidayData.getInstance();

    private String lunar(int y, int m, int d) {
        return mHolidays.getHolidayLunar_ko(mContext, new int[] { y, m, d }, R.array.holiday_lunar_ko);
    }

    private String solar(int y, int m, int d) {
        return mHolidays.getHolidaySolar_ko(mContext, new int[] { y, m, d }, R.array.holiday_solar_ko);
    }

    @Test
    public void koreanLunarHolidaysIncludeTheEveFromTheTwelfthMonthsLength() {
        // Lunar 2023 month 12 has 30 days: its last day 2024-02-09 is the eve
        assertEquals("Seollal holiday", lunar(2024, 2, 9));
        // Seollal covers three days: the eve, the day itself and the day after.
        assertEquals("Seollal", lunar(2024, 2, 10));
        assertEquals("Seollal holiday", lunar(2024, 2, 11));
        assertEquals("", lunar(2024, 2, 8));
        // Lunar 2024 month 12 has 29 days: the eve is 2025-01-28
        assertEquals("Seollal holiday", lunar(2025, 1, 28));
        // The day before a 29-day month's last day is not part of the span.
        assertEquals("", lunar(2025, 1, 27));
        // Chuseok on lunar 8/15 is 2024-09-17, with the days on either side as holidays.
        assertEquals("Chuseok holiday", lunar(2024, 9, 16));
        assertEquals("Chuseok", lunar(2024, 9, 17));
        assertEquals("Chuseok holiday", lunar(2024, 9, 18));
        // Lunar 4/8 of 2024 falls on 15 May.
        assertEquals("Buddha's Birthday", lunar(2024, 5, 15));
        // Leap month 4 of 2020 is no Buddha's Birthday
        assertEquals("", lunar(2020, 5, 30));
        // isHoliday_ko is true when either the solar or the lunar table has the date.
        assertTrue(mHolidays.isHoliday_ko(mContext, new int[] { 2024, 9, 17 },
                R.array.holiday_solar_ko, R.array.holiday_lunar_ko));
    }

    @Test
    public void koreanSolarHolidaysKeepHangulDayOutside1991To2012() {
        assertEquals("Liberation Day", solar(2024, 8, 15));
        assertEquals("Hangul Day", solar(1990, 10, 9));
        // 2000 falls inside the years without Hangul Day, while 1990 and 2013 fall outside them.
        assertEquals("", solar(2000, 10, 9));
        assertEquals("Hangul Day", solar(2013, 10, 9));
        // An ordinary weekday gives false from both tables.
        assertFalse(mHolidays.isHoliday_ko(mContext, new int[] { 2024, 3, 2 },
                R.array.holiday_solar_ko, R.array.holiday_lunar_ko));
    }

    @Test
    public void usFloatingHolidaysFallOnTheirWeekday() {
        // These dates are the fourth Thursday of November, the last Monday of May and the third
        // Monday of January in 2024. 20 May is the Monday before Memorial Day, so it checks that
        // the rule picks the last Monday.
        int[] thanksgiving = { 2024, 11, 28 };
        assertEquals("Thanksgiving Day", mHolidays.getHolidaySolar_us(mContext, thanksgiving, R.array.holiday_solar_us));
        assertEquals("Memorial Day",
                mHolidays.getHolidaySolar_us(mContext, new int[] { 2024, 5, 27 }, R.array.holiday_solar_us));
        assertEquals("", mHolidays.getHolidaySolar_us(mContext, new int[] { 2024, 5, 20 }, R.array.holiday_solar_us));
        assertEquals("Martin Luther King Jr. Day",
                mHolidays.getHolidaySolar_us(mContext, new int[] { 2024, 1, 15 }, R.array.holiday_solar_us));
    }
}
