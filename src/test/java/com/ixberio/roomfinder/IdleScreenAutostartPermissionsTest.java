/*
 * Checks three main-screen behaviours on demo settings: the idle screen picks its web view or its
 * image view from the preferences, a screen-off broadcast finishes the main screen, and a denied
 * permission answer brings up a popup. Each test starts the screen and steps it through
 * TestSupport, and the first serves its page and image from a local HTTP server.
 */
package com.ixberio.roomfinder;

import static com.ixberio.roomfinder.TestSupport.key;
import static com.ixberio.roomfinder.TestSupport.prefs;
import static com.ixberio.roomfinder.TestSupport.run;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ixberio.roomfinder.main.GRFMainActivity;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * The main screen's idle screen, autostart and permission requests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class IdleScreenAutostartPermissionsTest {

	/**
	 * Set once per test, since JUnit builds a new instance for each test method.
	 */
	private final SharedPreferences _prefs = prefs();

	@Test
	public void idleScreenShowsItsPageOrItsImage() throws Exception {
		// Port 0 picks a free loopback port, which is read back for the URLs below.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Read from the source tree by a relative path, so the test must run from the module
		// folder.
		byte[] image = Files.readAllBytes(Paths.get("src/main/res/drawable/rf_amenity_1.png"));
		// Only /idle.png is served; /idle.html gets the server's not-found reply, which is enough
		// because only the requested URL is checked.
		server.createContext("/idle.png", exchange -> {
			exchange.sendResponseHeaders(200, image.length);
			exchange.getResponseBody().write(image);
			exchange.close();
		});
		server.start();
		String address = "http://127.0.0.1:" + server.getAddress().getPort();
		try {
			// Enabled but with no URL: both views must stay GONE.
			_prefs.edit().putBoolean(key(R.string.config_v6_idle_screen_enabled), true).apply();
			GRFMainActivity noUrl = TestSupport.demoMainScreen(_prefs);
			assertEquals(View.GONE, noUrl.findViewById(R.id.v6_idle_webView).getVisibility());
			assertEquals(View.GONE, noUrl.findViewById(R.id.v6_idle_imageView).getVisibility());
			// Each screen is finished before the next start, while the preferences stay, so each
			// step builds on the settings of the one before.
			noUrl.finish();

			_prefs.edit().putString(key(R.string.config_v6_idle_screen_url), address + "/idle.html").apply();
			GRFMainActivity main = TestSupport.startMain().get();
			assertEquals(View.VISIBLE, main.findViewById(R.id.wf_main_digital_signage).getVisibility());
			WebView web = main.findViewById(R.id.v6_idle_webView);
			assertEquals(View.VISIBLE, web.getVisibility());
			// Robolectric's shadow records the requested URL; the page itself is not rendered.
			assertEquals(address + "/idle.html", shadowOf(web).getLastLoadedUrl());
			main.finish();

			// Same URL key, now flagged as an image, so the image view must show and the web view
			// hide.
			_prefs.edit().putBoolean(key(R.string.config_v6_idle_screen_is_image), true)
					.putString(key(R.string.config_v6_idle_screen_url), address + "/idle.png").apply();
			GRFMainActivity imageScreen = TestSupport.startMain().get();
			ImageView imageView = imageScreen.findViewById(R.id.v6_idle_imageView);
			assertEquals(View.VISIBLE, imageView.getVisibility());
			assertEquals(View.GONE, imageScreen.findViewById(R.id.v6_idle_webView).getVisibility());
			// The image is fetched over the loopback connection, so the test waits through
			// TestSupport.runUntil, with 20 as its limit, for the drawable to be set.
			assertTrue(TestSupport.runUntil(20, () -> imageView.getDrawable() != null));
		} finally {
			// Stopped in finally so a failed assertion does not leave the server running for later
			// tests.
			server.stop(0);
		}
	}

	@Test
	public void autostartRestartsTheScreenWhenItGoesOff() throws Exception {
		GRFMainActivity main = TestSupport.demoMainScreen(_prefs);
		// A system broadcast sent through the application; run(1) lets the main looper deliver it.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		run(1);
		assertTrue(main.isFinishing());
	}

	@Test
	public void missingPermissionsAreRequestedAndWarnedAbout() throws Exception {
		GRFMainActivity main = TestSupport.demoMainScreen(_prefs);
		// The screen asks for permissions when it starts, with request code 147; the test answers
		// with that same code.
		assertEquals(147, shadowOf(main).getLastRequestedPermission().requestCode);
		String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		// The denied answer is what must bring up the popup; the application shadow is asked for
		// the latest popup and whether it is showing.
		main.onRequestPermissionsResult(147, asked, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}
}
