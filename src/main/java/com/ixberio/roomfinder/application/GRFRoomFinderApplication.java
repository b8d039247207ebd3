/*
 * Points the base application's crash-restart logic at GRFMainActivity by overriding the intent
 * factory that it calls before scheduling a relaunch.
 */
package com.ixberio.roomfinder.application;

import android.content.Context;
import android.content.Intent;

import com.ixberio.roomfinder.library.application.RoomFinderApplication;
import com.ixberio.roomfinder.main.GRFMainActivity;

/**
 * Branded version of the Room Finder Application class.
 */
public class GRFRoomFinderApplication extends RoomFinderApplication {

    @Override
    protected Intent getIntent(Context context) {
        // The base handler adds new-task and clear-task flags to this intent.
        return new Intent(context,GRFMainActivity.class);
    }
}
