/*
 * Mutable holder of one date in both calendars: callers set one side and
 * SkyLunarDateConvert.convertDate writes the other in place; the constructor zeroes every field.
 */
package com.almero.util;

@SuppressWarnings("unused")
public class SkyLunarDate {

    public static final short LUNAR_BASE_YEAR = 1841;

    public static final short LUNAR_MAX_YEAR = 2099;

    public SkyLunarDate ()
    {
        solarYear     = 0;
        solarMonth    = 0;
        solarDay      = 0;

        lunarYear     = 0;
        lunarMonth    = 0;
        lunarDay      = 0;
        isLeapMonth   = false;
    }
    public short solarYear;
    public byte solarMonth;
    public byte solarDay;

    public boolean	isLeapMonth;
    public short lunarYear;
    public byte lunarMonth;
    public byte lunarDay;
}
