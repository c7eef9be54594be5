/*
 * Tracks one file within a job part: its id, a start path that defaults to "/", a file record, an
 * optional custom destination record, two more records named local and complete, and an int status
 * with an error message.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;

public class DataJobPartFile implements Serializable, Cloneable {
    private static final long serialVersionUID = 6870965463264268802L;

    public int _version = 1;

    public String general_uniqueid = "";
    public String general_startpath = "/";

    public DataRemoteaccountsFiles _DataRemoteaccountsFiles_file = new DataRemoteaccountsFiles();
    public DataRemoteaccountsFiles _DataRemoteaccountsFiles_custom_dest = null;

    public DataRemoteaccountsFiles _DataRemoteaccountsFiles_file_local = new DataRemoteaccountsFiles();
    public DataRemoteaccountsFiles _DataRemoteaccountsFiles_file_complete = new DataRemoteaccountsFiles();

    /*
     * Status:
     * 0 - not started
     * 9 - paused
     * 10 - downloading
     * 11 - wait for space
     * 12 - finished downloading
     * 13 - hashing
     * 14 - hashing error
     * 15 - hashing complete
	 * 20 - moving
	 * 21 - moving error
     * 99 - error - can be retried
     * 199 - error - can't be retried
     */
    public int general_statistics_status = 0;
    /**
     * Free text that goes with the status code; it is empty by default.
     */
    public String general_statistics_error_message = "";



    /**
     * Builds a new instance instead of calling super.clone. The three file records are cloned
     * without null checks, so all three must be non-null or this method throws
     * NullPointerException.
     */
    public Object clone() throws CloneNotSupportedException {
        DataJobPartFile _return = new DataJobPartFile();

        _return.general_uniqueid = general_uniqueid;
        _return.general_startpath = general_startpath;
        _return._DataRemoteaccountsFiles_file = (DataRemoteaccountsFiles)_DataRemoteaccountsFiles_file.clone();
        _return._DataRemoteaccountsFiles_file_local = (DataRemoteaccountsFiles)_DataRemoteaccountsFiles_file_local.clone();
        _return._DataRemoteaccountsFiles_file_complete = (DataRemoteaccountsFiles)_DataRemoteaccountsFiles_file_complete.clone();

        return _return;
    }


}
