/*
 * Talks to the SpiderOak storage web API over HTTP through a scribejava service wrapped around an
 * OkHttp client. That client adds the account's Basic credentials to every request and resends
 * them on authentication challenges. Requests go to a per-user base URL made from the storage URL
 * and the Base64-encoded username, and every metadata request goes through requestJson, which
 * throws on an unsuccessful response. Paths are turned into storage IDs segment by segment.
 * resolveFolderId lists each level through listEntries, which reads either the root document (one
 * sync folder or one entry per device) or a folder's dirs and files arrays. Each level's ID is
 * then fed into the next lookup. Downloads fetch the resolved ID below the user URL and stream the
 * body to the local destination.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.httpclient.okhttp.OkHttpHttpClient;
import com.seldetra.synchronizeultimate.codec.Base64Codec;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.settings.AppSettings;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import okhttp3.Authenticator;
import okhttp3.Credentials;
import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.Route;

import org.json.JSONArray;
import org.json.JSONObject;

public class SpiderOakRemote extends RemoteClient {

	public static String storageUrl = "https://spideroak.com/storage/";
	/**
	 * Filled in by the constructor and used as the base of every request: the account document
	 * itself, child listings and downloads.
	 */
	String userUrl = "";
	
	public SpiderOakRemote(Context context, EventLogger logger,
            DataRemoteaccounts remoteAccount) {
        super(context, logger, remoteAccount);  
        
    	OkHttpClient.Builder builder = createClientBuilder();
    	
    	builder.authenticator(new Authenticator() {

      	    @Override public Request authenticate(Route route, Response response) throws IOException {
      	    	// Counts this response plus every earlier one in the chain. A first challenge
      	    	// gives 1 and a second gives 2, and both are retried with credentials. A third
      	    	// gives 3, and returning null makes OkHttp stop retrying and hand back that
      	    	// response.
      	    	int responseCount = 1;
      	    	Response prior = response;
                while ((prior = prior.priorResponse()) != null) {
                	responseCount++;
        	    }
                if(responseCount>=3)
                	return null;

	      	    // The account field is read when each challenge arrives, not when the client is
	      	    // built.
	      	    DataRemoteaccounts current_server = account;
      	    	String credential = Credentials.basic(current_server._login_username, current_server._login_password);
      	    	Request.Builder request = response.request().newBuilder();
      	    		request.header("Authorization", credential);
      	    		return request.build();
      	    }
    	  });
    	
    	// credentials are also sent with every request up front
    	builder.addInterceptor(new Interceptor() {
    			  // Request.Builder.header replaces any Authorization header already present, so
    			  // each request carries exactly the account's Basic credential.
    			  @Override public Response intercept(Chain chain) throws IOException {
            	      Request.Builder request = chain.request().newBuilder();

        	    	  DataRemoteaccounts current_server = account;
            	      request.header("Authorization", Credentials.basic(current_server._login_username, current_server._login_password));

            	      return chain.proceed(request.build());
    			  }
    	  });
    	
    	client = new OkHttpHttpClient(builder.build());
    	
    	// The username's bytes, in the platform default charset, are Base64-encoded to form the
    	// per-user path segment under storageUrl.
    	userUrl = storageUrl+Base64Codec.encode(account._login_username.getBytes())+"/";

    	String tmp1234 = ">"+userUrl+"<";
    	
        // The service gets the fixed key and secret shown and the OkHttp-backed client, so its
        // requests pass through the authenticator and interceptor above. AppSettings.getInstance()
        // supplies the API object given to build.
        ServiceBuilder factory = new ServiceBuilder("empty");
    	factory.apiSecret("empty");
		factory.httpClient(client);
		oauth2Service = factory.build(AppSettings.getInstance());
	}
	
	@Override
	public boolean isAvailable() throws Exception {
		try{oauth2Service.close();}catch(Exception ex){}
        try{client.close();}catch(Exception ex){}
        return true;
	}
	@Override
	public boolean shutdown() throws Exception {		
        // Close failures are ignored so the flag is still cleared.
        try{oauth2Service.close();}catch(Exception ex){}
        try{client.close();}catch(Exception ex){}
		initialized = false;
		return true;
	}	
	@Override
	public boolean isInitialized() throws Exception {
		return initialized;
	}	
	@Override
	public boolean initialize() throws Exception {

        // Initialization succeeds only if the user document is fetched and parses as a JSON
        // object; otherwise the exception propagates and the flag is left as it was.
        String json = requestJson(userUrl);
        JSONObject response = new JSONObject(json);
        
		initialized = true;

		return isInitialized();
	}	 
	
	
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		
		ArrayList<DataOther> data = new ArrayList<DataOther>();
    	
    	// The name and device fields are required, and a missing one throws. The storage figures
    	// default to 0, so free is total minus used: 1000 and 400 give 600, while a missing total
    	// with 400 used gives -400.
    	String json = requestJson(userUrl);
    	JSONObject response = new JSONObject(json);

    	data.add(createTitleInfo("Server data"));
    	data.add(createInfo("First name", ""+response.getJSONObject("stats").getString("firstname")));
    	data.add(createInfo("Last name", ""+response.getJSONObject("stats").getString("lastname")));
    	data.add(createInfo("Devices", ""+response.getJSONObject("stats").getInt("devices")));
    	
		long storage_total = 0;
		long storage_free = 0;
		long storage_used = 0;
		try{storage_total = response.getJSONObject("stats").getLong("size_for_robots");}catch(Exception ex){}
		try{storage_used = response.getJSONObject("stats").getLong("backupsize_for_robots");}catch(Exception ex){}
		storage_free = storage_total - storage_used;
		data.add(createInfo("Storage total", FileUtils.formatSize(storage_total)));
		// Each formatted figure is followed by a raw numeric entry under a fixed key, quota_total,
		// quota_free or quota_used.
		data.add(createInfoEntry("quota_total", "", ""+storage_total, false));
		data.add(createInfo("Storage free", FileUtils.formatSize(storage_free)));
		data.add(createInfoEntry("quota_free", "", ""+storage_free, false));
		data.add(createInfo("Storage used", FileUtils.formatSize(storage_used)));
		data.add(createInfoEntry("quota_used", "", ""+storage_used, false));		
		
		return data;	
	}
	
	
	
	@Override
	public boolean isPaused() throws Exception {return true;}
	@Override
	public boolean requiresAuthentication() throws Exception {return true;}
	@Override
	public boolean supportsResume() throws Exception {return true;}
	
	
	
	/**
	 * The request is stored in the inherited tokenHolder and has the charset applied before
	 * execution. Any response the library does not count as successful becomes an exception
	 * carrying its code and message.
	 */
	public String requestJson(String action_url) throws Exception {
        tokenHolder = new OAuthRequest(Verb.GET, action_url);
		ParseUtils.applyCharset(this, tokenHolder);
        
        com.github.scribejava.core.model.Response resp = oauth2Service.execute(tokenHolder);
        int statuscode = resp.getCode();
        String statusmesg = resp.getMessage();
        
        if(!resp.isSuccessful()){
            throw new Exception("Received error code " + statuscode + ": " + statusmesg);
        }
        
        return resp.getBody();
	}
	
	@Override
	public boolean canRead(DataRemoteaccountsFiles file) throws Exception {
		
		if (!file.isDirectory()) {
            throw new Exception("Check error: Not a directory.");
        }
		
		// Any failure while resolving the ID, including network or parse errors, is reported as
		// false rather than thrown.
		try {
            getFileId(file);
            return true;
        } catch (Exception e) {
            return false;
        }	
	}
	
	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles file) throws Exception {return true;}
	@Override
	public boolean canEditFile(DataRemoteaccountsFiles file) throws Exception {return true;}
	
	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles destination) throws Exception {
		return true;
	}
	
	
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles destination) throws Exception {
        if (!file.isFile()) {
            throw new Exception("Download error: Not a file.");
        }
        
        String file_id = this.getFileId(file);
        
        // The file's ID is a path relative to the per-user URL, so joining the two gives the
        // download address.
        tokenHolder = new OAuthRequest(Verb.GET, FileUtils.joinPath(userUrl, file_id));
		ParseUtils.applyCharset(this, tokenHolder);
        
        com.github.scribejava.core.model.Response resp = oauth2Service.execute(tokenHolder);
        int statuscode = resp.getCode();
        String statusmesg = resp.getMessage();
        
        if(!resp.isSuccessful()){
            throw new Exception("Received error code " + statuscode + ": " + statusmesg);
        }
        
        InputStream in = resp.getStream();
        FileOutputStream out = new FileOutputStream(destination.getPath());
        
        byte[] buf = new byte[1024];
        int len;
        long total = 0;
        
        this.reportFinishTime();
        
        // With a listener, progress is reported at most about every two seconds. A chunk at 1.5 s
        // after the last report is skipped, and one at 2.1 s is reported and restarts the clock.
        if(hasListener()){
        	long laststamp = new Date().getTime();
        	long file_size = destination.length();
        	while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
                total+= len;
                
                if(new Date().getTime()-2000>laststamp){
                	reportProgress(total,file_size);
                	laststamp = new Date().getTime();
                }
                
            }
            // After the stream ends, a final progress call reports the transfer as complete.
            this.reportElapsed(file_size);
            reportProgress(file_size,file_size);
        }else{
        	this.reportFinishTime();
	        while ((len = in.read(buf)) != -1) {
	            out.write(buf, 0, len);
	        }
	        this.reportElapsed(destination.length());
        }
        // Each close step swallows its own failure so the remaining streams are still closed.
        try{in.close();}catch(Exception ex){}
		try{out.flush();}catch(Exception ex){}
		try{out.close();}catch(Exception ex){}
        
        return true;
	}
	
	/**
	 * A path with no segments is the root, whose ID is empty. Otherwise each level i lists the
	 * folder formed by the first i-1 segments, starting from the root listing with an empty ID. It
	 * looks up the prefix of i segments as a key and carries that entry's ID down. For a
	 * two-segment path such as /a/b, the root listing must contain /a, and /a's listing must
	 * contain /a/b, whose ID is returned. The lookup works only when getPathPrefix yields the same
	 * string the listing used as its key.
	 */
	public String resolveFolderId(String phat, boolean is_final) throws Exception {
		
		int phat_count = FileUtils.countPathSegments(phat);
		
		if(phat_count==0)//is root
			return "";
		
		String sub_id = "";
		for(int i = 1; i <= phat_count; i++){
			String sub_phat = FileUtils.getPathPrefix(phat, i);
			
			//get a list of all the entries
			HashMap<String, DataRemoteaccountsFiles> files = this.listEntries(FileUtils.getPathPrefix(phat, i-1),sub_id);
			
			// An empty listing and a missing key throw different messages, (1) and (2), which
			// tells the two failures apart.
			if(files.size()==0){
				throw new Exception("Couldn't find ID for folder (1): "+phat);
			}
			
			DataRemoteaccountsFiles file = files.get(sub_phat);
			if(file==null){
				throw new Exception("Couldn't find ID for folder (2): "+phat);
			}
			
			if(i>=phat_count){
				return file.getID();
			}
			sub_id = file.getID();
			String tmp1234 = "1:"+sub_id;
		}
		throw new Exception("Couldn't find ID for object, ended unexpectedly.");
	}	
	
	/**
	 * A stored ID is used as is; only an entry without one goes through the path walk, which costs
	 * one listing request per path segment.
	 */
	public String getFileId(DataRemoteaccountsFiles theFile) throws Exception {

		//if file ID present, don't resolve folder
		if(!theFile.getID().equals(""))
			return theFile.getID();
		
		return resolveFolderId(theFile.getPath(), theFile.isDirectory());
	}	
	
	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		
		// The current folder is resolved first because listing is done by ID, not by path.
		String file_id = this.getFileId(currentFile);
    	return listEntries(currentFile.getPath(), file_id);
		
	}
	
	public HashMap<String, DataRemoteaccountsFiles> listEntries(String folder, String folder_id) throws Exception {
		
		// An empty ID stands for the root, whose entries come from the account document instead of
		// a folder URL.
		if(folder_id.equals(""))//is root
			return this.listRootEntries(folder, folder_id);
		else
			return this.listChildren(folder, folder_id);
		
	}
	
	public HashMap<String, DataRemoteaccountsFiles> listRootEntries(String folder, String folder_id) throws Exception {
		
		HashMap<String, DataRemoteaccountsFiles> files = new HashMap<String, DataRemoteaccountsFiles>();
		
        String json = requestJson(userUrl);
        JSONObject response = new JSONObject(json);
        
        // A syncfolder account exposes exactly one root entry built from the syncfolder object;
        // otherwise there is one directory per device.
        if(account._spideroak_type.equals("syncfolder")) {
        	JSONObject obj = response.getJSONObject("syncfolder");
        	
        	DataRemoteaccountsFiles files_data = new DataRemoteaccountsFiles();
        	// One leading and one trailing slash are removed, so "/Docs/" becomes "Docs", while
        	// "//x" only becomes "/x".
        	String name = obj.getString("name");
			if (name.startsWith("/"))
				name = name.substring(1);
			if (name.endsWith("/"))
				name = name.substring(0, name.length() - 1);
			files_data.setName(name);
			files_data.setID(FileUtils.appendPath(folder_id, obj.getString("url")));	
			
			// mtime is in seconds and is stored in milliseconds, so 5 becomes 5000; a missing
			// value leaves the time unset.
			try{files_data.setLastModified(obj.getLong("mtime")*1000);}catch(Exception ex){}
			files_data.setHidden(false);
			files_data.setIsDir(true);
			if (!files_data.isFile() && !files_data.isDirectory())
				files_data.setIsFile(true);
			if (files_data.isDirectory())
				files_data.setPath(FileUtils.appendPath(folder, files_data.getName()));
			else
				files_data.setPath(FileUtils.joinPath(folder, files_data.getName()));
			files.put(files_data.getPath(), files_data);
        	
        	return files;
        }
        
		// Each device is a JSON array whose element 0 is the name and element 1 the URL part used
		// as the ID. A malformed device is logged and skipped, and the rest are still listed.
		JSONArray dirs = response.getJSONArray("devices");
		for (int i = 0; i < dirs.length(); i++) {
			JSONArray file = dirs.getJSONArray(i);
			try {
					
				DataRemoteaccountsFiles files_data = new DataRemoteaccountsFiles();
				String name = file.get(0).toString();
				if (name.startsWith("/"))
					name = name.substring(1);
				if (name.endsWith("/"))
					name = name.substring(0, name.length() - 1);
				files_data.setName(name);
				files_data.setID(FileUtils.appendPath(folder_id, file.get(1).toString()));	
				files_data.setHidden(false);
				files_data.setIsDir(true);
				if (!files_data.isFile() && !files_data.isDirectory())
					files_data.setIsFile(true);
				if (files_data.isDirectory())
					files_data.setPath(FileUtils.appendPath(folder, files_data.getName()));
				else
					files_data.setPath(FileUtils.joinPath(folder, files_data.getName()));
				files.put(files_data.getPath(), files_data);
			} catch (Exception ex) {
				Log.e("drive error list", "err", ex);
			}
		}		
		
		return files;		
	}
	
	
	
	
	public HashMap<String, DataRemoteaccountsFiles> listChildren(String folder, String folder_id) throws Exception {
		
		HashMap<String, DataRemoteaccountsFiles> files = new HashMap<String, DataRemoteaccountsFiles>();
		
        // The folder's ID is a path below the user URL, so this fetches that folder's own listing
        // document.
        String json = requestJson(FileUtils.appendPath(userUrl, folder_id));
        JSONObject response = new JSONObject(json);
        
		// Both the dirs and files arrays are required; if either is missing, getJSONArray throws
		// and the whole listing fails.
		JSONArray dirs = response.getJSONArray("dirs");
		for (int i = 0; i < dirs.length(); i++) {
			
			JSONArray file = dirs.getJSONArray(i);
			try {
					
				DataRemoteaccountsFiles files_data = new DataRemoteaccountsFiles();
				String name = file.get(0).toString();
				if (name.startsWith("/"))
					name = name.substring(1);
				if (name.endsWith("/"))
					name = name.substring(0, name.length() - 1);
				files_data.setName(name);
				// Child IDs build on the parent's ID, so each one stays a full path below the user
				// URL and can be requested directly.
				files_data.setID(FileUtils.appendPath(folder_id, file.get(1).toString()));	
				files_data.setHidden(false);
				files_data.setIsDir(true);
				if (!files_data.isFile() && !files_data.isDirectory())
					files_data.setIsFile(true);
				if (files_data.isDirectory())
					files_data.setPath(FileUtils.appendPath(folder, files_data.getName()));
				else
					files_data.setPath(FileUtils.joinPath(folder, files_data.getName()));
				files.put(files_data.getPath(), files_data);
			} catch (Exception ex) {
				Log.e("drive error list", "err", ex);
			}
		}
		
		// Files are JSON objects, unlike directories, which are arrays, and they are always
		// flagged as files.
		JSONArray files_array = response.getJSONArray("files");
		for (int i = 0; i < files_array.length(); i++) {

			JSONObject obj = files_array.getJSONObject(i);
			
			try {
					
				DataRemoteaccountsFiles files_data = new DataRemoteaccountsFiles();
				
				String name = obj.getString("name");
				if (name.startsWith("/"))
					name = name.substring(1);
				if (name.endsWith("/"))
					name = name.substring(0, name.length() - 1);
				files_data.setName(name);
				files_data.setID(FileUtils.joinPath(folder_id, obj.getString("url")));
				// Size and modification time are optional per file; a missing value is skipped
				// without dropping the entry.
				try{files_data.setLength(obj.getLong("size"));}catch(Exception ex){}
				try{files_data.setLastModified(obj.getLong("mtime")*1000);}catch(Exception ex){}
				files_data.setHidden(false);
				files_data.setIsFile(true);
				if (!files_data.isFile() && !files_data.isDirectory())
					files_data.setIsFile(true);
				if (files_data.isDirectory())
					files_data.setPath(FileUtils.appendPath(folder, files_data.getName()));
				else
					files_data.setPath(FileUtils.joinPath(folder, files_data.getName()));
				// Entries are keyed by path, so a later entry whose path matches an earlier one
				// replaces it.
				files.put(files_data.getPath(), files_data);
			} catch (Exception ex) {
				Log.e("drive error list", "err", ex);
			}
		}
		
		return files;		
	}
	
	
}
