/*
 * Dispatches on path and method. The OAuth steps go to OAuth2StandIn, and once a request is
 * allowed it reaches about, list, create, upload or the per-id calls. Ids map to paths below root
 * through HttpsStandIn.id and path, with "root" standing for root itself. item builds each file's
 * JSON with its times in UTC.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stands in for Google Drive's REST API v3 (www.googleapis.com) and Google's OAuth 2.0 sign-in
 * (accounts.google.com, token at www.googleapis.com/oauth2/v4/token) as remote/GoogleDrive uses
 * them: about, files list ("'<id>' in parents"), metadata or content (alt=media), new folder,
 * rename, delete, copy, multipart upload (new file or new content). Keeps real files in a folder;
 * "root" is the folder itself.
 */
public class GoogleDriveServer {
	static final String FOLDER = "application/vnd.google-apps.folder";
	final File root;
	final OAuth2StandIn oauth = new OAuth2StandIn();

	public GoogleDriveServer(File root) throws Exception {
		this.root = root;
		HttpsStandIn.serve("accounts.google.com", this::handle);
		HttpsStandIn.serve("www.googleapis.com", this::handle);
	}

	String id(File f) {
		return f.equals(root) ? "root" : HttpsStandIn.id(root.toPath().relativize(f.toPath()).toString());
	}

	File file(String id) {
		return id.equals("root") ? root : new File(root, HttpsStandIn.path(id));
	}

	static SimpleDateFormat format() {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f;
	}

	JSONObject item(File f) throws Exception {
		String time = format().format(f.lastModified());
		JSONObject o = new JSONObject().put("id", id(f)).put("name", f.getName()).put("createdTime", time).put("modifiedTime", time);
		return f.isDirectory() ? o.put("mimeType", FOLDER) : o.put("mimeType", "application/octet-stream").put("size", "" + f.length());
	}

	JSONObject in(HttpExchange x) throws Exception {
		return new JSONObject(new String(HttpsStandIn.body(x), StandardCharsets.UTF_8));
	}

	static void json(HttpExchange x, int code, JSONObject o) throws java.io.IOException {
		HttpsStandIn.send(x, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	void handle(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
		if (p.equals("/o/oauth2/auth"))
			oauth.authorize(x);
		else if (p.equals("/oauth2/v4/token"))
			oauth.token(x);
		else if (!oauth.allowed(x))
			return;
		else if (p.equals("/drive/v3/about"))
			json(x, 200, new JSONObject().put("user", new JSONObject().put("displayName", "user").put("emailAddress", "user@example.com"))
					.put("storageQuota", new JSONObject().put("limit", "" + root.getTotalSpace()).put("usage", "" + (root.getTotalSpace() - root.getUsableSpace()))));
		else if (p.equals("/drive/v3/files") && m.equals("GET")) {
			String q = HttpsStandIn.params(x).get("q");
			JSONArray files = new JSONArray();
			// Only the id between the first pair of quotes in q is read, so the rest of the query
			// is ignored, as is any fields parameter. Every child comes back in one answer and no
			// nextPageToken is ever given.
			for (File f : file(q.substring(1, q.indexOf("'", 1))).listFiles())
				files.put(item(f));
			json(x, 200, new JSONObject().put("files", files));
		} else if (p.equals("/drive/v3/files")) {
			JSONObject in = in(x);
			File f = new File(file(in.getJSONArray("parents").getString(0)), in.getString("name"));
			// This always makes a folder, whatever mimeType the body names, whereas Drive creates
			// an item of the type given.
			f.mkdir();
			json(x, 200, item(f));
		} else if (p.startsWith("/upload/drive/v3/files")) {
			// metadata part, then media part; a PATCH gives new content to /files/<id>
			Map<String, byte[]> parts = HttpsStandIn.multipart(x);
			JSONObject meta = new JSONObject(new String(parts.get("0"), StandardCharsets.UTF_8));
			File f = m.equals("POST") ? new File(file(meta.getJSONArray("parents").getString(0)), meta.getString("name")) : file(p.substring(23));
			Files.write(f.toPath(), parts.get("1"));
			if (meta.has("modifiedTime"))
				f.setLastModified(format().parse(meta.getString("modifiedTime")).getTime());
			json(x, 200, item(f));
		} else if (p.startsWith("/drive/v3/files/")) {
			String[] s = p.substring(16).split("/");
			File f = file(s[0]);
			if (!f.exists())
				json(x, 404, new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "File not found: " + s[0])));
			else if (s.length > 1 && s[1].equals("copy")) {
				JSONObject in = in(x);
				File to = new File(file(in.getJSONArray("parents").getString(0)), in.getString("name"));
				Files.copy(f.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
				json(x, 200, item(to));
			} else if (m.equals("DELETE")) {
				Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				HttpsStandIn.send(x, 204, null, new byte[0]);
			} else if (m.equals("PATCH")) {
				File to = new File(f.getParentFile(), in(x).getString("name"));
				f.renameTo(to);
				json(x, 200, item(to));
			} else if ("media".equals(HttpsStandIn.params(x).get("alt")))
				HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			else
				json(x, 200, item(f).put("trashed", false));
		} else
			json(x, 404, new JSONObject().put("error", new JSONObject().put("code", 404).put("message", "Not Found")));
	}
}
