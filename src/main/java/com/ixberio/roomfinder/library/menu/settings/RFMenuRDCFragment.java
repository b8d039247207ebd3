package com.ixberio.roomfinder.library.menu.settings;

import com.ixberio.roomdisplay.v4.library.menu.settings.MenuRDCFragment;
import com.ixberio.roomfinder.library.drupal.RFDrupalActionLoader;

/**
 * The RDC menu fragment, using the RoomFinder action loader.
 */
public class RFMenuRDCFragment extends MenuRDCFragment
{
	// ------------------------------------------------
	// Methods
	// ------------------------------------------------

	@Override
	protected void setActionLoader()
	{
		// _pingLoader is inherited; setting it here makes the RDC menu use the RoomFinder action
		// loader.
		_pingLoader = new RFDrupalActionLoader();
	}
}
