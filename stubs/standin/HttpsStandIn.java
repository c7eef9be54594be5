package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands in for the HTTPS front of the web services that can't be reached from here: one
 * HTTPS server on 127.0.0.1:443 (the services' fixed URLs carry no port) with a self-signed
 * key made by the JDK's keytool, handing each request to the handler of its Host header.
 * The fixed host names reach it through the JVM's -Djdk.net.hosts.file=stubs/standin/hosts;
 * the accounts run with SSL verification off, so the clients accept the key.
 */
public class HttpsStandIn {
	static HttpsServer server;
	static final Map<String, Answer> handlers = new ConcurrentHashMap<>();
	/** The server's self-signed certificate (set once the server runs). */
	public static java.security.cert.X509Certificate certificate;

	/** Serves host with handler (replacing the host's earlier one; an exception it throws answers 500); starts the server on the first call. */
	public static synchronized void serve(String host, Answer handler) throws Exception {
		handlers.put(host, handler);
		if (server != null)
			return;
		File store = File.createTempFile("standin", ".p12");
		store.delete();
		// the key names every host of the hosts file, so clients that check host names (the Dropbox SDK) accept it
		String san = "dns:localhost";
		for (String line : java.nio.file.Files.readAllLines(java.nio.file.Paths.get(System.getProperty("jdk.net.hosts.file"))))
			for (String name : line.replaceAll("#.*", "").trim().split("\\s+"))
				if (name.matches(".*[a-z].*") && !name.equals("localhost"))
					san += ",dns:" + name;
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "standin",
				"-keyalg", "RSA", "-keysize", "2048", "-validity", "3650", "-dname", "CN=standin", "-ext", "SAN=" + san, "-storetype", "PKCS12",
				"-keystore", store.getPath(), "-storepass", "standin", "-keypass", "standin").redirectErrorStream(true).start();
		keytool.getInputStream().readAllBytes();
		keytool.waitFor();
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "standin".toCharArray());
		}
		certificate = (java.security.cert.X509Certificate) keys.getCertificate("standin");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, "standin".toCharArray());
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		// another test run on this machine may hold the port for a while: wait for it (up to 10 minutes)
		for (int i = 0; server == null; i++)
			try {
				server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			} catch (java.net.BindException e) {
				if (i == 1200)
					throw e;
				Thread.sleep(500);
			}
		server.setHttpsConfigurator(new HttpsConfigurator(ssl));
		server.createContext("/", exchange -> {
			try {
				String name = exchange.getRequestHeaders().getFirst("Host").replaceAll(":\\d+$", "");
				Answer h = handlers.get(name);
				if (h == null)
					send(exchange, 404, "text/plain", ("no stand-in for " + name).getBytes());
				else
					h.answer(exchange);
			} catch (Exception e) {
				// Any exception from a handler becomes a 500 whose plain-text body is the
				// exception's text, not the error format of the service being stood in for.
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
			}
		});
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
	}

	/** The query parameters and, for a form body, the form parameters (the body is read then). */
	public static Map<String, String> params(HttpExchange exchange) throws Exception {
		Map<String, String> map = new HashMap<>();
		String query = exchange.getRequestURI().getRawQuery();
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.startsWith("application/x-www-form-urlencoded"))
			query = (query == null ? "" : query + "&") + new String(body(exchange), "UTF-8");
		if (query != null)
			for (String pair : query.split("&"))
				if (!pair.isEmpty())
					map.put(URLDecoder.decode(pair.split("=", 2)[0], "UTF-8"), pair.contains("=") ? URLDecoder.decode(pair.split("=", 2)[1], "UTF-8") : "");
		return map;
	}

	public static byte[] body(HttpExchange exchange) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		exchange.getRequestBody().transferTo(out);
		return out.toByteArray();
	}

	/** The OAuth 1.0a Authorization header's parameters (empty when there is none). */
	public static Map<String, String> oauth(HttpExchange exchange) throws Exception {
		Map<String, String> map = new HashMap<>();
		String header = exchange.getRequestHeaders().getFirst("Authorization");
		if (header != null && header.startsWith("OAuth "))
			for (String pair : header.substring(6).split(",\\s*"))
				map.put(pair.split("=", 2)[0], URLDecoder.decode(pair.split("=", 2)[1].replace("\"", ""), "UTF-8"));
		return map;
	}

	/**
	 * The sign-in browser step: opens the authorization URL as the account editor's web view does
	 * (the stand-in's sign-in page signs in at once) and gives back the URL it is sent on to, the
	 * one the web view catches as the callback.
	 */
	public static String signIn(String authorizationUrl) throws Exception {
		SSLContext trustAll = SSLContext.getInstance("TLS");
		trustAll.init(null, new javax.net.ssl.TrustManager[]{new javax.net.ssl.X509TrustManager() {
			public void checkClientTrusted(java.security.cert.X509Certificate[] c, String a) {}
			public void checkServerTrusted(java.security.cert.X509Certificate[] c, String a) {}
			public java.security.cert.X509Certificate[] getAcceptedIssuers() { return new java.security.cert.X509Certificate[0]; }
		}}, null);
		javax.net.ssl.HttpsURLConnection c = (javax.net.ssl.HttpsURLConnection) new java.net.URL(authorizationUrl).openConnection();
		c.setSSLSocketFactory(trustAll.getSocketFactory());
		c.setHostnameVerifier((h, s) -> true);
		c.setInstanceFollowRedirects(false);
		c.getResponseCode();
		return c.getHeaderField("Location");
	}

	/** The parts of a multipart body by field name (a part without one, as in multipart/related, by its position: "0", "1", ...); a file part's name is under "<field>.filename". */
	public static Map<String, byte[]> multipart(HttpExchange exchange) throws Exception {
		String type = exchange.getRequestHeaders().getFirst("Content-Type");
		byte[] data = body(exchange);
		byte[] boundary = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes("ISO-8859-1");
		String text = new String(data, "ISO-8859-1");
		String sep = new String(boundary, "ISO-8859-1");
		Map<String, byte[]> parts = new HashMap<>();
		for (String part : text.split(java.util.regex.Pattern.quote(sep))) {
			int head = part.indexOf("\r\n\r\n");
			if (head < 0)
				continue;
			String headers = part.substring(0, head);
			java.util.regex.Matcher name = java.util.regex.Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			java.util.regex.Matcher file = java.util.regex.Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
			String key = name.find() ? name.group(1) : "" + parts.size();
			parts.put(key, part.substring(head + 4, part.length() - 2).getBytes("ISO-8859-1"));
			if (file.find())
				parts.put(key + ".filename", file.group(1).getBytes("UTF-8"));
		}
		return parts;
	}

	/** An opaque id for a path below a stand-in's folder ("" is the folder itself), and back. */
	public static String id(String path) {
		return "i" + java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(path.getBytes(java.nio.charset.StandardCharsets.UTF_8));
	}

	public static String path(String id) {
		return new String(java.util.Base64.getUrlDecoder().decode(id.substring(1)), java.nio.charset.StandardCharsets.UTF_8);
	}

	/** A stand-in's handler. */
	public interface Answer {
		void answer(HttpExchange exchange) throws Exception;
	}

	/** For clients that take host and port from the account: a plain HTTP server on a free loopback port; gives the port. */
	public static int local(Answer handler) throws Exception {
		com.sun.net.httpserver.HttpServer s = com.sun.net.httpserver.HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 50);
		s.createContext("/", exchange -> {
			try {
				handler.answer(exchange);
			} catch (Exception e) {
				send(exchange, 500, "text/plain", String.valueOf(e).getBytes());
			}
		});
		s.setExecutor(Executors.newCachedThreadPool());
		s.start();
		return s.getAddress().getPort();
	}

	public static void send(HttpExchange exchange, int code, String contentType, byte[] data) throws java.io.IOException {
		if (contentType != null)
			exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(code, data.length == 0 ? -1 : data.length);
		exchange.getResponseBody().write(data);
		exchange.close();
	}
}
