/*
 * Supplies the branded kiosk mode sub-menu in place of the library one; the rest of the settings
 * menu is inherited unchanged.
 */
package com.ixberio.roomfinder.menu.settings;

import com.ixberio.roomdisplay.v4.library.menu.settings.MenuKioskModeFragment;
import com.ixberio.roomfinder.library.menu.settings.RFMenuSettingsFragment;

/**
 * The branded settings menu: its kiosk mode locks with the branded device admin, the one
 * GRFMainActivity checks on resume.
 */
public class GRFMenuSettingsFragment extends RFMenuSettingsFragment {

	@Override
	protected MenuKioskModeFragment getMenuKioskModeFragment() {
		return new GRFMenuKioskModeFragment();
	}
}
