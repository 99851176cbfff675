/*
 * Converts dates between the Gregorian calendar and a table-driven lunar calendar through one day
 * count in which 1601/1/1 is day 1. Solar-to-lunar subtracts BASE_PASSED, strips whole lunar years
 * with g_daysAccm, then walks that year's months by their SkyLunarTable codes, visiting a leap
 * month right after its regular month. Lunar-to-solar rebuilds the same count from those tables
 * and peels off Gregorian years and months. Out-of-range years are logged and return false, while
 * bad months or days fail junit Assert checks, which throw.
 */
package com.almero.util;

import android.util.Log;

import junit.framework.Assert;

public class SkyLunarDateConvert {

	static final int SOLAR_BASE_YEAR   = 1601;
	static final int SOLAR_MAX_YEAR    = 4600;

	// Solar days passed from 1601/1/1 up to 1841/1/22
	static final int BASE_PASSED = 87680;

	private static byte[] solarDays = { 31, 28, 31, 30,
			31, 30, 31, 31, 30, 31, 30, 31 };

	// Accumulated day counts of the lunar years starting from 1841
	private static int g_daysAccm[] = {
	383, 737, 1121, 1476, 1830, 2214, 2569, 2923, 3307, 3661, 4045, 4399, 4754, 5138, 5492, 5847, 6231, 6585, 6939,
			7323, 7677, 8061, 8416, 8770, 9154, 9509, 9863, 10246, 10600, 10984, 11339, 11694, 12078, 12432, 12786,
			13170, 13524, 13878, 14262, 14617, 15001, 15356, 15710, 16094, 16448, 16802, 17186, 17540, 17895, 18279,
			18634, 19018, 19372, 19726, 20109, 20464, 20818, 21202, 21557, 21941, 22295, 22650, 23033, 23387, 23742,
			24126, 24480, 24835, 25219, 25573, 25957, 26311, 26665, 27049, 27404, 27758, 28142, 28497, 28881, 29235,
			29589, 29973, 30327, 30681, 31066, 31420, 31775, 32159, 32513, 32896, 33250, 33605, 33989, 34344, 34698,
			35082, 35436, 35820, 36174, 36528, 36912, 37267, 37622, 38006, 38360, 38714, 39098, 39452, 39836, 40190,
			40545, 40929, 41284, 41638, 42022, 42376, 42760, 43114, 43468, 43852, 44207, 44561, 44945, 45300, 45653,
			46037, 46392, 46776, 47130, 47485, 47869, 48223, 48577, 48961, 49315, 49699, 50053, 50408, 50792, 51147,
			51501, 51885, 52239, 52623, 52977, 53331, 53716, 54070, 54425, 54809, 55163, 55517, 55900, 56255, 56639,
			56994, 57348, 57732, 58086, 58440, 58824, 59178, 59533, 59917, 60271, 60656, 61010, 61364, 61748, 62102,
			62456, 62840, 63195, 63579, 63933, 64288, 64672, 65026, 65380, 65764, 66118, 66473, 66857, 67211, 67595,
			67950, 68304, 68687, 69042, 69396, 69780, 70135, 70519, 70873, 71227, 71611, 71965, 72319, 72703, 73058,
			73413, 73797, 74151, 74535, 74889, 75243, 75627, 75981, 76336, 76720, 77075, 77459, 77813, 78167, 78550,
			78905, 79259, 79643, 79998, 80353, 80736, 81090, 81474, 81828, 82183, 82567, 82921, 83276, 83660,
			84014, 84398, 84752, 85106, 85490, 85845, 86199, 86583, 86938, 87292, 87676, 88030, 88414, 88768, 89123,
			89507, 89861, 90216, 90600, 90953, 91337, 91691, 92046, 92430, 92785, 93139, 93523, 93877, 94231, 94615 };

