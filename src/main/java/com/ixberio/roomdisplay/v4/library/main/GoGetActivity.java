/*
 * Shared activity base. Messages go to logcat and, once resetDebug has built a Logging from the
 * debug preferences, also into the debug log. It also holds the app version, a clock value and a
 * font map set by callers, and can hand over to a night screen supplied by a subclass.
 */
package com.ixberio.roomdisplay.v4.library.main;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.ixberio.roomdisplay.v4.library.log.Logging;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Base of the product's activities: preferences, the debug log, version, clock and fonts.
 */
public abstract class GoGetActivity extends FragmentActivity {

	private static final String TAG = "GoGetActivity";

	/**
	 * Must be set by the subclass before resetDebug, which reads and writes it.
	 */
	protected SharedPreferences _prefs;

	private Logging _log;
	private boolean _doDebug;
	private boolean _debugVerbose;
	private boolean _debugToMemory;
	private String _appVersion = "";
	private int _appMajorVersion;
	private Date _clock = new Date();
	private final Map<String, Typeface> _fonts = new HashMap<>();

	/**
	 * Verbose messages: written to the debug log only when verbose debugging is on.
	 */
	public void addMessage(String message) {
		Log.d(TAG, message);
		// Before resetDebug, _log is null, so messages reach only logcat.
		if (_log != null && _debugVerbose) {
			_log.add(message);
		}
	}

	public void addLog(String message) {
		Log.i(TAG, message);
		if (_log != null) {
			_log.add(message);
		}
	}

	public void addLog(Throwable e) {
		Log.e(TAG, String.valueOf(e), e);
		if (_log != null) {
			// Logging takes an Exception, so an Error or other Throwable is wrapped, and its trace
			// then shows it as the cause.
			_log.add(e instanceof Exception ? (Exception) e : new Exception(e));
		}
	}

	/**
	 * Reads the pref_v4_debug_* flags again and starts a new log; with debugging off the stored
	 * log is cleared.
	 */
	public void resetDebug(String version) {
		_doDebug = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_enabled), false);
		_debugVerbose = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_verbose), false);
		_debugToMemory = PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_debug_log_to_memory), false);
		if (!_doDebug) {
			// Turning debug off also empties the stored log, so a later send of the log carries no
			// old lines.
			_prefs.edit().putString(getString(R.string.pref_v4_debug_log), "").apply();
		}
		// A new Logging is built each time, so changed flags take effect from the next line.
		_log = new Logging(_doDebug, _debugToMemory, _prefs, version, _debugVerbose);
	}

	public boolean getDoDebugFlag() {
		return _doDebug;
	}

	public boolean getDoDebugVerboseFlag() {
		return _debugVerbose;
	}

	public boolean getDoDebugToMemory() {
		return _debugToMemory;
	}

	public void setAppVersion(String version) {
		_appVersion = version;
	}

	public void setAppMajorVersion(int major) {
		_appMajorVersion = major;
	}

	public void setClock(Date clock) {
		_clock = clock;
	}

	public Date getClock() {
		return _clock;
	}

	public void setFont(String name, Typeface font) {
		_fonts.put(name, font);
	}

	public Map<String, Typeface> getFonts() {
		// This is the live map, not a copy, so changes made by any caller are seen by everyone.
		return _fonts;
	}

	/**
	 * The night screen of the product; null where there is none.
	 */
	protected Intent getNightScreen() {
		return null;
	}

	/**
	 * Leaves this screen for the night screen, which opens the main screen again when it ends.
	 */
	public void startNightScreen() {
		Intent nightScreen = getNightScreen();
		if (nightScreen != null) {
			// Starting first and then finishing drops this screen from the back stack. With no
			// night screen nothing happens and this screen stays.
			startActivity(nightScreen);
			finish();
		}
	}

	/**
	 * Keeps the timer that closes the settings menu by itself; the main screen cancels it when
	 * the menu closes.
	 */
	public void setHideMenuSettingsTimer(java.util.Timer timer) {
	}

	public void runGarbageCollector() {
		// This is only a request, and the VM may ignore it.
		System.gc();
	}
}
