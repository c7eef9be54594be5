/*
 * Implements a remote-storage client over an HTTP JSON API that exposes a three-level tree:
 * devices, then the services on a device, then the files and folders inside a service. Each path
 * maps to an ID list of device id, service id and file id. resolveIds builds that list by walking
 * the path one level at a time through listFiles. Every operation builds a request in the
 * inherited tokenHolder, appends the session token with addToken and executes it through
 * oauth2Service; on failure it passes the response body to checkError before throwing a generic
 * error. initialize must run first: it stores the token that later requests carry and sets
 * initialized, which also keeps the paging loop in listFolder and the polling loop in waitForCopy
 * running.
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

import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import okhttp3.RequestBody;
import okhttp3.MediaType;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import com.github.scribejava.core.builder.ServiceBuilder;

/**
 * Relies on inherited fields tokenHolder, oauth2Service, client, initialized, account and
 * currentFile; each request method replaces tokenHolder with a new request before filling it, so
 * no request state carries over between calls.
 */
public class PogoplugProvider extends RemoteClient {

    /**
     * Base URL for account-level calls (loginUser, getUser, listDevices, listServices); calls on
     * files use getBaseUrl, which prefers the URL a service reported about itself.
     */
    public static String apiUrl = "https://service.pogoplug.com/svc/api/";
    /**
     * Fallback used by getBaseUrl when an entry carries no URL of its own, for example a device
     * entry, which listDevices never gives a URL.
     */
    public static String defaultUrl = "https://service.pogoplug.com/svc/api/";
    /**
     * Empty until initialize stores the server's valtoken; it is then sent as a query parameter by
     * addToken and also embedded in the download and upload paths.
     */
    public String validToken = "";

    /**
     * Builds the request service on the inherited HTTP client, so closing client in shutdown also
     * affects every request made through oauth2Service.
     */
    public PogoplugProvider(Context context, EventLogger cMainLog, DataRemoteaccounts cRemoteAccounts) {
        super(context, cMainLog, cRemoteAccounts);

        ServiceBuilder builder = new ServiceBuilder("a");
        builder.apiKey("a");
        builder.callback("b");
        builder.httpClient(client);

        oauth2Service = builder.build(AppSettings.getApi());

    }

    /**
     * Appends the session token as the valtoken query parameter to tokenHolder; every caller
     * passes tokenHolder itself, so the parameter lands on the request being built and the
     * returned object is that same request.
     */
    public OAuthRequest addToken(OAuthRequest req) throws Exception {
        tokenHolder.addQuerystringParameter("valtoken", validToken);
        return req;
    }

    /**
     * Asks the server to create an entry of type 0 named filename under the given device and
     * service, and returns the new entry's fileid read from the file object in the response;
     * callers use this id as the target of a copy or upload.
     */
    public String createFile(String apiUrl, String deviceid, String serviceid, String parentid, String filename) throws Exception {
        tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "createFile");
        tokenHolder = ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("deviceid", deviceid);
        tokenHolder.addQuerystringParameter("serviceid", serviceid);
        // A blank parentid omits the parameter entirely, which places the new entry directly under
        // the service; callers pass "" when the parent has only two IDs.
        if (!parentid.trim().equals(""))
            tokenHolder.addQuerystringParameter("parentid", parentid.trim());
        tokenHolder.addQuerystringParameter("filename", filename);
        // Type 0 is used here for file entries, while canWrite2 sends type 1, the same value
        // listFolder reads back as a directory.
        tokenHolder.addQuerystringParameter("type", "0");
        tokenHolder = addToken(tokenHolder);

