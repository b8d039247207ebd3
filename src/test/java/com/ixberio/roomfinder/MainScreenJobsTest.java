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

import com.ixberio.roomfinder.library.demo.RFDemoMode;
import com.ixberio.roomfinder.main.GRFMainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The main screen's idle screen, autostart, permission requests and crash count (GAPS jobs
 * 17, 19 and 20).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class MainScreenJobsTest {

	private final SharedPreferences _prefs = prefs();

	private GRFMainActivity demoMainScreen() throws Exception {
		new RFDemoMode(TestSupport.context(), _prefs).setupPreferences();
		_prefs.edit().putBoolean(key(R.string.config_v4_nightscreen_enabled), false).apply();
		GRFMainActivity main = TestSupport.startMain().get();
		run(2);
		return main;
	}

	@Test
	public void idleScreenShowsItsPageOrItsImage() throws Exception {
		_prefs.edit().putBoolean(key(R.string.config_v6_idle_screen_enabled), true)
				.putString(key(R.string.config_v6_idle_screen_url), "http://127.0.0.1:9/idle.html").apply();
		GRFMainActivity main = demoMainScreen();
		assertEquals(View.VISIBLE, main.findViewById(R.id.wf_main_digital_signage).getVisibility());
		WebView web = main.findViewById(R.id.v6_idle_webView);
		assertEquals(View.VISIBLE, web.getVisibility());
		assertEquals("http://127.0.0.1:9/idle.html", shadowOf(web).getLastLoadedUrl());

		main.finish();
		_prefs.edit().putBoolean(key(R.string.config_v6_idle_screen_is_image), true).apply();
		GRFMainActivity imageScreen = TestSupport.startMain().get();
		assertEquals(View.VISIBLE, imageScreen.findViewById(R.id.v6_idle_imageView).getVisibility());
		assertEquals(View.GONE, imageScreen.findViewById(R.id.v6_idle_webView).getVisibility());
	}

	@Test
	public void autostartRestartsTheScreenWhenItGoesOff() throws Exception {
		GRFMainActivity main = demoMainScreen();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		run(1);
		assertTrue(main.isFinishing());
	}

	@Test
	public void missingPermissionsAreRequestedAndWarnedAbout() throws Exception {
		GRFMainActivity main = demoMainScreen();
		assertEquals(147, shadowOf(main).getLastRequestedPermission().requestCode);
		String[] asked = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
		main.onRequestPermissionsResult(147, asked, new int[]{PackageManager.PERMISSION_DENIED});
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().isShowing());
	}

	@Test
	public void crashesBeyondTenWipeTheSettings() {
		_prefs.edit().putInt(key(R.string.wf_application_crashes), 11).putString(key(R.string.config_v4_roomname), "Lobby").apply();
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), new RuntimeException("boom"));
		assertEquals("", _prefs.getString(key(R.string.config_v4_roomname), ""));
	}
}
