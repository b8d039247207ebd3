/*
 * Delivers push commands straight to RFPushReceiver.onReceive as intents with category, type,
 * target and message extras, and checks their effect on a registered main screen. setUp loads the
 * unit's settings for RF-1001 from a ManagementServer through RFDrupalSettingsStorer, then renames
 * room 11. A later reload of that room from the server therefore shows as the name changing back.
 * A command that arrives when no main screen runs is kept in rd4_parse_offline as
 * category:type:target and run at the next start.
 */
package com.ixberio.roomfinder.push;

import static com.ixberio.roomfinder.TestSupport.key;
import static com.ixberio.roomfinder.TestSupport.rooms;
import static com.ixberio.roomfinder.TestSupport.run;
import static com.ixberio.roomfinder.TestSupport.runUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.ixberio.roomfinder.R;
import com.ixberio.roomfinder.TestSupport;
import com.ixberio.roomfinder.library.drupal.RFDrupalSettingsStorer;
import com.ixberio.roomfinder.library.push.RFPushReceiver;
import com.ixberio.roomfinder.library.rooms.room.RoomFragment;
import com.ixberio.roomfinder.main.GRFMainActivity;
import com.ixberio.stubs.management.ManagementServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Push commands, delivered as Pushy does to a registered main screen whose
 * rooms come from the stand-in management server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PushTest {

	private ManagementServer _server;
	private SharedPreferences _prefs;
	private ActivityController<GRFMainActivity> _main;

	@Before
	public void setUp() throws Exception {
		_server = new ManagementServer("stubs/servers/management-data.json", 0);
		_prefs = TestSupport.prefs();
		_prefs.edit().putString(key(R.string.rd4_server_url), _server.getUrl()).apply();
		// Registered behind the check, as the setup would leave it after a success.
		RFDrupalSettingsStorer.loadSettings(TestSupport.context(), _prefs, "RF-1001");
		// The rename must come after loadSettings, which writes the server's name for room 11.
		_prefs.edit().putBoolean(key(R.string.app_registered), true).putString(key(R.string.app_licensekey), "RF-1001")
				.putString("wf_11_" + key(R.string.config_v4_roomname), "Old boardroom").apply();
	}

	@After
	public void tearDown() {
		_server.stop();
	}

	private void startMain() throws Exception {
		_main = TestSupport.startMain();
		run(5);
	}

	private static void push(String category, String type, String target, String message) throws Exception {
		// As the Pushy SDK delivers it: the manifest receiver is made and called, no broadcast.
		new RFPushReceiver().onReceive(TestSupport.context(), new Intent("pushy.me")
				.putExtra("category", category).putExtra("type", type).putExtra("target", target).putExtra("message", message));
		// Runs the work the receiver posted on the main looper.
		run(1);
	}

	/**
	 * The names the rooms show.
	 */
	private List<String> roomNames() {
		List<String> names = new ArrayList<>();
		for (RoomFragment room : rooms(_main.get())) {
			// Room fragments that are no longer added are skipped, so a removed room's name drops
			// out.
			if (room.isAdded()) {
				names.add(((TextView) room.getView().findViewById(R.id.wf_room_text_roomname)).getText().toString());
			}
		}
		return names;
	}

	@Test
	public void pingUpdateAndRestartCommands() throws Exception {
		startMain();
		// A ping shows a toast, an update only sets the force flag, and a restart finishes the
		// activity with an intent for the main activity.
		push("roomfinder", "ping", "test", "");
		assertEquals("Ping Received", ShadowToast.getTextOfLatestToast());

		push("roomfinder", "now", "update", "");
		assertTrue(_prefs.getBoolean(key(R.string.rd4_update_force), false));

		push("roomfinder", "now", "restart", "");
		assertTrue(_main.get().isFinishing());
		assertEquals(GRFMainActivity.class.getName(), TestSupport.restartIntent(_main).getComponent().getClassName());
	}

	@Test
	public void settingsSyncStoresTheServerSettingsAndRestarts() throws Exception {
		startMain();
		// The sync waits for the server's answer, so finishing is polled. Afterwards room 11
		// carries the server's name again.
		push("roomfinder", "sync", "settings", "");
		assertTrue(runUntil(40, () -> _main.get().isFinishing()));
		assertEquals(key(R.string.text_gcm_settings), ShadowToast.getTextOfLatestToast());
		assertEquals("Boardroom", _prefs.getString("wf_11_" + key(R.string.config_v4_roomname), ""));
		assertTrue(TestSupport.restartIntent(_main) != null);
	}

	@Test
	public void unregisterCommandClearsTheUnitAndRestarts() throws Exception {
		startMain();
		// Unregister finishes the activity at once. Clearing app_registered and the
		// wayfinder_remove call are polled because they follow later.
		push("roomfinder", "unregister", "settings", "");
		assertTrue(_main.get().isFinishing());
		assertTrue(runUntil(10, () -> !_prefs.getBoolean(key(R.string.app_registered), false)));
		assertTrue(runUntil(10, () -> _server.getCalls().contains("goget.wayfinder_remove")));
		assertEquals(GRFMainActivity.class.getName(), TestSupport.restartIntent(_main).getComponent().getClassName());
	}

	@Test
	public void roomUpdateReloadsTheRoomAndRoomRemoveDropsIt() throws Exception {
		startMain();
		assertTrue(roomNames().contains("Old boardroom"));
		push("roomfinderroom", "update", "RF-2011", "");
		// a second room's update comes before the first is handled: both are handled together
		push("roomfinderroom", "update", "RF-2012", "");
		// 6 s of wall time pass before polling, so both queued room updates have time to be
		// handled.
		Thread.sleep(6000);
		assertTrue(runUntil(40, () -> roomNames().contains("Boardroom")));
		assertFalse(roomNames().contains("Old boardroom"));

		// Removing RF-2012 drops the room named Studio and node 12 from wf_room_nodes.
		push("roomfinderroom", "remove", "RF-2012", "");
		assertTrue(runUntil(40, () -> !roomNames().contains("Studio")));
		assertFalse(_prefs.getString("wf_room_nodes", "").contains("12"));
	}

	@Test
	public void pushWithoutMainScreenIsStoredAndRunAtTheNextStart() throws Exception {
		// With no main activity yet, the command is stored and no toast is shown.
		push("roomfinder", "ping", "test", "");
		assertEquals("roomfinder:ping:test", _prefs.getString(key(R.string.rd4_parse_offline), ""));
		assertEquals(0, ShadowToast.shownToastCount());

		startMain();
		assertEquals("", _prefs.getString(key(R.string.rd4_parse_offline), ""));
		assertEquals("Ping Received", ShadowToast.getTextOfLatestToast());
	}
}
