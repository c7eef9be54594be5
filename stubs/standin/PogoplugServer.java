/*
 * Answers Pogoplug service calls from the real files under root once a valtoken from loginUser is
 * given. File ids are paths relative to root.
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
 * Stands in for the Pogoplug service API (service.pogoplug.com/svc/api) as remote/PogoplugProvider
 * uses it: loginUser, getUser, listDevices, listServices (one device "Pogoplug" with one service
 * "Files" whose apiurl is this host), listFiles, getFile, createFile (file or folder), removeFile,
 * copyFile with transferProgress, and the files/{valtoken}/... download (GET) and upload (PUT).
 * Keeps real files in a folder (the service's root); file ids are the paths. Every call must carry
 * a valtoken it gave.
 */
public class PogoplugServer {
	final File root;
	final String email, password;
	final Set<String> tokens = ConcurrentHashMap.newKeySet();

	public PogoplugServer(File root, String email, String password) throws Exception {
		this.root = root;
		this.email = email;
		this.password = password;
		HttpsStandIn.serve("service.pogoplug.com", this::answer);
	}

	static void json(HttpExchange x, JSONObject o) throws java.io.IOException {
		HttpsStandIn.send(x, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void error(HttpExchange x, int status, String ecode, String message) throws Exception {
		HttpsStandIn.send(x, status, "application/json", new JSONObject().put("HB-EXCEPTION", new JSONObject().put("ecode", ecode).put("message", message))
				.toString().getBytes(StandardCharsets.UTF_8));
	}

	File file(String id) {
		return id == null ? root : new File(root, HttpsStandIn.path(id));
	}

	JSONObject item(File f) throws Exception {
		JSONObject o = new JSONObject().put("name", f.getName()).put("fileid", HttpsStandIn.id(root.toPath().relativize(f.toPath()).toString()))
				.put("type", f.isDirectory() ? 1 : 0).put("mtime", "" + f.lastModified()).put("ctime", "" + f.lastModified());
		return f.isFile() ? o.put("size", "" + f.length()).put("mimetype", "application/octet-stream") : o;
	}

	void answer(HttpExchange x) throws Exception {
		String p = x.getRequestURI().getPath().replaceFirst("^/svc/api/", "");
		Map<String, String> q = HttpsStandIn.params(x);
		if (p.equals("loginUser")) {
			if (!email.equals(q.get("email")) || !password.equals(q.get("password"))) {
				error(x, 401, "606", "Invalid credentials");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			json(x, new JSONObject().put("valtoken", token).put("user", user()));
			return;
		}
		String[] s = p.split("/");
		if (!tokens.contains(s[0].equals("files") ? s[1] : q.getOrDefault("valtoken", ""))) {
			error(x, 401, "606", "Not logged in");
			return;
		}
		if (s[0].equals("files")) {
			File f = file(s[4]);
			if (x.getRequestMethod().equals("PUT")) {
				Files.write(f.toPath(), HttpsStandIn.body(x));
				json(x, new JSONObject().put("file", item(f)));
			} else
				HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			return;
		}
		File parent = file(q.get("parentid")), f = q.containsKey("fileid") ? file(q.get("fileid")) : null;
		if (!parent.isDirectory() || f != null && !f.exists()) {
			error(x, 404, "804", "File not found");
			return;
		}
		switch (p) {
		case "getUser":
			json(x, new JSONObject().put("user", user()));
			break;
		case "listDevices":
			// This stub always reports one fixed device whatever the account holds, where the real
			// service lists the user's own devices.
			json(x, new JSONObject().put("devices", new JSONArray().put(new JSONObject().put("name", "Pogoplug").put("deviceid", "d1").put("version", "1").put("ownerid", "u1"))));
			break;
		case "listServices":
			json(x, new JSONObject().put("services", new JSONArray().put(new JSONObject().put("name", "Files").put("serviceid", "s1").put("deviceid", q.get("deviceid"))
					.put("version", "1").put("apiurl", "https://service.pogoplug.com/svc/api/").put("space", (root.getTotalSpace() - root.getUsableSpace()) + "/" + root.getTotalSpace()))));
			break;
		case "listFiles":
			File[] all = parent.listFiles();
			JSONArray files = new JSONArray();
			int count = Integer.parseInt(q.get("maxcount")), from = Integer.parseInt(q.get("pageoffset")) * count;
			for (int i = from; i < Math.min(all.length, from + count); i++)
				files.put(item(all[i]));
			json(x, new JSONObject().put("totalcount", "" + all.length).put("files", files));
			break;
		case "getFile":
			json(x, new JSONObject().put("file", item(f)));
			break;
		case "createFile":
			File created = new File(parent, q.get("filename"));
			if (q.get("type").equals("1"))
				created.mkdir();
			else if (!created.exists())
				created.createNewFile();
			json(x, new JSONObject().put("file", item(created)));
			break;
		case "removeFile":
			delete(f);
			json(x, new JSONObject());
			break;
		case "copyFile":
			Files.copy(f.toPath(), file(q.get("dstfileid")).toPath(), StandardCopyOption.REPLACE_EXISTING);
			// The copy is already finished before this answer. transferProgress below therefore
			// always reports done with one file, whatever progress id it gets.
			json(x, new JSONObject().put("progressid", UUID.randomUUID().toString()));
			break;
		case "transferProgress":
			json(x, new JSONObject().put("done", "1").put("filecount", 1));
			break;
		default:
			error(x, 400, "400", "Unknown call " + p);
		}
	}

	JSONObject user() throws Exception {
		return new JSONObject().put("email", email).put("screenname", "me").put("userid", "u1").put("locale", "en_US");
	}

	static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}
}
