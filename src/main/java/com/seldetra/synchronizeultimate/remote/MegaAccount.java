/*
 * Connects to an encrypted cloud storage API and exposes its node tree as remote files. initialize
 * logs in: it derives a password key, decrypts the master key and an RSA private key, and recovers
 * the session id that sendRequest appends to every later command URL. loadNodes fetches the whole
 * tree once into fileCache, gathering share keys first so parseNodeKeys can decrypt each node key,
 * and resolvePath walks that cache prefix by prefix to find ids. Downloads and chunked uploads use
 * AES in counter mode with per-file keys, and an upload's CBC-MAC, computed on a background
 * thread, is folded into its node key.
 */
package com.seldetra.synchronizeultimate.remote;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.interceptor.ParseUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.Md5Utils;
import com.seldetra.synchronizeultimate.remote.mega.MegaCrypto;
import com.seldetra.synchronizeultimate.settings.AppSettings;

import com.github.scribejava.core.model.OAuthRequest;
import com.github.scribejava.core.model.Response;
import com.github.scribejava.core.model.Verb;
import com.github.scribejava.core.builder.ServiceBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.RSAPrivateKeySpec;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Instance state is per account: the keys, session id and node cache filled by initialize and
 * loadNodes are reused by every file operation on this object.
 */
@SuppressLint("DefaultLocale")
public class MegaAccount extends RemoteClient {
	
    /**
     * Base address of the command API; sendRequest builds each request URL from apiRequestUrl,
     * which starts as this value, by appending the request counter and the session id.
     */
    public static String API_URL = "https://g.api.mega.co.nz";
    public static String apiRequestUrl = API_URL+"";
    
    //Old 8 bit charset:
    public static String charsetLatin1 = "ISO-8859-1";
    //Utf-8 charset:
    public static String charsetUtf8 = "UTF-8";
    
    /**
     * Source file of the upload in progress, kept in a field so shutdown and isAvailable can close
     * it while canRefreshFile is still reading chunks.
     */
    RandomAccessFile uploadFile = null;
    /**
     * Cleared by shutdown and isAvailable; the upload loop checks it before each chunk and the
     * CBC-MAC wait loop checks it on every poll, so clearing it ends an upload with an exception.
     */
    public boolean running = true;
    /**
     * Result of the background CBC-MAC thread started by canRefreshFile; reset to null before each
     * upload so a failed calculation can be detected after the wait.
     */
    public long[] cbcMac;
    /**
     * True while the background MAC thread runs; it is set back to false on success and on failure
     * alike, so the wait loop in canRefreshFile ends in both cases.
     */
    public boolean macCalculating=false;
    
	public MegaAccount(Context ctx, EventLogger logger, DataRemoteaccounts account) {
		super(ctx, logger, account);
		
		Random random = new Random();
		// Starts the request counter at a random value below 0x3fffffff; sendRequest appends it to
		// each URL and increments it per attempt, so consecutive requests carry distinct sequence
		// numbers.
		requestCounter=random.nextInt(0x3fffffff);
		// Random ten-character id sent along with the commands that change nodes or contacts.
		clientId=MegaCrypto.randomString(10);
		running=true;

        // Builds the scribejava service over the inherited HTTP client, so sendRequest and
        // downloads go through the same client that shutdown and isAvailable later close.
        ServiceBuilder cf = new ServiceBuilder("empty");
        cf.apiKey("empty");
        cf.httpClient(client);
		oauth2Service = cf.build(AppSettings.getServiceApi());
	}
	
	/**
	 * Retry budgets for the recursive retries in initialize and sendRequest; each is reset to 1
	 * after a success. prefixRetries is shared by both old-Android retry checks in initialize.
	 */
	int sidRetries = 1;
    int prefixRetries = 1;
    int postRetries = 1;
	
    /**
     * Master key decrypted at login; it decrypts node keys and share keys, and encrypts the keys
     * of new, copied and renamed nodes.
     */
    long[] masterKey;
    int requestCounter = 0;
    /**
     * Session id; empty until login completes, and while it is empty sendRequest leaves it out of
     * the URL, which is how the login request itself is sent.
     */
    String sid="";
    String clientId = "";
    String userHandle = "";
    /**
     * Derived from the password once per object, and across runs through the stored settings,
     * because prepareKey is the costly step of login.
     */
    long[] passwordKey = null;
    String userHash = null;
    /**
     * Share keys decrypted with the master key: shareKeys holds keys found on nodes, stored under
     * the handle before the colon of a node key, and sharedKeys holds keys from the separate key
     * list of the node listing. loadNodes rebuilds both and parseNodeKeys reads them.
     */
    HashMap<String, long[]> shareKeys = new HashMap<String, long[]>();
    HashMap<String, long[]> sharedKeys = new HashMap<String, long[]>();
    
    /**
     * Flat cache of all nodes, plus a synthetic Contacts folder and one entry per contact;
     * loadNodes fills it only when it is empty, so clearing it is how other methods force a fresh
     * listing.
     */
    ArrayList<DataRemoteaccountsFiles> fileCache = new ArrayList<DataRemoteaccountsFiles>();
    
    
	@Override
	public boolean initialize() throws Exception {
		// Sets running again so a client stopped by isAvailable can log in and upload once more.
		running=true;

    	String email=account._login_username.toLowerCase();
    	String password=account._login_password;
	
			// The password key and hash are computed only when missing. A digest of email,
			// password and account id decides whether the stored values still belong to these
			// credentials: if it differs they are recomputed and saved, otherwise they are read
			// back from settings.
			if (passwordKey==null || userHash==null) {
		        String authentication1 = Md5Utils.hashString(email+password+""+account.general_uniqueid+"");
		        if (!settings.getString("authentication1", "").equals(authentication1)) {
		            passwordKey = MegaCrypto.prepareKey(password);
		            userHash = MegaCrypto.stringHash(email, passwordKey);
		            String hash1="";
		            // Serialises the key as semicolon-joined decimals; for example {1, 2, 3, 4}
		            // becomes 1;2;3;4 once the trailing separator is cut.
		            for (long keyelement : passwordKey) {
	                    hash1 += Long.toString(keyelement)+";";
	                }
		            if (hash1.endsWith(";"))
		            	hash1=hash1.substring(0, hash1.length()-1);
		            
		            settings.putString("hash1", hash1);
		            settings.putString("hash2", userHash);
		            settings.putString("authentication1", authentication1);
		        } else {
		        	// Reverses the serialisation above, parsing one long per semicolon-separated
		        	// field.
		        	String[] sp = settings.getString("hash1", "").split(";");
		        	passwordKey = new long[sp.length];
		        	for (int i=0; i<sp.length; i++)
		            {
		                passwordKey[i] = new Long(sp[i]).longValue();
		            }
		            userHash=settings.getString("hash2", "");
		        }
			}
	        
	        //Login request:
	        JSONObject node = new JSONObject();
	        node.put("", "");
	        node.put("user", email);
	        node.put("", userHash);
	        // Sent before sid is set, so this URL carries only the counter.
	        String r = sendRequest(node.toString());
		    checkResponse(r);
		    
		    JSONObject response=new JSONObject(r);
			String request2_csid = response.getString("csid");
			String request2_privk = response.getString("privk");
			String request2_key = response.getString("");
	                      
	        if (request2_key==null || request2_key.trim().equals("")) {
	        	throw new Exception("Error retrieving masterkey, try again later.");
	        }
	        
	        // The master key is decrypted with the password-derived key, and the private key block
	        // is then decrypted with the master key.
	        masterKey =  MegaCrypto.decryptKey(MegaCrypto.base64ToLongs(request2_key), passwordKey);
	            
	            
	        String decryptedPr = MegaCrypto.longsToString(MegaCrypto.decryptKey(MegaCrypto.base64ToLongs(request2_privk), masterKey));

	        //Decrypt current session ID:
	        //Decode private RSA key:
	        BigInteger[] privateRSAKey = new BigInteger[4];
	        for (int i = 0; i < 4; i++) {
	        	// Each integer starts with a two-byte big-endian bit count; its length in
	        	// characters is that count rounded up to whole bytes plus the two prefix bytes.
	        	// For prefix bytes 8 and 0 the count is 2048 bits, so l = (2048 + 7) / 8 + 2 =
	        	// 258.
	        	int l = ((((int) decryptedPr.charAt(0)) * 256 + ((int) decryptedPr.charAt(1)) + 7) / 8) + 2;
	            
	            privateRSAKey[i] = MegaCrypto.toBigInteger(decryptedPr.substring(0, l));
	            // Drops the integer just read so the next pass starts at the next length prefix.
	            decryptedPr = decryptedPr.substring(l);
	        }
	            
	        BigInteger decodedCspid = MegaCrypto.toBigInteger(MegaCrypto.base64Decode(request2_csid));
	            
	        // RSAPrivateKeySpec takes a modulus and a private exponent: the modulus is the product
	        // of the first two integers and the third serves as the exponent; the fourth is not
	        // used here.
	        BigInteger u = privateRSAKey[0].multiply(privateRSAKey[1]);
	        BigInteger d = privateRSAKey[2];
	            
	        KeyFactory factory = KeyFactory.getInstance("RSA");
	        PrivateKey priv = factory.generatePrivate(new RSAPrivateKeySpec(u, d));
	        Cipher rsa;
	        // Raw RSA without padding, so the whole decrypted block is returned and the session id
	        // is cut out of it below.
	        rsa = Cipher.getInstance("RSA/ECB/NoPadding");
	        rsa.init(Cipher.DECRYPT_MODE, priv);
	            
	        // BigInteger.toByteArray can add a leading sign byte, which is why the length check
	        // below looks at this array.
	        byte[] enc = decodedCspid.toByteArray();
	            
	        //Prevent bad encrypted sequences from crippling the solution:
	        if (enc.length > 256) {
	            Log.e("doConnect SSID 1", "Bigger than 256 ("+sidRetries+"): "+enc.length);
	            // An oversized input retries the whole login after 500 ms. sidRetries goes from 1
	            // to 5 over the retries, so the sixth oversized result throws; the recursive call
	            // reuses the cached password key and hash.
	            if (sidRetries>5) {
	            	throw new Exception("Encrypted SID problem 1, try again later.");
	            }
	            try {
	            	Thread.sleep(500);
	            } catch (Exception e) {}
	            sidRetries += 1;
	            return initialize();
	        }
	        
	        // Reset so later logins on this object get the full retry budget again.
	        sidRetries=1;

	        byte[] decryptedSidBuffer = rsa.doFinal(enc);

	        // The decrypted block goes to a hex string and back to bytes; the padding below keeps
	        // hexToBytes fed with whole digit pairs, for example abc becomes 0abc.
	        String hexDecryptedSidBuffer = (new BigInteger(decryptedSidBuffer)).toString(16);

	        //Pad to an even number of hex digits:
	        hexDecryptedSidBuffer = hexDecryptedSidBuffer.length() % 2 != 0 ? "0" + hexDecryptedSidBuffer : hexDecryptedSidBuffer;
	        byte[] decryptedSid = MegaCrypto.hexToBytes(hexDecryptedSidBuffer);
	        
	        // Latin-1 maps each byte to exactly one char, so substring(0, 43) takes the first 43
	        // bytes of the block before base64 encoding.
	        sid = new String(decryptedSid, charsetLatin1);
	        sid = MegaCrypto.base64Encode(sid.substring(0, 43));

	        //Retry on old Android versions when the sid starts with _
	        if (android.os.Build.VERSION.SDK_INT < 14 && sid.startsWith("_")) {
	            Log.e("doConnect SSID 2", "Starts with _ ("+prefixRetries+")");
	            if (prefixRetries>8) {
	            	throw new Exception("Encrypted SID problem 2, try again later.");
	            }
	            try {
	            	Thread.sleep(200);
	            } catch (Exception e) {}
	            prefixRetries += 1;
	            sid = "";
	            return initialize();
	        }

	        //Retry on old Android versions when the response equals "1"
	        JSONObject node5 = new JSONObject();
	        node5.put("", "");
	        node5.put("xfer", 1);
	        String debug5 = sendRequest(node5.toString());
	        checkResponse(debug5);
	            
	        if (android.os.Build.VERSION.SDK_INT < 14 && debug5!=null && debug5.trim().equals("1")) {
	            Log.e("doConnect SSID 3", "Equals 1 ("+prefixRetries+"): "+debug5);
	            // Shares prefixRetries with the check above, so the two checks together retry
	            // until the counter passes 8 and then throw.
	            if (prefixRetries>8) {
	            	throw new Exception("Encrypted SID problem 3, try again later.");
	            }
	            try {
	            	Thread.sleep(200);
	            } catch (Exception e) {}
	            prefixRetries += 1;
	            sid = "";
	            return initialize();
	        }

	        // Both retry counters are reset only after every check has passed.
	        prefixRetries=1;
        
	    // isInitialized returns this flag, and listFiles refuses to list until it is set.
	    initialized = true;
    	if (!isInitialized())
    		return false;
    	
	    return true;
	}
	
