/*
 * Each add builds one line of time, version and text, then appends it either to a string kept in
 * the preferences or to a file on external storage. Nothing is written when logging is disabled.
 */
package com.ixberio.roomdisplay.v4.library.log;

import android.content.SharedPreferences;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The debug log: timestamped lines kept in the pref_v4_debug_log preference (to memory) or
 * appended to roomdisplay-log.txt on external storage.
 */
public class Logging {

	public static final String LOG_FILE = "roomdisplay-log.txt";
	private static final String PREF_LOG = "pref_v4_debug_log";

	private final boolean _enabled;
	private final boolean _toMemory;
	private final SharedPreferences _prefs;
	private final String _version;

	public Logging(boolean enabled, boolean toMemory, SharedPreferences prefs, String version, boolean verbose) {
		_enabled = enabled;
		_toMemory = toMemory;
		_prefs = prefs;
		_version = version;
	}

	public static File getLogFile() {
		return new File(Environment.getExternalStorageDirectory(), LOG_FILE);
	}

	/**
	 * Synchronized so that two threads cannot interleave the read-append-write of the preference
	 * string or the file append.
	 */
	public synchronized void add(String text) {
		if (!_enabled) {
			return;
		}
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date()) + " [" + _version + "] " + text + "\n";
		if (_toMemory) {
			_prefs.edit().putString(PREF_LOG, _prefs.getString(PREF_LOG, "") + line).apply();
			return;
		}
		try (FileWriter writer = new FileWriter(getLogFile(), true)) {
			writer.write(line);
		} catch (Exception e) {
			Log.w("Logging", "log file not writable: " + e.getMessage());
		}
	}

	public void add(Exception e) {
		StringWriter trace = new StringWriter();
		e.printStackTrace(new PrintWriter(trace));
		// The whole stack trace becomes one entry under a single timestamp.
		add(trace.toString());
	}
}
