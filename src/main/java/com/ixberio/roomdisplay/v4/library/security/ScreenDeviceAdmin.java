/*
 * Static helpers. isAdmin asks the DevicePolicyManager whether the given admin is active, and
 * doScreenLock calls startLockTask only when it is and no lock task mode is on. removeScreenLock
 * calls stopLockTask.
 */
package com.ixberio.roomdisplay.v4.library.security;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

/**
 * Kiosk lock through the device admin: the activity's task is locked (lock task mode), so home
 * and recents cannot leave the app.
 */
public class ScreenDeviceAdmin {

	public static boolean isAdmin(Context context, ComponentName admin) {
		DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Having no policy service counts as having no admin.
		return dpm != null && dpm.isAdminActive(admin);
	}

	/**
	 * Locks the activity's task when the admin is active; true when it locked now, false when
	 * there is no admin, the task is already locked, or Android only asked the user to pin the
	 * screen (an app no device owner allows) and lock task mode is still off.
	 */
	public static boolean doScreenLock(Activity activity, ComponentName admin) {
		if (!isAdmin(activity, admin)) {
			return false;
		}
		ActivityManager am = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
		// The task is already pinned or locked, so startLockTask is not called again.
		if (am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
			return false;
		}
		activity.startLockTask();
		// The state is read again after the call, since startLockTask may only ask the user to pin
		// the screen.
		return am.getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE;
	}

	public static void removeScreenLock(Activity activity) {
		activity.stopLockTask();
	}
}
