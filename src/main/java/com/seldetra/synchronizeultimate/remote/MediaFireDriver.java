/*
 * Connects the sync framework's remote-client contract to MediaFire's REST API 1.5 by sending
 * query-string GET requests (and one multipart POST for uploads) through a ScribeJava service.
 * Every remote operation follows the same sequence: authenticate() to reuse or renew the session,
 * build the shared request field, signRequest() to append the session token and an MD5 signature,
 * execute, pass failures to checkResponseError(), then updateSecretKey() on the JSON reply. The
 * session token, secret key, server time and login timestamp are shared through settings, so the
 * signature stays valid only if every successful reply is passed to updateSecretKey() in the order
 * the replies arrive. Several overridden can* methods carry out the actual operation (delete,
 * download, upload, rename, create folder), while others just return true.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.settings.AppSettings;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Remote client for one MediaFire account; it depends on the settings, client, account,
 * currentFile and progress helpers inherited from RemoteClient.
 */
public class MediaFireDriver extends RemoteClient {

    //1.5 API
    public static String localUrl = "http://localhost";
    /**
     * Signing strips this prefix from the complete request URL, so it must stay the exact
     * scheme-and-host that apiUrl starts with.
     */
    public static String serverUrl = "https://www.mediafire.com";
    /**
     * Base for every endpoint path built below, such as apiUrl + "/file/delete.php".
     */
    public static String apiUrl = serverUrl + "/api/1.5";

    /**
     * An empty scope means the constructor skips ServiceBuilder.scope().
     */
    public static String defaultScope = "";
    /**
     * Also mixed into the SHA-1 login signature in authenticate(), even when a custom API key is
     * configured.
     */
    public static String defaultApiKey = "YOUR_MEDIAFIRE_API_KEY";
    /**
     * Sent as application_id at login and included in the login signature.
     */
    public static String applicationId = "YOUR_APPLICATION_ID";

    //custom api settings
    String apiKey = "", scope = "", callbackUrl = "";

    /**
     * Every operation builds its call in this single field, so calls on one instance must run one
     * at a time or they would overwrite each other's request.
     */
    OAuthRequest request = null;

    /**
     * Left null if the JVM has no SHA-1 provider; sha1Hex() then returns an empty string.
     */
    MessageDigest sha1Digest;
    /**
     * Left null if MD5 is unavailable; md5Hex() then returns an empty string.
     */
    MessageDigest md5Digest;

    /**
     * Starts from the built-in key, scope and localhost callback, then, when the account uses a
     * custom backend, replaces each one whose account field is non-empty.
     */
    public MediaFireDriver(Context contextv, EventLogger logger, DataRemoteaccounts accountv) {
        super(contextv, logger, accountv);

        // A missing algorithm is ignored here, so construction never fails because of it.
        try {
            sha1Digest = MessageDigest.getInstance("SHA-1");
        } catch(Exception e2) {

        }

        try {
            md5Digest = MessageDigest.getInstance("MD5");
        } catch(Exception e2) {

        }

        apiKey = defaultApiKey;
        scope = defaultScope;
        callbackUrl = localUrl;

        // Blank custom fields keep the defaults instead of wiping them.
        if (account._api_custombackend1) {
            if (!account._api_key.equals("")) apiKey = account._api_key;
            if (!account._api_scope1.equals("")) scope = account._api_scope1;
            if (!account._api_callback1.equals("")) callbackUrl = account._api_callback1;
            //the custom app id is read but not applied
            if (!account._api_appid1.equals("")) {
                String customAppId = account._api_appid1;
            }
        }

        // The service shares the inherited HTTP client, so closing either one in shutdown()
        // affects both.
        ServiceBuilder domainfactory = new ServiceBuilder(apiKey);
        domainfactory.apiKey(apiKey);
        if (!scope.equals(""))
            domainfactory.scope(scope);
        domainfactory.callback(callbackUrl);
        domainfactory.httpClient(client);
        oauth2Service = domainfactory.build(AppSettings.getApi());
    }

