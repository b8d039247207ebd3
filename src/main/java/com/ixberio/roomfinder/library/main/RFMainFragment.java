/*
 * Builds the main screen: it shows the configured name, shows or hides the digital signage layout,
 * hosts the rooms, menu bar and logo child fragments, and drives background loading and the
 * battery text from clock ticks. onActivityCreated depends on the views found in onCreateView and
 * runs in a fixed order: preferences, host, clock subscription, settings, name display, child
 * fragments, the version tap toggle and warning wiring. Each clock tick then refreshes the battery
 * level and retries the background load until it succeeds.
 */
package com.ixberio.roomfinder.library.main;

import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.loader.BackgroundLoader;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.warning.WarningEvent;
import com.ixberio.roomfinder.library.R;
import com.ixberio.roomfinder.library.logo.LogoFragment;
import com.ixberio.roomfinder.library.menubar.RFMenuBarFragment;
import com.ixberio.roomfinder.library.rooms.RoomsFragment;
import com.ixberio.roomfinder.library.view.WarningIndicator;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Observable;
import java.util.Observer;

/**
 * The main fragment
 */
public class RFMainFragment extends Fragment implements Observer {

	// The preferences reader
	private SharedPreferences _prefs;

	// The name of the Room Finder
	private String _roomfinderName;

	/**
	 * Kept so update can tell clock ticks from any other observable.
	 */
	private GenericObservable _clockObservable;

	/**
	 * Protected and created through the overridable add*Fragment methods, so a subclass can supply
	 * its own child instances.
	 */
	protected RoomsFragment _roomsFrag;
	protected RFMenuBarFragment _menuFrag;
	protected LogoFragment _logoFrag;
	private WarningIndicator _warningFrag;
	private WarningEvent _warningEvent;

	// The global view
	private View _view;

	private RFMainActivity _main;

	// Name View
	private TextView _roomfinderNameView;

	// The View of the background
	private RelativeLayout _backgroundView;

	private static final String TAG = "RFMainFragment";
	private boolean _digitalSignageEnabled;
	private View _digitalSignageLayout;
	private BackgroundLoader _bgLoader;
	/**
	 * Cached result of the loader; it only moves from false to true.
	 */
	private boolean _backgroundLoaded;

	private FrameLayout _versionView;
	private TextView _versionTextView;
	private TextView _batteryView;
	private String _levelBattery;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		_view = inflater.inflate(R.layout.wf_main_fragment, container, false);

		_roomfinderNameView = _view.findViewById(R.id.wf_main_text_wayfinder_name);

		// Loads the background view
		_backgroundView = _view.findViewById(R.id.rf_main_layout_events);
		_versionView = _view.findViewById(R.id.wf_events_layout_rd_version);
		_versionTextView = _view.findViewById(R.id.wf_events_text_rd_version);
		_batteryView = _view.findViewById(R.id.wf_events_text_battery_level);
		_digitalSignageLayout = _view.findViewById(R.id.wf_main_digital_signage);
		return _view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		super.onActivityCreated(savedInstanceState);

		// Not retained, so the activity's recreation builds a fresh instance.
		setRetainInstance(false);

