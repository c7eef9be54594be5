/*
 * Connects the sync engine to a remote file-storage service over a JSON HTTP API, sending each
 * RemoteClient operation as a GET or POST to an endpoint under baseUrl. initialize must run first.
 * It fetches a digest, sends a SHA-1 password digest to userinfo and stores the returned session
 * token in authToken, which eventadd then adds to later requests. Paths become numeric IDs through
 * getFolderId, which walks listFolder down from root ID "0" one segment at a time. Every request
 * is built in the shared tokenHolder field, so calls on one instance must not overlap, and most
 * replies pass through checkResponse, which turns a nonzero JSON result into an exception.
 */
package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;
import com.github.scribejava.core.builder.ServiceBuilder;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

/**
 * Suppresses the Android lint locale warning for the whole class.
 */
@SuppressLint("DefaultLocale")
public class PCloud extends RemoteClient {

	/**
	 * Every endpoint name, such as listfolder or uploadfile, is appended directly to this prefix,
	 * so it must end with a slash.
	 */
	public static String baseUrl			= "https://api.pcloud.com/";		
	/**
	 * Session token set by initialize and sent as the auth query parameter by eventadd; it stays
	 * empty until a login succeeds.
	 */
	String authToken						= "";		
	/**
	 * Shared SHA-1 instance used by sha1Hex; it stays null if the algorithm lookup fails, and
	 * sha1Hex then returns an empty string.
	 */
	MessageDigest sha1Digest;

	/**
	 * Builds the scribejava service on top of the inherited HTTP client, so every request shares
	 * that client; a failed SHA-1 lookup is ignored here.
	 */
	public PCloud(Context context, EventLogger _l, DataRemoteaccounts _accountinfo){
		super(context, _l, _accountinfo);
				
		try {
			sha1Digest = MessageDigest.getInstance("SHA-1");
		    
		} catch (Exception e) { }	
				
		ServiceBuilder builder = new ServiceBuilder("a");
		builder.apiKey("a");
		builder.callback("b");
		builder.httpClient(client);
		// This service does not carry an OAuth token; the session travels in the auth query
		// parameter that eventadd adds.
		oauth2Service = builder.build(AppSettings.getDefaultApi());
		
	}

	/**
	 * Converts bytes to lowercase hex, high nibble first. For byte 0x3F, i=0 shifts by 4 and gives
	 * 3 -> '3', and i=1 gives 15 -> 'a'+5 = 'f', so the result is "3f"; the & 0xf mask drops the
	 * sign bits that a negative byte would bring in.
	 */
	private static String toHex(byte[] bytes) {
	    StringBuilder builder = new StringBuilder();
	    for (byte b: bytes) {
	      for (int i = 0; i < 2; i++) {
	        int cp = ((b >>> (4 * (1 - i))) & 0xf);
	        cp = (cp < 10) ? '0' + cp : 'a' + cp - 10;
	        builder.append((char) cp);
	      }
	    }
	    return builder.toString();
	  }
	
	// adds the session token and the device name to the current request
	public OAuthRequest eventadd(OAuthRequest request) throws Exception {
		// The parameters are added to tokenHolder; every caller here passes tokenHolder itself, so
		// the request that comes back carries them.
		tokenHolder.addQuerystringParameter("auth", authToken);
		// If the account's user agent is empty, a fixed device name is sent instead.
		if(!account._connection_useragent1.equals("")){
			tokenHolder.addQuerystringParameter("device", account._connection_useragent1);
		} else {
			tokenHolder.addQuerystringParameter("device", "examplesync");
		}
		return request;
	}
	
