/*
 * Sets up a full-screen, always-on display before handing control to the shared base activity: it
 * relaxes thread policy, hides the title and system bars, and registers three fonts, then calls
 * super.onCreate last. The overrides give the base class this app's layout, night screen, restart
 * intent, settings fragment, setup screen and device admin receiver.
 */
package com.ixberio.roomfinder.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.StrictMode;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuSettingsFragment;
import com.ixberio.roomfinder.R;
import com.ixberio.roomfinder.library.main.RFMainActivity;
import com.ixberio.roomfinder.menu.settings.GRFMenuSettingsFragment;
import com.ixberio.roomfinder.nightscreen.GRFNightScreenFragmentActivity;
import com.ixberio.roomfinder.security.GRScreenDeviceAdminReceiver;
import com.ixberio.roomfinder.setup.GRFSetupActivity;

/**
 * The main activity for the GoGetRoomFinder view
 * 
 *
 */
public class GRFMainActivity extends RFMainActivity {
	private static final String TAG = "GRFMainActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	try {
            // Create the screen layout
			if (Build.VERSION.SDK_INT > 9) {
				// permitAll turns off StrictMode thread checks, so disk or network work on the
				// main thread is not flagged.
				StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
				StrictMode.setThreadPolicy(policy);
			}
			// A window feature must be requested before any content view is set, which is why this
			// runs before super.onCreate.
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// These flags keep the screen on, wake it, and show the activity over the lock screen
			// while dismissing the keyguard.
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
					WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
					WindowManager.LayoutParams.FLAG_FULLSCREEN);

			// Add the new hiding pattern for api level 19 and above, otherwise the normal command
			if(Build.VERSION.SDK_INT >= 19) {
				// Immersive sticky hides the status and navigation bars; a swipe shows them for a
				// moment before they hide again.
				getWindow().getDecorView().setSystemUiVisibility(
						View.SYSTEM_UI_FLAG_LAYOUT_STABLE
								// view extends its layout area
								| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
								// hide nav bar
								| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
								| View.SYSTEM_UI_FLAG_FULLSCREEN
								| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
			} else if(Build.VERSION.SDK_INT > 14) {
				// On API 15 to 18 only the status bar is hidden and the rest of the interface is
				// dimmed; on API 14 and below nothing is changed.
				View decorView = getWindow().getDecorView();
				// Hide the status bar.
				int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE | View.SYSTEM_UI_FLAG_FULLSCREEN;
				decorView.setSystemUiVisibility(uiOptions);
			}
		} catch(Throwable e) {
			// The error is logged and swallowed so that fonts and super.onCreate still run.
			InformationHandler.logException(this, TAG, "onCreate", e);
		}
    	
		try {
			// All three fonts are loaded before any is registered, so if the second file fails,
			// none of them is passed to setFont.
			Typeface normal = Typeface.createFromAsset(getAssets(),  "fonts/SofiaPro-Regular.ttf");
			Typeface light = Typeface.createFromAsset(getAssets(),  "fonts/SofiaPro-Light.ttf");
			Typeface bold = Typeface.createFromAsset(getAssets(),  "fonts/SofiaPro-Bold.ttf");
			
			// The fonts are registered with the base class under the keys "normal", "light" and
			// "bold".
			super.setFont("normal", normal);
			super.setFont("light",  light);
			super.setFont("bold",  bold);
		} catch(Throwable e) {
			InformationHandler.logException(this, TAG, "onCreate", e);
		}

    	// Now call the super command as this will start the system
		super.onCreate(savedInstanceState);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

	@Override
	protected void setThisContentView() {
		setContentView(R.layout.wf_main_activity);
	}

	@Override
	protected Intent getNightScreen() {
		return (new Intent()).setClass(_context, GRFNightScreenFragmentActivity.class);
	}

	@Override
	protected Intent getIntent(Context context) {
		return new Intent(context, GRFMainActivity.class);
	}
	
	@Override
	protected MenuSettingsFragment loadSettingsMenuFragment() {
		return new GRFMenuSettingsFragment();
	}
	
	@Override
	protected Intent getSetupIntent(Context context) {
		return new Intent(context, GRFSetupActivity.class);
	}
	
	@Override
	public ComponentName getDeviceAdminComponent() {
		// The component pairs this app's package with the admin receiver class.
		return new ComponentName(GRFMainActivity.this, GRScreenDeviceAdminReceiver.class);
	}
}
