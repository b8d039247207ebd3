/*
 * Picks the text for a label: the server's stored value, or the built-in default.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;

public class TranslationUtils {

	/**
	 * The server's text for the field (field_ut_text_*), unless the default is forced or the
	 * server gave none.
	 */
	public static String getString(SharedPreferences prefs, String field, String defaultText, boolean useDefault) {
		// An empty stored text counts the same as none, so the default is used.
		String text = useDefault ? "" : PreferenceWrapper.getString(prefs, field, "");
		return text.isEmpty() ? defaultText : text;
	}
}
