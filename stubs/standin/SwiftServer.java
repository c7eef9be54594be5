/*
 * Serves the Swift API over plain HTTP on loopback. Each container maps to a folder and each
 * object name to a path under it, so every listing is built by walking the folders.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for an OpenStack Swift proxy (v1 API) as remote/SwiftStorage uses it, on a plain HTTP
 * port of 127.0.0.1 (the account gives host and port): auth (GET with X-Auth-User/X-Auth-Key ->
 * X-Auth-Token, X-Storage-Url), HEAD/GET of the account (containers), GET of a container (JSON
 * listing with prefix, delimiter, marker, limit), PUT (object, container, "application/directory"
 * marker, X-Copy-From copy), GET/HEAD/DELETE of objects and containers. Keeps real files in a folder:
 * each container is a folder, "a/b" objects are files in subfolders, directory markers are folders.
 * remote/HubicBackend's storage is the same server: HubicServer hands out its tokens.
 */
public class SwiftServer {
	final File root;
	final String user, key;
	final Set<String> tokens = ConcurrentHashMap.newKeySet();
	public final int port;
	public final String storageUrl;
	final String base;

	public SwiftServer(File root, String user, String key) throws Exception {
		this.root = root;
		this.user = user;
		this.key = key;
		port = HttpsStandIn.local(this::answer);
		base = "/v1/AUTH_" + (user == null ? "hubic" : user);
		storageUrl = "http://127.0.0.1:" + port + base;
	}

	/** A token for the storage, as an outside auth service (Hubic's credentials call) gives one out. */
	public String newToken() {
		String token = UUID.randomUUID().toString();
		tokens.add(token);
		return token;
	}

	/** All object names of a container, sorted: files and directory markers (folders). */
	static void names(File dir, String prefix, Map<String, File> into) {
		for (File f : dir.listFiles()) {
			// Every folder is listed as an object, even one made only to hold an "a/b" object. The
			// real service lists no name that was never put.
			into.put(prefix + f.getName(), f);
			if (f.isDirectory())
				names(f, prefix + f.getName() + "/", into);
		}
	}

	static JSONObject object(String name, File f) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'000'");
		format.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		byte[] data = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
		return new JSONObject().put("name", name).put("bytes", data.length).put("last_modified", format.format(f.lastModified()))
				.put("hash", String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(data))))
				.put("content_type", f.isDirectory() ? "application/directory" : "application/octet-stream");
	}

	void answer(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
		if (!p.startsWith(base)) {
			// Any path outside the storage base is taken as the auth call, not only the auth
			// endpoint. With no user set, every such call is refused, so tokens then come only
			// from newToken.
			if (user == null || !user.equals(x.getRequestHeaders().getFirst("X-Auth-User")) || !key.equals(x.getRequestHeaders().getFirst("X-Auth-Key"))) {
				HttpsStandIn.send(x, 401, "text/plain", "Unauthorized".getBytes());
				return;
			}
			x.getResponseHeaders().set("X-Auth-Token", newToken());
			x.getResponseHeaders().set("X-Storage-Url", storageUrl);
			HttpsStandIn.send(x, 200, null, new byte[0]);
			return;
		}
		byte[] none = new byte[0];
		if (!tokens.contains(String.valueOf(x.getRequestHeaders().getFirst("X-Auth-Token")))) {
			HttpsStandIn.send(x, 401, "text/plain", m.equals("HEAD") ? none : "Unauthorized".getBytes());
			return;
		}
		String[] s = p.substring(base.length()).split("/", 3);
		String container = s.length > 1 ? s[1] : "", object = s.length > 2 ? s[2] : "";
		File c = new File(root, container), f = new File(c, object);
		Map<String, String> q = m.equals("GET") ? HttpsStandIn.params(x) : null;
		if (container.isEmpty() && m.equals("GET")) {
			JSONArray list = new JSONArray();
			for (File each : new java.util.TreeSet<>(java.util.Arrays.asList(root.listFiles())))
				if (each.getName().compareTo(q.getOrDefault("marker", "")) > 0) {
					Map<String, File> all = new TreeMap<>();
					names(each, "", all);
					// Each container's bytes are always 0 here, where the real service reports the
					// bytes stored in it.
					list.put(new JSONObject().put("name", each.getName()).put("count", all.size()).put("bytes", 0));
				}
			HttpsStandIn.send(x, 200, "application/json; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
		} else if (container.isEmpty()) {
			Map<String, File> all = new TreeMap<>();
			names(root, "", all);
			x.getResponseHeaders().set("X-Account-Container-Count", "" + root.list().length);
			x.getResponseHeaders().set("X-Account-Object-Count", "" + all.size());
			x.getResponseHeaders().set("X-Account-Bytes-Used", "" + all.values().stream().mapToLong(File::length).sum());
			HttpsStandIn.send(x, 204, null, none);
		} else if (m.equals("PUT") && object.isEmpty()) {
			c.mkdir();
			HttpsStandIn.send(x, 201, null, none);
		} else if (!c.isDirectory() || !object.isEmpty() && !f.exists() && !m.equals("PUT"))
			HttpsStandIn.send(x, 404, "text/plain", m.equals("HEAD") ? none : "Not Found".getBytes());
		else if (m.equals("PUT")) {
			String from = x.getRequestHeaders().getFirst("X-Copy-From");
			f.getParentFile().mkdirs();
			if ("application/directory".equals(x.getRequestHeaders().getFirst("Content-Type")))
				f.mkdir();
			else if (from != null)
				Files.copy(new File(root, java.net.URLDecoder.decode(from.replace("+", "%2B"), "UTF-8")).toPath(), f.toPath(),
						java.nio.file.StandardCopyOption.REPLACE_EXISTING);
			else
				Files.write(f.toPath(), HttpsStandIn.body(x));
			HttpsStandIn.send(x, 201, null, none);
		} else if (m.equals("DELETE")) {
			if (object.isEmpty() && c.list().length > 0)
				HttpsStandIn.send(x, 409, "text/plain", "There was a conflict when trying to complete your request.".getBytes());
			else {
				// a directory marker goes; the objects under it stay (its folder stays while it holds them)
				if (!f.isDirectory() || f.list().length == 0)
					f.delete();
				HttpsStandIn.send(x, 204, null, none);
			}
		} else if (m.equals("HEAD"))
			HttpsStandIn.send(x, object.isEmpty() ? 204 : 200, null, none);
		else if (!object.isEmpty())
			HttpsStandIn.send(x, 200, "application/octet-stream", f.isFile() ? Files.readAllBytes(f.toPath()) : none);
		else {
			Map<String, File> all = new TreeMap<>();
			names(c, "", all);
			String prefix = q.getOrDefault("prefix", ""), delimiter = q.get("delimiter"), marker = q.getOrDefault("marker", "");
			int limit = Integer.parseInt(q.getOrDefault("limit", "10000"));
			JSONArray list = new JSONArray();
			Set<String> subdirs = new java.util.HashSet<>();
			for (Map.Entry<String, File> e : all.entrySet()) {
				String name = e.getKey();
				if (!name.startsWith(prefix) || name.compareTo(marker) <= 0 || list.length() >= limit)
					continue;
				int cut = delimiter == null ? -1 : name.indexOf(delimiter, prefix.length());
				if (cut < 0)
					list.put(object(name, e.getValue()));
				else if (subdirs.add(name.substring(0, cut + 1)))
					list.put(new JSONObject().put("subdir", name.substring(0, cut + 1)));
			}
			HttpsStandIn.send(x, 200, "application/json; charset=utf-8", list.toString().getBytes(StandardCharsets.UTF_8));
		}
	}
}
