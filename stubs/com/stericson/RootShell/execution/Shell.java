// Stand-in for RootShell's com.stericson.RootShell.execution.Shell (RootTools 4.2 / RootShell are served by no
// registry). A long-lived `su` (root) or `sh` process on this machine, stdout and stderr merged; commands
// queued with add() are written to it one after the other, each followed by an echo of a marker with $?,
// and a reader thread hands every line before the marker to the command's commandOutput.
package com.stericson.RootShell.execution;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.LinkedList;

public class Shell {
	static final String MARKER = "F*D^W@#FI0N";

	public volatile boolean isExecuting = false;
	public volatile boolean isReading = false;
	public volatile boolean isClosed = false;

	private final Process process;
	private final Writer in;
	private final LinkedList<Command> queue = new LinkedList<Command>();

	public Shell(String cmd) throws IOException {
		process = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		in = new OutputStreamWriter(process.getOutputStream(), "UTF-8");
		final BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
		Thread reader = new Thread("RootShell reader") {
			@Override
			public void run() {
				isReading = true;
				try {
					String line;
					while ((line = out.readLine()) != null) {
						Command current;
						synchronized (queue) {
							current = queue.peek();
						}
						int at = line.indexOf(MARKER);
						if (at >= 0) {
							if (at > 0 && current != null) current.output(line.substring(0, at));
							String[] parts = line.substring(at).split(" ");
							synchronized (queue) {
								queue.poll();
								isExecuting = !queue.isEmpty();
								if (isExecuting) queue.peek().executing = true;
							}
							if (current != null) current.finish(parts.length > 2 ? Integer.parseInt(parts[2].trim()) : -1);
						} else if (current != null) {
							current.output(line);
						}
					}
				} catch (IOException e) {
				}
				isReading = false;
				isClosed = true;
				// the shell ended: nothing left in the queue will run
				synchronized (queue) {
					for (Command c : queue) c.finish(-1);
					queue.clear();
				}
			}
		};
		reader.setDaemon(true);
		reader.start();
	}

	public Command add(Command command) throws IOException {
		// A closed shell gives an IOException here, while RootShell throws an
		// IllegalStateException.
		if (isClosed) throw new IOException("Shell is closed");
		synchronized (queue) {
			queue.add(command);
			if (queue.size() == 1) {
				isExecuting = true;
				command.executing = true;
			}
			for (String line : command.command) in.write(line + "\n");
			in.write("echo " + MARKER + " " + command.id + " $?\n");
			in.flush();
		}
		return command;
	}

	public String getCommandQueuePositionString(Command command) {
		synchronized (queue) {
			return "Command is in position " + queue.indexOf(command) + " currently executing command at position 0 and the queue size is " + queue.size();
		}
	}

	public void close() throws IOException {
		try {
			synchronized (queue) {
				in.write("exit\n");
				in.flush();
			}
		} catch (IOException e) {
		}
		process.destroy();
		isClosed = true;
	}
}
