/*
 * Connects a remote account to a SOAP web service that stores files. It logs in with the account's
 * username and password to get a session token. Each later operation builds an XML body that
 * carries that token, wraps it with prepareRequest and buildEnvelope, and posts it to one
 * endpoint. Each reply is parsed into a DataNode tree, and a non-blank ErrorMessage under Body,
 * then the operation's Response node, then its Result node, becomes an exception. initialize must
 * run before any other call so that token is filled, and tokenHolder keeps only the most recently
 * built request.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.datatree.DataNode;
import com.seldetra.synchronizeultimate.datatree.JsonParser;
import org.apache.commons.codec.binary.Base64InputStream;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.settings.AppSettings;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import okhttp3.MediaType;
import okhttp3.RequestBody;
import okio.BufferedSink;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Several overrides do different work than their names suggest: canCopyFile downloads,
 * canRefreshFile uploads, canSyncFiles renames, canCreateFile deletes and canWrite2 creates a
 * folder.
 */
public class FilesAnywhereRemote extends RemoteClient {

	/**
	 * Every SOAP request is posted to this endpoint; only the file download in canCopyFile uses a
	 * different URL.
	 */
	public static String apiUrl = "https://api.filesanywhere.com/v2/fawapi.asmx";
	public static String defaultApiKey = "YOUR_FILESANYWHERE_API_KEY";
	/**
	 * Sent in the AccountLogin body and given to the service builder; the constructor may replace
	 * it for this instance only.
	 */
	public String apiKey = defaultApiKey;
	/**
	 * Stays empty until initialize stores the login result; it is inserted unescaped into every
	 * later request body.
	 */
	public String token = "";

	public FilesAnywhereRemote(Context context, EventLogger elog, DataRemoteaccounts da) {
		super(context, elog, da);
		// An account with a custom backend key uses that key for this instance only.
		if (account._api_custombackend1 && !account._api_key.equals("")) apiKey = account._api_key;
		// The service is built with the chosen key and the shared HTTP client, so closing either
		// one in shutdown or isAvailable affects every request of this instance.
		ServiceBuilder factory = new ServiceBuilder(apiKey);
		factory.apiKey(apiKey);
		factory.httpClient(client);
		oauth2Service = factory.build(AppSettings.getInstance());
	}

	@Override
	public boolean initialize() throws Exception {
		// obtainToken tries two organisation ids and returns an empty string when neither login
		// yields a token.
		token = obtainToken();
		if (token==null)
			throw new Exception("Login token empty.");
		
		String sendtext = "";
		// The account details call checks that the new token is accepted; success is decided only
		// by the HTTP status, and the parsed tree is not examined for an ErrorMessage here.
		sendtext += "<GetAccountDetails xmlns=\"http://api.filesanywhere.com/\"><Token>"+token+"</Token></GetAccountDetails>";
	
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder = prepareRequest(tokenHolder,sendtext);
		
		Response response = oauth2Service.execute(tokenHolder);
		int ih = response.getCode();
		String stringh = response.getMessage();
	    if (!response.isSuccessful()) {
	      throw new Exception("Received error code " + ih + ": " + stringh);
	    }
	    JsonParser.parse(response.getBody());
	    
	    initialized = true;
	    return isInitialized();
	}
	
	@Override
	public boolean isAvailable() throws Exception {
		// Close failures are swallowed, and the method returns true whatever happens.
		try { oauth2Service.close(); } catch (Exception e) {}
		try { client.close(); } catch (Exception e) {}
		return true;
	}
	
	@Override
	public boolean isInitialized() throws Exception {
		return initialized;
	}

	@Override
	public boolean shutdown() throws Exception {
		// Close failures are swallowed so that initialized is reset to false even when a close
		// throws.
		try { oauth2Service.close(); } catch (Exception e) {}
		try { client.close(); } catch (Exception e) {}
		initialized = false;
		return true;
	}

