/*
 * A callback with no arguments: the worker only signals that something changed, and the changed
 * events themselves are not passed.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

/**
 * Told by a calendar worker that the room's calendar changed on the server.
 */
public interface ICalendarAction {

	void onEventUpdate();
}
