/*
 * Formats times and compares dates using Calendar and SimpleDateFormat in the default time zone.
 * Every call creates its own Calendar or formatter, so no formatter state is shared between
 * threads. Compact timestamps use the yyyyMMddHHmmss form that formatTimestamp produces and
 * isSameDatePrefix compares.
 */
package com.seldenia.util;

import android.content.Context;

import com.seldenia.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateUtils {

	public static String formatTimeMillis(long millis) {
		Date date = new Date(millis);
		SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
		return dateFormat.format(date);
	}

	public static boolean isSameWeekAndAfter(Date d1, Date d2) {
		Calendar c1 = Calendar.getInstance();
		// A first day of 2 is Calendar.MONDAY, so WEEK_OF_YEAR counts weeks that run Monday to
		// Sunday.
		c1.setFirstDayOfWeek(2);
		Calendar c2 = Calendar.getInstance();
		c2.setFirstDayOfWeek(2);
		c1.setTime(d1);
		c2.setTime(d2);
		// Adding 5 and taking modulo 7 maps Monday (2) to 0 and Sunday (1) to 6. The result is
		// true only when d1 falls strictly later than d2 within the same week number. The year is
		// not compared.
		return c1.get(Calendar.WEEK_OF_YEAR) == c2.get(Calendar.WEEK_OF_YEAR) &&
				(c1.get(Calendar.DAY_OF_WEEK) + 5) % 7 > (c2.get(Calendar.DAY_OF_WEEK) + 5) % 7;
	}

	public static boolean isSameDay(Date d1, Date d2) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(d1);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(d2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
				c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR);
	}
	
	public static boolean isYesterday(Date currentDate, Date dateToCheck) {
		Calendar c1 = Calendar.getInstance();
		c1.setTime(currentDate);
		Calendar c2 = Calendar.getInstance();
		c2.setTime(dateToCheck);
		// Both dates must share the year, so the last day of one year against the first day of the
		// next gives false.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
				(c1.get(Calendar.DAY_OF_YEAR) - c2.get(Calendar.DAY_OF_YEAR) == 1);
	}
	
	/**
	 * 
	 * @param ts1 yyyyMMddHHmmss
	 * @param ts2 yyyyMMddHHmmss
	 */
	public static boolean isSameDatePrefix(String ts1, String ts2) {
		// A null input, or one shorter than 8 characters, gives false, even when both inputs are
		// null.
		if (ts1 == null || ts1.length() < 8 || 
				ts2 == null || ts2.length() < 8) {
			return false;
		}
		// The first eight characters are the yyyyMMdd part, so two timestamps match when they fall
		// on the same calendar day, whatever their time.
		ts1 = ts1.substring(0, 8);
		ts2 = ts2.substring(0, 8);
		return ts1.equals(ts2);
	}

	public static boolean isSameYear(Date d1, Date d2) {
		Calendar c1 = Calendar.getInstance();
		Calendar c2 = Calendar.getInstance();
		c1.setTime(d1);
		c2.setTime(d2);
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR);
	}
	
	public static String getDayOfWeekName(Date d, Context context) {
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		int dw = c.get(Calendar.DAY_OF_WEEK);
		// An empty name comes back only if DAY_OF_WEEK falls outside the seven cases.
		String dwName = "";
		switch (dw) {
		case Calendar.MONDAY:
			dwName = context.getString(R.string.seldenia_monday);
			break;
		case Calendar.TUESDAY:
			dwName = context.getString(R.string.seldenia_tuesday);
			break;
		case Calendar.WEDNESDAY:
			dwName = context.getString(R.string.seldenia_wednesday);
			break;
		case Calendar.THURSDAY:
			dwName = context.getString(R.string.seldenia_thursday);
			break;
		case Calendar.FRIDAY:
			dwName = context.getString(R.string.seldenia_friday);
			break;
		case Calendar.SATURDAY:
			dwName = context.getString(R.string.seldenia_saturday);
			break;
		case Calendar.SUNDAY:
			dwName = context.getString(R.string.seldenia_sunday);
			break;
		}
		return dwName;
	}
	
	public static String formatTime(Date d) {
		// A null date gives an empty string instead of throwing.
		return d != null ? new SimpleDateFormat("HH:mm").format(d) : "";
	}
	
	public static String formatDate(long millis, String format) {
		// The pattern comes from the caller, and an invalid one makes SimpleDateFormat throw
		// IllegalArgumentException.
		return new SimpleDateFormat(format).format(new Date(millis));
	}
	
	public static String formatTimestamp(Date date) {
		// This produces the fixed 14-digit form whose first eight digits isSameDatePrefix
		// compares.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		return df.format(date);
	}
	
}
