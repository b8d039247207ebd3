/*
 * Tells whether this device's Build.MODEL equals MODEL, ignoring case.
 */
package com.ixberio.roomdisplay.v4.library.led;

import android.os.Build;

/**
 * The GG One tablet, which has the LED bar.
 */
public class LedUtilsGgOne {

	public static final String MODEL = "GG-One";

	public static boolean isCurrentModel() {
		return MODEL.equalsIgnoreCase(Build.MODEL);
	}
}
