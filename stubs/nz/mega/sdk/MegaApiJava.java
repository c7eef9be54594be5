// Stand-in for the MEGA SDK's nz.mega.sdk.MegaApiJava (the SDK is native and served by no registry, and the MEGA
// service can't be reached from here). A small replacement with no network: it keeps a MEGA-like node tree of
// real files under a folder (system property nz.mega.sdk.root, else <tmpdir>/mega):
//   accounts/<email>/.password           the account's password; login needs the folder and this password
//   accounts/<email>/Cloud Drive|Inbox|Rubbish Bin   the three root nodes
//   folders/<link id>/                   the root of a public folder link (loginToFolder)
// Requests and transfers run at once on the caller's thread and report through the listeners as the SDK does
// (start, updates, finish with a MegaError). Node handles stay with a node across renames and moves.
package nz.mega.sdk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class MegaApiJava {
	private static final Map<String, Long> handles = new HashMap<String, Long>();
	private static final Map<Long, File> files = new HashMap<Long, File>();
	/**
	 * Handles come from a per-process counter keyed by absolute path, so the same node gets a new
	 * handle after a restart or in another process, unlike MEGA, where a node's handle is fixed by
	 * the server.
	 */
	private static long nextHandle = 0x100000000L;

	private File cloud, inbox, rubbish;
	private String email = null;
	private boolean loggedIn = false, folderLogin = false, nodesFetched = false;
	private boolean httpsOnly;
	private MegaProxy proxy;

	static File storageRoot() {
		String root = System.getProperty("nz.mega.sdk.root");
		return root != null ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "mega");
	}

	public void login(String email, String password, MegaRequestListenerInterface listener) {
		MegaRequest request = new MegaRequest(null);
		listener.onRequestStart(this, request);
		File account = new File(new File(storageRoot(), "accounts"), email == null ? "" : email.trim().toLowerCase());
		File pw = new File(account, ".password");
		int code = MegaError.API_ENOENT;
		try {
			if (email != null && !email.trim().equals("") && pw.isFile()
					&& new String(Files.readAllBytes(pw.toPath()), StandardCharsets.UTF_8).trim().equals(password)) {
				cloud = new File(account, "Cloud Drive");
				inbox = new File(account, "Inbox");
				rubbish = new File(account, "Rubbish Bin");
				cloud.mkdirs();
				inbox.mkdirs();
				rubbish.mkdirs();
				this.email = email.trim();
				loggedIn = true;
				folderLogin = false;
				code = MegaError.API_OK;
			}
		} catch (IOException e) {
			code = MegaError.API_EREAD;
		}
		listener.onRequestFinish(this, request, new MegaError(code));
	}

	// folder links look like https://mega.nz/#F!<id>!<key> or https://mega.nz/folder/<id>#<key>
	public void loginToFolder(String megaFolderLink, MegaRequestListenerInterface listener) {
		MegaRequest request = new MegaRequest(null);
		listener.onRequestStart(this, request);
		String id = megaFolderLink == null ? "" : megaFolderLink.replaceFirst("^.*(#F!|/folder/)", "").replaceFirst("[!#].*$", "");
		File folder = new File(new File(storageRoot(), "folders"), id);
		int code = MegaError.API_ENOENT;
		if (!id.equals("") && !id.contains("/") && folder.isDirectory()) {
			cloud = folder;
			inbox = null;
			rubbish = null;
			email = null;
			loggedIn = true;
			folderLogin = true;
			code = MegaError.API_OK;
		}
		listener.onRequestFinish(this, request, new MegaError(code));
	}

	public void logout() {
		loggedIn = false;
		nodesFetched = false;
		cloud = inbox = rubbish = null;
		email = null;
	}

	public void fetchNodes(MegaRequestListenerInterface listener) {
		MegaRequest request = new MegaRequest(null);
		listener.onRequestStart(this, request);
		nodesFetched = loggedIn;
		listener.onRequestFinish(this, request, new MegaError(loggedIn ? MegaError.API_OK : MegaError.API_EACCESS));
	}

	public int isLoggedIn() { return loggedIn && !folderLogin ? 1 : 0; }
	public boolean isOnline() { return loggedIn; }
	public boolean isFilesystemAvailable() { return nodesFetched; }
	public String getMyEmail() { return email; }
	/**
	 * A fixed text, not the SDK's version string.
	 */
	public String getVersion() { return "local folder replacement"; }
	/**
	 * These settings are only stored: nothing here goes over a network, so HTTPS-only and proxy
	 * settings change no transfer, unlike in the SDK.
	 */
	public void useHttpsOnly(boolean httpsOnly) { this.httpsOnly = httpsOnly; }
	public void setProxySettings(MegaProxy proxy) { this.proxy = proxy; }

	// transfers finish before their start call returns: nothing is left to cancel
	public void cancelTransfers(int direction) {
	}

	public MegaNode getRootNode() { return node(cloud); }
	public MegaNode getInboxNode() { return node(inbox); }
	public MegaNode getRubbishNode() { return node(rubbish); }

	public MegaNode getNodeByHandle(long handle) {
		synchronized (handles) {
			return node(files.get(handle));
		}
	}

	public MegaNode getNodeByPath(String path, MegaNode cwd) {
		File base = cwd != null ? cwd.file : cloud;
		if (base == null || path == null) return null;
		File f = base;
		for (String part : path.split("/")) {
			if (part.equals("") || part.equals(".")) continue;
			// Any part beginning with a dot, '..' included, gives null in this stub, so dot-named
			// entries such as an account's .password stay unreachable, while MEGA itself allows
			// node names that begin with a dot.
			if (part.startsWith(".")) return null;
			f = new File(f, part);
		}
		return node(f);
	}

	public ArrayList<MegaNode> getChildren(MegaNode parent) {
		ArrayList<MegaNode> children = new ArrayList<MegaNode>();
		String[] names = parent == null ? null : parent.file.list();
		if (names == null) return children;
		Arrays.sort(names);
		for (String name : names)
			if (!name.startsWith(".")) children.add(node(new File(parent.file, name)));
		return children;
	}

	public void createFolder(String name, MegaNode parent, MegaRequestListenerInterface listener) {
		MegaRequest request = new MegaRequest(null);
		listener.onRequestStart(this, request);
		int code;
		if (parent == null || name == null || name.contains("/")) code = MegaError.API_EARGS;
		else {
			File f = new File(parent.file, name);
			code = f.exists() ? MegaError.API_EEXIST : f.mkdir() ? MegaError.API_OK : MegaError.API_EWRITE;
		}
		listener.onRequestFinish(this, request, new MegaError(code));
	}

	public void renameNode(MegaNode node, String newName, MegaRequestListenerInterface listener) {
		move(node, node == null ? null : node.file.getParentFile(), newName, listener);
	}

	public void moveNode(MegaNode node, MegaNode newParent, MegaRequestListenerInterface listener) {
		move(node, newParent == null ? null : newParent.file, node == null ? null : node.getName(), listener);
	}

	private void move(MegaNode node, File parent, String name, MegaRequestListenerInterface listener) {
		MegaRequest request = new MegaRequest(null);
		listener.onRequestStart(this, request);
		int code;
		if (node == null || parent == null || name == null || name.contains("/") || isRoot(node.file)) code = MegaError.API_EARGS;
		else {
			File target = new File(parent, name);
			if (target.exists()) code = MegaError.API_EEXIST;
			else if (!node.file.renameTo(target)) code = MegaError.API_EWRITE;
			else {
				rekey(node.file, target);
				code = MegaError.API_OK;
			}
		}
		listener.onRequestFinish(this, request, new MegaError(code));
	}

	public void copyNode(MegaNode node, MegaNode newParent, String newName, MegaRequestListenerInterface listener) {
		MegaRequest request = new MegaRequest(null);
		listener.onRequestStart(this, request);
		int code;
		if (node == null || newParent == null) code = MegaError.API_EARGS;
		else {
			File target = new File(newParent.file, newName != null ? newName : node.getName());
			if (target.exists()) code = MegaError.API_EEXIST;
			else {
				try {
					copyTree(node.file, target);
					code = MegaError.API_OK;
				} catch (IOException e) {
					code = MegaError.API_EWRITE;
				}
			}
		}
		listener.onRequestFinish(this, request, new MegaError(code));
	}

	public void remove(MegaNode node, MegaRequestListenerInterface listener) {
		MegaRequest request = new MegaRequest(null);
		listener.onRequestStart(this, request);
		int code;
		if (node == null || isRoot(node.file)) code = MegaError.API_EARGS;
		else code = deleteTree(node.file) ? MegaError.API_OK : MegaError.API_EWRITE;
		listener.onRequestFinish(this, request, new MegaError(code));
	}

	public void getAccountDetails(MegaRequestListenerInterface listener) {
		// Storage max here is the total size of the disk that holds the folder, and storage used
		// sums the file sizes under the three roots without dot files, not an account quota from
		// the server.
		MegaAccountDetails details = cloud == null ? null : new MegaAccountDetails(cloud.getTotalSpace(), used(cloud) + used(inbox) + used(rubbish));
		MegaRequest request = new MegaRequest(details);
		listener.onRequestStart(this, request);
		listener.onRequestFinish(this, request, new MegaError(details == null || folderLogin ? MegaError.API_EACCESS : MegaError.API_OK));
	}

	public void startUpload(String localPath, MegaNode parent, String fileName, long mtime, MegaTransferListenerInterface listener) {
		File source = new File(localPath);
		File target = parent == null ? null : new File(parent.file, fileName != null ? fileName : source.getName());
		transfer(source, target, mtime > 0 ? mtime * 1000 : source.lastModified(), listener);
	}

	public void startDownload(MegaNode node, String localPath, MegaTransferListenerInterface listener) {
		File target = localPath.endsWith("/") && node != null ? new File(localPath, node.getName()) : new File(localPath);
		transfer(node == null ? null : node.file, target, node == null ? 0 : node.file.lastModified(), listener);
	}

	private void transfer(File source, File target, long mtime, MegaTransferListenerInterface listener) {
		MegaTransfer transfer = new MegaTransfer(source == null ? 0 : source.length());
		listener.onTransferStart(this, transfer);
		int code = MegaError.API_OK;
		if (source == null || target == null || !source.isFile()) code = MegaError.API_ENOENT;
		else {
			try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[65536];
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					transfer.transferredBytes += n;
					listener.onTransferUpdate(this, transfer);
				}
			} catch (IOException e) {
				code = MegaError.API_EWRITE;
			}
			if (code == MegaError.API_OK) target.setLastModified(mtime);
		}
		listener.onTransferFinish(this, transfer, new MegaError(code));
	}

	private boolean isRoot(File f) {
		return f.equals(cloud) || f.equals(inbox) || f.equals(rubbish);
	}

	private MegaNode node(File f) {
		if (f == null || !f.exists()) return null;
		long handle;
		synchronized (handles) {
			String key = f.getAbsolutePath();
			Long h = handles.get(key);
			if (h == null) {
				h = nextHandle++;
				handles.put(key, h);
				files.put(h, f.getAbsoluteFile());
			}
			handle = h;
		}
		if (f.equals(cloud)) return new MegaNode(f, handle, MegaNode.TYPE_ROOT, folderLogin ? f.getName() : "Cloud Drive");
		if (f.equals(inbox)) return new MegaNode(f, handle, MegaNode.TYPE_INCOMING, "Inbox");
		if (f.equals(rubbish)) return new MegaNode(f, handle, MegaNode.TYPE_RUBBISH, "Rubbish Bin");
		return new MegaNode(f, handle, f.isDirectory() ? MegaNode.TYPE_FOLDER : MegaNode.TYPE_FILE, f.getName());
	}

	// a moved node (and everything below it) keeps its handle
	private static void rekey(File from, File to) {
		String a = from.getAbsolutePath(), b = to.getAbsolutePath();
		synchronized (handles) {
			for (String key : new ArrayList<String>(handles.keySet())) {
				if (key.equals(a) || key.startsWith(a + "/")) {
					Long h = handles.remove(key);
					File moved = new File(b + key.substring(a.length()));
					handles.put(moved.getAbsolutePath(), h);
					files.put(h, moved);
				}
			}
		}
	}

	private static void copyTree(File from, File to) throws IOException {
		if (from.isDirectory()) {
			if (!to.mkdir()) throw new IOException("mkdir " + to);
			String[] names = from.list();
			if (names != null) for (String name : names) copyTree(new File(from, name), new File(to, name));
		} else {
			Files.copy(from.toPath(), to.toPath());
			to.setLastModified(from.lastModified());
		}
	}

	private static boolean deleteTree(File f) {
		File[] children = f.listFiles();
		if (children != null) for (File c : children) deleteTree(c);
		return f.delete();
	}

	private static long used(File f) {
		if (f == null) return 0;
		if (f.isFile()) return f.getName().startsWith(".") ? 0 : f.length();
		long sum = 0;
		File[] children = f.listFiles();
		if (children != null) for (File c : children) sum += used(c);
		return sum;
	}
}
