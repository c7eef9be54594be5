/*
 * Connects the sync engine to a cloud drive's REST API through an OAuth2-signed scribejava
 * service, mapping the engine's path-based file objects onto the service's ID-based nodes. The
 * constructor builds the signing service, and initialize must run next: it loads or fetches the
 * content and metadata endpoint URLs and the root node ID that later requests are built from.
 * Path-to-ID lookups walk the tree one level at a time through listFolder, which pages through a
 * folder's children. Each operation signs a fresh request held in the inherited tokenHolder. On an
 * HTTP error it calls backOff before throwing, and after success it calls resetRetries, so the
 * random delay grows only across consecutive failures.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.settings.AmazonOAuthService;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class AmazonDriveAccount extends RemoteClient {

    /**
     * Default callback, endpoint-lookup URL, scope and client credentials. The constructor uses
     * each one unless the account enables a custom backend and supplies a non-empty replacement.
     */
    public static String redirectUri = "http://localhost";
    public static String endpointUrl = "https://drive.amazonaws.com/drive/v1/account/endpoint";
    public static String scope       = "clouddrive:read clouddrive:write";
    public static String clientId       = "YOUR_AMAZON_CLIENT_ID";
    public static String clientSecret   = "YOUR_AMAZON_CLIENT_SECRET";

    /**
     * Base URLs and root node ID, filled in by initialize. Request URLs are built by appending
     * paths such as "nodes" or "trash/" to these two URLs, so they have no base until initialize
     * has run.
     */
    public String contentUrl = "";
    public String metadataUrl = "";
    public String rootId = "";


    public AmazonDriveAccount(Context c, EventLogger s, DataRemoteaccounts account) {
        super(c, s, account);

        String tclientId         = AmazonDriveAccount.clientId;
        String tclientSecret     = AmazonDriveAccount.clientSecret;
        String tscope             = AmazonDriveAccount.scope;
        String tredirectUri     = AmazonDriveAccount.redirectUri;
        // With the custom backend flag set, each of the four settings is replaced separately and
        // only when the account value is non-empty. An account can therefore override just the key
        // and keep the default scope and callback.
        if(this.account._api_custombackend1){
            if(!this.account._api_key.equals(""))
                tclientId = this.account._api_key;
            if(!this.account._api_secret.equals(""))
                tclientSecret = this.account._api_secret;
            if(!this.account._api_scope1.equals(""))
                tscope = this.account._api_scope1;
            if(!this.account._api_callback1.equals(""))
                tredirectUri = this.account._api_callback1;
        }

        // The client ID is passed both to the builder constructor and to apiKey. The inherited
        // HTTP client is handed to the service, so signed requests go through that client.
        ServiceBuilder httpClientFactory = new ServiceBuilder(tclientId);
        httpClientFactory.apiKey(tclientId);
        httpClientFactory.apiSecret(tclientSecret);

        // An empty scope is left unset rather than passed to the builder.
        if(!tscope.equals(""))
            httpClientFactory.scope(tscope);

        httpClientFactory.callback(tredirectUri);
        httpClientFactory.httpClient(this.client);

        oauth2Service = httpClientFactory.build(AmazonOAuthService.getInstance());

    }



    @Override
    public boolean isAvailable() throws Exception {
        // Closes the signing service and the HTTP client, ignoring any error from either, and then
        // reports true regardless.
        try { oauth2Service.close(); } catch (Exception e1) {}
        try { client.close(); } catch (Exception e1) {}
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
    public boolean initialize() throws Exception {
        // Endpoint URLs are cached in settings together with an absolute expiry time in
        // milliseconds. A missing URL or a zero expiry forces a fresh lookup.
        String cEndpointContent = settings.getString("endpoint_content", "");
        String cEndpointMetadata = settings.getString("endpoint_metadata", "");
        long cEndpointExpiry = settings.getLong("endpoint_expiry", 0L);

        // Refetches when the cache is incomplete or expires within the next 10 seconds. For
        // example, an expiry of now plus 5,000 ms is less than now plus 10,000 ms, so it is
        // treated as expired.
        if(cEndpointExpiry == 0 || cEndpointContent.equals("") || cEndpointMetadata.equals("") || cEndpointExpiry < new java.util.Date().getTime() + 10*1000){
            authenticate();
            // Each request is rebuilt in the shared tokenHolder and given the charset, a
            // User-Agent and the OAuth signature before it is executed.
            tokenHolder = new OAuthRequest(Verb.GET, endpointUrl);
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addHeader("User-Agent", "synchronizeultimatev1");
            oauth2Service.signRequest(oauth2Token, tokenHolder);
            Response response = oauth2Service.execute(tokenHolder);
            int status = response.getCode();
            String msg = response.getMessage();
            // A failed lookup waits through backOff before throwing, so repeated failed
            // initializations wait progressively longer.
            if (!response.isSuccessful()){
                backOff();
                throw new Exception("Received error code " + status + ": " + msg + " - " + response);
            }
            resetRetries();
            String output = response.getBody();
            JSONObject json = new JSONObject(output);
            // The lookup answer is a JSON object. Its contentUrl is used for downloads and
            // uploads, and its metadataUrl for every node, trash and account call.
            contentUrl = json.getString("contentUrl");
            metadataUrl = json.getString("metadataUrl");

            settings.putString("endpoint_content", contentUrl);
            settings.putString("endpoint_metadata", metadataUrl);
            // Stores an expiry 48 hours ahead: 48*60*60*1000 = 172,800,000 ms added to the current
            // time.
            settings.putLong("endpoint_expiry", new java.util.Date().getTime()+48*60*60*1000);
        } else {
            contentUrl = cEndpointContent;
            metadataUrl = cEndpointMetadata;
        }
        // The root lookup runs on every initialize, whether or not the endpoints were cached. It
        // lists nodes filtered with isRoot:true and takes the ID of the first entry in data.
        this.authenticate();
        tokenHolder = new OAuthRequest(Verb.GET, metadataUrl + "nodes");
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addHeader("User-Agent", "synchronizeultimatev1");
        tokenHolder.addQuerystringParameter("filters", "isRoot:true");
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int status = response.getCode();
        String msg = response.getMessage();
        if (!response.isSuccessful()){
            backOff();
            throw new Exception("Received error code " + status + ": " + msg);
        }
        resetRetries();
        String output = response.getBody();
        JSONObject json = new JSONObject(output);
        try {
            rootId = json.getJSONArray("data").getJSONObject(0).getString("id");
        } catch(Exception e1){
            throw new Exception("Couldn't find root ID.");
        }

        // initialized must be true before any listing, because listFolder only loops while it is
        // set.
        initialized = true;
        if(!isInitialized()) return false;
        return true;
    }
    @Override
    public boolean shutdown() throws Exception {
        try { oauth2Service.close(); } catch (Exception e1) {}
        try { client.close(); } catch (Exception e1) {}
        // Clearing the flag also stops any listFolder paging loop at its next pass, which then
        // returns the entries collected so far.
        initialized = false;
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










    @Override
    public boolean canRead(DataRemoteaccountsFiles file) throws Exception {
        // Only directories may be checked; a file argument throws instead of returning false.
        if(!file.isDirectory())
            throw new Exception("Check error: Not a directory.");
        return exists(file);
    }
    @Override
    public boolean canEditFile(DataRemoteaccountsFiles file) throws Exception {
        return true;
    }
    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        return true;
    }
    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles source) throws Exception {
        return true;
    }
    @Override
    public boolean canGetSize(DataRemoteaccountsFiles file) throws Exception {
        return true;
    }
    @Override
    public boolean canVerify(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        // Directories go to renameDirectory and files go to canSyncFiles. Both end in the same
        // name-only PATCH.
        if(source.isDirectory()){
            return renameDirectory(source, dest);
        } else {
            return canSyncFiles(source, dest);
        }
    }
    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles dest) throws Exception {
        return true;
    }
    @Override
    public boolean canSetPermissions(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        return true;
    }
    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
        // Clones currentFile before resolving, so the ID lookup does not write into the shared
        // current-folder object.
        return listFolder(resolveFile((DataRemoteaccountsFiles) currentFile.clone()));
    }



    // adds the destination's parent folder as an extra parent of the node
    @Override
    public boolean copyFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        // Only permitted when the account allows multiple parents. canRenameFile and canMoveFile
        // return this same flag.
        if(!account._amazonclouddrive_copy_enableaddasparent)
            throw new Exception("Move like this not allowed.");
        DataRemoteaccountsFiles source2 = resolveFile((DataRemoteaccountsFiles) source.clone());

        // Builds a directory object from the destination's parent path with an empty ID, so
        // resolveFile walks the tree to find that folder's node ID.
        DataRemoteaccountsFiles dirn = new DataRemoteaccountsFiles();
        dirn.setIsDir(true); dirn.setIsFile(false);
        dirn.setPath(dest.getParent());
        dirn.setID("");
        dirn.updateFromPath();
        DataRemoteaccountsFiles dirn2 = resolveFile(dirn);

        JSONObject json2 = new JSONObject();
        JSONArray jsonarray2 = new JSONArray();
        // The new parents list keeps every existing parent and appends the destination folder. For
        // example, parents [A] with destination folder B become [A, B], and the node is listed in
        // both folders without its content being copied.
        for(String addparent : source2.getParentIDs()){
            jsonarray2.put(addparent);
        }
        jsonarray2.put(dirn2.getID());
        json2.put("parents", jsonarray2);

        authenticate();
        tokenHolder = new OAuthRequest(Verb.POST, metadataUrl + "nodes/" + source2.getID());
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addHeader("User-Agent", "synchronizeultimatev1");
        // The request is a POST carrying the method-override header, so the server applies it as a
        // PATCH of only the fields in the payload.
        tokenHolder.addHeader("X-HTTP-Method-Override", "PATCH");
        tokenHolder.setPayload(json2.toString());
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response2 = oauth2Service.execute(tokenHolder);
        int status = response2.getCode();
        String msg = response2.getMessage();
        String output = ">" + response2.getBody() + "<";
        if (!response2.isSuccessful()){
            backOff();
            throw new Exception("Received error code " + status + ": " + msg);
        }
        resetRetries();
        String output2 = response2.getBody();
        // Parsing the body makes a non-JSON success response throw; the parsed object is not used
        // further.
        JSONObject json3 = new JSONObject(output2);

        return true;
    }

    @Override
    public boolean canWrite2(DataRemoteaccountsFiles source) throws Exception {
        // Creates a folder; a non-directory argument throws.
        if(!source.isDirectory())
            throw new Exception("Create directory error: Not a directory.");

        // The new folder's parent is located by path, so it must already exist; otherwise
        // resolveIdFromPath throws.
        DataRemoteaccountsFiles dirn = new DataRemoteaccountsFiles();
        dirn.setIsDir(true); dirn.setIsFile(false);
        dirn.setPath(source.getParent());
        dirn.setID("");
        dirn.updateFromPath();
        DataRemoteaccountsFiles dirn2 = resolveFile(dirn);

        JSONObject json2 = new JSONObject();
        json2.put("name", source.getName());
        // Metadata for the new node: its name, the kind FOLDER, and a single parent ID.
        json2.put("kind", "FOLDER");
        JSONArray jsonarray2 = new JSONArray();
        jsonarray2.put(dirn2.getID());
        json2.put("parents", jsonarray2);

        authenticate();
        tokenHolder = new OAuthRequest(Verb.POST, metadataUrl + "nodes");
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addHeader("User-Agent", "synchronizeultimatev1");
        tokenHolder.setPayload(json2.toString());
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response2 = oauth2Service.execute(tokenHolder);
        int status = response2.getCode();
        String msg = response2.getMessage();
        String output = ">" + response2.getBody() + "<";
        if (!response2.isSuccessful()){
            backOff();
            throw new Exception("Received error code " + status + ": " + msg);
        }
        resetRetries();
        String output2 = response2.getBody();
        JSONObject json3 = new JSONObject(output2);

        return true;
    }
    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles source) throws Exception {
        // Removes the item. It is resolved on a clone so the caller's object keeps its own ID
        // field.
        DataRemoteaccountsFiles source2 = resolveFile((DataRemoteaccountsFiles) source.clone());
        int status = 0;
        String msg = "";
        String output = "";
        Response response2;

        // An item with several parents is only unlinked from the folder its path points to. For
        // example, with parents [P1, P2] and a parent folder that resolves to P2, the request
        // sends parents [P1], and the node stays in P1.
        if(source2.getParentIDs().size()>1){
            //just remove the one from the folder
            DataRemoteaccountsFiles ff2 = new DataRemoteaccountsFiles();
            ff2.setIsDir(true); ff2.setIsFile(false);
            ff2.setPath(source2.getParent());
            ff2.setID("");
            ff2.updateFromPath();
            DataRemoteaccountsFiles ff3 = resolveFile(ff2);

            JSONObject json2 = new JSONObject();
            JSONArray jsonarray2 = new JSONArray();
            for(String addparent : source2.getParentIDs()){
                // Skipping the matching ID is what drops this folder from the list. If no ID
                // matches, the list is sent unchanged.
                if(addparent.equals(ff3.getID())) continue;
                jsonarray2.put(addparent);
            }
            json2.put("parents", jsonarray2);

            authenticate();
            tokenHolder = new OAuthRequest(Verb.POST, metadataUrl + "nodes/" + source2.getID());
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addHeader("User-Agent", "synchronizeultimatev1");
            tokenHolder.addHeader("X-HTTP-Method-Override", "PATCH");
            tokenHolder.setPayload(json2.toString());
            oauth2Service.signRequest(oauth2Token, tokenHolder);
            response2 = oauth2Service.execute(tokenHolder);
            status = response2.getCode();
            msg = response2.getMessage();
            output = ">" + response2.getBody() + "<";
            if (!response2.isSuccessful()){
                backOff();
                throw new Exception("Received error code " + status + ": " + msg);
            }
            resetRetries();
            output = response2.getBody();
            JSONObject json3 = new JSONObject(output);

        } else {
            //move to trash
            authenticate();
            // With one parent or none, the node is sent to the trash endpoint by a PUT on trash/
            // followed by its ID.
            tokenHolder = new OAuthRequest(Verb.PUT, metadataUrl + "trash/" + source2.getID());
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addHeader("User-Agent", "synchronizeultimatev1");
            oauth2Service.signRequest(oauth2Token, tokenHolder);
            response2 = oauth2Service.execute(tokenHolder);
            status = response2.getCode();
            msg = response2.getMessage();
            output = ">" + response2.getBody() + "<";
            if (!response2.isSuccessful()){
                backOff();
                throw new Exception("Received error code " + status + ": " + msg);
            }
            resetRetries();
            output = response2.getBody();
            JSONObject json3 = new JSONObject(output);
        }

        return true;
    }
    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles source) throws Exception {
        // Both branches end in canCreateFile; deleteDirectory only adds a directory check first.
        if(source.isDirectory()){
            return deleteDirectory(source);
        } else {
            return canCreateFile(source);
        }
    }
    @Override
    public boolean canRenameFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        // Rename and move are reported as supported exactly when the multi-parent option is on.
        return account._amazonclouddrive_copy_enableaddasparent;
    }
    @Override
    public boolean canMoveFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        return account._amazonclouddrive_copy_enableaddasparent;
    }
    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        // Downloads a file: the source must be a file, and dest is treated as a local path written
        // through FileOutputStream.
        if(!source.isFile())
            throw new Exception("Download error: Not a file.");
        source = resolveFile((DataRemoteaccountsFiles) source.clone());

        authenticate();
        // Content is requested from the content URL, not the metadata URL. This request sends
        // getAppId() as its User-Agent instead of the fixed string.
        tokenHolder = new OAuthRequest(Verb.GET, contentUrl + "nodes/" + source.getID() + "/content");
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addHeader("User-Agent", getAppId());
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response2 = oauth2Service.execute(tokenHolder);
        int status = response2.getCode();
        String msg = response2.getMessage();
        if (!response2.isSuccessful()){
            backOff();
            throw new Exception("Received error code " + status + ": " + msg);
        }
        resetRetries();

        // The local file is created or truncated before the response body is read.
        FileOutputStream outputStream = new FileOutputStream(new File(dest.getPath()));
        InputStream is = response2.getStream();
        if(hasListener()){
            long last = new java.util.Date().getTime();
            // Progress totals use dest.length(), so the reported fraction depends on the size
            // value held by the destination object.
            long totsize = dest.length();
            long tot = 0;
            reportStartTime();
            byte[] buf = new byte[1024]; int nleng;
            while ((nleng = is.read(buf)) != -1) {
                outputStream.write(buf, 0, nleng);
                tot += nleng;
                // Reports at most once every 2 seconds: progress fires only when more than 2,000
                // ms have passed since the last report. A final totsize/totsize report after the
                // loop marks completion.
                if((new java.util.Date().getTime() - 2*1000) > last){
                    reportProgress(tot, totsize);
                    last = new java.util.Date().getTime();
                }
            }
            reportElapsed(totsize); reportProgress(totsize, totsize);
        } else {
            reportStartTime();
            byte[] buf = new byte[1024]; int nleng;
            while ((nleng = is.read(buf)) != -1) {
                outputStream.write(buf, 0, nleng);
            }
            reportElapsed(dest.length());
        }
        // The streams are closed only on the normal path, and any error from a close or flush is
        // ignored.
        try {is.close();} catch (Exception e) {}
        try {outputStream.flush();} catch (Exception e) {}
        try {outputStream.close();} catch (Exception e) {}

        return true;
    }
    @Override
    public boolean canCompare(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        return true;
    }
    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles source) throws Exception {
        // Uploads a local file into the current folder; a non-file argument throws.
        if(!source.isFile())
            throw new Exception("Upload error: Not a file.");

        //upload into the current folder
        DataRemoteaccountsFiles dirn2 = resolveFile((DataRemoteaccountsFiles) currentFile.clone());

        authenticate();
        // The create-node call carries the suppress=deduplication query parameter. The node
        // metadata goes in the multipart form part named metadata, ahead of the file part.
        tokenHolder = new OAuthRequest(Verb.POST, contentUrl + "nodes?suppress=deduplication");
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addHeader("User-Agent", "synchronizeultimatev1");

        JSONObject json2 = new JSONObject();
        json2.put("name", source.getName());
        json2.put("kind", "FILE");
        JSONArray jsonarray2 = new JSONArray();
        jsonarray2.put(dirn2.getID());
        json2.put("parents", jsonarray2);

        MultipartBody.Builder builder = new MultipartBody.Builder();
        builder.setType(MultipartBody.FORM);
        builder.addFormDataPart("metadata", json2.toString());
        // The file part's media type comes from getMimeType on the local path, and its body is
        // read straight from the file.
        builder.addFormDataPart("file", source.getName(), RequestBody.create(MediaType.parse(RemoteClient.getMimeType(source.getPath())), new File(source.getPath())));
        MultipartBody body = builder.build();
        // Wrapping the multipart body lets progressListener receive upload progress while the
        // bytes are written.
        ProgressRequestBody body2 = new ProgressRequestBody(body, progressListener);

        oauth2Service.signRequest(oauth2Token, tokenHolder);
        reportStartTime();
        // The body is sent through executeRaw using the verb, full URL and headers copied from the
        // signed request. The signature added by signRequest therefore travels with the multipart
        // body.
        Response response2 = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), body2);
        // Detaches the listener once the upload returns, so the wrapper no longer reports into it.
        body2.setProgressListener((ProgressListener) null);
        reportEnd(source.length());

        int status = response2.getCode();
        String msg = response2.getMessage();
        if (!response2.isSuccessful()){
            backOff();
            throw new Exception("Received error code " + status + ": " + msg);
        }
        resetRetries();
        String output2 = response2.getBody();
        String t = "response:" + output2;
        JSONObject json3 = new JSONObject(output2);

        return true;
    }
    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        // Renames a node: only a name field, taken from dest, is patched, so the node keeps its
        // parents.
        source = resolveFile((DataRemoteaccountsFiles) source.clone());
        JSONObject json2 = new JSONObject();
        json2.put("name", dest.getName());

        authenticate();
        tokenHolder = new OAuthRequest(Verb.POST, metadataUrl + "nodes/" + source.getID());
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addHeader("User-Agent", "synchronizeultimatev1");
        tokenHolder.addHeader("X-HTTP-Method-Override", "PATCH");
        tokenHolder.setPayload(json2.toString());
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response2 = oauth2Service.execute(tokenHolder);
        int status = response2.getCode();
        String msg = response2.getMessage();
        if (!response2.isSuccessful()){
            backOff();
            throw new Exception("Received error code " + status + ": " + msg);
        }
        resetRetries();
        String output2 = response2.getBody();
        JSONObject json3 = new JSONObject(output2);

        return true;
    }

    @Override
    public boolean canCreateLink(DataRemoteaccountsFiles source) throws Exception {
        return true;
    }

    /**
     * Returns false instead of throwing when the path cannot be resolved, when the server answers
     * with an error, or when the body is not JSON. An error response here does not call backOff.
     */
    public boolean exists(DataRemoteaccountsFiles file) throws Exception {
        String id;
        try {
            id = resolveFile((DataRemoteaccountsFiles) file.clone()).getID();
        } catch(Exception e1){
            return false;
        }

        authenticate();
        tokenHolder = new OAuthRequest(Verb.GET, metadataUrl + "nodes/" + id);
        ParseUtils.applyCharset(this, tokenHolder);
        tokenHolder.addHeader("User-Agent", "synchronizeultimatev1");
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response2 = oauth2Service.execute(tokenHolder);
        if (!response2.isSuccessful())
            return false;
        resetRetries();
        try {
            String output2 = response2.getBody();
            new JSONObject(output2);
            return true;
        } catch(Exception e1){
        }
        return false;
    }

    public boolean deleteDirectory(DataRemoteaccountsFiles source) throws Exception {
        if(!source.isDirectory())
            throw new Exception("Delete error: Not a directory.");
        return canCreateFile(source);
    }
    public boolean renameDirectory(DataRemoteaccountsFiles source, DataRemoteaccountsFiles dest) throws Exception {
        if(!source.isDirectory())
            throw new Exception("Rename error: Not a directory.");
        return canSyncFiles(source, dest);
    }
    public HashMap<String, DataRemoteaccountsFiles> listFolder(DataRemoteaccountsFiles files) throws Exception {
        HashMap<String, DataRemoteaccountsFiles> retval = new HashMap<String, DataRemoteaccountsFiles>();
        String checkpoint = "";
        // Pages through the folder's children. The loop also ends if shutdown clears initialized,
        // returning the entries gathered so far.
        while(initialized){
            String url = metadataUrl + "nodes";
            authenticate();
            tokenHolder = new OAuthRequest(Verb.GET, url);
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addHeader("User-Agent", "synchronizeultimatev1");

            // The first page is requested without startToken; later pages pass the nextToken from
            // the previous response.
            if(!checkpoint.equals(""))
                tokenHolder.addQuerystringParameter("startToken", checkpoint);
            // Children are selected with a parents filter on the folder ID, so the folder must
            // carry a resolved ID before listing.
            tokenHolder.addQuerystringParameter("filters", "parents:" + files.getID());
            oauth2Service.signRequest(oauth2Token, tokenHolder);
            Response response2 = oauth2Service.execute(tokenHolder);
            int status = response2.getCode();
            String msg = response2.getMessage();
            if (!response2.isSuccessful()){
                backOff();
                throw new Exception("Received error code " + status + ": " + msg);
            }
            resetRetries();
            String output2 = response2.getBody();
            JSONObject json2 = new JSONObject(output2);

            // A response without nextToken leaves checkpoint empty, which ends the loop after this
            // page.
            checkpoint = "";
            try {
                checkpoint = json2.getString("nextToken");
            } catch(Exception e){}

            JSONArray mArray = json2.getJSONArray("data");
            for(int i=0; i<mArray.length(); i++){
                JSONObject mObject = mArray.getJSONObject(i);

                // Each entry is built in its own try, so one malformed entry is logged and skipped
                // without losing the rest of the page.
                try{
                    DataRemoteaccountsFiles df = new DataRemoteaccountsFiles();
                    df.setName(mObject.getString("name"));
                    df.setID(mObject.getString("id"));
                    try {
                        ArrayList<String> l = new ArrayList<String>();
                        // Parent IDs are kept so that deletion and multi-parent linking can tell
                        // how many folders hold the node.
                        JSONArray jsonarray2 = mObject.getJSONArray("parents");
                        for(int i2=0; i2<jsonarray2.length(); i2++)
                            l.add((String)jsonarray2.get(i2));
                        df.setParentIDs(l);
                    } catch(Exception e){}

                    try { df.setCreatedTime(ParseUtils.parseDate(mObject.getString("creationDate")).getTime()); } catch(Exception e){}
                    try { df.setLastModified(ParseUtils.parseDate(mObject.getString("modifiedDate")).getTime()); } catch(Exception e){}

                    df.setHidden(false);
                    df.setReadable(true);

                    try {
                        // Size, content type and MD5 are read from the top level first. They fall
                        // back to contentProperties only when still zero or empty. A missing md5
                        // there throws into the catch below, after the entry is already marked as
                        // a file.
                        if(mObject.getString("kind").equals("FILE")){
                            df.setIsFile(true);
                            try { df.setLength(mObject.getLong("size")); } catch(Exception e){}
                            try { df.setContentType(mObject.getString("contentType")); } catch(Exception e){}
                            try { df.setHashMD5(mObject.getString("md5")); } catch(Exception e){}

                            JSONObject mObject2 = mObject.getJSONObject("contentProperties");
                            if(df.length() == 0) try { df.setLength(mObject2.getLong("size")); } catch(Exception e){}
                            if(df.getContentType().equals("")) try { df.setContentType(mObject2.getString("contentType")); } catch(Exception e){}
                            if(df.getHashMD5().equals("")) df.setHashMD5(mObject2.getString("md5"));
                        } else {
                            df.setIsDir(true);
                        }
                    } catch(Exception e){}


                    // An entry whose kind could not be read is treated as a file.
                    if(df.isFile() || df.isDirectory()){
                    } else {
                        df.setIsFile(true);
                    }

                    // Directories and files build their path with different FileUtils joins. The
                    // resulting path is the map key, so entries with the same name in one folder
                    // keep only the last one listed.
                    df.setPath(df.isDirectory() ? FileUtils.appendPath(files.getPath(), df.getName()) : FileUtils.joinPath(files.getPath(), df.getName()));
                    retval.put(df.getPath(), df);
                } catch(Exception e){
                    Log.e("drive error list", "err", e);
                }
            }

            // Stops on an empty page, a null token or an empty token.
            if(mArray.length()==0) break;
            if(checkpoint==null) break;
            if(checkpoint.equals("")) break;
        }
        return retval;
    }
    public DataRemoteaccountsFiles resolveFile(DataRemoteaccountsFiles file) throws Exception {
        // A non-empty ID is used as is. Otherwise the path is resolved, which sets IDs on the
        // passed object, so callers hand in clones.
        if(!file.getID().equals("")) return file;
        return resolveIdFromPath(file);
    }
    /**
     * Depth 0 means the root path and maps straight to rootId.
     */
    public DataRemoteaccountsFiles resolveIdFromPath(DataRemoteaccountsFiles file) throws Exception {
        int tdepth = file.getPathPartAmount();
        String tpath = file.getPath();

        String tid = rootId; //NOTE root id
        if(tdepth==0){
            file.setID(tid);
            return file;
        }

        file.setID(tid);
        // Walks down one level at a time: at level i it lists the folder at the (i-1)-part prefix
        // and looks up the i-part prefix among the returned keys. For depth 2, level 1 lists the
        // root and finds the first folder. Level 2 then lists that folder by its ID and returns
        // the matching child.
        for(int i=1; i<=tdepth; i++){
            String tpathn = FileUtils.getPathPrefix(tpath, i);
            String tpathguiding = FileUtils.getPathPrefix(tpath, i-1);

            // The clone carries the ID found at the previous level, which listFolder uses as the
            // parents filter. updateFromPath sets the clone's path so that child keys are built
            // under it.
            DataRemoteaccountsFiles newFindPath = (DataRemoteaccountsFiles) file.clone();
            newFindPath.updateFromPath(tpathguiding);
            HashMap<String, DataRemoteaccountsFiles> retval = listFolder(newFindPath);
            // An empty listing and a missing key throw with different messages, (1) and (2).
            if(retval.size() == 0)
                throw new Exception("Couldn't find ID for folder (1): " + tpath);

            file = retval.get(tpathn);
            if(file == null)
                throw new Exception("Couldn't find ID for folder (2): " + tpath);

            // The returned object is the listed entry itself, carrying its ID, parents and sizes.
            if(i >= tdepth)
                return file;

            String t = "1:"+file.getID(); //parent is new
        }
        throw new Exception("Couldn't find ID for object, ended unexpectedly.");
    }































    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
        // Each section is fetched in its own try, so a failed account or quota call drops only
        // that section. The title and the two URL entries are always added.
        ArrayList<DataOther> retval = new ArrayList<>();

        retval.add(RemoteClient.createTitleInfo("Server data"));

        try {
            authenticate();
            tokenHolder = new OAuthRequest(Verb.GET, metadataUrl + "account/info");
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addHeader("User-Agent", "synchronizeultimatev1");
            oauth2Service.signRequest(oauth2Token, tokenHolder);
            Response response2 = oauth2Service.execute(tokenHolder);
            int status = response2.getCode();
            String msg = response2.getMessage();
            if (!response2.isSuccessful()){
                backOff();
                throw new Exception("Received error code " + status + ": " + msg);
            }
            resetRetries();
            String output2 = response2.getBody();
            JSONObject json3 = new JSONObject(output2);


            retval.add(RemoteClient.createInfo("Terms of use", ""+json3.getString("termsOfUse")));
            retval.add(RemoteClient.createInfo("Status", ""+json3.getString("status")));
        } catch(Exception  e){
        }

        //quota
        try {
            authenticate();
            tokenHolder = new OAuthRequest(Verb.GET, metadataUrl + "account/quota");
            ParseUtils.applyCharset(this, tokenHolder);
            tokenHolder.addHeader("User-Agent", "synchronizeultimatev1");
            oauth2Service.signRequest(oauth2Token, tokenHolder);
            Response response2 = oauth2Service.execute(tokenHolder);
            int status = response2.getCode();
            String msg = response2.getMessage();
            if (!response2.isSuccessful()){
                backOff();
                throw new Exception("Received error code " + status + ": " + msg);
            }
            resetRetries();
            String output2 = response2.getBody();
            JSONObject json3 = new JSONObject(output2);

            retval.add(RemoteClient.createInfo("Quota last calculated", ""+json3.getString("lastCalculated")));

            // Missing quota or available values count as 0, and used is derived from them. For
            // example, a quota of 100 GB with 30 GB available gives 70 GB used.
            long total = 0;
            try { total = json3.getLong("quota"); } catch (Exception e){}
            long avail = 0;
            try { avail = json3.getLong("available"); } catch (Exception e){}
            long used = total - avail;
            retval.add(RemoteClient.createInfo("Storage total", FileUtils.formatSize(total)));
            // Each size is added twice: a formatted entry for display and a keyed entry holding
            // the raw byte count.
            retval.add(RemoteClient.createInfoEntry("quota_total", "", total+"", false));
            retval.add(RemoteClient.createInfo("Storage free", FileUtils.formatSize(avail)));
            retval.add(RemoteClient.createInfoEntry("quota_free", "", avail+"", false));
            retval.add(RemoteClient.createInfo("Storage used", FileUtils.formatSize(used)));
            retval.add(RemoteClient.createInfoEntry("quota_used", "", used+"", false));
        } catch(Exception  e){
        }

        retval.add(RemoteClient.createInfo("MetaData URL", ""+metadataUrl));
        retval.add(RemoteClient.createInfo("Content URL", ""+contentUrl));
        return retval;
    }

















    /**
     * Counts consecutive failures: backOff increments it and resetRetries clears it after any
     * successful response.
     */
    int retryCount = 0;
    public void backOff(){
        retryCount++;
        String t = "1:"+retryCount;
        try {
            // The upper bound doubles with each failure, capped at 2^8. The first failure waits
            // 0–1 seconds, the third 0–7, and the eighth and later ones 0–255.
            int upperLimit = (int) Math.pow(2, Math.min(retryCount, 8));
            t = "2:"+upperLimit;
            int randomValue = (new Random()).nextInt(upperLimit);
            t = "3:"+randomValue;
            // Sleeps on the calling thread; interruption and any other exception or error are
            // ignored.
            Thread.sleep(1000 * randomValue);
        } catch (Exception | Error e) {}
    }
    public void resetRetries(){
        retryCount = 0;
    }


}
