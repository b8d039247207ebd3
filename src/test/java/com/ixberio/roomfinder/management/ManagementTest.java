/*
 * Drives the setup and main activities under Robolectric against a ManagementServer loaded from
 * management-data.json, then checks preferences, views and the method names the server logged.
 * setUp points rd4_server_url at that server before any activity is built. Tests that need a
 * server nobody answers overwrite the key before starting an activity, and tearDown stops the
 * server. Registration is set by writing app_registered and the licence key directly, and each
 * restart is followed by building a new activity from the intent the finishing one left behind.
 */
package com.ixberio.roomfinder.management;

import static com.ixberio.roomfinder.TestSupport.key;
import static com.ixberio.roomfinder.TestSupport.run;
import static com.ixberio.roomfinder.TestSupport.runUntil;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.ixberio.roomfinder.R;
import com.ixberio.roomfinder.TestSupport;
import com.ixberio.roomfinder.main.GRFMainActivity;
import com.ixberio.roomfinder.setup.GRFSetupActivity;
import com.ixberio.stubs.management.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Setup with an account, settings sync, the ping and unregistering, against the stand-in
 * management server and its sample data.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ManagementTest {

	private ManagementServer _server;
	private SharedPreferences _prefs;

	@Before
	public void setUp() throws Exception {
		_server = new ManagementServer("stubs/servers/management-data.json", 0);
		_prefs = TestSupport.prefs();
		// Written before any activity is built so the activities in every test read this server's
		// URL.
		_prefs.edit().putString(key(R.string.rd4_server_url), _server.getUrl()).apply();
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	/** A unit registered behind the check, as a test may set it. */
	private void registerUnit() {
		// Sets only the two preferences the main screen checks and makes no server call. RF-1001
		// is the key the server data refuses when setup tries to register it.
		_prefs.edit().putBoolean(key(R.string.app_registered), true).putString(key(R.string.app_licensekey), "RF-1001").apply();
	}

	/**
	 * Collects the text of every shown view with the given id, depth first in child order,
	 * starting with the view itself. A matching view is cast to TextView, so the id must belong to
	 * text views.
	 */
	private static List<String> texts(View view, int id) {
		List<String> texts = new ArrayList<>();
		// isShown also fails when a parent is hidden, so runUntil only counts rows that are
		// actually on screen.
		if (view.getId() == id && view.isShown()) {
			texts.add(((TextView) view).getText().toString());
		}
		// The instanceof test is part of the loop condition, so a view that is not a group ends
		// the loop at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) view).getChildAt(i), id));
		}
		return texts;
	}

	/**
	 * An empty string leaves a field empty, which the setup refuses before any request is made.
	 */
	private static void login(Activity setup, String username, String password) {
		((EditText) setup.findViewById(R.id.wf_setup_edit_username)).setText(username);
		((EditText) setup.findViewById(R.id.wf_setup_edit_password)).setText(password);
		setup.findViewById(R.id.wf_setup_button_login).performClick();
	}

	private static String message(Activity setup) {
		return ((TextView) setup.findViewById(R.id.wf_setup_text_message)).getText().toString();
	}

	/**
	 * Logs in with an account the server data knows and waits for its two unit rows. It then picks
	 * the unit whose licence the server refuses.
	 */
	@Test
	public void setupListsTheAccountsUnitsAndShowsTheRefusal() throws Exception {
		GRFSetupActivity setup = Robolectric.buildActivity(GRFSetupActivity.class).setup().get();
		login(setup, "alice", "wonderland");
		ViewGroup units = setup.findViewById(R.id.wf_setup_layout_units);
		// The login and the unit list arrive asynchronously, so the name count is polled until
		// both rows show.
		assertTrue(runUntil(20, () -> texts(units, R.id.wf_wayfinderunit_text_name).size() == 2));
		List<String> names = texts(units, R.id.wf_wayfinderunit_text_name);
		assertTrue(names.containsAll(Arrays.asList("Lobby east", "Lobby west")));
		// The username is already stored after a successful login, before any unit is chosen.
		assertEquals("alice", _prefs.getString(key(R.string.pref_v4_remote_username), ""));

		// This relies on each child of the units layout carrying exactly one name, so the index in
		// names is the row index.
		units.getChildAt(names.indexOf("Lobby east")).performClick();
		assertTrue(runUntil(20, () -> message(setup).contains("RF-1001")));
		assertEquals("Licence key RF-1001 can't be registered on this unit", message(setup));
		// A refusal leaves the unit unregistered and starts no next activity.
		assertFalse(_prefs.getBoolean(key(R.string.app_registered), false));
		assertNull(TestSupport.nextActivity(setup));
	}

	@Test
	public void setupRefusesAnEmptyFieldWithoutACallAndShowsAWrongLogin() throws Exception {
		// the "rdctest:" prefix picks the test server
		_prefs.edit().putString(key(R.string.rd4_server_url), "http://127.0.0.1:1/xmlrpc.php")
				.putString(key(R.string.rd4_server_url_test), _server.getUrl()).apply();
		// The main URL gets no answer, so a wrong-login message can only come from the test URL
		// that the prefix selects.
		GRFSetupActivity setup = Robolectric.buildActivity(GRFSetupActivity.class).setup().get();
		login(setup, "alice", "");
		run(2);
		assertEquals(key(R.string.text_setup_empty_fields), message(setup));
		// getCalls is empty, which shows the empty password was caught before any request.
		assertTrue(_server.getCalls().isEmpty());

		login(setup, "rdctest:alice", "queen");
		assertTrue(runUntil(20, () -> message(setup).startsWith("Wrong username or password")));
		assertEquals(0, ((ViewGroup) setup.findViewById(R.id.wf_setup_layout_units)).getChildCount());
	}

	@Test
	public void settingsSyncStoresTheServersSettingsAndRestartsWithThem() throws Exception {
		registerUnit();
		// startSettingsUpdate is expected to fetch the unit's settings and finish the activity
		// once they are stored.
		ActivityController<GRFMainActivity> main = TestSupport.startMain();
		main.get().startSettingsUpdate();
		assertTrue(runUntil(20, () -> main.get().isFinishing()));

		// The server's settings are stored twice: under the unit's own keys, and under wf_<node>_
		// keys for each node listed in wf_room_nodes, here the semicolon-separated 11 and 12.
		assertEquals("Lobby east", _prefs.getString(key(R.string.config_v4_roomname), ""));
		assertEquals(4, _prefs.getInt(key(R.string.config_rf_number_of_rooms), 0));
		assertFalse(_prefs.getBoolean(key(R.string.config_v4_update_enabled), true));
		assertEquals("Free now", _prefs.getString("field_ut_text_45", ""));
		assertTrue(_prefs.getBoolean(key(R.string.app_registered), false));
		assertEquals("11;12", _prefs.getString("wf_room_nodes", ""));
		assertEquals("RF-2011", _prefs.getString("wf_11_app_licensekey", ""));
		assertEquals("Boardroom", _prefs.getString("wf_11_config_v4_roomname", ""));
		assertEquals("b0ard-S3cret", _prefs.getString("wf_11_config_v4_ews_password", ""));
		assertEquals(12, _prefs.getInt("wf_11_config_v5_amenities_seat_amount", 0));

		Intent restart = TestSupport.restartIntent(main);
		assertEquals(GRFMainActivity.class.getName(), restart.getComponent().getClassName());
		// The restart intent is replayed as a new activity to check that both stored rooms show
		// their names.
		ActivityController<GRFMainActivity> restarted = Robolectric.buildActivity(GRFMainActivity.class, restart).setup();
		View screen = restarted.get().getWindow().getDecorView();
		assertTrue(runUntil(10, () -> texts(screen, R.id.wf_room_text_roomname).containsAll(Arrays.asList("Boardroom", "Studio"))));
	}

	@Test
	public void theSeventhCountedPingFailureUnregisters() throws Exception {
		registerUnit();
		// While the URL gets no answer, the pings do not raise the counter.
		_prefs.edit().putString(key(R.string.rd4_server_url), "http://127.0.0.1:1/xmlrpc.php").apply();
		ActivityController<GRFMainActivity> main = TestSupport.startMain();
		run(3);
		// an unreachable server answers "Error", which does not count
		assertEquals(0, _prefs.getInt(key(R.string.rd4_unregister_count), 0));

		// Each pause and resume below sends one ping, which the server refuses for RF-1001, and
		// the counter rises by one each time: 1, 2, up to 6.
		_prefs.edit().putString(key(R.string.rd4_server_url), _server.getUrl()).apply();
		for (int count = 1; count <= 6; count++) {
			main.pause().resume();
			final int expected = count;
			assertTrue(runUntil(10, () -> _prefs.getInt(key(R.string.rd4_unregister_count), 0) == expected));
		}
		assertFalse(main.get().isFinishing());

		// The seventh refusal unregisters the unit and finishes the activity, and a
		// wayfinder_remove call follows.
		main.pause().resume();
		assertTrue(runUntil(10, () -> main.get().isFinishing() && !_prefs.getBoolean(key(R.string.app_registered), false)));
		// Exactly seven pings reached this server, one per resume; the earlier attempts against
		// the other URL are not in its log.
		assertEquals(7, _server.getCalls().stream().filter("goget.wayfinder_ping"::equals).count());
		assertTrue(runUntil(5, () -> _server.getCalls().contains("goget.wayfinder_remove")));

		// Once unregistered, a restarted main activity hands over to the setup screen.
		GRFMainActivity next = Robolectric.buildActivity(GRFMainActivity.class, TestSupport.restartIntent(main)).setup().get();
		assertEquals(GRFSetupActivity.class.getName(), TestSupport.nextActivity(next).getComponent().getClassName());
	}

	@Test
	public void aLicenceUnregistersOnTheFirstClockTickAfterItExpired() throws Exception {
		registerUnit();
		// Expiry is stored in epoch seconds, 30 s ahead, so the short first run still finds the
		// licence valid.
		_prefs.edit().putLong(key(R.string.config_v4_license_expire), System.currentTimeMillis() / 1000 + 30).apply();
		ActivityController<GRFMainActivity> main = TestSupport.startMain();
		run(1);
		assertFalse(main.get().isFinishing());

		// Two minutes of looper time pass the expiry and at least one minute tick, and the expiry
		// is checked on that tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
		assertTrue(runUntil(5, () -> main.get().isFinishing() && !_prefs.getBoolean(key(R.string.app_registered), false)));
		assertNotNull(TestSupport.restartIntent(main));
	}
}
