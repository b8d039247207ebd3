/*
 * Keeps a minute clock for the screen. The constructor schedules the first tick, and each tick
 * notifies observers and schedules the next one at the following minute boundary. cancelClock
 * stops the ticks until getClock restarts them.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.Date;
import java.util.Observable;

/**
 * The screen's clock: tells its observers on the main thread at the start of every minute.
 * The time is the wall time at first use carried on by the elapsed-time clock, so it moves
 * with the device's timers.
 */
public class ClockLoader extends Observable {

	private static final long MINUTE = 60 * 1000;
	/**
	 * Fixed once when the class loads. Adding elapsedRealtime later gives the time without reading
	 * the wall clock again, so later changes to the wall clock are not followed.
	 */
	private static final long WALL_BASE = System.currentTimeMillis() - SystemClock.elapsedRealtime();

	private final Handler _handler = new Handler(Looper.getMainLooper());
	private boolean _running;

	private final Runnable _tick = new Runnable() {
		@Override
		public void run() {
			// Without setChanged, notifyObservers skips every observer.
			setChanged();
			notifyObservers();
			scheduleNextTick();
		}
	};

	public ClockLoader(Context context) {
		startClock();
	}

	public static long currentTimeMillis() {
		return WALL_BASE + SystemClock.elapsedRealtime();
	}

	private void scheduleNextTick() {
		// The delay runs to the next whole minute: at 12:00:45.000 the remainder is 45000, so the
		// tick is due in 15000 ms.
		_handler.postDelayed(_tick, MINUTE - currentTimeMillis() % MINUTE);
	}

	private void startClock() {
		_running = true;
		scheduleNextTick();
	}

	/**
	 * The current time; a cancelled clock starts ticking again.
	 */
	public Date getClock() {
		if (!_running) {
			startClock();
		}
		return new Date(currentTimeMillis());
	}

	public void cancelClock() {
		_running = false;
		_handler.removeCallbacks(_tick);
	}
}
