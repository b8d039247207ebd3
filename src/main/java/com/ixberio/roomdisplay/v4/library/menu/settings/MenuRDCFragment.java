package com.ixberio.roomdisplay.v4.library.menu.settings;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalActionLoader;

/**
 * SKELETON: the RDC sub-menu.
 */
public abstract class MenuRDCFragment extends Fragment {

	protected DrupalActionLoader _pingLoader;

	protected abstract void setActionLoader();
}