	/**
	 * Maps the API's negative error codes -1 to -22 to messages; any other code, including zero
	 * and positive numbers, yields an empty string, which checkResponse takes as no error.
	 */
	public String getErrorMessage(int errorCode) {
        String errormessage="";
        if (errorCode == -1) {
            errormessage = "An internal error has occurred. Please submit a bug report, detailing the exact circumstances in which this error occurred.";
        } else if (errorCode == -2) {
            errormessage = "You have passed invalid arguments to this command.";
        } else if (errorCode == -3) {
            errormessage = "A temporary congestion or server malfunction prevented your request from being processed. No data was altered. Retry. Retries must be spaced with exponential backoff.";
        } else if (errorCode == -4) {
            errormessage = "You have exceeded your command weight per time quota. Please wait a few seconds, then try again (this should never happen in sane real-life applications).";
        } else if (errorCode == -5) {
            errormessage = "The upload failed. Please restart it from scratch.";
        } else if (errorCode == -6) {
            errormessage = "Too many concurrent IP addresses are accessing this upload target URL.";
        } else if (errorCode == -7) {
            errormessage = "The upload file packet is out of range or not starting and ending on a chunk boundary.";
        } else if (errorCode == -8) {
            errormessage = "The upload target URL you are trying to access has expired. Please request a fresh one.";
        } else if (errorCode == -9) {
            errormessage = "Object (typically, node or user) not found";
        } else if (errorCode == -10) {
            errormessage = "Circular linkage attempted";
        } else if (errorCode == -11) {
            errormessage = "Access violation (e.g., trying to write to a read-only share)";
        } else if (errorCode == -12) {
            errormessage = "Trying to create an object that already exists";
        } else if (errorCode == -13) {
            errormessage = "Trying to access an incomplete resource";
        } else if (errorCode == -14) {
            errormessage = "A decryption operation failed (never returned by the API)";
        } else if (errorCode == -15) {
            errormessage = "Invalid or expired user session, please relogin";
        } else if (errorCode == -16) {
            errormessage = "User blocked";
        } else if (errorCode == -17) {
            errormessage = "Request over quota";
        } else if (errorCode == -18) {
            errormessage = "Resource temporarily not available, please try again later";
        } else if (errorCode == -19) {
            errormessage = "Too many connections on this resource";
        } else if (errorCode == -20) {
            errormessage = "Write failed";
        } else if (errorCode == -21) {
            errormessage = "Read failed";
        } else if (errorCode == -22) {
            errormessage = "Invalid application key; request not processed";
        }
        return errormessage;
    }

	/**
	 * Replies of four or more characters after trimming count as data. Shorter ones are parsed as
	 * an integer code: -9 throws the not-found message, while 0, 1 or non-numeric text such as ok
	 * return normally. A thrown error also clears fileCache so the next listing is reloaded.
	 */
	public void checkResponse(String s) throws Exception {
		// null means there was no reply at all, and it always throws.
		if (s == null) {
			throw new Exception("Data returned from server is empty.");
		}
		//short responses are error codes
		if (s.trim().length() >= 4) {
			return;
		}
		String errormessage = "";
		try {
			errormessage = getErrorMessage(Integer.parseInt(s));
		} catch (Exception e) {}
		if (!errormessage.equals("")) {
			fileCache.clear();
			throw new Exception(errormessage);
		}
	}

