/*
 * Lists the storage permissions, finds which ones the app still lacks and asks Android for those.
 * getMissingPermissionList is the shared check: requestPermissions asks only when it is non-empty,
 * and the popup names its result. The answer comes back in the activity's permission result
 * callback under REQUEST_FIRST. The logging helpers write to the activity's own log.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.view.Gravity;
import android.view.View;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * The runtime permissions the product needs (its log and update files on external storage).
 */
public class PermissionHandler {

	/**
	 * The request code the activity matches in its permission result callback.
	 */
	public static final int REQUEST_FIRST = 147;

	private static final String[] PERMISSIONS = {
			Manifest.permission.READ_EXTERNAL_STORAGE,
			Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	public static String[] getPermissionList(Activity activity) {
		return PERMISSIONS;
	}

	public static String[] getMissingPermissionList(Activity activity) {
		ArrayList<String> missing = new ArrayList<>();
		for (String permission : getPermissionList(activity)) {
			// Each permission is checked separately, so the result keeps the list's order.
			if (ActivityCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
				missing.add(permission);
			}
		}
		return missing.toArray(new String[0]);
	}

	public static void requestPermissions(Activity activity) {
		String[] missing = getMissingPermissionList(activity);
		// When nothing is missing, no request is sent.
		if (missing.length > 0) {
			ActivityCompat.requestPermissions(activity, missing, REQUEST_FIRST);
		}
	}

	public static void logMissingPermissions(GoGetActivity activity, String[] missing) {
		activity.addLog("PermissionHandler: missing permissions: " + Arrays.toString(missing));
	}

	public static void logPermissionSuccess(GoGetActivity activity) {
		activity.addLog("PermissionHandler: all permissions granted");
	}

	/**
	 * A popup over the content view that names the permissions still missing; a tap closes it.
	 */
	public static void showWarningPopup(Activity activity, int contentViewId) {
		View anchor = activity.findViewById(contentViewId);
		TextView text = new TextView(activity);
		text.setBackgroundColor(0xFFFFF3E0);
		text.setTextColor(0xFF000000);
		text.setPadding(24, 24, 24, 24);
		text.setText("Some permissions are missing, so the debug log and updates may not work: "
				+ Arrays.toString(getMissingPermissionList(activity)));
		// -2 is WRAP_CONTENT for both sizes, and focusable true lets the popup take the touch that
		// closes it.
		final PopupWindow popup = new PopupWindow(text, -2, -2, true);
		text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		// The anchor only supplies the window; the popup is centred on the screen.
		popup.showAtLocation(anchor, Gravity.CENTER, 0, 0);
	}
}
