/*
 * Connects to a SmugMug account through OAuth 1.0a signed requests and maps its nodes, albums and
 * images onto the remote-file model of RemoteClient. The constructor builds the OAuth service, and
 * initialize reads the authenticated user and stores the root node URI that every path lookup
 * starts from. findItem walks a path one listing per segment through listFolderItems, and getItem
 * skips that walk when an entry already has an ID. The JSON helper call handles authentication,
 * signing and status checks for listing, creating, renaming and deleting, while upload and
 * download build their own signed requests so they can stream with progress. The field tokenHolder
 * is replaced at the start of every request, so requests on one instance must not overlap.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.settings.SmugMugOAuthService;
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
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Client for a SmugMug account (API v2, OAuth 1.0a). Folders and albums are the directories,
 * the images of an album its files. A directory keeps its node URI as ID and, for an album, the
 * album URI as URL; an image keeps its album image URI as ID and its original as download URL.
 * Files only go into albums, so a new directory is made as an album.
 */
public class SmugMugDriver extends RemoteClient {
    /**
     * These are public, static and non-final, so any code can change them; each constructor reads
     * them once, when it is built.
     */
    public static String defaultCallback = "http://localhost";
    public static String defaultKey = "YOUR_SMUGMUG_API_KEY";
    public static String defaultSecret = "YOUR_SMUGMUG_API_SECRET";

    /**
     * Paths passed to call are appended to this base, so they must begin with a slash, as in
     * /api/v2!authuser and the node and album URIs stored as IDs.
     */
    public static String apiBaseUrl = "https://api.smugmug.com";
    /**
     * Uploads go to this host instead of through call, and the target album is named in a request
     * header rather than in the URL.
     */
    public static String uploadUrl = "https://upload.smugmug.com/";

    /**
     * Set by initialize and empty until then; findItem starts every walk from it, so path lookups
     * need initialize to have run first.
     */
    String rootNodeUri = "";

    /**
     * With a custom backend, key, secret and callback replace the defaults only when the account
     * value is non-empty.
     */
    public SmugMugDriver(Context context, EventLogger el, DataRemoteaccounts account) {
        super(context, el, account);
        String key = defaultKey;
        String secret = defaultSecret;
        String callback = defaultCallback;
        // Without a custom backend the account's key, secret and callback are ignored entirely,
        // even when they are filled in.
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
        // The OAuth service sends through the client inherited from RemoteClient, so that client's
        // settings also apply to every request made here.
        factory.httpClient(client);
        // The built service is kept in oauth1Service, which call, canRefreshFile and canCopyFile
        // use both to sign and to send.
        oauth1Service = factory.build(SmugMugOAuthService.getInstance());
    }

