/*
 * Exercises the settings menu on a demo main screen: the entries in order, what each one does,
 * sub-menus behind a back button, the auto-hide timer, kiosk mode through the device admin, and
 * the RDC sub-menu against a ManagementServer. setUp writes the demo preferences and marks the
 * unit registered with night screen and updates off. Each test then starts the main activity
 * itself. tearDown restores the static hideMenuDelay, which one test lowers and which would
 * otherwise carry into later tests.
 */
package com.ixberio.roomfinder.menu;

import static com.ixberio.roomfinder.TestSupport.key;
import static com.ixberio.roomfinder.TestSupport.run;
import static com.ixberio.roomfinder.TestSupport.runUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.menu.settings.MenuSettingsFragment;
import com.ixberio.roomfinder.R;
import com.ixberio.roomfinder.TestSupport;
import com.ixberio.roomfinder.library.demo.RFDemoMode;
import com.ixberio.roomfinder.main.GRFMainActivity;
import com.ixberio.roomfinder.menu.settings.GRFMenuKioskModeFragment;
import com.ixberio.roomfinder.menu.settings.GRFMenuSettingsFragment;
import com.ixberio.roomfinder.nightscreen.GRFNightScreenFragmentActivity;
import com.ixberio.roomfinder.security.GRScreenDeviceAdminReceiver;
import com.ixberio.stubs.management.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

