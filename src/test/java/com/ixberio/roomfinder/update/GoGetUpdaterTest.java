/*
 * Runs a forced update check on a demo main screen against an UpdateServer serving a temporary
 * folder that holds versionrf.txt and RoomFinder.apk. forcedCheckOffering writes a version
 * relative to the installed versionCode, starts the main activity, asks for a forced check and
 * idles to the next minute tick. It then polls for about five seconds for a started activity whose
 * type is the apk MIME type. Each test then reads back the force flags and, when an install was
 * started, the downloaded bytes through the intent's content URI.
 */
package com.ixberio.roomfinder.update;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.core.content.pm.PackageInfoCompat;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomdisplay.v4.library.utils.ClockLoader;
import com.ixberio.roomfinder.R;
import com.ixberio.roomfinder.TestSupport;
import com.ixberio.roomfinder.library.demo.RFDemoMode;
import com.ixberio.roomfinder.main.GRFMainActivity;
import com.ixberio.stubs.update.UpdateServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class GoGetUpdaterTest {

	private static final String APK_TYPE = "application/vnd.android.package-archive";
	/**
	 * The bytes served as the apk, compared with what the install URI yields.
	 */
	private static final byte[] APK = "PK\3\4 a newer RoomFinder".getBytes();

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private UpdateServer server;
	private SharedPreferences prefs;

	/**
	 * server is only set inside forcedCheckOffering, so every test must call it before this runs.
	 */
	@After
	public void stopServer() {
		server.stop();
	}

	/**
	 * A registered main screen whose update server offers the given versionCode (relative to the
	 * app's own); "update now" is asked for and the clock ticks once, then the threads may finish.
	 * Returns the install intent started, or null.
	 */
	private Intent forcedCheckOffering(long versionAbove) throws Exception {
		long installed = PackageInfoCompat.getLongVersionCode(TestSupport.context().getPackageManager()
				.getPackageInfo(TestSupport.context().getPackageName(), 0));
		// versionAbove 1 turns an installed 42 into 43, which must be downloaded; 0 offers 42
		// again, which must not.
		Files.write(folder.newFile("versionrf.txt").toPath(), ((installed + versionAbove) + "\n").getBytes());
		Files.write(folder.newFile("RoomFinder.apk").toPath(), APK);
		server = new UpdateServer(folder.getRoot(), 0);

		prefs = TestSupport.prefs();
		new RFDemoMode(TestSupport.context(), prefs).setupPreferences();
		// The night screen is turned off so no timed screen switch starts during the wait.
		prefs.edit().putString("wf_room_nodes", "0").putBoolean(TestSupport.key(R.string.config_v4_nightscreen_enabled), false)
				.putString(TestSupport.key(R.string.rd4_update_url), server.url()).apply();
		GRFMainActivity main = TestSupport.startMain().get();
		main.forceUpdateCheck();

		// Idles to the next whole minute, where the check runs. For example, at 45 s past the
		// minute this idles 15000 ms.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(60000 - ClockLoader.currentTimeMillis() % 60000));
		// Up to 50 rounds of a 100 ms real sleep and a looper idle, about 5 s, so the background
		// download can finish and post the install.
		for (int i = 0; i < 50; i++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			// Pops every started activity, skipping those of another type, and returns the first
			// with the apk MIME type.
			for (Intent intent; (intent = shadowOf(main).getNextStartedActivity()) != null; ) {
				if (APK_TYPE.equals(intent.getType())) {
					return intent;
				}
			}
		}
		return null;
	}

	@Test
	public void newerVersionIsDownloadedAndInstalled() throws Exception {
		Intent install = forcedCheckOffering(1);

		assertNotNull(install);
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		// The new-task flag and the read grant on a content URI let the installer open the file
		// from outside this activity.
		assertTrue((install.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
		assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
		assertEquals("content", install.getData().getScheme());
		assertEquals("RoomFinder.apk", install.getData().getLastPathSegment());
		try (InputStream in = TestSupport.context().getContentResolver().openInputStream(install.getData())) {
			assertTrue(Arrays.equals(APK, in.readAllBytes()));
		}
		// A finished check clears the force flag.
		assertFalse(PreferenceWrapper.getBoolean(prefs, TestSupport.key(R.string.rd4_update_force), true));
	}

	@Test
	public void sameVersionIsNotDownloaded() throws Exception {
		assertNull(forcedCheckOffering(0));
		// the check ran and told the main screen
		assertFalse(PreferenceWrapper.getBoolean(prefs, TestSupport.key(R.string.rd4_update_force), true));
		assertFalse(PreferenceWrapper.getBoolean(prefs, TestSupport.key(R.string.rd4_update_force_running), true));
		// With the same version, no apk is written to the external files directory.
		assertFalse(new File(TestSupport.context().getExternalFilesDir(null), "RoomFinder.apk").exists());
	}
}
