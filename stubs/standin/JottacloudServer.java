package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stands in for Jottacloud's JFS REST interface (www.jottacloud.com/jfs/&lt;user&gt;/, XML replies,
 * Basic auth) as remote/JottacloudRemote uses it: the user (devices), a device (mount points), a
 * folder (folders and files with their current revision), ?mode=bin downloads, ?mkDir, ?dl, ?dlDir,
 * ?mv, ?mvDir and multipart uploads. One login (its part before "@" names the root); keeps real files
 * in a folder: devices are its folders, mount points their folders, then folders and files.
 */
public class JottacloudServer {
	final File root;
	final String login, password, user;

	public JottacloudServer(File root, String login, String password) throws Exception {
		this.root = root;
		this.login = login;
		this.password = password;
		user = login.split("@")[0];
		HttpsStandIn.serve("www.jottacloud.com", this::answer);
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String time(File f) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd-'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(f.lastModified());
	}

	static long size(File f) throws Exception {
		return Files.walk(f.toPath()).mapToLong(p -> p.toFile().isFile() ? p.toFile().length() : 0).sum();
	}

	String xml(File f) throws Exception {
		int depth = root.toPath().relativize(f.toPath()).toString().isEmpty() ? 0 : root.toPath().relativize(f.toPath()).getNameCount();
		if (f.isFile())
			return file(f);
		File[] all = f.listFiles();
		Arrays.sort(all);
		String x = "";
		if (depth == 0) {
			// The account type is always unlimited and the capacity is the disk size of root,
			// whatever plan the signed-in account has.
			x = "<user><username>" + esc(user) + "</username><account-type>unlimited</account-type><capacity>" + root.getTotalSpace() + "</capacity><usage>"
					+ size(root) + "</usage><devices>";
			for (File d : all)
				x += "<device><name>" + esc(d.getName()) + "</name><type>JOTTA</type><sid>" + HttpsStandIn.id(d.getName()) + "</sid><size>" + size(d)
						+ "</size><modified>" + time(d) + "</modified></device>";
			return x + "</devices></user>";
		}
		if (depth == 1) {
			x = "<device><name>" + esc(f.getName()) + "</name><mountPoints>";
			for (File d : all)
				x += "<mountPoint><name>" + esc(d.getName()) + "</name><size>" + size(d) + "</size><modified>" + time(d) + "</modified></mountPoint>";
			return x + "</mountPoints></device>";
		}
		x = "<folder name=\"" + esc(f.getName()) + "\"><folders>";
		for (File d : all)
			if (d.isDirectory())
				x += "<folder name=\"" + esc(d.getName()) + "\"/>";
		x += "</folders><files>";
		for (File d : all)
			if (d.isFile())
				x += file(d);
		return x + "</files></folder>";
	}

	String file(File f) throws Exception {
		byte[] data = Files.readAllBytes(f.toPath());
		// Every file shows a single revision, number 1 and COMPLETED, even after it is
		// overwritten; the real service counts each upload as a new revision and reports
		// unfinished uploads as incomplete.
		return "<file name=\"" + esc(f.getName()) + "\" uuid=\"" + HttpsStandIn.id(f.getPath()) + "\"><currentRevision><number>1</number><state>COMPLETED</state><created>"
				+ time(f) + "</created><modified>" + time(f) + "</modified><mime>application/octet-stream</mime><size>" + data.length + "</size><md5>"
				+ String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(data))) + "</md5></currentRevision></file>";
	}

	void answer(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = x.getRequestURI().getPath(), auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.equals("Basic " + Base64.getEncoder().encodeToString((login + ":" + password).getBytes(StandardCharsets.UTF_8)))) {
			x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"JFS\"");
			HttpsStandIn.send(x, 401, "text/plain", "Unauthorized".getBytes());
			return;
		}
		if (!p.startsWith("/jfs/" + user + "/")) {
			HttpsStandIn.send(x, 403, "text/plain", "Forbidden".getBytes());
			return;
		}
		File f = new File(root, p.substring(user.length() + 6));
		String query = x.getRequestURI().getRawQuery() == null ? "" : x.getRequestURI().getRawQuery();
		String target = query.contains("=") && (query.startsWith("mv=") || query.startsWith("mvDir="))
				? URLDecoder.decode(query.substring(query.indexOf('=') + 1).replace("+", "%2B"), "UTF-8") : null;
		if (m.equals("POST") && query.startsWith("mkDir=")) {
			f.mkdirs();
		} else if (m.equals("POST") && query.isEmpty()) {
			Map<String, byte[]> parts = HttpsStandIn.multipart(x);
			if (!f.getParentFile().isDirectory()) {
				HttpsStandIn.send(x, 404, "text/plain", "Not Found".getBytes());
				return;
			}
			Files.write(f.toPath(), parts.get("file"));
		} else if (!f.exists()) {
			HttpsStandIn.send(x, 404, "application/xml", "<error><code>404</code><message>no.jotta.backup.errors.NoSuchPathException</message></error>".getBytes());
			return;
		} else if (m.equals("GET") && query.startsWith("mode=bin")) {
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			return;
		} else if (m.equals("POST") && (query.startsWith("dl=") || query.startsWith("dlDir="))) {
			String gone = xml(f);
			// The path is removed from disk at once, files before their folders, whereas the real
			// service's dl call puts deleted items in its trash.
			Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			HttpsStandIn.send(x, 200, "application/xml", gone.getBytes(StandardCharsets.UTF_8));
			return;
		} else if (m.equals("POST") && target != null) {
			File to = new File(root, target.replaceFirst("^/" + java.util.regex.Pattern.quote(user) + "/", ""));
			to.getParentFile().mkdirs();
			f.renameTo(to);
			f = to;
		}
		HttpsStandIn.send(x, 200, "application/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml(f)).getBytes(StandardCharsets.UTF_8));
	}
}
