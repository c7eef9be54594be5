/*
 * Connects to a SugarSync account through its XML API, signing every request with an OAuth 2
 * token, and maps collections and files onto the remote-file model of RemoteClient. initialize
 * reads the user record for the sync folders URL, which stands in for the root, and findItemId
 * walks a path one folder listing per segment through listFolderItems. getItemId skips that walk
 * when an entry already carries its ref. The helper call handles authentication, signing and
 * status checks for listing, folder creation, rename and delete, while upload and download stream
 * their bodies with progress reports. Replies are parsed into DataNode trees and read through
 * text.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.seldetra.synchronizeultimate.datatree.DataNode;
import com.seldetra.synchronizeultimate.datatree.JsonParser;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.settings.SugarSyncOAuthService;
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

/**
 * Client for a SugarSync account (XML API). The account holds the refresh token the editor got
 * from app-authorization; SugarSyncOAuthService turns it into an access token. Folders and files
 * are addressed by their URL ("ref"), so a path is resolved by listing every folder from the
 * sync folders down; "/" lists the sync folders.
 */
public class SugarSyncProvider extends RemoteClient {
    /**
     * Only the user record is requested under this base; folder and file refs returned by the
     * server are used as complete URLs.
     */
    public static String apiBaseUrl = "https://api.sugarsync.com";
    /**
     * The key and secret go to the ServiceBuilder in the constructor; unlike the SmugMug driver,
     * no account value replaces them.
     */
    public static String apiKey = "YOUR_SUGARSYNC_ACCESS_KEY_ID";
    public static String apiSecret = "YOUR_SUGARSYNC_PRIVATE_ACCESS_KEY";
    public static String rootPath = "YOUR_SUGARSYNC_APP_ID";

    /**
     * Filled from the user record by initialize; contentsUrl returns it for the empty ref, so
     * listing '/' needs initialize to have run first.
     */
    String syncFoldersUrl = "";

    public SugarSyncProvider(Context context, EventLogger el, DataRemoteaccounts account) {
        super(context, el, account);
        ServiceBuilder factory = new ServiceBuilder(apiKey);
        factory.apiSecret(apiSecret);
        factory.httpClient(client);
        // The built service is kept in oauth2Service, which call, canRefreshFile and canCopyFile
        // use to sign with oauth2Token and to send.
        oauth2Service = factory.build(SugarSyncOAuthService.getInstance());
    }

    // sends a request (with an XML body when one is given) signed with the access token
    Response call(Verb verb, String url, String xml) throws Exception {
        authenticate();
        // The URL is used whole, so callers pass either apiBaseUrl plus a path or a ref the server
        // returned.
        tokenHolder = new OAuthRequest(verb, url);
        ParseUtils.applyCharset(this, tokenHolder);
        if (xml != null) {
            tokenHolder.addHeader("Content-Type", "application/xml; charset=UTF-8");
            // The XML declaration is added here, so callers pass only the element itself, for
            // example a <folder> element.
            tokenHolder.setPayload("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>" + xml);
        }
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        if (!response.isSuccessful())
            throw new Exception("Received error code " + response.getCode() + ": " + response.getMessage());
        // The raw Response is returned because callers need different parts of it: the body for
        // listings, the Location header after creating a file, and the stream for downloads.
        return response;
    }

