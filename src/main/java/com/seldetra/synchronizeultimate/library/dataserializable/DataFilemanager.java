/*
 * Holds the stored state of one file manager pane: the remote account it uses, its tab name and
 * id, its side and grid position, the current folder, per-pane settings, histories of entered
 * values, last-used dialog values, browser and shell options, and usage statistics. Every field is
 * public and mutable, so callers read and write them directly. The class itself only adds Java
 * serialization and a shallow clone.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;
import java.util.ArrayList;

public class DataFilemanager implements Serializable, Cloneable {
    /**
     * Java serialization checks this value when it reads stored objects, so changing it makes
     * instances written earlier unreadable; several other classes in this package declare the same
     * number.
     */
    private static final long serialVersionUID = 6870965463264268802L;

    public int _version = 1;

    //DataRemoteaccounts
    public DataRemoteaccounts _DataRemoteaccounts = null;
    /**
     * Both account objects start null and the id starts empty; a clone refers to the same account
     * objects as the original rather than to copies.
     */
    public DataRemoteAccountsTypes _DataRemoteAccountsTypes = null;
    public String _DataRemoteaccounts_uniqueid = "";
    //DataRemoteaccounts

    //GENERAL
    public String general_uniqueid = "";
    public String general_tab_name = "";
    public String general_tab_uniqueid = "";
    public String general_tab_location = "left"; //left, right
    public int _location_is_x = 1;
    public int _location_is_y = 1;
    public int _location_max_x = 1;
    public int _location_max_y = 1;
    public String general_currentfolder = "";
    public DataFilemanagerSettings _DataFilemanagerSettings = new DataFilemanagerSettings();

    /**
     * Each history list is created fresh for every instance, but clone() keeps the same list
     * objects, so adding an entry through the copy also changes the original's history.
     */
    public ArrayList<String> general_history_paths_all = new ArrayList<String>();
    public ArrayList<String> general_history_paths_unique = new ArrayList<String>();
    public ArrayList<String> general_history_rename_name = new ArrayList<String>();
    public ArrayList<String> general_history_combine_name = new ArrayList<String>();
    public ArrayList<String> general_history_duplicate_name = new ArrayList<String>();
    public ArrayList<String> general_history_mimetype = new ArrayList<String>();
    public ArrayList<String> general_history_compress_name = new ArrayList<String>();
    public ArrayList<String> general_history_touch_time = new ArrayList<String>();
    public ArrayList<String> general_history_urls = new ArrayList<String>();
    public ArrayList<String> general_history_useragents = new ArrayList<String>();
    public ArrayList<String> general_history_commands = new ArrayList<String>();

    public String general_temp_compress_name = "";
    public String general_temp_compress_type = "";
    public String general_temp_decompress_name = "";
    public String general_temp_decompress_type = "";
    public String general_temp_decompress_extracttype = ""; //extracthere, extracttoseperatefolder
    public String general_temp_newfolder_name =  "";
    public String general_temp_newfile_name = "";
    public String general_temp_newfile_type = "";
    public String general_temp_rename_newname = "";
    public boolean general_temp_rename_checkexists = true;
    public String general_temp_manualpath_historysel = "";

    public String general_browser_url = "";
    public String general_browser_useragent = "";
    public boolean general_browser_usecache = true;
    public boolean general_browser_javascript = true;
    public boolean general_browser_zoom = true;

    public String general_shell_command = "";
    public String general_shell_cpuabi = "";
    public boolean general_shell_clearcommand = true;
    public boolean general_shell_autoscroll = true;
    public boolean general_shell_selectingmode = false;


    public int statistics_startedtimes = 0;
    public long statistics_created = 0;
    public long statistics_edited = 0;
    public long statistics_runningtime_total = 0; //in ms
    public long statistics_startedlast = 0; //timestamp
    //GENERAL




    public Object clone() throws CloneNotSupportedException 
    { 
        // Object.clone copies each field by value: primitives and String references become
        // independent, while the settings object, the account objects and all history lists stay
        // shared.
        return super.clone(); 
    }


}
