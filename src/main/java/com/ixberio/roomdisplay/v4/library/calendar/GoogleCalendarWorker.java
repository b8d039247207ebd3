/*
 * Loads a room's meetings from the Google Calendar API. This class supplies the sign-in, which
 * posts the refresh token, and the base class caches the access token it returns. load asks for
 * the events in the range, with recurring events expanded into single occurrences and ordered by
 * start time. Every data request goes through get, which adds the bearer token and retries once
 * after a 401.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.v4.library.R;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Date;

/**
 * A room's Google calendar: an access token from Google's sign-in service with the room's refresh
 * token, then the calendar's events, recurring ones expanded. The service addresses are the
 * settings config_v4_gcalapi_token_url and config_v4_gcalapi_url. Push-type: see
 * TokenCalendarWorker.
 */
public class GoogleCalendarWorker extends TokenCalendarWorker {

	private static final String TAG = "GoogleCalendarWorker";

	private final String _calendarId;
	private final String _refreshToken;

	/**
	 * The license key and prefix name the room to the push service and in the settings; the
	 * pushes reach the room through RoomsFragment, so the worker keeps neither.
	 */
	public GoogleCalendarWorker(GoGetActivity main, Context context, SharedPreferences prefs, GenericObservable fetcherObservable, String calendarId, String refreshToken, String licenseKey, String prefsPrefix) {
		super(main, context, prefs, fetcherObservable, TAG);
		_calendarId = calendarId;
		_refreshToken = refreshToken;
	}

	private String calendar() {
		// The service base comes from a unit setting and falls back to the public service. The
		// calendar id is percent-encoded, so characters such as "@" or "/" cannot split the path.
		return address(R.string.config_v4_gcalapi_url, "https://www.googleapis.com") + "/calendar/v3/calendars/" + encode(_calendarId);
	}

	@Override
	protected JSONObject signIn() throws Exception {
		// A form body carrying only the refresh token. accessToken in the base class reads
		// access_token and expires_in from the answer.
		return new JSONObject(request("POST", address(R.string.config_v4_gcalapi_token_url, "https://oauth2.googleapis.com") + "/token",
				"application/x-www-form-urlencoded", "grant_type=refresh_token&refresh_token=" + encode(_refreshToken)));
	}

	@Override
	protected String checkUrl() {
		// The calendar's own resource. A GET there succeeds only while both the token and the
		// calendar are valid, which is what the tick check needs to know.
		return calendar();
	}

	/**
	 * A timed meeting has start.dateTime, an all-day one start.date (its end date is the day after).
	 */
	@Override
	protected ArrayList<CalendarEvent> load(Date from, Date to) throws Exception {
		// timeMin and timeMax are sent in UTC. The API needs singleEvents=true in order to accept
		// orderBy=startTime.
		JSONArray items = new JSONObject(get(calendar() + "/events?timeMin=" + encode(utc(from)) + "&timeMax=" + encode(utc(to))
				+ "&singleEvents=true&orderBy=startTime")).optJSONArray("items");
		ArrayList<CalendarEvent> events = new ArrayList<>();
		// A missing items array is treated as no meetings.
		for (int i = 0; items != null && i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			JSONObject start = item.getJSONObject("start");
			JSONObject end = item.getJSONObject("end");
			boolean allDay = !start.has("dateTime");
			JSONObject organizer = item.optJSONObject("organizer");
			// The organizer's display name is used when present, else the email, else "".
			String name = organizer == null ? "" : organizer.optString("displayName", organizer.optString("email"));
			// For an all-day meeting, only the date strings are read and each becomes a local
			// midnight.
			events.add(new CalendarEvent(item.optString("summary"), name,
					allDay ? parseDay(start.getString("date")) : parseTime(start.getString("dateTime")),
					allDay ? parseDay(end.getString("date")) : parseTime(end.getString("dateTime")), allDay));
		}
		return events;
	}

	/**
	 * Ends the worker for good (the unit is being unregistered): no more fetches or checks, and
	 * the access token is dropped.
	 */
	public void stopWatching() {
		// The stop comes first, so a later fetch returns an empty list and later ticks skip the
		// check. The access token is then dropped.
		stopLoad();
		forgetToken();
	}
}
