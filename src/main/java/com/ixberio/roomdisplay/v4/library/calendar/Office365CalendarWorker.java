/*
 * Loads a room's meetings from Microsoft Graph. Signing in exchanges the current refresh token at
 * the tenant's token endpoint, and the base class caches the access token that comes back. load
 * asks the resource's calendarView for the range, which expands recurring meetings into
 * occurrences. Each request goes through get, which retries once after a 401.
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
 * A room's Office 365 calendar: an access token from the Microsoft sign-in service for the room's
 * tenant with its refresh token, then the calendar view of the room's resource from Microsoft
 * Graph. The service addresses are the settings config_v4_o365_login_url and
 * config_v4_o365_graph_url. Push-type: see TokenCalendarWorker.
 */
public class Office365CalendarWorker extends TokenCalendarWorker {

	private static final String TAG = "Office365CalendarWorker";

	private final String _resource;
	private final String _tenant;
	/**
	 * Not final, because each sign-in may replace it. The newer value is kept only in this field.
	 */
	private String _refreshToken;

	/**
	 * The license key and prefix name the room to the push service and in the settings; the
	 * pushes reach the room through RoomsFragment, so the worker keeps neither.
	 */
	public Office365CalendarWorker(GoGetActivity main, Context context, SharedPreferences prefs, GenericObservable fetcherObservable, String resource, String token, String tenant, String licenseKey, String prefsPrefix) {
		super(main, context, prefs, fetcherObservable, TAG);
		_resource = resource;
		_refreshToken = token;
		_tenant = tenant;
	}

	private String graph() {
		// The Graph address of the room's resource mailbox. The resource value is percent-encoded
		// into the path.
		return address(R.string.config_v4_o365_graph_url, "https://graph.microsoft.com") + "/v1.0/users/" + encode(_resource);
	}

	/**
	 * The service may hand out a new refresh token with the access token; the newest is kept.
	 */
	@Override
	protected JSONObject signIn() throws Exception {
		// The tenant-specific v2.0 token endpoint.
		String url = address(R.string.config_v4_o365_login_url, "https://login.microsoftonline.com") + "/" + encode(_tenant) + "/oauth2/v2.0/token";
		// The .default scope requests the Graph permissions already granted to the app.
		// offline_access allows the answer to include a refresh token.
		JSONObject answer = new JSONObject(request("POST", url, "application/x-www-form-urlencoded",
				"grant_type=refresh_token&refresh_token=" + encode(_refreshToken) + "&scope=" + encode("https://graph.microsoft.com/.default offline_access")));
		// Keeps the old token when the answer carries none. This runs under the base class's token
		// lock, so two threads never sign in with the same old token at once.
		_refreshToken = answer.optString("refresh_token", _refreshToken);
		return answer;
	}

	@Override
	protected String checkUrl() {
		// The mailbox's default calendar. A successful answer shows that both the token and the
		// calendar are reachable.
		return graph() + "/calendar";
	}

	/**
	 * Times are asked for in UTC; an all-day meeting runs from midnight to midnight of its days.
	 */
	@Override
	protected ArrayList<CalendarEvent> load(Date from, Date to) throws Exception {
		// Graph gives dateTime values without a zone suffix, in UTC unless a time zone preference
		// header is sent. parseTime reads a zoneless time as UTC. The value array of this one
		// answer, capped at 100 items by $top, is what gets read.
		JSONArray items = new JSONObject(get(graph() + "/calendarView?startDateTime=" + encode(utc(from))
				+ "&endDateTime=" + encode(utc(to)) + "&$top=100")).getJSONArray("value");
		ArrayList<CalendarEvent> events = new ArrayList<>();
		for (int i = 0; i < items.length(); i++) {
			JSONObject item = items.getJSONObject(i);
			// A missing isAllDay reads as false.
			boolean allDay = item.optBoolean("isAllDay");
			String start = item.getJSONObject("start").getString("dateTime");
			String end = item.getJSONObject("end").getString("dateTime");
			JSONObject organizer = item.optJSONObject("organizer");
			// An organizer object without emailAddress throws a JSONException, which fails the
			// whole load.
			events.add(new CalendarEvent(item.optString("subject"),
					organizer == null ? "" : organizer.getJSONObject("emailAddress").optString("name"),
					allDay ? parseDay(start) : parseTime(start), allDay ? parseDay(end) : parseTime(end), allDay));
		}
		return events;
	}
}
