/*
 * Checks the timed switch between the main screen and the night screen. A start or end time is set
 * one clock minute ahead and the main looper is idled across that minute. Times are stored as
 * seconds after midnight from ClockLoader's clock, and the switch happens only on a minute tick.
 * So idleToTick stops one second before the tick to show nothing has happened yet, and two more
 * seconds then cross it.
 */
package com.ixberio.roomfinder.nightscreen;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ClockLoader;
import com.ixberio.roomfinder.R;
import com.ixberio.roomfinder.TestSupport;
import com.ixberio.roomfinder.library.demo.RFDemoMode;
import com.ixberio.roomfinder.main.GRFMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class NightScreenTest {

	private static final long MINUTE = 60000;

	/** The minute a minute from now on the screens' clock, in seconds after midnight. */
	private static long nextMinute(long offset) {
		// Seconds are dropped. For example, at 09:15:40 with an offset of MINUTE this gives 9*3600
		// + 16*60 = 33360.
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(ClockLoader.currentTimeMillis() + offset);
		return c.get(Calendar.HOUR_OF_DAY) * 3600 + c.get(Calendar.MINUTE) * 60;
	}

	private static void idle(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Idles to a second before the next minute tick. */
	private static void idleToTick() {
		// At 09:15:40.000 the remainder is 40000 ms, so it idles 60000 - 40000 - 1000 = 19000 ms,
		// to 09:15:59.
		idle(MINUTE - ClockLoader.currentTimeMillis() % MINUTE - 1000);
	}

	private static String next(Activity from) {
		Intent intent = TestSupport.nextActivity(from);
		return intent == null ? null : intent.getComponent().getClassName();
	}

	@Test
	public void mainScreenOpensTheNightScreenAtItsStartOnceADay() throws Exception {
		SharedPreferences prefs = TestSupport.prefs();
		new RFDemoMode(TestSupport.context(), prefs).setupPreferences();
		prefs.edit().putString("wf_room_nodes", "0")
				.putLong(TestSupport.key(R.string.config_v4_nightscreen_start), nextMinute(MINUTE)).apply();
		GRFMainActivity main = TestSupport.startMain().get();

		idleToTick();
		assertNull(next(main));
		idle(2000);
		// The start tick opens the night screen, finishes the main screen and records today's day
		// of month in pref_v4_nightscreen_last.
		assertEquals(GRFNightScreenFragmentActivity.class.getName(), next(main));
		assertTrue(main.isFinishing());
		Calendar today = Calendar.getInstance();
		today.setTimeInMillis(ClockLoader.currentTimeMillis());
		assertEquals(today.get(Calendar.DAY_OF_MONTH), PreferenceWrapper.getInt(prefs, TestSupport.key(R.string.pref_v4_nightscreen_last), 0));

		// the main screen back within the start hour does not start it again that day
		GRFMainActivity again = TestSupport.startMain().get();
		idle(MINUTE);
		assertNull(next(again));
		assertFalse(again.isFinishing());
	}

	@Test
	public void nightScreenOpensTheMainScreenAtItsEnd() {
		TestSupport.prefs().edit().putLong(TestSupport.key(R.string.config_v4_nightscreen_end), nextMinute(MINUTE)).apply();
		GRFNightScreenFragmentActivity night = Robolectric.buildActivity(GRFNightScreenFragmentActivity.class).setup().get();

		idleToTick();
		assertFalse(night.isFinishing());
		idle(2000);
		assertEquals(GRFMainActivity.class.getName(), next(night));
		assertTrue(night.isFinishing());
	}

	@Test
	public void anEndBeforeNowIsTomorrow() {
		// The end is one minute behind the clock, so it is taken as tomorrow's and three minutes
		// of ticks leave the night screen open.
		TestSupport.prefs().edit().putLong(TestSupport.key(R.string.config_v4_nightscreen_end), nextMinute(-MINUTE)).apply();
		GRFNightScreenFragmentActivity night = Robolectric.buildActivity(GRFNightScreenFragmentActivity.class).setup().get();

		idle(3 * MINUTE);
		assertNull(next(night));
		assertFalse(night.isFinishing());
	}
}
