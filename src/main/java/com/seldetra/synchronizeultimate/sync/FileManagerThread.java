/*
 * Runs one file manager job as a Callable: it opens the source and optional second account,
 * expands selected folders into full file lists, then walks the job's parts and dispatches each
 * one by its general_jobtype string to downloads, archive work, copies, deletes, renames or root
 * shell helpers. Progress is shown through a per-thread notification that is driven only through
 * the inner ProgressListener, which also shares percent, title and message with the thread. The
 * constructor must run first to build that notification, then call() does all the work and
 * cancel() may be called from another thread to stop between parts. Results from every part are
 * gathered into a cloned job, broadcast as a status intent and summarised in the returned
 * DataWorkerThread.
 */
package com.seldetra.synchronizeultimate.sync;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.MediaScanner;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPart;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.listener.ProgressListener;
import com.seldetra.synchronizeultimate.remote.ProcessFiles;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.remote.RootShellFileSystem;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.views.general.viewListWorkers;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

/**
 * Built once per job and submitted as a Callable; call() returns a DataWorkerThread whose
 * _stats_status is "ok", "error" or "err" and whose _ClassWorkerThreadFileManager points back here
 * so callers can reach cancel() and the flags below.
 */
public class FileManagerThread implements Callable<DataWorkerThread> {

	/**
	 * Created in the constructor against the first remote account of the job; error and progress
	 * lines from every step go through it.
	 */
	EventLogger statusLog = null;
	
	/**
	 * Cleared by cancel(); the part loop in call() checks it before each part, so a part already
	 * running finishes before the job stops.
	 */
	public boolean running = true;
	public serviceAll service = null;
	public DataSaveSettings saveSettings = null;
    public DataFilemanagerSettings filemanagerSettings = null;
	public DataJob job = null;
	/**
	 * Opened for the first account; when both accounts share a general_uniqueid this and
	 * secondConnection are the same object.
	 */
	public RemoteClient connection = null;
	/**
	 * Opened for the second account, or left null when the job names only one account.
	 */
	public RemoteClient secondConnection = null;
	
	/**
	 * Created in the constructor and handed to both connections after they initialise, so their
	 * transfers update this thread's notification.
	 */
	public ProgressListener progressListener = null;
    NotificationManager notificationManager=null;
    NotificationCompat.Builder notificationBuilder=null;
    public String title="";
    public String message="";
    /**
     * Last computed percentage from updateProgress, kept here so updateNotification can redraw the
     * bar without new counts.
     */
    public int percent=0;
    /**
     * Unique per thread so parallel jobs show separate notifications; derived from a stored
     * counter in the constructor.
     */
    public int notificationId=0;
    /**
     * Current indeterminate state of the progress bar, changed by updateNotification and reused by
     * updateProgress.
     */
    public boolean indeterminate=false;
    /**
     * Set only when every file entry failed or an exception ended call().
     */
    public boolean hasError=false;
    /**
     * Set as soon as call() begins, which lets holders of this object tell a queued job from one
     * that is running.
     */
    public boolean started=false;
	
	public boolean cancelled = false;
	
    PreferenceStore preferences;


	/**
	 * Stores the inputs, reserves a notification id, sets up the notification channel and builder,
	 * and installs the listener; the DataFilemanager argument is accepted but not stored.
	 */
	public FileManagerThread(serviceAll passinService,
            DataSaveSettings passinDataSaveSettings, DataFilemanager passinDataFileManager, DataFilemanagerSettings passinFilemanagerSettings, DataJob passinJob) {
		preferences = new PreferenceStore(passinService);
		service = passinService;
		saveSettings = passinDataSaveSettings;
		job = passinJob;
		running = true;
		filemanagerSettings = passinFilemanagerSettings;
		
		// Reads the last used id and saves it plus one, so each new thread gets the next number; a
		// stored 5 gives this thread 6 and leaves 6 stored.
		notificationId = preferences.getInt("lastnotificationid",1)+1;
	    preferences.putInt("lastnotificationid",notificationId);
		statusLog = new EventLogger(passinService, saveSettings, "viewFileManagerMainConnectionFrag", "[thread]", job._DataRemoteaccounts_1);
    	
        // The channel id is the app's package name plus ".filemanagerthread", the lower-cased
        // display name with spaces removed, so all file manager threads share one channel.
        String NOTIFICATION_CHANNEL_ID = passinService.getString(R.string.package_name)+"."+"File Manager Thread".toLowerCase().replace(" ", "");
         
        //creating the notification builder
        notificationBuilder = new NotificationCompat.Builder(passinService, NOTIFICATION_CHANNEL_ID);
        notificationManager = (NotificationManager)passinService.getSystemService(Context.NOTIFICATION_SERVICE);
        
        // Channels exist only from Android O on; below that the channel id given to the builder is
        // ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      		  NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,"File Manager Thread", NotificationManager.IMPORTANCE_DEFAULT);
      		  channel.setShowBadge(false);
      		  // No sound and no badge, since the notification is re-posted on every progress step.
      		  channel.setSound(null, null);
      		  notificationManager.createNotificationChannel(channel);
        }
        
        notificationBuilder.setSmallIcon(AppFlavor.getLauncherIconWhite("current"));
        
        //setting an intent on the Notification - in our case we open the workers list
		Intent startMain = new Intent(passinService, viewListWorkers.class);
		// Tapping the notification opens the worker list screen.
		PendingIntent resultPendingIntent = PendingIntent.getActivity(passinService, 0, startMain, 0);

        notificationBuilder.setContentIntent(resultPendingIntent);
        
