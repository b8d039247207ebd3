/*
 * The branded setup registers two bundled fonts before the library setup builds its views, and it
 * routes the hand-over to GRFMainActivity.
 */
package com.ixberio.roomfinder.setup;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomfinder.library.setup.RFSetupActivity;
import com.ixberio.roomfinder.main.GRFMainActivity;

/**
 * The branded setup: its fonts, and it opens the branded main screen.
 */
public class GRFSetupActivity extends RFSetupActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {
			// Set before super.onCreate inflates the layout; a missing or broken asset is logged
			// and setup still starts.
			setFont("normal", Typeface.createFromAsset(getAssets(), "fonts/SofiaPro-Regular.ttf"));
			setFont("bold", Typeface.createFromAsset(getAssets(), "fonts/SofiaPro-Bold.ttf"));
		} catch (Throwable e) {
			InformationHandler.logException(this, "GRFSetupActivity", "onCreate", e);
		}
		super.onCreate(savedInstanceState);
	}

	@Override
	protected Intent getMainIntent(Context context) {
		return new Intent(context, GRFMainActivity.class);
	}
}
