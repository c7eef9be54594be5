/*
 * Talks to a OneDrive drive through Microsoft Graph for the sync engine, addressing every item by
 * its path through itemUrl. Each call first goes through request, which calls authenticate and
 * stores a new OAuthRequest in the inherited tokenHolder field. send then adds an optional JSON
 * body, signs with oauth2Token, sends the request and throws on failure. request must always come
 * before send, because send works on whatever tokenHolder currently holds. Uploads and downloads
 * stream through executeRaw instead, so progress can be reported, and listing and uploads work on
 * the folder held by currentFile.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import com.github.scribejava.apis.MicrosoftAzureActiveDirectory20Api;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import okhttp3.MediaType;
import okhttp3.RequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * OneDrive through Microsoft Graph. Items are addressed by path ("root:/a/b.txt:"), so no ID
 * lookups are needed.
 */
public class OneDriveStorage extends RemoteClient {

	public static String callbackUrl = "http://localhost";
	public static String apiUrl = "https://graph.microsoft.com/v1.0/me/drive";
	/**
	 * An empty scope is never passed to the builder; only a non-empty value, default or account,
	 * is set.
	 */
	public static String scope = "";
	public static String clientId = "YOUR_ONEDRIVE_CLIENT_ID";
	public static String clientSecret = "YOUR_ONEDRIVE_CLIENT_SECRET";

	public OneDriveStorage(Context c, EventLogger log, DataRemoteaccounts account_in) {
		super(c, log, account_in);

		String _tmp_clientId = clientId;
		String _tmp_clientSecret = clientSecret;
		String _tmp_scope = scope;
		String _tmp_callbackUrl = callbackUrl;
		// Each non-empty account value replaces its default when the custom backend is on.
		if (account._api_custombackend1) {
			if (!account._api_key.equals(""))
				_tmp_clientId = account._api_key;
			if (!account._api_secret.equals(""))
				_tmp_clientSecret = account._api_secret;
			if (!account._api_scope1.equals(""))
				_tmp_scope = account._api_scope1;
			if (!account._api_callback1.equals(""))
				_tmp_callbackUrl = account._api_callback1;
		}

		ServiceBuilder builder = new ServiceBuilder(_tmp_clientId);
		builder.apiSecret(_tmp_clientSecret);
		// The scope is set only when it is non-empty, so with the default no scope is given to the
		// builder.
		if (!_tmp_scope.equals(""))
			builder.scope(_tmp_scope);
		builder.callback(_tmp_callbackUrl);
		builder.httpClient(client);
		// The service uses the base class's client for its HTTP traffic.
		oauth2Service = builder.build(MicrosoftAzureActiveDirectory20Api.instance());
	}

	/**
	 * The Graph address of a path: "/" is the drive root, "/a/b.txt" is "root:/a/b.txt:".
	 */
	String itemUrl(String path) {
		String p = path;
		// The leading and trailing slashes are trimmed once each, so "/a/b/" becomes "a/b" and
		// then "/root:" + encodePath("/a/b") + ":". Both "/" and "" become the root address.
		if (p.startsWith("/"))
			p = p.substring(1);
		if (p.endsWith("/"))
			p = p.substring(0, p.length() - 1);
		if (p.equals(""))
			return apiUrl + "/root";
		// The leading slash is put back before encoding, and the closing colon lets callers append
		// /children, /content or /copy.
		return apiUrl + "/root:" + encodePath("/" + p) + ":";
	}

	/**
	 * Starts a request in tokenHolder after refreshing the token when needed.
	 */
	OAuthRequest request(Verb verb, String url) throws Exception {
		authenticate();
		// Replacing tokenHolder discards any earlier request, so every send must follow its own
		// request call.
		tokenHolder = new OAuthRequest(verb, url);
		ParseUtils.applyCharset(this, tokenHolder);
		return tokenHolder;
	}

