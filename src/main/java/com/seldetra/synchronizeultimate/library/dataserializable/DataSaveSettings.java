/*
 * Holds the app-wide settings as one serializable bean of public fields with defaults, grouping
 * connection, protection, storage, timeout, encryption, email, SMS, log and statistics values, and
 * embedding one sync-profile settings object and one file-manager settings object. Callers read
 * and write the fields directly, and clone gives a field-by-field copy.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;

public class DataSaveSettings implements Serializable, Cloneable {
	/**
	 * Java serialization checks this value when reading stored objects, so changing it makes
	 * previously serialized instances fail to load with an InvalidClassException.
	 */
	private static final long serialVersionUID = 7776815772263141540L;
	
	public int _version = 1;
	
	public String general_uniqueid = "";
	public String general_name = "";
	public String general_packagename = "";
	
	public boolean settings_keepwifilock = true;
    public boolean settings_keepdevicealive = true;
    public boolean settings_keepdevicealive_full = false;
    public boolean settings_startonboot = false;

	public boolean settings_showserviceicon = true;

    public boolean settings_protect_enable = false;
	public String settings_protect_password = "";

	public String settings_layout_type = "default";
	public String settings_start_startscreen = "";
	public String settings_language = "auto";
	
	public boolean settings_saveloc_tosdcard = false;
	public String settings_saveloc_root = "";
	
	public int settings_timeout_connect = 5000;
	public int settings_timeout_get = 5000;
	
	public boolean settings_encrypt_enabled = false;
	public String settings_encrypt_password = "";

    public DataSyncprofilesSettings _DataSyncprofilesSettings = new DataSyncprofilesSettings();
    public DataFilemanagerSettings _DataFilemanagerSettings = new DataFilemanagerSettings();

    // ################ Email #####################
    public boolean settings_email_enable = false;
    public String settings_email_host = "";
    /**
     * Defaults to 465, the port conventionally used for SMTP over implicit TLS.
     */
    public int settings_email_port = 465;
    public String settings_email_username = "";
    public String settings_email_password = "";

    // ################ SMS #####################
    public boolean settings_sms_enable = true;

    // ################ Log #############################
	public int settings_log_maxlogkeep = 500;
	public boolean settings_log_limitreachemail = false;
	public String settings_log_limitreachemail_data = "";
	public boolean settings_log_logtofile = false;
	public String settings_log_logtofile_fileloc = "";
	public int settings_log_logtofile_maxfilesize = 1024;
	public int settings_log_logtofile_maxfiles = 20;

    // ################ Statistics #############################
    public long statistics_created = 0;
    public long statistics_edited = 0;

    /**
     * Uses Object.clone, so primitives and String references are copied but the two nested
     * settings objects are shared by the original and the copy; changing a nested field through
     * either one is seen by both.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
