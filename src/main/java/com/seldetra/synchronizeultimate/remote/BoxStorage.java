/*
 * Connects the sync framework to the Box REST API through a ScribeJava OAuth 2.0 service that the
 * constructor builds from default or per-account credentials. Each remote operation follows the
 * same sequence: resolve the Box item id, call authenticate(), build a fresh OAuthRequest into the
 * shared tokenHolder field, apply the charset, sign it with oauth2Token, execute it, and throw
 * with the HTTP code and message if the response is not successful. An item id comes from the file
 * object when it has one; otherwise findItemId walks the path from root folder "0", listing each
 * folder through listFolderItems. Ids are resolved before tokenHolder is assigned, because the
 * listing requests made during the lookup overwrite that shared field. Uploads send a
 * progress-wrapped multipart body through executeRaw, and downloads stream the response body into
 * a local file.
 */
package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import com.github.scribejava.apis.BoxApi20;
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
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")
public class BoxStorage extends RemoteClient {

	/**
	 * Default redirect URI for the OAuth flow, replaced by the account's callback when a custom
	 * backend is set.
	 */
	public static String callbackUrl = "http://localhost";
	/**
	 * Base for all metadata, folder and download requests; only uploads use uploadUrl.
	 */
	public static String apiUrl = "https://api.box.com/2.0";
	public static String uploadUrl = "https://upload.box.com/api/2.0";
	/**
	 * An empty scope means builder.scope() is never called, so no scope is sent.
	 */
	public static String scope = "";

	/**
	 * Default credentials, used unless the account enables a custom backend and supplies a
	 * non-empty key or secret.
	 */
	public static String clientId = "YOUR_BOX_CLIENT_ID";
	public static String clientSecret = "YOUR_BOX_CLIENT_SECRET";

	/**
	 * Builds the OAuth service once per account; later requests reuse oauth2Service and the
	 * inherited HTTP client.
	 */
	public BoxStorage(Context c, EventLogger log,
			DataRemoteaccounts account_in) {
		super(c, log, account_in);

		String _tmp_clientId = clientId;
		String _tmp_clientSecret = clientSecret;
		String _tmp_scope = scope;
		String _tmp_callbackUrl = callbackUrl;
		// Each override applies on its own. For example, a custom backend with only _api_key
		// filled in still uses the default secret, scope and callback.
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

		// The client id is passed to the constructor and again through apiKey().
		ServiceBuilder builder = new ServiceBuilder(_tmp_clientId);
		builder.apiKey(_tmp_clientId);
		builder.apiSecret(_tmp_clientSecret);
		if (!_tmp_scope.equals(""))
			builder.scope(_tmp_scope);
		builder.callback(_tmp_callbackUrl);

		// random state value for the OAuth flow
		try {
			// nextInt(999999) yields 0 to 999998, so the state has the form "security_token"
			// followed by up to six digits. If anything here throws, it is swallowed and the
			// service is built without a state.
			SecureRandom rand = new SecureRandom();
			long rand_number = rand.nextInt(999999);
			String uid_devider = "security_token";
			builder.state(uid_devider + rand_number);
		} catch (Exception ex) {
		} catch (Error ex) {
		}
		// The inherited client is shared, so closing it in shutdown or isAvailable affects this
		// service as well.
		builder.httpClient(client);
		oauth2Service = builder.build(BoxApi20.instance());

	}

	/**
	 * Closes the OAuth service and the HTTP client, ignoring failures in either, and always
	 * reports true.
	 */
	@Override
	public boolean isAvailable() throws Exception {
		try {
			oauth2Service.close();
		} catch (Exception ex) {
		}
		try {
			client.close();
		} catch (Exception ex) {
		}
		return true;
	}

	@Override
	public boolean isInitialized() throws Exception {
		return initialized;
	}

	/**
	 * Authenticates, then fetches the current user as a connectivity check. initialized becomes
	 * true only after a successful response whose body parses as JSON.
	 */
	@Override
	public boolean initialize() throws Exception {
		authenticate();

		tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "/users/me");
		ParseUtils.applyCharset(this, tokenHolder);
		oauth2Service.signRequest(oauth2Token, tokenHolder);