	@Override
	public boolean initialize() throws Exception {
		// First step of login: getdigest returns a digest that salts the password hash, so the
		// password itself is never sent.
		tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"getdigest");
		ParseUtils.applyCharset(this, tokenHolder);
	    Response response = oauth2Service.execute(tokenHolder);
	    int responseCode = response.getCode();
		String statusMessage = response.getMessage();
		if(!response.isSuccessful()){
			// checkResponse runs before the generic throw, so a JSON error message from the server
			// becomes the exception text when the body holds one.
			checkResponse(response.getBody());
			throw new Exception("Received error code " + responseCode + ": " + statusMessage + ": " +response.getBody());
		} else {
			String body = response.getBody();
			
			JSONObject jobj = new JSONObject(body);
			
			String digesttoken = jobj.getString("digest");
			

			
		    tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"userinfo");
			ParseUtils.applyCharset(this, tokenHolder);
			// getauth=1 asks for the auth token that is read from the reply below.
			tokenHolder.addQuerystringParameter("getauth", "1");
			tokenHolder.addQuerystringParameter("logout", "1");
			tokenHolder.addQuerystringParameter("username", account._login_username);
			tokenHolder.addQuerystringParameter("digest", digesttoken);
			// Token lifetimes in seconds: 60*60*24*365*2 = 63,072,000 (two years) overall and
			// 60*60*24*31*2 = 5,356,800 (62 days) of inactivity.
			tokenHolder.addQuerystringParameter("authexpire", ""+(60*60*24*365*2));
			tokenHolder.addQuerystringParameter("authinactiveexpire", ""+(60*60*24*31*2));
			// passworddigest = sha1Hex(password + sha1Hex(lowercased username) + digest). For user
			// "Bob", the 40 hex characters of the hash of "bob" are appended to the password, then
			// the digest is appended, and the whole string is hashed again.
			tokenHolder.addQuerystringParameter("passworddigest", sha1Hex(account._login_password+
					sha1Hex(account._login_username.toLowerCase())+
					digesttoken
				));
		 
