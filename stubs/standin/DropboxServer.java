/*
 * Answers Dropbox's RPC and content calls from a real folder, reading the JSON argument from the
 * Dropbox-API-Arg header or else from the body. Upload sessions buffer their parts in memory under
 * a session id until finish sends them through the plain upload path.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for the Dropbox API v2 (RPC calls at api.dropboxapi.com/2/, content calls at
 * content.dropboxapi.com/2/ with the Dropbox-API-Arg header) and its OAuth 2.0 sign-in
 * (www.dropbox.com/oauth2/authorize, token at api.dropbox.com/oauth2/token) as remote/DropboxStorage
 * calls them through the Dropbox SDK: users/get_current_account, get_space_usage, files/list_folder,
 * alpha/get_metadata, create_folder, delete, copy, move (also as _v2), download, upload and
 * upload_session start/append_v2/finish. Keeps real files in a folder ("" is the folder itself).
 * The SDK trusts only the roots in its class path resource com/dropbox/core/trusted-certs.raw (2-byte
 * length + DER certificate, ..., 0x0000): the stand-in writes one holding HttpsStandIn's certificate
 * into the class folder it was loaded from, which comes before the SDK's jar on the class path.
 */
public class DropboxServer {
	final File root;
	final OAuth2StandIn oauth = new OAuth2StandIn();
	final Map<String, ByteArrayOutputStream> sessions = new ConcurrentHashMap<>();

	public DropboxServer(File root) throws Exception {
		this.root = root;
		for (String host : new String[]{"www.dropbox.com", "api.dropbox.com", "api.dropboxapi.com", "content.dropboxapi.com"})
			HttpsStandIn.serve(host, this::answer);
		byte[] der = HttpsStandIn.certificate.getEncoded();
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(raw);
		out.writeShort(der.length);
		out.write(der);
		out.writeShort(0);
		File classes = new File(DropboxServer.class.getResource("DropboxServer.class").toURI()).getParentFile().getParentFile();
		new File(classes, "com/dropbox/core").mkdirs();
		Files.write(new File(classes, "com/dropbox/core/trusted-certs.raw").toPath(), raw.toByteArray());
	}

	static String hex(byte[] b) {
		return String.format("%0" + b.length * 2 + "x", new java.math.BigInteger(1, b));
	}

	/** Dropbox's content hash: SHA-256 over the SHA-256 of each 4 MiB block. */
	static String contentHash(byte[] data) throws Exception {
		MessageDigest all = MessageDigest.getInstance("SHA-256");
		for (int i = 0; i < data.length; i += 4 << 20)
			all.update(MessageDigest.getInstance("SHA-256").digest(Arrays.copyOfRange(data, i, Math.min(data.length, i + (4 << 20)))));
		return hex(all.digest());
	}

	File file(String path) {
		return new File(root, path);
	}

