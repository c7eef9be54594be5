/*
 * Exposes Google Sites as a remote file tree for the sync client, talking to the Sites GData feeds
 * over OAuth 2.0 through a scribejava service built in the constructor. The root lists sites, the
 * first path part names a site and goes into every content URL, pages below it appear as
 * directories and attachments as files, and a page with inline XHTML content also shows a virtual
 * index.html file. Paths are mapped to server IDs by resolveFile and resolveById, which walk
 * listFiles level by level; the other operations then address entries by site name and ID. Every
 * request reuses the shared tokenHolder field in a fixed order: authenticate, build, apply
 * charset, add headers, sign with oauth2Token, execute, and throw on a non-success code.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;
import android.util.Log;

import com.github.scribejava.apis.GoogleApi20;
import com.github.scribejava.core.builder.ServiceBuilder;
import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.seldetra.synchronizeultimate.datatree.DataNode;
import com.seldetra.synchronizeultimate.datatree.JsonParser;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.interceptor.ProgressRequestBody;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.listener.ProgressListener;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Date;
import java.util.HashMap;

/**
 * Relies on the RemoteClient fields account, client, oauth2Service, oauth2Token, tokenHolder,
 * currentFile and initialized, and overwrites tokenHolder on every request, so calls on one
 * instance must not overlap.
 */
public class GoogleSitesStorage extends RemoteClient {
	
	/**
	 * OAuth redirect passed to the ServiceBuilder unless the account supplies its own callback.
	 */
	public static String callbackUrl = "com.seldetra.synchronizeultimate:/oauth2redirect/googlesites";
	/**
	 * Base of every request URL: "site/site" lists the sites, "content/site/<site>" is a site's
	 * content feed, "content/site/<site>/<id>" addresses one entry, and "?parent=<id>" lists an
	 * entry's children.
	 */
	public static String feedUrl = "https://sites.google.com/feeds/";
	public static String scopeUrl = "https://sites.google.com/feeds/";
	/**
	 * Default OAuth client credentials, used when the account does not enable its custom backend
	 * or leaves these fields empty.
	 */
	public static String clientId = "YOUR_CLIENT_ID";
	public static String clientSecret = "YOUR_CLIENT_SECRET";
	
	/**
	 * Name of the virtual file that stands for a page's inline XHTML content in listings,
	 * downloads and uploads.
	 */
	String indexFileName = "index.html";	
	
	/**
	 * Builds oauth2Service from the default or account-specific credentials; the service is needed
	 * by every later request.
	 */
	public GoogleSitesStorage(Context context, EventLogger el, DataRemoteaccounts entry) {
		super(context,el,entry);
		
		String tkey=clientId;
		String tsecret=clientSecret;
		String tscope=scopeUrl;
		String tcallback=callbackUrl;
		// With the custom backend flag set, each non-empty account field replaces its default on
		// its own, so an account can override only the scope, for example.
		if (account._api_custombackend1) {
			if (!account._api_key.equals(""))
				tkey=account._api_key;
			if (!account._api_secret.equals(""))
				tsecret=account._api_secret;
			if (!account._api_scope1.equals(""))
				tscope=account._api_scope1;
			if (!account._api_callback1.equals(""))
				tcallback=account._api_callback1;
		}
		
		ServiceBuilder factory = new ServiceBuilder(tkey);
		factory.apiKey(tkey);
		factory.apiSecret(tsecret);
		// An empty scope, possible only through a custom scope field, leaves the builder's scope
		// unset.
		if (!tscope.equals(""))
			factory.scope(tscope);
		factory.callback(tcallback);
		// Hands the shared client to scribejava so OAuth requests and executeRaw uploads use the
		// same HTTP client.
		factory.httpClient(client);
		oauth2Service = factory.build(GoogleApi20.instance());
		
	}
	
	
	
	
	/**
	 * Returns the first direct child of parsed whose value equals tag and, when attribute is
	 * non-empty, which carries that attribute; a null or empty attribute matches any child with
	 * the tag. Only one level is searched, and null comes back when nothing matches, which callers
	 * check before reading attributes.
	 */
	public DataNode findEntry(DataNode parsed, String tag, String attribute) {
		for (DataNode data : parsed.getChildNodes()) {
            if (data.getValue().equals(tag) && (attribute==null || attribute.equals("") || data.getAttributes().get(attribute)!=null) )
                return data;
        }
		return null;
	}
	
	@Override
    public boolean isAvailable() throws Exception {
    	// Closes the OAuth service and the HTTP client, swallowing any error from either, and
    	// reports true whatever happened.
    	try {oauth2Service.close();} catch (Exception e) {};
    	try {client.close();} catch (Exception e) {};
    	return true;
    }
	
	@Override
	public boolean initialize() throws Exception {
		// Authenticates and fetches the site list as a connectivity check; a non-success response
		// throws before initialized is set.
		authenticate();
		tokenHolder = new OAuthRequest(Verb.GET, feedUrl+"site/site");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addHeader("GData-Version", "1.4");
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int errorCode = response.getCode();
        String errorMsg = response.getMessage();
        if(!response.isSuccessful())
        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());
        
