/*
 * Shared helpers for the Robolectric tests: they open the preferences through the same
 * ObscuredSharedPreferences wrapper the app reads, start the main activity, advance the paused
 * main looper while real worker threads run, and read back alarms and started activities from
 * Robolectric shadows. prefs() also clears static singletons, so a test should call it before it
 * starts any activity. run and runUntil alternate short real sleeps with one-second looper steps,
 * so results that worker threads post get handled at the clock time they are due.
 */
package com.ixberio.roomfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import org.robolectric.RuntimeEnvironment;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomfinder.library.demo.RFDemoMode;
import com.ixberio.roomfinder.library.rooms.room.RoomFragment;
import com.ixberio.roomfinder.library.utils.RFDBHelper;
import com.ixberio.roomfinder.main.GRFMainActivity;
import com.worxforus.android.ObscuredSharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * What the tests share: the app's preferences as the app reads them, starting the main screen,
 * letting the clock and the background threads run, and following started activities.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static Context context() {
		// The application Robolectric set up for the current test; every helper here reads
		// resources and system services through it.
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		// Static state outlives the activities of earlier tests in this JVM.
		RFDBHelper.rfdbHelper = null;
		// Registering null drops the main activity an earlier test registered, together with the
		// database helper reset above.
		InformationHandler.registerWeakMainActivity(null);
		// Writes made through this wrapper are stored in the form the app reads, so a test's
		// settings and the app's reads agree.
		return new ObscuredSharedPreferences(context(), PreferenceManager.getDefaultSharedPreferences(context()));
	}

	/**
	 * The room fragments the main screen holds.
	 */
	public static List<RoomFragment> rooms(FragmentActivity main) {
		List<RoomFragment> rooms = new ArrayList<>();
		// Only the activity's top-level fragments are scanned; RoomFragments nested in child
		// fragment managers are not collected here.
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f instanceof RoomFragment) {
				rooms.add((RoomFragment) f);
			}
		}
		return rooms;
	}

	public static String key(int resId) {
		return context().getString(resId);
	}

	/**
	 * Starts the launcher activity as Android does.
	 */
	public static ActivityController<GRFMainActivity> startMain() {
		// setup() runs create, start, postCreate, resume and visible in order, so the controller
		// holds a resumed activity whose posted looper tasks may still be pending.
		return Robolectric.buildActivity(GRFMainActivity.class).setup();
	}

	/**
	 * Starts the main screen of the demo (night screen off) and lets it load its rooms.
	 */
	public static GRFMainActivity demoMainScreen(SharedPreferences prefs) throws InterruptedException {
		// Order matters: the demo settings and the night-screen switch are stored before
		// startMain, or the screen starts with the preferences as they were.
		new RFDemoMode(context(), prefs).setupPreferences();
		prefs.edit().putBoolean(key(R.string.config_v4_nightscreen_enabled), false).apply();
		GRFMainActivity main = startMain().get();
		// run(2) sleeps 2 × 250 ms = 500 ms of real time while moving the clock 2 s, enough for
		// the first half-second room load.
		run(2);
		return main;
	}

	/**
	 * Runs the main looper for the given seconds of clock, giving background threads a quarter
	 * of that in real time to post their results (RoomsFragment starts a room's first load every
	 * half second of real time).
	 */
	public static void run(int seconds) throws InterruptedException {
		// Example: run(4) sleeps 4 × 250 ms = 1 s of real time and moves the looper clock 4 s in
		// one-second steps, so tasks due in between run at their times.
		for (int i = 0; i < seconds; i++) {
			Thread.sleep(250);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		// A final idle runs tasks that were posted during the last sleep and are already due,
		// without moving the clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper a second at a time until the condition holds, for at most the given
	 * seconds; returns the condition.
	 */
	public static boolean runUntil(int seconds, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before each step, so a condition that already holds costs no
		// time, and seconds of 0 only evaluates it.
		for (int i = 0; i < seconds && !condition.getAsBoolean(); i++) {
			run(1);
		}
		// Evaluated once more after the loop, so a condition met during the last step still
		// returns true.
		return condition.getAsBoolean();
	}

	/**
	 * Destroys a finishing activity and returns the intent of the restart alarm it set (null
	 * when it set none).
	 */
	public static Intent restartIntent(ActivityController<? extends Activity> controller) {
		// The lifecycle runs pause, stop, destroy in the order Android uses, and the alarm is read
		// only once destroy has finished.
		controller.pause().stop().destroy();
		return scheduledRestart();
	}

	/**
	 * The intent of the next restart alarm the app set (null when it set none).
	 */
	public static Intent scheduledRestart() {
		AlarmManager alarms = (AlarmManager) context().getSystemService(Context.ALARM_SERVICE);
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
		// An alarm set without a PendingIntent has no operation and also yields null.
		return alarm == null || alarm.operation == null ? null : shadowOf(alarm.operation).getSavedIntent();
	}

	/**
	 * The next activity the app started, skipping intents that are not for an activity of its
	 * own (permission requests); null when there is none.
	 */
	public static Intent nextActivity(Activity from) {
		Intent intent;
		do {
			// getNextStartedActivity removes the intent it returns, so each pass consumes one;
			// intents without a component are dropped until a component intent or null is left.
			intent = shadowOf(from).getNextStartedActivity();
		} while (intent != null && intent.getComponent() == null);
		return intent;
	}
}
