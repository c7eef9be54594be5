/*
 * Handles the OAuth steps, then only /feeds/ paths that pass OAuth2StandIn's check. The site feed
 * lists root's folders. A content path is split into a site name and an entry id, which file
 * resolves below that site's folder. entry writes each Atom entry by hand, and atom adds the
 * namespaces and the XML prolog. Creates and updates read the posted entry with a namespace-aware
 * DOM, plus regexes for its content and parent link.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the classic Google Sites Data API 1.4 (Atom feeds at sites.google.com/feeds/) and
 * Google's OAuth 2.0 sign-in (accounts.google.com, token at www.googleapis.com/oauth2/v4/token) as
 * remote/GoogleSitesStorage uses them: site feed, content feed by parent, entry, new page (Atom
 * webpage entry), new attachment (multipart "data" entry + "file"), update (PUT: new name or page
 * content), delete and attachment download. Keeps real files in a folder: each site is a folder,
 * each page a folder in it holding its XHTML content as index.html, each attachment a file. A site's
 * own id is "0".
 */
public class GoogleSitesServer {
	static final String FEEDS = "https://sites.google.com/feeds/";
	final File root;
	final OAuth2StandIn oauth = new OAuth2StandIn();

	public GoogleSitesServer(File root) throws Exception {
		this.root = root;
		for (String host : new String[]{"accounts.google.com", "www.googleapis.com", "sites.google.com"})
			HttpsStandIn.serve(host, this::answer);
	}

	String id(File site, File f) {
		return f.equals(site) ? "0" : HttpsStandIn.id(site.toPath().relativize(f.toPath()).toString());
	}

	static File file(File site, String id) {
		return id.equals("0") ? site : new File(site, HttpsStandIn.path(id));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static String time(File f) {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(f.lastModified());
	}

	String entry(File site, File f) throws Exception {
		String self = FEEDS + "content/site/" + site.getName() + "/" + id(site, f), kind = f.isDirectory() ? "webpage" : "attachment";
		String xml = "<entry><id>" + self + "</id><published>" + time(f) + "</published><updated>" + time(f) + "</updated>"
				+ "<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/sites/2008#" + kind + "\" label=\"" + kind + "\"/>"
				+ "<title>" + esc(f.getName()) + "</title>";
		if (f.isDirectory())
			xml += "<content type='xhtml'>" + (new File(f, "index.html").exists() ? new String(Files.readAllBytes(new File(f, "index.html").toPath()), StandardCharsets.UTF_8) : "") + "</content>"
					+ "<sites:pageName>" + esc(f.getName()) + "</sites:pageName>";
		else
			xml += "<content type=\"application/octet-stream\" src=\"" + FEEDS + "media/content/site/" + site.getName() + "/" + id(site, f) + "\"/>";
		if (!f.equals(site))
			xml += "<link rel=\"http://schemas.google.com/sites/2008#parent\" type=\"application/atom+xml\" href=\"" + FEEDS + "content/site/" + site.getName()
					+ "/" + id(site, f.getParentFile()) + "\"/>";
		return xml + "</entry>";
	}

	static void atom(HttpExchange x, int code, String xml) throws java.io.IOException {
		xml = xml.replaceFirst("^<(entry|feed)>", "<$1 xmlns=\"http://www.w3.org/2005/Atom\" xmlns:sites=\"http://schemas.google.com/sites/2008\">");
		HttpsStandIn.send(x, code, "application/atom+xml", ("<?xml version='1.0' encoding='UTF-8'?>" + xml).getBytes(StandardCharsets.UTF_8));
	}

	static String text(Element e, String name) {
		return e.getElementsByTagNameNS("*", name).getLength() == 0 ? null : e.getElementsByTagNameNS("*", name).item(0).getTextContent();
	}

	void answer(HttpExchange x) throws Exception {
		String m = x.getRequestMethod(), p = x.getRequestURI().getPath();
		if (p.equals("/o/oauth2/auth"))
			oauth.authorize(x);
		else if (p.equals("/oauth2/v4/token"))
			oauth.token(x);
		if (!p.startsWith("/feeds/") || !oauth.allowed(x))
			return;
		if (p.equals("/feeds/site/site")) {
			String feed = "<feed>";
			for (File site : root.listFiles(File::isDirectory))
				feed += "<entry><title>" + esc(site.getName()) + "</title><updated>" + time(site) + "</updated><sites:siteName>" + esc(site.getName())
						+ "</sites:siteName></entry>";
			atom(x, 200, feed + "</feed>");
			return;
		}
		String[] s = p.replaceFirst("^/feeds/(media/)?content/site/", "").split("/");
		File site = new File(root, s[0]), f = s.length > 1 ? file(site, s[1]) : null;
		if (!site.isDirectory() || f != null && !f.exists()) {
			HttpsStandIn.send(x, 404, "text/plain", "Not found".getBytes());
		} else if (p.startsWith("/feeds/media/"))
			HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		else if (m.equals("GET") && f == null) {
			// Only the parent parameter is read here. Without it, file gets a null id and the
			// request fails with a 500, where the Sites content feed would list all content.
			File parent = file(site, HttpsStandIn.params(x).get("parent"));
			String feed = "<feed>";
			for (File c : parent.listFiles())
				if (!(c.getName().equals("index.html") && !parent.equals(site)))
					feed += entry(site, c);
			atom(x, 200, feed + "</feed>");
		} else if (m.equals("GET"))
			atom(x, 200, entry(site, f));
		else if (m.equals("DELETE")) {
			Files.walk(f.toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
			HttpsStandIn.send(x, 200, null, new byte[0]);
		} else {
			String type = x.getRequestHeaders().getFirst("Content-Type");
			Map<String, byte[]> parts = type.startsWith("multipart/") ? HttpsStandIn.multipart(x) : null;
			String xml = new String(parts != null ? parts.get("data") : HttpsStandIn.body(x), StandardCharsets.UTF_8);
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			Element e = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
			String name = text(e, "pageName") != null ? text(e, "pageName") : text(e, "title");
			Matcher content = Pattern.compile("<content[^>]*>(.*)</content>", Pattern.DOTALL).matcher(xml);
			if (m.equals("POST")) {
				Matcher link = Pattern.compile("#parent\"[^>]*href=\"[^\"]*/([^/\"]+)\"").matcher(xml);
				File parent = file(site, link.find() ? link.group(1) : "0");
				f = new File(parent, name);
				if (f.exists()) {
					HttpsStandIn.send(x, 409, "text/plain", "An entry with that name already exists".getBytes());
					return;
				}
				if (parts != null)
					Files.write(f.toPath(), parts.get("file"));
				else
					f.mkdir();
			} else if (!name.equals(f.getName())) {
				File to = new File(f.getParentFile(), name);
				f.renameTo(to);
				f = to;
			}
			if (f.isDirectory() && content.find())
				Files.write(new File(f, "index.html").toPath(), content.group(1).getBytes(StandardCharsets.UTF_8));
			atom(x, m.equals("POST") ? 201 : 200, entry(site, f));
		}
	}
}
