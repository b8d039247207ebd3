/*
 * Runs the management server ping on a new background thread, then stores the result and notifies
 * the Observable's observers on the main thread. Subclasses supply the ping itself in
 * getPingResult. This class looks up the device's Android ID for that call and turns the returned
 * string into the error flag and message.
 */
package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import java.util.Observable;

/**
 * The ping to the management server: runs getPingResult off the main thread and tells the
 * observers on the main thread; any answer but "success" is an error whose message is the answer.
 */
public abstract class DrupalActionLoader extends Observable {

	private boolean _hasErrors;
	private String _errorMessage = "";

	protected abstract String getPingResult(SharedPreferences prefs, Context context, String licenseKey, String androidId, boolean getErrorCodes);

	/**
	 * The settings count, modified flag and unregister count are the caller's state at the ping;
	 * the ping itself sends only the key and the unit's identity.
	 */
	public void doPingUpdate(final SharedPreferences prefs, final Context context, final String licenseKey, String settingsCount, final boolean getErrorCodes, boolean settingsModified, int unregisterCount) {
		// Created on the calling thread but bound to the main looper, so the result is posted to
		// the main thread whichever thread calls.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				// ANDROID_ID may be null, in which case "" is passed.
				String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
				final String result = getPingResult(prefs, context, licenseKey, androidId == null ? "" : androidId, getErrorCodes);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Only the exact text "success" counts as no error. Null, or any other
						// text including "Success", is an error.
						_hasErrors = !"success".equals(result);
						_errorMessage = result == null ? "" : result;
						// Without setChanged, notifyObservers would do nothing.
						setChanged();
						notifyObservers();
					}
				});
			}
		}).start();
	}

	public boolean hasErrors() {
		return _hasErrors;
	}

	public String getErrorMessage() {
		return _errorMessage;
	}
}
