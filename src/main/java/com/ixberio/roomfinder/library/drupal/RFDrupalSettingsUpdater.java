/*
 * Runs a settings download on a background thread and tells its Observable observers when the
 * download ends. Only one update runs at a time. _isWorking is set before the thread starts and
 * cleared by the handler after observers are notified. Both public methods check it, so a call
 * made while busy is dropped without notice.
 */
package com.ixberio.roomfinder.library.drupal;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.ixberio.roomdisplay.v4.library.settings.PreferenceWrapper;
import com.ixberio.roomfinder.library.R;

import java.util.Observable;

//Interacts with Drupal server side functions to automatically update the config cache
public class RFDrupalSettingsUpdater extends Observable
{
    private volatile boolean _isWorking;
    private String  _licenseKey;

    /**
     * The no-argument Handler constructor binds it to the looper of the thread that builds this
     * object, so handleMessage runs on that thread.
     */
    private Handler handler = new Handler()
    {
        @Override
        public void handleMessage(Message msg)
        {
            // Observable.notifyObservers does nothing unless setChanged was called first.
            setChanged();

            notifyObservers(); //Tell observers we are done.

            _isWorking = false;
        }
    };


    public void doSettingsUpdate(final Context context, final SharedPreferences pref)
    {
        //Stop if we are already busy.
        if (_isWorking == false)
        {
            _isWorking = true;

            // The load's success flag is not passed on, so observers are notified after a failed
            // download too.
            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Looper.prepare();

                    String licenseKey = PreferenceWrapper.getString(pref, context.getString(R.string.app_licensekey),
                            "");

                    //Update the settings.
                    RFDrupalSettingsStorer.loadSettings(context, pref, licenseKey);

                    //Notify update done.
                    handler.sendMessage(Message.obtain(handler, 0));
                }
            }).start();
        }
    }

    public void doRoomSettingsUpdate(final String licenseKeyValue, final Context context, final SharedPreferences pref)
    {
        //Stop if we are already busy.
        if (_isWorking == false)
        {
            _isWorking = true;
            // Kept so observers can read it through getLastKey; doSettingsUpdate leaves it
            // unchanged.
            _licenseKey = licenseKeyValue;

            new Thread(new Runnable()
            {
                @Override
                public void run()
                {
                    Looper.prepare();

                    //Update the settings.
                    RFDrupalSettingsStorer.loadRoomSettings(context, pref, licenseKeyValue);

                    //Notify update done.
                    handler.sendMessage(Message.obtain(handler, 0));
                }
            }).start();
        }
    }

    public String getLastKey()
    {
        return _licenseKey;
    }
}