		    Response response1 = oauth2Service.execute(tokenHolder);
		    int responseCode1 = response1.getCode();
			String statusMessage1 = response1.getMessage();
			if(!response1.isSuccessful()){
				checkResponse(response1.getBody());
				throw new Exception("Received error code " + responseCode1 + ": " + statusMessage1 + ": " +response1.getBody());
			} else {
				String body1 = response1.getBody();
				checkResponse(body1);
				
				JSONObject jobj1 = new JSONObject(body1);
				
				// initialized is set only after the token is stored, so isInitialized reports true
				// only after a full login.
				authToken = jobj1.getString("auth");
				
				initialized = true;
				return isInitialized();					
			}
		}
	}
	
	/**
	 * Returns 40 lowercase hex characters for the UTF-8 bytes of data, or an empty string on any
	 * failure. MessageDigest.digest resets the shared instance, so consecutive calls don't affect
	 * each other.
	 */
	public String sha1Hex(String data){
		try { return toHex(sha1Digest.digest(data.getBytes("UTF-8"))); } catch(Exception ex){ }
		return "";
	}
	
	@Override
	public boolean shutdown() throws Exception {
		// Errors from the logout request are swallowed, so the service and the client are still
		// closed, initialized is cleared and true is returned.
		try {

			tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"userinfo");
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addQuerystringParameter("logout", "1");
		    Response response = oauth2Service.execute(tokenHolder);
		    int responseCode = response.getCode();
			String statusMessage = response.getMessage();
			if(!response.isSuccessful()){
				checkResponse(response.getBody());
				throw new Exception("Received error code " + responseCode + ": " + statusMessage + ": " +response.getBody());
			} else {
				String body = response.getBody();
				checkResponse(body);
				
				JSONObject jobj = new JSONObject(body);
			}
		} catch (Exception ex){  }
		try { oauth2Service.close(); } catch (Exception ex){  }
		try { client.close(); } catch (Exception ex){  }
		initialized = false;
		return true;
	}
	
	@Override
	public boolean isInitialized() throws Exception {
		return initialized;
	}
	
	@Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}

	@Override
	public boolean isAvailable() throws Exception {
		try { oauth2Service.close(); } catch (Exception ex){  }
		try { client.close(); } catch (Exception ex){  }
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
	
	public boolean fileExists(DataRemoteaccountsFiles file) throws Exception {
		try {
			// Any failure, including a parent folder that can't be resolved, is reported as false
			// rather than thrown.
			String folder_id = getFolderId(file.getParent(), true);
				
			HashMap<String,DataRemoteaccountsFiles> list = listFolder(file.getParent(), folder_id);
			// listFolder keys entries by full path, so this matches only when file.getPath() has
			// the form listFolder builds: appendPath for folders, joinPath for files.
			return list.containsKey(file.getPath());
		} catch (Exception ex){
			return false;
		}
	}
	
	public String getFileId(DataRemoteaccountsFiles file) throws Exception {
		// A cached ID on the object saves the folder walk; without one, the path is resolved by
		// walking down through getFolderId.
		if(!file.getID().equals(""))
			return file.getID();
		else
			return getFolderId(file.getPath(), file.isDirectory());
	}
	
	/**
	 * Walks down from the root ID "0". For segment k it lists the folder found at prefix k-1,
	 * looks up prefix k among the returned keys, then moves into that entry's ID. For a/b/c that
	 * takes three listFolder calls: root gives a's ID, a gives b's ID, and b gives c's ID, which
	 * is returned.
	 */
	public String getFolderId(String path, boolean CreateMissing) throws Exception {
		String part = "";
		String parent = "0";
			
		int parts = FileUtils.countPathSegments(path);
				
		// A path with no segments maps straight to the root ID without any request.
		if(parts==0){ return "0"; }
		
		for(int _part=1;_part<=parts;_part++){
			part = FileUtils.getPathPrefix(path, _part);
			
			String parent_id = parent;
			String parent_path = FileUtils.getPathPrefix(path, _part-1);		
			
			HashMap<String,DataRemoteaccountsFiles> list = listFolder(parent_path, parent_id);
			// An empty listing means the next segment can't be in it, so the walk fails early with
			// message (1).
			if(list.size()==0) { throw new Exception("Couldn't find ID for folder (1): "+path); }
			
			// The lookup key is the prefix path, so it must match the path form listFolder built
			// for that entry.
			if(list.get(part)==null) { throw new Exception("Couldn't find ID for folder (2): "+path); }
						
	        // The last segment returns its ID; each iteration either continues, returns or throws,
	        // so the throw after the loop is not expected to run.
	        if(_part>=parts){
            	return list.get(part).getID();
            }
            
            parent = list.get(part).getID();
			
		}
		
		throw new Exception("Couldn't find ID for object, ended unexpectedly.");
	}
	
	@Override
	public boolean canRead(DataRemoteaccountsFiles path) throws Exception {
		// Only directories are accepted; the rest is delegated to fileExists, so a parent that
		// can't be resolved reads as not readable.
		if(!path.isDirectory()){ throw new Exception("Check error: Not a directory."); }
		
		return fileExists(path);
	}

	@Override
	public HashMap<String,DataRemoteaccountsFiles> listFiles() throws Exception {
		// Lists currentFile, using its stored ID when it has one and resolving its path otherwise.
		String folder_id = getFileId(currentFile);
		HashMap<String,DataRemoteaccountsFiles> list = listFolder(currentFile.getPath(), folder_id);
		return list;
	}
	
	/**
	 * Fetches one folder level by ID and returns the entries keyed by a full path built from the
	 * given parent path; that path is used only to build the keys and is not sent. An entry that
	 * fails to parse is logged and skipped.
	 */
	public HashMap<String,DataRemoteaccountsFiles> listFolder(String path, String folder_id) throws Exception {
		HashMap<String,DataRemoteaccountsFiles> files = new HashMap<String,DataRemoteaccountsFiles>();
		
		tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"listfolder");
		tokenHolder.addQuerystringParameter("folderid", folder_id);
	    eventadd(tokenHolder);
	    Response response = oauth2Service.execute(tokenHolder);
	    
	    int responseCode = response.getCode();
		String statusMessage = response.getMessage();
		if(!response.isSuccessful()){
			checkResponse(response.getBody());
			throw new Exception("Received error code " + responseCode + ": " + statusMessage + "->" +response.getBody());
		} else {
			String body = response.getBody();
			checkResponse(body);
			
			JSONObject jobj = new JSONObject(body);
			// A reply without metadata or contents throws, which fails the whole listing instead
			// of returning an empty map.
			JSONArray jmetadata = jobj.getJSONObject("metadata").getJSONArray("contents");
			
			for(int i = 0; i < jmetadata.length(); i++) {
				JSONObject obj = jmetadata.getJSONObject(i);
				try {
					
					DataRemoteaccountsFiles _catThumb = new DataRemoteaccountsFiles();
				    
					_catThumb.setName(obj.getString("name"));									
					
				    try {
				    	// If isfolder is missing, no ID is set and the entry becomes a file
				    	// further down.
				    	if(obj.getBoolean("isfolder")){
				    		_catThumb.setID(obj.getString("folderid"));
				    		_catThumb.setIsDir(true);
				    	} else {
				    		_catThumb.setID(obj.getString("fileid"));
				    		_catThumb.setIsFile(true);
				    	}	
				    } catch (Exception ex){  }					    	
				    // Each optional field is read in its own try, so a missing size, date, hash or
				    // content type leaves only that field unset.
				    try { _catThumb.setLength(obj.getLong("size")); } catch (Exception ex){  }
				    
					try { _catThumb.setCreatedTime(ParseUtils.parseDate(obj.getString("created")).getTime()); } catch (Exception ex){  }
					try { _catThumb.setLastModified(ParseUtils.parseDate(obj.getString("modified")).getTime()); } catch (Exception ex){  }
					
			    	try { _catThumb.setHash(obj.getString("hash")); } catch (Exception ex){  }
			    	try { _catThumb.setContentType(obj.getString("contenttype")); } catch (Exception ex){  }
		    	
				    
					// Makes sure every entry is marked as either a file or a directory.
					if(!_catThumb.isFile() && !_catThumb.isDirectory()) _catThumb.setIsFile(true);
					
					// path
				    if (_catThumb.isDirectory()){
				    	// Folders and files are joined with different helpers, and the keys that
				    	// fileExists and getFolderId look up must match these forms.
				    	_catThumb.setPath(FileUtils.appendPath(path, _catThumb.getName()));
				    } else {
				    	_catThumb.setPath(FileUtils.joinPath(path, _catThumb.getName()));
				    }
					
					// A repeated path replaces the earlier entry in the map.
					files.put(_catThumb.getPath(), _catThumb);
				    
				} catch (Exception e) {
					Log.e("drive error list", "err", e);
				}
			}
		}

		return files;
	}	

	@Override
	public boolean copyFile(DataRemoteaccountsFiles rpath, DataRemoteaccountsFiles lpath) throws Exception {
		// Server-side copy: the source is given by ID and the target by its parent folder ID plus
		// a name, so only IDs are sent.
		if(!rpath.isFile()){ throw new Exception("Copy error: Not a file."); }
		String parent_id = getFolderId(lpath.getParent(), true);
		String file_id = getFileId(rpath);
    	  
		tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"copyfile");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("fileid", file_id);
		tokenHolder.addQuerystringParameter("tofolderid", parent_id);
		tokenHolder.addQuerystringParameter("toname", lpath.getName());
	    eventadd(tokenHolder);
	    Response response = oauth2Service.execute(tokenHolder);
	    
	    int responseCode = response.getCode();
		String statusMessage = response.getMessage();
		if(!response.isSuccessful()){
			checkResponse(response.getBody());
			throw new Exception("Received error code " + responseCode + ": " + statusMessage + "->" +response.getBody());
		} else {
			String body = response.getBody();
			checkResponse(body);
			
			// The parsed reply is not used; parsing makes a body that isn't JSON throw.
			JSONObject jobj = new JSONObject(body);
		}
		
		return true;			
	}
	
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles rpath, DataRemoteaccountsFiles lpath) throws Exception {
		// Downloads a remote file to lpath in two requests: getfilelink returns hosts and a path,
		// and the URL built from them is then fetched and streamed to disk.
		if(!rpath.isFile()){ throw new Exception("Download error: Not a file."); }
		String file_id = getFileId(rpath);
	    
		tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"getfilelink");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("fileid", file_id);
		tokenHolder.addQuerystringParameter("forcedownload", "1");
	    eventadd(tokenHolder);
	    Response response = oauth2Service.execute(tokenHolder);
	    
	    int responseCode = response.getCode();
		String statusMessage = response.getMessage();
		if(!response.isSuccessful()){
			checkResponse(response.getBody());
			throw new Exception("Received error code " + responseCode + ": " + statusMessage + "->" +response.getBody());
		} else {
			String body = response.getBody();
			checkResponse(body);
			
			JSONObject jobj = new JSONObject(body);
			// Only the first host is used; an empty hosts array makes getString(0) throw.
			String host = jobj.getJSONArray("hosts").getString(0);
			
			String path = "";
			String url = "";
			path = jobj.getString("path");
			
    		// create URL to get download from
    		if(!host.startsWith("http"))
    			url += "https://"+host;
    		else
    			url += host;
    		
    		if(url.endsWith("/"))
    	        url = url.substring(0, url.length() - 1);
    		if(!path.startsWith("/"))
    			url += "/"+path;
    		else
    			url += path;
        	
			// eventadd is not called here, so this request carries neither the auth nor the device
			// parameter.
			tokenHolder = new OAuthRequest(Verb.GET, url);
			ParseUtils.applyCharset(this, tokenHolder);
	
		    Response response1 = oauth2Service.execute(tokenHolder);
		    
		    int responseCode1 = response1.getCode();
			String statusMessage1 = response1.getMessage();
			if(!response1.isSuccessful()){
				// No checkResponse here, because the body is file data rather than JSON.
				throw new Exception("Received error code " + responseCode1 + ": " + statusMessage1);
			} else {
				// The local file is opened only after a successful response, and FileOutputStream
				// truncates any existing file.
				FileOutputStream out = new FileOutputStream(lpath.getPath());
				InputStream is = response1.getStream();
				
				byte[] buf = new byte[1024];
				int chunksize = 0;
				if(hasListener()){
					long gtime = new java.util.Date().getTime();
					long totalbytesread = 0;
					// The progress total is lpath.length(), not a size taken from the server.
					long _len = lpath.length();
					reportFinishTime();
					while( (chunksize = is.read(buf)) != -1 ) {
						out.write(buf, 0, chunksize);
						totalbytesread += chunksize;
						// Progress is reported at most about once every 2000 ms; after the loop,
						// passing the total twice reports completion.
						if ((new java.util.Date().getTime() - (long)2000) > gtime) {
							reportProgress(totalbytesread, _len);
							gtime = new java.util.Date().getTime();
						}
					}
					reportElapsed(_len);
					reportProgress(_len, _len);
				} else {
					reportFinishTime();
					while( (chunksize = is.read(buf)) != -1 )
						out.write(buf, 0, chunksize);
					reportElapsed(lpath.length());
				}
				
				// Errors while closing are ignored, so a finished download still returns true.
				try {
					is.close();
				} catch (Exception e) { }
				try {
					out.flush();
				} catch (Exception e) { }
				try {
					out.close();
				} catch (Exception e) { }						
				return true;
			}		        		
		}		
	}
		
	@Override
	public boolean canWrite2(DataRemoteaccountsFiles file) throws Exception {
		// Creates file.getName() inside the parent folder resolved by getFolderId; that parent
		// must already exist, or the walk throws.
		if(!file.isDirectory()){ throw new Exception("Create directory error: Not a directory."); }
		String parent_id = getFolderId(file.getParent(), true);
	
		tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"createfolder");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("folderid", parent_id);
		tokenHolder.addQuerystringParameter("name", file.getName());
	    eventadd(tokenHolder);
	    Response response = oauth2Service.execute(tokenHolder);
	    
	    int responseCode = response.getCode();
		String statusMessage = response.getMessage();
		if(!response.isSuccessful()){
			checkResponse(response.getBody());
			throw new Exception("Received error code " + responseCode + ": " + statusMessage + "->" +response.getBody());
		} else {
			String body = response.getBody();
			checkResponse(body);
			
			JSONObject jobj = new JSONObject(body);
		}
		
		return true;
	}
		
	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles file) throws Exception {
    	//delete a directory or file
    	if (file.isDirectory()){
    		// Directories go to deleteFolder; files go to canCreateFile, which deletes a single
    		// file by ID.
    		return deleteFolder(file);
    	} else {
    		return canCreateFile(file);
    	}        		
	}
	
	public boolean deleteFolder(DataRemoteaccountsFiles file) throws Exception {
		// deletefolderrecursive removes the folder and everything in it in a single request.
		if(!file.isDirectory()){ throw new Exception("Delete error: Not a directory."); }
		String folder_id = getFileId(file);
    	  
		tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"deletefolderrecursive");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("folderid", folder_id);
	    eventadd(tokenHolder);
	    Response response = oauth2Service.execute(tokenHolder);
	    
	    int responseCode = response.getCode();
		String statusMessage = response.getMessage();
		if(!response.isSuccessful()){
			checkResponse(response.getBody());
			throw new Exception("Received error code " + responseCode + ": " + statusMessage + "->" +response.getBody());
		} else {
			String body = response.getBody();
			checkResponse(body);
			
			JSONObject jobj = new JSONObject(body);
		}
		
		return true;			
	}
	
	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles rpath) throws Exception {
		//delete a file
		if(!rpath.isFile()){ throw new Exception("Delete error: Not a file."); }
		
		// The ID comes from the object when it is set, otherwise from a path walk; the request
		// then calls deletefile.
		String file_id = getFileId(rpath);
    	  
		tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"deletefile");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("fileid", file_id);
	    eventadd(tokenHolder);
	    Response response = oauth2Service.execute(tokenHolder);
	    
	    int responseCode = response.getCode();
		String statusMessage = response.getMessage();
		if(!response.isSuccessful()){
			checkResponse(response.getBody());
			throw new Exception("Received error code " + responseCode + ": " + statusMessage + "->" +response.getBody());
		} else {
			String body = response.getBody();
			checkResponse(body);
			
			JSONObject jobj = new JSONObject(body);
			
			
		}
		
		return true;			
	}
		
	@Override
	public boolean canVerify(DataRemoteaccountsFiles rpath, DataRemoteaccountsFiles lpath) throws Exception {
    	//rename a directory or file
    	if(rpath.isDirectory()){
    		// Folders and files use different endpoints, renamefolder and renamefile, so the
    		// choice depends on rpath's type.
    		return renameFolder(rpath, lpath);
    	} else {
    		return canSyncFiles(rpath, lpath);
    	}
	}
	
	public boolean renameFolder(DataRemoteaccountsFiles rpath, DataRemoteaccountsFiles lpath) throws Exception {
		// Moves and renames in one call: tofolderid sets the destination folder and toname the new
		// name, so a plain rename passes the same parent.
		if(!rpath.isDirectory()){ throw new Exception("Rename error: Not a directory."); }
		String folder_id = getFileId(rpath);
		String parent_id = getFolderId(lpath.getParent(), true);
    	  
		tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"renamefolder");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("folderid", folder_id);
		tokenHolder.addQuerystringParameter("tofolderid", parent_id);
		tokenHolder.addQuerystringParameter("toname", lpath.getName());
	    eventadd(tokenHolder);
	    Response response = oauth2Service.execute(tokenHolder);
	    
	    int responseCode = response.getCode();
		String statusMessage = response.getMessage();
		if(!response.isSuccessful()){
			checkResponse(response.getBody());
			throw new Exception("Received error code " + responseCode + ": " + statusMessage + "->" +response.getBody());
		} else {
			String body = response.getBody();
			checkResponse(body);
			
			JSONObject jobj = new JSONObject(body);
		}
		
		return true;			
	}
	
	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles rpath, DataRemoteaccountsFiles lpath) throws Exception {
		// Same as renameFolder but addressed by fileid; lpath's parent must already exist
		// remotely.
		if(!rpath.isFile()){ throw new Exception("Rename error: Not a file."); }
		String file_id = getFileId(rpath);
		String parent_id = getFolderId(lpath.getParent(), true);
    	  
		tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"renamefile");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addQuerystringParameter("fileid", file_id);
		tokenHolder.addQuerystringParameter("tofolderid", parent_id);
		tokenHolder.addQuerystringParameter("toname", lpath.getName());
	    eventadd(tokenHolder);
	    Response response = oauth2Service.execute(tokenHolder);
	    
	    int responseCode = response.getCode();
		String statusMessage = response.getMessage();
		if(!response.isSuccessful()){
			checkResponse(response.getBody());
			throw new Exception("Received error code " + responseCode + ": " + statusMessage + "->" +response.getBody());
		} else {
			String body = response.getBody();
			checkResponse(body);
			
			JSONObject jobj = new JSONObject(body);
		}
		
		return true;			
	}
			
	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles lpath) throws Exception {
		// Uploads into currentFile's folder, so currentFile must point at the target directory
		// before the call. A name containing = is uploaded under a temporary name and then renamed
		// back to the original.
		if(!lpath.isFile()){ throw new Exception("Upload error: Not a file."); }	
		String parent_id = getFileId(currentFile);
		String filename = lpath.getName();
		
		//if file has "=" in name, upload under a temporary name and rename it afterwards
		
		if(filename.contains("=")){
			
			Random rand = new Random();
			// Adds a prefix from 1 to 5000 and removes every =: with n=42, x=1.txt is uploaded as
			// 42_x1.txt.
			int n = rand.nextInt(5000) + 1;
			
			filename = n+"_"+filename.replace("=", "");
			
		}			
						
		tokenHolder = new OAuthRequest(Verb.POST, baseUrl+"uploadfile");
		ParseUtils.applyCharset(this, tokenHolder);
		

		MultipartBody.Builder mpb = new MultipartBody.Builder();
		mpb.setType(MultipartBody.FORM);
		mpb.addFormDataPart("folderid", parent_id);
		// okhttp reads the file from disk while the body is being written; the MIME type comes
		// from getMimeType on the local path.
		mpb.addFormDataPart("file", filename, RequestBody.create(MediaType.parse(getMimeType(lpath.getPath())), new File(lpath.getPath())));
		MultipartBody rb = mpb.build();
		// Wrapping the multipart body lets progressListener see bytes as they are sent.
		ProgressRequestBody progressRequestBody = new ProgressRequestBody(rb,progressListener);
		
	    // eventadd must run before getCompleteUrl is read, so that auth and device are part of the
	    // URL passed to executeRaw.
	    eventadd(tokenHolder);
	    reportStartTime();
		// The upload goes through executeRaw with the progress-reporting body rather than through
		// oauth2Service.
		Response response = executeRaw(this.getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), progressRequestBody);
		// Detaches the listener once the request is done, so the body no longer refers to it.
		progressRequestBody.setProgressListener(null);
		reportEnd(lpath.length());
	    	    
	    int responseCode = response.getCode();
		String statusMessage = response.getMessage();
		if(!response.isSuccessful()){
			checkResponse(response.getBody());
			throw new Exception("Received error code " + responseCode + ": " + statusMessage + "->" +response.getBody());
		} else {
			String body = response.getBody();
			checkResponse(body);	
			
			JSONObject jobj = new JSONObject(body);
			
			// A name without = was uploaded unchanged, so no rename is needed.
			if(!lpath.getName().contains("=")){
				return true;
			}
			
	    	// The new file's ID is read from the first element of the upload reply's metadata
	    	// array.
	    	String fileid = jobj.getJSONArray("metadata").getJSONObject(0).getString("fileid");
	    	
	    	tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"renamefile");
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addQuerystringParameter("fileid", fileid);
			// The target folder stays the same, so this only restores the original name.
			tokenHolder.addQuerystringParameter("tofolderid", parent_id);
			tokenHolder.addQuerystringParameter("toname", lpath.getName());
		    eventadd(tokenHolder);
		    Response response2 = oauth2Service.execute(tokenHolder);
		    
		    int responseCode2 = response2.getCode();
			String statusMessage2 = response2.getMessage();
			if(!response2.isSuccessful()){
				checkResponse(response2.getBody());
				throw new Exception("Received error code " + responseCode2 + ": " + statusMessage2 + "->" +response2.getBody());
			} else {
				String body2  = response2.getBody();
				checkResponse(body2);
				
				JSONObject jobj1 = new JSONObject(body2);
				
				return true;
			}						
		}
	}

	/**
	 * This and each can* method below it up to canRenameFile send no request and return true.
	 */
	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles file) throws Exception {
		return true;		
	}

	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles rpath) throws Exception {
		return true;
	}

	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles rpath, DataRemoteaccountsFiles lpath) throws Exception {
		return true;
	}
	
	@Override
	public boolean canGetSize(DataRemoteaccountsFiles lpath) throws Exception {
		return true;
	}
	
	@Override
	public boolean canEditFile(DataRemoteaccountsFiles lpath) throws Exception {
		return true;
	}
	
	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles rpath, DataRemoteaccountsFiles lpath) throws Exception {
		return true;
	}

	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles rpath, DataRemoteaccountsFiles lpath) throws Exception {
		return true;
	}	
	
	@Override
	public boolean canCompare(DataRemoteaccountsFiles rpath, DataRemoteaccountsFiles lpath) throws Exception {
		return true;
	}

	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles rpath) throws Exception {
		return true;
	}

	@Override
	public boolean canRenameFile(DataRemoteaccountsFiles rpath, DataRemoteaccountsFiles lpath) throws Exception {
		return true;
	}	
	
	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
		// Builds account information rows from userinfo; each storage figure is added both as a
		// formatted row and as a raw byte count under a fixed key.
		ArrayList<DataOther> list = new ArrayList<DataOther>();

		tokenHolder = new OAuthRequest(Verb.GET, baseUrl+"userinfo");
		ParseUtils.applyCharset(this, tokenHolder);
	    eventadd(tokenHolder);
	    Response response = oauth2Service.execute(tokenHolder);
	    
	    int responseCode = response.getCode();
		String statusMessage = response.getMessage();
		if(!response.isSuccessful()){
			checkResponse(response.getBody());
			throw new Exception("Received error code " + responseCode + ": " + statusMessage + ": " +response.getBody());
		} else {
			String body = response.getBody();
			checkResponse(body);
			
			JSONObject jobj = new JSONObject(body);
			
            list.add(createTitleInfo("Server data"));
            
            // email, registered and language are required; if any is missing, getString throws and
            // the whole list fails.
            list.add(createInfo("Email", ""+jobj.getString("email")));
            list.add(createInfo("Registered", ""+jobj.getString("registered")));
            
            list.add(createInfo("Language", ""+jobj.getString("language")));
            
            long quota = 0;
            long freebytes = 0;
            long usedbytes = 0;
            
            // Quota fields are optional and default to 0: quota 10,000 with usedquota 2,500 gives
            // 7,500 free, and with neither present all three values are 0.
            try { quota = jobj.getLong("quota"); } catch (Exception ex){ }
            try { usedbytes = jobj.getLong("usedquota"); } catch (Exception ex){ }
            
            freebytes = quota - usedbytes;
            
            list.add(createInfo("Storage total", FileUtils.formatSize(quota)));
            // The raw byte count is stored as a string next to the formatted row.
            list.add(createInfoEntry("quota_total", "", ""+quota, false));
            
            list.add(createInfo("Storage free", FileUtils.formatSize(freebytes)));
            list.add(createInfoEntry("quota_free", "", ""+freebytes, false));
            
            list.add(createInfo("Storage used", FileUtils.formatSize(usedbytes)));
            list.add(createInfoEntry("quota_used", "", ""+usedbytes, false));
            
		}
	        
	    return list;
	}
	
	
	
	/**
	 * Throws only for a parsed nonzero result, with the message built as result plus error, so
	 * result 7 with error E gives "7: E". A body that isn't JSON, or has no result, is ignored; a
	 * nonzero result without error also throws nothing, because getString fails before content is
	 * assigned.
	 */
	public void checkResponse(String body) throws Exception {
		String content = "";
		
		try {
			
			JSONObject jobj = new JSONObject(body);
			
			if(jobj.getInt("result")!=0){
				content += jobj.getInt("result")+": "+jobj.getString("error");
			}
			
		} catch (Exception ex){ }
		
		if(!content.equals("")){
			throw new Exception(content);
		}	
	}
	
}