	@Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}
	
	/**
	 * Logs in with organisation id "0" and falls back to "50".
	 * @return String with token, or an empty string
	 */
	public String obtainToken() throws Exception {
		// Attempt 1 uses organisation id "0", and any exception it throws is treated as an empty
		// token. Attempt 2 uses "50", and its exceptions reach the caller. The first non-blank
		// token is returned, so if "0" works, "50" is never tried. If both return blank tokens,
		// the result is "". The third branch is never reached, because i only takes the values 1
		// and 2.
		for (int i=1; i<=2; i++) {
			String newtoken;
			if (i==1) {
				try {
					newtoken = requestToken("0");
				} catch (Exception e) {
					newtoken = "";
				}
			}
			else if (i==2) newtoken = requestToken("50");
			else newtoken = "";
			if (newtoken!=null && !newtoken.trim().equals(""))
				return newtoken;
		}
		return "";
	}
	
	public String requestToken(String orgid) throws Exception {
		String newtoken = "";
		
		String sendtext = "";
		// Only the username and password pass through escapeChars; the API key and the
		// organisation id are inserted as they are.
		sendtext += "<AccountLogin xmlns=\"http://api.filesanywhere.com/\"><APIKey>"+apiKey+"</APIKey><OrgID>"+orgid+"</OrgID><UserName>"+escapeChars(account._login_username)+"</UserName><Password>"+escapeChars(account._login_password)+"</Password><ClientEncryptParam></ClientEncryptParam></AccountLogin>";
	
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder = prepareRequest(tokenHolder,sendtext);
		
		Response response = oauth2Service.execute(tokenHolder);
		int ih = response.getCode();
		String stringh = response.getMessage();
	    if (!response.isSuccessful()) {
	      throw new Exception("Received error code " + ih + ": " + stringh);
	    }
	    DataNode root = JsonParser.parse(response.getBody());
	    
	    String errormessage = "";
	    // Each missing node along the path throws, and that exception is swallowed, so a reply
	    // with no ErrorMessage leaves the string empty and counts as success.
	    try { errormessage = root.getChildren().get("Body").getChildren().get("AccountLoginResponse").getChildren().get("LoginResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
	    // A non-blank error from the server is raised with the server's own text as the message.
	    if (!(errormessage==null || errormessage.trim().equals("")))
	    	throw new Exception(errormessage);

	    // If the Token node is missing, newtoken stays "" and obtainToken moves on to the next
	    // organisation id.
	    try { newtoken = root.getChildren().get("Body").getChildren().get("AccountLoginResponse").getChildren().get("LoginResult").getChildren().get("Token").getName(); } catch (Exception e) {}
	    return newtoken;
	}

	@Override
	public boolean canEditFile(DataRemoteaccountsFiles dataFile) throws Exception {
		return true;
	}
	
	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles dataFile) throws Exception {
		return true;
	}
	
	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles dataFile, DataRemoteaccountsFiles dataFile2) throws Exception {
		// Returns true for null or for a path part count above 1, and false for counts 0 and 1.
		// For example, a count of 2 gives true and a count of 1 gives false. The same rule appears
		// in canMoveFile, canRenameFile, canGetSize, canChangePermissions and canCompare.
		if (dataFile==null || dataFile.getPathPartAmount()>1)
			return true;
		return false;
	}

	@Override
	public boolean canRead(DataRemoteaccountsFiles dataFile) throws Exception {	
		// Only directories are accepted; a file throws instead of returning false.
		if (!dataFile.isDirectory())
			throw new Exception("Check error: Not a directory.");
		// Existence is decided by an ItemProperties request in itemExists.
		return itemExists(dataFile);
	}

	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles dataFileFrom, DataRemoteaccountsFiles dataFileTo) throws Exception {
		return true;
	}

	@Override
	public boolean canWrite2(DataRemoteaccountsFiles dataFile) throws Exception {
		if (!dataFile.isDirectory())
			throw new Exception("Create directory error: Not a directory.");

		String sendtext = "";
		// The new folder is named after dataFile's last name part and created inside its parent
		// path, so the parent must already exist on the server.
		sendtext += "<CreateFolder xmlns=\"http://api.filesanywhere.com/\"><Token>"+token+"</Token><Path>"+escapeChars(dataFile.getParent())+"</Path><NewFolderName>"+escapeChars(dataFile.getName())+"</NewFolderName></CreateFolder>";
	
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder = prepareRequest(tokenHolder,sendtext);
		
		Response response = oauth2Service.execute(tokenHolder);
		int ih = response.getCode();
		String stringh = response.getMessage();
	    if (!response.isSuccessful()) {
	      throw new Exception("Received error code " + ih + ": " + stringh);
	    }
	    DataNode root = JsonParser.parse(response.getBody());
	    
	    String errormessage = "";
	    try { errormessage = root.getChildren().get("Body").getChildren().get("CreateFolderResponse").getChildren().get("CreateFolderResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
	    // An error containing "already exists" is tolerated, so creating a folder that is already
	    // there still returns true.
	    if (!(errormessage==null || errormessage.trim().equals("") || errormessage.contains("already exists")))
	    	throw new Exception(errormessage);
	    return true;
	}

	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles dataFileFrom, DataRemoteaccountsFiles dataFileTo) throws Exception {
		if (dataFileFrom==null || dataFileFrom.getPathPartAmount()>1)
			return true;
		return false;
	}

	/**
	 * Copies the item to the clipboard of the server and pastes it into the parent folder of the target.
	 */
	@Override
	public boolean copyFile(DataRemoteaccountsFiles dataFileFrom, DataRemoteaccountsFiles dataFileTo) throws Exception {
		// The item type sent to the server follows the source, so a directory is copied as a
		// Folder item.
		String type = "File"; if (dataFileFrom.isDirectory()) type = "Folder";
		
		String sendtext = "";
		// Step one puts the source on the server clipboard; if it reports an error, the method
		// throws before any paste request is sent.
		sendtext += "<CopyItems xmlns=\"http://api.filesanywhere.com/\"><Token>"+token+"</Token><ItemsToCopy><Item><Type>"+type+"</Type><Path>"+escapeChars(dataFileFrom.getPath())+"</Path></Item></ItemsToCopy></CopyItems>";
	
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder = prepareRequest(tokenHolder,sendtext);
		
		Response response = oauth2Service.execute(tokenHolder);
		int ih = response.getCode();
		String stringh = response.getMessage();
	    if (!response.isSuccessful()) {
	      throw new Exception("Received error code " + ih + ": " + stringh);
	    }
	    DataNode root = JsonParser.parse(response.getBody());
	    
	    String errormessage = "";
	    try { errormessage = root.getChildren().get("Body").getChildren().get("CopyItemsResponse").getChildren().get("CopyItemsResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
	    if (!(errormessage==null || errormessage.trim().equals("")))
	    	throw new Exception(errormessage);

		String sendtextp = "";
		// Step two pastes into the target's parent. The target's own name is never sent, so the
		// pasted item keeps the source's name.
		sendtextp += "<Paste xmlns=\"http://api.filesanywhere.com/\"><Token>"+token+"</Token><Path>"+escapeChars(dataFileTo.getParent())+"</Path></Paste>";
	
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder = prepareRequest(tokenHolder,sendtextp);
		
		Response responsep = oauth2Service.execute(tokenHolder);
		int ihp = responsep.getCode();
		String stringhp = responsep.getMessage();
	    if (!responsep.isSuccessful()) {
	      throw new Exception("Received error code " + ihp + ": " + stringhp);
	    }
	    DataNode rootp = JsonParser.parse(responsep.getBody());
	    
	    String errormessagep = "";
	    try { errormessagep = rootp.getChildren().get("Body").getChildren().get("PasteResponse").getChildren().get("PasteResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
	    if (!(errormessagep==null || errormessagep.trim().equals("")))
	    	throw new Exception(errormessagep);

		return true;
	}

	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles dataFileFrom, DataRemoteaccountsFiles dataFileTo) throws Exception {
		// Downloads the remote file named by dataFileFrom into the local path of dataFileTo. It
		// first asks the service for a download URL, then fetches that URL with a GET request.
		if (!dataFileFrom.isFile())
			throw new Exception("Download error: Not a file.");
			
		String sendtext = "";
		sendtext += "<DownloadFile xmlns=\"http://api.filesanywhere.com/\"><Token>"+token+"</Token><Path>"+escapeChars(dataFileFrom.getPath())+"</Path></DownloadFile>";
	
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder = prepareRequest(tokenHolder,sendtext);
		
		Response response = oauth2Service.execute(tokenHolder);
		int ih = response.getCode();
		String stringh = response.getMessage();
	    if (!response.isSuccessful()) {
	      throw new Exception("Received error code " + ih + ": " + stringh);
	    }
	    DataNode root = JsonParser.parse(response.getBody());
	    
	    String errormessage = "";
	    try { errormessage = root.getChildren().get("Body").getChildren().get("DownloadFileResponse").getChildren().get("DownloadFileResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
	    if (!(errormessage==null || errormessage.trim().equals("")))
	    	throw new Exception(errormessage);

	    // Unlike the ErrorMessage lookup, this path is not guarded, so a reply without a URL node
	    // throws a NullPointerException.
	    String url = root.getChildren().get("Body").getChildren().get("DownloadFileResponse").getChildren().get("DownloadFileResult").getChildren().get("URL").getName();
	    // Only the part after the last slash is re-encoded, and a URL with no slash is used
	    // unchanged. A literal "+" is first turned into "%2B" so that URLDecoder keeps it instead
	    // of turning it into a space. For example, "a+b%20c" becomes "a%2Bb%20c", decodes to "a+b
	    // c" and is then encoded again by encodePath.
	    int surldl = url.lastIndexOf("/");
	    if (!(surldl==-1)) {
		    String urlstart = url.substring(0, surldl+1);
		    String urlpart = url.substring(surldl+1,url.length());
		    urlpart = urlpart.replaceAll("\\+","%2B");
		    urlpart = URLDecoder.decode(urlpart, "UTF-8");
		    urlpart = encodePath(urlpart);
		    url = urlstart+urlpart;
	    }

		// The download URL is fetched with a plain GET; prepareRequest is not applied, so no SOAP
		// body or content type is sent.
		tokenHolder = new OAuthRequest(Verb.GET, url);
		ParseUtils.applyCharset(this, tokenHolder);

		Response responsed = oauth2Service.execute(tokenHolder);
		int id = responsed.getCode();
		String stringd = responsed.getMessage();
	    if (!responsed.isSuccessful()) {
	      throw new Exception("Received error code " + id + ": " + stringd);
	    }
	    // The local file is created or truncated before any bytes arrive, so a failed transfer
	    // leaves a partial file behind.
	    FileOutputStream fs = new FileOutputStream(dataFileTo.getPath());
	    InputStream read = responsed.getStream();
	    byte[] readbuffer = new byte[1024];
        int length2;        

	    // With a listener attached, progress is reported at most once every 2000 ms while bytes
	    // are copied in 1024-byte chunks, and a final call reports size of size, that is,
	    // complete.
	    if (hasListener()) {
	    	long lasttime = (new Date()).getTime();
	    	long size = dataFileTo.length();
	    	long totalread = 0;
		    reportFinishTime();
	        while ((length2 = read.read(readbuffer))!=-1){
	            fs.write(readbuffer, 0, length2);
	            totalread += length2;
	            if (((new Date()).getTime()-2000)>lasttime) {
	            	lasttime = (new Date()).getTime();
	            	reportProgress(totalread,size);
	            }
	        }
	        reportElapsed(size);
	        reportProgress(size,size);
	    } else {
		    reportFinishTime();
	        while ((length2 = read.read(readbuffer))!=-1)
	            fs.write(readbuffer, 0, length2);
	        reportElapsed(dataFileTo.length());
	    }
        // The streams are closed only after the copy loop ends normally, and each close failure is
        // ignored separately.
        try { read.close(); } catch (Exception e) {}
        try { fs.flush(); } catch (Exception e) {}
        try { fs.close(); } catch (Exception e) {}
		
        return true;
	}

	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles dataFileFrom, DataRemoteaccountsFiles dataFileTo) throws Exception {
		// RenameItem sends only the target's name and not its parent, so the item is renamed in
		// its current folder and never moved.
		String type = "File"; if (dataFileFrom.isDirectory()) type = "Folder";
		
		String sendtext = "";
		sendtext += "<RenameItem xmlns=\"http://api.filesanywhere.com/\"><Token>"+token+"</Token><Path>"+escapeChars(dataFileFrom.getPath())+"</Path><Type>"+type+"</Type><NewName>"+escapeChars(dataFileTo.getName())+"</NewName></RenameItem>";
	
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder = prepareRequest(tokenHolder,sendtext);
		
		Response response = oauth2Service.execute(tokenHolder);
		int ih = response.getCode();
		String stringh = response.getMessage();
	    if (!response.isSuccessful()) {
	      throw new Exception("Received error code " + ih + ": " + stringh);
	    }
	    DataNode root = JsonParser.parse(response.getBody());
	    
	    String errormessage = "";
	    try { errormessage = root.getChildren().get("Body").getChildren().get("RenameItemResponse").getChildren().get("RenameItemResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
	    if (!(errormessage==null || errormessage.trim().equals("")))
	    	throw new Exception(errormessage);

		return true;
	}

	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles dataFile) throws Exception {
		// Both branches end in the same DeleteItems request; directories only pass through the
		// extra directory check in deleteDirectory first.
		if (dataFile.isDirectory()) return deleteDirectory(dataFile);
		else return canCreateFile(dataFile);
	}
	
	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles dataFile) throws Exception {
		// Sends a DeleteItems request for one item, whose type is Folder or File according to
		// dataFile.
		String type = "File"; if (dataFile.isDirectory()) type = "Folder";
		
		String sendtext = "";
		sendtext += "<DeleteItems xmlns=\"http://api.filesanywhere.com/\"><Token>"+token+"</Token><ItemsToDelete><Item><Type>"+type+"</Type><Path>"+escapeChars(dataFile.getPath())+"</Path></Item></ItemsToDelete></DeleteItems>";
	
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder = prepareRequest(tokenHolder,sendtext);
		
		Response response = oauth2Service.execute(tokenHolder);
		int ih = response.getCode();
		String stringh = response.getMessage();
	    if (!response.isSuccessful()) {
	      throw new Exception("Received error code " + ih + ": " + stringh);
	    }
	    String respbody = response.getBody();
	    
	    DataNode root = JsonParser.parse(respbody);
	    
	    String errormessage = "";
	    try { errormessage = root.getChildren().get("Body").getChildren().get("DeleteItemsResponse").getChildren().get("DeleteItemsResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
	    if (!(errormessage==null || errormessage.trim().equals("")))
	    	throw new Exception(errormessage);
	    
		return true;
	}

	public boolean deleteDirectory(DataRemoteaccountsFiles dataFile) throws Exception {
		// Rejects non-directories, then uses the same delete request as files.
		if (!dataFile.isDirectory())
			throw new Exception("Delete error: Not a directory.");
		
		return canCreateFile(dataFile);
	}

	public boolean renameDirectory(DataRemoteaccountsFiles dataFileFrom, DataRemoteaccountsFiles dataFileTo) throws Exception {
		// Rejects non-directories, then renames through the same RenameItem request as files.
		if (!dataFileFrom.isDirectory())
			throw new Exception("Rename error: Not a directory.");

		return canSyncFiles(dataFileFrom, dataFileTo);
	}
	
	@Override
	public boolean canRenameFile(DataRemoteaccountsFiles dataFileFrom, DataRemoteaccountsFiles dataFileTo) throws Exception {
		if (dataFileFrom==null || dataFileFrom.getPathPartAmount()>1)
			return true;
		return false;
	}

	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles dataFileFrom) throws Exception {
		// Uploads a local file into currentFile's folder under the source's name, streaming the
		// content as Base64 inside a hand-written SOAP envelope.
		if (!dataFileFrom.isFile())
			throw new Exception("Upload error: Not a file.");
		
		String name = dataFileFrom.getName();
		
		// names with these characters are uploaded under a temporary name and renamed afterwards
		if (dataFileFrom.getName().contains("%") || dataFileFrom.getName().contains("&") || dataFileFrom.getName().contains("+")) {
			int qq = new Random().nextInt(5000)+1;
			name = (name.replace("%","")).replace("&","");
			name = (name.replace("+","")) + "_" + qq;
		}
		
		// The target folder is currentFile and not the folder of dataFileFrom, so currentFile must
		// point at the upload destination before this call.
		final String filepath = FileUtils.joinPath(currentFile.getPath(), name);
		
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		
		// The body is written to the sink as it streams, so the file is never held whole in
		// memory; this is why the envelope here is built by hand instead of through
		// prepareRequest.
		RequestBody body = new RequestBody() {
	        @Override
	        public MediaType contentType() {
	        	return MediaType.parse("application/soap+xml; charset=utf-8");
	        }

	        @Override
	        @SuppressWarnings("resource")
	        public void writeTo(BufferedSink writer) throws IOException {
	        	writer.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>".getBytes());
	        	writer.write("<soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\">".getBytes());
		    	writer.write("<soap12:Body>".getBytes());
		    	writer.write("<UploadFile xmlns=\"http://api.filesanywhere.com/\">".getBytes());
		    	writer.write(("<Token>"+token+"</Token>").getBytes());
		    	writer.write(("<Path>"+escapeChars(filepath)+"</Path>").getBytes());
		    	writer.write(("<FileData>").getBytes());
		    	
                File uploadFile = new File(dataFileFrom.getPath());
                // The file bytes pass through a Base64 encoding stream before they are written between the
                // FileData tags.
                FilterInputStream in = new Base64InputStream(new BufferedInputStream(new FileInputStream(uploadFile)), true);
                
                // The buffer holds up to 4096 raw bytes scaled by 1.4 for Base64 growth, with a
                // floor of 40. For example, a 10000-byte file gives (int)(4096*1.4+1) = 5735, and
                // a 10-byte file gives 15, which is raised to 40.
                int rl = Math.max((int) (Math.min(uploadFile.length(), 4096)*1.4+1), 40);
        		int length = 0;
        		byte[] buffer = new byte[rl];
        		
        		try {
					if (hasListener()) {
					    long lasttime = (new Date()).getTime();
					    long size = uploadFile.length();
					    long totalread = 0;
	        			reportStartTime();
	        			// totalread counts the encoded bytes written, and progress is reported at
	        			// most once every 2000 ms.
	        			while((length = in.read(buffer)) != -1) {
	        				writer.write(buffer, 0, length);
	        				totalread += length;
		            		if (((new Date()).getTime()-2000)>lasttime) {
		            			lasttime = (new Date()).getTime();
		        	            reportProgress(totalread,size);
		           			}
	        			}
	        			reportEnd(size);
					} else {
	        			reportStartTime();
	        			while((length = in.read(buffer)) != -1) {
	        				writer.write(buffer, 0, length);
	        			}
	        			reportEnd(uploadFile.length());
	        		}
        		} catch (Exception e) {
        			reportStartTime();
        			while((length = in.read(buffer)) != -1) {
        				writer.write(buffer, 0, length);
        			}
        			reportEnd(uploadFile.length());
        		} finally {
        			try { in.close(); } catch (Exception e) {}
        		}
		        		    	
		    	writer.write(("</FileData>").getBytes());
		    	writer.write("</UploadFile>".getBytes());
		    	writer.write("</soap12:Body>".getBytes());
		    	writer.write("</soap12:Envelope>".getBytes());
	        }
	      };
		
  		// The timing covers the whole request, including the streaming done inside writeTo.
  		reportStartTime();
  		// The streamed body is posted through executeRaw, using the URL and headers taken from
  		// tokenHolder.
  		Response response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), body);
  		reportEnd(dataFileFrom.length());
  		
		int ih = response.getCode();
		String stringh = response.getMessage();
	    if (!response.isSuccessful()) {
	    	response.getBody();
	 	      throw new Exception("Received error code " + ih + ": " + stringh);
	    }
	    DataNode root = JsonParser.parse(response.getBody());
	    
	    String errormessage = "";
	    try { errormessage = root.getChildren().get("Body").getChildren().get("UploadFileResponse").getChildren().get("UploadFileResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
	    if (!(errormessage==null || errormessage.trim().equals("")))
	    	throw new Exception(errormessage);
	    
	    // This uses the same test as the name change above, so filepath holds the changed name
	    // here and the item is renamed back to the original name.
	    if (dataFileFrom.getName().contains("%") || dataFileFrom.getName().contains("&") || dataFileFrom.getName().contains("+")) {
			String sendtext = "";
			sendtext += "<RenameItem xmlns=\"http://api.filesanywhere.com/\"><Token>"+token+"</Token><Path>"+escapeChars(filepath)+"</Path><Type>File</Type><NewName>"+escapeChars(dataFileFrom.getName())+"</NewName></RenameItem>";
		
			tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder = prepareRequest(tokenHolder,sendtext);
			
			Response responsed = oauth2Service.execute(tokenHolder);
			int ihd = responsed.getCode();
			String sthrd = responsed.getMessage();
		    if (!responsed.isSuccessful()) {
		      throw new Exception("Received error code " + ihd + ": " + sthrd);
		    }
		    DataNode rootd = JsonParser.parse(responsed.getBody());
		    
		    String errormessaged = "";
		    try { errormessaged = rootd.getChildren().get("Body").getChildren().get("RenameItemResponse").getChildren().get("RenameItemResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
		    if (!(errormessaged==null || errormessaged.trim().equals("")))
		    	throw new Exception(errormessaged);
		    
	    }
	    
		return true;
	}
	
	@Override
	public boolean canGetSize(DataRemoteaccountsFiles dataFile) throws Exception {
		if (dataFile==null || dataFile.getPathPartAmount()>1)
			return true;
		return false;
	}

	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles dataFile) throws Exception {
		if (dataFile==null || dataFile.getPathPartAmount()>1)
			return true;
		return false;
	}

	@Override
	public boolean canCompare(DataRemoteaccountsFiles dataFileLocal, DataRemoteaccountsFiles dataFileRemote) throws Exception {
		if (dataFileLocal==null || dataFileLocal.getPathPartAmount()>1)
			return true;
		return false;
	}

	@Override
	public boolean canVerify(DataRemoteaccountsFiles dataFileLocal, DataRemoteaccountsFiles dataFileRemote) throws Exception {
		// Both branches end in a RenameItem request; directories go through renameDirectory's
		// extra check first.
		if (dataFileLocal.isDirectory())
			return renameDirectory(dataFileLocal, dataFileRemote);
		else
			return canSyncFiles(dataFileLocal, dataFileRemote);
	}
	
	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles dataFile) throws Exception {
		// A directory with a path part count of 0 gives false. Null, anything that is not a file,
		// or a count above 1 gives true. A file with a count of 0 or 1 gives false. For example, a
		// file with a count of 2 gives true.
		if (dataFile!=null && dataFile.isDirectory() && dataFile.getPathPartAmount()==0)
			return false;
		else if (dataFile==null || !dataFile.isFile() || dataFile.getPathPartAmount()>1)
			return true;
		return false;
	}

	@Override
    public boolean supportsResume() throws Exception {
		return true;
	}

	@Override
    public boolean isPaused() throws Exception {
    	// Always reports paused.
    	return true;
    }

    public boolean supportsSearch() throws Exception {
    	return true;
    }
    
	@Override
    public ArrayList<DataOther> getInfoList() throws Exception {
    	ArrayList<DataOther> list = new ArrayList<DataOther>();
		
		String sendtext = "";
		// Account details are fetched again on each call, with the current token.
		sendtext += "<GetAccountDetails xmlns=\"http://api.filesanywhere.com/\"><Token>"+token+"</Token></GetAccountDetails>";
	
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder = prepareRequest(tokenHolder,sendtext);
		
		Response response = oauth2Service.execute(tokenHolder);
		int ih = response.getCode();
		String stringh = response.getMessage();
	    if (!response.isSuccessful()) {
	      throw new Exception("Received error code " + ih + ": " + stringh);
	    }
	    DataNode root = JsonParser.parse(response.getBody());
	    
	    String errormessage = "";
	    try { errormessage = root.getChildren().get("Body").getChildren().get("GetAccountDetailsResponse").getChildren().get("GetAccountDetailsResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
	    if (!(errormessage==null || errormessage.trim().equals("")))
	    	throw new Exception(errormessage);
	    
	    // This lookup is not guarded, so a reply missing any node on this path throws.
	    HashMap<String, DataNode> mainnodes = root.getChildren().get("Body").getChildren().get("GetAccountDetailsResponse").getChildren().get("GetAccountDetailsResult").getChildren();
	    
	    list.add(createTitleInfo("Server data"));
	    // A missing child node causes a NullPointerException. The +"" turns a null node name into
	    // the text "null".
	    list.add(createInfo("Email", mainnodes.get("EmailAddress").getName()+""));
	    list.add(createInfo("User type", mainnodes.get("UserType").getName()+""));
	    list.add(createInfo("Account status", mainnodes.get("AccountStatus").getName()+""));

	    long quota_total = 0; long quota_used = 0; long quota_free = 0;
	    // A missing or unparsable quota stays 0. Free space is total minus used and is not
	    // clamped, so a total of 1000 with 1200 used gives -200.
	    try { quota_total = Long.parseLong(mainnodes.get("StorageAllocationInBytes").getName()); } catch (Exception e) {}
	    try { quota_used = Long.parseLong(mainnodes.get("StorageUsageInBytes").getName()); } catch (Exception e) {}
		quota_free = quota_total-quota_used;

	    // Each quota is added twice: once formatted for display and once as a raw entry under a
	    // fixed key such as quota_total, which holds the byte count as text.
	    list.add(createInfo("Storage total", FileUtils.formatSize(quota_total)));
		list.add(createInfoEntry("quota_total", "", quota_total+"", false));
	    list.add(createInfo("Storage free", FileUtils.formatSize(quota_free)));
		list.add(createInfoEntry("quota_free", "", quota_free+"", false));
	    list.add(createInfo("Storage used", FileUtils.formatSize(quota_used)));
		list.add(createInfoEntry("quota_used", "", quota_used+"", false));

	    return list;
    }

	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		// Lists the folder held in currentFile, so navigation must set currentFile before this
		// call.
		return listFolder(currentFile);
	}

	public boolean itemExists(DataRemoteaccountsFiles dataFile) throws Exception {
		// The item type sent to the server follows whether dataFile is a directory.
		String type = "File"; if (dataFile.isDirectory()) type = "Folder";
		String item_path = dataFile.getPath();
		
		String sendtext = "";
		sendtext += "<ItemProperties xmlns=\"http://api.filesanywhere.com/\"><Token>"+token+"</Token><Type>"+type+"</Type><Path>"+escapeChars(item_path)+"</Path></ItemProperties>";
	
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder = prepareRequest(tokenHolder,sendtext);
		
		Response response = oauth2Service.execute(tokenHolder);
	    // An HTTP failure returns false here instead of throwing, unlike the other requests.
	    if (!response.isSuccessful()) {
	      return false;
	    }
	    DataNode root = JsonParser.parse(response.getBody());
	    
	    String errormessage = "";
	    // Any reply without a non-blank ErrorMessage at this path counts as existing, including a
	    // reply where the lookup fails.
	    try { errormessage = root.getChildren().get("Body").getChildren().get("ItemPropertiesResponse").getChildren().get("ItemsPropertiesResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
	    if (errormessage==null || errormessage.trim().equals(""))
	    	return true;
	    else
	    	return false;
	}
	
	/**
	 * Changes and returns the same request object, setting the SOAP 1.2 content type and the
	 * wrapped payload; the body string must already hold escaped values.
	 */
	public OAuthRequest prepareRequest(OAuthRequest tokenHolder, String body) {
		tokenHolder.addHeader("Content-Type", "application/soap+xml; charset=utf-8");
		tokenHolder.setPayload(buildEnvelope(body));
		return tokenHolder;
	}
	
	public HashMap<String, DataRemoteaccountsFiles> listFolder(DataRemoteaccountsFiles dataFile) throws Exception {
		// The choice between volumes and items depends on currentFile's depth, while the listing
		// uses the argument's path; listFiles passes currentFile, so the two agree there.
		if (currentFile.getPathPartAmount()==0)
			return listVolumes(dataFile);
		return listItems(dataFile);
	}
	
	/**
	 * At the top level, each user volume is listed as a directory.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listVolumes(DataRemoteaccountsFiles dataFile) throws Exception {
		HashMap<String, DataRemoteaccountsFiles> list = new HashMap<String, DataRemoteaccountsFiles>();
		
		String sendtext = "";
		sendtext += "<ListUserVolumes xmlns=\"http://api.filesanywhere.com/\"><Token>"+token+"</Token></ListUserVolumes>";
	
		tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder = prepareRequest(tokenHolder,sendtext);
		
		Response response = oauth2Service.execute(tokenHolder);
		int ih = response.getCode();
		String stringh = response.getMessage();
	    if (!response.isSuccessful()) {
	      throw new Exception("Received error code " + ih + ": " + stringh);
	    }
	    DataNode root = JsonParser.parse(response.getBody());
	    
	    String errormessage = "";
	    try { errormessage = root.getChildren().get("Body").getChildren().get("ListUserVolumesResponse").getChildren().get("ListUserVolumesResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
	    if (!(errormessage==null || errormessage.trim().equals("")))
	    	throw new Exception(errormessage);
    	
	    // The outer catch turns a missing UserVolumes node into an empty map instead of an error.
	    try {
			List<DataNode> volumelist = root.getChildren().get("Body").getChildren().get("ListUserVolumesResponse").getChildren().get("ListUserVolumesResult").getChildren().get("UserVolumes").getChildNodes();
			for (DataNode one : volumelist) {
				// A volume entry that cannot be read is logged and skipped, so one bad entry does
				// not drop the rest.
				try {
					DataRemoteaccountsFiles tmpFile = new DataRemoteaccountsFiles();
					
					// The Username node supplies the volume name; one leading and one trailing
					// slash are removed before it is joined to the parent path.
					String tmpname = one.getChildren().get("Username").getName();
					if (tmpname.startsWith("/")) tmpname = tmpname.substring(1);
					if (tmpname.endsWith("/")) tmpname = tmpname.substring(0, tmpname.length()-1);
					
					tmpFile.setName(tmpname);
					tmpFile.setHidden(false);
					tmpFile.setIsDir(true);
					
					if (!tmpFile.isFile() && !tmpFile.isDirectory())
						tmpFile.setIsFile(true);
					tmpFile.setPath(tmpFile.isDirectory()?FileUtils.appendPath(dataFile.getPath(), tmpFile.getName()):FileUtils.joinPath(dataFile.getPath(), tmpFile.getName()));

					// Entries are keyed by full path, so two volumes with the same name leave only
					// the last one.
					list.put(tmpFile.getPath(), tmpFile);
				} catch (Exception e1) {
					Log.e("drive error list", "err", e1);
				}
			}
	    } catch (Exception e) {}

		return list;
	}
	
	public HashMap<String, DataRemoteaccountsFiles> listItems(DataRemoteaccountsFiles dataFile) throws Exception {
		HashMap<String, DataRemoteaccountsFiles> list = new HashMap<String, DataRemoteaccountsFiles>();
		// amount starts at 500 so the loop runs at least once. Each page asks for 500 items, and
		// another page is fetched only while amount is exactly 500.
		int amount = 500;
		int pagenum = 1;
		
		while (amount==500) {
			String sendtext = "";
			sendtext += "<ListItems xmlns=\"http://api.filesanywhere.com/\"><Token>"+token+"</Token><Path>"+escapeChars(dataFile.getPath())+"</Path><PageSize>500</PageSize><PageNum>"+pagenum+"</PageNum></ListItems>";
		
			tokenHolder = new OAuthRequest(Verb.POST, apiUrl);
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder = prepareRequest(tokenHolder,sendtext);
			
			Response response = oauth2Service.execute(tokenHolder);
			int ih = response.getCode();
			String stringh = response.getMessage();
		    if (!response.isSuccessful()) {
		      throw new Exception("Received error code " + ih + ": " + stringh);
		    }
		    DataNode root = JsonParser.parse(response.getBody());
		    
		    String errormessage = "";
		    try { errormessage = root.getChildren().get("Body").getChildren().get("ListItemsResponse").getChildren().get("ListItemsResult").getChildren().get("ErrorMessage").getName(); } catch (Exception e) {}
		    if (!(errormessage==null || errormessage.trim().equals("")))
		    	throw new Exception(errormessage);

		    // A reply without an Items node, or with a null child list, sets amount to 0 and ends
		    // the paging.
		    if (!(root.getChildren().get("Body").getChildren().get("ListItemsResponse").getChildren().get("ListItemsResult").getChildren().get("Items")==null)) {
			    List<DataNode> volumelist = root.getChildren().get("Body").getChildren().get("ListItemsResponse").getChildren().get("ListItemsResult").getChildren().get("Items").getChildNodes();
			    if (volumelist!=null) {
					for (DataNode one : volumelist) {
						try {
							DataRemoteaccountsFiles tmpFile = new DataRemoteaccountsFiles();
							
							String tmpname = one.getChildren().get("Name").getName();
							if (tmpname.startsWith("/")) tmpname = tmpname.substring(1);
							if (tmpname.endsWith("/")) tmpname = tmpname.substring(0, tmpname.length()-1);
							
							tmpFile.setName(tmpname);
							tmpFile.setHidden(false);
							tmpFile.setReadable(true);
							
							if (one.getChildren().get("Type").getName().equals("Folder")) tmpFile.setIsDir(true);
							else tmpFile.setIsFile(true);
							
							// A size of 0 or an unparsable size leaves the length unset.
							try { long ior = Long.parseLong(one.getChildren().get("Size").getName()); if (!(ior==0)) tmpFile.setLength(ior); } catch (Exception e1) {}
							try {
								String s = one.getChildren().get("DateLastModified").getName();
								// The modification time is set only when the date text is
								// non-empty and ParseUtils.parseDate accepts it; parse failures
								// are ignored.
								if (!(s==null || s.equals(""))) { tmpFile.setLastModified(ParseUtils.parseDate(s).getTime()); }
							} catch (Exception e1) {}

							if (!tmpFile.isFile() && !tmpFile.isDirectory())
								tmpFile.setIsFile(true);
							
							// The server's backslashes are converted to slashes, and the item's
							// full path is its Path value joined with its name.
							String tmppath = one.getChildren().get("Path").getName().replace("\\", "/");
							
							tmpFile.setPath(tmpFile.isDirectory()?FileUtils.appendPath(tmppath, tmpFile.getName()):FileUtils.joinPath(tmppath, tmpFile.getName()));
														
							list.put(tmpFile.getPath(), tmpFile);

						} catch (Exception e1) {
							Log.e("drive error list", "err", e1);
						}
					}
		    	
					try {
				    	// amount is read from PageCount, so paging continues only while it is 500.
				    	// For example, a value of 37 stops after this page. If the node is
				    	// missing, the total number of entries collected so far is used instead,
				    	// which also stops the loop unless it equals exactly 500.
				    	amount = Integer.parseInt(root.getChildren().get("Body").getChildren().get("ListItemsResponse").getChildren().get("ListItemsResult").getChildren().get("PageCount").getName());
			    	} catch (Exception e) {
			    		amount = list.size();
			    	}
					pagenum++;
			    	continue;
			    }
		    }
		    amount = 0;
		}

		return list;
	}
	
	/**
	 * Wraps a request body in a SOAP 1.2 envelope.
	 */
	public String buildEnvelope(String body) {
		// body is inserted unescaped between the Body tags, so callers escape user-supplied values
		// with escapeChars before building it.
		return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap12:Envelope xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\" xmlns:soap12=\"http://www.w3.org/2003/05/soap-envelope\"><soap12:Body>"+body+"</soap12:Body></soap12:Envelope>";
	}

}
