/*
 * Reads preferences whatever type they were stored under. raw fetches the stored object, and each
 * typed getter converts that object. A getter falls back to its default only when the key is
 * missing or the text cannot be parsed.
 */
package com.ixberio.roomdisplay.v4.library.settings;

import android.content.SharedPreferences;

/**
 * Reads a preference whatever type it was stored under: the server stores ints, longs and
 * booleans as it likes, so a value stored as another type is converted instead of throwing.
 */
public class PreferenceWrapper {

	/**
	 * getString throws ClassCastException when the key holds a non-String, so the map of all
	 * values is used instead; in both paths null means the key is absent.
	 */
	private static Object raw(SharedPreferences prefs, String key) {
		try {
			return prefs.getString(key, null);
		} catch (ClassCastException e) {
			return prefs.getAll().get(key);
		}
	}

	public static String getString(SharedPreferences prefs, String key, String defValue) {
		Object value = raw(prefs, key);
		return value == null ? defValue : String.valueOf(value);
	}

	public static boolean getBoolean(SharedPreferences prefs, String key, boolean defValue) {
		Object value = raw(prefs, key);
		if (value == null) {
			return defValue;
		}
		if (value instanceof Boolean) {
			return (Boolean) value;
		}
		String text = String.valueOf(value).trim();
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(text);
		}
		try {
			// Any other number counts as true unless it is zero, so "0.0" gives false and "2"
			// gives true.
			return Double.parseDouble(text) != 0;
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static long getLong(SharedPreferences prefs, String key, long defValue) {
		Object value = raw(prefs, key);
		if (value == null) {
			return defValue;
		}
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		String text = String.valueOf(value).trim();
		if (text.equalsIgnoreCase("true") || text.equalsIgnoreCase("false")) {
			return Boolean.parseBoolean(text) ? 1 : 0;
		}
		try {
			// A fraction is cut toward zero, so "3.9" gives 3.
			return (long) Double.parseDouble(text);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	public static int getInt(SharedPreferences prefs, String key, int defValue) {
		// Narrowing keeps only the low 32 bits, so a long outside int's range wraps.
		return (int) getLong(prefs, key, defValue);
	}
}
