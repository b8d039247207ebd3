package com.ixberio.roomfinder.calendar;

import static com.ixberio.roomfinder.TestSupport.prefs;
import static com.ixberio.roomfinder.calendar.CalendarRooms.assertMeetings;
import static com.ixberio.roomfinder.calendar.CalendarRooms.roomView;

import android.content.SharedPreferences;

import com.ixberio.roomfinder.TestSupport;
import com.ixberio.roomfinder.main.GRFMainActivity;
import com.ixberio.stubs.calendar.CalendarServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * A room of each calendar source shows its current and next meeting from the stand-in.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class CalendarSourcesTest {

	private final SharedPreferences _prefs = prefs();
	private CalendarServer _server;

	@Before
	public void startStandIn() throws Exception {
		_server = new CalendarServer(CalendarRooms.DATA, 0);
		CalendarRooms.unit(_prefs, _server);
	}

	@After
	public void stopStandIn() {
		_server.stop();
	}

	private GRFMainActivity main() {
		return TestSupport.startMain().get();
	}

	@Test
	public void exchangeRoomShowsItsMeetings() throws Exception {
		CalendarRooms.exchangeRoom(_prefs, "31", _server);
		assertMeetings(roomView(main().getSupportFragmentManager(), "31"), "Anna Berg", "Budget review", "Tom Evans", "Design review");
	}

	@Test
	public void office365RoomShowsItsMeetings() throws Exception {
		CalendarRooms.o365Room(_prefs, "32");
		assertMeetings(roomView(main().getSupportFragmentManager(), "32"), "Lucas Moreau", "Sprint planning", "Sara Novak", "Customer call");
	}

	@Test
	public void googleRoomShowsItsMeetings() throws Exception {
		CalendarRooms.googleRoom(_prefs, "33");
		assertMeetings(roomView(main().getSupportFragmentManager(), "33"), "David Okafor", "Interview", "Emma Rossi", "Training");
	}
}