    /**
     * Returns getName() of the child with the given name; a null node or a missing child throws
     * inside and yields an empty string, so a missing field reads as ''.
     */
    static String text(DataNode node, String name) {
        try {
            return node.getChildren().get(name).getName();
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public boolean initialize() throws Exception {
        // Only the syncfolders child is kept from the user record; a failed request throws before
        // initialized is set.
        DataNode user = JsonParser.parse(call(Verb.GET, apiBaseUrl + "/user", null).getBody());
        syncFoldersUrl = text(user, "syncfolders");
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
            oauth2Service.close();
        } catch (Exception e){}
        this.initialized = false;
        return true;
    }

    @Override
    public boolean isAvailable() throws Exception {
        try {
            oauth2Service.close();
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
        DataNode user = JsonParser.parse(call(Verb.GET, apiBaseUrl + "/user", null).getBody());
        DataNode quota = user.getChildren().get("quota");
        long limit = 0, usage = 0;
        // Both parses share one try, so a bad or missing limit also skips usage, and both stay 0;
        // a missing quota node does the same.
        try {
            limit = Long.parseLong(text(quota, "limit"));
            usage = Long.parseLong(text(quota, "usage"));
        } catch (Exception ex) { }
        tmpA.add(createTitleInfo("Server data"));
        tmpA.add(createInfo("Username", text(user, "username")));
        tmpA.add(createInfo("Nickname", text(user, "nickname")));
        tmpA.add(createInfo("Storage total", FileUtils.formatSize(limit)));
        tmpA.add(createInfo("Storage used", FileUtils.formatSize(usage)));
        // Besides the formatted text, the raw limit is added as a separate entry under the key
        // quota_total.
        tmpA.add(createInfoEntry("quota_total", "", limit + "", false));
        return tmpA;
    }

    // the contents URL of a folder ref; the empty ref is "/", the sync folders
    String contentsUrl(String ref) {
        // Example: ref R gives R/contents, while the empty ref gives syncFoldersUrl unchanged,
        // with no /contents suffix.
        if (ref.equals(""))
            return syncFoldersUrl;
        return ref + "/contents";
    }

    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        // getItemId resolves the ref of currentFile by path only when it has none.
        return listFolderItems(currentFile.getPath(), getItemId(currentFile));
    }

    /**
     * Lists one folder page by page (500 entries a page) while the server says it has more.
     * Entries are keyed by path, directories with a trailing "/"; each keeps its ref as ID.
     */
    public HashMap<String, DataRemoteaccountsFiles> listFolderItems(String path, String ref) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> temp = new HashMap<String, DataRemoteaccountsFiles>();
        // Paging starts at 0 and moves on by 500 each round: 0, 500, 1000, and so on.
        int start = 0;
        boolean hasMore = true;
        while (hasMore) {
            DataNode contents = JsonParser.parse(call(Verb.GET, contentsUrl(ref) + "?start=" + start + "&max=500", null).getBody());
            // hasMore comes from an attribute of the contents element; a missing attribute or any
            // value other than exactly 'true' ends the paging.
            hasMore = "true".equals(contents.getAttributes().get("hasMore"));
            start += 500;
            // Each child node is one entry, and its getValue() is compared with collection and
            // file to decide its kind.
            for (DataNode item : contents.getChildNodes()) {
                try {
                    DataRemoteaccountsFiles remoteObject = new DataRemoteaccountsFiles();
                    // Entries of any other kind are skipped with no log line, because continue
                    // leaves the try before anything is set.
                    if (item.getValue().equals("collection"))
                        remoteObject.setIsDir(true);
                    else if (item.getValue().equals("file"))
                        remoteObject.setIsFile(true);
                    else
                        continue;
                    remoteObject.setName(text(item, "displayName"));
                    remoteObject.setID(text(item, "ref"));
                    try {
                        // A missing size reads as '', the parse fails, and the length keeps its
                        // default instead of failing the entry.
                        remoteObject.setLength(Long.parseLong(text(item, "size")));
                    } catch (Exception ex) {}
                    try {
                        remoteObject.setLastModified(ParseUtils.parseDate(text(item, "lastModified")).getTime());
                    } catch (Exception ex) {}
                    remoteObject.setContentType(text(item, "mediaType"));
                    remoteObject.setHidden(false);
                    remoteObject.setReadable(true);
                    // findItemId and canRefreshFile look entries up by these exact path keys, so
                    // they depend on appendPath being used for directories and joinPath for files.
                    if (remoteObject.isDirectory())
                        remoteObject.setPath(FileUtils.appendPath(path, remoteObject.getName()));
                    else
                        remoteObject.setPath(FileUtils.joinPath(path, remoteObject.getName()));
                    // Entries with the same path overwrite each other in the map, and the later
                    // one wins.
                    temp.put(remoteObject.getPath(), remoteObject);
                } catch (Exception ex) {
                    Log.e("sugarsync error list", "err", ex);
                }
            }
        }
        return temp;
    }

    /**
     * Resolves a path to its ref by listing every folder from the sync folders down; "/" gives "".
     */
    public String findItemId(String searchFile) throws Exception {
        int numberOfPathSegments = FileUtils.countPathSegments(searchFile);
        // The empty ref stands for '/', so the walk starts at the sync folders listing, and a path
        // with zero segments returns ''.
        String currentRef = "";
        for (int i = 1; i <= numberOfPathSegments; i++) {
            // Each round lists the folder reached so far and picks the next segment's entry by its
            // path key; the ref it finds becomes the next folder to list.
            DataRemoteaccountsFiles item = listFolderItems(FileUtils.getPathPrefix(searchFile, i - 1), currentRef).get(FileUtils.getPathPrefix(searchFile, i));
            if (item == null)
                throw new Exception("Couldn't find object: " + searchFile);
            currentRef = item.getID();
        }
        return currentRef;
    }

