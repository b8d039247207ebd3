/*
 * An immutable value for one meeting, which the calendar workers build from server answers or from
 * demo data. The begin and end Date objects are stored as given, not copied.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import java.util.Date;

/**
 * One meeting of a room.
 */
public class CalendarEvent {

	private final String _title;
	private final String _organizer;
	private final Date _begin;
	private final Date _end;
	/**
	 * True for a meeting that spans whole days. The Google and Office 365 workers then set begin
	 * and end to local midnights.
	 */
	private final boolean _allDay;

	public CalendarEvent(String title, String organizer, Date begin, Date end, boolean allDay) {
		_title = title;
		_organizer = organizer;
		_begin = begin;
		_end = end;
		_allDay = allDay;
	}

	public String getTitle() {
		return _title;
	}

	public String getOrganizer() {
		return _organizer;
	}

	public Date getBegin() {
		return _begin;
	}

	public Date getEnd() {
		return _end;
	}

	public boolean getAllDay() {
		return _allDay;
	}
}
