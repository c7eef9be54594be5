/*
 * Answers pCloud API calls from the real files under root. Every call after the digest login must
 * carry an auth token. Folder and file ids are paths relative to root, with root as "0", unlike
 * pCloud, whose ids are numbers.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for pCloud's HTTP JSON API (api.pcloud.com, downloads at c1.pcloud.com) as remote/PCloud
 * uses it: digest login (getdigest, then userinfo with getauth and the password digest), user info,
 * listfolder, createfolder, renamefolder, deletefolderrecursive, copyfile, renamefile, deletefile,
 * getfilelink and uploadfile. Keeps real files in a folder; folder "0" is the folder itself, other
 * ids are the paths. Calls after login must carry an auth token it gave.
 */
public class PCloudServer {
	final File root;
	final String username, password;
	final Set<String> digests = ConcurrentHashMap.newKeySet(), tokens = ConcurrentHashMap.newKeySet();

	public PCloudServer(File root, String username, String password) throws Exception {
		this.root = root;
		this.username = username;
		this.password = password;
		HttpsStandIn.serve("api.pcloud.com", this::answer);
		HttpsStandIn.serve("c1.pcloud.com", this::answer);
	}

	static String sha1(String s) throws Exception {
		return String.format("%040x", new BigInteger(1, MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8))));
	}

	String id(File f) {
		return f.equals(root) ? "0" : HttpsStandIn.id(root.toPath().relativize(f.toPath()).toString());
	}

	File file(String id) {
		return id == null || id.equals("0") ? root : new File(root, HttpsStandIn.path(id));
	}

	JSONObject metadata(File f) throws Exception {
		String date = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(f.lastModified());
		JSONObject o = new JSONObject().put("name", f.getName()).put("isfolder", f.isDirectory()).put("created", date).put("modified", date);
		return f.isDirectory() ? o.put("folderid", id(f)) : o.put("fileid", id(f)).put("size", f.length()).put("contenttype", "application/octet-stream");
	}

	static void result(HttpExchange x, JSONObject o) throws Exception {
		HttpsStandIn.send(x, 200, "application/json", o.put("result", 0).toString().getBytes(StandardCharsets.UTF_8));
	}

	static void error(HttpExchange x, int result, String error) throws java.io.IOException {
		HttpsStandIn.send(x, 200, "application/json", ("{\"result\":" + result + ",\"error\":\"" + error + "\"}").getBytes());
	}

	void answer(HttpExchange x) throws Exception {
		String p = x.getRequestURI().getPath();
		if (x.getRequestHeaders().getFirst("Host").startsWith("c1.")) {
			File f = file(p.split("/")[1]);
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			return;
		}
		Map<String, String> q = HttpsStandIn.params(x);
		if (p.equals("/getdigest")) {
			String digest = UUID.randomUUID().toString();
			digests.add(digest);
			result(x, new JSONObject().put("digest", digest));
			return;
		}
		if (p.equals("/userinfo") && q.containsKey("getauth")) {
			if (!username.equals(q.get("username")) || !digests.remove(q.getOrDefault("digest", ""))
					|| !sha1(password + sha1(username.toLowerCase()) + q.get("digest")).equals(q.get("passworddigest"))) {
				error(x, 2000, "Log in failed.");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.add(token);
			result(x, new JSONObject().put("auth", token).put("email", username));
			return;
		}
		if (!tokens.contains(q.getOrDefault("auth", ""))) {
			error(x, 1000, "Log in required.");
			return;
		}
		File folder = file(q.get("folderid")), f = q.containsKey("fileid") ? file(q.get("fileid")) : null, to = file(q.get("tofolderid"));
		if (!folder.isDirectory() || f != null && !f.isFile()) {
			error(x, f == null ? 2005 : 2009, f == null ? "Directory does not exist." : "File not found.");
			return;
		}
		switch (p) {
		case "/userinfo":
			// The registration date and language are fixed values here. The quota is the total and
			// used space of root's disk, not the account's quota.
			result(x, new JSONObject().put("email", username).put("registered", "Thu, 01 Jan 2015 00:00:00 +0000").put("language", "en")
					.put("quota", root.getTotalSpace()).put("usedquota", root.getTotalSpace() - root.getUsableSpace()));
			break;
		case "/listfolder":
			JSONArray contents = new JSONArray();
			for (File c : folder.listFiles())
				contents.put(metadata(c));
			result(x, new JSONObject().put("metadata", metadata(folder).put("contents", contents)));
			break;
		case "/createfolder":
			File d = new File(folder, q.get("name"));
			d.mkdir();
			result(x, new JSONObject().put("metadata", metadata(d)));
			break;
		case "/renamefolder":
		case "/renamefile":
			File moved = new File(to, q.get("toname"));
			Files.move((f != null ? f : folder).toPath(), moved.toPath());
			result(x, new JSONObject().put("metadata", metadata(moved)));
			break;
		case "/deletefolderrecursive":
		case "/deletefile":
			delete(f != null ? f : folder);
			result(x, new JSONObject());
			break;
		case "/copyfile":
			File copy = new File(to, q.get("toname"));
			Files.copy(f.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			result(x, new JSONObject().put("metadata", metadata(copy)));
			break;
		case "/getfilelink":
			result(x, new JSONObject().put("hosts", new JSONArray().put("c1.pcloud.com")).put("path", "/" + id(f) + "/" + f.getName()));
			break;
		case "/uploadfile":
			Map<String, byte[]> parts = HttpsStandIn.multipart(x);
			File up = new File(file(new String(parts.get("folderid"), StandardCharsets.UTF_8)), new String(parts.get("file.filename"), StandardCharsets.UTF_8));
			Files.write(up.toPath(), parts.get("file"));
			result(x, new JSONObject().put("metadata", new JSONArray().put(metadata(up))));
			break;
		default:
			error(x, 2000, "Unknown method " + p);
		}
	}

	static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}
}
