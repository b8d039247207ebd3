/*
 * Builds a registered multi-room unit in the preferences whose rooms fetch from a local
 * CalendarServer, and finds the rooms' views once the main screen runs. unit() points the cloud
 * login and API URLs at the server, room() appends a node to the room list and stores its settings
 * under a "wf_<node>_" prefix, and the three source helpers fill in each source's credentials. All
 * of this must be written before the main activity starts; until() and assertMeetings() then
 * advance the clock and the threads until a room shows the expected texts.
 */
package com.ixberio.roomfinder.calendar;

import static com.ixberio.roomfinder.TestSupport.key;
import static com.ixberio.roomfinder.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.ixberio.roomfinder.R;
import com.ixberio.roomfinder.library.rooms.room.RoomFragment;
import com.ixberio.stubs.calendar.CalendarServer;

import java.util.function.BooleanSupplier;

/**
 * A registered unit whose rooms read the calendar stand-in (stubs/servers/calendar-data.json):
 * the Exchange boardroom, the Office 365 studio and the Google lab.
 */
final class CalendarRooms {

	/**
	 * Path relative to the directory the tests run in; the server answers from this JSON file.
	 */
	static final String DATA = "stubs/servers/calendar-data.json";

	private CalendarRooms() {
	}

	static void unit(SharedPreferences prefs, CalendarServer server) {
		// All four cloud endpoints below share this one address, so the single server takes the
		// requests of every source.
		String address = "http://127.0.0.1:" + server.getPort();
		// With organiser and title both shown, each meeting fills the two texts that
		// assertMeetings reads.
		prefs.edit().putBoolean(key(R.string.app_registered), true)
				.putString(key(R.string.app_licensekey), "RF-1001")
				.putBoolean(key(R.string.config_v4_nightscreen_enabled), false)
				.putBoolean(key(R.string.config_v4_show_organizer), true)
				.putBoolean(key(R.string.config_v4_show_title), true)
				.putString(key(R.string.config_v4_o365_login_url), address)
				.putString(key(R.string.config_v4_o365_graph_url), address)
				.putString(key(R.string.config_v4_gcalapi_token_url), address)
				.putString(key(R.string.config_v4_gcalapi_url), address)
				.apply();
	}

	/**
	 * Adds room node to the unit with its calendar settings, given as resource id and value pairs.
	 */
	static void room(SharedPreferences prefs, String node, String source, Object... settings) {
		// Example: node "31" gives the prefix "wf_31_", which goes in front of every per-room key,
		// such as the room name key.
		String prefix = "wf_" + node + "_";
		String nodes = prefs.getString("wf_room_nodes", "");
		// Nodes are joined with ';': adding 31 then 32 stores "31;32". The licence key is "RF-20"
		// followed by the node, so node 32 gets RF-2032.
		SharedPreferences.Editor edit = prefs.edit().putString("wf_room_nodes", nodes.isEmpty() ? node : nodes + ";" + node)
				.putString(prefix + key(R.string.app_licensekey), "RF-20" + node)
				.putString(prefix + key(R.string.config_v4_roomname), source + " room")
				.putString(prefix + key(R.string.config_v4_calendar_source), source);
		// settings alternate resource id and value, so it needs an even length; any value that
		// isn't a Boolean must be a String, or the cast fails.
		for (int i = 0; i < settings.length; i += 2) {
			String name = prefix + key((Integer) settings[i]);
			if (settings[i + 1] instanceof Boolean) {
				edit.putBoolean(name, (Boolean) settings[i + 1]);
			} else {
				edit.putString(name, (String) settings[i + 1]);
			}
		}
		edit.apply();
	}

	static void exchangeRoom(SharedPreferences prefs, String node, CalendarServer server) {
		// The address is stored without a scheme and with the server's current port, so the room
		// must be added after the server has started.
		room(prefs, node, "exchange", R.string.config_v4_ews_url, "127.0.0.1:" + server.getPort() + "/EWS/Exchange.asmx",
				R.string.config_v4_ews_http, true, R.string.config_v4_ews_domain, "CORP", R.string.config_v4_ews_username, "roomsvc",
				R.string.config_v4_ews_password, "ews-S3cret", R.string.config_v4_ews_resource_email, "boardroom@corp.example");
	}

	static void o365Room(SharedPreferences prefs, String node) {
		// No server argument is needed: this room reaches the server through the Office 365 URLs
		// that unit() stored.
		room(prefs, node, "o365", R.string.config_v4_o365_tenant, "corp.onmicrosoft.com",
				R.string.config_v4_o365_token, "o365-refresh-token", R.string.config_v4_o365_resource, "studio@corp.onmicrosoft.com");
	}

	static void googleRoom(SharedPreferences prefs, String node) {
		room(prefs, node, "gcalapi", R.string.config_v4_gcalapi_token, "google-refresh-token",
				R.string.config_v4_gcalapi_calendarid, "c_lab@group.calendar.google.com");
	}

	static <T extends Fragment> T find(FragmentManager manager, Class<T> type, String tag) {
		for (Fragment f : manager.getFragments()) {
			// A null tag matches any fragment of the type. The search is depth-first: a matching
			// fragment is returned before any child is searched.
			if (type.isInstance(f) && (tag == null || tag.equals(f.getTag()))) {
				return type.cast(f);
			}
			// Only fragments that are added are searched further, because getChildFragmentManager
			// throws for a fragment not attached to a host.
			T child = f.isAdded() ? find(f.getChildFragmentManager(), type, tag) : null;
			if (child != null) {
				return child;
			}
		}
		return null;
	}

	static View roomView(FragmentManager manager, String node) {
		// RoomFragments are tagged "Room" plus the node; while that room doesn't exist yet find
		// returns null and this throws, so call it after the screen built its rooms.
		return find(manager, RoomFragment.class, "Room" + node).getView();
	}

	static String text(View room, int id) {
		// The id must name a TextView in the room layout, or the cast fails.
		return ((TextView) room.findViewById(id)).getText().toString();
	}

	/**
	 * Lets the clock and the threads run until the condition holds, for at most a minute and a half of clock.
	 */
	static void until(BooleanSupplier condition) throws InterruptedException {
		// At most 90 one-second steps, each with 250 ms of real sleep, so about 22.5 s of real
		// time before the test fails.
		for (int i = 0; i < 90 && !condition.getAsBoolean(); i++) {
			run(1);
		}
		if (!condition.getAsBoolean()) {
			fail("condition not met");
		}
	}

	/**
	 * The current meeting (organiser, subject) and the next one, as the room shows them.
	 */
	static void assertMeetings(View room, String... meetings) throws InterruptedException {
		// Only the first text is waited for; the other three are asserted at once, so they must
		// already be set when the first one matches.
		until(() -> text(room, R.id.wf_room_text_event1_name).equals(meetings[0]));
		assertEquals(meetings[1], text(room, R.id.wf_room_text_org1_name));
		assertEquals(meetings[2], text(room, R.id.wf_room_text_event2_name));
		assertEquals(meetings[3], text(room, R.id.wf_room_text_org2_name));
		// The occupied marker must show, so the first meeting has to be running at the clock time
		// the test sees.
		assertEquals(View.VISIBLE, room.findViewById(R.id.wf_room_occupied).getVisibility());
	}
}
