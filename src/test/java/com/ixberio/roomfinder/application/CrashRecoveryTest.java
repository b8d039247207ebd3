/*
 * Tests the app's uncaught-exception handling: it throws from a worker thread of a running demo
 * main screen with a chosen crash count already stored, then checks the counter, the kept or wiped
 * preferences, the restart alarm, the exit status and the log file. A security manager installed
 * before each test turns the handler's System.exit into a SecurityException and records the
 * status; it is removed after each test. A last test feeds PowerUtil sticky battery broadcasts to
 * check when a change in charger state counts as a power drop.
 */
package com.ixberio.roomfinder.application;

import static com.ixberio.roomfinder.TestSupport.key;
import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.ixberio.roomdisplay.v4.library.log.Logging;
import com.ixberio.roomdisplay.v4.library.utils.PowerUtil;
import com.ixberio.roomfinder.R;
import com.ixberio.roomfinder.TestSupport;
import com.ixberio.roomfinder.main.GRFMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.file.Files;
import java.security.Permission;

/**
 * The application's uncaught-exception handler by crash count, and the power drop that reboots a
 * rooted tablet. The handler's System.exit is refused for the test JVM.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CrashRecoveryTest {

	/**
	 * JUnit builds a new instance for every test, so prefs() and its static resets run before any
	 * test method starts an activity.
	 */
	private final SharedPreferences _prefs = TestSupport.prefs();
	/**
	 * The status passed to System.exit; it stays null while nothing tried to exit and starts out
	 * null in every test.
	 */
	private Integer _exitStatus;

	@Before
	public void refuseExit() {
		// Both checkPermission overloads are left empty so every other operation stays allowed;
		// only exit is intercepted.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission perm) {
			}

			@Override
			public void checkPermission(Permission perm, Object context) {
			}

			@Override
			public void checkExit(int status) {
				// The status is recorded before the throw, because the throw aborts System.exit
				// and that call never returns normally.
				_exitStatus = status;
				throw new SecurityException("the test JVM stays");
			}
		});
	}

	@After
	public void allowExit() {
		// Setting null restores the JVM default of no security manager for the tests that follow.
		System.setSecurityManager(null);
	}

	/**
	 * Crashes a thread of the running demo main screen with the given crash count stored.
	 */
	private void crashWithCount(int crashes) throws Exception {
		// a main screen that loaded its rooms has set the count back to 0
		TestSupport.demoMainScreen(_prefs);
		// Written after the screen has loaded, so the chosen count replaces the reset value; the
		// login and the verbose flag are what the wipe tests look for afterwards.
		_prefs.edit().putInt(key(R.string.wf_application_crashes), crashes)
				.putString(key(R.string.pref_v4_remote_username), "alice")
				.putString(key(R.string.pref_v4_remote_password), "wonderland")
				.putBoolean(key(R.string.pref_v4_debug_verbose), true).apply();
		// The exception escapes a plain thread, so the default uncaught handler runs on that
		// thread; join() makes the test read its effects only afterwards.
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom in a worker");
		});
		crashing.start();
		crashing.join();
	}

	@Test
	public void aCrashIsLoggedCountedAndRestarts() throws Exception {
		crashWithCount(3);

		// The handler adds one to the stored count: 3 becomes 4.
		assertEquals(4, _prefs.getInt(key(R.string.wf_application_crashes), 0));
		Intent restart = TestSupport.scheduledRestart();
		assertEquals(GRFMainActivity.class.getName(), restart.getComponent().getClassName());
		assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
		// 2 is the status the handler passed to System.exit, caught by the security manager.
		assertEquals(Integer.valueOf(2), _exitStatus);
		assertTrue(new String(Files.readAllBytes(Logging.getLogFile().toPath())).contains("boom in a worker"));
		// Below the wipe threshold the demo room name is kept.
		assertNotEquals("", _prefs.getString(key(R.string.config_v4_roomname), ""));
	}

	@Test
	public void theTenthCrashWipesTheSettingsButKeepsTheLogin() throws Exception {
		// With 10 stored, the count becomes 11: the settings are wiped, but the login survives and
		// a restart is still scheduled.
		crashWithCount(10);

		assertEquals("", _prefs.getString(key(R.string.config_v4_roomname), ""));
		assertEquals("alice", _prefs.getString(key(R.string.pref_v4_remote_username), ""));
		assertEquals("wonderland", _prefs.getString(key(R.string.pref_v4_remote_password), ""));
		// The test never wrote pref_v4_debug_enabled, so true here comes from the demo setup or
		// the crash handling.
		assertTrue(_prefs.getBoolean(key(R.string.pref_v4_debug_enabled), false));
		assertTrue(_prefs.getBoolean(key(R.string.pref_v4_debug_verbose), false));
		assertEquals(11, _prefs.getInt(key(R.string.wf_application_crashes), 0));
		assertEquals(GRFMainActivity.class.getName(), TestSupport.scheduledRestart().getComponent().getClassName());
		assertEquals(Integer.valueOf(2), _exitStatus);
	}

	@Test
	public void crashesBeyondTenWipeEverythingWithoutARestart() throws Exception {
		// From 11 stored on, even the login is wiped, no restart alarm is set and System.exit is
		// never called.
		crashWithCount(11);

		assertEquals("", _prefs.getString(key(R.string.config_v4_roomname), ""));
		assertEquals("", _prefs.getString(key(R.string.pref_v4_remote_username), ""));
		assertNull(TestSupport.scheduledRestart());
		assertNull(_exitStatus);
	}

	private void charger(boolean plugged) {
		// The system keeps a sticky broadcast and hands it to later registrations, so each call
		// replaces the battery state read next; level 80 of scale 100 gives the 80%.
		TestSupport.context().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100)
				.putExtra(BatteryManager.EXTRA_PLUGGED, plugged ? BatteryManager.BATTERY_PLUGGED_AC : 0));
	}

	@Test
	public void onlyAChargerPulledSinceTheLastTickIsAPowerDrop() {
		PowerUtil power = new PowerUtil(TestSupport.context());
		charger(false);
		power.setBatteryInfo(true);
		// Unplugged followed by unplugged is no drop.
		assertFalse(power.rebootFromPowerDrop());
		charger(true);
		power.setBatteryInfo(true);
		// Going from unplugged to plugged is no drop either.
		assertFalse(power.rebootFromPowerDrop());
		assertEquals("Battery: 80% (charging)", power.getBatteryInfo());
		charger(false);
		power.setBatteryInfo(true);
		// Plugged followed by unplugged is the one drop.
		assertTrue(power.rebootFromPowerDrop());
		// Asking again without a new battery reading returns false, so a drop is reported only
		// once.
		assertFalse(power.rebootFromPowerDrop());
	}
}
