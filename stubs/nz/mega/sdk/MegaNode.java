// Stand-in for the MEGA SDK's nz.mega.sdk.MegaNode (the SDK is native and served by no registry): a node of the
// replacement's tree, backed by a real file or folder.
package nz.mega.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.zip.CRC32;

public class MegaNode {
	public static final int TYPE_UNKNOWN = -1;
	public static final int TYPE_FILE = 0;
	public static final int TYPE_FOLDER = 1;
	public static final int TYPE_ROOT = 2;
	public static final int TYPE_INCOMING = 3;
	public static final int TYPE_RUBBISH = 4;

	final File file;
	private final long handle;
	private final int type;
	private final String name;

	MegaNode(File file, long handle, int type, String name) {
		this.file = file;
		this.handle = handle;
		this.type = type;
		this.name = name;
	}

	public String getName() { return name; }
	public long getHandle() { return handle; }
	public int getType() { return type; }
	public boolean isFile() { return type == TYPE_FILE; }
	public boolean isFolder() { return type != TYPE_FILE; }
	/**
	 * Always false in this stub, since no node can be exported, while the SDK reports true for a
	 * node with a public link.
	 */
	public boolean isPublic() { return false; }
	public boolean isRemoved() { return !file.exists(); }
	public long getSize() { return file.isFile() ? file.length() : 0; }
	public long getModificationTime() { return file.lastModified() / 1000; }

	public long getCreationTime() {
		try {
			return Files.readAttributes(file.toPath(), BasicFileAttributes.class).creationTime().toMillis() / 1000;
		} catch (IOException e) {
			return getModificationTime();
		}
	}

	// content checksum and modification time, like MEGA's fingerprints; null for folders
	public String getFingerprint() {
		if (!file.isFile()) return null;
		CRC32 crc = new CRC32();
		byte[] buffer = new byte[65536];
		int n;
		try (InputStream in = new FileInputStream(file)) {
			while ((n = in.read(buffer)) != -1) crc.update(buffer, 0, n);
		} catch (IOException e) {
			return null;
		}
		return Long.toHexString(crc.getValue()) + Long.toHexString(getModificationTime());
	}
}
