/*
 * Connects a remote account to a server through a FidClient and maps the app's file operations
 * onto FidFile handles. initialize builds the client from the account's host, port, optional
 * username and password and optional maximum message size, then connects. The client is kept in
 * client5, which every other operation uses, so initialize must run first. The operations list the
 * current directory, download to a local path, upload a local file into the current directory,
 * create directories and delete entries. Several capability checks return true without contacting
 * the server.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;

import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

import net.ninep.library.core.protocol.client.FidClient;
import net.ninep.library.core.protocol.client.FidFile;

public class FidServerRemote extends RemoteClient {
    /**
     * Stays null until initialize runs, so calling isInitialized, shutdown or any file operation
     * before it throws a NullPointerException.
     */
    FidClient client5 = null;
    
    public FidServerRemote(Context context, EventLogger logger, DataRemoteaccounts remoteAccount) {
        super(context, logger, remoteAccount);
    }
    
    @Override
    public boolean isAvailable() throws Exception {
    	return true;
    }
    
    @Override
    public boolean shutdown() throws Exception {
        client5.disconnect();
        initialized = false;
        return true;
    }
    
    @Override
    public boolean isInitialized() throws Exception {
            // Reports the client's live connection state rather than the inherited initialized
            // flag.
            return this.client5.isConnected();
    }
    
    @Override
    public boolean initialize() throws Exception {
    	// Used only when the size string is non-empty. "16384" passes 16384, while a non-numeric
    	// value such as "abc" fails to parse and passes 8192. An empty string selects the
    	// constructors without a size.
    	int maxend = 8192;
    	try{maxend = Integer.parseInt(account._other_maxmessagesize1_string);}catch(Exception ex){}
    	
    	if(account._login_anonymous){
    		if(account._other_maxmessagesize1_string.equals(""))
    			client5 = new FidClient(account._dest_host, account._dest_port1);
    		else
    			client5 = new FidClient(account._dest_host, account._dest_port1, maxend);
    	}else{
    		if(account._other_maxmessagesize1_string.equals(""))
    			client5 = new FidClient(account._dest_host, account._dest_port1, account._login_username, account._login_password);
    		else
    			client5 = new FidClient(account._dest_host, account._dest_port1, account._login_username, account._login_password, maxend);
    	}
    	
		// The flag is set only after connect returns, so a failed connect leaves it unchanged and
		// the exception reaches the caller.
		client5.connect();
        initialized = true;
        
        return isInitialized();
    } 


    @Override
	public boolean requiresAuthentication() throws Exception {return true;}
    @Override
    public boolean isPaused() throws Exception {return true;}
    
    @Override
    public boolean canRead(DataRemoteaccountsFiles file) throws Exception {
    	
    	// Accepts only directory entries and returns whether the server reports that path as
    	// existing.
    	if (!file.isDirectory()) {
            throw new Exception("Check error: Not a directory.");
        }
    	                
    	return client5.getFile(file.getPath()).exists();
    	
    }
    
    @Override
    public boolean canDeleteFile(DataRemoteaccountsFiles file) throws Exception {
        // Directories go to deleteDirectory, and files go to canCreateFile, which deletes the
        // remote file at that path.
        if (file.isDirectory()) {
            return deleteDirectory(file);
        } else {
            return canCreateFile(file);
        }
    }
    
    @Override
    public boolean canCreateFile(DataRemoteaccountsFiles file) throws Exception {
        // Returns true whenever delete returns without throwing; the result of the delete call is
        // not examined.
        if (!file.isFile()) {
            throw new Exception("Delete error: Not a file.");
        }
        client5.getFile(file.getPath()).delete();
        return true;
    }
    
    @Override
    public boolean canCopyFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles destination) throws Exception {
        if (!file.isFile()) {
            throw new Exception("Download error: Not a file.");
        }
        
        FidFile fidserverfile = client5.getFile(file.getPath(), 0);
        // The timing is started before the transfer, and afterwards the destination entry's length
        // is reported as the byte count.
        reportFinishTime();
        fidserverfile.download(new File(destination.getPath()));
        long file_size = destination.length();
        reportElapsed(file_size);
        
        return true;
    }
    
    @Override
    public boolean canWrite2(DataRemoteaccountsFiles file) throws Exception {
        if (!file.isDirectory()) {
            throw new Exception("Create directory error: Not a directory.");
        }
        FidFile fidserverfile = client5.getFile(file.getPath());
        fidserverfile.create(true, 2, 0);
        
        return true;
    }
    
    @Override
	public boolean canSetTimes(DataRemoteaccountsFiles file) throws Exception {return true;}
    @Override
	public boolean canCreateLink(DataRemoteaccountsFiles file) throws Exception {return true;}
    
    @Override
    public boolean canChangePermissions(DataRemoteaccountsFiles file) throws Exception {
        return true;
    }
    
    @Override
	public boolean canGetSize(DataRemoteaccountsFiles file) throws Exception {return true;}
    @Override
	public boolean canEditFile(DataRemoteaccountsFiles file) throws Exception {return true;}
    
    @Override
    public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception {
    	
    	// Lists the inherited currentFile directory and keys each entry by its remote path, so an
    	// entry with a repeated path replaces the earlier one; every entry is marked readable,
    	// writable and not hidden.
    	HashMap<String, DataRemoteaccountsFiles> files = new HashMap<String, DataRemoteaccountsFiles>();
    	
    	FidFile fidserverfile = client5.getFile(currentFile.getPath(), 0);
    	for(FidFile tmpfile : fidserverfile.listFiles()){
    		DataRemoteaccountsFiles file = new DataRemoteaccountsFiles();
    		file.setName(tmpfile.getName());
    		file.setIsDir(tmpfile.isDirectory());
    		file.setReadable(true);
    		file.setWritable(true);
    		file.setHidden(false);
    		file.setLastModified(tmpfile.getModified().getTime());
    		file.setLength(tmpfile.getSize());
    		file.setOwnerName(tmpfile.getOwner());

    		// Directory status was already set above; this branch adds the file flag for every
    		// other entry.
    		if (tmpfile.isDirectory())
    			file.setIsDir(true);
    		else
    			file.setIsFile(true);
    		file.setPath(tmpfile.getPath());
    		files.put(file.getPath(), file);
    	}
    	
    	return files;
    }
    
    @Override
    public ArrayList<DataOther> getInfoList() throws Exception {
		
    	ArrayList<DataOther> data = new ArrayList<DataOther>();

    	data.add(createTitleInfo("Server data"));
    	// Reads values straight from the connected client, so this needs a successful initialize.
    	data.add(createInfo("Free fid", ""+client5.getFreeFid()));
    	data.add(createInfo("Max message size", ""+client5.getMaxMessageSize()));
    	data.add(createInfo("Root", ""+client5.getRootFile().getPath()));
    	data.add(createInfo("Root fid", ""+client5.getRootFid()));
		
		return data;
        
    }
    
    @Override
    public boolean canOverwriteFile(DataRemoteaccountsFiles file, DataRemoteaccountsFiles destination) throws Exception {
    	return true;
    }

    @Override
    public boolean canRefreshFile(DataRemoteaccountsFiles file) throws Exception {
    	
    	if (!file.isFile()) {
            throw new Exception("Upload error: Not a file.");
        }
        
        // The upload target is the current remote directory joined with the local file's name, not
        // the local path.
        String store_inside = FileUtils.joinPath(this.currentFile.getPath(), file.getName());
        
        FidFile fidserverfile = client5.getFile(store_inside);
        // open mode flags for the new remote file
        fidserverfile.create(false, 17);
        // Timing wraps only the upload, and the local file's length is reported when it ends.
        reportStartTime();
        fidserverfile.upload(new File(file.getPath()));
        long file_size = file.length();
        reportEnd(file_size);
        
        return true;
    }

    public boolean deleteDirectory(DataRemoteaccountsFiles directory) throws Exception {
        
    	if (!directory.isDirectory()) {
            throw new Exception("Delete error: Not a directory.");
        }
    	client5.getFile(directory.getPath()).delete();
	    return true;
    }
}
