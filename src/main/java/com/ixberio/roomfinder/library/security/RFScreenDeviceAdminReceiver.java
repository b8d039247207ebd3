package com.ixberio.roomfinder.library.security;

import android.app.admin.DeviceAdminReceiver;

/**
 * The device admin that kiosk mode locks the screen with.
 */
public class RFScreenDeviceAdminReceiver extends DeviceAdminReceiver {
}
