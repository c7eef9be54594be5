/*
 * Connects the sync engine to a 4shared account through REST requests signed with OAuth 1.0a. The
 * constructor builds the signing service, and call() authenticates, signs, sends and parses the
 * JSON answer for most requests. Upload and download build their own requests because they stream
 * a body. initialize() must run first, since it stores rootFolderId, where every path lookup in
 * findItemId begins. Items are addressed by id, so a path without a stored id costs one or two
 * listing requests per folder level, and every request is built in the inherited tokenHolder
 * field, which each call replaces.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.settings.FourSharedOAuthService;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for a 4shared account (REST API v1.2, OAuth 1.0a). Items are addressed by id, so a path
 * is resolved by listing every folder from the root folder down.
 */
public class FourSharedStorage extends RemoteClient {
    public static String callbackUrl = "http://localhost";
    /**
     * Static and non-final, so a value set here applies to every instance built afterwards, unless
     * the account's custom backend supplies a non-empty key or secret of its own.
     */
    public static String apiKey = "YOUR_4SHARED_API_KEY";
    public static String apiSecret = "YOUR_4SHARED_API_SECRET";

    public static String apiBaseUrl = "https://api.4shared.com/v1_2";
    /**
     * Uploads go to this separate base, while listings, metadata, deletes and downloads use
     * apiBaseUrl.
     */
    public static String uploadBaseUrl = "https://upload.4shared.com/v1_2";

    /**
     * Set by initialize() from the user record; until then it is empty, and findItemId would start
     * its walk from it.
     */
    String rootFolderId = "";

    /**
     * With a custom backend, key, secret and callback replace the defaults only when the account
     * value is non-empty.
     */
    public FourSharedStorage(Context context, EventLogger el, DataRemoteaccounts account) {
        super(context, el, account);
        String key = apiKey;
        String secret = apiSecret;
        String callback = callbackUrl;
        if(this.account._api_custombackend1){
            if(!this.account._api_key.equals(""))
                key = this.account._api_key;
            if(!this.account._api_secret.equals(""))
                secret = this.account._api_secret;
            if(!this.account._api_callback1.equals(""))
                callback = this.account._api_callback1;
        }
        ServiceBuilder factory = new ServiceBuilder(key);
        factory.apiSecret(secret);
        factory.callback(callback);
        // The signing service sends through the inherited client, so OAuth traffic shares that
        // client's settings with executeRaw uploads.
        factory.httpClient(client);
        oauth1Service = factory.build(FourSharedOAuthService.getInstance());
    }

