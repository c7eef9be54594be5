// Stand-in for the 9P client library net.ninep.library.core.protocol.client.FidClient (served by no registry).
// Speaks 9P over TCP: it offers 9P2000 (Plan 9 / Inferno Styx); a server that answers only 9P2000.L (Linux's
// dialect, e.g. Debian's diod) is then spoken to in 9P2000.L. Every file operation walks a fresh fid from the
// root fid got at attach and clunks it afterwards. 9P carries no password (authentication would be a Tauth
// protocol, which is not done): the user name goes in the attach.
package net.ninep.library.core.protocol.client;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.BitSet;

public class FidClient {
	static final int NOFID = -1, NOTAG = 0xFFFF, NONUNAME = -1;
	static final int TVERSION = 100, TATTACH = 104, RERROR = 107, TWALK = 110, TOPEN = 112, TCREATE = 114,
			TREAD = 116, TWRITE = 118, TCLUNK = 120, TREMOVE = 122, TSTAT = 124,
			RLERROR = 7, TLOPEN = 12, TLCREATE = 14, TGETATTR = 24, TREADDIR = 40, TMKDIR = 72;
	static final int IOHDRSZ = 24;

	private final String host, user, password;
	private final int port;
	private int msize;
	private Socket socket;
	private DataInputStream in;
	private OutputStream out;
	boolean dotL;
	private int rootFid = NOFID;
	private final BitSet fids = new BitSet();
	private int tag = 0;

	public FidClient(String host, int port) { this(host, port, null, null, 8192); }
	public FidClient(String host, int port, int maxMessageSize) { this(host, port, null, null, maxMessageSize); }
	public FidClient(String host, int port, String user, String password) { this(host, port, user, password, 8192); }

	public FidClient(String host, int port, String user, String password, int maxMessageSize) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
		this.msize = maxMessageSize;
	}

	public synchronized void connect() throws IOException {
		socket = new Socket();
		socket.connect(new InetSocketAddress(host, port), 15000);
		in = new DataInputStream(socket.getInputStream());
		out = socket.getOutputStream();
		String version = version("9P2000");
		if (!version.equals("9P2000")) version = version("9P2000.L");
		if (!version.equals("9P2000") && !version.equals("9P2000.L")) {
			disconnect();
			throw new IOException("9P server speaks neither 9P2000 nor 9P2000.L (" + version + ")");
		}
		rootFid = getFreeFid();
		fids.set(rootFid);
		String uname = user == null || user.equals("") ? "none" : user;
		ByteBuffer b = msg().putInt(rootFid).putInt(NOFID);
		str(b, uname);
		// 9P2000.L servers (diod) attach an exported path; the whole tree is asked for
		str(b, dotL ? "/" : "");
		if (dotL) b.putInt(NONUNAME);
		rpc(TATTACH, b);
	}

	// classic first; a 9P2000.L-only server answers "unknown" or an error
	private String version(String offered) throws IOException {
		ByteBuffer b = msg().putInt(msize);
		str(b, offered);
		ByteBuffer r;
		try {
			r = rpc(TVERSION, b, NOTAG);
		} catch (IOException e) {
			if (socket.isClosed()) throw e;
			return "unknown";
		}
		int size = r.getInt();
		String version = str(r);
		if (size < msize) msize = size;
		dotL = version.equals("9P2000.L");
		return version;
	}

	public synchronized void disconnect() throws IOException {
		try {
			if (isConnected()) clunk(rootFid);
		} catch (IOException e) {
		}
		rootFid = NOFID;
		fids.clear();
		if (socket != null) socket.close();
	}

	public synchronized boolean isConnected() {
		return socket != null && socket.isConnected() && !socket.isClosed() && rootFid != NOFID;
	}

	public FidFile getFile(String path) { return new FidFile(this, path, 0); }
	public FidFile getFile(String path, int mode) { return new FidFile(this, path, mode); }
	public FidFile getRootFile() { return new FidFile(this, "/", 0); }
	public int getRootFid() { return rootFid; }
	public int getMaxMessageSize() { return msize; }

	public synchronized int getFreeFid() {
		return fids.nextClearBit(1);
	}

	// --- protocol helpers used by FidFile ---

	// walks from the root to path into a new fid
	synchronized int walk(String path) throws IOException {
		int fid = getFreeFid();
		fids.set(fid);
		String[] names = names(path);
		try {
			int from = rootFid, i = 0;
			do {
				int n = Math.min(16, names.length - i);
				ByteBuffer b = msg().putInt(from).putInt(fid).putShort((short) n);
				for (int k = 0; k < n; k++) str(b, names[i + k]);
				ByteBuffer r = rpc(TWALK, b);
				if ((r.getShort() & 0xFFFF) < n) {
					// a partial walk leaves newfid unused by the spec; some servers (diod) keep it
					try {
						clunk(fid);
					} catch (IOException e) {
					}
					throw new IOException("file does not exist: " + path);
				}
				from = fid;
				i += n;
			} while (i < names.length);
			return fid;
		} catch (IOException e) {
			fids.clear(fid);
			throw e;
		}
	}

	static String[] names(String path) {
		String p = path == null ? "" : path.replaceAll("/+", "/").replaceAll("^/|/$", "");
		return p.equals("") ? new String[0] : p.split("/");
	}

	synchronized void clunk(int fid) throws IOException {
		try {
			rpc(TCLUNK, msg().putInt(fid));
		} finally {
			fids.clear(fid);
		}
	}

	synchronized void remove(int fid) throws IOException {
		try {
			rpc(TREMOVE, msg().putInt(fid));
		} finally {
			fids.clear(fid);
		}
	}

	ByteBuffer msg() {
		return ByteBuffer.allocate(msize + 64).order(ByteOrder.LITTLE_ENDIAN);
	}

	static void str(ByteBuffer b, String s) {
		byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
		b.putShort((short) bytes.length).put(bytes);
	}

	static String str(ByteBuffer b) {
		byte[] bytes = new byte[b.getShort() & 0xFFFF];
		b.get(bytes);
		return new String(bytes, StandardCharsets.UTF_8);
	}

	ByteBuffer rpc(int type, ByteBuffer body) throws IOException {
		return rpc(type, body, (tag = (tag + 1) % 0xFFFF));
	}

	synchronized ByteBuffer rpc(int type, ByteBuffer body, int t) throws IOException {
		if (socket == null || socket.isClosed()) throw new IOException("not connected");
		body.flip();
		ByteBuffer m = ByteBuffer.allocate(7 + body.remaining()).order(ByteOrder.LITTLE_ENDIAN);
		m.putInt(7 + body.remaining()).put((byte) type).putShort((short) t).put(body);
		out.write(m.array());
		out.flush();
		byte[] head = new byte[7];
		in.readFully(head);
		ByteBuffer h = ByteBuffer.wrap(head).order(ByteOrder.LITTLE_ENDIAN);
		int size = h.getInt(), rtype = h.get() & 0xFF;
		byte[] rest = new byte[size - 7];
		in.readFully(rest);
		ByteBuffer r = ByteBuffer.wrap(rest).order(ByteOrder.LITTLE_ENDIAN);
		if (rtype == RERROR) throw new IOException(str(r));
		if (rtype == RLERROR) throw new IOException("9P error: errno " + r.getInt());
		if (rtype != type + 1) throw new IOException("9P protocol error: reply " + rtype + " to " + type);
		return r;
	}
}