    /**
     * Converts each byte into two lowercase hex characters, high nibble first, by running the
     * inner loop twice per byte. For example, byte -1 gives k = -1, (k >>> 4) & 0xF = 15, which
     * becomes 97 + 5 = 'f', and then k & 0xF = 15, which gives another 'f', so the output is "ff".
     */
    private static String bytesToHex(byte[] paramArrayOfByte) {
        StringBuilder localStringBuilder = new StringBuilder();
        int i = paramArrayOfByte.length;
        for (int j = 0; ; j++) {
            if (j >= i)
                return localStringBuilder.toString();
            int k = paramArrayOfByte[j];
            int m = 0;
            // Masking after the unsigned shift discards the sign extension of negative bytes,
            // which keeps n between 0 and 15.
            int n = k >>> 4 & 0xF;
            while (true) {

                int i1;
                // Digits 0 to 9 map to '0' (48) onward and 10 to 15 map to 'a' (97) onward; for
                // example, n = 12 gives 97 + 2 = 'c'.
                if ((n < 0) || (n > 9))
                    i1 = 97 + (n - 10);
                else
                    i1 = n + 48;

                localStringBuilder.append((char) i1);
                n = k & 0xF;
                // m counts the nibbles done, so the loop exits after the low nibble of the current
                // byte.
                if (m >= 1)
                    break;
                m++;
            }
        }
    }

    /**
     * The session parameters go onto the request field, but every caller in this class passes that
     * same object, so they end up in the URL that gets signed. The signature is the MD5 hex of
     * (secret_key mod 256) + time + the URL path and query after serverUrl. For example, key 1000
     * gives "232" + time + "/api/1.5/user/get_info.php?...".
     */
    public OAuthRequest signRequest(OAuthRequest paramHttpRequest) throws Exception {
        request.addQuerystringParameter("response_format", "json");
        request.addQuerystringParameter("session_token", settings.getString("session_token", ""));

        long l = settings.getLong("secret_key", 0l);

        // The URL is read after the other parameters have been added, so they are covered by the
        // signature; that is why the signature must be the last parameter added.
        String str3 = paramHttpRequest.getCompleteUrl();
        String str1 = str3.substring(MediaFireDriver.serverUrl.length());
        String str2 = settings.getString("time", "");
        paramHttpRequest.addQuerystringParameter("signature", md5Hex(Long.toString(l % 256L) + str2 + str1));
        return paramHttpRequest;
    }

    /**
     * When the reply says new_key is "yes", advances the stored key with the multiplicative
     * generator key * 16807 mod 2147483647. For example, 2 becomes 33614. A reply without these
     * fields throws inside the try, and that exception is ignored, so the key stays unchanged.
     */
    public void updateSecretKey(JSONObject resp) throws Exception {
        try {
            String str1 = resp.getJSONObject("response").getString("new_key").trim();

            if (str1.equalsIgnoreCase("yes")) {
                long l = settings.getLong("secret_key", 0l);
                // A key of 0 or 1 is never advanced, which keeps the cleared value 0 as it is.
                if (l > 1L) {
                    l = l * 16807L % 2147483647L;
                    settings.putLong("secret_key", l);
                    String str2 = ">" + l + "<";
                }
            }

        } catch (Exception e) {

        }
    }


    @Override
    public boolean requiresAuthentication() throws Exception {

        return true;
    }

    @Override
    public boolean authenticate() throws Exception {
        if (oauth2Service == null)
            return false;

        String session_token = settings.getString("session_token", "");
        long secret_key = settings.getLong("secret_key", 0l);
        String time = settings.getString("time", "");
        long time_requested = settings.getLong("time_requested", 0l);

        boolean run = false;

        if (session_token.equals("") || time_requested < 1 || (time_requested + (8 * 60 * 1000)) < new Date().getTime())
            run = true;

        if (run) {

            request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/user/get_session_token.php");
            ParseUtils.applyCharset(this, request);

            request.addQuerystringParameter("email", account._login_username);
            request.addQuerystringParameter("password", account._login_password);
            request.addQuerystringParameter("application_id", MediaFireDriver.applicationId);
            request.addQuerystringParameter("token_version", "2");
            request.addQuerystringParameter("response_format", "json");
            // The login signature is the SHA-1 hex of email + password + application id + default
            // API key concatenated in that order.
            request.addQuerystringParameter("signature", sha1Hex(account._login_username + account._login_password + MediaFireDriver.applicationId + MediaFireDriver.defaultApiKey));
            Response response = oauth2Service.execute(request);
            int responseCode = response.getCode();
            String responseMsg = response.getMessage();
            if (!response.isSuccessful()) {
                throw new Exception("Received error code " + responseCode + ": " + responseMsg + ":" + response.getBody());
            }

            String responseBody = response.getBody();
            JSONObject jobj = new JSONObject(responseBody);
            session_token = jobj.getJSONObject("response").getString("session_token");
            secret_key = jobj.getJSONObject("response").getLong("secret_key");
            time = jobj.getJSONObject("response").getString("time");

            settings.putString("session_token", session_token);
            settings.putLong("secret_key", secret_key);
            settings.putString("time", time);
            // The local clock, not the server's time value, is what the 8-minute reuse check
            // compares against.
            settings.putLong("time_requested", new Date().getTime());
        }

        return true;
    }

