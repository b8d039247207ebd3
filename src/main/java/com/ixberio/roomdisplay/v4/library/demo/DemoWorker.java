/*
 * A calendar source that invents meetings instead of asking a server. A random seed chosen once
 * per worker is combined with the date to seed each day's generator. Repeated fetches of the same
 * day therefore return the same meetings, while rooms with separate workers differ. It never
 * reports errors or push, and stopLoad only makes later fetches return an empty list.
 */
package com.ixberio.roomdisplay.v4.library.demo;

import android.os.Handler;
import android.os.Looper;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Random;

/**
 * The demo calendar: each room gets its own meetings between 08:00 and 18:00, the same ones
 * for the whole day.
 */
public class DemoWorker implements ICalendarWorker {

	private static final String[] TITLES = {"Weekly sync", "Budget review", "Interview", "Sprint planning",
			"Customer call", "Design review", "Training", "Board meeting", "Lunch and learn", "Retrospective"};
	private static final String[] ORGANIZERS = {"Anna Berg", "Tom Evans", "Mia Chen", "Lucas Moreau",
			"Sara Novak", "David Okafor", "Emma Rossi", "Noah Smit"};

	private final GenericObservable _fetcherObservable;
	/**
	 * Fixed for the worker's lifetime, so a new worker produces a different set of meetings.
	 */
	private final long _seed = new Random().nextLong();
	private final Handler _handler = new Handler(Looper.getMainLooper());
	private boolean _stopped;

	public DemoWorker(GenericObservable fetcherObservable) {
		_fetcherObservable = fetcherObservable;
	}

	@Override
	public void muteToast(boolean mute) {
	}

	@Override
	public void doStartupLoad() {
		_stopped = false;
		_handler.post(new Runnable() {
			@Override
			public void run() {
				_fetcherObservable.triggerChanged();
			}
		});
	}

	@Override
	public boolean isPush() {
		return false;
	}

	@Override
	public void stopLoad() {
		_stopped = true;
	}

	@Override
	public boolean hasErrors() {
		return false;
	}

	@Override
	public ArrayList<CalendarEvent> fetchEvents(Date from, Date to) {
		ArrayList<CalendarEvent> events = new ArrayList<>();
		if (_stopped) {
			return events;
		}
		Calendar day = Calendar.getInstance();
		day.setTime(from);
		// Starts at local midnight of the day that contains from, so meetings that began earlier
		// that day are still generated and then filtered.
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// One pass per calendar day until the range ends. A range inside a single day runs once.
		while (day.getTime().before(to)) {
			for (CalendarEvent event : meetingsOf(day)) {
				// Keeps a meeting that ends after from and begins before to. A meeting ending
				// exactly at from is left out.
				if (event.getEnd().after(from) && event.getBegin().before(to)) {
					events.add(event);
				}
			}
			day.add(Calendar.DAY_OF_MONTH, 1);
		}
		return events;
	}

	/**
	 * Half-hour slots from 08:00: a meeting of 30 to 120 minutes starts in about half of the
	 * free ones, the last ending by 18:00.
	 */
	private ArrayList<CalendarEvent> meetingsOf(Calendar day) {
		// Example: with seed S, year 2026 and day of year 213, the generator is Random(S +
		// 2026213). Each day gets a distinct value because the day of year is below 1000, and a
		// long overflow simply wraps.
		Random random = new Random(_seed + day.get(Calendar.YEAR) * 1000L + day.get(Calendar.DAY_OF_YEAR));
		ArrayList<CalendarEvent> meetings = new ArrayList<>();
		// Slot n starts n × 30 minutes after midnight, so slot 16 is 08:00 and slot 36 is 18:00.
		int slot = 16;
		while (slot < 36) {
			if (random.nextBoolean()) {
				// A meeting lasts one to four slots, cut so it ends by slot 36. At slot 34, a draw
				// of 4 becomes 2, ending at 18:00.
				int length = Math.min(1 + random.nextInt(4), 36 - slot);
				Calendar begin = (Calendar) day.clone();
				begin.add(Calendar.MINUTE, slot * 30);
				Calendar end = (Calendar) begin.clone();
				end.add(Calendar.MINUTE, length * 30);
				meetings.add(new CalendarEvent(TITLES[random.nextInt(TITLES.length)],
						ORGANIZERS[random.nextInt(ORGANIZERS.length)], begin.getTime(), end.getTime(), false));
				// The next slot starts right after the meeting, so one day's meetings never
				// overlap.
				slot += length;
			} else {
				slot++;
			}
		}
		return meetings;
	}
}
