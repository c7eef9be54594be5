/*
 * Groups the panes of one file manager session: a name, an id, the fragment grid size, one
 * DataFilemanager per pane, creation and edit timestamps, and settings for the session.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;
import java.util.ArrayList;

public class DataFilemanagerSessions implements Serializable, Cloneable {
    private static final long serialVersionUID = 6870965463264268802L;

    public int _version = 1;

    //GENERAL
    public String general_name = ""; //name of current started session
    public String general_uniqueid = "";
    public int general_fragments_number_x = 0;
    public int general_fragments_number_y = 0;
    /**
     * clone() returns a shallow copy, so the copy and the original share this list and the
     * DataFilemanager objects inside it.
     */
    public ArrayList<DataFilemanager> general_data_filemanager = new ArrayList<DataFilemanager>();

    public long statistics_created = 0;
    public long statistics_edited = 0;

    public DataFilemanagerSettings _DataFilemanagerSettings = new DataFilemanagerSettings();

    //GENERAL




    public Object clone() throws CloneNotSupportedException 
    { 
        return super.clone(); 
    }


}
