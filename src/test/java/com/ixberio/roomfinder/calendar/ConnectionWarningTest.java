/*
 * Takes three rooms, one per calendar source, through calendar outages, stepping the looper clock
 * a minute at a time and giving worker threads real time in between. A short outage placed between
 * RoomsFragment's reloads must switch every room to its error status and raise warning 100, and
 * both must clear once a server answers on the same port. A longer outage across a reload must
 * replace each faulty RoomFragment on the pager pages and count the stored restart attempts down,
 * with a clean check restoring them. The private update counter is read by reflection to line the
 * outages up with the reload cycle.
 */
package com.ixberio.roomfinder.calendar;

import static com.ixberio.roomfinder.TestSupport.prefs;
import static com.ixberio.roomfinder.TestSupport.rooms;
import static com.ixberio.roomfinder.calendar.CalendarRooms.roomView;
import static com.ixberio.roomfinder.calendar.CalendarRooms.text;
import static com.ixberio.roomfinder.calendar.CalendarRooms.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixberio.roomdisplay.v4.library.utils.ClockLoader;
import com.ixberio.roomfinder.R;
import com.ixberio.roomfinder.TestSupport;
import com.ixberio.roomfinder.library.rooms.RoomsFragment;
import com.ixberio.roomfinder.library.rooms.RoomsListFragment;
import com.ixberio.roomfinder.library.rooms.room.RoomFragment;
import com.ixberio.roomfinder.main.GRFMainActivity;
import com.ixberio.stubs.calendar.CalendarServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Warning 100: while no room reaches its calendar the rooms show their error status and the unit
 * raises the warning; once the calendars answer again both clear. A longer outage reloads the faulty rooms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ConnectionWarningTest {

	/**
	 * One node per source, in the order Exchange, Office 365, Google.
	 */
	private static final String[] NODES = {"41", "42", "43"};

	private CalendarServer _server;

	@After
	public void stopStandIn() {
		_server.stop();
	}

	/**
	 * One clock tick (the next minute), then real time for the checks' threads.
	 */
	private static void tick() throws InterruptedException {
		// Moves the clock to the next whole minute. Example: at 125000 ms, 125000 % 60000 = 5000,
		// so the looper advances 55000 ms to 180000.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000 - ClockLoader.currentTimeMillis() % 60000));
		// Two seconds of real time let the checks started by that tick finish and post their
		// results.
		settle(2);
	}

	/**
	 * Real time passes, the clock doesn't.
	 */
	private static void settle(int seconds) throws InterruptedException {
		// settle(2) makes 20 rounds of a 100 ms sleep plus an idle; idle() runs only tasks already
		// due, so the clock stays put.
		for (int i = 0; i < seconds * 10; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static void assertStatus(FragmentManager fm, int shown, int hidden) {
		for (String node : NODES) {
			// The shown status must be VISIBLE and the other one GONE in every room, not just
			// invisible.
			assertEquals(View.VISIBLE, roomView(fm, node).findViewById(shown).getVisibility());
			assertEquals(View.GONE, roomView(fm, node).findViewById(hidden).getVisibility());
		}
	}

	@Test
	public void noCalendarAnsweringRaisesWarning100UntilTheyAnswerAgain() throws Exception {
		SharedPreferences prefs = prefs();
		_server = new CalendarServer(CalendarRooms.DATA, 0);
		CalendarRooms.unit(prefs, _server);
		CalendarRooms.exchangeRoom(prefs, NODES[0], _server);
		CalendarRooms.o365Room(prefs, NODES[1]);
		CalendarRooms.googleRoom(prefs, NODES[2]);
		GRFMainActivity main = TestSupport.startMain().get();
		FragmentManager fm = main.getSupportFragmentManager();
		for (String node : NODES) {
			// Waits until each room's first meeting text is filled before the connection checks
			// begin.
			until(() -> !text(roomView(fm, node), R.id.wf_room_text_event1_name).isEmpty());
		}
		// the rooms check their connection on the clock only from 30 s (real time) after they were made
		settle(31);

		// RoomsFragment reloads the rooms that show an error on every fourth tick; the outage
		// begins at such a tick so that it ends before the next one
		RoomsFragment rooms = CalendarRooms.find(fm, RoomsFragment.class, null);
		// A private field read by reflection; its value after a tick tells where the reload cycle
		// stands.
		Field counter = RoomsFragment.class.getDeclaredField("updateCounter");
		counter.setAccessible(true);
		// Ticks at least once and stops once the counter reads 3, so the two outage ticks below
		// come before the next reload.
		do {
			tick();
		} while (counter.getInt(rooms) != 3);
		assertStatus(fm, R.id.wf_room_ok_status, R.id.wf_room_error_status);

		// Two ticks without a server are enough for every room to fail its check.
		_server.stop();
		tick();
		tick();
		assertStatus(fm, R.id.wf_room_error_status, R.id.wf_room_ok_status);
		assertTrue(main.getWarnings().contains("100"));

		// Same port, so the EWS address and the URLs stored in the preferences reach the new
		// server.
		_server = new CalendarServer(CalendarRooms.DATA, _server.getPort());
		tick();
		tick();
		assertStatus(fm, R.id.wf_room_ok_status, R.id.wf_room_error_status);
		assertFalse(main.getWarnings().contains("100"));

		// a longer outage: the check after the fourth tick replaces each faulty room by a new one
		// on the pages and counts one restart attempt down from 5
		_server.stop();
		// Lines up again at 3, so the reload falls on the tick after the faulty rooms are
		// captured.
		do {
			tick();
		} while (counter.getInt(rooms) != 3);
		// The rooms before the reload, compared by identity below.
		List<RoomFragment> faulty = rooms(main);
		tick();
		// One reload uses one attempt: 5 becomes 4.
		assertEquals(4, prefs.getInt("restartAttempts", 0));
		List<RoomFragment> reloaded = rooms(main);
		// The server is still down, yet the room count is unchanged: each room was reloaded, not
		// dropped.
		assertEquals(NODES.length, reloaded.size());
		List<Fragment> shown = new ArrayList<>();
		ViewPager pager = main.findViewById(R.id.wf_rooms_viewpager);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			// Collects the rooms of every page from the pager adapter's list fragments.
			shown.addAll(((RoomsListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page)).getAdapterList());
		}
		// As sets, the rooms on the pages must equal the new fragments, so no replaced room is
		// still on a page.
		assertEquals(new HashSet<>(reloaded), new HashSet<>(shown));
		for (RoomFragment room : faulty) {
			// Each faulty fragment was replaced by a new instance, not reused.
			assertFalse(reloaded.contains(room));
		}

		// the new rooms check their connection only after 30 s: the next check is clean and gives
		// back all 5 attempts, so the next reload counts down from 5 again
		tick();
		// The clean check gives back all attempts, so 4 returns to 5.
		assertEquals(5, prefs.getInt("restartAttempts", 0));
		// Real time passes so the replaced rooms pass their own 30 s before the next cycle checks
		// them.
		settle(31);
		do {
			tick();
		} while (counter.getInt(rooms) != 3);
		tick();
		// The server is still down, so the next reload takes one attempt again: 5 becomes 4, not 4
		// becomes 3.
		assertEquals(4, prefs.getInt("restartAttempts", 0));
	}
}
