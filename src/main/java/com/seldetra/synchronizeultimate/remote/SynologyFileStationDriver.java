/*
 * Connects the app to a NAS through the File Station web API to list shares and folders, upload,
 * download, rename, delete, copy, create folders and read server details. The constructor turns
 * the account's host template into baseUrl and builds a ScribeJava service over the inherited HTTP
 * client. initialize must run before anything else: it fills apiInfo with each API's path and
 * highest version from SYNO.API.Info, then logs in and stores sessionId. Each later request is
 * rebuilt in the shared tokenHolder with _sid, api, version and method, sent, checked for HTTP
 * success, and for most replies also passed to checkResponse, which throws when the JSON success
 * flag is false. Listings are fetched 500 entries at a time and server-side copies are polled
 * until they finish; shutdown clears the initialized flag that those loops test.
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
import com.seldetra.synchronizeultimate.settings.AppSettings;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;

import okhttp3.RequestBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Extends RemoteClient, which supplies client, currentFile, tokenHolder, oauth2Service,
 * initialized, progressListener and the report helpers used throughout.
 */
public class SynologyFileStationDriver extends RemoteClient {

    /**
     * Session id from the login in initialize; it stays empty until then and is sent as the _sid
     * query parameter on every request after login.
     */
    String sessionId = "";

    /**
     * Builds baseUrl from the account's host template in a fixed order: placeholders, then scheme,
     * then trailing slash, then port, then the webapi suffix. Each step relies on the shape left
     * by the one before it.
     */
    public SynologyFileStationDriver(Context context, EventLogger _debugLog, DataRemoteaccounts remoteAccount) {
        super(context, _debugLog, remoteAccount);

        // Replaces the %username%, %password%, %id%, %domain% and %context% placeholders with the
        // trimmed account values, or with nothing when a value is null.
        String s = account._dest_host;
        if (account._login_username != null)
            s = s.replace("%username%", account._login_username.trim());
        else
            s = s.replace("%username%", "");
        if (account._login_password != null)
            s = s.replace("%password%", account._login_password.trim());
        else
            s = s.replace("%password%", "");
        if (account._login_id != null)
            s = s.replace("%id%", account._login_id.trim());
        else
            s = s.replace("%id%", "");
        if (account._dest_domain != null)
            s = s.replace("%domain%", account._dest_domain.trim());
        else
            s = s.replace("%domain%", "");
        if (account._dest_context != null)
            s = s.replace("%context%", account._dest_context.trim());
        else
            s = s.replace("%context%", "");

        if (!s.startsWith("http")) {
            if (account._connection_protocol1.equals("https"))
                s = "https://" + s;
            else
                s = "http://" + s;
        }

        // The trailing slash guarantees that the port step below finds a slash after the host to
        // split at, and that the webapi suffix joins cleanly.
        if (!s.endsWith("/"))
            s = s + "/";

        if (s.indexOf(":", s.indexOf("://") + 4) == -1) {
            int ppos = s.indexOf("/", s.indexOf("://") + 4);
            s = s.substring(0, ppos) + ":" + account._dest_port1 + s.substring(ppos, s.length());
        }
        int slashCount = countOccurrences(s, "/");
        if (slashCount <= 3)
            baseUrl = s + "webapi/";
        else
            baseUrl = s;

        // The service is given fixed key and callback strings and this.client. Nothing in this
        // class signs a request; the service only sends the plain GET requests built here over
        // that client.
        ServiceBuilder factory = new ServiceBuilder("a");
        factory.apiKey("a");
        factory.callback("b");
        factory.httpClient(this.client);
        oauth2Service = factory.build(AppSettings.getServiceApi());

    }

    /**
     * Static, so every instance shares one value and the most recently constructed driver sets it.
     * Each request URL is this value plus an API path taken from apiInfo.
     */
    public static String baseUrl = "";

    /**
     * Maps a server error code to its English text with a trailing period, for example 408 gives
     * "No such file or directory.". Any code not listed, including the 0 that checkResponse passes
     * when no code could be read, comes back as the bare number, for example "0".
     */
    public String errorMessage(int code) {
        String s = "";
        if (code == 100)
            s = "Unknown error";
        else if (code == 101)
            s = "No parameter of API, method or version";
        else if (code == 102)
            s = "The requested API does not exist";
        else if (code == 103)
            s = "The requested method does not exist";
        else if (code == 104)
            s = "The requested version does not support the functionality";
        else if (code == 105)
            s = "The logged in session does not have permission";
        else if (code == 106)
            s = "Session timeout";
        else if (code == 107)
            s = "Session interrupted by duplicate login";
        else if (code == 400)
            s = "Invalid parameter of file operation";
        else if (code == 401)
            s = "Unknown error of file operation";
        else if (code == 402)
            s = "System is too busy";
        else if (code == 403)
            s = "Invalid user does this file operation";
        else if (code == 404)
            s = "Invalid group does this file operation";
        else if (code == 405)
            s = "Invalid user and group does this file operation";
        else if (code == 406)
            s = "Can\ufffdt get user/group information from the account server";
        else if (code == 407)
            s = "Operation not permitted";
        else if (code == 408)
            s = "No such file or directory";
        else if (code == 409)
            s = "Non-supported file system";
        else if (code == 410)
            s = "Failed to connect internet-based file system (ex: CIFS)";
        else if (code == 411)
            s = "Read-only file system";
        else if (code == 412)
            s = "Filename too long in the non-encrypted file system";
        else if (code == 413)
            s = "Filename too long in the encrypted file system";
        else if (code == 414)
            s = "File already exists";
        else if (code == 415)
            s = "Disk quota exceeded";
        else if (code == 416)
            s = "No space left on device";
        else if (code == 417)
            s = "Input/output error";
        else if (code == 418)
            s = "Illegal name or path";
        else if (code == 419)
            s = "Illegal file name";
        else if (code == 420)
            s = "Illegal file name on FAT file system";
        else if (code == 421)
            s = "Device or resource busy";
        else if (code == 599)
            s = "No such task of the file operation";

        if (s.equals(""))
            return "" + code;
        else
            return s + ".";
    }

