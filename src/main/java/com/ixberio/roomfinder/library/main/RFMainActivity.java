/*
 * The main screen activity for the room finder. On first creation it either sends an unregistered
 * device to the setup activity or builds the layout, settings, observers, push handling and
 * fragments. It observes the clock loader, its own state observable, the settings updater, the
 * action loader, the updater and each room connection checker, and `update` works out which one
 * fired from its identity. Each clock tick runs the periodic checks: night screen, auto-update,
 * the weekly settings sync, reboot after a power drop and licence expiry. Restarts go through
 * `restartFirstActivity`, which finishes the activity; `onDestroy` then sets an alarm that
 * relaunches it.
 */
package com.ixberio.roomfinder.library.main;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.User;
import com.ixberio.roomdisplay.v4.library.calendar.CalendarEvent;
import com.ixberio.roomdisplay.v4.library.calendar.GoogleCalendarWorker;
import com.ixberio.roomdisplay.v4.library.calendar.ICalendarWorker;
import com.ixberio.roomfinder.library.drupal.RFDrupalSettingsStorer;
import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuKioskModeFragment;
import com.ixberio.roomdisplay.v4.library.menu.settings.MenuSettingsFragment;
import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.pin.PinFragment;
import com.ixberio.roomdisplay.v4.library.security.ScreenDeviceAdmin;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.update.GoGetUpdater;
import com.ixberio.roomdisplay.v4.library.utils.ClockLoader;
import com.ixberio.roomdisplay.v4.library.utils.FragmentUtil;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.roomdisplay.v4.library.utils.PermissionHandler;
import com.ixberio.roomdisplay.v4.library.utils.PowerUtil;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.SystemUtils;
import com.ixberio.roomfinder.library.R;
import com.ixberio.roomfinder.library.RFMenuButtons;
import com.ixberio.roomfinder.library.drupal.RFDrupalActionLoader;
import com.ixberio.roomfinder.library.drupal.RFDrupalActions;
import com.ixberio.roomfinder.library.drupal.RFDrupalLicenseManager;
import com.ixberio.roomfinder.library.drupal.RFDrupalSettingsUpdater;
import com.ixberio.roomfinder.library.menu.settings.RFMenuSettingsFragment;
import com.ixberio.roomfinder.library.nightscreen.RFNightScreenFragmentActivity;
import com.ixberio.roomfinder.library.rooms.RoomsFragment;
import com.ixberio.roomfinder.library.security.RFScreenDeviceAdminReceiver;
import com.ixberio.roomfinder.library.setup.RFSetupActivity;
import com.ixberio.roomfinder.library.utils.RoomConnectionChecker;
import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.goget.PowerTools;
import com.worxforus.android.ObscuredSharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import me.pushy.sdk.Pushy;
import me.pushy.sdk.util.exceptions.PushyException;

/**
 * Activity for the main screen.
 */
public class RFMainActivity extends GoGetActivity implements Observer, IMainActivity {

	/**
	 * Used as the prefix of log messages and as the source tag passed to
	 * `InformationHandler.logException`.
	 */
	private static final String TAG = "RFMainActivity";	
	
	// Observers
	protected GenericObservable _clockObservable;
	private GenericObservable _stateObservable;
	private GenericObservable _roomObservable; // Different observable as it used to be notified from outside the model.
	private GenericObservable _menuButtonObservable;
	private GenericObservable _warningObservable; // The warning observable notifies when the state of there have been triggers.
	
	// Settings
	private Date _lastUpdate;
	/**
	 * These values are filled from preferences by `loadSettings`; until it runs, the boxed values
	 * are null.
	 */
	private Boolean _updateEnabled;
	protected Boolean _autostart;
	private Boolean _hideMenu;
	/**
	 * Read by `setupPushy` to decide whether to start the push client and replay a stored offline
	 * message.
	 */
	protected Boolean _isRegistered;
	private Boolean _nightSettings;
	/**
	 * Today's date with its time set to the night screen start; `update` compares only its hour
	 * and minute with the clock.
	 */
	private Date _nightSettingsTime;
	
	// Demo Mode
	private boolean _demoModeEnabled;
	/**
	 * Banner shown only in demo mode; tapping it unregisters the unit.
	 */
	private View _demoModeView;
	
	/**
	 * Flag published through `getState`. `setStateChanged` sets it and then notifies
	 * `_stateObservable`. When `update` sees true it cancels the clock; when it sees false it
	 * restarts the clock and fires a clock tick.
	 */
	private boolean _removeCallbacks;

	// GoGetUpdater
	protected GoGetUpdater _gogetUpdater;
	
	// Main elements
	protected Handler mHandler = new Handler();
	
	/**
	 * Drives the clock. Each tick reaches `update`, which copies the time into `setClock` and
	 * fires `_clockObservable` to every clock observer.
	 */
	private ClockLoader _clockLoader;
	/**
	 * Observed only while a settings sync is running. When it notifies, `update` marks the
	 * settings as updated and restarts the activity.
	 */
	private RFDrupalSettingsUpdater _settingsUpdater;
	/**
	 * Rebuilt on every resume by `onResumeFix`. Its result reaches `update`, which counts error
	 * responses toward unregistering.
	 */
	private RFDrupalActionLoader _drupalActionLoader;
	protected Context _context;
	
	/**
	 * Either reused from the fragment manager or created by `addMainFragment`. It is hidden while
	 * the settings menu is shown.
	 */
	protected RFMainFragment _mainFrag;
	protected MenuSettingsFragment _menuSettingsFrag;
	/**
	 * Looked up once in `addFragments`. `showBackButton` and `hideBackButton` forward to it.
	 */
	protected RFMenuButtons _menuButtons;
	
	/**
	 * Filled through `addFetcher`. `unregisterUnit` walks it to stop Google watchers.
	 */
	private ArrayList<ICalendarWorker> _fetchers; // Calendar API - Login monitor if used
	private ArrayList<RoomConnectionChecker> _roomConnectionCheckerArray; // Room connection checkers being observed

	// Home Screen for Kiosk Mode (if set to boot)
	private BroadcastReceiver _lockScreenReceiver;
	/**
	 * Registered in `setupPushy` for push broadcasts, and unregistered in `onDestroy` when set.
	 */
	private BroadcastReceiver _syncReceiver;
	
	// Sub view visibility
	private boolean _settingsMenuShown = false;
	
	// Menu hide timer
	private Timer _menuHideTimer;
	
	// Restart activity
	private boolean _restartActivity = false;		
	
	// Warning means we broadcast warnings across the main fragment
	private ArrayList<String> _warningCodes;
	
	// Kill switch variables
	private long _liceneExpire;
	/**
	 * Built only when the stored expiry is non-zero. `update` checks `_liceneExpire` first, so a
	 * null date here is never read.
	 */
	private Date _liceneExpireDate;
	
	// Battery
	private PowerUtil _powerUtil;

	// RoomList update
	private Map<String, String> _roomUpdateList;
	
	// Application Start Time
	private long _systemStartTime;
	
	// The type of trigger update to make
	private int _menuButtonLevelTrigger = 0;	
	
	// Permissions request
	private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Requested together by `verifyStoragePermissions`, under `REQUEST_EXTERNAL_STORAGE`.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    // Auto update
    public static String ROOM_FINDER_FILE;

    private Timer _timer;

    // Delayed settings sync from push messages
    private Timer settingsSyncTimer;
	
	//--------------------
	// ACTIVITY ISSUES 
	// -------------------
	@Override
	protected void onCreate( Bundle savedInstanceState ) {
		// The superclass runs first so the activity is fully set up before `startFirstActivity`
		// touches views and preferences.
		super.onCreate( savedInstanceState );

		// Set start time
		_systemStartTime = System.currentTimeMillis();
			
		Log.i("Room Finder", "Main: onCreate: Start");		

		// Any failure during first setup is logged rather than allowed to crash the activity at
		// creation.
		try {

			// Actions to do only at first creation
			SystemUtils.disableStrictMode();
			startFirstActivity();

		} catch (Throwable e) { 
			InformationHandler.logException(this, TAG, "startFirstActivity", e);
		}		
			
		Log.i("Room Finder", "Main: onCreate: End");
		
	}

	/**
	 * The first action Start First Activity
	 * Checks if the device is registered or not
	 */
	