    public String getItemId(DataRemoteaccountsFiles remoteFile) throws Exception {
        // A non-empty ID is returned without any request to the server.
        if (!remoteFile.getID().equals(""))
            return remoteFile.getID();
        return findItemId(remoteFile.getPath());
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
            findItemId(dataRemoteaccountsFiles.getPath());
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isDirectory())
            throw new Exception("Create directory error: Not a directory.");
        // Resolving the parent walks the whole path; an empty ref means the parent is '/', which
        // is rejected before any request is made.
        String parentRef = findItemId(dataRemoteaccountsFiles.getParent());
        if (parentRef.equals(""))
            throw new Exception("Create directory error: Folders go inside a sync folder.");
        // The name is escaped so characters such as < or & cannot break the XML; the folder is
        // created by a POST to the parent's ref.
        call(Verb.POST, parentRef, "<folder><displayName>" + TextUtils.htmlEncode(dataRemoteaccountsFiles.getName()) + "</displayName></folder>");
        return true;
    }

    /**
     * A new file is first created in the current folder (its ref comes back in Location), an
     * existing one of the same name is replaced; then the contents are put to ref/data.
     */
    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isFile())
            throw new Exception("Upload error: Not a file.");
        // The target folder is the current directory, not the parent path of the file being sent.
        String folderRef = getItemId(currentFile);
        String mimeType = RemoteClient.getMimeType(dataRemoteaccountsFiles.getPath());
        // The current folder is listed to find an entry keyed with the file's name under the file
        // path form.
        DataRemoteaccountsFiles existing = listFolderItems(currentFile.getPath(), folderRef).get(FileUtils.joinPath(currentFile.getPath(), dataRemoteaccountsFiles.getName()));
        String fileRef;
        // Reusing an existing file's ref makes the PUT below replace its contents in place;
        // anything else leads to a new file record being created first.
        if (existing != null && existing.isFile())
            fileRef = existing.getID();
        else
            fileRef = call(Verb.POST, folderRef, "<file><displayName>" + TextUtils.htmlEncode(dataRemoteaccountsFiles.getName()) + "</displayName><mediaType>" + mimeType + "</mediaType></file>").getHeader("Location");

        // The request is built by hand rather than through call so the body can stream from the
        // local file while progress is reported.
        authenticate();
        tokenHolder = new OAuthRequest(Verb.PUT, fileRef + "/data");
        ParseUtils.applyCharset(this, tokenHolder);
        RequestBody body = RequestBody.create(MediaType.parse(mimeType), new File(dataRemoteaccountsFiles.getPath()));
        ProgressRequestBody progressRequestBody = new ProgressRequestBody(body, progressListener);
        oauth2Service.signRequest(oauth2Token, tokenHolder);

        reportStartTime();
        // executeRaw sends the signed headers, verb and URL copied from tokenHolder, together with
        // the progress-wrapped body.
        Response res = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressRequestBody);
        progressRequestBody.setProgressListener(null);
        reportEnd(dataRemoteaccountsFiles.length());

        if (!res.isSuccessful())
            throw new Exception("Received error code " + res.getCode() + ": " + res.getMessage());
        return true;
    }

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        if(!dataRemoteaccountsFiles.isFile())
            throw new Exception("Download error: Not a file.");
        // call already throws on an unsuccessful status, so the stream read below always comes
        // from a successful reply.
        Response response = call(Verb.GET, getItemId(dataRemoteaccountsFiles) + "/data", null);

        // The target path is local, and any file already there is truncated and overwritten.
        FileOutputStream fos = new FileOutputStream(toDataRemoteaccountsFiles.getPath());
        InputStream is = response.getStream();
        int len = 0;
        byte[] buf = new byte[1024];
        long last = new Date().getTime();
        long total = 0;
        // The listed size only scales the progress reports; the loop reads until the stream ends.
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
    public boolean canCreateFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {//delete
        // getItemId resolves the ref by path only when the entry has none.
        call(Verb.DELETE, getItemId(dataRemoteaccountsFiles), null);
        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
        // folders and files are both deleted at their ref
        return canCreateFile(dataRemoteaccountsFiles);
    }

    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {//rename
        String kind = dataRemoteaccountsFiles.isDirectory() ? "folder" : "file";
        call(Verb.PUT, getItemId(dataRemoteaccountsFiles), "<" + kind + "><displayName>" + TextUtils.htmlEncode(toDataRemoteaccountsFiles.getName()) + "</displayName></" + kind + ">");
        return true;
    }

    @Override
    public boolean canVerify(DataRemoteaccountsFiles dataRemoteaccountsFiles, DataRemoteaccountsFiles toDataRemoteaccountsFiles) throws Exception {
        // Delegates to canSyncFiles, so both methods send the same rename request.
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
