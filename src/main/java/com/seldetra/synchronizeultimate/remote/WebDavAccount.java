/*
 * Adapts a WebDAV server to the RemoteClient operations through one OkHttp client that the
 * constructor builds and that every request method shares. The constructor turns the account's
 * host settings into baseUrl and basePath. It then adds an interceptor for compression and
 * preemptive Basic auth, and an authenticator that answers 401 challenges with Digest, NTLM or
 * Basic. Each operation builds a request, sends it through send or directly, and maps a WebDAV
 * method onto a RemoteClient call: PROPFIND for listing and checks, GET and PUT for transfers,
 * COPY, MOVE, DELETE and MKCOL for the rest. listFiles reads paths relative to currentFile, so the
 * caller must set currentFile first.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;

import com.seldetra.synchronizeultimate.datatree.DataNode;
import com.seldetra.synchronizeultimate.datatree.JsonParser;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import com.github.scribejava.httpclient.okhttp.OkHttpHttpClient;

import jcifs.CIFSContext;
import jcifs.context.SingletonContext;
import jcifs.ntlmssp.Type1Message;
import jcifs.ntlmssp.Type2Message;
import jcifs.ntlmssp.Type3Message;
import okhttp3.Authenticator;
import okhttp3.Challenge;
import okhttp3.Credentials;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Route;
import okio.ByteString;

/**
 * WebDAV (RFC 4918) over the account's OkHttp client, for "webdav1" and every "webdav1_*" provider.
 * Paths are relative to the base URL built from protocol, host (which may carry a path and the
 * %username%, %id% and %domain% placeholders of the provider presets) and port.
 */
public class WebDavAccount extends RemoteClient {

	/**
	 * The five DAV properties requested by every PROPFIND here; listFiles reads each of them, and
	 * a server that omits one leaves that field of the entry at its default.
	 */
	static final String PROPS = "<D:resourcetype/><D:getcontentlength/><D:getlastmodified/><D:creationdate/><D:getcontenttype/>";

	/**
	 * Scheme, host, port and path, never ending in "/", so url() can append a path that starts
	 * with "/".
	 */
	String baseUrl = "";
	/**
	 * Decoded path part of baseUrl, with no trailing slash; listFiles strips this many characters
	 * from each href, e.g. "/dav" turns "/dav/a b/" into "/a b/".
	 */
	String basePath = "";

