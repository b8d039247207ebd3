/*
 * Settings menu fragment. Each button forwards to the main activity through IMainActivity, except
 * send log, which reads the debug log from the preferences and the log file and hands it to a mail
 * app. Creating the view starts a Timer that closes the menu after hideMenuDelay, and the timer is
 * passed to the activity through setHideMenuSettingsTimer. Sub-menus replace each other in one
 * container, with their back button shown at level 1 and hidden from level 0 when the menu's view
 * goes.
 */
package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.log.Logging;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The settings menu over the main screen: update now, sync settings, night screen now, send the
 * debug log and close; sub-menus open inside it with the back button of their level. It closes
 * by itself hideMenuDelay milliseconds after it opens, through the timer it hands the activity.
 */
public abstract class MenuSettingsFragment extends Fragment {

	private static final String TAG = "MenuSettingsFragment";

	/** The request code of the debug log mail, which the main activity answers. */
	public static final int REQUEST_SEND_LOG = 105;

	/** How long the menu stays open, in milliseconds (tests may shorten it). */
	public static long hideMenuDelay = 60 * 1000;

	protected View _view;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.wf_menu_settings_fragment, container, false);
		// Cast once here; the activity must implement IMainActivity, or this throws
		// ClassCastException.
		final IMainActivity main = (IMainActivity) getActivity();
		_view.findViewById(R.id.wf_menu_settings_update).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.forceUpdateCheck();
			}
		});
		_view.findViewById(R.id.wf_menu_settings_sync).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.startSettingsUpdate();
			}
		});
		_view.findViewById(R.id.wf_menu_settings_nightscreen).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.quickStartNightScreen();
			}
		});
		_view.findViewById(R.id.wf_menu_settings_sendlog).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				sendDebugLog();
			}
		});
		_view.findViewById(R.id.wf_menu_settings_close).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				main.hideMenu(false);
			}
		});
		// Every new view starts its own timer, one for each time the menu opens.
		startHideTimer();
		return _view;
	}

	@Override
	public void onDestroyView() {
		// An open sub-menu goes with the menu, and so does its back button.
		if (getActivity() != null) {
			((IMainActivity) getActivity()).hideBackButton(0);
		}
		super.onDestroyView();
	}

	private void startHideTimer() {
		// Captured now, because getActivity() may return null by the time the timer fires after
		// the fragment has gone.
		final FragmentActivity activity = getActivity();
		Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				// A TimerTask runs on the Timer's own thread, so the close is posted to the UI
				// thread.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						((IMainActivity) activity).hideMenu(false);
					}
				});
			}
		}, hideMenuDelay);
		((GoGetActivity) activity).setHideMenuSettingsTimer(timer);
	}

	/**
	 * Opens a sub-menu inside the menu, with the first back button.
	 */
	protected void showSubMenu(Fragment fragment) {
		// replace keeps one sub-menu at a time. commitAllowingStateLoss avoids an exception when
		// the activity state is already saved, at the cost of losing the sub-menu on restore.
		getChildFragmentManager().beginTransaction().replace(R.id.wf_menu_settings_submenu, fragment).commitAllowingStateLoss();
		((IMainActivity) getActivity()).showBackButton(1, fragment);
	}

	/**
	 * Mails the debug log (kept in the preferences or in the log file); the main activity clears
	 * it when the mail app returns.
	 */
	private void sendDebugLog() {
		FragmentActivity activity = getActivity();
		try {
			SharedPreferences prefs = new ObscuredSharedPreferences(activity.getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext()));
			// The in-memory log comes first, then the file's lines; when either is empty, only the
			// other is sent.
			StringBuilder log = new StringBuilder(PreferenceWrapper.getString(prefs, getString(R.string.pref_v4_debug_log), ""));
			File file = Logging.getLogFile();
			if (file.exists()) {
				try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
					for (String line; (line = reader.readLine()) != null; ) {
						// readLine drops line endings, so each one is put back as \n.
						log.append(line).append('\n');
					}
				}
			}
			Intent send = new Intent(Intent.ACTION_SEND);
			send.setType("text/plain");
			send.putExtra(Intent.EXTRA_SUBJECT, Logging.LOG_FILE);
			send.putExtra(Intent.EXTRA_TEXT, log.toString());
			// The result returns to the activity with code 105, not to this fragment.
			activity.startActivityForResult(send, REQUEST_SEND_LOG);
		} catch (Exception e) {
			// Catches read errors, and an ActivityNotFoundException when no app handles
			// ACTION_SEND. The activity is the owner, so the error also goes into its debug log.
			InformationHandler.logException(activity, TAG, "sendDebugLog", e);
		}
	}
}
