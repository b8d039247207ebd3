/*
 * Shows a configured idle screen either as an image loaded with Glide or as a page in a web view.
 * onActivityCreated reads the URL, the image flag and the connection state into the parent's
 * fields, then setupFragment chooses the path. An empty URL shows nothing, and an image URL is
 * loaded whatever the connection state. A web page is loaded only when a connection was detected.
 */
package com.ixberio.roomfinder.library.utils;

import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.MemoryCategory;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.NetworkUtils;
import com.ixberio.roomdisplay.v6.library.R;
import com.ixberio.roomdisplay.v6.library.util.HtmlContentFragment;
import com.worxforus.android.ObscuredSharedPreferences;

/**
 * Fragment that loads a url in a webview within the app.
 */
public class RFHtmlContentFragment extends HtmlContentFragment {

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        setRetainInstance(false);

        _prefs = new ObscuredSharedPreferences(getActivity().getApplicationContext(), PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()));
        _webView = _view.findViewById(R.id.v6_idle_webView);
        _url = PreferenceWrapper.getString(_prefs, getString(R.string.config_v6_idle_screen_url), "");
        _isImage = PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v6_idle_screen_is_image), false);
        // Connectivity is sampled once here, so a connection that returns later is not picked up
        // until the fragment is set up again.
        _hasConnection = NetworkUtils.getConnectivityStatusBool(getActivity());

        setupFragment();
    }

    @Override
    protected void setupFragment() {
        System.gc();
        if (!"".equals(_url)) {
            if (_isImage) {

                _imageView = _view.findViewById(R.id.v6_idle_imageView);

                // The Glide memory cache is cleared and set to a low category before each load,
                // trading cache hits for a smaller footprint.
                Glide.get(getContext()).clearMemory();
                //glide set impact on the memory - impact on gc
                Glide.get(getContext()).setMemoryCategory(MemoryCategory.LOW);
                Glide.with(getActivity())
                        .load(_url)
                        .into(_imageView);

                _imageView.setVisibility(View.VISIBLE);
            } else if (_hasConnection) {
                setupWebView();
                // The web view is looked up in onActivityCreated and is null when the layout lacks
                // that id. In that case only a log line is written.
                if (_webView == null) {
                    Log.d("HtmlcontentFragment", "Webview's null: ");
                } else {
                    _webView.setVisibility(View.VISIBLE);
                    _webView.loadUrl(_url);
                }
            } else {
                Log.d("HtmlcontentFragment", "No connection to interwebz");
            }
        } else {
            Log.d("noUrl", "setupFragment: No Url found, bruv");
        }
    }
}
