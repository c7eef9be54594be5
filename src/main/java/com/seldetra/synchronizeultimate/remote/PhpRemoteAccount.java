/*
 * Talks to a server-side script over HTTP POST: every call sends two tokens, an optional username
 * with a plain or MD5-hashed password, and an action name as form fields, then reads a JSON reply.
 * Most operations follow the same chain: buildAuthParams, then an added action and paths, then
 * sendRequest, then parseResponse, which turns an error status into an exception. Upload and
 * download build their own requests but use the same URL and credentials. initialize must run
 * first, because it caches the script's general information in serverInfo. The capability checks
 * read that cache through hasPermission and isFunctionAvailable, which allow anything the cache
 * does not mention.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.settings.AppSettings;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.Md5Utils;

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
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Remote client backed by the script; many overridden methods either run a script action or only
 * answer a permission check without any request.
 */
public class PhpRemoteAccount extends RemoteClient{

	/**
	 * Shared by every instance; sent as the token1 form field and also handed to a destination
	 * script as dest_token1 in renameFile.
	 */
	public static String authToken = "YOUR_AUTH_TOKEN";
	/**
	 * Appended to the account URL as the token1 query parameter for every request, including the
	 * destination URL built in renameFile.
	 */
	public static String urlToken = "YOUR_URL_TOKEN";
	
	/**
	 * Reply of the generalinformation action, stored by initialize; stays null until then, and the
	 * permission and function checks treat null as allowing everything.
	 */
	JSONObject serverInfo = null;

	/**
	 * The service key is a fixed word because credentials travel as form fields from
	 * buildAuthParams; the inherited client is reused so all requests share one HTTP client.
	 */
	public PhpRemoteAccount(Context context, EventLogger el, DataRemoteaccounts accounts) {
		super(context, el, accounts);
		ServiceBuilder clientFactory = new ServiceBuilder("empty");
		clientFactory.apiKey("empty");
		clientFactory.httpClient(client);
		oauth2Service = clientFactory.build(AppSettings.getServiceApi());
	}
	
	@Override
	public boolean initialize() throws Exception {
		
		// A failed request or an error status throws before serverInfo or initialized change, so a
		// failed initialize leaves the previous state untouched.
		HashMap<String, String> params = buildAuthParams();
        params.put("action", "generalinformation");
        String response = sendRequest(params);
        JSONObject jsonObject = parseResponse(response);
        serverInfo = jsonObject;
        
		initialized = true;
		return isInitialized();
	}

	@Override
	public boolean isInitialized() throws Exception {
		return this.initialized;
	}

	@Override
	public boolean shutdown() throws Exception {
		// Each close is wrapped on its own, so a failure closing the service still lets the client
		// close and the flag clear.
		try {
			this.oauth2Service.close();
		}catch (Exception e) {}
		try {
			this.client.close();
		}catch (Exception e) {}
		this.initialized = false;
		return true;
	}

	
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		ArrayList<DataOther> databases = new ArrayList<DataOther>();
		
		HashMap<String, String> params = buildAuthParams();
        params.put("action", "serverinformation");
        String response = sendRequest(params);
        JSONObject jsonObject = parseResponse(response);
        
