/*
 * Describes one kind of remote account: a type, short and full names, extra text, a Class
 * reference, an image id, a _min_api value, a parent type, a category, and an optional
 * DataRemoteaccounts used when the type is a child. Values are set only through the single
 * constructor, since no no-argument constructor is declared.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;

public class DataRemoteAccountsTypes implements Serializable, Cloneable {
    private static final long serialVersionUID = 7776815772263141540L;

    public int _version = 1;

    public String _remoteaccount_type1 = "";
    public String _remoteaccount_shortname1 = "";
    public String _remoteaccount_name1 = "";
    public String _remoteaccount_extra1 = "";
    public Class<?> _remoteaccount_class1 = null;
    public int _remoteaccount_image1 = -1;
    public int _min_api = -1;
    public String _parent = ""; //accountlocal, accountftp, accountdropbox etc.,
    public DataRemoteaccounts _DataRemoteaccounts = null; //if a child, what _DataRemoteaccounts to use
    public String _category = ""; //local, s3, dropbox, ftp, cifs etc.,

    public DataRemoteAccountsTypes(String remoteaccount_type1, String remoteaccount_shortname1, String remoteaccount_name1, String remoteaccount_extra1, Class<?> remoteaccount_class1, int remoteaccount_image1, int min_api, String parent, DataRemoteaccounts _DataRemoteaccounts, String category) {
        _remoteaccount_type1 = remoteaccount_type1;
        _remoteaccount_shortname1 = remoteaccount_shortname1;
        _remoteaccount_name1 = remoteaccount_name1;
        _remoteaccount_extra1 = remoteaccount_extra1;
        _remoteaccount_class1 = remoteaccount_class1;
        _remoteaccount_image1 = remoteaccount_image1;
        _min_api = min_api;
        _parent = parent;
        this._DataRemoteaccounts = _DataRemoteaccounts;
        _category = category;
    }


    public Object clone() throws CloneNotSupportedException {
        // This is a shallow copy, so the clone shares the referenced DataRemoteaccounts object and
        // Class with the original.
        return super.clone();
    }


}
