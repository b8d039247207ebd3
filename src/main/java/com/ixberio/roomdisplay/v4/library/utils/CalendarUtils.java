/*
 * Decides whether a calendar event is under way at a given moment.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;

import java.util.Date;

public class CalendarUtils {

	/**
	 * True while the event runs: from its begin up to, not including, its end.
	 */
	public static boolean isCurrent(CalendarEvent event, Date now) {
		// Example: begin 10:00 and end 11:00 give true at 10:00 and false at 11:00.
		return !event.getBegin().after(now) && event.getEnd().after(now);
	}
}
