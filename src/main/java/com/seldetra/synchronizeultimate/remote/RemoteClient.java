package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import com.seldetra.synchronizeultimate.progress.ProgressListener;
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
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

public class RemoteClient {

	public DataRemoteaccounts account = null;
	public DataRemoteaccountsFiles currentFile = null;

	public Context context = null;
	public EventLogger jobCallback = null;

	public boolean initialized = false;

	public ProgressListener progressListener = null;

	public serviceAll service = null;
	PreferenceStore settings = null;

	d.e.a.c.a.a client = null;
	d.e.a.b.g.a oauth1Service = null;
	d.e.a.b.g.b oauth2Service = null;

	d.e.a.b.f.a oauth1Token = null;
	d.e.a.b.f.d_2 oauth2Token = null;

	d.e.a.b.f.f_2 tokenHolder = null;

	public RemoteClient(Context context, EventLogger jobCallback, DataRemoteaccounts account) {
		this.context = context;
		this.jobCallback = jobCallback;
		this.account = account;

		// replace the account placeholders in the start folder
		String startFolder = this.account._dest_startfolder;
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

		k.x.a tamp = createClientBuilder();
		if (this.account._connection_keepalive1)
			System.setProperty("http.keepAlive", "true");
		else
			System.setProperty("http.keepAlive", "false");
		k.x tc = tamp.a();
		client = new d.e.a.c.a.a(tc);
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

	public boolean authenticate() throws Exception {
		if (oauth1Service == null && oauth2Service == null)
			return false;

		if (oauth1Service != null)
			oauth1Token = new d.e.a.b.f.a(account._login_token, account._login_secret);

		if (oauth2Service != null) {
			String accessToken = settings.getString("access_token", account._login_token);
			int expiresIn = settings.getInt("expires_in", 3600);
			long expiry = settings.getLong("expiry", new Date().getTime());
			String refreshToken = settings.getString("refresh_token", account._login_refreshtoken);

			String rawresponse = settings.getString("rawresponse", "");

			String canuse2 = "check time/expiry:" + new Date().getTime() + "/" + expiry;

			// refresh when there is no token or it expires within ten seconds
			if (accessToken.equals("") || expiry < new Date().getTime() + (1000 * 10)) {
				oauth2Token = oauth2Service.e(refreshToken);

				canuse2 = "OAuth2AccessToken:" + oauth2Token.toString();

				settings.putString("access_token", oauth2Token.b());
				settings.putString("refresh_token", oauth2Token.d());
				settings.putInt("expires_in", oauth2Token.c().intValue());
				settings.putLong("expiry", new Date().getTime() + oauth2Token.c().intValue() * 1000L);
				settings.putLong("date_time", new Date().getTime());
				settings.putString("rawresponse", oauth2Token.a());
			} else {
				oauth2Token = new d.e.a.b.f.d_2(accessToken, rawresponse);
			}
		}

		return true;
	}

	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		return null;
	}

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

	public d.e.a.b.g.a getOAuth1Service() throws Exception {
		return oauth1Service;
	}

