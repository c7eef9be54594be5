package standin;

import com.sun.net.httpserver.HttpExchange;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for IDrive's EVS API (evs.idrive.com) as remote/IDriveStorage uses it: OAuth 1.0a
 * sign-in, getServerAddress (which names this same host as the web API server), browseFolder,
 * createFolder, uploadFile, downloadFile, deleteFile, renameFileFolder, getAccountQuota. A
 * request is let in with the account's uid/pwd (and pvtkey when the account has a private
 * key) or with an OAuth access token. Keeps real files in a folder.
 */
public class IDriveServer {
	final File root;
	final String uid, pwd, pvtkey;
	final OAuth1StandIn oauth = new OAuth1StandIn();

	public IDriveServer(File root, String uid, String pwd, String pvtkey) throws Exception {
		this.root = root;
		this.uid = uid;
		this.pwd = pwd;
		this.pvtkey = pvtkey;
		HttpsStandIn.serve("evs.idrive.com", this::handle);
	}

	void handle(HttpExchange x) throws Exception {
		String p = x.getRequestURI().getPath();
		if (p.equals("/evs/oauth/request_token"))
			oauth.requestToken(x);
		else if (p.equals("/evs/oauth/authorize"))
			oauth.signInPage(x);
		else if (p.equals("/evs/oauth/access_token"))
			oauth.accessToken(x);
		else
			api(x, p.substring(p.lastIndexOf('/') + 1));
	}

	void api(HttpExchange x, String method) throws Exception {
		Map<String, byte[]> parts = new HashMap<>();
		Map<String, String> q;
		if (method.equals("uploadFile")) {
			parts = HttpsStandIn.multipart(x);
			q = new HashMap<>();
			for (Map.Entry<String, byte[]> e : parts.entrySet())
				q.put(e.getKey(), new String(e.getValue(), StandardCharsets.UTF_8));
		} else
			q = HttpsStandIn.params(x);
		if (!oauth.signed(x) && !(uid.equals(q.get("uid")) && pwd.equals(q.get("pwd")) && (pvtkey.equals("") || pvtkey.equals(q.get("pvtkey"))))) {
			reply(x, "<tree message=\"ERROR\" desc=\"INVALID USER/PASSWORD\"/>");
			return;
		}
		File f = new File(root, q.getOrDefault("p", "/"));
		StringBuilder items = new StringBuilder();
		switch (method) {
			case "getServerAddress":
				reply(x, "<tree message=\"SUCCESS\" cmdUtilityServer=\"evs.idrive.com\" webApiServer=\"evs.idrive.com\"/>");
				return;
			case "getAccountQuota":
				// Both quota figures come from the disk that holds root, so they follow that
				// machine's space rather than an allowance set for the account, as the real
				// service reports.
				reply(x, "<tree message=\"SUCCESS\" totalquota=\"" + root.getTotalSpace() + "\" usedquota=\"" + (root.getTotalSpace() - root.getUsableSpace()) + "\"/>");
				return;
			case "browseFolder":
				if (!f.isDirectory()) {
					reply(x, "<tree message=\"ERROR\" desc=\"NO SUCH FOLDER\"/>");
					return;
				}
				for (File c : f.listFiles())
					items.append("<item restype=\"" + (c.isDirectory() ? "0" : "1") + "\" resname=\"" + esc(c.getName()) + "\" size=\"" + (c.isDirectory() ? 0 : c.length())
							+ "\" lmd=\"" + new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(c.lastModified()) + "\"/>");
				reply(x, "<tree message=\"SUCCESS\">" + items + "</tree>");
				return;
			case "createFolder":
				new File(f, q.get("foldername")).mkdir();
				break;
			case "uploadFile":
				Files.write(new File(f, new String(parts.get("myfiles.filename"), StandardCharsets.UTF_8)).toPath(), parts.get("myfiles"));
				break;
			case "downloadFile":
				if (f.isFile())
					HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
				else
					HttpsStandIn.send(x, 404, "text/plain", "no such file".getBytes());
				return;
			case "deleteFile":
				FourSharedServer.delete(f);
				break;
			case "renameFileFolder":
				new File(root, q.get("oldpath")).renameTo(new File(root, q.get("newpath")));
				break;
			default:
				HttpsStandIn.send(x, 404, "text/plain", "unknown".getBytes());
				return;
		}
		reply(x, "<tree message=\"SUCCESS\"/>");
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	static void reply(HttpExchange x, String xml) throws java.io.IOException {
		HttpsStandIn.send(x, 200, "text/xml", ("<?xml version=\"1.0\" encoding=\"UTF-8\"?>" + xml).getBytes(StandardCharsets.UTF_8));
	}
}