		_prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));

		// Throws ClassCastException if the host is not an RFMainActivity.
		_main = (RFMainActivity) getActivity();

		_clockObservable = (GenericObservable) _main.getClockObservable();
		_clockObservable.addObserver(this);

		// Must run before setupView, which displays the name that loadSettings reads.
		loadSettings();
		setupView();

		// Add the child fragments
		addFragments();
		
		// A tap toggles the version and battery texts together; any state other than INVISIBLE,
		// including GONE, hides both.
		_versionView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(_versionTextView.getVisibility() == View.INVISIBLE){
					_versionTextView.setVisibility(View.VISIBLE);
					_batteryView.setVisibility(View.VISIBLE);
				}
				else{
					_versionTextView.setVisibility(View.INVISIBLE);
					_batteryView.setVisibility(View.INVISIBLE);
				}
			}
		});

		// The indicator and the event are registered with each other in both directions.
		_warningFrag = new WarningIndicator();
		_warningFrag.setMain(_main);
		_warningEvent = new WarningEvent();
		_warningFrag.registerWarningEvent(_warningEvent);
		_warningEvent.registerWarningFragment(_warningFrag);
		
		_backgroundLoaded = false;
	}

	private void addFragments() {

		// Each child is created only when its field is null, then placed into its container under
		// its tag, so the same instance is reused if the view is rebuilt.
		if (_roomsFrag == null) {
			_main.addLog("MainFragment: addFragments: meetinFrag is null");
			addRoomsFragment();
		}
		FragmentUtil.replaceFragment(getActivity(), _roomsFrag, R.id.wf_main_framelayout_rooms, "Rooms", true);
		_main.addLog("MainFragment: addFragments: roomsFrag: added");

		if (_menuFrag == null) {
			_main.addLog("MainFragment: addFragments: menu null");
			addMenuBarFragment();
		}
		FragmentUtil.replaceFragment(getActivity(), _menuFrag, R.id.wf_main_framelayout_menu, "Menu", true);
		_main.addLog("MainFragment: addFragments: menu: added");

		if (_logoFrag == null) {
			_main.addLog("MainFragment: addFragments: timestatus null");
			addLogoFragment();
		}
		FragmentUtil.replaceFragment(getActivity(), _logoFrag, R.id.wf_main_layout_logo, "Logo", true);
		_main.addLog("MainFragment: addFragments: timestatus: added");
	}

	protected void addMenuBarFragment() {
		_menuFrag = new RFMenuBarFragment();
	}

	protected void addRoomsFragment() {
		_roomsFrag = new RoomsFragment();
	}

	private void loadSettings() {

		try {

			// Falls back to "Wayfinder Unit" when no name is stored.
			_roomfinderName = PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_roomname), "Wayfinder Unit");

			// The key comes from the v6 library's resources; when it is off, the signage layout is
			// GONE and takes no space.
			_digitalSignageEnabled = PreferenceWrapper.getBoolean(_prefs, getString(com.ixberio.roomdisplay.v6.library.R.string.config_v6_idle_screen_enabled), false);
			if(!_digitalSignageEnabled){
				_digitalSignageLayout.setVisibility(View.GONE);
			}
			else {
				if (isDigitalSignageImage()) {
					// View.setBackground exists only from API 16, so older devices keep the
					// layout's original background.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						_digitalSignageLayout.setBackground(ContextCompat.getDrawable(getActivity(), R.color.v4_total_trans));
					}
				}

				_digitalSignageLayout.setVisibility(View.VISIBLE);
			}
		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "loadSettings", t);
		}
	}

	private void loadBackground() {

		try {

			// Starts a load only when there is no loader yet, or the existing one is idle and has
			// not loaded, which keeps loads from overlapping.
			boolean load = _bgLoader == null || (!_bgLoader.isWorking() && !_bgLoader.backgroundLoaded());

			if (load) {

				_main.addLog("RFMainFragment: loadBackground: load new");
				try {
					if (_bgLoader == null) {
						// Created once with two drawable resources named for portrait and
						// landscape, then reused for retries.
						_bgLoader = new BackgroundLoader(_main, _prefs, R.drawable.rf2_main_background_portrait_n, R.drawable.rf2_main_background_land_n);
					}
					_bgLoader.doBackgroundLoad(_backgroundView, false);
				} catch (Throwable t) {
					InformationHandler.logException(_main, TAG, "loadBackground", t);
				}
			}

		} catch (Throwable t) {
			InformationHandler.logException(_main, TAG, "loadBackground", t);
		}

	}

	private void setupView() {
		// Display the configured name
		_roomfinderNameView.setText(_roomfinderName);
	}

	protected void addLogoFragment() {
		_logoFrag = new LogoFragment();
	}

	@Override
	public void update(Observable observable, Object data) {

		// Ticks from any other observable are ignored.
		if (observable.equals(_clockObservable)) {

			try {
				
				_levelBattery = _main.getBatteryInfo();

				_batteryView.setText(_levelBattery);
				_batteryView.postInvalidate();

				// Without a loader the cached flag is logged on every tick.
				if (_bgLoader != null) {
					// Logs only when the cached flag differs from the loader's, so unchanged ticks
					// stay quiet.
					if (_backgroundLoaded != _bgLoader.backgroundLoaded()) {
						_main.addLog("RFMainFragment: update: background loaded: " + _bgLoader.backgroundLoaded());

					}
				} else {
					_main.addLog("RFMainFragment: update: background loaded: " + _backgroundLoaded);

				}

				if (_bgLoader != null && !_backgroundLoaded) {
					_backgroundLoaded = _bgLoader.backgroundLoaded();
				}

				// Example: tick 1 has no loader, so a load starts; while it works, the check
				// inside loadBackground skips it; once it is idle and loaded, the flag turns true
				// and loadBackground is called but does nothing.
				if (!_backgroundLoaded || (_bgLoader != null && !_bgLoader.isWorking())) {
					loadBackground();
				}
			} catch (Throwable t) {
				InformationHandler.logException(_main, TAG, "update", t);
			}
		}
	}
	/**
	 * Defaults to false, so the transparent background is applied only when the image flag is set.
	 */
	private boolean isDigitalSignageImage() {

		return PreferenceWrapper.getBoolean(_prefs, getString(com.ixberio.roomdisplay.v6.library.R.string.config_v6_idle_screen_is_image), false);

	}

}