	/**
	 * Solar input must lie in 1841/1/23 to 2099/12/31, and lunar input only in years 1841-2099;
	 * day 1 of the lunar tables is solar 1841/1/23.
	 */
	private static boolean checkValidToConvert(short nYear, byte nMonth,
			byte nDay, boolean isSolar) {
		if (isSolar) {
			if (nYear < SkyLunarDate.LUNAR_BASE_YEAR
					|| nYear > SkyLunarDate.LUNAR_MAX_YEAR) {
				Log.e("XLunarDate", "Input date" + nYear + "/" + nMonth + "/"
						+ nDay);
				Log
						.e(
								"XLunarDate",
								"The valid date : 1841/1/23 ~ 2099/12/31");
				return false;
			}
			if (nYear == SkyLunarDate.LUNAR_BASE_YEAR && nMonth == 1
					&& nDay < 23) {
				Log.e("XLunarDate", "Input date" + nYear + "/" + nMonth + "/"
						+ nDay);
				Log
						.e(
								"XLunarDate",
								"less than the valid Date : 1841/1/23 ~ 2099/12/31");
				return false;
			}
		} else {
			if (nYear < SkyLunarDate.LUNAR_BASE_YEAR
					|| nYear > SkyLunarDate.LUNAR_MAX_YEAR) {
				Log.e("XLunarDate", "Input date" + nYear + "/" + nMonth + "/"
						+ nDay);
				Log
						.e(
								"XLunarDate",
								"The valid date : 1841/1/23 ~ 2099/12/31");
				return false;
			}
		}

		return true;
	}

	/**
	 * An out-of-range year, month or day throws via Assert; only a day beyond the month's length,
	 * or a zero length, returns false.
	 */
	static boolean isValidDay(short year, byte month, byte day,	boolean isSolar, boolean isLeapMonth) {
		Assert.assertTrue("Invalid Year(1601 ~ 4600) : " + year, year > 1601 && year < 4600);
		Assert.assertTrue("Invalid Month(1 ~ 12) : " + month, month > 0 && month < 13);
		Assert.assertTrue("Invalid Day(1~31) : " + day, day > 0 && day < 32);

		byte maxDay = getDaysOfMonth(year, month, isSolar, isLeapMonth);

		if (maxDay == 0 || day > maxDay)
			return false;

		return true;
	}

	/**
	 * Lunar codes as read here: a regular month has 29 days for codes 1, 3 and 4, else 30. Codes
	 * above 2 add a leap month after it, of 29 days for 3 and 5 and 30 for 4 and 6. Requesting a
	 * leap month with code 2 or less fails an assertion.
	 */
	static private byte getDaysOfMonth(short year, byte month,	boolean isSolar, boolean isLeapMonth) {
		Assert.assertTrue("Invalid Year(1601 ~ 4600) : " + year, year >= 1601 && year <= 4600);
		Assert.assertTrue("Invalid Month(1 ~ 12) : " + month, month > 0 && month < 13);
		byte daysOfMonth = 0;

		if (isSolar) {
			daysOfMonth = solarDays[month-1];

			if (month == 2) {
				if (year % 4 == 0 && (year % 100 != 0 || year % 400 == 0))
					++daysOfMonth;
			}
		} else {
			Assert.assertTrue("Invalid Lunar Year(1841 ~ 2099) : " + year, year >= 1841 && year <= 2099);

			byte lunarData = SkyLunarTable.getLunarTable((short) (year - SkyLunarDate.LUNAR_BASE_YEAR), (byte) (month - 1));

			if (isLeapMonth && lunarData <= 2) {
				Assert.assertTrue("That is not LeapMonth year/month : " + year + "/" + month, false);
			}

			if (!isLeapMonth) {
				switch (lunarData) {
				case 1:
				case 3:
				case 4:
					daysOfMonth = 29;
					break;
				default:
					daysOfMonth = 30;
					break;
				}
			} else {
				switch (lunarData) {
				case 3:
				case 5:
					daysOfMonth = 29;
					break;
				case 4:
				case 6:
					daysOfMonth = 30;
					break;
				}
			}
		}

		return daysOfMonth;
	}

