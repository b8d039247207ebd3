package com.ixberio.roomfinder.library.nightscreen;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomdisplay.v4.library.nightscreen.NightScreenFragmentActivity;
import com.ixberio.roomfinder.library.main.RFMainActivity;

/**
 * The night screen activity of the RoomFinder.
 */
public class RFNightScreenFragmentActivity extends NightScreenFragmentActivity
{
	// ================================================================
	// Methods
	// ================================================================

	/**
	 * This method gets the Intent to go back to the main activity.
	 *
	 * @param context The context.
	 */
	@Override
	protected Intent getIntent(Context context)
	{
		// An overload taking a Context, separate from Activity.getIntent(); it returns an explicit
		// Intent, so leaving the night screen always opens the RoomFinder main activity.
		return (new Intent(context, RFMainActivity.class));
	}
}