        // The parsed tree is not used; only the parse itself runs before the state changes.
        JsonParser.parse(response.getBody());
        
        initialized = true;
        return (isInitialized());
	}
	
	@Override
    public boolean shutdown() throws Exception {
		// Closes both clients, ignoring errors, and clears initialized so isInitialized reports
		// false until initialize runs again.
		try {oauth2Service.close();} catch (Exception e) {};
    	try {client.close();} catch (Exception e) {};
		initialized = false;
        return true;
    }
	
	@Override
	public boolean isInitialized() throws Exception {
		return initialized;
	}
	
	/**
	 * Checks existence by listing the parent directory and looking the file's path up among the
	 * listing keys, which are full paths.
	 */
	public boolean exists(DataRemoteaccountsFiles _file) throws Exception {
		try {
			DataRemoteaccountsFiles back = new DataRemoteaccountsFiles();
			back.setIsDir(true);
			back.setIsFile(false);
			// The parent is built as a directory so listFiles picks listSites or listFolder from
			// its path depth.
			back.updateFromPath(_file.getParent());
			HashMap<String, DataRemoteaccountsFiles> list = listFiles(resolveFile(back));
			if (list.containsKey(_file.getPath()))
				return true;
			return false;
		} catch (Exception e) {
			return false;
		}
    }

    @Override
    public boolean canRead(DataRemoteaccountsFiles path) throws Exception {
    	// Only directories are accepted; for them readability is the same as existence.
    	if (!path.isDirectory())
    		throw new Exception("Check error: Not a directory.");
        return (exists(path));
    }
    
    @Override
	public boolean canGetSize(DataRemoteaccountsFiles _file) throws Exception {
		// True for null and for paths deeper than a site: "/site/page" has 2 parts and returns
		// true, while "/site" (1 part) and the root (0) return false.
		if (_file == null || _file.getPathPartAmount()>1)
			return true;
		return false;
	}
    
    @Override
	public boolean requiresAuthentication() throws Exception {
		return true;
	}

    
    
    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles to) throws Exception {
    	DataRemoteaccountsFiles fileto = resolveFile(to);
    	
    	authenticate();
    	// Deletes the resolved entry; the URL needs both the site name from path part 1 and the
    	// entry ID, so an unresolvable path throws in resolveFile before any request is sent.
    	tokenHolder = new OAuthRequest(Verb.DELETE, feedUrl+"content/site/"+fileto.getPathPart(1)+"/"+fileto.getID());
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addHeader("GData-Version", "1.4");
		// "If-Match: *" makes the delete apply to the entry whatever its current version.
		tokenHolder.addHeader("If-Match", "*");
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        
        int errorCode = response.getCode();
        String errorMsg = response.getMessage();
        if(!response.isSuccessful())
        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());
        
        String getres = response.getBody();
        
        return true;
    }

    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles path) throws Exception {
        // Directories go through deleteDirectory, which checks the type again and ends at the same
        // DELETE request as files.
        if (path.isDirectory())
        	return (deleteDirectory(path));
        else
        	return (canCreateFile(path));
    }

    @Override
    public boolean canMoveFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
    	// Together the two checks return true only when from is null or is the root (0 parts) and
    	// not a file.
    	if (from != null && from.getPathPartAmount()>0) // nothing below the root can be moved
    		return false;
    	
    	if (from != null && from.isFile()) // files cannot be moved
    		return false;
    	
    	return true;
    }

    /**
     * Renames a page: the type check comes first, then the PUT in canSyncFiles does the work.
     */
    public boolean renameDirectory(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
    	if (!from.isDirectory())
    		throw new Exception("Rename error: Not a directory.");
    	return (canSyncFiles(from, to));
    }
    
    @Override
    public boolean canSyncFiles(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
    	// Renames the entry at from to to's name by reading the entry and writing it back with a
    	// PUT; only to.getName() is used from the target.
    	DataRemoteaccountsFiles fileto = resolveFile(from);
    	
    	DataRemoteaccountsFiles rfromparent = new DataRemoteaccountsFiles();
		rfromparent.setIsDir(true);
		rfromparent.setIsFile(false);
		rfromparent.updateFromPath(fileto.getParent());
		
    	// The parent is resolved as well, because the rewritten entry must repeat its parent link
    	// or it would lose its place under that page.
    	DataRemoteaccountsFiles fileto_parent = resolveFile(rfromparent);
    	
    	authenticate();
    	tokenHolder = new OAuthRequest(Verb.GET, feedUrl+"content/site/"+fileto.getPathPart(1)+"/"+fileto.getID());
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addHeader("GData-Version", "1.4");
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        
        int errorCode = response.getCode();
        String errorMsg = response.getMessage();
        if(!response.isSuccessful())
        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());
        
        String getres = response.getBody();
        
        DataNode parsed = JsonParser.parse(getres);
        
        // create body
		String bodypage = "";
		String bodypageName = "";
		// For a page, the existing XHTML content and title are kept and only sites:pageName takes
		// the new name; for an attachment, the title is replaced with the new name.
		if (fileto.isDirectory()) {
			// The offset 22 is the length of the opening tag "<content type='xhtml'>", so the
			// substring starts at the first character of the inner markup; the next line cuts at
			// the closing tag.
			getres = getres.substring(getres.indexOf("<content type='xhtml'>")+22, getres.length());
			getres = getres.substring(0, getres.indexOf("</content>")).trim();
			bodypage = "<content type=\"xhtml\">"+getres+"</content>";
			bodypage+="<title>"+parsed.getChildren().get("title").getName()+"</title>";
			bodypageName = "<sites:pageName>"+to.getName()+"</sites:pageName>";
		} else {
			bodypage="<title>"+to.getName()+"</title>";
		}
		
		String bodytest = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:sites=\"http://schemas.google.com/sites/2008\">";
		
		// find category/label
		DataNode samp = findEntry(parsed, "category", "label");
		if (samp!=null) {
			bodytest = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:sites=\"http://schemas.google.com/sites/2008\">" +
					"<category scheme=\""+samp.getAttributes().get("scheme")+"\" term=\""+samp.getAttributes().get("term")+"\" label=\""+samp.getAttributes().get("label")+"\"/>";
		}

        
        // update page
		String catpartid = "";
		// The parent link is added only when the parent resolves to a page ID; a site resolves to
		// ID "0" from listSites, so renaming "/site/a" adds no link while renaming "/site/a/b"
		// links to the ID of "/site/a".
		if (!fileto_parent.getID().equals("") && !fileto_parent.getID().equals("0"))
			catpartid = "<link rel=\"http://schemas.google.com/sites/2008#parent\" type=\"application/atom+xml\" " +
					"href=\""+feedUrl+"content/site/"+fileto_parent.getPathPart(1)+"/"+fileto_parent.getID()+"\"/>";		
        
    	authenticate();
		tokenHolder = new OAuthRequest(Verb.PUT, feedUrl+"content/site/"+fileto.getPathPart(1)+"/"+fileto.getID());
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addHeader("GData-Version", "1.4");
		tokenHolder.addHeader("If-Match", "*");
		tokenHolder.addHeader("Content-Type", "application/atom+xml");
		// The payload is assembled as entry header and category, content or title, pageName,
		// parent link, then the closing tag.
		tokenHolder.setPayload(bodytest+bodypage+bodypageName+catpartid+"</entry>");
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        response = oauth2Service.execute(tokenHolder);
        
        errorCode = response.getCode();
        errorMsg = response.getMessage();
        if(!response.isSuccessful())
        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());
        
        String createres = response.getBody();
        
        parsed = JsonParser.parse(createres);
        
        
        
        return true;
    }
    
    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
    	// Lists the directory held in currentFile, resolving its ID first when it has none.
    	return listFiles(resolveFile(currentFile));
    }
    
    public DataRemoteaccountsFiles resolveFile(DataRemoteaccountsFiles to) throws Exception {
    	// An entry that already carries an ID is returned unchanged; only an empty ID triggers the
    	// path walk in resolveById.
    	if (!to.getID().equals(""))
    		return to;
    	else
    		return resolveById(to);
    }

    public DataRemoteaccountsFiles resolveById(DataRemoteaccountsFiles object) throws Exception {
        // Finds the entry for a path by listing each ancestor in turn and returning the listed
        // entry for the full path, which carries the server ID.
        int partAmount = object.getPathPartAmount();
        String objectPath = object.getPath();
        // The root has no ID to look up and is returned as is.
        if (partAmount == 0)
            return object;
        
        DataRemoteaccountsFiles object_go = object;

        // For "/site/a/b" (3 parts): i=1 lists the root and finds "/site", i=2 lists "/site" and
        // finds "/site/a", i=3 lists "/site/a" and returns the entry for "/site/a/b".
        for (int i = 1; i <= partAmount; i++) {
            String folderPath = FileUtils.getPathPrefix(objectPath, i);
            String folderPathParent = FileUtils.getPathPrefix(objectPath, i-1);
            
            // The clone starts from the entry found at the previous level and is re-pointed at the
            // parent prefix; listFolder then queries that level's children by the clone's ID.
            DataRemoteaccountsFiles copyDir = (DataRemoteaccountsFiles) object_go.clone();
            copyDir.updateFromPath(folderPathParent);
            
            HashMap<String, DataRemoteaccountsFiles> files = listFiles(copyDir);
            // An empty listing and a missing prefix both throw, with "(1)" and "(2)" telling the
            // two cases apart in the message.
            if (files.size() == 0)
                throw new Exception("Couldn't find ID for folder (1): "+objectPath+"");
            DataRemoteaccountsFiles folder = files.get(folderPath);
            if (folder == null)
                throw new Exception("Couldn't find ID for folder (2): "+objectPath);
            if (i >= partAmount) {
                return (object_go = folder);
            }
            object_go = folder;
        }
        throw new Exception("Couldn't find ID for object, ended unexpectedly: "+objectPath);
    }

    public boolean deleteDirectory(DataRemoteaccountsFiles from) throws Exception {
    	// Rejects non-directories, then deletes the page with the same DELETE request used for
    	// files; what the server does with child pages is not handled here.
    	if (!from.isDirectory())
    		throw new Exception("Delete error: Not a directory.");
    	return (canCreateFile(from));
    }
    
    /**
     * Builds the root listing, one directory per site entry in the site feed, keyed by full path.
     */
    public HashMap<String, DataRemoteaccountsFiles> listSites(DataRemoteaccountsFiles from) throws Exception {
    	HashMap<String, DataRemoteaccountsFiles> dataretu = new HashMap<String, DataRemoteaccountsFiles>();
    	
    	authenticate();
		
		
		tokenHolder = new OAuthRequest(Verb.GET, feedUrl+"site/site");
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addHeader("GData-Version", "1.4");
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        int errorCode = response.getCode();
        String errorMsg = response.getMessage();
        if(!response.isSuccessful())
        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());
        
        DataNode parsed = JsonParser.parse(response.getBody());
        
        
        
        
		for (DataNode data : parsed.getChildNodes()) {
			try {
				if (!data.getValue().equals("entry"))
					continue;
				DataRemoteaccountsFiles dfile = new DataRemoteaccountsFiles();
				
				dfile.setName(data.getChildren().get("siteName").getName());
				// Sites get ID "0", which listFolder sends as the parent so a site lists its
				// top-level pages, and which the parent-link checks elsewhere treat as no page.
				dfile.setID("0");
				dfile.setIsDir(true);
				
				try {dfile.setLastModified(ParseUtils.parseDate(data.getChildren().get("updated").getName()).getTime());} catch (Exception e) {}
				if (!dfile.isFile() && !dfile.isDirectory())
					dfile.setIsFile(true);
				// Directories and files get their paths from appendPath and joinPath respectively;
				// the result is the map key that exists and resolveById look up.
				dfile.setPath(dfile.isDirectory() ? FileUtils.appendPath(from.getPath(), dfile.getName()) : FileUtils.joinPath(from.getPath(), dfile.getName()));
				dataretu.put(dfile.getPath(),dfile);
			} catch (Exception e) {
				Log.e("drive error list", "err", e);
			}
		}
		return dataretu;
    }

    @Override
    public boolean supportsResume() throws Exception {
        return true;
    }

    /**
     * Creates a directory by posting a new webpage entry whose content is a fixed placeholder div.
     */
    @Override
    public boolean canWrite2(DataRemoteaccountsFiles path) throws Exception {
    	if (!path.isDirectory())
    		throw new Exception("Create directory error: Not a directory.");
    	String body = "<entry xmlns=\"http://www.w3.org/2005/Atom\">"+
    		"<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/sites/2008#webpage\" label=\"webpage\"/>"+
    		"<title>"+path.getName()+"</title>"+
            "<content type=\"xhtml\">"+
            "<div xmlns=\"http://www.w3.org/1999/xhtml\">HTML body goes here</div>"+
            "</content>"+
            "</entry>";
    	// A 2-part path such as "/site/page" becomes a top-level page of the site, so no parent
    	// link is sent.
    	if (path.getPathPartAmount()==2) {
    		// create a new page
    		authenticate();
			tokenHolder = new OAuthRequest(Verb.POST, feedUrl+"content/site/"+path.getPathPart(1));
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addHeader("GData-Version", "1.4");
			tokenHolder.addHeader("Content-Type", "application/atom+xml");
			tokenHolder.setPayload(body);
	        oauth2Service.signRequest(oauth2Token, tokenHolder);
	        Response response = oauth2Service.execute(tokenHolder);
	        
	        int errorCode = response.getCode();
	        String errorMsg = response.getMessage();
	        if(!response.isSuccessful())
	        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());
	        
	        String createres = response.getBody();
	        
	        DataNode parsed = JsonParser.parse(createres);
    	} else {
    		// create a new directory
    		DataRemoteaccountsFiles parent = new DataRemoteaccountsFiles();
			parent.setIsDir(true);
			parent.setIsFile(false);
			parent.updateFromPath(path.getParent());
			
    		// Deeper paths resolve their parent page first, because its ID goes into the parent
    		// link of the new entry.
    		DataRemoteaccountsFiles fileto = resolveFile(parent);
    		
    		String body2 = "<entry xmlns=\"http://www.w3.org/2005/Atom\">"+
		    		"<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/sites/2008#webpage\" label=\"webpage\"/>"+
		    		"<link rel=\"http://schemas.google.com/sites/2008#parent\" type=\"application/atom+xml\" href=\""+feedUrl+"content/site/"+path.getPathPart(1)+"/"+fileto.getID()+"\"/>"+
		    		"<title>"+path.getName()+"</title>"+
		            "<content type=\"xhtml\">"+
		            "<div xmlns=\"http://www.w3.org/1999/xhtml\">HTML body goes here</div>"+
		            "</content>"+
		            "</entry>";
		    		
    		authenticate();
	    	tokenHolder = new OAuthRequest(Verb.POST, feedUrl+"content/site/"+path.getPathPart(1));
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addHeader("GData-Version", "1.4");
			tokenHolder.addHeader("Content-Type", "application/atom+xml");
			tokenHolder.setPayload(body2);
	        oauth2Service.signRequest(oauth2Token, tokenHolder);
	        Response response = oauth2Service.execute(tokenHolder);
        
	        int errorCode = response.getCode();
	        String errorMsg = response.getMessage();
	        if(!response.isSuccessful())
	        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());
	        
	        String getres = response.getBody();
	        
	        DataNode parsed = JsonParser.parse(getres);
	        
    	}
    	
		return true;
       	
    }

    
    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles path) throws Exception {
        return true;
    }

    @Override
    public boolean canSetTimes(DataRemoteaccountsFiles path) throws Exception {
        // Same depth rule as canGetSize: true for null and for anything below a site.
        if (path == null || path.getPathPartAmount()>1)
        	return true;
        return false;
    }

        

    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
    	// Downloads from to the local path in to; only files are accepted.
    	if (!from.isFile())
    		throw new Exception("Download error: Not a file.");
    	
    	// check if we need the main page or an attachment
    	if (from.getPathPartAmount()>2 && from.getName().equals(indexFileName)) {
    		DataRemoteaccountsFiles rfromparent = new DataRemoteaccountsFiles();
    		rfromparent.setIsDir(true);
    		rfromparent.setIsFile(false);
    		rfromparent.updateFromPath(from.getParent());
    		DataRemoteaccountsFiles fileto_parent = resolveFile(rfromparent);
    		
	        authenticate();
	    	tokenHolder = new OAuthRequest(Verb.GET, feedUrl+"content/site/"+fileto_parent.getPathPart(1)+"/"+fileto_parent.getID());
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addHeader("GData-Version", "1.4");
	        oauth2Service.signRequest(oauth2Token, tokenHolder);
	        Response response = oauth2Service.execute(tokenHolder);
	        
	        int errorCode = response.getCode();
	        String errorMsg = response.getMessage();
	        if(!response.isSuccessful())
	        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());
	        
	        String getres = response.getBody();
	        DataNode parsed = JsonParser.parse(getres);

	    	// Content without a src attribute is inline XHTML; its inner markup is written as a
	    	// text file and the method returns. Content with src falls through to the attachment
	    	// download below.
	    	if (parsed.getChildren().get("content").getAttributes().get("src")==null) {
	    		getres = getres.substring(getres.indexOf("<content type='xhtml'>")+22, getres.length());
				getres = getres.substring(0, getres.indexOf("</content>")).trim();
				// Creates the local parent directories before writing, since the target folder may
				// not exist yet.
				File newFile = new File(to.getParent());
				if (!newFile.exists())
					newFile.mkdirs();
				FileUtils.writeTextFile(to.getPath(), getres);
				return true;
	    	}
    	}

    	// Attachment path: read the entry to get its content src URL, then fetch that URL as a
    	// second signed request.
    	DataRemoteaccountsFiles fileto = resolveFile(from);
    	
    	authenticate();
    	tokenHolder = new OAuthRequest(Verb.GET, feedUrl+"content/site/"+fileto.getPathPart(1)+"/"+fileto.getID());
		ParseUtils.applyCharset(this, tokenHolder);
		tokenHolder.addHeader("GData-Version", "1.4");
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        Response response = oauth2Service.execute(tokenHolder);
        
        int errorCode = response.getCode();
        String errorMsg = response.getMessage();
        if(!response.isSuccessful())
        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());
        
        String getres = response.getBody();
        
        DataNode parsed = JsonParser.parse(getres);
        
        // Only a content child carrying src gives a download URL; without one there is nothing to
        // fetch and the method throws.
        DataNode samp = findEntry(parsed, "content", "src");
        if (samp==null)
        	throw new Exception("Source not found.");
        
        String downurl = samp.getAttributes().get("src");
        
        authenticate();
    	tokenHolder = new OAuthRequest(Verb.GET, downurl);
		ParseUtils.applyCharset(this, tokenHolder);
        oauth2Service.signRequest(oauth2Token, tokenHolder);
        response = oauth2Service.execute(tokenHolder);
        
        errorCode = response.getCode();
        errorMsg = response.getMessage();
        if(!response.isSuccessful())
        	throw new Exception("Received error code "+errorCode+": "+errorMsg);

		FileOutputStream fos = new FileOutputStream(to.getPath());
        InputStream ist = response.getStream();
        // The response stream is copied to the local file in chunks of up to 1024 bytes.
        byte[] buffer = new byte[1024];
        int len;
        
        if (hasListener()) {
			long secondsFrom=new Date().getTime();
			// to.length() serves as the total for progress reports; now counts bytes written so
			// far.
			long max=to.length();
			long now=0;
			
			reportFinishTime();
			while ((len = ist.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
				now=now+len;
				// Progress is reported at most about once every 2000 ms, measured from the last
				// report, to limit listener calls.
				if((new Date().getTime()-2000L)>secondsFrom){
					reportProgress(now,max);
					secondsFrom = new Date().getTime();
				}
			}
			// After the loop the elapsed time and a final 100 percent report are sent using the
			// same total.
			reportElapsed(max);
			reportProgress(max,max);
		} else {
			reportFinishTime();
			while ((len = ist.read(buffer)) != -1) {
				fos.write(buffer, 0, len);
			}
			reportElapsed(to.length());
		}
		
		// Each close step is wrapped separately so a failure in one still lets the others run.
		try {
			ist.close();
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
    
    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles local, DataRemoteaccountsFiles remote) throws Exception {
    	return true;
    }
    
    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles from) throws Exception {
    	// Uploads the local file from into the remote directory held in currentFile; only files
    	// are accepted.
    	if (!from.isFile())
    		throw new Exception("Upload error: Not a file.");
    	
    	// The target is currentFile, not a path derived from from, so the caller must set the
    	// current directory before uploading.
    	DataRemoteaccountsFiles fileto = resolveFile(currentFile);
    	
    	// check if we need the main page or an attachment
    	if (fileto.getPathPartAmount()>1 && from.getName().equals(indexFileName)) {
    		DataRemoteaccountsFiles rfromparent = new DataRemoteaccountsFiles();
    		rfromparent.setIsDir(true);
    		rfromparent.setIsFile(false);
    		rfromparent.updateFromPath(fileto.getParent());
    		// The parent of the target page is resolved so the PUT can repeat the page's parent
    		// link.
    		DataRemoteaccountsFiles fileto_parent = resolveFile(rfromparent);
    		
	        authenticate();
	    	tokenHolder = new OAuthRequest(Verb.GET, feedUrl+"content/site/"+fileto.getPathPart(1)+"/"+fileto.getID());
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addHeader("GData-Version", "1.4");
	        oauth2Service.signRequest(oauth2Token, tokenHolder);
	        Response response = oauth2Service.execute(tokenHolder);
	        
	        int errorCode = response.getCode();
	        String errorMsg = response.getMessage();
	        if(!response.isSuccessful())
	        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());
	        
	        DataNode parsed = JsonParser.parse(response.getBody());
	        
	        // The page is read first so its category, title and pageName can be carried into the
	        // replacement entry.
	        DataNode cat = findEntry(parsed, "category", "label");
	        
	        String contentn = FileUtils.readTextFile(from.getPath());
	        // Line breaks are removed from the local HTML before it is embedded as the entry's
	        // XHTML content.
	        contentn = contentn.replace("\n", "");
	        contentn = contentn.replace("\r", "");
	        
	        String body = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:sites=\"http://schemas.google.com/sites/2008\">";
	        if (cat!=null)
	        	body = "<entry xmlns=\"http://www.w3.org/2005/Atom\" xmlns:sites=\"http://schemas.google.com/sites/2008\">" +
	        	"<category scheme=\""+cat.getAttributes().get("scheme")+"\" term=\""+cat.getAttributes().get("term")+"\" label=\""+cat.getAttributes().get("label")+"\"/>";
	        
	        // post the html
	        body += "<content type=\"xhtml\">"+contentn+"</content>";
	        
	        // Title and pageName are copied only when the current entry has them, so the update
	        // keeps the page's existing names.
	        if (parsed.getChildren().get("title")!=null)
	        	body += "<title>"+parsed.getChildren().get("title").getName()+"</title>";
	        if (parsed.getChildren().get("pageName")!=null)
	        	body += "<sites:pageName>"+parsed.getChildren().get("pageName").getName()+"</sites:pageName>";
		        
	        // As in canSyncFiles, a parent with ID "" or "0" (a site) produces no parent link.
	        if (!fileto_parent.getID().equals("") && !fileto_parent.getID().equals("0"))
	        	body += "<link rel=\"http://schemas.google.com/sites/2008#parent\" type=\"application/atom+xml\" " +
	        			"href=\""+feedUrl+"content/site/"+fileto_parent.getPathPart(1)+"/"+fileto_parent.getID()+"\"/>";
		        
	        body +=  "</entry>";
	        		
	        authenticate();
	    	tokenHolder = new OAuthRequest(Verb.PUT, feedUrl+"content/site/"+fileto.getPathPart(1)+"/"+fileto.getID());
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addHeader("GData-Version", "1.4");
			tokenHolder.addHeader("If-Match", "*");
			tokenHolder.addHeader("Content-Type", "application/atom+xml");
			tokenHolder.setPayload(body);
	        oauth2Service.signRequest(oauth2Token, tokenHolder);
	        response = oauth2Service.execute(tokenHolder);
	        
	        errorCode = response.getCode();
	        errorMsg = response.getMessage();
	        if(!response.isSuccessful())
	        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());
	        
	        parsed = JsonParser.parse(response.getBody());
	        
    		
    	} else {
        		authenticate();
        		// Other files are posted to the site's content feed as an attachment whose parent
        		// is the current page.
        		tokenHolder = new OAuthRequest(Verb.POST, feedUrl+"content/site/"+fileto.getPathPart(1));
    			ParseUtils.applyCharset(this, tokenHolder);
    			tokenHolder.addHeader("GData-Version", "1.4");
    			
    			MultipartBody.Builder mpbb = new MultipartBody.Builder();
    			mpbb.setType(MultipartBody.FORM);
    			// The "data" part carries the Atom metadata: attachment kind, parent page link,
    			// and the file name as title and summary.
    			mpbb.addFormDataPart("data", "<entry xmlns=\"http://www.w3.org/2005/Atom\">"+
    					"<category scheme=\"http://schemas.google.com/g/2005#kind\" term=\"http://schemas.google.com/sites/2008#attachment\" label=\"attachment\"/>"+
    					"<link rel=\"http://schemas.google.com/sites/2008#parent\" type=\"application/atom+xml\" " +
    					"href=\"https://sites.google.com/feeds/content/site/"+fileto.getPathPart(1)+"/"+fileto.getID()+"\"/>"+
    					"<title>"+from.getName()+"</title>"+
    							"<summary>"+from.getName()+"</summary>"+
    					"</entry>");

    			File file = new File(from.getPath());
    			// The "file" part streams the local file with a MIME type derived from its path.
    			mpbb.addFormDataPart("file", from.getName(),
    			    RequestBody.create(MediaType.parse(getMimeType(from.getPath())), file));
    			
    			MultipartBody bodyt = mpbb.build();
    			// Wrapping the multipart body lets progressListener follow the upload as bytes are
    			// written.
    			ProgressRequestBody body = new ProgressRequestBody(bodyt, progressListener);

    			// Signing first puts the OAuth token on tokenHolder; its headers and complete URL
    			// are then handed to executeRaw, which sends the multipart body.
    			oauth2Service.signRequest(oauth2Token, tokenHolder);
    	        
    	        reportStartTime();
    	        Response response = executeRaw(getAppId(), tokenHolder.getHeaders(), tokenHolder.getVerb(), tokenHolder.getCompleteUrl(), body);
    	        // The listener is detached from the body once the request returns, before the end
    	        // of the upload is reported.
    	        body.setProgressListener((ProgressListener) null);
    	        reportEnd(from.length());
    	        
    	        int errorCode = response.getCode();
    	        String errorMsg = response.getMessage();
    	        if(!response.isSuccessful())
    	        	throw new Exception("Received error code "+errorCode+": "+errorMsg+"->"+response.getBody());
    	        	
    	     	DataNode file_from = JsonParser.parse(response.getBody());
        }
    	
    	return true;
    }
  	
  	@Override
    public boolean canCreateLink(DataRemoteaccountsFiles from) throws Exception {
    	// False for the root directory and for files at the root or site level; true for
    	// everything else, including null.
    	if (from != null && from.isDirectory() && from.getPathPartAmount() == 0)
    		return false;
    	if (from != null && from.isFile() && from.getPathPartAmount() <= 1)
    		return false;
    	return true;
    }
    
    @Override
    public boolean canVerify(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
    	// Directories are renamed through renameDirectory, files straight through canSyncFiles;
    	// both end in the same read-then-PUT.
    	if (from.isDirectory())
    		return (renameDirectory(from, to));
    	else
    		return (canSyncFiles(from, to));
    }
    
    @Override
	public boolean canEditFile(DataRemoteaccountsFiles from) throws Exception {
		return true;
	}
    
    /**
     * Depth 0 lists sites; any deeper path lists a folder by its ID, so from must already be
     * resolved.
     */
    public HashMap<String, DataRemoteaccountsFiles> listFiles(DataRemoteaccountsFiles from) throws Exception {
    	if (from.getPathPartAmount()==0)
    		return listSites(from);
    	else
    		return listFolder(from);
    }

		/**
		 * Lists the children of a site or page by ID, then adds the virtual index.html when the
		 * page itself holds inline content.
		 */
		public HashMap<String, DataRemoteaccountsFiles> listFolder(DataRemoteaccountsFiles from) throws Exception {
			HashMap<String, DataRemoteaccountsFiles> dataretu = new HashMap<String, DataRemoteaccountsFiles>();
		        
	        authenticate();
			
			String use_m_listfolder = ">"+feedUrl+"content/site/"+from.getPathPart(1)+"?parent="+from.getID()+"<";
			
			// The query uses from's ID as parent, so for a site (ID "0") it returns the site's
			// top-level entries.
			tokenHolder = new OAuthRequest(Verb.GET, feedUrl+"content/site/"+from.getPathPart(1)+"?parent="+from.getID());
			ParseUtils.applyCharset(this, tokenHolder);
			tokenHolder.addHeader("GData-Version", "1.4");
	        oauth2Service.signRequest(oauth2Token, tokenHolder);
	        Response response = oauth2Service.execute(tokenHolder);
	        int errorCode = response.getCode();
	        String errorMsg = response.getMessage();
	        if(!response.isSuccessful())
	        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());
	        
	        DataNode parsed = JsonParser.parse(response.getBody());
	        
	        DataNode samp;
	        
			for (DataNode data : parsed.getChildNodes()) {
				try {
					if (!data.getValue().equals("entry"))
						continue;
	
					// find and check category
					String obje = "";
					// Entries without a labelled category are skipped, because the label decides
					// between file and directory.
					samp = findEntry(data, "category", "label");
					if (samp==null)
						continue;
					
					obje = samp.getAttributes().get("label");
						
					DataRemoteaccountsFiles dfile = new DataRemoteaccountsFiles();
					
					// name from pageName, falling back to title
					String getname = ""; 
					// The name comes from pageName, falling back to title; an entry with neither,
					// or with only blank values, is left out.
					if (getname.trim().equals("")) {
						try { 
							getname = data.getChildren().get("pageName").getName();
						} catch (Exception e) {
						}
					}
					if (getname.trim().equals("")) {
						try { 
							getname = data.getChildren().get("title").getName();
						} catch (Exception e) {
						}
					}
					if (getname.trim().equals("")) {
						continue;
					}
					dfile.setName(getname);
					
					// The ID is the last "/"-separated segment of the entry's id element, so an id
					// ending in "/abc" gives "abc".
					String[] lid = data.getChildren().get("id").getName().split("/");			
					dfile.setID(lid[lid.length-1]);
					
					// Only the "attachment" label gives a file; every other label, webpage
					// included, is listed as a directory.
					if (obje.equals("attachment"))
						dfile.setIsFile(true);
					else
						dfile.setIsDir(true);
					
					try {dfile.setLastModified(ParseUtils.parseDate(data.getChildren().get("updated").getName()).getTime());} catch (Exception e) {}
					try {dfile.setCreatedTime(ParseUtils.parseDate(data.getChildren().get("published").getName()).getTime());} catch (Exception e) {}
					if (!dfile.isFile() && !dfile.isDirectory())
						dfile.setIsFile(true);
					dfile.setPath(dfile.isDirectory() ? FileUtils.appendPath(from.getPath(), dfile.getName()) : FileUtils.joinPath(from.getPath(), dfile.getName()));
					dataretu.put(dfile.getPath(),dfile);
				} catch (Exception e) {
					Log.e("drive error list", "err", e);
				}
			}
			
			// if we have an ID, check if there is a content page
			try {
				// Site-level listings (ID "0") and unresolved entries skip this step; only a real
				// page is fetched to check its own content.
				if (!from.getID().equals("") && !from.getID().equals("0")) {
						authenticate();
				    	tokenHolder = new OAuthRequest(Verb.GET, feedUrl+"content/site/"+from.getPathPart(1)+"/"+from.getID());
						ParseUtils.applyCharset(this, tokenHolder);
						tokenHolder.addHeader("GData-Version", "1.4");
				        oauth2Service.signRequest(oauth2Token, tokenHolder);
				        response = oauth2Service.execute(tokenHolder);
				        
				        errorCode = response.getCode();
				        errorMsg = response.getMessage();
				        if(!response.isSuccessful())
				        	throw new Exception("Received error code "+errorCode+": "+errorMsg+": "+response.getBody());

				        String getres = response.getBody();
				        parsed = JsonParser.parse(getres);
				        
				        // Inline content (no src) is cut out between the content tags, using the
				        // same 22-character opening-tag offset as the other readers.
				        if (parsed.getChildren().get("content").getAttributes().get("src")==null) {
					    		String body = getres;
					    		body = body.substring(body.indexOf("<content type='xhtml'>")+22, body.length());
					    		body = body.substring(0, body.indexOf("</content>")).trim();
					    		
					    		DataRemoteaccountsFiles dfile = new DataRemoteaccountsFiles();
					    		dfile.setName(indexFileName);
					    		String[] lid = parsed.getChildren().get("id").getName().split("/");			
								dfile.setID(lid[lid.length-1]);
								
								dfile.setIsFile(true);
					    		
					    		try {dfile.setLastModified(ParseUtils.parseDate(parsed.getChildren().get("updated").getName()).getTime());} catch (Exception e) {}
								try {dfile.setCreatedTime(ParseUtils.parseDate(parsed.getChildren().get("published").getName()).getTime());} catch (Exception e) {}
								// The reported length counts characters of the trimmed inner
								// markup, not bytes.
								try {dfile.setLength(body.length());} catch (Exception e) {}
								if (!dfile.isFile() && !dfile.isDirectory())
									dfile.setIsFile(true);
								dfile.setPath(dfile.isDirectory() ? FileUtils.appendPath(from.getPath(), dfile.getName()) : FileUtils.joinPath(from.getPath(), dfile.getName()));
						
								// Empty inline content adds no index.html entry.
								if (!body.equals(""))
									dataretu.put(dfile.getPath(),dfile);
				        }
				}
			} catch (Exception e) {
				Log.e("drive error list", "err", e);
			}
			return dataretu;
		}

		@Override
		public boolean canCompare(DataRemoteaccountsFiles parent, DataRemoteaccountsFiles file) throws Exception {
			// Same depth rule as canGetSize and canSetTimes: true for null and for paths below a
			// site, false for the root and site levels.
			if (parent == null || parent.getPathPartAmount()>1)
				return true;
			return false;
		}
}
