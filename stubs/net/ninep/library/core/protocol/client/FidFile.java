// Stand-in for the 9P client library net.ninep.library.core.protocol.client.FidFile (served by no registry): a
// path on the 9P server reached through its FidClient (see there). mode is the 9P open mode used for reads.
// create(directory, mode[, permissions]) works like Plan 9's create(2): an existing file is opened truncated.
package net.ninep.library.core.protocol.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;

public class FidFile {
	static final int OREAD = 0, OWRITE = 1, ORDWR = 2, OTRUNC = 0x10;
	static final int DMDIR = 0x80000000, QTDIR = 0x80;
	static final int L_O_WRONLY = 1, L_O_RDWR = 2, L_O_TRUNC = 0x200, L_O_DIRECTORY = 0x10000;

	private final FidClient client;
	private final String path;
	private final int mode;
	private boolean statted, directory;
	private long size, modified;
	private String owner;

	FidFile(FidClient client, String path, int mode) {
		this.client = client;
		this.path = path;
		this.mode = mode;
	}

	public String getPath() { return path; }

	public String getName() {
		String[] names = FidClient.names(path);
		return names.length == 0 ? "/" : names[names.length - 1];
	}

	public boolean isDirectory() throws IOException { stat(); return directory; }
	public long getSize() throws IOException { stat(); return size; }
	public Date getModified() throws IOException { stat(); return new Date(modified); }
	public String getOwner() throws IOException { stat(); return owner; }

