/*
 * Points the library kiosk mode sub-menu at the branded device admin receiver, so the admin it
 * works with is the branded one.
 */
package com.ixberio.roomfinder.menu.settings;

import android.content.ComponentName;

import com.ixberio.roomfinder.library.menu.settings.RFMenuKioskModeFragment;
import com.ixberio.roomfinder.security.GRScreenDeviceAdminReceiver;

/**
 * The branded kiosk mode sub-menu.
 */
public class GRFMenuKioskModeFragment extends RFMenuKioskModeFragment {

	@Override
	protected ComponentName getDeviceAdminComponent() {
		return new ComponentName(_main, GRScreenDeviceAdminReceiver.class);
	}
}
