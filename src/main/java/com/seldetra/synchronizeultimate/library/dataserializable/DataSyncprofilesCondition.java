/*
 * Holds one run condition of a sync profile as a serializable bean, defaulting to the type
 * "disallowrunning" with the rule "wifi_connected"; clone is a plain field-by-field copy, which is
 * complete because every field is a primitive or an immutable String.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;

public class DataSyncprofilesCondition implements Serializable, Cloneable {
    private static final long serialVersionUID = 7776815772263141540L;

    public int _version = 1;

    public String general_uniqueid = "";
    public String general_synctype = "";
    
    public String general_name = "";

    public String general_type = "disallowrunning";
    public String general_rule = "wifi_connected";
    
    public boolean _advanced_forcestop = false;
    public String general_wifi_wifinetwork = "";

    public long general_lastsync_time = 0;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
}
