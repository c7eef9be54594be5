/*
 * Implements RemoteClient for Facebook's Graph API over OAuth 2. The constructor builds a
 * scribejava service. request puts a new OAuthRequest into the inherited tokenHolder field and
 * send signs and runs it, so each request must be sent before the next one starts. Listing,
 * lookup, album creation and deletion use that pair; upload and download instead pass a body or a
 * plain URL to executeRaw. Paths are resolved to Graph IDs by listing each level in turn, and the
 * initialized flag becomes true only after a test call succeeds.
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

import com.github.scribejava.apis.FacebookApi;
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
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Facebook photos through the Graph API. The root lists the _facebook_type edge of
 * _facebook_userid ("albums": one folder per album), an album lists its photos. A photo is named
 * by its caption, which an upload sets to the file name.
 */
public class FacebookAccount extends RemoteClient {

	/**
	 * Default OAuth callback address; an account with the custom backend on can replace it.
	 */
	public static String callbackUrl = "https://www.facebook.com/connect/login_success.html";
	/**
	 * The base of every Graph call; IDs and edges are appended to it.
	 */
	public static String apiUrl = "https://graph.facebook.com/v2.11";
	/**
	 * Default permissions asked for at sign-in; an empty account scope keeps this value.
	 */
	public static String scope = "user_photos,publish_actions";
	/**
	 * Default app key and secret, used unless the account supplies its own.
	 */
	public static String appId = "YOUR_FACEBOOK_APP_ID";
	public static String appSecret = "YOUR_FACEBOOK_APP_SECRET";

	/**
	 * This only builds the OAuth service; no request is sent until initialize or a file operation.
	 */
	public FacebookAccount(Context c, EventLogger log, DataRemoteaccounts account_in) {
		super(c, log, account_in);

		String _tmp_appId = appId;
		String _tmp_appSecret = appSecret;
		String _tmp_scope = scope;
		String _tmp_callbackUrl = callbackUrl;
		// Each non-empty account value replaces its default when the custom backend is on.
		if (account._api_custombackend1) {
			if (!account._api_key.equals(""))
				_tmp_appId = account._api_key;
			if (!account._api_secret.equals(""))
				_tmp_appSecret = account._api_secret;
			if (!account._api_scope1.equals(""))
				_tmp_scope = account._api_scope1;
			if (!account._api_callback1.equals(""))
				_tmp_callbackUrl = account._api_callback1;
		}

		// The app ID becomes the OAuth client ID of the service.
		ServiceBuilder builder = new ServiceBuilder(_tmp_appId);
		builder.apiSecret(_tmp_appSecret);
		// An empty scope leaves the scope parameter out of the authorization request entirely.
		if (!_tmp_scope.equals(""))
			builder.scope(_tmp_scope);
		builder.callback(_tmp_callbackUrl);
		// The service sends through the HTTP client inherited from RemoteClient.
		builder.httpClient(client);
		oauth2Service = builder.build(FacebookApi.instance());
	}

	/**
	 * Starts a request in tokenHolder. Facebook gives no refresh token, so the stored token is
	 * used until it expires.
	 */
	OAuthRequest request(Verb verb, String url) throws Exception {
		// authenticate runs before every request, so the token is in place when send signs it.
		authenticate();
		// Replacing tokenHolder discards any request that has not been sent yet.
		tokenHolder = new OAuthRequest(verb, url);
		ParseUtils.applyCharset(this, tokenHolder);
		return tokenHolder;
	}

	/**
	 * Signs and sends tokenHolder; any status that is not a success throws.
	 */
	JSONObject send() throws Exception {
		// Signing attaches the OAuth 2 access token to the pending request.
		oauth2Service.signRequest(oauth2Token, tokenHolder);
		Response response = oauth2Service.execute(tokenHolder);
		if (!response.isSuccessful())
			throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage() + ": " + response.getBody());
		// The body must be a JSON object; a top-level array makes this throw a JSONException.
		return new JSONObject(response.getBody());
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
		// Fetching the user's id and name shows that the token and _facebook_userid work; on
		// failure the exception propagates and initialized stays false.
		request(Verb.GET, apiUrl + "/" + account._facebook_userid).addQuerystringParameter("fields", "id,name");
		send();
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