	public WebDavAccount(Context context, EventLogger log, DataRemoteaccounts account) {
		super(context, log, account);

		// replace the placeholders of the provider presets (viewRemoteaccountWebDAVSimple) in the host
		String host = account._dest_host;
		// A null among the three account fields throws at that replace; the exception is
		// swallowed, so the replacements already made are kept and the later ones are skipped.
		try {
			host = host.replace("%username%", account._login_username.trim());
			host = host.replace("%id%", account._login_id.trim());
			host = host.replace("%domain%", account._dest_domain.trim());
		} catch (Exception e) {
		}
		if (!host.startsWith("http"))
			host = (account._connection_protocol1.equals("https") ? "https://" : "http://") + host;
		// the port field only applies when the host carries none; a host okhttp can't parse is
		// kept as it is, so the first request reports it
		HttpUrl url = HttpUrl.parse(host);
		// The port field is applied only when no ":" follows the "://", e.g. a host "h:8080/dav"
		// keeps 8080 and ignores _dest_port1.
		if (url != null && host.indexOf(":", host.indexOf("://") + 3) == -1)
			url = url.newBuilder().port(account._dest_port1).build();
		baseUrl = url == null ? host : url.toString();
		if (baseUrl.endsWith("/"))
			baseUrl = baseUrl.substring(0, baseUrl.length() - 1);
		// Example: a parsed path "/dav/" is decoded and trimmed to "/dav"; an unparseable host
		// gives an empty basePath, so hrefs are then used whole.
		basePath = url == null ? "" : decode(url.encodedPath());
		if (basePath.endsWith("/"))
			basePath = basePath.substring(0, basePath.length() - 1);
		// Captured for the interceptor; it is empty when the host could not be parsed, so the
		// first preemptive branch then never matches a real host.
		final String serverHost = url == null ? "" : url.host();

		OkHttpClient.Builder builder = createClientBuilder();
		// An empty proxy type means a direct connection; "socks" selects SOCKS, and any other
		// non-empty value selects an HTTP proxy. The address stays unresolved, so the proxy looks
		// up the host name.
		if (!account._proxy_type.equals(""))
			builder.proxy(new Proxy(account._proxy_type.equals("socks") ? Proxy.Type.SOCKS : Proxy.Type.HTTP, InetSocketAddress.createUnresolved(account._proxy_host, account._proxy_port)));
		builder.addInterceptor(new Interceptor() {
			@Override
			public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
				Request.Builder request = chain.request().newBuilder();
				// without compression okhttp would ask for gzip on its own
				if (!account._compression_enabled)
					request.header("Accept-Encoding", "identity");
				// preemptive: basic credentials go with the first request instead of after a 401
				String requestHost = chain.request().url().host();
				// Basic credentials are added when the request goes to serverHost, unless
				// preemptive auth is disabled, or when explicit preemptive auth is on and the
				// request goes to the configured host, which defaults to serverHost. Anonymous
				// accounts never get the header.
				String preemptiveHost = account._webdav_preemptiveauth_host.equals("") ? serverHost : account._webdav_preemptiveauth_host;
				if (!account._login_anonymous && ((!account._connection_disablepreemptiveauth1 && requestHost.equalsIgnoreCase(serverHost)) || (account._webdav_preemptiveauth_enable && requestHost.equalsIgnoreCase(preemptiveHost))))
					request.header("Authorization", Credentials.basic(account._login_username, account._login_password));
				return chain.proceed(request.build());
			}
		});
		builder.authenticator(new Authenticator() {
			@Override
			public Request authenticate(Route route, okhttp3.Response response) throws IOException {
				// Counts this response and every earlier one in the retry chain. The first 401
				// gives 1 and the retry goes out; an NTLM type 2 challenge gives 2 and the type 3
				// message goes out; a third 401 gives 3 and ends the retries.
				int responseCount = 1;
				for (okhttp3.Response prior = response.priorResponse(); prior != null; prior = prior.priorResponse())
					responseCount++;
				// NTLM needs two rounds; give up after that
				if (account._login_anonymous || responseCount >= 3)
					return null;
				// Digest wins over NTLM because NTLM is tried only while credential is still null;
				// Basic is the fallback for any other scheme or for none.
				String credential = null;
				for (Challenge challenge : response.challenges())
					if (challenge.scheme().equalsIgnoreCase("Digest"))
						credential = digest(response.request(), challenge.authParams());
				// "NTLM" alone leaves an empty rest after substring(4).trim() and yields a type 1
				// message; "NTLM <base64>" carries the server's type 2 message and yields a type 3
				// message.
				for (String header : response.headers("WWW-Authenticate"))
					if (credential == null && header.regionMatches(true, 0, "NTLM", 0, 4))
						credential = ntlm(header.substring(4).trim());
				if (credential == null)
					credential = Credentials.basic(account._login_username, account._login_password);
				// The header replaces the one the interceptor may have set, so a preemptive Basic
				// header does not go out again on the retried request.
				return response.request().newBuilder().header("Authorization", credential).build();
			}
		});

