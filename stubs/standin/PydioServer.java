/*
 * Answers Pydio REST calls over plain HTTP with Basic authentication. Each sub folder of root is a
 * repository, and its id is made from its name.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Base64;
import java.util.Map;

/**
 * Stands in for a Pydio (AjaXplorer) server's REST API v1 ({host}:{port}/api/) as
 * remote/PydioRemoteAccount uses it, with HTTP Basic authentication and XML answers: the repository
 * list (ajxp_conf/ls/data/repositories/), and per repository ls, mkdir, delete, copy, rename,
 * download and upload/input_stream. Serves plain HTTP on a free loopback port (the account's host and
 * port). Keeps real files in a folder: its sub folders are the repositories (accessType "fs").
 */
public class PydioServer {
	final File root;
	final String username, password;
	public final int port;

	public PydioServer(File root, String username, String password) throws Exception {
		this.root = root;
		this.username = username;
		this.password = password;
		port = HttpsStandIn.local(this::answer);
	}

	static String attr(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	static void xml(HttpExchange x, String body) throws java.io.IOException {
		HttpsStandIn.send(x, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + body).getBytes(StandardCharsets.UTF_8));
	}

	static void message(HttpExchange x, String type, String text) throws java.io.IOException {
		xml(x, "<tree><message type=\"" + type + "\">" + attr(text) + "</message></tree>");
	}

	void answer(HttpExchange x) throws Exception {
		String auth = "Basic " + Base64.getEncoder().encodeToString((username + ":" + password).getBytes(StandardCharsets.UTF_8));
		if (!auth.equals(x.getRequestHeaders().getFirst("Authorization"))) {
			x.getResponseHeaders().set("WWW-Authenticate", "Basic realm=\"Pydio\"");
			HttpsStandIn.send(x, 401, "text/plain", "authentication required".getBytes());
			return;
		}
		String p = URLDecoder.decode(x.getRequestURI().getRawPath().replace("+", "%2B"), "UTF-8").replaceFirst("^/api/", "");
		if (p.equals("ajxp_conf/ls/data/repositories/")) {
			StringBuilder b = new StringBuilder("<tree text=\"Repositories\" filename=\"/data/repositories\" is_file=\"false\">");
			for (File r : root.listFiles())
				if (r.isDirectory())
					b.append("<tree text=\"").append(attr(r.getName())).append("\" repository_id=\"").append(HttpsStandIn.id(r.getName()))
							.append("\" accessType=\"fs\" owner=\"").append(attr(username)).append("\" ajxp_mime=\"repository\"/>");
			xml(x, b.append("</tree>").toString());
			return;
		}
		int slash = p.indexOf('/');
		File repo = new File(root, HttpsStandIn.path(p.substring(0, slash)));
		String action = p.substring(slash + 1).replaceFirst("/.*", ""), path = p.substring(slash + 1 + action.length());
		if (action.equals("upload"))
			path = path.replaceFirst("^/input_stream", "");
		Map<String, String> q = HttpsStandIn.params(x);
		File f = new File(repo, action.equals("copy") || action.equals("rename") ? q.get("file") : path);
		if (!repo.isDirectory() || !f.exists() && !action.equals("mkdir")) {
			message(x, "ERROR", "Cannot find " + path);
			return;
		}
		switch (action) {
		case "ls":
			StringBuilder b = new StringBuilder("<tree text=\"" + attr(f.getName()) + "\" filename=\"" + attr(path) + "\" is_file=\"false\">");
			for (File c : f.listFiles())
				b.append("<tree text=\"").append(attr(c.getName())).append("\" filename=\"").append(attr("/" + repo.toPath().relativize(c.toPath())))
						.append("\" is_file=\"").append(c.isFile()).append("\" bytesize=\"").append(c.isFile() ? c.length() : 0)
						.append("\" ajxp_modiftime=\"").append(c.lastModified() / 1000).append("\" file_perms=\"0644\" ajxp_mime=\"").append(c.isFile() ? "file" : "ajxp_folder").append("\"/>");
			xml(x, b.append("</tree>").toString());
			break;
		case "mkdir":
			f.mkdir();
			message(x, "SUCCESS", "Created " + path);
			break;
		case "delete":
			delete(f);
			message(x, "SUCCESS", "Deleted " + path);
			break;
		case "copy":
			Files.copy(f.toPath(), new File(new File(repo, q.get("dest")), f.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
			message(x, "SUCCESS", "Copied " + q.get("file"));
			break;
		case "rename":
			f.renameTo(new File(f.getParentFile(), q.get("filename_new")));
			message(x, "SUCCESS", "Renamed " + q.get("file"));
			break;
		case "download":
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			break;
		case "upload":
			Files.write(new File(f, x.getRequestHeaders().getFirst("X-File-Name")).toPath(), HttpsStandIn.body(x));
			message(x, "SUCCESS", "Uploaded " + x.getRequestHeaders().getFirst("X-File-Name"));
			break;
		default:
			message(x, "ERROR", "Unknown action " + action);
		}
	}

	static void delete(File f) {
		if (f.isDirectory())
			for (File c : f.listFiles())
				delete(c);
		f.delete();
	}
}
