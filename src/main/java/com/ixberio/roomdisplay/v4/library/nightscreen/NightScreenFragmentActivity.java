/*
 * Computes the end time once in onCreate, then checks it on each update from a ClockLoader it
 * observes. The first check at or past the end stops the clock, opens getIntent and finishes.
 */
package com.ixberio.roomdisplay.v4.library.nightscreen;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ClockLoader;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Calendar;
import java.util.Observable;
import java.util.Observer;

/**
 * The night screen: a dark screen until config_v4_nightscreen_end (seconds after midnight, 06:00
 * by default), the next time of day it comes to, so an end before the start is the next morning.
 * On the first minute tick of the main screen's clock at or after the end it opens
 * getIntent(context), the main screen, and finishes.
 */
public abstract class NightScreenFragmentActivity extends FragmentActivity implements Observer {

	private ClockLoader _clockLoader;
	private long _end;

	protected abstract Intent getIntent(Context context);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// As the main screen: a sleeping device would stop the clock that ends the night screen.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.v4_nightscreen_activity);

		SharedPreferences prefs = new ObscuredSharedPreferences(this, PreferenceManager.getDefaultSharedPreferences(this));
		// 21600 seconds is 6 hours, so the default end is 06:00.
		long endSeconds = PreferenceWrapper.getLong(prefs, getString(R.string.config_v4_nightscreen_end), 21600);
		long now = ClockLoader.currentTimeMillis();
		Calendar end = Calendar.getInstance();
		end.setTimeInMillis(now);
		end.set(Calendar.HOUR_OF_DAY, 0);
		end.set(Calendar.MINUTE, 0);
		// The calendar is lenient, so seconds above 59 roll into minutes and hours: 21600 becomes
		// 06:00:00.
		end.set(Calendar.SECOND, (int) endSeconds);
		end.set(Calendar.MILLISECOND, 0);
		// An end already passed today moves to tomorrow. At 22:30 with the default, today's 06:00
		// is past, so the end becomes 06:00 the next day; at 03:00 it stays today's 06:00.
		if (end.getTimeInMillis() <= now) {
			end.add(Calendar.DAY_OF_MONTH, 1);
		}
		_end = end.getTimeInMillis();

		_clockLoader = new ClockLoader(this);
		_clockLoader.addObserver(this);
	}

	@Override
	public void update(Observable observable, Object data) {
		if (ClockLoader.currentTimeMillis() >= _end) {
			// Cancelled before leaving, so no further tick opens the main screen again.
			_clockLoader.cancelClock();
			startActivity(getIntent(this));
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		// Unsubscribes and cancels also when the activity is finished by other means.
		_clockLoader.deleteObserver(this);
		_clockLoader.cancelClock();
		super.onDestroy();
	}
}
