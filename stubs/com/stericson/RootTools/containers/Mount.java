// Stand-in for RootTools 4.2's com.stericson.RootTools.containers.Mount (served by no registry): one line of
// /proc/mounts.
package com.stericson.RootTools.containers;

import java.io.File;

public class Mount {
	final File mountPoint;
	final String device, type, flags;

	public Mount(File device, File mountPoint, String type, String flags) {
		this.device = device.getPath();
		this.mountPoint = mountPoint;
		this.type = type;
		this.flags = flags;
	}

	public File getMountPoint() { return mountPoint; }
	public String getType() { return type; }

	/**
	 * The raw comma-separated flag string is returned here, while RootTools gives a Set of flags.
	 */
	public String getFlags() { return flags; }
	public String getDevice() { return device; }
}
