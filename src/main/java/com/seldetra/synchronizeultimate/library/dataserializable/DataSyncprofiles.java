/*
 * Describes one synchronization profile as a serializable bean. It carries the profile's identity,
 * the two connections it syncs between, and its conflict, compare, retry, Wi-Fi and include rules.
 * It also holds logging and history limits, statistics, and four lists of child rules for
 * include/exclude filters, start/stop triggers, run conditions and notifications. Fields are
 * public and are read or written directly. clone produces a copy whose nested settings object and
 * rule lists can be edited without touching the original, though each rule object is copied only
 * as deeply as its own clone method goes.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;
import java.util.ArrayList;

public class DataSyncprofiles implements Serializable, Cloneable {
	/**
	 * Same number as in DataSyncprofilesSettings; each class is versioned on its own, and stored
	 * profiles stay loadable only while this value is left unchanged.
	 */
	private static final long serialVersionUID = 6870965463264268802L;

	public int _version = 1;
	
	public String general_uniqueid = "";
	public int general_uniqueint = 0;
	public String general_name = "";
	public String general_synctype = "";

    public boolean general_is_started = false;

	/**
	 * The four rule lists start empty rather than null; clone relies on that, since it calls
	 * size() on each list and iterates it, and would throw NullPointerException on a null list or
	 * a null element.
	 */
	public ArrayList<DataSyncprofilesInclexcl> general_data_inclexcl = new ArrayList<DataSyncprofilesInclexcl>();
	public ArrayList<DataSyncprofilesStartStop> general_data_startstop = new ArrayList<DataSyncprofilesStartStop>();
	public ArrayList<DataSyncprofilesCondition> general_data_conditions = new ArrayList<DataSyncprofilesCondition>();
	public ArrayList<DataSyncprofilesNotification> general_data_notifications = new ArrayList<DataSyncprofilesNotification>();

    // ############################## Settings ################################
	public String _synctype = "toright";
	public boolean _deletefilesfromsource = false;
	public boolean _excludefromoverviewstartstop = false;
    public boolean _rescanmedialibaftersync = false;
	
	public boolean _usetempfilescheme = true;
    
    public boolean _disablefilesizecheck = false;
    public boolean _stopservice_sync_stopped = false;
    public boolean _resync_source_modified_only = false;

    public String _1w_handleconflicts = "skipfile";
    public String _1w_handleconflicts_database = "overwrite";
    public String _2w_handleconflicts = "skipfile";  
    public String _2w_handleconflicts_database = "overwriteoldest";

    public boolean _timestampedfolder_enable = false;
    /**
     * Default folder name pattern made of percent-delimited year, month, day, hour, minute and
     * second tokens separated by underscores and a space.
     */
    public String _timestampedfolder_name = "%year%_%month%_%day% %hour%_%minute%_%second%";

    public boolean _enableinstantsync = false;

    public long _differenceinmsallowedforcompare = 1000;
    public long _differenceinbytesallowedforcompare = 20;

    public long _requiredlocalfreespaceinmb = 20;
    public long _requiredlocalfreespaceinbytes = 20000;
    
    // ##################### Advanced ######################
	public boolean _notificationprogress_hide = false;
	public boolean _keepwifilock = false;
    public boolean _keepdevicealive = false;
    public boolean _keepdevicealive_full = false;

	public boolean _retryiffailed = false;
	public int _retryiffailed_maxtries = 4;
	
	public boolean _wifi_turnoffafterstop = false;
	public boolean _wifi_turnonafterstart = false;
	public int _wifi_turnonafterstart_timeout = 15;
	public boolean _wifi_turnoffafterstop_ifnotenabledwhenstart = false;

    // ##################### Advanced: Include ######################
	public boolean _sync_folder = true;
	public boolean _sync_folder_sub = true;
	public boolean _sync_folder_hidden = true;
	public boolean _sync_folder_empty = true;
	public boolean _sync_folder_deletions = false;
	
	public boolean _sync_file = true;
	public boolean _sync_file_hidden = true;
	public boolean _sync_file_empty = true;
	public boolean _sync_file_deletions = false;
	
	public boolean _sync_deletions = false;
	
	public int _error_connect_retry = 4;
    public int _error_listfiles_retry = 4;
    public boolean _error_listfiles_stopalliffailed = true;
	public int _error_handlefile_retry = 4;
    public boolean _error_handlefile_stopalliffailed = false;

    public boolean _compare_usedatabase = true;
	public boolean _compare_usefilesize = true;
	public boolean _compare_usefilelastmodified = true;
	public boolean _compare_usechecksum = false;
    public boolean _compare_usemd5checksum = false;
    public boolean _compare_usesha1checksum = false;

    // ############################## Settings ################################
    public DataSyncprofilesSettings _DataSyncprofilesSettings = new DataSyncprofilesSettings();

    // ############################## Logging and history ################################
    public boolean general_logging_showpasswords = false;
    public String general_logging_showpasswordstype = "none";
    public String general_logging = "all";
    public boolean general_logtofile = false;
    public String general_loggingfiletype = "all";
    public String general_logtofile_fileloc = "";
    public long general_logtofile_maxfilesize = 1024;
    public int general_logtofile_maxfiles = 20;

    public boolean general_history_enabled = true;
    public int general_history_maxsyncs = 20;
    public int general_history_maxupldownl = 1000;

    public String _connection1_uniqueid = "";
	public String _connection1_startfolder = "";
    public String _connection1_type = "";
    public String _connection2_uniqueid = "";
	public String _connection2_startfolder = "";
    public String _connection2_type = "";

    public String _advanced_synctype = "normal";
    /**
     * Default folder structure made of percent tokens for the file's last-modified year, month and
     * day, one per path segment between slashes.
     */
    public String _advanced_synctype_filebasedfolderstructure = "/%file_lastmodified_yyyy%/%file_lastmodified_MM%/%file_lastmodified_dd%/";

    // ################### Statistics ####################
    public int statistics_startedtimes = 0;
    public long statistics_created = 0;
    public long statistics_edited = 0;
    public long statistics_runningtime_total = 0;
    public long statistics_runningtime = 0;
    public long statistics_startedlast = 0;
    public long statistics_finishedlast = 0;

    /**
     * Builds a deeper copy than Object.clone: super.clone first copies every field by value, then
     * the nested settings object and the four lists are replaced with fresh ones holding cloned
     * elements, so adding or removing rules on the copy leaves the original's lists unchanged.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
    	DataSyncprofiles toret = (DataSyncprofiles) super.clone();
    	
    	// A null settings object is allowed and stays null in the copy, because super.clone
    	// already copied the null reference.
    	if (_DataSyncprofilesSettings!=null)
    		toret._DataSyncprofilesSettings = (DataSyncprofilesSettings) _DataSyncprofilesSettings.clone();

        // Sizing the new list to the source size avoids regrowth; for example, a profile with 3
        // filters gets a list of capacity 3 filled with 3 cloned filters in the same order.
        ArrayList<DataSyncprofilesInclexcl> tempData_inclexcl = new ArrayList<DataSyncprofilesInclexcl>(general_data_inclexcl.size());
        for (DataSyncprofilesInclexcl element : general_data_inclexcl) {
        	tempData_inclexcl.add((DataSyncprofilesInclexcl) element.clone());
        }
        toret.general_data_inclexcl=tempData_inclexcl;

        // Start/stop triggers are copied with their own shallow clone, so their schedule day and
        // hour lists stay shared between the original and the copy.
        ArrayList<DataSyncprofilesStartStop> tempData_startstop = new ArrayList<DataSyncprofilesStartStop>(general_data_startstop.size());
        for (DataSyncprofilesStartStop element : general_data_startstop) {
        	tempData_startstop.add((DataSyncprofilesStartStop) element.clone());
        }
        toret.general_data_startstop=tempData_startstop;

        ArrayList<DataSyncprofilesCondition> tempData_conditions = new ArrayList<DataSyncprofilesCondition>(general_data_conditions.size());
        for (DataSyncprofilesCondition element : general_data_conditions) {
        	tempData_conditions.add((DataSyncprofilesCondition) element.clone());
        }
        toret.general_data_conditions=tempData_conditions;

        ArrayList<DataSyncprofilesNotification> tempData_notifications = new ArrayList<DataSyncprofilesNotification>(general_data_notifications.size());
        for (DataSyncprofilesNotification element : general_data_notifications) {
        	tempData_notifications.add((DataSyncprofilesNotification) element.clone());
        }
        toret.general_data_notifications=tempData_notifications;

        // Strings are immutable, so the String references left shared by super.clone cannot be
        // changed through either object.
        return toret;
    }
    
}
