/*
 * Answers Seafile Web API calls over plain HTTP after a token login. Libraries are sub folders of
 * root, and their ids are made from their names, unlike Seafile, whose library ids are UUIDs.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a Seafile server's Web API v2 ({host}:{port}/api2/) as remote/SeafileConnection uses
 * it: ping, auth-token (username, password), auth/ping, account/info, libraries (list, create, get,
 * unlock, delete), dir (list, mkdir, rename, delete), file (download link, rename, delete),
 * fileops/copy, and the upload link with its multipart upload (filename, parent_dir, file); the
 * links point at /seafhttp/ on this server. Serves plain HTTP on a free loopback port. Keeps real
 * files in a folder: its sub folders are the libraries; library ids are their names.
 */
public class SeafileServer {
	final File root;
	final String username, password;
	final Set<String> tokens = ConcurrentHashMap.newKeySet();
	final Map<String, File> links = new ConcurrentHashMap<>();
	public final int port;

	public SeafileServer(File root, String username, String password) throws Exception {
		this.root = root;
		this.username = username;
		this.password = password;
		port = HttpsStandIn.local(this::answer);
	}

	static void json(HttpExchange x, int code, Object o) throws java.io.IOException {
		HttpsStandIn.send(x, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	String link(File f) {
		String token = UUID.randomUUID().toString();
		links.put(token, f);
		return "\"http://127.0.0.1:" + port + "/seafhttp/" + token + "\"";
	}

	JSONObject library(File r) throws Exception {
		// Size is always 0 and encrypted always false here, where Seafile reports each library's
		// own size and encryption.
		return new JSONObject().put("id", HttpsStandIn.id(r.getName())).put("name", r.getName()).put("mtime", r.lastModified() / 1000)
				.put("owner", username).put("size", 0).put("encrypted", false).put("type", "repo");
	}

	void answer(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
		Map<String, String> q = p.startsWith("/seafhttp/") ? null : HttpsStandIn.params(x);
		if (p.startsWith("/seafhttp/")) {
			File f = links.remove(p.substring(10));
			if (f == null)
				json(x, 404, "\"link expired\"");
			else if (m.equals("GET"))
				HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			else {
				Map<String, byte[]> parts = HttpsStandIn.multipart(x);
				String name = new String(parts.containsKey("filename") ? parts.get("filename") : parts.get("file.filename"), StandardCharsets.UTF_8);
				File to = new File(new File(f, new String(parts.get("parent_dir"), StandardCharsets.UTF_8)), name);
				Files.write(to.toPath(), parts.get("file"));
				json(x, 200, "\"" + HttpsStandIn.id(name) + "\"");
			}
			return;
		}
		p = p.replaceFirst("^/api2/", "");
		if (p.equals("ping/")) {
			json(x, 200, "\"pong\"");
			return;
		}
		if (p.equals("auth-token/")) {
			if (!username.equals(q.get("username")) || !password.equals(q.get("password"))) {
				json(x, 400, new JSONObject().put("non_field_errors", new JSONArray().put("Unable to login with provided credentials.")));
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			json(x, 200, new JSONObject().put("token", token));
			return;
		}
		String auth = x.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !tokens.contains(auth.replaceFirst("^Token ", ""))) {
			json(x, 401, new JSONObject().put("detail", "Invalid token"));
			return;
		}
		if (p.equals("auth/ping/")) {
			json(x, 200, "\"pong\"");
			return;
		}
		if (p.equals("account/info/")) {
			json(x, 200, new JSONObject().put("email", username).put("total", root.getTotalSpace()).put("usage", root.getTotalSpace() - root.getUsableSpace()));
			return;
		}
		if (p.equals("repos/")) {
			if (m.equals("POST")) {
				File r = new File(root, q.get("name"));
				r.mkdir();
				json(x, 200, new JSONObject().put("repo_id", HttpsStandIn.id(r.getName())).put("repo_name", r.getName()));
			} else {
				JSONArray all = new JSONArray();
				for (File r : root.listFiles())
					if (r.isDirectory())
						all.put(library(r));
				json(x, 200, all);
			}
			return;
		}
		String[] s = p.split("/");
		File repo = new File(root, HttpsStandIn.path(s[1])), f = new File(repo, q.getOrDefault("p", "/"));
		String call = s.length > 2 ? s[2] : "";
		if (!repo.isDirectory() || !f.exists() && !(call.equals("dir") && "mkdir".equals(q.get("operation")))) {
			json(x, 404, new JSONObject().put("error_msg", "Folder or file not found."));
			return;
		}
		if (call.equals("") && m.equals("DELETE")) {
			delete(repo);
			json(x, 200, "\"success\"");
		} else if (call.equals(""))
			json(x, 200, m.equals("POST") ? "\"success\"" : library(repo).toString());
		else if (call.equals("dir") && m.equals("GET")) {
			JSONArray all = new JSONArray();
			for (File c : f.listFiles())
				all.put(new JSONObject().put("name", c.getName()).put("type", c.isDirectory() ? "dir" : "file").put("size", c.isFile() ? c.length() : 0)
						.put("mtime", c.lastModified() / 1000).put("id", HttpsStandIn.id(c.getName())));
			json(x, 200, all);
		} else if ((call.equals("dir") || call.equals("file")) && m.equals("DELETE")) {
			delete(f);
			json(x, 200, "\"success\"");
		} else if ((call.equals("dir") || call.equals("file")) && m.equals("POST")) {
			if (q.get("operation").equals("mkdir"))
				f.mkdir();
			else
				f.renameTo(new File(f.getParentFile(), q.get("newname")));
			json(x, 200, "\"success\"");
		} else if (call.equals("file"))
			json(x, 200, link(f));
		else if (call.equals("upload-link"))
			json(x, 200, link(repo));
		else if (call.equals("fileops")) {
			File from = f.isDirectory() ? new File(f, q.get("file_names")) : f;
			File to = new File(new File(root, HttpsStandIn.path(q.get("dst_repo"))), q.get("dst_dir"));
			Files.copy(from.toPath(), (to.isDirectory() ? new File(to, from.getName()) : to).toPath(), StandardCopyOption.REPLACE_EXISTING);
			json(x, 200, "\"success\"");
		} else
			json(x, 400, new JSONObject().put("error_msg", "Unknown call " + p));
	}

	static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}
}
