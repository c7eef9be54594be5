/*
 * Answers SmugMug API and upload calls after the OAuth 1.0a sign-in. Node, album and image keys
 * are paths relative to root, and image URIs always end in "-0".
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

/**
 * Stands in for SmugMug's API v2 (api.smugmug.com, upload.smugmug.com) as remote/SmugMugDriver
 * uses it: OAuth 1.0a sign-in, !authuser, node !children (list, new folder/album), node rename
 * and delete, album !images, image delete, upload (new or replacing), the archived original.
 * Keeps real files in a folder: a folder holding a ".album" marker is an album, its files are
 * its images; other folders are folder nodes.
 */
public class SmugMugServer {
	final File root;
	final OAuth1StandIn oauth = new OAuth1StandIn();

	public SmugMugServer(File root) throws Exception {
		this.root = root;
		HttpsStandIn.serve("api.smugmug.com", this::handle);
		HttpsStandIn.serve("upload.smugmug.com", this::handle);
	}

	String id(File f) {
		return HttpsStandIn.id(root.toPath().relativize(f.toPath()).toString());
	}

	JSONObject node(File f) throws Exception {
		boolean album = new File(f, ".album").exists();
		JSONObject o = new JSONObject().put("NodeID", id(f)).put("Name", f.getName()).put("Type", album ? "Album" : "Folder")
				.put("Uri", "/api/v2/node/" + id(f)).put("DateModified", date(f));
		return o.put("Uris", album ? new JSONObject().put("Album", new JSONObject().put("Uri", "/api/v2/album/" + id(f))) : new JSONObject());
	}

	static String date(File f) {
		return new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ").format(f.lastModified());
	}

	void handle(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
		String host = x.getRequestHeaders().getFirst("Host");
		if (p.equals("/services/oauth/getRequestToken.mg"))
			oauth.requestToken(x);
		else if (p.equals("/services/oauth/authorize.mg"))
			oauth.signInPage(x);
		else if (p.equals("/services/oauth/getAccessToken.mg"))
			oauth.accessToken(x);
		else if (!oauth.allowed(x))
			return;
		else if (host.startsWith("upload.")) {
			File album = new File(root, HttpsStandIn.path(x.getRequestHeaders().getFirst("X-Smug-AlbumUri").replace("/api/v2/album/", "")));
			String replaces = x.getRequestHeaders().getFirst("X-Smug-ImageUri");
			File image = replaces != null ? new File(root, HttpsStandIn.path(replaces.replace("/api/v2/image/", "").replaceFirst("-0$", "")))
					: new File(album, x.getRequestHeaders().getFirst("X-Smug-FileName"));
			Files.write(image.toPath(), HttpsStandIn.body(x));
			json(x, 200, new JSONObject().put("stat", "ok").put("method", "smugmug.images.upload").put("Image", new JSONObject()
					.put("ImageUri", "/api/v2/image/" + id(image) + "-0").put("AlbumImageUri", "/api/v2/album/" + id(album) + "/image/" + id(image) + "-0")));
		} else if (p.equals("/api/v2!authuser"))
			response(x, 200, "User", new JSONObject().put("NickName", "user").put("Name", "user")
					.put("Uris", new JSONObject().put("Node", new JSONObject().put("Uri", "/api/v2/node/" + id(root)))));
		else if (p.startsWith("/photos/"))
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(new File(root, HttpsStandIn.path(p.substring(8))).toPath()));
		else {
			String[] s = p.replace("!", "/!").split("/");
			File f = new File(root, HttpsStandIn.path(s[4]));
			if (!f.exists())
				HttpsStandIn.send(x, 404, "application/json", "{\"Code\":404,\"Message\":\"Not Found\"}".getBytes());
			else if (s.length > 6 && s[5].equals("image") && m.equals("DELETE")) {
				new File(root, HttpsStandIn.path(s[6].replaceFirst("-0$", ""))).delete();
				response(x, 200, "Message", "Ok");
			} else if (s.length > 5 && s[5].equals("!images")) {
				JSONArray images = new JSONArray();
				for (File c : f.listFiles())
					if (c.isFile() && !c.getName().equals(".album"))
						images.put(new JSONObject().put("FileName", c.getName()).put("ImageKey", id(c)).put("Uri", "/api/v2/album/" + s[4] + "/image/" + id(c) + "-0")
								.put("ArchivedUri", "https://" + host + "/photos/" + id(c)).put("ArchivedSize", c.length()).put("LastUpdated", date(c)));
				page(x, "AlbumImage", images);
			} else if (s.length > 5 && s[5].equals("!children") && m.equals("POST")) {
				JSONObject q = new JSONObject(new String(HttpsStandIn.body(x), StandardCharsets.UTF_8));
				File c = new File(f, q.getString("Name"));
				c.mkdir();
				if (q.getString("Type").equals("Album"))
					new File(c, ".album").createNewFile();
				response(x, 201, "Node", node(c));
			} else if (s.length > 5 && s[5].equals("!children")) {
				JSONArray nodes = new JSONArray();
				for (File c : f.listFiles())
					if (c.isDirectory())
						nodes.put(node(c));
				page(x, "Node", nodes);
			} else if (m.equals("PATCH")) {
				File to = new File(f.getParentFile(), new JSONObject(new String(HttpsStandIn.body(x), StandardCharsets.UTF_8)).getString("Name"));
				f.renameTo(to);
				response(x, 200, "Node", node(to));
			} else if (m.equals("DELETE")) {
				FourSharedServer.delete(f);
				response(x, 200, "Message", "Ok");
			} else
				HttpsStandIn.send(x, 405, "application/json", "{\"Code\":405}".getBytes());
		}
	}

	// a list answer in one page (the API leaves out an empty list's key)
	static void page(HttpExchange x, String key, JSONArray items) throws Exception {
		// Every item goes into one page whatever start or count the request asks for, unlike
		// SmugMug, which pages long lists.
		JSONObject r = new JSONObject().put("Pages", new JSONObject().put("Total", items.length()).put("Start", 1).put("Count", items.length()));
		if (items.length() > 0)
			r.put(key, items);
		json(x, 200, new JSONObject().put("Response", r).put("Code", 200));
	}

	static void response(HttpExchange x, int code, String key, Object value) throws Exception {
		json(x, code, new JSONObject().put("Response", new JSONObject().put(key, value)).put("Code", code));
	}

	static void json(HttpExchange x, int code, JSONObject o) throws java.io.IOException {
		HttpsStandIn.send(x, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}
}
