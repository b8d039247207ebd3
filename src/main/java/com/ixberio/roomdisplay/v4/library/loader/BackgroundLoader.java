/*
 * Sets the background resource for the current orientation on a view once, then skips later calls
 * unless they are forced.
 */
package com.ixberio.roomdisplay.v4.library.loader;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.view.View;

import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;

/**
 * Puts the main screen's background on its view: the portrait or the landscape image.
 */
public class BackgroundLoader {

	private final GoGetActivity _main;
	private final int _portraitResource;
	private final int _landscapeResource;
	private boolean _working;
	private boolean _loaded;

	public BackgroundLoader(GoGetActivity main, SharedPreferences prefs, int portraitResource, int landscapeResource) {
		_main = main;
		_portraitResource = portraitResource;
		_landscapeResource = landscapeResource;
	}

	public boolean isWorking() {
		return _working;
	}

	public boolean backgroundLoaded() {
		return _loaded;
	}

	/**
	 * Orientation is read at call time, so after a rotation the caller must pass force to switch
	 * images; otherwise a loaded background stays as it is.
	 */
	public void doBackgroundLoad(View backgroundView, boolean force) {
		if (_loaded && !force) {
			return;
		}
		_working = true;
		boolean portrait = _main.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
		backgroundView.setBackgroundResource(portrait ? _portraitResource : _landscapeResource);
		_loaded = true;
		_working = false;
	}
}
