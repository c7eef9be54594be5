/*
 * Connects the sync engine to Google Drive's v3 REST API with OAuth 2.0. request() authenticates
 * and opens a new request in the inherited tokenHolder, callers add query parameters to the
 * returned object, and send() signs it, sends it and throws on any failure. Uploads build a
 * multipart body and go through executeRaw so progress can be reported. Paths become ids through
 * findItemId, which makes one paged listing per segment starting from the "root" alias, unless an
 * entry already carries an id. initialize() only checks that an authenticated request succeeds and
 * sets initialized.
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

import com.github.scribejava.apis.GoogleApi20;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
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
 * Google Drive (REST v3). Items are addressed by ID; a path is resolved by listing each folder
 * from "root" down, as BoxStorage does.
 */
public class GoogleDrive extends RemoteClient {

	// The redirect reaches receiverOauth, which forwards it as the "<package_name>.oauth"
	// broadcast the editor waits for ("oauth2redirect" + "googledrive").
	public static String callbackUrl = "com.seldetra.synchronizeultimate:/oauth2redirect/googledrive";
	public static String apiUrl = "https://www.googleapis.com/drive/v3";
	/**
	 * Media uploads use this base, while metadata, listing, copy and download requests use apiUrl.
	 */
	public static String uploadUrl = "https://www.googleapis.com/upload/drive/v3";
	public static String scope = "https://www.googleapis.com/auth/drive";
	public static String clientId = "YOUR_GOOGLE_DRIVE_CLIENT_ID";
	public static String clientSecret = "YOUR_GOOGLE_DRIVE_CLIENT_SECRET";

	/**
	 * Folders are recognised by this mimeType in listings and in canRead, and new folders are
	 * created with it.
	 */
	static String folderType = "application/vnd.google-apps.folder";
	/**
	 * Listings request only these fields, so no other metadata is available on the listed entries.
	 */
	static String fields = "id,name,mimeType,size,md5Checksum,createdTime,modifiedTime";

	public GoogleDrive(Context c, EventLogger log, DataRemoteaccounts account_in) {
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
		// The scope is set only when non-empty, so a blank scope leaves the builder's own default.
		if (!_tmp_scope.equals(""))
			builder.scope(_tmp_scope);
		builder.callback(_tmp_callbackUrl);
		builder.httpClient(client);
		oauth2Service = builder.build(GoogleApi20.instance());
	}

	/**
	 * Starts a request in tokenHolder after refreshing the token when needed.
	 */
	OAuthRequest request(Verb verb, String url) throws Exception {
		// Returning tokenHolder lets callers chain addQuerystringParameter; send() must follow,
		// since it works on the same field.
		authenticate();
		tokenHolder = new OAuthRequest(verb, url);
		ParseUtils.applyCharset(this, tokenHolder);
		return tokenHolder;
	}