        // The Server section and its title appear only if at least one of these eight keys is
        // non-null; each row is then added only for its own key.
        if(!jsonObject.isNull("phpversion") || !jsonObject.isNull("basedir") || !jsonObject.isNull("sys_getloadavg") || !jsonObject.isNull("curl_version") || !jsonObject.isNull("mysql_get_server_info") || !jsonObject.isNull("mysql_get_host_info") || !jsonObject.isNull("mysql_get_proto_info") || !jsonObject.isNull("mysql_get_client_info")) {
        	databases.add(createTitleInfo("Server"));
            if(!jsonObject.isNull("mysql_get_server_info")) databases.add(createInfo("MySQL server", jsonObject.getString("mysql_get_server_info")));
            if(!jsonObject.isNull("mysql_get_host_info")) databases.add(createInfo("MySQL host", jsonObject.getString("mysql_get_host_info")));
            if(!jsonObject.isNull("mysql_get_proto_info")) databases.add(createInfo("MySQL protocol", jsonObject.getString("mysql_get_proto_info")));
            if(!jsonObject.isNull("mysql_get_client_info")) databases.add(createInfo("MySQL client", jsonObject.getString("mysql_get_client_info")));
            if(!jsonObject.isNull("phpversion")) databases.add(createInfo("PHP version", jsonObject.getString("phpversion")));
            if(!jsonObject.isNull("curl_version")) databases.add(createInfo("CURL version", jsonObject.getString("curl_version")));
            if(!jsonObject.isNull("basedir")) databases.add(createInfo("Base dir", jsonObject.getString("basedir")));
            if(!jsonObject.isNull("sys_getloadavg")) {
            	JSONArray jsonarray = jsonObject.getJSONArray("sys_getloadavg");
            	// Needs three load values; with fewer, the load rows are skipped entirely rather
            	// than shown partly.
            	if(jsonarray.length()>=3) {
            		databases.add(createInfo("Load last 1 minute", jsonarray.get(0)+""));
            		databases.add(createInfo("Load last 5 minutes", jsonarray.get(1)+""));
            		databases.add(createInfo("Load last 15 minutes", jsonarray.get(2)+""));
            	}
            }            
        }
        if(!jsonObject.isNull("current_user")) {
        	databases.add(createTitleInfo("User"));
        	// optString yields an empty string when anonymous is missing, but username and
        	// path_default use getString, so a reply without them throws and aborts the whole
        	// list.
        	databases.add(createInfo("Anonymous", jsonObject.getJSONObject("current_user").optString("anonymous")));
        	databases.add(createInfo("Username", jsonObject.getJSONObject("current_user").getString("username")));
        	databases.add(createInfo("Path", jsonObject.getJSONObject("current_user").getString("path_default")));
        	if(!jsonObject.getJSONObject("current_user").isNull("permissions")) {
        		databases.add(createInfo("Read", jsonObject.getJSONObject("current_user").getJSONObject("permissions").optString("allow_read")));
        		databases.add(createInfo("Write", jsonObject.getJSONObject("current_user").getJSONObject("permissions").optString("allow_write")));
        		databases.add(createInfo("Delete", jsonObject.getJSONObject("current_user").getJSONObject("permissions").optString("allow_delete")));
        		databases.add(createInfo("Download", jsonObject.getJSONObject("current_user").getJSONObject("permissions").optString("allow_download")));
        		databases.add(createInfo("Upload", jsonObject.getJSONObject("current_user").getJSONObject("permissions").optString("allow_upload")));
        		databases.add(createInfo("Server information", jsonObject.getJSONObject("current_user").getJSONObject("permissions").optString("allow_serverinformation")));
        	}
        }
        
        addJsonEntries(databases, jsonObject, "mysql_stat", "MySQL stat");
        addJsonEntries(databases, jsonObject, "mysql_show_status", "MySQL status");
        // Reads the function list from the cached initialize reply, not from this reply, so
        // serverInfo must already hold it.
        addJsonEntries(databases, serverInfo, "functions_available", "Functions");
        
        addJsonEntries(databases, jsonObject, "_SERVER", "Server variable");
        addJsonEntries(databases, jsonObject, "_GET", "Get variable");
        addJsonEntries(databases, jsonObject, "_POST", "Post variable");
        addJsonEntries(databases, jsonObject, "_SESSION", "Session variable");
        addJsonEntries(databases, jsonObject, "_ENV", "Env variable");
        
        // Each phpinfo key becomes a section title followed by its entries; null sections are
        // skipped before the title is added.
        if(!jsonObject.isNull("phpinfo")) {
        	
        	JSONObject obj = jsonObject.getJSONObject("phpinfo");
        	
        	Iterator<String> iter = obj.keys();
        	int count = 0;
        	while (iter.hasNext()) {
        		String val = iter.next();
        		try {
        			if(obj.isNull(val)) continue;
        			
        			databases.add(createTitleInfo(val));
        			
	                // A section value that is not a JSON object fails this cast; the outer catch
	                // then skips it, leaving its title row with no entries.
	                JSONObject objValue = (JSONObject)obj.get(val);
        			try {
	        			int tmpcount = 0;
	                    for (Iterator<String> iterNew = objValue.keys(); iterNew.hasNext();) {
	                    	String key = iterNew.next();
	                    	try {
	                            databases.add(createInfo(key, String.valueOf( objValue.get(key))));
	                            // count runs across all sections, while tmpcount counts only the
	                            // current one, so an empty section gets its own "-" row.
	                            count++;
	                            tmpcount++;
	                    	}catch (Exception e) {}
	                    }
	                    if(tmpcount==0) databases.add(createValueInfo("-"));
        			}catch (Exception e) {}
                    
        		}catch (Exception e) {}
        	}
        	// Only when no section produced any entry is a final "-" row added; e.g. two empty
        	// sections give two "-" rows plus this one.
        	if(count==0) databases.add(createValueInfo("-"));        	
        }
        
