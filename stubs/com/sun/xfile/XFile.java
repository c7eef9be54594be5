// Stand-in for Sun's WebNFS XFile client, com.sun.xfile.XFile (served by no registry), for nfs:// names:
//   nfs://host[:port][v2|v3][u|t][m]/path   ("//path" or "/path": both are taken as the server's absolute path)
// NFS version 3 over TCP is handed on to the served com.emc.ecs:nfs-client: the server's exports are read from
// its mount daemon (MOUNTPROC3_EXPORT), the export holding the path is mounted (found through the server's
// portmapper, as the port in the name is only a hint) and the path is reached below it. The server's root and
// the folders above its exports are listed as folders holding the exports. Credentials are AUTH_UNIX with this
// process's user and group ids (see com.sun.nfs.XFileExtensionAccessor.loginPCNFSD).
package com.sun.xfile;

import com.emc.ecs.nfsclient.nfs.io.Nfs3File;
import com.emc.ecs.nfsclient.nfs.nfs3.Nfs3;
import com.emc.ecs.nfsclient.portmap.Portmapper;
import com.emc.ecs.nfsclient.rpc.CredentialUnix;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

public class XFile {
	private static final Map<String, Nfs3> mounts = new HashMap<String, Nfs3>();
	private static final Map<String, List<String>> exports = new HashMap<String, List<String>>();

	private final String name;
	final String host, path;

	public XFile(String name) {
		this.name = name;
		String rest = name.replaceFirst("^nfs://", "");
		int slash = rest.indexOf('/');
		String server = slash < 0 ? rest : rest.substring(0, slash);
		host = server.replaceFirst(":.*$", "");
		String p = (slash < 0 ? "/" : rest.substring(slash)).replaceAll("/+", "/");
		path = p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	public String getPath() { return name; }
	public String getAbsolutePath() { return name; }
	public String getCanonicalPath() { return name; }
	public String getName() { return path.substring(path.lastIndexOf('/') + 1); }

	public Object getExtensionAccessor() { return new com.sun.nfs.XFileExtensionAccessor(this); }

	public boolean exists() {
		try {
			Nfs3File f = nfsFile();
			return f == null ? !children().isEmpty() || path.equals("/") : f.exists();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isDirectory() {
		try {
			Nfs3File f = nfsFile();
			return f == null ? exists() : f.isDirectory();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean isFile() {
		try {
			Nfs3File f = nfsFile();
			return f != null && f.isFile();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean canRead() {
		try {
			Nfs3File f = nfsFile();
			return f == null ? exists() : f.canRead();
		} catch (IOException e) {
			return false;
		}
	}

	public boolean canWrite() {
		try {
			Nfs3File f = nfsFile();
			return f != null && f.canModify();
		} catch (IOException e) {
			return false;
		}
	}

	public long length() {
		try {
			Nfs3File f = nfsFile();
			return f == null ? 0 : f.lengthEx();
		} catch (IOException e) {
			return 0;
		}
	}

	public long lastModified() {
		try {
			Nfs3File f = nfsFile();
			return f == null ? 0 : f.lastModified();
		} catch (IOException e) {
			return 0;
		}
	}

	public String[] list() {
		try {
			Nfs3File f = nfsFile();
			List<String> names = f == null ? children() : f.list();
			names.remove(".");
			names.remove("..");
			return names.toArray(new String[0]);
		} catch (IOException e) {
			return null;
		}
	}

	public boolean mkdir() {
		try {
			Nfs3File f = nfsFile();
			if (f == null || f.exists()) return false;
			f.mkdir();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean delete() {
		try {
			Nfs3File f = nfsFile();
			if (f == null || !f.exists()) return false;
			f.delete();
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public boolean renameTo(XFile dest) {
		try {
			Nfs3File from = nfsFile(), to = dest.nfsFile();
			return from != null && to != null && from.getNfs() == to.getNfs() && from.renameTo(to);
		} catch (IOException e) {
			return false;
		}
	}

	// the file on its mounted export, or null for the server's root and the folders above its exports
	Nfs3File nfsFile() throws IOException {
		String export = null;
		for (String e : exports(host, false))
			if ((path.equals(e) || path.startsWith(e.endsWith("/") ? e : e + "/")) && (export == null || e.length() > export.length()))
				export = e;
		if (export == null) return null;
		Nfs3 nfs;
		synchronized (mounts) {
			nfs = mounts.get(host + ":" + export);
			if (nfs == null) {
				nfs = new Nfs3(host, export, new CredentialUnix(id("Uid:"), id("Gid:"), null), 3);
				mounts.put(host + ":" + export, nfs);
			}
		}
		String rel = path.substring(export.length());
		return new Nfs3File(nfs, rel.startsWith("/") ? rel : "/" + rel);
	}

	// next path parts of the exports below this (virtual) folder
	private List<String> children() throws IOException {
		TreeSet<String> names = new TreeSet<String>();
		String base = path.endsWith("/") ? path : path + "/";
		for (String e : exports(host, false))
			if (e.startsWith(base) && e.length() > base.length()) names.add(e.substring(base.length()).split("/")[0]);
		return new ArrayList<String>(names);
	}

	private static int id(String field) {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/self/status")))
				if (line.startsWith(field)) return Integer.parseInt(line.substring(field.length()).trim().split("\\s+")[0]);
		} catch (Exception e) {
		}
		return 65534;
	}

	// the exports of the server named in an nfs:// name, read anew
	public static List<String> exports(String name) throws IOException {
		return exports(new XFile(name).host, true);
	}

	// MOUNTPROC3_EXPORT on the server's mount daemon (ONC RPC over TCP, AUTH_NONE)
	private static List<String> exports(String host, boolean refresh) throws IOException {
		synchronized (exports) {
			if (!refresh && exports.containsKey(host)) return exports.get(host);
		}
		int port = Portmapper.queryPortFromPortMap(100005, 3, host);
		List<String> list = new ArrayList<String>();
		try (Socket s = new Socket(host, port)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeInt(0x80000000 | 40);
			int[] call = {(int) System.nanoTime(), 0, 2, 100005, 3, 5, 0, 0, 0, 0};
			for (int v : call) out.writeInt(v);
			out.flush();
			DataInputStream in = new DataInputStream(s.getInputStream());
			byte[] reply = new byte[0];
			boolean last = false;
			while (!last) {
				int mark = in.readInt();
				last = (mark & 0x80000000) != 0;
				byte[] frag = new byte[mark & 0x7FFFFFFF];
				in.readFully(frag);
				byte[] all = new byte[reply.length + frag.length];
				System.arraycopy(reply, 0, all, 0, reply.length);
				System.arraycopy(frag, 0, all, reply.length, frag.length);
				reply = all;
			}
			java.nio.ByteBuffer r = java.nio.ByteBuffer.wrap(reply);
			r.getInt();
			if (r.getInt() != 1 || r.getInt() != 0) throw new IOException("mount daemon refused the call");
			r.getInt();
			int verifier = r.getInt();
			r.position(r.position() + ((verifier + 3) & ~3));
			if (r.getInt() != 0) throw new IOException("mount daemon refused the call");
			while (r.getInt() != 0) {
				list.add(string(r));
				while (r.getInt() != 0) string(r);
			}
		}
		synchronized (exports) {
			exports.put(host, list);
		}
		return list;
	}

	private static String string(java.nio.ByteBuffer r) {
		byte[] b = new byte[r.getInt()];
		r.get(b);
		r.position(r.position() + ((4 - b.length % 4) % 4));
		return new String(b, StandardCharsets.UTF_8);
	}
}
