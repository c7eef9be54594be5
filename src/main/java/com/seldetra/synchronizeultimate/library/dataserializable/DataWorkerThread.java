/*
 * Ties one running job to its sync profile, its status and message text, its file-manager or sync
 * worker object, and the Future of its task; unlike the other beans, it is not Serializable.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import com.seldetra.synchronizeultimate.sync.FileManagerThread;
import com.seldetra.synchronizeultimate.sync.SyncWorker;

import java.util.concurrent.Future;

public class DataWorkerThread {

    public String general_uniqueid = "";
    public DataSyncprofiles _DataSyncprofiles = null;
	
	public String _stats_status = "";
    public String _stats_message = "";
    
    public FileManagerThread _ClassWorkerThreadFileManager = null;
    public SyncWorker _ClassWorkerThreadSynchronize = null;

    public Future<DataWorkerThread> _futuredata = null;

}
