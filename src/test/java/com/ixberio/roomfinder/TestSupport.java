package com.ixberio.roomfinder;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.ixberio.roomfinder.library.utils.RFDBHelper;
import com.ixberio.roomfinder.main.GRFMainActivity;
import com.worxforus.android.ObscuredSharedPreferences;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

/**
 * What the tests share: the app's preferences as the app reads them, starting the main screen,
 * letting the clock and the background threads run, and following started activities.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static Context context() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		RFDBHelper.rfdbHelper = null;
		return new ObscuredSharedPreferences(context(), PreferenceManager.getDefaultSharedPreferences(context()));
	}

	public static String key(int resId) {
		return context().getString(resId);
	}

	/**
	 * Starts the launcher activity as Android does.
	 */
	public static ActivityController<GRFMainActivity> startMain() {
		return Robolectric.buildActivity(GRFMainActivity.class).setup();
	}

	/**
	 * Runs the main looper for the given seconds of clock, giving background threads real time
	 * to post their results.
	 */
	public static void run(int seconds) throws InterruptedException {
		for (int i = 0; i < seconds; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The next activity the app started, skipping intents that are not for an activity of its
	 * own (permission requests); null when there is none.
	 */
	public static Intent nextActivity(Activity from) {
		Intent intent;
		do {
			intent = shadowOf(from).getNextStartedActivity();
		} while (intent != null && intent.getComponent() == null);
		return intent;
	}
}
