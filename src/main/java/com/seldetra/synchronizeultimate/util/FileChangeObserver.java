/*
 * Watches a single file path and turns bursts of write events into one copy job. Each qualifying
 * event cancels the pending timer and schedules a new one, so the task runs once, 3 s after the
 * last event. The task builds a temporary file manager on the first internal account, pointed at
 * the file's folder, creates a copy job from it to the file manager given at construction, and
 * starts that job on the service. The service, logger and stored objects are shared between the
 * observer's event thread and the timer thread. As with any FileObserver, events arrive only after
 * startWatching() is called.
 */
package com.seldetra.synchronizeultimate.util;

import android.os.FileObserver;
import android.widget.Toast;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanager;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataJobPartFile;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccountsFiles;
import com.seldetra.synchronizeultimate.serviceAll;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.sync.TransferUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Watches one file for writes and, once changes settle, copies it to the account of the file
 * manager it was created with.
 */
public class FileChangeObserver extends FileObserver {
	public String key = "";
	
	public serviceAll service = null;
	public EventLogger logger = null;

	public DataFilemanager filemanager = null;
	public DataFilemanagerSettings filemanagerSettings = null;
	public DataJob job = null;
	public DataJobPartFile fileEntry = null;

	/**
	 * Time in ms at which the last debounced run began; it is set at the start of the run, even
	 * when that run then fails.
	 */
	public long lastUploaded = 0;
	public int eventCount = 0;
	/**
	 * The pending debounce timer. It is null until the first handled event, so that first
	 * timer.cancel() throws and the empty catch absorbs the exception.
	 */
	Timer timer = null;
	
	/**
	 * Keeps the service and logger as given and stores the results of clone() for the file
	 * manager, its settings, the job and the file entry.
	 */
	public FileChangeObserver(serviceAll a_service, EventLogger a_logger, DataFilemanager t_filemanager, DataFilemanagerSettings a_filemanagerSettings, DataJob a_job, DataJobPartFile a_file) {
        // FileObserver is given the path of the file entry passed in, before any clone is made.
        super(a_file._DataRemoteaccountsFiles_file_complete.getPath());
        String debug = "listen on:" + a_file._DataRemoteaccountsFiles_file_complete.getPath();

        key = DialogHelper.randomString(18);
        
        service = a_service;
        logger = a_logger;

    	// Works on clones of the arguments. If a clone throws, that field stays null and later use
    	// fails inside the timer task, where it is logged.
    	try {filemanager = (DataFilemanager) t_filemanager.clone();}catch(Exception e){}
    	try {filemanagerSettings = (DataFilemanagerSettings) a_filemanagerSettings.clone();}catch(Exception e){}
    	try {job = (DataJob) a_job.clone();}catch(Exception e){}
    	try {fileEntry = (DataJobPartFile) a_file.clone();}catch(Exception e){}
    	
    	new Date().getTime();
    }
	public void onEvent(int event, final String path) {
		String debug = "EVENT: " + event;
			
		// Only write-related events are handled. Opens, reads, deletes and moves are ignored.
		if(event == FileObserver.CLOSE_WRITE || event == FileObserver.CREATE || event == FileObserver.MODIFY) {
			
			try {
				// Blocks the observer's event thread for 400 ms on every handled event.
				Thread.sleep(400);
			} catch (Exception e) {}
			
			debug = "EVENT HANDLED: " + event;
			
			// Restart the delay on every change so only the last change in a burst triggers the upload
	    	try{timer.cancel();}catch(Exception e){}
	    	
	    	// Cancelling and rescheduling means the task runs 3000 ms after the last event. For
	    	// example, events at 0, 1 and 2 s produce one run, at about 5.4 s, once the 400 ms
	    	// sleep is added.
	    	timer = new Timer();
	    	// Runs on the new Timer's background thread, not on the observer's event thread.
	    	timer.schedule(new TimerTask() {
			    public void run() {
					try {
			    		// Counts debounced runs, not raw file events.
			    		eventCount++;
			    		lastUploaded = new Date().getTime();
			
			    		// Files on the internal account are local already, so nothing is uploaded.
			    		if(job._DataRemoteaccounts_1.general_remoteaccounttype.equals("internal1")) {
							service.handler.post(new Runnable() {
								@Override
								public void run() {
								}
							});
			    			logger.broadcastUpdate("Edit observer not uploading: edited local file.");
			    		} else {
							// The job gets a one-item list holding only the watched file.
							ArrayList<DataRemoteaccountsFiles> files = new ArrayList<DataRemoteaccountsFiles>();
			    			files.add(fileEntry._DataRemoteaccountsFiles_file_complete);
		
							DataFilemanager _DataFilemanager = new DataFilemanager();
							// The first default account is the copy source. An empty list throws,
							// and the catch below logs it.
							_DataFilemanager._DataRemoteaccounts = AccountIcons.getInternalAccounts(service).get(0);
							_DataFilemanager._DataRemoteaccounts_uniqueid = AccountIcons.getInternalAccounts(service).get(0).general_uniqueid;
							// A fresh random id and a placeholder tab name for this throwaway file
							// manager, which serves only as the copy source.
							_DataFilemanager.general_uniqueid = DialogHelper.randomString(18);
							_DataFilemanager.general_tab_name = "empty";
							_DataFilemanager.general_currentfolder = fileEntry._DataRemoteaccountsFiles_file_complete.getParent();
				
							DataJob _job = TransferUtils.createJob(_DataFilemanager, files, "filemanager", "copy");
							// The destination is the watcher's own file manager and its account.
							_job._DataFilemanager_2 = filemanager;
							_job._DataRemoteaccounts_2 = filemanager._DataRemoteaccounts;
				
							// Starts the job with the watcher's own file manager and settings, the
							// same ones set as the job's destination.
							service.startFileManagerJob(filemanager, filemanagerSettings, _job);
							// The toast is posted to the service handler because the timer thread
							// has no looper.
							service.handler.post(new Runnable() {
								@Override
								public void run() {
									try {
										// The %file_name% placeholder in the resource text becomes
										// the quoted name; for example, a.txt gives 'a.txt'. A
										// failure here is swallowed, so the job, already started,
										// is unaffected.
										Toast.makeText(service, service.getString(R.string.uploading_x_file).replace("%file_name%", "'"+fileEntry._DataRemoteaccountsFiles_file_complete.getName()+"'"), Toast.LENGTH_SHORT).show();
									}catch(Exception e){}
								}
							});
						}
					} catch (Exception e) {
						// Errors are only logged, so the watcher keeps running for later events.
						logger.broadcastError("Edit observer error: " + e.getMessage() + ".");
					}
			    } 
			}, 3000);
			
        }
	}
}
