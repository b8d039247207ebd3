/*
 * Gets a ping loader from the subclass, subscribes to it, and starts a ping with the license key,
 * settings version, settings-updated flag and unregister count from the stored preferences. Each
 * notification writes success, or the loader's error message, into the answer text.
 */
package com.ixberio.roomdisplay.v4.library.menu.settings;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.drupal.DrupalActionLoader;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Observable;
import java.util.Observer;

/**
 * The RDC sub-menu: pings the management server with the product's action loader and shows its
 * answer (success, or the error message).
 */
public abstract class MenuRDCFragment extends Fragment implements Observer {

	protected DrupalActionLoader _pingLoader;

	private TextView _answerView;

	protected abstract void setActionLoader();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.wf_menu_rdc_fragment, container, false);
		_answerView = view.findViewById(R.id.wf_menu_rdc_answer);
		Context context = getActivity().getApplicationContext();
		SharedPreferences prefs = new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context));
		// The subclass must assign _pingLoader here, because it is used right after and again in
		// onDestroyView.
		setActionLoader();
		// Subscribed before the ping starts, so an answer that comes back at once is not missed.
		_pingLoader.addObserver(this);
		_pingLoader.doPingUpdate(prefs, context,
				PreferenceWrapper.getString(prefs, getString(R.string.app_licensekey), ""),
				Integer.toString(PreferenceWrapper.getInt(prefs, getString(R.string.config_v4_settings_version), 0)),
				false,
				PreferenceWrapper.getBoolean(prefs, getString(R.string.settings_updated), false),
				PreferenceWrapper.getInt(prefs, getString(R.string.rd4_unregister_count), 0));
		return view;
	}

	@Override
	public void onDestroyView() {
		// Unsubscribing here, together with the null check in update, keeps a late answer from
		// touching a destroyed view.
		_pingLoader.deleteObserver(this);
		_answerView = null;
		super.onDestroyView();
	}

	@Override
	public void update(Observable observable, Object data) {
		if (_answerView != null) {
			_answerView.setText(_pingLoader.hasErrors() ? _pingLoader.getErrorMessage() : getString(R.string.text_settings_rdc_success));
		}
	}
}
