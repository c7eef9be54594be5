/*
 * Drives a web file manager over HTTP: each operation sends one GET or POST to a CGI endpoint
 * under baseUrl, passes the session id obtained at login, and turns the JSON reply into a result
 * or an exception. The constructor builds baseUrl from the account and creates the request
 * service, and initialize must then log in to fill sessionId, serverInfo and dateFormat before
 * other requests carry a session. Most file operations go through utilRequest.cgi with a func
 * parameter, and checkStatus turns any reply whose status is not 1 into an exception with text
 * from getErrorMessage. Listing sends the root to a share tree and deeper paths to a paged
 * listing. Every request is built in the inherited tokenHolder field and executed straight away,
 * so calls on one instance must run one at a time.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.settings.AppSettings;

import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.java8.Base64;
import okhttp3.MediaType;
import okhttp3.RequestBody;

/**
 * Operations are reached through the RemoteClient method names, and several of them carry out a
 * different server function than the name suggests: canCopyFile downloads, canWrite2 creates a
 * directory, canCreateFile deletes, canSyncFiles renames and canRefreshFile uploads.
 */
public class WebFileManagerDriver extends RemoteClient {

    /**
     * Login reply from initialize, kept whole so getInfoList can show its fields later; null until
     * a login succeeds.
     */
    JSONObject serverInfo;
    /**
     * Set by the constructor for this instance from its own account.
     */
    public String baseUrl = "";
    /**
     * Session id from the login reply, sent as the sid parameter on every later request; it stays
     * empty until initialize has run.
     */
    String sessionId = "";
    /**
     * Pattern used to parse the "mt" times in listings; initialize rebuilds it from the server's
     * dateFormat and timeFormat codes, and this value is used only if those codes are not both
     * present.
     */
    String dateFormat = "yyyy/MM/dd HH:mm:ss";

    /**
     * Create a new WebFileManager connection.
     */
    public WebFileManagerDriver(Context context, EventLogger eventLogger, DataRemoteaccounts remoteAccount) {
        super(context, eventLogger, remoteAccount);
        // The host text is a template: each %username%, %password%, %id%, %domain% and %context%
        // marker is replaced by the trimmed account value, or removed when that value is null,
        // before the scheme, trailing slash, CGI path and port are added.
        String tmp = account._dest_host;
        String log = ">" + tmp + "<";

        if (account._login_username != null) {
            tmp = tmp.replace("%username%", account._login_username.trim());
        } else {
            tmp = tmp.replace("%username%", "");
        }
        if (account._login_password != null) {
            tmp = tmp.replace("%password%", account._login_password.trim());
        } else {
            tmp = tmp.replace("%password%", "");
        }
        if (account._login_id != null) {
            tmp = tmp.replace("%id%", account._login_id.trim());
        } else {
            tmp = tmp.replace("%id%", "");
        }
        if (account._dest_domain != null) {
            tmp = tmp.replace("%domain%", account._dest_domain.trim());
        } else {
            tmp = tmp.replace("%domain%", "");
        }
        if (account._dest_context != null) {
            tmp = tmp.replace("%context%", account._dest_context.trim());
        } else {
            tmp = tmp.replace("%context%", "");
        }

        // A scheme is added only when the text does not already start with "http", and it follows
        // the account's first connection protocol, so a host typed with its own scheme keeps it.
        if (!tmp.startsWith("http")) {
            if (account._connection_protocol1.equals("https")) {
                tmp = "https://" + tmp;
            } else {
                tmp = "http://" + tmp;
            }
        }

        if (!tmp.endsWith("/")) {
            tmp = tmp + "/";
        }


        // The CGI path is appended only when neither "cgi-bin" nor "filemanager" appears anywhere
        // in the URL, so a host that already names its path is used as given.
        if (!tmp.contains("cgi-bin") && !tmp.contains("filemanager")) {
            tmp = tmp + "cgi-bin/filemanager/";
        }

        //alter URL if needed
        if (tmp.startsWith("https://") && account._dest_port1 == 443) {
            //all ok, nothing to change/add
        } else if (tmp.startsWith("http://") && account._dest_port1 == 80) {
            //all ok, nothing to change/add
        } else if (tmp.indexOf(":", tmp.indexOf("://") + 4) != -1) {
            //do nothing
        } else {
            //add the port to the url
            String tmpp1 = tmp.substring(0, tmp.indexOf("/", tmp.indexOf("://") + 4));
            String tmpp2 = tmp.substring(tmp.indexOf("/", tmp.indexOf("://") + 4), tmp.length());
            tmp = tmpp1 + ":" + account._dest_port1 + tmpp2;
        }

        baseUrl = tmp;

        log = "_url_base >" + baseUrl + "<";

        // Requests are sent through a scribejava service whose HTTP client is the inherited
        // client, so connection settings from RemoteClient apply to every call made here.
        ServiceBuilder httpClientFactory = new ServiceBuilder("a");

        httpClientFactory.apiKey("a");
        httpClientFactory.callback("b");

        //set network client to use
        httpClientFactory.httpClient(client);

        oauth2Service = httpClientFactory.build(AppSettings.getApi());

    }