	/**
	 * Signs and sends tokenHolder, with json as its body when given. Any status that is not a
	 * success throws.
	 */
	Response send(JSONObject json) throws Exception {
		if (json != null) {
			// The header and payload are set before signing, and signRequest attaches the access
			// token to the request.
			tokenHolder.addHeader("Content-Type", "application/json");
			tokenHolder.setPayload(json.toString());
		}
		oauth2Service.signRequest(oauth2Token, tokenHolder);
		Response response = oauth2Service.execute(tokenHolder);
		if (!response.isSuccessful())
			throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());
		return response;
	}

	static long parseTime(String time) throws Exception {
		// The pattern stops at whole seconds, and DateFormat.parse(String) ignores trailing text,
		// so a value ending in ":05.123Z" parses as second 05 in UTC with the fraction dropped. A
		// new formatter is made per call because SimpleDateFormat keeps state while parsing.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.parse(time).getTime();
	}

	@Override
	public boolean isAvailable() throws Exception {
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
		// Asking only for the user field keeps the reply small; the call serves to prove the token
		// works.
		request(Verb.GET, apiUrl + "/about").addQuerystringParameter("fields", "user");
		// A failed request or non-JSON reply throws here, before initialized is set.
		new JSONObject(send(null).getBody());
		initialized = true;
		return isInitialized();
	}

	@Override
	public boolean shutdown() throws Exception {
		try {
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
		request(Verb.GET, apiUrl + "/about").addQuerystringParameter("fields", "user,storageQuota");
		JSONObject json = new JSONObject(send(null).getBody());

		ArrayList<DataOther> list = new ArrayList<DataOther>();
		list.add(createTitleInfo("Server data"));
		list.add(createInfo("Name", json.getJSONObject("user").optString("displayName")));
		list.add(createInfo("E-mail", json.getJSONObject("user").optString("emailAddress")));

		// An account without a limit has no "limit" field; its total then shows as 0.
		JSONObject quota = json.getJSONObject("storageQuota");
		long quota_total = quota.optLong("limit", 0);
		long quota_used = quota.optLong("usage", 0);
		// Free is limit minus usage, so with no limit the total is 0 and free goes negative; usage
		// 3000 gives free −3000.
		long quota_free = quota_total - quota_used;
		list.add(createInfo("Storage total", FileUtils.formatSize(quota_total)));
		list.add(createInfoEntry("quota_total", "", quota_total + "", false));
		list.add(createInfo("Storage free", FileUtils.formatSize(quota_free)));
		list.add(createInfoEntry("quota_free", "", quota_free + "", false));
		list.add(createInfo("Storage used", FileUtils.formatSize(quota_used)));
		list.add(createInfoEntry("quota_used", "", quota_used + "", false));
		return list;
	}

	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		return listFolderItems(currentFile.getPath(), getItemId(currentFile));
	}

	/**
	 * Lists the children of folderId (not trashed), page by page, keyed by path like BoxStorage.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listFolderItems(String path, String folderId) throws Exception {
		HashMap<String, DataRemoteaccountsFiles> temp = new HashMap<String, DataRemoteaccountsFiles>();
		String pageToken = "";
		do {
			request(Verb.GET, apiUrl + "/files");
			// The query selects the children of folderId and leaves trashed items out. The folder
			// id is placed inside single quotes.
			tokenHolder.addQuerystringParameter("q", "'" + folderId + "' in parents and trashed=false");
			tokenHolder.addQuerystringParameter("fields", "nextPageToken,files(" + fields + ")");
			// Each page holds up to 1000 items, and the loop keeps fetching until no nextPageToken
			// comes back.
			tokenHolder.addQuerystringParameter("pageSize", "1000");
			// The first request goes without a token; later ones pass the token from the previous
			// reply.
			if (!pageToken.equals(""))
				tokenHolder.addQuerystringParameter("pageToken", pageToken);
			JSONObject json = new JSONObject(send(null).getBody());
			JSONArray itemList = json.getJSONArray("files");

			for (int i = 0; i < itemList.length(); i++) {
				JSONObject item = itemList.getJSONObject(i);
				try {
					DataRemoteaccountsFiles remoteObject = new DataRemoteaccountsFiles();
					remoteObject.setName(item.getString("name"));
					remoteObject.setID(item.getString("id"));
					try {
						remoteObject.setCreatedTime(parseTime(item.getString("createdTime")));
					} catch (Exception ex) {
					}
					try {
						remoteObject.setLastModified(parseTime(item.getString("modifiedTime")));
					} catch (Exception ex) {
					}
					// Folders have no checksum or size, so they get "" and 0.
					remoteObject.setHashMD5(item.optString("md5Checksum", ""));
					remoteObject.setLength(item.optLong("size", 0));
					remoteObject.setHidden(false);
					remoteObject.setReadable(true);

					if (item.optString("mimeType").equals(folderType)) {
						remoteObject.setIsDir(true);
						remoteObject.setPath(FileUtils.appendPath(path, remoteObject.getName()));
					} else {
						remoteObject.setIsFile(true);
						remoteObject.setPath(FileUtils.joinPath(path, remoteObject.getName()));
					}
					// Drive allows several items of one name in a folder; they share a path key,
					// and the one listed last replaces the rest.
					temp.put(remoteObject.getPath(), remoteObject);
				} catch (Exception ex) {
					Log.e("drive error list", "err", ex);
				}
			}
			// A missing token gives "", which ends the do-while loop after the last page.
			pageToken = json.optString("nextPageToken", "");
		} while (!pageToken.equals(""));

		return temp;
	}

	/**
	 * Resolves a path to its ID by listing every folder from "root" down.
	 */
	public String findItemId(String searchFile) throws Exception {
		int numberOfPathSegments = FileUtils.countPathSegments(searchFile);
		// "root" is Drive's alias for the top folder, so a path with no segments returns it
		// without any request.
		String currentFolderId = "root";

		for (int i = 1; i <= numberOfPathSegments; i++) {
			DataRemoteaccountsFiles item = listFolderItems(FileUtils.getPathPrefix(searchFile, i - 1), currentFolderId).get(FileUtils.getPathPrefix(searchFile, i));
			if (item == null)
				throw new Exception("Couldn't find ID for object: " + searchFile);
			currentFolderId = item.getID();
		}
		return currentFolderId;
	}

	public String getItemId(DataRemoteaccountsFiles remoteFile) throws Exception {
		if (!remoteFile.getID().equals(""))
			return remoteFile.getID();
		return findItemId(remoteFile.getPath());
	}

	@Override
	public boolean canRead(DataRemoteaccountsFiles remoteFile) throws Exception {
		if (!remoteFile.isDirectory())
			throw new Exception("Check error: Not a directory.");
		// A failed lookup or request means the folder is not there.
		try {
			request(Verb.GET, apiUrl + "/files/" + getItemId(remoteFile)).addQuerystringParameter("fields", "mimeType,trashed");
			JSONObject json = new JSONObject(send(null).getBody());
			// True only for an item with the folder mimeType that is not trashed, so an id that
			// belongs to a file gives false.
			return json.optString("mimeType").equals(folderType) && !json.optBoolean("trashed");
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public boolean canWrite2(DataRemoteaccountsFiles remoteFile) throws Exception {
		if (!remoteFile.isDirectory())
			throw new Exception("Create directory error: Not a directory.");
		// Drive allows two folders of one name, so an existing folder is kept instead.
		String parentFolderId = findItemId(remoteFile.getParent());
		// The check compares path keys from a fresh listing of the parent. The parent must already
		// exist, or findItemId above throws.
		if (listFolderItems(remoteFile.getParent(), parentFolderId).containsKey(remoteFile.getPath()))
			return true;
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("name", remoteFile.getName());
		jsonRequest.put("mimeType", folderType);
		// parents is a JSON array holding the single parent folder id.
		jsonRequest.put("parents", new JSONArray().put(parentFolderId));
		request(Verb.POST, apiUrl + "/files");
		send(jsonRequest);
		return true;
	}

	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles remoteFile) throws Exception {
		// A DELETE in v3 removes the item permanently rather than moving it to the trash.
		request(Verb.DELETE, apiUrl + "/files/" + getItemId(remoteFile));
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
		// PATCH updates only the fields sent, here the name, leaving parents and content as they
		// are.
		request(Verb.PATCH, apiUrl + "/files/" + getItemId(originalFile));
		send(jsonRequest);
		return true;
	}

	@Override
	public boolean copyFile(DataRemoteaccountsFiles remoteFile, DataRemoteaccountsFiles destinationFile) throws Exception {
		if (!remoteFile.isFile())
			throw new Exception("Copy error: Not a file.");
		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("name", destinationFile.getName());
		// The copy goes into the folder resolved from the destination's parent path, under the
		// destination's name, so that folder must exist.
		jsonRequest.put("parents", new JSONArray().put(findItemId(destinationFile.getParent())));
		request(Verb.POST, apiUrl + "/files/" + getItemId(remoteFile) + "/copy");
		send(jsonRequest);
		return true;
	}

	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles localFile) throws Exception {
		if (!localFile.isFile())
			throw new Exception("Upload error: Not a file.");

		// The target folder is currentFile. A file of the same name there gets new content
		// instead of a second file beside it.
		String parentFolderId = getItemId(currentFile);
		DataRemoteaccountsFiles existing = listFolderItems(currentFile.getPath(), parentFolderId).get(FileUtils.joinPath(currentFile.getPath(), localFile.getName()));

		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("name", localFile.getName());
		// The modification time is sent only when it is above 1, so an unset time of 0 leaves the
		// time to the server.
		if (localFile.lastModified() > 1) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			// Formatted in UTC with milliseconds and a literal "Z", the RFC 3339 form the API
			// accepts.
			jsonRequest.put("modifiedTime", dateFormat.format(new Date(localFile.lastModified())));
		}
		if (existing == null) {
			// A new file needs its parent in the metadata; a PATCH to an existing id keeps its
			// current parents.
			jsonRequest.put("parents", new JSONArray().put(parentFolderId));
			request(Verb.POST, uploadUrl + "/files");
		} else {
			request(Verb.PATCH, uploadUrl + "/files/" + existing.getID());
		}
		// A multipart upload carries the metadata and the content in one request.
		tokenHolder.addQuerystringParameter("uploadType", "multipart");

		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MediaType.parse("multipart/related"));
		// The JSON metadata part must come before the media part, since the API reads the first
		// part as metadata.
		builder.addPart(RequestBody.create(MediaType.parse("application/json; charset=UTF-8"), jsonRequest.toString()));
		builder.addPart(RequestBody.create(MediaType.parse(getMimeType(localFile.getPath())), new File(localFile.getPath())));
		ProgressRequestBody progressBody = new ProgressRequestBody(builder.build(), progressListener);

		oauth2Service.signRequest(oauth2Token, tokenHolder);
		reportStartTime();
		// executeRaw sends the signed headers with the progress-reporting body, which
		// oauth2Service.execute would not stream.
		Response response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressBody);
		progressBody.setProgressListener(null);
		reportEnd(localFile.length());

		if (!response.isSuccessful())
			throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());
		// The reply is parsed only so that a non-JSON answer throws.
		new JSONObject(response.getBody());
		return true;
	}

	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles remoteFile, DataRemoteaccountsFiles localDestination) throws Exception {
		if (!remoteFile.isFile())
			throw new Exception("Download error: Not a file.");
		// alt=media returns the file's bytes instead of its metadata.
		request(Verb.GET, apiUrl + "/files/" + getItemId(remoteFile)).addQuerystringParameter("alt", "media");
		InputStream inputStream = send(null).getStream();
		// The local file is created, or truncated if it exists, only after the request has
		// succeeded.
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
				reportProgress(bytesTransferred, remoteFile.length());
				lastProgressUpdate = new Date().getTime();
			}
		}
		reportElapsed(bytesTransferred);
		// The closing report uses the received count for both values, so the listener reaches
		// completion even if the listed size differs.
		reportProgress(bytesTransferred, bytesTransferred);

		try {
			inputStream.close();
		} catch (Exception ex) {
		}
		outputStream.close();
		return true;
	}
}
