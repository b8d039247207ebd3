package com.ixberio.roomfinder.library.menu.settings;

import android.content.ComponentName;

import com.ixberio.roomdisplay.v4.library.menu.settings.MenuKioskModeFragment;
import com.ixberio.roomfinder.library.security.RFScreenDeviceAdminReceiver;

/**
 * The fragment that lets the user switch between normal mode and kiosk mode.
 */
public class RFMenuKioskModeFragment extends MenuKioskModeFragment
{
	// ================================================================
	// Methods
	// ================================================================

	/**
	 * Returns the ComponentName of the DeviceAdminReceiver used to
	 * lock down the device.
	 */
	@Override
	protected ComponentName getDeviceAdminComponent()
	{
		// Uses _main as the Context, so the component's package is the running app's; device admin
		// calls only match a receiver by this exact class and package.
		return new ComponentName(_main, RFScreenDeviceAdminReceiver.class);
	}
}