	public boolean exists() {
		try {
			client.clunk(client.walk(path));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public void delete() throws IOException {
		client.remove(client.walk(path));
	}

	public void create(boolean directory, int mode) throws IOException {
		create(directory, mode, 0);
	}

	public void create(boolean directory, int mode, int permissions) throws IOException {
		if (!directory && exists()) {
			int fid = open(mode | OTRUNC);
			client.clunk(fid);
			return;
		}
		int perm = permissions != 0 ? permissions : directory ? 0755 : 0644;
		String parent = path.replaceAll("/+$", "");
		parent = parent.contains("/") ? parent.substring(0, parent.lastIndexOf('/')) : "";
		int fid = client.walk(parent);
		try {
			ByteBuffer b = client.msg();
			if (!client.dotL) {
				b.putInt(fid);
				FidClient.str(b, getName());
				b.putInt(directory ? perm | DMDIR : perm).put((byte) (directory ? OREAD : mode));
				client.rpc(FidClient.TCREATE, b);
			} else if (directory) {
				b.putInt(fid);
				FidClient.str(b, getName());
				b.putInt(perm).putInt(FidClient.NONUNAME);
				client.rpc(FidClient.TMKDIR, b);
			} else {
				b.putInt(fid);
				FidClient.str(b, getName());
				b.putInt(linuxFlags(mode)).putInt(perm).putInt(FidClient.NONUNAME);
				client.rpc(FidClient.TLCREATE, b);
			}
		} finally {
			client.clunk(fid);
		}
	}

	public void download(File local) throws IOException {
		int fid = open(mode);
		try (OutputStream out = new FileOutputStream(local)) {
			long offset = 0;
			byte[] data;
			while ((data = read(fid, offset)).length > 0) {
				out.write(data);
				offset += data.length;
			}
		} finally {
			client.clunk(fid);
		}
	}

	public void upload(File local) throws IOException {
		int fid = open(OWRITE | OTRUNC);
		try (InputStream in = new FileInputStream(local)) {
			byte[] buffer = new byte[client.getMaxMessageSize() - FidClient.IOHDRSZ];
			long offset = 0;
			int n;
			while ((n = in.read(buffer)) != -1) {
				int done = 0;
				while (done < n) {
					ByteBuffer b = client.msg().putInt(fid).putLong(offset + done).putInt(n - done);
					b.put(buffer, done, n - done);
					done += client.rpc(FidClient.TWRITE, b).getInt();
				}
				offset += n;
			}
		} finally {
			client.clunk(fid);
		}
	}

	public FidFile[] listFiles() throws IOException {
		ArrayList<FidFile> list = new ArrayList<FidFile>();
		String base = path.endsWith("/") ? path : path + "/";
		int fid = client.dotL ? open(L_O_DIRECTORY) : open(OREAD);
		try {
			long offset = 0;
			while (true) {
				if (!client.dotL) {
					byte[] data = read(fid, offset);
					if (data.length == 0) break;
					offset += data.length;
					ByteBuffer r = ByteBuffer.wrap(data).order(java.nio.ByteOrder.LITTLE_ENDIAN);
					while (r.remaining() > 2) {
						FidFile f = new FidFile(client, "", mode);
						String name = f.readStat(r);
						FidFile child = new FidFile(client, base + name, mode);
						child.copyStat(f);
						list.add(child);
					}
				} else {
					ByteBuffer r = client.rpc(FidClient.TREADDIR, client.msg().putInt(fid).putLong(offset).putInt(client.getMaxMessageSize() - FidClient.IOHDRSZ));
					int count = r.getInt();
					if (count == 0) break;
					int end = r.position() + count;
					while (r.position() < end) {
						r.position(r.position() + 13);
						offset = r.getLong();
						r.get();
						String name = FidClient.str(r);
						if (!name.equals(".") && !name.equals("..")) list.add(new FidFile(client, base + name, mode));
					}
				}
			}
		} finally {
			client.clunk(fid);
		}
		for (FidFile f : list) f.stat();
		return list.toArray(new FidFile[0]);
	}

	private byte[] read(int fid, long offset) throws IOException {
		ByteBuffer r = client.rpc(FidClient.TREAD, client.msg().putInt(fid).putLong(offset).putInt(client.getMaxMessageSize() - FidClient.IOHDRSZ));
		byte[] data = new byte[r.getInt()];
		r.get(data);
		return data;
	}

	// walks and opens with a 9P2000 mode (or, for L_O_DIRECTORY, a directory read in 9P2000.L)
	private int open(int openMode) throws IOException {
		int fid = client.walk(path);
		try {
			if (client.dotL) client.rpc(FidClient.TLOPEN, client.msg().putInt(fid).putInt(openMode == L_O_DIRECTORY ? L_O_DIRECTORY : linuxFlags(openMode)));
			else client.rpc(FidClient.TOPEN, client.msg().putInt(fid).put((byte) openMode));
			return fid;
		} catch (IOException e) {
			client.clunk(fid);
			throw e;
		}
	}

	private static int linuxFlags(int mode) {
		int flags = (mode & 3) == OWRITE ? L_O_WRONLY : (mode & 3) == ORDWR ? L_O_RDWR : 0;
		return (mode & OTRUNC) != 0 ? flags | L_O_TRUNC : flags;
	}

	private void stat() throws IOException {
		if (statted) return;
		int fid = client.walk(path);
		try {
			if (!client.dotL) {
				ByteBuffer r = client.rpc(FidClient.TSTAT, client.msg().putInt(fid));
				r.getShort();
				readStat(r);
			} else {
				ByteBuffer r = client.rpc(FidClient.TGETATTR, client.msg().putInt(fid).putLong(0x3FFF));
				r.getLong();
				directory = (r.get() & QTDIR) != 0;
				r.position(r.position() + 12 + 4);
				owner = String.valueOf(r.getInt() & 0xFFFFFFFFL);
				r.position(r.position() + 4 + 8 + 8);
				size = r.getLong();
				r.position(r.position() + 8 + 8 + 16);
				modified = r.getLong() * 1000 + r.getLong() / 1000000;
			}
			statted = true;
		} finally {
			client.clunk(fid);
		}
	}

	// one 9P2000 stat entry; returns its name
	private String readStat(ByteBuffer r) {
		int start = r.position(), len = r.getShort() & 0xFFFF;
		r.position(r.position() + 2 + 4);
		directory = (r.get() & QTDIR) != 0;
		r.position(r.position() + 12 + 4 + 4);
		modified = (r.getInt() & 0xFFFFFFFFL) * 1000;
		size = r.getLong();
		String name = FidClient.str(r);
		owner = FidClient.str(r);
		r.position(start + 2 + len);
		statted = true;
		return name;
	}

	private void copyStat(FidFile f) {
		directory = f.directory;
		size = f.size;
		modified = f.modified;
		owner = f.owner;
		statted = true;
	}
}
