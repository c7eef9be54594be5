/*
 * A plain serializable container: the settings file is one object graph of these lists, written
 * and read whole.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Root of the saved settings file: every account, profile, session and the app settings.
 */
public class DataSaveAll implements Serializable, Cloneable {
    /**
     * Java serialization rejects a stream whose UID differs from the class's, so changing this
     * breaks loading of existing files.
     */
    private static final long serialVersionUID = 6870965463264268802L;

    /**
     * Field initializers do not run on deserialization, so a loaded file keeps the version it was
     * saved with.
     */
    public int _version = 1;

    public ArrayList<DataRemoteaccounts> _data_remoteaccounts = new ArrayList<DataRemoteaccounts>();
    public ArrayList<DataSyncprofiles> _data_syncprofiles = new ArrayList<DataSyncprofiles>();
    public DataSaveSettings _data_settings = new DataSaveSettings();
    public ArrayList<DataSaveServers> _data_remotecontrol_servers = new ArrayList<DataSaveServers>();
    public ArrayList<DataFilemanagerSessions> _data_filemanagersessions = new ArrayList<DataFilemanagerSessions>();
}
