/*
 * Shows the amenity icons for one room, picked by a prefix, and hides the whole fragment unless
 * amenities are enabled both globally and for that prefix and at least one amenity is on.
 * onCreateView inflates the layout, onActivityCreated builds the obscured preferences, hides the
 * view and calls loadSettings, and setPrefix stores a new prefix and reloads. loadSettings shows
 * or hides the root view, and loadAmenities shows or hides each icon.
 */
package com.ixberio.roomfinder.library.view;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.IMainActivity;
import com.ixberio.roomfinder.library.R;
import com.ixberio.roomfinder.library.utils.RoomFinderAmenitiesInfo;
import com.ixberio.roomfinder.library.utils.RoomFinderAmenitiesInfo.AmenitiesEnum;
import com.worxforus.android.ObscuredSharedPreferences;

public class RoomFinderAmenitiesFragment extends Fragment {

	private SharedPreferences _prefs;
	private String _fetchId;
	private View _view;
	private IMainActivity _main;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		_view = inflater.inflate(R.layout.rf_amenities_fragment, container, false);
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
	
	private void loadSettings() {
		try {
			// Until onActivityCreated runs, _prefs is null, so a prefix set earlier does nothing
			// here and is only applied when onActivityCreated calls this method again.
			if(_prefs != null && _fetchId != null) {
	
				// Test if the view is enabled
				if(RoomFinderAmenitiesInfo.getAmenitiesEnabled(_prefs, getActivity()) && 
						RoomFinderAmenitiesInfo.getAmenitiesEnabled(_prefs, getActivity(), _fetchId)) {
					// Both enable checks passed, but the fragment still stays hidden when no
					// single amenity is enabled for this prefix.
					_view.setVisibility(loadAmenities() ? View.VISIBLE : View.GONE);
				} else
					_view.setVisibility(View.GONE);
					
				
			} else if(_fetchId == null) {
				_view.setVisibility(View.GONE);
			}
		} catch(Exception e) {
			InformationHandler.logException(_main, "RoomFinderAmenitiesFragment", "loadSettings", e);
		}
	}
	
	public boolean loadAmenities() {
		boolean ret = false;
		
		// Every amenity is visited with no early exit, so each icon's visibility is updated even
		// after one enabled amenity is found.
		for(AmenitiesEnum en : AmenitiesEnum.values()) {
			boolean enabled = en.getEnabled(_prefs, getActivity(), _fetchId);
			
			// Find the view
			ImageView view = _view.findViewById(en.getItemId());
			// An amenity with no matching view in the layout is skipped for display but still
			// counts toward the returned result.
			if(view != null) {
				view.setVisibility(enabled ? View.VISIBLE : View.GONE);
				view.setColorFilter(getResources().getColor(R.color.rf_amenities_colorfilter));
			}
			
			// Ends true when any amenity is enabled; for example, with three amenities where only
			// the second is enabled, ret goes false, true, true.
			ret = enabled || ret;
		}
		
		return ret;
		
	}
	
	public void setPrefix(String prefix) {
		this._fetchId = prefix;
		this.loadSettings();
	}
}
