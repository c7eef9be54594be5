/*
 * Answers Graph API calls from a real folder. The path's first segment is "me" or a path-derived
 * id, and the optional second segment is the edge.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Map;
import java.util.TimeZone;

/**
 * Stands in for Facebook's Graph API (graph.facebook.com/v2.11) and its OAuth 2.0 sign-in
 * (www.facebook.com dialog, graph.facebook.com token) as remote/FacebookAccount uses them: a
 * user's albums and an album's photos (list), a new album, a photo's images, photo upload
 * (caption = name), delete. Keeps real files in a folder: "me" is the folder, its folders are
 * albums, their files photos; an image's source is served without a token.
 */
public class FacebookServer {
	final File root;
	final OAuth2StandIn oauth = new OAuth2StandIn();

	public FacebookServer(File root) throws Exception {
		this.root = root;
		HttpsStandIn.serve("www.facebook.com", this::handle);
		HttpsStandIn.serve("graph.facebook.com", this::handle);
	}

	String id(File f) {
		return HttpsStandIn.id(root.toPath().relativize(f.toPath()).toString());
	}

	JSONObject node(File f) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = format.format(f.lastModified());
		return new JSONObject().put("id", id(f)).put("name", f.getName()).put("created_time", time).put("updated_time", time);
	}

	static void json(HttpExchange x, int code, JSONObject o) throws java.io.IOException {
		HttpsStandIn.send(x, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	void handle(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
		if (p.endsWith("/dialog/oauth"))
			oauth.authorize(x);
		else if (p.endsWith("/oauth/access_token"))
			oauth.token(x);
		else if (p.startsWith("/_source/"))
			HttpsStandIn.send(x, 200, "image/jpeg", Files.readAllBytes(new File(root, HttpsStandIn.path(p.substring(9))).toPath()));
		else if (!oauth.allowed(x))
			return;
		else {
			String[] s = p.replaceFirst("^/v[0-9.]+", "").substring(1).split("/");
			File f = s[0].equals("me") ? root : new File(root, HttpsStandIn.path(s[0]));
			String edge = s.length > 1 ? s[1] : "";
			Map<String, String> q = HttpsStandIn.params(x);
			if (!f.exists())
				json(x, 404, new JSONObject().put("error", new JSONObject().put("message", "Unsupported " + m.toLowerCase() + " request.").put("type", "GraphMethodException").put("code", 100)));
			else if (m.equals("GET") && !edge.equals("")) {
				// albums: the folders; photos: the files
				JSONArray data = new JSONArray();
				for (File c : f.listFiles())
					if (c.isDirectory() == edge.equals("albums"))
						data.put(node(c));
				json(x, 200, new JSONObject().put("data", data));
			} else if (m.equals("GET") && String.valueOf(q.get("fields")).contains("images"))
				json(x, 200, new JSONObject().put("id", id(f)).put("images", new JSONArray().put(new JSONObject()
						.put("source", "https://graph.facebook.com/_source/" + id(f)).put("width", 720).put("height", 720))));
			else if (m.equals("GET"))
				json(x, 200, node(f).put("name", f.equals(root) ? "user" : f.getName()));
			else if (m.equals("POST") && edge.equals("albums")) {
				File album = new File(f, q.get("name"));
				album.mkdir();
				json(x, 200, new JSONObject().put("id", id(album)));
			} else if (m.equals("POST") && edge.equals("photos")) {
				Map<String, byte[]> parts = HttpsStandIn.multipart(x);
				File photo = new File(f, new String(parts.get("message"), StandardCharsets.UTF_8));
				Files.write(photo.toPath(), parts.get("source"));
				json(x, 200, new JSONObject().put("id", id(photo)).put("post_id", id(photo)));
			} else if (m.equals("DELETE")) {
				Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				json(x, 200, new JSONObject().put("success", true));
			} else
				json(x, 400, new JSONObject().put("error", new JSONObject().put("message", "Unknown path components").put("type", "OAuthException").put("code", 2500)));
		}
	}
}