	/**
	 * Times can be set only when the root lists albums; any other _facebook_type reports false.
	 */
	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles file) throws Exception {
		return account._facebook_type.equals("albums");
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
	public boolean canOverwriteFile(DataRemoteaccountsFiles existingFile, DataRemoteaccountsFiles newFile) throws Exception {
		return true;
	}

	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		// The same call as initialize; its answer supplies the name and ID for the info screen.
		request(Verb.GET, apiUrl + "/" + account._facebook_userid).addQuerystringParameter("fields", "id,name");
		JSONObject json = send();
		ArrayList<DataOther> list = new ArrayList<DataOther>();
		list.add(createTitleInfo("Server data"));
		list.add(createInfo("Name", json.optString("name")));
		list.add(createInfo("ID", json.optString("id")));
		return list;
	}

	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		// The current folder's ID comes from its cached value or from a path lookup.
		return listFolderItems(currentFile.getPath(), getItemId(currentFile));
	}

	/**
	 * Lists the root edge or an album's photos, following paging.next to the last page.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listFolderItems(String path, String id) throws Exception {
		HashMap<String, DataRemoteaccountsFiles> temp = new HashMap<String, DataRemoteaccountsFiles>();
		// The root is the path with zero segments.
		boolean root = FileUtils.countPathSegments(path) == 0;
		// At the root, only the albums edge yields folders; any other edge type yields files.
		boolean albums = root && account._facebook_type.equals("albums");

		// E.g. id "123" at the root with type "albums" asks for apiUrl +
		// "/123/albums?fields=...&limit=100"; inside an album the album's ID is followed by
		// "/photos". Up to 100 entries come back per page.
		String url = apiUrl + "/" + id + "/" + (root ? account._facebook_type : "photos") + "?fields=id,name,created_time,updated_time&limit=100";
		// The loop ends when an answer has no paging object or no next link.
		while (url != null) {
			// The next link from the previous answer is used exactly as given, with its own query
			// string.
			request(Verb.GET, url);
			JSONObject json = send();
			JSONArray itemList = json.getJSONArray("data");
			for (int i = 0; i < itemList.length(); i++) {
				JSONObject item = itemList.getJSONObject(i);
				// A malformed item is logged and skipped, and the rest of the page is still
				// listed.
				try {
					DataRemoteaccountsFiles remoteObject = new DataRemoteaccountsFiles();
					remoteObject.setID(item.getString("id"));
					// A photo without a caption is named by its ID.
					remoteObject.setName(item.optString("name", "").equals("") ? item.getString("id") + ".jpg" : item.getString("name"));
					try {
						// If a date is missing or unparsable, that time is left unset instead of
						// failing the item.
						remoteObject.setCreatedTime(ParseUtils.parseDate(item.getString("created_time")).getTime());
					} catch (Exception ex) {
					}
					try {
						remoteObject.setLastModified(ParseUtils.parseDate(item.getString("updated_time")).getTime());
					} catch (Exception ex) {
					}
					remoteObject.setHidden(false);
					remoteObject.setReadable(true);
					// Folder paths are built with appendPath and file paths with joinPath,
					// matching the forms findItemId looks up later.
					if (albums) {
						remoteObject.setIsDir(true);
						remoteObject.setPath(FileUtils.appendPath(path, remoteObject.getName()));
					} else {
						remoteObject.setIsFile(true);
						remoteObject.setPath(FileUtils.joinPath(path, remoteObject.getName()));
					}
					// The map is keyed by path, so two photos with the same caption in one album
					// collapse to the last one read.
					temp.put(remoteObject.getPath(), remoteObject);
				} catch (Exception ex) {
					Log.e("facebook error list", "err", ex);
				}
			}
			JSONObject paging = json.optJSONObject("paging");
			// paging.next holds the full URL of the following page.
			url = paging != null && paging.has("next") ? paging.getString("next") : null;
		}
		return temp;
	}

	/**
	 * Resolves "/album/" or "/album/photo" by listing; the root is _facebook_userid.
	 */
	public String findItemId(String searchFile) throws Exception {
		// Each segment costs one listing, of all pages, of its parent. E.g. for "/Trip/a.jpg", the
		// root is listed with the user ID to find "/Trip/", then that album is listed with its ID
		// to find the photo.
		int numberOfPathSegments = FileUtils.countPathSegments(searchFile);
		// The walk starts at the user's node, so a path with zero segments returns
		// _facebook_userid itself.
		String currentId = account._facebook_userid;
		for (int i = 1; i <= numberOfPathSegments; i++) {
			// The lookup key is the prefix of i segments; it must equal the path the listing built
			// for that entry.
			DataRemoteaccountsFiles item = listFolderItems(FileUtils.getPathPrefix(searchFile, i - 1), currentId).get(FileUtils.getPathPrefix(searchFile, i));
			if (item == null)
				throw new Exception("Couldn't find ID for object: " + searchFile);
			currentId = item.getID();
		}
		return currentId;
	}

	/**
	 * A cached ID skips the lookup; an empty ID triggers the walk by path.
	 */
	public String getItemId(DataRemoteaccountsFiles remoteFile) throws Exception {
		if (!remoteFile.getID().equals(""))
			return remoteFile.getID();
		return findItemId(remoteFile.getPath());
	}

	@Override
	public boolean canRead(DataRemoteaccountsFiles remoteFile) throws Exception {
		// A non-directory throws instead of returning false.
		if (!remoteFile.isDirectory())
			throw new Exception("Check error: Not a directory.");
		// Any failure in the lookup, including a network error, reports the folder as unreadable.
		try {
			getItemId(remoteFile);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public boolean canWrite2(DataRemoteaccountsFiles remoteFile) throws Exception {
		// Only albums can be made, and only at the root.
		if (!remoteFile.isDirectory() || remoteFile.getPathPartAmount() != 1 || !account._facebook_type.equals("albums"))
			throw new Exception("Create directory error: Only albums can be created.");
		// The album is created by name under the user; the new ID in the answer is not kept, so
		// later access finds it by path.
		request(Verb.POST, apiUrl + "/" + account._facebook_userid + "/albums").addBodyParameter("name", remoteFile.getName());
		send();
		return true;
	}

	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles remoteFile) throws Exception {
		// This sends a DELETE for the item's Graph ID, found through getItemId.
		request(Verb.DELETE, apiUrl + "/" + getItemId(remoteFile));
		send();
		return true;
	}

	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles remoteFile) throws Exception {
		// Folders and files go through the same DELETE, an album by its album ID.
		return canCreateFile(remoteFile);
	}

	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles localFile) throws Exception {
		// A non-file is rejected before any request is made.
		if (!localFile.isFile())
			throw new Exception("Upload error: Not a file.");

		// The photo goes into the current album (at the root: the user's app album), with the
		// file name as its caption.
		request(Verb.POST, apiUrl + "/" + getItemId(currentFile) + "/photos");
		// Two parts are sent: "message" carries the caption and "source" the file content.
		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("message", localFile.getName());
		// The MIME type comes from the local path; the file is read from disk as the body is
		// written.
		builder.addFormDataPart("source", localFile.getName(), RequestBody.create(MediaType.parse(getMimeType(localFile.getPath())), new File(localFile.getPath())));
		// The wrapper reports bytes written to progressListener while the body streams.
		ProgressRequestBody progressBody = new ProgressRequestBody(builder.build(), progressListener);

		// The request carries no body parameters, so signing only adds the token; the multipart
		// body is sent separately through executeRaw.
		oauth2Service.signRequest(oauth2Token, tokenHolder);
		// The start is reported just before the body is sent, so the reported duration covers the
		// transfer.
		reportStartTime();
		Response response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressBody);
		// The listener is detached once the upload has returned, so the body holds no listener
		// afterwards.
		progressBody.setProgressListener(null);
		// The end is reported with the file's full length, whatever the answer turns out to be.
		reportEnd(localFile.length());

		if (!response.isSuccessful())
			throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage() + ": " + response.getBody());
		// The ID is read only to check it is present: an answer without "id" throws here, so a
		// success status alone is not enough.
		new JSONObject(response.getBody()).getString("id");
		return true;
	}

	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles remoteFile, DataRemoteaccountsFiles localDestination) throws Exception {
		if (!remoteFile.isFile())
			throw new Exception("Download error: Not a file.");
		// The first of a photo's images is the largest; its source address needs no token.
		request(Verb.GET, apiUrl + "/" + getItemId(remoteFile)).addQuerystringParameter("fields", "images");
		// Entry 0 of "images" is used, and its "source" is the download address.
		String source = send().getJSONArray("images").getJSONObject(0).getString("source");
		// The empty header map means the download carries no Authorization header.
		Response response = executeRaw(getAppId(), new HashMap<String, String>(), Verb.GET, source, null);
		if (!response.isSuccessful())
			throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());
		InputStream inputStream = response.getStream();
		// An existing file at the destination path is overwritten.
		FileOutputStream outputStream = new FileOutputStream(localDestination.getPath());

		// The content is copied in 8192-byte reads until the stream ends.
		byte[] buf = new byte[8192];
		int rc = 0;
		long bytesTransferred = 0;
		// This timestamp throttles progress reports.
		long lastProgressUpdate = new Date().getTime();
		reportFinishTime();
		while ((rc = inputStream.read(buf)) != -1) {
			outputStream.write(buf, 0, rc);
			bytesTransferred += rc;
			// Progress is reported at most once every 2000 ms.
			if (((new Date().getTime()) - 2000) > lastProgressUpdate) {
				// Intermediate reports use the remote file's recorded length as the total.
				reportProgress(bytesTransferred, remoteFile.length());
				lastProgressUpdate = new Date().getTime();
			}
		}
		reportElapsed(bytesTransferred);
		// The final report uses the transferred count as the total as well, so the bar ends full
		// even when the recorded length differs, e.g. when it is 0.
		reportProgress(bytesTransferred, bytesTransferred);

		// A failure while closing the input is ignored, because the data is already written.
		try {
			inputStream.close();
		} catch (Exception ex) {
		}
		outputStream.close();
		return true;
	}
}