/**
 * The settings menu, its sub-menus and kiosk mode on a demo main screen.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class SettingsMenuTest {

	/**
	 * The expected children of the entries layout, in display order. The first test checks both
	 * their count and their ids against this array.
	 */
	private static final int[] ENTRIES = {R.id.wf_menu_settings_kioskmode, R.id.wf_menu_settings_rdc,
			R.id.wf_menu_settings_update, R.id.wf_menu_settings_sync, R.id.wf_menu_settings_nightscreen,
			R.id.wf_menu_settings_sendlog, R.id.wf_menu_settings_close};

	private final SharedPreferences _prefs = TestSupport.prefs();
	private ActivityController<GRFMainActivity> _controller;
	private GRFMainActivity _main;

	@Before
	public void setUp() throws Exception {
		// The demo preferences are written first and the overrides after, so the overrides win.
		new RFDemoMode(TestSupport.context(), _prefs).setupPreferences();
		_prefs.edit().putBoolean(key(R.string.app_registered), true)
				.putBoolean(key(R.string.config_v4_nightscreen_enabled), false)
				.putBoolean(key(R.string.config_v4_update_enabled), false).apply();
	}

	@After
	public void tearDown() {
		// hideMenuDelay is static, so the 1000 ms a test sets would outlive it. This puts back 60
		// s.
		MenuSettingsFragment.hideMenuDelay = 60 * 1000;
	}

	private void startMain() throws Exception {
		_controller = TestSupport.startMain();
		_main = _controller.get();
		run(2);
	}

	/** The settings menu the activity shows, null when it is closed. */
	private GRFMenuSettingsFragment menu() {
		// Only the activity's top-level fragments are searched. Null means the menu fragment was
		// removed.
		for (Fragment fragment : _main.getSupportFragmentManager().getFragments()) {
			if (fragment instanceof GRFMenuSettingsFragment) {
				return (GRFMenuSettingsFragment) fragment;
			}
		}
		return null;
	}

	private GRFMenuSettingsFragment openMenu() throws Exception {
		_main.findViewById(R.id.wf_menubar_layout_settings).performClick();
		run(1);
		return menu();
	}

	private void tap(int id) throws Exception {
		_main.findViewById(id).performClick();
		run(1);
	}

	/**
	 * Pops started-for-result intents and returns the first implicit one (no component), such as
	 * the mail or device-admin request, or null when none is left. Any explicit intents popped on
	 * the way are lost to later checks.
	 */
	private ShadowActivity.IntentForResult nextForResult() {
		ShadowActivity.IntentForResult started;
		do {
			started = shadowOf(_main).getNextStartedActivityForResult();
		} while (started != null && started.intent.getComponent() != null);
		return started;
	}

	private View backButton() {
		return _main.findViewById(R.id.wf_menu_button_back_level0);
	}

	@Test
	public void menuOffersItsEntriesDoesEachAndClosesByItself() throws Exception {
		startMain();
		GRFMenuSettingsFragment menu = openMenu();
		assertTrue(menu.isVisible());
		ViewGroup entries = _main.findViewById(R.id.wf_menu_settings_entries);
		assertEquals(ENTRIES.length, entries.getChildCount());
		for (int i = 0; i < ENTRIES.length; i++) {
			assertEquals(ENTRIES[i], entries.getChildAt(i).getId());
			assertFalse(((TextView) entries.getChildAt(i)).getText().toString().isEmpty());
		}

		// The update entry only sets the force flag; no check is awaited here.
		tap(R.id.wf_menu_settings_update);
		assertTrue(_prefs.getBoolean(key(R.string.rd4_update_force), false));

		// A known log line must show up in the ACTION_SEND intent, which is started for result
		// with request code 105.
		_prefs.edit().putString(key(R.string.pref_v4_debug_log), "a logged line\n").apply();
		tap(R.id.wf_menu_settings_sendlog);
		ShadowActivity.IntentForResult mail = nextForResult();
		assertEquals(Intent.ACTION_SEND, mail.intent.getAction());
		assertEquals(105, mail.requestCode);
		assertTrue(mail.intent.getStringExtra(Intent.EXTRA_TEXT).contains("a logged line"));
		// RESULT_OK for that request clears the stored log to an empty string, not null.
		shadowOf(_main).receiveResult(mail.intent, Activity.RESULT_OK, null);
		assertEquals("", _prefs.getString(key(R.string.pref_v4_debug_log), null));

		// The sub-menu goes into the menu's child fragment manager and shows the back button. Back
		// removes the sub-menu and sets the button to GONE.
		tap(R.id.wf_menu_settings_kioskmode);
		assertTrue(menu.getChildFragmentManager().findFragmentById(R.id.wf_menu_settings_submenu) instanceof GRFMenuKioskModeFragment);
		assertEquals(View.VISIBLE, backButton().getVisibility());
		backButton().performClick();
		run(1);
		assertNull(menu.getChildFragmentManager().findFragmentById(R.id.wf_menu_settings_submenu));
		assertEquals(View.GONE, backButton().getVisibility());

		tap(R.id.wf_menu_settings_close);
		assertNull(menu());

		// With a 1000 ms delay the menu must hide by itself. The test sleeps 1500 ms of wall time
		// past that delay before polling, so the hide is awaited in real time, not only in looper
		// time.
		MenuSettingsFragment.hideMenuDelay = 1000;
		_main.findViewById(R.id.wf_menubar_layout_settings).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(menu());
		Thread.sleep(1500);
		assertTrue(runUntil(3, () -> menu() == null));

		openMenu();
		tap(R.id.wf_menu_settings_nightscreen);
		// The night screen entry starts the night screen activity.
		assertEquals(GRFNightScreenFragmentActivity.class.getName(), TestSupport.nextActivity(_main).getComponent().getClassName());
	}

	@Test
	public void kioskModeLocksWithTheDeviceAdminAndAgainOnResume() throws Exception {
		startMain();
		openMenu();
		tap(R.id.wf_menu_settings_kioskmode);
		CompoundButton kiosk = _main.findViewById(R.id.wf_menu_kioskmode_switch);
		ComponentName admin = new ComponentName(_main, GRScreenDeviceAdminReceiver.class);
		String kioskKey = key(R.string.pref_v4_kioskmode_enabled);

		// Without the device admin, Android is asked for it and nothing is locked.
		kiosk.performClick();
		// Without an active admin the switch stays off, nothing is stored, and the request names
		// this app's admin receiver.
		Intent ask = nextForResult().intent;
		assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
		assertEquals(admin, ask.getParcelableExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN));
		assertFalse(kiosk.isChecked());
		assertFalse(_prefs.getBoolean(kioskKey, false));

		// Once the shadow reports the admin as active, a click stores the flag and enters lock
		// task mode, and the next click undoes both.
		shadowOf(_main.getSystemService(DevicePolicyManager.class)).setActiveAdmin(admin);
		kiosk.performClick();
		assertTrue(kiosk.isChecked());
		assertTrue(_prefs.getBoolean(kioskKey, false));
		assertTrue(shadowOf(_main).isLockTask());

		kiosk.performClick();
		assertFalse(_prefs.getBoolean(kioskKey, true));
		assertFalse(shadowOf(_main).isLockTask());

		// Kiosk mode on but the lock gone: the resume locks again and restarts the screen.
		kiosk.performClick();
		// The lock is ended by hand while the flag stays on, so the resume must lock again and
		// finish the activity.
		_main.stopLockTask();
		_controller.pause().resume();
		assertTrue(shadowOf(_main).isLockTask());
		assertTrue(_main.isFinishing());
	}

	@Test
	public void rdcSubMenuShowsTheManagementServersAnswer() throws Exception {
		ManagementServer server = new ManagementServer("stubs/servers/management-data.json", 0);
		try {
			_prefs.edit().putString(key(R.string.rd4_server_url), server.getUrl())
					.putString(key(R.string.app_licensekey), "RF-1001").apply();
			startMain();
			GRFMenuSettingsFragment menu = openMenu();
			tap(R.id.wf_menu_settings_rdc);
			TextView answer = _main.findViewById(R.id.wf_menu_rdc_answer);
			// The stand-in refuses the ping, as a licence server does, naming the key.
			boolean answered = runUntil(100, () -> answer.getText().toString().contains("RF-1001"));
			// The answer text is passed as the assertion message, so a failure shows what came
			// back.
			assertTrue(answer.getText().toString(), answered);

			// Back from a sub-menu leaves the settings menu open, unlike the close entry.
			backButton().performClick();
			run(1);
			assertNull(menu.getChildFragmentManager().findFragmentById(R.id.wf_menu_settings_submenu));
			assertTrue(menu.isVisible());
		} finally {
			// Stopped in finally because this test makes its own server outside setUp and
			// tearDown.
			server.stop();
		}
	}
}
