/*
 * Checks that SkyLunarDateConvert.convertDate turns solar fields into lunar fields when the flag
 * is true, and back again when it is false. It returns false for dates outside its table. toLunar
 * fills the solar fields and asserts success. assertLunar checks a known lunar date and then
 * converts it back to the starting solar date. The exhaustive test walks every solar day from
 * 1841-01-23 to the end of 2099, checking lunar continuity and the round trip.
 */
package com.almero.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SkyLunarDateConvertTest {

    private static SkyLunarDate toLunar(int y, int m, int d) {
        SkyLunarDate date = new SkyLunarDate();
        date.solarYear = (short) y;
        date.solarMonth = (byte) m;
        date.solarDay = (byte) d;
        // A refused date fails here rather than leaving unset lunar fields to be compared.
        assertTrue(SkyLunarDateConvert.convertDate(date, true));
        return date;
    }

    private static void assertLunar(int y, int m, int d, int ly, int lm, int ld, boolean leap) {
        SkyLunarDate date = toLunar(y, m, d);
        // The solar date labels every failure message, so a mismatch names the day.
        String at = y + "-" + m + "-" + d;
        assertEquals(at, ly, date.lunarYear);
        assertEquals(at, lm, date.lunarMonth);
        assertEquals(at, ld, date.lunarDay);
        assertEquals(at, leap, date.isLeapMonth);

        // A fresh object means the solar fields can only come from the reverse conversion.
        SkyLunarDate back = new SkyLunarDate();
        back.lunarYear = (short) ly;
        back.lunarMonth = (byte) lm;
        back.lunarDay = (byte) ld;
        back.isLeapMonth = leap;
        assertTrue(SkyLunarDateConvert.convertDate(back, false));
        assertEquals(at, y, back.solarYear);
        assertEquals(at, m, back.solarMonth);
        assertEquals(at, d, back.solarDay);
    }

    @Test
    public void knownKoreanDatesConvertBothWays() {
        assertLunar(2024, 2, 10, 2024, 1, 1, false);
        assertLunar(2024, 9, 17, 2024, 8, 15, false);
        // 2020 has a leap fourth month: 23 May is its first day, while 22 May is the 30th of the
        // ordinary fourth month.
        assertLunar(2020, 5, 23, 2020, 4, 1, true);
        assertLunar(2020, 5, 22, 2020, 4, 30, false);
        assertLunar(1997, 2, 8, 1997, 1, 1, false);
        // This crosses the lunar year boundary: 7 February 1997 is the 30th of month 12 of 1996.
        assertLunar(1997, 2, 7, 1996, 12, 30, false);
        assertLunar(2028, 1, 27, 2028, 1, 1, false);
        // The first day the table covers, and the start of the exhaustive walk.
        assertLunar(1841, 1, 23, 1841, 1, 1, false);
    }

    @Test
    public void datesOutsideTheTableAreRefused() {
        SkyLunarDate date = new SkyLunarDate();
        // 2100 lies past the table's last year.
        date.solarYear = 2100;
        date.solarMonth = 1;
        date.solarDay = 1;
        assertFalse(SkyLunarDateConvert.convertDate(date, true));
    }

    @Test
    public void everyDayFrom1841To2099ConvertsAndComesBack() {
        // A UTC calendar keeps the day-by-day walk free of the default zone's rules.
        Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
        cal.clear();
        cal.set(1841, Calendar.JANUARY, 23);
        // The zeros are never compared, because the first day is lunar day 1.
        int lastYear = 0, lastMonth = 0, lastDay = 0;
        while (cal.get(Calendar.YEAR) <= 2099) {
            int y = cal.get(Calendar.YEAR), m = cal.get(Calendar.MONTH) + 1, d = cal.get(Calendar.DAY_OF_MONTH);
            SkyLunarDate date = toLunar(y, m, d);
            // Each day is the next lunar day: the same month a day on, or day 1 of a new month
            if (date.lunarDay != 1) {
                assertEquals(y + "-" + m + "-" + d, lastDay + 1, date.lunarDay);
                assertEquals(lastMonth, date.lunarMonth);
                assertEquals(lastYear, date.lunarYear);
            }
            lastYear = date.lunarYear;
            lastMonth = date.lunarMonth;
            lastDay = date.lunarDay;

            SkyLunarDate back = new SkyLunarDate();
            back.lunarYear = date.lunarYear;
            back.lunarMonth = date.lunarMonth;
            back.lunarDay = date.lunarDay;
            back.isLeapMonth = date.isLeapMonth;
            assertTrue(SkyLunarDateConvert.convertDate(back, false));
            // Dates are packed as yyyymmdd for one comparison; for example, 2024-9-17 becomes
            // 20240917.
            assertEquals(y + "-" + m + "-" + d, y * 10000 + m * 100 + d,
                    back.solarYear * 10000 + back.solarMonth * 100 + back.solarDay);
            cal.add(Calendar.DAY_OF_MONTH, 1);
        }
        // The walk ends on 31 December 2099, which is still in lunar year 2099.
        assertEquals(2099, lastYear);
    }
}
