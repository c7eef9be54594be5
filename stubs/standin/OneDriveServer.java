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
import java.util.TimeZone;

/**
 * Stands in for OneDrive through Microsoft Graph (graph.microsoft.com/v1.0/me/drive) and Azure
 * AD's OAuth 2.0 sign-in (login.microsoftonline.com/common/oauth2) as remote/OneDriveStorage uses
 * them: the drive, items by path ("root:/a/b:"), children (list, new folder), content (upload;
 * download answers a redirect to a token-free address, as Graph does), rename, delete, copy.
 * Keeps real files in a folder.
 */
public class OneDriveServer {
	final File root;
	final OAuth2StandIn oauth = new OAuth2StandIn();

	public OneDriveServer(File root) throws Exception {
		this.root = root;
		HttpsStandIn.serve("login.microsoftonline.com", this::handle);
		HttpsStandIn.serve("graph.microsoft.com", this::handle);
	}

	String id(File f) {
		return f.equals(root) ? "root" : HttpsStandIn.id(root.toPath().relativize(f.toPath()).toString());
	}

	JSONObject item(File f) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = format.format(f.lastModified());
		// For a folder, File.length gives a file-system value rather than the total size of its
		// contents that Graph reports.
		JSONObject o = new JSONObject().put("id", id(f)).put("name", f.getName()).put("size", f.length())
				.put("createdDateTime", time).put("lastModifiedDateTime", time);
		return f.isDirectory() ? o.put("folder", new JSONObject().put("childCount", f.list().length))
				: o.put("file", new JSONObject().put("mimeType", "application/octet-stream"));
	}

	static void json(HttpExchange x, int code, JSONObject o) throws java.io.IOException {
		HttpsStandIn.send(x, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static JSONObject error(String code, String message) throws Exception {
		return new JSONObject().put("error", new JSONObject().put("code", code).put("message", message));
	}

	void handle(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
		if (p.equals("/common/oauth2/authorize"))
			oauth.authorize(x);
		else if (p.equals("/common/oauth2/token"))
			oauth.token(x);
		else if (p.startsWith("/_content/"))
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(new File(root, HttpsStandIn.path(p.substring(10))).toPath()));
		else if (!oauth.allowed(x))
			return;
		else if (p.equals("/v1.0/me/drive"))
			json(x, 200, new JSONObject().put("id", "drive").put("driveType", "personal").put("owner", new JSONObject().put("user", new JSONObject().put("displayName", "user")))
					.put("quota", new JSONObject().put("total", root.getTotalSpace()).put("used", root.getTotalSpace() - root.getUsableSpace()).put("remaining", root.getUsableSpace())));
		else if (p.startsWith("/v1.0/me/drive/root")) {
			// "/root", "/root/children", "/root:/a/b:", "/root:/a/b:/children|content|copy"
			String rest = p.substring(19), path = "";
			if (rest.startsWith(":")) {
				path = rest.substring(1, rest.indexOf(':', 1));
				rest = rest.substring(rest.indexOf(':', 1) + 1);
			}
			File f = new File(root, path);
			if (rest.equals("/content") && m.equals("PUT")) {
				Files.write(f.toPath(), HttpsStandIn.body(x));
				json(x, 201, item(f));
			} else if (!f.exists())
				json(x, 404, error("itemNotFound", "The resource could not be found."));
			else if (rest.equals("/children") && m.equals("GET")) {
				JSONArray value = new JSONArray();
				for (File c : f.listFiles())
					value.put(item(c));
				json(x, 200, new JSONObject().put("value", value));
			} else if (rest.equals("/children")) {
				File d = new File(f, new JSONObject(new String(HttpsStandIn.body(x), StandardCharsets.UTF_8)).getString("name"));
				if (d.exists())
					json(x, 409, error("nameAlreadyExists", "An item with the same name already exists."));
				else {
					d.mkdir();
					json(x, 201, item(d));
				}
			} else if (rest.equals("/content")) {
				x.getResponseHeaders().set("Location", "https://graph.microsoft.com/_content/" + HttpsStandIn.id(root.toPath().relativize(f.toPath()).toString()));
				HttpsStandIn.send(x, 302, null, new byte[0]);
			} else if (rest.equals("/copy")) {
				JSONObject in = new JSONObject(new String(HttpsStandIn.body(x), StandardCharsets.UTF_8));
				String parent = in.getJSONObject("parentReference").getString("id");
				File dir = parent.equals("root") ? root : new File(root, HttpsStandIn.path(parent));
				// The copy happens at once and a folder is copied as an empty folder; Graph copies
				// contents asynchronously and answers 202 with a Location to monitor.
				Files.copy(f.toPath(), new File(dir, in.optString("name", f.getName())).toPath(), StandardCopyOption.REPLACE_EXISTING);
				HttpsStandIn.send(x, 202, null, new byte[0]);
			} else if (m.equals("DELETE")) {
				// Items are removed from disk outright, whereas OneDrive moves deleted items to
				// its recycle bin.
				Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				HttpsStandIn.send(x, 204, null, new byte[0]);
			} else if (m.equals("PATCH")) {
				// Only the name is applied; a parentReference in the body, which Graph uses to
				// move an item, is ignored.
				File to = new File(f.getParentFile(), new JSONObject(new String(HttpsStandIn.body(x), StandardCharsets.UTF_8)).getString("name"));
				f.renameTo(to);
				json(x, 200, item(to));
			} else
				json(x, 200, item(f));
		} else
			json(x, 400, error("invalidRequest", "Invalid request"));
	}
}
