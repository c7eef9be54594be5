/*
 * Connects the app to an OpenStack Swift object store over HTTP and carries out listing, download,
 * upload, copy, delete and directory operations against it. The constructor fills a URL template
 * from the account and builds a scribejava service. login() then tries a series of auth URLs until
 * one yields a token and a storage URL, and every later request reuses these as X-Auth-Token and
 * base address. initialize() must run first, because the listing loops only run while the
 * initialized flag is set and all object URLs are built on storageUrl. Each operation builds a
 * fresh request in the shared tokenHolder field, executes it and throws on a non-2xx status; moves
 * and directory operations are composed from server-side copies and deletes.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.settings.AppSettings;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.MediaType;

import org.json.JSONArray;
import org.json.JSONObject;

public class SwiftStorage extends RemoteClient {
    public SwiftStorage(Context _ctx, EventLogger _lp, DataRemoteaccounts _account) {
        super(_ctx, _lp, _account);

        if(_account.general_remoteaccounttype.equals("hubic1")) {
            return;
        }

        // Each %placeholder% in the host is replaced by the trimmed account value, or removed when
        // that value is null.
        String baseUrl = _account._dest_host;

        if(_account._login_username!=null) {
            baseUrl=baseUrl.replace("%username%",_account._login_username.trim());
        } else {
            baseUrl=baseUrl.replace("%username%","");
        }
        if(_account._login_password!=null) {
            baseUrl=baseUrl.replace("%password%",_account._login_password.trim());
        } else {
            baseUrl=baseUrl.replace("%password%","");
        }
        if(_account._login_id!=null) {
            baseUrl=baseUrl.replace("%id%",_account._login_id.trim());
        } else {
            baseUrl=baseUrl.replace("%id%","");
        }
        if(_account._dest_domain!=null) {
            baseUrl=baseUrl.replace("%domain%",_account._dest_domain.trim());
        } else {
            baseUrl=baseUrl.replace("%domain%","");
        }
        if(_account._dest_context!=null) {
            baseUrl=baseUrl.replace("%context%",_account._dest_context.trim());
        } else {
            baseUrl=baseUrl.replace("%context%","");
        }


        //prepend scheme if not there
        if(!baseUrl.startsWith("http")) {
            // Any protocol setting other than https yields plain http.
            if(_account._connection_protocol1.equals("https")) {
                baseUrl="https://"+baseUrl;
            } else {
                baseUrl = "http://" + baseUrl;
            }
        }


        //append ending slash
        if(!baseUrl.endsWith("/"))
            baseUrl+="/";

        //append port if needed
        if(baseUrl.indexOf(":",baseUrl.indexOf("://")+4)==-1) {
            // A port is inserted only when no colon follows the scheme; the search starts four
            // characters past "://". pos is the first slash after the host, and the ending slash
            // appended just above guarantees that one exists.
            int pos=baseUrl.indexOf("/",baseUrl.indexOf("://")+4);
            String part1 = baseUrl.substring(0, pos);
            String part2 = baseUrl.substring(pos, baseUrl.length());
            baseUrl=part1+":"+_account._dest_port1+part2;
        }

        //append context/path
        if(_account._dest_context!=null && !_account._dest_context.equals("")) {
            //strip a leading slash to avoid a double slash
            baseUrl+= _account._dest_context.startsWith("/") ? _account._dest_context.substring(1) : _account._dest_context;
        }

        // Kept for login(), which derives every candidate auth URL from it.
        this.baseUrl=baseUrl;

        // The service is built on the shared HTTP client and the API from AppSettings; every
        // request except uploads is executed through it.
        ServiceBuilder builder = new ServiceBuilder("a");
        builder.apiKey("a");
        builder.callback("b");
        builder.httpClient(client);
        oauth2Service = builder.build(AppSettings.getApi());
    }

    public String baseUrl="";

    /**
     * Token and storage URL are filled in together by a successful authenticate(), after which
     * storageUrl always ends with a slash; both stay empty until then.
     */
    String authToken = "";
    String storageUrl = "";

    /**
     * Tries each candidate auth URL in order and returns at the first one that authenticates. If
     * all of them fail, a message starting with "401" is thrown in preference to the first message
     * collected; for example, the messages "404: Not Found" then "401: Unauthorized" produce an
     * exception with the second.
     */
    public void login() throws Exception {
        ArrayList<String> tt = new ArrayList<String>();
        tt.add(baseUrl);
        tt.add(joinPath(baseUrl,"/v1/auth"));
        tt.add(joinPath(baseUrl,"/auth/v1.0/"));
        tt.add(joinPath(baseUrl,"/v2.0/tokens"));
        tt.add(joinPath(baseUrl,"/v1.0"));
        tt.add(joinPath(baseUrl,"/auth/v1.0"));

        //try each auth url until one succeeds
        ArrayList<String> ReturnMessage = new ArrayList<String>();
        for (String u : tt) {
            String k = authenticate(u);
            // An empty result means authenticate() stored the token, so the remaining URLs are not
            // tried.
            if (k==null || k.trim().equals("")) {
                return;
            } else {
                ReturnMessage.add(k);
            }
        }

        for (String u : ReturnMessage) {
            if(u.startsWith("401")) {
                throw new Exception(u);
            }
        }
        throw new Exception(ReturnMessage.get(0));
    }

    /**
     * Sends a GET with the account's user and password as X-Auth-User and X-Auth-Key headers, and
     * returns "" on success after storing the token and storage URL. A non-2xx reply returns
     * "code: message", and a 2xx reply lacking either header returns a fixed text; in both cases
     * the stored values are left as they were. Only transport errors throw.
     */
    public String authenticate(String url) throws Exception {
        checkConnection();

        tokenHolder = new OAuthRequest(Verb.GET, url);
        ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
        tokenHolder.addHeader("X-Auth-User",account._login_username);
        tokenHolder.addHeader("X-Auth-Key",account._login_password);

        Response response = oauth2Service.execute(tokenHolder);
        int statusCode = response.getCode();
        String statusMessage = response.getMessage();
        if(!response.isSuccessful()) {
            return statusCode+": "+statusMessage;
        }

        String _authToken="";
        String _storageUrl="";

        //find the token and the storage url among the response headers
        Map<String, String> headers = response.getHeaders();
        // Header names are compared in lower case because the server's casing is not fixed; the
        // loop stops as soon as both values are non-empty.
        for (String key : headers.keySet()) {
            if(key==null || key.equals("")) { continue; }
            String key_new = key.toLowerCase();
            if(key_new.equals("x-auth-token")) {
                _authToken = headers.get(key);
                if(_storageUrl!=null && !_storageUrl.equals("")) {
                    break;
                }
            } else if(key_new.equals("x-storage-url")) {
                _storageUrl = headers.get(key);
                if(_authToken!=null && !_authToken.equals("")) {
                    break;
                }
            }
        }

        if(_authToken==null || _storageUrl==null || _authToken.trim().equals("") || _storageUrl.trim().equals("")) {
            return "Authentication token empty.";
        }

        authToken=_authToken;
        storageUrl=_storageUrl;
        if(!storageUrl.endsWith("/"))
            storageUrl=storageUrl+"/";
        return "";
    }

    /**
     * Returns true without contacting the server; operations still call it before each request.
     */
    public boolean checkConnection() throws Exception {
        return true;
    }

    //***************************
    //interface methods
    //***************************
    @Override
    public boolean initialize() throws Exception {
        // login() throws if no auth URL works, so the HEAD below only runs once a token is in
        // hand.
        login();
        checkConnection();


        // A HEAD on the account URL checks that the token is accepted before the flag is set; the
        // listing loops only run while initialized is true.
        tokenHolder = new OAuthRequest(Verb.HEAD, storageUrl);
        ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
        tokenHolder.addHeader("X-Auth-Token", authToken);

        Response response = oauth2Service.execute(tokenHolder);
        int statusCode = response.getCode();
        String statusMessage = response.getMessage();
        if(!response.isSuccessful()) {
            throw new Exception("Received error code "+statusCode+": "+statusMessage);
        }

        initialized=true;
        return isInitialized();
    }

    @Override
    public boolean shutdown() throws Exception {
        // Close failures are ignored so that initialized is still cleared.
        try {
            oauth2Service.close();
        } catch (Exception e) {

        }
        try {
            client.close();
        } catch (Exception e) {

        }
        // isAvailable() closes the same clients but leaves initialized unchanged. Only this method
        // marks the client disconnected.
        initialized=false;
        return true;
    }

    @Override
    public boolean isAvailable() throws Exception {
        try {
            oauth2Service.close();
        } catch (Exception e) {

        }
        try {
            client.close();
        } catch (Exception e) {

        }
        return true;
    }

    @Override
    public boolean isInitialized() throws Exception {
        return initialized;
    }

    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> list = new ArrayList<DataOther>();
        checkConnection();

        tokenHolder = new OAuthRequest(Verb.HEAD, storageUrl);
        ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
        tokenHolder.addHeader("X-Auth-Token", authToken);

        Response response = oauth2Service.execute(tokenHolder);
        int statusCode = response.getCode();
        String statusMessage = response.getMessage();
        if(!response.isSuccessful()) {
            throw new Exception("Received error code "+statusCode+": "+statusMessage);
        }

        String containerCount = response.getHeader("X-Account-Container-Count");
        String objectCount = response.getHeader("X-Account-Object-Count");
        String bytesUsed = response.getHeader("X-Account-Bytes-Used");

        list.add(RemoteClient.createTitleInfo("Server data"));
        list.add(RemoteClient.createInfo("Container count", ""+containerCount));
        list.add(RemoteClient.createInfo("Object count", ""+objectCount));
        long used = 0;
        try {
            used = Long.parseLong(bytesUsed);
        } catch (Exception e) {

        }
        list.add(RemoteClient.createInfo("Storage used", FileUtils.formatSize(used)));
        // The raw byte count is also stored under quota_used, next to the formatted one.
        list.add(RemoteClient.createInfoEntry("quota_used", "", ""+used, false));
        return list;
    }

    //operations without an effect on this storage, they always succeed
    @Override
    public boolean canRenameFile(DataRemoteaccountsFiles folder, DataRemoteaccountsFiles content) throws Exception {
        return true;
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles folder) throws Exception {
        return true;
    }

    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles folder) throws Exception {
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

    //COPY
    @Override
    public boolean copyFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles folder_dest_file) throws Exception {
        if(!source.isFile()) {
            throw new Exception("Copy error: Not a file.");
        }
        checkConnection();

        // Trailing slashes are removed from both the source and the destination before they are
        // used.
        String path = source.getPath();
        if(path.endsWith("/"))
            path=path.substring(0, path.length() - 1);


        String pathNew = folder_dest_file.getPath();
        String getJoinPath=joinPath(storageUrl,RemoteClient.encodePath(pathNew));
        if(getJoinPath.endsWith("/"))
            getJoinPath=getJoinPath.substring(0, getJoinPath.length() - 1);

        tokenHolder = new OAuthRequest(Verb.PUT, getJoinPath);

        ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
        tokenHolder.addHeader("X-Auth-Token", authToken);
        if(source.isDirectory()) {
            tokenHolder.addHeader("Content-Type", "application/directory");
        }
        tokenHolder.addHeader("X-Copy-From", RemoteClient.encodePath(path));

        Response response = oauth2Service.execute(tokenHolder);
        int statusCode = response.getCode();
        String statusMessage = response.getMessage();
        if(!response.isSuccessful()) {
            throw new Exception("Received error code "+statusCode+": "+statusMessage);
        }
        return true;
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles folder_dest_file) throws Exception {
        return true;
    }

    @Override
    public boolean canMoveFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles folder_dest_file) throws Exception {
        return true;
    }

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles folder_dest_file) throws Exception {
        if(!source.isFile()) {
            throw new Exception("Download error: Not a file.");
        }
        checkConnection();


        String path = source.getPath();
        String pathNew = joinPath(storageUrl,RemoteClient.encodePath(path));
        if(pathNew.endsWith("/"))
            pathNew=pathNew.substring(0, pathNew.length() - 1);

        tokenHolder = new OAuthRequest(Verb.GET, pathNew);
        ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
        tokenHolder.addHeader("X-Auth-Token", authToken);

        Response response = oauth2Service.execute(tokenHolder);
        int statusCode = response.getCode();
        String statusMessage = response.getMessage();
        if(!response.isSuccessful()) {
            throw new Exception("Received error code "+statusCode+": "+statusMessage);
        }

        //download
        FileOutputStream fos = new FileOutputStream(folder_dest_file.getPath());
        InputStream is = response.getStream();
        byte[] buffer = new byte[1024];
        int len;

        // With a listener, bytes are counted and progress is throttled; without one, the loop
        // below only copies the data.
        if(hasListener()==true) {
            Date one_date = new Date();
            long one_time = one_date.getTime();
            long one_bytes=0;

            long fileSize = folder_dest_file.length();
            reportFinishTime();


            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                one_bytes+=len;

                //report progress at most every two seconds
                Date two_date = new Date();
                long two_time = two_date.getTime();
                // Progress is reported only after more than 2000 ms since the last report. With
                // one_time at 10000, a read at 12001 gives two_second 10001, which is greater, so
                // it reports and resets one_time to 12001; a read at 12000 does not report.
                long two_second = (two_time-2000);
                if (one_time<two_second) {
                    reportProgress(one_bytes, fileSize);
                    one_time = two_date.getTime();
                }
            }
            // A final report of fileSize out of fileSize marks the transfer complete, whatever the
            // throttle skipped.
            reportElapsed(fileSize);
            reportProgress(fileSize, fileSize);
        } else {
            reportFinishTime();

            while ((len = is.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            reportElapsed(folder_dest_file.length());
        }


        // Close and flush errors are swallowed one at a time, so each step still runs.
        try {
            is.close();
        } catch (Exception e1) {

        }
        try {
            fos.flush();
        } catch (Exception e) {

        }
        try {
            fos.close();
        } catch (Exception e) {

        }

        return true;
    }

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles source) throws Exception {
        checkConnection();


        String path = source.getPath();
        String pathNew = joinPath(storageUrl, RemoteClient.encodePath(path));
        if(pathNew.endsWith("/"))
            pathNew=pathNew.substring(0, pathNew.length() - 1);


        tokenHolder = new OAuthRequest(Verb.DELETE, pathNew);

        ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
        tokenHolder.addHeader("X-Auth-Token", authToken);

        Response response = oauth2Service.execute(tokenHolder);
        int statusCode = response.getCode();
        String statusMessage = response.getMessage();
        if(!response.isSuccessful()) {
            throw new Exception("Received error code "+statusCode+": "+statusMessage);
        }

        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles source) throws Exception {
        return true;
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles source, DataRemoteaccountsFiles folder_dest_file) throws Exception {
        return true;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles source) throws Exception {
        return true;
    }

    @Override
    public boolean canCompare(DataRemoteaccountsFiles source, DataRemoteaccountsFiles folder_dest_file) throws Exception {
        return true;
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles source) throws Exception {
        if(!source.isFile()) {
            throw new Exception("Upload error: Not a file.");
        }
        checkConnection();


        // The object path is FileUtils.joinPath of the current directory and the file name,
        // encoded and placed under storageUrl without a trailing slash.
        String path = joinPath(storageUrl,RemoteClient.encodePath(FileUtils.joinPath(currentFile.getPath(),source.getName())));
        if(path.endsWith("/"))
            path=path.substring(0, path.length() - 1);

        tokenHolder = new OAuthRequest(Verb.PUT, path);
        ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
        tokenHolder.addHeader("X-Auth-Token", authToken);
        tokenHolder.addHeader("Transfer-Encoding", "chunked");

        RequestBody fileBody = RequestBody.create(MediaType.parse(getMimeType(source.getPath())), new File(source.getPath()));
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(fileBody, progressListener);

        reportStartTime();
        // Sent through executeRaw with the progress-reporting body instead of oauth2Service. The listener
        // is cleared once the call returns.
        Response response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressRequestBody);
        progressRequestBody.setProgressListener(null);
        // reportEnd receives the local file length as the total transferred.
        reportEnd(source.length());

        int statusCode = response.getCode();
        String statusMessage = response.getMessage();
        if(!response.isSuccessful()) {
            throw new Exception("Received error code "+statusCode+": "+statusMessage);
        }

        return true;
    }

    @Override
    public boolean canGetSize(DataRemoteaccountsFiles source) throws Exception {
        return true;
    }

    @Override
    public boolean canRead(DataRemoteaccountsFiles source) throws Exception {
        if(!source.isDirectory()) {
            throw new Exception("Check error: Not a directory.");
        }

        return exists(source);
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles source) throws Exception {
        if(!source.isDirectory()) {
            throw new Exception("Create directory error: Not a directory.");
        }
        checkConnection();


        String path = joinPath(storageUrl,RemoteClient.encodePath(source.getPath()));
        if(path.endsWith("/"))
            path=path.substring(0, path.length() - 1);


        tokenHolder = new OAuthRequest(Verb.PUT, path);

        ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
        tokenHolder.addHeader("X-Auth-Token", authToken);
        tokenHolder.addHeader("Content-Type", "application/directory");

        Response response = oauth2Service.execute(tokenHolder);
        int statusCode = response.getCode();
        String statusMessage = response.getMessage();
        if(!response.isSuccessful()) {
            throw new Exception("Received error code "+statusCode+": "+statusMessage);
        }

        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles source) throws Exception {
        if(source.isDirectory()) {
            return deleteDirectory(source);
        } else {
            return canCreateFile(source);
        }
    }

    @Override
    public boolean canVerify(DataRemoteaccountsFiles source, DataRemoteaccountsFiles folder_dest_file) throws Exception {
        if(source.isDirectory()) {
            return renameDirectory(source, folder_dest_file);
        } else {
            return canSyncFiles(source,folder_dest_file);
        }
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles source, DataRemoteaccountsFiles folder_dest_file) throws Exception {
        if(!source.isFile()) {
            throw new Exception("Rename error: Not a file.");
        }
        return moveFile(source, folder_dest_file);
    }



    //others
    public boolean renameDirectory(DataRemoteaccountsFiles source, DataRemoteaccountsFiles folder_dest_file) throws Exception {
        if(!source.isDirectory()) {
            throw new Exception("Rename error: Not a directory.");
        }
        return moveDirectory(source, folder_dest_file);
    }

    /**
     * Sends a HEAD on the object URL and maps any non-2xx reply, such as 404, to false instead of
     * throwing; transport errors still propagate.
     */
    public boolean exists(DataRemoteaccountsFiles path) throws Exception {
        checkConnection();

        String one_path = path.getPath();
        String pathNew=joinPath(storageUrl,RemoteClient.encodePath(one_path));
        if(pathNew.endsWith("/"))
            pathNew=pathNew.substring(0, pathNew.length() - 1);


        tokenHolder = new OAuthRequest(Verb.HEAD, pathNew);
        ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
        tokenHolder.addHeader("X-Auth-Token", authToken);

        Response response = oauth2Service.execute(tokenHolder);
        if(!response.isSuccessful()) {
            return false;
        }
        return true;
    }

    /**
     * Deletes a container or a directory tree. The first failing DELETE throws, so objects already
     * removed stay deleted and the rest remain in place.
     */
    public boolean deleteDirectory(DataRemoteaccountsFiles filename) throws Exception {
        if(!filename.isDirectory()) {
            throw new Exception("Delete error: Not a directory.");
        }
        // A single path part means a container, which is emptied before its own DELETE; listNames
        // returns names with the container prefixed, ready for canCreateFile.
        if(filename.getPathPartAmount()==1) {
            //this is a container: delete all its objects first
            ArrayList<String> one_list = listNames(filename);
            for(String w : one_list) {
                DataRemoteaccountsFiles dw = new DataRemoteaccountsFiles();
                dw.setPath(w);
                canCreateFile(dw);
            }
            //delete the container itself
            canCreateFile(filename);
        } else {
            //this is a directory inside a container

            //delete all objects below the directory first
            String dirPrefix = filename.getPath().endsWith("/") ? filename.getPath() : filename.getPath()+"/";
            // Example: for a directory with path "c/docs", dirPrefix is "c/docs/". A listed
            // "c/docs/a.txt" is deleted here, while a listed "c/docs/" is skipped here and the
            // marker is removed by the DELETE below.
            for(String w : listNames(filename)) {
                if(w.startsWith(dirPrefix) && !w.equals(dirPrefix)) {
                    DataRemoteaccountsFiles dw = new DataRemoteaccountsFiles();
                    dw.setPath(w);
                    canCreateFile(dw);
                }
            }

            // send the delete (empty) request
            checkConnection();


            // The marker object is addressed without a trailing slash.
            String path = joinPath(storageUrl,RemoteClient.encodePath(filename.getPath()));
            if(path.endsWith("/"))
                path=path.substring(0, path.length() - 1);

            tokenHolder = new OAuthRequest(Verb.DELETE, path);

            ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
            tokenHolder.addHeader("X-Auth-Token", authToken);

            Response response = oauth2Service.execute(tokenHolder);
            int statusCode = response.getCode();
            String statusMessage = response.getMessage();
            if(!response.isSuccessful()) {
                throw new Exception("Received error code "+statusCode+": "+statusMessage);
            }

        }

        return true;
    }

    //list methods
    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        return listDirectory(currentFile);
    }

    /**
     * Zero path parts means the account root, whose entries are containers; any deeper path is
     * listed inside its container.
     */
    public HashMap<String, DataRemoteaccountsFiles> listDirectory(DataRemoteaccountsFiles source) throws Exception {
        if(source.getPathPartAmount()==0) {
            return listContainers(source);
        } else {
            return listSubdirectory(source);
        }
    }

    /**
     * Lists one level of a container directory, paging through the results. Each request asks for
     * JSON and up to 10000 entries, with delimiter "/" so deeper levels collapse into subdir
     * entries. Below the container level it also sends a prefix built from the second path part
     * on. Returns an empty map when the client is not initialized, since the loop does not run.
     */
    public HashMap<String, DataRemoteaccountsFiles> listSubdirectory(DataRemoteaccountsFiles source) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> data = new HashMap<String, DataRemoteaccountsFiles>();

        String markerLast = "";
        while(initialized == true) {
            checkConnection();


            tokenHolder = new OAuthRequest(Verb.GET, storageUrl+RemoteClient.encodePath(source.getPathPart(1)));
            ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
            tokenHolder.addQuerystringParameter("format", "json");
            tokenHolder.addQuerystringParameter("limit", ((10000) + ""));
            // After the first page, marker asks the server to continue after the last object name
            // seen.
            if(!markerLast.equals("")){
                tokenHolder.addQuerystringParameter("marker", ("" + RemoteClient.encodePath(markerLast)));
            }
            tokenHolder.addQuerystringParameter("delimiter", "/");
            if(source.getPathPartAmount()>1) {
                tokenHolder.addQuerystringParameter("prefix", source.getPathPartAndNext(2));
            }
            tokenHolder.addHeader("X-Auth-Token", authToken);

            Response response = oauth2Service.execute(tokenHolder);
            int statusCode = response.getCode();
            String statusMessage = response.getMessage();
            if(!response.isSuccessful()) {
                throw new Exception("Received error code "+statusCode+": "+statusMessage);
            }
            // A 204 reply means an empty listing with no body to parse.
            if(statusCode==204) {
                //we can go, but nothing to add...
                break;
            }

            String info=response.getBody();
            JSONArray obj = new JSONArray(info);

            // Names seen on this page; an entry whose name is already taken is not added. A
            // directory marker object and its subdir entry share a name, so together they give one
            // map entry.
            ArrayList<String> uniqueStr = new ArrayList<String>();
            for (int i = 0; i < obj.length(); i++) {
                JSONObject one = obj.getJSONObject(i);

                boolean found_name=false;
                try {
                    if(one.getString("name")!=null) {
                        found_name=true;
                    }
                } catch (Exception e) { }
                boolean found_subdir=false;
                try {
                    if(one.getString("subdir")!=null) {
                        found_subdir=true;
                    }
                } catch (Exception e) { }


                // Entries with neither a name nor a subdir string are ignored.
                if(found_name==true || found_subdir==true) {
                    try {
                        if(found_name==false && found_subdir==true) {
                            DataRemoteaccountsFiles one_file = new DataRemoteaccountsFiles();

                            // Example: subdir "docs/sub/" splits to ["docs","sub"], because split
                            // drops trailing empty strings, so the name is "sub".
                            String[] tmp1 = one.getString("subdir").split("/");
                            String one_tell=tmp1[(tmp1.length - 1)];

                            one_file.setName(one_tell);
                            one_file.setIsDir(true);

                            // Paths are built under currentFile, not under source.
                            one_file.setPath(FileUtils.appendPath(currentFile.getPath(),one_file.getName()));
                            if(!uniqueStr.contains(one_file.getName())) {
                                data.put(one_file.getPath(),one_file);
                            }
                            uniqueStr.add(one_file.getName());

                        } else {
                            DataRemoteaccountsFiles one_file = new DataRemoteaccountsFiles();

                            String[] tmp1 = one.getString("name").split("/");
                            String one_tell=tmp1[(tmp1.length - 1)];
                            one_file.setName(one_tell);

                            // A missing or unparsable date, size or hash leaves that field unset,
                            // and the entry is still added.
                            try {
                                Date one_date = ParseUtils.parseDate(one.getString("last_modified"));
                                one_file.setLastModified(one_date.getTime());
                            } catch (Exception e) {}
                            try {
                                one_file.setLength(one.getLong("bytes"));
                            } catch (Exception e) {}
                            try {
                                one_file.setHash(one.getString("hash"));
                            } catch (Exception e) {}

                            // A missing content_type throws here; the outer catch logs it and the
                            // entry is skipped, since it is only put into the map afterwards.
                            if(one.getString("content_type").trim().equals("application/directory")) {
                                one_file.setIsDir(true);
                            } else {
                                one_file.setIsFile(true);
                            }

                            if(!one_file.isFile() && !one_file.isDirectory()) {
                                //nothing is set, what now?
                                one_file.setIsFile(true);
                            }
                            one_file.setPath(one_file.isDirectory() ? FileUtils.appendPath(currentFile.getPath(),one_file.getName()) : FileUtils.joinPath(currentFile.getPath(),one_file.getName()));
                            if(!uniqueStr.contains(one_file.getName())) {
                                data.put(one_file.getPath(),one_file);
                            }
                            uniqueStr.add(one_file.getName());

                            // Only object entries move the marker; subdir entries do not.
                            markerLast = one.getString("name");
                        }
                    } catch (Exception e) {
                        Log.e("drive error list", "err", e);
                    }
                }
            }
            // A page with fewer than 9990 entries ends paging; a full page of 10000 triggers
            // another request starting after markerLast.
            if(obj.length()<9990) {
                break;
            }
        }
        return data;
    }

    /**
     * Lists the account's containers, paging the same way as listSubdirectory; every entry is
     * marked as a directory and carries its byte total when one is present. Entries are keyed by
     * path, so a repeated name overwrites the earlier entry.
     */
    public HashMap<String, DataRemoteaccountsFiles> listContainers(DataRemoteaccountsFiles source) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> data = new HashMap<String, DataRemoteaccountsFiles>();

        String markerLast = "";
        while(initialized == true) {
            checkConnection();


            tokenHolder = new OAuthRequest(Verb.GET, storageUrl);
            ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
            tokenHolder.addQuerystringParameter("format", "json");
            tokenHolder.addQuerystringParameter("limit", ((10000) + ""));

            if(!markerLast.equals("")){
                tokenHolder.addQuerystringParameter("marker", ("" + RemoteClient.encodePath(markerLast)));
             }
            tokenHolder.addHeader("X-Auth-Token", authToken);


            Response response = oauth2Service.execute(tokenHolder);
            int statusCode = response.getCode();
            String statusMessage = response.getMessage();
            if(!response.isSuccessful()) {
                throw new Exception("Received error code "+statusCode+": "+statusMessage);
            }
            if(statusCode==204) {
                //we can go, but nothing to add...
                break;
            }

            String info=response.getBody();
            JSONArray obj = new JSONArray(info);

            for (int i = 0; i < obj.length(); i++) {
                JSONObject one = obj.getJSONObject(i);

                try {
                    DataRemoteaccountsFiles one_file = new DataRemoteaccountsFiles();
                    one_file.setName(one.getString("name"));

                    try {
                        one_file.setLength(one.getLong("bytes"));
                    } catch (Exception e) {}

                    one_file.setIsDir(true);

                    if(!one_file.isFile() && !one_file.isDirectory()) {
                        //nothing is set, what now?
                        one_file.setIsFile(true);
                    }
                    one_file.setPath(one_file.isDirectory() ? FileUtils.appendPath(currentFile.getPath(),one_file.getName()) : FileUtils.joinPath(currentFile.getPath(),one_file.getName()));
                    data.put(one_file.getPath(),one_file);

                    // The container name becomes the marker for the next page.
                    markerLast = one_file.getName();
                } catch (Exception e) {
                    Log.e("drive error list", "err", e);
                }
            }

            if(obj.length()<9990) {
                break;
            }
        }
        return data;
    }

    //move file
    public boolean moveFile(DataRemoteaccountsFiles currentFile, DataRemoteaccountsFiles newFolderFile) throws Exception {
        if(copyFile(currentFile,newFolderFile)) {
            canCreateFile(currentFile);
        }
        return true;
    }

    //Move directory. First copies all files and folder to new location. Then removes old copied
    public boolean moveDirectory(DataRemoteaccountsFiles currentFile, DataRemoteaccountsFiles newFolderFile) throws Exception {
        // A failed copy throws before any deletion happens.
        if(copyDirectory(currentFile, newFolderFile)) {
            deleteDirectory(currentFile);
        }
        return true;
    }

    //Copy directory. Keep the current folder(s) structure
    public boolean copyDirectory(DataRemoteaccountsFiles currentFile, DataRemoteaccountsFiles newFolderFile) throws Exception {
        if(!currentFile.isDirectory()) {
            throw new Exception("Copy error: Not a directory.");
        }

        canWrite2(newFolderFile);

        String onePath = joinPath(storageUrl,currentFile.getPath());
        if(onePath.endsWith("/"))
            onePath=onePath.substring(0, onePath.length() - 1);

        String onePathNew = newFolderFile.getPath();
        if(onePathNew.endsWith("/"))
            onePathNew=onePathNew.substring(0, onePathNew.length() - 1);

        ArrayList<String> list = listNames(currentFile);
        for(String sh : list) {
            String filePath = sh;
            // Names not under the source path are skipped. Example: source "c/docs" and name
            // "c/docs/a.txt" leave the remainder "/a.txt", which is joined onto the destination
            // path.
            if(!filePath.startsWith(currentFile.getPath()))
                continue;

            String filePathReal = filePath.substring(currentFile.getPath().length());
            String filePathNew = FileUtils.joinPath(newFolderFile.getPath(), filePathReal);

            // Every listed name is copied as ServiceBuilder file, including "subdir" names.
            DataRemoteaccountsFiles coverPathOldFile=new DataRemoteaccountsFiles();
            // Both entries are marked as files so that copyFile accepts them.
            coverPathOldFile.setIsFile(true);
            coverPathOldFile.setPath(filePath);

            DataRemoteaccountsFiles coverPathNewFile=new DataRemoteaccountsFiles();
            coverPathNewFile.setIsFile(true);
            coverPathNewFile.setPath(filePathNew);

            copyFile(coverPathOldFile,coverPathNewFile);
        }

        return true;
    }

    /**
     * Returns every object name under a container or directory from a single GET. No delimiter is
     * sent, so nested names are included in full. Each name is prefixed with the container and
     * added only once. An entry without a name falls back to its subdir value, one with neither is
     * dropped, and a 204 reply gives an empty list.
     */
    public ArrayList<String> listNames(DataRemoteaccountsFiles folder_to_delete_content) throws Exception{
        checkConnection();


        String one_path = storageUrl+RemoteClient.encodePath(folder_to_delete_content.getPathPart(1));

        tokenHolder = new OAuthRequest(Verb.GET, one_path);
        ParseUtils.applyCharset(SwiftStorage.this, tokenHolder);
        tokenHolder.addQuerystringParameter("format", "json");
        if(folder_to_delete_content.getPathPartAmount()>1) {
            tokenHolder.addQuerystringParameter("prefix", folder_to_delete_content.getPathPartAndNext(2));
        }
        tokenHolder.addHeader("X-Auth-Token", authToken);

        Response response = oauth2Service.execute(tokenHolder);
        int statusCode = response.getCode();
        String statusMessage = response.getMessage();
        if(!response.isSuccessful()) {
            throw new Exception("Received error code "+statusCode+": "+statusMessage);
        }

        ArrayList<String> list = new ArrayList<String>();

        if(statusCode==204) {
            //we can go, but nothing to add...
            return list;
        }

        String info = response.getBody();
        JSONArray array = new JSONArray(info);
        for (int i = 0; i < array.length(); i++) {
            JSONObject one = array.getJSONObject(i);

            String dataName = "";
            try {
                dataName = one.getString("name");
            } catch (Exception e) { }
            if(dataName.equals("")) {
                try {
                    dataName = one.getString("subdir");
                } catch (Exception e) { }
            }

            if(!dataName.equals("")) {
                // Names are returned with the container prefixed, so they can be passed straight
                // to setPath and canCreateFile.
                String one_p = FileUtils.joinPath(folder_to_delete_content.getPathPart(1),dataName);
                if(!list.contains(one_p)) {
                    list.add(one_p);
                }
            }
        }
        return list;
    }

    public String joinPath(String storageUrl, String what) throws Exception {
        return ((storageUrl.endsWith("/") ? storageUrl : storageUrl+"/"))+((what.startsWith("/") ? what.substring(1) : what));
    }

}
