/*
 * Keeps the last battery text and a one-shot flag for a lost charger. setBatteryInfo must be
 * called again to refresh them, and rebootFromPowerDrop reads and clears the flag.
 */
package com.ixberio.roomdisplay.v4.library.utils;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

/**
 * Battery level and charger state, read from the sticky battery broadcast.
 */
public class PowerUtil {

	private final Context _context;
	private String _batteryInfo = "";
	private Boolean _plugged;
	private boolean _powerDropped;

	public PowerUtil(Context context) {
		_context = context;
	}

	/**
	 * Reads the battery again; with trackPower a charger going from connected to disconnected
	 * is remembered for rebootFromPowerDrop.
	 */
	public void setBatteryInfo(boolean trackPower) {
		// A null receiver returns the last sticky battery intent without registering anything.
		Intent battery = _context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (battery == null) {
			return;
		}
		int level = battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		int scale = battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
		boolean plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0;
		// The level is scaled to percent, so level 45 of scale 50 gives 90. A scale of zero or
		// less shows the raw level, and a missing level shows -1.
		_batteryInfo = "Battery: " + (scale > 0 ? level * 100 / scale : level) + "%" + (plugged ? " (charging)" : "");
		if (trackPower) {
			// _plugged starts as null, so the first tracked reading only records the state and
			// cannot count as a drop.
			if (Boolean.TRUE.equals(_plugged) && !plugged) {
				_powerDropped = true;
			}
			_plugged = plugged;
		}
	}

	public String getBatteryInfo() {
		return _batteryInfo;
	}

	/**
	 * True once after the charger was disconnected.
	 */
	public boolean rebootFromPowerDrop() {
		boolean dropped = _powerDropped;
		_powerDropped = false;
		return dropped;
	}
}
