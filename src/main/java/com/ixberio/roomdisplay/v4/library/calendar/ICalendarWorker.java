/*
 * The contract every calendar source meets, so the room can treat server calendars and the demo
 * calendar alike. The startup signal, the push flag and the error flag decide when the room
 * fetches and how it shows the connection state.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import java.util.ArrayList;
import java.util.Date;

/**
 * A room's calendar source. doStartupLoad prepares it and then fires the fetcher observable it
 * was given, on the main thread; EventsLoader then calls fetchEvents off the main thread.
 */
public interface ICalendarWorker {

	/**
	 * True suppresses only the error toasts. Logging and hasErrors are unaffected.
	 */
	void muteToast(boolean mute);

	void doStartupLoad();

	/**
	 * Push sources fetch only when told to (a push or the hourly sync); the others on each tick.
	 */
	boolean isPush();

	void stopLoad();

	boolean hasErrors();

	/**
	 * The room's meetings that overlap the range; failures throw and leave hasErrors true.
	 */
	ArrayList<CalendarEvent> fetchEvents(Date from, Date to) throws Exception;
}
