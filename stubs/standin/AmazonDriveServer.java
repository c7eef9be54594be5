/*
 * Answers every request for the three hosts through answer. Sign-in and token paths go to
 * OAuth2StandIn and return, and any other request goes on only when oauth.allowed accepts it. The
 * path, stripped of /drive/v1/ or /cdproxy/, is split so that s[0] names the resource, s[1] a node
 * id and s[2] the content. A node id is root for the folder, else HttpsStandIn.id of its path
 * relative to the folder, which file() turns back through HttpsStandIn.path. node() builds each
 * reply from the file itself and reads the whole file to give its MD5.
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
 * Stands in for the Amazon Cloud Drive API v1 and Login with Amazon (sign-in at www.amazon.com/ap/oa,
 * token at api.amazon.com/auth/o2/token) as remote/AmazonDriveAccount uses them: account/endpoint
 * (metadata and content URLs, both on drive.amazonaws.com), nodes by filter (isRoot, parents:ID),
 * node, new folder, PATCH by X-HTTP-Method-Override (rename; new parents copy the node there and
 * drop it from the parents left out), trash, content download, multipart upload, account info and
 * quota. Keeps real files in a folder; node "root" is the folder itself; trashed nodes are removed.
 */
public class AmazonDriveServer {
	final File root;
	final OAuth2StandIn oauth = new OAuth2StandIn();

	public AmazonDriveServer(File root) throws Exception {
		this.root = root;
		HttpsStandIn.serve("www.amazon.com", this::answer);
		HttpsStandIn.serve("api.amazon.com", this::answer);
		HttpsStandIn.serve("drive.amazonaws.com", this::answer);
	}

	String id(File f) {
		return f.equals(root) ? "root" : HttpsStandIn.id(root.toPath().relativize(f.toPath()).toString());
	}

	File file(String id) {
		return id.equals("root") ? root : new File(root, HttpsStandIn.path(id));
	}

	JSONObject node(File f) throws Exception {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		String time = format.format(f.lastModified());
		JSONObject o = new JSONObject().put("id", id(f)).put("name", f.getName()).put("kind", f.isDirectory() ? "FOLDER" : "FILE")
				.put("status", "AVAILABLE").put("creationDate", time).put("modifiedDate", time);
		if (!f.equals(root))
			o.put("parents", new JSONArray().put(id(f.getParentFile())));
		else
			o.put("isRoot", true).put("parents", new JSONArray());
		if (f.isFile())
			o.put("contentProperties", new JSONObject().put("size", f.length()).put("contentType", "application/octet-stream")
					.put("md5", String.format("%032x", new java.math.BigInteger(1, MessageDigest.getInstance("MD5").digest(Files.readAllBytes(f.toPath()))))));
		return o;
	}

	static void json(HttpExchange x, int code, JSONObject o) throws java.io.IOException {
		HttpsStandIn.send(x, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void error(HttpExchange x, int code, String message) throws java.io.IOException {
		HttpsStandIn.send(x, code, "application/json", ("{\"code\":\"" + code + "\",\"message\":\"" + message + "\"}").getBytes());
	}

	void answer(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
		if (p.equals("/ap/oa"))
			oauth.authorize(x);
		else if (p.equals("/auth/o2/token"))
			oauth.token(x);
		if (p.startsWith("/ap/") || p.startsWith("/auth/") || !oauth.allowed(x))
			return;
		Map<String, String> q = m.equals("GET") || m.equals("DELETE") ? HttpsStandIn.params(x) : null;
		String[] s = p.replaceFirst("^/(drive/v1|cdproxy)/", "").split("/");
		if (p.equals("/drive/v1/account/endpoint"))
			json(x, 200, new JSONObject().put("contentUrl", "https://drive.amazonaws.com/cdproxy/").put("metadataUrl", "https://drive.amazonaws.com/drive/v1/")
					.put("customerExists", true));
		else if (p.endsWith("/account/info"))
			json(x, 200, new JSONObject().put("termsOfUse", "1.0.0").put("status", "ACTIVE"));
		else if (p.endsWith("/account/quota"))
			json(x, 200, new JSONObject().put("lastCalculated", "2020-01-01T00:00:00.000Z").put("quota", root.getTotalSpace()).put("available", root.getUsableSpace()));
		else if (s[0].equals("nodes") && s.length == 1 && m.equals("GET")) {
			String filter = q.getOrDefault("filters", "");
			JSONArray data = new JSONArray();
			if (filter.equals("isRoot:true"))
				data.put(node(root));
			else if (filter.startsWith("parents:") && file(filter.substring(8)).isDirectory())
				for (File f : file(filter.substring(8)).listFiles())
					data.put(node(f));
			json(x, 200, new JSONObject().put("count", data.length()).put("data", data));
		} else if (s[0].equals("nodes") && s.length == 1) {
			boolean upload = p.startsWith("/cdproxy/");
			Map<String, byte[]> parts = upload ? HttpsStandIn.multipart(x) : null;
			JSONObject in = new JSONObject(new String(upload ? parts.get("metadata") : HttpsStandIn.body(x), StandardCharsets.UTF_8));
			File f = new File(file(in.getJSONArray("parents").getString(0)), in.getString("name"));
			if (f.exists())
				error(x, 409, "Node with the name " + f.getName() + " already exists");
			else {
				if (upload)
					Files.write(f.toPath(), parts.get("file"));
				else
					f.mkdir();
				json(x, 201, node(f));
			}
		} else {
			File f = file(s[1]);
			if (!f.exists())
				error(x, 404, "Node does not exist");
			else if (s[0].equals("trash")) {
				JSONObject o = node(f).put("status", "TRASH");
				Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
				json(x, 200, o);
			} else if (s.length > 2 && s[2].equals("content"))
				HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			else if (m.equals("POST") && "PATCH".equals(x.getRequestHeaders().getFirst("X-HTTP-Method-Override"))) {
				JSONObject in = new JSONObject(new String(HttpsStandIn.body(x), StandardCharsets.UTF_8));
				if (in.has("name")) {
					File to = new File(f.getParentFile(), in.getString("name"));
					f.renameTo(to);
					f = to;
				}
				if (in.has("parents")) {
					JSONArray parents = in.getJSONArray("parents");
					boolean kept = false;
					for (int i = 0; i < parents.length(); i++)
						if (file(parents.getString(i)).equals(f.getParentFile()))
							kept = true;
						else
							Files.copy(f.toPath(), new File(file(parents.getString(i)), f.getName()).toPath());
					if (!kept)
						Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
					if (!kept && parents.length() > 0)
						f = new File(file(parents.getString(0)), f.getName());
				}
				json(x, 200, node(f));
			} else
				json(x, 200, node(f));
		}
	}
}
