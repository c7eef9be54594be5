/*
 * Answers Box's requests from a real folder. Each item id maps to a path under the root and back
 * through HttpsStandIn. Every JSON item is rebuilt from the file on each call, so only the
 * OAuth2StandIn gate holds state between requests.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stands in for Box's content API 2.0 (api.box.com/2.0, uploads at upload.box.com/api/2.0) and its
 * OAuth 2.0 sign-in (account.box.com, token at api.box.com/oauth2/token) as remote/BoxStorage uses
 * them: users/me, folder items (offset/limit pages), folder check, new folder, rename, delete,
 * copy, download and multipart upload. Keeps real files in a folder; folder "0" is the folder itself.
 */
public class BoxServer {
	final File root;
	final OAuth2StandIn oauth = new OAuth2StandIn();

	public BoxServer(File root) throws Exception {
		this.root = root;
		HttpsStandIn.serve("account.box.com", this::answer);
		HttpsStandIn.serve("api.box.com", this::answer);
		HttpsStandIn.serve("upload.box.com", this::answer);
	}

	/**
	 * Ids come from the relative path, so a rename gives the item a new id, unlike Box, where an
	 * item keeps its id.
	 */
	String id(File f) {
		return f.equals(root) ? "0" : HttpsStandIn.id(root.toPath().relativize(f.toPath()).toString());
	}

	File file(String id) {
		return id.equals("0") ? root : new File(root, HttpsStandIn.path(id));
	}

	JSONObject item(File f) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'+00:00'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = format.format(f.lastModified());
		JSONObject o = new JSONObject().put("type", f.isDirectory() ? "folder" : "file").put("id", id(f)).put("name", f.getName())
				.put("created_at", time).put("modified_at", time);
		if (f.isFile())
			o.put("size", f.length()).put("sha1", String.format("%040x", new java.math.BigInteger(1, MessageDigest.getInstance("SHA-1").digest(Files.readAllBytes(f.toPath())))));
		return o;
	}

	static void json(HttpExchange x, int code, JSONObject o) throws java.io.IOException {
		HttpsStandIn.send(x, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void error(HttpExchange x, int code, String what) throws java.io.IOException {
		HttpsStandIn.send(x, code, "application/json", ("{\"type\":\"error\",\"status\":" + code + ",\"code\":\"" + what + "\"}").getBytes());
	}

	void answer(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
		if (p.equals("/api/oauth2/authorize"))
			oauth.authorize(x);
		else if (p.equals("/oauth2/token"))
			oauth.token(x);
		if (p.contains("oauth2") || !oauth.allowed(x))
			return;
		String[] s = p.replaceFirst("^(/api)?/2\\.0/", "").split("/");
		Map<String, String> q = m.equals("GET") || m.equals("DELETE") ? HttpsStandIn.params(x) : null;
		if (p.endsWith("/users/me"))
			json(x, 200, new JSONObject().put("name", "user").put("login", "user@example.com").put("language", "en").put("status", "active")
					.put("space_amount", root.getTotalSpace()).put("space_used", root.getTotalSpace() - root.getUsableSpace()));
		else if (p.endsWith("/files/content")) {
			Map<String, byte[]> parts = HttpsStandIn.multipart(x);
			JSONObject at = new JSONObject(new String(parts.get("attributes"), StandardCharsets.UTF_8));
			File f = new File(file(at.getJSONObject("parent").getString("id")), at.getString("name"));
			if (f.exists()) {
				error(x, 409, "item_name_in_use");
				return;
			}
			Files.write(f.toPath(), parts.get("file"));
			json(x, 201, new JSONObject().put("total_count", 1).put("entries", new JSONArray().put(item(f))));
		} else if (s[0].equals("folders") && s.length == 1) {
			JSONObject in = new JSONObject(new String(HttpsStandIn.body(x), StandardCharsets.UTF_8));
			File f = new File(file(in.getJSONObject("parent").getString("id")), in.getString("name"));
			if (!f.mkdir())
				error(x, 409, "item_name_in_use");
			else
				json(x, 201, item(f));
		} else {
			File f = file(s[1]);
			if (!f.exists() || f.isDirectory() != s[0].equals("folders"))
				error(x, 404, "not_found");
			else if (s.length > 2 && s[2].equals("items")) {
				File[] all = f.listFiles();
				java.util.Arrays.sort(all);
				int offset = Integer.parseInt(q.getOrDefault("offset", "0")), limit = Integer.parseInt(q.getOrDefault("limit", "100"));
				JSONArray entries = new JSONArray();
				for (int i = offset; i < all.length && i < offset + limit; i++)
					entries.put(item(all[i]));
				json(x, 200, new JSONObject().put("total_count", all.length).put("entries", entries).put("offset", offset).put("limit", limit));
			} else if (s.length > 2 && s[2].equals("copy")) {
				JSONObject in = new JSONObject(new String(HttpsStandIn.body(x), StandardCharsets.UTF_8));
				File to = new File(file(in.getJSONObject("parent").getString("id")), in.optString("name", f.getName()));
				if (to.exists())
					error(x, 409, "item_name_in_use");
				else {
					Files.copy(f.toPath(), to.toPath());
					json(x, 201, item(to));
				}
			} else if (s.length > 2 && s[2].equals("content"))
				HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			else if (m.equals("PUT")) {
				// Only the name is read, so a parent in the body does not move the item as it does
				// on Box.
				File to = new File(f.getParentFile(), new JSONObject(new String(HttpsStandIn.body(x), StandardCharsets.UTF_8)).getString("name"));
				f.renameTo(to);
				json(x, 200, item(to));
			} else if (m.equals("DELETE")) {
				String[] inside = f.list();
				if (f.isDirectory() && inside.length > 0 && !"true".equals(q.get("recursive")))
					error(x, 400, "folder_not_empty");
				else {
					Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
					HttpsStandIn.send(x, 204, null, new byte[0]);
				}
			} else
				json(x, 200, item(f));
		}
	}
}
