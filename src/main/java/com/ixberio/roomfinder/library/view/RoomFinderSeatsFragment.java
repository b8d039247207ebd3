package com.ixberio.roomfinder.library.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomfinder.library.R;
import com.worxforus.android.ObscuredSharedPreferences;

/**
 * The fragment which will display the seating from the preferences
 *
 */
public class RoomFinderSeatsFragment extends Fragment {
	
	/**
	 * The argument key of the fetch id sent to the fragment to display the correct information
	 */
	public static final String PREFIX = "prefix";
	
	/**
	 * The preferences of the system
	 */
	private SharedPreferences _prefs;
	
	/**
	 * The fetch id parameter which represent the prefix
	 */
	private String _fetchId;
	
	/**
	 * The view that this particular fragment displays
	 */
	private View _view;
	
	/**
	 * The main view activity
	 */
	private IMainActivity _main;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Create the view which contains the seat count
		_view = inflater.inflate(R.layout.rf_amenities_seats, container, false);

		try {
			Bundle b = this.getArguments();
			
			// The fetch id comes from the PREFIX argument; without arguments it stays null and the
			// view remains GONE until setPrefix is called.
			if(b != null && !b.isEmpty()) {
				_fetchId = b.getString(PREFIX);
			}
		} catch(Exception e) {
		    // _main is normally set in onActivityCreated, so it is looked up here to give the log
		    // call an activity.
		    if(getActivity() instanceof IMainActivity) {
		        _main = (IMainActivity)getActivity();
		    }
		    
		    InformationHandler.logException(_main, "RoomFinderSeatsFragment", "onCreateView", e);
		}
		
		return _view;
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		this.setRetainInstance(false);

		_prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), 
				PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
        
		if(getActivity() instanceof IMainActivity) {
            _main = (IMainActivity)getActivity();
        }
		
		_view.setVisibility(View.GONE);
		
		// Load the configuration for this view
		this.loadSettings();
	}
	
	/**
	 * Load the settings and display the information in the view
	 */
	private void loadSettings() {
		try {
			// If setPrefix runs before onActivityCreated, _prefs is null and nothing happens yet;
			// onActivityCreated repeats this once the preferences exist.
			if(_prefs != null && _fetchId != null) {
	
			    // Test if the view is enabled
				if(PreferenceWrapper.getBoolean(_prefs, getActivity().getString(R.string.config_v5_amenities_seat_enabled), false)) {
				    // Test if this specific seat is enabled
		             if(PreferenceWrapper.getBoolean(_prefs, this._fetchId+getActivity().getString(R.string.config_v5_amenities_seat_enabled), false)) {
		                 // Per-room keys are the prefix followed by the shared setting name; a
		                 // missing count shows as "0".
		                 int seats = PreferenceWrapper.getInt(_prefs, this._fetchId+getActivity().getString(R.string.config_v5_amenities_seat_amount), 0);
		                 // Grouped digits in the device locale, so 1200 seats become "1,200" in
		                 // English.
		                 String seatString = String.format(getResources().getConfiguration().locale, "%,d", seats);
		                 this.getRoomNumberView().setText(seatString);
		                 _view.setVisibility(View.VISIBLE);
		             } else {
	                     // INVISIBLE keeps the view's layout space when seating is disabled,
	                     // unlike the GONE used when no prefix is set.
	                     _view.setVisibility(View.INVISIBLE);
		             }
				} else 
				    _view.setVisibility(View.INVISIBLE);
					
				
			} else if(_fetchId == null) {
				_view.setVisibility(View.GONE);
			}
		} catch(Exception e) {
			InformationHandler.logException(_main, "RoomFinderSeatsFragment", "loadSettings", e);
		}
	}
    
    private TextView getRoomNumberView() {
		return _view.findViewById(R.id.rf_amenities_seat_textview);
	}

    /**
     * Set the prefix of the room number
     * @param prefix
     */
	public void setPrefix(String prefix) {
		this._fetchId = prefix;
		this.loadSettings();
	}
}
