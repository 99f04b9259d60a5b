/*
 * Answers calendar questions about pairs of dates and formats dates and times as strings. Every
 * comparison builds Calendar instances in the default time zone and compares their fields, so two
 * instants can fall on different days depending on the device's zone.
 */
package com.zalbetia.util;

import android.content.Context;

import com.imchat.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateUtil {

	/**
	 * Compares week numbers with Monday as first day, and the weekday positions from DAY_OF_WEEK counted from Monday.
	 * True only when date1 falls on a later weekday.
	 */
	public static boolean isSameWeekAndAfter(Date date1, Date date2) {

		Calendar calendar1 = Calendar.getInstance();

		// Set before setTime so that WEEK_OF_YEAR is computed with weeks starting on Monday on
		// both calendars.
		calendar1.setFirstDayOfWeek(Calendar.MONDAY);

		Calendar calendar2 = Calendar.getInstance();

		calendar2.setFirstDayOfWeek(Calendar.MONDAY);

		calendar1.setTime(date1);

		calendar2.setTime(date2);

		boolean sameWeek = calendar1.get(Calendar.WEEK_OF_YEAR) == calendar2
				.get(Calendar.WEEK_OF_YEAR);

		// Adding 5 and taking mod 7 turns DAY_OF_WEEK (Sunday 1 to Saturday 7) into Monday 0
		// through Sunday 6: Monday gives 7 % 7 = 0, and Sunday gives 6 % 7 = 6.
		return sameWeek
				&& (calendar1.get(Calendar.DAY_OF_WEEK) + 5) % 7 > (calendar2
						.get(Calendar.DAY_OF_WEEK) + 5) % 7;

	}

	/**
	 * Maps the day of week to a localized string resource; the result is empty only if no case
	 * matches.
	 */
	public static String getWeekdayName(Date d, Context context) {

		String result = "";

		Calendar calendar = Calendar.getInstance();

		calendar.setTime(d);

		switch (calendar.get(Calendar.DAY_OF_WEEK))

		{

		case Calendar.MONDAY:
			result = context.getString(R.string.monday);

			break;

		case Calendar.TUESDAY:
			result = context.getString(R.string.tuesday);

			break;

		case Calendar.WEDNESDAY:
			result = context.getString(R.string.wednesday);

			break;

		case Calendar.THURSDAY:
			result = context.getString(R.string.thursday);

			break;

		case Calendar.FRIDAY:
			result = context.getString(R.string.friday);

			break;
		case Calendar.SATURDAY:
			result = context.getString(R.string.saturday);

			break;

		case Calendar.SUNDAY:
			result = context.getString(R.string.sunday);

			break;

		}

		return result;

	}

	public static String formatTime(Date d) {

		String result = "";

		// A null date yields an empty string instead of an exception; the output is 24-hour hours
		// and minutes, such as 14:05.
		if (d != null) {

			SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
			result = sdf.format(d);

		}

		return result;

	}

	public static boolean isSameDay(Date date1, Date date2) {

		Calendar calendar1 = Calendar.getInstance();

		calendar1.setTime(date1);

		Calendar calendar2 = Calendar.getInstance();

		calendar2.setTime(date2);

		boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2
				.get(Calendar.YEAR);

		return sameYear
				&& calendar1.get(Calendar.DAY_OF_YEAR) == calendar2
						.get(Calendar.DAY_OF_YEAR);

	}

	public static boolean isSameDatePrefix(String date1, String date2) {
		// Compares only the first eight characters; a null or shorter string on either side
		// returns false.
		if (date1 != null && date1.length() >= 8) {
			if (date2 != null && date2.length() >= 8) {
				return date1.substring(0, 8).equals(date2.substring(0, 8));
			} else {
				return false;
			}
		} else
			return false;
	}

	public static String formatTime(long time) {

		String result = "";

		Date d = new Date(time);

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
		result = sdf.format(d);

		return result;

	}

	/**
	 * The pattern goes straight to SimpleDateFormat, which throws IllegalArgumentException for an
	 * invalid one.
	 */
	public static String formatDate(long time, String format) {

		String result = "";

		Date d = new Date(time);

		SimpleDateFormat sdf = new SimpleDateFormat(format);
		result = sdf.format(d);

		return result;

	}

	public static boolean isSameYear(Date date1, Date date2) {
		Calendar calendar1 = Calendar.getInstance();

		Calendar calendar2 = Calendar.getInstance();

		calendar1.setTime(date1);

		calendar2.setTime(date2);

		return calendar1.get(Calendar.YEAR) == calendar2.get(Calendar.YEAR);
	}

	public static boolean isYesterday(Date today, Date yesterday) {

		Calendar calendar1 = Calendar.getInstance();

		calendar1.setTime(today);

		Calendar calendar2 = Calendar.getInstance();

		calendar2.setTime(yesterday);

		boolean sameYear = calendar1.get(Calendar.YEAR) == calendar2
				.get(Calendar.YEAR);

		// True only when both dates share a calendar year and the first's day of year is exactly
		// one greater, for example day 45 and day 44.
		return sameYear
				&& (calendar1.get(Calendar.DAY_OF_YEAR) - calendar2
						.get(Calendar.DAY_OF_YEAR)) == 1;

	}

}
