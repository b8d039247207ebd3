/*
 * Holds what every idle screen shares: onCreateView inflates the idle layout and keeps its root in
 * _view, subclasses fill the settings fields and implement setupFragment, and setupWebView
 * prepares whichever WebView a subclass has assigned.
 */
package com.ixberio.roomdisplay.v6.library.util;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.ixberio.roomdisplay.v6.library.R;

/**
 * The idle screen: a web page or an image filling the screen. Subclasses read the settings
 * into the fields and decide in setupFragment what to show.
 */
public abstract class HtmlContentFragment extends Fragment {

	protected SharedPreferences _prefs;
	protected View _view;
	protected WebView _webView;
	protected ImageView _imageView;
	protected String _url;
	/**
	 * Picks the image view over the web view for _url; only subclasses read it.
	 */
	protected boolean _isImage;
	protected boolean _hasConnection;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		_view = inflater.inflate(R.layout.v6_idle_screen_fragment, container, false);
		return _view;
	}

	protected abstract void setupFragment();

	/**
	 * Pages open inside the web view, with their scripts on.
	 */
	protected void setupWebView() {
		// Does nothing until a subclass has assigned _webView, so a call made before that leaves
		// the view unprepared.
		if (_webView != null) {
			_webView.getSettings().setJavaScriptEnabled(true);
			_webView.setWebViewClient(new WebViewClient());
		}
	}
}
