// Stand-in for RootTools 4.2's com.stericson.RootTools.RootTools (RootTools / RootShell are served by no
// registry). The calls run real commands on this machine: the root shell is `su`, the normal one `sh`;
// root is available when `su` is on the PATH and access is given when `id` in the root shell says uid=0.
// BusyBox and Toolbox are probed as on a device. A remount is done only when a mount's rw/ro state must
// change, and it is put back afterwards.
package com.stericson.RootTools;

import android.util.Log;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootShell.execution.Shell;
import com.stericson.RootTools.containers.Mount;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class RootTools {
	public static boolean debugMode = false;

	private static Shell rootShell, shell;

	private RootTools() { }

	public static synchronized Shell getShell(boolean root) throws IOException {
		if (root) {
			if (rootShell == null || rootShell.isClosed) rootShell = new Shell("su");
			return rootShell;
		}
		if (shell == null || shell.isClosed) shell = new Shell(new File("/system/bin/sh").exists() ? "/system/bin/sh" : "sh");
		return shell;
	}

	public static synchronized void closeAllShells() throws IOException {
		if (rootShell != null) rootShell.close();
		if (shell != null) shell.close();
		rootShell = null;
		shell = null;
	}

	public static void log(String tag, String msg) {
		if (debugMode) Log.d(tag == null ? "RootTools" : tag, msg);
	}

	// Runs the lines in the root shell and returns their output lines; the exit code is in the command.
	private static List<String> run(boolean root, Command[] holder, String... lines) {
		final List<String> out = new ArrayList<String>();
		Command command = new Command(0, lines) {
			@Override
			public void commandOutput(int id, String line) {
				out.add(line);
				super.commandOutput(id, line);
			}
		};
		if (holder != null) holder[0] = command;
		try {
			getShell(root).add(command);
			synchronized (command) {
				while (!command.isFinished()) command.wait(2000);
			}
		} catch (Exception e) {
			log("RootTools", "command failed: " + e);
		}
		return out;
	}

	private static boolean ok(String... lines) {
		Command[] c = new Command[1];
		run(true, c, lines);
		return c[0].getExitCode() == 0;
	}

	public static List<String> findBinary(String binaryName) {
		List<String> found = new ArrayList<String>();
		// Only the directories on PATH are searched here. RootTools also looks in a fixed list of
		// system folders such as /system/bin and /system/xbin.
		for (String dir : getPath()) {
			File f = new File(dir, binaryName);
			if (f.isFile() && f.canExecute() && !found.contains(f.getParent() + "/")) found.add(f.getParent() + "/");
		}
		return found;
	}

	public static List<String> getPath() {
		String path = System.getenv("PATH");
		return path == null ? new ArrayList<String>() : new ArrayList<String>(Arrays.asList(path.split(":")));
	}

	public static boolean isRootAvailable() {
		return findBinary("su").size() > 0;
	}

	public static boolean isAccessGiven() {
		for (String line : run(true, null, "id"))
			if (line.contains("uid=0")) return true;
		return false;
	}

	public static boolean isBusyboxAvailable() {
		return findBinary("busybox").size() > 0;
	}

	public static List<String> getBusyBoxApplets() {
		List<String> applets = new ArrayList<String>();
		if (!isBusyboxAvailable()) return applets;
		for (String line : run(false, null, "busybox --list"))
			if (!line.trim().equals("")) applets.add(line.trim());
		return applets;
	}

	public static boolean isAppletAvailable(String applet) {
		return getBusyBoxApplets().contains(applet);
	}

	public static String getBusyBoxVersion() {
		if (!isBusyboxAvailable()) return "";
		for (String line : run(false, null, "busybox"))
			if (line.startsWith("BusyBox v")) return line.substring(9, line.indexOf(' ', 9) < 0 ? line.length() : line.indexOf(' ', 9));
		return "";
	}

	public static String getWorkingToolbox() {
		if (isBusyboxAvailable()) return "busybox";
		if (findBinary("toolbox").size() > 0) return "toolbox";
		return "";
	}

	// file is given ready for the shell (escaped)
	public static boolean exists(String file) {
		return ok("ls -d " + file + " >/dev/null 2>&1");
	}

	public static boolean copyFile(String source, String destination, boolean remountAsRw, boolean preserveFileAttributes) {
		String restore = remountAsRw ? makeWritable(destination) : null;
		boolean result = ok("cp -f" + (preserveFileAttributes ? "p " : " ") + source + " " + destination)
				|| ok("cat " + source + " > " + destination);
		if (restore != null) remount(destination, restore);
		return result;
	}

	public static boolean deleteFileOrDirectory(String target, boolean remountAsRw) {
		String restore = remountAsRw ? makeWritable(target) : null;
		boolean result = ok("rm -r " + target);
		if (restore != null) remount(target, restore);
		return result;
	}

	// Remounts rw when needed; returns the state to put back, or null when nothing changed.
	private static String makeWritable(String file) {
		try {
			String state = getMountedAs(unescape(file));
			if (!state.equals("ro")) return null;
			return remount(file, "RW") ? "RO" : null;
		} catch (Exception e) {
			return null;
		}
	}

	private static String unescape(String file) {
		String f = file.trim();
		if (f.length() > 1 && (f.startsWith("'") || f.startsWith("\""))) f = f.substring(1, f.length() - 1);
		return f.replace("\\", "");
	}

	private static Mount mountFor(String file) throws Exception {
		Mount best = null;
		String path = new File(unescape(file)).getAbsolutePath();
		for (Mount m : getMounts()) {
			String mp = m.getMountPoint().getPath();
			if ((path.equals(mp) || path.startsWith(mp.endsWith("/") ? mp : mp + "/"))
					&& (best == null || mp.length() >= best.getMountPoint().getPath().length())) best = m;
		}
		return best;
	}

	public static boolean remount(String file, String mountType) {
		try {
			Mount m = mountFor(file);
			if (m == null) return false;
			String type = mountType.toLowerCase();
			if (("," + m.getFlags() + ",").contains("," + type + ",")) return true;
			return ok("mount -o remount," + type + " " + m.getMountPoint().getPath());
		} catch (Exception e) {
			return false;
		}
	}

	public static String getMountedAs(String path) throws Exception {
		Mount m = mountFor(path);
		if (m == null) throw new Exception("No mount for " + path);
		return ("," + m.getFlags() + ",").contains(",ro,") ? "ro" : "rw";
	}

	public static ArrayList<Mount> getMounts() throws Exception {
		ArrayList<Mount> mounts = new ArrayList<Mount>();
		BufferedReader r = new BufferedReader(new FileReader("/proc/mounts"));
		try {
			String line;
			while ((line = r.readLine()) != null) {
				String[] f = line.split(" ");
				if (f.length >= 4) mounts.add(new Mount(new File(f[0]), new File(f[1].replace("\\040", " ")), f[2], f[3]));
			}
		} finally {
			r.close();
		}
		return mounts;
	}

	// Size of the partition holding path, in kB as df reports it; -1 when unknown.
	public static long getSpace(String path) {
		for (String line : run(false, null, "df -k " + path)) {
			String[] f = line.trim().split("\\s+");
			if (f.length >= 2 && f[1].matches("\\d+")) return Long.parseLong(f[1]);
		}
		return -1;
	}
}
