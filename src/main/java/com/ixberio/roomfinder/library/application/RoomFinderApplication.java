package com.ixberio.roomfinder.library.application;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.ixberio.roomfinder.library.drupal.RFDrupalSettingsStorer;
import com.ixberio.roomdisplay.v4.library.led.LedUtilsGgOne;
import com.ixberio.roomdisplay.v4.library.log.Logging;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomfinder.library.R;
import com.ixberio.roomfinder.library.main.RFMainActivity;
import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.goget.LauncherTools;
import com.stericson.RootShell.goget.PowerTools;
import com.stericson.RootShell.goget.SystemUITols;
import com.worxforus.android.ObscuredSharedPreferences;

/**
 * Base of the Room Finder Application class.
 */
public class RoomFinderApplication extends MultiDexApplication {

    /**
     * On uncaught exception in the application, log it and restart the app, escalating after repeated crashes.
     */
    private Thread.UncaughtExceptionHandler onRuntimeError = new Thread.UncaughtExceptionHandler () {
        // The crash count in preferences picks the response: below 10 it counts up and restarts,
        // at 10 it wipes settings and restarts, and above 10 it wipes settings and drops the
        // default launcher.
        @Override
        public void uncaughtException(Thread thread, Throwable e) {

            Log.e("Room Finder", "Application: Exception: ", e);

            SharedPreferences sharedPreferences;
            boolean isVerbose;
            boolean isLogOnMemory;
            Logging log;

            try {

                // Open shared preferences.
                sharedPreferences = new ObscuredSharedPreferences(getApplicationContext(),
                        PreferenceManager.getDefaultSharedPreferences(getApplicationContext()));

                // Get debug settings.
                isVerbose = PreferenceWrapper.getBoolean(sharedPreferences, getString(R.string.pref_v4_debug_verbose), false);
                // Both debug flags are read now so they can be written back after the settings
                // wipe at 10 crashes.
                isLogOnMemory = PreferenceWrapper.getBoolean(sharedPreferences, getString(R.string.pref_v4_debug_log_to_memory), false);

                // Set up logging for this crash.
                log = new Logging(true, isLogOnMemory, sharedPreferences, getString(R.string.app_version_number), isVerbose);

                // See what the issue was
                try {
                    // An Exception that wasn't caught.
                    if (e instanceof Exception) {
                        // Errors other than the two named below reach only the Log.e call above,
                        // not this log.
                        Exception exception = (Exception) e;
                        log.add(exception);
                    } else if (e instanceof OutOfMemoryError) {
                        log.add("Room Finder: Application: Crashed because device ran out of memory.");
                    } else if (e instanceof StackOverflowError) {
                        log.add("Room Finder: Application: Crashed because the stack overflowed.");
                    }
                } catch (Exception er) {
                    log.add(er);
                }
            } catch (Exception er) {
                Log.e("RFApplication", "Crash", er);
                // If preferences or logging cannot be set up, no restart is scheduled and the
                // crash is not counted.
                return;
            }

            try {

                // Get number of crashes
                int numberOfCrashes = PreferenceWrapper.getInt(sharedPreferences, getString(R.string.wf_application_crashes), 0);

                Log.e("Room Finder","Application Crach: Number: " + numberOfCrashes);

                // If it's at 10, clear the settings and restart.
                if(numberOfCrashes == 10) {

                    // Get user login information.
                    String username = PreferenceWrapper.getString(sharedPreferences, getString(R.string.pref_v4_remote_username), "");
                    // Read before clearApplicationData, which would otherwise erase the remote
                    // login.
                    String password = PreferenceWrapper.getString(sharedPreferences, getString(R.string.pref_v4_remote_password), "");

                    // Clear all settings, even basic stuff. You will have to reconfigure your tablet.
                    RFDrupalSettingsStorer.clearApplicationData(getApplicationContext(), sharedPreferences);

                    // Set the remote info back. But not anything else.
                    sharedPreferences.edit().putString(getString(R.string.pref_v4_remote_username), username).apply();
                    sharedPreferences.edit().putString(getString(R.string.pref_v4_remote_password), password).apply();

                    // Set the logging back.
                    sharedPreferences.edit().putBoolean(getString(R.string.pref_v4_debug_enabled), true).apply();
                    sharedPreferences.edit().putBoolean(getString(R.string.pref_v4_debug_verbose), isVerbose).apply();
                    sharedPreferences.edit().putBoolean(getString(R.string.pref_v4_debug_log_to_memory), isLogOnMemory).apply();

                    // Add one to the crash count, so a further crash takes the above-10 step.
                    sharedPreferences.edit().putInt(getString(R.string.wf_application_crashes), (numberOfCrashes + 1)).apply();

                    // Restart Activity
                    Intent mainIntent = getIntent(getApplicationContext());
                    // Starting from the application context needs NEW_TASK, and CLEAR_TASK drops
                    // the crashed activity stack.
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    int mPendingIntentId = 0;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mainIntent, PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // The alarm fires 500 ms from now, after System.exit below has ended this
                    // process, and relaunches the activity once.
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
                    // Exiting is what lets the relaunch start in a fresh process.
                    System.exit(2);
                }
                // if 10 is passed, and it's still looping, do even more.
                else if(numberOfCrashes > 10) {

                    // Clear settings, to prevent crashes due to bad data.
                    RFDrupalSettingsStorer.clearApplicationData(getApplicationContext(), sharedPreferences);

                    // Stop default
                    if (RootShell.isRootAvailable()) {

                        // Clears this package's default-activity choices, such as default
                        // launcher.
                        getPackageManager().clearPackagePreferredActivities(getPrefString());

                        try {
                            // Enable launchers
                            for (Command aCommand : LauncherTools.enableList(LedUtilsGgOne.isCurrentModel())) {
                                // Root commands turn the other launchers and the system UI back on
                                // before the reboot.
                                RootShell.getShell(true).add(aCommand);
                            }

                            // Enable system UI.
                            Command command = SystemUITols.enable();
                            RootShell.getShell(true).add(command);

                            // Force reboot
                            PowerTools.reboot();
                        } catch (Exception er) {
                            Log.e("RFApplication", "RootTools failed: ", er);
                        }
                    }else{
                        // Without root, only the default-activity choices can be cleared, and no
                        // restart follows.
                        getPackageManager().clearPackagePreferredActivities(getPrefString());
                    }
                }
                // Otherwise, crashed, add one to number of crashes and hope it works next time
                else {
                    // Add one to crash number.
                    sharedPreferences.edit().putInt(getString(R.string.wf_application_crashes), (numberOfCrashes + 1)).apply();

                    // Restart Activity
                    Intent mainIntent = getIntent(getApplicationContext());
                    mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    int mPendingIntentId = 0;
                    PendingIntent mPendingIntent = PendingIntent.getActivity(getApplicationContext(), mPendingIntentId, mainIntent, PendingIntent.FLAG_ONE_SHOT);
                    AlarmManager mgr = (AlarmManager) getSystemService(ALARM_SERVICE);
                    mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 500, mPendingIntent);
                    System.exit(2);
                }

            }catch (Exception ex) {
                try {
                    // The log is always set here, because a failed setup returned earlier.
                    log.add(ex);
                }catch (Exception er) {
                    Log.e("RFApplication", "Crash", er);
                }
            }
        }
    };

    @Override
    public void onCreate() {

        super.onCreate();

        // Set handle excepltions in application.
        Thread.setDefaultUncaughtExceptionHandler(onRuntimeError);

        // Create base shared preferences.
        SharedPreferences base = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // Obscuring wrapper for base shared preferences.
        new ObscuredSharedPreferences(getApplicationContext(), base);
    }

     /**
      * Subclasses override this to pick the activity started after a crash.
      */
     protected Intent getIntent(Context context) {
         return new Intent(context,RFMainActivity.class);
     }

    /*
     * Package of the preferred package to clear as the default activity.
     */
    protected String getPrefString() {
        return "com.ixberio.roomfinder";
    }
}