		return databases;
	}
	/**
	 * Answers true at every missing level and on any exception, including serverInfo still being
	 * null. Example: permissions {"allow_write": false} gives false for allow_write but true for
	 * allow_delete, which is absent.
	 */
	public boolean hasPermission(String val) {
		try {
            if(serverInfo.isNull("current_user")) return true;
            if(serverInfo.getJSONObject("current_user").isNull("permissions")) return true;
            if(serverInfo.getJSONObject("current_user").getJSONObject("permissions").isNull(val)) return true;
            return serverInfo.getJSONObject("current_user").getJSONObject("permissions").getBoolean(val);
		}catch (Exception e) {}
		return true;
	}
	/**
	 * Same rule as hasPermission: a missing list, a missing name or any exception counts as
	 * available; only an explicit false blocks.
	 */
	public boolean isFunctionAvailable(String val) {
		try {
            if(serverInfo.isNull("functions_available")) return true;
            if(serverInfo.getJSONObject("functions_available").isNull(val)) return true;
            return serverInfo.getJSONObject("functions_available").getBoolean(val);
		}catch (Exception e) {}
		return true;
	}
	
	/**
	 * Appends a title and one row per key of the nested object under val, and returns the same
	 * list it was given. A missing or null key adds nothing; an empty object adds the title plus
	 * "-". A non-object value makes getJSONObject throw to the caller.
	 */
	public ArrayList<DataOther> addJsonEntries(ArrayList<DataOther> databases, JSONObject jsonObject, String val, String title) throws Exception {
		int count;
		if(!jsonObject.isNull(val)) {
			count = 0;
	    	databases.add(createTitleInfo(title));
	        JSONObject objJson = jsonObject.getJSONObject(val);
	        for (Iterator<String> iter = objJson.keys(); iter.hasNext();) {
	        	String key = iter.next();
	    		try {
					// String.valueOf turns nested arrays or objects into their JSON text, so deep
					// values show as one row.
					databases.add(createInfo(key, String.valueOf( objJson.get(key))));
					count++;
	        	}catch (Exception e) {}
	        }
	        if(count==0) databases.add(createValueInfo("-"));
	        
		}
        return databases;		
	}
    
	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles destination) throws Exception {
		if(!destination.isFile()) throw new Exception("Upload error: Not a file.");
		
		String fn = account._dest_url+"?token1="+urlToken;

		tokenHolder = new OAuthRequest(Verb.POST, fn);
		ParseUtils.applyCharset(this, tokenHolder);
		
		MultipartBody.Builder multipartBuilder = new MultipartBody.Builder();
		multipartBuilder.setType(MultipartBody.FORM);
		
		
		multipartBuilder.addFormDataPart("token1", authToken);
		multipartBuilder.addFormDataPart("token2", account._login_token);
		if(!account._login_anonymous){
			multipartBuilder.addFormDataPart("username", account._login_username);
			if(!account._login_md5_use){
				multipartBuilder.addFormDataPart("password", account._login_password);
			}else{
				multipartBuilder.addFormDataPart("password", Md5Utils.hashString(account._login_password));
			}
		}
		multipartBuilder.addFormDataPart("action", "upload");
		// The server-side target is the current directory plus the file name, so the upload always
		// lands in currentFile's path whatever directory destination names.
		multipartBuilder.addFormDataPart("to", FileUtils.joinPath(currentFile.getPath(), destination.getName()));
				    		
		// The file body is read from destination.getPath() on the device, with a MIME type chosen
		// from that path.
		multipartBuilder.addFormDataPart("filename1", destination.getName(), RequestBody.create(MediaType.parse(getMimeType(destination.getPath())), new File(destination.getPath())));
		
		MultipartBody multipartBody = multipartBuilder.build() ;	
		ProgressRequestBody mrequestBody = new ProgressRequestBody(multipartBody, progressListener);
		
		reportStartTime();
		Response response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), mrequestBody);
		// The listener is cleared once the request has returned, before the end time is reported
		// with the file's length.
		mrequestBody.setProgressListener((ProgressListener) null);
		reportEnd(destination.length());
		
		int statusCode = response.getCode();
		String statusMessage = response.getMessage();
			
		if (!response.isSuccessful())
			throw new Exception("Received error code " + statusCode + ": " + statusMessage);
		
		String text = response.getBody();
		
		JSONObject jsonObject = parseResponse(text);
		
		jsonObject = new JSONObject(text);

	    return true;
	}

	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles source, DataRemoteaccountsFiles destination) throws Exception {
		if(!source.isFile()) throw new Exception("Rename error: Not a file.");
		
		HashMap<String, String> params = buildAuthParams();
        params.put("action", "renamefile");
        params.put("from", source.getPath());
        params.put("to", destination.getPath());
        String response = sendRequest(params);
        JSONObject jsonObject = parseResponse(response);
        return true;
	}
	
	/**
	 * Directory counterpart of canSyncFiles, using the renamedir action.
	 */
	public boolean renameDirectory(DataRemoteaccountsFiles source, DataRemoteaccountsFiles destination) throws Exception {
		if(!source.isDirectory()) throw new Exception("Rename error: Not a directory.");
		
		HashMap<String, String> params = buildAuthParams();
        params.put("action", "renamedir");
        params.put("from", source.getPath());
        params.put("to", destination.getPath());
        String response = sendRequest(params);
        JSONObject jsonObject = parseResponse(response);
        return true;
	}
	
	@Override
	public boolean canVerify(DataRemoteaccountsFiles source, DataRemoteaccountsFiles destination) throws Exception {
		if(source.isDirectory()){
			return renameDirectory(source, destination);
		}else{
			return canSyncFiles(source, destination);
		}
	}
	
	@Override
	public boolean copyFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles destination) throws Exception {
		if(!source.isFile()) throw new Exception("Copy error: Not a file.");
		
		HashMap<String, String> params = buildAuthParams();
        params.put("action", "copyfile");
        params.put("from", source.getPath());
        params.put("to", destination.getPath());
        String response = sendRequest(params);
        JSONObject jsonObject = parseResponse(response);
        return true;
	}
	
	@Override
	public boolean canRead(DataRemoteaccountsFiles destination) throws Exception {
		if(!destination.isDirectory()) throw new Exception("Check error: Not a directory.");
		
		HashMap<String, String> params = buildAuthParams();
        params.put("action", "existsdir");
        params.put("from", destination.getPath());
        String response = sendRequest(params);
        JSONObject jsonObject = parseResponse(response);
        if(jsonObject.isNull("id")) return false;
        String id = jsonObject.getString("id");
        return id != null && !id.equals("") && id.equals("exists");
	}
	
	@Override
	public boolean canDeleteFiles(ArrayList<DataRemoteaccountsFiles> files) throws Exception {
		// Permission check only, with no request: needs both write and delete allowed, or absent
		// from the cached permissions.
		if(!hasPermission("allow_write") || !hasPermission("allow_delete")) return false;
		return true;
	}
	
	@Override
	public boolean canDownloadFiles(ArrayList<DataRemoteaccountsFiles> files) throws Exception {
		String error = "";
		for(DataRemoteaccountsFiles df : files) {
			try {
				HashMap<String, String> params = buildAuthParams();
		        params.put("action", "truncatefile");
		        params.put("from", df.getPath());
		        String response = sendRequest(params);
		        JSONObject jsonObject = parseResponse(response);
			}catch (Exception e) {
				// keeps going and reports the last failure afterwards
				error = e.getMessage();
			}
		}
		if(!error.equals("")) throw new Exception(error);
		return true;
	}
    
	/**
	 * Returns a new map on every call, so callers can add action and path fields without affecting
	 * other requests. An anonymous account sends only the two tokens; otherwise the username is
	 * sent with the password either plain or MD5-hashed, depending on the account flag.
	 */
	public HashMap<String, String> buildAuthParams() throws Exception{
		HashMap<String, String> params = new HashMap<String, String>();
		
        params.put("token1", authToken);
        params.put("token2", account._login_token);
        
        if(!account._login_anonymous){
        	params.put("username", account._login_username);
        	if(!account._login_md5_use){
        		params.put("password", account._login_password);
        	}else{
        		params.put("password", Md5Utils.hashString(account._login_password));
        	}
		}
        
        return params;
	}
	
	/**
	 * Any text that is not a JSON object throws with the parser's message appended. A reply whose
	 * status is "error" throws too; any other status, or none, returns the parsed object.
	 */
	public JSONObject parseResponse(String text) throws Exception{
		JSONObject jsonObject = null; 
		try{
			jsonObject = new JSONObject(text);
		}catch (Exception e) {
			throw new Exception("The returned data can't be parsed."+"\n\n"+e.getMessage());
		}
		
		if(!jsonObject.isNull("status") && (jsonObject.getString("status").equals("error"))){
			if(!jsonObject.isNull("message")){
				String err = jsonObject.getString("message");
				if(err==null) err="";
				// A message that already starts with "error" in any case is shown as it is;
				// otherwise "Error: " is put in front. For example "disk full" is shown as "Error:
				// disk full".
				if(err.trim().toLowerCase().startsWith("error")){
					throw new Exception("The action couldn't be executed."+"\n\n"+err);
				}else{
					throw new Exception("The action couldn't be executed."+"\n\n"+"Error: "+err);
				}
			}else{
				throw new Exception("The action couldn't be executed.");
			}
		}

		return jsonObject;
	}
	
	/**
	 * Posts every entry of params as a form field to the account URL and returns the raw body,
	 * leaving the JSON check to parseResponse. The request is kept in the inherited tokenHolder
	 * field, which each call replaces.
	 */
	public String sendRequest(HashMap<String, String> params) throws Exception{
		
		String fn = account._dest_url+"?token1="+urlToken;

		tokenHolder = new OAuthRequest(Verb.POST, fn);
		ParseUtils.applyCharset(this, tokenHolder);
		
		for (Map.Entry<String, String> entry : params.entrySet()) {
			tokenHolder.addBodyParameter(entry.getKey(), entry.getValue());
	    }
		
		Response response = oauth2Service.execute(tokenHolder);
		
		int statusCode = response.getCode();
		String statusMessage = response.getMessage();
			
		// Only the HTTP status is checked here; a 200 reply that reports a script error passes
		// through as text.
		if (!response.isSuccessful())
			throw new Exception("Received error code " + statusCode + ": " + statusMessage);
		
		return response.getBody();
	}
	
	
	

    
    @Override
	public boolean isAvailable() throws Exception {
		try{
			oauth2Service.close();
		}catch (Exception e) {}
		try{
			client.close();
		}catch (Exception e) {}
		
		return true;
	}
    
    
	@Override
	public boolean canEditFile(DataRemoteaccountsFiles df) throws Exception {
		return true;
	}
	
    @Override
	public boolean canDeleteFile(DataRemoteaccountsFiles destination) throws Exception {
    	if(destination.isDirectory()){
    		return deleteDirectory(destination);
    	}else{
			return canCreateFile(destination);
    	}
	}
	
	/**
	 * Removes a directory with deletedir; a non-directory throws before any request.
	 */
	public boolean deleteDirectory(DataRemoteaccountsFiles destination) throws Exception {
		if(!destination.isDirectory()) throw new Exception("Delete error: Not a directory.");
		
		HashMap<String, String> params = buildAuthParams();
        params.put("action", "deletedir");
        params.put("from", destination.getPath());
        String response = sendRequest(params);
        JSONObject jsonObject = parseResponse(response);
        return true;
	}
    
	@Override
	public boolean supportsResume() throws Exception {
    	return true;
	}
	

	
	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		
		HashMap<String, DataRemoteaccountsFiles> files = new HashMap<String, DataRemoteaccountsFiles>();
		
		HashMap<String, String> params = buildAuthParams();
        params.put("action", "listfiles");
        params.put("path", currentFile.getPath());
        String response = sendRequest(params);
        JSONObject jsonObject = parseResponse(response);
        JSONArray jsonarray = jsonObject.getJSONArray("data");
        for(int i = 0;i < jsonarray.length();i++) {
        	JSONObject jsonobject = jsonarray.getJSONObject(i);
        	
        	// Each entry is parsed inside its own try, so one bad entry is logged and skipped
        	// while the rest are still returned.
        	try {
            DataRemoteaccountsFiles df = new DataRemoteaccountsFiles();
        	
			if(jsonobject.isNull("filename")) continue;
			
            if(!jsonobject.isNull("filename")) df.setName(jsonobject.getString("filename"));
            
            // the script reports times in seconds
            if(!jsonobject.isNull("fileatime")) df.setAccessedTime(jsonobject.getInt("fileatime")*1000L);
            // Seconds are multiplied by a long 1000 to get milliseconds, so the product is
            // computed in long arithmetic; e.g. 90 becomes 90000.
            if(!jsonobject.isNull("filectime")) df.setCreatedTime(jsonobject.getInt("filectime")*1000L);
            if(!jsonobject.isNull("filemtime")) df.setLastModified(jsonobject.getInt("filemtime")*1000L);
            
            // When the account disables sizes, the length stays at whatever
            // DataRemoteaccountsFiles holds by default.
            if(!account._list_size_disabled) if(!jsonobject.isNull("filesize")) df.setLength(jsonobject.getLong("filesize"));
            
            if(!jsonobject.isNull("is_dir")) df.setIsDir(jsonobject.getBoolean("is_dir"));
            if(!jsonobject.isNull("is_file")) df.setIsFile(jsonobject.getBoolean("is_file"));
            
            if(!jsonobject.isNull("is_readable")) df.setReadable(jsonobject.getBoolean("is_readable"));
            if(!jsonobject.isNull("is_writable")) df.setWritable(jsonobject.getBoolean("is_writable"));
            
            if(!jsonobject.isNull("fileowner")){
            	df.setUID(jsonobject.getInt("fileowner"));
            	df.setOwnerID(jsonobject.getInt("fileowner")+"");
            	if(!jsonobject.isNull("fileowner_data")) if(!jsonobject.getJSONObject("fileowner_data").isNull("name")) df.setOwnerName(jsonobject.getJSONObject("fileowner_data").getString("name"));
            }
            if(!jsonobject.isNull("filegroup")){
            	df.setGroupID(jsonobject.getInt("filegroup")+"");
            	if(!jsonobject.isNull("filegroup_data")) if(!jsonobject.getJSONObject("filegroup_data").isNull("name")) df.setGroupName(jsonobject.getJSONObject("filegroup_data").getString("name"));
            }

            // An entry reported as neither a file nor a directory is treated as a file, so it gets
            // a file path and can be acted on as one.
            if(!df.isFile() && !df.isDirectory()){
            	df.setIsFile(true);
            }
            
            // Directories and files build their path with different FileUtils helpers, so a
            // directory's path form differs from a file's for the same name.
            df.setPath(df.isDirectory() ? FileUtils.appendPath(currentFile.getPath(), jsonobject.getString("filename")) : FileUtils.joinPath(currentFile.getPath(), jsonobject.getString("filename")));
			files.put(df.getPath(), df);
            
        	}catch (Exception e) {
				Log.e("error list", "err", e);
			}
        }
		
		return files;
	}
	

	
	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles destination) throws Exception {
		if(!destination.isFile()) throw new Exception("Delete error: Not a file.");
		
		if(account._phpscriptmysql_delete_dotruncate) {
			HashMap<String, String> params = buildAuthParams();
	        params.put("action", "truncatefile");
	        params.put("from", destination.getPath());
	        String response = sendRequest(params);
	        JSONObject jsonObject = parseResponse(response);
		}else{
			HashMap<String, String> params = buildAuthParams();
	        params.put("action", "deletefile");
	        params.put("from", destination.getPath());
	        String response = sendRequest(params);
	        JSONObject jsonObject = parseResponse(response);
		}
        
        return true;
	}
	
	
	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles df) throws Exception {
		// False without write permission, or when df's path has two or more parts; a null df
		// passes the path test.
		if(!hasPermission("allow_write")) return false;		
		if(df!=null && df.getPathPartAmount()>=2) return false;
		return true;
	}
	
	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles df) throws Exception {
		return true;
	}
	
	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles df, DataRemoteaccountsFiles options) throws Exception {
		if(!hasPermission("allow_write")) return false;
		return true;
	}
	
	
	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles destination) throws Exception {
		// Needs write and upload allowed and move_uploaded_file available, as the cached info
		// reports them. Then a directory with 0 path parts and a file with 1 or fewer parts are
		// refused; a file with 2 parts passes.
		if(!hasPermission("allow_write") || !hasPermission("allow_upload") || !isFunctionAvailable("move_uploaded_file")) return false;
		if(destination!=null && destination.isDirectory() && destination.getPathPartAmount()==0) return false;
		if(destination!=null && destination.isFile() && destination.getPathPartAmount()<=1) return false;
		return true;
	}
	

	@Override
	public boolean canGetSize(DataRemoteaccountsFiles destination) throws Exception {
		// Same rule as canDeleteFiles: write and delete must both be allowed.
		if(!hasPermission("allow_write") || !hasPermission("allow_delete")) return false;
		return true;
	}
	
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles destination, DataRemoteaccountsFiles to) throws Exception {
		if(!destination.isFile()) throw new Exception("Download error: Not a file.");
		
		String fn = account._dest_url+"?token1="+urlToken;

		HashMap<String, String> params = buildAuthParams();
        params.put("action", "download");
        params.put("from", destination.getPath());

		tokenHolder = new OAuthRequest(Verb.POST, fn);
		ParseUtils.applyCharset(this, tokenHolder);
		
		for (Map.Entry<String, String> entry : params.entrySet()) {
			tokenHolder.addBodyParameter(entry.getKey(), entry.getValue());
	    }
		
		Response response = oauth2Service.execute(tokenHolder);
		
		int statusCode = response.getCode();
		String statusMessage = response.getMessage();
			
		if (!response.isSuccessful())
			throw new Exception("Received error code " + statusCode + ": " + statusMessage);
		
		
		
		String destination_file = to.getPath();

		FileOutputStream out = new FileOutputStream(destination_file);
		
		InputStream in = response.getStream();
		byte[] buf = new byte[1024];
		int len;
		
		// With a listener, progress is reported at most once every 2000 ms while data arrives, and
		// a final full report follows the loop; without one, the body is only copied.
		if(hasListener() && true){
			long starttime = (new Date()).getTime();
			long total = to.length();
			long increase = 0;
			reportFinishTime();
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
				increase+=len;
				if(((new Date()).getTime()-2000)>starttime){
    				reportProgress(increase, total);
    				starttime = (new Date()).getTime();
    			}			
			}
			
			reportElapsed(total);
			reportProgress(total, total);
		}else{
			reportFinishTime();
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			reportElapsed(to.length());
		}

		try { in.close(); }catch (Exception e) {}
		try{ out.flush(); }catch (Exception e) {}
		try{ out.close(); }catch (Exception e) {}
		
		return true;
	}
	
	

	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles df1, DataRemoteaccountsFiles df2) throws Exception {
		
		if(!hasPermission("allow_write")) {
			return false;
		}
		
		return true;
    }
	
    @Override
	public boolean canCompare(DataRemoteaccountsFiles df1, DataRemoteaccountsFiles df2) throws Exception {
    	if(!hasPermission("allow_write")) return false;
		return true;
    }

    
	@Override
	public boolean canWrite2(DataRemoteaccountsFiles destination) throws Exception {
		if(!destination.isDirectory()) throw new Exception("Create directory error: Not a directory.");
		
		HashMap<String, String> params = buildAuthParams();
        params.put("action", "createdir");
        params.put("from", destination.getPath());
        String response = sendRequest(params);
        JSONObject jsonObject = parseResponse(response);
        
        return true;
	}

	@Override
	public boolean moveFile(RemoteClient destinationT, DataRemoteaccountsFiles source, DataRemoteaccountsFiles destination) throws Exception {
		if(!account._connection_enableserver2server1){
			return false;
		}
		
		if(!hasPermission("allow_server2server") || !isFunctionAvailable("curl_version")) return false;
		
		// a direct transfer needs the other side to be a script account that allows it too
		if(destinationT!=null) {
			if(!(destinationT instanceof PhpRemoteAccount) && !(destinationT instanceof PhpAccount)) return false;
			
			if(destinationT instanceof PhpRemoteAccount){
				PhpRemoteAccount dest = (PhpRemoteAccount)destinationT;
				if(!dest.account._connection_enableserver2server1) return false;
				if(!dest.hasPermission("allow_server2server")) return false;
			}
			if(destinationT instanceof PhpAccount){
				PhpAccount dest = (PhpAccount)destinationT;
				if(!dest.account._connection_enableserver2server1) return false;
				if(!dest.hasPermission("allow_server2server")) return false;
			}
		}
		
		return true;
	}

	@Override
	public boolean canRenameFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles destination) throws Exception {
		if(!hasPermission("allow_write")) return false;
		return true;
	}

	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles source, DataRemoteaccountsFiles destination) throws Exception {
		if(!hasPermission("allow_read") || !hasPermission("allow_download") || !isFunctionAvailable("readfile")) return false;
		
		return true;
	}

	@Override
	public boolean renameFile(RemoteClient destinationT, DataRemoteaccountsFiles source, DataRemoteaccountsFiles destination) throws Exception {
		
		if(!((destinationT instanceof PhpRemoteAccount) || (destinationT instanceof PhpAccount))) throw new Exception("Not correct destination type.");
		
			// this script uploads the file directly to the destination script
			HashMap<String, String> params = buildAuthParams();
			params.put("action", "server2server");
			
			if(destinationT instanceof PhpRemoteAccount){
				PhpRemoteAccount dest = (PhpRemoteAccount)destinationT;			
				
		        // A destination of this class gets this class's shared tokens; a PhpAccount
		        // destination below uses PhpAccount's own static tokens instead.
		        params.put("dest_url", dest.account._dest_url+"?token1="+urlToken);
		        params.put("dest_token1", authToken);
		        params.put("dest_token2", dest.account._login_token);
		         
		        if(!dest.account._login_anonymous){
		        	params.put("dest_username", dest.account._login_username);
		        	if(!dest.account._login_md5_use){
		        		params.put("dest_password", dest.account._login_password);
		        	}else{
		        		params.put("dest_password", Md5Utils.hashString(dest.account._login_password));
		        	}
				}
				// With HTTP auth enabled, "yes" and the credentials are sent; otherwise
				// dest_httpauth is sent as an empty value rather than left out.
				if(dest.account._login_htaccess_enabled){
					params.put("dest_httpauth", "yes");
					params.put("dest_httpauth_username", dest.account._login_htaccess_username);
					params.put("dest_httpauth_password", dest.account._login_htaccess_password);
				}else{
					params.put("dest_httpauth", "");
				}
			}else if(destinationT instanceof PhpAccount){
				PhpAccount dest = (PhpAccount)destinationT;			
		        
		        params.put("dest_url", dest.account._dest_url+"?token1="+PhpAccount.scriptToken);
		        params.put("dest_token1", PhpAccount.uploadToken1);
		        params.put("dest_token2", dest.account._login_token);
		        
		        if(!dest.account._login_anonymous){
		        	params.put("dest_username", dest.account._login_username);
		        	if(!dest.account._login_md5_use){
		        		params.put("dest_password", dest.account._login_password);
		        	}else{
		        		params.put("dest_password", Md5Utils.hashString(dest.account._login_password));
		        	}
				}
				
				if(dest.account._login_htaccess_enabled){
					params.put("dest_httpauth", "yes");
					params.put("dest_httpauth_username", dest.account._login_htaccess_username);
					params.put("dest_httpauth_password", dest.account._login_htaccess_password);
				}else{
					params.put("dest_httpauth", "");
				}				
			}
                 
			params.put("dest_action", "upload");
	        
			params.put("from", source.getPath());
	        params.put("dest_to", destination.getPath());
	        
	        // Times go back to seconds by integer division, e.g. 1500 ms becomes "1". They are
	        // sent only when the destination account preserves timestamps and the value is
	        // positive.
	        if(destinationT.account._preserve_timestamp && source.lastModified()>0) params.put("dest_time_lastmodified", (source.lastModified()/1000)+"");
			if(destinationT.account._preserve_timestamp && source.accessedTime()>0) params.put("dest_time_accessed", (source.accessedTime()/1000)+"");
	        
	        String response = sendRequest(params);
	        JSONObject jsonObject = parseResponse(response);
		
        return true;	
	}

	
	
	@Override
	public boolean isPaused() throws Exception {
		if(!hasPermission("allow_read")) return false;
		if(!hasPermission("allow_serverinformation")) return false;
		return true;
	}
	
	@Override
	public boolean requiresAuthentication() throws Exception {
    	return true;
	}
	
	

	
}
