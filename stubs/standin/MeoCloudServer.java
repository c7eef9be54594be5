package standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stands in for MEO Cloud's API 1 (api.meocloud.pt/1, files at api-content.meocloud.pt/1) and its
 * OAuth 2.0 sign-in (meocloud.pt/oauth2) as remote/MeoCloudRemote uses them: account info,
 * metadata listing, Fileops CreateFolder/Copy/Move/Delete, file download, single upload (PUT) and
 * chunked upload with commit. Keeps real files in a folder under the "meocloud" root.
 */
public class MeoCloudServer {
	final File root;
	final OAuth2StandIn oauth = new OAuth2StandIn();
	final Map<String, File> uploads = new ConcurrentHashMap<>();

	public MeoCloudServer(File root) throws Exception {
		this.root = root;
		HttpsStandIn.serve("meocloud.pt", this::answer);
		HttpsStandIn.serve("api.meocloud.pt", this::answer);
		HttpsStandIn.serve("api-content.meocloud.pt", this::answer);
	}

	static void json(HttpExchange x, int code, JSONObject o) throws java.io.IOException {
		HttpsStandIn.send(x, code, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	JSONObject metadata(File f) throws Exception {
		String path = "/" + root.toPath().relativize(f.toPath()).toString();
		JSONObject o = new JSONObject().put("path", path).put("is_dir", f.isDirectory()).put("bytes", f.isFile() ? f.length() : 0)
				.put("modified", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(f.lastModified()));
		return f.isFile() ? o.put("mime_type", "application/octet-stream") : o;
	}

	void answer(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = URLDecoder.decode(x.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8");
		if (p.equals("/oauth2/authorize")) {
			oauth.authorize(x);
			return;
		}
		if (p.equals("/oauth2/token")) {
			oauth.token(x);
			return;
		}
		if (!oauth.allowed(x))
			return;
		Map<String, String> q = p.startsWith("/1/Fileops/") ? HttpsStandIn.params(x) : null;
		// Display name, uid, e-mail and language are fixed, and the normal and shared usage are
		// always 0, whatever the account holds.
		if (p.equals("/1/Account/Info"))
			json(x, 200, new JSONObject().put("display_name", "Me").put("uid", "1").put("email", "me@example.com").put("language", "pt")
					.put("quota_info", new JSONObject().put("quota", root.getTotalSpace()).put("normal", 0).put("shared", 0)));
		else if (p.startsWith("/1/Metadata/meocloud")) {
			File f = new File(root, p.substring(20));
			if (!f.exists()) {
				json(x, 404, new JSONObject().put("error", "not found"));
				return;
			}
			JSONArray contents = new JSONArray();
			if (f.isDirectory())
				for (File c : f.listFiles())
					contents.put(metadata(c));
			json(x, 200, metadata(f).put("contents", contents));
		} else if (p.equals("/1/Fileops/CreateFolder")) {
			File d = new File(root, q.get("path"));
			d.mkdirs();
			json(x, 200, metadata(d));
		} else if (p.equals("/1/Fileops/Delete")) {
			File f = new File(root, q.get("path"));
			delete(f);
			json(x, 200, new JSONObject().put("path", q.get("path")).put("is_deleted", true));
		} else if (p.equals("/1/Fileops/Copy") || p.equals("/1/Fileops/Move")) {
			File from = new File(root, q.get("from_path")), to = new File(root, q.get("to_path"));
			// For Copy, Files.copy turns a folder into an empty folder, so its contents are
			// dropped, which the real Fileops/Copy carries along.
			if (p.endsWith("Move"))
				Files.move(from.toPath(), to.toPath());
			else
				Files.copy(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING);
			json(x, 200, metadata(to));
		} else if (p.startsWith("/1/Files/meocloud/") && m.equals("GET")) {
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(new File(root, p.substring(17)).toPath()));
		} else if (p.startsWith("/1/Files/meocloud/") && m.equals("PUT")) {
			File f = new File(root, p.substring(17));
			Files.write(f.toPath(), HttpsStandIn.body(x));
			json(x, 200, metadata(f));
		} else if (p.equals("/1/ChunkedUpload")) {
			byte[] data = HttpsStandIn.body(x); // before params: the chunk comes with the form content type
			Map<String, String> c = HttpsStandIn.params(x);
			String id = c.containsKey("upload_id") ? c.get("upload_id") : UUID.randomUUID().toString();
			File part = uploads.computeIfAbsent(id, k -> new File(root.getParentFile(), "meocloud-upload-" + k));
			try (RandomAccessFile out = new RandomAccessFile(part, "rw")) {
				out.seek(Long.parseLong(c.getOrDefault("offset", "0")));
				out.write(data);
				json(x, 200, new JSONObject().put("upload_id", id).put("offset", out.getFilePointer()));
			}
		} else if (p.startsWith("/1/CommitChunkedUpload/meocloud/")) {
			File f = new File(root, p.substring(31));
			Files.move(uploads.remove(new String(HttpsStandIn.multipart(x).get("upload_id"), StandardCharsets.UTF_8)).toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			json(x, 200, metadata(f));
		} else
			json(x, 404, new JSONObject().put("error", "unknown call " + p));
	}

	static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}
}
