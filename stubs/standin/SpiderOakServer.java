/*
 * Answers one user's storage requests from a folder on disk. The user's root gives a JSON user
 * document, a sub folder gives its dirs and files, and a plain file gives its bytes.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;

/**
 * Stands in for SpiderOak's read-only storage API (spideroak.com/storage/{base64 user}/) as
 * remote/SpiderOakRemote uses it, with HTTP Basic authentication: the user document (stats and
 * devices, or the "syncfolder" of a Hive account), folder documents (dirs and files) and file
 * downloads. Keeps real files in a folder: its sub folders are the devices; the "syncfolder" is the
 * device named "SpiderOak Hive".
 */
public class SpiderOakServer {
	final File root;
	final String username, password;

	public SpiderOakServer(File root, String username, String password) throws Exception {
		this.root = root;
		this.username = username;
		this.password = password;
		HttpsStandIn.serve("spideroak.com", this::answer);
	}

	static String url(File f) throws Exception {
		return URLEncoder.encode(f.getName(), "UTF-8").replace("+", "%20") + (f.isDirectory() ? "/" : "");
	}

	void answer(HttpExchange x) throws Exception {
		String user = Base64.getEncoder().encodeToString(username.getBytes(StandardCharsets.UTF_8));
		String auth = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		String prefix = "/storage/" + user + "/", p = x.getRequestURI().getRawPath();
		if (!auth.equals(x.getRequestHeaders().getFirst("Authorization")) || !p.startsWith(prefix)) {
			x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"SpiderOak\"");
			HttpsStandIn.send(x, 401, "text/plain", "authentication required".getBytes());
			return;
		}
		File f = new File(root, URLDecoder.decode(p.substring(prefix.length()).replace("+", "%2B"), "UTF-8"));
		if (!f.exists()) {
			HttpsStandIn.send(x, 404, "text/plain", "not found".getBytes());
			return;
		}
		if (f.isFile()) {
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			return;
		}
		JSONObject o = new JSONObject();
		JSONArray dirs = new JSONArray(), files = new JSONArray();
		for (File c : f.listFiles())
			if (c.isDirectory())
				dirs.put(new JSONArray().put(c.getName() + "/").put(url(c)));
			else
				files.put(new JSONObject().put("name", c.getName()).put("url", url(c)).put("size", c.length()).put("mtime", c.lastModified() / 1000));
		if (f.equals(root)) {
			// The first and last name are the same fixed pair for every account, where the real
			// service reports the account holder's own.
			o.put("stats", new JSONObject().put("firstname", "Me").put("lastname", "Example").put("devices", dirs.length())
					.put("size_for_robots", root.getTotalSpace()).put("backupsize_for_robots", root.getTotalSpace() - root.getUsableSpace()));
			o.put("devices", dirs);
			File hive = new File(root, "SpiderOak Hive");
			if (hive.isDirectory())
				o.put("syncfolder", new JSONObject().put("name", hive.getName()).put("url", url(hive)).put("mtime", hive.lastModified() / 1000));
		} else
			o.put("dirs", dirs).put("files", files);
		HttpsStandIn.send(x, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}
}
