/*
 * Implements RemoteClient for Flickr. call signs a POST to the REST endpoint with OAuth 1 and
 * checks both the HTTP status and Flickr's stat field, and items pages through list methods on top
 * of it. listFolderItems maps the root and each folder level to a list method chosen by
 * _flickr_type, and findItemId walks a path level by level to turn it into an ID. A new photoset
 * exists only in pendingSets until canRefreshFile uploads a first photo and creates the set around
 * it. initialize must run before the galleries root is listed, because it fills userId.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.datatree.DataNode;
import com.seldetra.synchronizeultimate.datatree.JsonParser;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import com.github.scribejava.apis.FlickrApi;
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
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flickr (REST API, OAuth 1.0a). The root shows what _flickr_type names: photosets (plus the
 * photos in no set), collections (collection, set, photo), galleries or pandas as folders, or the
 * favorites or interestingness photos. Only photosets can be written to.
 */
public class FlickrAccount extends RemoteClient {

	/**
	 * Default callback address for the OAuth flow; an account with the custom backend on can
	 * replace it.
	 */
	public static String appUrl = "http://localhost";
	public static String restUrl = "https://api.flickr.com/services/rest";
	/**
	 * Photo uploads go to this endpoint, separate from the REST methods.
	 */
	public static String uploadUrl = "https://up.flickr.com/services/upload/";
	/**
	 * Default consumer key and secret, used unless the account supplies its own.
	 */
	public static String defaultApiKey = "YOUR_FLICKR_API_KEY";
	public static String defaultApiSecret = "YOUR_FLICKR_API_SECRET";

	/**
	 * These extra fields are asked for on every photo listing; listFolderItems reads dateupload,
	 * lastupdate, originalformat and media from them.
	 */
	static String extras = "date_upload,last_update,original_format,media";

	/**
	 * The user ID is set by initialize from flickr.test.login, and stays empty until then; the
	 * galleries root listing passes it.
	 */
	String userId = "";
	// Flickr makes a photoset only around its first (primary) photo, so a new folder waits here
	// until the first upload into it.
	HashSet<String> pendingSets = new HashSet<String>();

	public FlickrAccount(Context c, EventLogger log, DataRemoteaccounts account_in) {
		super(c, log, account_in);

		String _tmp_apiKey = defaultApiKey;
		String _tmp_apiSecret = defaultApiSecret;
		String _tmp_callbackUrl = appUrl;
		// Flickr's scope is the permission asked for: read, write or delete.
		FlickrApi.FlickrPerm _tmp_perm = FlickrApi.FlickrPerm.DELETE;
		// Each non-empty account value replaces its default when the custom backend is on.
		if (account._api_custombackend1) {
			if (!account._api_key.equals(""))
				_tmp_apiKey = account._api_key;
			if (!account._api_secret.equals(""))
				_tmp_apiSecret = account._api_secret;
			if (!account._api_scope1.equals(""))
				_tmp_perm = FlickrApi.FlickrPerm.valueOf(account._api_scope1.toUpperCase());
			if (!account._api_callback1.equals(""))
				_tmp_callbackUrl = account._api_callback1;
		}

		ServiceBuilder builder = new ServiceBuilder(_tmp_apiKey);
		builder.apiSecret(_tmp_apiSecret);
		builder.callback(_tmp_callbackUrl);
		builder.httpClient(client);
		// The permission level becomes part of the API object, so it is fixed for the service's
		// lifetime.
		oauth1Service = builder.build(FlickrApi.instance(_tmp_perm));
	}

