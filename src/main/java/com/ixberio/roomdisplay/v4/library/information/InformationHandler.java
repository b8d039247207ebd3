/*
 * Static error sink: logException always writes to logcat, then appends to the debug log of the
 * owner when it is a GoGetActivity. Otherwise it uses the activity registered with
 * registerWeakMainActivity, if that one is still alive.
 */
package com.ixberio.roomdisplay.v4.library.information;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

import java.lang.ref.WeakReference;

/**
 * Reports errors: to logcat, and into the debug log of the activity that owns them, or of the
 * registered main activity when the owner is not one.
 */
public class InformationHandler {

	/**
	 * Held weakly, so this static field does not keep a finished activity from being collected.
	 */
	private static WeakReference<GoGetActivity> _main = new WeakReference<>(null);

	public static void registerWeakMainActivity(GoGetActivity main) {
		_main = new WeakReference<>(main);
	}

	/**
	 * The registered main activity, or null once it is gone.
	 */
	public static GoGetActivity getWeakMainActivity() {
		return _main.get();
	}

	public static void logException(Object owner, String tag, String method, Throwable e) {
		Log.e(tag, method + ": " + e, e);
		// With neither a GoGetActivity owner nor a live registered one, the message reaches only
		// logcat.
		GoGetActivity activity = owner instanceof GoGetActivity ? (GoGetActivity) owner : _main.get();
		if (activity != null) {
			activity.addLog(tag + ": " + method + ": " + e);
		}
	}

	/**
	 * No mail settings exist, so there is no transport to open; kept as the pair the activity
	 * calls when it starts and ends.
	 */
	public static void getSmtpTransporter(Context context, SharedPreferences prefs) {
	}

	public static void destorySmtpTransporter() {
	}
}
