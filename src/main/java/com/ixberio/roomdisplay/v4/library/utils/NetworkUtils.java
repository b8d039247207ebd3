/*
 * Reads and controls the device's network through the wifi and connectivity system services,
 * returning a usable value when a service is not available.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class NetworkUtils {

	private static WifiManager wifi(Context context) {
		return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * Turns the wifi on when it is off.
	 */
	public static void startWifi(Context context) {
		WifiManager wifi = wifi(context);
		// A null manager or wifi that is already on leaves everything as it is.
		if (wifi != null && !wifi.isWifiEnabled()) {
			wifi.setWifiEnabled(true);
		}
	}

	/**
	 * The wifi MAC address that identifies this unit to the management server.
	 */
	public static String getMAC(Context context) {
		WifiManager wifi = wifi(context);
		WifiInfo info = wifi == null ? null : wifi.getConnectionInfo();
		// A fixed fallback address is returned when there is no connection info or no MAC, so
		// callers never get null.
		return info == null || info.getMacAddress() == null ? "02:00:00:00:00:00" : info.getMacAddress();
	}

	public static boolean getConnectivityStatusBool(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo active = cm == null ? null : cm.getActiveNetworkInfo();
		// No active network counts as offline, and so does a network still connecting.
		return active != null && active.isConnected();
	}
}