	/**
	 * Calls a REST method (signed POST, JSON answer); a failed status or stat throws.
	 */
	JSONObject call(String method, String... params) throws Exception {
		// authenticate runs before every call, so oauth1Token is set before signing.
		authenticate();
		tokenHolder = new OAuthRequest(Verb.POST, restUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		// The method and format parameters go in the POST body, so they are covered by the
		// signature.
		tokenHolder.addBodyParameter("method", method);
		tokenHolder.addBodyParameter("format", "json");
		// nojsoncallback=1 makes Flickr answer with bare JSON rather than wrapped in a function
		// call, so JSONObject can parse it.
		tokenHolder.addBodyParameter("nojsoncallback", "1");
		// params are read as name/value pairs, and a trailing odd element is ignored, e.g.
		// ("photo_id", "5", "x") adds only photo_id=5.
		for (int i = 0; i + 1 < params.length; i += 2)
			tokenHolder.addBodyParameter(params[i], params[i + 1]);
		oauth1Service.signRequest(oauth1Token, tokenHolder);
		Response response = oauth1Service.execute(tokenHolder);
		if (!response.isSuccessful())
			throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());
		JSONObject json = new JSONObject(response.getBody());
		// Flickr reports API errors with a successful HTTP status and stat "fail", so the status
		// check alone would miss them.
		if (!json.optString("stat").equals("ok"))
			throw new Exception("Flickr error " + json.optInt("code") + ": " + json.optString("message"));
		return json;
	}

	/**
	 * All entries of a paged list: container.item[] of every page.
	 */
	ArrayList<JSONObject> items(String container, String item, String method, String... params) throws Exception {
		ArrayList<JSONObject> list = new ArrayList<JSONObject>();
		// Four slots are added for paging. E.g. params ("extras", extras) gives [extras, value,
		// per_page, 500, page, N], and only N changes from call to call.
		String[] all = Arrays.copyOf(params, params.length + 4);
		all[params.length] = "per_page";
		all[params.length + 1] = "500";
		all[params.length + 2] = "page";
		// pages starts at 1 so the first page is always fetched; each answer then sets the real
		// count, e.g. 3 pages gives 3 calls.
		for (int page = 1, pages = 1; page <= pages; page++) {
			all[params.length + 3] = page + "";
			JSONObject json = call(method, all).getJSONObject(container);
			// When an answer has no "pages" field, one page is assumed and the loop stops.
			pages = json.optInt("pages", 1);
			JSONArray array = json.optJSONArray(item);
			// A missing item array adds nothing; it does not fail.
			for (int i = 0; array != null && i < array.length(); i++)
				list.add(array.getJSONObject(i));
		}
		return list;
	}

	// Titles come as {"_content": "..."} in some answers and as plain strings in others.
	static String text(JSONObject item, String key) {
		JSONObject content = item.optJSONObject(key);
		// E.g. {"title":{"_content":"Trip"}} and {"title":"Trip"} both give "Trip".
		return content != null ? content.optString("_content") : item.optString(key);
	}

	/**
	 * Only photosets mode allows permissions, times, links, sizes and moves.
	 */
	boolean isPhotosets() {
		return account._flickr_type.equals("photosets");
	}

	@Override
	public boolean isAvailable() throws Exception {
		try {
			oauth1Service.close();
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
		// The login test checks the token and records the user's ID; a failure throws before
		// initialized is set.
		userId = call("flickr.test.login").getJSONObject("user").getString("id");
		initialized = true;
		return isInitialized();
	}

	@Override
	public boolean shutdown() throws Exception {
		try {
			oauth1Service.close();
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
		return isPhotosets();
	}

	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles file) throws Exception {
		return isPhotosets();
	}

	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles file) throws Exception {
		return isPhotosets();
	}

