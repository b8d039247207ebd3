/*
 * A fresh install either fills demo settings or logs in and registers one of the account's units,
 * then hands over to the main screen in a new task. The login and registration calls run on plain
 * background threads and report back through showMessage and runOnUiThread. The credentials,
 * license key, downloaded settings and registered flag all go into the one _prefs store.
 * getMainIntent is the hook a branded subclass overrides to pick its own main screen.
 */
package com.ixberio.roomfinder.library.setup;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomfinder.library.R;
import com.ixberio.roomfinder.library.demo.RFDemoMode;
import com.ixberio.roomfinder.library.drupal.RFDrupalActions;
import com.ixberio.roomfinder.library.drupal.RFDrupalLicenseManager;
import com.ixberio.roomfinder.library.drupal.RFDrupalSettingsStorer;
import com.ixberio.roomfinder.library.main.RFMainActivity;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Map;

/**
 * Setup of an unregistered unit: the demo, or an account's unit picked from the management
 * server and registered there.
 */
public class RFSetupActivity extends GoGetActivity {

	private static final String TAG = "RFSetupActivity";

	private EditText _usernameView;
	private EditText _passwordView;
	private TextView _messageView;
	private LinearLayout _unitsView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set first, because the fields filled below and both click handlers read it.
		_prefs = new ObscuredSharedPreferences(this, PreferenceManager.getDefaultSharedPreferences(this));
		resetDebug(getString(R.string.app_version_number));
		setContentView(R.layout.wf_setup_activity);

		_usernameView = findViewById(R.id.wf_setup_edit_username);
		_passwordView = findViewById(R.id.wf_setup_edit_password);
		_messageView = findViewById(R.id.wf_setup_text_message);
		_unitsView = findViewById(R.id.wf_setup_layout_units);
		// Prefilled from the last attempt, which retrieveUnits saves before contacting the server,
		// even when that call then fails.
		_usernameView.setText(_prefs.getString(getString(R.string.pref_v4_remote_username), ""));
		_passwordView.setText(_prefs.getString(getString(R.string.pref_v4_remote_password), ""));

		findViewById(R.id.wf_setup_button_demo).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The demo preferences are written on the UI thread and are complete before the
				// main screen is started.
				new RFDemoMode(RFSetupActivity.this, _prefs).setupPreferences();
				openMainScreen();
			}
		});
		findViewById(R.id.wf_setup_button_login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				retrieveUnits();
			}
		});
	}

	/**
	 * The main screen this setup hands over to.
	 */
	protected Intent getMainIntent(Context context) {
		return new Intent(context, RFMainActivity.class);
	}

	private void openMainScreen() {
		// CLEAR_TASK needs NEW_TASK and removes this setup from the back stack, so Back on the
		// main screen cannot return here.
		startActivity(getMainIntent(this).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK));
		finish();
	}

	private void showMessage(final String message) {
		// Posted, so the worker threads in retrieveUnits and register can call it; on the UI
		// thread it runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				_messageView.setText(message);
			}
		});
	}

	/**
	 * Saves the login and lists the account's units, one RoomFinderUnitFragment each.
	 */
	private void retrieveUnits() {
		// Only the username is trimmed; spaces in the password are kept as typed.
		String username = _usernameView.getText().toString().trim();
		String password = _passwordView.getText().toString();
		// Checked before saving, so empty fields never overwrite stored credentials.
		if (username.isEmpty() || password.isEmpty()) {
			showMessage(getString(R.string.text_setup_empty_fields));
			return;
		}
		_prefs.edit().putString(getString(R.string.pref_v4_remote_username), username)
				.putString(getString(R.string.pref_v4_remote_password), password).apply();
		showMessage(getString(R.string.text_setup_loading));
		// The server call stays off the UI thread, and the result reaches showUnits through
		// runOnUiThread because showUnits changes views.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// The map's keys become the fragments' license keys and its values their unit
					// names in showUnits.
					final Map<String, String> units = RFDrupalActions.retrieveKeys(_prefs, RFSetupActivity.this, false);
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showUnits(units);
						}
					});
				} catch (Exception e) {
					InformationHandler.logException(RFSetupActivity.this, TAG, "retrieveUnits", e);
					// The exception's message is shown as it is; when it is null the message view
					// ends up empty.
					showMessage(e.getMessage());
				}
			}
		}).start();
	}

	private void showUnits(Map<String, String> units) {
		// Cleared first so a repeated login replaces the rows instead of adding a second list.
		_unitsView.removeAllViews();
		_messageView.setText(units.isEmpty() ? getString(R.string.text_setup_no_units) : getString(R.string.text_setup_pick_unit));
		for (Map.Entry<String, String> unit : units.entrySet()) {
			final RoomFinderUnitFragment fragment = new RoomFinderUnitFragment(this);
			Bundle args = new Bundle();
			args.putString("licensekey", unit.getKey());
			args.putString("name", unit.getValue());
			fragment.setArguments(args);
			FrameLayout row = new FrameLayout(this);
			// Each row needs its own id because the transaction below places the fragment by
			// container id.
			row.setId(View.generateViewId());
			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// A tap anywhere on the row starts registration with that row's key.
					register(fragment.getLicenseKey());
				}
			});
			_unitsView.addView(row);
			// commitAllowingStateLoss, because the list can arrive after the activity's state was
			// saved, where commit would throw.
			getSupportFragmentManager().beginTransaction().add(row.getId(), fragment).commitAllowingStateLoss();
		}
	}

	/**
	 * Registers the unit on the server; on success stores its key and settings and opens the
	 * main screen, else shows the server's answer.
	 */
	private void register(final String licenseKey) {
		showMessage(getString(R.string.text_setup_registering));
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Blocking call on the worker thread; any result other than "success" is shown as
				// the server's answer and nothing is stored.
				String result = RFDrupalLicenseManager.doRegistration(_prefs, RFSetupActivity.this, licenseKey, false);
				if (!"success".equals(result)) {
					showMessage(result);
					return;
				}
				// The key is stored first and the registered flag last, so an exception from
				// loadSettings leaves app_registered unset.
				_prefs.edit().putString(getString(R.string.app_licensekey), licenseKey).apply();
				RFDrupalSettingsStorer.loadSettings(RFSetupActivity.this, _prefs, licenseKey);
				_prefs.edit().putBoolean(getString(R.string.app_registered), true).apply();
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						openMainScreen();
					}
				});
			}
		}).start();
	}
}
