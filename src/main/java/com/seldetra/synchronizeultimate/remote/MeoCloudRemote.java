/*
 * Connects the app's generic remote-client operations to the MEO Cloud REST API over OAuth. The
 * constructor builds one OAuth service from default or account-supplied credentials; after that,
 * each request is built in the shared tokenHolder field, given the charset, and signed with
 * oauth2Token before it is sent. Most methods throw with the HTTP code and message on a
 * non-success response, while exists returns false instead. Several overrides do something other
 * than their names suggest: canCreateFile deletes, canCopyFile downloads, canRefreshFile uploads,
 * and canSyncFiles moves. The initialized flag is set by initialize, cleared by shutdown, and
 * polled by the chunked upload loop.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.settings.MeoCloudOAuthService;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import org.json.JSONArray;
import org.json.JSONObject;

public class MeoCloudRemote extends RemoteClient {
    /**
     * Default OAuth callback, used when the account does not supply its own.
     */
    public static String localBaseUrl = "http://localhost";
    /**
     * apiBaseUrl serves account, metadata and file-operation calls; contentApiBaseUrl serves
     * downloads, uploads and chunked upload sessions.
     */
    public static String apiBaseUrl = "https://api.meocloud.pt/1";
    public static String contentApiBaseUrl = "https://api-content.meocloud.pt/1";
    public static String contentApiBaseUrlPlain = "http://api-content.meocloud.pt/1";

    /**
     * An empty scope means the builder is not given any scope at all.
     */
    public static String apiScope = "";
    /**
     * These defaults apply unless the account enables a custom backend and supplies non-empty
     * values.
     */
    public static String defaultApiKey = "YOUR_API_KEY";
    public static String defaultApiSecret = "YOUR_API_SECRET";

    /**
     * The key and secret actually in effect for this instance, chosen once in the constructor.
     */
    public String apiKey = "";
    public String apiSecret = "";
    
    /**
     * Each custom-backend field replaces its default only when it is non-empty. For example, an
     * account with _api_custombackend1 set, a custom key and a blank secret still signs with
     * defaultApiSecret.
     */
    public MeoCloudRemote(Context context, EventLogger el, DataRemoteaccounts account) {
        super(context, el, account);
        apiKey = defaultApiKey;
        apiSecret = defaultApiSecret;
        // Local copies, so per-account overrides never change the static defaults shared by other
        // instances.
        String apiScope = MeoCloudRemote.apiScope;
        String apiCallback = MeoCloudRemote.localBaseUrl;
        if(this.account._api_custombackend1){
            if(!this.account._api_key.equals(""))
                apiKey = this.account._api_key;
            if(!this.account._api_secret.equals(""))
                apiSecret = this.account._api_secret;
            if(!this.account._api_scope1.equals(""))
                apiScope = this.account._api_scope1;
            if(!this.account._api_callback1.equals(""))
                apiCallback = this.account._api_callback1;
        }
        ServiceBuilder factory = new ServiceBuilder(apiKey);
        factory.apiKey(apiKey);
        factory.apiSecret(apiSecret);
        if(!apiScope.equals(""))
            factory.scope(apiScope);
        factory.callback(apiCallback);
        // OAuth requests run on the inherited client instance, which is the same one that shutdown
        // closes.
        factory.httpClient(client);
        oauth2Service = factory.build(MeoCloudOAuthService.getInstance());
    }


    @Override
    public boolean isAvailable() throws Exception {
        try {
            oauth2Service.close();
        } catch (Exception e){}
        try {
            client.close();
        } catch (Exception e){}
        return true;
    }

    @Override
    public boolean isInitialized() throws Exception {
        return this.initialized;
    }

    @Override
    public boolean initialize() throws Exception {
        authenticate();
        tokenHolder = new OAuthRequest(Verb.GET, apiBaseUrl + "/Account/Info");
        ParseUtils.applyCharset(this, tokenHolder);
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String msg = response.getMessage();
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + msg);
        }
        String body = response.getBody();

        // Parsed only to validate the body: a non-JSON reply throws here, before the flag is set.
        JSONObject _object = new JSONObject(body);

        initialized = true;

        return isInitialized();
    }

    @Override
    public boolean shutdown() throws Exception {
        try {
            oauth2Service.close();
        } catch (Exception e){}
        try {
            client.close();
        } catch (Exception e){}
        this.initialized = false;
        return true;
    }

    /**
     * Probes the Metadata entry for the path. It returns false rather than throwing for any
     * non-success status or for a body that is not a JSON object, so callers cannot tell a missing
     * folder from a server error.
     */
    public boolean exists(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        // list=true is appended to the URL text here, whereas listFiles adds it as a query
        // parameter.
        String target = apiBaseUrl + FileUtils.appendPath("/Metadata/meocloud/", encodePath(dataRemoteaccountsFiles.getPath())) + "?list=true";
        authenticate();
        tokenHolder = new OAuthRequest(Verb.GET, target);
        ParseUtils.applyCharset(this, tokenHolder);
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);

        if (!response.isSuccessful())
            return false;

        try {
        String body = response.getBody();
        JSONObject _object = new JSONObject(body);
        return true;
        } catch (Exception e){
            return false;
        }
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
    public boolean canRead(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Check error: Not a directory.");
        return exists(dataRemoteaccountsFiles);
    }

    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> tmpA = new ArrayList<DataOther>();

        authenticate();

        tokenHolder = new OAuthRequest(Verb.GET, apiBaseUrl + "/Account/Info");
        ParseUtils.applyCharset(this, tokenHolder);
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String msg = response.getMessage();
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + msg);
        }
        String body = response.getBody();

        JSONObject _object = new JSONObject(body);
        tmpA.add(createTitleInfo("Server data"));
        tmpA.add(createInfo("Display name", _object.getString("display_name")));
        tmpA.add(createInfo("UID", _object.getString("uid")));
        tmpA.add(createInfo("Email", _object.getString("email")));
        tmpA.add(createInfo("Language", _object.getString("language")));

        long quota = 0;
        try {
            quota = _object.getJSONObject("quota_info").getLong("quota");
        } catch (Exception ex) { }
        tmpA.add(createInfo("Storage total", FileUtils.formatSize(quota)));
        // Raw byte count as text next to the formatted label. For example, a quota of 5368709120
        // is stored as "5368709120" under quota_total.
        tmpA.add(createInfoEntry("quota_total", "", quota + "", false));

        return tmpA;
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Create directory error: Not a directory.");
        authenticate();
        tokenHolder = new OAuthRequest(Verb.POST, apiBaseUrl + "/Fileops/CreateFolder");
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addBodyParameter("root", "meocloud");
        tokenHolder.addBodyParameter("path", dataRemoteaccountsFiles.getPath());
        oauth2Service.signRequest(oauth2Token, tokenHolder);

        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String msg = response.getMessage();
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + msg);
        }
        String body = response.getBody();

        JSONObject _object = new JSONObject(body);
        return true;
    }

    @Override
    public boolean copyFile(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        authenticate();
        tokenHolder = new OAuthRequest(Verb.POST, apiBaseUrl + "/Fileops/Copy");
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addBodyParameter("root", "meocloud");
        tokenHolder.addBodyParameter("from_path", dataRemoteaccountsFiles.getPath());
        tokenHolder.addBodyParameter("to_path", toDataRemoteaccountsFiles.getPath());
        oauth2Service.signRequest(oauth2Token, tokenHolder);

        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String msg = response.getMessage();
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + msg);
        }
        String body = response.getBody();

        JSONObject _object = new JSONObject(body);
        return true;
    }

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isFile())
            throw new Exception("Download error: Not a file.");
        authenticate();
        tokenHolder = new OAuthRequest(Verb.GET, contentApiBaseUrl + FileUtils.appendPath("/Files/meocloud/", encodePath(dataRemoteaccountsFiles.getPath())));
        ParseUtils.applyCharset(this, tokenHolder);
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String msg = response.getMessage();
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + msg);
        }

        // The local file is opened only after a successful response, so a failed request leaves
        // any existing local file untouched.
        FileOutputStream fos = new FileOutputStream(toDataRemoteaccountsFiles.getPath());
        InputStream is = response.getStream();
        int len = 0;
        byte[] buf = new byte[1024];
        long last = new Date().getTime();
        long total = 0;
        // The progress total is the length already stored on the destination object, not a count
        // taken from the response.
        long totalall = toDataRemoteaccountsFiles.length();
        if(hasListener()){
            reportFinishTime();
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
                total += len;
                // Limits progress to one report per more than 2000 ms. For example, reads
                // finishing 500, 1900 and 2100 ms after the last report trigger a report only at
                // 2100.
                if(new Date().getTime()-2000 > last) {
                    reportProgress(total, totalall);
                    last = new Date().getTime();
                }
            }
            // Final reports after the loop, because the throttle may have skipped the last chunks.
            reportElapsed(totalall);
            reportProgress(totalall, totalall);
        } else {
            reportFinishTime();
            while ((len = is.read(buf)) != -1) {
                fos.write(buf, 0, len);
            }
            reportElapsed(toDataRemoteaccountsFiles.length());
        } try {
            is.close();
        } catch (Exception e){}
        try {
            fos.flush();
        } catch (Exception e){}
        try {
            fos.close();
        } catch (Exception e){}
        return true;
    }

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {//delete
        authenticate();
        tokenHolder = new OAuthRequest(Verb.POST, apiBaseUrl + "/Fileops/Delete");
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addBodyParameter("root", "meocloud");
        tokenHolder.addBodyParameter("path", dataRemoteaccountsFiles.getPath());
        oauth2Service.signRequest(oauth2Token, tokenHolder);

        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String msg = response.getMessage();
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + msg);
        }
        String body = response.getBody();

        JSONObject _object = new JSONObject(body);
        return true;
    }

    @Override
    public boolean canMoveFile(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canRenameFile(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(dataRemoteaccountsFiles.isDirectory())
            return deleteDirectory(dataRemoteaccountsFiles);
        return canCreateFile(dataRemoteaccountsFiles);
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isFile())
            throw new Exception("Upload error: Not a file.");
        File file = new File(dataRemoteaccountsFiles.getPath());
        if (file.length() < 1024 * 1024 * 2) // files under 2 MB go in a single request
            return uploadSmall(dataRemoteaccountsFiles);
        return uploadChunked(dataRemoteaccountsFiles);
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
    public boolean canCompare(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        return moveOnServer(dataRemoteaccountsFiles, toDataRemoteaccountsFiles);
    }

    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public HashMap<String,DataRemoteaccountsFiles> listFiles() throws Exception {
        HashMap<String,DataRemoteaccountsFiles> listTmp = new HashMap<>();

        String target = FileUtils.appendPath("/Metadata/meocloud/", currentFile.getPath());
        target = apiBaseUrl + encodePath(target);
        authenticate();

        tokenHolder = new OAuthRequest(Verb.GET, target);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("list", "true");
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String msg = response.getMessage();
        if (!response.isSuccessful())
            throw new Exception("Received error code " + code + ": " + msg);

        String body = response.getBody();
        JSONObject _object = new JSONObject(body);
        JSONArray _array = _object.getJSONArray("contents");
        for (int i=0; i<_array.length(); i++) {
            JSONObject _item = _array.getJSONObject(i);

            try {

            DataRemoteaccountsFiles tmpDataRemoteaccountsFiles = new DataRemoteaccountsFiles();
            try {
                // The server's modified time is stored as the created time. Any field that fails
                // to parse is simply left unset on the entry.
                tmpDataRemoteaccountsFiles.setCreatedTime(ParseUtils.parseDate(_item.getString("modified")).getTime());
            } catch (Exception ex){}
            try {
                tmpDataRemoteaccountsFiles.setLength(_item.getLong("bytes"));
            } catch (Exception ex){}
            try {
                tmpDataRemoteaccountsFiles.setHash(_item.getString("hash"));
            } catch (Exception ex){}
            try {
                tmpDataRemoteaccountsFiles.setContentType(_item.getString("mime_type"));
            } catch (Exception ex){}

            // Every listed entry is marked visible and readable without checking the reply.
            tmpDataRemoteaccountsFiles.setHidden(false);
            tmpDataRemoteaccountsFiles.setReadable(true);
            try {
                if(!_item.getBoolean("is_dir"))
                    tmpDataRemoteaccountsFiles.setIsFile(true);
                else
                    tmpDataRemoteaccountsFiles.setIsDir(true);
            } catch (Exception ex){}

            // Fallback for when is_dir is missing or not a boolean: such entries are treated as
            // files.
            if(!tmpDataRemoteaccountsFiles.isFile() && !tmpDataRemoteaccountsFiles.isDirectory())
                tmpDataRemoteaccountsFiles.setIsFile(true);

            String path = _item.getString("path");
            // A trailing slash marks directories, so "/photos" becomes "/photos/" while the file
            // "/a.txt" stays as it is.
            if(tmpDataRemoteaccountsFiles.isDirectory() && !path.endsWith("/"))
                path += "/";

            tmpDataRemoteaccountsFiles.setPath(path);
            tmpDataRemoteaccountsFiles.updateFromPath();

            listTmp.put(tmpDataRemoteaccountsFiles.getPath(), tmpDataRemoteaccountsFiles);
            } catch (Exception e){
                Log.e("drive error list", "err", e);
            }
        }

        return listTmp;
    }




    /**
     * Rejects anything that is not a directory, then reuses the same Delete request that files
     * use.
     */
    public boolean deleteDirectory(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Delete error: Not a directory.");
        return canCreateFile(dataRemoteaccountsFiles);
    }

    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

    public boolean uploadChunked(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        // target is built from the currentFile field, the remote directory, before the local File
        // of the same name shadows it two lines below. Moving this line after that declaration
        // would change what it reads.
        String target = currentFile.getPath();
        target = FileUtils.joinPath(target, dataRemoteaccountsFiles.getName());

        // Chunks are 1 MiB. A 5,242,880-byte file goes up in five chunks of 1,048,576 bytes: the
        // first carries neither offset nor upload_id, and each later chunk carries the offset and
        // upload_id from the previous reply.
        long chunkSize = 1024*1024;
        File currentFile = new File(dataRemoteaccountsFiles.getPath());
        long fileSize = currentFile.length();
        long uploaded = 0;

        if(hasListener())
            reportProgress(0, fileSize);
        long last = new Date().getTime();

        reportStartTime();

        long offset = 0;
        String uuid = "";
        // Checked before each chunk, so a shutdown ends the loop and the exception after it is
        // thrown instead of committing.
        while (initialized) {
            // A new RandomAccessFile is opened for each chunk. It is closed after the request, or
            // before throwing when the request fails.
            RandomAccessFile f = new RandomAccessFile(currentFile, "r");
            f.seek(offset);
            long remaining = f.length() - offset;
            byte[] b = new byte[(int) Math.min(remaining, chunkSize)];
            long read = f.read(b);
            // left comes from the local read. After the fifth 1 MiB chunk of a 5 MiB file it is 0,
            // and the check at the bottom ends the loop.
            long left = remaining - read;
            uploaded += read;

            // A zero-length read at end of file ends the loop before any request is sent.
            if (read <= 0) {
                break;
            }

            authenticate();
            tokenHolder = new OAuthRequest(Verb.PUT, contentApiBaseUrl + "/ChunkedUpload");
            ParseUtils.applyCharset(this, tokenHolder);
            // The first request omits offset and upload_id, which opens a new session; each later
            // request continues it.
            if(offset != 0)
                tokenHolder.addQuerystringParameter("offset", "" + offset);
            if(!uuid.equals(""))
                tokenHolder.addQuerystringParameter("upload_id", "" + uuid);
            tokenHolder.setPayload(b);
            oauth2Service.signRequest(oauth2Token, tokenHolder);

            Response response = oauth2Service.execute(tokenHolder);
            int code = response.getCode();
            String msg = response.getMessage();
            if (!response.isSuccessful()) {
                try {
                    f.close();
                } catch (Exception e){ }
                throw new Exception("Received error code " + code + ": " + msg);
            }
            String body = response.getBody();

            // the server returns the next offset and the id of the running upload
            JSONObject _object = new JSONObject(body);
            // The next seek uses the offset the server returned, so the server decides where the
            // following chunk starts.
            offset = _object.getLong("offset");
            uuid = _object.getString("upload_id");

            try {
                f.close();
            } catch (Exception e){ }

            if(hasListener()) {
                if (new Date().getTime() - 2000 > last) {
                    reportProgress(uploaded, fileSize);
                    last = new Date().getTime();
                }
            }

            if(read <= 0 || left <= 0){
                break;
            }
        }

        // Checked after the loop, so an upload interrupted by shutdown never reaches the commit.
        if (!initialized)
            throw new Exception("Upload error: Client was shut down.");
        reportEnd(fileSize);
        if(hasListener())
            reportProgress(fileSize, fileSize);

        //commit
        authenticate();
        // Commits the session to the target path in the meocloud root. The form sets overwrite to
        // true, replacing any existing file.
        tokenHolder = new OAuthRequest(Verb.POST, contentApiBaseUrl + FileUtils.appendPath("/CommitChunkedUpload/meocloud/", encodePath(target)));
        ParseUtils.applyCharset(this, tokenHolder);

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("overwrite", "true");
        multipartBuilder.addFormDataPart("upload_id", uuid);
        MultipartBody multipartBody = multipartBuilder.build();
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        // This request goes out through executeRaw with the multipart body instead of through
        // oauth2Service.execute(tokenHolder). The pieces of tokenHolder are read after the oauth2Service
        // call above has run on it.
        Response res = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), multipartBody);
        int code = res.getCode();
        String msg = res.getMessage();
        String str = ">" + res.getBody() + "<";
        if (!res.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + msg);
        }
        String body = res.getBody();
        JSONObject _object = new JSONObject(body);
        return true;
    }

    public boolean moveOnServer(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        // Moves from_path to to_path with Fileops/Move; both paths are sent as form parameters
        // without encodePath.
        authenticate();
        tokenHolder = new OAuthRequest(Verb.POST, apiBaseUrl + "/Fileops/Move");
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addBodyParameter("root", "meocloud");
        tokenHolder.addBodyParameter("from_path", dataRemoteaccountsFiles.getPath());
        tokenHolder.addBodyParameter("to_path", toDataRemoteaccountsFiles.getPath());
        oauth2Service.signRequest(oauth2Token, tokenHolder);

        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String msg = response.getMessage();
        if (!response.isSuccessful()) {
            String str = ">" + response.getBody() + "<";
            throw new Exception("Received error code " + code + ": " + msg);
        }
        String body = response.getBody();

        JSONObject _object = new JSONObject(body);
        return true;
    }

    public boolean uploadSmall(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        // Sends the whole file in one PUT, with overwrite=true, to the current remote directory
        // joined with the file name.
        if(!dataRemoteaccountsFiles.isFile())
            throw new Exception("Upload error: Not a file.");

        String target = FileUtils.joinPath(currentFile.getPath(), dataRemoteaccountsFiles.getName());

        authenticate();
        tokenHolder = new OAuthRequest(Verb.PUT, contentApiBaseUrl + FileUtils.appendPath("/Files/meocloud/", encodePath(target)) + "?overwrite=true");
        ParseUtils.applyCharset(this, tokenHolder);
        // The MIME type comes from the local file name. The body is wrapped so that
        // progressListener sees bytes as they are written.
        RequestBody body = RequestBody.create(MediaType.parse(RemoteClient.getMimeType(dataRemoteaccountsFiles.getPath())), new File(dataRemoteaccountsFiles.getPath()));
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(body, progressListener);
        // The request is signed first; its signed headers, verb and full URL are then passed to
        // executeRaw together with the streaming body.
        oauth2Service.signRequest(oauth2Token, tokenHolder);

        reportStartTime();
        Response res = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressRequestBody);
        // Detaches the listener from the wrapper once the request has returned.
        progressRequestBody.setProgressListener(null);

        // Sent even when the response is an error, because the status is checked only afterwards.
        reportEnd(dataRemoteaccountsFiles.length());

        int code = res.getCode();
        String msg = res.getMessage();
        if (!res.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + msg);
        }
        String body2 = res.getBody();

        JSONObject _object = new JSONObject(body2);

        return true;
    }

    @Override
    public boolean canVerify(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        if(dataRemoteaccountsFiles.isDirectory())
            return this.renameDirectory(dataRemoteaccountsFiles, toDataRemoteaccountsFiles);
        return canSyncFiles(dataRemoteaccountsFiles, toDataRemoteaccountsFiles);
    }

    public boolean renameDirectory(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Rename error: Not a directory.");
        return canSyncFiles(dataRemoteaccountsFiles, toDataRemoteaccountsFiles);
    }


}
