/*
 * Drives a server-side script over HTTP POST to browse, transfer and change files on a remote
 * account. Most operations build a credential map with buildBaseParams, add an "action" and its
 * paths, send it with sendRequest, and check the JSON reply with parseResponse, which throws when
 * the reply's status is "error". initialize caches a "generalinformation" reply in functionInfo.
 * The permission and function checks read that cached reply and treat any missing entry as
 * allowed, so their answers only mean something after initialize has run. Downloads stream the
 * response body into a local file, and uploads send a multipart body through a byte-counting
 * wrapper.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.Md5Utils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

public class PhpAccount extends RemoteClient {

    /**
     * Sent as the token1 form field by buildBaseParams and by the multipart upload, and as
     * dest_token1 when a PhpAccount is the target of a server-to-server push. The field is public
     * and static, so changing it affects every instance.
     */
    public static String uploadToken1 = "TOKEN1_PLACEHOLDER";
    /**
     * Appended as the token1 query parameter to the script URL in sendRequest, canCopyFile and
     * canRefreshFile. renameFile also appends it to dest_url when the target is a PhpAccount.
     */
    public static String scriptToken = "URL_TOKEN_PLACEHOLDER";

    /**
     * Parsed reply of the "generalinformation" action, set only by initialize and null before
     * that. hasFunction and hasPermission catch the resulting exception and answer true.
     * getInfoList hands this object to addJsonEntries, which dereferences it, so getInfoList needs
     * initialize to have run first.
     */
    JSONObject functionInfo = null;


    /**
     * oauth2Service is built here and used by sendRequest and canCopyFile; uploads in canRefreshFile
     * call executeRaw directly.
     */
    public PhpAccount(Context _context, EventLogger _logger, DataRemoteaccounts _account) {
        super(_context, _logger, _account);

        // The builder reuses the inherited client, so requests sent through oauth2Service share
        // its HTTP settings. The api key is a fixed literal. The script's own credentials travel
        // in the form fields built by buildBaseParams rather than through this service.
        ServiceBuilder clientFactory = new ServiceBuilder("empty");
        clientFactory.apiKey("empty");
        clientFactory.httpClient(client);
        oauth2Service = clientFactory.build(AppSettings.getApi());

    }


    /**
     * POSTs params as form fields to the script URL and returns the raw body only when
     * response.isSuccessful() holds. Otherwise it throws with the status code and message. Callers parse the
     * body with parseResponse.
     */
    public String sendRequest(HashMap<String, String> params) throws Exception {
        // The token is joined with "?", so _dest_url must not already carry a query string. If it
        // did, the URL would end up with a second "?".
        String url = account._dest_url + "?token1=" + scriptToken;

        // The request is stored in tokenHolder, which every request-building method replaces.
        this.tokenHolder = new OAuthRequest(Verb.POST, url);
        ParseUtils.applyCharset(this, tokenHolder);

        // Every map entry becomes a form body field. The source is a HashMap, so the order of the
        // fields in the body is not defined.
        for (Map.Entry<String, String> entry : params.entrySet()) {
            tokenHolder.addBodyParameter(entry.getKey(), entry.getValue());
        }

        Response response = this.oauth2Service.execute(tokenHolder);
        int statusCode = response.getCode();
        String statusMessage = response.getMessage();

        String t1 = "2>" + statusCode + "<";
        String t3 = "4>" + response.getBody() + "<";

        if (response.isSuccessful()) {
            return response.getBody();
        } else {
            throw new Exception("Received error code " + statusCode + ": " + statusMessage);
        }
    }

    /**
     * Appends a title row named item_types, then one row for each key of the sub-object stored
     * under k. A value that can't be read is skipped, and if no row was added a single "-" row
     * marks the section as empty. When k is absent or null, d comes back unchanged with no title.
     * If k holds something other than an object, getJSONObject throws and the exception
     * propagates. The method returns the same list it was given.
     */
    public ArrayList<DataOther> addJsonEntries(ArrayList<DataOther> d, JSONObject e, String k, String item_types) throws Exception {
        if (!e.isNull(k)) {
            int addedAny = 0;
            d.add(RemoteClient.createTitleInfo(item_types));
            e = e.getJSONObject(k);
            Iterator<?> keys = e.keys();
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    d.add(RemoteClient.createInfo(key, String.valueOf(e.get(key))));
                    addedAny++;
                } catch (Exception ee) {
                }
            }
            if (addedAny == 0)
                d.add(RemoteClient.createValueInfo("-"));
        }
        return d;
    }

    /**
     * Closes oauth2Service and client, ignoring any failure, and returns true either way. It sends
     * nothing to the server.
     */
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

    /**
     * Answers true only when three things hold: this account has server-to-server enabled, the
     * cached reply grants allow_server2server, and curl_version is available. A non-null dest must
     * also be a PhpRemoteAccount or a PhpAccount that has the same flag and permission. For the
     * destination only the permission is read, not its functions. A null dest skips the
     * destination checks entirely. No request is sent.
     */
    @Override
    public boolean moveFile(RemoteClient dest, DataRemoteaccountsFiles _to, DataRemoteaccountsFiles _to_final_mainpath) throws Exception {

        if (account._connection_enableserver2server1 == false)
            return false;

        // The empty then-branch lets both checks pass. Failing either one returns false.
        if (hasPermission("allow_server2server") && hasFunction("curl_version")) {
        } else
            return false;

        if (dest != null) {
            if (!(dest instanceof PhpRemoteAccount) && !(dest instanceof PhpAccount))
                return false;

            if (dest instanceof PhpRemoteAccount) {
                PhpRemoteAccount conduit = (PhpRemoteAccount) dest;

                if (conduit.account._connection_enableserver2server1 == false)
                    return false;

                if (conduit.hasPermission("allow_server2server")) {
                } else
                    return false;
            }

            if (dest instanceof PhpAccount) {
                PhpAccount conduit = (PhpAccount) dest;

                if (conduit.account._connection_enableserver2server1 == false)
                    return false;

                if (conduit.hasPermission("allow_server2server")) {
                } else
                    return false;
            }

        }

        return true;
    }

    /**
     * Asks the script to copy from one remote path to another with action copyfile. Because
     * parseResponse throws on an error reply, reaching the return means the script reported
     * success.
     */
    @Override
    public boolean copyFile(DataRemoteaccountsFiles _from, DataRemoteaccountsFiles _to) throws Exception {

        if (_from.isFile() == false)
            throw new Exception("Copy error: Not a file.");

        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", "copyfile");
        postData.put("from", _from.getPath());
        postData.put("to", _to.getPath());
        parseResponse(sendRequest(postData));
        return true;
    }

    /**
     * Only inspects the cached reply. It is true when allow_write is granted and doChown or
     * doChgrp is available, and no file in the list is touched.
     */
    @Override
    public boolean deleteFiles(ArrayList<DataRemoteaccountsFiles> _to, DataJobPart part) throws Exception {
        if (hasPermission("allow_write") && (hasFunction("doChown") || hasFunction("doChgrp")))
            return true;

        return false;
    }

    /**
     * Tells this account's script to push the file at _to to another script, using action
     * server2server with dest_action upload and target path _to_final_mainpath. The destination's
     * URL, tokens, login and HTTP-auth details go along as dest_* fields, so this server can
     * authenticate there on its own. Any destination type other than the two PHP accounts throws
     * before a request is built.
     */
    @Override
    public boolean renameFile(RemoteClient dest, DataRemoteaccountsFiles _to, DataRemoteaccountsFiles _to_final_mainpath) throws Exception {

        if (dest instanceof PhpRemoteAccount || dest instanceof PhpAccount) {
        } else
            throw new Exception("Not correct destination type.");

        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", "server2server");

        if (dest instanceof PhpRemoteAccount) {
            PhpRemoteAccount conduit = (PhpRemoteAccount) dest;

            // For a PhpRemoteAccount target, both the URL token and dest_token1 come from that
            // class's static fields, not from this class's.
            postData.put("dest_url", conduit.account._dest_url + "?token1=" + PhpRemoteAccount.urlToken);
            postData.put("dest_token1", PhpRemoteAccount.authToken);
            postData.put("dest_token2", conduit.account._login_token);

            if (!conduit.account._login_anonymous) {
                postData.put("dest_username", conduit.account._login_username);

                // The password is hashed with Md5Utils when the destination account asks for it,
                // mirroring what buildBaseParams does for this account.
                if (conduit.account._login_md5_use == false)
                    postData.put("dest_password", conduit.account._login_password);
                else
                    postData.put("dest_password", Md5Utils.hashString(conduit.account._login_password));
            }

            if (conduit.account._login_htaccess_enabled) {
                postData.put("dest_httpauth", "yes");
                postData.put("dest_httpauth_username", conduit.account._login_htaccess_username);
                postData.put("dest_httpauth_password", conduit.account._login_htaccess_password);
            } else {
                // dest_httpauth is always sent. It is "yes" with credentials when HTTP auth is on
                // and empty otherwise.
                postData.put("dest_httpauth", "");
            }

        } else if (dest instanceof PhpAccount) {
            PhpAccount conduit = (PhpAccount) dest;

            postData.put("dest_url", conduit.account._dest_url + "?token1=" + scriptToken);
            postData.put("dest_token1", uploadToken1);
            postData.put("dest_token2", conduit.account._login_token);

            if (!conduit.account._login_anonymous) {
                postData.put("dest_username", conduit.account._login_username);

                if (conduit.account._login_md5_use == false)
                    postData.put("dest_password", conduit.account._login_password);
                else
                    postData.put("dest_password", Md5Utils.hashString(conduit.account._login_password));
            }

            if (conduit.account._login_htaccess_enabled) {
                postData.put("dest_httpauth", "yes");
                postData.put("dest_httpauth_username", conduit.account._login_htaccess_username);
                postData.put("dest_httpauth_password", conduit.account._login_htaccess_password);
            } else {
                postData.put("dest_httpauth", "");
            }

            // Times go from milliseconds to whole seconds by integer division, so 1700000000999
            // becomes "1700000000". dest_time_accessed is sent only when lastModified is positive,
            // and it is empty when the access time is unknown.
            if (conduit.account._preserve_timestamp) {
                if (_to.lastModified() > 0) {
                    postData.put("dest_time_lastmodified", "" + (_to.lastModified() / 1000));

                    // and accessed
                    if (_to.accessedTime() > 0)
                        postData.put("dest_time_accessed", "" + (_to.accessedTime() / 1000));
                    else
                        postData.put("dest_time_accessed", "");
                }
            }

            if (conduit.account._preserve_permissions) {
                // Permissions, owner and group are forwarded only when the destination asks to
                // preserve them and the value is not blank after trimming.
                if (!_to.getPermissionsOctal().trim().equals(""))
                    postData.put("dest_chmod", "" + _to.getPermissionsOctal());
            }

            if (conduit.account._preserve_owner) {
                if (!_to.getOwnerID().trim().equals(""))
                    postData.put("dest_chown", "" + _to.getOwnerID());
            }

            if (conduit.account._preserve_group) {
                if (!_to.getGroupID().trim().equals(""))
                    postData.put("dest_chgrp", "" + _to.getGroupID());
            }

        }

        postData.put("dest_action", "upload");


        postData.put("from", _to.getPath());
        postData.put("dest_to", _to_final_mainpath.getPath());

        // A PhpRemoteAccount target gets its timestamps here. Unlike the PhpAccount branch, the
        // access time is sent independently of lastModified, and it is left out rather than sent
        // empty when unknown.
        if (dest instanceof PhpRemoteAccount && dest.account._preserve_timestamp) {
            if (_to.lastModified() > 0)
                postData.put("dest_time_lastmodified", "" + (_to.lastModified() / 1000));

            if (_to.accessedTime() > 0)
                postData.put("dest_time_accessed", "" + (_to.accessedTime() / 1000));
        }

        parseResponse(sendRequest(postData));
        return true;
    }

    /**
     * Checks whether a remote directory exists using action existsdir. The result is true only
     * when the reply's id equals "exists", and a missing id gives false. A non-directory argument
     * throws before any request is made.
     */
    @Override
    public boolean canRead(DataRemoteaccountsFiles _from) throws Exception {
        boolean returnv = false;

        if (_from.isDirectory() == false)
            throw new Exception("Check error: Not a directory.");

        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", "existsdir");
        postData.put("from", _from.getPath());
        JSONObject get = parseResponse(sendRequest(postData));

        if (get.isNull("id"))
            return false;

        String id = get.getString("id");
        if (id != null && !id.equals(""))
            if (id.equals("exists")) returnv = true;

        return returnv;
    }

    /**
     * Downloads remote _from into the local path of _to. The request is built the same way as in
     * sendRequest, but the Response is kept so its stream can be read instead of its body string.
     * For that reason the reply never passes through parseResponse, and only the HTTP status is
     * checked.
     */
    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles _from, DataRemoteaccountsFiles _to) throws Exception {

        if (_from.isFile() == false)
            throw new Exception("Download error: Not a file.");

        String url = account._dest_url + "?token1=" + scriptToken;

        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", "download");
        postData.put("from", _from.getPath());

        this.tokenHolder = new OAuthRequest(Verb.POST, url);
        ParseUtils.applyCharset(this, tokenHolder);

        for (Map.Entry<String, String> entry : postData.entrySet()) {
            tokenHolder.addBodyParameter(entry.getKey(), entry.getValue());
        }

        Response response = this.oauth2Service.execute(tokenHolder);
        int statusCode = response.getCode();
        String statusMessage = response.getMessage();

        if (response.isSuccessful()) {
        } else {
            throw new Exception("Received error code " + statusCode + ": " + statusMessage);
        }

        // Creating the FileOutputStream creates or truncates the local file before the first byte
        // arrives.
        FileOutputStream destinationStream = new FileOutputStream(_to.getPath());
        InputStream sourceStream = response.getStream();
        byte[] buffer = new byte[1024];
        int readCount;

        if (hasListener()) {
            long lastSent = new Date().getTime();
            long totalWriteCount = 0;
            // The expected total is _to's recorded length, not a size taken from the response.
            // Progress percentages therefore depend on the caller having set it.
            long totalSize = _to.length();

            reportFinishTime();

            while ((readCount = sourceStream.read(buffer)) != -1) {
                destinationStream.write(buffer, 0, readCount);
                totalWriteCount += readCount;

                if (((new Date().getTime()) - 2000) > lastSent) { //only each 2 seconds
                    reportProgress(totalWriteCount, totalSize);
                    lastSent = new Date().getTime();
                }

            }

            // After the loop, elapsed time and a final (totalSize, totalSize) progress call are
            // reported whatever byte count was actually written. With a ten-second transfer this
            // gives about five throttled updates plus this last one.
            reportElapsed(totalSize);
            reportProgress(totalSize, totalSize);
        } else {
            reportFinishTime();

            while ((readCount = sourceStream.read(buffer)) != -1) {
                destinationStream.write(buffer, 0, readCount);

            }

            reportElapsed(_to.length());
        }

        // be sure to close
        try {
            sourceStream.close();
        } catch (Exception e) {
        }
        try {
            destinationStream.flush();
        } catch (Exception e) {
        }
        try {
            destinationStream.close();
        } catch (Exception e) {
        }

        return true;
    }

    /**
     * Only inspects the cached reply. It is true when allow_write is granted and doChmod is
     * available.
     */
    @Override
    public boolean canSyncPart(ArrayList<DataRemoteaccountsFiles> _to, DataJobPart _to_part) throws Exception {
        if (hasPermission("allow_write") && hasFunction("doChmod"))
            return true;

        return false;
    }

    /**
     * Must run before any capability check. If sendRequest or parseResponse throws, functionInfo
     * and initialized are left as they were. On success the method returns isInitialized, which is
     * now true.
     */
    @Override
    public boolean initialize() throws Exception {
        String function = "generalinformation";
        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", function);
        String get = sendRequest(postData);
        String t1 = "1>" + get + "<";
        functionInfo = parseResponse(get);
        this.initialized = true;
        return isInitialized();
    }

    /**
     * True when allow_write is granted and doTouch is available in the cached reply.
     */
    @Override
    public boolean canUploadFiles(ArrayList<DataRemoteaccountsFiles> _to, DataJobPart _to_part) throws Exception {
        if (hasPermission("allow_write") && hasFunction("doTouch"))
            return true;

        return false;
    }

    /**
     * Creates a remote directory with action createdir. A non-directory argument throws, and so
     * does an error reply through parseResponse, so reaching the return means the directory was
     * created.
     */
    @Override
    public boolean canWrite2(DataRemoteaccountsFiles _from) throws Exception {

        if (_from.isDirectory() == false)
            throw new Exception("Create directory error: Not a directory.");


        String t0 = "1>" + _from.getPath() + "<";


        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", "createdir");
        postData.put("from", _from.getPath());
        String get = sendRequest(postData);


        String t1 = "2>" + get + "<";


        JSONObject getRes = parseResponse(get);
        return true;
    }

    /**
     * True when allow_write is granted and the copy function is available.
     */
    @Override
    public boolean canMoveFile(DataRemoteaccountsFiles _from, DataRemoteaccountsFiles _to) throws Exception {
        if (hasPermission("allow_write") && hasFunction("copy"))
            return true;

        return false;
    }

    /**
     * Closes the service and client, ignoring failures, and clears initialized. functionInfo is
     * kept, so later capability checks still read the old reply.
     */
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

        this.initialized = false;


        return true;
    }

    /**
     * Dispatches on the entry's kind. Directories go to deleteDirectory, which sends deletedir,
     * and everything else goes to canCreateFile, which sends deletefile.
     */
    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles _from) throws Exception {
        if (_from.isDirectory())
            return deleteDirectory(_from);
        else
            return canCreateFile(_from);
    }

    @Override
    public boolean canRenameFile(DataRemoteaccountsFiles _from, DataRemoteaccountsFiles _to) throws Exception {
        if (hasPermission("allow_write") && hasFunction("copy"))
            return true;

        return false;
    }

    /**
     * Changes owner and group for each path to _ownership_owner and _ownership_group. For links it
     * uses lchown and lchgrp so the link itself is changed. An empty owner or group string skips
     * that call. Failures don't stop the loop: each one overwrites creat, and only the last
     * message is thrown once every item has been tried. For example, with three files where the
     * second fails chown and the third fails chgrp, all six requests are sent and the chgrp
     * message is thrown.
     */
    @Override
    public boolean canCreateFolder(ArrayList<DataRemoteaccountsFiles> _to, DataJobPart _to_part) throws Exception {

        String creat = "";

        for (DataRemoteaccountsFiles to2 : _to) {
            String chown = "chown";
            String chgrp = "chgrp";

            if (to2.isLink()) {
                chown = "lchown";
                chgrp = "lchgrp";
            }

            if (!_to_part._ownership_owner.equals("")) {
                try {
                    HashMap<String, String> postData = buildBaseParams();
                    postData.put("action", chown);
                    postData.put("from", to2.getPath());
                    postData.put("id", _to_part._ownership_owner);

                    String get = sendRequest(postData);
                    JSONObject getRes = parseResponse(get);
                } catch (Exception e) {
                    creat = e.getMessage();
                }
            }

            if (!_to_part._ownership_group.equals("")) {
                try {
                    HashMap<String, String> postData = buildBaseParams();
                    postData.put("action", chgrp);
                    postData.put("from", to2.getPath());
                    postData.put("id", _to_part._ownership_group);

                    String get = sendRequest(postData);
                    JSONObject getRes = parseResponse(get);
                } catch (Exception e) {
                    creat = e.getMessage();
                }
            }
        }

        if (!creat.equals("")) {
            throw new Exception(creat);
        }

        return true;
    }

    /**
     * Deletes a single remote file with action deletefile. A non-file argument throws before any
     * request is made.
     */
    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles _from) throws Exception {

        if (_from.isFile() == false)
            throw new Exception("Delete error: Not a file.");

        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", "deletefile");
        postData.put("from", _from.getPath());
        parseResponse(sendRequest(postData));
        return true;
    }

    /**
     * True when both allow_read and allow_download are granted and readfile is available.
     */
    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles _from, DataRemoteaccountsFiles _to) throws Exception {
        if (hasPermission("allow_read") && hasPermission("allow_download") && hasFunction("readfile"))
            return true;

        return false;
    }

    /**
     * Sends chmod with _permissions_code for every path. It follows the same rule as
     * canCreateFolder: all items are tried and only the last error message is thrown at the end.
     */
    @Override
    public boolean canSkipFiles(ArrayList<DataRemoteaccountsFiles> _from_job, DataJobPart _from_jobpart) throws Exception {

        String creat = "";

        for (DataRemoteaccountsFiles to2 : _from_job) {
            try {
                HashMap<String, String> postData = buildBaseParams();
                postData.put("action", "chmod");
                postData.put("from", to2.getPath());
                postData.put("id", _from_jobpart._permissions_code);

                String get = sendRequest(postData);
                JSONObject getRes = parseResponse(get);
            } catch (Exception e) {
                creat = e.getMessage();
            }
        }

        if (!creat.equals("")) {
            throw new Exception(creat);
        }

        return true;
    }

    /**
     * Returns true without consulting the cached reply or the server.
     */
    @Override
    public boolean canEditFile(DataRemoteaccountsFiles _from) throws Exception {
        return true;
    }

    /**
     * True when allow_write is granted and the link function is available.
     */
    @Override
    public boolean canReplaceFile(DataRemoteaccountsFiles _from, DataRemoteaccountsFiles _to) throws Exception {
        if (hasPermission("allow_write") && hasFunction("link"))
            return true;

        return false;
    }

    /**
     * Sets the modification time of every path to _touch_time1 converted to seconds. atime gets
     * the same value when _touch_accesstime is set and an empty string otherwise. For example,
     * 1700000000500 ms is sent as "1700000000". Errors are collected like in canSkipFiles.
     */
    @Override
    public boolean canIgnoreFiles(ArrayList<DataRemoteaccountsFiles> _to, DataJobPart _to_part) throws Exception {
        String creat = "";

        for (DataRemoteaccountsFiles to2 : _to) {
            try {
                HashMap<String, String> postData = buildBaseParams();
                postData.put("action", "touch");
                postData.put("from", to2.getPath());

                postData.put("time", "" + (_to_part._touch_time1 / 1000));
                if (_to_part._touch_accesstime)
                    postData.put("atime", "" + (_to_part._touch_time1 / 1000));
                else
                    postData.put("atime", "");

                String get = sendRequest(postData);
                JSONObject getRes = parseResponse(get);
            } catch (Exception e) {
                creat = e.getMessage();
            }
        }

        if (!creat.equals("")) {
            throw new Exception(creat);
        }

        return true;
    }

    /**
     * Lists currentFile's directory with action listfiles and builds one entry per element of the
     * reply's "data" array, keyed by full path. A reply without "data" throws. An element that
     * fails to convert is logged and skipped while the rest are kept.
     */
    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {

        HashMap<String, DataRemoteaccountsFiles> items = new HashMap<String, DataRemoteaccountsFiles>();

        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", "listfiles");
        postData.put("path", currentFile.getPath());

        JSONObject response = parseResponse(sendRequest(postData));
        JSONArray response2 = response.getJSONArray("data");

        for (int i = 0; i < response2.length(); i++) {

            JSONObject subObject = response2.getJSONObject(i);
            try {
                DataRemoteaccountsFiles item = new DataRemoteaccountsFiles();

                // Elements without a filename are skipped by the continue.
                if (!subObject.isNull("filename")) {
                    if (!subObject.isNull("filename"))
                        item.setName(subObject.getString("filename"));
                } else
                    continue;

                // The server gives seconds. The (long) cast makes the multiplication by 1000
                // happen in long arithmetic, so 1700000000 becomes 1700000000000 without int
                // overflow.
                if (!subObject.isNull("fileatime"))
                    item.setAccessedTime(subObject.getInt("fileatime") * (long) 1000.0);
                if (!subObject.isNull("filectime"))
                    item.setCreatedTime(subObject.getInt("filectime") * (long) 1000.0);
                if (!subObject.isNull("filemtime"))
                    item.setLastModified(subObject.getInt("filemtime") * (long) 1000.0);
                if (!subObject.isNull("fileperms_octal"))
                    item.setPermissionsOctal(subObject.getString("fileperms_octal"));
                if (!subObject.isNull("fileperms_readable")) {
                    String perms_readable = subObject.getString("fileperms_readable");
                    item.setPermissionsReadable(perms_readable);
                    // The first character of the readable permissions becomes the file type, for
                    // example "d" from "drwxr-xr-x". Strings of one character or less set no type.
                    if (perms_readable.length() > 1)
                        item.setLinuxFileType(perms_readable.substring(0, 1));
                }
                if (!subObject.isNull("filesize"))
                    item.setLength(subObject.getLong("filesize"));
                if (!subObject.isNull("md5_file"))
                    item.setHashMD5(subObject.getString("md5_file"));
                if (!subObject.isNull("sha1_file"))
                    item.setHashSHA1(subObject.getString("sha1_file"));

                if (!subObject.isNull("is_dir"))
                    item.setIsDir(subObject.getBoolean("is_dir"));
                if (!subObject.isNull("is_executable"))
                    item.setExecutable(subObject.getBoolean("is_executable"));
                if (!subObject.isNull("is_file"))
                    item.setIsFile(subObject.getBoolean("is_file"));
                if (!subObject.isNull("is_readable"))
                    item.setReadable(subObject.getBoolean("is_readable"));
                if (!subObject.isNull("is_writable"))
                    item.setWritable(subObject.getBoolean("is_writable"));

                if (!subObject.isNull("is_link"))
                    item.setIsLink(subObject.getBoolean("is_link"));
                // readlink is used only when it is a string, so a non-string value such as a
                // boolean leaves the link path unset.
                if (!subObject.isNull("readlink") && subObject.opt("readlink") instanceof String)
                    item.setPathLink(subObject.optString("readlink", ""));
                if (!subObject.isNull("stat_data")) {
                    if (!subObject.getJSONObject("stat_data").isNull("nlink"))
                        item.setHardlinks(subObject.getJSONObject("stat_data").getInt("nlink"));
                }

                // The owner id is stored twice, as a numeric UID and as a string owner ID. The
                // name is added only when fileowner_data carries one.
                if (!subObject.isNull("fileowner")) {
                    item.setUID(subObject.getInt("fileowner"));
                    item.setOwnerID("" + subObject.getInt("fileowner"));
                    if (!subObject.isNull("fileowner_data"))
                        if (!subObject.getJSONObject("fileowner_data").isNull("name"))
                            item.setOwnerName(subObject.getJSONObject("fileowner_data").getString("name"));
                }
                if (!subObject.isNull("filegroup")) {
                    item.setGroupID("" + subObject.getInt("filegroup"));
                    if (!subObject.isNull("filegroup_data"))
                        if (!subObject.getJSONObject("filegroup_data").isNull("name"))
                            item.setGroupName(subObject.getJSONObject("filegroup_data").getString("name"));
                }

                // entries that are neither file nor directory (e.g. links) are treated as files
                if (item.isFile() == false && item.isDirectory() == false)
                    item.setIsFile(true);

                // Directories and files are joined to the parent path with different FileUtils
                // helpers. That path is also the map key, so a later element that yields the same
                // path replaces an earlier one.
                if (item.isDirectory())
                    item.setPath(FileUtils.appendPath(currentFile.getPath(), subObject.getString("filename")));
                else
                    item.setPath(FileUtils.joinPath(currentFile.getPath(), subObject.getString("filename")));

                items.put(item.getPath(), item);
            } catch (Exception e) {
                Log.e("error list", "err", e);
            }
        }

        return items;
    }


    /**
     * Turns reply text into JSON, and text that doesn't parse throws with the parser's message
     * appended. A status equal to "error" throws, with the script's message when present. Any
     * other status, or no status at all, passes. For example, a reply with status "error" and
     * message "denied" throws text ending in "Error: denied".
     */
    public JSONObject parseResponse(String text) throws Exception {
        JSONObject res;

        try {
            res = new JSONObject(text);
        } catch (Exception e) {
            throw new Exception("The returned data can't be parsed.\n\n" + e.getMessage());
        }

        if (!res.isNull("status") && res.getString("status").equals("error")) {
            if (res.isNull("message")) {
                throw new Exception("The action couldn't be executed.");
            } else {
                throw new Exception("The action couldn't be executed.\n\nError: " + res.getString("message"));
            }
        }
        return res;
    }

    /**
     * Only checks that file_exists is available. No permission is consulted.
     */
    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles _from) throws Exception {
        if (hasFunction("file_exists"))
            return true;

        return false;
    }

    @Override
    public boolean canLink(DataRemoteaccountsFiles _from, DataRemoteaccountsFiles _to) throws Exception {
        // True when allow_write is granted and symlink is available.
        if (hasPermission("allow_write") && hasFunction("symlink"))
            return true;

        return false;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles _from) throws Exception {
        // True when allow_write is granted and mkdir is available.
        if (hasPermission("allow_write") && hasFunction("mkdir"))
            return true;

        return false;
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles _from, DataRemoteaccountsFiles _to) throws Exception {
        if (hasPermission("allow_write") && hasFunction("rename"))
            return true;

        return false;
    }

    /**
     * Returns false only when functions_available explicitly lists _function as false. A missing
     * map, a missing key, a null functionInfo or an unreadable value all give true. For example,
     * if the map contains only symlink set to false, hasFunction("symlink") is false and
     * hasFunction("link") is true.
     */
    public boolean hasFunction(String _function) {
        try {
            if (functionInfo.isNull("functions_available"))
                return true;
            if (functionInfo.getJSONObject("functions_available").isNull(_function))
                return true;
            else
                return functionInfo.getJSONObject("functions_available").getBoolean(_function);
        } catch (Exception e) {
            return true;
        }

    }

    @Override
    public boolean canGetSize(DataRemoteaccountsFiles _from) throws Exception {
        if (hasPermission("allow_write") && hasPermission("allow_delete") && hasFunction("unlink"))
            return true;

        return false;
    }

    @Override
    public boolean canCompare(DataRemoteaccountsFiles _from, DataRemoteaccountsFiles _to) throws Exception {
        if (hasPermission("allow_write") && hasFunction("rename"))
            return true;

        return false;
    }

    /**
     * Follows the same default-true rule as hasFunction, but reads current_user.permissions. Only
     * an explicit false denies a permission, and a missing user or permissions object grants
     * everything.
     */
    public boolean hasPermission(String _permission) {
        try {
            if (functionInfo.isNull("current_user"))
                return true;
            if (functionInfo.getJSONObject("current_user").isNull("permissions"))
                return true;
            if (functionInfo.getJSONObject("current_user").getJSONObject("permissions").isNull(_permission))
                return true;
            else
                return functionInfo.getJSONObject("current_user").getJSONObject("permissions").getBoolean(_permission);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Builds display rows from a fresh serverinformation reply plus the cached functionInfo. The
     * Server and Storage sections appear only when at least one of their fields is present. Errors
     * from sendRequest and parseResponse propagate and yield no list.
     */
    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> returnList = new ArrayList<DataOther>();

        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", "serverinformation");
        JSONObject infoList = parseResponse(sendRequest(postData));


        if (
                !infoList.isNull("phpversion") ||
                        !infoList.isNull("basedir") ||
                        !infoList.isNull("sys_getloadavg") ||
                        !infoList.isNull("curl_version")) {
            returnList.add(RemoteClient.createTitleInfo("Server"));

            if (!infoList.isNull("phpversion"))
                returnList.add(RemoteClient.createInfo("PHP version", infoList.getString("phpversion")));
            if (!infoList.isNull("curl_version"))
                returnList.add(RemoteClient.createInfo("CURL version", infoList.getString("curl_version")));

            if (!infoList.isNull("basedir"))
                returnList.add(RemoteClient.createInfo("Base dir", infoList.getString("basedir")));

            if (!infoList.isNull("sys_getloadavg")) {
                JSONArray sys_getloadavg = infoList.getJSONArray("sys_getloadavg");
                // Load averages are shown only when the array has at least three values. A shorter
                // array adds no load rows.
                if (sys_getloadavg.length() >= 3) {
                    returnList.add(RemoteClient.createInfo("Load last 1 minute", "" + sys_getloadavg.get(0)));
                    returnList.add(RemoteClient.createInfo("Load last 5 minutes", "" + sys_getloadavg.get(1)));
                    returnList.add(RemoteClient.createInfo("Load last 15 minutes", "" + sys_getloadavg.get(2)));
                }
            }
        }

        if (
                !infoList.isNull("disk_total_space") ||
                        !infoList.isNull("disk_free_space")) {
            returnList.add(RemoteClient.createTitleInfo("Storage"));

            // optLong turns a value it can't read as a number into 0, which is then formatted as a
            // size.
            if (!infoList.isNull("disk_total_space"))
                returnList.add(RemoteClient.createInfo("Total space", FileUtils.formatSize(infoList.optLong("disk_total_space"))));

            if (!infoList.isNull("disk_free_space"))
                returnList.add(RemoteClient.createInfo("Free space", FileUtils.formatSize(infoList.optLong("disk_free_space"))));
        }

        if (!infoList.isNull("current_user")) {
            returnList.add(RemoteClient.createTitleInfo("User"));

            // username and path_default use getString, so if either is absent the whole list fails
            // with an exception. anonymous and the permission flags use optString, which yields ""
            // when absent.
            returnList.add(RemoteClient.createInfo("Anonymous", infoList.getJSONObject("current_user").optString("anonymous")));
            returnList.add(RemoteClient.createInfo("Username", infoList.getJSONObject("current_user").getString("username")));
            returnList.add(RemoteClient.createInfo("Path", infoList.getJSONObject("current_user").getString("path_default")));

            if (!infoList.getJSONObject("current_user").isNull("permissions")) {
                returnList.add(RemoteClient.createInfo("Read", infoList.getJSONObject("current_user").getJSONObject("permissions").optString("allow_read")));
                returnList.add(RemoteClient.createInfo("Write", infoList.getJSONObject("current_user").getJSONObject("permissions").optString("allow_write")));
                returnList.add(RemoteClient.createInfo("Delete", infoList.getJSONObject("current_user").getJSONObject("permissions").optString("allow_delete")));
                returnList.add(RemoteClient.createInfo("Download", infoList.getJSONObject("current_user").getJSONObject("permissions").optString("allow_download")));
                returnList.add(RemoteClient.createInfo("Upload", infoList.getJSONObject("current_user").getJSONObject("permissions").optString("allow_upload")));
                returnList.add(RemoteClient.createInfo("Server information", infoList.getJSONObject("current_user").getJSONObject("permissions").optString("allow_serverinformation")));
            }
        }

        // Reads the cached functionInfo, so initialize must have run. Otherwise addJsonEntries
        // dereferences null and throws.
        returnList = addJsonEntries(returnList, functionInfo, "functions_available", "Functions");

        returnList = addJsonEntries(returnList, infoList, "_SERVER", "Server variable");
        returnList = addJsonEntries(returnList, infoList, "_GET", "Get variable");
        returnList = addJsonEntries(returnList, infoList, "_POST", "Post variable");
        returnList = addJsonEntries(returnList, infoList, "_SESSION", "Session variable");
        returnList = addJsonEntries(returnList, infoList, "_ENV", "Env variable");

        // phpinfo holds named sections, each with its own key/value rows. i counts rows across all
        // sections, and if none were added at all a single "-" row closes the block.
        if (!infoList.isNull("phpinfo")) {
            JSONObject statinfo = infoList.getJSONObject("phpinfo");

            Iterator<?> keys = statinfo.keys();
            int i = 0;
            while (keys.hasNext()) {
                String key = (String) keys.next();
                try {
                    if (!statinfo.isNull(key)) {
                        returnList.add(RemoteClient.createTitleInfo(key));
                        JSONObject t = (JSONObject) statinfo.get(key);

                        int addedAny = 0;
                        Iterator<?> keys2 = t.keys();
                        while (keys2.hasNext()) {
                            String key2 = (String) keys2.next();
                            try {
                                returnList.add(RemoteClient.createInfo(key2, String.valueOf(t.get(key2))));
                                i++;
                                addedAny++;
                            } catch (Exception ee) {
                            }
                        }

                        if (addedAny == 0)
                            returnList.add(RemoteClient.createValueInfo("-"));
                    }
                } catch (Exception e) {
                }
            }
            if (i == 0)
                returnList.add(RemoteClient.createValueInfo("-"));
        }

        return returnList;
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles _from) throws Exception {
        // True when both allow_write and allow_upload are granted and move_uploaded_file is
        // available.
        if (hasPermission("allow_write") && hasPermission("allow_upload") && hasFunction("move_uploaded_file"))
            return true;

        return false;
    }

    /**
     * Directories go through renameDirectory and files through canSyncFiles. Both end in the same
     * renamefile request.
     */
    @Override
    public boolean canVerify(DataRemoteaccountsFiles _from, DataRemoteaccountsFiles _to) throws Exception {

        if (_from.isDirectory())
            return renameDirectory(_from, _to);
        else
            return canSyncFiles(_from, _to);
    }

    /**
     * Uploads local file _from into currentFile's remote directory under its own name as a
     * multipart form. The credential fields are added by hand because buildBaseParams only fills a
     * plain map. The preserve flags add time, chmod, chown and chgrp parts just like the dest_*
     * fields in renameFile.
     */
    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles _from) throws Exception {

        if (_from.isFile() == false)
            throw new Exception("Upload error: Not a file.");

        String url = account._dest_url + "?token1=" + scriptToken;

        this.tokenHolder = new OAuthRequest(Verb.POST, url);
        ParseUtils.applyCharset(this, tokenHolder);

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);

        builder.addFormDataPart("token1", uploadToken1);
        builder.addFormDataPart("token2", account._login_token);


        if (!account._login_anonymous) {
            builder.addFormDataPart("username", account._login_username);
            if (account._login_md5_use == false)
                builder.addFormDataPart("password", account._login_password);
            else
                builder.addFormDataPart("password", Md5Utils.hashString(account._login_password));
        }

        builder.addFormDataPart("action", "upload");
        builder.addFormDataPart("to", FileUtils.joinPath(currentFile.getPath(), _from.getName()));

        if (account._preserve_timestamp) {
            if (_from.lastModified() > 0) {
                builder.addFormDataPart("time_lastmodified", "" + (_from.lastModified() / 1000));
                if (_from.accessedTime() > 0)
                    builder.addFormDataPart("time_accessed", "" + (_from.accessedTime() / 1000));
                else
                    builder.addFormDataPart("time_accessed", "");
            }
        }

        if (account._preserve_permissions) {
            if (!_from.getPermissionsOctal().trim().equals(""))
                builder.addFormDataPart("chmod", _from.getPermissionsOctal());
        }

        if (account._preserve_owner) {
            if (!_from.getOwnerID().trim().equals(""))
                builder.addFormDataPart("chown", _from.getOwnerID());
        }

        if (account._preserve_group) {
            if (!_from.getGroupID().trim().equals(""))
                builder.addFormDataPart("chgrp", _from.getGroupID());
        }

        // The file travels in part filename1, with its MIME type guessed from the path. OkHttp's
        // MediaType.parse returns null for a string it can't parse, and the part then has no
        // content type.
        builder.addFormDataPart("filename1", _from.getName(), RequestBody
                .create(MediaType.parse(getMimeType(_from.getPath())), new File(_from.getPath())));

        MultipartBody requestBody = builder.build();
        // Wrapping the body lets the inherited progressListener see bytes as they are written.
        // Once the response is back, the listener is detached from the wrapper.
        ProgressRequestBody countingBody = new ProgressRequestBody(requestBody, progressListener);

        reportStartTime();

        // The upload goes through executeRaw with the counting body, not through oauth2Service, so the
        // byte progress comes from ProgressRequestBody.
        Response response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), countingBody);
        countingBody.setProgressListener((ProgressListener) null);

        // The end is reported with the local file's length, independent of the HTTP outcome
        // checked below.
        reportEnd(_from.length());

        int statusCode = response.getCode();
        String statusMessage = response.getMessage();

        if (response.isSuccessful()) {
        } else {
            throw new Exception("Received error code " + statusCode + ": " + statusMessage);
        }

        String jsonstring = response.getBody();
        JSONObject res = parseResponse(jsonstring);

        return true;
    }

    /**
     * Renames or moves a remote path with action renamefile. It serves both files and directories.
     */
    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles _from, DataRemoteaccountsFiles _to) throws Exception {
        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", "renamefile");
        postData.put("from", _from.getPath());
        postData.put("to", _to.getPath());
        parseResponse(sendRequest(postData));
        return true;
    }

    @Override
    public boolean isInitialized() throws Exception {
        return this.initialized;
    }

    /**
     * Removes a remote directory with action deletedir. A non-directory argument throws before any
     * request is made.
     */
    public boolean deleteDirectory(DataRemoteaccountsFiles _from) throws Exception {
        if (_from.isDirectory() == false)
            throw new Exception("Delete error: Not a directory.");

        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", "deletedir");
        postData.put("from", _from.getPath());
        parseResponse(sendRequest(postData));
        return true;
    }

    /**
     * Sends action link with from set to _to's path and link set to _from's path. Only one
     * trailing slash is removed, so "/a/b/" becomes "/a/b" but "/a/b//" becomes "/a/b/".
     */
    @Override
    public boolean canCompareFiles(DataRemoteaccountsFiles _to, DataRemoteaccountsFiles _from) throws Exception {
        String path = _to.getPath();
        String link_to = _from.getPath();

        // fix problem with end slash
        if (link_to.endsWith("/"))
            link_to = link_to.substring(0, link_to.length() - 1);

        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", "link");
        postData.put("from", path);
        postData.put("link", link_to);

        parseResponse(sendRequest(postData));

        return true;
    }

    @Override
    public boolean requiresAuthentication() throws Exception {
        return true;
    }

    /**
     * Same request shape as canCompareFiles, but with action symlink.
     */
    @Override
    public boolean canKeepTimestamps(DataRemoteaccountsFiles _to, DataRemoteaccountsFiles _from) throws Exception {
        String path = _to.getPath();
        String link_to = _from.getPath();

        // fix problem with end slash
        if (link_to.endsWith("/"))
            link_to = link_to.substring(0, link_to.length() - 1);

        HashMap<String, String> postData = buildBaseParams();
        postData.put("action", "symlink");
        postData.put("from", path);
        postData.put("link", link_to);

        parseResponse(sendRequest(postData));

        return true;
    }

    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

    /**
     * Rejects non-directories, then reuses the renamefile request.
     */
    public boolean renameDirectory(DataRemoteaccountsFiles _from, DataRemoteaccountsFiles _to) throws Exception {
        if (_from.isDirectory() == false)
            throw new Exception("Rename error: Not a directory.");

        return canSyncFiles(_from, _to);
    }

    /**
     * True when both allow_read and allow_serverinformation are granted in the cached reply.
     */
    @Override
    public boolean isPaused() throws Exception {
        if (hasPermission("allow_read") && hasPermission("allow_serverinformation"))
            return true;

        return false;
    }

    /**
     * Returns a new map on each call, so callers can add their action fields without affecting
     * other requests. Username and password are included only for non-anonymous accounts, and the
     * password is MD5-hashed when _login_md5_use is set.
     */
    public HashMap<String, String> buildBaseParams() throws Exception {
        HashMap<String, String> postData = new HashMap<String, String>();
        postData.put("token1", uploadToken1);
        postData.put("token2", account._login_token);
        if (!account._login_anonymous) {
            postData.put("username", account._login_username);
            if (account._login_md5_use == false)
                postData.put("password", account._login_password);
            else
                postData.put("password", Md5Utils.hashString(account._login_password));
        }
        return postData;
    }


}