	@Override
	public boolean canGetSize(DataRemoteaccountsFiles file) throws Exception {
		return isPhotosets();
	}

	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles existingFile, DataRemoteaccountsFiles newFile) throws Exception {
		return true;
	}

	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles sourceFile, DataRemoteaccountsFiles destinationFile) throws Exception {
		// A copy within the account adds the photo to the other photoset.
		return isPhotosets() && account._flickr_copy_addcurrenttophotoset;
	}

	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		JSONObject user = call("flickr.test.login").getJSONObject("user");
		ArrayList<DataOther> list = new ArrayList<DataOther>();
		list.add(createTitleInfo("Server data"));
		// The username comes wrapped in a _content object, which text unwraps.
		list.add(createInfo("Name", text(user, "username")));
		list.add(createInfo("ID", user.optString("id")));
		return list;
	}

	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		// A waiting set does not exist on Flickr yet, so it lists as empty with no server call;
		// getItemId would fail to find it.
		if (pendingSets.contains(currentFile.getPath()))
			return new HashMap<String, DataRemoteaccountsFiles>();
		return listFolderItems(currentFile.getPath(), getItemId(currentFile));
	}

	public HashMap<String, DataRemoteaccountsFiles> listFolderItems(String path, String id) throws Exception {
		// Depth decides which list method applies: 0 is the root, 1 is a first-level folder, and
		// so on.
		int depth = FileUtils.countPathSegments(path);
		String type = account._flickr_type;
		ArrayList<JSONObject> folders = new ArrayList<JSONObject>();
		ArrayList<JSONObject> photos = new ArrayList<JSONObject>();

		if (depth == 0) {
			if (type.equals("photosets")) {
				folders = items("photosets", "photoset", "flickr.photosets.getList");
				// Photos in no set are shown at the root beside the sets.
				photos = items("photos", "photo", "flickr.photos.getNotInSet", "extras", extras);
			} else if (type.equals("collections")) {
				folders = items("collections", "collection", "flickr.collections.getTree");
			} else if (type.equals("galleries")) {
				folders = items("galleries", "gallery", "flickr.galleries.getList", "user_id", userId);
			} else if (type.equals("pandas")) {
				folders = items("pandas", "panda", "flickr.panda.getList");
			} else {
				// favorites, interestingness
				photos = items("photos", "photo", "flickr." + type + ".getList", "extras", extras);
			}
		} else if (type.equals("collections") && depth == 1) {
			JSONArray sets = items("collections", "collection", "flickr.collections.getTree", "collection_id", id).get(0).optJSONArray("set");
			for (int i = 0; sets != null && i < sets.length(); i++)
				folders.add(sets.getJSONObject(i));
		} else if (type.equals("galleries")) {
			// Gallery and panda photos are asked for by the folder's ID at any depth.
			photos = items("photos", "photo", "flickr.galleries.getPhotos", "gallery_id", id, "extras", extras);
		} else if (type.equals("pandas")) {
			// A panda's ID is its name, set when the root was listed.
			photos = items("photos", "photo", "flickr.panda.getPhotos", "panda_name", id, "extras", extras);
		} else {
			// This branch covers photosets at depth 1, sets inside collections at depth 2 or more,
			// and deeper paths of the other types.
			photos = items("photoset", "photo", "flickr.photosets.getPhotos", "photoset_id", id, "extras", extras);
		}

		HashMap<String, DataRemoteaccountsFiles> temp = new HashMap<String, DataRemoteaccountsFiles>();
		for (JSONObject item : folders) {
			DataRemoteaccountsFiles remoteObject = new DataRemoteaccountsFiles();
			// A panda is only a name, which is also what its photos are asked by.
			String title = item.has("title") ? text(item, "title") : item.optString("_content");
			remoteObject.setName(title);
			// Entries without an ID, such as pandas, use their title as the ID.
			remoteObject.setID(item.optString("id", title));
			// Flickr times are in seconds and are stored in milliseconds, e.g. 1500000000 becomes
			// 1500000000000; a missing field gives 0.
			remoteObject.setLastModified(item.optLong("date_update", 0) * 1000);
			remoteObject.setCreatedTime(item.optLong("date_create", 0) * 1000);
			remoteObject.setIsDir(true);
			remoteObject.setReadable(true);
			// Folders use appendPath and photos joinPath, the same forms findItemId looks up
			// later.
			remoteObject.setPath(FileUtils.appendPath(path, title));
			temp.put(remoteObject.getPath(), remoteObject);
		}
		for (JSONObject item : photos) {
			// A malformed photo is logged and skipped, and the rest of the list is still built.
			try {
				// _flickr_minimumdate (ms) leaves out photos uploaded before it.
				if (account._flickr_minimumdate > 0 && item.optLong("dateupload", 0) * 1000 < account._flickr_minimumdate)
					continue;
				DataRemoteaccountsFiles remoteObject = new DataRemoteaccountsFiles();
				// The extension is originalformat when present, otherwise "mp4" for videos and
				// "jpg" for everything else.
				String format = item.optString("originalformat", item.optString("media").equals("video") ? "mp4" : "jpg");
				String title = item.optString("title", "");
				// E.g. title "Beach" with format "png" gives "Beach.png", and an untitled photo
				// with ID "123" gives "123.jpg".
				remoteObject.setName((title.equals("") ? item.getString("id") : title) + "." + format);
				remoteObject.setID(item.getString("id"));
				remoteObject.setLastModified(item.optLong("lastupdate", 0) * 1000);
				remoteObject.setCreatedTime(item.optLong("dateupload", 0) * 1000);
				remoteObject.setIsFile(true);
				remoteObject.setReadable(true);
				remoteObject.setPath(FileUtils.joinPath(path, remoteObject.getName()));
				// Entries are keyed by path, so photos with the same title and format collapse to
				// the last one.
				temp.put(remoteObject.getPath(), remoteObject);
			} catch (Exception ex) {
				Log.e("flickr error list", "err", ex);
			}
		}
		return temp;
	}

	/**
	 * Resolves a path to a set, collection, gallery, panda or photo ID by listing from the root.
	 */
	public String findItemId(String searchFile) throws Exception {
		int numberOfPathSegments = FileUtils.countPathSegments(searchFile);
		// The root listing ignores the ID, so the walk starts from an empty one.
		String currentId = "";
		for (int i = 1; i <= numberOfPathSegments; i++) {
			// Each segment lists its parent once, across all pages, and looks up the prefix of i
			// segments, e.g. "/Trip/" and then "/Trip/a.jpg".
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
		if (!remoteFile.isDirectory())
			throw new Exception("Check error: Not a directory.");
		// A waiting set counts as readable even though it cannot be looked up.
		if (pendingSets.contains(remoteFile.getPath()))
			return true;
		try {
			getItemId(remoteFile);
			return true;
		} catch (Exception ex) {
			return false;
		}
	}

	@Override
	public boolean canWrite2(DataRemoteaccountsFiles remoteFile) throws Exception {
		// Folders can be made only in photosets mode and only one level below the root.
		if (!remoteFile.isDirectory() || FileUtils.countPathSegments(remoteFile.getPath()) != 1 || !isPhotosets())
			throw new Exception("Create directory error: Only photosets can be created.");
		// Nothing is sent to Flickr: the set is only remembered by path, in this instance's
		// memory, and is lost if no photo is uploaded into it.
		pendingSets.add(remoteFile.getPath());
		return true;
	}

	/**
	 * When the parent is a first-level set, findItemId resolves that set's ID afresh by path;
	 * outside that case, flickr.photos.delete removes the photo from the account.
	 */
	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles remoteFile) throws Exception {
		// Inside a photoset, _flickr_delete_onlyfromcurrent only takes the photo out of the set.
		if (isPhotosets() && FileUtils.countPathSegments(remoteFile.getParent()) == 1 && account._flickr_delete_onlyfromcurrent)
			call("flickr.photosets.removePhoto", "photoset_id", findItemId(remoteFile.getParent()), "photo_id", getItemId(remoteFile));
		else
			call("flickr.photos.delete", "photo_id", getItemId(remoteFile));
		return true;
	}

	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles remoteFile) throws Exception {
		// Only directories take the photoset branch; files go through the same path as
		// canCreateFile.
		if (remoteFile.isDirectory()) {
			// Deleting a photoset keeps its photos.
			call("flickr.photosets.delete", "photoset_id", getItemId(remoteFile));
			return true;
		}
		return canCreateFile(remoteFile);
	}

	@Override
	public boolean canVerify(DataRemoteaccountsFiles oldFile, DataRemoteaccountsFiles newFile) throws Exception {
		// canVerify does the same rename as canSyncFiles.
		return canSyncFiles(oldFile, newFile);
	}

	/**
	 * E.g. renaming a photo to "Beach.jpg" sets the title "Beach", which lists again as "Beach."
	 * plus its format.
	 */
	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles originalFile, DataRemoteaccountsFiles newFile) throws Exception {
		// A photo's name is its title plus its format, so the title takes the name without its
		// extension.
		if (originalFile.isDirectory())
			call("flickr.photosets.editMeta", "photoset_id", getItemId(originalFile), "title", newFile.getName());
		else
			call("flickr.photos.setMeta", "photo_id", getItemId(originalFile), "title", newFile.getNameWithoutExtension());
		return true;
	}

	@Override
	public boolean copyFile(DataRemoteaccountsFiles remoteFile, DataRemoteaccountsFiles destinationFile) throws Exception {
		if (!remoteFile.isFile())
			throw new Exception("Copy error: Not a file.");
		// No bytes are copied: the same photo ID is added to the destination's parent set and then
		// appears in both sets.
		call("flickr.photosets.addPhoto", "photoset_id", findItemId(destinationFile.getParent()), "photo_id", getItemId(remoteFile));
		return true;
	}

	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles localFile) throws Exception {
		if (!localFile.isFile())
			throw new Exception("Upload error: Not a file.");

		// The title is signed like the REST parameters; the photo itself is not.
		String title = localFile.getNameWithoutExtension();
		// The upload builds its own request instead of using call, because the answer is XML and
		// the body is multipart.
		authenticate();
		tokenHolder = new OAuthRequest(Verb.POST, uploadUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		// The title is added as a body parameter before signing, so the signature covers it.
		tokenHolder.addBodyParameter("title", title);
		oauth1Service.signRequest(oauth1Token, tokenHolder);

		MultipartBody.Builder builder = new MultipartBody.Builder();
		builder.setType(MultipartBody.FORM);
		// The form field repeats the signed title, and both come from the same variable so they
		// match.
		builder.addFormDataPart("title", title);
		builder.addFormDataPart("photo", localFile.getName(), RequestBody.create(MediaType.parse(getMimeType(localFile.getPath())), new File(localFile.getPath())));
		// The wrapper reports bytes written to progressListener while the body streams.
		ProgressRequestBody progressBody = new ProgressRequestBody(builder.build(), progressListener);

		reportStartTime();
		// The signed headers travel with the multipart body to the upload URL.
		Response response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressBody);
		// The listener is detached once the upload has returned.
		progressBody.setProgressListener(null);
		reportEnd(localFile.length());

		if (!response.isSuccessful())
			throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());
		// The upload endpoint answers in XML. E.g. <rsp stat="ok"><photoid>42</photoid></rsp>
		// gives the attribute stat "ok" and a child "photoid" whose name is "42".
		DataNode parsed = JsonParser.parse(response.getBody());
		if (!"ok".equals(parsed.getAttributes().get("stat")))
			throw new Exception("Upload error: " + parsed.getChildren().get("err").getAttributes().get("msg"));
		// The photo's ID is the text of the photoid element.
		String photoId = parsed.getChildren().get("photoid").getName();

		// In a photoset the photo joins it; a waiting set is made with it as its first photo.
		if (isPhotosets() && FileUtils.countPathSegments(currentFile.getPath()) == 1) {
			// remove is true only the first time, so the set is created once around this photo and
			// later uploads join it with addPhoto. Uploads at the root stay outside any set.
			if (pendingSets.remove(currentFile.getPath()))
				call("flickr.photosets.create", "title", currentFile.getName(), "primary_photo_id", photoId);
			else
				call("flickr.photosets.addPhoto", "photoset_id", getItemId(currentFile), "photo_id", photoId);
		}
		return true;
	}

	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles remoteFile, DataRemoteaccountsFiles localDestination) throws Exception {
		if (!remoteFile.isFile())
			throw new Exception("Download error: Not a file.");
		// The size named by _download_size_type_photo (or _video for videos); the largest when
		// the photo has no such size.
		JSONArray sizes = call("flickr.photos.getSizes", "photo_id", getItemId(remoteFile)).getJSONObject("sizes").getJSONArray("size");
		// The last entry is kept unless a label matches below.
		String source = sizes.getJSONObject(sizes.length() - 1).getString("source");
		for (int i = 0; i < sizes.length(); i++) {
			String label = sizes.getJSONObject(i).optString("label");
			// The first entry matching either setting wins, whether the item is a photo or a
			// video, e.g. "Medium" picks that size.
			if (label.equals(account._download_size_type_photo) || label.equals(account._download_size_type_video)) {
				source = sizes.getJSONObject(i).getString("source");
				break;
			}
		}
		// The empty header map means the download carries no OAuth signature.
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
		// even when the recorded length was 0 or differed.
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
