/*
 * Talks to an IDrive EVS account for the sync engine: it posts form calls and reads each XML
 * answer through JsonParser into a DataNode tree. Every call goes through prepare. prepare calls
 * authenticate, builds a POST in the inherited tokenHolder field, adds the sign-in fields from
 * login and the call's own fields, and signs the request when the account uses OAuth. call then
 * sends it and rejects any answer whose message is not SUCCESS. initialize should run before the
 * file calls, because it asks the base address for the web API server and stores it in serverUrl.
 * Listing and upload work on the folder held in currentFile, and every path sent except the
 * download's goes through evsPath.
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
import com.seldetra.synchronizeultimate.settings.IdriveOAuthService;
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

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Client for an IDrive account (EVS API: form posts answered with XML). The account signs in with
 * its username/password ("usernamepassword1", plus the private key when one is set) or with an
 * OAuth 1.0a token ("oauth1"). getServerAddress names the server that takes the file calls.
 */
public class IDriveStorage extends RemoteClient {
    public static String localServerUrl = "http://localhost";
    public static String defaultApiKey = "YOUR_IDRIVE_API_KEY";
    public static String defaultApiSecret = "YOUR_IDRIVE_API_SECRET";

    /**
     * Used directly only by initialize for getServerAddress; every later call goes to serverUrl.
     */
    public static String apiBaseUrl = "https://evs.idrive.com/evs";

    String serverUrl = apiBaseUrl;

    /**
     * With a custom backend, key, secret and callback replace the defaults only when the account
     * value is non-empty.
     */
    public IDriveStorage(Context context, EventLogger el, DataRemoteaccounts account) {
        super(context, el, account);
        String key = defaultApiKey;
        String secret = defaultApiSecret;
        String callback = localServerUrl;
        if(this.account._api_custombackend1){
            if(!this.account._api_key.equals(""))
                key = this.account._api_key;
            if(!this.account._api_secret.equals(""))
                secret = this.account._api_secret;
            if(!this.account._api_callback1.equals(""))
                callback = this.account._api_callback1;
        }
        // The OAuth service is built for every connection type, because call and the download send
        // even username/password requests through oauth1Service.execute; it uses the base class's
        // client for HTTP.
        ServiceBuilder factory = new ServiceBuilder(key);
        factory.apiSecret(secret);
        factory.callback(callback);
        factory.httpClient(client);
        oauth1Service = factory.build(IdriveOAuthService.getInstance());
    }

    /**
     * Any other connection type, including usernamepassword1, is treated as form sign-in by login
     * and prepare.
     */
    boolean usesOAuth() {
        return account._connection_type.equals("oauth1");
    }

    // the sign-in fields every call carries (none with OAuth, where the request is signed instead)
    String[] login() {
        // An empty array makes the pair loops in prepare and in the upload add nothing, so OAuth
        // requests carry no uid or pwd.
        if (usesOAuth())
            return new String[0];
        // The array alternates name and value, so its length is always even (six with pvtkey, four
        // without), which the loops stepping by 2 rely on.
        if (!account._connection_encryption_key_private.equals(""))
            return new String[]{"uid", account._login_username, "pwd", account._login_password, "pvtkey", account._connection_encryption_key_private};
        return new String[]{"uid", account._login_username, "pwd", account._login_password};
    }

    /**
     * form is read in name/value pairs; an odd count makes form[i + 1] throw
     * ArrayIndexOutOfBoundsException.
     */
    OAuthRequest prepare(String url, String... form) throws Exception {
        // authenticate is called before every request is built, so it runs once per EVS call.
        authenticate();
        // The request is kept in tokenHolder rather than a local, so the upload can read its
        // headers and complete URL after prepare returns.
        tokenHolder = new OAuthRequest(Verb.POST, url);
        ParseUtils.applyCharset(this, tokenHolder);
        String[] login = login();
        for (int i = 0; i < login.length; i += 2)
            tokenHolder.addBodyParameter(login[i], login[i + 1]);
        for (int i = 0; i < form.length; i += 2)
            tokenHolder.addBodyParameter(form[i], form[i + 1]);
        // Signing comes last, after all body parameters are added; OAuth 1.0a signatures cover
        // form parameters, so adding one afterwards would break the signature.
        if (usesOAuth())
            oauth1Service.signRequest(oauth1Token, tokenHolder);
        return tokenHolder;
    }

