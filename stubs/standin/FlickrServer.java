/*
 * Routes each request by path and Host header: sign-in goes to OAuth1StandIn, photo bytes come
 * straight from disk, uploads go into the root, and REST methods go through rest. That method
 * answers null for an unknown method, so handle can report code 112.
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

/**
 * Stands in for Flickr's REST API (api.flickr.com/services/rest, JSON), upload
 * (up.flickr.com/services/upload/) and OAuth 1.0a sign-in (www.flickr.com/services/oauth) as
 * remote/FlickrAccount uses them. Keeps real files in a folder: its files are the photos in no
 * set, its folders are the photosets (also answered as galleries, pandas, and collections of one
 * set each), their files the photos; favorites and interestingness are the photos in no set.
 * Photo files are served at live.staticflickr.com without a token.
 */
public class FlickrServer {
	final File root;
	final OAuth1StandIn oauth = new OAuth1StandIn();

	public FlickrServer(File root) throws Exception {
		this.root = root;
		for (String host : new String[]{"www.flickr.com", "api.flickr.com", "up.flickr.com", "live.staticflickr.com"})
			HttpsStandIn.serve(host, this::handle);
	}

	/**
	 * Ids come from the relative path, so moving a photo into or out of a set changes its id,
	 * unlike Flickr, where a photo keeps its id.
	 */
	String id(File f) {
		return HttpsStandIn.id(root.toPath().relativize(f.toPath()).toString());
	}

	File file(String id) {
		return new File(root, HttpsStandIn.path(id));
	}

	static String ext(String name) {
		return name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "jpg";
	}

	/** The photos (files) or sets (folders) in a folder, as a paged list. */
	JSONObject list(File dir, boolean sets, String item) throws Exception {
		JSONArray list = new JSONArray();
		for (File f : dir.listFiles()) {
			long time = f.lastModified() / 1000;
			if (sets && f.isDirectory())
				list.put(new JSONObject().put("id", id(f)).put("title", new JSONObject().put("_content", f.getName())).put("photos", f.list().length)
						.put("date_create", "" + time).put("date_update", "" + time));
			else if (!sets && f.isFile())
				list.put(new JSONObject().put("id", id(f)).put("title", f.getName().replaceFirst("\\.[^.]*$", "")).put("originalformat", ext(f.getName()))
						.put("media", "photo").put("dateupload", "" + time).put("lastupdate", "" + time));
		}
		// Every list is reported as page 1 of 1 holding all items, so the per_page and page
		// arguments that Flickr applies are ignored.
		return new JSONObject().put("page", 1).put("pages", 1).put("total", list.length()).put(item, list);
	}