	private static boolean checkValidDate(short nYear, byte nMonth, byte nDay,
			boolean isSolar, boolean isLeapMonth) {
		if (!checkValidToConvert(nYear, nMonth, nDay, isSolar)) {
			return false;
		}

		if (!isValidDay(nYear, nMonth, nDay, isSolar, isLeapMonth)) {
			return false;
		}

		return true;
	}

	/**
	 * Whole years since 1601 add 365 days each plus their Gregorian leap days, then earlier months
	 * and the day are added; e.g. 1602/1/1 gives 365 + 1 = 366. Returns -1 for a day past its
	 * month.
	 */
	static private int getPassedSolarDays(short year, byte month, byte day) {
		Assert.assertTrue("Invalid Year(1601 ~ 4600) : " + year, year >= 1601 && year <= 4600);

		if (!isValidDay(year, month, day, true, false))
			return -1;

		int total = (year - 1601) * 365 + (year - 1601) / 4 - (year - 1601) / 100 + (year - 1601) / 400;

		for (byte i = 1; i < month; i++)
			total += getDaysOfMonth(year, i, true, false);

		total += day;

		return total;
	}

	/**
	 * Example: 1841/1/23 counts 87681 days, which is 1 after BASE_PASSED. That is not above any
	 * g_daysAccm entry, so lyear stays 0 and the month walk yields lunar 1841/1/1.
	 */
	private static boolean convert_SolarToLunar(SkyLunarDate date) {
		if (!checkValidDate(date.solarYear, date.solarMonth, date.solarDay, true, false))
			return false;

		int total = getPassedSolarDays(date.solarYear, date.solarMonth, date.solarDay);

		if (total == -1)
			return false;
		else
			total -= BASE_PASSED;

		// Scans down for the largest lyear whose earlier years' total lies below the count and
		// subtracts it, leaving the 1-based day in that lunar year; e.g. 384 exceeds the first
		// entry 383, giving lyear 1 and day 1.
		short lyear = 259;
		while (lyear != 0) {
			if (total > g_daysAccm[lyear - 1]) {
				total -= g_daysAccm[lyear - 1];
				break;
			}

			lyear--;
		}

		// True on a regular month and false on the leap month that follows it; it picks which
		// length getDaysOfMonth returns.
		boolean isNewMonth = true;
		byte lmonth = 0;
		while (true) {
			byte lunarData = SkyLunarTable.getLunarTable(lyear, lmonth);
			byte lday = getDaysOfMonth((short) (lyear + SkyLunarDate.LUNAR_BASE_YEAR), (byte) (lmonth + 1), false, !isNewMonth);

			boolean isLeapMonth;
			if (!isNewMonth && lunarData > 2)
				isLeapMonth = true;
			else
				isLeapMonth = false;

			if (total > lday) {
				total -= lday;
				// A month with a leap month is walked twice: the regular month, then its leap month
				if (lunarData > 2 && isNewMonth) {
					isNewMonth = false;
					continue;
				}

				lmonth++;
				isNewMonth = true;
				continue;
			}

			lday = (byte) total;

			date.lunarYear = (short) (lyear + SkyLunarDate.LUNAR_BASE_YEAR);
			date.lunarMonth = (byte) (lmonth + 1);
			date.lunarDay = lday;
			date.isLeapMonth = isLeapMonth;

			break;
		}

		return true;
	}

