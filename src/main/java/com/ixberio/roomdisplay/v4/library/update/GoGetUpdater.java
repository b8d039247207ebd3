package com.ixberio.roomdisplay.v4.library.update;

import android.app.Activity;
import android.content.SharedPreferences;

import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;

/**
 * SKELETON: the auto updater.
 */
public class GoGetUpdater extends GenericObservable {

	public GoGetUpdater(Activity activity, SharedPreferences prefs, String versionFile, String apkFile) {
	}

	public void checkForUpdate(boolean force, boolean forceInstall, boolean beta) {
	}

	public boolean hasUpdate() {
		return false;
	}

	public boolean isRunning() {
		return false;
	}

	public boolean isUpdating() {
		return false;
	}

	public void doUpdate() {
	}

	public void stopUpdater() {
	}
}