    // sends a signed API request (with a JSON body when one is given) and returns "Response"
    JSONObject call(Verb verb, String uri, JSONObject json) throws Exception {
        // authenticate runs on every request, before oauth1Token is used to sign below.
        authenticate();
        tokenHolder = new OAuthRequest(verb, apiBaseUrl + uri);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addHeader("Accept", "application/json");
        if (json != null) {
            tokenHolder.addHeader("Content-Type", "application/json");
            tokenHolder.setPayload(json.toString());
        }
        // Signing happens after the headers and payload are set, just before the request is sent.
        oauth1Service.signRequest(oauth1Token, tokenHolder);
        Response response = oauth1Service.execute(tokenHolder);
        // An unsuccessful status becomes an exception with its code and message, so callers only
        // parse replies that succeeded.
        if (!response.isSuccessful())
            throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());
        // The API wraps its payload in a Response object and only that inner object is returned,
        // so callers read User or Pages directly; a reply without Response throws a JSONException.
        return new JSONObject(response.getBody()).getJSONObject("Response");
    }

    @Override
    public boolean initialize() throws Exception {
        // Follows User, Uris, Node and Uri in the authuser reply; any missing key throws before
        // initialized is set, so a failed reply leaves the driver uninitialized.
        rootNodeUri = call(Verb.GET, "/api/v2!authuser", null).getJSONObject("User").getJSONObject("Uris").getJSONObject("Node").getString("Uri");
        initialized = true;
        return isInitialized();
    }

    @Override
    public boolean isInitialized() throws Exception {
        return this.initialized;
    }

    @Override
    public boolean shutdown() throws Exception {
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
        // The user is fetched again on each call; optString gives an empty string when NickName or
        // Name is absent.
        JSONObject user = call(Verb.GET, "/api/v2!authuser", null).getJSONObject("User");
        tmpA.add(createTitleInfo("Server data"));
        tmpA.add(createInfo("Nickname", user.optString("NickName")));
        tmpA.add(createInfo("Name", user.optString("Name")));
        return tmpA;
    }

    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        // getItem resolves currentFile to its node first when it has no ID yet, so the current
        // directory can be listed by path alone.
        return listFolderItems(currentFile.getPath(), getItem(currentFile));
    }

    /**
     * Lists an album's images or a folder's child nodes, page by page while there is a next page.
     */
    public HashMap<String, DataRemoteaccountsFiles> listFolderItems(String path, DataRemoteaccountsFiles folder) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> temp = new HashMap<String, DataRemoteaccountsFiles>();
        // An entry counts as an album when its URL is non-empty, which listFolderItems sets only
        // for album nodes; folders have no URL and list their child nodes instead.
        boolean album = !folder.getUrl().equals("");
        // Paging starts at 1 and moves on by 100 each round, so pages cover items 1 to 100, then
        // 101 to 200, and so on.
        int start = 1;
        boolean nextPage = true;
        while (nextPage) {
            // For an album with URL U the first request is U!images?start=1&count=100 and the next
            // uses start=101; for a folder it is the node ID followed by !children, with the same
            // paging.
            JSONObject response = call(Verb.GET, (album ? folder.getUrl() + "!images" : folder.getID() + "!children") + "?start=" + start + "&count=100", null);
            // Paging stops as soon as Pages has no NextPage; a reply without Pages throws and
            // aborts the whole listing.
            nextPage = response.getJSONObject("Pages").has("NextPage");
            start += 100;
            // the key is left out when the list is empty
            JSONArray itemList = response.optJSONArray(album ? "AlbumImage" : "Node");
            for (int i = 0; itemList != null && i < itemList.length(); i++) {
                // An entry that fails to parse is logged and skipped, so one bad item does not
                // hide the rest of the page.
                try {
                    JSONObject item = itemList.getJSONObject(i);
                    DataRemoteaccountsFiles remoteObject = new DataRemoteaccountsFiles();
                    if (album) {
                        remoteObject.setIsFile(true);
                        remoteObject.setName(item.getString("FileName"));
                        remoteObject.setID(item.getString("Uri"));
                        // canCopyFile downloads from this archived URI, so a listed image needs no
                        // second lookup.
                        remoteObject.setDownloadUrl(item.getString("ArchivedUri"));
                        // A missing size reads as 0 and a missing MD5 as an empty string, rather
                        // than failing the entry.
                        remoteObject.setLength(item.optLong("ArchivedSize"));
                        remoteObject.setHashMD5(item.optString("ArchivedMD5"));
                        try {
                            // A missing or unparseable date leaves lastModified at the object's
                            // default and keeps the entry.
                            remoteObject.setLastModified(ParseUtils.parseDate(item.getString("LastUpdated")).getTime());
                        } catch (Exception ex) {}
                        // Files are keyed with joinPath and directories with appendPath, so
                        // findItem and canRefreshFile must build their lookup keys with the same
                        // helper.
                        remoteObject.setPath(FileUtils.joinPath(path, remoteObject.getName()));
                    } else {
                        remoteObject.setIsDir(true);
                        remoteObject.setName(item.getString("Name"));
                        remoteObject.setID(item.getString("Uri"));
                        // Only album nodes get a URL, and that URL is what marks them as albums
                        // for listing, uploads and canWrite2; every other node type keeps it empty
                        // and is treated as a folder.
                        if (item.getString("Type").equals("Album"))
                            remoteObject.setUrl(item.getJSONObject("Uris").getJSONObject("Album").getString("Uri"));
                        try {
                            remoteObject.setLastModified(ParseUtils.parseDate(item.getString("DateModified")).getTime());
                        } catch (Exception ex) {}
                        remoteObject.setPath(FileUtils.appendPath(path, remoteObject.getName()));
                    }
                    remoteObject.setHidden(false);
                    remoteObject.setReadable(true);
                    // Entries with the same path, such as two images with one file name, overwrite
                    // each other, and the later one wins.
                    temp.put(remoteObject.getPath(), remoteObject);
                } catch (Exception ex) {
                    Log.e("smugmug error list", "err", ex);
                }
            }
        }
        return temp;
    }

    /**
     * Resolves a path to its folder, album or image by listing every node from the root down.
     */
    public DataRemoteaccountsFiles findItem(String searchFile) throws Exception {
        int numberOfPathSegments = FileUtils.countPathSegments(searchFile);
        DataRemoteaccountsFiles current = new DataRemoteaccountsFiles();
        current.setIsDir(true);
        current.setPath("/");
        // The walk starts at a made-up root entry that holds rootNodeUri as its ID and has no URL,
        // so it is listed as a folder.
        current.setID(rootNodeUri);
        for (int i = 1; i <= numberOfPathSegments; i++) {
            // For /a/b the first round lists the root under prefix 0 and takes the entry keyed by
            // prefix 1; the second lists that entry and takes the key for prefix 2. Each segment
            // costs one full paged listing.
            current = listFolderItems(FileUtils.getPathPrefix(searchFile, i - 1), current).get(FileUtils.getPathPrefix(searchFile, i));
            if (current == null)
                throw new Exception("Couldn't find object: " + searchFile);
        }
        // A path with zero segments returns the made-up root itself.
        return current;
    }

    public DataRemoteaccountsFiles getItem(DataRemoteaccountsFiles remoteFile) throws Exception {
        // A non-empty ID is taken as already resolved and returned unchanged, with no request to
        // the server.
        if (!remoteFile.getID().equals(""))
            return remoteFile;
        return findItem(remoteFile.getPath());
    }

    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        return true;
    }

    @Override
    public boolean canRead(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Check error: Not a directory.");
        // Any failure during the walk, network errors included, is reported as false instead of
        // being thrown.
        try {
            findItem(dataRemoteaccountsFiles.getPath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Create directory error: Not a directory.");
        // The parent is resolved by path; a parent with a URL is an album, and albums cannot hold
        // child nodes.
        DataRemoteaccountsFiles parent = findItem(dataRemoteaccountsFiles.getParent());
        if (!parent.getUrl().equals(""))
            throw new Exception("Create directory error: An album holds no folders.");
        // the URL name starts with a capital letter and holds letters, digits and dashes
        String urlName = dataRemoteaccountsFiles.getName().replaceAll("[^A-Za-z0-9]+", "-");
        if (urlName.equals("") || !Character.isLetter(urlName.charAt(0)))
            urlName = "A" + urlName;
        // An empty name becomes just 'A' at this point, so substring(1) is always safe.
        urlName = urlName.substring(0, 1).toUpperCase() + urlName.substring(1);
        // The display name is sent unchanged, and the new node is always an Unlisted album, never
        // a folder.
        call(Verb.POST, parent.getID() + "!children", new JSONObject().put("Type", "Album").put("Name", dataRemoteaccountsFiles.getName()).put("UrlName", urlName).put("Privacy", "Unlisted"));
        return true;
    }

    /**
     * Uploads into the current album; an image of the same file name is replaced.
     */
    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isFile())
            throw new Exception("Upload error: Not a file.");
        // The target album is the current directory, not the parent path of the file being sent.
        DataRemoteaccountsFiles album = getItem(currentFile);
        if (album.getUrl().equals(""))
            throw new Exception("Upload error: Files go into albums.");
        // The current album is listed to find an image with the same file name; if one is found,
        // its ID decides the replace header below.
        DataRemoteaccountsFiles existing = listFolderItems(currentFile.getPath(), album).get(FileUtils.joinPath(currentFile.getPath(), dataRemoteaccountsFiles.getName()));

        // The request is built by hand rather than through call because it goes to the upload host
        // with a streamed file body.
        authenticate();
        tokenHolder = new OAuthRequest(Verb.POST, uploadUrl);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addHeader("X-Smug-AlbumUri", album.getUrl());
        tokenHolder.addHeader("X-Smug-FileName", dataRemoteaccountsFiles.getName());
        tokenHolder.addHeader("X-Smug-ResponseType", "JSON");
        tokenHolder.addHeader("X-Smug-Version", "v2");
        if (existing != null)
            tokenHolder.addHeader("X-Smug-ImageUri", "/api/v2/image/" + existing.getID().substring(existing.getID().lastIndexOf("/") + 1));
        // Here the entry's path names a local file: it is both the upload source and the basis for
        // the MIME type.
        RequestBody body = RequestBody.create(MediaType.parse(RemoteClient.getMimeType(dataRemoteaccountsFiles.getPath())), new File(dataRemoteaccountsFiles.getPath()));
        // Wrapping the body lets progressListener receive byte counts while the file streams out.
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(body, progressListener);
        // Only tokenHolder is signed; its headers, verb and URL are then handed to executeRaw,
        // which sends them with the progress-wrapped body.
        oauth1Service.signRequest(oauth1Token, tokenHolder);

        reportStartTime();
        Response res = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressRequestBody);
        // The listener is cleared from the wrapper once executeRaw returns, before the end of the
        // transfer is reported.
        progressRequestBody.setProgressListener(null);
        reportEnd(dataRemoteaccountsFiles.length());

        if (!res.isSuccessful())
            throw new Exception("Received error code " + res.getCode() + ": " + res.getMessage());
        // A successful status is not enough on its own: the JSON reply must also carry stat ok,
        // otherwise its message is thrown.
        JSONObject _object = new JSONObject(res.getBody());
        if (!_object.optString("stat").equals("ok"))
            throw new Exception("Upload error: " + _object.optString("message"));
        return true;
    }

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isFile())
            throw new Exception("Download error: Not a file.");
        // An image that came from a listing already carries its download URL; otherwise the path
        // is resolved to get it.
        String url = dataRemoteaccountsFiles.getDownloadUrl();
        if (url.equals(""))
            url = findItem(dataRemoteaccountsFiles.getPath()).getDownloadUrl();
        authenticate();
        // The URL is used as given, without apiBaseUrl in front, so it must already be a complete
        // address.
        tokenHolder = new OAuthRequest(Verb.GET, url);
        ParseUtils.applyCharset(this, tokenHolder);
        oauth1Service.signRequest(oauth1Token, tokenHolder);
        Response response = oauth1Service.execute(tokenHolder);
        if (!response.isSuccessful())
            throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());

        // The target entry's path is a local file path; any file already there is truncated and
        // overwritten.
        FileOutputStream fos = new FileOutputStream(toDataRemoteaccountsFiles.getPath());
        InputStream is = response.getStream();
        int len = 0;
        byte[] buf = new byte[1024];
        long last = new Date().getTime();
        long total = 0;
        // The listed size only scales the progress reports; the loop reads until the stream ends,
        // whatever that size says.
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
        // A final report of total over total marks completion even when the listed size was 0 or
        // did not match.
        if(hasListener())
            reportProgress(total, total);
        try {
            is.close();
        } catch (Exception e){}
        fos.close();
        return true;
    }

    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {//delete image
        // getItem resolves the entry by path only when it has no ID yet.
        call(Verb.DELETE, getItem(dataRemoteaccountsFiles).getID(), null);
        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        // folders and albums are deleted at their node, images at their album image
        return canCreateFile(dataRemoteaccountsFiles);
    }

    @Override
    public boolean canVerify(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Rename error: Only folders and albums can be renamed.");
        // Only the Name field is sent, so the UrlName chosen when the album was created stays as
        // it was.
        call(Verb.PATCH, getItem(dataRemoteaccountsFiles).getID(), new JSONObject().put("Name", toDataRemoteaccountsFiles.getName()));
        return true;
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
        return dataRemoteaccountsFiles.isDirectory();
    }

    @Override
    public boolean canEditFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        return true;
    }
}
