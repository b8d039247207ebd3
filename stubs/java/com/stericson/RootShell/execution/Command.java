// Stand-in for RootShell's Command, served from no registry here (see the class comment).
package com.stericson.RootShell.execution;

/**
 * Stand-in for RootShell's Command (the library is served from no registry here): shell command
 * lines run together by a Shell, with their output and exit code kept.
 */
public class Command {

	private final int _id;
	private final String[] _commands;
	private final StringBuilder _output = new StringBuilder();
	private int _exitCode = -1;

	public Command(int id, String... commands) {
		_id = id;
		_commands = commands;
	}

	public int getId() {
		return _id;
	}

	public String getCommand() {
		return String.join("\n", _commands);
	}

	public void commandOutput(int id, String line) {
		_output.append(line).append('\n');
	}

	public void commandCompleted(int id, int exitCode) {
		_exitCode = exitCode;
	}

	public String getOutput() {
		return _output.toString();
	}

	public int getExitCode() {
		return _exitCode;
	}
}
