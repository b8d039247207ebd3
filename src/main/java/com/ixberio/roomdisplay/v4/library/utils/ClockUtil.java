/*
 * Turns Dates into the strings the screen shows and compares or subtracts times in whole minutes.
 * Times follow the device's 12/24-hour choice.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.text.format.DateFormat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats and compares the times shown on screen.
 */
public class ClockUtil {

	private static final long MINUTE = 60 * 1000;

	public static String getPrettyTime(Context context, Date date) {
		return DateFormat.getTimeFormat(context).format(date);
	}

	public static String getPrettyDateFull(Context context, Date date) {
		return new SimpleDateFormat("EEEE d MMMM yyyy", Locale.getDefault()).format(date);
	}

	/**
	 * Equal to the minute.
	 */
	public static boolean isEqual(Date first, Date second) {
		// Both times are cut to whole minutes since the epoch, so 10:00:59 equals 10:00:00 but not
		// 10:01:00.
		return first.getTime() / MINUTE == second.getTime() / MINUTE;
	}

	/**
	 * Whole minutes from now until the given time; negative once it has passed.
	 */
	public static long getTimeLeft(Date now, Date time) {
		// Division truncates toward zero: 90 seconds ahead gives 1, and 90 seconds past gives -1.
		return (time.getTime() - now.getTime()) / MINUTE;
	}

	/**
	 * "begin - end", or the all-day text for an all-day event; with showDate, a span that is not
	 * today also names its day.
	 */
	public static String getPrettyTimeSpan(Context context, Date begin, Date end, Date now, boolean allDay, String allDayText, boolean showDate) {
		String span = allDay ? allDayText : getPrettyTime(context, begin) + " - " + getPrettyTime(context, end);
		// A fixed-locale day key compares calendar days in the default time zone, whatever the
		// display language.
		SimpleDateFormat day = new SimpleDateFormat("yyyyMMdd", Locale.US);
		if (showDate && !day.format(begin).equals(day.format(now))) {
			span = new SimpleDateFormat("EEE d MMM", Locale.getDefault()).format(begin) + " " + span;
		}
		return span;
	}
}
