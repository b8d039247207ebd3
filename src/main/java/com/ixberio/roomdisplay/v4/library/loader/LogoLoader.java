/*
 * Sets the logo image on a view. Once the background has a width, it resizes the logo to logoDim
 * of that width at a 2:1 ratio, then notes the load in the debug log.
 */
package com.ixberio.roomdisplay.v4.library.loader;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.v4.library.R;

/**
 * Puts the logo on the main screen, sized to a share of the background's width.
 */
public class LogoLoader {

	private final GoGetActivity _main;
	private boolean _working;
	private boolean _loaded;

	public LogoLoader(GoGetActivity main) {
		_main = main;
	}

	public boolean isWorking() {
		return _working;
	}

	public boolean logoLoaded() {
		return _loaded;
	}

	public void doLogoLoad(Context context, SharedPreferences prefs, ImageView logoView, View backgroundView, float logoDim, boolean demo) {
		_working = true;
		logoView.setImageResource(R.drawable.rf2_ic_goget);
		// Before layout the background's width is 0, so the image is set but its size is left as
		// it was.
		int width = backgroundView == null ? 0 : backgroundView.getWidth();
		if (width > 0) {
			ViewGroup.LayoutParams params = logoView.getLayoutParams();
			params.width = (int) (width * logoDim);
			// For example, a 1280-pixel background with logoDim 0.25 gives a 320 by 160 logo.
			params.height = params.width / 2;
			logoView.setLayoutParams(params);
			logoView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		_main.addLog("LogoLoader: logo loaded" + (demo ? " (demo)" : ""));
		_loaded = true;
		_working = false;
	}
}
