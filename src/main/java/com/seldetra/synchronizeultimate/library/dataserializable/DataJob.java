/*
 * Describes one job: a name, an id and a sender value, the two file manager panes and two remote
 * accounts it works between, an optional sync profile, and an ordered list of job parts. Its clone
 * builds a new DataJob and copies nested objects through their own clone methods, so the depth of
 * the copy depends on each of those; DataFilemanager's clone, for one, is shallow.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataJob implements Serializable, Cloneable {
    private static final long serialVersionUID = 6870965463264268802L;

    public int _version = 1;

    public String general_name = "";
    public String general_uniqueid = "";
    public String general_sendfrom = "";

    public DataFilemanager _DataFilemanager_1 = null;
    public DataFilemanager _DataFilemanager_2 = null;
    public DataSyncprofiles _DataSyncprofiles = null;
    public DataRemoteaccounts _DataRemoteaccounts_1 = null;
    public DataRemoteaccounts _DataRemoteaccounts_2 = null;

    public ArrayList<DataJobPart> _DataJobPart_array_1 = new ArrayList<DataJobPart>();


    public Object clone() throws CloneNotSupportedException {
        DataJob _return = new DataJob();

        _return.general_name = general_name;
        _return.general_uniqueid = general_uniqueid;
        _return.general_sendfrom = general_sendfrom;

        // A null reference stays null in the copy, because a new DataJob starts with these fields
        // null; only non-null ones are cloned.
        if (_DataFilemanager_1!=null)
            _return._DataFilemanager_1 = (DataFilemanager)_DataFilemanager_1.clone();
        if (_DataFilemanager_2!=null)
            _return._DataFilemanager_2 = (DataFilemanager)_DataFilemanager_2.clone();
        if (_DataSyncprofiles!=null)
            _return._DataSyncprofiles = (DataSyncprofiles)_DataSyncprofiles.clone();
        if (_DataRemoteaccounts_1!=null)
            _return._DataRemoteaccounts_1 = (DataRemoteaccounts)_DataRemoteaccounts_1.clone();
        if (_DataRemoteaccounts_2!=null)
            _return._DataRemoteaccounts_2 = (DataRemoteaccounts)_DataRemoteaccounts_2.clone();

        //deep copy of the job parts
        List<DataJobPart> _tmplist = new ArrayList<DataJobPart>(_DataJobPart_array_1.size());
        for (DataJobPart item: _DataJobPart_array_1)
            _tmplist.add((DataJobPart) item.clone());
        // The cast succeeds because _tmplist was created as an ArrayList; each part in it is a new
        // object with its own cloned file list.
        _return._DataJobPart_array_1 = (ArrayList<DataJobPart>) _tmplist;

        return _return;
    }


}
