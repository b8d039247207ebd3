package com.ixberio.roomfinder.library.utils;

import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomfinder.library.R;
import com.ixberio.roomfinder.library.rooms.room.RoomFragment;

import java.util.Observable;

/**
 * The ConnectionChecker for RoomFragment.
 * Will notify all Observers when checking done, and has methods to start a check, and accessors to result.
 */
public class RoomConnectionChecker extends Observable {

    private static final String TAG = "RConnectionChecker";

    private static final int CHECK_OK = 1;
    private static final int CHECK_FAIL = 0;

    private GoGetActivity _main;
    private Thread _thread;

    private SharedPreferences _prefs;

    private RoomFragment _room;
    private boolean _hasConnection = false;

    /**
     * New ConnectionChecker, with RoomFragment and app Preferences passed through.
     *
     * @param room  RoomFragment whose calendar worker is checked.
     * @param prefs Preferences
     */
    public RoomConnectionChecker(RoomFragment room, SharedPreferences prefs) {
        _room = room;
        _main = _room.getMain();
        _prefs = prefs;
    }

    /**
     * Method called to start network check.
     * If networkCheck is disabled then success immediately.
     */
    public void checkConnection() {
        // Reset first, so hasConnection reads false until this check reports.
        _hasConnection = false;
        if (PreferenceWrapper.getBoolean(_prefs, getString(R.string.config_v4_networkcheck_enabled), true)) {
            // The check runs on a separate thread. Its result comes back through the handler.
            _thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    _main.addLog("ConnectionChecker: checkConnection: start");
                    handler.sendEmptyMessage(_room.getCalendarWorker().hasErrors() ? CHECK_FAIL : CHECK_OK);
                }
            });
            // An exception in the worker thread is only logged. No message is sent, observers are
            // not notified, and _hasConnection stays false.
            _thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread thread, Throwable throwable) {
                    InformationHandler.logException(_main, TAG, "checkConnection crashed: ", throwable);
                }
            });
            _thread.start();
        } else {
            // When the check is disabled, success still goes through the handler. Observers are
            // then notified later, the same as on the threaded path.
            handler.sendEmptyMessage(CHECK_OK);
        }
    }

    /**
     * Handle the failure/success of this connection check,
     * and then update any Observers
     */
    private Handler handler = new Handler() {
        // The Handler is built without a Looper, so this runs on the thread that created the
        // checker, and observers are notified there.
        @Override
        public void handleMessage(Message msg) {
            // Only 1 counts as connected. Any other value counts as a failure.
            _hasConnection = (msg.what == CHECK_OK);
            setChanged();
            notifyObservers();
        }
    };

    private String getString(int resId) {
        return _main.getResources().getString(resId);
    }

    /**
     * Returns whether this connectionChecker detected a connection
     *
     * @return Whether the network connection is active or inactive
     */
    public boolean hasConnection() {
        return _hasConnection;
    }

}
