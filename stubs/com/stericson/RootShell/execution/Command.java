// Stand-in for RootShell's com.stericson.RootShell.execution.Command (RootTools 4.2 / RootShell are served by no
// registry). One or more shell lines run together in a Shell; each output line goes to commandOutput, and
// the exit code of the last line is kept. Waiters on the command object are notified when it finishes.
package com.stericson.RootShell.execution;

public class Command {
	public int totalOutput = 0;
	public int totalOutputProcessed = 0;

	final int id;
	final String[] command;
	volatile boolean executing = false;
	volatile boolean finished = false;
	volatile int exitCode = -1;

	public Command(int id, String... command) {
		this.id = id;
		this.command = command;
	}

	// handlerEnabled: RootShell would deliver output on the main thread's handler; here it always comes on the shell's reader thread
	public Command(int id, boolean handlerEnabled, String... command) {
		this(id, command);
	}

	public void commandOutput(int id, String line) {
		totalOutputProcessed++;
	}

	public String getCommand() {
		StringBuilder sb = new StringBuilder();
		for (String line : command) sb.append(line).append('\n');
		return sb.toString();
	}

	public int getExitCode() { return exitCode; }
	public boolean isExecuting() { return executing; }
	public boolean isFinished() { return finished; }

	void output(String line) {
		totalOutput++;
		commandOutput(id, line);
	}

	/**
	 * Finishing only records the exit code and wakes the waiters. RootShell would also call
	 * commandCompleted or commandTerminated; no such callback is made here.
	 */
	void finish(int exitCode) {
		this.exitCode = exitCode;
		executing = false;
		finished = true;
		synchronized (this) {
			notifyAll();
		}
	}
}
