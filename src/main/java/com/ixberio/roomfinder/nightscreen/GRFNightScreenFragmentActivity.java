/*
 * Overrides the library night screen's intent hook, an overload taking a Context and separate from
 * Activity.getIntent(), so leaving the night screen opens GRFMainActivity.
 */
package com.ixberio.roomfinder.nightscreen;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomfinder.library.nightscreen.RFNightScreenFragmentActivity;
import com.ixberio.roomfinder.main.GRFMainActivity;

/**
 * The branded night screen: it returns to the branded main screen.
 */
public class GRFNightScreenFragmentActivity extends RFNightScreenFragmentActivity {

	@Override
	protected Intent getIntent(Context context) {
		return new Intent(context, GRFMainActivity.class);
	}
}
