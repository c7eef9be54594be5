/*
 * Holds one include/exclude filter of a sync profile as a serializable bean whose clone is a
 * complete copy, since all fields are primitives or immutable Strings.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;

public class DataSyncprofilesInclexcl implements Serializable, Cloneable {
    private static final long serialVersionUID = 7776815772263141540L;

    public int _version = 1;

    public String general_uniqueid = "";

    public String general_synctype = "";

    public String general_name = "";

    public String general_inclexcl = "exclude";

    public String general_rule = "file_name_contains";
        
    public String general_condition = "always";

    public String general_condition_text_1 = "";
    public String general_condition_text_2 = "";

    /**
     * Numeric, text and date operands each come as a single-value slot (_1_1) and a two-value pair
     * (_2_1, _2_2), and each text group carries its own uppercase flag; nothing in this class ties
     * a slot to a particular rule.
     */
    public long general_numb_1_1 = 0;
    public long general_numb_2_1 = 0;
    public long general_numb_2_2 = 0;

    public String general_text_1_1 = "";
    public boolean general_text_1_disregarduppercase = false;
    public String general_text_2_1 = "";
    public String general_text_2_2 = "";
    public boolean general_text_2_disregarduppercase = false;

    public long general_date_1_1 = 0;
    public long general_date_2_1 = 0;
    public long general_date_2_2 = 0;

    @Override
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
    
}
