/*
 * Checks an update server for a newer build and installs it. Both checkForUpdate and doUpdate go
 * through start, which runs the network work on a background thread and then posts a done step to
 * the main thread. _thread marks the current job, so a newer start or a stopUpdater call makes an
 * older job's done step do nothing. fetch builds each address from the rd4_update_url setting, the
 * _folder chosen by the last check and the file name. The flags are written on one thread and read
 * on another, hence volatile.
 */
package com.ixberio.roomdisplay.v4.library.update;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.core.content.FileProvider;
import androidx.core.content.pm.PackageInfoCompat;

import com.ixberio.roomdisplay.v4.library.observable.GenericObservable;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.v4.library.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The auto updater. The update server's address is the setting rd4_update_url (a folder address
 * ending in "/"); beta builds are read from its beta/ sub-folder. The version file holds the
 * versionCode of the build on offer as a plain number. checkForUpdate reads it off the main
 * thread and sets hasUpdate when it is above this app's versionCode; doUpdate downloads the APK
 * into the app's external files folder and asks Android to install it. The caller decides when to
 * check, so a forced check reads and compares the same way. Observers are told on the main thread
 * when a check ends.
 */
public class GoGetUpdater extends GenericObservable {

	private static final String TAG = "GoGetUpdater";
	/**
	 * Used as the base address when rd4_update_url is not set.
	 */
	private static final String DEFAULT_URL = "https://updates.invalid/";
	private static final String APK_TYPE = "application/vnd.android.package-archive";

	private final Activity _activity;
	private final SharedPreferences _prefs;
	private final String _versionFile;
	private final String _apkFile;
	/**
	 * Bound to the main looper, so every done step runs on the UI thread.
	 */
	private final Handler _handler = new Handler(Looper.getMainLooper());

	/**
	 * The job whose done step may still run; null when idle or stopped.
	 */
	private volatile Thread _thread;
	private volatile boolean _hasUpdate;
	private volatile boolean _updating;
	/**
	 * Set by each check and read by every later fetch, so doUpdate downloads from the folder the
	 * last check used.
	 */
	private String _folder = "";

	public GoGetUpdater(Activity activity, SharedPreferences prefs, String versionFile, String apkFile) {
		_activity = activity;
		_prefs = prefs;
		_versionFile = versionFile;
		_apkFile = apkFile;
	}

	public void checkForUpdate(boolean force, boolean forceInstall, boolean beta) {
		_folder = beta ? "beta/" : "";
		// Cleared before the job starts, so hasUpdate reads false while the check runs and after
		// it fails.
		_hasUpdate = false;
		start(new Runnable() {
			@Override
			public void run() {
				try {
					// A version file that is not a plain number throws here and leaves _hasUpdate
					// false. The comparison is strict, so an equal versionCode is no update;
					// offered 42 against installed 41 gives true.
					long offered = Long.parseLong(new String(fetch(_versionFile), "UTF-8").trim());
					long installed = PackageInfoCompat.getLongVersionCode(
							_activity.getPackageManager().getPackageInfo(_activity.getPackageName(), 0));
					_hasUpdate = offered > installed;
				} catch (Exception e) {
					Log.e(TAG, "checkForUpdate", e);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				// Runs on the main thread, and only when this check was neither superseded nor
				// stopped.
				triggerChanged();
			}
		});
	}

	public boolean hasUpdate() {
		return _hasUpdate;
	}

	public boolean isRunning() {
		return _thread != null;
	}

	public boolean isUpdating() {
		return _updating;
	}

	/**
	 * Downloads the offered APK and starts the installer. The offer is used up either way, so a
	 * failed download waits for the next check.
	 */
	public void doUpdate() {
		_updating = true;
		// A one-slot array lets the background work hand the file to the done step; it stays null
		// when any step of the download fails.
		final File[] apk = new File[1];
		start(new Runnable() {
			@Override
			public void run() {
				try {
					File dir = _activity.getExternalFilesDir(null);
					// Falls back to internal storage when external storage is not available.
					File file = new File(dir != null ? dir : _activity.getFilesDir(), _apkFile);
					OutputStream out = new FileOutputStream(file);
					try {
						// fetch holds the whole APK in memory before it is written out.
						out.write(fetch(_apkFile));
					} finally {
						out.close();
					}
					apk[0] = file;
				} catch (Exception e) {
					Log.e(TAG, "doUpdate", e);
				}
			}
		}, new Runnable() {
			@Override
			public void run() {
				_hasUpdate = false;
				_updating = false;
				// Only a completed download reaches the installer.
				if (apk[0] != null) {
					// The installer takes a content: uri, read through the manifest's FileProvider
					Uri uri = FileProvider.getUriForFile(_activity, _activity.getPackageName() + ".fileprovider", apk[0]);
					_activity.startActivity(new Intent(Intent.ACTION_VIEW)
							.setDataAndType(uri, APK_TYPE)
							.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION));
				}
			}
		});
	}

	public void stopUpdater() {
		// Clearing _thread is what cancels a running job's done step; the background work itself
		// still runs to its end.
		_thread = null;
		// Drops done steps already posted but not yet run.
		_handler.removeCallbacksAndMessages(null);
		_updating = false;
	}

	/**
	 * Runs work off the main thread, then, unless the updater was stopped meanwhile, done on the
	 * main thread.
	 */
	private void start(final Runnable work, final Runnable done) {
		_thread = new Thread(TAG) {
			@Override
			public void run() {
				// Captured so the posted step can tell whether it still belongs to the current
				// job.
				final Thread self = this;
				work.run();
				_handler.post(new Runnable() {
					@Override
					public void run() {
						// A newer start or stopUpdater has replaced or cleared _thread, so this
						// result is dropped.
						if (_thread == self) {
							_thread = null;
							done.run();
						}
					}
				});
			}
		};
		_thread.start();
	}

	private byte[] fetch(String file) throws IOException {
		// The base address is read on every fetch, so a changed setting takes effect on the next
		// request.
		String base = PreferenceWrapper.getString(_prefs, _activity.getString(R.string.rd4_update_url), DEFAULT_URL);
		HttpURLConnection connection = (HttpURLConnection) new URL(base + _folder + file).openConnection();
		try {
			// Any status other than 200 throws, and the caller logs the failure and keeps no
			// result.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException(file + ": HTTP " + connection.getResponseCode());
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Reads in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buffer)) > 0; ) {
				body.write(buffer, 0, n);
			}
			return body.toByteArray();
		} finally {
			// The connection is released on success and on failure alike.
			connection.disconnect();
		}
	}
}
