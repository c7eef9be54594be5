/*
 * Carries what one navigation drawer row shows: an id and type, a group-title flag, three texts, a
 * left icon given either as a resource id or as a Drawable, two right icons, colors for the icons,
 * and click listeners for the right images. Unlike the other classes here, it is neither
 * Serializable nor Cloneable.
 */
package com.seldetra.synchronizeultimate.library.dataserializable;

import android.graphics.drawable.Drawable;

import com.seldetra.synchronizeultimate.adapters.NavDrawerAdapter;

public class DataNavDrawerItem {

	public String _uniqueid = "", _type = "";
	public boolean _grouptitle = false;
    public String _text1 = "", _text2 = "", _text1_right = "";
    /**
     * -1 is the default for each icon id. The Drawable constructor leaves _icon1_left at -1 and
     * the int constructor leaves _drawable1_left null, so whoever reads the row can tell which
     * left image was supplied.
     */
    public int _icon1_left = -1;
    public Drawable _drawable1_left = null;
    public int _icon1_right = -1;
    public int _icon2_right = -1;
    public int _icon1_left_color = 0, _icon1_right_color = 0, _icon2_right_color = 0;

    /**
     * Neither constructor sets these listeners; they stay null until assigned afterwards.
     */
    public NavDrawerAdapter.NavImageClickListener _image1_right_listener = null;
    public NavDrawerAdapter.NavImageClickListener _image2_right_listener = null;

    public DataNavDrawerItem(String uniqueid, String type, boolean grouptitle, String text1, String text2, String text1_right, int icon1_left, int icon1_right, int icon2_right, int icon1_left_color, int icon1_right_color, int icon2_right_color) {
        _uniqueid = uniqueid;
        _type = type;
        _grouptitle = grouptitle;
        _text1 = text1;
        _text2 = text2;
        _text1_right = text1_right;
        _icon1_left = icon1_left;
        _icon1_right = icon1_right;
        _icon2_right = icon2_right;
        _icon1_left_color = icon1_left_color;
        _icon1_right_color = icon1_right_color;
        _icon2_right_color = icon2_right_color;
    }

    public DataNavDrawerItem(String uniqueid, String type, boolean grouptitle, String text1, String text2, String text1_right, Drawable drawable1_left, int icon1_right, int icon2_right, int icon1_left_color, int icon1_right_color, int icon2_right_color) {
        _uniqueid = uniqueid;
        _type = type;
        _grouptitle = grouptitle;
        _text1 = text1;
        _text2 = text2;
        _text1_right = text1_right;
        _drawable1_left = drawable1_left;
        _icon1_right = icon1_right;
        _icon2_right = icon2_right;
        _icon1_left_color = icon1_left_color;
        _icon1_right_color = icon1_right_color;
        _icon2_right_color = icon2_right_color;
    }

}