	@Override
	public boolean copyFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles newfile) throws Exception {
		// Copies a node into the parent folder of newfile. The source is resolved on a clone so
		// the caller's object is not changed, and the parent is looked up by newfile's parent path
		// with its id cleared.
		DataRemoteaccountsFiles source_file = resolveNode((DataRemoteaccountsFiles) file.clone());
		
		DataRemoteaccountsFiles parent_file = new DataRemoteaccountsFiles();
	    parent_file.setIsDir(true);
	    parent_file.setIsFile(false);
	    parent_file.setPath(newfile.getParent());
	    parent_file.setID("");
	    parent_file.updateFromPath();
	    parent_file=resolveNode(parent_file);
	    
	    // The copy keeps the source's key material: the new name is encrypted with the node key,
	    // and the full key is re-encrypted with the master key for the new node.
	    long[] encryptionKeyAll = source_file.getEncryptionKeyAll();
	    long[] encryptionKey = source_file.getEncryptionKey();
	    
	    //Encrypt the new name with the node key:
	    JSONObject attr_2_JSON = new JSONObject();
	    attr_2_JSON.put("", newfile.getName());
	    String attr = MegaCrypto.encryptAttributes(attr_2_JSON, encryptionKey);
	    String nodekey = MegaCrypto.longsToBase64(MegaCrypto.encryptKey(encryptionKeyAll, masterKey));
	    
	    JSONObject jsonObj = new JSONObject();
	    jsonObj.put("", "");
	    jsonObj.put("", parent_file.getID());
	    JSONArray jsonphparray = new JSONArray();
	    JSONObject json = new JSONObject();
	    json.put("", source_file.getID());
	    // The type flag is 0 for files and 1 for folders, matching the node types that loadNodes
	    // reads.
	    if (source_file.isFile()) {
	    	json.put("", "0");
	    } else {
	    	json.put("", "1");
	    }
	    json.put("", MegaCrypto.base64Encode(attr));
	    json.put("", nodekey);
	    jsonphparray.put(json);
	    jsonObj.put("", jsonphparray);
	    jsonObj.put("", clientId);
	    
	    String s=sendRequest(jsonObj.toString());
	    checkResponse(s);
	    // Parsing the reply makes a non-JSON answer throw before the cache is touched.
	    new JSONObject(s);
	    // The cache is cleared rather than updated, so the copy shows up on the next loadNodes.
	    fileCache.clear();
	    return true;
	}

	@Override
	public boolean canWrite2(DataRemoteaccountsFiles file) throws Exception {
		// Creates a directory, or adds a contact instead when the path matches the contact-folder
		// rule also used by listFolder and canCreateFile.
		if (!file.isDirectory()) {
			throw new Exception("Create directory error: Not a directory.");
        }
		
		// The parent is looked up by path with its id cleared, so resolveNode goes through
		// resolvePath.
		DataRemoteaccountsFiles parent_file = (DataRemoteaccountsFiles) file.clone();
	    parent_file.setIsDir(true);
	    parent_file.setIsFile(false);
	    parent_file.setPath(file.getParent());
	    parent_file.setID("");
	    parent_file.updateFromPath();
	    parent_file=resolveNode(parent_file);
	    
	    // Under _folder_structure -1 this is a two-part path below Contacts; under 20 it is any
	    // one-part path.
	    if (file.isDirectory() && (
	    		(account._folder_structure==-1 && file.getPathPart(1).equals("Contacts") && file.getPathPartAmount()==2) ||
	    		(account._folder_structure==20 && file.getPathPartAmount()==1)
	    		)) {

	    	//Create contact:
	    	JSONObject node1 = new JSONObject();
	        node1.put("", "");
	        node1.put("", file.getName());
	        node1.put("", "1");
	        node1.put("", clientId);
	    	String s=sendRequest(node1.toString());
	        checkResponse(s);
	        fileCache.clear();
	    	
	    	return true;
	    } else {
	    	
	    	//Create folder
	        long[] tempkey = MegaCrypto.randomLongs(6);
	        long[] key = new long[]{tempkey[0], tempkey[1], tempkey[2], tempkey[3]};
	        //Encrypt the name attribute with the new key:
	        JSONObject attr_2_JSON = new JSONObject();
            attr_2_JSON.put("", file.getName());
            String attr = MegaCrypto.encryptAttributes(attr_2_JSON, key);
            String nodekey = MegaCrypto.longsToBase64(MegaCrypto.encryptKey(key, masterKey));
	        
	        //now we can ./createdir
	        JSONObject jsonObj = new JSONObject();
            jsonObj.put("", "");
            jsonObj.put("", parent_file.getID());
        	JSONArray jsonphparray = new JSONArray();
        	JSONObject json = new JSONObject();
        	// A fixed placeholder handle for the new node; the real handle comes back in the
        	// reply, which is read below when caching is on.
        	json.put("", "xxxxxxxx");
        	json.put("", "1");
        	json.put("", MegaCrypto.base64Encode(attr));
        	json.put("", nodekey);
        	jsonphparray.put(json);
            jsonObj.put("", jsonphparray);
            jsonObj.put("", clientId);
        
	        String s=sendRequest(jsonObj.toString());
	        checkResponse(s);
	        JSONObject response = new JSONObject(s);
	        
	        // With caching on, the new folder is added to fileCache from the reply instead of
	        // clearing the cache, so the next listing needs no reload; an empty reply array leaves
	        // the cache as it is.
	        if (account._caching_filelist) {
	        	
	            JSONArray uploadresponse1 = response.getJSONArray("");
	        	if (uploadresponse1.length()==0) {
	        		return true;
	        	}
	            
	            JSONObject uploadresponse = uploadresponse1.getJSONObject(0);
	            
	            DataRemoteaccountsFiles dataRemoteaccountsFiles = new DataRemoteaccountsFiles();
				try {dataRemoteaccountsFiles.setOwnerID(uploadresponse.getString("")); } catch (Exception ex) { }
				try {dataRemoteaccountsFiles.setID(uploadresponse.getString("")); } catch (Exception ex) { }
				try {dataRemoteaccountsFiles.setParentID(uploadresponse.getString("")); } catch (Exception ex) { }
				try {dataRemoteaccountsFiles.setLastModified(uploadresponse.getLong("")*1000); } catch (Exception ex) { }
				dataRemoteaccountsFiles.setIsDir(true);
			    
				//keys are in form of HASH:KEY: parse.
				String k1=uploadresponse.getString("");
				// Node keys come as handle:key; only the part after the first colon is decrypted
				// with the master key, and its first four longs become the folder key.
				long[] aa = MegaCrypto.decryptKey(MegaCrypto.base64ToLongs(k1.substring(k1.indexOf(":")+1)), masterKey); 
				dataRemoteaccountsFiles.setEncryptionKey(new long[]{aa[0],aa[1],aa[2],aa[3]});
				dataRemoteaccountsFiles.setEncryptionKeyAll(aa);
					    
				dataRemoteaccountsFiles.setName(file.getName());
		    
				if (!dataRemoteaccountsFiles.isFile() && !dataRemoteaccountsFiles.isDirectory())
					dataRemoteaccountsFiles.setIsFile(true);
			
				// The path is not set here; listFolder assigns it whenever it returns this entry.
				fileCache.add(dataRemoteaccountsFiles);
		    
	        }
	        
	        return true;
	    }
	}

	@Override
	public boolean canRenameFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles newfile) throws Exception {
		// Only checks the path rules of isValidPath; no request is made.
		if (!isValidPath(file))
			return false;
		
		return true;
	}

	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles file) throws Exception {
        // Folders go through deleteFolder, which checks the type and then, like files, ends in
        // canCreateFile, where the removal is actually done.
        if (file.isDirectory())
            return deleteFolder(file);
        else
            return canCreateFile(file);
	}

	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles remotefile, DataRemoteaccountsFiles localfile) throws Exception {
		return true;
	}
	
	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles file) throws Exception {
        // Removes a node in one of three ways: a contact entry is dropped; a node outside the
        // Rubbish Bin is moved there unless _delete_permanently is set; anything else is deleted
        // for good.
        file=resolveNode((DataRemoteaccountsFiles) file.clone());
        
        if (file.isDirectory() && (
        		(account._folder_structure==-1 && file.getPathPart(1).equals("Contacts") && file.getPathPartAmount()==2) ||
        		(account._folder_structure==20 && file.getPathPartAmount()==1)
        		)) {
        	
        	//Remove contact:
        	JSONObject node = new JSONObject();
	        node.put("", "");
	        node.put("", file.getName());
	        node.put("", "0");
	        node.put("", clientId);
	        String s=sendRequest(node.toString());
	        checkResponse(s);
	        // Contacts are not updated in place; clearing the cache makes the next listing fetch
	        // them again.
	        fileCache.clear();
        } else if (!file.getPathPart(1).equals("Rubbish Bin") && !account._delete_permanently) {
        
            // The bin folder is found by path with its id cleared, which makes resolveNode search
            // the cache through resolvePath.
            DataRemoteaccountsFiles rubbish_file = (DataRemoteaccountsFiles) file.clone();
            rubbish_file.setIsDir(true);
            rubbish_file.setIsFile(false);
            rubbish_file.setPath("/Rubbish Bin/");
            rubbish_file.setID("");
            rubbish_file.updateFromPath();
            rubbish_file=resolveNode(rubbish_file);

            //mv
            JSONObject node = new JSONObject();
            node.put("", "");
            node.put("", file.getID());
            node.put("", rubbish_file.getID());
            node.put("", clientId);
            String s = sendRequest(node.toString());
	        checkResponse(s);
	        
	        // With caching on, the cached entry is reparented to the bin, so later listings agree
	        // with the server without a reload.
	        if (account._caching_filelist) {
		        Iterator<DataRemoteaccountsFiles> ii = fileCache.iterator();
		        while (ii.hasNext()) {
		        	DataRemoteaccountsFiles a=ii.next();
		        	if (a.getID().equals(file.getID()))
		        		a.setParentID(rubbish_file.getID());
		        }
	        }
            
        } else {
        	
        	//rm
        	JSONObject node = new JSONObject();
	        node.put("", "");
	        node.put("", file.getID());
	        node.put("", clientId);
        
	        String s=sendRequest(node.toString());
	        checkResponse(s);
	        
	        // With caching on, the entry is dropped through the iterator, so the list can change
	        // while it is walked without a ConcurrentModificationException.
	        if (account._caching_filelist) {
		        Iterator<DataRemoteaccountsFiles> ii = fileCache.iterator();
		        while (ii.hasNext()) {
		        	DataRemoteaccountsFiles a=ii.next();
		        	if (a.getID().equals(file.getID()))
		        		ii.remove();
		        }
	        }
        }
        
        return true;
	}
	
	//دونلود
	@Override
	@SuppressLint("TrulyRandom")
	public boolean canCopyFile(DataRemoteaccountsFiles remotefile, DataRemoteaccountsFiles localfile) throws Exception {
        
        // Downloads a remote file and decrypts it into localfile's path; anything that is not a
        // file is refused before any request.
        if (!remotefile.isFile()) {
            throw new Exception("Download error: Not a file.");
        }
        
        // Resolved on a clone so the key material from the cache is available even when the caller
        // passed only a path.
        remotefile=resolveNode((DataRemoteaccountsFiles) remotefile.clone());
        
        JSONObject node = new JSONObject();
        node.put("", "");
        node.put("", "1");
        node.put("", remotefile.getID());
        String s=sendRequest(node.toString());
        checkResponse(s);
        JSONObject response = new JSONObject(s);
        
        // The reply carries a download URL, fetched with a plain GET below.
        String fileUrl=response.getString("");
        String debug = ">download url:"+fileUrl+"<";
        
		long[] encryption_keybyte=remotefile.getEncryptionKey();
        // The file key is four 32-bit words held in longs; each is narrowed to its low 32 bits and
        // packed into the 16-byte AES key.
        byte[] key = MegaCrypto.intsToBytes(new int[]{(int) encryption_keybyte[0], (int) encryption_keybyte[1], (int) encryption_keybyte[2], (int) encryption_keybyte[3]});
        
        long[] iv_long1=remotefile.getEncryptionIV();
        // The counter block is the two nonce words followed by two zero words, so the counter
        // starts at zero at the first byte of the file.
        byte[] iv = MegaCrypto.intsToBytes(new int[]{(int) iv_long1[0], (int) iv_long1[1], 0, 0});
        
        IvParameterSpec ivSpec = new IvParameterSpec(iv);
        SecretKeySpec CKey = new SecretKeySpec(key, "AES");
        Cipher dcipher = Cipher.getInstance("AES/CTR/nopadding");
        dcipher.init(Cipher.ENCRYPT_MODE, CKey, ivSpec); //CTR mode: encryption equals decryption
        
        tokenHolder = new OAuthRequest(Verb.GET, fileUrl);
	    ParseUtils.applyCharset(this, tokenHolder);
	    Response response1 = oauth2Service.execute(tokenHolder);

	    int statusCode = response1.getCode();
	    String statusText = response1.getMessage();
	    
	    if (!response1.isSuccessful())
	      throw new Exception("Received error code " + statusCode + ": " + statusText);
	    
	    // Decryption happens while writing: bytes from the response pass through the cipher stream
	    // into the file.
	    FileOutputStream os1 = new FileOutputStream(localfile.getPath());
	    OutputStream os = new CipherOutputStream(os1, dcipher);

	    InputStream in = response1.getStream();
	    // Reads up to 32767 bytes at a time.
	    byte[] buffer = new byte[1024 * 32 - 1];
	    int read = 0;
	    
	    if (hasListener()) {
		    long prevreport=new Date().getTime();
		    long total_got=0;
		    long total_total=0;
		    total_total=localfile.length();
		    reportFinishTime();
		    while ((read = in.read(buffer)) != -1) {
		        os.write(buffer, 0, read);
		        total_got+=read;
		        // Progress is reported at most every two seconds, with a final report once the
		        // stream ends.
		        if ((new Date().getTime()-2000)>prevreport) {
		        	reportProgress(total_got, total_total);
		        	prevreport=new Date().getTime();
		        }
		    }
		    reportElapsed(total_total);
		    reportProgress(total_total, total_total);
	    } else {
	    	reportFinishTime();
		    while ((read = in.read(buffer)) != -1) {
		        os.write(buffer, 0, read);
		    }
		    reportElapsed(localfile.length());
	    }
	    
	    // The cipher stream is closed before the file stream so its last decrypted bytes are
	    // written first; each close is guarded so one failure does not skip the rest.
	    try { in.close(); } catch (Exception ex) { }
	    try { os.flush(); } catch (Exception ex) { }
	    try { os.close(); } catch (Exception ex) { }
	    try { os1.flush(); } catch (Exception ex) { }
	    try { os1.close(); } catch (Exception ex) { }
  
	    // Optional integrity check: the CBC-MAC of the decrypted file is computed with the same
	    // key and nonce used for decryption.
	    if (account._verification_mac) {
            reportEmpty();
            reportMessage("Checking file integrity...");
            long[] readMac = MegaCrypto.calculateCbcMac(localfile.getPath(), encryption_keybyte, iv_long1, this);
            // The four MAC words are folded into two, {a, b, c, d} becoming {a^b, c^d}, which is
            // the form kept in words 6 and 7 of a file's node key and returned by parseNodeKeys as
            // the meta MAC.
            long[] calculatedMac={readMac[0] ^ readMac[1], readMac[2] ^ readMac[3]};
            long[] fileMac = remotefile.getEncryptionMetaMac();
            
            // Empty local files skip the comparison.
            if (localfile.length()>0 && (calculatedMac[0] != fileMac[0] || calculatedMac[1] != fileMac[1]))
            	throw new Exception("File mac verification failed, try again later.");
            
            reportMessage("Checking file integrity completed...");
        }
        
        return true;
	}
	
	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
		// Requires a completed login; otherwise it throws before any network use.
		if (!isInitialized())
			throw new Exception("Not connected");
		
		// Resolves the current folder on a clone and lists it non-recursively, which clears the
		// cache first when caching is off.
		DataRemoteaccountsFiles file = resolveNode((DataRemoteaccountsFiles) currentFile.clone());
		return listChildren(file);
	}
	
	@Override
	public boolean shutdown() throws Exception {
        // Closes the open upload file and both HTTP layers, ignoring errors so that each step
        // runs; clearing initialized makes listFiles refuse until initialize runs again.
        try {
        	if (uploadFile!=null)
        		uploadFile.close();
        } catch (Exception e) {}
        
		try {
			oauth2Service.close();
		} catch (Exception e) {}
		try {
	    	client.close();
	    } catch (Exception e) {}
		initialized=false;
		running=false;
		return true;
	}
	@Override
	public boolean isAvailable() throws Exception {
        // Closes the same resources as shutdown but leaves initialized set; clearing running stops
        // an upload in progress at its next chunk or MAC poll.
        try {
        	oauth2Service.close();
        } catch (Exception e) {}
        try {
        	client.close();
        } catch (Exception e) {}
        try {
        	if (uploadFile!=null)
        		uploadFile.close();
        } catch (Exception e) {}
        running=false;
        return true;
	}

	@Override
	public ArrayList<DataOther> getInfoList() throws Exception {
        // Each of the three requests has its own try block, so a failed one only drops its own
        // lines from the list.
        ArrayList<DataOther> list1=new ArrayList<DataOther>();
        list1.add(RemoteClient.createTitleInfo("Server data"));
        try {
        	JSONObject node = new JSONObject();
            node.put("", "");
            String s = sendRequest(node.toString());
            checkResponse(s);
            JSONObject response = new JSONObject(s);
            list1.add(RemoteClient.createInfo("Email", ""+response.getString("email")));
            list1.add(RemoteClient.createInfo("Name", ""+response.getString("name")));
        } catch (Exception ex) { }
        try {
        	JSONObject node = new JSONObject();
            node.put("", "");
            node.put("xfer", 1);
            node.put("", 1);
            String s = sendRequest(node.toString());
            checkResponse(s);
            JSONObject response = new JSONObject(s);
            long mstorageFull=0;
            long mstorageMax=0;
            try { mstorageMax=response.getLong(""); } catch (Exception e) {}
            try { mstorageFull=response.getLong(""); } catch (Exception e) {}
            // Free space is total minus used, for example 1000 total and 300 used gives 700 free;
            // a value that cannot be read stays 0.
            long mstorageFree=mstorageMax-mstorageFull;
            
            // Each figure is added twice: formatted for display and as a raw entry keyed
            // quota_total, quota_free or quota_used.
            list1.add(RemoteClient.createInfo("Storage total", ""+FileUtils.formatSize(mstorageMax)));
	        list1.add(RemoteClient.createInfoEntry("quota_total", "", ""+mstorageMax, false));
	        list1.add(RemoteClient.createInfo("Storage free", ""+FileUtils.formatSize(mstorageFree)));
	        list1.add(RemoteClient.createInfoEntry("quota_free", "", ""+mstorageFree, false));
	        list1.add(RemoteClient.createInfo("Storage used", ""+FileUtils.formatSize(mstorageFull)));
	        list1.add(RemoteClient.createInfoEntry("quota_used", "", ""+mstorageFull, false));
        } catch (Exception ex) { }
        
        try {
        	JSONObject node = new JSONObject();
            node.put("", "");
            node.put("", 1);
        	String s = sendRequest(node.toString());
            checkResponse(s);
            JSONObject response2 = new JSONObject(s);
            JSONArray accountarray=response2.getJSONArray("balance");
            // Only the first element of the balance array is shown.
            list1.add(RemoteClient.createInfo("Balance", ""+accountarray.getString(0)));
        } catch (Exception e) {}
        
		return list1;
	}
	
	/**
	 * Returns the children of folder from fileCache, keyed by path. A non-recursive call with
	 * caching off clears the cache so loadNodes fetches a fresh tree; resolvePath passes true so
	 * that one path walk reuses a single listing.
	 */
	public HashMap<String, DataRemoteaccountsFiles> listFolder(DataRemoteaccountsFiles folder, boolean recursive) throws Exception {
		if (!recursive && !account._caching_filelist) {
			fileCache.clear();
		}
		loadNodes();
		
        HashMap<String, DataRemoteaccountsFiles> map = new HashMap<String, DataRemoteaccountsFiles>();
        for (DataRemoteaccountsFiles file: fileCache) {
			
        	// A contact folder is matched by the same path rule as in canWrite2; its children are
        	// the shared nodes whose owner id equals the contact's id.
        	if ((account._folder_structure==-1 && folder.getPathPart(1).equals("Contacts") && folder.getPathPartAmount()==2)
        			|| (account._folder_structure==20 && folder.getPathPartAmount()==1) ) {
	        	//list all shared nodes of this contact
        		if (file.isShared() && file.getOwnerID().equals(folder.getID())) {
        			// Each child's path is built from the parent's path, so cached entries carry
        			// the path of the last listing that returned them.
        			if (file.isDirectory())
            			file.setPath(FileUtils.appendPath(folder.getPath(), file.getName()));
    	            else
    	            	file.setPath(FileUtils.joinPath(folder.getPath(), file.getName()));
                	
                	map.put(file.getPath(), file);
        		}
	        } else {
	        	// Any other folder lists the cached nodes whose parent id equals the folder's id.
	        	if (file.getParentID().equals(folder.getID())) {
	        		if (file.isDirectory())
	        			file.setPath(FileUtils.appendPath(folder.getPath(), file.getName()));
		            else
		            	file.setPath(FileUtils.joinPath(folder.getPath(), file.getName()));
	            	
	            	map.put(file.getPath(), file);
	        	}
	        }
        }
        
        return map;
	}
	
	
	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
		try {
            
            // Uploads a local file into the current folder: the file is encrypted with a fresh key
            // and sent in chunks while its CBC-MAC is computed on another thread, and a node is
            // then created from the last chunk's reply.
            if (!dataRemoteaccountsFiles.isFile()) {
	            throw new Exception("Upload error: Not a file.");
	        }
			
	        // Six random longs: the first four are the file key and the fifth and sixth the nonce;
	        // the counter block is the nonce followed by two zero words, the same layout
	        // canCopyFile uses when downloading.
	        long[] temp_key = MegaCrypto.randomLongs(6);
	        long[] encryption_keybyte = new long[]{temp_key[0], temp_key[1], temp_key[2], temp_key[3]};
	        long[] encryption_keybyte_1 = new long[]{temp_key[4], temp_key[5], 
	           0, 0};

	        byte[] encryptionKeyBuffer_bytes = MegaCrypto.intsToBytes(new int[]{(int) encryption_keybyte[0], (int) encryption_keybyte[1], (int) encryption_keybyte[2], (int) encryption_keybyte[3]});
	        byte[] encryptionKeyBuffer_bytes_1 = MegaCrypto.intsToBytes(new int[]{(int) encryption_keybyte_1[0], (int) encryption_keybyte_1[1], 0x00, 0x00});
	        // The target folder comes from currentFile, not from the uploaded file's path.
	        DataRemoteaccountsFiles ddd_parent_file = resolveNode((DataRemoteaccountsFiles) currentFile.clone());

	        java.io.File file_to_upload=new java.io.File(dataRemoteaccountsFiles.getPath());

	        uploadFile=new RandomAccessFile(file_to_upload, "");
	        
	        long total_got=0;
	        long total_total=0;
	        long total_prevreport=new Date().getTime();
            
            total_total=dataRemoteaccountsFiles.length();
	        
	        IvParameterSpec ivSpec = new IvParameterSpec(encryptionKeyBuffer_bytes_1);
	        SecretKeySpec CKey = new SecretKeySpec(encryptionKeyBuffer_bytes, "AES");
	        Cipher cipher = Cipher.getInstance("AES/CTR/nopadding");
	        cipher.init(Cipher.ENCRYPT_MODE, CKey, ivSpec);
	        
	        //Calculate the mac in the background:
	        macCalculating=true;
	        cbcMac=null;
	        // The MAC runs in parallel with the upload; it writes cbcMac and clears
	        // macCalculating, both read by the wait loop after the chunks.
	        new Thread(new Runnable() { @Override public void run() { try {
	        	cbcMac = MegaCrypto.calculateCbcMac(dataRemoteaccountsFiles.getPath(), encryption_keybyte, encryption_keybyte_1, MegaAccount.this);
	        	macCalculating=false;
	        } catch (final Exception ex) { macCalculating=false; try { Log.e("Calculate CBC error", "Error", ex); } catch (Exception ex1) {} } } }).start();

            // Asks for an upload URL for a file of this length.
            JSONObject jsonObj = new JSONObject();
            jsonObj.put("", "");
            jsonObj.put("", dataRemoteaccountsFiles.length());
            
            String s=sendRequest(jsonObj.toString());
            checkResponse(s);
            
            JSONObject response = new JSONObject(s);
            
	        String upload_url=response.getString("");
	        // getChunks splits the length into chunks, and each chunk is posted to the upload URL
	        // with its byte offset appended.
	        ArrayList<MegaCrypto.Chunk> chunkPositions = MegaCrypto.getChunks(dataRemoteaccountsFiles.length());
	        
	        String file_up_handle="";
	        
	        reportStartTime();
	        
	        for (MegaCrypto.Chunk chunkPosition : chunkPositions) {
	        	if (running==false) {
	        		try {
	        			if (uploadFile!=null)
	        		    	uploadFile.close();
	        		} catch (Exception e) { }
	        		throw new Exception("Stopped running.");
	        	}
	        	
	            long pos = chunkPosition.position;
	            int chunklength = (int) chunkPosition.size;
	            // Moves the CTR counter to the chunk's byte offset, so each chunk is encrypted
	            // exactly as it would be in one continuous stream over the file.
	            MegaCrypto.setCounter(cipher, CKey, ivSpec, pos); //set the counter for this chunk
            
	            // The whole chunk is read into memory from its offset before it is encrypted.
	            uploadFile.seek(pos);
	            byte[] chunkData=new byte[chunklength];
	            uploadFile.readFully(chunkData,0, chunklength);
	            
	            InputStream chunkStream = new ByteArrayInputStream(chunkData);
	            InputStream is = new CipherInputStream(chunkStream, cipher);
		        
		        URL url = new URL(upload_url + "/" + pos);
		        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		        connection.setRequestMethod("POST");
		        connection.setDoOutput(true);
		        connection.setDoInput(true);
		        connection.setUseCaches(false);
		        connection.setAllowUserInteraction(false);
		        connection.setRequestProperty("Content-Type", "text/xml");

	            // Encrypted bytes are copied to the request body in reads of up to 32767 bytes,
	            // with progress reported at most every two seconds.
	            OutputStream pos1 = connection.getOutputStream();
		        try {
		            byte[] readbufferbb=new byte[1024 * 32 - 1];
	            	int readlen = 0;
	            	while (( readlen=is.read(readbufferbb, 0, readbufferbb.length) )>0) {
	            		// Stream WHILE sending data through network
		            	pos1.write(readbufferbb, 0, readlen);
		            	total_got+=readlen;
		    	        if ((new Date().getTime()-2000)>total_prevreport) {
		    	        	reportProgress(total_got, total_total);
		    	        	total_prevreport=new Date().getTime();
		    	        }
	            	}
		        } catch (IOException ex) { ex.printStackTrace(); } finally {
		        	// The nested finally closes the cipher stream, the chunk stream and the
		        	// request body in that order, even if an earlier close throws.
		        	try {
		        		is.close();
		        	} finally {
		        		try { chunkStream.close(); } catch (Exception e) { }
		    			if (pos1!=null) {
		    				pos1.flush();
		    				pos1.close();
		    			}
		        	}
		    	}

	            InputStream pos2 = connection.getInputStream();
	            StringBuffer buff = new StringBuffer();
	            try {
	            	String thisLine = null;
	    	        BufferedReader bufferedReadera = new BufferedReader(new InputStreamReader(pos2));
	    	        while ((thisLine = bufferedReadera.readLine()) != null) {
	    	        	buff.append(thisLine);
	    	        }
	    	        bufferedReadera.close();
	    	    } catch (IOException e) {
	            	e.printStackTrace();
	            } finally {
	                if (pos2 != null)
	                	pos2.close();
	            }
		        
		        // Each chunk reply is checked for an error code; the reply to the last chunk is
		        // the completion handle used to create the node.
		        String completion_handle = buff.toString();
		        checkResponse(completion_handle);
	            
	    	    file_up_handle=completion_handle;
	        }
	        
	        reportEnd(total_total);
	        reportProgress(total_total, total_total);
	        try {
		    	if (uploadFile!=null)
		    		uploadFile.close();
			} catch (Exception e) { }

	        reportMessage("Getting CBC-MAC...");
            // Polls every 300 ms until the MAC thread finishes or running is cleared; a cleared
            // flag throws, and a null result means the MAC thread failed.
            while (macCalculating==true && running==true) {
            	try { Thread.sleep(300); } catch (Exception ex) {};
            }
            if (running==false) {
        		throw new Exception("Stopped running.");
            }
            reportMessage("Getting CBC-MAC completed...");
            if (cbcMac==null) {
            	throw new Exception("CBC-MAC error, empty.");
            }
            // Folds the four MAC words into two, as canCopyFile does before comparing.
            long[] cbc={cbcMac[0] ^ cbcMac[1], cbcMac[2] ^ cbcMac[3]};
	        //Encrypt file attributes:

	        JSONObject attrObj = new JSONObject();
		    attrObj.put("", dataRemoteaccountsFiles.getName());
		    String attr = MegaCrypto.base64Encode(MegaCrypto.encryptAttributes(attrObj, encryption_keybyte));
		        
		    //Build the node key from the file key, the nonce and the mac, encrypted with the master key:
	        long[] keyEnc = new long[]{
	          temp_key[0]^temp_key[4], temp_key[1]^temp_key[5], 
	          temp_key[2]^cbc[0],
	          temp_key[3]^cbc[1],
	          temp_key[4], temp_key[5], 
	          cbc[0],
	          cbc[1]};
	        // The eight-word node key stores the file key mixed with the nonce and MAC, then the
	        // nonce and MAC themselves. parseNodeKeys undoes it by XORing word i with word i+4:
	        // (key0^nonce0)^nonce0 gives key0 and (key2^mac0)^mac0 gives key2. The whole array is
	        // then encrypted with the master key.
	        String megaFileKey=MegaCrypto.longsToBase64(MegaCrypto.encryptKey(keyEnc, masterKey));
		        
		    //call file -p (this is similar to the one used to create folders, with added p argument)
		    JSONObject jsonObj1 = new JSONObject();
            jsonObj1.put("", "");
            jsonObj1.put("", ddd_parent_file.getID());
            
            JSONArray a = new JSONArray();
    		JSONObject json1 = new JSONObject();
    		// References the completion handle of the last chunk, type 0 for a file, the encrypted
    		// name and the wrapped key.
    		json1.put("", file_up_handle);
    		json1.put("", "0");
    		json1.put("", attr);
    		json1.put("", megaFileKey);
    		a.put(json1);
    		jsonObj1.put("", a);
		                
	        String s1=sendRequest(jsonObj1.toString());
	        checkResponse(s1);
	        JSONObject response1 = new JSONObject(s1);

	        // With caching on, the created node is decoded from the reply and added to fileCache,
	        // so it shows up in listings without a reload.
	        if (account._caching_filelist==true || account._caching_filelist==true) {
		        JSONArray uploadresponse1 = response1.getJSONArray("");
		        if (uploadresponse1.length()==0) {
		        	return true;
		        }
		        
		        JSONObject uploadresponse = uploadresponse1.getJSONObject(0);
		        
		        DataRemoteaccountsFiles dataRemoteaccountsFiles1 = new DataRemoteaccountsFiles();
				try {dataRemoteaccountsFiles1.setOwnerID(uploadresponse.getString("")); } catch (Exception ex) { }
				try {dataRemoteaccountsFiles1.setID(uploadresponse.getString("")); } catch (Exception ex) { }
				try {dataRemoteaccountsFiles1.setParentID(uploadresponse.getString("")); } catch (Exception ex) { }
				try {dataRemoteaccountsFiles1.setLastModified(uploadresponse.getLong("")*1000); } catch (Exception ex) { }
				try {dataRemoteaccountsFiles1.setLength(uploadresponse.getLong("")); } catch (Exception ex) { }
				dataRemoteaccountsFiles1.setType(""+uploadresponse.getInt(""));
				
				dataRemoteaccountsFiles1.setIsFile(true);
				    
				//parse:
				long[][] keys=parseNodeKeys(uploadresponse);
					 
				dataRemoteaccountsFiles1.setEncryptionKeyMaster(keys[0]);
				dataRemoteaccountsFiles1.setEncryptionKeyAll(keys[1]);
				dataRemoteaccountsFiles1.setEncryptionKey(keys[2]);
				dataRemoteaccountsFiles1.setEncryptionIV(keys[3]);
				dataRemoteaccountsFiles1.setEncryptionMetaMac(keys[4]);
				
				String attributes = MegaCrypto.decryptAttributes(MegaCrypto.base64Decode(uploadresponse.getString("")), dataRemoteaccountsFiles1.getEncryptionKey()).trim();
				// A four-character prefix is stripped so the remaining text parses as the JSON
				// holding the name.
				if (attributes.startsWith("MEGA"))
					attributes=attributes.substring(4);
				JSONObject objects2 = new JSONObject(attributes);
				dataRemoteaccountsFiles1.setName(objects2.getString(""));
		    
				if (!dataRemoteaccountsFiles1.isFile() && !dataRemoteaccountsFiles1.isDirectory())
					dataRemoteaccountsFiles1.setIsFile(true);
			
				fileCache.add(dataRemoteaccountsFiles1);
		    
	        }
        } catch (Exception ex) {
        	throw ex;
        }
            
        return true;
	}
	
	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles file) throws Exception {
		return true;
	}
	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles dataRemoteaccountsFilesl, DataRemoteaccountsFiles dataRemoteaccountsFilesr) throws Exception {
        String debug = "" + dataRemoteaccountsFilesl.getPath() + "<";
        
        // Renames a node: the name from the second argument is encrypted with the node's own key,
        // and its full key, re-encrypted with the master key, is sent along.
        dataRemoteaccountsFilesl = resolveNode((DataRemoteaccountsFiles) dataRemoteaccountsFilesl.clone());
        //attr,key
        JSONObject attr_2_JSON = new JSONObject();
	    attr_2_JSON.put("", dataRemoteaccountsFilesr.getName());
	    String attr = MegaCrypto.base64Encode(MegaCrypto.encryptAttributes(attr_2_JSON, dataRemoteaccountsFilesl.getEncryptionKey()));
        String nodekey = MegaCrypto.longsToBase64(MegaCrypto.encryptKey(dataRemoteaccountsFilesl.getEncryptionKeyAll(), masterKey));
        JSONObject json = new JSONObject();
	    json.put("", "");
	    json.put("attr", attr);
	    json.put("key", nodekey);
	    json.put("", dataRemoteaccountsFilesl.getID());
	    json.put("",  clientId);
	    String s=sendRequest(json.toString());
        checkResponse(s);
        
        // Only the cached name changes here; listFolder rebuilds the path from the name the next
        // time it returns the entry.
        if (account._caching_filelist==true || account._caching_filelist==true) {
			for (DataRemoteaccountsFiles file : fileCache) {
				if (file.getID().equals(dataRemoteaccountsFilesl.getID()))
					file.setName(dataRemoteaccountsFilesr.getName());
			}
		}
        
        return true;
	}
	
	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
		// Link creation is allowed for paths that pass isFolderPathValid and are not in the
		// Rubbish Bin.
		if (!isFolderPathValid(dataRemoteaccountsFiles) || !isNotRubbish(dataRemoteaccountsFiles))
        	return false;
		
        return true;
	}
	@Override
	public boolean canEditFile(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
		return true;
	}
	@Override
	public boolean canCompare(DataRemoteaccountsFiles dataRemoteaccountsFilesl, DataRemoteaccountsFiles dataRemoteaccountsFilesr) throws Exception {
		if (!isValidPath(dataRemoteaccountsFilesl))
			return false;
		
		return true;
	}
	@Override
	public boolean canVerify(DataRemoteaccountsFiles dataRemoteaccountsFilesl, DataRemoteaccountsFiles dataRemoteaccountsFilesr) throws Exception {
		// Folders go through renameFolder, which checks the type first; both branches end in
		// canSyncFiles, which sends the rename.
		if (dataRemoteaccountsFilesl.isDirectory())
			return renameFolder(dataRemoteaccountsFilesl, dataRemoteaccountsFilesr);
        else
            return canSyncFiles(dataRemoteaccountsFilesl, dataRemoteaccountsFilesr);
	}
	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles dataRemoteaccountsFilesl, DataRemoteaccountsFiles dataRemoteaccountsFilesr) throws Exception {
		if (!isValidPath(dataRemoteaccountsFilesl))
			return false;
		
		return true;
	}
	@Override
	public boolean canGetSize(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
		if (!isValidPath(dataRemoteaccountsFiles))
			return false;
		
		return true;
	}
	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles dataRemoteaccountsFiles) throws Exception {
		// Also refuses anything in the Rubbish Bin, as judged by isNotRubbish.
		if (!isValidPath(dataRemoteaccountsFiles) || !isNotRubbish(dataRemoteaccountsFiles))
			return false;
		
		return true;
	}
	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles dataRemoteaccountsFilesl, DataRemoteaccountsFiles dataRemoteaccountsFilesr) throws Exception {
		if (!isValidPath(dataRemoteaccountsFilesl))
			return false;
		
        return true;
	}
    
    /**
     * Finds the node for folder's path by walking the cache one path prefix at a time, starting
     * from a root node id.
     */
    public DataRemoteaccountsFiles resolvePath(DataRemoteaccountsFiles folder) throws Exception {
		String prev_folder_id="";
		int amount=folder.getPathPartAmount();
		String path=folder.getPath();
		try {
			// For any _folder_structure other than -1, the root is the last cached node whose type
			// number equals that setting; load errors are ignored and leave the root id empty.
			if (account._folder_structure!=-1) {
				loadNodes();
				for (DataRemoteaccountsFiles file1 : fileCache) {
					if (file1.getType().equals(""+account._folder_structure)) {
						prev_folder_id = file1.getID(); //id of node
					}
				}
			}
		} catch (Exception ee) {}

		// A path with no parts is the root itself, returned as the same object with its id set.
		if (amount==0) {
			folder.setID(prev_folder_id);
        } else {
        	//first set the current folder...
        	folder.setID(prev_folder_id);
			DataRemoteaccountsFiles folder2=folder;
			
			//then read the others
	        for (int i = 1; i <= amount; i++) {
	        	String prefiex=FileUtils.getPathPrefix(path, i);
	        	String prefiex2=FileUtils.getPathPrefix(path, (i-1));
	        	
	        	DataRemoteaccountsFiles folder3 = (DataRemoteaccountsFiles) folder2.clone();
	        	folder3.updateFromPath(prefiex2);
	        	// recursive is true so the cache is not cleared between the steps of one walk.
	        	HashMap<String, DataRemoteaccountsFiles> files = listFolder(folder3, true);
				
		        // An empty listing and a missing child both throw with the full path, numbered 1
		        // and 2 to tell the cases apart.
		        if (files.size()==0) {
		            throw new Exception("Couldn't find ID for folder (1): " + path);
		        }
		        
		        folder2 = files.get(prefiex);
		        if (folder2 == null) {
		            throw new Exception("Couldn't find ID for folder (2): " + path);
		        }
		        if (i>=amount) {
		        	return folder2;
		        }
		        prev_folder_id="1:"+folder2.getID();
	        }
	        throw new Exception("Couldn't find ID for object, ended unexpectedly.");
		}
		return folder;
	}
    
    /**
     * Returns folder unchanged when it already has an id; otherwise it is resolved by path, with
     * the cache cleared first when caching is off so the walk sees a fresh tree. Passing a clone
     * keeps the caller's object unchanged, since a root path comes back as the same object with
     * its id set.
     */
    public DataRemoteaccountsFiles resolveNode(DataRemoteaccountsFiles folder) throws Exception {
        DataRemoteaccountsFiles ddd_folder=null;
		if (!folder.getID().equals("")) {
			ddd_folder=folder;
        } else {

			// Both conditions hold exactly when caching is off.
			if (account._caching_filelist==false && account._caching_filelist!=true) {
				fileCache.clear();
			}
			ddd_folder=resolvePath(folder);
        }
        return ddd_folder;
    }
    
    public HashMap<String, DataRemoteaccountsFiles> listChildren(DataRemoteaccountsFiles node) throws Exception {
        return listFolder(node, false);
    }
    
    /**
     * Decrypts the key of one node from the listing or from an upload reply and returns five
     * arrays: the key that decrypted it, the full decrypted key, the node's key, the IV and the
     * meta MAC. The IV and MAC are set only for type 0, and for types other than 0 and 1 at most
     * the first array is set.
     */
    public long[][] parseNodeKeys(JSONObject jsonResponse) throws Exception {
		//Returns the decryption key, the full node key, the key, the iv and the meta mac.
        
		int nodetype=jsonResponse.getInt("");
        String nodekey="";
        String nodekey_aType="";
        String phintNodeHandle="";
        try {
            // The key field has the form handle:key; if the field cannot be read, both parts stay
            // empty.
            nodekey=jsonResponse.getString("");
            nodekey_aType=nodekey.substring(nodekey.indexOf(":")+1);
            phintNodeHandle=nodekey.substring(0, nodekey.indexOf(":"));
        } catch (Exception e) {}
            
        long[] keyDecryptionCipher;
        long[] decryptionKey;
        boolean sharedKey;
        long[] encryptionKeyAll = null;
        long[] encryptionKey = null;
        long[] encryptionIV = null;
        long[] encryptionMetaMac = null;
            
        boolean ok1 = nodekey.contains(jsonResponse.getString(""));
            
        // The branches pick the key that decrypts the node key, tried in order: the master key, a
        // share key carried with the node, a share key already in shareKeys, one from sharedKeys,
        // and finally the master key again; if none applies, both stay null.
        if (ok1) {
            keyDecryptionCipher = MegaCrypto.decryptKey(MegaCrypto.base64ToLongs(nodekey_aType), masterKey);
            decryptionKey = masterKey;
            sharedKey = false;
        } else if (jsonResponse.isNull("") == false && jsonResponse.isNull("") == false && jsonResponse.getString("").contains(":")) {
            //share key sent along with the node
            decryptionKey = MegaCrypto.decryptKey(MegaCrypto.base64ToLongs(jsonResponse.getString("")), masterKey);
            // Stored so that later nodes with the same handle are decrypted through the shareKeys
            // branch below.
            shareKeys.put(phintNodeHandle, decryptionKey);
            keyDecryptionCipher = MegaCrypto.decryptKey(MegaCrypto.base64ToLongs(nodekey_aType), decryptionKey);
            sharedKey = false;
        } else if (jsonResponse.isNull("") == false && shareKeys.containsKey(phintNodeHandle)) {
            //known share key
            keyDecryptionCipher = MegaCrypto.decryptKey(MegaCrypto.base64ToLongs(nodekey_aType), shareKeys.get(phintNodeHandle));
            decryptionKey = shareKeys.get(phintNodeHandle);
            // Only the two share-key branches set sharedKey, which for folders keeps the whole
            // decrypted key instead of its first four longs.
            sharedKey = true;
        } else if (jsonResponse.isNull("") == false && sharedKeys.containsKey(phintNodeHandle)) {
            //own outgoing share key
            keyDecryptionCipher = MegaCrypto.decryptKey(MegaCrypto.base64ToLongs(nodekey_aType), sharedKeys.get(phintNodeHandle));
            decryptionKey = sharedKeys.get(phintNodeHandle);
            sharedKey = true;
        } else if (jsonResponse.isNull("") == false) {
            //key encrypted with the master key
            decryptionKey = masterKey;
            keyDecryptionCipher = MegaCrypto.decryptKey(MegaCrypto.base64ToLongs(nodekey_aType), masterKey);
            sharedKey = false;
        } else {
            keyDecryptionCipher = null;
            decryptionKey = null;
            sharedKey = false;
        }

        //We have all keys for this node, now populate and fill struct with iv, encryption_keys and mac
        if (nodetype == 0) {
            // A file key has eight words: the AES key is the XOR of the two halves, words 4 and 5
            // are the nonce, padded with two zeros for the counter block, and words 6 and 7 are
            // the meta MAC. For words k0..k7 the key is {k0^k4, k1^k5, k2^k6, k3^k7}.
            long[] xorkey = new long[]{
                    keyDecryptionCipher[0] ^ keyDecryptionCipher[4],
                    keyDecryptionCipher[1] ^ keyDecryptionCipher[5],
                    keyDecryptionCipher[2] ^ keyDecryptionCipher[6],
                    keyDecryptionCipher[3] ^ keyDecryptionCipher[7]
                };
            encryptionKeyAll = keyDecryptionCipher;
            encryptionKey = xorkey;
            encryptionIV = new long[]{keyDecryptionCipher[4], keyDecryptionCipher[5], 0, 0};
            encryptionMetaMac = new long[]{keyDecryptionCipher[6], keyDecryptionCipher[7]};
        } else if (nodetype == 1) {
            if (sharedKey) {
                encryptionKey = keyDecryptionCipher;
            } else {
                encryptionKey = new long[]{keyDecryptionCipher[0], keyDecryptionCipher[1], keyDecryptionCipher[2], keyDecryptionCipher[3]};
            }
            encryptionKeyAll = keyDecryptionCipher;
        }
        return new long[][]{decryptionKey, encryptionKeyAll, encryptionKey, encryptionIV, encryptionMetaMac};
	}
    
    /**
     * Fills fileCache from one listing request unless it already holds entries. The reply has
     * three arrays: the nodes, a list of keys and the contacts. The keys are collected before the
     * nodes are decoded because parseNodeKeys looks them up.
     */
    public void loadNodes() throws Exception {
		if (fileCache.size()!=0)
			return;
		
		// The share keys are rebuilt together with the cache so keys from an earlier listing are
		// not reused.
		shareKeys.clear();
		sharedKeys.clear();
		
        //Obtain a list of files, folders, download tokens and keys for the tree starting in the specified node:
		JSONObject node = new JSONObject();
        node.put("", "");
        node.put("", "1");
        String s=sendRequest(node.toString());
        checkResponse(s);
        String debug=">"+s+"<";
        JSONObject response = new JSONObject(s);

        JSONArray request1_s = response.getJSONArray("");
        JSONArray request1_ok = response.getJSONArray("");
        JSONArray request1_sr = response.getJSONArray("");

        //first do ok
        for (int k = 0; k < request1_ok.length(); k++) {
            try {
            	JSONObject responseFile = request1_ok.getJSONObject(k);
                String nodeId_2 = responseFile.getString("");
                long[] decKey1 = MegaCrypto.decryptKey(MegaCrypto.base64ToLongs(responseFile.getString("")), masterKey);
                sharedKeys.put(nodeId_2, decKey1);
            } catch (Exception ex) { try { Log.e("error list keys", "err", ex); } catch (Exception ex2) { break; } }
        }
            
        //do shared state
        for (int k = 0; k < request1_s.length(); k++) {
            try {
                JSONObject responseFile = request1_s.getJSONObject(k);
                int nodetype = responseFile.getInt("");
                // Only files and folders that carry the share fields and a handle:key value
                // contribute; their share key is decrypted with the master key and stored under
                // the handle.
                if (nodetype > 1 || responseFile.isNull("") || responseFile.isNull("")) {
                    continue;
                }
                if (false == responseFile.getString("").contains(":")) {
                	continue;
                }
            	String nodeId_1="";
                try {
            		String nodekey=responseFile.getString("");
            		nodeId_1=nodekey.substring(0, nodekey.indexOf(":"));
                } catch (Exception ex) {}
            
                long[] decKey2 = MegaCrypto.decryptKey(MegaCrypto.base64ToLongs(responseFile.getString("")), masterKey);
                shareKeys.put(nodeId_1, decKey2);
            } catch (Exception ex) {
            	try { Log.e("error list file keys", "err", ex); } catch (Exception ex2) { break; }
            }
        }
        
        //do per file
        for (int k = 0; k < request1_s.length(); k++) {
            try {
            	DataRemoteaccountsFiles dataRemoteaccountsFiles = new DataRemoteaccountsFiles();
                JSONObject responseFile = request1_s.getJSONObject(k);
                
                try {dataRemoteaccountsFiles.setOwnerID(responseFile.getString("")); } catch (Exception ex) { }
                try {dataRemoteaccountsFiles.setID(responseFile.getString("")); } catch (Exception ex) { }
                try {dataRemoteaccountsFiles.setParentID(responseFile.getString("")); } catch (Exception ex) { }
                try {dataRemoteaccountsFiles.setLastModified(responseFile.getLong("")*1000); } catch (Exception ex) { }
                try {dataRemoteaccountsFiles.setLength(responseFile.getLong("")); } catch (Exception ex) { }
                
    	        int s2 = responseFile.getInt("");
    	        dataRemoteaccountsFiles.setType(""+s2);
                // Types 0 and 1 are files and folders, and 2, 3 and 4 are the fixed root folders
                // named here; any other type gets no flags and is turned into a file by the
                // fallback below.
                if (s2 == 0) {
                	dataRemoteaccountsFiles.setIsFile(true);
                } else if (s2 == 1) {
                	dataRemoteaccountsFiles.setIsDir(true);
                } else if (s2 == 2) {
                	dataRemoteaccountsFiles.setIsDir(true);
                	dataRemoteaccountsFiles.setName("Cloud Drive");
                	// Records the account's own handle, which the contacts pass uses to skip the
                	// account itself; that is why this pass runs first.
                	userHandle=responseFile.getString("");
                	
                	//add contacts folder now 
                	DataRemoteaccountsFiles contactsFolder=(DataRemoteaccountsFiles) dataRemoteaccountsFiles.clone();
                	contactsFolder.setName("Contacts");
                	contactsFolder.setID("contacts");
                	
                	if (!contactsFolder.isFile() && !contactsFolder.isDirectory())
                		contactsFolder.setIsFile(true);
    			
                	fileCache.add(contactsFolder);
                	
                } else if (s2 == 3) {
                	dataRemoteaccountsFiles.setIsDir(true);
                	dataRemoteaccountsFiles.setName("Inbox");
                } else if (s2 == 4) {
                	dataRemoteaccountsFiles.setIsDir(true);
                	dataRemoteaccountsFiles.setName("Rubbish Bin");
                }
                
                // Only files and folders have encrypted attributes and keys; the root folders keep
                // the fixed names set above.
                if (s2 <= 1) {
                    // Nodes with the share fields set are marked shared, which listFolder relies
                    // on when listing a contact folder.
                    if (responseFile.isNull("") == false && responseFile.isNull("") == false) {
                    	dataRemoteaccountsFiles.setIsShared(true);
                    	dataRemoteaccountsFiles.setIconName("shared");
                    }
                    if (sharedKeys.containsKey(dataRemoteaccountsFiles.getID())) {
                    	dataRemoteaccountsFiles.setIconName("shared");
                    }
                    //parse:
                    long[][] keys=parseNodeKeys(responseFile);
                    
    				dataRemoteaccountsFiles.setEncryptionKeyMaster(keys[0]);
                    dataRemoteaccountsFiles.setEncryptionKeyAll(keys[1]);
                    dataRemoteaccountsFiles.setEncryptionKey(keys[2]);
                    //directory has key... files have iv etc.
                    if (s2==0) {
                    	dataRemoteaccountsFiles.setEncryptionIV(keys[3]);
                    	dataRemoteaccountsFiles.setEncryptionMetaMac(keys[4]);
                    }
                    
                    String attributes = MegaCrypto.decryptAttributes(MegaCrypto.base64Decode(responseFile.getString("")), dataRemoteaccountsFiles.getEncryptionKey()).trim();
                    if (attributes.startsWith("MEGA"))
                    	attributes=attributes.substring(4);
                    JSONObject objects2 = new JSONObject(attributes);
                    dataRemoteaccountsFiles.setName(objects2.getString(""));
                }
                // A nameless node gets its index in the listing as its name, so its path is still
                // distinct.
                if (dataRemoteaccountsFiles.getName().equals("")) {
                	dataRemoteaccountsFiles.setName(""+k);
                }
                
                if (!dataRemoteaccountsFiles.isFile() && !dataRemoteaccountsFiles.isDirectory())
                	dataRemoteaccountsFiles.setIsFile(true);
                fileCache.add(dataRemoteaccountsFiles);
                
            } catch (Exception ex) { Log.e("error list", "err"); }
        }

        //do contacts
        for (int k = 0; k < request1_sr.length(); k++) {
            try {
            	JSONObject responseFile = request1_sr.getJSONObject(k);
            	// The account's own entry is skipped so it does not appear as a contact.
            	if (responseFile.getString("").equals(userHandle))
            		continue;
            	
            	DataRemoteaccountsFiles dataRemoteaccountsFiles = new DataRemoteaccountsFiles();
                try {dataRemoteaccountsFiles.setOwnerID(responseFile.getString("")); } catch (Exception ex) { }
                try {dataRemoteaccountsFiles.setID(responseFile.getString("")); } catch (Exception ex) { }
                // Contacts become children of the synthetic Contacts folder through its id.
                try {dataRemoteaccountsFiles.setParentID("contacts"); } catch (Exception ex) { }
            
                dataRemoteaccountsFiles.setIsDir(true);
                dataRemoteaccountsFiles.setName(responseFile.getString(""));
                
                if (!dataRemoteaccountsFiles.isFile() && !dataRemoteaccountsFiles.isDirectory())
                	dataRemoteaccountsFiles.setIsFile(true);
                fileCache.add(dataRemoteaccountsFiles);
                
            } catch (Exception ex) { Log.e("error list contacts", "err", ex); }
        }
    }
    
    /**
     * Posts one command and returns its result. The URL is the base, the counter, then the session
     * id when set; the payload is wrapped in brackets and the reply's outer brackets are removed,
     * so a reply of [-9] is returned as -9 for checkResponse.
     */
    public String sendRequest(final String data) throws Exception {
        String url = MegaAccount.apiRequestUrl + "";

        // Incremented on every attempt, retries included.
        url += (requestCounter++);
        if (!sid.equals("")) {
            url += "" + sid;
        }
        
        
        tokenHolder = new OAuthRequest(Verb.POST, url);
	    ParseUtils.applyCharset(this, tokenHolder);
	    tokenHolder.addHeader("Content-Type", "text/xml");
	    tokenHolder.setPayload("["+data+"]");
        
	    Response response = oauth2Service.execute(tokenHolder);
	    
	    int statusCode = response.getCode();
	    String statusText = response.getMessage();
	    String s = response.getBody();
	    
        //remove the first and last [ ]
        if (s.length()>1)
            s=s.substring(1, (s.length()-1));
        
        // A failed status or a blank reply retries after 400 ms. postRetries is shared by all
        // calls and reset on success, so five retries in a row are allowed and the sixth failure
        // throws.
        if (response.isSuccessful() && !s.trim().equals("")) {
        	postRetries=1;
        	return s;
        }else {
        	Log.e("sendPostRequest", "Empty returned");
            if (postRetries>5) {
            	throw new Exception("Post request problem, try again later. "+statusCode+": "+statusText);
            }
            try {
            	Thread.sleep(400);
            } catch (Exception e) {}
            postRetries += 1;
            return sendRequest(data);
        }
    }
    
    /**
     * Checks that the node is a folder, then removes it through canCreateFile.
     */
    public boolean deleteFolder(DataRemoteaccountsFiles folder) throws Exception {
		if (!folder.isDirectory()) {
			throw new Exception("Delete error: Not a directory.");
        }
		
	    return canCreateFile(folder);
	}
    
    /**
     * Checks that the node is a folder, then renames it through canSyncFiles.
     */
    public boolean renameFolder(DataRemoteaccountsFiles folder, DataRemoteaccountsFiles dest) throws Exception {
	    if (!folder.isDirectory()) {
            throw new Exception("Rename error: Not a directory.");
        }
	    
	    return canSyncFiles(folder, dest);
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
    public boolean requiresAuthentication() throws Exception {
		return true;
	}
    
    /**
     * null counts as not in the bin. Under _folder_structure -1 a first path part of Rubbish Bin
     * is refused, under 4 everything is refused, and any other setting allows all.
     */
    public boolean isNotRubbish(DataRemoteaccountsFiles file) {
        if (file==null)
            return true;

		if (account._folder_structure==-1) {
			if (file.getPathPart(1).equals("Rubbish Bin"))
		        return false;
		} else if (account._folder_structure==4) {
			return false;
		}
		
        return true;
    }
    
    @Override
    public boolean isInitialized() throws Exception {
		return initialized;
	}
    
    /**
     * Under _folder_structure -1 one-part paths are refused, as are Contacts paths of up to three
     * parts; under 20 paths of up to two parts are refused; null and other settings allow
     * everything.
     */
    public boolean isValidPath(DataRemoteaccountsFiles mfile) {
        if (mfile==null)
            return true;

		if (account._folder_structure==-1) {
			if (mfile.isDirectory() && mfile.getPathPartAmount()<=1)
				return false;
			if (mfile.isFile() && mfile.getPathPartAmount()<=1)
				return false;
			if (mfile.isDirectory() && mfile.getPathPartAmount()<=3 && mfile.getPathPart(1).equals("Contacts"))
				return false;
			if (mfile.isFile() && mfile.getPathPartAmount()<=3 && mfile.getPathPart(1).equals("Contacts"))
				return false;
		} else if (account._folder_structure==20) {
			if (mfile.isDirectory() && mfile.getPathPartAmount()<=2)
				return false;
			if (mfile.isFile() && mfile.getPathPartAmount()<=2)
				return false;
		}
		
        return true;
    }
    
    /**
     * Looser than isValidPath for folders: under -1 a folder is refused only with no parts or as a
     * Contacts path of up to two parts, and under 20 only with one part or fewer; the file rules
     * are the same as in isValidPath.
     */
    public boolean isFolderPathValid(DataRemoteaccountsFiles mfile) {
        if (mfile==null)
            return true;
        
		if (account._folder_structure==-1) {
			if (mfile.isDirectory() && mfile.getPathPartAmount()<=0)
				return false;
			if (mfile.isFile() && mfile.getPathPartAmount()<=1)
				return false;
			if (mfile.isDirectory() && mfile.getPathPartAmount()<=2 && mfile.getPathPart(1).equals("Contacts"))
				return false;
			if (mfile.isFile() && mfile.getPathPartAmount()<=3 && mfile.getPathPart(1).equals("Contacts"))
				return false;
		} else if (account._folder_structure==20) {
			if (mfile.isDirectory() && mfile.getPathPartAmount()<=1)
				return false;
			if (mfile.isFile() && mfile.getPathPartAmount()<=2)
				return false;
		}
		
        return true;
    }
    

	@Override
	public boolean canRead(DataRemoteaccountsFiles file) throws Exception {
		// Anything that is not a folder throws; a folder counts as readable when its path
		// resolves, and any lookup error gives false.
		if (!file.isDirectory()) {
			throw new Exception("Check error: Not a directory.");
        }
		try {
			file=resolveNode((DataRemoteaccountsFiles) file.clone());
	    	return true;
	    } catch (Exception ee) {
	    	return false;
	    }
	}

}
