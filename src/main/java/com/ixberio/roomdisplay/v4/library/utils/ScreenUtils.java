/*
 * Sets how the activity's window sits on screen: the system bar flags, a fixed orientation from
 * the rotation setting, and reads of orientation and screen size.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.View;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

public class ScreenUtils {

	/**
	 * Hides the system bars; with hideMenu the navigation bar is only dimmed instead.
	 */
	public static void setFullScreen(Activity activity, boolean hideMenu) {
		View decor = activity.getWindow().getDecorView();
		// LAYOUT_STABLE and LAYOUT_FULLSCREEN let the content lay out under the status bar without
		// moving when the bar hides.
		int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_FULLSCREEN;
		if (hideMenu) {
			flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
		} else {
			// IMMERSIVE_STICKY hides the bars again after a swipe brings them back for a moment.
			flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
		}
		decor.setSystemUiVisibility(flags);
	}

	/**
	 * Turns the screen to the rotation setting (0, 90, 180 or 270 degrees); no setting follows
	 * the sensor.
	 */
	public static void rotateScreen(SharedPreferences prefs, Activity activity) {
		int orientation;
		// The value is read through PreferenceWrapper, so a rotation stored as a string or a long
		// also matches. Any value other than the four gives unspecified, which follows the sensor.
		switch (PreferenceWrapper.getInt(prefs, activity.getString(R.string.config_v4_rotation), -1)) {
			case 0: orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE; break;
			case 90: orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT; break;
			case 180: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE; break;
			case 270: orientation = ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT; break;
			default: orientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
		}
		// An orientation is requested only when it differs from the current request.
		if (activity.getRequestedOrientation() != orientation) {
			activity.setRequestedOrientation(orientation);
		}
	}

	/**
	 * 1 in portrait (Configuration.ORIENTATION_PORTRAIT), 2 in landscape.
	 */
	public static int getDeviceOrientation(Context context) {
		return context.getResources().getConfiguration().orientation;
	}

	public static boolean isTablet(Context context) {
		// A tablet is a screen whose smaller side is at least 600 dp, or whose size class is large
		// or bigger.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600
				|| (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
	}
}
