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
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for MediaFire's API 1.5 (www.mediafire.com/api/1.5) as remote/MediaFireDriver uses it:
 * session token by e-mail and password, user info, folder content (folders, then files), folder and
 * file info, create/rename/delete folder, copy/rename/delete file, direct download links and the
 * simple upload. Keeps real files in a folder; keys are the paths. Signed calls must carry a session
 * token it gave and the call signature MediaFire defines (MD5 of secret key mod 256, time, and the
 * URL from /api on); the key is never rolled (new_key "no").
 */
public class MediaFireServer {
	final File root;
	final String email, password;
	final long secretKey = 1000;
	final String time = "1700000000.0000";
	final Set<String> sessions = ConcurrentHashMap.newKeySet();

	public MediaFireServer(File root, String email, String password) throws Exception {
		this.root = root;
		this.email = email;
		this.password = password;
		HttpsStandIn.serve("www.mediafire.com", this::answer);
	}

	static String md5(String s) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
	}

	/**
	 * Keys are derived from the path under root, so renaming or moving an item changes its key;
	 * MediaFire keeps quick and folder keys stable across renames.
	 */
	String key(File f) {
		return HttpsStandIn.id(root.toPath().relativize(f.toPath()).toString());
	}

	File byKey(String key) {
		return key == null ? root : new File(root, HttpsStandIn.path(key));
	}

	File byPath(String path) {
		return path == null ? root : new File(root, path);
	}

	void reply(HttpExchange x, JSONObject r) throws Exception {
		HttpsStandIn.send(x, 200, "application/json", new JSONObject().put("response", r.put("result", "Success").put("new_key", "no"))
				.toString().getBytes(StandardCharsets.UTF_8));
	}

	void error(HttpExchange x, int code, String message) throws Exception {
		HttpsStandIn.send(x, code, "application/json", new JSONObject().put("response", new JSONObject().put("result", "Error")
				.put("message", message).put("new_key", "no")).toString().getBytes(StandardCharsets.UTF_8));
	}

	void answer(HttpExchange x) throws Exception {
		String p = x.getRequestURI().getPath(), raw = x.getRequestURI().getRawPath() + "?" + x.getRequestURI().getRawQuery();
		if (p.startsWith("/download/")) {
			File f = byKey(p.split("/")[2]);
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			return;
		}
		Map<String, String> q = HttpsStandIn.params(x);
		String call = p.replaceFirst("^/api/1\\.5/", "");
		if (call.equals("user/get_session_token.php")) {
			// Only email and password are compared; the application id and SHA-1 signature
			// MediaFire requires on this call are not checked.
			if (!email.equals(q.get("email")) || !password.equals(q.get("password"))) {
				error(x, 403, "The Credentials you entered are invalid");
				return;
			}
			String token = UUID.randomUUID().toString();
			sessions.add(token);
			reply(x, new JSONObject().put("session_token", token).put("secret_key", secretKey).put("time", time));
			return;
		}
		String signature = raw.replaceAll(".*[?&]signature=([0-9a-f]+).*", "$1");
		if (!sessions.contains(q.getOrDefault("session_token", "")) || !signature.equals(md5(secretKey % 256 + time + raw.replace("&signature=" + signature, "")))) {
			error(x, 403, "The signature or session token is invalid");
			return;
		}
		File folder = call.startsWith("folder/") ? byPath(call.equals("folder/create.php") ? q.get("parent_path") : q.get("folder_path")) : null;
		File file = q.containsKey("quick_key") ? byKey(q.get("quick_key")) : byPath(q.get("file_path"));
		if (folder != null && !call.equals("folder/create.php") && !folder.isDirectory() || call.startsWith("file/") && !file.isFile()) {
			error(x, 404, "Unknown or invalid key");
			return;
		}
		switch (call) {
		case "user/get_info.php":
			reply(x, new JSONObject().put("user_info", new JSONObject().put("email", email).put("display_name", email).put("created", "2020-01-01 00:00:00")
					.put("storage_limit", root.getTotalSpace()).put("used_storage_size", root.getTotalSpace() - root.getUsableSpace())));
			break;
		case "folder/get_content.php":
			JSONArray items = new JSONArray();
			// All children come back in one reply, and any chunk parameter is ignored; the real
			// call returns them in chunks.
			for (File c : folder.listFiles())
				if (c.isDirectory() && q.get("content_type").equals("folders"))
					items.put(new JSONObject().put("name", c.getName()).put("folderkey", key(c)).put("created", "2020-01-01 00:00:00"));
				else if (c.isFile() && q.get("content_type").equals("files"))
					items.put(new JSONObject().put("filename", c.getName()).put("quickkey", key(c)).put("size", c.length()).put("permissions", 1)
							.put("mimetype", "application/octet-stream").put("created", "2020-01-01 00:00:00"));
			reply(x, new JSONObject().put("folder_content", new JSONObject().put(q.get("content_type"), items)));
			break;
		case "folder/get_info.php":
			reply(x, new JSONObject().put("folder_info", new JSONObject().put("folderkey", key(folder)).put("name", folder.getName())));
			break;
		case "folder/create.php":
			new File(folder, q.get("foldername")).mkdirs();
			reply(x, new JSONObject().put("folder_key", key(new File(folder, q.get("foldername")))));
			break;
		case "folder/delete.php":
		case "file/delete.php":
			// Deletion is immediate and recursive, where MediaFire moves deleted files and folders
			// to its trash.
			delete(folder != null ? folder : file);
			reply(x, new JSONObject());
			break;
		case "folder/update.php":
			folder.renameTo(new File(folder.getParentFile(), q.get("foldername")));
			reply(x, new JSONObject());
			break;
		case "file/update.php":
			file.renameTo(new File(file.getParentFile(), q.get("filename")));
			reply(x, new JSONObject());
			break;
		case "file/get_info.php":
			reply(x, new JSONObject().put("file_info", new JSONObject().put("quickkey", key(file)).put("filename", file.getName()).put("size", file.length())));
			break;
		case "file/copy.php":
			File copy = new File(byPath(q.get("folder_path")), file.getName());
			Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			reply(x, new JSONObject().put("new_quickkeys", new JSONArray().put(key(copy))));
			break;
		case "file/get_links.php":
			reply(x, new JSONObject().put("links", new JSONArray().put(new JSONObject().put("quickkey", key(file))
					.put("direct_download", "https://www.mediafire.com/download/" + key(file) + "/" + file.getName()))));
			break;
		case "upload/simple.php":
			Map<String, byte[]> parts = HttpsStandIn.multipart(x);
			File to = new File(byKey(q.get("folder_key")), java.net.URLDecoder.decode(x.getRequestHeaders().getFirst("x-filename"), "UTF-8"));
			Files.write(to.toPath(), parts.get("filename"));
			// The reply carries the new file's quick key at once; MediaFire instead returns an
			// upload key that must be polled to learn it.
			reply(x, new JSONObject().put("doupload", new JSONObject().put("result", 0).put("key", key(to))));
			break;
		default:
			error(x, 400, "Unknown API call " + call);
		}
	}

	static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}
}
