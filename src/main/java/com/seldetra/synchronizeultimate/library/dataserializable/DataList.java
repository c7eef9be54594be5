/*
 * Backs one row of a list: two text lines, each with left and right parts, an image id, a
 * selection flag and one attached object of any type.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import java.io.Serializable;

public class DataList implements Serializable, Cloneable {
    private static final long serialVersionUID = 6870965463264268802L;

    public int _version = 1;

    public String general_uniqueid = "";

    public String _line1 = "";
    public String _line1_left = "";
    public String _line1_right = "";
    public String _line2 = "";
    public String _line2_left = "";
    public String _line2_right = "";
    public int _image1 = 0;

    public boolean _isselected = false;

    /**
     * Serializing a DataList fails with NotSerializableException unless the object stored here is
     * Serializable; clone() shares it rather than copying it.
     */
    public Object _object1 = null;

    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }


}
