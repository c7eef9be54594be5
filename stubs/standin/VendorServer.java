/*
 * Answers the index and the two services from one synchronized handler, so requests that write
 * entry files are handled one at a time. Any exception becomes a 500 that carries the exception
 * text, and the help data lives as folders and JSON files under the canonical root.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Stands in for the app maker's server that util/WebRequests (and RemoteLoader) reach behind the
 * source's placeholder https://location.api.example/: the index v1/apps/synchronize_ultimate_v1.html
 * (GET, or POST when the caller has params) whose data.locations gives each service's URL, and the
 * two services the app calls: "help.all" (HelpFragment, viewHelpAdd, viewHelpView; load_what
 * getallcategories, getcategory, adddata, getitem, addlikedislike) and "unlockcodes.all"
 * (PurchaseManager's unlock codes: a licence server, so it finds no code and refuses every one).
 * Keeps the help in a folder: each sub folder is a category (its path is its uniqueid), each
 * <name>.json in one an entry (title, subtitle, text, name, level, rootneeded, likes, dislikes);
 * questions sent through viewHelpAdd are written there and listed back.
 */
public class VendorServer {
	static final String HOST = "location.api.example";
	final File root;

	public VendorServer(File root) throws Exception {
		this.root = root.getCanonicalFile();
		HttpsStandIn.serve(HOST, this::handle);
	}

	void handle(HttpExchange x) throws java.io.IOException {
		try {
			answer(x);
		} catch (Exception e) {
			HttpsStandIn.send(x, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}

	static JSONObject status(int code, String message) throws Exception {
		return new JSONObject().put("status", new JSONObject().put("code", code).put("message", message));
	}

	/** The folder or entry file of a uniqueid, null when there is none (or it lies outside the folder). */
	File find(String id, boolean category) throws Exception {
		File f = new File(root, category ? id : id + ".json").getCanonicalFile();
		boolean inside = f.equals(root) || f.getPath().startsWith(root.getPath() + File.separator);
		return inside && (category ? f.isDirectory() : f.isFile()) ? f : null;
	}

	String id(File f) {
		return root.toPath().relativize(f.toPath()).toString().replaceAll("\\.json$", "");
	}

	synchronized void answer(HttpExchange x) throws Exception {
		String type = x.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> in = new HashMap<>(HttpsStandIn.params(x));
		if (type != null && type.startsWith("multipart/"))
			for (Map.Entry<String, byte[]> part : HttpsStandIn.multipart(x).entrySet())
				in.put(part.getKey(), new String(part.getValue(), StandardCharsets.UTF_8));
		String path = x.getRequestURI().getPath(), what = in.getOrDefault("load_what", ""), data = in.getOrDefault("load_what_data", "");
		JSONObject out = status(0, "ok");
		if (path.equals("/v1/apps/synchronize_ultimate_v1.html"))
			out.put("data", new JSONObject().put("locations", new JSONObject().put("help.all", "https://" + HOST + "/v1/help")
					.put("unlockcodes.all", "https://" + HOST + "/v1/unlockcodes")));
		else if (path.equals("/v1/unlockcodes"))
			out.put("data", new JSONObject().put("status", "error").put("message", in.containsKey("type_1") ? "codenotfounddatabase" : "notypedata"));
		else if (!path.equals("/v1/help")) {
			HttpsStandIn.send(x, 404, "text/plain", "not found".getBytes());
			return;
		} else if (what.equals("getitem")) {
			// the article page itself (viewHelpView shows the body as HTML)
			File f = find(data, false);
			JSONObject e = f == null ? new JSONObject().put("title", "Not found") : new JSONObject(Files.readString(f.toPath()));
			String html = "<html><body><h2>" + html(e.optString("title")) + "</h2><h4>" + html(e.optString("subtitle")) + "</h4><p>"
					+ html(e.optString("text")).replace("\n", "<br>") + "</p><p>+" + e.optInt("likes") + " / -" + e.optInt("dislikes") + "</p></body></html>";
			HttpsStandIn.send(x, f == null ? 404 : 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
			return;
		} else if (what.equals("getallcategories")) {
			JSONArray a = new JSONArray();
			try (Stream<Path> s = Files.walk(root.toPath())) {
				for (File f : s.map(Path::toFile).filter(f -> f.isDirectory() && !f.equals(root)).sorted().toArray(File[]::new))
					a.put(new JSONObject().put("name", id(f)).put("uniqueid", id(f)));
			}
			out.put("data", a);
		} else if (what.equals("getcategory")) {
			File dir = find(data, true);
			if (dir == null)
				out = status(1, "This category does not exist.");
			else {
				JSONArray a = new JSONArray();
				if (!dir.equals(root))
					a.put(row("..", "", "back", ""));
				File[] list = dir.listFiles();
				Arrays.sort(list);
				for (File f : list)
					if (f.isDirectory())
						a.put(row(f.getName(), "", "category", id(f)));
				for (File f : list)
					if (f.getName().endsWith(".json")) {
						JSONObject e = new JSONObject(Files.readString(f.toPath()));
						a.put(row(e.optString("title"), e.optString("subtitle"), "item", id(f)));
					}
				out.put("data", a);
			}
		} else if (what.equals("adddata")) {
			File dir = find(in.getOrDefault("data_category", ""), true);
			if (dir == null || dir.equals(root))
				out = status(1, "This category does not exist.");
			else if (in.getOrDefault("data_title", "").isBlank() || in.getOrDefault("data_subtitle", "").isBlank() || in.getOrDefault("data_text", "").isBlank())
				out = status(1, "Title, subtitle and text are needed.");
			else {
				int n = 1;
				while (new File(dir, "q" + n + ".json").exists())
					n++;
				JSONObject e = new JSONObject().put("likes", 0).put("dislikes", 0);
				for (String key : new String[]{"title", "subtitle", "text", "name_created", "level", "rootneeded"})
					e.put(key.replace("_created", ""), in.getOrDefault("data_" + key, ""));
				Files.writeString(new File(dir, "q" + n + ".json").toPath(), e.toString(1));
				out = status(0, "Thank you, your question was added.");
			}
		} else if (what.equals("addlikedislike")) {
			File f = find(data, false);
			if (f == null)
				out = status(1, "This help item does not exist.");
			else {
				JSONObject e = new JSONObject(Files.readString(f.toPath()));
				e.put("likes", e.optInt("likes") + Integer.parseInt(in.getOrDefault("data_likes_add", "0")));
				e.put("dislikes", e.optInt("dislikes") + Integer.parseInt(in.getOrDefault("data_dislikes_add", "0")));
				Files.writeString(f.toPath(), e.toString(1));
				out = status(0, "Thank you for your vote.");
			}
		} else
			out = status(1, "Unknown request: " + what);
		HttpsStandIn.send(x, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
	}

	static JSONObject row(String line1, String line2, String type, String uniqueid) throws Exception {
		return new JSONObject().put("line1", line1).put("line2", line2).put("type", type).put("uniqueid", uniqueid);
	}

	static String html(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
