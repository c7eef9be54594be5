/*
 * Serves the WebAPI over plain HTTP on loopback. query.cgi and auth.cgi need no session, every
 * other call must carry an _sid from a login, and calls are dispatched on api plus method.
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
 * Stands in for a Synology NAS's WebAPI ({host}:{port}/webapi/) as
 * remote/SynologyFileStationDriver uses it: SYNO.API.Info query (paths and versions), SYNO.API.Auth
 * login (sid), and the FileStation APIs List (list_share, list, getinfo), Upload (multipart, keeps
 * mtime), CreateFolder, Delete, Rename, Download, CopyMove (start, status) and Info. Serves plain HTTP
 * on a free loopback port. Keeps real files in a folder: its sub folders are the shared folders.
 */
public class SynologyFileStationServer {
	final File root;
	final String username, password;
	final Set<String> sessions = ConcurrentHashMap.newKeySet();
	public final int port;

	public SynologyFileStationServer(File root, String username, String password) throws Exception {
		this.root = root;
		this.username = username;
		this.password = password;
		port = HttpsStandIn.local(this::answer);
	}

	static void reply(HttpExchange x, Object data) throws Exception {
		HttpsStandIn.send(x, 200, "application/json", new JSONObject().put("success", true).put("data", data).toString().getBytes(StandardCharsets.UTF_8));
	}

	static void error(HttpExchange x, int code) throws Exception {
		HttpsStandIn.send(x, 200, "application/json", new JSONObject().put("success", false).put("error", new JSONObject().put("code", code))
				.toString().getBytes(StandardCharsets.UTF_8));
	}

	/** A parameter given as a JSON string or a one-element JSON array, as the client sends them. */
	static String value(String v) throws Exception {
		return v == null ? null : new JSONArray(v.startsWith("[") ? v : "[" + v + "]").getString(0);
	}

	JSONObject item(File f) throws Exception {
		long t = f.lastModified() / 1000;
		// The additional fields are always sent, whether or not the request asked for them, and
		// the owner and permission values are fixed.
		JSONObject extra = new JSONObject().put("size", f.isFile() ? f.length() : 0).put("time", new JSONObject().put("mtime", t).put("crtime", t).put("atime", t))
				.put("owner", new JSONObject().put("user", username).put("group", "users").put("uid", 1026).put("gid", 100)).put("perm", new JSONObject().put("posix", 755));
		return new JSONObject().put("name", f.getName()).put("path", "/" + root.toPath().relativize(f.toPath())).put("isdir", f.isDirectory()).put("additional", extra);
	}

	void answer(HttpExchange x) throws Exception {
		String p = x.getRequestURI().getPath().replaceFirst("^/webapi/", "");
		Map<String, String> q = HttpsStandIn.params(x);
		if (p.equals("query.cgi")) {
			JSONObject apis = new JSONObject().put("SYNO.API.Info", new JSONObject().put("path", "query.cgi").put("minVersion", 1).put("maxVersion", 1))
					.put("SYNO.API.Auth", new JSONObject().put("path", "auth.cgi").put("minVersion", 1).put("maxVersion", 3));
			for (String api : new String[]{"Info", "List", "Upload", "CreateFolder", "Delete", "Rename", "Download", "CopyMove"})
				apis.put("SYNO.FileStation." + api, new JSONObject().put("path", api.equals("Upload") ? "api_upload.cgi" : "entry.cgi").put("minVersion", 1).put("maxVersion", 2));
			reply(x, apis);
			return;
		}
		if (p.equals("auth.cgi")) {
			if (!username.equals(q.get("account")) || !password.equals(q.get("passwd"))) {
				error(x, 400);
				return;
			}
			String sid = UUID.randomUUID().toString();
			sessions.add(sid);
			reply(x, new JSONObject().put("sid", sid));
			return;
		}
		if (!sessions.contains(q.getOrDefault("_sid", ""))) {
			error(x, 106);
			return;
		}
		Map<String, byte[]> parts = p.equals("api_upload.cgi") ? HttpsStandIn.multipart(x) : null;
		if (parts != null)
			for (String k : new String[]{"api", "method", "path", "mtime"})
				if (parts.containsKey(k))
					q.put(k, new String(parts.get(k), StandardCharsets.UTF_8));
		String call = q.get("api") + "." + q.get("method");
		String path = parts != null ? q.get("path") : value(q.containsKey("folder_path") ? q.get("folder_path") : q.get("path"));
		File f = path == null ? root : new File(root, path);
		if (!f.exists() && !call.equals("SYNO.FileStation.List.getinfo")) {
			error(x, 408);
			return;
		}
		switch (call) {
		case "SYNO.FileStation.Info.get":
			reply(x, new JSONObject().put("hostname", "nas").put("is_manager", true).put("support_sharing", true).put("support_virtual", "cifs,iso"));
			break;
		case "SYNO.FileStation.List.list_share":
		case "SYNO.FileStation.List.list":
			File[] all = f.listFiles();
			JSONArray items = new JSONArray();
			// In the real API a limit of 0 lists every file, but here it lists none.
			int offset = Integer.parseInt(q.get("offset")), limit = Integer.parseInt(q.get("limit"));
			for (int i = offset; i < Math.min(all.length, offset + limit); i++)
				if (all[i].isDirectory() || f != root)
					items.put(item(all[i]));
			reply(x, new JSONObject().put("total", all.length).put("offset", offset).put(f == root ? "shares" : "files", items));
			break;
		case "SYNO.FileStation.List.getinfo":
			reply(x, new JSONObject().put("files", new JSONArray().put(f.exists() ? item(f) : new JSONObject().put("path", path).put("code", 408))));
			break;
		case "SYNO.FileStation.Upload.upload":
			File up = new File(f, new String(parts.get("file.filename"), StandardCharsets.UTF_8));
			// The file is always written over, and no overwrite or create_parents parameter is
			// consulted.
			Files.write(up.toPath(), parts.get("file"));
			if (q.containsKey("mtime"))
				up.setLastModified(Long.parseLong(q.get("mtime")));
			reply(x, new JSONObject());
			break;
		case "SYNO.FileStation.CreateFolder.create":
			File d = new File(f, value(q.get("name")));
			d.mkdirs();
			reply(x, new JSONObject().put("folders", new JSONArray().put(item(d))));
			break;
		case "SYNO.FileStation.Delete.delete":
			delete(f);
			reply(x, new JSONObject());
			break;
		case "SYNO.FileStation.Rename.rename":
			File renamed = new File(f.getParentFile(), value(q.get("name")));
			f.renameTo(renamed);
			reply(x, new JSONObject().put("files", new JSONArray().put(item(renamed))));
			break;
		case "SYNO.FileStation.Download.download":
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			break;
		case "SYNO.FileStation.CopyMove.start":
			// The copy or move finishes before the task id is returned, and status always reports
			// it finished with zero sizes. The real task runs in the background.
			File dest = new File(new File(root, value(q.get("dest_folder_path"))), f.getName());
			if ("true".equals(q.get("remove_src")))
				Files.move(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			else
				Files.copy(f.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
			reply(x, new JSONObject().put("taskid", "FileStation_" + UUID.randomUUID()));
			break;
		case "SYNO.FileStation.CopyMove.status":
			reply(x, new JSONObject().put("finished", true).put("processed_size", 0).put("total", 0));
			break;
		default:
			error(x, 103);
		}
	}

	static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}
}