    @Override
    public boolean requiresAuthentication() throws Exception {
        return true;
    }

    /**
     * Makes no request to the server: it closes the service and the HTTP client, ignores any
     * failure, and then reports true.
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
     * Sends two requests in a fixed order. The API info query comes first, because the login needs
     * the Auth path and version from its data object. Any non-2xx status or failed JSON flag
     * throws, and initialized is set only after both requests succeed.
     */
    @Override
    public boolean initialize() throws Exception {
        //http://[<SYNOLOGY_HOSTNAME>]:[<PORT>]/webapi/query.cgi?api=SYNO.API.Info&version=1&method=query&query=<API_LIST>
        tokenHolder = new OAuthRequest(Verb.GET, baseUrl + "query.cgi");
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("api", "SYNO.API.Info");
        tokenHolder.addQuerystringParameter("version", "1");
        tokenHolder.addQuerystringParameter("method", "query");
        // query=all asks for every API, so later methods can look up List, Upload, Download,
        // Delete, Rename, CopyMove, CreateFolder and Info by name. A name missing from the reply
        // makes that lookup throw a JSONException.
        tokenHolder.addQuerystringParameter("query", "all");
        Response _response = oauth2Service.execute(tokenHolder);
        int response_code = _response.getCode();
        String response_message = _response.getMessage();
        // A 2xx reply can still report success false in its JSON; checkResponse turns that into an
        // exception carrying the mapped message.
        if (!_response.isSuccessful()) {
            throw new Exception("Received error code " + response_code + ": " + response_message);
        } else {
            checkResponse(_response.getBody());
        }
        // data maps each API name to an object with at least "path" (relative to baseUrl) and
        // "maxVersion". Every request in this class uses the highest version reported.
        apiInfo = new JSONObject(_response.getBody()).getJSONObject("data");
        tokenHolder = new OAuthRequest(Verb.GET, baseUrl + apiInfo.getJSONObject("SYNO.API.Auth").getString("path"));
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("api", "SYNO.API.Auth");
        tokenHolder.addQuerystringParameter("version", "" + apiInfo.getJSONObject("SYNO.API.Auth").getInt("maxVersion"));
        tokenHolder.addQuerystringParameter("method", "login");
        // Credentials are sent as query parameters. format=sid asks for the session id inside the
        // JSON body, which is read further down.
        tokenHolder.addQuerystringParameter("account", account._login_username);
        tokenHolder.addQuerystringParameter("passwd", account._login_password);
        tokenHolder.addQuerystringParameter("session", "FileStation");
        tokenHolder.addQuerystringParameter("format", "sid");
        _response = oauth2Service.execute(tokenHolder);
        response_code = _response.getCode();
        response_message = _response.getMessage();
        if (!_response.isSuccessful()) {
            throw new Exception("Received error code " + response_code + ": " + response_message);
        } else {
            // Login failures are parsed here rather than in checkResponse so the message can point
            // at the credentials. If success is false and there is no error object, the code stays
            // empty, giving "Received error code . Is your login correct?".
            String _output = _response.getBody();
            boolean _success = true;
            String _error_code = "";
            try {
                JSONObject _errors = new JSONObject(_output);
                _success = _errors.getBoolean("success");
                _error_code = _errors.getJSONObject("error").getString("code");
            } catch (Exception e) {

            }
            if (!_success) {
                throw new Exception("Received error code " + _error_code + ". Is your login correct?");
            }
        }

        // The sid read here becomes _sid on every later call. A reply without data.sid throws a
        // JSONException, and initialized is then not set.
        sessionId = new JSONObject(_response.getBody()).getJSONObject("data").getString("sid");

        // Besides reporting login state, initialized also controls the paging loops in the listing
        // methods and the polling loop in copyFile.
        initialized = true;
        if (isInitialized())
            return true;
        else
            return false;

    }

