/*
 * Base class for every remote account type: each operation has a default that returns a fixed
 * value without doing any work, and subclasses override the ones they support. The constructor
 * resolves the start folder into currentFiles, opens the per-account settings store and builds the
 * HTTP client from the account's connection and login options. navigateUp and changeDirectory both
 * keep currentFiles, which getCurrentFiles hands out. prepareAuth builds or refreshes tokens and
 * keeps them in the settings store. The report methods forward to a progress listener only after
 * setListener has supplied one, and the static helpers build DataOther rows and encode strings.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.progress.ProgressDialog;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.util.ActivityHelper;
import com.seldetra.synchronizeultimate.util.StatusLogger;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class RemoteAccess {

	public DataRemoteaccounts accountData = null;
	public DataRemoteaccountsFiles currentFiles = null;
	public Context context = null;
	public StatusLogger callback = null;

	public boolean enabled = false;

	public ProgressDialog listener = null;

	public serviceAll service = null;


	public RemoteAccess(Context context, StatusLogger Callback2, DataRemoteaccounts remoteaccounts) {
		this.context = context;
		this.callback = Callback2;

		this.accountData = remoteaccounts;
		// The placeholders are replaced in order, after trimming the login values;
		// "/backup/%username%" with username " bob " becomes "/backup/bob". A null login field
		// throws, and the empty catch keeps whatever replacements were already done.
		String dest_startfolder = remoteaccounts._dest_startfolder;
		try {
			dest_startfolder = dest_startfolder.replace("%username%", remoteaccounts._login_username.trim());
			dest_startfolder = dest_startfolder.replace("%password%", remoteaccounts._login_password.trim());
			dest_startfolder = dest_startfolder.replace("%id%", remoteaccounts._login_id.trim());
		} catch (Exception e) {}

		currentFiles = new DataRemoteaccountsFiles();
		currentFiles.setIsDir(true);
		currentFiles.setIsFile(false);
		currentFiles.setPath(dest_startfolder);
		currentFiles.updateFromPath();

		// Settings are keyed by the account's general_uniqueid, so each account's stored tokens
		// stay apart from the others.
		settings = new ActivityHelper(context, accountData.general_uniqueid);

		k.x.a httpclientbuilder = createHttpClientBuilder();

		// System.setProperty is process-wide, so the account constructed most recently decides
		// keep-alive for every connection in the app.
		if (accountData._connection_keepalive1 == false) {
			System.setProperty("http.keepAlive", "false");
		} else {
			System.setProperty("http.keepAlive", "true");
		}

		k.x client = httpclientbuilder.a();

		httpClient = new d.e.a.c.a.a(client);
	}


	public k.x.a createHttpClientBuilder() {

	    k.x.a httpClientBuilder = new k.x.a();
	    if (!accountData._connection_enablesslverification1) {
	        // Create a trust manager that does not validate certificate chains
	        final TrustManager[] trustAllCerts = new TrustManager[]{new X509TrustManager() {
	            @Override
	            public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	            }

	            @Override
	            public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
	            }

	            @Override
	            public X509Certificate[] getAcceptedIssuers() {
	                return new X509Certificate[0];
	            }
	        }};

	        // Install the all-trusting trust manager
	        try {
	            final SSLContext sslContext = SSLContext.getInstance("SSL");
	            sslContext.init(null, trustAllCerts, new SecureRandom());
	            // Create an ssl socket factory with our all-trusting manager
	            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();
	            httpClientBuilder.a(sslSocketFactory, (X509TrustManager)trustAllCerts[0]);
	            httpClientBuilder.a(new HostnameVerifier() {
	                @Override
	                public boolean verify(String hostname, SSLSession session) {
	                    return true;
	                }
	            });
	        } catch (Exception e) {
	        }
	    }

	    // The 30-second defaults are set first, so a blank or unparsable setting leaves them in
	    // place. The connection timeout string replaces the value passed to a, while the read
	    // timeout string replaces both b and c; "15000" gives 15000 ms, and "abc" keeps 30
	    // seconds.
	    httpClientBuilder.a(30, TimeUnit.SECONDS);
	    httpClientBuilder.c(30, TimeUnit.SECONDS);
	    httpClientBuilder.b(30, TimeUnit.SECONDS);
		if (!accountData._connection_timeout1_string.equals("")) {
			try {
				httpClientBuilder.a(Integer.parseInt(accountData._connection_timeout1_string), TimeUnit.MILLISECONDS);
			} catch (Exception e) {}
		}
		if (!accountData._connection_readtimeout1_string.equals("")) {
			try {
				httpClientBuilder.b(Integer.parseInt(accountData._connection_readtimeout1_string), TimeUnit.MILLISECONDS);
			} catch (Exception e) {}
			try {
				httpClientBuilder.c(Integer.parseInt(accountData._connection_readtimeout1_string), TimeUnit.MILLISECONDS);
			} catch (Exception e) {}

		}

		// Both hooks below put the same header, built from the htaccess username and password;
		// these are read on each call, so a changed account is picked up.
		if (accountData._login_htaccess_enabled) {
			httpClientBuilder.a(new k.b() {
		        @Override
				public k.a0 a(k.e0 route, k.c0 response) throws IOException {
		            // We need the username and password for basic authentication
		            String username = accountData._login_htaccess_username;
		            String password = accountData._login_htaccess_password;

		            // Count the earlier responses of this request;
		            // repeated answers mean the username and password are incorrect.
		            int count = 1;
		            // count starts at 1 for this response and adds one for each link followed
		            // through r(). With two links the count reaches 3 and null is returned.
		            k.c0 tempRequest = response;
		            while ((tempRequest = tempRequest.r()) != null) {
		                count++;
		            }

		            if (count >= 3) {
		                return null; // If we've failed 3 times, give up.
		            }

		            String credential = k.n.a(username, password);

		            k.a0.a builderResponse = response.u().g();
		            builderResponse.b("Authorization", credential);

		            return builderResponse.a();
		        }
		    });

			httpClientBuilder.a(new k.u() {
		        @Override
				public k.c0 a(k.u.a chain) throws IOException {
		            k.a0 original = chain.d();

		            // Add basic auth in clear text into the header of request
		            String username = accountData._login_htaccess_username;
		            String password = accountData._login_htaccess_password;
		            String credential = k.n.a(username, password);

		            k.a0.a authenticated = original.g();
		            authenticated.b("Authorization", credential);

		            return chain.a(authenticated.a());
		        }
		    });
		}

	    httpClientBuilder.a(accountData._connection_followredirects1);
	    httpClientBuilder.b(accountData._connection_followredirects1);

	    return httpClientBuilder;

	}


	/**
	 * Returns the live object, so any later change made by changeDirectory in its file branch is
	 * seen by callers that kept it.
	 */
	public DataRemoteaccountsFiles getCurrentFiles() throws Exception {
		return currentFiles;
	}

	/**
	 * An info row has no key; its value is shown as a row of its own.
	 */
	public static DataOther createInfo(String value) {
		return createOther("", null, value, true);
	}


	/**
	 * Subclasses set the services. prepareAuth builds the tokens from those services and from the
	 * stored settings.
	 */
	d.e.a.b.g.a oauth1Service = null;
	d.e.a.b.g.b oauth2Service = null;
	d.e.a.b.f.a oauth1Token = null;
	d.e.a.b.f.d_2 oauth2Token = null;
	d.e.a.b.f.f_2 apiToken = null;

	public d.e.a.b.g.a getOAuth1Service() throws Exception {
		return oauth1Service;
	}

	public d.e.a.b.g.b getOAuth2Service() throws Exception {
		return oauth2Service;
	}


	//returns false when no OAuth service is set
	//the OAuth2 token is refreshed when it is missing or about to expire
	public boolean prepareAuth() throws Exception {
		// Without a service there is nothing to prepare, so callers get false and no token is
		// built.
		if(oauth1Service==null && oauth2Service==null) {
			return false;
		}

		if(oauth1Service!=null) {
			// The OAuth1 token is rebuilt from the account's token and secret on every call and is
			// never stored.
			oauth1Token = new d.e.a.b.f.a(accountData._login_token, accountData._login_secret);
	    }

		if(oauth2Service!=null) {
			String access_token = settings.getString("access_token", accountData._login_token);
			int expires_in = settings.getInt("expires_in", 60 * 60 * 1);
			// With no stored expiry the default is now, which is always earlier than now plus 10
			// seconds, so the first call always refreshes.
			long expiry = settings.getLong("expiry", new Date().getTime());
			String refresh_token = settings.getString("refresh_token", accountData._login_refreshtoken);
			String rawresponse = settings.getString("rawresponse", "");

			String expiryDebug = "check time/expiry:" + new Date().getTime() + "/" + expiry;

			// A refresh happens when the token is empty or expires within 10 seconds. If
			// refreshing throws, the exception leaves the method before any setting is written.
			if(access_token.equals("") || expiry<(new Date().getTime()+10*1000)) {
				oauth2Token = oauth2Service.e(refresh_token);

				String tokenDebug = "OAuth2AccessToken:" + oauth2Token.toString();

				settings.setString("access_token", oauth2Token.b());
				settings.setString("refresh_token", oauth2Token.d());
				settings.setInt("expires_in", oauth2Token.c().intValue());
				// The 1000L forces long arithmetic, so a large value cannot overflow an int; 3600
				// gives an expiry one hour (3,600,000 ms) from now.
				settings.setLong("expiry", new Date().getTime() + (oauth2Token.c().intValue() * 1000L));
				settings.setLong("date_time", new Date().getTime());
				settings.setString("rawresponse", oauth2Token.a());
			} else {
				oauth2Token = new d.e.a.b.f.d_2(access_token, rawresponse);
			}
		}


		return true;
	}


	//reporting progress from the remote accounts
	public void setListener(ProgressDialog Listener) {
		// Every report method checks this field for null, so leaving it unset turns all progress
		// reporting off.
		listener = Listener;
	}

	//tells the listener that the work is done
	public void notifyDone() {
		if(listener!=null)
			listener.showMessage("", "", true);
	}

	public boolean hasListener() throws Exception {
		if(listener!=null)
			return true;
		return false;
	}

	//report times
	public void reportStart() {
		if(listener!=null)
			listener.setStartTime((new Date()).getTime());
	}
	public void reportEnd() {
		if(listener!=null)
			listener.setEndTime((new Date()).getTime());
	}
	public void reportItem(long fileCount) {
		// Each report carries the current time in milliseconds since the epoch together with its
		// count or byte size.
		if(listener!=null)
			listener.reportItems((new Date()).getTime(), fileCount);
	}
	public void reportTime(long bytesize) {
		if(listener!=null)
			listener.reportBytes((new Date()).getTime(), bytesize);
	}


	//reporting messages to the interface
	public void reportMessage(String error) {
		if(listener!=null)
			listener.showMessage("", error, true);
	}


	//report progress
	public void reportProgress(long number, long totalitems) {
		if(listener!=null)
			listener.setProgress(number, totalitems);
	}


	ActivityHelper settings = null;


	d.e.a.c.a.a httpClient = null;


	//navigate to the parent folder
	//saves to currentfiles
	public boolean navigateUp() throws Exception {
		// Worked example: "/a/b/" has its trailing slash removed to give "/a/b", is cut after the
		// last slash to "/a/", and the method then changes into it. At "/" the cut leaves "",
		// which becomes "/" again; that equals the current path, so the method returns true
		// without changing anything.
		String currentpath = currentFiles.getPath();
		if(currentpath.endsWith("/"))
			currentpath = currentpath.substring(0, currentpath.length()-1);

		currentpath = currentpath.substring(0, currentpath.lastIndexOf("/") + 1);

		if(!currentpath.endsWith("/"))
			currentpath+="/";

		if(currentFiles.getPath().equals(currentpath))
			return true;

		DataRemoteaccountsFiles disItem = new DataRemoteaccountsFiles();
		disItem.setIsDir(true);
		disItem.setIsFile(false);
		disItem.setPath(currentpath);
		disItem.updateFromPath();

		return changeDirectory(disItem);
	}


	/**
	 * The base class has no connection, so connect and disconnect succeed at once;
	 * ProcessRemoteAccess overrides them to keep its enabled flag.
	 */
	public boolean connect() throws Exception {
		return true;
	}


	public boolean disconnect() throws Exception {
		return true;
	}


	public boolean isAppSelection(ArrayList<DataRemoteaccountsFiles> rfl) throws Exception {
		return false;
	}

	//delete
	public boolean deleteFile(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	public boolean canCreate(DataRemoteaccountsFiles file) throws Exception {
		return false;
	}

	public boolean canWrite(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	//rename
	public boolean canRename(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		return false;
	}
	public boolean renameFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		return true;
	}

	public boolean canMerge(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		return false;
	}

	//copy
	public boolean canCopy(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		return true;
	}

	public String getAppName() {
		return "synchronizeultimatev1";
	}

	//overwrite
	public boolean canOverwrite(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		return true;
	}


	//changes the current folder to next for list
	public boolean changeDirectory(DataRemoteaccountsFiles folder) throws Exception {
		// A file moves the current folder to its parent by changing the existing currentFiles in
		// place. A folder replaces currentFiles with its clone, and only if cloning fails is the
		// existing object changed to the folder's path.
		if(folder.isFile()) {
			currentFiles.setIsDir(true);
			currentFiles.setIsFile(false);
			currentFiles.setPath(folder.getParent());
			currentFiles.updateFromPath();
		} else {
			try {
				currentFiles = (DataRemoteaccountsFiles) folder.clone();
			} catch (Exception e) {
				currentFiles.setIsDir(true);
				currentFiles.setIsFile(false);
				currentFiles.setPath(folder.getPath());
				currentFiles.updateFromPath();
			}
		}
		return true;
	}

	public boolean removeDirectories(ArrayList<DataRemoteaccountsFiles> fileList) throws Exception {
		return false;
	}

	public boolean canDelete(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	public boolean makeDirectory(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}


	public boolean moveFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		return true;
	}


	public boolean copyFromRemote(RemoteAccess from, DataRemoteaccountsFiles fromF, DataRemoteaccountsFiles toF) throws Exception {
		return false;
	}

	public boolean uploadParts(ArrayList<DataRemoteaccountsFiles> fileList, DataJobPart jp) throws Exception {
		return false;
	}

	public boolean copyToRemote(RemoteAccess from, DataRemoteaccountsFiles fromF, DataRemoteaccountsFiles toF) throws Exception {
		return true;
	}


	public boolean downloadParts(ArrayList<DataRemoteaccountsFiles> fileList, DataJobPart jp) throws Exception {
		return false;
	}

	public boolean deleteParts(ArrayList<DataRemoteaccountsFiles> fileList, DataJobPart jp) throws Exception {
		return false;
	}


	/**
	 * The base listFiles and listProcesses return null, so callers must expect null from account
	 * types that do not override them.
	 */
	public ArrayList<DataOther> listFiles(ArrayList<DataRemoteaccountsFiles> folder) throws Exception {
		return null;
	}


	public HashMap<String, DataRemoteaccountsFiles> listProcesses() throws Exception {
		return null;
	}

	public boolean syncParts(ArrayList<DataRemoteaccountsFiles> copyfiles, DataJobPart jp) throws Exception {
		return true;
	}


	public boolean isAvailable() throws Exception {
		return true;
	}

	public boolean isConnected() throws Exception {
		return true;
	}


	public static String escapeForXml(String unEscape) {
		// "&" is replaced first so that the ampersands of the entities added next are not escaped
		// again; "a+b" becomes "a&#x0002B;b".
		unEscape = unEscape.replace("&", "&#x00026;");
		unEscape = unEscape.replace("%", "&#x00025;");
		unEscape = unEscape.replace("+", "&#x0002B;");
		return unEscape;
	}


	public static String getMimeType(String url) {
	    String type = null;
	    // A name with no extension, or one MimeTypeMap does not know, falls back to
	    // application/octet-stream; "/tmp/README" gives that type.
	    String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(new File(url)).toString());
	    if (extension != null) {
	        MimeTypeMap mime = MimeTypeMap.getSingleton();
	        type = mime.getMimeTypeFromExtension(extension);
	    }
	    if (type==null) {
	    	type = "application/octet-stream";
	    }
	    return type;
	}

	//url-encodes every part of the path, keeping the slashes
	public static String encodePath(String s) {
		// Worked example: "/a b/c" splits into "", "a b" and "c" and is built up as "/a%20b/c/".
		// The slash the input lacks at the end is then removed, giving "/a%20b/c". "/" splits into
		// no parts and comes back as "/", and a blank string returns "".
		try {
			if (s.trim().equals(""))
				return "";

			String encoded = "";

			String[] parts = s.split("/");

			for (int x = 0; x < parts.length; x++) {
				// URLEncoder writes a space as "+", which is turned into "%20". A literal "+" was
				// already encoded as "%2B", so this replace does not touch it.
				encoded+=URLEncoder.encode(parts[x], "UTF-8").replace("+", "%20") + "/";
			}

			if(s.startsWith("/") && !encoded.startsWith("/"))
				encoded = "/" + encoded;
			if(!s.endsWith("/") && encoded.endsWith("/"))
				encoded = encoded.substring(0, encoded.length() - 1);

			return encoded;
		} catch (Exception | Error e) {
			// On any Exception or Error, only the spaces are encoded and the rest of the path is
			// left as it was.
			return s.replaceAll(" ", "%20");
		}
	}


	public boolean supportsTrash() throws Exception {
		return false;
	}

	public boolean supportsCache() throws Exception {
		return false;
	}


	public boolean requiresLogin() throws Exception {
		return false;
	}


	public ArrayList<DataOther> getInfo() throws Exception {
		return null;
	}


	public boolean verifyParts(ArrayList<DataRemoteaccountsFiles> copyfiles, DataJobPart jp) throws Exception {
		return true;
	}

	public boolean checkParts(ArrayList<DataRemoteaccountsFiles> copyfiles, DataJobPart jp) throws Exception {
		return true;
	}


	public boolean isSameFile(DataRemoteaccountsFiles fromF, DataRemoteaccountsFiles toF) throws Exception {
		return false;
	}

	public boolean canRead(ArrayList<DataRemoteaccountsFiles> fl) throws Exception {
		return true;
	}

	public boolean canExecute(DataRemoteaccountsFiles toF) throws Exception {
		return true;
	}

	public boolean isDirectory(DataRemoteaccountsFiles toF) throws Exception {
		return false;
	}

	public boolean isFile(DataRemoteaccountsFiles toF) throws Exception {
		return false;
	}

	public boolean isHidden(DataRemoteaccountsFiles toF) throws Exception {
		return false;
	}

	public boolean isSymlink(DataRemoteaccountsFiles toF) throws Exception {
		return false;
	}

	public boolean isLinked(DataRemoteaccountsFiles fromF, DataRemoteaccountsFiles toF) throws Exception {
		return false;
	}

	public boolean linkFiles(DataRemoteaccountsFiles toMe, DataRemoteaccountsFiles toF) throws Exception {
		return false;
	}


	//compare files
	public boolean compareFiles(DataRemoteaccountsFiles fromF, DataRemoteaccountsFiles toF) throws Exception {
		return false;
	}

	public boolean isSameContent(DataRemoteaccountsFiles fromF, DataRemoteaccountsFiles toF) throws Exception {
		return false;
	}

	public boolean canMove(DataRemoteaccountsFiles fromF, DataRemoteaccountsFiles toF) throws Exception {
		return true;
	}

	public boolean canReplace(DataRemoteaccountsFiles fromF, DataRemoteaccountsFiles toF) throws Exception {
		return true;
	}


	public static DataOther createOther(String key, String value) {
		return createOther("", key, value, true);
	}


	/**
	 * A title row keeps the text in the key and leaves the value null; the isdisplay flag is not
	 * set here.
	 */
	public static DataOther createTitle(String title) {
		DataOther gi = new DataOther();
		gi._generalinfo_istitle = true;
		gi._generalinfo_key = title;
		gi._generalinfo_value = null;
		return gi;
	}

	/**
	 * The pre argument is not read. Every row built here is marked as not a title.
	 */
	public static DataOther createOther(String pre, String key, String value, boolean isdisplay) {
		DataOther gi = new DataOther();
		gi._generalinfo_istitle = false;
		gi._generalinfo_key = key;
		gi._generalinfo_value = value;
		gi._generalinfo_isdisplay = isdisplay;
		return gi;
	}

}
