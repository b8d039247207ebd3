/*
 * Checks that a room of each calendar source (Exchange, Office 365, Google) shows the current and
 * next meeting the local CalendarServer serves. It also checks that the title-focus and
 * shown-field settings reorder or blank those texts, and that a push broadcast makes push rooms
 * fetch again. Each test starts the server and writes the unit in @Before, adds its room, and only
 * then starts the main activity, so the screen starts with those settings. The server is stopped
 * after every test, including a replacement server that a test started on the same port.
 */
package com.ixberio.roomfinder.calendar;

import static com.ixberio.roomfinder.TestSupport.prefs;
import static com.ixberio.roomfinder.calendar.CalendarRooms.assertMeetings;
import static com.ixberio.roomfinder.calendar.CalendarRooms.roomView;

import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import com.ixberio.roomfinder.R;
import com.ixberio.roomfinder.TestSupport;
import com.ixberio.roomfinder.main.GRFMainActivity;
import com.ixberio.stubs.calendar.CalendarServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
		// Port 0 is passed and getPort() is read afterwards; unit() stores that port in the URLs,
		// so it has to run after the server starts.
		_server = new CalendarServer(CalendarRooms.DATA, 0);
		CalendarRooms.unit(_prefs, _server);
	}

	@After
	public void stopStandIn() {
		// Stops whichever server _server refers to last, which in the push test is the
		// replacement.
		_server.stop();
	}

	private GRFMainActivity main() {
		// Each call starts a new main activity from the current preferences; an earlier one is not
		// destroyed here.
		return TestSupport.startMain().get();
	}

	@Test
	public void exchangeRoomShowsItsMeetings() throws Exception {
		CalendarRooms.exchangeRoom(_prefs, "31", _server);
		// Node 31 means the tag "Room31". The expected texts come in order: organiser and subject
		// of the current meeting, then of the next one.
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

	/**
	 * RoomFragment's display rules: with title focus the title leads and the organiser follows;
	 * with the title alone the title takes the organiser's place.
	 */
	@Test
	public void titleFocusAndShownFieldsArrangeTheMeetingTexts() throws Exception {
		// Stored before the room is added and the activity starts.
		_prefs.edit().putBoolean(TestSupport.key(R.string.config_v4_title_focus), true).apply();
		CalendarRooms.googleRoom(_prefs, "33");
		ActivityController<GRFMainActivity> focused = TestSupport.startMain();
		assertMeetings(roomView(focused.get().getSupportFragmentManager(), "33"), "Interview", "David Okafor", "Training", "Emma Rossi");
		// Destroyed before the settings change, so the next screen starts with the new settings.
		focused.pause().stop().destroy();

		_prefs.edit().putBoolean(TestSupport.key(R.string.config_v4_title_focus), false)
				.putBoolean(TestSupport.key(R.string.config_v4_show_organizer), false).apply();
		// With title focus off and the organiser hidden, the title lands in the text that
		// otherwise shows the organiser, and the other text stays empty.
		assertMeetings(roomView(main().getSupportFragmentManager(), "33"), "Interview", "", "Training", "");
	}

	/**
	 * A calendar push (gcalapi or o365api, sync/calendar, "x=<licence key>") makes a push-type
	 * room fetch again at once: the stand-in now serves changed meetings.
	 */
	@Test
	public void calendarPushFetchesTheRoomAgain() throws Exception {
		CalendarRooms.o365Room(_prefs, "32");
		CalendarRooms.googleRoom(_prefs, "33");
		GRFMainActivity main = main();
		View studio = roomView(main.getSupportFragmentManager(), "32");
		View lab = roomView(main.getSupportFragmentManager(), "33");
		assertMeetings(studio, "Lucas Moreau", "Sprint planning", "Sara Novak", "Customer call");
		assertMeetings(lab, "David Okafor", "Interview", "Emma Rossi", "Training");

		File changed = File.createTempFile("calendar", ".json");
		// A copy of the data with two subjects renamed; the quote before Interview limits that
		// replacement to string values that start with it.
		Files.write(changed.toPath(), new String(Files.readAllBytes(Paths.get(CalendarRooms.DATA)), StandardCharsets.UTF_8)
				.replace("Sprint planning", "Sprint review").replace("\"Interview", "\"Final interview").getBytes(StandardCharsets.UTF_8));
		_server.stop();
		// The new server reuses the old port, read from the stopped server, so the URLs and
		// addresses the rooms already hold still reach it.
		_server = new CalendarServer(changed.getPath(), _server.getPort());
		// Each message carries x= and the room's licence key as room() builds it: RF-2032 for node
		// 32 and RF-2033 for node 33.
		for (String[] push : new String[][]{{"o365api", "x=RF-2032"}, {"gcalapi", "x=RF-2033"}}) {
			// setPackage makes the broadcast explicit, so only this app's receivers get it.
			main.sendBroadcast(new Intent("pushy.me").setPackage(main.getPackageName()).putExtra("category", push[0])
					.putExtra("type", "sync").putExtra("target", "calendar").putExtra("message", push[1]));
		}
		// The subject is shown in the org1 text, so this waits until both rooms show their renamed
		// subjects; until fails the test after 90 steps.
		CalendarRooms.until(() -> CalendarRooms.text(studio, R.id.wf_room_text_org1_name).equals("Sprint review")
				&& CalendarRooms.text(lab, R.id.wf_room_text_org1_name).equals("Final interview"));
	}
}
