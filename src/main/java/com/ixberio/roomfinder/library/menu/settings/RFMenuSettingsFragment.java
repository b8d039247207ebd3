/*
 * Plugs RoomFinder subclasses into the inherited settings menu through its two fragment factory
 * overrides, giving the kiosk mode screen the RoomFinder device admin receiver and the RDC screen
 * the RoomFinder action loader.
 */
package com.ixberio.roomfinder.library.menu.settings;

import com.ixberio.roomdisplay.v4.library.menu.settings.MenuKioskModeFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuRDCFragment;
import com.ixberio.roomdisplay.v6.library.menu.settings.RD6LMenuSettingsFragment;

/**
 * The settings menu fragment, supplying the RoomFinder kiosk mode and RDC fragments.
 */
public class RFMenuSettingsFragment extends RD6LMenuSettingsFragment
{
	// ================================================================
	// Methods
	// ================================================================

	@Override
	protected MenuKioskModeFragment getMenuKioskModeFragment()
	{
		// Each call builds a new fragment; none is cached here.
		return new RFMenuKioskModeFragment();
	}

	@Override
	protected MenuRDCFragment getMenuRDCFragment()
	{
		return new RFMenuRDCFragment();
	}
}
