package com.ixberio.roomdisplay.v4.library.menu.settings;

import androidx.fragment.app.Fragment;

/**
 * SKELETON: the settings menu.
 */
public abstract class MenuSettingsFragment extends Fragment {
}
