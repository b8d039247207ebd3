/*
 * Shows a logo image inside its own layout and loads it lazily from the clock ticks. onCreateView
 * finds the logo views. onActivityCreated needs a host that is both a GoGetActivity and an
 * IMainActivity, reads the demo flag from obscured preferences and subscribes to the clock
 * observable. On each tick, update polls the LogoLoader, shows the logo layout once a load has
 * finished, and starts a load while no logo is loaded and the fragment is visible.
 */
package com.ixberio.roomfinder.library.logo;

import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.loader.LogoLoader;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomfinder.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Observable;
import java.util.Observer;

public class LogoFragment extends Fragment implements Observer {

	// The preferences reader
	private SharedPreferences _prefs;

	private LinearLayout _logoLayoutView;
	private ImageView _logoView;

	// The global view
	private View _view;

	private boolean _demoModeEnabled;
	
	private Boolean _logoLoaded;
	
	private GoGetActivity _main;
	
	private LogoLoader _logoLoader;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_view = inflater.inflate(R.layout.wf_logo_fragment, container, false);

		_logoLayoutView = _view.findViewById(R.id.wf_logo_layout_logo);
		_logoView = _view.findViewById(R.id.wf_logo_image_logo);
		
		return _view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Not retained, so a recreated activity gets a new instance with every field reset.
		setRetainInstance(false);

		// Throws ClassCastException if the host is not a GoGetActivity.
		_main = (GoGetActivity) getActivity();
		_main.addLog("LogoFragment: onActivityCreated: start");
		
		_prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
		
		// Cleared before subscribing so the first tick after creation goes on to start a load.
		_logoLoaded = false;
		
		((IMainActivity) _main).getClockObservable().addObserver(this);

		loadSettings();
		
		_main.addLog("LogoFragment: onActivityCreated: done");
	}
		
	private void loadSettings() {

		try {
			// Is the demo mode enabled?
			_demoModeEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.app_demo), false);
		}
		catch (Exception e) {
			_main.addLog(e);
		}
	}

	private void loadLogo(){
		
		// Loads only when there is no loader yet, or the existing one is idle and has no logo; a
		// loader that is still working is left alone, so loads never overlap.
		boolean loadLogo = _logoLoader == null || (!_logoLoader.isWorking() && !_logoLoader.logoLoaded());
		if(loadLogo){
			
			_main.addLog("LogoFragment: loadLogo: new loader");
			
			if(_logoLoader == null) {
				// The loader is created once and reused for every retry.
				_logoLoader = new LogoLoader(_main);
			}
			
			// Looked up in the activity's hierarchy, not in this fragment's view.
			View backgroundView = _main.findViewById(R.id.rf_main_layout_events);
			
			// 0.15 in portrait, 0.1 for any other orientation.
			float logoDim = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? 0.15f : 0.1f;
					
			_logoLoader.doLogoLoad(getActivity().getApplicationContext(), _prefs, _logoView, backgroundView, logoDim, _demoModeEnabled);
		}			
	}
	
	@Override
	public void update(Observable observable, Object data) {
		
		_main.addLog("LogoFragment: update");
		
		// Called on each tick of the clock observable
		if(_logoLoader != null && !_logoLoaded){
			_logoLoaded = _logoLoader.logoLoaded();
			
			_main.addLog("LogoFragment: update: logoLoaded: " + _logoLoaded);
			if(!_logoLoaded){
				// Shows the layout once the loader is idle, even when it reports no logo.
				if(_logoLoader != null && !_logoLoader.isWorking()){
					
					_main.addLog("LogoFragment: update: logo is loaded");

					// Display the logo layout once the loader has finished
					_logoLayoutView.setVisibility(View.VISIBLE);
					_logoLayoutView.postInvalidate();
				}
			}
			else{
				
				_main.addLog("LogoFragment: update: logo is loaded");

				// Display the logo if loaded
				_logoLayoutView.setVisibility(View.VISIBLE);
				_logoLayoutView.postInvalidate();
			}
		}
		
		if(!_logoLoaded){
			
			_main.addLog("LogoFragment: update: logo is not loaded");
			
			// Loading is deferred while the fragment is hidden; a later tick retries.
			if(isVisible()){
				_main.addLog("LogoFragment: update: Fragment is Visible");
				loadLogo();
			}
			else{
				_main.addLog("LogoFragment: update: Fragment is not Visible");
			}
		}
	}
}
