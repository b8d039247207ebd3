// Stand-in for RootShell's Command, served from no registry here (see the class comment).
package com.stericson.RootShell.execution;

/**
 * Stand-in for RootShell's Command (the library is served from no registry here): shell command
 * lines run together by a Shell (the id is the caller's own).
 */
public class Command {

	private final String[] _commands;

	/**
	 * The id is ignored, unlike RootShell's Command.
	 */
	public Command(int id, String... commands) {
		_commands = commands;
	}

	public String getCommand() {
		return String.join("\n", _commands);
	}
}
