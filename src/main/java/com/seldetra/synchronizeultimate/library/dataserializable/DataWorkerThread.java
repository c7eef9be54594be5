package com.seldetra.synchronizeultimate.library.dataserializable;

import com.seldetra.synchronizeultimate.sync.compare.WorkerThreadFileManager;
import com.seldetra.synchronizeultimate.sync.compare.SyncContext;

import java.util.concurrent.Future;

/**
 * A runtime-only holder. It is not Serializable, since it keeps live worker objects and a Future.
 */
public class DataWorkerThread {

    public String general_uniqueid = "";
    public DataSyncprofiles _DataSyncprofiles = null;
	
	public String _stats_status = "";
    public String _stats_message = "";
    
    public WorkerThreadFileManager _ClassWorkerThreadFileManager = null;
    public SyncContext _ClassWorkerThreadSynchronize = null;

    /**
     * Null until a task is attached.
     */
    public Future<DataWorkerThread> _futuredata = null;

}
