/*
 * Serves the XML API from a folder on disk and keeps its tokens in two in-memory sets. A refresh
 * token from app-authorization must be traded at authorization for an access token, and every
 * later call must send that access token as its Authorization header.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for SugarSync's XML API (api.sugarsync.com) as the SugarSync account editor and
 * remote/SugarSyncProvider use it: app-authorization (username/password -> refresh token in
 * Location), authorization (refresh token -> access token in Location, expiry in the body),
 * user, sync folders, folder contents, new folder/file, file data up and down, rename, delete.
 * The top folders of its folder are the sync folders ("Magic Briefcase" is made at start).
 * Keeps real files in a folder.
 */
public class SugarSyncServer {
	static final String BASE = "https://api.sugarsync.com";
	final File root;
	final String username, password;
	final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();
	final Set<String> accessTokens = ConcurrentHashMap.newKeySet();

	public SugarSyncServer(File root, String username, String password) throws Exception {
		this.root = root;
		this.username = username;
		this.password = password;
		new File(root, "Magic Briefcase").mkdirs();
		HttpsStandIn.serve("api.sugarsync.com", this::handle);
	}

	static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(xml);
		return m.find() ? m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&#39;", "'").replace("&amp;", "&") : null;
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	String ref(File f) {
		return BASE + (f.isDirectory() ? "/folder/" : "/file/") + HttpsStandIn.id(root.toPath().relativize(f.toPath()).toString());
	}

	void handle(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
		if (p.equals("/app-authorization")) {
			String body = new String(HttpsStandIn.body(x), StandardCharsets.UTF_8);
			// Only the username and password are checked. The application and access key fields
			// that the real API also requires are ignored.
			if (!username.equals(tag(body, "username")) || !password.equals(tag(body, "password"))) {
				HttpsStandIn.send(x, 401, "text/plain", "Unauthorized".getBytes());
				return;
			}
			String token = UUID.randomUUID().toString();
			refreshTokens.add(token);
			x.getResponseHeaders().set("Location", BASE + "/app-authorization/" + token);
			HttpsStandIn.send(x, 201, null, new byte[0]);
			return;
		}
		if (p.equals("/authorization")) {
			String refresh = String.valueOf(tag(new String(HttpsStandIn.body(x), StandardCharsets.UTF_8), "refreshToken"));
			if (!refreshTokens.contains(refresh.substring(refresh.lastIndexOf('/') + 1))) {
				HttpsStandIn.send(x, 401, "text/plain", "Unauthorized".getBytes());
				return;
			}
			String token = BASE + "/authorization/" + UUID.randomUUID();
			// An access token stays valid for as long as the server runs. The expiration in the
			// reply is only reported, while the real service stops accepting a token once it has
			// passed.
			accessTokens.add(token);
			x.getResponseHeaders().set("Location", token);
			String expiration = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(System.currentTimeMillis() + 3600 * 1000L);
			reply(x, 201, "<authorization><expiration>" + expiration + "</expiration><user>" + BASE + "/user/1</user></authorization>");
			return;
		}
		if (!accessTokens.contains(x.getRequestHeaders().getFirst("Authorization"))) {
			HttpsStandIn.send(x, 401, "text/plain", "Unauthorized".getBytes());
			return;
		}
		if (p.equals("/user")) {
			reply(x, 200, "<user><username>" + esc(username) + "</username><nickname>" + esc(username) + "</nickname><quota><limit>" + root.getTotalSpace()
					+ "</limit><usage>" + (root.getTotalSpace() - root.getUsableSpace()) + "</usage></quota><syncfolders>" + BASE + "/user/1/folders/contents</syncfolders><magicBriefcase>"
					+ ref(new File(root, "Magic Briefcase")) + "</magicBriefcase></user>");
			return;
		}
		String[] s = p.split("/");
		File f = p.equals("/user/1/folders/contents") ? root : new File(root, HttpsStandIn.path(s[2]));
		if (!f.exists()) {
			HttpsStandIn.send(x, 404, "text/plain", "Not Found".getBytes());
		} else if (s[s.length - 1].equals("contents")) {
			StringBuilder items = new StringBuilder();
			for (File c : f.listFiles())
				if (c.isDirectory())
					items.append("<collection type=\"" + (f == root ? "syncFolder" : "folder") + "\"><displayName>" + esc(c.getName()) + "</displayName><ref>" + ref(c) + "</ref><contents>" + ref(c) + "/contents</contents></collection>");
				else
					items.append("<file><displayName>" + esc(c.getName()) + "</displayName><ref>" + ref(c) + "</ref><size>" + c.length() + "</size><lastModified>"
							+ new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ").format(c.lastModified()) + "</lastModified><presentOnServer>true</presentOnServer><fileData>" + ref(c) + "/data</fileData></file>");
			// No paging is done. Any start and max query values are ignored, and every child comes
			// back at once with hasMore false.
			reply(x, 200, "<collectionContents start=\"0\" hasMore=\"false\" end=\"" + f.list().length + "\">" + items + "</collectionContents>");
		} else if (s[s.length - 1].equals("data") && m.equals("GET")) {
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		} else if (s[s.length - 1].equals("data") && m.equals("PUT")) {
			Files.write(f.toPath(), HttpsStandIn.body(x));
			HttpsStandIn.send(x, 204, null, new byte[0]);
		} else if (m.equals("POST") && f.isDirectory()) {
			String body = new String(HttpsStandIn.body(x), StandardCharsets.UTF_8);
			File c = new File(f, tag(body, "displayName"));
			if (body.contains("<folder>"))
				c.mkdir();
			else
				c.createNewFile();
			x.getResponseHeaders().set("Location", ref(c));
			HttpsStandIn.send(x, 201, null, new byte[0]);
		} else if (m.equals("PUT")) {
			// Only the name changes. A parent element in the body, which the real API uses to move
			// an item, is ignored.
			f.renameTo(new File(f.getParentFile(), tag(new String(HttpsStandIn.body(x), StandardCharsets.UTF_8), "displayName")));
			HttpsStandIn.send(x, 204, null, new byte[0]);
		} else if (m.equals("DELETE")) {
			FourSharedServer.delete(f);
			HttpsStandIn.send(x, 204, null, new byte[0]);
		} else
			HttpsStandIn.send(x, 405, "text/plain", "Method Not Allowed".getBytes());
	}

	static void reply(HttpExchange x, int code, String xml) throws java.io.IOException {
		HttpsStandIn.send(x, code, "application/xml; charset=UTF-8", ("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>" + xml).getBytes(StandardCharsets.UTF_8));
	}
}
