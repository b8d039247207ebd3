/*
 * Reads one room's settings from SharedPreferences. Each setting is keyed by "wf_", the node id,
 * "_" and the setting's resource string, so every room has its own copy of every setting. A
 * missing string reads as empty, a missing flag as false, and a missing calendar source as "none".
 * The two display flags fall back to the unit-wide value, which is stored under the bare resource
 * name.
 */
package com.ixberio.roomdisplay.v4.library.calendar;

import android.content.Context;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

/**
 * One room's settings, stored under "wf_<nodeId>_" by the settings sync (or the demo).
 */
public class CalendarProvider {

	private final String _nodeId;
	private final Context _context;
	private final SharedPreferences _prefs;

	public CalendarProvider(String nodeId, Context context, SharedPreferences prefs) {
		_nodeId = nodeId;
		_context = context;
		_prefs = prefs;
	}

	/**
	 * For example, node id 12 and a resource string "name" give the key "wf_12_name". The context
	 * is needed to turn the resource id into its string.
	 */
	private String key(int resId) {
		return "wf_" + _nodeId + "_" + _context.getString(resId);
	}

	private String string(int resId) {
		return PreferenceWrapper.getString(_prefs, key(resId), "");
	}

	private boolean bool(int resId) {
		return PreferenceWrapper.getBoolean(_prefs, key(resId), false);
	}

	/**
	 * The room's own value, else the unit's.
	 */
	private boolean roomOrUnit(int resId) {
		// Both lookups always run. The unit value, read from the bare resource name, is passed as
		// the default for the room key, so the room's own entry wins whenever it is stored, even
		// when it is false.
		return PreferenceWrapper.getBoolean(_prefs, key(resId), PreferenceWrapper.getBoolean(_prefs, _context.getString(resId), false));
	}

	public String getNodeId() {
		return _nodeId;
	}

	public String getRoomName() {
		return string(R.string.config_v4_roomname);
	}

	public String getLicenseKey() {
		return string(R.string.app_licensekey);
	}

	/**
	 * The room's location line: its tag.
	 */
	public String getRfNavigationText() {
		return string(R.string.config_v6_room_tag);
	}

	public String getCalendarSource() {
		// An unset source reads as "none" rather than as an empty string, which is unlike the
		// other string settings here.
		return PreferenceWrapper.getString(_prefs, key(R.string.config_v4_calendar_source), "none");
	}

	public boolean showOrganiser() {
		return roomOrUnit(R.string.config_v4_show_organizer);
	}

	public boolean showTitle() {
		return roomOrUnit(R.string.config_v4_show_title);
	}

	public String getEwsDomain() {
		return string(R.string.config_v4_ews_domain);
	}

	public String getEwsServerURL() {
		return string(R.string.config_v4_ews_url);
	}

	public String getEwsServiceAccount() {
		return string(R.string.config_v4_ews_username);
	}

	public String getEwsServiceAccountPassword() {
		return string(R.string.config_v4_ews_password);
	}

	public String getEwsResourceEmail() {
		return string(R.string.config_v4_ews_resource_email);
	}

	public boolean isEwsUseHTTP() {
		return bool(R.string.config_v4_ews_http);
	}

	public boolean isEwsUse2007() {
		return bool(R.string.config_v4_ews_2007);
	}

	public boolean isEwsImpEnabled() {
		return bool(R.string.config_v4_ews_impersonation_enabled);
	}

	public String getEwsImpUser() {
		return string(R.string.config_v4_ews_impersonation_user);
	}

	/**
	 * The Office 365 worker percent-encodes the resource and tenant into its request addresses, so
	 * when they are unset the empty values end up in those addresses.
	 */
	public String getO365resource() {
		return string(R.string.config_v4_o365_resource);
	}

	public String getO365token() {
		return string(R.string.config_v4_o365_token);
	}

	public String getO365tenant() {
		return string(R.string.config_v4_o365_tenant);
	}

	/**
	 * The Google worker percent-encodes this id into the calendar's address.
	 */
	public String getCalendarId() {
		return string(R.string.config_v4_gcalapi_calendarid);
	}

	public String getRefreshToken() {
		return string(R.string.config_v4_gcalapi_token);
	}
}