        Response response = oauth2Service.execute(tokenHolder);
        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        // checkError runs first so a structured server error (ecode and message) wins; only when
        // none can be parsed is the generic exception with the HTTP code and body thrown.
        if (!response.isSuccessful()) {
            checkError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMessage + "->" + response.getBody());
        }
        String os = response.getBody();

        JSONObject tt = new JSONObject(os);
        // A body without a file object or fileid throws a JSONException, so the caller never
        // receives a null id.
        return tt.getJSONObject("file").getString("fileid");
    }

    @Override
    public boolean isAvailable() throws Exception {
        try {
            oauth2Service.close();
        } catch (Exception ee) {
        }
        try {
            client.close();
        } catch (Exception ee) {
        }
        return true;
    }

    @Override
    public boolean copyFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        source = resolveIds(source);

        // dest itself does not exist yet and cannot be resolved by path, so a directory entry for
        // its parent is built and resolved instead; its device and service IDs and optional folder
        // id locate the new entry.
        DataRemoteaccountsFiles dest2 = new DataRemoteaccountsFiles();
        dest2.setIsDir(true);
        dest2.setIsFile(false);
        dest2.updateFromPath(dest.getParent());
        dest2 = resolveIds(dest2);

        String newID = null;

        // A parent at service level resolves to two IDs and gets a blank parentid, so the file
        // lands at the service root; a deeper parent supplies its own file id as the third
        // element.
        if (dest2.getIDs().size() > 2)
            newID = createFile(getBaseUrl(source), dest2.getIDs().get(0), dest2.getIDs().get(1), dest2.getIDs().get(2), dest.getName());
        else
            newID = createFile(getBaseUrl(source), dest2.getIDs().get(0), dest2.getIDs().get(1), "", dest.getName());

        // The copy request is sent to the source's base URL even though the destination may be on
        // another device or service; the dst parameters name the target.
        tokenHolder = new OAuthRequest(Verb.GET, getBaseUrl(source) + "copyFile");
        tokenHolder = ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("deviceid", source.getIDs().get(0));
        tokenHolder.addQuerystringParameter("serviceid", source.getIDs().get(1));
        tokenHolder.addQuerystringParameter("fileid", source.getIDs().get(2));
        tokenHolder.addQuerystringParameter("dstdeviceid", dest2.getIDs().get(0));
        tokenHolder.addQuerystringParameter("dstserviceid", dest2.getIDs().get(1));
        tokenHolder.addQuerystringParameter("dstfileid", newID);
        tokenHolder = addToken(tokenHolder);

        Response response = oauth2Service.execute(tokenHolder);
        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        if (!response.isSuccessful()) {
            checkError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMessage + "->" + response.getBody());
        }
        String result = response.getBody();

        JSONObject o = new JSONObject(result);
        String progressid = o.getString("progressid");
        // The polling interval grows with the source length: 1500 keeps 500 ms, 5000 passes the
        // first threshold and gives 1200 ms, 50000 passes both and gives 2000 ms.
        int waitMs = 500;
        if (source.length() > 2000)
            waitMs = 1200;
        if (source.length() > 20000)
            waitMs = 2000;

        // Progress is polled with the source's device and service IDs plus the progressid the copy
        // request returned.
        boolean retVal = waitForCopy(getBaseUrl(source), source.getIDs().get(0), source.getIDs().get(1), progressid, waitMs);
        return retVal;
    }

    /**
     * Polls transferProgress every waitMs milliseconds until the server reports completion or
     * initialized turns false, forwarding copied and total sizes to the listener in between.
     */
    public boolean waitForCopy(String apiUrl, String deviceid, String serviceid, String progressid, int waitMs) throws Exception {
        try {
            // shutdown clears initialized, which ends this loop at the next check instead of
            // polling indefinitely.
            while (initialized) {
                try {
                    // Sleeping before the first poll gives the server time to register the
                    // transfer; an interrupted sleep just moves on to the next poll.
                    Thread.sleep(waitMs);
                } catch (Exception ee) {
                }

                tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "transferProgress");
                tokenHolder = ParseUtils.applyCharset(this, tokenHolder);
                tokenHolder.addQuerystringParameter("deviceid", deviceid);
                tokenHolder.addQuerystringParameter("serviceid", serviceid);
                tokenHolder.addQuerystringParameter("progressid", progressid);
                tokenHolder = addToken(tokenHolder);

                Response response = oauth2Service.execute(tokenHolder);
                int responseCode = response.getCode();
                String responseMessage = response.getMessage();
                if (!response.isSuccessful()) {
                    checkError(response.getBody());
                    throw new Exception("Received error code " + responseCode + ": " + responseMessage + "->" + response.getBody());
                }
                String os = response.getBody();
                JSONObject tt = new JSONObject(os);

                // Any of three signals ends the wait: done equal to "1", a totalsize of "0" or a
                // filecount of 0; the listener then receives 100 of 100 so its display reaches the
                // end.
                if (tt.getString("done").trim().equals("1") || tt.getString("totalsize").trim().equals("0") || tt.getInt("filecount") == 0) {
                    if (hasListener())
                        reportProgress(100, 100);
                    break;
                } else {
                    if (hasListener())
                        try {
                            // Progress is reported as bytes copied against total bytes; a response
                            // lacking either field only skips this report and polling continues.
                            reportProgress(tt.getLong("copiedsize"), tt.getLong("totalsize"));
                        } catch (Exception eef) {
                        }
                }
            }
        } catch (Exception eef) {
        }
        return true;
    }

    @Override
    public boolean canRead(DataRemoteaccountsFiles file) throws Exception {
        if (!file.isDirectory())
            throw new Exception("Check error: Not a directory.");

        return exists(file);
    }

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        if (!source.isFile())
            throw new Exception("Download error: Not a file.");

        source = resolveIds(source);

        // The download URL carries the token, all three IDs, the segment dl and the escaped name
        // in its path, so no query parameters or addToken call are needed; the source must resolve
        // to three IDs.
        tokenHolder = new OAuthRequest(Verb.GET, getBaseUrl(source) + "files/" + validToken + "/" + source.getIDs().get(0) + "/" + source.getIDs().get(1) + "/" + source.getIDs().get(2) + "/dl/" + escapeChars(source.getName()));
        tokenHolder = ParseUtils.applyCharset(this, tokenHolder);

        Response response = oauth2Service.execute(tokenHolder);
        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        if (!response.isSuccessful()) {
            checkError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMessage);
        }

        // Opening the output stream creates the local file or truncates an existing one before any
        // data arrives.
        FileOutputStream fop = new FileOutputStream(dest.getPath());
        InputStream inputStream = response.getStream();

        byte[] buffer = new byte[1024];
        int read;
        long progress = 0;

        if (hasListener()) {
            long last_time = new Date().getTime();

            // The size used for progress comes from dest's recorded length, so the reported
            // percentage is only as accurate as that value.
            long maxsize = dest.length();

            reportFinishTime();

            while ((read = inputStream.read(buffer)) != -1) {
                fop.write(buffer, 0, read);
                progress = progress + (long) read;

                // report progress at most every two seconds
                if ((new Date().getTime() - 2000) > last_time) {
                    // progress counts bytes actually written; with a 2000 ms gate, a ten-second
                    // download produces about five intermediate reports.
                    reportProgress(progress, maxsize);
                    last_time = new Date().getTime();
                }
            }

            // After the stream ends, the elapsed time is recorded and a final full-size report is
            // sent so the listener ends at 100 percent even if the last timed report was skipped.
            reportElapsed(maxsize);
            reportProgress(maxsize, maxsize);
        } else {
            reportFinishTime();

            while ((read = inputStream.read(buffer)) != -1) {
                fop.write(buffer, 0, read);
            }

            // Without a listener the data is copied unreported, and only the elapsed time is
            // recorded at the end.
            reportElapsed(dest.length());
        }

        // Each close step has its own try so a failure closing the input stream does not stop the
        // output file from being flushed and closed.
        try {
            inputStream.close();
        } catch (Exception ee) {
        }
        try {
            fop.flush();
        } catch (Exception ee) {
        }
        try {
            fop.close();
        } catch (Exception ee) {
        }


        return true;
    }

    @Override
    public boolean initialize() throws Exception {
        tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "loginUser");
        tokenHolder = ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("email", account._login_username);
        tokenHolder.addQuerystringParameter("password", account._login_password);

        Response response = oauth2Service.execute(tokenHolder);
        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        if (!response.isSuccessful()) {
            checkError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMessage);
        }
        String result = response.getBody();

        JSONObject os = new JSONObject(result);
        // A response without valtoken throws here, before initialized is set, so a failed login
        // leaves the client uninitialized.
        validToken = os.getString("valtoken");

        initialized = true;
        return isInitialized();
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles file) throws Exception {
        if (!file.isDirectory())
            throw new Exception("Create directory error: Not a directory.");

        // Paths of two parts or fewer are device or service entries, which the listings mark as
        // not writable; for example "/dev/svc" is refused, while "/dev/svc/new" creates "new" at
        // the root of service svc.
        if (file.getPathPartAmount() <= 2)
            throw new Exception("Creat dir here not allowed.");

        // The clone keeps file's other fields, and only its path is replaced by the parent's, so
        // the parent is resolved by walking its own path.
        DataRemoteaccountsFiles parent = (DataRemoteaccountsFiles) file.clone();
        parent.setIsDir(true);
        parent.setIsFile(false);
        parent.updateFromPath(file.getParent());

        parent = resolveIds(parent);

        tokenHolder = new OAuthRequest(Verb.GET, getBaseUrl(parent) + "createFile");
        tokenHolder = ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("deviceid", parent.getIDs().get(0));
        tokenHolder.addQuerystringParameter("serviceid", parent.getIDs().get(1));
        // A parent at service level has just two IDs and sends no parentid, which places the
        // directory directly under the service.
        if (parent.getIDs().size() > 2)
            tokenHolder.addQuerystringParameter("parentid", parent.getIDs().get(2));
        tokenHolder.addQuerystringParameter("filename", file.getName());
        tokenHolder.addQuerystringParameter("type", "1");
        tokenHolder = addToken(tokenHolder);

        Response response = oauth2Service.execute(tokenHolder);
        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        if (!response.isSuccessful()) {
            checkError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMessage + "->" + response.getBody());
        }
        String result = response.getBody();

        // Parsing the body makes a non-JSON success response fail with an exception instead of
        // being reported as created.
        JSONObject o = new JSONObject(result);

        return true;
    }

    @Override
    public boolean canMoveFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        if (source == null || source.getPathPartAmount() > 2)
            if (dest == null || dest.getPathPartAmount() > 2)
                return true;
            else
                return false;
        else
            return false;
    }

    @Override
    public boolean shutdown() throws Exception {
        try {
            oauth2Service.close();
        } catch (Exception ee) {
        }
        try {
            client.close();
        } catch (Exception ee) {
        }
        initialized = false;
        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles file) throws Exception {
        if (file.isDirectory())
            return deleteDirectory(file);
        else
            return canCreateFile(file);
    }

    @Override
    public boolean canRenameFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        if ((source == null || source.getPathPartAmount() > 2)
                && (dest == null || dest.getPathPartAmount() > 2))
            return true;
        else
            return false;
    }

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles file) throws Exception {
        file = resolveIds(file);

        tokenHolder = new OAuthRequest(Verb.GET, getBaseUrl(file) + "removeFile");
        tokenHolder = ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("deviceid", file.getIDs().get(0));
        tokenHolder.addQuerystringParameter("serviceid", file.getIDs().get(1));
        tokenHolder.addQuerystringParameter("fileid", file.getIDs().get(2));
        tokenHolder = addToken(tokenHolder);

        Response response = oauth2Service.execute(tokenHolder);
        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        if (!response.isSuccessful()) {
            checkError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMessage + "->" + response.getBody());
        }
        response.getBody();

        return true;
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles source) throws Exception {
        return true;
    }

    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        return listFiles(resolveIds(currentFile));
    }

    /**
     * Turns the server's error body into an exception of the form "ecode: message" when it
     * contains an HB-EXCEPTION object; if the body is not JSON or lacks that object, the method
     * returns normally and the caller throws its generic error.
     */
    public void checkError(String result) throws Exception {
        String errorString = "";
        try {
            JSONObject o = new JSONObject(result);
            if (o.getJSONObject("HB-EXCEPTION") != null) {
                errorString = o.getJSONObject("HB-EXCEPTION").getString("ecode") + ": " + o.getJSONObject("HB-EXCEPTION").getString("message");
            }
        } catch (Exception ee) {
        }
        // errorString stays empty unless both ecode and message were read, so a partial error
        // object never produces a half-filled message.
        if (!errorString.equals("")) {
            throw new Exception(errorString);
        }
    }

    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles file) throws Exception {
        return true;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles file) throws Exception {
        if (file == null || file.getPathPartAmount() > 2)
            return true;
        return false;
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        if (source == null || source.getPathPartAmount() > 2)
            if (dest == null || dest.getPathPartAmount() > 2)
                return true;
            else
                return false;
        else
            return false;

    }

    @Override
    public boolean canGetSize(DataRemoteaccountsFiles file) throws Exception {
        if (file == null || file.getPathPartAmount() > 2)
            return true;
        return false;
    }

    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> infoL = new ArrayList<DataOther>();

        tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "getUser");
        tokenHolder = ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder = addToken(tokenHolder);

        Response response = oauth2Service.execute(tokenHolder);
        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        if (!response.isSuccessful()) {
            checkError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMessage + ": " + response.getBody());
        }
        String result = response.getBody();
        JSONObject tt = new JSONObject(result).getJSONObject("user");

        infoL.add(createTitleInfo("Server data"));
        // Email, screen name and user ID are required: a missing field throws and the whole info
        // list fails.
        infoL.add(createInfo("Email", "" + tt.getString("email")));
        infoL.add(createInfo("Screen name", "" + tt.getString("screenname")));
        infoL.add(createInfo("User ID", "" + tt.getString("userid")));

        // Locale, origin and purpose are optional; each missing field is simply left out of the
        // list.
        try {
            infoL.add(createInfo("Locale", "" + tt.getString("locale")));
        } catch (Exception ee) {
        }
        try {
            infoL.add(createInfo("Origin", "" + tt.getString("origin")));
        } catch (Exception ee) {
        }
        try {
            infoL.add(createInfo("Purpose", "" + tt.getString("purpose")));
        } catch (Exception ee) {
        }

        return infoL;
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles file) throws Exception {
        if (file != null && file.isDirectory() && file.getPathPartAmount() == 0)
            return false;
        if (file != null && file.isFile() && file.getPathPartAmount() <= 1)
            return false;
        return true;
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles source) throws Exception {
        if (!source.isFile())
            throw new Exception("Upload error: Not a file.");

        // The target folder is currentFile, not source's parent; a folder at service level has two
        // IDs and gets a blank parentid in createFile.
        DataRemoteaccountsFiles parent = resolveIds(currentFile);
        String ID = null;

        if (parent.getIDs().size() > 2)
            ID = createFile(getBaseUrl(parent), parent.getIDs().get(0), parent.getIDs().get(1), parent.getIDs().get(2), source.getName());
        else
            ID = createFile(getBaseUrl(parent), parent.getIDs().get(0), parent.getIDs().get(1), "", source.getName());

        // The PUT path mirrors the download path, but with the id of the entry just created, so
        // the upload fills that entry instead of creating another.
        tokenHolder = new OAuthRequest(Verb.PUT, getBaseUrl(parent) + "files/" + validToken + "/" + parent.getIDs().get(0) + "/" + parent.getIDs().get(1) + "/" + ID + "/dl/" + escapeChars(source.getName()));
        tokenHolder = ParseUtils.applyCharset(this, tokenHolder);

        // The content type is derived from the local path, and the wrapper reports bytes sent to
        // progressListener while the body is written.
        RequestBody fileBody1 = RequestBody.create(MediaType.parse(getMimeType(source.getPath())), new File(source.getPath()));
        ProgressRequestBody fileBody = new ProgressRequestBody(fileBody1, progressListener);

        reportStartTime();
        // The request goes through executeRaw rather than oauth2Service so the body can report upload
        // progress.
        Response response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), fileBody);
        fileBody.setProgressListener(null);

        // The end report uses the local source length as the transferred size, whatever the server
        // returns.
        reportEnd(source.length());

        int responseCode = response.getCode();
        String responseMessage = response.getMessage();
        if (!response.isSuccessful()) {
            checkError(response.getBody());
            throw new Exception("Received error code " + responseCode + ": " + responseMessage + ": " + response.getBody());
        }
        String result = response.getBody();

        return true;
    }

    @Override
    public boolean isInitialized() throws Exception {
        return initialized;
    }

    /**
     * Returns true only when the entry can be resolved and found; any failure, including a path
     * part missing during resolveIds, yields false.
     */
    public boolean exists(DataRemoteaccountsFiles file) throws Exception {
        try {
            file = resolveIds(file);

            // Device and service entries (two parts or fewer) have no file id for getFile, so
            // their existence is checked by listing the parent level and looking up the path key.
            if (file != null && file.getPathPartAmount() <= 2) {
                DataRemoteaccountsFiles file2 = new DataRemoteaccountsFiles();
                file2.setIsDir(true);
                file2.setIsFile(false);
                file2.updateFromPath(file.getParent());
                HashMap<String, DataRemoteaccountsFiles> files = listFiles(resolveIds(file2));
                // The lookup matches only if file's path has the same form as the keys built by
                // the listing methods with appendPath or joinPath.
                return files.containsKey(file.getPath());
            } else {
                // Deeper entries are checked directly with getFile on their three IDs; a
                // successful response that parses as JSON counts as existing.
                tokenHolder = new OAuthRequest(Verb.GET, getBaseUrl(file) + "getFile");
                tokenHolder = ParseUtils.applyCharset(this, tokenHolder);
                tokenHolder.addQuerystringParameter("deviceid", file.getIDs().get(0));
                tokenHolder.addQuerystringParameter("serviceid", file.getIDs().get(1));
                tokenHolder.addQuerystringParameter("fileid", file.getIDs().get(2));
                tokenHolder = addToken(tokenHolder);

                Response response = oauth2Service.execute(tokenHolder);
                int responseCode = response.getCode();
                String responseMessage = response.getMessage();
                if (!response.isSuccessful()) {
                    checkError(response.getBody());
                    throw new Exception("Received error code " + responseCode + ": " + responseMessage + "->" + response.getBody());
                }
                String result = response.getBody();

                JSONObject tt = new JSONObject(result);

                return true;
            }
        } catch (Exception ee) {
        }
        return false;
    }

    @Override
    public boolean requiresAuthentication() throws Exception {
        return true;
    }

    /**
     * Directories are removed with the same removeFile request as files.
     */
    public boolean deleteDirectory(DataRemoteaccountsFiles path) throws Exception {
        return canCreateFile(path);
    }

    /**
     * Returns the entry's own URL, which listServices takes from the service's apiurl and
     * listFolder passes down to children, or defaultUrl when none is set; a trailing slash is
     * added if missing so endpoint names can be appended directly.
     */
    public String getBaseUrl(DataRemoteaccountsFiles file) throws Exception {
        String url = file.getUrl();
        if (url == null || url.equals(""))
            url = defaultUrl;
        if (!url.endsWith("/"))
            url = url + "/";
        return url;
    }

    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

    /**
     * Chooses the listing call by path depth, so callers can list any level with a single entry
     * that carries the matching IDs.
     */
    public HashMap<String, DataRemoteaccountsFiles> listFiles(DataRemoteaccountsFiles dir) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> o = null;

        // level 0 lists devices, level 1 the services of a device, deeper levels the files
        if (dir.getPathPartAmount() == 0)
            o = listDevices(dir);
        else if (dir.getPathPartAmount() == 1)
            o = listServices(dir);
        else
            o = listFolder(dir);

        return o;
    }

    @Override
    public boolean isPaused() throws Exception {
        return true;
    }

    /**
     * Lists every device on the account; each becomes a read-only directory whose ID list holds
     * only its deviceid, which listServices later reads as the first ID.
     */
    public HashMap<String, DataRemoteaccountsFiles> listDevices(DataRemoteaccountsFiles dir) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> basefiles2 = new HashMap<>();

        tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "listDevices");
        tokenHolder = ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder = addToken(tokenHolder);

        String temp = "url >" + tokenHolder.getCompleteUrl() + "<";

        try {
            Response response = oauth2Service.execute(tokenHolder);
            int responseCode = response.getCode();
            String responseMessage = response.getMessage();
            if (!response.isSuccessful()) {
                checkError(response.getBody());
                throw new Exception("Received error code " + responseCode + ": " + responseMessage + ": " + response.getBody());
            }
            String os = response.getBody();

            JSONObject tt = new JSONObject(os);
            JSONArray ay = tt.getJSONArray("devices");


            for (int i = 0; i < ay.length(); i++) {
                JSONObject ii = ay.getJSONObject(i);
                try {
                    DataRemoteaccountsFiles a = new DataRemoteaccountsFiles();
                    a.setName(ii.getString("name"));
                    a.setID(ii.getString("deviceid"));
                    // Devices are marked not writable, which matches canWrite2's refusal to create
                    // anything at this level.
                    a.setWritable(false);

                    try {
                        ArrayList<String> toparray = new ArrayList<String>();
                        toparray.add(ii.getString("deviceid"));
                        a.setIDs(toparray);
                    } catch (Exception ee) {
                    }

                    try {
                        a.setVersionName(ii.getString("version"));
                    } catch (Exception ee) {
                    }
                    try {
                        a.setOwnerID(ii.getString("ownerid"));
                    } catch (Exception ee) {
                    }

                    a.setIsDir(true);

                    if (!a.isFile() && !a.isDirectory())
                        a.setIsFile(true);

                    // Directories get paths built by appendPath and files by joinPath; the
                    // resulting path is also the map key that resolveIdsByPath and exists look up.
                    a.setPath(a.isDirectory() ? FileUtils.appendPath(dir.getPath(), a.getName()) : FileUtils.joinPath(dir.getPath(), a.getName()));
                    basefiles2.put(a.getPath(), a);

                } catch (Exception ee) {
                    // A malformed device entry is logged and skipped, so the remaining devices are
                    // still returned.
                    Log.e("drive error list", "err", ee);
                }
            }

        } catch (Exception ee) {
            throw ee;
        }

        return basefiles2;
    }

    /**
     * Lists one folder inside a service page by page, pageoffset counting up from 0 with up to 500
     * entries per page, and merges all pages into one map keyed by path.
     */
    public HashMap<String, DataRemoteaccountsFiles> listFolder(DataRemoteaccountsFiles dir) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> basefiles2 = new HashMap<>();

        // The loop also stops when initialized turns false, so a shutdown during a long listing
        // returns the entries gathered so far.
        for (int pageOffset = 0; initialized; pageOffset++) {
            tokenHolder = new OAuthRequest(Verb.GET, getBaseUrl(dir) + "listFiles");
            tokenHolder = ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addQuerystringParameter("deviceid", dir.getIDs().get(0));
            tokenHolder.addQuerystringParameter("serviceid", dir.getIDs().get(1));
            if (dir.getIDs().size() > 2)
                tokenHolder.addQuerystringParameter("parentid", dir.getIDs().get(2));
            tokenHolder.addQuerystringParameter("pageoffset", "" + pageOffset);
            int limit = 500;
            tokenHolder.addQuerystringParameter("maxcount", "" + limit);
            tokenHolder = addToken(tokenHolder);

            String temp = "url >" + tokenHolder.getCompleteUrl() + "<";

            Response response = oauth2Service.execute(tokenHolder);
            int responseCode = response.getCode();
            String responseMessage = response.getMessage();
            if (!response.isSuccessful()) {
                checkError(response.getBody());
                throw new Exception("Received error code " + responseCode + ": " + responseMessage + ": " + response.getBody());
            }
            String os = response.getBody();

            JSONObject tt = new JSONObject(os);
            // A totalcount of 0 ends paging before the files array is read, so an empty folder
            // returns an empty map.
            if (tt.getInt("totalcount") == 0) {
                //no data anymore
                break;
            }
            JSONArray ay = tt.getJSONArray("files");
            for (int i = 0; i < ay.length(); i++) {
                JSONObject ii = ay.getJSONObject(i);
                try {
                    DataRemoteaccountsFiles a = new DataRemoteaccountsFiles();
                    a.setName(ii.getString("name"));
                    a.setID(ii.getString("fileid"));
                    a.setWritable(true);

                    try {
                        // Every child receives three IDs, the folder's device and service plus its
                        // own fileid, which is the form createFile, removeFile, getFile and the
                        // download path rely on.
                        ArrayList<String> toparray = new ArrayList<String>();
                        toparray.add(dir.getIDs().get(0));
                        toparray.add(dir.getIDs().get(1));
                        toparray.add(ii.getString("fileid"));
                        a.setIDs(toparray);
                    } catch (Exception ee) {
                    }

                    try {
                        a.setOwnerID(ii.getString("ownerid"));
                    } catch (Exception ee) {
                    }
                    try {
                        a.setContentType(ii.getString("mimetype"));
                    } catch (Exception ee) {
                    }
                    try {
                        a.setLength(ii.getLong("size"));
                    } catch (Exception ee) {
                    }
                    try {
                        a.setCreatedTime(ii.getLong("ctime"));
                    } catch (Exception ee) {
                    }
                    try {
                        a.setLastModified(ii.getLong("mtime"));
                    } catch (Exception ee) {
                    }

                    try {
                        // The child inherits the folder's URL, so getBaseUrl on a child reaches
                        // the same service URL as its parent.
                        a.setUrl(dir.getUrl());
                    } catch (Exception ee) {
                    }

                    // Type 1 marks a directory and any other readable type a file; type 3 is
                    // additionally flagged as a link while remaining a file.
                    try {
                        if (ii.getInt("type") == 1)
                            a.setIsDir(true);
                        else
                            a.setIsFile(true);
                    } catch (Exception ee) {
                    }
                    try {
                        if (ii.getInt("type") == 3)
                            a.setIsLink(true);
                    } catch (Exception ee) {
                    }

                    // An entry whose type could not be read falls back to being a file so it still
                    // gets a path and a map entry.
                    if (!a.isFile() && !a.isDirectory())
                        a.setIsFile(true);


                    a.setPath(a.isDirectory() ? FileUtils.appendPath(dir.getPath(), a.getName()) : FileUtils.joinPath(dir.getPath(), a.getName()));
                    basefiles2.put(a.getPath(), a);

                } catch (Exception ee) {
                    Log.e("drive error list", "err", ee);
                }
            }

            // A page shorter than 490 entries is taken as the last; for 1200 entries the pages
            // hold 500, 500 and 200 and paging stops after the third, while a page of 495 entries
            // triggers one more request.
            if (ay.length() < (limit - 10))
                break;

        }
        return basefiles2;
    }

    /**
     * Lists the services on the device named by dir's first ID; each becomes a read-only directory
     * carrying device and service IDs and the service's own API URL.
     */
    public HashMap<String, DataRemoteaccountsFiles> listServices(DataRemoteaccountsFiles dir) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> basefiles2 = new HashMap<>();

        tokenHolder = new OAuthRequest(Verb.GET, apiUrl + "listServices");
        tokenHolder = ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("deviceid", dir.getIDs().get(0));
        tokenHolder = addToken(tokenHolder);

        String temp = "url >" + tokenHolder.getCompleteUrl() + "<";

        try {
            Response response = oauth2Service.execute(tokenHolder);
            int responseCode = response.getCode();
            String responseMessage = response.getMessage();
            if (!response.isSuccessful()) {
                checkError(response.getBody());
                throw new Exception("Received error code " + responseCode + ": " + responseMessage + ": " + response.getBody());
            }
            String os = response.getBody();

            JSONObject tt = new JSONObject(os);
            JSONArray ay = tt.getJSONArray("services");


            for (int i = 0; i < ay.length(); i++) {
                JSONObject ii = ay.getJSONObject(i);
                try {
                    DataRemoteaccountsFiles a = new DataRemoteaccountsFiles();
                    a.setName(ii.getString("name"));
                    a.setID(ii.getString("serviceid"));
                    a.setWritable(false);

                    try {
                        ArrayList<String> toparray = new ArrayList<String>();
                        toparray.add(ii.getString("deviceid"));
                        toparray.add(ii.getString("serviceid"));
                        a.setIDs(toparray);
                    } catch (Exception ee) {
                    }

                    try {
                        a.setVersionName(ii.getString("version"));
                    } catch (Exception ee) {
                    }
                    try {
                        // The service's apiurl becomes the entry's URL, which getBaseUrl then uses
                        // for every request inside that service.
                        a.setUrl(ii.getString("apiurl"));
                    } catch (Exception ee) {
                    }
                    // "space" holds two numbers separated by '/'; the length is the second minus the first
                    try {
                        String[] spl = ii.getString("space").split("/");
                        // For example "100/1000" gives a length of 900; a value that does not
                        // split into exactly two parts, or holds non-numeric parts, leaves the
                        // length unset.
                        if (spl.length == 2)
                            a.setLength(Long.parseLong(spl[1]) - Long.parseLong(spl[0]));
                    } catch (Exception ee) {
                    }

                    a.setIsDir(true);

                    if (!a.isFile() && !a.isDirectory())
                        a.setIsFile(true);

                    a.setPath(a.isDirectory() ? FileUtils.appendPath(dir.getPath(), a.getName()) : FileUtils.joinPath(dir.getPath(), a.getName()));
                    basefiles2.put(a.getPath(), a);

                } catch (Exception ee) {
                    Log.e("drive error list", "err", ee);
                }
            }

        } catch (Exception ee) {
            throw ee;
        }

        return basefiles2;
    }

    /**
     * Entries that already carry IDs, such as those from a listing, are returned unchanged; only
     * entries without IDs are resolved by walking their path.
     */
    public DataRemoteaccountsFiles resolveIds(DataRemoteaccountsFiles file) throws Exception {
        if (file.getIDs().size() == 0) {
            return resolveIdsByPath(file);
        } else {
            return file;
        }
    }

    /**
     * Finds the listed entry for dir's path by listing each level in turn. For "/dev/svc/docs" the
     * first pass lists devices and finds "/dev", the second lists that device's services and finds
     * "/dev/svc", and the third lists that service's root and returns "/dev/svc/docs" with three
     * IDs and the service URL.
     */
    public DataRemoteaccountsFiles resolveIdsByPath(DataRemoteaccountsFiles dir) throws Exception {
        int max = dir.getPathPartAmount();
        String fullPath = dir.getPath();

        // The root (0 parts) has no IDs to find and is returned as given.
        if (max == 0)
            return dir;


        for (int i = 1; i <= max; i++) {
            String prefix = FileUtils.getPathPrefix(fullPath, i);
            String prefix2 = FileUtils.getPathPrefix(fullPath, i - 1);

            // each level is listed from a copy of the entry found one level up
            DataRemoteaccountsFiles folder = (DataRemoteaccountsFiles) dir.clone();
            // From the second level on, dir is the entry found in the previous pass, so the clone
            // carries that entry's IDs and URL, which the next listing needs.
            folder.updateFromPath(prefix2);

            HashMap<String, DataRemoteaccountsFiles> rBaseFiles = listFiles(folder);

            // An empty listing means the level cannot contain the next path part, so resolution
            // fails with the full path in the message.
            if (rBaseFiles.size() == 0)
                throw new Exception("Couldn't find ID for folder (1): " + fullPath);


            // The lookup succeeds only when getPathPrefix produces the same string as the path
            // keys the listing built.
            dir = rBaseFiles.get(prefix);

            if (dir == null)
                throw new Exception("Couldn't find ID for folder (2): " + fullPath);

            if (i >= max) {
                return dir;
            }

        }
        throw new Exception("Couldn't find ID for object, ended unexpectedly.");
    }



}
