/*
 * Applies device-wide behaviour: allows all work on the main thread, hides the soft keyboard, and
 * mutes the sound streams when the mute setting is on.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.StrictMode;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

public class SystemUtils {

	public static void disableStrictMode() {
		// permitAll lifts the thread checks, such as network calls on the main thread, and LAX
		// lifts the VM checks.
		StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
		StrictMode.setVmPolicy(StrictMode.VmPolicy.LAX);
	}

	public static void hideKeyboard(Activity activity) {
		View focus = activity.getCurrentFocus();
		// With no focused view there is no window token to hide the keyboard from, so nothing is
		// done.
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(focus.getWindowToken(), 0);
		}
	}

	/**
	 * With the mute setting on, the notification, system and music sounds are turned down.
	 */
	public static void muteDevice(SharedPreferences prefs, Context context) {
		// Read through PreferenceWrapper, so a mute setting stored as "1" or "true" also counts.
		if (PreferenceWrapper.getBoolean(prefs, context.getString(R.string.config_v4_mute_enabled), false)) {
			AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			for (int stream : new int[]{AudioManager.STREAM_NOTIFICATION, AudioManager.STREAM_SYSTEM, AudioManager.STREAM_MUSIC}) {
				// Flags 0 sets each volume without showing the volume panel or playing a sound.
				audio.setStreamVolume(stream, 0, 0);
			}
		}
	}
}