	JSONObject rest(String method, Map<String, String> q) throws Exception {
		File set = q.containsKey("photoset_id") ? file(q.get("photoset_id")) : null, photo = q.containsKey("photo_id") ? file(q.get("photo_id")) : null;
		switch (method) {
			case "flickr.test.login":
				// The same fixed user is returned whatever account signed in, while Flickr returns
				// the signed-in user.
				return new JSONObject().put("user", new JSONObject().put("id", "12345678@N00").put("username", new JSONObject().put("_content", "user")));
			case "flickr.photosets.getList":
				return new JSONObject().put("photosets", list(root, true, "photoset"));
			case "flickr.galleries.getList":
				return new JSONObject().put("galleries", list(root, true, "gallery"));
			case "flickr.collections.getTree":
				JSONArray collections = new JSONArray(), sets = list(root, true, "set").getJSONArray("set");
				for (int i = 0; i < sets.length(); i++)
					if (!q.containsKey("collection_id") || q.get("collection_id").equals(sets.getJSONObject(i).getString("id")))
						collections.put(new JSONObject(sets.getJSONObject(i).toString()).put("set", new JSONArray().put(sets.getJSONObject(i))));
				return new JSONObject().put("collections", new JSONObject().put("collection", collections));
			case "flickr.panda.getList":
				JSONArray pandas = new JSONArray();
				for (File f : root.listFiles(File::isDirectory))
					pandas.put(new JSONObject().put("_content", f.getName()));
				return new JSONObject().put("pandas", new JSONObject().put("panda", pandas));
			case "flickr.photos.getNotInSet":
			case "flickr.favorites.getList":
			case "flickr.interestingness.getList":
				return new JSONObject().put("photos", list(root, false, "photo"));
			case "flickr.photosets.getPhotos":
				return new JSONObject().put("photoset", list(set, false, "photo").put("id", q.get("photoset_id")));
			case "flickr.galleries.getPhotos":
				return new JSONObject().put("photos", list(file(q.get("gallery_id")), false, "photo"));
			case "flickr.panda.getPhotos":
				return new JSONObject().put("photos", list(new File(root, q.get("panda_name")), false, "photo"));
			case "flickr.photos.getSizes":
				return new JSONObject().put("sizes", new JSONObject().put("size", new JSONArray().put(new JSONObject().put("label", "Original")
						.put("media", "photo").put("source", "https://live.staticflickr.com/" + q.get("photo_id")))));
			case "flickr.photosets.create":
				set = new File(root, q.get("title"));
				set.mkdir();
				Files.move(file(q.get("primary_photo_id")).toPath(), new File(set, file(q.get("primary_photo_id")).getName()).toPath());
				return new JSONObject().put("photoset", new JSONObject().put("id", id(set)));
			case "flickr.photosets.addPhoto":
				// a photo in no set moves into the set; one in another set is then in both
				if (photo.getParentFile().equals(root))
					Files.move(photo.toPath(), new File(set, photo.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				else
					Files.copy(photo.toPath(), new File(set, photo.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				return new JSONObject();
			case "flickr.photosets.removePhoto":
				Files.move(photo.toPath(), new File(root, photo.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				return new JSONObject();
			case "flickr.photos.delete":
				Files.delete(photo.toPath());
				return new JSONObject();
			case "flickr.photosets.delete":
				for (File f : set.listFiles())
					Files.move(f.toPath(), new File(root, f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
				Files.delete(set.toPath());
				return new JSONObject();
			case "flickr.photos.setMeta":
				photo.renameTo(new File(photo.getParentFile(), q.get("title") + "." + ext(photo.getName())));
				return new JSONObject();
			case "flickr.photosets.editMeta":
				set.renameTo(new File(root, q.get("title")));
				return new JSONObject();
		}
		return null;
	}

	void handle(HttpExchange x) throws Exception {
		String p = x.getRequestURI().getPath(), host = x.getRequestHeaders().getFirst("Host");
		if (p.equals("/services/oauth/request_token"))
			oauth.requestToken(x);
		else if (p.equals("/services/oauth/authorize"))
			oauth.signInPage(x);
		else if (p.equals("/services/oauth/access_token"))
			oauth.accessToken(x);
		else if (host.startsWith("live."))
			HttpsStandIn.send(x, 200, "image/jpeg", Files.readAllBytes(file(p.substring(1)).toPath()));
		else if (!oauth.signed(x))
			HttpsStandIn.send(x, 200, "application/json", "{\"stat\":\"fail\",\"code\":98,\"message\":\"Invalid auth token\"}".getBytes());
		else if (host.startsWith("up.")) {
			Map<String, byte[]> parts = HttpsStandIn.multipart(x);
			File photo = new File(root, new String(parts.get("title"), StandardCharsets.UTF_8) + "." + ext(new String(parts.get("photo.filename"), StandardCharsets.UTF_8)));
			Files.write(photo.toPath(), parts.get("photo"));
			HttpsStandIn.send(x, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=\"ok\">\n<photoid>" + id(photo) + "</photoid>\n</rsp>").getBytes());
		} else {
			Map<String, String> q = HttpsStandIn.params(x);
			JSONObject answer = rest(q.get("method"), q);
			if (answer == null)
				answer = new JSONObject().put("stat", "fail").put("code", 112).put("message", "Method \"" + q.get("method") + "\" not found");
			else
				answer.put("stat", "ok");
			HttpsStandIn.send(x, 200, "application/json", answer.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
