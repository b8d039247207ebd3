package com.ixberio.roomdisplay.v4.library.calendar;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;

import java.util.ArrayList;
import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * SKELETON
 */
public class Office365CalendarWorker implements ICalendarWorker, Observer {

	public Office365CalendarWorker(GoGetActivity main, Context context, SharedPreferences prefs, GenericObservable fetcherObservable, String resource, String token, String tenant, String licenseKey, String prefsPrefix) {
	}

	@Override
	public void muteToast(boolean mute) {
	}

	@Override
	public void doStartupLoad() {
	}

	@Override
	public boolean isPush() {
		return false;
	}

	@Override
	public void stopLoad() {
	}

	@Override
	public boolean hasErrors() {
		return true;
	}

	@Override
	public ArrayList<CalendarEvent> fetchEvents(Date from, Date to) throws Exception {
		throw new UnsupportedOperationException();
	}

	public void update(Observable observable, Object data) {
	}

	public void setShouldWatch(boolean watch) {
	}

	public void stopWatching() {
	}
}
