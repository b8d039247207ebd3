/*
 * Shows one unit's license key and name, taken from the fragment's argument bundle, in a view
 * inflated from its layout, then restyles that view once the host activity exists. Styling needs
 * the setup activity passed to the second constructor. When the fragment is built with the
 * no-argument constructor, as Android does when it recreates fragments, that field stays null and
 * only the plain text is shown.
 */
package com.ixberio.roomfinder.library.setup;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v4.library.utils.FontUtils;
import com.ixberio.roomdisplay.v4.library.utils.ScreenUtils;
import com.ixberio.roomdisplay.v4.library.utils.TextSizeUtils;
import com.ixberio.roomfinder.library.R;

public class RoomFinderUnitFragment extends Fragment {

    private RFSetupActivity _setup;
    private String _licenseKey;
    private String _name;

    private View _view;

    public RoomFinderUnitFragment() {
    }

    public RoomFinderUnitFragment(RFSetupActivity controller) {
        _setup = controller;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _view = inflater.inflate(R.layout.wf_wayfinderunit_fragment, container, false);
        // Arguments must be set before the view is created: a missing bundle throws here, and a
        // missing key leaves the text view empty.
        _licenseKey = getArguments().getString("licensekey");
        _name = getArguments().getString("name");
        TextView licenseKeyView = _view.findViewById(R.id.wf_wayfinderunit_text_licensekey);
        TextView nameView = _view.findViewById(R.id.wf_wayfinderunit_text_name);
        licenseKeyView.setText(_licenseKey);
        nameView.setText(_name);
        return _view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);

        // The fonts and the tablet check both come from the setup activity, so both are skipped
        // when it was not supplied.
        if (_setup != null) {
            FontUtils.setCustomFont(_view, _setup.getFonts());
            // Text is scaled to 80 percent only on screens that are not tablets.
            if (!ScreenUtils.isTablet(_setup)) {
                TextSizeUtils.setCustomSize(_view, 0.8F, _setup.getApplicationContext());
            }
        }
    }

    public String getLicenseKey() {
        return _licenseKey;
    }
}
