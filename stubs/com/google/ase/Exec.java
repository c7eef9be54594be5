// Stand-in for ASE's com.google.ase.Exec (a JNI pty helper, served by no registry), done in Java on this
// machine: the command runs under util-linux `script`, which gives it a real pseudo-terminal; the caller
// gets one read/write FileDescriptor (a loopback socket whose other end is joined to script's input and
// output). The app's own loader, load(path), is kept: no native library is needed, so any path serves.
package com.google.ase;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class Exec {
	private static final Map<Integer, Process> processes = new ConcurrentHashMap<Integer, Process>();
	private static final Map<FileDescriptor, Integer> pids = new ConcurrentHashMap<FileDescriptor, Integer>();
	// the caller's socket ends stay referenced: the caller owns their descriptors (closing its streams closes them)
	private static final Map<Integer, SocketChannel> sockets = new ConcurrentHashMap<Integer, SocketChannel>();

	public static boolean load(String path) {
		return true;
	}

	public static FileDescriptor createSubprocess(String cmd, String arg0, String arg1, int[] processId) {
		try {
			// A /system/bin/ command missing here runs from /bin/ instead; the real helper runs
			// cmd unchanged.
			if (!new File(cmd).exists() && cmd.startsWith("/system/bin/")) cmd = "/bin/" + cmd.substring(12);
			StringBuilder line = new StringBuilder(quote(cmd));
			if (arg0 != null) line.append(' ').append(quote(arg0));
			if (arg1 != null) line.append(' ').append(quote(arg1));
			ProcessBuilder pb = new ProcessBuilder("script", "-qfec", line.toString(), "/dev/null").redirectErrorStream(true);
			pb.environment().put("TERM", "screen");
			Process process = pb.start();

			ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
			SocketChannel mine = SocketChannel.open(new InetSocketAddress(InetAddress.getLoopbackAddress(), server.getLocalPort()));
			Socket theirs = server.accept();
			server.close();
			pump(theirs.getInputStream(), process.getOutputStream());
			pump(process.getInputStream(), theirs.getOutputStream());

			// processId gets the pid of script, not of the command. Because script -e exits with
			// the command's status, waitFor still returns that status.
			int pid = (int) process.pid();
			FileDescriptor fd = descriptorOf(mine);
			processes.put(pid, process);
			pids.put(fd, pid);
			sockets.put(pid, mine);
			if (processId != null && processId.length > 0) processId[0] = pid;
			return fd;
		} catch (Exception e) {
			throw new RuntimeException("Cannot start " + cmd, e);
		}
	}

	public static int waitFor(int processId) {
		Process process = processes.get(processId);
		if (process == null) return -1;
		try {
			return process.waitFor();
		} catch (Exception e) {
			return -1;
		} finally {
			processes.remove(processId);
		}
	}

	// Sets the terminal size of the command's pseudo-terminal (stty on it; the kernel sends SIGWINCH).
	public static void setPtyWindowSize(FileDescriptor fd, int row, int col, int xpixel, int ypixel) {
		// This stub ignores xpixel and ypixel and drops any failure; the real helper sets all four
		// sizes by ioctl on fd.
		Integer pid = pids.get(fd);
		if (pid == null) return;
		ProcessHandle.of(pid).ifPresent(script -> script.children().findFirst().ifPresent(child -> {
			try {
				String tty = new File("/proc/" + child.pid() + "/fd/0").getCanonicalPath();
				new ProcessBuilder("stty", "-F", tty, "rows", "" + row, "cols", "" + col).start().waitFor();
			} catch (Exception e) {
			}
		}));
	}

	private static String quote(String s) {
		return "'" + s.replace("'", "'\\''") + "'";
	}

	private static void pump(final InputStream in, final OutputStream out) {
		Thread t = new Thread("Exec pump") {
			@Override
			public void run() {
				byte[] buffer = new byte[8192];
				int n;
				try {
					while ((n = in.read(buffer)) != -1) {
						out.write(buffer, 0, n);
						out.flush();
					}
				} catch (IOException e) {
				}
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		};
		t.setDaemon(true);
		t.start();
	}

	// The socket's own descriptor, read through sun.misc.Unsafe (java.nio keeps it private).
	private static FileDescriptor descriptorOf(SocketChannel channel) throws Exception {
		Class<?> unsafeClass = Class.forName("sun.misc.Unsafe");
		Field f = unsafeClass.getDeclaredField("theUnsafe");
		f.setAccessible(true);
		Object unsafe = f.get(null);
		Object offset = unsafeClass.getMethod("objectFieldOffset", Field.class).invoke(unsafe, channel.getClass().getDeclaredField("fd"));
		return (FileDescriptor) unsafeClass.getMethod("getObject", Object.class, long.class).invoke(unsafe, channel, offset);
	}
}
