/*
 * Builds the root shell commands that re-enable the listed launcher packages and, on LED models,
 * the settings app, without running them.
 */
package com.stericson.RootShell.goget;

import com.stericson.RootShell.execution.Command;

import java.util.ArrayList;
import java.util.List;

/**
 * Root commands that give the device its launchers back after kiosk use.
 */
public class LauncherTools {

	private static final String[] LAUNCHERS = {"com.android.launcher3", "com.google.android.apps.nexuslauncher", "com.android.launcher"};

	/**
	 * One command a launcher, enabling it again; LED models also get their settings app back.
	 */
	public static List<Command> enableList(boolean ledModel) {
		List<Command> commands = new ArrayList<>();
		// Ids run 0, 1 and 2 for the three launchers; the settings command takes 3, the value left
		// after the loop.
		int id = 0;
		for (String launcher : LAUNCHERS) {
			commands.add(new Command(id++, "pm enable " + launcher));
		}
		if (ledModel) {
			commands.add(new Command(id, "pm enable com.android.settings"));
		}
		return commands;
	}
}