	/**
	 * No range check here; the count is rebuilt from BASE_PASSED, earlier lunar years and earlier
	 * months. Example: lunar 1841/1/1 gives 87680 + 1 = 87681, which maps back below to solar
	 * 1841/1/23.
	 */
	private static boolean convert_LunarToSolar(SkyLunarDate date) {
		short syear = (short) (date.lunarYear - SkyLunarDate.LUNAR_BASE_YEAR);
		byte smonth;
		byte sday = 0;
		int total = BASE_PASSED;

		if (syear != 0)
			total += g_daysAccm[syear - 1];

		// Codes 3 to 6 add the month and its leap month together: 58 = 29+29, 59 = 29+30 or 30+29,
		// and 60 = 30+30.
		for (smonth = 0; smonth < date.lunarMonth - 1; smonth++) {
			byte lunarData = SkyLunarTable.getLunarTable(syear, smonth);

			if (lunarData == 1)
				total += 29;
			else if (lunarData == 2)
				total += 30;
			else if (lunarData == 3)
				total += 58;
			else if (lunarData == 4 || lunarData == 5)
				total += 59;
			else if (lunarData == 6)
				total += 60;
		}

		// A leap-month date first skips the regular month of that number, which has 29 days for
		// codes 3 and 4 and 30 for 5 and 6.
		if (date.isLeapMonth) {
			byte lunarData = SkyLunarTable.getLunarTable(syear, (byte) (date.lunarMonth - 1));
			if (lunarData == 3 || lunarData == 4)
				total += 29;
			else if (lunarData == 5 || lunarData == 6)
				total += 30;
		}

		total += date.lunarDay;

		int yearEndDays;
		// Dividing by 365 ignores leap days and the +1 adds another year, so the guess tends to
		// run high. The loop then steps down until Jan 1 of syear is at or before the count. E.g.
		// 87681 guesses 1842, whose Jan 1 is 88024, so it settles on 1841, whose Jan 1 is 87659.
		syear = (short) (total / 365 + 1601 + 1);

		while (true) {
			Assert.assertTrue(syear >= 1601 && syear <= 4600);
			yearEndDays = getPassedSolarDays(syear, (byte) 12, (byte) 31);
			if (total == yearEndDays) {
				Assert.assertTrue(syear - 1 >= 1601 && syear - 1 <= 4600);
				total -= getPassedSolarDays((short) (syear - 1), (byte) 12, (byte) 31);
				break;
			} else if (total > yearEndDays) {
				int days_of_year = 365;
				syear++;

				if (syear % 4 == 0) {
					if (syear % 100 != 0 || syear % 400 == 0)
						days_of_year = 366;
				}

				if ((total - yearEndDays) <= days_of_year) {
					Assert.assertTrue(syear - 1 >= 1601 && syear - 1 <= 4600);
					total -= getPassedSolarDays((short) (syear - 1), (byte) 12,
							(byte) 31);
					break;
				}
			} else {
				Assert.assertTrue(syear >= 1601 && syear <= 4600);
				if (getPassedSolarDays(syear, (byte) 1, (byte) 1) <= total) {
					Assert.assertTrue(syear - 1 >= 1601 && syear - 1 <= 4600);
					total -= getPassedSolarDays((short) (syear - 1), (byte) 12,
							(byte) 31);
					break;
				}

				syear--;
			}
		}

		// The count minus the previous year's end is the 1-based day of the year, e.g. 87681 -
		// 87658 = 23; whole months are then removed until it fits, here giving January 23.
		for (smonth = 1; smonth <= 12; smonth++) {
			sday = getDaysOfMonth(syear, smonth, true, false);

			if (total > sday)
				total -= sday;
			else {
				sday = (byte) total;
				break;
			}
		}

		if (isValidDay(syear, smonth, sday, true, false)) {
			date.solarYear = syear;
			date.solarMonth = smonth;
			date.solarDay = sday;
		} else
			return false;

		return true;
	}

	/**
	 * true fills the lunar fields from the solar ones and false does the reverse; on a false
	 * result the date is left unchanged.
	 */
	public static boolean convertDate(SkyLunarDate date, boolean toLunar) {
		boolean	fRet;

		if (toLunar)
			fRet = convert_SolarToLunar(date);
		else
			fRet = convert_LunarToSolar(date);

		return fRet;
	}
}
