// Stand-in for ftp4j 1.7's it.sauronsoftware.ftp4j.FTPFile (ftp4j is served by no registry).
// Filled from a commons-net FTPFile (MLSD or LIST entry).
package it.sauronsoftware.ftp4j;

import java.util.Date;

public class FTPFile {
	public static final int TYPE_FILE = 0;
	public static final int TYPE_DIRECTORY = 1;
	public static final int TYPE_LINK = 2;

	private final org.apache.commons.net.ftp.FTPFile file;

	FTPFile(org.apache.commons.net.ftp.FTPFile file) { this.file = file; }

	public String getName() { return file.getName(); }
	public long getSize() { return file.getSize(); }
	public String getLink() { return file.getLink(); }
	public Date getModifiedDate() { return file.getTimestamp() == null ? null : file.getTimestamp().getTime(); }
	public int getType() {
		if (file.isSymbolicLink()) return TYPE_LINK;
		return file.isDirectory() ? TYPE_DIRECTORY : TYPE_FILE;
	}
}
