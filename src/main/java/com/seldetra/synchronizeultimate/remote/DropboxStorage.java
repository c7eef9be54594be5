/*
 * Connects a synchronization account to Dropbox. The constructor prepares an OAuth service from
 * the account's settings, and initialize() builds the Dropbox API client from the stored login
 * token; every remote operation then goes through client3. listFiles() reads the folder named by
 * the inherited currentFile and turns each entry into a DataRemoteaccountsFiles keyed by a
 * normalized path. Many can* overrides only return true, while others carry out a real operation
 * whose kind differs from the method name, such as uploading, downloading, moving, deleting,
 * creating a folder or checking one exists. Uploads go into the current remote folder, in one
 * request up to 16 MiB and as a resumable chunked session with retries above that, and downloads
 * stream through an inner progress-reporting output stream.
 */
package com.seldetra.synchronizeultimate.remote;

import android.content.Context;

import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;

import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.settings.DropboxOAuthService;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.NetworkIOException;
import com.dropbox.core.RetryException;
import com.dropbox.core.http.OkHttp3Requestor;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.UploadBuilder;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.files.UploadSessionFinishErrorException;
import com.dropbox.core.v2.files.UploadSessionLookupErrorException;
import com.github.scribejava.core.builder.ServiceBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class DropboxStorage extends RemoteClient {
	
	/**
	 * Fallbacks for the OAuth scope and callback; the constructor keeps them unless the account
	 * enables a custom backend with non-empty values, and an empty scope means no scope is set on
	 * the builder at all.
	 */
	public static String defaultScope = "";
	public static String defaultCallback = "http://localhost";

	/**
	 * Dropbox API client; it stays null until initialize() succeeds, and isInitialized() reports
	 * false while it is null.
	 */
	DbxClientV2 client3 = null;

	public DropboxStorage(Context context, EventLogger log, DataRemoteaccounts account)
    {
        super(context, log, account);
		
		try {
			String apiKey = "YOUR_DROPBOX_APP_KEY";
			String apiSecret = "YOUR_DROPBOX_APP_SECRET";
			String scope1 = defaultScope;
			String callback1 = defaultCallback;
			
			// Account values replace the defaults only when the custom backend flag is set, and
			// each field is replaced on its own when non-empty, so an account can override just
			// the key and keep the other defaults.
			if (this.account._api_custombackend1) {
				if (!this.account._api_key.equals("")) apiKey = this.account._api_key;
				if (!this.account._api_scope1.equals("")) scope1 = this.account._api_scope1;
				if (!this.account._api_secret.equals("")) apiSecret = this.account._api_secret;
				if (!this.account._api_callback1.equals("")) callback1 = this.account._api_callback1;
			}
		
			// The built service uses the inherited HTTP client and the Dropbox OAuth API
			// description, and is stored in the inherited oauth2Service.
			ServiceBuilder clientFactory = new ServiceBuilder(apiKey);
			
	        clientFactory.apiKey(apiKey);
	        clientFactory.apiSecret(apiSecret);
	        if (!scope1.equals(""))
	        	clientFactory.scope(scope1);	
	        clientFactory.callback(callback1);	
	        clientFactory.httpClient(client);
	        oauth2Service = clientFactory.build(DropboxOAuthService.getInstance());
			
		} catch (Exception e) {
			
		}
	}          
	
	@Override
	public boolean initialize() throws Exception
	{

		// An empty token means no completed authorization, so no client is built and the caller is
		// asked to authenticate again.
		if (this.account._login_token.equals("")) {
			throw new Exception("Please reathenticate your Dropbox account.");
		}
		
		
		DbxRequestConfig.Builder config = DbxRequestConfig.newBuilder("synchronizeultimate");
        // Requests go through OkHttp with its default client settings, and the account's token
        // authorizes every call made through client3.
        config.withHttpRequestor(new OkHttp3Requestor(OkHttp3Requestor.defaultOkHttpClient()));
        DbxRequestConfig local_config = config.build();
        client3 = new DbxClientV2(local_config, this.account._login_token);
		
		// isInitialized() also checks client3, which was just set, so this returns true.
		initialized = true;
		return isInitialized();
	}

	@Override
	public boolean isAvailable() throws Exception
	{	
		return true;
	}

	@Override
	public boolean requiresAuthentication() throws Exception
	{
		return true;
	}

	@Override
	public boolean isPaused() throws Exception
	{
		return true;
	}

	@Override
	public boolean supportsResume() throws Exception
	{
		return true;
	}

	@Override
	public ArrayList<DataOther> getInfoList() throws Exception
	{
		
		// Each getCurrentAccount() and getSpaceUsage() call below is a separate API request, eight
		// in all, and any failure ends the method with an exception.
		ArrayList<DataOther> others = new ArrayList<DataOther>();
		others.add(createTitleInfo("Server data"));

		others.add(createInfo("Name", client3.users().getCurrentAccount().getName().getDisplayName()));
		others.add(createInfo("Email", client3.users().getCurrentAccount().getEmail()));
		others.add(createInfo("Country", client3.users().getCurrentAccount().getCountry()));
		
		others.add(createInfo("Account ID", client3.users().getCurrentAccount().getAccountId()));
		others.add(createInfo("Account type", client3.users().getCurrentAccount().getAccountType().toString()));
        
        others.add(createInfo("Storage used", FileUtils.formatSize(client3.users().getSpaceUsage().getUsed())));
        others.add(createInfo("Storage individual allocation", FileUtils.formatSize(client3.users().getSpaceUsage().getAllocation().getIndividualValue().getAllocated())));
        // Besides the formatted sizes, the raw used byte count is stored as a string under the key
        // quota_used.
        others.add(createInfoEntry("quota_used", "", "" + client3.users().getSpaceUsage().getUsed(), false));
		
		return others;
	}
	
	
	@Override
	public HashMap<String, DataRemoteaccountsFiles> listFiles() throws Exception
	{
		HashMap<String, DataRemoteaccountsFiles> list = new HashMap<String, DataRemoteaccountsFiles>();
		// The folder listed is the inherited currentFile; the Dropbox API names the root with an
		// empty path, so "/" becomes "".
		String dpath = currentFile.getPath();
		
		if (dpath.trim().equals("/"))
	        dpath = "";
		
		
		// A listing may come in pages; each page's cursor fetches the next until getHasMore() is
		// false, and all entries are collected before any is converted.
		ListFolderResult result = client3.files().listFolder(dpath);
		ArrayList<Metadata> entries = new ArrayList<Metadata>(result.getEntries());
		while (result.getHasMore()) {
			result = client3.files().listFolderContinue(result.getCursor());
			entries.addAll(result.getEntries());
		}
		for (Metadata entry: entries)
		{
			DataRemoteaccountsFiles afile = new DataRemoteaccountsFiles();
			
			afile.setName(entry.getName());
			// Every entry starts readable, writable and visible; only sharing info with a
			// read-only flag makes it unwritable.
			afile.setWritable(true);
			afile.setReadable(true);
			afile.setHidden(false);
			
			// Folders get only the directory flag, writability and ID; size, hash, times and
			// revision are read only for files.
			if (entry instanceof FolderMetadata) {
				FolderMetadata _dname = (FolderMetadata)entry;

				afile.setIsDir(true);
				
				if (_dname.getSharingInfo()!=null)
					afile.setWritable(!_dname.getSharingInfo().getReadOnly());
				afile.setID(_dname.getId());
			} else {
				FileMetadata _dname = (FileMetadata)entry;
				afile.setIsDir(false);
				
				if (_dname.getSharingInfo()!=null) 
					afile.setWritable(!_dname.getSharingInfo().getReadOnly());
				
				afile.setLength(_dname.getSize());
				afile.setHash(_dname.getContentHash());
				afile.setID(_dname.getId());
				
				// Created time always comes from the server time; last modified uses the client time
				// when present and falls back to the server time.
				if (_dname.getClientModified()==null) {
					// Created time is always the server time; with a client time of 10:00 and a
					// server time of 10:05, created is 10:05 and last modified is 10:00.
					afile.setCreatedTime(_dname.getServerModified().getTime());
					afile.setLastModified(_dname.getServerModified().getTime());
				} else {
					afile.setCreatedTime(_dname.getServerModified().getTime());
					afile.setLastModified(_dname.getClientModified().getTime());
				}
				afile.setVersionID(_dname.getRev());
			}

			// If the flags set above leave the entry as neither file nor directory, it is treated
			// as a file.
			if (!afile.isFile() && !afile.isDirectory())
				afile.setIsFile(true);
			
			// Paths use the display case, start with a slash, and folders also end with one, so
			// "/Photos" is stored as "/Photos/"; the map key is this path, so two entries with the
			// same path would replace one another.
			String apath = entry.getPathDisplay();
			if (!apath.startsWith("/"))
				apath = "/"+apath;
			if (afile.isDirectory())
				if (!apath.endsWith("/"))
					apath = apath+"/";
			afile.setPath(apath);

			list.put(afile.getPath(), afile);
		}

		return list;
	}

	@Override
	public boolean canOverwriteFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		return true;
	}

	@Override
	public boolean canRenameFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		return true;
	}
	
	@Override
	public boolean canVerify(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		// Renames: directories go to renameDirectory() and everything else to canSyncFiles(), both
		// of which perform a Dropbox move.
		if (from.isDirectory())
			return renameDirectory(from, to);
		return canSyncFiles(from, to);
	}

	@Override
	public boolean canRefreshFile(DataRemoteaccountsFiles afile) throws Exception
	{
		// Uploads the local file at afile's path into the current remote folder; a non-file is
		// rejected before any timing is reported.
		if (!afile.isFile()) {
			throw new Exception("Upload error: Not a file.");
		}

		reportStartTime();
		// Files up to 16 MiB (16777216 bytes) go in one request, so a file of exactly 16 MiB takes
		// the small path and one byte more uses the chunked session.
		if (afile.length()<=16*1024*1024) {
			reportEmpty();
			uploadSmallFile(afile);
		} else {
			uploadLargeFile(afile);
		}
		reportEnd(afile.length());
		
		return true;
	}

	@Override
	public boolean copyFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		if (!from.isFile()) {
			throw new Exception("Copy error: Not a file.");
		}
		
		// Copies on the server between two Dropbox paths; nothing passes through the device.
		client3.files().copy(from.getPath(), to.getPath());

		return true;
	}
	
	@Override
	public boolean canCopyFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		if (!from.isFile()) {
			throw new Exception("Download error: Not a file.");
		}
	
		// Downloads the remote file at from's path into the local file named by to's path, which
		// FileOutputStream truncates; localLength ends as that file's length before the download,
		// 0 if it did not exist, and goes to reportElapsed().
		File a_to = new File(to.getPath()); 
		localLength = new Date().getTime();
		localLength = a_to.length();
		// The progress total comes from to.length(), not from the download response.
		OutputStream fileout = new ProgressOutputStream(to.length(), new FileOutputStream(a_to), progressListener);

		reportFinishTime();     
		
        client3.files().download(from.getPath()).download(fileout);

        reportElapsed(localLength);
        
        // Close errors are ignored, so the method returns true once the download itself completed.
        try {
			fileout.close();
		} catch (IOException e) {
		}	
      
		return true;
	}
	
	@Override
	public boolean canMoveFile(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		return true;
	}

	@Override
	public boolean canSyncFiles(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		if (!from.isFile()) {
			throw new Exception("Rename error: Not a file.");
		}
		
		// Performs a Dropbox move, which renames the file when only its name differs.
		client3.files().move(from.getPath(), to.getPath()); 

		return true;
	}

	@Override
	public boolean canCreateFile(DataRemoteaccountsFiles afile) throws Exception
	{
		if (!afile.isFile()) {
			throw new Exception("Delete error: Not a file.");
		}
		
		// Deletes the remote file; canDeleteFile() routes every non-directory here.
		client3.files().delete(afile.getPath());
		
		return true;
	}

	@Override
	public boolean canWrite2(DataRemoteaccountsFiles afile) throws Exception
	{
		if (!afile.isDirectory()) {
			throw new Exception("Create directory error: Not a directory.");
		}
		String childpath = afile.getPath();
		// The trailing slash that listFiles() adds to folders is removed before creation, so
		// "/a/b/" is created as "/a/b".
		if (childpath.endsWith("/"))
			childpath = childpath.substring(0, childpath.length()-1);
		
		client3.files().createFolder(childpath);

		return true;
	}

	@Override
	public boolean canEditFile(DataRemoteaccountsFiles afile) throws Exception
	{
		return true;
	}

	@Override
	public boolean canDeleteFile(DataRemoteaccountsFiles afile) throws Exception
	{
		// Directories go to deleteDirectory() and files to canCreateFile(); both issue the same
		// Dropbox delete.
		if (afile.isDirectory())
			return deleteDirectory(afile);
		return canCreateFile(afile);
	}

	@Override
	public boolean canChangePermissions(DataRemoteaccountsFiles afile) throws Exception
	{
		return true;
	}

	@Override
	public boolean canSetTimes(DataRemoteaccountsFiles afile) throws Exception
	{
		return true;
	}

	@Override
	public boolean canSetPermissions(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		return true;
	}

	@Override
	public boolean canCompare(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception
	{
		return true;
	}

	@Override
	public boolean canCreateLink(DataRemoteaccountsFiles afile) throws Exception
	{
		return true;
	}

	@Override
	public boolean canRead(DataRemoteaccountsFiles afile) throws Exception
	{
		
		// Checks that a remote folder exists: any metadata returned counts as present, and any
		// exception, a not-found error included, yields false.
		if (!afile.isDirectory()) {
			throw new Exception("Check error: Not a directory.");
		}
		try {
			if (client3.files().alphaGetMetadata(afile.getPath())!=null)
				return true;
		} catch (Exception e) {
		}
		return false;
	}

	@Override
	public boolean canGetSize(DataRemoteaccountsFiles afile) throws Exception
	{
		return true;
	}
	
	@Override
	public boolean shutdown() throws Exception
	{
		// Only the flag is cleared; client3 is kept, but isInitialized() returns false until
		// initialize() builds a new client.
		initialized = false;
		return true;
	}

	@Override
	public boolean isInitialized() throws Exception
	{
		if (client3 == null || !initialized) {
			return false;
		}
		return true;
	}
	
	/**
	 * Set by canCopyFile() to the local file's prior length and passed to reportElapsed().
	 */
	long localLength = (long)0;
	/**
	 * Wraps the local file stream during downloads, counting each byte written and passing the
	 * running total and expected length to the listener.
	 */
	private class ProgressOutputStream extends OutputStream 
	{
	    OutputStream delegate;
	    ProgressListener listener;
	    long totalLength = (long)0;
	    long bytesWritten = (long)0;
	    long lastReport = (long)0;

	    /**
	     * lastReport starts at construction, so the first update comes only after more than two
	     * seconds of writing.
	     */
	    public ProgressOutputStream(long length, OutputStream os, ProgressListener listener) {
	        this.delegate = os;
	        this.listener = listener;
	        this.bytesWritten = (long)0;
	        this.totalLength = length;
	        this.lastReport = new Date().getTime();
		}

	    // reports progress at most every two seconds
	    private void reportProgress(int count)
	    {
	        bytesWritten += count;
	        
	        Date d = new Date();
	        // For example, writes at 1.0 s and 1.9 s after the last report are only counted, and a
	        // write at 2.1 s sends the accumulated total.
	        if (d.getTime()-2000 > lastReport) {
	        	listener.updateProgress(bytesWritten, totalLength);
	        	lastReport = new Date().getTime();
	        }
	    }

	    @Override
		public void write(int oneByte) {
	        try {
				delegate.write(oneByte);
			} catch (Exception e) {
			}
	        reportProgress(1);
	    }

	    @Override
		public void write(byte[] buffer) throws IOException {
	        delegate.write(buffer);
	        // The count is added only after the delegate accepted the whole array; a failed write
	        // propagates uncounted.
	        reportProgress(buffer.length);
	    }

	    @Override
		public void write(byte[] buffer, int offset, int count) throws IOException {
	        delegate.write(buffer, offset, count);
	        reportProgress(count);
	    }

	    @Override
		public void close() throws IOException {
	        // Closing this stream also closes the wrapped file stream.
	        delegate.close();
	    }
	}

	
	/**
	 * Sleeps for the server-requested delay; an interrupt becomes a general upload error that ends
	 * the retry loop.
	 */
	private static void backoff(long backoffMills) throws Exception {
        try {
        	Thread.sleep(backoffMills);
        } catch (InterruptedException ex) {
        	throw new Exception("Error uploading to Dropbox: interrupted during backoff.");
        }
    }
	
	public void uploadSmallFile(DataRemoteaccountsFiles from)throws Exception {

        // The target is the current remote folder plus the local file's name, while from's path
        // names the local source.
        String path = FileUtils.joinPath(currentFile.getPath(), from.getName());

        InputStream inputStream = new FileInputStream(new File(from.getPath()));
        UploadBuilder ll = client3.files().uploadBuilder(path);
        // ADD mode does not overwrite an existing remote file, and the client-modified time
        // carries the local last-modified time, which listFiles() later reads back as last
        // modified.
        ll.withMode(WriteMode.ADD);
        ll.withClientModified(new Date(from.lastModified()));
        
        FileMetadata entry = ll.uploadAndFinish(inputStream);
        try {
			inputStream.close();
		} catch (IOException e) {
		}

	}
	
	// ChunkedUpload for large files
	final static long autoUploadSize = 8388608;
	/**
	 * Each chunk is 8 MiB (8388608 bytes), and the session gets at most five attempts, the first
	 * included.
	 */
	final int MAX_ATTEMPTS = 5;
	public void uploadLargeFile(DataRemoteaccountsFiles from) throws Exception {

        // offset counts the bytes the server holds and uploadId names the session; both survive
        // across attempts, so a retry resumes instead of restarting.
        String path = FileUtils.joinPath(currentFile.getPath(), from.getName());
        
        final long length = from.length();
        DbxException lastException = null;
        long offset = 0;
        String uploadId = null; 
        
        for (int i=0; i<MAX_ATTEMPTS; i++) {
            if (i > 0)
            	jobCallback.reportMessage("Retrying chunked upload (" + (i + 1) + " / " + MAX_ATTEMPTS + " attempts)");

            // Each attempt reopens the local file and skips to the current offset, since a failed
            // attempt may have consumed part of the previous stream.
            InputStream fileInputStream = new FileInputStream(new File(from.getPath()));
                        
    		try {
    			fileInputStream.skip(offset);
                // The session starts only once, and its first 8 MiB chunk is sent with the start
                // call.
                if (uploadId == null) {
    	            uploadId = client3.files().uploadSessionStart().uploadAndFinish(fileInputStream, autoUploadSize).getSessionId();
    	            offset += autoUploadSize;
    	            reportProgress(offset, length);
                }

                UploadSessionCursor cursor = new UploadSessionCursor(uploadId, offset);

                // For a 20 MiB file, start sends 0–8 MiB, one append sends 8–16 MiB, and the last
                // 4 MiB go with the finish; a file of 16 MiB plus one byte needs one append and
                // finishes with one byte.
                while ((length - offset) > autoUploadSize) {
                	client3.files().uploadSessionAppendV2(cursor).uploadAndFinish(fileInputStream, autoUploadSize);
                    offset += autoUploadSize;
                    reportProgress(offset, length);
                    cursor = new UploadSessionCursor(uploadId, offset);
                }

                long amountLeft = length - offset;

                // Commit settings match the small path: ADD mode and the local last-modified time.
                CommitInfo.Builder metadataBuilder = CommitInfo.newBuilder(path);
                metadataBuilder.withMode(WriteMode.ADD);
                metadataBuilder.withClientModified(new Date(from.lastModified()));
                CommitInfo metadata = metadataBuilder.build();
                FileMetadata entry = client3.files().uploadSessionFinish(cursor, metadata).uploadAndFinish(fileInputStream, amountLeft);

                reportProgress(length, length);
                jobCallback.reportMessage(entry.getPathLower());
                
                return;
                
            } catch (RetryException ex) {
                // Retryable server errors wait the given delay before the next attempt, while
                // network errors below retry at once.
                lastException = ex;
                backoff(ex.getBackoffMillis());
                continue;
            } catch (NetworkIOException ex) {
                lastException = ex;
                continue;
            } catch (UploadSessionLookupErrorException ex) {
                lastException = ex;
                // When the server holds a different amount than sent, offset takes the server's
                // value and the next attempt skips to it; any other lookup error ends the upload.
                if (ex.errorValue.isIncorrectOffset()) {
                    offset = ex.errorValue.getIncorrectOffsetValue().getCorrectOffset();
                    continue;
                }
            	throw new Exception("Error uploading to Dropbox: " + ex.getMessage());
            } catch (UploadSessionFinishErrorException ex) {
                lastException = ex;
                // The same recovery applies when the finish fails on an offset lookup.
                if (ex.errorValue.isLookupFailed() && ex.errorValue.getLookupFailedValue().isIncorrectOffset()) {
                    offset = ex.errorValue.getLookupFailedValue().getIncorrectOffsetValue().getCorrectOffset();
                    continue;
                }
            	throw new Exception("Error uploading to Dropbox: " + ex.getMessage());
            } catch (DbxException ex) {
            	throw new Exception("Error uploading to Dropbox: " + ex.getMessage());
            } catch (IOException ex) {
            	throw new Exception("Error reading from file \"" + from.getPath() + "\": " + ex.getMessage());
            } finally {
        		try {
        			// The stream is closed after every attempt, whether it returned, retried or
        			// failed.
        			fileInputStream.close();
        		} catch (IOException e) {}
            }
        }

    	// Reached only after five attempts that each ended in a retryable error; the last one's
    	// message is included.
    	throw new Exception("Maxed out upload attempts to Dropbox. Most recent error: " + lastException.getMessage());
    }
	
	/**
	 * Dropbox's delete removes the folder together with its contents.
	 */
	public boolean deleteDirectory(DataRemoteaccountsFiles afile) throws Exception {
		if (!afile.isDirectory())
			throw new Exception("Delete error: Not a directory.");

		client3.files().delete(afile.getPath());

		return true;
	}
	
	/**
	 * The move carries the folder's contents to the new path.
	 */
	public boolean renameDirectory(DataRemoteaccountsFiles from, DataRemoteaccountsFiles to) throws Exception {
		if (!from.isDirectory())
			throw new Exception("Rename error: Not a directory.");

        client3.files().move(from.getPath(), to.getPath()); 

		return true;
	}
}
