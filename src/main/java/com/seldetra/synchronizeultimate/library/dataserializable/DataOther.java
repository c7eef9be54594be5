/*
 * Holds one row of display data as public, mutable fields that callers read and write directly,
 * each with a non-null default except the Bitmap. The fields fall into separate prefix groups
 * (start, wifi list, bonjour list, app list, interface list, general info, file list), and an
 * instance may fill only the group it needs. Instances can be serialized and shallow-cloned.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import android.graphics.Bitmap;

import java.io.Serializable;

public class DataOther implements Serializable, Cloneable {
	/**
	 * Java serialization checks this value when reading a stream, so changing it stops instances
	 * serialized earlier from loading.
	 */
	private static final long serialVersionUID = 7776815772263141540L;

	public int _version = 1;

    public String _start_txt1 = "";
    public String _start_txt2 = "";
    public String _start_tag1 = "";
    public String _start_tag2 = "";
    public int _start_image1 = 0;
    public int _start_image1_color = 0;

    public String _wifilist_ssid = "";
    public String _wifilist_bssid = "";
    public int _wifilist_level = 0;
    public int _wifilist_frequency = 0;
    public boolean _wifilist_isconnected = false;

    public String _bonjourlist_name = "";
    public String _bonjourlist_qualifiedname = "";
    public String _bonjourlist_nicetext = "";
    public String _bonjourlist_servicetype = "";
    public String _bonjourlist_subtype = "";
    public String _bonjourlist_typewithsubtype = "";
    public String _bonjourlist_domain = "";
    /**
     * Both arrays default to empty rather than null, so callers can iterate them without a null
     * check.
     */
    public String[] _bonjourlist_urls = new String[0];
    public String[] _bonjourlist_hostaddresses = new String[0];
    public String _bonjourlist_server = "";
    public int _bonjourlist_port = 0;
    public String _bonjourlist_protocol = "";
    public String _bonjourlist_application = "";
    public String _bonjourlist_url = "";
    public String _bonjourlist_hostaddress = "";

    public String _applist_name = "";
    public String _applist_packagename = "";
    public Bitmap _applist_image = null;

    public String _interfacelist_name = "";
    public String _interfacelist_hostaddress = "";
    public boolean _interfacelist_isipv4 = true;
    public boolean _interfacelist_isloopback = false;

    public String _generalinfo_id = "";
    public boolean _generalinfo_istitle = false;
    public String _generalinfo_key = "";
    public String _generalinfo_value = "";
    public boolean _generalinfo_isdisplay = true;

    /**
     * File-list entries default to type "file", top folder "/", readable and writable, rather than
     * to empty or false values.
     */
    public String _filelist_generaltype  = "file";
    public String _filelist_file_name = "";
    public String _filelist_file_path = "";
    public long _filelist_file_size = 0;
    public long _filelist_file_lastmodified = 0;
    public int _filelist_file_containsamountfiles = 0;
    public boolean _filelist_file_isfile = false;
    public boolean _filelist_file_canberead = true;
    public boolean _filelist_file_canbewritten = true;
    public boolean _filelist_info_istopfolder = false;
    public String _filelist_info_topfolder = "/";
    public boolean _filelist_info_loadingerror = false;
    public String _filelist_info_loadingerrormssg = "";

    /**
     * Leaves every field at its declared default.
     */
    public DataOther() {

    }

    /**
     * Fills only the six _start_ fields; every other group keeps its defaults.
     */
    public DataOther(String txt1, String txt2, String tag1, String tag2, int image1, int image1_color) {
        _start_txt1 = txt1;
        _start_txt2 = txt2;
        _start_tag1 = tag1;
        _start_tag2 = tag2;
        _start_image1 = image1;
        _start_image1_color = image1_color;
    }

    /**
     * Object.clone makes a shallow copy: the two arrays and the Bitmap are shared between the copy
     * and the original, while primitives and strings are independent.
     */
    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