    /**
     * Maps a server status code to readable text. Codes -4 and 0 to 46 have entries, and several
     * share the same text, for example 4, 10 and 11 all give "Permission denied". Any other code
     * falls to the final else and gives "Unknown error". Every branch sets non-empty text, so the
     * result is that text with a period added: 5 gives "File/folder doesn't exist.".
     */
    public String getErrorMessage(int errCode) {
        String errMsg = "Files being transcoded";
        if (errCode == -4) {
            errMsg = "Can't find user";
        } else if (errCode == 0) {
            errMsg = "Unknown error";
        } else if (errCode == 1) {
            errMsg = "Success";
        } else if (errCode == 2) {
            errMsg = "File exists";
        } else if (errCode == 3) {
            errMsg = "Authentication error";
        } else if (errCode == 4) {
            errMsg = "Permission denied";
        } else if (errCode == 5) {
            errMsg = "File/folder doesn't exist";
        } else if (errCode == 6) {
            errMsg = "Compressing";
        } else if (errCode == 7) {
            errMsg = "File is broken";
        } else if (errCode == 8) {
            errMsg = "Web filemanager disabled";
        } else if (errCode == 9) {
            errMsg = "Quota limit exceeded";
        } else if (errCode == 10) {
            errMsg = "Permission denied";
        } else if (errCode == 11) {
            errMsg = "Permission denied";
        } else if (errCode == 12) {
            errMsg = "Invalid file name";
        } else if (errCode == 13) {
            errMsg = "Maximum number of allowed ISO shares (256) reached";
        } else if (errCode == 14) {
            errMsg = "Maximum number of shares is going to be exceeded";
        } else if (errCode == 15) {
            errMsg = "Please check";
        } else if (errCode == 16) {
            errMsg = "Recycle bin not available";
        } else if (errCode == 17) {
            errMsg = "Authentication error";
        } else if (errCode == 18) {
            errMsg = "Video TCS disabled";
        } else if (errCode == 19) {
            errMsg = "DB fail";
        } else if (errCode == 20) {
            errMsg = "Input error";
        } else if (errCode == 21) {
            errMsg = "Files being transcoded";
        } else if (errCode == 22) {
            errMsg = "Files being transcoded";
        } else if (errCode == 23) {
            errMsg = "An error occurred in the source file";
        } else if (errCode == 24) {
            errMsg = "A write error has occurred at the target destination";
        } else if (errCode == 25) {
            errMsg = "The target destination is unavailable";
        } else if (errCode == 26) {
            errMsg = "The filename is too long";
        } else if (errCode == 27) {
            errMsg = "The folder has been encrypted";
        } else if (errCode == 28) {
            errMsg = "Processing now, please wait";
        } else if (errCode == 29) {
            errMsg = "This file format is not supported";
        } else if (errCode == 30) {
            errMsg = "Please enable the DLNA Media Server";
        } else if (errCode == 31) {
            errMsg = "Cannot find any available DLNA devices";
        } else if (errCode == 32) {
            errMsg = "The SmartLink service is currently busy";
        } else if (errCode == 33) {
            errMsg = "Folder or file name already exists";
        } else if (errCode == 34) {
            errMsg = "Search exceeded maximum";
        } else if (errCode == 35) {
            errMsg = "Memory error";
        } else if (errCode == 36) {
            errMsg = "Compresing";
        } else if (errCode == 37) {
            errMsg = "Exceed maximum DAV limitation 256";
        } else if (errCode == 38) {
            errMsg = "Unmount fail";
        } else if (errCode == 39) {
            errMsg = "Mount fail";
        } else if (errCode == 40) {
            errMsg = "Account/password error";
        } else if (errCode == 41) {
            errMsg = "SSL error";
        } else if (errCode == 42) {
            errMsg = "Remount error";
        } else if (errCode == 43) {
            errMsg = "Host error";
        } else if (errCode == 44) {
            errMsg = "Connect timeout error";
        } else if (errCode == 45) {
            errMsg = "WebDAV config file format error";
        } else if (errCode == 46) {
            errMsg = "WebDAV error";
        } else {
            errMsg = "Unknown error";
        }
        if (errMsg.equals("")) {
            return errCode + "";
        } else {
            return errMsg + ".";
        }
    }

    /**
     * Sends no request: it only closes the service and the HTTP client, ignoring any failure from
     * either, and then reports true.
     */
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

