/*
 * Parses each SOAP request, takes the first element in its Body as the operation, and checks its
 * Token against those issued by AccountLogin. It answers with a Result element holding any data
 * plus an ErrorMessage that is empty on success. Tokens and per-token copy lists stay in
 * concurrent maps for the server's life. Download links carry the token and are checked against
 * the same map.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Stands in for the FilesAnywhere SOAP 1.2 API (api.filesanywhere.com/v2/fawapi.asmx) as
 * remote/FilesAnywhereRemote calls it: AccountLogin, GetAccountDetails, ListUserVolumes, ListItems
 * (pages of PageSize; PageCount = items on the page), ItemProperties, CreateFolder, RenameItem,
 * DeleteItems, CopyItems + Paste, DownloadFile (a URL on the same host, then GET) and UploadFile
 * (base64 FileData). One user (name, password); its volume is the folder root/name, and paths are
 * "/name/...". Keeps real files in the folder.
 */
public class FilesAnywhereServer {
	final File root;
	final String user, password;
	final Map<String, List<String>> clipboards = new ConcurrentHashMap<>();
	final Map<String, String> tokens = new ConcurrentHashMap<>();

	public FilesAnywhereServer(File root, String user, String password) throws Exception {
		this.root = root;
		this.user = user;
		this.password = password;
		new File(root, user).mkdirs();
		HttpsStandIn.serve("api.filesanywhere.com", this::answer);
	}

	File file(String path) {
		return new File(root, path.replace('\\', '/'));
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	static String el(String name, Object value) {
		return "<" + name + ">" + esc(String.valueOf(value)) + "</" + name + ">";
	}

	static String text(Element e, String name) {
		Node n = e.getElementsByTagNameNS("*", name).item(0);
		return n == null ? "" : n.getTextContent();
	}

	void answer(HttpExchange x) throws Exception {
		String p = x.getRequestURI().getPath();
		if (p.startsWith("/dl/")) {
			String[] s = p.substring(4).split("/", 2);
			File f = file(s.length > 1 ? s[1] : "");
			if (!tokens.containsKey(s[0]) || !f.isFile())
				HttpsStandIn.send(x, 404, "text/plain", "not found".getBytes());
			else
				HttpsStandIn.send(x, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
			return;
		}
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		Element body = (Element) dbf.newDocumentBuilder().parse(new ByteArrayInputStream(HttpsStandIn.body(x))).getElementsByTagNameNS("*", "Body").item(0);
		Node n = body.getFirstChild();
		while (!(n instanceof Element))
			n = n.getNextSibling();
		Element op = (Element) n;
		String name = op.getLocalName(), token = text(op, "Token"), result = "", error = "";
		File f = file(text(op, "Path"));
		if (name.equals("AccountLogin")) {
			if (text(op, "UserName").equals(user) && text(op, "Password").equals(password)) {
				token = UUID.randomUUID().toString();
				tokens.put(token, user);
				result = el("Token", token);
			} else
				error = "Invalid username or password.";
		} else if (!tokens.containsKey(token))
			error = "Invalid token.";
		else if (name.equals("GetAccountDetails"))
			result = el("Username", user) + el("EmailAddress", user + "@example.com") + el("UserType", "Individual") + el("AccountStatus", "Active")
					+ el("StorageAllocationInBytes", root.getTotalSpace()) + el("StorageUsageInBytes", root.getTotalSpace() - root.getUsableSpace());
		else if (name.equals("ListUserVolumes"))
			result = "<UserVolumes><UserVolume>" + el("Username", user) + el("Path", "\\" + user + "\\") + "</UserVolume></UserVolumes>";
		else if (name.equals("ItemProperties"))
			error = f.exists() && f.isDirectory() == text(op, "Type").equals("Folder") ? "" : "Item not found.";
		else if (name.equals("ListItems")) {
			File[] all = f.listFiles();
			if (all == null)
				error = "Folder not found.";
			else {
				Arrays.sort(all);
				int size = Integer.parseInt(text(op, "PageSize")), from = (Integer.parseInt(text(op, "PageNum")) - 1) * size, count = 0;
				SimpleDateFormat format = new SimpleDateFormat("M/d/yyyy h:m:s a", java.util.Locale.US);
				String parent = "\\" + root.toPath().relativize(f.toPath()).toString().replace('/', '\\') + "\\";
				result = "<Items>";
				for (int i = from; i < all.length && i < from + size; i++, count++)
					result += "<Item>" + el("Type", all[i].isDirectory() ? "Folder" : "File") + el("Name", all[i].getName()) + el("Path", parent)
							+ el("Size", all[i].isDirectory() ? 0 : all[i].length()) + el("DateLastModified", format.format(all[i].lastModified())) + "</Item>";
				result += "</Items>" + el("PageCount", count);
			}
		} else if (name.equals("CreateFolder")) {
			File d = new File(f, text(op, "NewFolderName"));
			error = !f.isDirectory() ? "Folder not found." : d.exists() ? "Folder already exists." : d.mkdir() ? "" : "Could not create folder.";
		} else if (name.equals("RenameItem"))
			error = f.exists() && f.renameTo(new File(f.getParentFile(), text(op, "NewName"))) ? "" : "Item not found.";
		else if (name.equals("DeleteItems") || name.equals("CopyItems")) {
			List<String> paths = new ArrayList<>();
			for (int i = 0; i < op.getElementsByTagNameNS("*", "Item").getLength(); i++)
				paths.add(text((Element) op.getElementsByTagNameNS("*", "Item").item(i), "Path"));
			for (String path : paths)
				if (!file(path).exists())
					error = "Item not found.";
			if (error.isEmpty() && name.equals("CopyItems"))
				clipboards.put(token, paths);
			else if (error.isEmpty())
				for (String path : paths)
					Files.walk(file(path).toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
		} else if (name.equals("Paste")) {
			for (String path : clipboards.getOrDefault(token, new ArrayList<>())) {
				Path from = file(path).toPath(), to = new File(f, file(path).getName()).toPath();
				for (Path each : (Iterable<Path>) Files.walk(from)::iterator)
					Files.copy(each, to.resolve(from.relativize(each)));
			}
		} else if (name.equals("DownloadFile")) {
			if (!f.isFile())
				error = "File not found.";
			else {
				String url = "https://api.filesanywhere.com/dl/" + token;
				for (String part : root.toPath().relativize(f.toPath()).toString().split("/"))
					url += "/" + URLEncoder.encode(part, "UTF-8").replace("+", "%20");
				result = el("URL", url);
			}
		} else if (name.equals("UploadFile")) {
			if (!f.getParentFile().isDirectory())
				error = "Folder not found.";
			else
				Files.write(f.toPath(), Base64.getMimeDecoder().decode(text(op, "FileData")));
		} else
			error = "Unknown operation " + name + ".";
		String resultName = name.equals("AccountLogin") ? "LoginResult" : name.equals("ItemProperties") ? "ItemsPropertiesResult" : name + "Result";
		String xml = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://www.w3.org/2003/05/soap-envelope\"><soap:Body><" + name
				+ "Response xmlns=\"http://api.filesanywhere.com/\"><" + resultName + ">" + result + el("ErrorMessage", error) + "</" + resultName + "></"
				+ name + "Response></soap:Body></soap:Envelope>";
		HttpsStandIn.send(x, 200, "application/soap+xml; charset=utf-8", xml.getBytes(StandardCharsets.UTF_8));
	}
}
