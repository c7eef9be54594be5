/*
 * Base for every remote backend. It holds the account, the folder being browsed, an OkHttp client
 * built from the account's connection settings, and optional OAuth services whose tokens are kept
 * in a per-account PreferenceStore. Subclasses override the capability queries and file
 * operations; here they answer fixed values and do no work. authenticate restores or refreshes
 * tokens, executeRaw sends requests through the shared client, and the report methods forward
 * progress only when a listener is set. Static helpers encode paths, guess MIME types and build
 * the info entries shown for a file.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.PreferenceStore;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import com.github.scribejava.core.model.OAuth1AccessToken;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.oauth.OAuth10aService;
import com.github.scribejava.core.oauth.OAuth20Service;
import com.github.scribejava.httpclient.okhttp.OkHttpHttpClient;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Route;

public class RemoteClient {

	public DataRemoteaccounts account = null;
	/**
	 * changeDirectory and goToParent replace or change this object, and getCurrentFile hands out
	 * this same instance.
	 */
	public DataRemoteaccountsFiles currentFile = null;

	public Context context = null;
	public EventLogger jobCallback = null;

	public boolean initialized = false;

	public ProgressListener progressListener = null;

	public serviceAll service = null;
	/**
	 * Keyed by the account's unique id, so saved OAuth tokens belong to exactly one account.
	 */
	PreferenceStore settings = null;

	OkHttpHttpClient client = null;
	OkHttpClient okHttpClient = null;
	OAuth10aService oauth1Service = null;
	OAuth20Service oauth2Service = null;

	OAuth1AccessToken oauth1Token = null;
	OAuth2AccessToken oauth2Token = null;

	OAuthRequest tokenHolder = null;

	public RemoteClient(Context context, EventLogger jobCallback, DataRemoteaccounts account) {
		this.context = context;
		this.jobCallback = jobCallback;
		this.account = account;

		// replace the account placeholders in the start folder
		String startFolder = this.account._dest_startfolder;
		// If a login field is null, trim throws and the placeholders after it stay unreplaced,
		// while earlier replacements are kept. Example: "/home/%username%/" with username " abc "
		// becomes "/home/abc/".
		try {
			startFolder = startFolder.replace("%username%", this.account._login_username.trim());
			startFolder = startFolder.replace("%password%", this.account._login_password.trim());
			startFolder = startFolder.replace("%id%", this.account._login_id.trim());
		} catch (Exception e) {
		}

		currentFile = new DataRemoteaccountsFiles();
		currentFile.setIsDir(true);
		currentFile.setIsFile(false);
		currentFile.setPath(startFolder);
		currentFile.updateFromPath();

		settings = new PreferenceStore(this.context, this.account.general_uniqueid);

		OkHttpClient.Builder tamp = createClientBuilder();
		// http.keepAlive is a process-wide system property, so the most recently constructed
		// client's account decides it for all of them.
		if (this.account._connection_keepalive1)
			System.setProperty("http.keepAlive", "true");
		else
			System.setProperty("http.keepAlive", "false");
		// One OkHttpClient is shared: executeRaw calls okHttpClient directly, and client wraps the
		// same instance as a ScribeJava HTTP client.
		OkHttpClient tc = tamp.build();
		okHttpClient = tc;
		client = new OkHttpHttpClient(tc);
	}

	public String getAppId() {
		return "synchronizeultimatev1";
	}

	public boolean initialize() throws Exception {
		return true;
	}

	public boolean isInitialized() throws Exception {
		// return if it's initialized.
		return true;
	}

	public boolean shutdown() throws Exception {
		return true;
	}

	public boolean isPaused() throws Exception {
		// return if it's paused
		return false;
	}

	public boolean requiresAuthentication() throws Exception {
		return false;
	}

	/**
	 * Returns false when no OAuth service is set, otherwise true after tokens are restored or
	 * refreshed, so a subclass must create oauth1Service or oauth2Service before calling it.
	 */
	public boolean authenticate() throws Exception {
		if (oauth1Service == null && oauth2Service == null)
			return false;

		// OAuth1 tokens are rebuilt from the account fields on every call.
		if (oauth1Service != null)
			oauth1Token = new OAuth1AccessToken(account._login_token, account._login_secret);

		if (oauth2Service != null) {
			// Saved values take precedence; the account fields only serve as defaults before
			// anything has been saved.
			String accessToken = settings.getString("access_token", account._login_token);
			int expiresIn = settings.getInt("expires_in", 3600);
			// With no saved expiry the default is now, which falls inside the ten-second margin
			// and forces a refresh on first use.
			long expiry = settings.getLong("expiry", new Date().getTime());
			String refreshToken = settings.getString("refresh_token", account._login_refreshtoken);

			String rawresponse = settings.getString("rawresponse", "");

			String canuse2 = "check time/expiry:" + new Date().getTime() + "/" + expiry;

			// refresh when there is no token or it expires within ten seconds
			if (accessToken.equals("") || expiry < new Date().getTime() + (1000 * 10)) {
				// Example: a saved expiry of now + 5000 ms is below now + 10000 ms, so this
				// refresh runs; a failing refresh throws out of authenticate before anything is
				// saved.
				oauth2Token = oauth2Service.refreshAccessToken(refreshToken);

				canuse2 = "OAuth2AccessToken:" + oauth2Token.toString();

				settings.putString("access_token", oauth2Token.getAccessToken());
				settings.putString("refresh_token", oauth2Token.getRefreshToken());
				// A response without expires_in reuses the saved value or 3600 seconds; the long
				// multiply, e.g. 3600 * 1000L = 3600000, keeps large values from overflowing int.
				int newExpiresIn = oauth2Token.getExpiresIn() != null ? oauth2Token.getExpiresIn().intValue() : expiresIn;
				settings.putInt("expires_in", newExpiresIn);
				settings.putLong("expiry", new Date().getTime() + newExpiresIn * 1000L);
				settings.putLong("date_time", new Date().getTime());
				settings.putString("rawresponse", oauth2Token.getRawResponse());
			} else {
				// Rebuilds the token from the saved access token and the raw response of the last
				// refresh.
				oauth2Token = new OAuth2AccessToken(accessToken, rawresponse);
			}
		}

		return true;
	}

	/**
	 * Returns null here, not an empty map; listing backends override it.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		return null;
	}

	/**
	 * The capability queries from here on return fixed defaults and ignore their arguments; a
	 * backend overrides those it supports.
	 */
	public boolean isAvailable() throws Exception {
		return true;
	}

	public boolean canHandleApps(ArrayList<DataRemoteaccountsFiles> cur_dirfiles) throws Exception {
		return false;
	}

	public ArrayList<DataOther> getInfoList() throws Exception {
		return null;
	}

	public ArrayList<DataOther> getExtraInfo(ArrayList<DataRemoteaccountsFiles> cur_selectedfiles) throws Exception {
		return null;
	}

	public boolean canChangePermissions(DataRemoteaccountsFiles cur_file) throws Exception {
		return false;
	}

	/**
	 * A file selects its parent folder by changing currentFile in place, so objects obtained from
	 * getCurrentFile see the change. A folder replaces currentFile with a clone, leaving the
	 * caller's object untouched. If cloning fails, the existing object takes the folder's path
	 * instead.
	 */
	public boolean changeDirectory(DataRemoteaccountsFiles cur_file) throws Exception {
		// set the current folder from the given file
		if (cur_file.isFile()) {
			currentFile.setIsDir(true);
			currentFile.setIsFile(false);
			currentFile.setPath(cur_file.getParent());
			currentFile.updateFromPath();
		} else {
			try {
				currentFile = (DataRemoteaccountsFiles) cur_file.clone();
			} catch (Exception e) {
				currentFile.setIsDir(true);
				currentFile.setIsFile(false);
				currentFile.setPath(cur_file.getPath());
				currentFile.updateFromPath();
			}
		}
		return true;
	}

	public DataRemoteaccountsFiles getCurrentFile() throws Exception {
		return currentFile;
	}

	public boolean canRead(DataRemoteaccountsFiles cur_file) throws Exception {
		return true;
	}

	public boolean canCopyFile(DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
		return true;
	}

	public boolean copyFile(DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
		return true;
	}

	public boolean canDeleteFiles(ArrayList<DataRemoteaccountsFiles> cur_selectedfiles) throws Exception {
		return false;
	}

	public boolean canWrite2(DataRemoteaccountsFiles cur_destfile) throws Exception {
		return true;
	}

	public boolean deleteFiles(ArrayList<DataRemoteaccountsFiles> cur_dirfiles, DataJobPart dataJobPart) throws Exception {
		return false;
	}

	public boolean canOverwriteFile(DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
		return false;
	}

	public boolean canKeepTimestamps(DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
		return true;
	}

	public boolean canUploadFiles(ArrayList<DataRemoteaccountsFiles> cur_selectedfiles, DataJobPart dataJobPart) throws Exception {
		return false;
	}

	public boolean moveFile(RemoteClient oldRemoteclient, DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
		return false;
	}

	public boolean canMoveFile(DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
		return false;
	}

	public OAuth10aService getOAuth1Service() throws Exception {
		return oauth1Service;
	}

	public OAuth20Service getOAuth2Service() throws Exception {
		return oauth2Service;
	}

	// sends a request with an okhttp body (e.g. a ProgressRequestBody) through the account's client
	public Response executeRaw(String userAgent, Map<String, String> headers, Verb verb, String url, RequestBody body) throws IOException {
		Request.Builder builder = new Request.Builder().url(url);
		if (userAgent != null)
			builder.header("User-Agent", userAgent);
		// header() replaces earlier values, so a "User-Agent" key in headers overrides the
		// userAgent argument; headers must not be null.
		for (Map.Entry<String, String> header : headers.entrySet())
			builder.header(header.getKey(), header.getValue());
		// Runs synchronously and throws IOException on network failure; OkHttp rejects a null body
		// for verbs such as POST and PUT and a non-null body for GET.
		okhttp3.Response response = okHttpClient.newCall(builder.method(verb.name(), body).build()).execute();
		Map<String, String> responseHeaders = new HashMap<String, String>();
		// Only one value per header name survives in the map.
		for (String name : response.headers().names())
			responseHeaders.put(name, response.header(name));
		// The body stream stays open inside the returned Response, so the caller must read and
		// close it.
		return new Response(response.code(), response.message(), responseHeaders, response.body().byteStream());
	}

	public boolean canDownloadFiles(ArrayList<DataRemoteaccountsFiles> cur_selectedfiles) throws Exception {
		return true;
	}

	public boolean canEditFile(DataRemoteaccountsFiles cur_selectedfiles) throws Exception {
		return false;
	}

	public boolean canCreateFile(DataRemoteaccountsFiles cur_sourcefile) throws Exception {
		return true;
	}

	public boolean canCreateLink(DataRemoteaccountsFiles cur_sourcefile) throws Exception {
		return false;
	}

	public boolean canLink(DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
		return false;
	}

	public boolean canVerify(DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
		return false;
	}

	public boolean canRenameFile(DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
		return true;
	}

	public boolean renameFile(RemoteClient oldRemoteclient, DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
		return true;
	}

	public boolean canGetSize(DataRemoteaccountsFiles cur_file) throws Exception {
		return false;
	}

	public boolean canReplaceFile(DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
		return false;
	}

	public boolean canCreateFolder(ArrayList<DataRemoteaccountsFiles> cur_selectedfiles, DataJobPart dataJobPart) throws Exception {
		return true;
	}

	public boolean canSetTimes(DataRemoteaccountsFiles cur_file) throws Exception {
		return false;
	}

	public boolean canSetPermissions(DataRemoteaccountsFiles cur_file, DataRemoteaccountsFiles cur_dirfiles) throws Exception {
		return false;
	}

	public boolean canRefreshFile(DataRemoteaccountsFiles cur_file) throws Exception {
		return true;
	}

	public boolean canSkipFiles(ArrayList<DataRemoteaccountsFiles> cur_selectedfiles, DataJobPart jobPart) throws Exception {
		return true;
	}

	public boolean canIgnoreFiles(ArrayList<DataRemoteaccountsFiles> cur_selectedfiles, DataJobPart jobPart) throws Exception {
		return true;
	}

	public boolean canSyncFiles(DataRemoteaccountsFiles cur_sourcepartfiles, DataRemoteaccountsFiles cur_destpartfiles) throws Exception {
		return true;
	}

	public boolean canSyncPart(ArrayList<DataRemoteaccountsFiles> cur_dirfiles, DataJobPart dataJobPart) throws Exception {
		return false;
	}

	public boolean canCompare(DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
		return false;
	}

	public boolean canCompareFiles(DataRemoteaccountsFiles cur_sourcepartfiles, DataRemoteaccountsFiles cur_destpartfiles) throws Exception {
		return true;
	}

	public boolean canDeleteFile(DataRemoteaccountsFiles cur_file) throws Exception {
		return true;
	}

	/**
	 * Example: "/a/b/" loses its trailing slash and is cut after the last "/" to "/a/", then
	 * changeDirectory moves there. At the root, "/" becomes "" and then "/" again, equals the
	 * current path, and the method returns true with nothing changed. A path with no slash, such
	 * as "abc", moves to "/".
	 */
	public boolean goToParent() throws Exception {
		String tmp_parent = currentFile.getPath();
		if (tmp_parent.endsWith("/")) {
			tmp_parent = tmp_parent.substring(0, tmp_parent.length() - 1);
		}
		tmp_parent = tmp_parent.substring(0, tmp_parent.lastIndexOf("/") + 1);
		if (!tmp_parent.endsWith("/"))
			tmp_parent = tmp_parent + "/";

		if (currentFile.getPath().equals(tmp_parent)) {
			return true;
		}

		DataRemoteaccountsFiles dr_dir = new DataRemoteaccountsFiles();
		dr_dir.setIsDir(true);
		dr_dir.setIsFile(false);
		dr_dir.setPath(tmp_parent);
		dr_dir.updateFromPath();

		return changeDirectory(dr_dir);
	}

	public static String escapeChars(String in) {
		// "&" is replaced first, so the "&" in the references added for "%" and "+" is not escaped
		// again; e.g. "a+b" becomes "a&#x0002B;b".
		return in.replace("&", "&#x00026;").replace("%", "&#x00025;").replace("+", "&#x0002B;");
	}

	/**
	 * Each segment is encoded on its own so "/" stays a separator; blank input gives "".
	 */
	public static String encodePath(String path2) {
		try {
			if (path2.trim().equals("")) {
				return "";
			}

			String fin = "";
			for (String fo : path2.split("/")) {
				// URLEncoder turns spaces into "+" and a literal "+" into "%2B", so this replace
				// only affects former spaces. Example: "/my dir/a+b" splits into "", "my dir" and
				// "a+b", builds "/my%20dir/a%2Bb/", and loses the final "/" because the input had
				// none.
				fin = fin + URLEncoder.encode(fo, "UTF-8").replace("+", "%20") + "/";
			}
			// Restores the leading slash when split yields no segments, e.g. "/" gives an empty
			// array, so fin is "" until this line makes it "/".
			if (path2.startsWith("/") && !fin.startsWith("/"))
				fin = "/" + fin;
			if (!path2.endsWith("/") && fin.endsWith("/"))
				fin = fin.substring(0, fin.length() - 1);

			return fin;
		} catch (Exception e) {
			// The fallback encodes spaces only.
			return path2.replaceAll(" ", "%20");
		} catch (Error x) {
			return path2.replaceAll(" ", "%20");
		}
	}

	public boolean supportsResume() throws Exception {
		return false;
	}

	public static String getMimeType(String url) {
		// A missing or unknown extension gives application/octet-stream.
		String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(url)).toString());
		String mimeType = null;
		if (extension != null) {
			MimeTypeMap mime = MimeTypeMap.getSingleton();
			mimeType = mime.getMimeTypeFromExtension(extension);
		}

		if (mimeType == null)
			mimeType = "application/octet-stream";

		return mimeType;
	}

	/**
	 * Settings are applied in order: certificate checks, 30-second defaults, account timeouts,
	 * basic credentials, redirects.
	 */
	public OkHttpClient.Builder createClientBuilder() {
		OkHttpClient.Builder tamp = new OkHttpClient.Builder();

		// With verification switched off in the account, any certificate chain and any host name
		// are accepted; if building that context throws, the builder keeps its default checks.
		if (!account._connection_enablesslverification1) {
			try {
				// Create a trust manager that does not validate certificate chains
				final TrustManager[] trustAllCerts = new TrustManager[] { new X509TrustManager() {
					@Override
					public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					}

					@Override
					public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
					}

					@Override
					public X509Certificate[] getAcceptedIssuers() {
						return new X509Certificate[] {};
					}
				} };

				// Install the all-trusting trust manager
				final SSLContext sslContext = SSLContext.getInstance("SSL");
				sslContext.init(null, trustAllCerts, new SecureRandom());
				// Create an ssl socket factory with our all-trusting manager
				final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

				tamp.sslSocketFactory(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
				tamp.hostnameVerifier(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			} catch (Exception e) {
			}
		}

		tamp.connectTimeout(30, TimeUnit.SECONDS);
		tamp.writeTimeout(30, TimeUnit.SECONDS);
		tamp.readTimeout(30, TimeUnit.SECONDS);

		// Account timeouts are in milliseconds and replace the 30-second defaults, e.g. "15000"
		// gives 15 seconds; a non-numeric value is ignored and 30 seconds remains.
		if (!account._connection_timeout1_string.equals("")) {
			try {
				tamp.connectTimeout(Integer.parseInt(account._connection_timeout1_string), TimeUnit.MILLISECONDS);
			} catch (Exception e) {
			}
		}

		// The read-timeout string sets the write timeout as well.
		if (!account._connection_readtimeout1_string.equals("")) {
			try {
				tamp.readTimeout(Integer.parseInt(account._connection_readtimeout1_string), TimeUnit.MILLISECONDS);
			} catch (Exception e) {
			}
			try {
				tamp.writeTimeout(Integer.parseInt(account._connection_readtimeout1_string), TimeUnit.MILLISECONDS);
			} catch (Exception e) {
			}
		}

		// The interceptor adds basic credentials to every request up front; the authenticator,
		// called by OkHttp on a 401, resends with them and gives up once the chain reaches three
		// responses.
		if (account._login_htaccess_enabled) {
			tamp.authenticator(new Authenticator() {
				@Override
				public Request authenticate(Route route, okhttp3.Response response) throws IOException {
				  if (responseCount(response) >= 3) {
				    return null; // give up after three attempts
				  }

				  String credential = Credentials.basic(account._login_htaccess_username, account._login_htaccess_password);
				  Request.Builder tam=response.request().newBuilder();
				  tam.header("Authorization", credential);
				  return tam.build();
				}

				private int responseCount(okhttp3.Response response) {
				  // Counts this response plus each earlier one linked through priorResponse; a
				  // first 401 gives 1.
				  int result = 1;
				  while ((response = response.priorResponse()) != null) {
				    result++;
				  }
				  return result;
				}
			});
			tamp.addInterceptor(new Interceptor() {
				@Override
				public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
					Request request = chain.request();
					String credential = Credentials.basic(account._login_htaccess_username, account._login_htaccess_password);
					Request.Builder tam=request.newBuilder();
					tam.header("Authorization", credential);
					return chain.proceed(tam.build());
				}
			});
		}

		// One account flag controls both plain and HTTPS redirects.
		tamp.followRedirects(account._connection_followredirects1);
		tamp.followSslRedirects(account._connection_followredirects1);

		return tamp;
	}

	public boolean hasListener() throws Exception {
		if (progressListener != null)
			return true;
		else
			return false;
	}

	public void setProgressListener(ProgressListener progressListener) {
		this.progressListener = progressListener;
	}

	/**
	 * Every report method does nothing when no listener is set, so callers may report
	 * unconditionally.
	 */
	public void reportEmpty() {
		if (this.progressListener != null) {
			this.progressListener.updateNotification("", "", true);
		}
	}

	public void reportMessage(String message) {
		if (this.progressListener != null) {
			this.progressListener.updateNotification("", message, true);
		}
	}

	public void reportStartTime() {
		if (this.progressListener != null) {
			this.progressListener.setUploadStart((new Date()).getTime());
		}
	}

	public void reportFinishTime() {
		if (this.progressListener != null) {
			this.progressListener.setDownloadStart((new Date()).getTime());
		}
	}

	public void reportProgress(long current, long total) {
		if (this.progressListener != null) {
			this.progressListener.updateProgress(current, total);
		}
	}

	public void reportElapsed(long totalsec) {
		if (this.progressListener != null) {
			this.progressListener.onDownloadProgress((new Date()).getTime(), totalsec);
		}
	}

	public void reportEnd(long totalsec) {
		if (this.progressListener != null) {
			this.progressListener.onUploadProgress((new Date()).getTime(), totalsec);
		}
	}

	/**
	 * A title entry carries its text as the key with a null value; the display flag is left at its
	 * default.
	 */
	public static DataOther createTitleInfo(String text1) {
		DataOther baba = new DataOther();
		baba._generalinfo_istitle = true;
		baba._generalinfo_key = text1;
		baba._generalinfo_value = null;
		return baba;
	}

	/**
	 * Builds a displayed entry with a null key and the text as its value.
	 */
	public static DataOther createValueInfo(String text1) {
		return createInfoEntry("", null, text1, true);
	}

	/**
	 * text2 becomes the key and text1 the value, so the label comes first in the argument list.
	 */
	public static DataOther createInfo(String text2, String text1) {
		return createInfoEntry("", text2, text1, true);
	}

	/**
	 * Entries built here are never titles; fromid is stored as the key and text1 as the value.
	 */
	public static DataOther createInfoEntry(String type, String fromid, String text1, boolean display1) {
		DataOther baba = new DataOther();
		baba._generalinfo_istitle = false;
		baba._generalinfo_key = fromid;
		baba._generalinfo_value = text1;
		baba._generalinfo_isdisplay = display1;
		return baba;
	}

}