		Response response = oauth2Service.execute(tokenHolder);

		int code = response.getCode();
		String message = response.getMessage();

		if (!response.isSuccessful())
			throw new Exception("Received error code " + code + ": " + message);

		String jsonString = response.getBody();
		// A body that is not valid JSON throws here, before initialized is set.
		JSONObject json = new JSONObject(jsonString);
		String id = "output:" + jsonString;

		initialized = true;

		return isInitialized();
	}

	/**
	 * Closes both resources independently, so a failure in the first still lets the second close,
	 * and then clears the initialized flag.
	 */
	@Override
	public boolean shutdown() throws Exception {
		try {
			oauth2Service.close();
		} catch (Exception ex) {
		}
		try {
			client.close();
		} catch (Exception ex) {
		}

		initialized = false;

		return true;
	}

	/**
	 * Server-side copy: the request body carries the destination name and the destination parent's
	 * folder id.
	 */
	@Override
	public boolean copyFile(DataRemoteaccountsFiles remoteFile,
			DataRemoteaccountsFiles destinationFile) throws Exception {
		if (!remoteFile.isFile()) {
			throw new Exception("Copy error: Not a file.");
		}

		// The destination folder is resolved by walking its path, so a missing folder throws
		// before any copy request is sent.
		String folderId = findItemId(destinationFile.getParent(), true);
		String fileId = getItemId(remoteFile);

		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("name", destinationFile.getName());
		JSONObject parentJson = new JSONObject();
		parentJson.put("id", folderId);
		jsonRequest.put("parent", parentJson);

		authenticate();
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl + "/files/"
				+ fileId + "/copy");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addHeader("Content-Type", "application/json");
		tokenHolder.setPayload(jsonRequest.toString());
		oauth2Service.signRequest(oauth2Token, tokenHolder);
		Response response = oauth2Service.execute(tokenHolder);

		int code = response.getCode();
		String message = response.getMessage();

		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + code + ": " + message);
		}

		String jsonString = response.getBody();
		JSONObject json = new JSONObject(jsonString);

		return true;
	}

	/**
	 * Capability queries from here onward that return a constant make no request.
	 */
	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles arg0,
			DataRemoteaccountsFiles arg1) throws Exception {
		return true;
	}

	@Override
	public boolean isPaused() throws Exception {
		return true;
	}

	/**
	 * Renames a folder in place with PUT /folders/{id}, sending only the new name, so the folder
	 * keeps its parent.
	 */
	public boolean renameDirectory(DataRemoteaccountsFiles oldDir,
			DataRemoteaccountsFiles newDir) throws Exception {
		if (!oldDir.isDirectory()) {
			throw new Exception("Rename error: Not a directory.");
		}

		String id = getItemId(oldDir);

		JSONObject jsonRequest = new JSONObject();

		jsonRequest.put("name", newDir.getName());

		authenticate();
		tokenHolder = new OAuthRequest(Verb.PUT, apiUrl + "/folders/" + id);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addHeader("Content-Type", "application/json");
		tokenHolder.setPayload(jsonRequest.toString());
		oauth2Service.signRequest(oauth2Token, tokenHolder);
		Response response = oauth2Service.execute(tokenHolder);

		int code = response.getCode();
		String message = response.getMessage();

		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + code + ": " + message);
		}

		String jsonString = response.getBody();
		JSONObject json = new JSONObject(jsonString);

		return true;
	}

	/**
	 * Deletes a folder by id and returns true only on a successful response; any other response
	 * throws.
	 */
	public boolean deleteDirectory(DataRemoteaccountsFiles oldDir)
			throws Exception {
		if (!oldDir.isDirectory()) {
			throw new Exception("Delete error: Not a directory.");
		}

		String id = getItemId(oldDir);

		authenticate();
		tokenHolder = new OAuthRequest(Verb.DELETE, apiUrl + "/folders/"
				+ id);
		ParseUtils.applyCharset(this, tokenHolder);
		// Sends recursive=true with the delete.
		tokenHolder.addQuerystringParameter("recursive", "true");
		oauth2Service.signRequest(oauth2Token, tokenHolder);
		Response response = oauth2Service.execute(tokenHolder);

		int code = response.getCode();
		String message = response.getMessage();

		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + code + ": " + message);
		}

		return true;
	}

	/**
	 * Lists the folder that currentFile points to; results are keyed by the path listFolderItems
	 * builds.
	 */
	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles()
			throws Exception {
		String fileId = getItemId(currentFile);
		return listFolderItems(currentFile.getPath(), fileId);
	}

	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles file)
			throws Exception {
		return true;
	}

	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles originalFile,
			DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}

	/**
	 * Deletes a single file through DELETE /files/{id}. It throws for non-files before any lookup.
	 */
	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles remoteFile)
			throws Exception {
		if (!remoteFile.isFile()) {
			throw new Exception("Delete error: Not a file.");
		}

		String fileId = getItemId(remoteFile);

		authenticate();
		tokenHolder = new OAuthRequest(Verb.DELETE, apiUrl + "/files/"
				+ fileId);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("recursive", "true");
		oauth2Service.signRequest(oauth2Token, tokenHolder);
		Response response = oauth2Service.execute(tokenHolder);

		int code = response.getCode();
		String message = response.getMessage();

		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + code + ": " + message);
		}

		return true;
	}

	/**
	 * Dispatches on type: directories go to deleteDirectory, and everything else goes to the file
	 * delete above.
	 */
	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles remoteFile)
			throws Exception {
		if (remoteFile.isDirectory()) {
			return deleteDirectory(remoteFile);
		}
		return canCreateFile(remoteFile);
	}

	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles arg0) throws Exception {
		return true;
	}

	@Override
	public boolean canGetSize(DataRemoteaccountsFiles arg0) throws Exception {
		return true;
	}

	@Override
	public boolean canRenameFile(DataRemoteaccountsFiles oldFile,
			DataRemoteaccountsFiles newFile) throws Exception {
		return true;
	}

	@Override
	public boolean canEditFile(DataRemoteaccountsFiles arg0) throws Exception {
		return true;
	}

	@Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}

	/**
	 * Builds account info from /users/me. name, login, language and status are required, so a
	 * missing key throws. The quota fields are optional and default to 0.
	 */
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		ArrayList<DataOther> list = new ArrayList<DataOther>();

		authenticate();
		tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "/users/me");
		ParseUtils.applyCharset(this, tokenHolder);
		oauth2Service.signRequest(oauth2Token, tokenHolder);

		Response response = oauth2Service.execute(tokenHolder);

		int code = response.getCode();
		String message = response.getMessage();

		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + code + ": " + message);
		}

		String jsonString = response.getBody();
		JSONObject json = new JSONObject(jsonString);

		list.add(createTitleInfo("Server data"));
		list.add(createInfo("Name", json.getString("name") + ""));
		list.add(createInfo("Login", json.getString("login") + ""));
		list.add(createInfo("Language", json.getString("language") + ""));
		list.add(createInfo("Status", json.getString("status") + ""));

		long quota_total = 0;
		long quota_free = 0;
		long quota_used = 0;

		try {
			quota_total = json.getLong("space_amount");
		} catch (Exception ex) {
		}

		try {
			quota_used = json.getLong("space_used");
		} catch (Exception ex) {
		}

		// Free space is derived from the two totals. For example, space_amount 10737418240 and
		// space_used 2147483648 give 8589934592.
		quota_free = quota_total - quota_used;

		// Each quota is added twice: once as a formatted display row and once as a raw numeric
		// entry under a fixed key.
		list.add(createInfo("Storage total",
				FileUtils.formatSize(quota_total)));
		list.add(createInfoEntry("quota_total", "", quota_total + "", false));
		list.add(createInfo("Storage free", FileUtils.formatSize(quota_free)));
		list.add(createInfoEntry("quota_free", "", quota_free + "", false));
		list.add(createInfo("Storage used", FileUtils.formatSize(quota_used)));
		list.add(createInfoEntry("quota_used", "", quota_used + "", false));

		return list;
	}

	/**
	 * Probes whether a folder exists and is readable. It throws only for non-directories; a failed
	 * id lookup, an unsuccessful response or a body that is not JSON all return false.
	 */
	@Override
	public boolean canRead(DataRemoteaccountsFiles remoteFile) throws Exception {
		if (!remoteFile.isDirectory()) {
			throw new Exception("Check error: Not a directory.");
		}

		String id = "";
		try {
			id = getItemId(remoteFile);
		} catch (Exception ex) {
			return false;
		}

		authenticate();
		tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "/folders/" + id);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("fileId", id);
		oauth2Service.signRequest(oauth2Token, tokenHolder);
		Response response = oauth2Service.execute(tokenHolder);

		if (!response.isSuccessful()) {
			return false;
		}

		// The body is parsed only to confirm that it is JSON; its content is not used.
		try {
			String jsonString = response.getBody();
			JSONObject json = new JSONObject(jsonString);
		} catch (Exception ex) {
			return false;
		}

		return true;
	}

	/**
	 * Creates a folder with POST /folders, naming it after remoteFile and placing it under the
	 * parent id found by walking remoteFile's parent path.
	 */
	@Override
	public boolean canWrite2(DataRemoteaccountsFiles remoteFile)
			throws Exception {
		if (!remoteFile.isDirectory()) {
			throw new Exception("Create directory error: Not a directory.");
		}

		String parentFolderId = findItemId(remoteFile.getParent(), true);

		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("name", remoteFile.getName());
		JSONObject parentJson = new JSONObject();
		parentJson.put("id", parentFolderId);
		jsonRequest.put("parent", parentJson);

		authenticate();
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl + "/folders");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addHeader("Content-Type", "application/json");
		tokenHolder.setPayload(jsonRequest.toString());
		oauth2Service.signRequest(oauth2Token, tokenHolder);

		Response response = oauth2Service.execute(tokenHolder);

		int code = response.getCode();
		String message = response.getMessage();

		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + code + ": " + message);
		}

		String jsonString = response.getBody();
		JSONObject json = new JSONObject(jsonString);

		return true;
	}

	/**
	 * Routes a rename by type: directories go to renameDirectory, and files go to canSyncFiles,
	 * which renames with PUT /files/{id}.
	 */
	@Override
	public boolean canVerify(DataRemoteaccountsFiles localFile,
			DataRemoteaccountsFiles remoteFile) throws Exception {
		if (localFile.isDirectory()) {
			return renameDirectory(localFile, remoteFile);
		}

		return canSyncFiles(localFile, remoteFile);
	}

	/**
	 * Uploads a local file as new content through the upload host. The parent id comes from
	 * currentFile, not from remoteFile's own path.
	 */
	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles remoteFile)
			throws Exception {
		if (!remoteFile.isFile()) {
			throw new Exception("Upload error: Not a file.");
		}

		String parentFolderId = getItemId(currentFile);

		authenticate();
		tokenHolder = new OAuthRequest(Verb.POST, uploadUrl
				+ "/files/content");
		ParseUtils.applyCharset(this, tokenHolder);

		JSONObject jsonRequest = new JSONObject();
		jsonRequest.put("name", remoteFile.getName());
		JSONObject parentJson = new JSONObject();
		parentJson.put("id", parentFolderId);
		jsonRequest.put("parent", parentJson);

		// Timestamps of 0 or 1 are treated as unset and left out. Others are formatted in UTC, for
		// example 0 ms past 2000-01-01T00:00:00Z gives "2000-01-01T00:00:00+0000".
		if (remoteFile.createdTime() > 1) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			jsonRequest.put("content_created_at",
					dateFormat.format(new Date(remoteFile.createdTime())));
		}

		if (remoteFile.lastModified() > 1) {
			SimpleDateFormat dateFormat = new SimpleDateFormat(
					"yyyy-MM-dd'T'HH:mm:ssZ");
			dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
			jsonRequest.put("content_modified_at",
					dateFormat.format(new Date(remoteFile.lastModified())));
		}

		// The "attributes" JSON part is added before the "file" part. The file part reads from
		// remoteFile's path using the MIME type derived from that path.
		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		builder.addFormDataPart("attributes", jsonRequest.toString());
		builder.addFormDataPart("file", remoteFile.getName(), RequestBody.create(
				MediaType.parse(getMimeType(remoteFile.getPath())),
				new File(remoteFile.getPath())));
		MultipartBody body = builder.build();
		// Wraps the multipart body so that bytes written to the network reach progressListener.
		ProgressRequestBody progressBody = new ProgressRequestBody(body,
				progressListener);

		// Signing only sets headers and URL on tokenHolder. The multipart body is sent separately
		// through executeRaw along with those signed headers and the complete URL.
		oauth2Service.signRequest(oauth2Token, tokenHolder);

		reportStartTime();
		Response response = executeRaw(getAppId(), tokenHolder.getHeaders(),
				tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressBody);
		// Detaches the listener once the upload returns, so the wrapper holds no callback
		// afterwards.
		progressBody.setProgressListener(null);
		reportEnd(remoteFile.length());

		int code = response.getCode();
		String message = response.getMessage();

		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + code + ": " + message);
		}

		String jsonString = response.getBody();
		JSONObject json = new JSONObject(jsonString);

		return true;
	}

	@Override
	public boolean supportsResume() throws Exception {
		return true;
	}

	@Override
	public boolean canCompare(DataRemoteaccountsFiles arg0,
			DataRemoteaccountsFiles arg1) throws Exception {
		return true;
	}

	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles existingFile,
			DataRemoteaccountsFiles newFile) throws Exception {
		return true;
	}

	/**
	 * Renames a file in place with PUT /files/{id}, sending only the new name.
	 */
	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles originalFile,
			DataRemoteaccountsFiles newFile) throws Exception {
		if (!originalFile.isFile()) {
			throw new Exception("Rename error: Not a file.");
		}

		String FileId = getItemId(originalFile);

		JSONObject jsonRequest = new JSONObject();

		jsonRequest.put("name", newFile.getName());

		authenticate();
		tokenHolder = new OAuthRequest(Verb.PUT, apiUrl + "/files/"
				+ FileId);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addHeader("Content-Type", "application/json");
		tokenHolder.setPayload(jsonRequest.toString());
		oauth2Service.signRequest(oauth2Token, tokenHolder);
		Response response = oauth2Service.execute(tokenHolder);

		int code = response.getCode();
		String message = response.getMessage();

		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + code + ": " + message);
		}

		String jsonString = response.getBody();
		JSONObject json = new JSONObject(jsonString);

		return true;
	}

	/**
	 * Downloads file content by id into localDestination's path. A 202 response throws with the
	 * Retry-After value instead of writing a file.
	 */
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles remoteFile,
			DataRemoteaccountsFiles localDestination) throws Exception {
		if (!remoteFile.isFile()) {
			throw new Exception("Download error: Not a file.");
		}

		String id = getItemId(remoteFile);

		authenticate();
		tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "/files/" + id
				+ "/content");
		ParseUtils.applyCharset(this, tokenHolder);
		oauth2Service.signRequest(oauth2Token, tokenHolder);

		Response response = oauth2Service.execute(tokenHolder);

		int code = response.getCode();
		String message = response.getMessage();

		if (!response.isSuccessful()) {
			throw new Exception("Received error code " + code + ": " + message);
		}

		// Reaching this point means the response was successful, so only 202 is singled out among
		// the success codes.
		if (code != 202) { // HTTP 202 means not ready to download. retry later.
			FileOutputStream outputStream = new FileOutputStream(
					localDestination.getPath());
			InputStream inputStream = response.getStream();

			byte[] buf = new byte[1024];
			int rc = 0;

			// With a listener, progress is reported while copying. Without one, the loop only
			// copies bytes and reports the elapsed time.
			if (hasListener()) {
				long lastProgressUpdate = new Date().getTime();
				// The total used for progress is read from localDestination.length() before any
				// bytes are written.
				long fileSize = localDestination.length();
				long bytesTransferred = 0;

				reportFinishTime();

				while ((rc = inputStream.read(buf)) != -1) {
					outputStream.write(buf, 0, rc);
					bytesTransferred += rc;

					// Progress is throttled to at most one report per 2000 ms, and a final report
					// of fileSize/fileSize follows the loop.
					if (((new Date().getTime()) - 2000) > lastProgressUpdate) {
						reportProgress(bytesTransferred, fileSize);
						lastProgressUpdate = new Date().getTime();
					}
				}

				reportElapsed(fileSize);
				reportProgress(fileSize, fileSize);
			} else {
				reportFinishTime();

				while ((rc = inputStream.read(buf)) != -1) {
					outputStream.write(buf, 0, rc);
				}

				reportElapsed(localDestination.length());
			}

			// Each close step has its own try, so a failure in one does not skip the others.
			try {
				inputStream.close();
			} catch (Exception ex) {
			}
			try {
				outputStream.flush();
			} catch (Exception ex) {
			}
			try {
				outputStream.close();
			} catch (Exception ex) {
			}
		} else {
			// The Retry-After header, if present, is put into the exception message so the caller
			// can retry later.
			String retryAfter = "";
			try {
				retryAfter = response.getHeader("Retry-After");
			} catch (Exception ex) {
			}
			throw new Exception("File is not yet ready to be downloaded. Wait '"
					+ retryAfter + "' seconds.");
		}

		return true;
	}

	/**
	 * Resolves a path to a Box id by walking down from root folder "0". For a two-segment path, it
	 * lists folder "0" and looks up the key getPathPrefix(searchFile, 1), then lists that item's
	 * folder and returns the id of the key getPathPrefix(searchFile, 2). isDirectory is not used
	 * in the walk.
	 */
	public String findItemId(String searchFile, boolean isDirectory)
			throws Exception {
		int numberOfPathSegments = FileUtils.countPathSegments(searchFile);

		// A path with no segments is the root, which has the fixed id "0" and needs no request.
		if (numberOfPathSegments == 0) {
			return "0";
		}

		String currentFolderId = "0";

		for (int i = 1; i <= numberOfPathSegments; i++) {
			String subPath = FileUtils.getPathPrefix(searchFile, i);

			// Each listing is keyed by paths built from the parent prefix, so subPath must match
			// the key listFolderItems builds for that item.
			HashMap<String, DataRemoteaccountsFiles> folderItems = listFolderItems(
					FileUtils.getPathPrefix(searchFile, i - 1),
					currentFolderId);

			// Both an empty folder and a missing segment throw; the "(1)" and "(2)" in the
			// messages show which case occurred.
			if (folderItems.size() == 0) {
				throw new Exception("Couldn't find ID for folder (1): "
						+ searchFile);
			} else {
				DataRemoteaccountsFiles item = folderItems.get(subPath);

				// On the last segment the found item's id is returned; on earlier segments it
				// becomes the folder to list next.
				if (item == null) {
					throw new Exception("Couldn't find ID for folder (2): "
							+ searchFile);
				} else if (i >= numberOfPathSegments) {
					return item.getID();
				} else {
					currentFolderId = item.getID();
				}
			}
		}

		throw new Exception("Couldn't find ID for object, ended unexpectedly.");
	}

	/**
	 * Fetches every child of folderId across pages and returns them keyed by the path built from
	 * path and each child's name.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listFolderItems(
			String path, String folderId) throws Exception {

		String apiURL;

		HashMap<String, DataRemoteaccountsFiles> temp = new HashMap<String, DataRemoteaccountsFiles>();

		int currentOffset = 0;
		int maxItems = 500;
		// Starting the count at maxItems makes the loop run at least once. For a total_count of
		// 1200, requests go out at offsets 0, 500 and 1000, and the loop stops when the offset
		// reaches 1500.
		int foundItemCount = maxItems;

		// request pages of maxItems until the reported item count is reached
		while (currentOffset < foundItemCount) {
			apiURL = apiUrl + "/folders/" + folderId + "/items";

			authenticate();
			tokenHolder = new OAuthRequest(Verb.GET, apiURL);
			ParseUtils.applyCharset(this, tokenHolder);
			// The fields parameter limits each entry to the attributes read below.
			tokenHolder.addQuerystringParameter("offset", currentOffset + "");
			tokenHolder.addQuerystringParameter("limit", maxItems + "");
			tokenHolder.addQuerystringParameter("fields",
					"name,type,id,sha1,size,created_at,modified_at");
			oauth2Service.signRequest(oauth2Token, tokenHolder);

			Response response = oauth2Service.execute(tokenHolder);

			int code = response.getCode();
			String message = response.getMessage();

			if (!response.isSuccessful())
				throw new Exception("Received error code " + code + ": "
						+ message);

			String jsonString = response.getBody();
			JSONObject json = new JSONObject(jsonString);
			JSONArray itemList = json.getJSONArray("entries");

			// If total_count is missing, the page's own entry count stands in. For example, 500
			// entries at offset 0 end the loop after this page.
			try {
				foundItemCount = json.getInt("total_count");
			} catch (Exception ex) {
				foundItemCount = itemList.length();
			}

			for (int i = 0; i < itemList.length(); i++) {
				JSONObject item = itemList.getJSONObject(i);

				// An entry without name or id is logged and skipped, so it does not abort the
				// listing; the other attributes are optional and left at their defaults.
				try {
					DataRemoteaccountsFiles remoteObject = new DataRemoteaccountsFiles();

					remoteObject.setName(item.getString("name"));
					remoteObject.setID(item.getString("id"));

					try {
						remoteObject.setCreatedTime(ParseUtils
								.parseDate(item.getString("created_at"))
								.getTime());
					} catch (Exception ex) {
					}
					try {
						remoteObject.setLastModified(ParseUtils.parseDate(
								item.getString("modified_at")).getTime());
					} catch (Exception ex) {
					}
					try {
						remoteObject.setHashSHA1(item.getString("sha1"));
					} catch (Exception ex) {
					}
					try {
						remoteObject.setLength(item.getLong("size"));
					} catch (Exception ex) {
					}

					remoteObject.setHidden(false);
					remoteObject.setReadable(true);

					// Any type other than "file" marks the entry as a directory. If type is
					// missing, neither flag is set here.
					try {
						if (item.getString("type").equals("file")) {
							remoteObject.setIsFile(true);
						} else {
							remoteObject.setIsDir(true);
						}
					} catch (Exception ex) {
					}

					// An entry with no type is treated as a file.
					if (!remoteObject.isFile() && !remoteObject.isDirectory()) {
						remoteObject.setIsFile(true);
					}

					// Directories and files build their paths through different FileUtils helpers,
					// so directory keys and file keys may differ in form.
					if (remoteObject.isDirectory()) {
						remoteObject.setPath(FileUtils.appendPath(path,
								remoteObject.getName()));
					} else {
						remoteObject.setPath(FileUtils.joinPath(path,
								remoteObject.getName()));
					}

					// Keys are paths, so a later entry with the same path replaces an earlier one.
					temp.put(remoteObject.getPath(), remoteObject);
				} catch (Exception ex) {
					Log.e("drive error list", "err", ex);
				}
			}

			// The offset always advances by the full page size, regardless of how many entries the
			// page held.
			currentOffset += maxItems;
		}

		return temp;
	}

	/**
	 * Uses the id cached on the file object when it is non-empty; otherwise it resolves the id by
	 * walking the path, which costs one listing request per path segment.
	 */
	public String getItemId(DataRemoteaccountsFiles remoteFile)
			throws Exception {
		if (!remoteFile.getID().equals("")) {
			return remoteFile.getID();
		} else {
			return findItemId(remoteFile.getPath(), remoteFile.isDirectory());
		}
	}
}