	private void startFirstActivity() {	
		
		Log.i("Room Finder", "Main: startFirstActivity: Start");		
		
		try {

			// Every preference read and write in this activity goes through this wrapper around
			// the default shared preferences.
			_prefs = new ObscuredSharedPreferences(this, PreferenceManager.getDefaultSharedPreferences(this));
			
			if (_prefs == null) {					
				addMessage(TAG + ": Prefs not loaded this is a bug.");
			}

			// Link activity to info handler for errors
			InformationHandler.registerWeakMainActivity(this);
			
			// Start register?
			Boolean isRegistered = _prefs.getBoolean(getString(R.string.app_registered), false);

			// Set version information
			setVersionInformation();
			
			// Start the wifi
			NetworkUtils.startWifi(this);

			// Check for registration
			if (isRegistered) {
				// The layout must be set before `setupActivity`, which looks up the demo mode view
				// and the menu buttons and adds fragments into the main content container.
				setThisContentView();
				setupActivity();
			} else {
				// Set debug off to reset
				resetDebug(getString(R.string.app_version_number));
				
				// Close this activity and load Setup
				Intent i = getSetupIntent(this);											
				// `CLEAR_TASK` empties the task so nothing returns to this screen, and the
				// `finish` below closes this instance too. Permissions are still requested after
				// this branch, because that call sits outside the if.
				i.addFlags(Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);

				startActivity(i);
				finish();						
			}
			
			// Request permissions from all so we don't worry about it in code
			PermissionHandler.requestPermissions(this);
			
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "startFirstActivity", e);			
		}		
		
