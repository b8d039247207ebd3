/*
 * Queues a reboot command on a root shell; an exception from getting the shell reaches the caller.
 */
package com.stericson.RootShell.goget;

import com.stericson.RootShell.RootShell;
import com.stericson.RootShell.execution.Command;

/**
 * Root power commands.
 */
public class PowerTools {

	public static void reboot() throws Exception {
		RootShell.getShell(true).add(new Command(0, "reboot"));
	}
}