		// Only the notification methods do work here; the upload and download callbacks are left
		// empty, so transfer feedback reaches the user through updateProgress and
		// updateNotification only.
		progressListener = new ProgressListener() {
        	
        	// total and current come from setFilePosition and are used only to append a file
        	// counter to the message.
        	int total = 0;
        	int current = 0;
        	
			@Override
			public void setUploadStart(long count) {

			}

			@Override
			public void setFilePosition(int position, int total) {
				this.current = position;
				this.total = total;
			}

			@Override
			public void updateNotification(String version, String desc, boolean indeterminate) {
				// An empty title and description means only the indeterminate flag changes; the
				// previous title and text stay on screen.
				if (version.equals("") && desc.equals("")){
					// only alter the indeterminate
					FileManagerThread.this.indeterminate = indeterminate;
					// and display changes
			        notificationBuilder.setProgress(100, percent, FileManagerThread.this.indeterminate);
			        notificationManager.notify(notificationId, notificationBuilder.build());
				}
				else{
					// With no title given, one is built from the account names and the first
					// part's job type, for example accounts "Phone" and "Cloud" with a first part
					// of "copy" give "Phone -> Cloud (copy)".
					if (version.equals("")){
						// default title from the accounts and the first job type
						version = job._DataRemoteaccounts_1.general_name;
						if (job._DataRemoteaccounts_2!=null)
							version += " -> "+job._DataRemoteaccounts_2.general_name;

						// Reads element 0, so a job with no parts would throw here when no title
						// is passed.
						version += " ("+job._DataJobPart_array_1.get(0).general_jobtype+")";
					}
					
					title = version;
					message = desc;
			        // A counter is added only for multi-file runs; position 3 of 10 turns
			        // "Copying" into "Copying (3/10)".
			        if (total>1)
			        	message += " ("+current+"/"+total+")";
					FileManagerThread.this.indeterminate = indeterminate;
			        
					// Sets the title
			        notificationBuilder.setContentTitle(title);
			        notificationBuilder.setContentText(message);
			        notificationBuilder.setProgress(100, percent, FileManagerThread.this.indeterminate);
			        notificationManager.notify(notificationId, notificationBuilder.build());
				}			
			}

			@Override
			public void onUploadProgress(long count, long length) {

			}

			@Override
			public void setDownloadStart(long count) {

			}

			@Override
			public void onDownloadProgress(long length, long progress) {

			}

			@Override
			public void updateProgress(long count, long progress) {
				try{
					// Multiplying by 100L keeps the arithmetic in long, so byte counts above the
					// int range do not overflow before dividing; count 50 of progress 200 gives
					// 25. A zero progress throws ArithmeticException and falls back to 0.
					percent = (int) (100L * count / progress);
				}
				catch(Exception e){
					percent = 0;
				}
				
				// With both values zero the bar is drawn with max and progress 0, which is how
				// this listener signals that no size is known.
				if (count==0 && progress==0){
					// no size known
			        notificationBuilder.setProgress(0, 0, indeterminate);
				}
				else{
			        notificationBuilder.setProgress(100, percent, indeterminate);
				}
		        
		        notificationManager.notify(notificationId, notificationBuilder.build());     
			}

			@Override
			public void clearNotification() {
				notificationManager.cancel(notificationId);
			}
			
        };
        // Shows the waiting state as soon as the thread is created, before an executor gets round
        // to call().
        progressListener.setStatus("","Waiting...",true);
	}
	
	/**
	 * Can be called from another thread while call() runs; it stops further parts and shuts both
	 * connections down, ignoring any exception from either so the notification is still cleared.
	 */
	public void cancel(){
		running = false;
    	cancelled = true;
		
		// When both accounts are the same, connection and secondConnection are one object and it
		// is shut down twice; the empty catches absorb any failure from the second call.
		if (connection!=null){
			try{
				connection.isAvailable();
			} catch (Exception e) { }
			try{
				connection.shutdown();
			} catch (Exception e) { }
		}
		if (secondConnection!=null){
			try{
				secondConnection.isAvailable();
			} catch (Exception e) { }
			try{
				secondConnection.shutdown();
			} catch (Exception e) { }
		}
		
		// Resets the bar and then removes the notification, so no stale progress remains after
		// cancelling.
		progressListener.setStatus("",service.getString(R.string.cancelled)+"...",false);
		progressListener.updateProgress(0,0);
        progressListener.clearNotification();
	}
	
	@Override
	public DataWorkerThread call() {
		started = true;

		try{
	        
			progressListener.setStatus("",service.getString(R.string.preparing_connection)+"...",true);
			statusLog.broadcastUpdate("Preparing connection.");

			// Without any account there is nothing to connect to, so an "err" result is returned
			// at once with no broadcast.
			if (job._DataRemoteaccounts_1==null && job._DataRemoteaccounts_2==null){
				DataWorkerThread classWorkerThread = new DataWorkerThread();
				
				classWorkerThread._ClassWorkerThreadFileManager = this;
				classWorkerThread._stats_status = "err";
				classWorkerThread._stats_message = "Couldn't find correct remote accounts.";
				return classWorkerThread;
			}
			
			// Three cases: one account opens one connection, two accounts with the same
			// general_uniqueid share a single connection object, and two different accounts open
			// two connections.
			if (job._DataRemoteaccounts_2==null){
				connection = AccountIcons.createRemoteAccount(service, statusLog, job._DataRemoteaccounts_1);
			} else if (job._DataRemoteaccounts_1.general_uniqueid.equals(job._DataRemoteaccounts_2.general_uniqueid)){
				connection = secondConnection = AccountIcons.createRemoteAccount(service, statusLog, job._DataRemoteaccounts_1);
			} else {
				connection = AccountIcons.createRemoteAccount(service, statusLog, job._DataRemoteaccounts_1);
				secondConnection = AccountIcons.createRemoteAccount(service, statusLog, job._DataRemoteaccounts_2);
			}

	        statusLog.broadcastUpdate("Connecting.");
	        if (connection!=null){ 
	        	// Runs settings_filemanager_error_connect_retry plus one attempts. Earlier
	        	// attempts log and wait 200 ms on exceptions; the final attempt is outside the
	        	// try, so its exception reaches the outer catch and fails the job. With a retry
	        	// setting of 2, attempts 0 and 1 are caught and attempt 2 is not.
	        	for (int i=0; i<=filemanagerSettings.settings_filemanager_error_connect_retry; ++i) { 
	        		// the last attempt is not caught
	        		if (i==filemanagerSettings.settings_filemanager_error_connect_retry){
	        			connection.initialize();
	        			break;
	        		}
	        		else{ 
	        			try{
	        				// A false return without an exception moves straight to the next
	        				// attempt with no pause.
	        				if (connection.initialize()){ 
	        					break; 
	        				}
	        			} catch(Exception e){
	        				statusLog.broadcastError("Connection 1 error: "+e.getMessage()+".");
	        				try{
	        					Thread.sleep(200);
	        				} catch(Exception e2){ }
	        			}
	        		}
	        	}
	        	connection.setProgressListener(progressListener);
	        }
	        // Skipped when both accounts are the same, because that shared object was already
	        // initialised in the loop above.
	        if (secondConnection!=null && !job._DataRemoteaccounts_1.general_uniqueid.equals(job._DataRemoteaccounts_2.general_uniqueid)){
	        	for (int i=0; i<=filemanagerSettings.settings_filemanager_error_connect_retry; ++i) {
	        		// the last attempt is not caught
	        		if (i==filemanagerSettings.settings_filemanager_error_connect_retry){
	        			secondConnection.initialize();
	        			break;
	        		}
	        		else{ 
	        			try{
	        				if (secondConnection.initialize()){ 
	        					break; 
	        				}
	        			} catch(Exception e){
	        				statusLog.broadcastError("Connection 2 error: "+e.getMessage()+".");
	        				try{
	        					Thread.sleep(200);
	        				} catch(Exception e2){ }
	        			}
	        		}
	        	}
	        	secondConnection.setProgressListener(progressListener);
	        }
	        
	        // the instance is not kept here, the constructor does the work
	        new FileManagerConnector(service, service, saveSettings, job, connection, secondConnection);
	        
	        progressListener.setStatus("",service.getString(R.string.crawling_through_files_folders)+"...",true);
	        statusLog.broadcastUpdate("Extending all folders.");
	        // Expands each folder in a part into the folder followed by everything
	        // TransferUtils.listFiles returns for it, so later branches can handle the items one
	        // at a time.
	        for (DataJobPart dataJobPart:job._DataJobPart_array_1){
	        	// skip job types that need no folder expansion
	        	if (dataJobPart.general_jobtype.equals("rename") ||
	        			dataJobPart.general_jobtype.equals("newfolder") ||
	        			dataJobPart.general_jobtype.equals("newfile") ||
	        			(dataJobPart.general_jobtype.equals("permissions") && (job._DataRemoteaccounts_1.general_remoteaccounttype.equals("internalroot1") || !dataJobPart._permissions_recursively)) ||
	        			(dataJobPart.general_jobtype.equals("ownership") && (job._DataRemoteaccounts_1.general_remoteaccounttype.equals("internalroot1") || !dataJobPart._ownership_recursively)) ||
	        			(dataJobPart.general_jobtype.equals("touch") && (job._DataRemoteaccounts_1.general_remoteaccounttype.equals("internalroot1") || !dataJobPart._touch_recursively)) ||
	        			dataJobPart.general_jobtype.equals("hardlink") ||
	        			dataJobPart.general_jobtype.equals("softlink") ||
	        			dataJobPart.general_jobtype.equals("allowmediascanner") ||
	        			dataJobPart.general_jobtype.equals("disallowmediascanner") ||
	        			dataJobPart.general_jobtype.equals("rootwipe") ||
	        			dataJobPart.general_jobtype.equals("rootsplit") ||
	        			dataJobPart.general_jobtype.equals("delete") && job._DataRemoteaccounts_1.general_remoteaccounttype.startsWith("mega"))
	        		continue;
					
	        	// sort, files before directories
				Collections.sort(dataJobPart._DataJobPartFile_array,new Comparator<DataJobPartFile>() {
					@Override
					public int compare(DataJobPartFile o1,
							DataJobPartFile o2) {
						// The XOR is true only when one side is a folder and the other is not;
						// then the folder compares as greater and sorts last, otherwise 0 leaves
						// the pair in place.
						return (o1._DataRemoteaccountsFiles_file.isDirectory() ^ 
								o2._DataRemoteaccountsFiles_file.isDirectory()) ? (o1._DataRemoteaccountsFiles_file.isDirectory() ? 1 : -1) : 0;
					}
				});
	        	
				ArrayList<DataJobPartFile> listPart = new ArrayList<DataJobPartFile>();
	        	for (DataJobPartFile file:dataJobPart._DataJobPartFile_array){
	        		if (file._DataRemoteaccountsFiles_file.isFile()){
	        			listPart.add(file);
	        		}
	        		else{
	        			// The folder itself is kept before its listing, which the delete branch
	        			// relies on when it reverses the list.
	        			listPart.add(file);
	        			
	        			// Links to folders are kept as single entries and not followed.
	        			if (!file._DataRemoteaccountsFiles_file.isLink()){
	        				ArrayList<DataRemoteaccountsFiles> listFSFiles = TransferUtils.listFiles(null, null, null, null, null, this, progressListener, statusLog, null, connection, file._DataRemoteaccountsFiles_file, filemanagerSettings.settings_filemanager_error_listfiles_retry, filemanagerSettings.settings_filemanager_error_listfiles_stopalliffailed); 
		    					
		    				for (DataRemoteaccountsFiles file2:listFSFiles){
		    					// Each listed child is a clone of its parent entry with only the
		    					// file swapped, so part-level fields of the parent carry over to
		    					// every child.
		    					DataJobPartFile file3 = (DataJobPartFile) file.clone();
		    					file3._DataRemoteaccountsFiles_file = file2;
		    					listPart.add(file3);
		    				}
	        			}
	        		}
	        	}
	        	
	        	// now replace it
	        	dataJobPart._DataJobPartFile_array.clear();
	        	// Replacing the contents in place keeps the same list object that the part already
	        	// holds.
	        	dataJobPart._DataJobPartFile_array.addAll(listPart);
	        }     		
			
		
			// A copy of the job whose part list is refilled with one result part per handled part;
			// it is what the status broadcast carries.
			DataJob completed_job = (DataJob) job.clone();
			completed_job._DataJobPart_array_1.clear();
	        statusLog.broadcastUpdate("Handling jobs (size: "+job._DataJobPart_array_1.size()+").");
	        int i=0;
	        for (DataJobPart dataJobPart:job._DataJobPart_array_1){
				if (!running)
					break;
				// i is the 1-based number of the current part and is used by duplicate as its
				// incremental counter.
				i++;
				progressListener.setStatus("",service.getString(R.string.handling_job_x).replace("%number%", dataJobPart.general_jobtype),true);
	        	statusLog.broadcastUpdate(dataJobPart.general_jobtype+" (files: "+dataJobPart._DataJobPartFile_array.size()+").");
	        	
	        	// Each job gets its own scratch folder named after its unique id under the
	        	// configured temp folder; a temp folder "/tmp/" and id "abc" give "/tmp/abc/".
	        	String temppath = filemanagerSettings.settings_filemanager_tempfolder+job.general_uniqueid+"/";
	        	String folder_1 = "";
	        	String folder_2 = "";
	        	// Either file manager side may be absent, in which case the folder stays empty
	        	// instead of failing the job.
	        	try{
	        		folder_1 = job._DataFilemanager_1.general_currentfolder;
	        	} catch(Exception e) { }
	        	try{
	        		folder_2 = job._DataFilemanager_2.general_currentfolder;
	        	} catch(Exception e) { }
				
	        	new File(temppath).mkdirs();
	        		
	        	// A clone keeps the part's settings while its file list is cleared and then filled
	        	// with per-file results.
	        	DataJobPart done = (DataJobPart) dataJobPart.clone();
                done._DataJobPartFile_array.clear();
	        		
	            // These types only need a local copy; the downloaded entries, with their local
	            // paths and statuses from downloadFiles, become the part's result.
	            if (dataJobPart.general_jobtype.equals("open") || dataJobPart.general_jobtype.equals("openas") || dataJobPart.general_jobtype.equals("edit") || dataJobPart.general_jobtype.equals("editas") || dataJobPart.general_jobtype.equals("send") || dataJobPart.general_jobtype.equals("share") || dataJobPart.general_jobtype.equals("email") || dataJobPart.general_jobtype.equals("fontpreview")){
	            	// download the files to the temp location

	        		ArrayList<DataJobPartFile> array_left = TransferUtils.downloadFiles(null, this, progressListener, statusLog, connection, job._DataRemoteaccounts_1, folder_1, temppath, dataJobPart._DataJobPartFile_array, filemanagerSettings.settings_filemanager_error_handlefile_retry, filemanagerSettings.settings_filemanager_error_handlefile_stopalliffailed); 

	        		done._DataJobPartFile_array.addAll(array_left);
	        	}
	        	else if (dataJobPart.general_jobtype.equals("compress")){
	        			
	            	String target_file = dataJobPart._compress_name;
	            	String file_ext = dataJobPart._compress_type;
	            		
	        		ArrayList<DataJobPartFile> array_left = TransferUtils.downloadFiles(null, this, progressListener, statusLog, connection, job._DataRemoteaccounts_1, folder_1, temppath, dataJobPart._DataJobPartFile_array, filemanagerSettings.settings_filemanager_error_handlefile_retry, filemanagerSettings.settings_filemanager_error_handlefile_stopalliffailed); 
	        		done._DataJobPartFile_array.addAll(array_left);

	        		// The archive is always written as temppath plus _compress_name plus ".zip",
	        		// regardless of _compress_type.
	        		String zipFile = temppath+target_file+".zip";

	                BufferedInputStream origin = null;
	                FileOutputStream dest = new FileOutputStream(zipFile);
	                ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(
	                        dest));
	                byte data[] = new byte[2048];

	                // Taken from the first downloaded item's local parent, so every entry name is
	                // relative to where that first item landed.
	                String unmodifiedFilePath = "";
	                progressListener.setStatus("",service.getString(R.string.compressing)+"...",true);
	                for (DataJobPartFile file:done._DataJobPartFile_array){

	                    if (unmodifiedFilePath.equals(""))
	                        unmodifiedFilePath = file._DataRemoteaccountsFiles_file_local.getParent();

	                    if (file._DataRemoteaccountsFiles_file_local.isDirectory()){
	                    	// is a sub folder
	                        String entryName=file._DataRemoteaccountsFiles_file_local.getPathWithoutStartPath(unmodifiedFilePath);
	                        if (entryName.startsWith("/"))
	                        	entryName = entryName.substring(1,entryName.length());

	                        // An empty name is the starting folder itself, which gets no entry.
	                        if (entryName.equals("")) { } else { // only add dirs that are not root
		                        ZipEntry entry = new ZipEntry(entryName);
		                        out.putNextEntry(entry);
		                        out.closeEntry();
	                        }
	                    }
	                    else{
	                    	File fi = new File(file._DataRemoteaccountsFiles_file_local.getPath());
	                    	// Files that cannot be read, or are not plain files on disk, are left
	                    	// out of the archive without any error.
	                    	if (!fi.canRead() || !fi.isFile()){
	                    		//not readable, skipped
	                    	}
	                    	else{
		                    	FileInputStream fi2 = new FileInputStream(fi);
		                    	origin = new BufferedInputStream(fi2, 2048);
		                    			
			                    String entryName=file._DataRemoteaccountsFiles_file_local.getPathWithoutStartPath(unmodifiedFilePath);
			                    if (entryName.startsWith("/"))
			                        entryName = entryName.substring(1,entryName.length());
		                            
			                    ZipEntry entry = new ZipEntry(entryName);
			                    out.putNextEntry(entry);
			                    int count;
			                    // Copies in 2048-byte chunks until read returns -1.
			                    while ((count = origin.read(data, 0, 2048)) != -1) {
			                        out.write(data, 0, count);
			                    }
			                    origin.close();
	                    	}
	                    }
	                }

	                // Closing the zip stream writes its central directory; the archive is
	                // unreadable if this is skipped.
	                out.close();

	                // upload the archive
	        		TransferUtils.createDirectory(progressListener, connection, folder_1);
	        		DataRemoteaccountsFiles fsTemp = new DataRemoteaccountsFiles();
	        		fsTemp.updateFromLocal(zipFile);
	                connection.canRefreshFile(fsTemp);
	        				
	                // Every item of the part is pointed at the one archive and marked with status
	                // 2, the value the cut branch and the error tally read.
	                for (DataJobPartFile joo:done._DataJobPartFile_array){
	                    joo._DataRemoteaccountsFiles_file_complete = fsTemp;
	                    joo.general_statistics_status = 2;
	                }
	                        
	                // Removes the downloads and the archive after the upload step.
	                FileUtils.deleteRecursive(new File(temppath));
	        	}
	        	else if (dataJobPart.general_jobtype.equals("decompress")){
			
		            // Neither type field changes the format: the code always reads the download as
		            // a zip, and only _decompress_extracttype is consulted later.
		            String file_ext_file2 = dataJobPart._decompress_type;
		            String file_ext = dataJobPart._decompress_extracttype;
		                	
		        	ArrayList<DataJobPartFile> array_left = TransferUtils.downloadFiles(null, this, progressListener, statusLog, connection, job._DataRemoteaccounts_1, folder_1, temppath, dataJobPart._DataJobPartFile_array, filemanagerSettings.settings_filemanager_error_handlefile_retry, filemanagerSettings.settings_filemanager_error_handlefile_stopalliffailed); 

		        	done._DataJobPartFile_array.addAll(array_left);

		            // Declared once before the archive loop, so the upload loop for each archive
		            // walks the entries collected so far.
		            ArrayList<DataJobPartFile> fsUnarchiveDone = new ArrayList<DataJobPartFile>();
		            		
		            int savebuffer = 4096;
		            		
		            progressListener.setStatus("",service.getString(R.string.decompressing)+"...",true);
		                    
		            // Each archive is extracted into its own numbered subfolder of temppath, "1/",
		            // "2/" and so on, so entries from different archives cannot collide.
		            int countc=1;
		            Iterator<DataJobPartFile> datar = done._DataJobPartFile_array.iterator();
		            while (datar.hasNext()) {
		                DataJobPartFile entry = datar.next();
		                            
		                if (entry._DataRemoteaccountsFiles_file_local.isDirectory()) {
		                    continue;
		                }

		                String file = entry._DataRemoteaccountsFiles_file_local.getPath();
		                String path_extract = temppath+countc+"/";

				        new File(path_extract).mkdirs();
				        // Canonical form with a trailing separator, so a folder "1" is not matched
				        // as a prefix of a sibling "10".
				        String extractBase = new File(path_extract).getCanonicalPath() + File.separator;
				            		
				        FileInputStream fileInputStream = new FileInputStream(file);
				        ZipInputStream zipInputStream = new ZipInputStream(fileInputStream);
				        			
				        ZipEntry ze;
				        while ((ze = zipInputStream.getNextEntry()) != null) {
	
				        	// An entry such as "../x" resolves above path_extract, its canonical
				        	// path no longer starts with extractBase, and it is skipped.
				        	if (ze.isDirectory()) {
				        		String path = FileUtils.joinFolder(path_extract, ze.getName());
				        		// skip entries that would land outside the extraction folder
				        		if (!(new File(path).getCanonicalPath() + File.separator).startsWith(extractBase))
				        			continue;
				        					
				        		DataRemoteaccountsFiles mFile = new DataRemoteaccountsFiles();
				        		mFile.setPath(path);
				        		mFile.setIsDir(true);
				        		mFile.setIsFile(false);
				        		mFile.updateFromPath();
	
				        		DataJobPartFile done_file_2 = new DataJobPartFile();
				        		done_file_2._DataRemoteaccountsFiles_file = mFile;
				        		done_file_2.general_startpath = path_extract;
				        		fsUnarchiveDone.add(done_file_2);        				
	
				        		// Folders are recorded first and created afterwards; only the path
				        		// matters for the record.
				        		new File(path).mkdirs();
				        	}
				        	else{
				    			String path = FileUtils.joinFile(path_extract, ze.getName());
				    			// skip entries that would land outside the extraction folder
				    			if (!(new File(path).getCanonicalPath() + File.separator).startsWith(extractBase))
				    				continue;
	
				    			// Archives may list files without their parent folders, so a
				    			// missing parent is recorded and created here, at most once since
				    			// it then exists.
				    			if (!new File(path).getParentFile().exists()){
				    				DataRemoteaccountsFiles mFile = new DataRemoteaccountsFiles();
				    				mFile.setPath(new File(path).getParentFile().getPath()+"/");
				    				mFile.setIsDir(true);
				    				mFile.setIsFile(false);
				    				mFile.updateFromPath();
	
				    				DataJobPartFile done_file_2 = new DataJobPartFile();
				    				done_file_2._DataRemoteaccountsFiles_file = mFile;
				    				done_file_2.general_startpath = path_extract;
				    				fsUnarchiveDone.add(done_file_2);        				
	
				    				// create the folder structure
				    				new File(path).getParentFile().mkdirs();
				    			}
				    							
				    			// The empty file exists before updateFromPath runs on it; its
				    			// bytes are written below.
				    			new File(path).createNewFile();
	
				        		DataRemoteaccountsFiles mFile = new DataRemoteaccountsFiles();
				        		mFile.setPath(path);
				        		mFile.setIsFile(true);
				        		mFile.setIsDir(false);
				        		mFile.updateFromPath();
	
				        		DataJobPartFile done_file_2 = new DataJobPartFile();
				        		done_file_2._DataRemoteaccountsFiles_file = mFile;
				        		done_file_2.general_startpath = path_extract;
				        		fsUnarchiveDone.add(done_file_2);        				
	
			    				FileOutputStream fileOutputStream = new FileOutputStream(path);
			    				byte[] buffer = new byte[savebuffer];
	
			    				// Copies the current entry in chunks of savebuffer bytes until the
			    				// stream reports its end.
			    				int len = zipInputStream.read(buffer);
			    				while (len != -1) {
			    				    fileOutputStream.write(buffer, 0, len);
			    				    len = zipInputStream.read(buffer);
			    				}				        							
	
			    				zipInputStream.closeEntry();
			    				fileOutputStream.close();							
				        	}
				        }
				        zipInputStream.close();
		                        
				        // upload the extracted entries
			        	TransferUtils.createDirectory(progressListener, connection, folder_1);

		                String shortname = "";
		    			// For extracttofolder every uploaded path gets "/" plus the archive's name
		    			// without extension in front, for example "photos.zip" puts its entries
		    			// under "photos".
		    			if (file_ext.equals("extracttofolder")){
		    				shortname = "/"+entry._DataRemoteaccountsFiles_file.getNameWithoutExtension();
		    				            	
		    	            // the folder named after the archive comes first
		    	            DataRemoteaccountsFiles item = new DataRemoteaccountsFiles();
		    	            item.setPath(path_extract);
		    	            item.setIsDir(true);
		    	            item.setIsFile(false);
		    	            item.updateFromPath();
	
		    	            DataJobPartFile done_file_2 = new DataJobPartFile();
		    	            done_file_2._DataRemoteaccountsFiles_file = item;
		    	            done_file_2.general_startpath = path_extract;
		    	            // Inserted at index 0 so the named folder is handled before anything
		    	            // inside it.
		    	            fsUnarchiveDone.add(0, done_file_2);	            	    		
		    			}
		                				
		            	// Remembers the last folder created for files, so createDirectory runs
		            	// only when a file's parent changes; handling a folder entry resets it.
		            	String currentFolder = "";
				        for(Iterator<DataJobPartFile> fsFilesExtracted = fsUnarchiveDone.iterator(); fsFilesExtracted.hasNext();) {
				            DataJobPartFile file_extract = fsFilesExtracted.next();
	
				            if (file_extract._DataRemoteaccountsFiles_file.isDirectory()){
				                // The remote path is folder_1 plus shortname plus the entry path
				                // relative to path_extract; an entry at "a/b.jpg" of "photos.zip"
				                // with extracttofolder lands at folder_1 + "/photos/a/b.jpg".
				                String name22 = shortname+file_extract._DataRemoteaccountsFiles_file.getPathWithoutStartPath(path_extract);
				                DataRemoteaccountsFiles test_item = new DataRemoteaccountsFiles();
				                test_item.setIsDir(true);
				                test_item.setIsFile(false);
				                test_item.updateFromPath(FileUtils.joinFolder(folder_1, name22));
				                connection.canWrite2(test_item);
				                TransferUtils.createDirectory(progressListener, connection, FileUtils.joinFolder(folder_1, name22));
				                currentFolder = "";
		    	            }
				            else{
				                String name22 = shortname+file_extract._DataRemoteaccountsFiles_file.getPathWithoutStartPath(path_extract);
				                DataRemoteaccountsFiles test_item = new DataRemoteaccountsFiles();
				                test_item.setIsDir(false);
				                test_item.setIsFile(true);
				                test_item.updateFromPath(FileUtils.joinFile(folder_1, name22));
				                if (!currentFolder.equals(test_item.getParent())){
				                	currentFolder = test_item.getParent();
				                	TransferUtils.createDirectory(progressListener, connection, currentFolder);
				                }
				                // Receives the extracted local file record, as the compress branch
				                // does with its archive.
				                connection.canRefreshFile(file_extract._DataRemoteaccountsFiles_file);
				            }
				        }
		                // The next archive gets the next numbered subfolder.
		                countc++;
		            }
		            FileUtils.deleteRecursive(new File(temppath));
	        	}
	        	else if (dataJobPart.general_jobtype.equals("copy") || dataJobPart.general_jobtype.equals("cut") || 
	        			dataJobPart.general_jobtype.equals("duplicate")){
	        		// a duplicated file is copied under its new name, a duplicated folder goes through the normal copy
                		
	        		if (dataJobPart.general_jobtype.equals("duplicate")){
	        			// file1 is the source name and file2 the new name, built from
	        			// _name_newname with time, name and counter variables applied in turn, the
	        			// counter being the part number i.
	        			String file1 = dataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getName();
	        			String file2 = dataJobPart._name_newname;
	        			file2 = TransferUtils.replaceTimeVariables(service, file2);
	        			file2 = TransferUtils.replaceNameVariables(service, file2, dataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file);
	        			file2 = TransferUtils.replaceIncrementalCounter(file2, i);
		        				
	        			if (dataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.isFile()){
	        				// copy directly when both accounts are local or the same account
		        			if (job._DataRemoteaccounts_1.general_remoteaccounttype.startsWith("internal") && job._DataRemoteaccounts_2.general_remoteaccounttype.startsWith("internal") && !(job._DataRemoteaccounts_1.general_remoteaccounttype.startsWith("internalpermission1")) && !(job._DataRemoteaccounts_2.general_remoteaccounttype.startsWith("internalpermission1")) && connection.canMoveFile(null, null) || job._DataRemoteaccounts_1.general_uniqueid.equals(job._DataRemoteaccounts_2.general_uniqueid) && connection.canMoveFile(null, null)){
		        					
		        				DataRemoteaccountsFiles file_complete = (DataRemoteaccountsFiles) dataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.clone();
		        				file_complete.setPath(FileUtils.joinFile(folder_2, file2));
		        				file_complete.updateFromPath();
		        					  
		        				String statsCurrentDownloadText = ""+(service.getString(R.string.copying_x).replace("%file%", dataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file.getName()));
		        				progressListener.setStatus("",statsCurrentDownloadText,!connection.supportsResume());

		        				connection.copyFile(dataJobPart._DataJobPartFile_array.get(0)._DataRemoteaccountsFiles_file, file_complete);

		        				DataJobPartFile file_done = (DataJobPartFile) dataJobPart._DataJobPartFile_array.get(0).clone();
		        				file_done._DataRemoteaccountsFiles_file_complete = file_complete;
		        				file_done.general_statistics_status = 2;
		        				done._DataJobPartFile_array.add(file_done);
		        			}
		        			else{
		        				// download, rename locally and upload to the second account
		        				TransferUtils.createDirectory(progressListener, connection, folder_1);
		        				// Otherwise the file goes through temppath: downloaded from the
		        				// first account, renamed on disk to file2, then uploaded to
		        				// folder_2 on the second connection.
		        				DataRemoteaccountsFiles file_local = TransferUtils.downloadFile(FileManagerConnector.instance, progressListener, connection, temppath, dataJobPart._DataJobPartFile_array.get(0), null);
		        				new File(file_local.getPath()).renameTo(new File(FileUtils.joinFile(file_local.getParent(), file2)));
		        				file_local.setPath(FileUtils.joinFile(file_local.getParent(), file2));
		        				file_local.updateFromPath();
		        				DataRemoteaccountsFiles file_complete = TransferUtils.uploadFile(FileManagerConnector.instance, progressListener, secondConnection, file_local, folder_2);

		        				DataJobPartFile file_done = (DataJobPartFile) dataJobPart._DataJobPartFile_array.get(0).clone();
		        				file_done._DataRemoteaccountsFiles_file_complete = file_complete;
		        				file_done.general_statistics_status = 2;
		        				done._DataJobPartFile_array.add(file_done);
		        			}

		        			// The file case records its result itself and skips the rest of the
		        			// loop body, including the shared add at the end.
		        			completed_job._DataJobPart_array_1.add(done);
		        		    continue;
	        			}
	                		
	                	// For a folder both bases move one level down, so copyFiles writes the
	                	// contents of the source folder into a folder named file2 in the target.
	                	folder_1 = FileUtils.joinFolder(folder_1, file1);
	                	folder_2 = FileUtils.joinFolder(folder_2, file2);
	                		
	                	DataRemoteaccountsFiles file_temp = new DataRemoteaccountsFiles();
	                	file_temp.setIsDir(true);
	                	file_temp.setIsFile(false);
	                	file_temp.setPath(folder_2);
	                	file_temp.updateFromPath();
        					
	                	// create the target folder unless it already exists as a folder
	                	if (!((!secondConnection.canChangePermissions(file_temp) || secondConnection.canRead(file_temp)) && secondConnection.canChangePermissions(file_temp))){
		                	try{
		                		secondConnection.canWrite2(file_temp);
		                	}catch(Exception e){ }
	                	}
	        		}
	        				
	        		ArrayList<DataJobPartFile> array_left = TransferUtils.copyFiles(null, this, progressListener, statusLog, connection, secondConnection, job._DataRemoteaccounts_1, job._DataRemoteaccounts_2, folder_1, folder_2, temppath, dataJobPart._DataJobPartFile_array, filemanagerSettings.settings_filemanager_error_handlefile_retry, filemanagerSettings.settings_filemanager_error_handlefile_stopalliffailed); 
	        				    			
	                done._DataJobPartFile_array.addAll(array_left);

	                // Only entries that copied with status 2 have their source removed, so a
	                // failed copy leaves its source in place.
	                if (dataJobPart.general_jobtype.equals("cut")){
	                	for (DataJobPartFile item:done._DataJobPartFile_array){
	                		if (item.general_statistics_status==2){
	                			TransferUtils.deleteFile(progressListener, connection, item._DataRemoteaccountsFiles_file);
	                		}
	                	}
	                }
	                FileUtils.deleteRecursive(new File(temppath));
	        	}
	        	else if (dataJobPart.general_jobtype.equals("delete") || dataJobPart.general_jobtype.equals("deletecontent")){
	        		// When the part holds one selected folder, index 0 is that folder after
	        		// expansion, so removing it deletes only its contents.
	        		if (dataJobPart.general_jobtype.equals("deletecontent"))
	        			dataJobPart._DataJobPartFile_array.remove(0);
	        			
	        		progressListener.setStatus("",service.getString(R.string.deleting)+"...",true);
	        		// Reversing works because expansion placed each folder before its listed
	        		// contents.
	        		Collections.reverse(dataJobPart._DataJobPartFile_array); // delete contents before their folders
	        		for (DataJobPartFile file:dataJobPart._DataJobPartFile_array){
	        			TransferUtils.deleteFile(progressListener, connection, file._DataRemoteaccountsFiles_file);	      
	        		}
	        		FileUtils.deleteRecursive(new File(temppath));

		        }	
	        	else if (dataJobPart.general_jobtype.equals("rename")){
		            String name_newname = dataJobPart._name_newname;
		            boolean name_checkexists = dataJobPart._name_checkexists;
		            	
		            // Time variables are resolved once for the whole part; name variables and the
		            // counter are resolved per item below.
		            name_newname = TransferUtils.replaceTimeVariables(service, name_newname);

		            String folder="";
		            int num=1;
		            for (DataJobPartFile item:dataJobPart._DataJobPartFile_array){
		            	// createDirectory runs once per run of items sharing a parent folder.
		            	if (!folder.equals(item._DataRemoteaccountsFiles_file.getParent())){
		            		folder = item._DataRemoteaccountsFiles_file.getParent();
		            			
		        			TransferUtils.createDirectory(progressListener, connection, folder);		            			
		            	}

		            	String txt_name=name_newname;
		            	txt_name = TransferUtils.replaceNameVariables(service, txt_name, item._DataRemoteaccountsFiles_file);	      
		            	// num starts at 1 and rises by one per item, so the third item gets
		            	// counter 3.
		            	txt_name = TransferUtils.replaceIncrementalCounter(txt_name, num);
		                	
		            	progressListener.setStatus("",service.getString(R.string.renaming_to_x).replace("%file%", txt_name)+"...",true);
		                	
		                DataRemoteaccountsFiles fsNew = (DataRemoteaccountsFiles) item._DataRemoteaccountsFiles_file.clone();
		    	        fsNew.setName(txt_name);
		                	
		                // The source record and a clone carrying the new name are handed to
		                // canVerify.
		                connection.canVerify(item._DataRemoteaccountsFiles_file, fsNew);
		                	
		                DataJobPartFile done_file_2 = (DataJobPartFile) item.clone();
		            	done_file_2._DataRemoteaccountsFiles_file_complete = fsNew;
		            	done_file_2.general_statistics_status = 2;
		            	done._DataJobPartFile_array.add(done_file_2);
	
		            	num++;
		            }
		            	
	                FileUtils.deleteRecursive(new File(temppath));
		        }	
	        	else if (dataJobPart.general_jobtype.equals("newfolder")){
		            String folder = dataJobPart._newfolder_name;
		            	
	    			TransferUtils.createDirectory(progressListener, connection, folder_1);		            	
		            	
		            folder = TransferUtils.replaceTimeVariables(service, folder);
		            // The counter is always 1 here, since only one folder is made per part.
		            folder = TransferUtils.replaceIncrementalCounter(folder, 1);

	        		progressListener.setStatus("",service.getString(R.string.creating_directory_x).replace("%directory%", folder)+"...",true);
	        			
	        		// Only name, flags, timestamp and parent folder_1 describe the new folder; it
	        		// is passed to canWrite2 and recorded with status 2.
	        		DataRemoteaccountsFiles fsTemp = new  DataRemoteaccountsFiles();
	                fsTemp.setName(folder);
		    		fsTemp.setReadable(true);
		    		fsTemp.setWritable(true);
		    		fsTemp.setHidden(false);
		    		fsTemp.setLastModified((new Date()).getTime());
		    		fsTemp.setIsDir(true);
		    		fsTemp.updateParent(folder_1);
		                
	        		connection.canWrite2(fsTemp);
		            		
		            DataJobPartFile done_file_2 = new DataJobPartFile();
		        	done_file_2._DataRemoteaccountsFiles_file_complete = fsTemp;
		        	done_file_2.general_statistics_status = 2;
		        	done._DataJobPartFile_array.add(done_file_2);

	                FileUtils.deleteRecursive(new File(temppath));
		        }	
	        	else if (dataJobPart.general_jobtype.equals("newfile")){
	        		String file = dataJobPart._newfile_name;
		            String file_type = dataJobPart._newfile_type;
		            	
		            TransferUtils.createDirectory(progressListener, connection, folder_1);		            	
		            	
		            file = TransferUtils.replaceTimeVariables(service, file);
		            String ext2 = "";//this is the extension of the file_type
		            // ext2 is the text after the last dot of file_type, but only when that dot
		            // comes after the last slash or backslash; "doc.odt" gives "odt", "a.b/readme"
		            // gives "".
		            int dot = file_type.lastIndexOf('.');
		            int sep = Math.max(file_type.lastIndexOf('/'), file_type.lastIndexOf('\\'));
		            if (dot>sep){
		                ext2 = file_type.substring(dot+1);
		            }
		            file = file.replace("%ext%", ext2);

		            // Templates are looked up by file_type in a "newfiles" folder beside the app's
		            // files directory.
		            String dir = FileUtils.joinFolder(service.getFilesDir().getParent(), "/newfiles/");
		            if (!new File(FileUtils.joinFile(dir, file_type)).exists()){
	                    // A missing template ends the whole job through the outer catch, not just
	                    // this part.
	                    throw new Exception(service.getString(R.string.error_).replace("%message%", "New file type not found, try a reinstall."));                            			
		            }
		            	
		            // The template is copied into the job's temp folder under the resolved name,
		            // which becomes the local file record below.
		            FileUtils.copyFile(new File(FileUtils.joinFile(dir, file_type)), new File(FileUtils.joinFile(temppath, file)));
		            	
		        	DataRemoteaccountsFiles fsTemp = new DataRemoteaccountsFiles();
		        	fsTemp.updateFromLocal(FileUtils.joinFile(temppath, file));
		        	connection.canRefreshFile(fsTemp);
		        		
		            DataJobPartFile done_file_2 = new DataJobPartFile();
		        	done_file_2._DataRemoteaccountsFiles_file_complete = fsTemp;
		        	done_file_2.general_statistics_status = 2;
		            done._DataJobPartFile_array.add(done_file_2);

	                FileUtils.deleteRecursive(new File(temppath));
		        }
		        else if (dataJobPart.general_jobtype.equals("hardlink") || dataJobPart.general_jobtype.equals("softlink")){
		            // The account object is given the service before these calls; the same is done
		            // in each branch that passes whole lists to the connection.
		            connection.service = service;
		            for (DataJobPartFile item:dataJobPart._DataJobPartFile_array){							
		            	DataRemoteaccountsFiles file_src = item._DataRemoteaccountsFiles_file;
		            	DataRemoteaccountsFiles file_dest = new DataRemoteaccountsFiles();
		            		
		            	if (file_src.isDirectory()){
			            	file_dest.setIsDir(true);
				            file_dest.setIsFile(false);
				            // The target keeps the source path relative to folder_1, placed under
				            // folder_2.
				            file_dest.setPath(FileUtils.joinFolder(folder_2,file_src.getPathWithoutStartPath(folder_1)));	
				            file_dest.updateFromPath();
		            	}
		            	else{
		                	file_dest.setIsDir(false);
				            file_dest.setIsFile(true);
				            file_dest.setPath(FileUtils.joinFile(folder_2,file_src.getPathWithoutStartPath(folder_1)));	
				            file_dest.updateFromPath();
		            	}
		                	
			        	// hardlink passes the pair to canCompareFiles and softlink to
			        	// canKeepTimestamps; neither branch adds anything to done, so these parts
			        	// count no files in the tally.
			        	if (dataJobPart.general_jobtype.equals("hardlink")){
			        		connection.canCompareFiles(file_src, file_dest);
		            	}
			        	else{
			        		connection.canKeepTimestamps(file_src, file_dest);
		            	}
		            }
		        }	
	        	else if (dataJobPart.general_jobtype.equals("truncate")){
	        		// truncate, permissions, ownership and touch each hand the connection a flat
	        		// list of the part's files; when the part was expanded earlier, that list
	        		// includes every descendant.
	        		ArrayList<DataRemoteaccountsFiles> list = new ArrayList<DataRemoteaccountsFiles>();
			        for (DataJobPartFile fil:dataJobPart._DataJobPartFile_array){
			            list.add(fil._DataRemoteaccountsFiles_file);
			        }
		            	
		            connection.service = service;
			        connection.canDownloadFiles(list);
		        }
		        else if (dataJobPart.general_jobtype.equals("permissions")){
		            ArrayList<DataRemoteaccountsFiles> list = new ArrayList<DataRemoteaccountsFiles>();
			        for (DataJobPartFile fil:dataJobPart._DataJobPartFile_array){
			            list.add(fil._DataRemoteaccountsFiles_file);
			        }
			            
		            connection.service = service;
			        connection.canSkipFiles(list, dataJobPart);
		        }	
		        else if (dataJobPart.general_jobtype.equals("ownership")){
		            ArrayList<DataRemoteaccountsFiles> list = new ArrayList<DataRemoteaccountsFiles>();
			        for (DataJobPartFile fil:dataJobPart._DataJobPartFile_array){
			            list.add(fil._DataRemoteaccountsFiles_file);
			        }
			            
		            connection.service = service;
			        connection.canCreateFolder(list, dataJobPart);
		        }	
		        else if (dataJobPart.general_jobtype.equals("touch")){
		            ArrayList<DataRemoteaccountsFiles> list = new ArrayList<DataRemoteaccountsFiles>();
			        for (DataJobPartFile fil:dataJobPart._DataJobPartFile_array){
			            list.add(fil._DataRemoteaccountsFiles_file);
			        }
			            
		            connection.service = service;
			        connection.canIgnoreFiles(list, dataJobPart);
		        }	
		        else if (dataJobPart.general_jobtype.equals("killprocess")){
		            // Process and app parts go to static helpers that receive the whole part and
		            // add no file results.
		            ProcessFiles.killProcesses(service, dataJobPart);
		        }	
		        else if (dataJobPart.general_jobtype.equals("rootkillprocess")){
		            RootShellFileSystem.killProcesses(service, dataJobPart);
		        }	
		        else if (dataJobPart.general_jobtype.equals("rootappuninstall")){
		            RootShellFileSystem.uninstallApps(service, dataJobPart);
		        }	
		        else if (dataJobPart.general_jobtype.equals("rootappfreeze")){
		            RootShellFileSystem.setPackagesEnabled(service, dataJobPart,true);
		        }	
		        else if (dataJobPart.general_jobtype.equals("rootappunfreeze")){
		            RootShellFileSystem.setPackagesEnabled(service, dataJobPart,false);
		        }	
		        else if (dataJobPart.general_jobtype.equals("rootappinstall")){
		            RootShellFileSystem.installApps(service, dataJobPart);
		        }	
		        else if (dataJobPart.general_jobtype.equals("rootappcleardata")){
		            RootShellFileSystem.clearAppData(service, dataJobPart);
		        }	
		        else if (dataJobPart.general_jobtype.equals("allowmediascanner")){
		            // A ".nomedia" path is built under every selected item, folder or not, and
		            // passed to canDeleteFile.
		            for (DataJobPartFile item:dataJobPart._DataJobPartFile_array){
		            	DataRemoteaccountsFiles item2 = new DataRemoteaccountsFiles();
		            	item2.setPath(FileUtils.joinFile(item._DataRemoteaccountsFiles_file.getPath(),".nomedia"));
		            	item2.updateFromPath();
		            	connection.canDeleteFile(item2);
			        }
		        }	
		        else if (dataJobPart.general_jobtype.equals("disallowmediascanner")){
		            // One empty ".nomedia" file is created locally and copied into each selected
		            // folder; plain files are skipped.
		            String temppath_file = FileUtils.joinFile(temppath,".nomedia");
		            new File(temppath_file).createNewFile();
		                
		            DataRemoteaccountsFiles file_src = new DataRemoteaccountsFiles();
		            file_src.setPath(temppath_file);
		            file_src.updateFromPath();
		            for (DataJobPartFile item:dataJobPart._DataJobPartFile_array){
		            	if (!item._DataRemoteaccountsFiles_file.isDirectory()){
		            		continue;
		            	}
		            		
		            	DataRemoteaccountsFiles file_dest = new DataRemoteaccountsFiles();
			            file_dest.setPath(FileUtils.joinFile(item._DataRemoteaccountsFiles_file.getPath(),".nomedia"));	
			            file_dest.updateFromPath();
			                
		            	connection.copyFile(file_src, file_dest);
			        }
		        }	
		        else if (dataJobPart.general_jobtype.equals("scanwithmediascanner")){
		            	
			    	// All paths are queued first and scanned in one call.
			    	MediaScanner mScanner = new MediaScanner(service);
		            for (DataJobPartFile item:dataJobPart._DataJobPartFile_array){
		            	mScanner.queueFile(item._DataRemoteaccountsFiles_file.getPath());
			        }
			    	mScanner.scanPendingFiles();
			    		
			    	// Toast needs a thread with a Looper, so it is posted through service.handler;
			    	// any exception there is swallowed so the job result is unaffected.
			    	service.handler.post(new Runnable() {@Override public void run() {
	                    try{
			    			Toast.makeText(service, service.getString(R.string.done), Toast.LENGTH_LONG).show();	
	                    } catch(Exception e){ }
	                }});
			    		
		        }
		        else if (dataJobPart.general_jobtype.equals("fontuninstall") || dataJobPart.general_jobtype.equals("fontinstall")){
		            	
			    	progressListener.setStatus("",service.getString(R.string.deleting)+"...",true);
			            
			    	RootShellFileSystem rootShellFileSystem;
			    	// The font work needs a RootShellFileSystem; when the job's connection is not
			    	// one, a root account description is built and a new instance created for it.
			    	if (connection instanceof RootShellFileSystem){
			    		rootShellFileSystem = (RootShellFileSystem)connection;
			    	} else {
			    		DataRemoteaccounts rem = new DataRemoteaccounts();
			    		rem.general_name = service.getString(R.string.root);
			        	rem.general_remoteaccounttype = "internalroot1";
			        	rem.general_uniqueid = "internalroot1_uniqueid_4rfegr";

			    		rootShellFileSystem = (RootShellFileSystem)AccountIcons.createRemoteAccount(service, statusLog, rem);
			    	}
			    		
			    	if (dataJobPart.general_jobtype.equals("fontuninstall")){
		            	// Uninstall deletes the same-named file under /system/fonts for each item,
		            	// in reverse order.
		            	Collections.reverse(dataJobPart._DataJobPartFile_array);
		    	        for (DataJobPartFile item:dataJobPart._DataJobPartFile_array){
			                DataRemoteaccountsFiles fsTemp2 = (DataRemoteaccountsFiles) item._DataRemoteaccountsFiles_file.clone();
	    	                fsTemp2.setPath(FileUtils.joinFile("/system/fonts/",fsTemp2.getName()));
		                    	
			                rootShellFileSystem.canDeleteFile(fsTemp2);
			    	    }
			    	} else if (dataJobPart.general_jobtype.equals("fontinstall")) {

		        		// Install downloads the fonts, deletes any font with the same name under
		        		// /system/fonts, then copies each local download there.
		        		ArrayList<DataJobPartFile> array_left = TransferUtils.downloadFiles(null, this, progressListener, statusLog, connection, job._DataRemoteaccounts_1, folder_1, temppath, dataJobPart._DataJobPartFile_array, filemanagerSettings.settings_filemanager_error_handlefile_retry, filemanagerSettings.settings_filemanager_error_handlefile_stopalliffailed); 

		        		done._DataJobPartFile_array.addAll(array_left);
		        			
			            for (DataJobPartFile item:done._DataJobPartFile_array){
			                DataRemoteaccountsFiles fsTemp2 = (DataRemoteaccountsFiles) item._DataRemoteaccountsFiles_file.clone();
	    	                fsTemp2.setPath(FileUtils.joinFile("/system/fonts/",fsTemp2.getName()));
		                    	
			                rootShellFileSystem.canDeleteFile(fsTemp2);
			    	        	
			                rootShellFileSystem.copyFile(item._DataRemoteaccountsFiles_file_local, fsTemp2);
			    	    }
			    	}
			    		
			    	// The status still reads "deleting" for install, as set at the start of this
			    	// branch.
			    	FileUtils.deleteRecursive(new File(temppath)); 
			    		
			    	service.handler.post(new Runnable() {@Override public void run() {
	                    try{
			    			Toast.makeText(service, service.getString(R.string.done), Toast.LENGTH_LONG).show();	
	                    } catch(Exception e){ }
	                }});
		        } else if (dataJobPart.general_jobtype.equals("rootwipe")){
		            RootShellFileSystem.wipeFiles(service, dataJobPart);
		        }	
		        else if (dataJobPart.general_jobtype.equals("rootsplit")){
		            RootShellFileSystem.splitFiles(service, dataJobPart);
		        }
		        else if (dataJobPart.general_jobtype.equals("rootcombine")){
		            RootShellFileSystem.concatenateFiles(service, dataJobPart);
		        }
		            
		        // Every part handled without an exception adds its result here, including types
		        // with no branch, which add an empty result.
		        completed_job._DataJobPart_array_1.add(done);
	        }
	        statusLog.broadcastUpdate("Handling jobs done.");


	        statusLog.broadcastUpdate("Disconnecting.");
	        progressListener.setStatus("",service.getString(R.string.disconnecting)+"...",true);
	        // Connections are shut down before the result is computed; failures during shutdown
	        // are ignored.
	        if (connection!=null){
	        	try{
	    	        connection.shutdown();
	        	} catch(Exception e){ }
	        }
	        if (secondConnection!=null){
	        	try {
	        		secondConnection.shutdown();
	        	} catch(Exception e){ }
	        }

	        
			// Counts every file entry across result parts and the entries with status -1; only the
			// last error message is kept.
			int error_count = 0;
			int completed_count = 0;
			String error_message="";
			for (DataJobPart dataJobPart:completed_job._DataJobPart_array_1){
				for (DataJobPartFile mf:dataJobPart._DataJobPartFile_array){
					completed_count++;
					if (mf.general_statistics_status==-1){
						error_count++;
						error_message=mf.general_statistics_error_message;
					}
				}
			}
			if (error_count>0){
				// One error shows its own message; more than one show only the count.
				if (error_count==1){
		    		service.lastError = service.getString(R.string.error_).replace("%message%", error_message);
		    		service.handler.post(new Runnable() {@Override public void run() {
                    	try{
		    			    Toast.makeText(service, service.lastError, Toast.LENGTH_LONG).show();	
                    	} catch(Exception e){ }
                    }});
		    					
				}
				else{
		    		service.lastError = service.getString(R.string.error_).replace("%message%", "Multiple errors ("+error_count+") occured");
		    		service.handler.post(new Runnable() {@Override public void run() {
                    	try{
		    			    Toast.makeText(service, service.lastError, Toast.LENGTH_LONG).show();	
                    	} catch(Exception e){ }
                    }});
				}
			}

	        statusLog.broadcastUpdate(service.getString(R.string.done));
	        
            DataWorkerThread classWorkerThread = new DataWorkerThread();

	        // The job is an error only when every entry failed and at least one entry exists: 3 of
	        // 3 failed gives "error", 2 of 3 gives "ok", and no entries at all gives "ok".
	        if (error_count>=completed_count && completed_count>0){
	            hasError = true;
	            classWorkerThread._ClassWorkerThreadFileManager = this;
				classWorkerThread._stats_status = "error";
				classWorkerThread._stats_message = service.getString(R.string.error);	            
	        }
	        else{
	            classWorkerThread._ClassWorkerThreadFileManager = this;
				classWorkerThread._stats_status = "ok";
				classWorkerThread._stats_message = service.getString(R.string.done);	            
	        }
	        
			statusLog.broadcastUpdate("Sending broadcast update.");
			// The action is the package name plus ".filemanager.status"; the tab ids let each file
			// manager pane match the broadcast to itself, and either may be missing.
			Intent intent2 = new Intent(saveSettings.general_packagename+".filemanager.status");
			intent2.putExtra("time", (new Date()).getTime()); 
			intent2.putExtra("data_type", classWorkerThread._stats_status);
			try{ intent2.putExtra("_uniqueid_tab_1",job._DataFilemanager_1.general_tab_uniqueid); } catch(Exception e){ }
			try{ intent2.putExtra("_uniqueid_tab_2",job._DataFilemanager_2.general_tab_uniqueid); } catch(Exception e){ }
			intent2.putExtra("_DataJob_completed",completed_job);
			service.sendBroadcast(intent2);
	        
	        // Resets the bar and then removes the notification once the job has finished.
	        progressListener.setStatus("",service.getString(R.string.done)+"...",false);
			progressListener.updateProgress(0,0);
	        progressListener.clearNotification();
	        
			return classWorkerThread;


		}
		catch(Exception ex){

			// Any exception from connecting onward sends the same broadcast with "error" and an
			// empty job, so listening panes still learn the job ended.
			Intent intent2 = new Intent(saveSettings.general_packagename+".filemanager.status");
			intent2.putExtra("time", (new Date()).getTime()); 
			intent2.putExtra("data_type", "error");
			try{ intent2.putExtra("_uniqueid_tab_1",job._DataFilemanager_1.general_tab_uniqueid); } catch(Exception e){ }
			try{ intent2.putExtra("_uniqueid_tab_2",job._DataFilemanager_2.general_tab_uniqueid); } catch(Exception e){ }
			intent2.putExtra("_DataJob_completed",new DataJob());
			service.sendBroadcast(intent2);

			Log.e("Error FM thread", "ERROR", ex);
			statusLog.broadcastError("File manager error: "+ex.getMessage()+".");
			
    		// Stored on the service and read back inside the posted Runnable, so the Toast shows
    		// the message of this failure.
    		service.lastError = ex.getMessage();
    		service.handler.post(new Runnable() {@Override public void run() {
            	try{
	                Toast.makeText(service, service.getString(R.string.error_).replace("%message%", service.lastError), Toast.LENGTH_LONG).show();
            	} catch(Exception e){ }
            }});
			
			DataWorkerThread classWorkerThread = new DataWorkerThread();
			hasError = true;
			classWorkerThread._ClassWorkerThreadFileManager = this;
			// Uses "err", the status the missing-account return uses, while the all-files-failed
			// path uses "error".
			classWorkerThread._stats_status = "err";
			classWorkerThread._stats_message = ex.getMessage();
	        
	        // Clears the notification here too, so a failed job leaves no progress entry behind.
	        progressListener.setStatus("",service.getString(R.string.done)+"...",false);
			progressListener.updateProgress(0,0);
	        progressListener.clearNotification();

			return classWorkerThread;
		}
		
	}
}
