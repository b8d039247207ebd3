/*
 * Each push is either delivered now or deferred. Only a running RFMainActivity that is neither
 * finishing nor destroyed gets it at once; any other state, including no activity at all, falls
 * through to the stored copy.
 */
package com.ixberio.roomfinder.library.push;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.util.Log;

import com.ixberio.roomdisplay.v4.library.information.InformationHandler;
import com.ixberio.roomdisplay.v4.library.main.GoGetActivity;
import com.ixberio.roomfinder.library.R;
import com.ixberio.roomfinder.library.main.RFMainActivity;
import com.worxforus.android.ObscuredSharedPreferences;

/**
 * Receives the "pushy.me" pushes: the Pushy SDK makes this manifest receiver and calls onReceive
 * itself, sending no broadcast. While a main screen runs, the push goes to its handlePushData on
 * its UI thread; otherwise it is stored as "category:type:target" in rd4_parse_offline, which the
 * next main screen runs when it starts.
 */
public class RFPushReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, final Intent intent) {
		// May be null or another kind of GoGetActivity; instanceof is false for null, so no
		// separate null check is needed.
		final GoGetActivity main = InformationHandler.getWeakMainActivity();
		if (main instanceof RFMainActivity && !main.isFinishing() && !main.isDestroyed()) {
			// handlePushData runs on the activity's UI thread, whatever thread called onReceive.
			main.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// As the main screen's own receiver: a push missing a part is logged.
					try {
						((RFMainActivity) main).handlePushData(main, intent.getStringExtra("category"), intent.getStringExtra("type"),
								intent.getStringExtra("target"), intent.getStringExtra("message"));
					} catch (Throwable e) {
						// Catches Throwable, so a failure inside handlePushData, errors included,
						// is logged instead of escaping the UI thread's runnable.
						InformationHandler.logException(main, "RFPushReceiver", "onReceive", e);
					}
				}
			});
			// Without this return the push would also be stored and run a second time by the next
			// main screen.
			return;
		}
		// The message extra is dropped, and a missing extra becomes the text "null": category
		// "room" with no type or target gives "room:null:null".
		String push = intent.getStringExtra("category") + ":" + intent.getStringExtra("type") + ":" + intent.getStringExtra("target");
		Log.d("RFPushReceiver", "stored offline: " + push);
		// The key is fixed, so a later deferred push overwrites an earlier one and only the latest
		// survives.
		new ObscuredSharedPreferences(context, PreferenceManager.getDefaultSharedPreferences(context)).edit()
				.putString(context.getString(R.string.rd4_parse_offline), push).apply();
	}
}
