/*
 * Adapts a remote storage account reached over HTTP with Basic authentication to the RemoteClient
 * operations: browsing, download, upload, directory creation, deletion and moving. The constructor
 * builds one OkHttp client whose interceptor attaches credentials from account to every request.
 * It wraps that client for scribejava and derives userPath from the login name. Each operation
 * then builds a URL under userPath, sends it through sendGet or sendPost (or executeRaw for
 * uploads), and parses the reply with JsonParser into a DataNode tree. Listing depth selects the
 * reply shape: the root lists devices, one level lists mount points, and deeper levels list
 * folders and files. The shared fields currentFile and tokenHolder carry state between calls; each
 * request replaces tokenHolder.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.datatree.DataNode;
import com.seldetra.synchronizeultimate.datatree.JsonParser;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.Md5Utils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.settings.AppSettings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.httpclient.okhttp.OkHttpHttpClient;
import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Route;

public class JottacloudRemote extends RemoteClient {

    /**
     * Full URL prefix of the account: baseUrl plus the part of the login before any '@', with a
     * trailing slash. It stays "" until the constructor sets it, and every request URL is joined
     * onto it.
     */
    String userPath = "";
    /**
     * Account root in server path form, "/name/", used only to build the target value of mv and
     * mvDir requests, never as a request URL.
     */
    String userPathPrefix = "";

    /**
     * Read only while the constructor runs, so changing this static field affects userPath only
     * for instances created afterwards.
     */
    public static String baseUrl = "https://www.jottacloud.com/jfs/";


    /**
     * Order matters here: the OkHttp client must exist before client and oauth2Service are built
     * on it, and account must already be set by super() because both callbacks and the userPath
     * step read it.
     */
    public JottacloudRemote(Context context, EventLogger _th, DataRemoteaccounts _dra) {
        super(context, _th, _dra);

        OkHttpClient.Builder builder = createClientBuilder();
        // OkHttp calls this only after an authentication challenge. It resends the request with a
        // Basic header rebuilt from the current account, and the existing counter caps how often
        // that repeats.
        builder.authenticator(new Authenticator() {
            @Override
            public Request authenticate(Route route, okhttp3.Response response) throws IOException {
                // responseCount counts this response plus each one reached through priorResponse(). From 3
                // onward the callback returns null instead of a new request.
                int responseCount = 1;
                okhttp3.Response pastResponse = response;
                while ((pastResponse = pastResponse.priorResponse()) != null) {
                    responseCount++;
                }
                // give up after repeated authentication failures
                if (responseCount >= 3)
                    return null;

                DataRemoteaccounts account = JottacloudRemote.this.account;
                String credentials = Credentials.basic(account._login_username, account._login_password);
                // Starting from the challenged request keeps the retry's method, URL and body the
                // same as the original.
                Request.Builder requestBuilder = response.request().newBuilder();
                requestBuilder.header("Authorization", credentials);
                return requestBuilder.build();
            }
        });
        // Adds the Basic header pre-emptively to every request, so a normal call does not need a
        // challenge round trip before it succeeds.
        builder.addInterceptor(new Interceptor() {
            @Override
            public okhttp3.Response intercept(Interceptor.Chain chain) throws IOException {
                Request.Builder requestBuilder = chain.request().newBuilder();
                DataRemoteaccounts account = JottacloudRemote.this.account;
                // Credentials are rebuilt from account on every request, so an edited login
                // applies to the next call without rebuilding the client.
                String credentials = Credentials.basic(account._login_username, account._login_password);
                requestBuilder.header("Authorization", credentials);
                return chain.proceed(requestBuilder.build());
            }
        });
        OkHttpClient httpClient = builder.build();

        // client is the scribejava wrapper that oauth2Service executes through, and okHttpClient
        // is the same underlying OkHttp client, so both carry the interceptor.
        client=new OkHttpHttpClient(httpClient);
        okHttpClient = httpClient;


        // Example: a login "name@domain" splits to "name", giving userPath = baseUrl + "name/" and
        // userPathPrefix = "/name/". A login without '@' is used whole.
        String result = account._login_username;
        if (result.contains("@"))
            result = result.split("@")[0];

        userPath = baseUrl + result + "/";
        userPathPrefix = "/" + result + "/";

        // oauth2Service executes every request from sendGet, sendPost and canCopyFile over the
        // client built above, so those requests carry the interceptor's Basic header.
        ServiceBuilder httpProvider = new ServiceBuilder("empty");
        httpProvider.apiKey("empty");
        httpProvider.httpClient(client);
        oauth2Service = httpProvider.build(AppSettings.getServiceApi());

    }

    @Override
    public boolean requiresAuthentication() throws Exception {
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
    public boolean supportsResume() throws Exception {
        return true;
    }

    @Override
    public boolean isPaused() throws Exception {
        return true;
    }

    @Override
    public boolean isInitialized() throws Exception {
        return initialized;
    }

    @Override
    public boolean canRead(
            DataRemoteaccountsFiles path) throws Exception {
        // A non-directory throws instead of returning false. Any failure of the GET or the parse
        // returns false, so a non-2xx reply, a network error and an unparseable body all read as
        // "cannot read".
        if (!path.isDirectory())
            throw new Exception("Check error: Not a directory.");

        try {
            String body = sendGet(FileUtils.joinDirPath(userPath, path.getPath()));
            // The parsed tree is unused; the parse only acts as a check, and the method returns
            // false if it throws.
            DataNode _dn = JsonParser.parse(body);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean canCopyFile(
            DataRemoteaccountsFiles source,
            DataRemoteaccountsFiles dest) throws Exception {
        // Downloads the remote file at source to the local path in dest. It uses the mode=bin
        // query and streams the reply body instead of reading it as a string as sendGet does.
        if (!source.isFile())
            throw new Exception("Download error: Not a file.");

        String fileUrl = FileUtils.joinPath(userPath, source.getPath()) + "?mode=bin";
        tokenHolder = new OAuthRequest(Verb.GET, fileUrl);
        ParseUtils.applyCharset(this, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int responseCode = response.getCode();
        String responseBody = response.getMessage();

        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + responseCode + ": "
                    + responseBody);
        }

        InputStream is = response.getStream();
        // FileOutputStream truncates any existing local file at dest.getPath() before writing.
        FileOutputStream os = new FileOutputStream(dest.getPath());

        byte[] b = new byte[1024];
        int i;
        if (hasListener()) {
            long oldms = new Date().getTime();
            // The progress total is dest.length(), read before any byte arrives, while counter
            // sums the bytes actually read from the stream.
            long ss = dest.length();
            long counter = 0;
            reportFinishTime();
            while ((i = is.read(b)) != -1) {
                os.write(b, 0, i);
                counter = (counter + i);
                // Throttles progress to at most one report per 2000 ms. Reads up to 1999 ms after
                // oldms report nothing; the first read past 2000 ms reports and resets oldms.
                if (new Date().getTime() - 2000 > oldms) {
                    reportProgress(counter, ss);
                    oldms = new Date().getTime();
                }
            }
            // A final reportProgress(ss, ss) leaves the listener at 100% even when the last
            // throttled report was lower.
            reportElapsed(ss);
            reportProgress(ss, ss);
        } else {
            reportFinishTime();
            while ((i = is.read(b)) != -1) {
                os.write(b, 0, i);
            }
            reportElapsed(dest.length());
        }

        // Each close step has its own try, so a failing close does not skip the others; flush runs
        // before close so buffered bytes reach the file.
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
    public boolean initialize() throws Exception {
        // An exception from the GET or the parse propagates before initialized is set, so a failed
        // call leaves isInitialized false.
        String body = sendGet(userPath);
        DataNode _dn = JsonParser.parse(body);

        initialized = true;

        return isInitialized();
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles path) throws Exception {
        if (!path.isDirectory())
            throw new Exception("Create directory error: Not a directory.");

        // Creates the directory with a POST carrying mkDir=true on its directory URL. Any non-2xx
        // reply throws in sendPost, and an unparseable reply throws in the parse.
        String URI = FileUtils.joinDirPath(userPath, path.getPath()) + "?mkDir=true";
        String _return = sendPost(URI);
        DataNode _dn = JsonParser.parse(_return);
        return true;
    }

    @Override
    public boolean shutdown() throws Exception {
        // Close errors are ignored. initialized is reset, so isInitialized stays false until
        // initialize succeeds again.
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
    public boolean canDeleteFile(DataRemoteaccountsFiles path) throws Exception {
        // Directories go to the dlDir request in deleteDirectory, and files go to the dl request
        // in canCreateFile.
        if (path.isDirectory()) {
            return deleteDirectory(path);
        } else {
            return canCreateFile(path);
        }
    }

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles path) throws Exception {
        if (!path.isFile())
            throw new Exception("Delete error: Not a file.");

        // POST with dl=true on the file URL, the file counterpart of deleteDirectory's dlDir
        // request. A non-file throws before any request is sent.
        String URI = FileUtils.joinPath(userPath, path.getPath()) + "?dl=true";
        String _return = sendPost(URI);
        DataNode _dn = JsonParser.parse(_return);
        return true;
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles source,
                                    DataRemoteaccountsFiles dest) throws Exception {
        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles path) throws Exception {
        return true;
    }

    public String sendGet(String fileUrl) throws Exception {
        // Builds a fresh request, applies ParseUtils' charset settings, and executes it through
        // oauth2Service. tokenHolder is left holding this request afterwards.
        tokenHolder = new OAuthRequest(Verb.GET, fileUrl);
        ParseUtils.applyCharset(this, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int responseCode = response.getCode();
        // getMessage is the HTTP status text, not the body, so a failure reads like "Received
        // error code 404: Not Found".
        String responseBody = response.getMessage();

        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + responseCode + ": "
                    + responseBody);
        }

        // The body is read only on success; callers get it as a string and parse it themselves.
        String result = response.getBody();
        return result;
    }

    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        // Lists whatever currentFile points at. listDirectory picks the reply shape from
        // currentFile's depth.
        return listDirectory(currentFile);
    }

    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles path) throws Exception {
        return true;
    }

    public String sendPost(String fileUrl) throws Exception {
        // Same flow as sendGet but with POST and no request body; every action here is encoded in
        // the URL query.
        tokenHolder = new OAuthRequest(Verb.POST, fileUrl);
        ParseUtils.applyCharset(this, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int responseCode = response.getCode();
        String responseBody = response.getMessage();

        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + responseCode + ": "
                    + responseBody);
        }

        String result = response.getBody();
        return result;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles path) throws Exception {
        // Example: depth 1 (a device) returns false, while depth 2 (a mount point) and deeper
        // return true.
        return path.getPathPartAmount() > 1;
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles source,
                                     DataRemoteaccountsFiles dest) throws Exception {
        boolean _ok1 = false;
        // A null path counts as allowed. Both sides must be null or deeper than two parts; for
        // example, depths 3 and 3 pass, but 3 and 2 fail.
        if (source == null || source.getPathPartAmount() > 2)
            _ok1 = true;
        boolean _ok2 = false;
        if (dest == null || dest.getPathPartAmount() > 2)
            _ok2 = true;
        if (_ok1 && _ok2)
            return true;
        return false;
    }

    @Override
    public boolean canGetSize(DataRemoteaccountsFiles path) throws Exception {
        // Only entries below a mount point, at depth 3 or more, qualify.
        return path.getPathPartAmount() > 2;
    }

    @Override
    public boolean canCompare(DataRemoteaccountsFiles source,
                              DataRemoteaccountsFiles dest) throws Exception {
        boolean _ok1 = false;
        // Same rule as canSetPermissions: each side must be null or deeper than two path parts.
        if (source == null || source.getPathPartAmount() > 2)
            _ok1 = true;
        boolean _ok2 = false;
        if (dest == null || dest.getPathPartAmount() > 2)
            _ok2 = true;
        if (_ok1 && _ok2)
            return true;
        return false;
    }

    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> _other = new ArrayList<DataOther>();

        // The account root reply carries the account data read below.
        String body = sendGet(userPath);
        DataNode _base = JsonParser.parse(body);

        _other.add(createTitleInfo("Server data"));

        // In this tree a leaf's value text is held in getName(), which is why each field is read
        // with getName().
        DataNode _node = _base.getChildren().get("username");
        _other.add(createInfo("Username", _node.getName() + ""));

        DataNode _node2 = _base.getChildren().get("account-type");
        _other.add(createInfo("Account type", _node2.getName() + ""));

        DataNode _node3 = _base.getChildren().get("capacity");
        long _total_allocation = 0;
        try {
            // A missing node or non-numeric text leaves 0, because the NullPointerException or
            // NumberFormatException is caught.
            _total_allocation = Long.parseLong(_node3.getName());
        } catch (Exception e) {
        }
        DataNode _node4 = _base.getChildren().get("usage");
        long _total_used = 0;
        try {
            _total_used = Long.parseLong(_node4.getName());
        } catch (Exception e) {
        }
        // Example: capacity 5368709120 and usage 1073741824 give free 4294967296. A missing
        // capacity with nonzero usage gives a negative free value.
        long _total_free = _total_allocation - _total_used;

        _other.add(createInfo("Storage total", FileUtils.formatSize(_total_allocation)));
        // Each readable size line is paired with an entry holding the raw byte count as text, for
        // example "quota_total" with "5368709120".
        _other.add(createInfoEntry("quota_total", "", _total_allocation + "", false));
        _other.add(createInfo("Storage free", FileUtils.formatSize(_total_free)));
        _other.add(createInfoEntry("quota_free", "", _total_free + "", false));
        _other.add(createInfo("Storage used", FileUtils.formatSize(_total_used)));
        _other.add(createInfoEntry("quota_used", "", _total_used + "", false));

        return _other;
    }


    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles source) throws Exception {
        return true;
    }

    @Override
    public boolean canVerify(DataRemoteaccountsFiles source,
                             DataRemoteaccountsFiles dest) throws Exception {
        // Directories go to the mvDir request in moveDirectory, and files go to the mv request in
        // canSyncFiles.
        if (source.isDirectory()) {
            return moveDirectory(source, dest);
        } else {
            return canSyncFiles(source, dest);
        }
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles path) throws Exception {
        if (!path.isFile())
            throw new Exception("Upload error: Not a file.");

        File infile = new File(path.getPath());
        String _md5 = "";
        try {
            // If hashing throws, the upload still proceeds with an empty MD5 in both the form part
            // and the header.
            _md5 = Md5Utils.hashFile(infile);
        } catch (Throwable t) {
        }

        // Pattern Z writes the local time zone offset, for example "+0200". Format uses the
        // device's default zone.
        SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        String _date_created = datetime.format(new Date(path.createdTime()));
        String _date_modified = datetime.format(new Date(path.lastModified()));
        // A creation time below 10 ms is treated as absent. For example, createdTime 0 makes
        // created equal to the modified time.
        if (path.createdTime() < 10)
            _date_created = datetime.format(new Date(path.lastModified()));

        // The target is currentFile's remote directory plus the local file's name, not a path
        // taken from the argument's own location.
        String fileUrl = FileUtils.joinPath(userPath, FileUtils.joinPath(currentFile.getPath(), path.getName()));
        tokenHolder = new OAuthRequest(Verb.POST, fileUrl);
        ParseUtils.applyCharset(this, tokenHolder);

        // The form carries md5, modified and created parts, then the file content as
        // application/octet-stream under the file's name.
        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("md5", _md5);
        builder.addFormDataPart("modified", _date_modified);
        builder.addFormDataPart("created", _date_created);
        builder.addFormDataPart("file", path.getName(), RequestBody.create(MediaType.parse("application/octet-stream"), new File(path.getPath())));

        // The headers repeat the same metadata. JSize is path.length(), the size recorded on the
        // argument rather than one re-read from disk.
        tokenHolder.addHeader("JMd5", _md5);
        tokenHolder.addHeader("JCreated", _date_created);
        tokenHolder.addHeader("JModified", _date_modified);
        tokenHolder.addHeader("X-Jfs-DeviceName", "Jotta");
        tokenHolder.addHeader("JSize", path.length() + "");
        tokenHolder.addHeader("jx_csid", "");
        tokenHolder.addHeader("jx_lisence", "");
        tokenHolder.addHeader("content-type", "application/octet-stream");

        MultipartBody originalBody = builder.build();
        // Wrapping the multipart body lets progressListener see bytes as the body is written to
        // the connection.
        ProgressRequestBody progressBody = new ProgressRequestBody(originalBody, progressListener);

        reportStartTime();
        // tokenHolder supplies only the headers, verb and URL, so charset settings applied above
        // still apply, while progressBody is the body actually sent.
        Response response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressBody);
        // Detaches the listener once the call returns, so the body no longer reports to it.
        progressBody.setProgressListener((ProgressListener) null);
        // Runs before the status check, so the end is reported even when the server replies with
        // an error.
        reportEnd(path.length());

        int responseCode = response.getCode();
        String responseBody = response.getMessage();

        if (!response.isSuccessful()) {
            throw new Exception("Received error code " + responseCode + ": "
                    + responseBody);
        }

        String responseString = response.getBody();
        // A reply that cannot be parsed throws here even after a successful status.
        DataNode _dn = JsonParser.parse(responseString);
        return true;
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        if (!source.isFile())
            throw new Exception("Rename error: Not a file.");

        // Example: for login "name", the URL is the source's file URL under userPath with mv set
        // to the encoded join of "/name/" and the destination path, a server path rather than a
        // URL.
        String fromp = FileUtils.joinPath(userPath, source.getPath());
        String URI = fromp + "?mv=" + encodePath(FileUtils.joinPath(userPathPrefix, dest.getPath()));
        String _return = sendPost(URI);
        DataNode _dn = JsonParser.parse(_return);

        return true;
    }

    public boolean deleteDirectory(DataRemoteaccountsFiles path) throws Exception {
        if (!path.isDirectory())
            throw new Exception("Delete error: Not a directory.");

        // POST with dlDir=true on the directory URL. A non-directory throws first.
        String URI = FileUtils.joinDirPath(userPath, path.getPath()) + "?dlDir=true";
        String _return = sendPost(URI);
        DataNode _dn = JsonParser.parse(_return);
        return true;
    }


    public HashMap<String, DataRemoteaccountsFiles> listDirectory(DataRemoteaccountsFiles dir) throws Exception {
        // The branch depends on currentFile's depth, not dir's: depth 0 lists devices, depth 1
        // lists mount points, and anything deeper lists folders and files of dir.
        if (currentFile.getPathPartAmount() == 0) {
            //devices
            return listDevices(dir);
        } else if (currentFile.getPathPartAmount() == 1) {
            //mount points
            return listMountPoints(dir);
        } else {
            //files
            return listUserFiles(dir);
        }
    }

    /**
     * Reads the "folders" and "files" children of dir's listing. Each list is in its own try, so
     * one missing list does not stop the other.
     */
    public HashMap<String, DataRemoteaccountsFiles> listUserFiles(DataRemoteaccountsFiles dir) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> files = new HashMap<String, DataRemoteaccountsFiles>();

        String body = sendGet(FileUtils.joinDirPath(userPath, dir.getPath()));
        DataNode _base = JsonParser.parse(body);

        try {
            DataNode _node = _base.getChildren().get("folders");


            for (DataNode _node_foreach : _node.getChildNodes()) {
                try {
                    // Only a deleted attribute longer than one character skips the entry; an
                    // absent or one-character value keeps it.
                    String deleted = _node_foreach.getAttributes().get("deleted");
                    if (deleted != null && deleted.length() > 1)
                        continue;
                } catch (Exception e) {
                }

                try {

                    DataRemoteaccountsFiles _dra = new DataRemoteaccountsFiles();

                    // Entries here take their name from an attribute. One leading and one trailing
                    // slash are stripped; for example, "/Docs/" becomes "Docs".
                    String _name = _node_foreach.getAttributes().get("name");
                    if (_name.startsWith("/"))
                        _name = _name.substring(1);
                    if (_name.endsWith("/"))
                        _name = _name.substring(0, _name.length() - 1);
                    _dra.setName(_name);
                    _dra.setHidden(false);
                    _dra.setIsDir(true);
                    _dra.setIsFile(false);
                    if (!_dra.isFile() && !_dra.isDirectory())
                        _dra.setIsFile(true);
                    _dra.setPath(_dra.isDirectory() ? FileUtils.joinDirPath(dir.getPath(), _dra.getName()) : FileUtils.joinPath(dir.getPath(), _dra.getName()));
                    // The map is keyed by path, so a later entry with the same path replaces the
                    // earlier one.
                    files.put(_dra.getPath(), _dra);
                } catch (Exception e) {
                    // A failing entry is logged and skipped, and the remaining entries are still
                    // listed.
                    Log.e("drive error list", "err", e);
                    continue;
                }
            }
        } catch (Exception e) {
        }


        try {
            DataNode _node = _base.getChildren().get("files");

            for (DataNode _node_foreach : _node.getChildNodes()) {
                try {
                    String deleted = _node_foreach.getAttributes().get("deleted");
                    if (deleted != null && deleted.length() > 1)
                        continue;
                } catch (Exception e) {
                }

                try {

                    DataRemoteaccountsFiles _dra = new DataRemoteaccountsFiles();

                    String _name = _node_foreach.getAttributes().get("name");
                    if (_name.startsWith("/"))
                        _name = _name.substring(1);
                    if (_name.endsWith("/"))
                        _name = _name.substring(0, _name.length() - 1);
                    _dra.setName(_name);
                    _dra.setHidden(false);
                    _dra.setIsDir(false);
                    _dra.setIsFile(true);

                    try {
                        // The uuid attribute, if present, becomes the file's ID.
                        String uuid = _node_foreach.getAttributes().get("uuid");
                        _dra.setID(uuid);
                    } catch (Exception e) {
                    }

                    try {
                        // Each revision field has its own try, so a missing or bad field drops
                        // only that value.
                        DataNode _node_currentRevision = _node_foreach.getChildren().get("currentRevision");

                        try {
                            String current_size = _node_currentRevision.getChildren().get("size").getName();
                            // A size of 0 leaves the length at its default instead of setting it.
                            long _value = Long.parseLong(current_size);
                            if (_value != 0)
                                _dra.setLength(_value);
                        } catch (Exception e) {
                        }


                        try {
                            String current_modified = _node_currentRevision.getChildren().get("modified").getName();
                            if (current_modified != null && !current_modified.equals("")) {
                                // ParseUtils.parseDate turns the text into a Date, stored as epoch
                                // milliseconds.
                                _dra.setLastModified(ParseUtils.parseDate(current_modified).getTime());
                            }
                        } catch (Exception e) {
                        }

                        try {
                            String current_created = _node_currentRevision.getChildren().get("created").getName();
                            if (current_created != null && !current_created.equals("")) {
                                _dra.setCreatedTime(ParseUtils.parseDate(current_created).getTime());
                            }
                        } catch (Exception e) {
                        }

                        try {
                            String current_mime = _node_currentRevision.getChildren().get("mime").getName();
                            _dra.setContentType(current_mime);
                        } catch (Exception e) {
                        }

                        // This is outside the inner tries, so a missing md5 jumps to the outer
                        // catch. Since it comes last, only the hash is lost.
                        _dra.setHashMD5(_node_currentRevision.getChildren().get("md5").getName());
                    } catch (Exception e) {
                    }


                    if (!_dra.isFile() && !_dra.isDirectory())
                        _dra.setIsFile(true);
                    _dra.setPath(_dra.isDirectory() ? FileUtils.joinDirPath(dir.getPath(), _dra.getName()) : FileUtils.joinPath(dir.getPath(), _dra.getName()));
                    files.put(_dra.getPath(), _dra);
                } catch (Exception e) {
                    Log.e("drive error list", "err", e);
                    continue;
                }
            }
        } catch (Exception e) {
        }
        return files;
    }

    /**
     * Unlike folders and files, mount points are read from child nodes ("name", "size",
     * "modified") rather than attributes, and their paths are built under dir.
     */
    public HashMap<String, DataRemoteaccountsFiles> listMountPoints(DataRemoteaccountsFiles dir) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> files = new HashMap<String, DataRemoteaccountsFiles>();

        String body = sendGet(FileUtils.joinDirPath(userPath, dir.getPath()));
        DataNode _base = JsonParser.parse(body);

        try {
            DataNode _node = _base.getChildren().get("mountPoints");

            for (DataNode _node_foreach : _node.getChildNodes()) {
                try {
                    DataRemoteaccountsFiles _dra = new DataRemoteaccountsFiles();

                    // A missing name child throws here, and the entry is logged and skipped.
                    String _name = _node_foreach.getChildren().get("name").getName();
                    if (_name.startsWith("/"))
                        _name = _name.substring(1);
                    if (_name.endsWith("/"))
                        _name = _name.substring(0, _name.length() - 1);
                    _dra.setName(_name);
                    _dra.setHidden(false);
                    _dra.setIsDir(true);


                    try {
                        String _val = _node_foreach.getChildren().get("size").getName();
                        try {
                            long _value = Long.parseLong(_val);
                            if (_value != 0)
                                _dra.setLength(_value);
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }

                    try {
                        String _val = _node_foreach.getChildren().get("modified").getName();
                        if (_val != null && !_val.equals("")) {
                            _dra.setLastModified(ParseUtils.parseDate(_val).getTime());
                        }
                    } catch (Exception e) {
                    }


                    if (!_dra.isFile() && !_dra.isDirectory())
                        _dra.setIsFile(true);
                    _dra.setPath(_dra.isDirectory() ? FileUtils.joinDirPath(dir.getPath(), _dra.getName()) : FileUtils.joinPath(dir.getPath(), _dra.getName()));
                    files.put(_dra.getPath(), _dra);
                } catch (Exception e) {
                    Log.e("drive error list", "err", e);
                    continue;
                }
            }
        } catch (Exception e) {
        }
        return files;
    }

    /**
     * Always requests the account root at userPath whatever dir is; only the stored paths are
     * built under dir.
     */
    public HashMap<String, DataRemoteaccountsFiles> listDevices(DataRemoteaccountsFiles dir) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> files = new HashMap<String, DataRemoteaccountsFiles>();

        String body = sendGet(userPath);
        DataNode _base = JsonParser.parse(body);

        try {
            DataNode _node = _base.getChildren().get("devices");

            for (DataNode _node_foreach : _node.getChildNodes()) {
                try {
                    DataRemoteaccountsFiles _dra = new DataRemoteaccountsFiles();

                    String _name = _node_foreach.getChildren().get("name").getName();
                    if (_name.startsWith("/"))
                        _name = _name.substring(1);
                    if (_name.endsWith("/"))
                        _name = _name.substring(0, _name.length() - 1);
                    _dra.setName(_name);
                    _dra.setHidden(false);
                    _dra.setIsDir(true);


                    try {
                        String _val = _node_foreach.getChildren().get("size").getName();
                        try {
                            long _value = Long.parseLong(_val);
                            if (_value != 0)
                                _dra.setLength(_value);
                        } catch (Exception e) {
                        }
                    } catch (Exception e) {
                    }

                    try {
                        String _val = _node_foreach.getChildren().get("modified").getName();
                        if (_val != null && !_val.equals("")) {
                            _dra.setLastModified(ParseUtils.parseDate(_val).getTime());
                        }
                    } catch (Exception e) {
                    }


                    try {
                        // The device's sid child, if present, becomes its ID.
                        String _val = _node_foreach.getChildren().get("sid").getName();
                        _dra.setID(_val);
                    } catch (Exception e) {
                    }


                    if (!_dra.isFile() && !_dra.isDirectory())
                        _dra.setIsFile(true);
                    _dra.setPath(_dra.isDirectory() ? FileUtils.joinDirPath(dir.getPath(), _dra.getName()) : FileUtils.joinPath(dir.getPath(), _dra.getName()));
                    files.put(_dra.getPath(), _dra);
                } catch (Exception e) {
                    Log.e("drive error list", "err", e);
                    continue;
                }
            }
        } catch (Exception e) {
        }
        return files;
    }

    public boolean moveDirectory(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        if (!source.isDirectory())
            throw new Exception("Rename error: Not a directory.");

        String fromp = FileUtils.joinDirPath(userPath, source.getPath());
        // Both ends use directory forms: the source is a URL under userPath, and the mvDir value
        // is the encoded server path under userPathPrefix.
        String URI = fromp + "?mvDir=" + encodePath(FileUtils.joinDirPath(userPathPrefix, dest.getPath()));
        String _return = sendPost(URI);
        DataNode _dn = JsonParser.parse(_return);

        return true;
    }
}
