/*
 * Publishes a Context through a static field that each constructor call overwrites; the other
 * arguments are not kept.
 */
package com.seldetra.synchronizeultimate.sync;

import android.content.Context;

import com.seldetra.synchronizeultimate.library.dataserializable.DataJob;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.serviceAll;

/**
 * Hands the context of the running file manager job to the transfers that FileManagerThread
 * makes through it.
 */
public class FileManagerConnector {

    /**
     * This is null until the first connector is built, then holds the latest connector's Context.
     */
    public static Context instance = null;

    public FileManagerConnector(serviceAll service, Context context, DataSaveSettings saveSettings, DataJob job, RemoteClient connection, RemoteClient secondConnection) {
        instance = context;
    }
}