    @Override
    public boolean isInitialized() throws Exception {
        return initialized;
    }

    @Override
    public boolean initialize() throws Exception {

        authenticate();

        request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/user/get_info.php");
        ParseUtils.applyCharset(this, request);
        signRequest(request);

        Response response = oauth2Service.execute(request);
        int responseCode = response.getCode();
        String responseMsg = response.getMessage();
        if (!response.isSuccessful()) {
            checkResponseError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMsg + ": " + response.getBody());
        }

        String responseBody = response.getBody();
        JSONObject jobj = new JSONObject(responseBody);
        // The first signed reply may rotate the secret key, so it has to be applied before the
        // next request is signed.
        updateSecretKey(jobj);

        initialized = true;
        return isInitialized();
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
    public boolean shutdown() throws Exception {

        try {
            oauth2Service.close();
        } catch (Exception e) {

        }
        try {
            client.close();
        } catch (Exception e) {

        }

        initialized = false;
        return true;
    }

    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

    @Override
    public boolean isPaused() throws Exception {
        return true;
    }

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles file1) throws Exception {

        DataRemoteaccountsFiles file1v = file1;

        if (!file1v.isFile()) throw new Exception("Delete error: Not a file.");

        authenticate();
        request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/file/delete.php");
        ParseUtils.applyCharset(this, request);
        {
            request.addQuerystringParameter("file_path", file1v.getPath());

        }
        signRequest(request);
        Response response = oauth2Service.execute(request);
        int responseCode = response.getCode();
        String responseMsg = response.getMessage();
        // checkResponseError() may reset and renew the session, but this call still throws, so the
        // caller has to retry the operation itself.
        if (!response.isSuccessful()) {
            checkResponseError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMsg + "->" + response.getBody());
        }

        String responseBody = response.getBody();
        JSONObject jobj = new JSONObject(responseBody);
        updateSecretKey(jobj);

        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles file1) throws Exception {

        DataRemoteaccountsFiles file1v = file1;

        if (file1v.isDirectory())
            return deleteDirectory(file1v);

        return canCreateFile(file1);
    }

    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles file1) throws Exception {
        return true;
    }

    @Override
    public boolean copyFile(DataRemoteaccountsFiles paramRemoteFile1, DataRemoteaccountsFiles paramRemoteFile2) throws Exception {
        DataRemoteaccountsFiles file1v = paramRemoteFile1;
        DataRemoteaccountsFiles file2v = paramRemoteFile2;

        //1v: the source
        //2v: the copy
        if (!file1v.isFile()) throw new Exception("Copy error: Not a file.");

        authenticate();
        request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/file/copy.php");
        ParseUtils.applyCharset(this, request);
        {
            request.addQuerystringParameter("file_path", file1v.getPath());
            // A root parent is expressed by leaving folder_path out.
            if (!file2v.getParent().equals("/"))
                request.addQuerystringParameter("folder_path", file2v.getParent());
        }
        signRequest(request);
        Response response = oauth2Service.execute(request);
        int responseCode = response.getCode();
        String responseMsg = response.getMessage();
        if (!response.isSuccessful()) {
            checkResponseError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMsg + "->" + response.getBody());
        }

        String responseBody = response.getBody();
        String wrappedBody = ">" + responseBody + "<";
        JSONObject jobj = new JSONObject(responseBody);
        updateSecretKey(jobj);

        if (!file1v.getName().equals(file2v.getName())) {
            //give the copy the target name
            String newQuickkey = jobj.getJSONObject("response").getJSONArray("new_quickkeys").getString(0);

            authenticate();
            request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/file/update.php");
            ParseUtils.applyCharset(this, request);
            {
                request.addQuerystringParameter("quick_key", newQuickkey);
                request.addQuerystringParameter("filename", file2v.getName());
                // The rename also sets the target's modification time on the copy.
                request.addQuerystringParameter("mtime", "" + file2v.lastModified());
            }
            signRequest(request);
            response = oauth2Service.execute(request);
            responseCode = response.getCode();
            responseMsg = response.getMessage();
            if (!response.isSuccessful()) {
                checkResponseError(response.getBody());
                throw new Exception("Received error code " + responseCode + ": " + responseMsg + "->" + response.getBody());
            }

            responseBody = response.getBody();
            updateSecretKey(new JSONObject(responseBody));
        }

        return true;
    }

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {


        String str3;
        DataRemoteaccountsFiles file1v = file1;
        DataRemoteaccountsFiles file2v = file2;

        //1v: the source
        //2v: the target
        if (!file1v.isFile()) throw new Exception("Download error: Not a file.");

        // An ID already stored on the entry avoids the extra get_info lookup.
        String quickkey = getFileKey(file1v);

        authenticate();
        request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/file/get_links.php");
        ParseUtils.applyCharset(this, request);
        {
            request.addQuerystringParameter("quick_key", quickkey);
            request.addQuerystringParameter("link_type", "direct_download");
        }
        signRequest(request);
        Response response = oauth2Service.execute(request);
        int responseCode = response.getCode();
        String responseMsg = response.getMessage();
        if (!response.isSuccessful()) {
            checkResponseError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMsg + "->" + response.getBody());
        }

        String responseBody = response.getBody();
        JSONObject jobj = new JSONObject(responseBody);
        updateSecretKey(jobj);

        // Only the first link entry is used.
        str3 = jobj.getJSONObject("response").getJSONArray("links").getJSONObject(0).getString("direct_download");

        authenticate();
        request = new OAuthRequest(Verb.GET, str3);
        ParseUtils.applyCharset(this, request);
        response = oauth2Service.execute(request);
        responseCode = response.getCode();
        responseMsg = response.getMessage();
        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + responseCode + ": " + responseMsg);
        }

        FileOutputStream os = new FileOutputStream(file2v.getPath());
        InputStream is = response.getStream();

        byte[] b = new byte[1024];
        int i;

        // With a listener attached, progress is reported at most once every 2 seconds, plus one
        // final report of filesize out of filesize so the listener reaches completion.
        if (hasListener()) {

            long lastProgress = new Date().getTime();
            // The total passed to reportProgress is file2v.length(), the length of the local
            // target entry.
            long filesize = file2v.length();
            long frominput = 0;
            reportFinishTime();
            while ((i = is.read(b)) != -1) {
                os.write(b, 0, i);
                frominput = frominput + i;
                if ((new Date().getTime() - 2000) > lastProgress) {
                    reportProgress(frominput, filesize);
                    lastProgress = new Date().getTime();
                }
            }
            reportElapsed(filesize);
            reportProgress(filesize, filesize);
        } else {
            reportFinishTime();
            while ((i = is.read(b)) != -1) {
                os.write(b, 0, i);
            }
            reportElapsed(file2v.length());
        }


        // The streams are closed only after a complete copy; an exception during the read loop
        // leaves them open.
        try {
            is.close();
        } catch (Exception e) {

        }
        try {
            os.flush();
        } catch (Exception e) {

        }
        try {
            os.close();
        } catch (Exception e) {

        }

        return true;
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {


        DataRemoteaccountsFiles file1v = file1;
        DataRemoteaccountsFiles file2v = file2;

        //1v: the old
        //2v: the new (name)
        if (!file1v.isFile()) throw new Exception("Rename error: Not a file.");

        authenticate();
        request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/file/update.php");
        ParseUtils.applyCharset(this, request);
        {
            request.addQuerystringParameter("file_path", file1v.getPath());
            request.addQuerystringParameter("filename", file2v.getName());
            request.addQuerystringParameter("mtime", "" + file2v.lastModified());

        }
        signRequest(request);
        Response response = oauth2Service.execute(request);
        int responseCode = response.getCode();
        String responseMsg = response.getMessage();
        if (!response.isSuccessful()) {
            checkResponseError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMsg + "->" + response.getBody());
        }

        String responseBody = response.getBody();
        JSONObject jobj = new JSONObject(responseBody);
        updateSecretKey(jobj);

        return true;
    }

    @Override
    public boolean canVerify(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        DataRemoteaccountsFiles file1v = file1;
        DataRemoteaccountsFiles file2v = file2;

        if (file1v.isDirectory())
            return renameDirectory(file1v, file2v);

        return canSyncFiles(file1v, file2v);
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles paramRemoteFile1, DataRemoteaccountsFiles paramRemoteFile2) throws Exception {
        return true;
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {
        return true;
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles file1) throws Exception {

        DataRemoteaccountsFiles file1v = file1;

        if (!file1v.isFile()) throw new Exception("Upload error: Not a file.");

        // The folder key comes from currentFile, not from the uploaded entry; an empty key leaves
        // out folder_key.
        String quickkey = getFileKey(currentFile);

        authenticate();
        request = new OAuthRequest(Verb.POST, MediaFireDriver.apiUrl + "/upload/simple.php");

        ParseUtils.applyCharset(this, request);
        ProgressRequestBody countingBody;
        {

            MultipartBody.Builder multiPartBuilder = new MultipartBody.Builder();
            multiPartBuilder.setType(MultipartBody.FORM);

            {
                MediaType contentType = MediaType.parse(RemoteClient.getMimeType(file1v.getPath()));
                // The form part is named "filename" and streams the file from disk, with the MIME
                // type guessed from its path.
                multiPartBuilder.addFormDataPart("filename", file1v.getName(), RequestBody.create(contentType, new File(file1v.getPath())));
            }
            MultipartBody multiPartBody = multiPartBuilder.build();

            // Wrapping the multipart body lets the listener follow bytes as they are written to
            // the network.
            countingBody = new ProgressRequestBody(multiPartBody, progressListener);

            request.addHeader("x-filename", encodePath(file1v.getName()));
            request.addHeader("x-filesize", "" + file1v.length());

            if (!quickkey.equals(""))
                request.addQuerystringParameter("folder_key", quickkey);
            request.addQuerystringParameter("action_on_duplicate", "replace");
            request.addQuerystringParameter("mtime", "" + file1v.lastModified());
        }
        // Signing happens after all query parameters are in place; the multipart body is not part
        // of the signed URL.
        signRequest(request);

        reportStartTime();
        // Sent through executeRaw with the signed URL and headers so that the counting body is
        // used in place of a ScribeJava payload.
        Response response = executeRaw(getAppId(), request.getHeaders(), request.getVerb(), request.getCompleteUrl(), countingBody);
        // Detaching the listener stops the body from reporting progress after the transfer is
        // over.
        countingBody.setProgressListener((ProgressListener) null);
        reportEnd(file1v.length());

        int responseCode = response.getCode();
        String responseMsg = response.getMessage();
        String responseBody = "";
        if (!response.isSuccessful()) {

            responseBody = "response:" + response.getBody();

            checkResponseError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMsg);
        }

        responseBody = response.getBody();
        JSONObject jobj = new JSONObject(responseBody);
        updateSecretKey(jobj);

        //little wait
        try {
            // Pauses for half a second after each successful upload before returning; an interrupt
            // only cuts the pause short.
            Thread.sleep(500);
        } catch (Exception e2) {

        }

        return true;
    }

    @Override
    public boolean canGetSize(DataRemoteaccountsFiles file1) throws Exception {

        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles file1) throws Exception {
        return true;
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles file1) throws Exception {
        return true;
    }

    @Override
    public boolean canCompare(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {

        return true;
    }

    @Override
    public boolean canRenameFile(DataRemoteaccountsFiles file1, DataRemoteaccountsFiles file2) throws Exception {

        return true;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles file1) throws Exception {

        return true;
    }

    @Override
    public boolean canRead(DataRemoteaccountsFiles file1) throws Exception {

        DataRemoteaccountsFiles file1v = file1;
        if (!file1v.isDirectory()) throw new Exception("Check error: Not a directory.");

        try {
            authenticate();
            request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/folder/get_info.php");
            ParseUtils.applyCharset(this, request);
            {
                request.addQuerystringParameter("folder_path", file1v.getPath());

            }
            signRequest(request);
            Response response = oauth2Service.execute(request);
            int responseCode = response.getCode();
            String responseMsg = response.getMessage();
            if (!response.isSuccessful()) {
                checkResponseError(response.getBody());
                return false;
            }

            String responseBody = response.getBody();
            JSONObject jobj = new JSONObject(responseBody);
            updateSecretKey(jobj);

        } catch (Exception e) {
            return false;
        }

        return true;
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles file1) throws Exception {

        DataRemoteaccountsFiles file1v = file1;

        if (!file1v.isDirectory()) throw new Exception("Create directory error: Not a directory.");

        authenticate();
        request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/folder/create.php");
        ParseUtils.applyCharset(this, request);
        {
            if (!file1v.getParent().equals("/"))
                request.addQuerystringParameter("parent_path", file1v.getParent());
            request.addQuerystringParameter("foldername", file1v.getName());
            request.addQuerystringParameter("action_on_duplicate", "replace");
            request.addQuerystringParameter("mtime", "" + file1v.lastModified());

        }
        signRequest(request);
        Response response = oauth2Service.execute(request);
        int responseCode = response.getCode();
        String responseMsg = response.getMessage();
        if (!response.isSuccessful()) {
            checkResponseError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMsg + "->" + response.getBody());
        }

        String responseBody = response.getBody();
        JSONObject jobj = new JSONObject(responseBody);
        updateSecretKey(jobj);

        return true;
    }

    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {

        HashMap<String, DataRemoteaccountsFiles> hashget = new HashMap<>();

        for (int ii = 0; ii <= 1; ii++) {//first all folders, then all files

            String fullUrl = MediaFireDriver.apiUrl + "/folder/get_content.php";

            authenticate();
            request = new OAuthRequest(Verb.GET, fullUrl);
            ParseUtils.applyCharset(this, request);
            {
                // The root folder is listed by sending no folder_path.
                if (!currentFile.getPath().equals("/"))
                    request.addQuerystringParameter("folder_path", "" + currentFile.getPath());

                if (ii == 0)
                    request.addQuerystringParameter("content_type", "folders");
                else
                    request.addQuerystringParameter("content_type", "files");

                // The API is asked only for shallow details on each entry.
                request.addQuerystringParameter("details", "shallow");

            }
            signRequest(request);
            Response response = oauth2Service.execute(request);
            int responseCode = response.getCode();
            String responseMsg = response.getMessage();
            if (!response.isSuccessful()) {
                checkResponseError(response.getBody());
                throw new Exception("Received error code " + responseCode + ": " + responseMsg + "->" + response.getBody());
            }

            String responseBody = response.getBody();
            JSONObject jobj = new JSONObject(responseBody);
            updateSecretKey(jobj);

            JSONArray objarray;
            if (ii == 0)
                objarray = jobj.getJSONObject("response").getJSONObject("folder_content").getJSONArray("folders");
            else
                objarray = jobj.getJSONObject("response").getJSONObject("folder_content").getJSONArray("files");

            for (int i = 0; i < objarray.length(); i++) {
                JSONObject itemObj = objarray.getJSONObject(i);
                try {
                    DataRemoteaccountsFiles item = new DataRemoteaccountsFiles();
                    {
                        if (ii == 0) {
                            item.setName(itemObj.getString("name"));
                            // The server key is stored as the item ID so that getFileKey() can
                            // skip a lookup later.
                            item.setID(itemObj.getString("folderkey"));
                            item.setReadable(true);
                        } else {
                            item.setName(itemObj.getString("filename"));
                            item.setID(itemObj.getString("quickkey"));
                            // Missing optional fields leave the item's defaults in place instead
                            // of dropping the item.
                            try {
                                item.setContentType(itemObj.getString("mimetype"));
                            } catch (Exception e) {

                            }
                            try {
                                item.setLength(itemObj.getLong("size"));
                            } catch (Exception e) {

                            }
                            try {
                                item.setHash(itemObj.getString("hash"));
                            } catch (Exception e) {

                            }
                            try {
                                int permission = itemObj.getInt("permissions");


                                // Value 0 marks the item read-only, and values 1 and 2 both mark
                                // it readable and writable; any other value leaves the flags
                                // untouched.
                                if (permission == 0) {
                                    item.setReadable(true);
                                    item.setWritable(false);
                                } else if (permission == 1) {
                                    item.setReadable(true);
                                    item.setWritable(true);
                                } else if (permission == 2) {
                                    item.setReadable(true);
                                    item.setWritable(true);
                                }

                            } catch (Exception e2) {

                            }

                        }

                        try {
                            item.setCreatedTime(ParseUtils.parseDate(itemObj.getString("created")).getTime());
                        } catch (Exception e) {

                        }

                        item.setHidden(false);

                        try {
                            if (ii == 0) item.setIsDir(true);
                            else item.setIsFile(true);
                        } catch (Exception e) {

                        }

                        // Fallback for an item whose type flag could not be set, so every stored
                        // entry is a file or a directory.
                        if (!item.isFile() && !item.isDirectory())
                            item.setIsFile(true);

                        // Directory paths are built with appendPath and file paths with joinPath,
                        // and the resulting path is also the map key, so a later entry with the
                        // same path replaces an earlier one.
                        item.setPath(item.isDirectory() ? FileUtils.appendPath(currentFile.getPath(), item.getName()) : FileUtils.joinPath(currentFile.getPath(), item.getName()));
                        hashget.put(item.getPath(), item);
                    }
                } catch (Exception e) {
                    Log.e("drive error list", "err", e);
                }
            }
        }
        return hashget;
    }

    @Override
    public boolean canMoveFile(DataRemoteaccountsFiles paramRemoteFile1, DataRemoteaccountsFiles paramRemoteFile2) throws Exception {
        return true;
    }

    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> list = new ArrayList<DataOther>();

        authenticate();
        request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/user/get_info.php");
        ParseUtils.applyCharset(this, request);
        signRequest(request);
        Response response = oauth2Service.execute(request);
        int responseCode = response.getCode();
        String responseMsg = response.getMessage();
        if (!response.isSuccessful()) {
            checkResponseError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMsg + ": " + response.getBody());
        }

        String responseBody = response.getBody();
        JSONObject jobj = new JSONObject(responseBody);
        updateSecretKey(jobj);
        jobj = jobj.getJSONObject("response");
        jobj = jobj.getJSONObject("user_info");
        list.add(RemoteClient.createTitleInfo("Server data"));
        list.add(RemoteClient.createInfo("Email", "" + jobj.getString("email")));
        list.add(RemoteClient.createInfo("Display name", "" + jobj.getString("display_name")));
        list.add(RemoteClient.createInfo("Created", "" + jobj.getString("created")));

        // A missing storage field counts as 0, so free space may then equal the total or go
        // negative.
        long storage_total = 0, used_storage = 0;
        try {
            storage_total = jobj.getLong("storage_limit");
        } catch (Exception e) {
        }
        try {
            used_storage = jobj.getLong("used_storage_size");
        } catch (Exception e) {
        }

        // For example, a limit of 10000 and usage of 3000 give a free value of 7000.
        long freeSpace = storage_total - used_storage;

        list.add(RemoteClient.createInfo("Storage total", FileUtils.formatSize(storage_total)));
        list.add(RemoteClient.createInfoEntry("quota_total", "", "" + storage_total, false));
        list.add(RemoteClient.createInfo("Storage free", FileUtils.formatSize(freeSpace)));
        list.add(RemoteClient.createInfoEntry("quota_free", "", "" + freeSpace, false));
        list.add(RemoteClient.createInfo("Storage used", FileUtils.formatSize(used_storage)));
        list.add(RemoteClient.createInfoEntry("quota_used", "", "" + used_storage, false));

        return list;
    }

    /**
     * Deletes a remote folder by path through folder/delete.php, and throws if the entry is not a
     * directory.
     */
    public boolean deleteDirectory(DataRemoteaccountsFiles paramRemoteFile1) throws Exception {
        DataRemoteaccountsFiles file1v = paramRemoteFile1;

        //1v: the directory
        if (!file1v.isDirectory()) throw new Exception("Delete error: Not a directory.");

        authenticate();
        request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/folder/delete.php");
        ParseUtils.applyCharset(this, request);
        {
            request.addQuerystringParameter("folder_path", file1v.getPath());

        }
        signRequest(request);
        Response response = oauth2Service.execute(request);
        int responseCode = response.getCode();
        String responseMsg = response.getMessage();
        if (!response.isSuccessful()) {
            checkResponseError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMsg + "->" + response.getBody());
        }

        String responseBody = response.getBody();
        JSONObject jobj2 = new JSONObject(responseBody);
        updateSecretKey(jobj2);

        return true;
    }

    /**
     * Renames a remote folder in place, taking the new folder name and modification time from the
     * second entry.
     */
    public boolean renameDirectory(DataRemoteaccountsFiles paramRemoteFile1, DataRemoteaccountsFiles paramRemoteFile2) throws Exception {
        DataRemoteaccountsFiles file1v = paramRemoteFile1;
        DataRemoteaccountsFiles file2v = paramRemoteFile2;

        //1v: the old
        //2v: the new (name)
        if (!file1v.isDirectory()) throw new Exception("Rename error: Not a directory.");

        authenticate();
        request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/folder/update.php");
        ParseUtils.applyCharset(this, request);
        {
            request.addQuerystringParameter("folder_path", file1v.getPath());
            request.addQuerystringParameter("foldername", file2v.getName());
            request.addQuerystringParameter("mtime", "" + file2v.lastModified());
        }
        signRequest(request);
        Response response = oauth2Service.execute(request);
        int responseCode = response.getCode();
        String responseMsg = response.getMessage();
        if (!response.isSuccessful()) {
            checkResponseError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMsg + "->" + response.getBody());
        }

        String responseBody = response.getBody();
        JSONObject jobj2 = new JSONObject(responseBody);
        updateSecretKey(jobj2);

        return true;
    }

    /**
     * Returns the lowercase MD5 hex of the UTF-8 text, which is 32 characters for the 16-byte
     * digest, or an empty string if hashing fails.
     */
    public String md5Hex(String paramString) {
        String str = "";
        try {
            str = bytesToHex(this.md5Digest.digest(paramString.getBytes("UTF-8")));
        } catch (Exception e) {

        }
        return str;
    }

    /**
     * Returns the lowercase SHA-1 hex of the UTF-8 text, which is 40 characters for the 20-byte
     * digest, or an empty string if hashing fails.
     */
    public String sha1Hex(String paramString) {
        String str = "";
        try {
            str = bytesToHex(this.sha1Digest.digest(paramString.getBytes("UTF-8")));
        } catch (Exception e) {

        }
        return str;
    }

    /**
     * When the body reports result "Error", drops the stored session and logs in again right away
     * so that the next request is signed with fresh values. A body that cannot be parsed, or a
     * failed re-login, is ignored.
     */
    public void checkResponseError(String response) throws Exception {
        try {

            JSONObject jobj = new JSONObject(response);

            if (jobj.getJSONObject("response").getString("result").equals("Error")) {
                clearSession();
                authenticate();
            }

        } catch (Exception error) {

        }
    }

    /**
     * Resetting time_requested to 0 is enough on its own to make the next authenticate() log in
     * again; the key reset to 0 also stops updateSecretKey() from advancing it.
     */
    public void clearSession() {

        settings.putString("session_token", "");
        settings.putLong("secret_key", 0l);
        settings.putString("time", "");
        settings.putLong("time_requested", 0l);

    }

    /**
     * Looks up the server key for a path: files use file/get_info and return quickkey, and any
     * other entry uses folder/get_info and returns folderkey.
     */
    public String fetchEntryKey(DataRemoteaccountsFiles file1) throws Exception {
        String str3;
        DataRemoteaccountsFiles locRemoteFile = file1;
        if (locRemoteFile.isFile()) {

            authenticate();
            request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/file/get_info.php");
            ParseUtils.applyCharset(this, request);
            {
                request.addQuerystringParameter("file_path", locRemoteFile.getPath());
            }
            signRequest(request);
            Response response = oauth2Service.execute(request);
            int responseCode = response.getCode();
            String responseMsg = response.getMessage();
            if (!response.isSuccessful()) {
                checkResponseError(response.getBody());
                throw new Exception("Received error code " + responseCode + ": " + responseMsg + "->" + response.getBody());
            }

            String responseBody = response.getBody();
            String wrappedBody = ">" + responseBody + "<";
            JSONObject jobj = new JSONObject(responseBody);
            updateSecretKey(jobj);

            str3 = jobj.getJSONObject("response").getJSONObject("file_info").getString("quickkey");
        } else {
            authenticate();
            request = new OAuthRequest(Verb.GET, MediaFireDriver.apiUrl + "/folder/get_info.php");
            ParseUtils.applyCharset(this, request);
            {
                request.addQuerystringParameter("folder_path", locRemoteFile.getPath());

            }
            signRequest(request);
            Response response = oauth2Service.execute(request);
            int responseCode = response.getCode();
            String responseMsg = response.getMessage();
            if (!response.isSuccessful()) {
                checkResponseError(response.getBody());
                throw new Exception("Received error code " + responseCode + ": " + responseMsg + "->" + response.getBody());
            }

            String responseBody = response.getBody();
            String wrappedBody = ">" + responseBody + "<";
            JSONObject jobj = new JSONObject(responseBody);
            updateSecretKey(jobj);

            str3 = jobj.getJSONObject("response").getJSONObject("folder_info").getString("folderkey");
        }

        return str3;
    }

    /**
     * Returns the entry's stored ID when it has one and otherwise asks the server. The fetched key
     * is not saved on the entry, so repeated calls fetch it again.
     */
    public String getFileKey(DataRemoteaccountsFiles file1) throws Exception {
        if (!(file1.getID().equals("")))
            return (file1.getID());

        return fetchEntryKey(file1);
    }
}
