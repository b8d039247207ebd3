package com.ixberio.roomdisplay.v6.library.menu.settings;

import com.ixberio.roomdisplay.v4.library.menu.settings.MenuKioskModeFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuRDCFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuSettingsFragment;

/**
 * SKELETON: the settings menu with its kiosk mode and RDC sub-menus.
 */
public abstract class RD6LMenuSettingsFragment extends MenuSettingsFragment {

	protected abstract MenuKioskModeFragment getMenuKioskModeFragment();

	protected abstract MenuRDCFragment getMenuRDCFragment();
}