    // sends a signed request and returns the JSON answer
    JSONObject call(Verb verb, String url, String... form) throws Exception {
        // authenticate() runs before the request is built, so oauth1Token is current when
        // signRequest uses it below.
        authenticate();
        tokenHolder = new OAuthRequest(verb, url);
        ParseUtils.applyCharset(this, tokenHolder);
        // form holds name/value pairs in turn, e.g. ("parentId", id, "name", n) adds two body
        // parameters; an odd count fails on the last index.
        for (int i = 0; i < form.length; i += 2)
            tokenHolder.addBodyParameter(form[i], form[i + 1]);
        // Signing happens after the body parameters are added, because an OAuth 1.0a signature
        // covers form parameters and adding one later would invalidate it.
        oauth1Service.signRequest(oauth1Token, tokenHolder);
        Response response = oauth1Service.execute(tokenHolder);
        // Any non-success status becomes an exception carrying the code and message, and a body
        // that is not a JSON object makes the JSONObject constructor throw.
        if (!response.isSuccessful())
            throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());
        return new JSONObject(response.getBody());
    }

    @Override
    public boolean initialize() throws Exception {
        // getString throws when the user record lacks rootFolderId, and initialized then stays
        // unchanged.
        rootFolderId = call(Verb.GET, apiBaseUrl + "/user").getString("rootFolderId");
        initialized = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() throws Exception {
        return this.initialized;
    }

    @Override
    public boolean shutdown() throws Exception {
        // A failure while closing is swallowed, so initialized is always cleared and shutdown
        // always reports true.
        try {
            oauth1Service.close();
        } catch (Exception e){}
        this.initialized = false;
        return true;
    }

    @Override
    public boolean isAvailable() throws Exception {
        try {
            oauth1Service.close();
        } catch (Exception e){}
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

    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> tmpA = new ArrayList<DataOther>();
        // optString and optLong yield "" and 0 for missing fields, so an incomplete user record
        // still produces rows instead of failing.
        JSONObject _object = call(Verb.GET, apiBaseUrl + "/user");
        tmpA.add(createTitleInfo("Server data"));
        tmpA.add(createInfo("Email", _object.optString("email")));
        tmpA.add(createInfo("Storage total", FileUtils.formatSize(_object.optLong("totalSpace"))));
        tmpA.add(createInfo("Storage free", FileUtils.formatSize(_object.optLong("freeSpace"))));
        // Besides the formatted rows, the raw byte count is added as text under the key
        // quota_total.
        tmpA.add(createInfoEntry("quota_total", "", _object.optLong("totalSpace") + "", false));
        return tmpA;
    }

    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        // currentFile is the folder being browsed; when it carries no id, getItemId walks its path
        // first.
        return listFolderItems(currentFile.getPath(), getItemId(currentFile));
    }

    /**
     * Lists one folder: its sub folders and its files come from two requests. Entries are keyed
     * by path, directories with a trailing "/".
     */
    public HashMap<String, DataRemoteaccountsFiles> listFolderItems(String path, String folderId) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> temp = new HashMap<String, DataRemoteaccountsFiles>();
        for (String kind : new String[]{"folders", "files"}) {
            // Two requests per folder: kind "folders" reads the array "folders" from
            // /folders/{id}/children, and kind "files" reads the array "files" from
            // /folders/{id}/files.
            JSONArray itemList = call(Verb.GET, apiBaseUrl + "/folders/" + folderId + (kind.equals("folders") ? "/children" : "/files")).getJSONArray(kind);
            for (int i = 0; i < itemList.length(); i++) {
                // A malformed entry is logged and skipped, so one bad item does not lose the rest
                // of the listing.
                try {
                    JSONObject item = itemList.getJSONObject(i);
                    DataRemoteaccountsFiles remoteObject = new DataRemoteaccountsFiles();
                    if (kind.equals("folders"))
                        remoteObject.setIsDir(true);
                    else
                        remoteObject.setIsFile(true);
                    remoteObject.setName(item.getString("name"));
                    remoteObject.setID(item.getString("id"));
                    try {
                        // A missing or unparsable modified value leaves lastModified at whatever
                        // the new object starts with.
                        remoteObject.setLastModified(ParseUtils.parseDate(item.getString("modified")).getTime());
                    } catch (Exception ex) {}
                    remoteObject.setLength(item.optLong("size"));
                    remoteObject.setHidden(false);
                    remoteObject.setReadable(true);
                    // Directories and files are keyed through different helpers, which by the
                    // trailing "/" rule keeps a folder and a file of the same name apart.
                    if (remoteObject.isDirectory())
                        remoteObject.setPath(FileUtils.appendPath(path, remoteObject.getName()));
                    else
                        remoteObject.setPath(FileUtils.joinPath(path, remoteObject.getName()));
                    // Folders are stored before files, and an entry whose path key already exists
                    // replaces the earlier one.
                    temp.put(remoteObject.getPath(), remoteObject);
                } catch (Exception ex) {
                    Log.e("4shared error list", "err", ex);
                }
            }
        }
        return temp;
    }

    /**
     * Resolves a path to its id by listing every folder from the root down.
     */
    public String findItemId(String searchFile) throws Exception {
        // For a path of two segments the loop lists the root under prefix 0 and looks up prefix 1,
        // then lists that folder's id and looks up prefix 2. A path with no segments returns
        // rootFolderId unchanged. A lookup only succeeds when getPathPrefix produces keys in the
        // same form listFolderItems builds.
        int numberOfPathSegments = FileUtils.countPathSegments(searchFile);
        String currentFolderId = rootFolderId;
        for (int i = 1; i <= numberOfPathSegments; i++) {
            DataRemoteaccountsFiles item = listFolderItems(FileUtils.getPathPrefix(searchFile, i - 1), currentFolderId).get(FileUtils.getPathPrefix(searchFile, i));
            if (item == null)
                throw new Exception("Couldn't find ID for object: " + searchFile);
            currentFolderId = item.getID();
        }
        return currentFolderId;
    }

    public String getItemId(DataRemoteaccountsFiles remoteFile) throws Exception {
        // An id already on the entry, such as one filled in by a listing, skips the
        // folder-by-folder walk and all its requests.
        if (!remoteFile.getID().equals(""))
            return remoteFile.getID();
        return findItemId(remoteFile.getPath());
    }

    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canRead(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        // A non-directory throws instead of returning false. Any failure in the walk, including a
        // network error, returns false.
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Check error: Not a directory.");
        try {
            findItemId(dataRemoteaccountsFiles.getPath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Create directory error: Not a directory.");
        // The parent must already exist, or findItemId throws. The new folder takes the entry's
        // name, and no check is made for an existing folder of that name.
        call(Verb.POST, apiBaseUrl + "/folders", "parentId", findItemId(dataRemoteaccountsFiles.getParent()), "name", dataRemoteaccountsFiles.getName());
        return true;
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        // Uploads the local file at this entry's path.
        if(!dataRemoteaccountsFiles.isFile())
            throw new Exception("Upload error: Not a file.");
        // The file goes into the current remote folder under its own name.
        String folderId = getItemId(currentFile);

        authenticate();
        // URLEncoder turns spaces into "+", so they are rewritten as "%20"; "my file.txt" becomes
        // "my%20file.txt". The query parameters are in the URL before signing, so they are part of
        // the signature.
        tokenHolder = new OAuthRequest(Verb.POST, uploadBaseUrl + "/files?folderId=" + URLEncoder.encode(folderId, "UTF-8") + "&fileName=" + URLEncoder.encode(dataRemoteaccountsFiles.getName(), "UTF-8").replace("+", "%20"));
        ParseUtils.applyCharset(this, tokenHolder);
        // The body is read from the local file named by the entry's path, with a MIME type derived
        // from that path.
        RequestBody body = RequestBody.create(MediaType.parse(RemoteClient.getMimeType(dataRemoteaccountsFiles.getPath())), new File(dataRemoteaccountsFiles.getPath()));
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(body, progressListener);
        oauth1Service.signRequest(oauth1Token, tokenHolder);

        reportStartTime();
        // executeRaw sends the signed headers with the progress-reporting body, which
        // oauth1Service.execute would not stream through progressListener.
        Response res = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressRequestBody);
        // Detaching the listener stops the body from reporting into it after the transfer ends.
        progressRequestBody.setProgressListener(null);
        reportEnd(dataRemoteaccountsFiles.length());

        if (!res.isSuccessful())
            throw new Exception("Received error code " + res.getCode() + ": " + res.getMessage());
        // The answer is parsed only so that a non-JSON reply throws; its content is not used.
        new JSONObject(res.getBody());
        return true;
    }

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isFile())
            throw new Exception("Download error: Not a file.");
        // Downloads the remote file by id into the local path of toDataRemoteaccountsFiles.
        String id = getItemId(dataRemoteaccountsFiles);
        authenticate();
        tokenHolder = new OAuthRequest(Verb.GET, apiBaseUrl + "/files/" + id + "/download");
        ParseUtils.applyCharset(this, tokenHolder);
        oauth1Service.signRequest(oauth1Token, tokenHolder);
        Response response = oauth1Service.execute(tokenHolder);
        if (!response.isSuccessful())
            throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());

        // The destination is created, or truncated if it exists, before any data arrives.
        FileOutputStream fos = new FileOutputStream(toDataRemoteaccountsFiles.getPath());
        InputStream is = response.getStream();
        int len = 0;
        byte[] buf = new byte[1024];
        long last = new Date().getTime();
        long total = 0;
        long totalall = dataRemoteaccountsFiles.length();
        reportFinishTime();
        while ((len = is.read(buf)) != -1) {
            fos.write(buf, 0, len);
            total += len;
            // progress at most once every 2000 ms
            if(hasListener() && new Date().getTime()-2000 > last) {
                reportProgress(total, totalall);
                last = new Date().getTime();
            }
        }
        reportElapsed(total);
        // The final report uses total for both values, so the listener reaches completion even
        // when the listed length differs from the bytes received.
        if(hasListener())
            reportProgress(total, total);
        // An error while closing the network stream is ignored, while closing the file can still
        // throw.
        try {
            is.close();
        } catch (Exception e){}
        fos.close();
        return true;
    }

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {//delete file
        // Sends DELETE to the files endpoint for this id, so it applies to files; folders go
        // through deleteDirectory.
        call(Verb.DELETE, apiBaseUrl + "/files/" + getItemId(dataRemoteaccountsFiles));
        return true;
    }

    public boolean deleteDirectory(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Delete error: Not a directory.");
        call(Verb.DELETE, apiBaseUrl + "/folders/" + getItemId(dataRemoteaccountsFiles));
        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        // Directories and files use different endpoints, so the entry type selects the request.
        if(dataRemoteaccountsFiles.isDirectory())
            return deleteDirectory(dataRemoteaccountsFiles);
        return canCreateFile(dataRemoteaccountsFiles);
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {//rename file
        // Only the name is sent, so the item keeps its folder; the destination's parent path is
        // not used.
        call(Verb.PUT, apiBaseUrl + "/files/" + getItemId(dataRemoteaccountsFiles), "name", toDataRemoteaccountsFiles.getName());
        return true;
    }

    public boolean renameDirectory(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Rename error: Not a directory.");
        call(Verb.PUT, apiBaseUrl + "/folders/" + getItemId(dataRemoteaccountsFiles), "name", toDataRemoteaccountsFiles.getName());
        return true;
    }

    @Override
    public boolean canVerify(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        // Renames through the folders or files endpoint, chosen by the entry type.
        if(dataRemoteaccountsFiles.isDirectory())
            return renameDirectory(dataRemoteaccountsFiles, toDataRemoteaccountsFiles);
        return canSyncFiles(dataRemoteaccountsFiles, toDataRemoteaccountsFiles);
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canGetSize(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        return true;
    }
}