	/**
	 * Signs and sends tokenHolder, with json as its body when given. Any status that is not a
	 * success or a redirect (a download, when redirects are not followed) throws.
	 */
	Response send(JSONObject json) throws Exception {
		if (json != null) {
			tokenHolder.addHeader("Content-Type", "application/json");
			tokenHolder.setPayload(json.toString());
		}
		// Signing comes after the body and headers are set and uses oauth2Token as it stands after
		// the authenticate call in request.
		oauth2Service.signRequest(oauth2Token, tokenHolder);
		Response response = oauth2Service.execute(tokenHolder);
		// A 302 passes so canCopyFile can follow the content redirect itself; any other status
		// that is not a success throws, so a missing item (404) becomes an exception.
		if (!response.isSuccessful() && response.getCode() != 302)
			throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());
		return response;
	}

	static long parseTime(String time) throws Exception {
		// The pattern stops at seconds; DateFormat.parse(String) does not need to consume the
		// whole string, so fractional seconds and a trailing zone letter are ignored and the time
		// is read as UTC.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(time).getTime();
	}

	@Override
	public boolean isAvailable() throws Exception {
		// Never contacts the server: it closes oauth2Service, ignores any error and returns true.
		try {
			oauth2Service.close();
		} catch (Exception ex) {
		}
		return true;
	}

	@Override
	public boolean isInitialized() throws Exception {
		return initialized;
	}

	@Override
	public boolean initialize() throws Exception {
		// Fetches the drive resource and only checks that the body parses as JSON; a failing
		// status or an unparsable body throws before initialized is set.
		request(Verb.GET, apiUrl);
		new JSONObject(send(null).getBody());
		initialized = true;
		return isInitialized();
	}

	@Override
	public boolean shutdown() throws Exception {
		try {
			// Close errors are swallowed, so shutdown always clears initialized and returns true.
			oauth2Service.close();
		} catch (Exception ex) {
		}
		initialized = false;
		return true;
	}

	@Override
	public boolean isPaused() throws Exception {
		return true;
	}

	@Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}

	@Override
	public boolean supportsResume() throws Exception {
		return true;
	}

	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles originalFile, DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	@Override
	public boolean canGetSize(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	@Override
	public boolean canEditFile(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles existingFile, DataRemoteaccountsFiles newFile) throws Exception {
		return true;
	}

	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles sourceFile, DataRemoteaccountsFiles destinationFile) throws Exception {
		return true;
	}

	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		request(Verb.GET, apiUrl);
		JSONObject json = new JSONObject(send(null).getBody());

		ArrayList<DataOther> list = new ArrayList<DataOther>();
		list.add(createTitleInfo("Server data"));
		// owner.user must be present or getJSONObject throws and the whole list fails; only
		// displayName is optional.
		list.add(createInfo("Name", json.getJSONObject("owner").getJSONObject("user").optString("displayName")));
		list.add(createInfo("Drive type", json.optString("driveType")));

		// quota is required; each of its numbers defaults to 0 when it is missing.
		JSONObject quota = json.getJSONObject("quota");
		long quota_total = quota.optLong("total", 0);
		long quota_used = quota.optLong("used", 0);
		// When remaining is absent, free space is derived: total 100 and used 30 give 70.
		long quota_free = quota.optLong("remaining", quota_total - quota_used);
		list.add(createInfo("Storage total", FileUtils.formatSize(quota_total)));
		// Each quota value is also stored as raw bytes in text, next to the formatted display row.
		list.add(createInfoEntry("quota_total", "", quota_total + "", false));
		list.add(createInfo("Storage free", FileUtils.formatSize(quota_free)));
		list.add(createInfoEntry("quota_free", "", quota_free + "", false));
		list.add(createInfo("Storage used", FileUtils.formatSize(quota_used)));
		list.add(createInfoEntry("quota_used", "", quota_used + "", false));
		return list;
	}

	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		HashMap<String, DataRemoteaccountsFiles> temp = new HashMap<String, DataRemoteaccountsFiles>();
		String path = currentFile.getPath();
		// Pages follow @odata.nextLink until the last page, which has none.
		String url = itemUrl(path) + "/children";
		while (url != null) {
			request(Verb.GET, url);
			JSONObject json = new JSONObject(send(null).getBody());
			// value is required: a page without it throws out of the whole listing, unlike a bad
			// item, which is only skipped.
			JSONArray itemList = json.getJSONArray("value");
			for (int i = 0; i < itemList.length(); i++) {
				JSONObject item = itemList.getJSONObject(i);
				try {
					DataRemoteaccountsFiles remoteObject = new DataRemoteaccountsFiles();
					// name and id are required for each item; a failure here logs and skips only
					// that item.
					remoteObject.setName(item.getString("name"));
					remoteObject.setID(item.getString("id"));
					try {
						// Times are optional: a missing or unparsable value leaves the field
						// unset.
						remoteObject.setCreatedTime(parseTime(item.getString("createdDateTime")));
					} catch (Exception ex) {
					}
					try {
						remoteObject.setLastModified(parseTime(item.getString("lastModifiedDateTime")));
					} catch (Exception ex) {
					}
					// A missing size gives 0.
					remoteObject.setLength(item.optLong("size", 0));
					remoteObject.setHidden(false);
					remoteObject.setReadable(true);

					// An item is a folder only when it has a folder facet; anything else,
					// including an item with neither facet, is listed as a file.
					if (item.has("folder")) {
						remoteObject.setIsDir(true);
						remoteObject.setPath(FileUtils.appendPath(path, remoteObject.getName()));
					} else {
						remoteObject.setIsFile(true);
						remoteObject.setPath(FileUtils.joinPath(path, remoteObject.getName()));
						try {
							// The SHA-1 hash is kept when the item has one; without it the file is
							// still listed.
							remoteObject.setHashSHA1(item.getJSONObject("file").getJSONObject("hashes").getString("sha1Hash"));
						} catch (Exception ex) {
						}
					}
					temp.put(remoteObject.getPath(), remoteObject);
				} catch (Exception ex) {
					Log.e("onedrive error list", "err", ex);
				}
			}
			// The next page's URL is used exactly as given, because itemUrl only builds the first
			// page's address.
			url = json.optString("@odata.nextLink", null);
		}
		return temp;
	}

	@Override
	public boolean canRead(DataRemoteaccountsFiles remoteFile) throws Exception {
		if (!remoteFile.isDirectory())
			throw new Exception("Check error: Not a directory.");
		// A missing item answers 404, which counts as not there.
		try {
			request(Verb.GET, itemUrl(remoteFile.getPath()));
			// Gives false also when the path exists but is a file, since only a folder facet
			// counts.
			return new JSONObject(send(null).getBody()).has("folder");
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public boolean canWrite2(DataRemoteaccountsFiles remoteFile) throws Exception {
		if (!remoteFile.isDirectory())
			throw new Exception("Create directory error: Not a directory.");
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("name", remoteFile.getName());
		jsonRequest.put("folder", new JSONObject());
		// With conflictBehavior set to fail, a name that already exists gets an error status,
		// which send turns into an exception.
		jsonRequest.put("@microsoft.graph.conflictBehavior", "fail");
		// Posts to the parent's children list; the new folder's name is carried in the JSON body,
		// not the address.
		request(Verb.POST, itemUrl(remoteFile.getParent()) + "/children");
		send(jsonRequest);
		return true;
	}

	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles remoteFile) throws Exception {
		// Deletes the item at the path; a missing item throws from send.
		request(Verb.DELETE, itemUrl(remoteFile.getPath()));
		send(null);
		return true;
	}

	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles remoteFile) throws Exception {
		// Files and folders are deleted alike; a folder goes with its contents.
		return canCreateFile(remoteFile);
	}

	@Override
	public boolean canVerify(DataRemoteaccountsFiles oldFile, DataRemoteaccountsFiles newFile) throws Exception {
		return canSyncFiles(oldFile, newFile);
	}

	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles originalFile, DataRemoteaccountsFiles newFile) throws Exception {
		// Only the name changes, so the item stays in its folder.
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("name", newFile.getName());
		// PATCH goes to the original's address, and newFile's parent path is never read.
		request(Verb.PATCH, itemUrl(originalFile.getPath()));
		send(jsonRequest);
		return true;
	}

	@Override
	public boolean copyFile(DataRemoteaccountsFiles remoteFile, DataRemoteaccountsFiles destinationFile) throws Exception {
		if (!remoteFile.isFile())
			throw new Exception("Copy error: Not a file.");
		// The copy runs on the server after the request is accepted (202).
		request(Verb.GET, itemUrl(destinationFile.getParent()));
		String parentId = new JSONObject(send(null).getBody()).getString("id");
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("parentReference", new JSONObject().put("id", parentId));
		jsonRequest.put("name", destinationFile.getName());
		request(Verb.POST, itemUrl(remoteFile.getPath()) + "/copy");
		// Returns once the request is accepted; the copy's outcome on the server is never checked.
		send(jsonRequest);
		return true;
	}

	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles localFile) throws Exception {
		if (!localFile.isFile())
			throw new Exception("Upload error: Not a file.");

		// The target folder is currentFile; an existing file of that name is replaced.
		request(Verb.PUT, itemUrl(FileUtils.joinPath(currentFile.getPath(), localFile.getName())) + "/content");
		// The local file is both the body and the source of the MIME type, and it is wrapped with
		// progressListener.
		ProgressRequestBody progressBody = new ProgressRequestBody(RequestBody.create(MediaType.parse(getMimeType(localFile.getPath())), new File(localFile.getPath())), progressListener);

		// Signed here because executeRaw is given only the headers, verb and URL of tokenHolder;
		// send is not used.
		oauth2Service.signRequest(oauth2Token, tokenHolder);
		reportStartTime();
		Response response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressBody);
		// The listener is cleared once executeRaw returns, and reportEnd then records the local
		// length as the amount sent.
		progressBody.setProgressListener(null);
		reportEnd(localFile.length());

		if (!response.isSuccessful())
			throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());
		// The answer must parse as JSON, or the upload counts as failed even after a success
		// status.
		new JSONObject(response.getBody());
		return true;
	}

	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles remoteFile, DataRemoteaccountsFiles localDestination) throws Exception {
		if (!remoteFile.isFile())
			throw new Exception("Download error: Not a file.");
		// The content request answers with a redirect to a download address that needs no
		// token. Without followed redirects it is fetched here.
		request(Verb.GET, itemUrl(remoteFile.getPath()) + "/content");
		Response response = send(null);
		if (response.getCode() == 302)
			response = executeRaw(getAppId(), new HashMap<String, String>(), Verb.GET, response.getHeader("Location"), null);
		if (!response.isSuccessful())
			throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());
		InputStream inputStream = response.getStream();
		// The destination is opened only after a success status, so a failed request leaves an
		// existing local file untouched.
		FileOutputStream outputStream = new FileOutputStream(localDestination.getPath());

		byte[] buf = new byte[8192];
		int rc = 0;
		long bytesTransferred = 0;
		long lastProgressUpdate = new Date().getTime();
		reportFinishTime();
		while ((rc = inputStream.read(buf)) != -1) {
			outputStream.write(buf, 0, rc);
			bytesTransferred += rc;
			// Progress is reported at most once every 2000 ms.
			if (((new Date().getTime()) - 2000) > lastProgressUpdate) {
				// The expected total is the listed length, which can differ from the bytes
				// actually received.
				reportProgress(bytesTransferred, remoteFile.length());
				lastProgressUpdate = new Date().getTime();
			}
		}
		reportElapsed(bytesTransferred);
		// The final report uses bytesTransferred for both values, so progress always ends
		// complete.
		reportProgress(bytesTransferred, bytesTransferred);

		try {
			// An error while closing the network stream is ignored, but a failing
			// outputStream.close still throws.
			inputStream.close();
		} catch (Exception ex) {
		}
		outputStream.close();
		return true;
	}
}
