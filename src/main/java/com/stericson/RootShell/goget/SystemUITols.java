/*
 * Builds one root command that re-enables the system UI package and then starts its service,
 * without running it.
 */
package com.stericson.RootShell.goget;

import com.stericson.RootShell.execution.Command;

/**
 * Root commands for the system UI that kiosk mode hides.
 */
public class SystemUITols {

	public static Command enable() {
		return new Command(0, "pm enable com.android.systemui", "am startservice -n com.android.systemui/.SystemUIService");
	}
}
