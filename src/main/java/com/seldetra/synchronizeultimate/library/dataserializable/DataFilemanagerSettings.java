/*
 * Stores the file manager's configurable options: thread count, temp folder handling, the fragment
 * grid, the action tied to each kind of click on tabs, paths and items, sorting and row layout,
 * logging, and retry limits. Most action and view options start as the string "auto". Every field
 * is a primitive or a String, so the inherited clone gives a copy that shares nothing mutable with
 * the original.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;

public class DataFilemanagerSettings implements Serializable, Cloneable {
    private static final long serialVersionUID = 6870965463264268802L;

    public int _version = 1;

    //GENERAL
    public boolean settings_filemanager_use_custom = false;
    public int settings_filemanager_threads = 1;
    public String settings_filemanager_tempfolder = "";
    public boolean settings_filemanager_showserviceicon = true;
    public boolean settings_filemanager_cleanuptemponcomplete = true;

    public String settings_filemanager_session_name = "";
    public int settings_filemanager_fragments_number_x = 0;
    public int settings_filemanager_fragments_number_y = 0;

    public boolean settings_filemanager_tabbar_hidetabbar = false;

    /**
     * Each click, double-click, triple-click and long-click action for selected tabs, tabs, the
     * path bar and list items, plus the back key, is held as a free-form String. Each starts at
     * "auto", and nothing in this class limits which values can be stored.
     */
    public String settings_filemanager_selected_tab_click = "auto";
    public String settings_filemanager_tab_click = "auto";
    public String settings_filemanager_tab_doubleclick = "auto";
    public String settings_filemanager_selected_tab_doubleclick = "auto";
    public String settings_filemanager_tab_trippleclick = "auto";
    public String settings_filemanager_selected_tab_trippleclick = "auto";
    public String settings_filemanager_tab_longclick = "auto";
    public String settings_filemanager_selected_tab_longclick = "auto";
    public String settings_filemanager_path_doubleclick = "auto";
    public String settings_filemanager_path_trippleclick = "auto";
    public String settings_filemanager_path_longclick = "auto";
    public String settings_filemanager_item_click = "auto";
    public String settings_filemanager_item_doubleclick = "auto";
    public String settings_filemanager_item_trippleclick = "auto";
    public String settings_filemanager_item_longclick = "auto";
    public String settings_filemanager_backpress = "auto";

    public String settings_filemanager_sort = "auto";
    public String settings_filemanager_sort_folders = "auto"; //before, after, mix
    public String settings_filemanager_hiddenfiles = "auto";
    public String settings_filemanager_listgrid = "auto";
    public String settings_filemanager_multiselect = "auto";

    public String settings_filemanager_listdata_type = "auto";
    /**
     * Six rows of left and right slots say what each list entry shows; all twelve start empty.
     */
    public String settings_filemanager_listdata_line1_left = "";
    public String settings_filemanager_listdata_line1_right = "";
    public String settings_filemanager_listdata_line2_left = "";
    public String settings_filemanager_listdata_line2_right = "";
    public String settings_filemanager_listdata_line3_left = "";
    public String settings_filemanager_listdata_line3_right = "";
    public String settings_filemanager_listdata_line4_left = "";
    public String settings_filemanager_listdata_line4_right = "";
    public String settings_filemanager_listdata_line5_left = "";
    public String settings_filemanager_listdata_line5_right = "";
    public String settings_filemanager_listdata_line6_left = "";
    public String settings_filemanager_listdata_line6_right = "";

    /**
     * Logging options for the file manager. The same group appears again below with general_
     * prefixes. The two file-type defaults differ: "onlyerrors" here and "all" in the general_
     * group.
     */
    public boolean settings_filemanager_logging_showpasswords = false;
    public String settings_filemanager_logging_showpasswordstype = "none"; //none, triplestars, fullstars
    public String settings_filemanager_logging = "all";
    public boolean settings_filemanager_logtofile = false;
    public String settings_filemanager_loggingfiletype = "onlyerrors"; //onlyerrors, nowarning, nonotice, nodebug, all
    public String settings_filemanager_logtofile_fileloc = "";
    /**
     * The size cap starts at 1024 and the file count at 20; this class does not set the unit of
     * the size.
     */
    public int settings_filemanager_logtofile_maxfilesize = 1024;
    public int settings_filemanager_logtofile_maxfiles = 20;

    /**
     * The connect, list and file-handling retry counts all start at 4. The stop-all flag is on by
     * default for listing and off for file handling.
     */
    public int settings_filemanager_error_connect_retry = 4;
    public int settings_filemanager_error_listfiles_retry = 4;
    public boolean settings_filemanager_error_listfiles_stopalliffailed = true;
    public int settings_filemanager_error_handlefile_retry = 4;
    public boolean settings_filemanager_error_handlefile_stopalliffailed = false;
    //GENERAL
    public boolean general_logging_showpasswords = false;
    public String general_logging_showpasswordstype = "none"; //none, triplestars, fullstars
    public String general_logging = "all";
    public boolean general_logtofile = false;
    public String general_loggingfiletype = "all"; //onlyerrors, nowarning, nonotice, nodebug, all
    public String general_logtofile_fileloc = "";
    public int general_logtofile_maxfilesize = 1024;
    public int general_logtofile_maxfiles = 20;
    //GENERAL




    public Object clone() throws CloneNotSupportedException 
    { 
        return super.clone(); 
    }


}