	public d.e.a.b.g.b getOAuth2Service() throws Exception {
		return oauth2Service;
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

	public boolean canRename(DataRemoteaccountsFiles cur_sourcefile, DataRemoteaccountsFiles cur_destfile) throws Exception {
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
		return in.replace("&", "&#x00026;").replace("%", "&#x00025;").replace("+", "&#x0002B;");
	}

	public static String encodePath(String path2) {
		try {
			if (path2.trim().equals("")) {
				return "";
			}

			String fin = "";
			for (String fo : path2.split("/")) {
				fin = fin + URLEncoder.encode(fo, "UTF-8").replace("+", "%20") + "/";
			}
			if (path2.startsWith("/") && !fin.startsWith("/"))
				fin = "/" + fin;
			if (!path2.endsWith("/") && fin.endsWith("/"))
				fin = fin.substring(0, fin.length() - 1);

			return fin;
		} catch (Exception e) {
			return path2.replaceAll(" ", "%20");
		} catch (Error x) {
			return path2.replaceAll(" ", "%20");
		}
	}

	public boolean supportsResume() throws Exception {
		return false;
	}

	public static String getMimeType(String url) {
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

	public k.x.a createClientBuilder() {
		k.x.a tamp = new k.x.a();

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

				tamp.a(sslSocketFactory, (X509TrustManager) trustAllCerts[0]);
				tamp.a(new HostnameVerifier() {
					@Override
					public boolean verify(String hostname, SSLSession session) {
						return true;
					}
				});
			} catch (Exception e) {
			}
		}

		tamp.a(30, TimeUnit.SECONDS);
		tamp.c(30, TimeUnit.SECONDS);
		tamp.b(30, TimeUnit.SECONDS);

		if (!account._connection_timeout1_string.equals("")) {
			try {
				tamp.a(Integer.parseInt(account._connection_timeout1_string), TimeUnit.MILLISECONDS);
			} catch (Exception e) {
			}
		}

		if (!account._connection_readtimeout1_string.equals("")) {
			try {
				tamp.b(Integer.parseInt(account._connection_readtimeout1_string), TimeUnit.MILLISECONDS);
			} catch (Exception e) {
			}
			try {
				tamp.c(Integer.parseInt(account._connection_readtimeout1_string), TimeUnit.MILLISECONDS);
			} catch (Exception e) {
			}
		}

		if (account._login_htaccess_enabled) {
			tamp.a(new k.b() {
				@Override
				public k.a0 a(k.e0 route, k.c0 response) throws IOException {
				  if (responseCount(response) >= 3) {
				    return null; // give up after three attempts
				  }

				  String credential = k.n.a(account._login_htaccess_username, account._login_htaccess_password);
				  k.a0.a tam=response.u().g();
				  tam.b("Authorization", credential);
				  return tam.a();
				}

				private int responseCount(k.c0 response) {
				  int result = 1;
				  while ((response = response.r()) != null) {
				    result++;
				  }
				  return result;
				}
			});
			tamp.a(new k.u() {
				@Override
				public k.c0 a(k.u.a chain) throws IOException {
					k.a0 request = chain.d();
					String credential = k.n.a(account._login_htaccess_username, account._login_htaccess_password);
					k.a0.a tam=request.g();
					tam.b("Authorization", credential);
					return chain.a(tam.a());
				}
			});
		}

		tamp.a(account._connection_followredirects1);
		tamp.b(account._connection_followredirects1);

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

	public void reportEmpty() {
		if (this.progressListener != null) {
			this.progressListener.showMessage("", "", true);
		}
	}

	public void reportMessage(String message) {
		if (this.progressListener != null) {
			this.progressListener.showMessage("", message, true);
		}
	}

	public void reportStartTime() {
		if (this.progressListener != null) {
			this.progressListener.setStartTime((new Date()).getTime());
		}
	}

	public void reportFinishTime() {
		if (this.progressListener != null) {
			this.progressListener.setFinishTime((new Date()).getTime());
		}
	}

	public void reportProgress(long current, long total) {
		if (this.progressListener != null) {
			this.progressListener.setProgress(current, total);
		}
	}

	public void reportElapsed(long totalsec) {
		if (this.progressListener != null) {
			this.progressListener.setElapsed((new Date()).getTime(), totalsec);
		}
	}

	public void reportEnd(long totalsec) {
		if (this.progressListener != null) {
			this.progressListener.setEnd((new Date()).getTime(), totalsec);
		}
	}

	public static DataOther createTitleInfo(String text1) {
		DataOther baba = new DataOther();
		baba._generalinfo_istitle = true;
		baba._generalinfo_key = text1;
		baba._generalinfo_value = null;
		return baba;
	}

	public static DataOther createValueInfo(String text1) {
		return createInfoEntry("", null, text1, true);
	}

	public static DataOther createInfo(String text2, String text1) {
		return createInfoEntry("", text2, text1, true);
	}

	public static DataOther createInfoEntry(String type, String fromid, String text1, boolean display1) {
		DataOther baba = new DataOther();
		baba._generalinfo_istitle = false;
		baba._generalinfo_key = fromid;
		baba._generalinfo_value = text1;
		baba._generalinfo_isdisplay = display1;
		return baba;
	}

}
