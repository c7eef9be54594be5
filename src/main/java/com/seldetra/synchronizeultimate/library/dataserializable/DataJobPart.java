/*
 * Holds the settings for one operation in a job: its type, subtype and direction, the files it
 * acts on, the folder in each pane, and options for rename, create, compress, touch, link, wipe,
 * split, permissions, ownership and app install. general_jobtype starts as "open" and
 * general_jobtype_applyto as "1to2". A part only carries values; its clone copies all of them and
 * clones each file entry.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class DataJobPart implements Serializable, Cloneable {
    private static final long serialVersionUID = 6870965463264268802L;

    public String general_uniqueid = "";
    public String general_jobtype = "open";
    public String general_jobtype_sub1 = "";
    public String general_jobtype_applyto = "1to2";

    /**
     * clone() gives the copy new entry objects, so changing an entry in the copy does not affect
     * the original's entries.
     */
    public ArrayList<DataJobPartFile> _DataJobPartFile_array = new ArrayList<DataJobPartFile>();

    public String _folder_filemanager_1 = "";
    public String _folder_filemanager_2 = "";

    public String _name_newname = "";
    public boolean _name_checkexists = true;
    public String _rename_newname = "";
    public boolean _rename_checkexists = true;
    public String _newfolder_name = "";
    public String _newfile_name = "";
    public String _newfile_type = "file.txt";
    public String _compress_name = "";
    public String _compress_type = "zip";
    public String _decompress_type = "zip";
    public String _decompress_extracttype = "extracthere"; //extracthere, extracttoseperatefolder

    /**
     * The touch value is a long that starts at 0, and the flags beside it start true except for
     * the recursive one; this class does not set the unit of the value.
     */
    public long _touch_time1 = 0;
    public boolean _touch_accesstime = true;
    public boolean _touch_modifiedtime = true;
    public boolean _touch_createdtime = true;
    public boolean _touch_recursively = false;

    public String _link_type =  ""; //softlink, hardlink, symlink

    public boolean _wipe_recursive = true;
    public boolean _wipe_quick = false;

    /**
     * The split criterion is a String that starts as "sizebytes", and the amount is a float that
     * starts at 1, so fractional amounts can be stored.
     */
    public String _split_spliton = "sizebytes";
    public float _split_amount = 1;

    public boolean _root_use = true; //use root
    /**
     * The permissions are kept as a String such as "0777" so the leading zero is kept; any parsing
     * into a number happens wherever the value is read.
     */
    public String _permissions_code = "0777";
    public boolean _permissions_recursively = false;
    public String _ownership_owner = "";
    public String _ownership_group = "";
    public boolean _ownership_applyiffrom = false;
    public String _ownership_owner_from = "";
    public String _ownership_group_from = "";
    public boolean _ownership_recursively = false;
    public boolean _root_app_freeze = false;
    public boolean _root_app_install_forwardlock = false;
    public boolean _root_app_install_reinstallexistingapp = false;
    /**
     * By default the install options allow test APKs and use location "auto", while forward lock,
     * reinstall and version downgrade are off.
     */
    public boolean _root_app_install_allowtestapks = true;
    public boolean _root_app_install_allowversiondowngrade = false;
    public String _root_app_install_location = "auto";
    public boolean _root_app_install_custom_installerpackagename_enabled = false;
    public String _root_app_install_custom_installerpackagename= "";
    public boolean _root_app_uninstall_keepdata = false;

    /**
     * Copies every field into a fresh object; the file entries are cloned one by one.
     */
    public Object clone() throws CloneNotSupportedException {
        // The copy starts from a new instance and each field is copied by hand, so a field added
        // to this class keeps its default in clones unless a line for it is added here.
        DataJobPart _return = new DataJobPart();

        _return.general_uniqueid = general_uniqueid;
        _return.general_jobtype = general_jobtype;
        _return.general_jobtype_applyto = general_jobtype_applyto;
        _return.general_jobtype_sub1 = general_jobtype_sub1;
        _return._folder_filemanager_1 = _folder_filemanager_1;
        _return._folder_filemanager_2 = _folder_filemanager_2;
        _return._name_newname = _name_newname;
        _return._name_checkexists = _name_checkexists;
        _return._rename_newname = _rename_newname;
        _return._rename_checkexists = _rename_checkexists;
        _return._newfolder_name = _newfolder_name;
        _return._newfile_name = _newfile_name;
        _return._newfile_type = _newfile_type;
        _return._compress_name = _compress_name;
        _return._compress_type = _compress_type;
        _return._decompress_type = _decompress_type;
        _return._decompress_extracttype = _decompress_extracttype;
        _return._touch_time1 = _touch_time1;
        _return._touch_accesstime = _touch_accesstime;
        _return._touch_modifiedtime = _touch_modifiedtime;
        _return._touch_createdtime = _touch_createdtime;
        _return._touch_recursively = _touch_recursively;
        _return._link_type = _link_type;
        _return._wipe_recursive = _wipe_recursive;
        _return._wipe_quick = _wipe_quick;
        _return._split_spliton = _split_spliton;
        _return._split_amount = _split_amount;
        _return._root_use = _root_use;
        _return._permissions_code = _permissions_code;
        _return._permissions_recursively = _permissions_recursively;
        _return._ownership_owner = _ownership_owner;
        _return._ownership_group = _ownership_group;
        _return._ownership_applyiffrom = _ownership_applyiffrom;
        _return._ownership_owner_from = _ownership_owner_from;
        _return._ownership_group_from = _ownership_group_from;
        _return._ownership_recursively = _ownership_recursively;
        _return._root_app_freeze = _root_app_freeze;
        _return._root_app_install_forwardlock = _root_app_install_forwardlock;
        _return._root_app_install_reinstallexistingapp = _root_app_install_reinstallexistingapp;
        _return._root_app_install_allowtestapks = _root_app_install_allowtestapks;
        _return._root_app_install_allowversiondowngrade = _root_app_install_allowversiondowngrade;
        _return._root_app_install_location = _root_app_install_location;
        _return._root_app_install_custom_installerpackagename_enabled = _root_app_install_custom_installerpackagename_enabled;
        _return._root_app_install_custom_installerpackagename = _root_app_install_custom_installerpackagename;
        _return._root_app_uninstall_keepdata = _root_app_uninstall_keepdata;

        //deep copy of the files
        List<DataJobPartFile> _tmplist = new ArrayList<DataJobPartFile>(_DataJobPartFile_array.size());
		// The list is sized to match the source. DataJobPartFile.clone throws NullPointerException
		// if any of the three file records it clones is null.
		for (DataJobPartFile item: _DataJobPartFile_array)
            _tmplist.add((DataJobPartFile) item.clone());
        // The cast works because _tmplist was built as an ArrayList.
        _return._DataJobPartFile_array = (ArrayList<DataJobPartFile>) _tmplist;

        return _return;
    }


}
