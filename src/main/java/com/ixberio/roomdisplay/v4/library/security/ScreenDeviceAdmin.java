package com.ixberio.roomdisplay.v4.library.security;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;

/**
 * SKELETON: kiosk lock through the device admin.
 */
public class ScreenDeviceAdmin {

	public static boolean isAdmin(Context context, ComponentName admin) {
		return false;
	}

	public static boolean doScreenLock(Activity activity, ComponentName admin) {
		return false;
	}

	public static void removeScreenLock(Activity activity) {
	}
}
