/*
 * Stores one typed key/value entry with its raw data, enabled, ads and trial flags, an item count,
 * and creation and edit timestamps.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;

public class DataPersonal implements Serializable, Cloneable {
    private static final long serialVersionUID = 7776815772263141540L;

    public int _version = 1;

	public String _type = ""; //PATH1, PATH2
	public String _code = ""; //filemanager1, filemanager2
	public String _data_key = ""; //paths, syncprofile
	public String _data_value = ""; //containsvalue
	public String _data_data = "";
	public String _data_data_rough = "";

    public boolean _enabled = true;
    public boolean _ads = false;
    public boolean _trial = false;

    public int _items = 0; //how much items to show ever

    public long statistics_created = 0;
    public long statistics_edited = 0;

    public Object clone() throws CloneNotSupportedException {
        // All fields are primitives or Strings, so this shallow Object.clone copy shares nothing
        // mutable with the original.
        return super.clone();
    }


}
