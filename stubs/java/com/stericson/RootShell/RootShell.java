// Stand-in for the RootShell library, served from no registry here (see the class comment).
package com.stericson.RootShell;

import com.stericson.RootShell.execution.Command;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Stand-in for the RootShell library (served from no registry here). Root belongs to the
 * device: root is available only where an Android su binary exists, so a machine without one
 * finds none. A root shell runs each command through su.
 */
public class RootShell {

	private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

	public static boolean isRootAvailable() {
		return findSu() != null;
	}

	private static String findSu() {
		for (String path : SU_PATHS) {
			if (new File(path).canExecute()) {
				return path;
			}
		}
		return null;
	}

	public static Shell getShell(boolean root) throws IOException {
		String su = findSu();
		if (root && su == null) {
			throw new IOException("root is not available");
		}
		return new Shell(root ? su : "sh");
	}

	public static class Shell {

		private final String _binary;

		Shell(String binary) {
			_binary = binary;
		}

		/**
		 * Runs the command and waits for it to end.
		 */
		public Command add(Command command) throws IOException {
			// RootShell's Shell.add queues the command and returns at once. This stub starts a new
			// process per command, waits for it and drops its output.
			Process process = new ProcessBuilder(_binary, "-c", command.getCommand()).redirectErrorStream(true).start();
			try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				while (reader.readLine() != null) {
					// the output is read so that the command can run to its end
				}
				process.waitFor();
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			return command;
		}
	}
}
