package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.content.ComponentName;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

/**
 * SKELETON: the kiosk mode sub-menu.
 */
public abstract class MenuKioskModeFragment extends Fragment {

	protected GoGetActivity _main;

	protected abstract ComponentName getDeviceAdminComponent();
}