		OkHttpClient client1 = builder.build();
		// The scribejava wrapper and okHttpClient share the same OkHttpClient, and with it one
		// connection pool and one dispatcher.
		this.client = new OkHttpHttpClient(client1);
		this.okHttpClient = client1;
	}

	/**
	 * Builds a Digest Authorization header from the challenge's realm, nonce, qop, opaque and
	 * algorithm parameters. HA1 is md5(user:realm:password) and HA2 is md5(method:uri), where uri
	 * is the encoded path plus any query, e.g. "/dav/a%20b?x=1".
	 */
	String digest(Request request, Map<String, String> challenge) throws IOException {
		String uri = request.url().encodedPath() + (request.url().encodedQuery() == null ? "" : "?" + request.url().encodedQuery());
		String nonce = challenge.get("nonce");
		String ha1 = md5(account._login_username + ":" + challenge.get("realm") + ":" + account._login_password);
		String ha2 = md5(request.method() + ":" + uri);
		String header = "Digest username=\"" + account._login_username + "\", realm=\"" + challenge.get("realm") + "\", nonce=\"" + nonce + "\", uri=\"" + uri + "\"";
		// With any qop the response is md5(HA1:nonce:00000001:cnonce:auth:HA2) and the header
		// always claims qop=auth. Without qop it is md5(HA1:nonce:HA2).
		if (challenge.get("qop") != null) {
			// Each call makes a fresh cnonce while the nonce count stays 00000001, because every
			// challenge is answered once.
			String cnonce = Long.toHexString(new SecureRandom().nextLong());
			header += ", qop=auth, nc=00000001, cnonce=\"" + cnonce + "\", response=\"" + md5(ha1 + ":" + nonce + ":00000001:" + cnonce + ":auth:" + ha2) + "\"";
		} else {
			header += ", response=\"" + md5(ha1 + ":" + nonce + ":" + ha2) + "\"";
		}
		if (challenge.get("opaque") != null)
			header += ", opaque=\"" + challenge.get("opaque") + "\"";
		if (challenge.get("algorithm") != null)
			header += ", algorithm=" + challenge.get("algorithm");
		return header;
	}

	/**
	 * Lowercase hex MD5 of the UTF-8 bytes; any failure is rethrown as an IOException so it fits
	 * the authenticator's signature.
	 */
	static String md5(String text) throws IOException {
		try {
			return ByteString.of(MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))).hex();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	// NTLM with the domain and workstation of the account: a type 1 message answers the bare
	// challenge, a type 3 message the server's type 2 message.
	String ntlm(String serverMessage) throws IOException {
		try {
			CIFSContext tc = SingletonContext.getInstance();
			// Domain and workstation come from the account for both messages.
			if (serverMessage.equals(""))
				return "NTLM " + ByteString.of(new Type1Message(tc, Type1Message.getDefaultFlags(tc), account._dest_domain, account._dest_workstation).toByteArray()).base64();
			Type2Message type2 = new Type2Message(ByteString.decodeBase64(serverMessage).toByteArray());
			return "NTLM " + ByteString.of(new Type3Message(tc, type2, null, account._login_password, account._dest_domain, account._login_username, account._dest_workstation, 0).toByteArray()).base64();
		} catch (Exception e) {
			throw new IOException(e);
		}
	}

	/**
	 * Percent-decodes a path while keeping "+" literal: URLDecoder would turn "a+b" into "a b",
	 * but after the replace "a%2Bb" decodes back to "a+b". On failure the input is returned
	 * unchanged.
	 */
	static String decode(String path) {
		try {
			return URLDecoder.decode(path.replace("+", "%2B"), "UTF-8");
		} catch (Exception e) {
			return path;
		}
	}

	/**
	 * Example: "a/b" becomes baseUrl + encodePath("/a/b"), so callers may pass paths with or
	 * without a leading slash.
	 */
	String url(String path) {
		if (!path.startsWith("/"))
			path = "/" + path;
		return baseUrl + encodePath(path);
	}

	/**
	 * Executes the request and enforces success. Any non-2xx status, or a 207 on anything but
	 * PROPFIND, closes the response and throws with the code and message. The caller owns the
	 * returned response and must close it.
	 */
	okhttp3.Response send(Request.Builder request) throws Exception {
		okhttp3.Response response = okHttpClient.newCall(request.build()).execute();
		// a 207 on DELETE, COPY or MOVE lists members that failed
		if (!response.isSuccessful() || (response.code() == 207 && !response.request().method().equals("PROPFIND"))) {
			response.close();
			throw new Exception("Received error code " + response.code() + ": " + response.message());
		}
		return response;
	}

	/**
	 * Depth "0" asks about the resource alone, and "1" about it and its direct members.
	 */
	Request.Builder propfind(String path, String depth, String props) {
		String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><D:propfind xmlns:D=\"DAV:\"><D:prop>" + props + "</D:prop></D:propfind>";
		return new Request.Builder().url(url(path)).header("Depth", depth).method("PROPFIND", RequestBody.create(MediaType.parse("text/xml; charset=utf-8"), body));
	}

	// the properties of one multistatus response that the server answered with 200
	static HashMap<String, DataNode> properties(DataNode response) {
		HashMap<String, DataNode> props = new HashMap<String, DataNode>();
		// Only propstat children whose status text contains " 200" contribute, so properties the
		// server reports as not found or forbidden never appear in the map.
		for (DataNode propstat : response.getChildNodes())
			if (propstat.getValue().equals("propstat") && propstat.getChildren().get("status").getName().contains(" 200"))
				props.putAll(propstat.getChildren().get("prop").getChildren());
		return props;
	}

	// getlastmodified is an RFC 1123 date, creationdate an ISO 8601 one
	static long parseDate(String value) {
		// Tries RFC 1123 first, then ISO 8601 with a literal Z read as GMT. A value with
		// fractional seconds or a numeric offset fails both and falls to ParseUtils.parseDate,
		// whose exceptions reach the caller.
		try {
			return new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value).getTime();
		} catch (Exception e) {
		}
		try {
			SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
			iso.setTimeZone(TimeZone.getTimeZone("GMT"));
			return iso.parse(value).getTime();
		} catch (Exception e) {
		}
		return ParseUtils.parseDate(value).getTime();
	}

	@Override
	public boolean initialize() throws Exception {
		// A depth 0 PROPFIND on the root proves the URL and credentials work; if send throws,
		// initialized stays false.
		send(propfind("/", "0", PROPS)).close();
		initialized = true;
		return isInitialized();
	}

	@Override
	public boolean isInitialized() throws Exception {
		return initialized;
	}

	@Override
	public boolean shutdown() throws Exception {
		// Drops pooled connections so the next request opens a new one; later calls still work on
		// the same client.
		okHttpClient.connectionPool().evictAll();
		initialized = false;
		return true;
	}

	@Override
	public boolean isAvailable() throws Exception {
		// aborts the running request
		okHttpClient.dispatcher().cancelAll();
		return true;
	}

	@Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}

	@Override
	public boolean isPaused() throws Exception {
		return true;
	}

	@Override
	public boolean supportsResume() throws Exception {
		return true;
	}

	/**
	 * Shows baseUrl with its placeholders already replaced.
	 */
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		ArrayList<DataOther> others = new ArrayList<DataOther>();
		others.add(createTitleInfo("Server data"));
		others.add(createInfo("Server URL", baseUrl));
		others.add(createInfo("Username", account._login_username));
		return others;
	}

	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		HashMap<String, DataRemoteaccountsFiles> list = new HashMap<String, DataRemoteaccountsFiles>();
		// The folder form of the current path, which the request uses and against which each entry
		// is compared.
		String dpath = FileUtils.appendPath(currentFile.getPath(), "");

		okhttp3.Response response = send(propfind(dpath, "1", PROPS));
		// The multistatus body is parsed into a DataNode tree; each child node is treated as one
		// response entry.
		DataNode multistatus = JsonParser.parse(response.body().string());

		for (DataNode entry : multistatus.getChildNodes()) {
			try {
				// An absolute href is reduced to its encoded path, so absolute and relative hrefs
				// are handled the same way.
				String href = entry.getChildren().get("href").getName().trim();
				if (href.startsWith("http"))
					href = HttpUrl.parse(href).encodedPath();
				// This assumes every href lies under basePath. An entry that is shorter, or whose
				// decoding fails, throws and is skipped by the catch below.
				String apath = decode(href).substring(basePath.length());
				// the folder itself is listed too
				if (FileUtils.appendPath(apath, "").equals(dpath))
					continue;
				if (apath.endsWith("/"))
					apath = apath.substring(0, apath.length() - 1);

				HashMap<String, DataNode> props = properties(entry);
				DataRemoteaccountsFiles afile = new DataRemoteaccountsFiles();
				DataNode type = props.get("resourcetype");
				// A resource counts as a directory only if resourcetype has a collection child; a
				// missing or empty resourcetype means a file.
				afile.setIsDir(type != null && type.getChildren() != null && type.getChildren().get("collection") != null);
				afile.setIsFile(!afile.isDirectory());
				afile.setName(apath.substring(apath.lastIndexOf("/") + 1));
				afile.setReadable(true);
				afile.setWritable(true);
				afile.setHidden(false);
				// Each optional property is read separately, so a missing or malformed value
				// leaves only that field at its default.
				try {
					afile.setLength(Long.parseLong(props.get("getcontentlength").getName().trim()));
				} catch (Exception e) {
				}
				try {
					afile.setLastModified(parseDate(props.get("getlastmodified").getName().trim()));
				} catch (Exception e) {
				}
				try {
					afile.setCreatedTime(parseDate(props.get("creationdate").getName().trim()));
				} catch (Exception e) {
				}
				try {
					afile.setContentType(props.get("getcontenttype").getName().trim());
				} catch (Exception e) {
				}

				// Directories get their path in folder form and files in joined form, and these
				// keys are what the returned map holds.
				if (afile.isDirectory())
					afile.setPath(FileUtils.appendPath(dpath, afile.getName()));
				else
					afile.setPath(FileUtils.joinPath(dpath, afile.getName()));
				list.put(afile.getPath(), afile);
			} catch (Exception e) {
				// One bad entry is reported and skipped, so the rest of the listing is still
				// returned.
				jobCallback.broadcastError("WebDAV: skipped a listing entry: " + e.getMessage());
			}
		}

		return list;
	}

	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles afile) throws Exception {
		if (!afile.isFile()) {
			throw new Exception("Upload error: Not a file.");
		}

		// Uploads the local file at afile's path with PUT into the current remote folder under the
		// same name. The progress wrapper reports bytes as the body is written.
		RequestBody body = RequestBody.create(MediaType.parse(getMimeType(afile.getPath())), new File(afile.getPath()));
		ProgressRequestBody countingBody = new ProgressRequestBody(body, progressListener);
		Request.Builder request = new Request.Builder().url(url(FileUtils.joinPath(currentFile.getPath(), afile.getName()))).put(countingBody);
		// With this header the client waits for the server's 100 before sending the body, so a
		// rejected upload need not transfer the file.
		if (account._connection_enableexpectcontinue1)
			request.header("Expect", "100-continue");

		reportStartTime();
		send(request).close();
		// The listener is detached only after a successful send; if send throws, the wrapper keeps
		// it.
		countingBody.setProgressListener(null);
		reportEnd(afile.length());

		return true;
	}

	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		if (!from.isFile()) {
			throw new Exception("Download error: Not a file.");
		}

		// Downloads from's remote path with GET into the local file at to.getPath().
		okhttp3.Response response = send(new Request.Builder().url(url(from.getPath())));
		// contentLength is -1 when the server sends no length, e.g. with chunked encoding; the
		// size known from the listing is then used as the total.
		long total = response.body().contentLength();
		if (total < 0)
			total = from.length();
		InputStream in = response.body().byteStream();
		FileOutputStream out = new FileOutputStream(to.getPath());
		try {
			// A buffer setting of zero or less falls back to 1024 bytes.
			byte[] buffer = new byte[account._other_buffer1 > 0 ? account._other_buffer1 : 1024];
			long done = 0;
			long timeUpdate = new Date().getTime();
			int read;
			reportFinishTime();
			while ((read = in.read(buffer)) != -1) {
				out.write(buffer, 0, read);
				done += read;
				// progress at most every two seconds
				if (new Date().getTime() - 2000 > timeUpdate) {
					reportProgress(done, total);
					timeUpdate = new Date().getTime();
				}
			}
			reportElapsed(done);
			// A final report always follows the loop, so even a download shorter than two seconds
			// ends with done equal to the bytes written.
			reportProgress(done, total);
		} finally {
			// Both the local file and the response are closed even when reading or writing fails.
			out.close();
			response.close();
		}

		return true;
	}

	@Override
	public boolean copyFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		if (!from.isFile()) {
			throw new Exception("Copy error: Not a file.");
		}
		// Destination must be an absolute URL, so it is built with url() like the source.
		send(new Request.Builder().url(url(from.getPath())).method("COPY", null).header("Destination", url(to.getPath()))).close();
		return true;
	}

	/**
	 * Renames a file with MOVE; a directory throws.
	 */
	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		if (!from.isFile()) {
			throw new Exception("Rename error: Not a file.");
		}
		return move(from, to);
	}

	public boolean renameDirectory(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		if (!from.isDirectory()) {
			throw new Exception("Rename error: Not a directory.");
		}
		return move(from, to);
	}

	/**
	 * MOVE from one remote path to another, with both given as absolute URLs; send turns a 207
	 * partial failure into an exception.
	 */
	boolean move(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		send(new Request.Builder().url(url(from.getPath())).method("MOVE", null).header("Destination", url(to.getPath()))).close();
		return true;
	}

	/**
	 * Dispatches on the entry type: directories go through renameDirectory and files through
	 * canSyncFiles, both ending in a MOVE.
	 */
	@Override
	public boolean canVerify(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		if (from.isDirectory())
			return renameDirectory(from, to);
		return canSyncFiles(from, to);
	}

	/**
	 * Deletes a single remote file with DELETE; a directory throws.
	 */
	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles afile) throws Exception {
		if (!afile.isFile()) {
			throw new Exception("Delete error: Not a file.");
		}
		send(new Request.Builder().url(url(afile.getPath())).delete()).close();
		return true;
	}

	/**
	 * DELETE on a collection; send turns a 207 listing of failed members into an exception.
	 */
	public boolean deleteDirectory(DataRemoteaccountsFiles afile) throws Exception {
		if (!afile.isDirectory()) {
			throw new Exception("Delete error: Not a directory.");
		}
		send(new Request.Builder().url(url(afile.getPath())).delete()).close();
		return true;
	}

	/**
	 * Dispatches DELETE by entry type, so neither branch can throw its type error.
	 */
	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles afile) throws Exception {
		if (afile.isDirectory())
			return deleteDirectory(afile);
		return canCreateFile(afile);
	}

	/**
	 * Creates the remote folder with MKCOL; a missing parent or an existing resource gives a
	 * non-2xx status, and send then throws.
	 */
	@Override
	public boolean canWrite2(DataRemoteaccountsFiles afile) throws Exception {
		if (!afile.isDirectory()) {
			throw new Exception("Create directory error: Not a directory.");
		}
		send(new Request.Builder().url(url(afile.getPath())).method("MKCOL", null)).close();
		return true;
	}

	@Override
	public boolean canRead(DataRemoteaccountsFiles afile) throws Exception {
		if (!afile.isDirectory()) {
			throw new Exception("Check error: Not a directory.");
		}
		// Sent without send, so an error status such as 404 gives false instead of an exception.
		// Only 207 counts as present; reading the code after close is fine because the status line
		// is already held.
		okhttp3.Response response = okHttpClient.newCall(propfind(afile.getPath(), "0", PROPS).build()).execute();
		response.close();
		return response.code() == 207;
	}

	/**
	 * This and the rest of the checks below return true without contacting the server.
	 */
	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		return true;
	}

	@Override
	public boolean canRenameFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		return true;
	}

	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		return true;
	}

	@Override
	public boolean canEditFile(DataRemoteaccountsFiles afile) throws Exception {
		return true;
	}

	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles afile) throws Exception {
		return true;
	}

	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles afile) throws Exception {
		return true;
	}

	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		return true;
	}

	@Override
	public boolean canCompare(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		return true;
	}

	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles afile) throws Exception {
		return true;
	}

	@Override
	public boolean canGetSize(DataRemoteaccountsFiles afile) throws Exception {
		return true;
	}
}
