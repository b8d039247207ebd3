/*
 * Exercises the branded start on demo data. An unregistered start goes to setup and the demo
 * button back to the main screen; then the header, room pages, room details, arrows, clock
 * lifecycle and version area are checked. demoMainScreen is the shared start: it fills demo
 * settings and fake rooms, turns the night screen off and runs twenty steps before any assertion.
 * Expected values are read from the same preferences, clock and calendar workers the screen uses,
 * so the tests follow the demo data rather than fixed texts.
 */
package com.ixberio.roomfinder;

import static com.ixberio.roomfinder.TestSupport.key;
import static com.ixberio.roomfinder.TestSupport.nextActivity;
import static com.ixberio.roomfinder.TestSupport.prefs;
import static com.ixberio.roomfinder.TestSupport.rooms;
import static com.ixberio.roomfinder.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomfinder.library.demo.RFDemoMode;
import com.ixberio.roomfinder.library.rooms.RoomsFragment;
import com.ixberio.roomfinder.library.rooms.RoomsListFragment;
import com.ixberio.roomfinder.library.rooms.room.RoomFragment;
import com.ixberio.roomfinder.library.utils.RFDBHelper;
import com.ixberio.roomfinder.library.view.ArrowView;
import com.ixberio.roomfinder.main.GRFMainActivity;
import com.ixberio.roomfinder.setup.GRFSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The start, the demo setup and the main screen of demo rooms.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MainScreenTest {

	/**
	 * A new instance per test, so each test gets prefs() afresh.
	 */
	private SharedPreferences _prefs = prefs();

	/**
	 * The night screen is switched off after setupPreferences, so the demo values cannot override
	 * it.
	 */
	private ActivityController<GRFMainActivity> demoMainScreen() throws Exception {
		RFDemoMode demo = new RFDemoMode(TestSupport.context(), _prefs);
		demo.setupPreferences();
		demo.createFakeRooms(7, 1);
		_prefs.edit().putBoolean(key(R.string.config_v4_nightscreen_enabled), false).apply();
		ActivityController<GRFMainActivity> main = TestSupport.startMain();
		// Twenty steps of TestSupport.run let the rooms load before any check.
		run(20);
		return main;
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	@Test
	public void unregisteredStartOpensSetupAndDemoOpensMainScreen() throws Exception {
		// With no registration the first main screen finishes at once, and its next started intent
		// names the setup.
		GRFMainActivity first = TestSupport.startMain().get();
		assertTrue(first.isFinishing());
		Intent setupIntent = nextActivity(first);
		assertEquals(GRFSetupActivity.class.getName(), setupIntent.getComponent().getClassName());

		GRFSetupActivity setup = Robolectric.buildActivity(GRFSetupActivity.class, setupIntent).setup().get();
		// The demo click writes its preferences at once, so they are checked without running the
		// looper.
		setup.findViewById(R.id.wf_setup_button_demo).performClick();
		assertTrue(_prefs.getBoolean(key(R.string.app_demo), false));
		// wf_room_nodes is a plain string key rather than a resource; any non-empty value means
		// demo rooms were written.
		assertTrue(_prefs.getString("wf_room_nodes", "").length() > 0);
		Intent mainIntent = nextActivity(setup);
		assertEquals(GRFMainActivity.class.getName(), mainIntent.getComponent().getClassName());
		assertTrue(setup.isFinishing());
	}

	@Test
	public void mainScreenShowsUnitClockAndRoomsSortedInPages() throws Exception {
		// Set before the screen starts so that the pager's turn falls within the wait loop below.
		_prefs.edit().putInt(key(R.string.config_rf_slider_tempo), 5).apply();
		GRFMainActivity main = demoMainScreen().get();
		assertEquals("Room Finder", text(main.getWindow().getDecorView(), R.id.wf_main_text_wayfinder_name));
		// Compared with the screen's own clock, not the system time.
		assertEquals(ClockUtil.getPrettyTime(main, main.getClock()), text(main.getWindow().getDecorView(), R.id.wf_menubar_text_clock));
		assertEquals(ClockUtil.getPrettyDateFull(main, main.getClock()), text(main.getWindow().getDecorView(), R.id.wf_menubar_text_date));

		List<RoomFragment> rooms = rooms(main);
		List<String> names = new ArrayList<>();
		for (RoomFragment room : rooms) {
			names.add(room.getRoomName());
		}
		Collections.sort(names);
		// Pages round up: 7 rooms at 3 a page give (7 + 2) / 3 = 3 pages.
		int perPage = _prefs.getInt(key(R.string.config_rf_number_of_rooms), 0);
		ViewPager pager = main.findViewById(R.id.wf_rooms_viewpager);
		assertEquals((names.size() + perPage - 1) / perPage, pager.getAdapter().getCount());
		assertEquals(View.VISIBLE, main.findViewById(R.id.wf_rooms_dots).getVisibility());

		int page = pager.getCurrentItem();
		List<String> shown = new ArrayList<>();
		// getItem builds a fresh fragment for the page, and its list is the rooms on that page in
		// display order.
		for (Fragment room : ((RoomsListFragment) ((FragmentStatePagerAdapter) pager.getAdapter()).getItem(page)).getAdapterList()) {
			shown.add(((RoomFragment) room).getRoomName());
		}
		// Rooms are sorted by name across pages: at 3 a page, page 1 shows names 3 to 5, and
		// Math.min allows a short last page.
		assertEquals(names.subList(page * perPage, Math.min(names.size(), page * perPage + perPage)), shown);

		// At most 40 steps, leaving as soon as the pager moves.
		for (int wait = 0; wait < 40 && pager.getCurrentItem() == page; wait++) {
			run(1);
		}
		// The modulo wraps the last page back to the first.
		assertEquals((page + 1) % pager.getAdapter().getCount(), pager.getCurrentItem());
	}

	@Test
	public void roomShowsItsSettingsAndItsDemoMeetings() throws Exception {
		GRFMainActivity main = demoMainScreen().get();
		RoomFragment room = rooms(main).get(0);
		View view = room.getView();
		String prefix = room.getPrefix();
		assertEquals(_prefs.getString(prefix + key(R.string.config_v4_roomname), null), text(view, R.id.wf_room_text_roomname));
		assertEquals(_prefs.getString(prefix + key(R.string.config_v6_room_tag), null), text(view, R.id.wf_room_text_location));
		assertEquals(String.valueOf(_prefs.getInt(prefix + key(R.string.config_v5_amenities_seat_amount), -1)), text(view, R.id.rf_amenities_seat_textview));
		assertEquals(_prefs.getBoolean(prefix + key(R.string.config_v5_amenities_equipment_button_1), false),
				view.findViewById(R.id.rf_amenities_item_1).getVisibility() == View.VISIBLE);

		// Meetings are compared only after the loading view is gone, within a limit of 90.
		assertTrue(TestSupport.runUntil(90, () -> view.findViewById(R.id.wf_room_layout_loading).getVisibility() == View.GONE));
		Date now = main.getClock();
		List<CalendarEvent> events = new ArrayList<>();
		// Same worker and clock as the room, over one day (86400000 ms), keeping the events that
		// have not ended yet.
		for (CalendarEvent event : room.getCalendarWorker().fetchEvents(now, new Date(now.getTime() + 86400000L))) {
			if (event.getEnd().after(now)) {
				events.add(event);
			}
		}
		// The expected rule: busy when getTimeLeft from now to the begin of the first remaining
		// event is at most 1.
		boolean busy = !events.isEmpty() && ClockUtil.getTimeLeft(now, events.get(0).getBegin()) <= 1;
		assertEquals(busy, view.findViewById(R.id.wf_room_occupied).getVisibility() == View.VISIBLE);
		assertEquals(!busy, view.findViewById(R.id.wf_room_free).getVisibility() == View.VISIBLE);
		if (busy) {
			assertEquals(events.get(0).getOrganizer(), text(view, R.id.wf_room_text_event1_name));
			assertEquals(room.parseTime(events.get(0)), text(view, R.id.wf_room_text_event1_timespan));
		} else {
			assertEquals(key(R.string.text_events_free), text(view, R.id.wf_room_text_event1_timespan));
		}
		// The next meeting is the second event when busy and the first otherwise: busy with two
		// events gives events.get(1).
		CalendarEvent next = events.size() > (busy ? 1 : 0) ? events.get(busy ? 1 : 0) : null;
		if (next != null) {
			assertEquals(next.getOrganizer(), text(view, R.id.wf_room_text_event2_name));
			assertEquals(next.getTitle(), text(view, R.id.wf_room_text_org2_name));
		}
	}

	@Test
	public void arrowTurnsOnTapAndKeepsItsDirectionAcrossARestart() throws Exception {
		ActivityController<GRFMainActivity> controller = demoMainScreen();
		RoomFragment room = rooms(controller.get()).get(0);
		ArrowView arrow = room.getView().findViewById(R.id.wf_room_arrow);
		// Two taps from the starting direction must end at east.
		arrow.performClick();
		arrow.performClick();
		assertEquals(ArrowView.Arrows.ARROW_EAST, arrow.getCurrentArrow());

		// Locked through the room's prefixed key; a tap then leaves the arrow as it was.
		_prefs.edit().putBoolean(room.getPrefix() + key(R.string.rf_arrowslocked), true).apply();
		arrow.performClick();
		assertEquals(ArrowView.Arrows.ARROW_EAST, arrow.getCurrentArrow());

		controller.pause().stop().destroy();
		// Cleared so the restarted screen cannot reuse the instance held from before the restart.
		RFDBHelper.rfdbHelper = null;
		GRFMainActivity restarted = TestSupport.startMain().get();
		run(5);
		for (RoomFragment again : rooms(restarted)) {
			// Rooms are matched by node id because their order or page may differ after the
			// restart.
			if (again.getNodeId().equals(room.getNodeId())) {
				assertEquals(ArrowView.Arrows.ARROW_EAST, ((ArrowView) again.getView().findViewById(R.id.wf_room_arrow)).getCurrentArrow());
				return;
			}
		}
		throw new AssertionError("room gone after the restart");
	}

	@Test
	public void clockStopsWhilePausedAndTheRoomsLetGoWhenDestroyed() throws Exception {
		ActivityController<GRFMainActivity> controller = demoMainScreen();
		GRFMainActivity main = controller.get();
		int[] ticks = {0};
		// A one-element array, because the lambda may change an array's contents but not a local
		// variable.
		main.getClockObservable().addObserver((o, arg) -> ticks[0]++);
		controller.pause();
		// Three simulated minutes while paused must bring no tick.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(3));
		assertEquals(0, ticks[0]);
		controller.resume();
		int resumed = ticks[0];
		// Resume ticks at least once right away, and one more minute then adds exactly one tick.
		assertTrue(resumed > 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
		assertEquals(resumed + 1, ticks[0]);

		RoomsFragment rooms = (RoomsFragment) main.getSupportFragmentManager().findFragmentByTag("Rooms");
		int clockObservers = main.getClockObservable().countObservers();
		controller.pause().stop().destroy();
		// Destroy must remove exactly one clock observer and every room observer.
		assertEquals(clockObservers - 1, main.getClockObservable().countObservers());
		assertEquals(0, main.getRoomObservable().countObservers());
		// The pager's private timer is read by reflection; Timer.schedule throws
		// IllegalStateException only once the timer was cancelled.
		Field pagerTimer = RoomsFragment.class.getDeclaredField("timer");
		pagerTimer.setAccessible(true);
		assertThrows(IllegalStateException.class, () -> ((Timer) pagerTimer.get(rooms)).schedule(new TimerTask() {
			@Override
			public void run() {
			}
		}, 60000));
	}

	@Test
	public void versionAreaTapShowsAndHidesVersionAndBattery() throws Exception {
		GRFMainActivity main = demoMainScreen().get();
		View version = main.findViewById(R.id.wf_events_text_rd_version);
		View battery = main.findViewById(R.id.wf_events_text_battery_level);
		// isShown also requires every parent to be visible, so a hidden parent counts as hidden.
		assertFalse(version.isShown());
		main.findViewById(R.id.wf_events_layout_rd_version).performClick();
		assertTrue(version.isShown() && battery.isShown());
		// The version shown must be the app_version_number resource.
		assertEquals(key(R.string.app_version_number), ((TextView) version).getText().toString());
		main.findViewById(R.id.wf_events_layout_rd_version).performClick();
		assertFalse(version.isShown() || battery.isShown());
	}
}
