/*
 * Answers QNAP File Station CGI calls over plain HTTP. Login gives a session id that every later
 * call must carry, and share paths map to sub folders of root.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for a QNAP NAS's File Station CGIs ({host}:{port}/cgi-bin/filemanager/) as
 * remote/WebFileManagerDriver uses them: wfm2Login.cgi (user, base64 password, gives sid and the
 * date format), wfm2Logout.cgi, and utilRequest.cgi funcs get_tree (shares), get_list, stat (also
 * sets mtime), createdir, rename, delete, copy, download and upload (the file's name is the last
 * part of "progress", the target path with "/" as "-"). Serves plain HTTP on a free loopback port.
 * Keeps real files in a folder: its sub folders are the shares.
 */
public class QnapFileStationServer {
	final File root;
	final String username, password;
	final Set<String> sessions = ConcurrentHashMap.newKeySet();
	public final int port;

	public QnapFileStationServer(File root, String username, String password) throws Exception {
		this.root = root;
		this.username = username;
		this.password = password;
		port = HttpsStandIn.local(this::answer);
	}

	static void status(HttpExchange x, int status, JSONObject o) throws Exception {
		HttpsStandIn.send(x, 200, "application/json", o.put("status", status).toString().getBytes(StandardCharsets.UTF_8));
	}

	File file(String path, String name) {
		return new File(new File(root, path), name == null ? "" : name);
	}

	void answer(HttpExchange x) throws Exception {
		String p = x.getRequestURI().getPath().replaceFirst("^/cgi-bin/filemanager/", "");
		Map<String, String> q = HttpsStandIn.params(x);
		if (p.equals("wfm2Login.cgi")) {
			if (!username.equals(q.get("user")) || !password.equals(new String(Base64.getDecoder().decode(q.get("pwd")), StandardCharsets.UTF_8))) {
				status(x, 3, new JSONObject());
				return;
			}
			String sid = UUID.randomUUID().toString();
			sessions.add(sid);
			// The server name, date format and time format are fixed values here, not settings
			// read from a NAS.
			status(x, 1, new JSONObject().put("sid", sid).put("username", username).put("servername", "NAS").put("dateFormat", 3).put("timeFormat", 24));
			return;
		}
		if (!sessions.contains(q.getOrDefault("sid", ""))) {
			status(x, 3, new JSONObject());
			return;
		}
		if (p.equals("wfm2Logout.cgi")) {
			sessions.remove(q.get("sid"));
			status(x, 1, new JSONObject());
			return;
		}
		String func = q.get("func");
		File f = func.equals("copy") || func.equals("download") ? file(q.get("source_path"), q.get("source_file"))
				: func.equals("createdir") || func.equals("upload") ? file(q.get("dest_path"), null)
				: func.equals("rename") ? file(q.get("path"), q.get("source_name")) : file(q.getOrDefault("path", "/"), q.get("file_name"));
		if (!f.exists()) {
			status(x, 5, new JSONObject());
			return;
		}
		switch (func) {
		case "get_tree":
			JSONArray shares = new JSONArray();
			for (File c : root.listFiles())
				if (c.isDirectory())
					shares.put(new JSONObject().put("text", c.getName()).put("id", "/" + c.getName()).put("cls", "w"));
			HttpsStandIn.send(x, 200, "application/json", shares.toString().getBytes(StandardCharsets.UTF_8));
			break;
		case "get_list":
			File[] all = f.listFiles();
			JSONArray datas = new JSONArray();
			int start = Integer.parseInt(q.get("start")), limit = Integer.parseInt(q.get("limit"));
			for (int i = start; i < Math.min(all.length, start + limit); i++)
				datas.put(new JSONObject().put("filename", all[i].getName()).put("isfolder", all[i].isDirectory() ? 1 : 0).put("filesize", "" + all[i].length())
						.put("mt", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(all[i].lastModified())).put("owner", username).put("group", "everyone"));
			HttpsStandIn.send(x, 200, "application/json", new JSONObject().put("total", all.length).put("datas", datas).toString().getBytes(StandardCharsets.UTF_8));
			break;
		case "stat":
			if ("1".equals(q.get("settime")))
				f.setLastModified(Long.parseLong(q.get("mtime")) * 1000);
			status(x, 1, new JSONObject().put("datas", new JSONArray().put(new JSONObject().put("filename", f.getName()).put("filesize", "" + f.length()))));
			break;
		case "createdir":
			new File(f, q.get("dest_folder")).mkdir();
			status(x, 1, new JSONObject());
			break;
		case "rename":
			f.renameTo(file(q.get("path"), q.get("dest_name")));
			status(x, 1, new JSONObject());
			break;
		case "delete":
			delete(f);
			status(x, 1, new JSONObject());
			break;
		case "copy":
			Files.copy(f.toPath(), file(q.get("dest_path"), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			status(x, 1, new JSONObject());
			break;
		case "download":
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			break;
		case "upload":
			String dest = q.get("dest_path").endsWith("/") ? q.get("dest_path") : q.get("dest_path") + "/";
			Files.write(new File(f, q.get("progress").substring(dest.length())).toPath(), HttpsStandIn.body(x));
			status(x, 1, new JSONObject());
			break;
		default:
			status(x, 0, new JSONObject());
		}
	}

	static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}
}