    /**
     * Holds the data object from the API info query and is null until initialize runs, so every
     * request method depends on initialize having succeeded first.
     */
    JSONObject apiInfo;

    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        return listEntries(currentFile);
    }

    /**
     * Escapes backslashes before commas in each segment, so the backslashes added for commas are
     * not doubled a second time. Example: "/a,b/c" splits into "", "a,b" and "c", is rebuilt as
     * "/a\,b/c/", and loses the trailing slash because the input had none.
     */
    public String encodePath2(String _name) {
        // escape backslashes and commas in every path segment
        try {
            // String.split drops trailing empty strings, so the slash checks below restore the
            // input's own leading and trailing slash.
            String[] _sparts = _name.split("/");
            String _ret = "";
            for (String _spart : _sparts) {
                _spart = _spart.replace("\\", "\\\\");
                _spart = _spart.replace(",", "\\,");
                _ret = _ret + _spart + "/";
            }
            if (_name.startsWith("/") && !_ret.startsWith("/"))
                _ret = "/" + _ret;
            if ((!_name.endsWith("/")) && (_ret.endsWith("/")))
                _ret = _ret.substring(0, _ret.length() - 1);

            return _ret;
        } catch (Exception | Error rf) {
            return _name.replaceAll(" ", "%20");
        }
    }

    public int countOccurrences(String haystack, String needle) {
        int pos = 0;
        int count = 0;
        while (pos != -1) {
            pos = haystack.indexOf(needle, pos);
            if (pos != -1) {
                count = count + 1;
                pos = pos + needle.length();
            }
        }
        return count;
    }

    /**
     * Turns one octal digit into an rwx triple by subtracting 4, 2 and 1 in turn. Example: 5 gives
     * r with 1 left, then - because 1-2 is negative, then x because 1-1 is 0, so "r-x"; 0 gives
     * "---".
     */
    public String permissionString(int i) throws Exception {
        String _return = "";
        if (i - 4 >= 0) {
            _return = _return + "r";
            i = (i - 4);
        } else
            _return = _return + "-";
        if (i - 2 >= 0) {
            _return = _return + "w";
            i = (i - 2);
        } else
            _return = _return + "-";
        i = (i - 1);
        if (i >= 0)
            _return = _return + "x";
        else
            _return = _return + "-";
        return _return;
    }

    /**
     * Applies permissionString to each character, so "755" becomes "rwxr-xr-x". A non-digit
     * character throws NumberFormatException; the listing code catches it and leaves the readable
     * form unset.
     */
    public String toPermissionString(String i) throws Exception {
        String _return = "";
        for (int ii = 0; ii < i.length(); ii++) {
            _return = _return + permissionString(Integer.parseInt("" + i.charAt(ii)));
        }
        return _return;
    }

    /**
     * Lists the shared folders at the root with the list_share method and reads the same optional
     * fields as listDirectory except size. Entries are keyed by their normalized path, so a later
     * entry with the same path replaces an earlier one.
     */
    public HashMap<String, DataRemoteaccountsFiles> listShares(DataRemoteaccountsFiles _folder) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> output = new HashMap<String, DataRemoteaccountsFiles>();

        int offset = 0;
        // The loop runs only while initialized is true, so before initialize or after shutdown no
        // request is made and an empty map is returned.
        while (initialized == true) {
            tokenHolder = new OAuthRequest(Verb.GET, baseUrl + apiInfo.getJSONObject("SYNO.FileStation.List").getString("path"));
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addQuerystringParameter("_sid", sessionId);
            tokenHolder.addQuerystringParameter("api", "SYNO.FileStation.List");
            tokenHolder.addQuerystringParameter("version", "" + apiInfo.getJSONObject("SYNO.FileStation.List").getInt("maxVersion"));
            tokenHolder.addQuerystringParameter("method", "list_share");
            // additional asks the server to include the owner, time and perm objects parsed below.
            // Each field is read in its own try, so a missing field only leaves that entry's
            // default in place.
            tokenHolder.addQuerystringParameter("additional", "[\"real_path\",\"size\",\"owner\",\"time\",\"perm\",\"mount_point_type\",\"volume_status\"]");
            tokenHolder.addQuerystringParameter("offset", "" + offset);
            tokenHolder.addQuerystringParameter("limit", "" + 500);

            Response _response = oauth2Service.execute(tokenHolder);
            int response_code = _response.getCode();
            String response_message = _response.getMessage();
            if (!_response.isSuccessful()) {
                throw new Exception("Received error code " + response_code + ": " + response_message);
            } else {
                checkResponse(_response.getBody());
            }

            String _output = _response.getBody();

            JSONObject _errors = new JSONObject(_output).getJSONObject("data");
            JSONArray _files = _errors.getJSONArray("shares");
            for (int ii = 0; ii < _files.length(); ii++) {
                JSONObject _file = _files.getJSONObject(ii);
                try {
                    DataRemoteaccountsFiles aa = new DataRemoteaccountsFiles();
                    aa.setName(_file.getString("name"));
                    JSONObject _additional = null;
                    try {
                        _additional = _file.getJSONObject("additional");
                    } catch (Exception errrhh) {
                    }
                    if (_additional != null) {
                        try {
                            JSONObject _time = _additional.getJSONObject("time");
                            try {
                                // Server times are in seconds and are multiplied by 1000 for the
                                // millisecond setters, so 90 becomes 90000.
                                aa.setCreatedTime(_time.getLong("crtime") * 1000);
                            } catch (Exception qd) {
                            }
                            try {
                                aa.setLastModified(_time.getLong("mtime") * 1000);
                            } catch (Exception qd) {
                            }
                            try {
                                aa.setAccessedTime(_time.getLong("atime") * 1000);
                            } catch (Exception qd) {
                            }
                        } catch (Exception qd) {
                        }
                        try {
                            JSONObject _perm = _additional.getJSONObject("owner");

                            try {
                                aa.setOwnerName(_perm.getString("user"));
                            } catch (Exception qd) {
                            }
                            try {
                                // The uid is stored twice, as text through setOwnerID and as a
                                // number through setUID.
                                aa.setOwnerID(_perm.getString("uid"));
                            } catch (Exception qd) {
                            }
                            try {
                                aa.setGroupName(_perm.getString("group"));
                            } catch (Exception qd) {
                            }
                            try {
                                aa.setGroupID(_perm.getString("gid"));
                            } catch (Exception qd) {
                            }
                            try {
                                aa.setUID(_perm.getInt("uid"));
                            } catch (Exception qd) {
                            }

                        } catch (Exception qd) {
                        }
                        try {
                            JSONObject _perm = _additional.getJSONObject("perm");
                            try {
                                aa.setPermissionsOctal(_perm.getString("posix"));
                            } catch (Exception qd) {
                            }

                            // The readable form is "d" or "-" followed by nine rwx letters; isdir
                            // true with posix "755" gives "drwxr-xr-x". If isdir is missing, this
                            // line throws and the readable form is skipped.
                            String rii = "-";
                            if (_file.getBoolean("isdir"))
                                rii = "d";
                            aa.setPermissionsReadable(rii + toPermissionString(_perm.getString("posix")));


                        } catch (Exception qd) {
                        }
                        //user, group, perm; time: crtime mtime atime
                    }
                    // An entry whose isdir is missing or unreadable gets no flag here, and the
                    // next block makes it a file.
                    try {
                        if (_file.getBoolean("isdir"))
                            aa.setIsDir(true);
                        else
                            aa.setIsFile(true);
                    } catch (Exception ddr) {
                    }
                    try {
                        if (aa.isFile() || aa.isDirectory()) {
                        } else
                            aa.setIsFile(true);
                        // The server's path is normalized by FileUtils against an empty base. If
                        // the path is missing, it is built from currentFile's path and the entry
                        // name instead.
                        String _path = "";
                        try {
                            if (aa.isDirectory())
                                _path = FileUtils.getDirectoryPath("", _file.getString("path"));
                            else
                                _path = FileUtils.getFilePath("", _file.getString("path"));
                        } catch (Exception fddr) {
                            if (aa.isDirectory())
                                _path = FileUtils.getDirectoryPath(currentFile.getPath(), aa.getName());
                            else
                                _path = FileUtils.getFilePath(currentFile.getPath(), aa.getName());
                        }
                        aa.setPath(_path);

                        output.put(aa.getPath(), aa);
                    } catch (Exception ddr) {
                        Log.e("drive error list", "err", ddr);
                    }
                } catch (Exception e) {
                    Log.e("drive error list", "err", e);
                }
            }
            // Pages hold 500 entries. With a total of 1200, the requests use offsets 0, 500 and
            // 1000, and the loop stops after the third because 1000 + 500 >= 1200. A missing total
            // throws and aborts the whole listing.
            int _total = _errors.getInt("total");
            if (offset + 500 >= _total)
                break;
            else
                offset = offset + 500;
        }

        return output;
    }

    /**
     * Lists one folder page by page with the list method. Entries are built the same way as in
     * listShares, but the size is also read.
     */
    public HashMap<String, DataRemoteaccountsFiles> listDirectory(DataRemoteaccountsFiles _folder) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> output = new HashMap<String, DataRemoteaccountsFiles>();

        String _suffix = "maxVersion >" + apiInfo.getJSONObject("SYNO.FileStation.List").getInt("maxVersion") + "<";

        int offset = 0;
        while (initialized == true) {
            // The trailing slash is removed before escaping, so "/share/docs/" is sent as
            // "/share/docs"; the other path-based requests prepare their paths the same way.
            String _folderName = _folder.getPath();
            if (_folderName.endsWith("/"))
                _folderName = _folderName.substring(0, _folderName.length() - 1);
            _folderName = encodePath2(_folderName);

            //http://[<SYNOLOGY_HOSTNAME>]:[<PORT>]/webapi/<SYNO.FileStation.List>?api=SYNO.FileStation.List&version=1&method=list&folder_path=<folder_path>
            tokenHolder = new OAuthRequest(Verb.GET, baseUrl + apiInfo.getJSONObject("SYNO.FileStation.List").getString("path"));
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addQuerystringParameter("_sid", sessionId);
            tokenHolder.addQuerystringParameter("api", "SYNO.FileStation.List");
            tokenHolder.addQuerystringParameter("version", "" + apiInfo.getJSONObject("SYNO.FileStation.List").getInt("maxVersion"));
            tokenHolder.addQuerystringParameter("method", "list");
            // folder_path is sent as a quoted JSON string, for example "/share/docs" wrapped in
            // double quotes.
            tokenHolder.addQuerystringParameter("folder_path", "\"" + _folderName + "\"");
            tokenHolder.addQuerystringParameter("additional", "[\"real_path\",\"size\",\"owner\",\"time\",\"perm\",\"mount_point_type\",\"type\"]");
            tokenHolder.addQuerystringParameter("offset", "" + offset);
            tokenHolder.addQuerystringParameter("limit", "" + 500);

            Response _response = oauth2Service.execute(tokenHolder);
            int response_code = _response.getCode();
            String response_message = _response.getMessage();
            if (!_response.isSuccessful()) {
                throw new Exception("Received error code " + response_code + ": " + response_message);
            } else {
                checkResponse(_response.getBody());
            }


            String _output = _response.getBody();


            JSONObject _errors = new JSONObject(_output).getJSONObject("data");
            JSONArray _files = _errors.getJSONArray("files");
            for (int ii = 0; ii < _files.length(); ii++) {
                JSONObject _file = _files.getJSONObject(ii);
                try {
                    DataRemoteaccountsFiles aa = new DataRemoteaccountsFiles();
                    aa.setName(_file.getString("name"));
                    JSONObject _additional = null;
                    try {
                        _additional = _file.getJSONObject("additional");
                    } catch (Exception errrhh) {
                    }
                    if (_additional != null) {
                        try {
                            // Only directory listings read size; share entries keep the default
                            // length.
                            aa.setLength(_additional.getLong("size"));
                        } catch (Exception qd) {
                        }
                        try {
                            JSONObject _time = _additional.getJSONObject("time");
                            try {
                                aa.setCreatedTime(_time.getLong("crtime") * 1000);
                            } catch (Exception qd) {
                            }
                            try {
                                aa.setLastModified(_time.getLong("mtime") * 1000);
                            } catch (Exception qd) {
                            }
                            try {
                                aa.setAccessedTime(_time.getLong("atime") * 1000);
                            } catch (Exception qd) {
                            }
                        } catch (Exception qd) {
                        }
                        try {
                            JSONObject _perm = _additional.getJSONObject("owner");

                            try {
                                aa.setOwnerName(_perm.getString("user"));
                            } catch (Exception qd) {
                            }
                            try {
                                aa.setOwnerID(_perm.getString("uid"));
                            } catch (Exception qd) {
                            }
                            try {
                                aa.setGroupName(_perm.getString("group"));
                            } catch (Exception qd) {
                            }
                            try {
                                aa.setGroupID(_perm.getString("gid"));
                            } catch (Exception qd) {
                            }
                            try {
                                aa.setUID(_perm.getInt("uid"));
                            } catch (Exception qd) {
                            }

                        } catch (Exception qd) {
                        }
                        try {
                            JSONObject _perm = _additional.getJSONObject("perm");
                            try {
                                aa.setPermissionsOctal(_perm.getString("posix"));
                            } catch (Exception qd) {
                            }

                            String rii = "-";
                            if (_file.getBoolean("isdir"))
                                rii = "d";
                            aa.setPermissionsReadable(rii + toPermissionString(_perm.getString("posix")));


                        } catch (Exception qd) {
                        }
                        //user, group, perm; time: crtime mtime atime
                    }
                    try {
                        if (_file.getBoolean("isdir"))
                            aa.setIsDir(true);
                        else
                            aa.setIsFile(true);
                    } catch (Exception ddr) {
                    }
                    try {
                        if (aa.isFile() || aa.isDirectory()) {
                        } else
                            aa.setIsFile(true);
                        String _path = "";
                        try {
                            if (aa.isDirectory())
                                _path = FileUtils.getDirectoryPath("", _file.getString("path"));
                            else
                                _path = FileUtils.getFilePath("", _file.getString("path"));
                        } catch (Exception fddr) {
                            if (aa.isDirectory())
                                _path = FileUtils.getDirectoryPath(currentFile.getPath(), aa.getName());
                            else
                                _path = FileUtils.getFilePath(currentFile.getPath(), aa.getName());
                        }
                        aa.setPath(_path);

                        output.put(aa.getPath(), aa);
                    } catch (Exception ddr) {
                        Log.e("drive error list", "err", ddr);
                    }
                } catch (Exception e) {
                    Log.e("drive error list", "err", e);
                }
            }
            int _total = _errors.getInt("total");
            if (offset + 500 >= _total)
                break;
            else
                offset = offset + 500;
        }
        return output;
    }

    /**
     * A folder with no path parts is the root, whose children are the shares; any deeper folder is
     * listed with the list method.
     */
    public HashMap<String, DataRemoteaccountsFiles> listEntries(DataRemoteaccountsFiles _folder) throws Exception {
        if (_folder.getPathPartAmount() == 0)
            return listShares(_folder);
        else
            return listDirectory(_folder);
    }

    /**
     * Uploads the local file at _file's path into the folder currentFile points at, overwriting a
     * file of the same name and creating missing parent folders. Throws for anything that is not a
     * file.
     */
    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles _file) throws Exception {
        if (!_file.isFile())
            throw new Exception("Upload error: Not a file.");

        // The target folder comes from currentFile, not from _file, so currentFile must point at
        // the destination before this call.
        String curPath = currentFile.getPath();
        if (curPath.endsWith("/"))
            curPath = curPath.substring(0, curPath.length() - 1);
        curPath = encodePath2(curPath);

        //http://[<SYNOLOGY_HOSTNAME>]:[<PORT>]/webapi/<SYNO.FileStation.Upload>?api=SYNO.FileStation.Upload&version=1&method=upload&path=<path>&create_parents=<true>&overwrite=<true>&mtime=<mtime>&crtime=<crtime>&atime=<atime>&path=<path>&file=<file>
        tokenHolder = new OAuthRequest(Verb.POST, baseUrl + apiInfo.getJSONObject("SYNO.FileStation.Upload").getString("path"));
        ParseUtils.applyCharset(this, tokenHolder);
        // Only the session id goes in the query string; the API name, version, method and options
        // travel as multipart form fields.
        tokenHolder.addQuerystringParameter("_sid", sessionId);

        MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
        multipartBuilder.setType(MultipartBody.FORM);
        multipartBuilder.addFormDataPart("api", "SYNO.FileStation.Upload");
        multipartBuilder.addFormDataPart("version", "" + apiInfo.getJSONObject("SYNO.FileStation.Upload").getInt("maxVersion"));
        multipartBuilder.addFormDataPart("method", "upload");
        multipartBuilder.addFormDataPart("create_parents", "true");
        multipartBuilder.addFormDataPart("overwrite", "true");
        // Each time is sent only when it is greater than 1, so zero values are left out. Values
        // are passed exactly as _file returns them.
        if (_file.lastModified() > 1)
            multipartBuilder.addFormDataPart("mtime", "" + _file.lastModified());
        if (_file.createdTime() > 1)
            multipartBuilder.addFormDataPart("crtime", "" + _file.createdTime());
        if (_file.accessedTime() > 1)
            multipartBuilder.addFormDataPart("atime", "" + _file.accessedTime());
        multipartBuilder.addFormDataPart("path", curPath);
        // The file part streams the local file, with a MIME type looked up from its path.
        multipartBuilder.addFormDataPart("file", _file.getName(), RequestBody.create(MediaType.parse(RemoteClient.getMimeType(_file.getPath())), new File(_file.getPath())));

        MultipartBody body = multipartBuilder.build();

        // The wrapper lets progressListener see bytes as they are written. The listener is
        // detached after the call so the wrapper keeps no reference to it.
        final ProgressRequestBody progressRequestBody = new ProgressRequestBody(body, progressListener);

        // reportStartTime and reportEnd bracket only the transfer, and reportEnd is given the
        // length taken from _file.
        reportStartTime();
        // executeRaw sends the wrapped body using the headers, verb and complete URL (which
        // includes _sid) taken from tokenHolder.
        Response _response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressRequestBody);
        progressRequestBody.setProgressListener(null);
        reportEnd(_file.length());

        int response_code = _response.getCode();
        String response_message = _response.getMessage();
        if (!_response.isSuccessful()) {
            throw new Exception("Received error code " + response_code + ": " + response_message);
        } else {
            checkResponse(_response.getBody());
            String DD = _response.getBody();

            JSONObject kd = new JSONObject(DD);
        }

        return true;
    }

    /**
     * Checks that _folder is a directory, then sends the same rename request that canSyncFiles
     * sends for files.
     */
    public boolean renameDirectory(DataRemoteaccountsFiles _folder, DataRemoteaccountsFiles file) throws Exception {
        if (!_folder.isDirectory())
            throw new Exception("Rename error: Not a directory.");
        return canSyncFiles(_folder, file);
    }

    /**
     * Checks that _folder is a directory, then sends the recursive delete request built by
     * canCreateFile.
     */
    public boolean deleteDirectory(DataRemoteaccountsFiles _folder) throws Exception {
        if (!_folder.isDirectory())
            throw new Exception("Delete error: Not a directory.");
        return canCreateFile(_folder);
    }

    /**
     * Creates the folder named by _folder inside its parent with CreateFolder, and
     * force_parent=true also creates any missing ancestors. folder_path and name are both
     * one-element JSON arrays, for example a parent of "/share/a/" is sent as ["/share/a"].
     */
    @Override
    public boolean canWrite2(DataRemoteaccountsFiles _folder) throws Exception {
        if (!_folder.isDirectory())
            throw new Exception("Create directory error: Not a directory.");

        String _path = _folder.getParent();
        if (_path.endsWith("/"))
            _path = _path.substring(0, _path.length() - 1);
        _path = encodePath2(_path);
        tokenHolder = new OAuthRequest(Verb.GET, baseUrl + apiInfo.getJSONObject("SYNO.FileStation.CreateFolder").getString("path"));
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("_sid", sessionId);
        tokenHolder.addQuerystringParameter("api", "SYNO.FileStation.CreateFolder");
        tokenHolder.addQuerystringParameter("version", "" + apiInfo.getJSONObject("SYNO.FileStation.CreateFolder").getInt("maxVersion"));
        tokenHolder.addQuerystringParameter("method", "create");
        tokenHolder.addQuerystringParameter("folder_path", "[\"" + _path + "\"]");
        tokenHolder.addQuerystringParameter("name", "[\"" + encodePath2(_folder.getName()) + "\"]");
        tokenHolder.addQuerystringParameter("force_parent", "true");

        Response _response = oauth2Service.execute(tokenHolder);
        int response_code = _response.getCode();
        String response_message = _response.getMessage();
        if (!_response.isSuccessful()) {
            throw new Exception("Received error code " + response_code + ": " + response_message);
        } else {
            checkResponse(_response.getBody());
            String _output = _response.getBody();

            JSONObject _errors = new JSONObject(_output);
        }

        return true;
    }

    /**
     * Deletes the item at _file's path with recursive=true, so a folder goes together with its
     * contents; canDeleteFile and deleteDirectory both end here.
     */
    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles _file) throws Exception {

        String _path = _file.getPath();
        if (_path.endsWith("/"))
            _path = _path.substring(0, _path.length() - 1);
        _path = encodePath2(_path);

        //http://[<SYNOLOGY_HOSTNAME>]:[<PORT>]/webapi/<SYNO.FileStation.Delete>?api=SYNO.FileStation.Delete&version=1&method=delete&path=<path>
        tokenHolder = new OAuthRequest(Verb.GET, baseUrl + apiInfo.getJSONObject("SYNO.FileStation.Delete").getString("path"));
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("_sid", sessionId);
        tokenHolder.addQuerystringParameter("api", "SYNO.FileStation.Delete");
        tokenHolder.addQuerystringParameter("version", "" + apiInfo.getJSONObject("SYNO.FileStation.Delete").getInt("maxVersion"));
        tokenHolder.addQuerystringParameter("method", "delete");
        // The path is sent as a quoted JSON string, not the one-element array form used by rename,
        // download and copy.
        tokenHolder.addQuerystringParameter("path", "\"" + _path + "\"");
        tokenHolder.addQuerystringParameter("recursive", "true");

        Response _response = oauth2Service.execute(tokenHolder);
        int response_code = _response.getCode();
        String response_message = _response.getMessage();
        if (!_response.isSuccessful()) {
            throw new Exception("Received error code " + response_code + ": " + response_message);
        } else {
            checkResponse(_response.getBody());
            String _output = _response.getBody();

            JSONObject _errors = new JSONObject(_output);
        }

        return true;
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles _file) throws Exception {
        return true;
    }

    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles _ffile, DataRemoteaccountsFiles destFile) throws Exception {
        return true;
    }

    /**
     * Throws only when the body parses as JSON with success false. A body that is not JSON, or
     * that has success true, passes without error. success false with no error object leaves the
     * code at 0, giving "Error: 0".
     */
    public void checkResponse(String _output) throws Exception {
        boolean _success = true;
        int _error_code = 0;
        try {
            JSONObject _errors = new JSONObject(_output);
            _success = _errors.getBoolean("success");
            _error_code = _errors.getJSONObject("error").getInt("code");
        } catch (Exception e) {

        }
        if (!_success) {
            throw new Exception("Error: " + errorMessage(_error_code));
        }
    }

    /**
     * Renames the item at _ffile's path to destFile's name. destFile's folder is not sent, so the
     * item stays in the same folder.
     */
    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles _ffile, DataRemoteaccountsFiles destFile) throws Exception {
        String _path = _ffile.getPath();
        if (_path.endsWith("/"))
            _path = _path.substring(0, _path.length() - 1);
        _path = encodePath2(_path);

        tokenHolder = new OAuthRequest(Verb.GET, baseUrl + apiInfo.getJSONObject("SYNO.FileStation.Rename").getString("path"));
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("_sid", sessionId);
        tokenHolder.addQuerystringParameter("api", "SYNO.FileStation.Rename");
        tokenHolder.addQuerystringParameter("version", "" + apiInfo.getJSONObject("SYNO.FileStation.Rename").getInt("maxVersion"));
        tokenHolder.addQuerystringParameter("method", "rename");
        tokenHolder.addQuerystringParameter("path", "[\"" + _path + "\"]");
        // Both path and name are one-element JSON arrays, and the new name is escaped by
        // encodePath2 in the same way as a path.
        tokenHolder.addQuerystringParameter("name", "[\"" + encodePath2(destFile.getName()) + "\"]");

        Response _response = oauth2Service.execute(tokenHolder);
        int response_code = _response.getCode();
        String response_message = _response.getMessage();
        if (!_response.isSuccessful()) {
            throw new Exception("Received error code " + response_code + ": " + response_message);
        } else {
            checkResponse(_response.getBody());
            String _output = _response.getBody();

            JSONObject _errors = new JSONObject(_output);
        }

        return true;
    }

    /**
     * Downloads the remote file at _ffile's path into the local file at destFile's path. Throws
     * for anything that is not a file.
     */
    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles _ffile, DataRemoteaccountsFiles destFile) throws Exception {

        if (!_ffile.isFile())
            throw new Exception("Download error: Not a file.");

        String _path = _ffile.getPath();
        if (_path.endsWith("/"))
            _path = _path.substring(0, _path.length() - 1);
        _path = encodePath2(_path);

        //http://[<SYNOLOGY_HOSTNAME>]:[<PORT>]/webapi/<SYNO.FileStation.Download>?api=SYNO.FileStation.Download&version=1&method=download&path=<path>&mode=<mode>
        tokenHolder = new OAuthRequest(Verb.GET, baseUrl + apiInfo.getJSONObject("SYNO.FileStation.Download").getString("path"));
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("_sid", sessionId);
        tokenHolder.addQuerystringParameter("api", "SYNO.FileStation.Download");
        tokenHolder.addQuerystringParameter("version", "" + apiInfo.getJSONObject("SYNO.FileStation.Download").getInt("maxVersion"));
        tokenHolder.addQuerystringParameter("method", "download");
        tokenHolder.addQuerystringParameter("path", "[\"" + _path + "\"]");
        tokenHolder.addQuerystringParameter("mode", "download");

        Response _response = oauth2Service.execute(tokenHolder);
        int response_code = _response.getCode();
        String response_message = _response.getMessage();
        // Only the HTTP status is checked here; the response body is then written to the local
        // file as it arrives.
        if (!_response.isSuccessful()) {
            throw new Exception("Received error code " + response_code + ": " + response_message);
        }

        // FileOutputStream replaces any existing local file at that path.
        FileOutputStream fos = new FileOutputStream(destFile.getPath());
        InputStream response_input = _response.getStream();

        byte[] buffer = new byte[1024];
        int len;

        // With a listener, progress is reported against destFile.length(), the size the caller
        // supplies, and a final total-of-total report follows the loop. Without a listener the
        // bytes are only copied.
        if (hasListener()) {
            long downloadTime = new Date().getTime();
            long _total = destFile.length();
            long _current = 0;

            reportFinishTime();
            while ((len = response_input.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
                _current = _current + len;
                // A report is sent once more than 2000 ms have passed since the last one, and the
                // timer then restarts from the current time.
                if ((new Date().getTime() - (1000 * 2)) > downloadTime) {
                    reportProgress(_current, _total);
                    downloadTime = new Date().getTime();
                }
            }
            reportElapsed(_total);
            reportProgress(_total, _total);
        } else {
            reportFinishTime();
            while ((len = response_input.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
            reportElapsed(destFile.length());
        }
        // Each closing step ignores its own failure, so the flush and close that follow still run.
        try {
            response_input.close();
        } catch (Exception e) {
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

    /**
     * Copies the remote item at _ffile into destFile's parent folder on the server, keeping the
     * item's name and overwriting, then blocks until the copy task finishes. remove_src=false
     * keeps the source, and the start reply's task id is used by the status polls.
     */
    @Override
    public boolean copyFile(DataRemoteaccountsFiles _ffile, DataRemoteaccountsFiles destFile) throws Exception {
        String _path = _ffile.getPath();
        if (_path.endsWith("/"))
            _path = _path.substring(0, _path.length() - 1);
        _path = encodePath2(_path);

        String _destPath = destFile.getParent();
        if (_destPath.endsWith("/"))
            _destPath = _destPath.substring(0, _destPath.length() - 1);
        _destPath = encodePath2(_destPath);

        tokenHolder = new OAuthRequest(Verb.GET, baseUrl + apiInfo.getJSONObject("SYNO.FileStation.CopyMove").getString("path"));
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("_sid", sessionId);
        tokenHolder.addQuerystringParameter("api", "SYNO.FileStation.CopyMove");
        tokenHolder.addQuerystringParameter("version", "" + apiInfo.getJSONObject("SYNO.FileStation.CopyMove").getInt("maxVersion"));
        tokenHolder.addQuerystringParameter("method", "start");
        tokenHolder.addQuerystringParameter("path", "[\"" + _path + "\"]");
        tokenHolder.addQuerystringParameter("dest_folder_path", "\"" + _destPath + "\"");
        tokenHolder.addQuerystringParameter("overwrite", "true");
        tokenHolder.addQuerystringParameter("remove_src", "false");
        tokenHolder.addQuerystringParameter("accurate_progress", "true");

        Response _response = oauth2Service.execute(tokenHolder);
        int response_code = _response.getCode();
        String response_message = _response.getMessage();
        if (!_response.isSuccessful()) {
            throw new Exception("Received error code " + response_code + ": " + response_message);
        } else {
            checkResponse(_response.getBody());
        }
        // The task id is sent back as a quoted JSON string on each status request.
        String _taskId = new JSONObject(_response.getBody()).getJSONObject("data").getString("taskid");

        // poll the copy task until the server reports it finished
        while (initialized == true) {
            // The loop also ends when initialized turns false, for example after shutdown, and the
            // method then still returns true.
            tokenHolder = new OAuthRequest(Verb.GET, baseUrl + apiInfo.getJSONObject("SYNO.FileStation.CopyMove").getString("path"));
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addQuerystringParameter("_sid", sessionId);
            tokenHolder.addQuerystringParameter("api", "SYNO.FileStation.CopyMove");
            tokenHolder.addQuerystringParameter("version", "" + apiInfo.getJSONObject("SYNO.FileStation.CopyMove").getInt("maxVersion"));
            tokenHolder.addQuerystringParameter("method", "status");
            tokenHolder.addQuerystringParameter("taskid", "\"" + _taskId + "\"");

            _response = oauth2Service.execute(tokenHolder);
            response_code = _response.getCode();
            response_message = _response.getMessage();
            if (!_response.isSuccessful()) {
                throw new Exception("Received error code " + response_code + ": " + response_message);
            } else {
                checkResponse(_response.getBody());
            }
            JSONObject _status = new JSONObject(_response.getBody()).getJSONObject("data");
            // A finished task is reported as 100 of 100. Otherwise processed_size and total are
            // forwarded unchanged, and the next poll follows 1.5 seconds later.
            if (_status.getBoolean("finished")) {
                reportProgress(100, 100);
                break;
            }
            reportProgress(_status.getLong("processed_size"), _status.getLong("total"));
            try {
                // An interrupted sleep is ignored, and polling continues with the next status
                // request.
                Thread.sleep(1500);
            } catch (Exception e) {
            }
        }

        return true;
    }

    /**
     * Directories go through deleteDirectory and files go straight to canCreateFile; both end in
     * the same recursive delete request.
     */
    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles _file) throws Exception {
        if (_file.isDirectory())
            return deleteDirectory(_file);
        else
            return canCreateFile(_file);
    }

    /**
     * Allowed only below ServiceBuilder share, since a share has one path part and the root none. A null file
     * is allowed. canRenameFile, canGetSize, canSetPermissions, canSetTimes and canCompare use the
     * same rule.
     */
    @Override
    public boolean canMoveFile(DataRemoteaccountsFiles _ffile, DataRemoteaccountsFiles destFile) throws Exception {
        return _ffile == null || _ffile.getPathPartAmount() > 1;
    }

    @Override
    public boolean canRenameFile(DataRemoteaccountsFiles _ffile, DataRemoteaccountsFiles destFile) throws Exception {
        return _ffile == null || _ffile.getPathPartAmount() > 1;
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles _file) throws Exception {
        return false;
    }

    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

    @Override
    public boolean isInitialized() throws Exception {
        return initialized;
    }

    /**
     * Closes the service and client, ignoring failures, and clears initialized, which also makes
     * the listing and copy-polling loops stop at their next check.
     */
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
    public boolean canChangePermissions(DataRemoteaccountsFiles _file) throws Exception {
        return true;
    }

    @Override
    public boolean canGetSize(DataRemoteaccountsFiles _ffile) throws Exception {
        return _ffile == null || _ffile.getPathPartAmount() > 1;
    }

    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles _ffile, DataRemoteaccountsFiles destFile) throws Exception {
        return _ffile == null || _ffile.getPathPartAmount() > 1;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles _ffile) throws Exception {
        return _ffile == null || _ffile.getPathPartAmount() > 1;
    }

    @Override
    public boolean canCompare(DataRemoteaccountsFiles _ffile, DataRemoteaccountsFiles destFile) throws Exception {
        return _ffile == null || _ffile.getPathPartAmount() > 1;
    }

    /**
     * Renames: directories go through renameDirectory and files go straight to canSyncFiles, so
     * both end in the same rename request using dest's name.
     */
    @Override
    public boolean canVerify(DataRemoteaccountsFiles _file, DataRemoteaccountsFiles dest) throws Exception {
        if (_file.isDirectory())
            return renameDirectory(_file, dest);
        return canSyncFiles(_file, dest);
    }

    /**
     * Requires a directory, then reports whether it exists on the server through exists.
     */
    @Override
    public boolean canRead(DataRemoteaccountsFiles _folder) throws Exception {
        if (!_folder.isDirectory())
            throw new Exception("Check error: Not a directory.");
        return exists(_folder);
    }

    /**
     * Sends one path to getinfo. The reply's files array holds one object per path, and an object
     * carrying "code" counts as not found. Any exception, whether from the network, an HTTP error,
     * checkResponse or parsing, is caught and reported as false.
     */
    public boolean exists(DataRemoteaccountsFiles _folder) throws Exception {
        try {
            String _folderName = _folder.getPath();
            if (_folderName.endsWith("/"))
                _folderName = _folderName.substring(0, _folderName.length() - 1);
            _folderName = encodePath2(_folderName);

            //http://[<SYNOLOGY_HOSTNAME>]:[<PORT>]/webapi/<SYNO.FileStation.List>?api=SYNO.FileStation.List&version=1&method=getinfo&path=<path>
            tokenHolder = new OAuthRequest(Verb.GET, baseUrl + apiInfo.getJSONObject("SYNO.FileStation.List").getString("path"));
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addQuerystringParameter("_sid", sessionId);
            tokenHolder.addQuerystringParameter("api", "SYNO.FileStation.List");
            tokenHolder.addQuerystringParameter("version", "" + apiInfo.getJSONObject("SYNO.FileStation.List").getInt("maxVersion"));
            tokenHolder.addQuerystringParameter("method", "getinfo");
            tokenHolder.addQuerystringParameter("path", "[\"" + _folderName + "\"]");
            tokenHolder.addQuerystringParameter("additional", "[\"real_path\",\"size\",\"owner\",\"time\",\"perm\",\"mount_point_type\",\"type\"]");

            Response _response = oauth2Service.execute(tokenHolder);
            int response_code = _response.getCode();
            String response_message = _response.getMessage();
            if (!_response.isSuccessful()) {
                throw new Exception("Received error code " + response_code + ": " + response_message);
            } else {
                checkResponse(_response.getBody());
                String _output = _response.getBody();
                JSONObject _errors = new JSONObject(_output).getJSONObject("data");
                JSONArray _files = _errors.getJSONArray("files");
                // Only the first entry is checked because exactly one path was sent.
                return !((JSONObject) _files.get(0)).has("code");
            }
        } catch (Exception e) {
        }
        return false;
    }

    @Override
    public boolean isPaused() throws Exception {
        return true;
    }


    /**
     * Fetches server details with the Info API and returns a title row followed by four rows:
     * manager status and sharing support as Yes or No, then the virtual-support value and the
     * hostname as text. A missing key throws a JSONException out of the method.
     */
    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        ArrayList<DataOther> DataOthers = new ArrayList<DataOther>();

        tokenHolder = new OAuthRequest(Verb.GET, baseUrl + apiInfo.getJSONObject("SYNO.FileStation.Info").getString("path"));
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addQuerystringParameter("_sid", sessionId);
        tokenHolder.addQuerystringParameter("api", "SYNO.FileStation.Info");
        tokenHolder.addQuerystringParameter("version", "" + apiInfo.getJSONObject("SYNO.FileStation.Info").getInt("maxVersion"));
        tokenHolder.addQuerystringParameter("method", "get");
        Response _response = oauth2Service.execute(tokenHolder);
        int response_code = _response.getCode();
        String response_message = _response.getMessage();
        if (!_response.isSuccessful()) {
            throw new Exception("Received error code " + response_code + ": " + response_message);
        } else {
            checkResponse(_response.getBody());
            String _output = _response.getBody();
            JSONObject _errors = new JSONObject(_output).getJSONObject("data");

            DataOthers.add(RemoteClient.createTitleInfo("Server data"));
            if (_errors.getBoolean("is_manager"))
                DataOthers.add(RemoteClient.createInfo("Is manager", "Yes"));
            else
                DataOthers.add(RemoteClient.createInfo("Is manager", "No"));
            if (_errors.getBoolean("support_sharing"))
                DataOthers.add(RemoteClient.createInfo("Support sharing", "Yes"));
            else
                DataOthers.add(RemoteClient.createInfo("Support sharing", "No"));
            DataOthers.add(RemoteClient.createInfo("Support virtual", "" + _errors.getString("support_virtual")));
            DataOthers.add(RemoteClient.createInfo("Hostname", "" + _errors.getString("hostname")));
        }
        return DataOthers;
    }

}
