/*
 * Kiosk switch. The switch always ends up showing the stored flag, and the flag is set true only
 * once the device admin is active, at which point the task is locked. Turning it off clears the
 * flag and stops lock task.
 */
package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.security.ScreenDeviceAdmin;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

/**
 * The kiosk mode sub-menu: a switch showing pref_v4_kioskmode_enabled. Turning it on locks the
 * screen through the product's device admin, asking Android for the admin first when it is not
 * active; turning it off unlocks.
 */
public abstract class MenuKioskModeFragment extends Fragment {

	/** The device admin request; the main activity restarts when the admin is granted. */
	public static final int REQUEST_DEVICE_ADMIN = 102;

	protected GoGetActivity _main;

	private SharedPreferences _prefs;
	private CompoundButton _switch;

	protected abstract ComponentName getDeviceAdminComponent();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_main = (GoGetActivity) getActivity();
		// Values pass through ObscuredSharedPreferences, so the flag must be read and written
		// through this same wrapper over the default preferences.
		_prefs = new ObscuredSharedPreferences(_main.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(_main.getApplicationContext()));
		View view = inflater.inflate(R.layout.wf_menu_kioskmode_fragment, container, false);
		_switch = view.findViewById(R.id.wf_menu_kioskmode_switch);
		_switch.setChecked(isKioskMode());
		_switch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The click has already toggled the switch, so isChecked is the state the user
				// asked for.
				if (_switch.isChecked()) {
					turnOn();
				} else {
					turnOff();
				}
				// Resets the switch to the stored flag. While the admin request is pending the
				// flag is still false, so the switch falls back to off.
				_switch.setChecked(isKioskMode());
			}
		});
		return view;
	}

	private boolean isKioskMode() {
		return PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_kioskmode_enabled), false);
	}

	private void turnOn() {
		ComponentName admin = getDeviceAdminComponent();
		if (!ScreenDeviceAdmin.isAdmin(_main, admin)) {
			Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
			intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, admin);
			// Sent from the activity, so the answer reaches its onActivityResult with code 102,
			// which must differ from the settings menu's request code 105.
			_main.startActivityForResult(intent, REQUEST_DEVICE_ADMIN);
			return;
		}
		_prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled), true).apply();
		ScreenDeviceAdmin.doScreenLock(_main, admin);
	}

	private void turnOff() {
		_prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled), false).apply();
		ScreenDeviceAdmin.removeScreenLock(_main);
	}
}