		Log.i("Room Finder", "Main: StartFirstActivity: End");
		
	}

	
	/**
	 * Protected so subclasses can supply their own version resources. `parseInt` throws if the
	 * major number resource is not numeric; the exception is caught by the caller's handler.
	 */
	protected void setVersionInformation() {
		// Set Version Information
		setAppVersion(getString(R.string.app_version_number));
		setAppMajorVersion(Integer.parseInt(getString(R.string.app_major_number)));
	}
	
	/**
	 * Permission request return
	 */
	
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only the first request and the on-resume request are handled; results for any other
		// request code are ignored.
		try {

			// 147 is the first request, 148 the request on resume
			if (requestCode == PermissionHandler.REQUEST_FIRST || requestCode == 148) {

				// Check if missing permissions are still an issue
				String[] permissionMissing = PermissionHandler.getMissingPermissionList(this);
				// The missing list is computed again here rather than taken from `grantResults`,
				// so permissions granted earlier also count.
				if ( permissionMissing.length > 0 ) {
					
					// Create a log of the missing permissions and popup box saying you can't install
					PermissionHandler.logMissingPermissions(this, permissionMissing);
					
					// Show popup on first run if permissions are missing
					if (requestCode == PermissionHandler.REQUEST_FIRST && PermissionHandler.getPermissionList(this).length > 0 ) {
						
						// The warning popup is attached to the main content container. It is shown
						// only on the first request, and only when the handler reports a non-empty
						// permission list.
						PermissionHandler.showWarningPopup(this, getMainContentView());
						
					}
					
				} else {

					// Success
					PermissionHandler.logPermissionSuccess(this);
					
				}

			}
			
		} catch (Exception e) {
			InformationHandler.logException(this, TAG, "onRequestPermissionsResult", e);
		}
    }


	/**
	 * Resumes the activity and re-applies the kiosk lock if enabled
	 */
	
	@Override
	protected void onResume() {
		
		// When `setupActivity` never ran, `_stateObservable` is null. The exception that follows
		// is caught and logged inside `setStateChanged`, and the rest of the resume still runs.
		addMessage(TAG + ": onResume: start");
			
		// Set state changed to false
		setStateChanged(false);
			
		// Do the actual resume 
		onResumeFix();
		addMessage(TAG + ": onResume: end");
			
		super.onResume();
		
	}
	
	/**
	 * Pop the top of the back stack
	 */

	private void cleanFragments() {
		
        // Pops the most recent back stack entry at once, if there is one; with an empty back stack
        // it does nothing.
        getSupportFragmentManager().popBackStackImmediate();
		
	}

	@Override
	protected void onPause() {
		
		addMessage(TAG + ": onPause: start");
		
		try {

			// Setting the state to true makes `update` cancel the clock, so no ticks run while
			// paused.
			setStateChanged(true);
			
			// Re-hide the action bar
			hideBackButton(0);
			
			// Remove the top fragment
			cleanFragments();

		} catch (Throwable e) { 
			InformationHandler.logException(this, TAG, "onPause", e); 
		}		
		
		addMessage(TAG + ": onPause: end");

		// Each cleanup step sits in its own try, so one failure cannot skip `super.onPause`.
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		
		// Each teardown step has its own try block, so a failure in one still lets the later steps
		// and the restart run.
		addMessage(TAG + ": onDestroy: start");		

		// Stop the timers - minor exception risk
		try {
			if ( _timer != null )  {
				_timer.cancel();
			}
		} catch (Exception e) {
			InformationHandler.logException(this, TAG, "onDestroy", e);
		}
		
		// Unregister the locking receiver - minor exception risk
		try {
			if ( _lockScreenReceiver != null ) {
		        // `unregisterReceiver` throws if the receiver is not registered; the catch below
		        // keeps this from stopping the remaining teardown.
		        unregisterReceiver(_lockScreenReceiver);
			}
			if ( _syncReceiver != null ) {
		        unregisterReceiver(_syncReceiver);
			}
			
		} catch (Exception e) {
			InformationHandler.logException(this, TAG, "onDestroy", e);			
		}

		// Cancel the hide menu timer
		try {
			if (_menuHideTimer != null) {
				_menuHideTimer.cancel();
			}
		} catch (Exception e) {
			InformationHandler.logException(this, TAG, "onDestroy", e);
		}
		
		// Remove all room connection checkers
		try {
			// Detaches this activity from each checker so they stop calling `update` after
			// destruction.
			removeAllRoomConnectionChecker();
		} catch (Exception e) {
			InformationHandler.logException(this, TAG, "onDestroy", e);
		}
		
		// Cancel the auto update
		try {
	    	// The observer is removed before stopping, so the stop cannot call back into `update`
	    	// on a destroyed activity.
	    	if (_gogetUpdater != null && _gogetUpdater.isRunning()) {
				_gogetUpdater.deleteObserver(this);
				_gogetUpdater.stopUpdater();
			}
		} catch (Throwable e) {
			Log.e( "MainV4Activity", "GoGetUpdater Timer exception when canceling");
		}
		
		// Destroy the SMTP transporter
		try {
			InformationHandler.destorySmtpTransporter();
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "onDestroy", e);
		}

		// Restart the activity
		if ( _restartActivity ) {
			// `restartFirstActivity` only sets the flag and calls `finish`. The relaunch itself is
			// scheduled here, once the activity is being destroyed.
			sendRestartIntent();
		}
		
		addMessage(TAG + ": onDestroy: end");
		
		super.onDestroy();
		
	}

	
	/**
	 * Actions to do every time the activity is created
	 */
	
	protected void setThisContentView() {
		
		// Protected so subclasses can supply a different layout. It must contain the demo mode
		// view, the menu buttons and the main content container.
		setContentView(R.layout.wf_main_activity);		
		
	}

	/**
	 *	Setup of the activity once registered
	 */	
	
	public void setupActivity()  {
			
		// The order matters. Observers and lists are created before `loadSettings` registers the
		// clock observer, and settings are loaded before the receivers, push setup and demo view
		// read them. Fragments are added last, after `extraSettings`.
		try {
			
			_context = this;

			//arrays of fetchers	
			_fetchers = new ArrayList<ICalendarWorker>();
			
			// Clear any pending forced update
			_prefs.edit().putBoolean(getString(R.string.rd4_update_force), false).apply();
			// Both force flags are cleared on every setup. A force flag left over from an earlier
			// run would skip the five-minute start delay in `update` and begin an update check at
			// once.
			_prefs.edit().putBoolean(getString(R.string.rd4_update_force_running), false).apply();
			
			// Demo mode
			_demoModeView = findViewById(R.id.wf_menu_layout_demomode);
			
			// Set up warning codes array
			_warningCodes = new ArrayList<String>();
			
			// Clear debug logging if it should be off
			resetDebug(getString(R.string.app_version_number));
			
			// Setup Power Utilities
			_powerUtil = new PowerUtil(this);
			
			// Obersvers
			_clockObservable = new GenericObservable();
			
			// State of program observer
			_stateObservable = new GenericObservable();
			// The activity watches its own state observable, so each `setStateChanged` call
			// reaches `update` and cancels or restarts the clock.
			_stateObservable.addObserver(this);
			
			// Keys are room or licence identifiers and values are the pushed action. A later push
			// for the same key overwrites the earlier action, while insertion order is kept.
			_roomUpdateList = new LinkedHashMap<String, String>();
			_roomObservable = new GenericObservable();
			_warningObservable = new GenericObservable();	
			_menuButtonObservable = new GenericObservable();
			
			_clockLoader = new ClockLoader(this);
			// Registering before the first read means every later tick reaches `update`.
			// `setLastUpdate` records the clock value just set.
			_clockLoader.addObserver(this);
			setClock(_clockLoader.getClock());
			setLastUpdate();
			
			_settingsUpdater = new RFDrupalSettingsUpdater();
			
			// Created before fragments are added, so room fragments can register checkers straight
			// away.
			_roomConnectionCheckerArray = new ArrayList<RoomConnectionChecker>();
			
			// Load Settings
			loadSettings();
			
			// If using autostart then register the screen off
	        if ( _autostart ) {
	            // With autostart on, every screen-off broadcast restarts the activity through
	            // `restartFirstActivity`.
	            IntentFilter f = new IntentFilter();
	            f.addAction(Intent.ACTION_SCREEN_OFF);
	            _lockScreenReceiver = new BroadcastReceiver() {
					public void onReceive(Context context, Intent intent) { 
						String callingMethod = "RFMainActivity: setupActivity: ACTION_SCREEN_OFF: onRecieve";
						restartFirstActivity ( callingMethod );
					}
	            }; 	                       
				
	            registerReceiver( _lockScreenReceiver, f );
	            
	        }
	        
	        // If not in demo mode then register for push messages
	        if ( !_demoModeEnabled ) {
	            // Push registration and the receiver are skipped in demo mode, so demo units get
	            // no remote commands.
	            setupPushy();
	        }
			
			// Extra settings for subclasses
			extraSettings();
			
			// Set if in demo mode (hide in time info popup if so)
			if ( _demoModeEnabled ) {
				
				_demoModeView.setVisibility(View.VISIBLE);
				_demoModeView.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
				    	// The second argument is false, so the stored remote credentials are not
				    	// written back after the data is cleared.
				    	unregisterUnit( getString(com.ixberio.v4.library.R.string.thank_for_trying_demo), false );						
					}
					
				});
				
			} else {
				_demoModeView.setVisibility(View.GONE);				
			}
			
			// Setup smtp mail transport (if required)
			InformationHandler.getSmtpTransporter(this, _prefs);

			// Add all the fragments
			addFragments();

			// Add a listener to the decor view so we can re-trigger the full screen when changed back
			if (android.os.Build.VERSION.SDK_INT >= 11) {
				// A visibility value of 0 means the system bars have come back. Full screen is
				// then reapplied using the hidden-menu setting.
				getWindow().getDecorView().findViewById(android.R.id.content).setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
					public void onSystemUiVisibilityChange(int visibility) {
						if (visibility == 0) {
							ScreenUtils.setFullScreen(RFMainActivity.this, _hideMenu);
						}
					}
				});
			}

			// Open the settings menu if requested
			checkGoTo();
			// Opening the settings menu comes after `addFragments`, because `showSettingsMenu`
			// hides `_mainFrag`.
			addLog(TAG + ": setupActivity done");	
		
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "setupActivity", e);			
		}
		
	}	

	
	/**
	 *	Starts the auto update process
	 */
	public void setupAutoUpdate() {

		// This static is assigned only here, so it holds no file name until the first update check
		// in `update` calls `setupAutoUpdate`.
		ROOM_FINDER_FILE = "RoomFinder.apk";
		
		// Start the GoGet Updater
		_gogetUpdater = new GoGetUpdater(this, _prefs, "versionrf.txt", ROOM_FINDER_FILE);
		// The activity observes the updater. Its notification reaches `update`, which clears the
		// running flag and starts an update when one is available.
		_gogetUpdater.addObserver(this);
		
	}

	/**
	 * Only sets the preference. The next clock tick in `update` reads it, skips both the
	 * five-minute start delay and the daily 16:00 rule, and then clears it.
	 */
	@Override
	public void forceUpdateCheck() {

		// This runs the function to force an update to occur at the next update data (in the clock loop)
		_prefs.edit().putBoolean(getString(R.string.rd4_update_force), true).apply();		
		
	}

	
	/**
	 *	Open the settings menu if it is set in pref_v4_go_to
	 * 
	 */
	private void checkGoTo() {
		// The "menu" token is stripped before the menu opens, so the request is acted on once. For
		// example, a stored value of "menu" is saved back as "" and the next setup does not open
		// the menu. `replace` removes every occurrence of the token.
		String goTo = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_go_to), "");
		if ( goTo.contains("menu") ) {
			String resaveGoTo = goTo.replace("menu", "");
			_prefs.edit().putString(getString(R.string.pref_v4_go_to), resaveGoTo).apply();
			showSettingsMenu();
		}
	}

	/**
	 * Registers the push broadcast receiver first. Then, only for registered units, it starts the
	 * push client and replays any message stored while offline.
	 */
	private void setupPushy() {

		// Pushy Broadcast Receiver
        IntentFilter f = new IntentFilter();
        // `RECEIVER_NOT_EXPORTED` limits this receiver to broadcasts from this app.
        f.addAction("pushy.me");
        _syncReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) { 
				try {
									
					Log.d("RFPushReceiver", "onReceive in Activity!");
					
					// With no extras, `getExtras` returns null. The resulting exception is caught
					// by the outer catch and the message is dropped.
					String action = intent.getExtras().getString("category");
					String type   = intent.getExtras().getString("type");
					String option = intent.getExtras().getString("target");
					String data = intent.getExtras().getString("message");
					try {
						data = intent.getExtras().getString("message");
					} catch (Exception e) {
						InformationHandler.logException(RFMainActivity.this, TAG, "setupPushy", e);
					}

					// The receiver runs on the main thread, so branches of `handlePushData` that
					// act without a timer run on the UI thread.
					handlePushData ( context, action, type, option, data );
					
				} catch (Throwable e) {
					InformationHandler.logException(RFMainActivity.this, TAG, "onReceive", e);					
				}
				
				
			}
        };         
        
        ContextCompat.registerReceiver( this, _syncReceiver, f, ContextCompat.RECEIVER_NOT_EXPORTED );
        
		// Run the Pushy Client Authenitcation if is registered
		if ( _isRegistered ) {
			startPushy();
			
	        // An offline message is stored as "category:type:target", cleared before replay and
	        // then passed with empty data. For example, "roomfinder:now:restart" routes to
	        // `restartFirstActivity`. A value with fewer than three parts throws here; the
	        // exception reaches the catch in `setupActivity`, which skips the setup steps still to
	        // come.
	        String pushOffline = PreferenceWrapper.getString(_prefs, getString(R.string.rd4_parse_offline), "");
	        if ( !pushOffline.equals("")) {
	        	_prefs.edit().putString(getString(R.string.rd4_parse_offline), "").apply();
	        	String pushOfflineSplit[] = pushOffline.split(":");
	        	handlePushData( _context, pushOfflineSplit[0], pushOfflineSplit[1], pushOfflineSplit[2], "" );	        	
	        }
		}
	}

	/**
	 * Start Pushy and register it
	 */
	public void startPushy() {		
		// Services
		addLog(TAG + ": startPushy: start");

		// Register the device if not yet registered
		new Thread(new Runnable() {
			// The registration call goes over the network, so it runs on its own thread.
			public void run() {				

				// Check if has id and if has same as install
				String pushy_id           = PreferenceWrapper.getString(_prefs, getString(R.string.pref_pushy_id), "");
				String push_id_configured = PreferenceWrapper.getString(_prefs, getString(R.string.config_push_id), "");				

				// The device registers again when it has no stored push id or when that id differs
				// from the configured one.
				if (pushy_id.equals("") || !pushy_id.equals(push_id_configured) ) {
				
					Log.e("Room Display Foundation", "Pushy ID Not Found");
					
					addMessage(TAG + ": startPushy: Not Registered");

					try {
	
						// Assign a unique token to this device
						String deviceToken = Pushy.register(RFMainActivity.this);
						// The token is saved before the server registration, so a failure there
						// does not trigger a fresh token on the next start.
						_prefs.edit().putString(getString(R.string.pref_pushy_id), deviceToken).apply();
						
						// Log it for debugging purposes
						Log.e("Room Display Foundation", "Pushy ID: " + deviceToken);
						addMessage(TAG + ": startPushy: Sucess: " + deviceToken);
						
						// Register the token with the server
						String drupal_key             = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");
						
						verifyStoragePermissions(RFMainActivity.this);

						// Sends the licence key and the new token to the server.
						RFDrupalActions.doPushyRegister(_prefs, RFMainActivity.this, drupal_key, deviceToken, false);
						
					} catch (PushyException exc) {
						
						addLog(exc);
						Log.e("Room Display Foundation", exc.getMessage());
						addMessage(TAG + ": startPushy: Failed");
						
					}		
					
				} else {
					
					Log.e("Room Display Foundation", "Pushy ID Found: " + pushy_id);
					addMessage(TAG + ": startPushy: Already Registered: " + pushy_id);					
				
				}
				
			}
		}).start();

		// Enable in-app messages
		try {
			// Runs right after the registration thread starts, without waiting for it. A failure
			// here is logged and does not affect the thread.
			Pushy.toggleDirectConnectivity(true, this);
			
			// Start listening for notifications
			Pushy.listen(this);
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "startPushy", e);
		}
		
	}

	/**
	 * A function to test if the permissions are set for writing on the device
	 * @param activity
	 */

	public static void verifyStoragePermissions(Activity activity) {
		
		// Check if we have write permission
		int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

		// Requests both storage permissions together when write access is missing; otherwise it
		// does nothing.
		if (permission != PackageManager.PERMISSION_GRANTED) {
			// We don't have permission so prompt the user
			ActivityCompat.requestPermissions(
					activity,
					PERMISSIONS_STORAGE,
					REQUEST_EXTERNAL_STORAGE
			);
		}
	}

	/**
	 * Dispatches first on the category, then on the target and type, using exact, case-sensitive
	 * string matches. Combinations that match no branch are ignored. A null category, target or
	 * type throws as soon as it is compared.
	 */
	public void handlePushData( Context context, String action, String type, final String finalOption, String data ) {
		if (action.equals("roomfinder")) {
			if (finalOption.equals("settings")) {
				if (type.equals("sync")) {

					// The sync starts 5000 ms later on the timer's own thread. Only the toast is
					// posted to the UI thread; `startSettingsUpdate` runs on the timer thread.
					settingsSyncTimer = new Timer();

					settingsSyncTimer.schedule(new TimerTask() {

						@Override
						public void run() {

							try {

								// Each new `Timer` has its own thread and this task runs once, so
								// `prepare` is called only once per thread.
								Looper.prepare();
								runOnUiThread(new Runnable() {

									@Override
									public void run() {

										Toast.makeText(_context, getString(R.string.text_gcm_settings), Toast.LENGTH_LONG).show();
									}

								});

								startSettingsUpdate();

							} catch (Exception e) {
								InformationHandler.logException(RFMainActivity.this, TAG, "handlePushData", e);
							}
						}
					},  5000L);

				} else if (type.equals("unregister")) {

					// Unregister
			    	unregisterUnit( getString(R.string.text_unit_unregistered), false );

				}

			} else if (finalOption.equals("test")) {

				if (type.equals("ping")) {

					// Ping needs no delay and shows its toast at once on the calling thread.
					Toast.makeText(_context, "Ping Received", Toast.LENGTH_LONG).show();
					
				}

			} else if (finalOption.equals("update")) {

				if (type.equals("now")) {

					_prefs.edit().putBoolean(getString(R.string.rd4_update_force), true).apply();		
					forceUpdateCheck();
					
				}

			} else if (finalOption.equals("restart")) {

				if (type.equals("now")) {

					restartFirstActivity ( TAG + ": handleParseData" );
										
				}
			}
			
		} else if (action.equals("roomfinderroom")) {
			
			if (type.equals("update")) {
				
				// The room update is recorded under the target key, and then room observers are
				// notified from the timer thread. Observers read the action through
				// `getRoomUpdateList`.
				Timer settingsTimer = new Timer();
				settingsTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							try {
								Looper.prepare();
								runOnUiThread(new Runnable() {
								
									@Override
									public void run() {
										Toast.makeText(_context, "Room Update Received: " + finalOption, Toast.LENGTH_LONG).show();
									}
									
								});
								
								_roomUpdateList.put(finalOption, "update");
								_roomObservable.triggerChanged();
	
								
							} catch (Exception e) {
								InformationHandler.logException(RFMainActivity.this, TAG, "handlePushData", e);
							}
						}
	
					},  5000L);
				
			} else if (type.equals("remove")) {
				
				Timer settingsTimer = new Timer();
				settingsTimer.schedule(new TimerTask() {

						@Override
						public void run() {
							try {
								Looper.prepare();
								runOnUiThread(new Runnable() {
								
									@Override
									public void run() {
										Toast.makeText(_context, "Room Remove Received: " + finalOption, Toast.LENGTH_LONG).show();
									}
									
								});	
								
								// A later remove for the same room replaces a pending update in
								// the map.
								_roomUpdateList.put(finalOption, "remove");
								_roomObservable.triggerChanged();
								
							} catch (Exception e) {
								InformationHandler.logException(RFMainActivity.this, TAG, "handlePushData", e);
							}
						}
	
					},  5000L);
				
			}
			
		} else if (action.equals("gcalapi")) {
			
			
			if (type.equals("sync")) {
				
				if (finalOption.equals("calendar")) {					
				
					try {						
					
						// The data is expected in the form "name=value". `split("=")[1]` takes the
						// text between the first and second '='. For example, "key=ABC" gives
						// "ABC" and "a=b=c" gives "b". With no '=', the index throws and is
						// logged, and nothing is recorded.
						String licenseKey = data.split("=")[1];
										
						_roomUpdateList.put(licenseKey, "sync");
						_roomObservable.triggerChanged();	
						
					} catch (Exception e) {
						InformationHandler.logException(RFMainActivity.this, TAG, "handlePushData", e);
						
					}
				}
			}
			
		} else if (action.equals("o365api")) {
			
			
			if (type.equals("sync")) {
				
				if (finalOption.equals("calendar")) {					
				
					try {
						
						// The same handling as the gcalapi branch, keyed by the value after '='.
						String licenseKey = data.split("=")[1];
										
						_roomUpdateList.put(licenseKey, "sync");
						_roomObservable.triggerChanged();	
					
					} catch (Exception e) {
						InformationHandler.logException(RFMainActivity.this, TAG, "handlePushData", e);
						
					}
				}
			}
		}
	}	
	
	/**
	 * Unregister
	 */

	public void unregisterUnit( final String text, final boolean clearAuth ) {
		
		// Get Details
		final String drupal_username  = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_remote_username), "");
		// The credentials are read before the background clear, so they can be saved back when
		// `clearAuth` is set.
		final String drupal_password  = PreferenceWrapper.getString(_prefs, getString(R.string.pref_v4_remote_password), "");
		final String drupal_key       = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");
		
        // Set state changed
        setStateChanged(true); 
        
        // Unlock if it is in kiosk mode
        if ( PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_kioskmode_enabled), false)) {      				
        	// Records that kiosk mode is temporarily off before removing the screen lock.
        	// `onResumeFix` resets this flag when it locks again.
        	_prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled_temp_disabled), true).apply();				
        	ScreenDeviceAdmin.removeScreenLock(RFMainActivity.this);	        	         				        			
        }


        // Turn off the room connection fetcher(s)
        if ( PreferenceWrapper.getString(_prefs, getString(R.string.config_v4_calendar_source), "none").equals("gcalapi") ) {
            // Relies on every registered fetcher being a `GoogleCalendarWorker` whenever the
            // source is gcalapi.
            for ( ICalendarWorker fetcher : _fetchers ) {
                GoogleCalendarWorker googleFetcher = (GoogleCalendarWorker) fetcher;
                googleFetcher.stopWatching();
            }
        }
		
		// Clear the application data
		new Thread(new Runnable() {
			public void run() {

				// Clearing the stored data runs on its own thread, separate from the preference
				// writes and the restart below.
				RFDrupalSettingsStorer.clearApplicationData( RFMainActivity.this.getApplicationContext(), _prefs );
			}
		}).start();
		
		// Set up the start auth to avoid reentering
		if (clearAuth) {
			// Writes back the username and password read earlier.
			_prefs.edit().putString(getString(R.string.pref_v4_remote_username), drupal_username).apply();
			_prefs.edit().putString(getString(R.string.pref_v4_remote_password), drupal_password).apply();
		}
		
		if (!_demoModeEnabled) {
			
			// Fire update
			new Thread(new Runnable() {
				public void run() {
					// Server deregistration runs only outside demo mode, on its own thread, using
					// the key and credentials captured before the clear.
					RFDrupalLicenseManager.doRemoveRegistration(_prefs, RFMainActivity.this.getApplicationContext(), drupal_key , drupal_username, drupal_password, false );
				}
			}).start();
			
		}			
		
		// Set the debug settings
    	_prefs.edit().putBoolean( getString(R.string.pref_v4_debug_enabled), getDoDebugFlag()).
    	              putBoolean( getString(R.string.pref_v4_debug_verbose), getDoDebugVerboseFlag()).
    	              putBoolean( getString(R.string.pref_v4_debug_log_to_memory), getDoDebugToMemory()).apply();	    			    			       	      
		
		// Show the message and restart
    	Toast.makeText(this, text, Toast.LENGTH_LONG).show();
      	
		// The restart happens through `finish` and then the relaunch alarm that `onDestroy` sets.
		restartFirstActivity ( TAG + ": unregisterUnit" );	        
	 	
	}

	
	/** 
	 * Starts the sync of settings with the server
	 */
	
	@Override
	public void startSettingsUpdate() {
		
		// This activity must be observing before the update starts. When the updater notifies,
		// `update` sets `settings_updated` and restarts the activity.
		_settingsUpdater.addObserver(this);
		_settingsUpdater.doSettingsUpdate(getApplicationContext(), _prefs);
		
	}	
	

	/**
	 * Life Cycle Methods
	 */		

	@Override
	public void quickStartNightScreen() {
		// Skips no checks: it takes the same path that the scheduled night screen trigger in
		// `update` uses.
		preNightScreen();			
	}	
	
	protected void preNightScreen() {
		
		addLog("preNightScreen: start");

		try {
			// Marks the state as changed before handing over, so `update` cancels the clock.
			setStateChanged(true);
			
		} catch (Exception e) {
			addLog(e);
		}

		addLog("preNightScreen: end");

		_prefs.edit().putInt("restartAttempts", 5).apply();
		
		// The intent comes from `getNightScreen`.
		startNightScreen();
	}	
	
	/**
	 * PREPARE INTENTS
	 */	
	
	protected Intent getSetupIntent( Context context ) {
		// Protected factory, so subclasses can route to their own setup activity.
		return new Intent(context, RFSetupActivity.class);
	}	
	
	@Override
	protected Intent getNightScreen() {
		// Uses `_context`, so it must be called after `setupActivity` has run.
		return new Intent().setClass(_context, RFNightScreenFragmentActivity.class);		
	}	
	
	/**
	 * PREPARE FRAGMENTS
	 */		

	protected MenuSettingsFragment loadSettingsMenuFragment() {
		// Called each time the menu opens, so every opening gets a fresh fragment.
		return new RFMenuSettingsFragment();
	}
	
	/**
	 * TRIGGERS
	 */	
	
	@Override
	public Observable getClockObservable() {
		return _clockObservable;
	}

	public Observable getRoomObservable() {
		return _roomObservable;
	}

	@Override
	public void triggerClockObservable(String from) {
		addLog(TAG + ": triggerClockObservable: Trigger: " + from);
		
		// Logs the caller, then notifies every clock observer. `update` is one of them.
		_clockObservable.triggerChanged();
	}
	
	@Override
	public ArrayList<String> getWarnings() {
		return _warningCodes;
	}
	
	@Override
	public Observable getWarningObservable() {
		return _warningObservable;
	}

	/**
	 * BUTTONS
	 */	
	
	@Override
	public Observable getMenuButtonObservable() {
		return _menuButtonObservable;
	}

	/**
	 * The level is stored before observers are notified.
	 */
	public void triggerMenuButtonObservable( int level ) {
		_menuButtonLevelTrigger = level;
		_menuButtonObservable.triggerChanged();
	}

	@Override
	public Observable getStateObservable() {
		return _stateObservable;
	}

	@Override
	public Boolean getState() {
		// True while paused or busy, for example during onPause or night screen startup; false
		// after resume.
		return _removeCallbacks;
	}	
	
	/**
	 *	This loads all the fragments required for this product.<br>
	 *	The clear animation parameter allows each activity to choose the default animation to clear out the old fragment
	 */
	
	private void addFragments() {

		// Looked up only the first time, and kept on later calls.
		if ( _menuButtons == null ) {
			_menuButtons = findViewById(R.id.wf_menu_buttons);
		}

		// Find the main frag
		Fragment existingFrag = getSupportFragmentManager().findFragmentByTag("MainContent");
		
		// A fragment restored by the fragment manager after recreation is reused under the same
		// tag, so a second main fragment is never added.
		if ( existingFrag == null ) {
			
			addLog("addFragments: mainfrag null");
			addMainFragment();
			FragmentUtil.addFragment(this, _mainFrag, "MainContent", getMainContentView(), R.anim.v4_slide_in_top_slow, true );
		
		} else {
			
			// Reuse it
			addLog("addFragments: mainfrag not null. Reusing old one.");
			_mainFrag = (RFMainFragment) existingFrag;
		}
	}
	
	/**
	 * Protected so subclasses can supply their own main fragment.
	 */
	protected void addMainFragment() {
		_mainFrag = new RFMainFragment();
	}	
	
	
	/**
	 * MENU
	 */	
	
	public void showSettingsMenu() {
		
		try {

			// Ensure we are not showing the menu'
			if ( !_settingsMenuShown ) {
				// The guard stops a second menu fragment from being stacked while one is already
				// shown.
				_menuSettingsFrag = loadSettingsMenuFragment();
				FragmentUtil.addFragment(this, _menuSettingsFrag, "Menu", getMainContentView(), R.anim.v4_slide_in_bottom, true);
				
				FragmentUtil.hideFragment(this, _mainFrag, R.anim.v4_slide_out_top);
						
				_settingsMenuShown = true;
			
				addLog( "showMenuSettingsFragment: done" );	
			}
			
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "showSettingsMenu", e);
		}
	
	}	
	
	
	/**
	 * Both setters store into the same field, which `hideSettingsMenu` and `onDestroy` cancel.
	 */
	public void setHideMenuTimer( Timer timer ) {
		_menuHideTimer = timer;		
	}

	public void setHideMenuSettingsTimer( Timer timer ) {
		_menuHideTimer = timer;		
	}
	
	public void hideSettingsMenu() {
		
		hideSettingsMenu ( false );
		
	}
	
	public void hideSettingsMenu( boolean hide ) {
		
		try {

			// Cancel hide menu settings timer
			if ( _menuHideTimer != null ) {
				_menuHideTimer.cancel();
			}

			// Passing true forces the swap back even when the flag says the menu is not shown.
			if ( hide || _settingsMenuShown ) {
				
				_settingsMenuShown = false;
				
				SystemUtils.hideKeyboard(this);
				
				FragmentUtil.showFragment(this, _mainFrag, R.anim.v4_slide_in_top);
				FragmentUtil.removeFragment(this, _menuSettingsFrag, R.anim.v4_slide_out_bottom);
				
				// Fires a clock tick so the main fragment refreshes at once after becoming visible
				// again.
				triggerClockObservable( TAG + ": hideSettingsMenu" );
	
			}
			
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "hideSettingsMenu", e);
		}
		
	}
 
	@Override
	public ICalendarWorker getCalendarFetcher() {
		return null;
	}	
	
	public void addFetcher( ICalendarWorker fetcher ) {
		_fetchers.add(fetcher);
	}	

	/**
	 * A removed Google worker is also detached from the clock observable, so it gets no more
	 * ticks.
	 */
	public void removeFetcher( ICalendarWorker fetcher ) {
        _fetchers.remove(fetcher);

        if (fetcher instanceof GoogleCalendarWorker ) {
        	GoogleCalendarWorker googleCal = (GoogleCalendarWorker) fetcher;
        	getClockObservable().deleteObserver(googleCal);
        }
	}

	
	/**
	 * Update Display
	 */


	public void setLastUpdate() {		
		// Requires the clock loader created in `setupActivity`.
		this._lastUpdate = _clockLoader.getClock();
	}
	
	public Date getLastUpdate() {
		return _lastUpdate;
	}

	/**
	 * Returns the map itself rather than a copy, so callers see pushed entries and can remove
	 * handled ones.
	 */
	public Map<String,String> getRoomUpdateList() {
		return _roomUpdateList;
	}

	/**
	 * Send a consistent update to all subviews (setting, main screen, etc.)
	 * 
	 * @param state
	 */
	
	public void setStateChanged( boolean state ) {
		
		// The flag is written before observers are notified, so `getState` already returns the new
		// value when they run.
		try {
			_removeCallbacks = state;
			_stateObservable.triggerChanged();
		} catch (Exception e) {
			InformationHandler.logException(this, TAG, "setStateChanged", e);
		}
		
	}

	/**
	 * Helpers
	 */
	
	// Applies screen settings, pings the server and re-applies the kiosk lock
	
	private void onResumeFix() {

		// Runs on every resume. It reapplies rotation and mute, sends a ping carrying the settings
		// version, and then re-locks the screen when kiosk mode is on.
		try {
			// Rotate - slight performance restriction - will run rotate code each time when started
			ScreenUtils.rotateScreen(_prefs, this);
	
			// Mute
			SystemUtils.muteDevice(_prefs, this);
					
			// A new loader is created and observed on each resume; its response reaches `update`.
			_drupalActionLoader = new RFDrupalActionLoader();
			_drupalActionLoader.addObserver(this);

			// The stored settings version, defaulting to 0, is sent as a decimal string.
			String settingsCount = Integer.toString( PreferenceWrapper.getInt(_prefs, getString(R.string.config_v4_settings_version), 0));
	
			String licenseKey        = PreferenceWrapper.getString(_prefs, getString(R.string.app_licensekey), "");
			boolean settingsModified = PreferenceWrapper.getBoolean(_prefs, getString(R.string.settings_updated), false);
			int unregisterCount      = PreferenceWrapper.getInt(_prefs, getString(com.ixberio.v4.library.R.string.rd4_unregister_count), 0);
						
			_drupalActionLoader.doPingUpdate(_prefs, RFMainActivity.this, licenseKey, settingsCount, false, settingsModified, unregisterCount );
			// The modified flag is cleared right after being sent, so only one ping reports it.
			_prefs.edit().putBoolean(getString(R.string.settings_updated), false).apply();
	        
			// Locking the Home Button
	        
			if (android.os.Build.VERSION.SDK_INT >= 11) {
	
		        ComponentName devAdminReceiver = getDeviceAdminComponent();
		        boolean adminActive = ScreenDeviceAdmin.isAdmin( RFMainActivity.this, devAdminReceiver);
		        
		        if ( adminActive ) {
		        	
		        	KeyguardManager km = (KeyguardManager)getSystemService(KEYGUARD_SERVICE);
		        	// Re-locking happens only when the keyguard is not already showing.
		        	boolean isLocked = km.inKeyguardRestrictedInputMode();
	
		        	if ( PreferenceWrapper.getBoolean(_prefs, getString(R.string.pref_v4_kioskmode_enabled), false ) && !isLocked) {

	        			addLog(TAG + ": onResumeFix: resume from a locked state: do lock");
	        			
			        	// Skip as the lock will always come on as it lasts through resumes and home press presses
		        		_prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled_temp_disabled), false).apply();					        		
		        		
		        		// When the lock succeeds, the activity restarts.
		        		if (ScreenDeviceAdmin.doScreenLock(RFMainActivity.this, getDeviceAdminComponent())) {					
				  	      	String callingMethod = TAG + ": onResumeFix";
				        							        			
							restartFirstActivity ( callingMethod );	        							        			
		        		}
		        	
		        	}
		        	
		        }
			} else {
				
				// Just incase somehow got this setting
				_prefs.edit().putBoolean(getString(R.string.pref_v4_kioskmode_enabled), false).apply();

				// Kiosk mode needs API level 11
				ScreenDeviceAdmin.removeScreenLock(RFMainActivity.this);
		        						
			}

		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "onResumeFix", e);			
		}
	       
	}

	
	@Override
	public ComponentName getDeviceAdminComponent() {
        return new ComponentName(this, RFScreenDeviceAdminReceiver.class);
	}

	/**
	 * All reads use defaults, so missing keys give: demo off, updates on, autostart off, menu
	 * shown, no licence expiry and night screen off.
	 */
	private void loadSettings() {
		
		try {

			_demoModeEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.app_demo), false);			
			_updateEnabled = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_update_enabled), true);
			_autostart     = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_autostart_enabled), false);
			_hideMenu      = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_hiddenmenu_enabled), false);
			
			// The hidden-menu option is forced off on SDK 19 and above, and on SDK 9 and below.
			if ( Build.VERSION.SDK_INT>=19 || Build.VERSION.SDK_INT<=9 ) {
				_hideMenu = false;
			}
			
			// Liscence Expire
			_liceneExpire  = PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_license_expire), 0);
			if ( _liceneExpire != 0 ) {
				// The stored expiry is in seconds and `Date` takes milliseconds. For example, a
				// stored 90 becomes 90000 ms.
				_liceneExpire = _liceneExpire * 1000;
				_liceneExpireDate = new Date( _liceneExpire );
			}
			
			_isRegistered     = PreferenceWrapper.getBoolean(_prefs, getString(R.string.app_registered), false);
			_nightSettings     = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_nightscreen_enabled), false);
			// The stored start is in seconds after midnight, so dividing by 60 gives minutes.
			// With the default 64800 this gives 1080 minutes, so nsStartMin is 0 and nsStartHour
			// is 18, an 18:00 start.
			int nsStartMinutes = (int) (PreferenceWrapper.getLong(_prefs, getString(R.string.config_v4_nightscreen_start), 64800 ) / 60);
			int nsStartMin     = nsStartMinutes % 60;
			int nsStartHour    = nsStartMinutes / 60;
			// Starts from today's date on the app clock and then replaces its time. The deprecated
			// `Date` setters use the default time zone.
			_nightSettingsTime = new Date(getClock().getTime());
			_nightSettingsTime.setSeconds(0);
			_nightSettingsTime.setMinutes(nsStartMin);
			_nightSettingsTime.setHours(nsStartHour);
			
			// The clock observer is added last, after all the fields that `update` reads have been
			// set.
			registerClockObservable();

		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "loadSettings", e);
		}

	}

	/**
	 * Need the ability to be disabled to run tests
	 */	
	
	protected void registerClockObservable() {
		// Protected so tests can override it and stop this activity from receiving clock ticks.
		_clockObservable.addObserver(this);
	}		


	/**
	 * Result from started activities
	 */	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		// Every branch either handles its request code or restarts. The default case restarts
		// whatever the result code.
		super.onActivityResult(requestCode, resultCode, data);
		
		try {

			switch (requestCode) {
			      case MenuSettingsFragment.REQUEST_SEND_LOG:  
			    	  
			    	  try {
			    		  
				    	  // After a log is sent, the in-memory log preference is emptied and the
				    	  // log file on external storage is deleted.
				    	  _prefs.edit().putString( getString(R.string.pref_v4_debug_log), "" ).apply();
				    	  
				    	  try {
		    	    		String state = Environment.getExternalStorageDirectory().getAbsolutePath();
				    		// A delete failure is logged separately, so the success toast still
				    		// shows.
				    		File toDelete = new File(state + File.separator + "roomdisplay-log.txt");
				    		toDelete.delete();
				    	  } catch (Exception e) {
				    		  InformationHandler.logException(this, TAG, "onActivityResult", e);
				    	  }
				    	  
				    	  // Show a success toast
			    		  Toast.makeText(this, getString(R.string.text_settings_device_debug_send_success), Toast.LENGTH_LONG).show();
				      
			    	  } catch (Throwable e) { 
			    		  InformationHandler.logException(this, TAG, "onActivityResult", e);
			    	  }
			    	  break;
			    	  
				case 106:  

					break;
					
				case MenuKioskModeFragment.REQUEST_DEVICE_ADMIN:
										
					// A successful device admin request restarts the activity, and `onResumeFix`
					// then applies the kiosk lock.
					if (resultCode == RESULT_OK) {
						
						String callingMethod = TAG + ": onActivityResult: 102";
						restartFirstActivity ( callingMethod );
					    
					}
					
					break;
					
				case 458753:
										
					if (resultCode == RESULT_OK) {
						
						String callingMethod = TAG + ": onActivityResult: 458753";
						restartFirstActivity ( callingMethod );
					    
					}
					
					break;					
					
			    // Any unlisted request code restarts the activity, and the message records both
			    // codes.
			    default:
				    	
			    	String callingMethod = TAG + ": onActivityResult: "+ requestCode + " - resultcode: " + resultCode;
					restartFirstActivity ( callingMethod );
					
			    	break;
				
			}
			
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "onActivityResult", e);
		}
		
	}

	@Override
	public void showBackButton( int level, Fragment fragment ) {
		// The menu buttons count levels from one lower. For example, level 2 here becomes level 1.
		_menuButtons.showBackButton( level - 1, fragment);
	}

	@Override
	public void showBackButton( int level, Fragment fragment, String title ) {
		_menuButtons.showBackButton( level - 1, fragment, title );
	}
	
	@Override
	public void hideBackButton( int level ) {
		// Observers are notified before the button is hidden.
		triggerMenuButtonObservable(level);
		_menuButtons.hideBackButton( level );
	}

	@Override
	public void restartFirstActivity ( String calledFrom ) {
		
		Log.i("Room Display Foundation", "Main: restartFirstActivity");
		
		addMessage("MainV4Activity: restartFirstActivity: Trigger <> " + calledFrom);
		
		// Read by `onDestroy`, which schedules the relaunch after `finish` completes.
		_restartActivity = true;
		
		// Close the current activity
		finish();
		
	}

	@Override
	public void onConfigurationChanged( Configuration newConfig ) {
	    super.onConfigurationChanged(newConfig);
	}

	// Restart the intent
	private void sendRestartIntent() {
		try {
			// The intent comes from the overridable `getIntent`, so subclasses relaunch their own
			// activity.
			Intent mStartActivity = getIntent(getApplicationContext());
			mStartActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);		
			PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), 0, mStartActivity, PendingIntent.FLAG_ONE_SHOT);
			AlarmManager mgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);

			// The alarm fires 500 ms after now. `RTC` does not wake the device, and
			// `FLAG_ONE_SHOT` lets the pending intent be used only once.
			mgr.set( AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent );
							
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "sendRestartIntent", e);
		}
	
	}

	/**
	 * Protected factory used by the restart.
	 */
	protected Intent getIntent( Context context ) {
		return new Intent(context, RFMainActivity.class);
	}

	@Override
	public int getMainContentView() {
		return R.id.wf_main_content; 
	}

	// Battery
	
	public String getBatteryInfo() {		
		return _powerUtil.getBatteryInfo();
	}

	/**
	 * Dispatches on which observable fired. Only the first matching branch runs, and any throwable
	 * is caught and logged.
	 */
	@Override
	public void update(Observable observable, Object data) {

			try {

				// Run Garbage Collector
				System.gc();		
				
				// Clock ticks run every periodic check in turn. `date` is captured once and used
				// by the update timing rules.
				if ( observable.equals(_clockObservable) ) {
					Date date = getClock();
										
					// Retrive and set the battery info
					_powerUtil.setBatteryInfo(true);
					
					addMessage("WFMainActivity: update: new sync: " + getClock().toString() + " battery info: " + getBatteryInfo());
					
					// Run Garbage Collector
					runGarbageCollector();
									
					try {	
						// Leave this in so that if the status bar comes on screen it doesn't stay
						ScreenUtils.setFullScreen(this, _hideMenu);
						
					} catch (Exception e) {
						InformationHandler.logException(this, TAG, "update", e);
					}
					
					if ( _nightSettings ) {
						if ( _nightSettingsTime != null ) {
							// Check if night screen should be run
							Calendar currentTime = Calendar.getInstance();
							Calendar nightScreenTime = Calendar.getInstance();
							currentTime.setTime(getClock());
							nightScreenTime.setTime(_nightSettingsTime);
							
							// The night screen fires only during its start hour, once the minute
							// is reached. With an 18:30 start, ticks from 18:30 to 18:59 qualify.
							// The first one stores the day of the month, so later ticks that day
							// skip it.
							if ( currentTime.get(Calendar.HOUR_OF_DAY) == nightScreenTime.get(Calendar.HOUR_OF_DAY) ) {
								if ( currentTime.get(Calendar.MINUTE) >= nightScreenTime.get(Calendar.MINUTE) ) {
									
									// Check it has not been run today
									int lastran = PreferenceWrapper.getInt(_prefs, getString(R.string.pref_v4_nightscreen_last), 0);
									int currentday = currentTime.get(Calendar.DAY_OF_MONTH );
									
									if ( lastran != currentday ) {
										_prefs.edit().putInt(getString(R.string.pref_v4_nightscreen_last), currentday).apply();
										preNightScreen();
									}
								}
							}
						}
					}
					
			        // Check for the update action
	                boolean force = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_force), false);
	                boolean nightscreen = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_nightscreen), false);
	                
			       // Only check for update after 5 mintues of running
					if (force || System.currentTimeMillis() > _systemStartTime + (5 * 60 * 1000)) {

						addMessage( TAG + ": GoGetUpdateer: UpdateEnabled: " + _updateEnabled + " - ForceUpdate:  " + force + " - NightScreenUpdate: " + nightscreen );

						if ( _updateEnabled || force ) {

							if ( _gogetUpdater == null ) {
								setupAutoUpdate();
							}

							int lastday = PreferenceWrapper.getInt(_prefs, getString(R.string.rd4_update_lastday), 0);
							boolean updatePossible = _gogetUpdater.hasUpdate();
							
							// Daily check at 16:00 unless forced
							if (!_gogetUpdater.isRunning() && !updatePossible && (
									    force || nightscreen ||
											(lastday != date.getDate() && 
											date.getHours() == 16 && 
											date.getMinutes() == 0 ) ) ) {

								addMessage(TAG + ": GoGetUpdateer: StartUpdate: lastDay: " + lastday);
								
								// Switch Off force update
								_prefs.edit().putBoolean(getString(R.string.rd4_update_force), false).apply();									
								_prefs.edit().putBoolean(getString(R.string.rd4_update_nightscreen), false).apply();

								// Register update to preference
								_prefs.edit().putInt(getString(R.string.rd4_update_lastday), date.getDate()).apply();									
								
								// Switch on force update running
								_prefs.edit().putBoolean(getString(R.string.rd4_update_force_running), true).apply();
								
								// A night screen triggered check passes false for both force
								// arguments.
								if ( nightscreen ) {
									force = false;
								}
								
								boolean update_beta = PreferenceWrapper.getBoolean(_prefs, getString(R.string.rd4_update_beta), false);
								
								// The flags were cleared and the day recorded before this call, so
								// the next tick does not start a second check.
								_gogetUpdater.checkForUpdate(force, force, update_beta);
								
							} else if ( updatePossible ) {
								
								addMessage(TAG + ": GoGetUpdateer: HasUpadte: true");
								// An update that is already available is re-announced, and
								// `update` then handles it in the `_gogetUpdater` branch.
								_gogetUpdater.triggerChanged();
																
							} else {
								
								if (lastday == 0) {
									_prefs.edit().putInt(getString(R.string.rd4_update_lastday), 0).apply();								
								}
								
							}
						}
					}
					
			        // Fetch settings from server
					// Required to run the update each week to ensure settings are updated
					// Just in case they were missed and avoid an under utilised module
					
					if (!_demoModeEnabled) {
						// `getDay` counts Sunday as 0, so the weekly sync runs on Mondays at
						// 17:00. It runs once per date, which is stored before the sync starts.
						if (getClock().getDay() == 1 && getClock().getHours() == 17 && getClock().getMinutes() == 0) {

							int lastSettingsDay = PreferenceWrapper.getInt(_prefs, 
									getString(R.string.rd4_settings_update_day), 0);
							
							if (lastSettingsDay != getClock().getDate()) {
	
								_prefs.edit().putInt(getString(R.string.rd4_settings_update_day), getClock().getDate()).apply();
								startSettingsUpdate();
							}
						}
					}

					// Reboot after a power drop but only when rooted
					if(_powerUtil.rebootFromPowerDrop() && RootShell.isRootAvailable()){
						PowerTools.reboot();
					}
					
			        // Only run if it is set
				    if (_liceneExpire != 0 ) {
				        // Once the expiry date is before the clock, the unit unregisters, which
				        // restarts the activity.
				        if ( _liceneExpireDate.before(getClock()) ) {
				        	unregisterUnit(getString(R.string.text_license_expire), false);			        	
				        }
				    }
					
				} else if ( observable.equals(_settingsUpdater) ) {
					
					addMessage(TAG + ": update: _settingsUpdater");
					
					// The flag is read on the next resume by `onResumeFix`, which reports it in
					// the ping.
					_prefs.edit().putBoolean(getString(R.string.settings_updated), true).apply();
					String callingMethod = TAG + ": update: _settingsUpdater";
					restartFirstActivity( callingMethod );
				
				} else if ( observable.equals(_stateObservable) ) {
					
					addMessage(TAG + ": update: _stateObservable: state: " + getState() );

					// True means paused or busy, so the clock stops. False restarts the clock and
					// fires one tick at once.
					if ( getState() ) {	    		
						_clockLoader.cancelClock();
					} else {
						
						setClock(_clockLoader.getClock());												
						
						triggerClockObservable( TAG + ": update: _stateObservable" );
					}

				} else if ( observable instanceof RoomConnectionChecker && _roomConnectionCheckerArray.contains(observable) ) {
					
					try {

						// Any checker with a connection clears the warning. It is raised only when
						// every checker reports none.
						boolean isAllDead = true;
						for (RoomConnectionChecker rcChecker : _roomConnectionCheckerArray) {
							if (rcChecker.hasConnection()) {
								isAllDead = false; 
								break;
							}
						}
						
						addLog(TAG + ": update: RoomConnectionChecker: isAllDead: " + isAllDead);
						
						// Warning code 100: no room has a connection
						if ( isAllDead ) {
							// Passing false adds code "100" to the warning list, and passing true
							// removes it.
							triggerWarningObservable("100", false);
						} else {
							triggerWarningObservable("100", true);
						}						
						
					} catch (Throwable e) {
						InformationHandler.logException(this, TAG, "update.RCChecker", e);
					}			
					
				} else if ( observable.equals( _clockLoader ) ) {
					
					setClock(_clockLoader.getClock());												
					triggerClockObservable( TAG + ": update: _clockLoader" );
					
				} else if ( observable.equals( _drupalActionLoader ) ) {
					
					addMessage(TAG + ": update: _drupalActionLoader: errors: " + _drupalActionLoader.hasErrors());
					
					if ( _drupalActionLoader.hasErrors() ) {

                        int count = PreferenceWrapper.getInt(_prefs, getString(R.string.rd4_unregister_count), 0);
                        String message = _drupalActionLoader.getErrorMessage();

						// Each non-generic error raises a stored count by one; a successful
						// response resets it to 0. The unit unregisters only when it reads a count
						// above 5. For example, the first six errors store 1 through 6, and the
						// seventh reads 6 and unregisters.
						if (!message.equals("Error") ) {
							
							if (count > 5) {

                                _prefs.edit().putInt(getString(R.string.rd4_unregister_count), 0).apply();

                                unregisterUnit(message, false);
	                    	    return;
								
							}
							
							addMessage(TAG + ": update: _drupalActionLoader: errors: " + _drupalActionLoader.hasErrors() + " count: " + count);

	                        _prefs.edit().putInt(getString(R.string.rd4_unregister_count), count + 1).apply();

						}
						
	                    
					} else {
                        
						// Any response without errors resets the count.
						_prefs.edit().putInt(getString(R.string.rd4_unregister_count), 0).apply();
						
					}
					
				} else if ( observable.equals(_gogetUpdater) ) {
					
					addMessage(TAG + ": update: _gogetUpdater: errors: " + _gogetUpdater.hasUpdate());
					
					// The running flag is cleared on every updater notification, whether or not an
					// update was found.
					_prefs.edit().putBoolean(getString(R.string.rd4_update_force_running), false).apply();
					
					if ( _gogetUpdater.hasUpdate() ) {
						
						// The update starts only when one is available and none is in progress.
						// Setting the state first stops the clock while it runs.
						if ( !_gogetUpdater.isUpdating() ) {
							
							// Make sure nothing else is running
							setStateChanged(true);
							
							// Start the update
							_gogetUpdater.doUpdate();
							
						}
					}
				}
			} catch (Throwable e) {
				InformationHandler.logException(this, TAG, "update", e);
			}
	}

	@Override
	public void triggerWarningObservable(String code, boolean isActive) {
		
		try {
			// Inactive codes are added once and reactivated codes are removed, so the list never
			// holds duplicates.
			if ( isActive && _warningCodes.contains(code) ) {
				_warningCodes.remove(code);
			} else if ( !isActive && !_warningCodes.contains(code) ) {
				_warningCodes.add(code);
			}
			
			// The codes are sorted as strings, for example "100" before "20". Observers are
			// notified even when the list did not change.
			if ( _warningCodes.size() > 1 ) {
				Collections.sort(_warningCodes);
			}
			
			_warningObservable.triggerChanged();
							
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "triggerWarningObservable", e);
		}
		
	}

	/**
	 * The checker is observed before it is stored, so its first notification finds it in the list.
	 */
	public void addRoomConnectionChecker( RoomConnectionChecker rcChecker ) {
		try {
			rcChecker.addObserver(this);
			_roomConnectionCheckerArray.add( rcChecker );
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "addRoomConnectionChecker", e);
		}
	}

	public void removeRoomConnectionChecker( RoomConnectionChecker rcChecker ) {
		try {
			rcChecker.deleteObserver(this);
			_roomConnectionCheckerArray.remove( rcChecker );
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "removeRoomConnectionChecker", e);
		}
	}

	/**
	 * Each checker is detached before the list is cleared. This is safe to call when setup never
	 * ran, since the list is then null.
	 */
	public void removeAllRoomConnectionChecker( ) {
		
		if ( _roomConnectionCheckerArray != null ) {
			for ( RoomConnectionChecker rcChecker : _roomConnectionCheckerArray ) {
				if ( rcChecker != null ) {
					rcChecker.deleteObserver(this);
				}
			}
			_roomConnectionCheckerArray.clear();
		}
	}

	@Override
	public void hideAllbuttons() {
		// Do nothing (intented for subclass)
	}

	@Override
	public void showPin() {
		// Do nothing (intented for subclass)
		
	}

	@Override
	public void showPin(String pin) {
		// Do nothing (intented for subclass)
		
	}

	@Override
	public void hidePin() {
		// Do nothing (intented for subclass)
		
	}

	@Override
	public void flagDeletedMeeting( CalendarEvent flagEventToDelete ) {
		// Do nothing (intented for subclass)
		
	}

	@Override
	public void flagCanceledMeeting( CalendarEvent event ) {
		// Do nothing (intented for subclass)
		
	}

	@Override
	public void flagExtendedMeeting( CalendarEvent event ) {
		// Do nothing (intented for subclass)
		
	}

	@Override
	public void setSyncNow( Boolean syncNow ) {
		// Do nothing (intented for subclass)
		
	}

	/**
	 * Resets the pager timer only when a fragment tagged "Rooms" is attached; otherwise it does
	 * nothing.
	 */
	public void resetRoomTimer() { 
		
		try {
			
			// Reset the pager timer of the rooms fragment
			RoomsFragment rFrag = (RoomsFragment) getSupportFragmentManager().findFragmentByTag("Rooms");
			
			if ( rFrag != null ) {
				rFrag.resetPagerTimer();
			}
			
		} catch (Throwable e) {
			InformationHandler.logException(this, TAG, "resetRoomTimer", e);
		}
		
	}

	@Override
	public boolean isInDemo() {
		return _demoModeEnabled;
	}	

	@Override
	public void hideMenu( boolean force ) {
		// Passing true forces the menu closed even when the shown flag is false.
		hideSettingsMenu ( force );
	}

	/**
	 * No Subclass Methods
	 */	
	
	@Override
	public PinFragment getPinFragment() {
		return null;
	}

	@Override
	public void reloadCalenderView() { }

	@Override
	public void setEventDeleted(CalendarEvent event) { }

	@Override
	public void showPin(String tag, int nContent) { }

	@Override
	public void hidePin(int nContent) { }

	@Override
	public void showBook() { }

	@Override
	public ArrayList<User> getRfidUsers() {
		return null;
	}

	@Override
	public void onBackPressed() { }

	@Override
	public Fragment getLoadedBookFragment() {
		return null;
	}

	@Override
	public Observable getEventObservable() {
		return null;
	}

	@Override
	public void triggerEventObservable() { }

	@Override
	public Fragment getRfidConfirmationFragment() {
		return null;
	}
	
	
	
	// Overridden in subclasses
	protected void extraSettings() { }
	
}