    // posts one EVS call and returns its XML answer; an answer whose message is not SUCCESS throws
    DataNode call(String url, String... form) throws Exception {
        // Errors are raised at two levels: first the HTTP status, then the message attribute of
        // the root element of the parsed answer.
        Response response = oauth1Service.execute(prepare(url, form));
        if (!response.isSuccessful())
            throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());
        DataNode rootNode = JsonParser.parse(response.getBody());
        // A missing message attribute also throws, because "SUCCESS".equals(null) is false; desc,
        // or null, goes into the exception text.
        if (!"SUCCESS".equals(rootNode.getAttributes().get("message")))
            throw new Exception("Received error: " + rootNode.getAttributes().get("desc"));
        return rootNode;
    }

    // EVS paths have no trailing slash, except the root
    static String evsPath(String path) {
        // Only one trailing slash is removed, so "/docs/" becomes "/docs" and "/a//" becomes
        // "/a/". "/" stays as it is because its length is 1, and an empty string is returned
        // unchanged.
        if (path.length() > 1 && path.endsWith("/"))
            return path.substring(0, path.length() - 1);
        return path;
    }

    @Override
    public boolean initialize() throws Exception {
        DataNode rootNode = call(apiBaseUrl + "/getServerAddress");
        serverUrl = "https://" + rootNode.getAttributes().get("webApiServer") + "/evs";
        // Set only after the address call succeeded, because a throwing call leaves initialized
        // unchanged.
        initialized = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() throws Exception {
        return this.initialized;
    }

    @Override
    public boolean shutdown() throws Exception {
        // Errors from closing the service are swallowed, so shutdown always clears initialized and
        // returns true.
        try {
            oauth1Service.close();
        } catch (Exception e){}
        this.initialized = false;
        return true;
    }

    @Override
    public boolean isAvailable() throws Exception {
        // Never contacts the server: it closes oauth1Service, ignores any error and returns true.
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
        HashMap<String, String> quota = call(serverUrl + "/getAccountQuota").getAttributes();
        // Both values stay 0 if totalquota is missing or not a number; if totalquota parses but
        // usedquota fails, total keeps its value and used stays 0.
        long total = 0, used = 0;
        try {
            total = Long.parseLong(quota.get("totalquota"));
            used = Long.parseLong(quota.get("usedquota"));
        } catch (Exception ex) { }
        tmpA.add(createTitleInfo("Server data"));
        tmpA.add(createInfo("Server", serverUrl));
        tmpA.add(createInfo("Storage total", FileUtils.formatSize(total)));
        tmpA.add(createInfo("Storage used", FileUtils.formatSize(used)));
        // quota_total carries the raw byte count as text, next to the formatted rows meant for
        // display.
        tmpA.add(createInfoEntry("quota_total", "", total + "", false));
        return tmpA;
    }

    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        HashMap<String, DataRemoteaccountsFiles> listTmp = new HashMap<>();
        // The folder listed is currentFile, which the caller sets before calling.
        String path = currentFile.getPath();
        DataNode rootNode = call(serverUrl + "/browseFolder", "p", evsPath(path));
        for (DataNode item : rootNode.getChildNodes()) {
            try {
                // Only child nodes whose value is item become entries; any other children of the
                // answer are skipped.
                if (!item.getValue().equals("item"))
                    continue;
                HashMap<String, String> attributes = item.getAttributes();
                DataRemoteaccountsFiles tmpDataRemoteaccountsFiles = new DataRemoteaccountsFiles();
                // restype 0 is a folder, 1 a file
                if (attributes.get("restype").equals("0"))
                    tmpDataRemoteaccountsFiles.setIsDir(true);
                else
                    tmpDataRemoteaccountsFiles.setIsFile(true);
                // Size and date are optional: a missing or unparsable value leaves that field
                // unset instead of dropping the entry.
                try {
                    tmpDataRemoteaccountsFiles.setLength(Long.parseLong(attributes.get("size")));
                } catch (Exception ex){}
                try {
                    tmpDataRemoteaccountsFiles.setLastModified(ParseUtils.parseDate(attributes.get("lmd")).getTime());
                } catch (Exception ex){}
                tmpDataRemoteaccountsFiles.setHidden(false);
                tmpDataRemoteaccountsFiles.setReadable(true);
                // Folders get their path from appendPath and files from joinPath, both under the
                // listed path.
                if (tmpDataRemoteaccountsFiles.isDirectory())
                    tmpDataRemoteaccountsFiles.setPath(FileUtils.appendPath(path, attributes.get("resname")));
                else
                    tmpDataRemoteaccountsFiles.setPath(FileUtils.joinPath(path, attributes.get("resname")));
                tmpDataRemoteaccountsFiles.updateFromPath();
                // Entries are keyed by the built path, so a later item whose path equals an
                // earlier one replaces it.
                listTmp.put(tmpDataRemoteaccountsFiles.getPath(), tmpDataRemoteaccountsFiles);
            } catch (Exception e){
                Log.e("idrive error list", "err", e);
            }
        }
        return listTmp;
    }

    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canRead(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        // A non-directory throws; for a directory, any failure of the browse call, including a
        // non-SUCCESS answer, gives false.
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Check error: Not a directory.");
        try {
            call(serverUrl + "/browseFolder", "p", evsPath(dataRemoteaccountsFiles.getPath()));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Create directory error: Not a directory.");
        // Creates the folder named by the entry inside its parent path; a failure propagates from
        // call as an exception.
        call(serverUrl + "/createFolder", "p", evsPath(dataRemoteaccountsFiles.getParent()), "foldername", dataRemoteaccountsFiles.getName());
        return true;
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isFile())
            throw new Exception("Upload error: Not a file.");
        // The file goes into the current remote folder under its own name, as the multipart
        // field myfiles next to the sign-in fields and the folder.
        prepare(serverUrl + "/uploadFile");
        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        // The sign-in fields are added again as multipart parts, because the form parameters set
        // by prepare are dropped.
        String[] login = login();
        for (int i = 0; i < login.length; i += 2)
            multipartBuilder.addFormDataPart(login[i], login[i + 1]);
        multipartBuilder.addFormDataPart("p", evsPath(currentFile.getPath()));
        // The entry's path is the local file that is read and also the source of the MIME type;
        // only its name is sent as the remote file name, inside the folder p.
        multipartBuilder.addFormDataPart("myfiles", dataRemoteaccountsFiles.getName(), RequestBody.create(MediaType.parse(RemoteClient.getMimeType(dataRemoteaccountsFiles.getPath())), new File(dataRemoteaccountsFiles.getPath())));
        // The multipart body is wrapped together with progressListener.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(multipartBuilder.build(), progressListener);

        reportStartTime();
        Response res = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressRequestBody);
        // The listener is cleared once executeRaw returns, and reportEnd then records the file
        // length as the amount sent.
        progressRequestBody.setProgressListener(null);
        reportEnd(dataRemoteaccountsFiles.length());

        // The same two-level check as in call, done here because this request does not go through
        // call.
        if (!res.isSuccessful())
            throw new Exception("Received error code " + res.getCode() + ": " + res.getMessage());
        DataNode rootNode = JsonParser.parse(res.getBody());
        if (!"SUCCESS".equals(rootNode.getAttributes().get("message")))
            throw new Exception("Received error: " + rootNode.getAttributes().get("desc"));
        return true;
    }

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isFile())
            throw new Exception("Download error: Not a file.");
        // The path is sent unchanged, without evsPath. The answer is file bytes rather than XML,
        // so call is bypassed and only the HTTP status is checked.
        Response response = oauth1Service.execute(prepare(serverUrl + "/downloadFile", "p", dataRemoteaccountsFiles.getPath()));
        if (!response.isSuccessful())
            throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());

        // Opening the stream creates or truncates the destination before any byte is read.
        FileOutputStream fos = new FileOutputStream(toDataRemoteaccountsFiles.getPath());
        InputStream is = response.getStream();
        int len = 0;
        byte[] buf = new byte[1024];
        long last = new Date().getTime();
        long total = 0;
        // The expected total is the entry's recorded length and is used only for progress.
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
        // The final report gives total over total, so progress ends complete even when the
        // recorded length was different.
        if(hasListener())
            reportProgress(total, total);
        // An error while closing the network stream is ignored, but a failing fos.close still
        // throws.
        try {
            is.close();
        } catch (Exception e){}
        fos.close();
        return true;
    }

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {//delete
        // Deletes the item at the path; canDeleteFile uses this for both files and folders.
        call(serverUrl + "/deleteFile", "p", evsPath(dataRemoteaccountsFiles.getPath()));
        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        // deleteFile takes folders as well
        return canCreateFile(dataRemoteaccountsFiles);
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {//rename
        // Renames by sending the full old and new paths, both trimmed by evsPath, so it can also
        // move an item when the parent folders differ.
        call(serverUrl + "/renameFileFolder", "oldpath", evsPath(dataRemoteaccountsFiles.getPath()), "newpath", evsPath(toDataRemoteaccountsFiles.getPath()));
        return true;
    }

    @Override
    public boolean canVerify(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        // renameFileFolder takes folders as well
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