	JSONObject metadata(File f) throws Exception {
		String path = "/" + root.toPath().relativize(f.toPath()).toString();
		JSONObject o = new JSONObject().put(".tag", f.isDirectory() ? "folder" : "file").put("name", f.getName()).put("path_lower", path.toLowerCase())
				.put("path_display", path).put("id", "id:" + HttpsStandIn.id(path));
		if (f.isFile()) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			byte[] data = Files.readAllBytes(f.toPath());
			o.put("client_modified", format.format(f.lastModified())).put("server_modified", format.format(f.lastModified()))
					.put("rev", String.format("%016x", f.lastModified())).put("size", data.length).put("content_hash", contentHash(data));
		}
		return o;
	}

	static void json(HttpExchange x, int code, Object o) throws java.io.IOException {
		HttpsStandIn.send(x, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	static void notFound(HttpExchange x, String where) throws java.io.IOException {
		json(x, 409, "{\"error_summary\":\"" + where + "/not_found/\",\"error\":{\".tag\":\"" + where + "\",\"" + where + "\":{\".tag\":\"not_found\"}}}");
	}

	void answer(HttpExchange x) throws Exception {
		String p = x.getRequestURI().getPath();
		if (p.equals("/oauth2/authorize"))
			oauth.authorize(x);
		else if (p.equals("/oauth2/token"))
			oauth.token(x);
		if (p.startsWith("/oauth2/") || !oauth.allowed(x))
			return;
		String route = p.substring(3).replace("_v2", "");
		String arg = x.getRequestHeaders().getFirst("Dropbox-API-Arg");
		byte[] body = HttpsStandIn.body(x);
		String text = arg != null ? arg : new String(body, StandardCharsets.UTF_8);
		JSONObject in = text.startsWith("{") ? new JSONObject(text) : new JSONObject();
		if (route.startsWith("files/upload_session/")) {
			JSONObject cursor = in.optJSONObject("cursor");
			String session = cursor == null ? HttpsStandIn.id(UUID.randomUUID().toString()) : cursor.getString("session_id");
			ByteArrayOutputStream data = sessions.computeIfAbsent(session, k -> new ByteArrayOutputStream());
			if (cursor != null && cursor.getLong("offset") != data.size()) {
				json(x, 409, "{\"error_summary\":\"incorrect_offset/\",\"error\":{\".tag\":\"incorrect_offset\",\"correct_offset\":" + data.size() + "}}");
				return;
			}
			data.write(body);
			if (!route.endsWith("/finish")) {
				json(x, 200, route.endsWith("/start") ? new JSONObject().put("session_id", session) : "null");
				return;
			}
			in = in.getJSONObject("commit");
			body = sessions.remove(session).toByteArray();
			route = "files/upload";
		}
		File f = file(in.optString("path", in.optString("from_path")));
		if (route.equals("files/upload")) {
			// Any mode other than add overwrites, so update mode writes without comparing the rev,
			// which Dropbox requires to match.
			if (f.exists() && in.optString("mode", "add").equals("add")) {
				json(x, 409, "{\"error_summary\":\"path/conflict/file/\",\"error\":{\".tag\":\"path\",\"reason\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"file\"}},\"upload_session_id\":\"\"}}");
				return;
			}
			Files.write(f.toPath(), body);
			if (in.has("client_modified"))
				f.setLastModified(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssX").parse(in.getString("client_modified")).getTime());
			json(x, 200, metadata(f));
			return;
		}
		if (!f.exists() && route.startsWith("files/") && !route.equals("files/create_folder")) {
			notFound(x, route.equals("files/list_folder") || route.endsWith("get_metadata") || route.equals("files/download") ? "path" : "from_lookup");
			return;
		}
		JSONObject result;
		if (route.equals("users/get_current_account")) {
			json(x, 200, new JSONObject().put("account_id", "dbid:" + String.format("%035d", 1)).put("name", new JSONObject().put("given_name", "Drop")
					.put("surname", "User").put("familiar_name", "Drop").put("display_name", "Drop User").put("abbreviated_name", "DU"))
					.put("email", "user@example.com").put("email_verified", true).put("disabled", false).put("country", "US").put("locale", "en")
					.put("referral_link", "https://db.tt/standin").put("is_paired", false).put("account_type", new JSONObject().put(".tag", "basic"))
					.put("root_info", new JSONObject().put(".tag", "user").put("root_namespace_id", "1").put("home_namespace_id", "1")));
			return;
		} else if (route.equals("users/get_space_usage")) {
			json(x, 200, new JSONObject().put("used", root.getTotalSpace() - root.getUsableSpace()).put("allocation",
					new JSONObject().put(".tag", "individual").put("allocated", root.getTotalSpace())));
			return;
		} else if (route.equals("files/list_folder")) {
			JSONArray entries = new JSONArray();
			// Only the direct children are listed and has_more is always false, so the recursive
			// flag and the paging of Dropbox's list_folder are not applied.
			for (File c : f.listFiles())
				entries.put(metadata(c));
			json(x, 200, new JSONObject().put("entries", entries).put("cursor", HttpsStandIn.id(in.getString("path"))).put("has_more", false));
			return;
		} else if (route.equals("files/download")) {
			x.getResponseHeaders().set("Dropbox-API-Result", metadata(f).toString());
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			return;
		} else if (route.equals("files/create_folder")) {
			if (!f.mkdir()) {
				json(x, 409, "{\"error_summary\":\"path/conflict/folder/\",\"error\":{\".tag\":\"path\",\"path\":{\".tag\":\"conflict\",\"conflict\":{\".tag\":\"folder\"}}}}");
				return;
			}
			result = metadata(f);
		} else if (route.equals("files/delete")) {
			result = metadata(f);
			Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} else if (route.equals("files/copy") || route.equals("files/move")) {
			File to = file(in.getString("to_path"));
			if (route.equals("files/move"))
				f.renameTo(to);
			else
				Files.copy(f.toPath(), to.toPath());
			result = metadata(to);
		} else
			result = metadata(f);
		json(x, 200, p.contains("_v2") ? new JSONObject().put("metadata", result) : result);
	}
}
