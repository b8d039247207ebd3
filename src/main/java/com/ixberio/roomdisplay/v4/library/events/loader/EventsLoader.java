/*
 * Runs one fetch at a time on a fresh thread. The worker's events for a range of days are sorted
 * by begin time, then a post to the main thread stores them, sets the error flag and notifies
 * observers, who read the result through getEvents and hasErrors. _loading is cleared before the
 * notify, so an observer may start the next fetch.
 */
package com.ixberio.roomdisplay.v4.library.events.loader;

import android.os.Handler;
import android.os.Looper;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Observable;

/**
 * Fetches a room's meetings from its worker off the main thread, sorted by begin, and tells its
 * observers on the main thread.
 */
public class EventsLoader extends Observable {

	private static final String TAG = "EventsLoader";

	private final GoGetActivity _main;
	private final ICalendarWorker _worker;
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private ArrayList<CalendarEvent> _events = new ArrayList<>();
	private boolean _hasErrors;
	private boolean _loading;

	public EventsLoader(GoGetActivity main, ICalendarWorker worker) {
		_main = main;
		_worker = worker;
	}

	/**
	 * Fetches the meetings from now to the given number of days ahead; a fetch already running
	 * is left to finish.
	 */
	public synchronized void startFetchEvents(final Date now, final int days) {
		if (_loading) {
			return;
		}
		_loading = true;
		new Thread(new Runnable() {
			@Override
			public void run() {
				ArrayList<CalendarEvent> events = null;
				try {
					// 24L makes the product long. With ints, 25 days (2,160,000,000 ms) would
					// already overflow; 7 days gives 604,800,000 ms.
					events = _worker.fetchEvents(now, new Date(now.getTime() + days * 24L * 3600 * 1000));
					Collections.sort(events, new Comparator<CalendarEvent>() {
						@Override
						public int compare(CalendarEvent a, CalendarEvent b) {
							return a.getBegin().compareTo(b.getBegin());
						}
					});
				} catch (Exception e) {
					// A null list from the worker also lands here, since sorting it throws.
					events = null;
					InformationHandler.logException(_main, TAG, "startFetchEvents", e);
				}
				final ArrayList<CalendarEvent> result = events;
				_handler.post(new Runnable() {
					@Override
					public void run() {
						_hasErrors = result == null || _worker.hasErrors();
						if (result != null) {
							// On failure the previous events stay, so observers keep the last good
							// list while hasErrors is true.
							_events = result;
						}
						_loading = false;
						setChanged();
						notifyObservers();
					}
				});
			}
		}).start();
	}

	public boolean hasErrors() {
		return _hasErrors;
	}

	public ArrayList<CalendarEvent> getEvents() {
		// A copy, so callers can't change the stored list.
		return new ArrayList<>(_events);
	}
}
