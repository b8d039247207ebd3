package com.ixberio.roomdisplay.v4.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Observable;

/**
 * SKELETON: the ping to the management server.
 */
public abstract class DrupalActionLoader extends Observable {

	protected abstract String getPingResult(SharedPreferences prefs, Context context, String licenseKey, String androidId, boolean getErrorCodes);

	public void doPingUpdate(SharedPreferences prefs, Context context, String licenseKey, String settingsCount, boolean getErrorCodes, boolean settingsModified, int unregisterCount) {
	}

	public boolean hasErrors() {
		return false;
	}

	public String getErrorMessage() {
		return "";
	}
}
