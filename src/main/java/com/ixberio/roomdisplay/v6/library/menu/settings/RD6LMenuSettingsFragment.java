/*
 * Extends the base settings menu with a kiosk mode entry and an RDC entry, whose fragments the
 * subclass creates. Their tap handlers are set after the base class has built the view.
 */
package com.ixberio.roomdisplay.v6.library.menu.settings;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ixberio.roomdisplay.v4.library.menu.settings.MenuKioskModeFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuRDCFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuSettingsFragment;
import com.ixberio.roomdisplay.v6.library.R;

/**
 * The settings menu with its kiosk mode and RDC sub-menus, which the product supplies.
 */
public abstract class RD6LMenuSettingsFragment extends MenuSettingsFragment {

	protected abstract MenuKioskModeFragment getMenuKioskModeFragment();

	protected abstract MenuRDCFragment getMenuRDCFragment();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base class inflates the layout, so both ids must be in it, or findViewById returns
		// null here.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		view.findViewById(R.id.wf_menu_settings_kioskmode).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The getter is called on every tap, so the subclass decides whether each tap gets
				// a new fragment.
				showSubMenu(getMenuKioskModeFragment());
			}
		});
		view.findViewById(R.id.wf_menu_settings_rdc).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSubMenu(getMenuRDCFragment());
			}
		});
		return view;
	}
}