    /**
     * Copies one item on the server with func=copy. The source is sent as its parent folder plus
     * name, while the destination contributes only its parent folder, so the copy keeps the source
     * name. Failure comes back as an exception, either from a non-2xx HTTP reply or from
     * checkStatus; true is returned only after both pass.
     */
    @Override
    public boolean copyFile(DataRemoteaccountsFiles filesOri, DataRemoteaccountsFiles filesDest) throws Exception {
        tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "utilRequest.cgi");
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("sid", sessionId);
        tokenHolder.addQuerystringParameter("func", "copy");
        tokenHolder.addQuerystringParameter("source_total", "1");
        tokenHolder.addQuerystringParameter("source_path", filesOri.getParent());
        tokenHolder.addQuerystringParameter("source_file", filesOri.getName());

        tokenHolder.addQuerystringParameter("dest_path", filesDest.getParent());
        tokenHolder.addQuerystringParameter("mode", "1");

        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String message = response.getMessage();

        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + message);
        }

        checkStatus(response.getBody());

        String rawResponse = response.getBody();
        JSONObject listObj = new JSONObject(rawResponse);
        return true;
    }

    /**
     * Downloads one remote file with func=download, sending it uncompressed and as a single
     * non-folder item, and writes the reply body to the local path of filesDest. Any entry that is
     * not a file is rejected before a request is made.
     */
    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles files, DataRemoteaccountsFiles filesDest) throws Exception {
        if (!files.isFile()) {
            throw new Exception("Download error: Not a file.");
        }

        String url = baseUrl + "utilRequest.cgi";
        tokenHolder = new OAuthRequest(Verb.GET, url);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("sid", sessionId);
        tokenHolder.addQuerystringParameter("func", "download");
        tokenHolder.addQuerystringParameter("isfolder", "0");
        tokenHolder.addQuerystringParameter("compress", "0");

        tokenHolder.addQuerystringParameter("source_path", files.getParent());
        tokenHolder.addQuerystringParameter("source_file", files.getName());
        tokenHolder.addQuerystringParameter("source_total", "1");

        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String message = response.getMessage();

        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + message);
        }

        //write the response body to the local file
        FileOutputStream fs_out = new FileOutputStream(filesDest.getPath());
        // The reply body is streamed in 1024-byte chunks straight into the local file, so the
        // whole download is never held in memory.
        InputStream fs_in = response.getStream();
        byte[] buf = new byte[1024];
        int count;

        if (hasListener()) {
            Date date = new Date();
            long milli = date.getTime();
            long start_up = milli;
            final long total_size = filesDest.length();
            long transferred = 0;

            reportFinishTime();
            while ((count = fs_in.read(buf)) != -1) {
                fs_out.write(buf, 0, count);
                transferred += count;
                date = new Date();
                milli = date.getTime();
                // Progress is reported at most about once every two seconds: start_up moves
                // forward after each report, so a transfer of six seconds produces about two
                // interim reports plus the final one.
                if (milli - 2 * 1000 > start_up) {
                    reportProgress(transferred, total_size);
                    date = new Date();
                    start_up = date.getTime();
                }
            }
            // After the loop the elapsed time is reported and a progress of total over total is
            // sent, so listeners always see a completed transfer even if the last interim report
            // was much earlier.
            reportElapsed(total_size);
            reportProgress(total_size, total_size);
        } else {
            reportFinishTime();
            while ((count = fs_in.read(buf)) != -1) {
                fs_out.write(buf, 0, count);
            }
            reportElapsed(filesDest.length());
        }
        try {
            fs_in.close();
        } catch (Exception e) {
        }
        try {
            fs_out.flush();
        } catch (Exception e) {
        }
        try {
            fs_out.close();
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Logs in through wfm2Login.cgi and must run before the other requests, since it supplies the
     * session id they send. On a successful login it stores the whole reply in serverInfo, takes
     * sid from it and marks this instance initialized.
     */
    @Override
    public boolean initialize() throws Exception {
        String url = baseUrl + "wfm2Login.cgi";

        tokenHolder = new OAuthRequest(Verb.GET, url);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("user", account._login_username);
        // The password goes in the query string Base64-encoded from the platform default bytes of
        // the stored password; the user name is sent as stored, without trimming.
        tokenHolder.addQuerystringParameter("pwd", Base64.getEncoder().encodeToString(account._login_password.getBytes()));

        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String message = response.getMessage();

        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + message);
        }

        checkStatus(response.getBody());

        String rawResponse = response.getBody();
        String log = "2 >" + rawResponse + "<";

        serverInfo = new JSONObject(rawResponse);
        // getString throws when the reply has no sid, which ends the login with an exception
        // before initialized is set.
        sessionId = serverInfo.getString("sid");
        try {
            // Both codes are read before anything changes, so if either is missing the exception
            // skips the whole block and the default pattern from the field stays in use.
            int dateF = serverInfo.getInt("dateFormat");
            int timeF = serverInfo.getInt("timeFormat");

            // Codes 1 to 9 choose the date order and separator, for example 3 gives "yyyy-MM-dd".
            if (dateF == 1) {
                dateFormat = "yyyy/MM/dd";
            } else if (dateF == 2) {
                dateFormat = "yyyy.MM.dd";
            } else if (dateF == 3) {
                dateFormat = "yyyy-MM-dd";
            } else if (dateF == 4) {
                dateFormat = "MM/dd/yyyy";
            } else if (dateF == 5) {
                dateFormat = "MM.dd.yyyy";
            } else if (dateF == 6) {
                dateFormat = "MM-dd-yyyy";
            } else if (dateF == 7) {
                dateFormat = "dd/MM/yyyy";
            } else if (dateF == 8) {
                dateFormat = "dd.MM.yyyy";
            } else if (dateF == 9) {
                dateFormat = "dd-MM-yyyy";
            }
            dateFormat = dateFormat + " ";

            // A time code of 12 selects the 12-hour "hh" field, any other value selects 24-hour
            // "HH"; so dateFormat 3 with timeFormat 12 yields "yyyy-MM-dd hh:mm:ss".
            if (timeF == 12) {
                dateFormat = dateFormat + "hh:mm:ss";
            } else {
                dateFormat = dateFormat + "HH:mm:ss";
            }
        } catch (Exception e) {
            Log.e("_date_format", "_date_format", e);
        }

        // Setting the flag here is what lets listFilesFromApi run its loop, which only repeats
        // while initialized is true.
        initialized = true;
        if (!isInitialized()) {
            return false;
        }
        return true;
    }

    /**
     * Accepts only directories and reports whether a stat request for that path succeeds; every
     * failure inside exists, including a bad status, comes back as false rather than an exception.
     */
    @Override
    public boolean canRead(DataRemoteaccountsFiles files) throws Exception {
        if (!files.isDirectory()) {
            throw new Exception("Check error: Not a directory.");
        }

        if (exists(files)) {
            return true;
        }
        return false;

    }

    /**
     * Creates the given directory on the server with func=createdir, naming the parent as
     * dest_path and the last part as dest_folder. Passing a non-directory entry throws before any
     * request.
     */
    @Override
    public boolean canWrite2(DataRemoteaccountsFiles files) throws Exception {
        if (!files.isDirectory()) {
            throw new Exception("Create directory error: Not a directory.");
        }

        String url = baseUrl + "utilRequest.cgi";
        tokenHolder = new OAuthRequest(Verb.GET, url);
        ParseUtils.applyCharset(this, tokenHolder);
        //mkdir input: dest_path, dest_folder
        tokenHolder.addQuerystringParameter("sid", sessionId);
        tokenHolder.addQuerystringParameter("func", "createdir");
        tokenHolder.addQuerystringParameter("dest_path", files.getParent());
        tokenHolder.addQuerystringParameter("dest_folder", files.getName());

        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String message = response.getMessage();

        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + message);
        }

        checkStatus(response.getBody());

        String rawResponse = response.getBody();
        JSONObject listObj = new JSONObject(rawResponse);
        return true;
    }

    /**
     * Allows the operation for a null entry or one whose path has more than one part; entries at
     * zero or one part, including the share root that listDirectory hands to listShares, get
     * false. canRenameFile, canSetTimes, canSetPermissions, canGetSize and canCompare apply the
     * same rule.
     */
    @Override
    public boolean canMoveFile(DataRemoteaccountsFiles files, DataRemoteaccountsFiles files2) throws Exception {
        if (files == null)
            return true;
        if (files.getPathPartAmount() > 1)
            return true;
        return false;
    }

    /**
     * Logs out through wfm2Logout.cgi, then closes the service and the HTTP client and clears
     * initialized, which stops any later listFilesFromApi loop.
     */
    @Override
    public boolean shutdown() throws Exception {
        String url = baseUrl + "wfm2Logout.cgi";

        tokenHolder = new OAuthRequest(Verb.GET, url);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("sid", sessionId);

        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String message = response.getMessage();

        String rawResponse = response.getBody();
        // The body is parsed without checking the HTTP status or the status field; a reply that is
        // not a JSON object throws here, before the closes and before initialized is cleared.
        JSONObject listObj = new JSONObject(rawResponse);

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

    /**
     * Rejects non-directories, then removes the directory through canCreateFile, which sends the
     * same delete request used for files.
     */
    public boolean deleteDirectory(DataRemoteaccountsFiles files) throws Exception {
        if (!files.isDirectory()) {
            throw new Exception("Delete error: Not a directory.");
        }

        return canCreateFile(files);
    }

    /**
     * Both branches end in the same delete request; the directory branch only adds the directory
     * check.
     */
    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles files) throws Exception {
        if (files.isDirectory())
            return deleteDirectory(files);
        else
            return canCreateFile(files);
    }

    @Override
    public boolean canRenameFile(DataRemoteaccountsFiles filesOri, DataRemoteaccountsFiles filesDest) throws Exception {
        if (filesOri == null) {
            return true;
        }
        if (filesOri.getPathPartAmount() > 1) {
            return true;
        }
        return false;
    }

    /**
     * Rejects non-directories, then renames through canSyncFiles, the same request used for files.
     */
    public boolean renameDirectory(DataRemoteaccountsFiles filesOri, DataRemoteaccountsFiles filesDest) throws Exception {
        if (!filesOri.isDirectory()) {
            throw new Exception("Rename error: Not a directory.");
        }

        return canSyncFiles(filesOri, filesDest);
    }

    /**
     * Deletes one item with func=delete, naming its parent as path and its last part as file_name;
     * file_total is 1 because exactly one name is sent. A non-2xx reply or a status other than 1
     * throws.
     */
    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles files) throws Exception {
        String url = baseUrl + "utilRequest.cgi";

        tokenHolder = new OAuthRequest(Verb.GET, url);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("sid", sessionId);
        tokenHolder.addQuerystringParameter("func", "delete");
        tokenHolder.addQuerystringParameter("file_total", "1");
        tokenHolder.addQuerystringParameter("path", files.getParent());
        tokenHolder.addQuerystringParameter("file_name", files.getName());

        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String message = response.getMessage();

        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + message);
        }

        checkStatus(response.getBody());

        String rawResponse = response.getBody();
        JSONObject listObj = new JSONObject(rawResponse);
        return true;
    }

    /**
     * canOverwriteFile, canCreateLink, canEditFile and canChangePermissions answer true for any
     * input without asking the server.
     */
    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles filesOri, DataRemoteaccountsFiles filesDest) throws Exception {
        return true;
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles files) throws Exception {
        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles files) throws Exception {
        return true;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles files) throws Exception {
        if (files == null)
            return true;
        if (files.getPathPartAmount() > 1)
            return true;
        return false;
    }

    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles filesOri) throws Exception {
        return true;
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles filesOri, DataRemoteaccountsFiles filesDest) throws Exception {
        if (filesOri == null)
            return true;
        if (filesOri.getPathPartAmount() > 1)
            return true;
        return false;
    }

    @Override
    public boolean canGetSize(DataRemoteaccountsFiles filesOri) throws Exception {
        if (filesOri == null)
            return true;
        if (filesOri.getPathPartAmount() > 1)
            return true;
        return false;
    }

    @Override
    public boolean canCompare(DataRemoteaccountsFiles filesOri, DataRemoteaccountsFiles filesDest) throws Exception {
        if (filesOri == null)
            return true;
        if (filesOri.getPathPartAmount() > 1)
            return true;
        return false;
    }

    /**
     * Builds rows for display from the login reply; before a successful initialize it returns an
     * empty list.
     */
    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> mylist = new ArrayList<DataOther>();
        if (serverInfo == null) {
            return mylist;
        }

        mylist.add(createTitleInfo("Server data"));
        // optString yields an empty string for a missing key, so text rows appear only when the
        // server sent a non-empty value.
        if (!serverInfo.optString("servername").equals("")) {
            mylist.add(createInfo("Server name", serverInfo.optString("servername") + ""));
        }
        if (!serverInfo.optString("username").equals("")) {
            mylist.add(createInfo("Username", serverInfo.optString("username") + ""));
        }
        if (!serverInfo.optString("version").equals("")) {
            mylist.add(createInfo("Version", serverInfo.optString("version") + ""));
        }
        if (!serverInfo.optString("build").equals("")) {
            mylist.add(createInfo("Build", serverInfo.optString("build") + ""));
        }

        // Numeric rows are always added: optInt gives 0 for a missing key, so an absent value
        // shows as "0" rather than being skipped.
        mylist.add(createInfo("Admin group", serverInfo.optInt("admingroup") + ""));

        // Shows the pattern built in initialize next to the raw codes, for example "yyyy-MM-dd
        // hh:mm:ss (3-12)".
        mylist.add(createInfo("Date format", dateFormat + " (" + serverInfo.optInt("dateFormat") + "-" + serverInfo.optInt("timeFormat") + ")"));

        mylist.add(createInfo("Generic model", serverInfo.optInt("genericModel") + ""));

        // Each flag reads "Yes" only when the value is exactly 1; a missing key gives 0 and
        // therefore "No".
        if (serverInfo.optInt("supportACL") == 1) {
            mylist.add(createInfo("Support ACL", "Yes"));
        } else {
            mylist.add(createInfo("Support ACL", "No"));
        }
        if (serverInfo.optInt("enableACL") == 1) {
            mylist.add(createInfo("Enabled ACL", "Yes"));
        } else {
            mylist.add(createInfo("Enabled ACL", "No"));
        }
        if (serverInfo.optInt("supportRTT") == 1) {
            mylist.add(createInfo("Support RTT", "Yes"));
        } else {
            mylist.add(createInfo("Support RTT", "No"));
        }

        return mylist;
    }

    /**
     * Lists whatever entry currentFile points to, through the same root-or-folder choice as
     * listDirectory.
     */
    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        return listDirectory(currentFile);
    }

    /**
     * Uploads a local file into the folder held in currentFile, not into the file's own parent,
     * then sets its modification time on the server when one is known. The POST parameters ask for
     * a standard, uncompressed upload that overwrites an existing file of that name. Passing a
     * non-file entry throws before anything is sent.
     */
    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles files) throws Exception {
        if (!files.isFile()) {
            throw new Exception("Upload error: Not a file.");
        }

        String url = baseUrl + "utilRequest.cgi";
        tokenHolder = new OAuthRequest(Verb.POST, url);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("sid", sessionId);
        tokenHolder.addQuerystringParameter("func", "upload");
        tokenHolder.addQuerystringParameter("type", "standard");
        tokenHolder.addQuerystringParameter("compress", "0");
        // The progress parameter is the target path with every slash turned into a dash; if
        // joinPath yields /Public/a.txt the value is -Public-a.txt.
        tokenHolder.addQuerystringParameter("dest_path", currentFile.getPath());
        tokenHolder.addQuerystringParameter("progress", FileUtils.joinPath(currentFile.getPath(), files.getName()).replace("/", "-"));
        tokenHolder.addQuerystringParameter("overwrite", "1");

        // The body is wrapped so the progress listener sees bytes as they are sent; the request is
        // signed, then sent through executeRaw using the signed headers and the complete URL from
        // tokenHolder, and the listener is detached once the reply arrives.
        RequestBody fileBody = RequestBody.create(MediaType.parse(getMimeType(files.getPath())), new File(files.getPath()));
        ProgressRequestBody progressBody = new ProgressRequestBody(fileBody, progressListener);
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        reportStartTime();
        Response response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressBody);
        progressBody.setProgressListener((ProgressListener) null);
        reportEnd(files.length());

        int code = response.getCode();
        String message = response.getMessage();

        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + message);
        }

        checkStatus(response.getBody());

        String rawResponse = response.getBody();
        JSONObject listObj = new JSONObject(rawResponse);

        //set the modification time of the uploaded file
        if (files.lastModified() > 1L) {
            // A second request sets the time through func=stat with settime=1; the local time is
            // in milliseconds and the server is sent whole seconds, so 1234567 becomes "1234".
            // Times of 0 or 1 are treated as unknown and skip this step.
            tokenHolder = new OAuthRequest(Verb.GET, url);
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addQuerystringParameter("sid", sessionId);
            tokenHolder.addQuerystringParameter("func", "stat");
            tokenHolder.addQuerystringParameter("settime", "1");
            tokenHolder.addQuerystringParameter("mtime", "" + files.lastModified() / 1000L);
            tokenHolder.addQuerystringParameter("path", currentFile.getPath());
            tokenHolder.addQuerystringParameter("file_name", files.getName());
            tokenHolder.addQuerystringParameter("file_total", "1");

            Response timeResponse = oauth2Service.execute(tokenHolder);
            int timeCode = timeResponse.getCode();
            String timeMessage = timeResponse.getMessage();

            if (!timeResponse.isSuccessful()) {
                throw new Exception("Received error code " + timeCode + ": " + timeMessage);
            }

            checkStatus(timeResponse.getBody());

            String timeRawResponse = timeResponse.getBody();
            JSONObject timeObj = new JSONObject(timeRawResponse);
        }
        return true;
    }

    /**
     * Renames one item in place with func=rename: the source gives the folder and old name, and
     * dest contributes only its new name, so its parent path is never sent and the item cannot
     * change folder this way.
     */
    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles files, DataRemoteaccountsFiles dest) throws Exception {
        tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "utilRequest.cgi");
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("sid", sessionId);
        tokenHolder.addQuerystringParameter("func", "rename");
        tokenHolder.addQuerystringParameter("path", files.getParent());
        tokenHolder.addQuerystringParameter("source_name", files.getName());
        tokenHolder.addQuerystringParameter("dest_name", dest.getName());

        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String message = response.getMessage();

        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + message);
        }

        checkStatus(response.getBody());

        String rawResponse = response.getBody();
        JSONObject listObj = new JSONObject(rawResponse);
        return true;
    }

    /**
     * Directories go through renameDirectory and files straight to canSyncFiles; both end in the
     * same rename request.
     */
    @Override
    public boolean canVerify(DataRemoteaccountsFiles files, DataRemoteaccountsFiles dest) throws Exception {
        if (files.isDirectory())
            return renameDirectory(files, dest);
        else
            return canSyncFiles(files, dest);
    }

    /**
     * Asks for one item with func=stat and reduces the outcome to a boolean: a 2xx reply with
     * status 1 gives true, and any exception, from the network, the HTTP status or checkStatus,
     * gives false.
     */
    public boolean exists(DataRemoteaccountsFiles Files) throws Exception {
        try {
            //stat params: file_total, path, file_name
            tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "utilRequest.cgi");
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addQuerystringParameter("sid", sessionId);
            tokenHolder.addQuerystringParameter("func", "stat");
            tokenHolder.addQuerystringParameter("file_total", "1");
            tokenHolder.addQuerystringParameter("path", Files.getParent());
            tokenHolder.addQuerystringParameter("file_name", Files.getName());

            Response response = oauth2Service.execute(tokenHolder);
            int code = response.getCode();
            String message = response.getMessage();

            if (!response.isSuccessful()) {
                throw new Exception("Received error code " + code + ": " + message);
            }

            checkStatus(response.getBody());

            String rawResponse = response.getBody();
            JSONObject listObj = new JSONObject(rawResponse);
            return true;

        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean requiresAuthentication() throws Exception {
        return true;
    }

    /**
     * Reads the integer "status" field and throws unless it is 1. A body that is not JSON or lacks
     * the field leaves status at 0, so it throws "Error: Unknown error."; a reply with status 5
     * throws "Error: File/folder doesn't exist.".
     */
    public void checkStatus(String response) throws Exception {
        int status = 0;
        try {
            JSONObject listObj = new JSONObject(response);
            status = listObj.getInt("status");
        } catch (Exception e) {

        }

        if (status != 1) {
            String log = ">" + response + "<";
            throw new Exception("Error: " + this.getErrorMessage(status));
        }
    }

    /**
     * A path with no parts is the root, whose children are shares from the share tree; every
     * deeper path uses the paged folder listing.
     */
    public HashMap<String, DataRemoteaccountsFiles> listDirectory(DataRemoteaccountsFiles files) throws Exception {
        if (files.getPathPartAmount() == 0) {
            return listShares(files);
        }
        return listFilesFromApi(files);
    }

    /**
     * supportsResume and isPaused answer true without any request.
     */
    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

    @Override
    public boolean isPaused() throws Exception {
        return true;
    }

    /**
     * Reports the flag set by initialize and cleared by shutdown; the constructor alone leaves it
     * unchanged.
     */
    @Override
    public boolean isInitialized() throws Exception {
        return initialized;
    }

    /**
     * Fetches a folder in pages of up to 500 entries sorted by name, including hidden files, and
     * builds a map from each entry's path to its parsed entry. The map is keyed by path, so two
     * rows that resolve to the same path keep only the later one.
     */
    public HashMap<String, DataRemoteaccountsFiles> listFilesFromApi(DataRemoteaccountsFiles files) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> newRows = new HashMap<String, DataRemoteaccountsFiles>();
        ArrayList<String> possibleDateFormats = new ArrayList<String>();
        possibleDateFormats.add(dateFormat);
        // The page size sent as limit is 500, and the offset in topatplace grows by the same 500
        // after each full page.
        int inttotal = 500;
        int topatplace = 0;

        //request the listing page by page until the reported total is reached
        while (initialized) {

            // The loop condition is the initialized flag, so without a successful initialize no
            // request is made and the map comes back empty.
            String url = baseUrl + "utilRequest.cgi";

            tokenHolder = new OAuthRequest(Verb.GET, url);
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addQuerystringParameter("sid", sessionId);
            tokenHolder.addQuerystringParameter("func", "get_list");
            tokenHolder.addQuerystringParameter("is_iso", "0");
            tokenHolder.addQuerystringParameter("hidden_file", "1");
            tokenHolder.addQuerystringParameter("list_mode", "all");
            tokenHolder.addQuerystringParameter("path", files.getPath());
            tokenHolder.addQuerystringParameter("dir", "ASC");
            tokenHolder.addQuerystringParameter("limit", inttotal + "");
            tokenHolder.addQuerystringParameter("sort", "filename");
            tokenHolder.addQuerystringParameter("start", topatplace + "");

            Response response = oauth2Service.execute(tokenHolder);
            int code = response.getCode();
            String message = response.getMessage();

            if (!response.isSuccessful()) {
                throw new Exception("Received error code " + code + ": " + message);
            }

            // This reply is not passed to checkStatus; a body without "datas" or "total" throws
            // from getJSONArray or getInt and ends the whole listing with an exception.
            JSONObject listObj = new JSONObject(response.getBody());

            for (int i2 = 0; i2 < listObj.getJSONArray("datas").length(); i2++) {
                JSONObject retRow = listObj.getJSONArray("datas").getJSONObject(i2);


                try {
                    DataRemoteaccountsFiles newFile = new DataRemoteaccountsFiles();
                    // Any exception while building one row, such as a missing "filename", is
                    // caught below and only that row is left out.
                    newFile.setName(retRow.getString("filename"));

                    try {
                        newFile.setLength(retRow.getLong("filesize"));
                    } catch (Exception e) {
                    }
                    try {
                        newFile.setGroupName(retRow.getString("group"));
                    } catch (Exception e) {
                    }
                    try {
                        newFile.setOwnerName(retRow.getString("owner"));
                    } catch (Exception e) {
                    }

                    try {
                        // Times are parsed only with the pattern from initialize; a value that
                        // does not match is logged and the entry keeps its default modification
                        // time.
                        newFile.setLastModified(ParseUtils.parseDate(possibleDateFormats, retRow.getString("mt")).getTime());
                    } catch (Exception e) {
                        Log.e("mt", "mt", e);
                    }

                    // Both "filename" and "mt" are read here with getString, so a row lacking "mt"
                    // throws and is dropped by the outer catch even though the date step above
                    // tolerated it.
                    String log = ">" + retRow.getString("filename") + " - " + retRow.getString("mt") + "<";

                    try {
                        // An isfolder of 1 marks a directory and any other number a file; when the
                        // field is missing neither flag is set, and the check below then treats
                        // the entry as a file.
                        if (retRow.getInt("isfolder") == 1) {
                            newFile.setIsDir(true);
                        } else {
                            newFile.setIsFile(true);
                        }
                    } catch (Exception e) {
                    }

                    if (!newFile.isFile() && !newFile.isDirectory())
                        newFile.setIsFile(true);

                    // Directories are joined with appendPath and files with joinPath; if building
                    // from the listed folder's path throws, the path is rebuilt from currentFile
                    // instead.
                    try {
                        if (newFile.isDirectory())
                            newFile.setPath(FileUtils.appendPath(files.getPath(), newFile.getName()));
                        else
                            newFile.setPath(FileUtils.joinPath(files.getPath(), newFile.getName()));
                    } catch (Exception e) {
                        if (newFile.isDirectory())
                            newFile.setPath(FileUtils.appendPath(currentFile.getPath(), newFile.getName()));
                        else
                            newFile.setPath(FileUtils.joinPath(currentFile.getPath(), newFile.getName()));
                    }

                    newRows.put(newFile.getPath(), newFile);

                } catch (Exception e1) {
                    Log.e("drive error list", "err", e1);
                }


            }

            // Paging stops once the reported total is below the current offset plus 499. For a
            // total of 1200 the checks are 1200 < 499, 1200 < 999 and 1200 < 1499, so pages start
            // at 0, 500 and 1000 and the third ends the loop.
            if (listObj.getInt("total") < topatplace + 499) {
                break;
            } else {
                topatplace = topatplace + 500;
            }
        }



        return newRows;
    }

    /**
     * Lists the shares at the root with func=get_tree on the share_root node, turning each tree
     * node into a directory entry keyed by its path.
     */
    public HashMap<String, DataRemoteaccountsFiles> listShares(DataRemoteaccountsFiles files) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> newRows = new HashMap<String, DataRemoteaccountsFiles>();

        String url = baseUrl + "utilRequest.cgi";

        tokenHolder = new OAuthRequest(Verb.GET, url);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("sid", sessionId);
        tokenHolder.addQuerystringParameter("func", "get_tree");
        tokenHolder.addQuerystringParameter("is_iso", "0");
        tokenHolder.addQuerystringParameter("node", "share_root");


        Response response = oauth2Service.execute(tokenHolder);
        int code = response.getCode();
        String message = response.getMessage();

        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + code + ": " + message);
        }

        // Unlike the other replies, this body is a JSON array and is not passed to checkStatus; a
        // body that is not an array throws and ends the listing.
        JSONArray listObj2 = new JSONArray(response.getBody());

        for (int i2 = 0; i2 < listObj2.length(); i2++)
        {
            JSONObject retRow = listObj2.getJSONObject(i2);


            try {
                DataRemoteaccountsFiles newFile = new DataRemoteaccountsFiles();

                // A node without "text" throws and is skipped by the outer catch; "id" and "cls"
                // are optional and leave the entry unchanged when absent.
                newFile.setName(retRow.getString("text"));
                try {
                    newFile.setID(retRow.getString("id"));
                } catch (Exception e) {
                }

                try {
                    // Only a "cls" of "w" marks the share writable; any other value marks it
                    // read-only.
                    if (retRow.getString("cls").equals("w"))
                        newFile.setWritable(true);
                    else
                        newFile.setWritable(false);
                } catch (Exception e) {
                }

                // Every share is forced to be a directory, so its path is built with appendPath
                // from an empty base, which places it directly under the root.
                newFile.setIsDir(true);
                newFile.setIsFile(false);

                if(!newFile.isFile() && !newFile.isDirectory())
                    newFile.setIsFile(true);

                try {
                    if(newFile.isDirectory())
                        newFile.setPath(FileUtils.appendPath("", newFile.getName()));
                    else
                        newFile.setPath(FileUtils.joinPath("", newFile.getName()));
                } catch (Exception e) {
                    if(newFile.isDirectory())
                        newFile.setPath(FileUtils.appendPath(currentFile.getPath(), newFile.getName()));
                    else
                        newFile.setPath(FileUtils.joinPath(currentFile.getPath(), newFile.getName()));
                }

                // Shares are keyed by path, so two nodes with the same text produce one entry, the
                // later one.
                newRows.put(newFile.getPath(), newFile);

            } catch (Exception e1) {
                Log.e("drive error list", "err", e1);
            }


        }

        return newRows;
    }

}
