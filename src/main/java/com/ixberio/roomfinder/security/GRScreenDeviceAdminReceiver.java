package com.ixberio.roomfinder.security;

import com.ixberio.roomfinder.library.security.RFScreenDeviceAdminReceiver;

/**
 * The branded app's device admin.
 */
public class GRScreenDeviceAdminReceiver extends RFScreenDeviceAdminReceiver {
}
