/*
 * Builds a new XML-RPC client on every call. Both public entry points end in getClient, which
 * picks the server address from the username prefix and the stored settings, then sets basic auth
 * from the username and password. The last address read for each setting key is remembered in a
 * static map that all threads share, so it lasts only as long as the process.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import de.timroes.axmlrpc.XMLRPCClient;

/**
 * The management server's XML-RPC client. The server address is a setting (rd4_server_url, or
 * rd4_server_url_test / rd4_server_url_staging when the username starts with "rdctest:" /
 * "staging:"); the username, without that prefix, and the password go along as HTTP basic auth.
 * An unregister clears the settings while its removal is still to be sent, so a server setting
 * that is gone falls back to the address it last gave.
 */
public class DrupalXMLRPC {

	private static final String DEFAULT_URL = "https://rdc.invalid/xmlrpc.php";
	private static final String DEFAULT_URL_TEST = "https://test.rdc.invalid/xmlrpc.php";
	private static final String DEFAULT_URL_STAGING = "https://staging.rdc.invalid/xmlrpc.php";

	/**
	 * Keyed by the string resource id of the setting, and guarded by synchronizing on the map
	 * itself.
	 */
	private static final Map<Integer, String> _lastUrls = new HashMap<>();

	/**
	 * A client with the login stored in pref_v4_remote_username/password.
	 */
	public static XMLRPCClient getDrupalXML(SharedPreferences prefs, Context context) {
		return getClient(prefs, context,
				PreferenceWrapper.getString(prefs, context.getString(R.string.pref_v4_remote_username), ""),
				PreferenceWrapper.getString(prefs, context.getString(R.string.pref_v4_remote_password), ""));
	}

	/**
	 * A client with the given login, for when the stored one may be gone.
	 */
	public static XMLRPCClient getDrupalXML(Context context, String username, String password) {
		// Values pass through ObscuredSharedPreferences, so reads must use this same wrapper over
		// the default preferences that the other overload's callers use.
		SharedPreferences prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
		return getClient(prefs, context, username, password);
	}

	private static XMLRPCClient getClient(SharedPreferences prefs, Context context, String username, String password) {
		int key = R.string.rd4_server_url;
		String url = DEFAULT_URL;
		if (username.startsWith("rdctest:")) {
			key = R.string.rd4_server_url_test;
			url = DEFAULT_URL_TEST;
		} else if (username.startsWith("staging:")) {
			key = R.string.rd4_server_url_staging;
			url = DEFAULT_URL_STAGING;
		}
		// A null default tells a missing setting apart from a stored one; only a stored value
		// replaces the remembered one.
		String setting = PreferenceWrapper.getString(prefs, context.getString(key), null);
		synchronized (_lastUrls) {
			if (setting != null) {
				_lastUrls.put(key, setting);
			}
			// The remembered value for this key comes first, and the built-in default for the
			// prefix is used only when nothing was ever read.
			url = _lastUrls.containsKey(key) ? _lastUrls.get(key) : url;
		}

		XMLRPCClient client;
		try {
			client = new XMLRPCClient(new URL(url));
		} catch (MalformedURLException e) {
			// Rethrown unchecked, with the bad address as the message.
			throw new IllegalArgumentException(url, e);
		}
		if (!username.isEmpty()) {
			// Only a leading prefix is removed: "staging:room1" reads rd4_server_url_staging and
			// logs in as "room1". An empty username sends no login at all.
			client.setLoginData(username.replaceFirst("^(rdctest|staging):", ""), password);
		}
		return client;
	}
}
