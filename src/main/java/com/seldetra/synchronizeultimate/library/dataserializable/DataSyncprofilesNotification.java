/*
 * Holds one notification action of a sync profile as a serializable bean. It records when the
 * action fires (general_type, default "started") and how it alerts (general_rule, default
 * "vibrate"), along with the texts for email, SMS, notification lines and toast. clone is a
 * complete copy because all fields are immutable Strings or primitives.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;

public class DataSyncprofilesNotification implements Serializable, Cloneable {
    private static final long serialVersionUID = 7776815772263141540L;

    public int _version = 1;

    public String general_uniqueid = "";
    public String general_synctype = "";
    
    public String general_name = "";
    public String general_path = "";
    public String general_type = "started";
    public String general_rule = "vibrate";
    
    public String general_email_to = "";
    public String general_email_subject = "";
    public String general_email_body = "";
    public String general_sms_to = "";
    public String general_sms_body = "";
    public String general_notif_line1 = "";
    public String general_notif_line2 = "";
    public String general_toast_text = "";

    /**
     * These five entries are plain Strings, and nothing here restricts their values.
     */
    public String general_syncprofile_uniqueid = "";
    public String general_syncprofile_did_error = "";
    public String general_syncprofile_did_cancelled = "";
    public String general_syncprofile_did_something = "";
    public String general_syncprofile_did_allowedtorun = "";

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
}
