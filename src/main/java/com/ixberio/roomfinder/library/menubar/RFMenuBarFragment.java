package com.ixberio.roomfinder.library.menubar;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.utils.ClockUtil;
import com.ixberio.roomfinder.library.R;
import com.ixberio.roomfinder.library.main.RFMainActivity;
import com.worxforus.android.ObscuredSharedPreferences;

import java.util.Date;
import java.util.Observable;
import java.util.Observer;

/**
 * The fragment that shows the menu bar with the clock, the date and the logo.
 */
public class RFMenuBarFragment extends Fragment implements Observer
{
	// ================================================================
	// Variables
	// ================================================================

	private TextView _clockView, _dateView;
	private ImageView _logoView;
	private RFMainActivity _main;
	private View _view;
	private String _timeValue = "", _dateValue = "";
	private Date _time;
	private boolean _minimizedLogo;
	private SharedPreferences _prefs;

	// ================================================================
	// Methods
	// ================================================================

	/**
	 * Called to have the fragment instantiate its user interface view.
	 *
	 * @param inflater           The LayoutInflater object that can be used to inflate any views in the fragment.
	 * @param container          If non-null, this is the parent view that the fragment's UI should be attached to.
	 *                           The fragment should not add the view itself, but this can be used to generate the LayoutParams of the view.
	 * @param savedInstanceState If non-null, this fragment is being re-constructed from a previous saved state as given here.
	 * @return Return the View for the fragment's UI, or null.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		_view = inflater.inflate(R.layout.wf_menubar_fragment, container, false);
		_clockView = _view.findViewById(R.id.wf_menubar_text_clock);
		_dateView = _view.findViewById(R.id.wf_menubar_text_date);
		_logoView = _view.findViewById(R.id.wf_menubar_image_logo);
		return (_view);
	}

	/**
	 * Called when the fragment's activity has been created and this fragment's view hierarchy instantiated.
	 *
	 * @param savedInstanceState If the fragment is being re-created from a previous saved state, this is the state.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		// Not retained, so a configuration change rebuilds the fragment and its view fields from
		// scratch.
		setRetainInstance(false);
		// Must be set before loadSettings(), which reads from it.
		_prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
		LinearLayout settings = _view.findViewById(R.id.wf_menubar_layout_settings);
		settings.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				_main.showSettingsMenu();
			}
		});

		// Assigned after the click listener, which is fine because the listener reads _main only
		// when clicked; it must be set before loadSettings() and loadClock(), whose catch blocks
		// log through it.
		_main = (RFMainActivity) getActivity();
		_main.getClockObservable().addObserver(this);
		loadSettings();
		loadClock();
		// Only swaps the logo when the setting is on; otherwise the layout's default image stays.
		if (_minimizedLogo)
			_logoView.setImageResource(R.drawable.rf2_ic_goget);
	}

	/**
	 * Loads the settings.
	 */
	private void loadSettings()
	{
		try
		{
			// If the read fails, _minimizedLogo keeps its current value, false on first load.
			_minimizedLogo = _prefs.getBoolean(getString(R.string.config_v4_minimize_logo), false);
		}
		catch (Exception e)
		{
			_main.addLog(e);
		}
	}

	/**
	 * This function loads the current time from the main activity and then it shows
	 * the time in a pretty manner.
	 */
	private void loadClock()
	{
		try
		{
			_time = _main.getClock();
			// In case of seconds and milliseconds...
			_time = new Date(_time.getYear(), _time.getMonth(), _time.getDate(), _time.getHours(), _time.getMinutes());
			// The truncated time is written back to the main activity.
			_main.setClock(_time);
			String c = ClockUtil.getPrettyTime(getActivity().getApplicationContext(), _time), d = getDate(_time);
			// The text and log change only when the formatted string does, so repeated ticks
			// within one minute do nothing.
			if (!c.equals(_timeValue))
			{
				_timeValue = c;
				setClock(c);
				_main.addLog("clockBookFragment: loadClock: new minute");
			}
			if (!d.equals(_dateValue))
			{
				_dateValue = d;
				_dateView.setText(d);
			}
			_clockView.setVisibility(View.VISIBLE);
			_clockView.setShadowLayer(5, 0, 0, Color.BLACK);
			_dateView.setVisibility(View.VISIBLE);
			_dateView.setShadowLayer(5, 0, 0, Color.BLACK);
		}
		catch (Exception e)
		{
			_main.addLog(e);
		}
	}

	/**
	 * Sets the current time.
	 *
	 * @param time The current time in pretty format.
	 */
	protected void setClock(String time)
	{
		_clockView.setText(time);
	}

	/**
	 * This function gets the current date.
	 *
	 * @param date The current date to display.
	 * @return The date for the current time.
	 */
	protected String getDate(Date date)
	{
		return (ClockUtil.getPrettyDateFull(getActivity().getApplicationContext(), date));
	}

	/**
	 * Used to notify the observer that an observable has been changed.
	 */
	@Override
	public void update(Observable observable, Object data)
	{
		// A tick arriving while the fragment is hidden or not added is dropped; the display
		// catches up on the next notification.
		if (isVisible())
			loadClock();
	}
}
