/*
 * Routes each request by its path, with any leading /v1_2 dropped. The OAuth steps go to
 * OAuth1StandIn, and every other call must first pass its check. Ids from HttpsStandIn.id are then
 * mapped to files below root for the folder and file calls.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

/**
 * Stands in for 4shared's REST API v1.2 (api.4shared.com, upload.4shared.com) as
 * remote/FourSharedStorage uses it: OAuth 1.0a sign-in, user, folder children/files, new
 * folder, rename, delete, upload, download. Keeps real files in a folder; ids are the paths.
 */
public class FourSharedServer {
	final File root;
	final OAuth1StandIn oauth = new OAuth1StandIn();

	public FourSharedServer(File root) throws Exception {
		this.root = root;
		HttpsStandIn.serve("api.4shared.com", this::handle);
		HttpsStandIn.serve("upload.4shared.com", this::handle);
	}

	JSONObject item(File f) throws Exception {
		String rel = root.toPath().relativize(f.toPath()).toString();
		JSONObject o = new JSONObject().put("id", HttpsStandIn.id(rel)).put("name", f.getName())
				.put("modified", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(f.lastModified()));
		return f.isFile() ? o.put("size", f.length()) : o;
	}

	void handle(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = x.getRequestURI().getPath().replaceFirst("^/v1_2", "");
		if (p.equals("/oauth/initiate"))
			oauth.requestToken(x);
		else if (p.equals("/oauth/authorize"))
			oauth.signInPage(x);
		else if (p.equals("/oauth/token"))
			oauth.accessToken(x);
		else if (!oauth.allowed(x))
			return;
		else if (p.equals("/user"))
			json(x, new JSONObject().put("rootFolderId", HttpsStandIn.id("")).put("email", "user@example.com")
					.put("totalSpace", root.getTotalSpace()).put("freeSpace", root.getUsableSpace()));
		else if (p.equals("/folders") && m.equals("POST")) {
			Map<String, String> q = HttpsStandIn.params(x);
			File d = new File(file(q.get("parentId")), q.get("name"));
			d.mkdir();
			json(x, item(d));
		} else if (p.equals("/files") && m.equals("POST")) {
			Map<String, String> q = HttpsStandIn.params(x);
			File f = new File(file(q.get("folderId")), q.get("fileName"));
			Files.write(f.toPath(), HttpsStandIn.body(x));
			json(x, item(f));
		} else {
			String[] s = p.split("/");
			File f = file(s[2]);
			if (!f.exists())
				HttpsStandIn.send(x, 404, "text/plain", "not found".getBytes());
			else if (s.length == 4 && s[3].equals("download"))
				HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			else if (s.length == 4) {
				JSONArray a = new JSONArray();
				for (File c : f.listFiles())
					if (c.isDirectory() == s[3].equals("children"))
						a.put(item(c));
				json(x, new JSONObject().put(s[3].equals("children") ? "folders" : "files", a));
			} else if (m.equals("PUT")) {
				File to = new File(f.getParentFile(), HttpsStandIn.params(x).get("name"));
				f.renameTo(to);
				json(x, item(to));
			} else if (m.equals("DELETE")) {
				delete(f);
				HttpsStandIn.send(x, 200, "application/json", "{}".getBytes());
			}
		}
	}

	File file(String id) {
		return new File(root, HttpsStandIn.path(id));
	}

	static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}

	static void json(HttpExchange x, JSONObject o) throws java.io.IOException {
		HttpsStandIn.send(x, 200, "application/json", o.toString().getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}
}
