/*
 * Turns include/exclude filter rules into list rows. The first line is the rule's label, the
 * second line summarises the rule's operands, and the icon shows include or exclude.
 * describeValues picks the operand fields from the general_rule string, formatting sizes with
 * StorageUtils, dates with DialogHelper and ages with the x_hours string. getRuleLabel maps rule
 * values to labels through the two parallel arrays from
 * viewSyncProfileTabInclexclPopUp.getRuleOptions. Rows are recycled, and a nonzero color tints the
 * icon.
 */
package com.seldetra.synchronizeultimate.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ImageViewColor;
import com.seldetra.synchronizeultimate.util.DialogHelper;
import com.seldetra.synchronizeultimate.util.StorageUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesInclexcl;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfileTabInclexclPopUp;

import java.util.ArrayList;

public class InclexclListAdapter extends ArrayAdapter<DataSyncprofilesInclexcl> {

    int layoutResource = 0;
    /**
     * Zero leaves the icon untinted.
     */
    int color = 0;

    /**
     * This is the same list handed to ArrayAdapter, and getView indexes into it directly.
     */
    private ArrayList<DataSyncprofilesInclexcl> items;

    public InclexclListAdapter(Context context, int layoutResource, ArrayList<DataSyncprofilesInclexcl> items, int color) {
        super(context, layoutResource, items);
        this.items = items;
        this.layoutResource = layoutResource;
        this.color = color;
    }

    /**
     * Chooses operand fields by rule family. Single-text rules quote general_text_1_1.
     * Starts-and-ends rules join general_text_2_1 and general_text_2_2 with " - ". Size, date and
     * age rules read the matching numb or date fields. For example, "file_name_starts_ends_with"
     * with the texts a and z gives 'a' - 'z'. A rule outside every list returns "-".
     */
    public String describeValues(DataSyncprofilesInclexcl _t) {
        String _ret = "-";
        String _rt = _t.general_rule;

        // The extension, file name, folder name and path branches give identical output and differ
        // only in which rule strings they accept.
        if(_rt.equals("file_extension_contains") ||_rt.equals("file_extension_equals") || _rt.equals("file_extension_starts_with") || _rt.equals("file_extension_ends_with") || _rt.equals("file_extension_regex")) {
            _ret = "'"+_t.general_text_1_1+"'";
        } else if(_rt.equals("file_name_contains") ||_rt.equals("file_name_equals") || _rt.equals("file_name_starts_with") || _rt.equals("file_name_ends_with") || _rt.equals("file_name_regex")) {
            _ret = "'"+_t.general_text_1_1+"'";
        } else if(_rt.equals("folder_name_contains") || _rt.equals("folder_name_equals") || _rt.equals("folder_name_starts_with") || _rt.equals("folder_name_ends_with") || _rt.equals("folder_name_regex")) {
            _ret = "'"+_t.general_text_1_1+"'";
        } else if(_rt.equals("path_contains") || _rt.equals("path_equals") || _rt.equals("path_starts_with") || _rt.equals("path_ends_with") || _rt.equals("path_regex")) {
            _ret = "'"+_t.general_text_1_1+"'";

        } else if(_rt.equals("file_extension_starts_ends_with")) {
            // The four starts-and-ends rules each use their own branch but build the same two-part
            // text.
            _ret = "'"+_t.general_text_2_1+"'" + " - " + "'"+_t.general_text_2_2+"'";
        } else if(_rt.equals("file_name_starts_ends_with")) {
            _ret = "'"+_t.general_text_2_1+"'" + " - " + "'"+_t.general_text_2_2+"'";
        } else if(_rt.equals("folder_name_starts_ends_with")) {
            _ret = "'"+_t.general_text_2_1+"'" + " - " + "'"+_t.general_text_2_2+"'";
        } else if(_rt.equals("path_starts_ends_with")) {
            _ret = "'"+_t.general_text_2_1+"'" + " - " + "'"+_t.general_text_2_2+"'";

        } else if(_rt.equals("file_size_larger_than") || _rt.equals("file_size_smaller_than")) {
            // A single size bound is formatted by StorageUtils.formatFileSize and then quoted.
            _ret = "'"+StorageUtils.formatFileSize(_t.general_numb_1_1)+"'";
        } else if(_rt.equals("file_size_between")) {
            _ret = "'"+StorageUtils.formatFileSize(_t.general_numb_2_1)+"'" + " - " + "'"+StorageUtils.formatFileSize(_t.general_numb_2_2)+"'";

        } else if(_rt.equals("file_created_before") || _rt.equals("file_created_after") || _rt.equals("file_edited_before") ||
                _rt.equals("file_edited_after") || _rt.equals("folder_created_before") || _rt.equals("folder_created_after") ||
                _rt.equals("folder_edited_before") || _rt.equals("folder_edited_after")) {
            // Absolute date rules print the stored date through DialogHelper.formatDateDefault.
            _ret = "'"+DialogHelper.formatDateDefault(_t.general_date_1_1)+"'";
        } else if(_rt.equals("file_created_between") || _rt.equals("file_edited_between") || _rt.equals("folder_created_between") || _rt.equals("folder_edited_between")) {
            _ret = "'"+DialogHelper.formatDateDefault(_t.general_date_2_1)+"'" + " - " + "'"+DialogHelper.formatDateDefault(_t.general_date_2_2)+"'";

        } else if(_rt.equals("file_created_age_older_than") || _rt.equals("file_created_age_newer_than") || _rt.equals("file_edited_age_older_than") ||
                _rt.equals("file_edited_age_newer_than") || _rt.equals("folder_created_age_older_than") || _rt.equals("folder_created_age_newer_than") ||
                _rt.equals("folder_edited_age_older_than") || _rt.equals("folder_edited_age_newer_than")) {
            // Age rules put the raw stored number, quoted, in place of %hours% in the x_hours
            // string. A value of 24, for example, becomes that string with '24' inserted.
            _ret = getContext().getString(R.string.x_hours).replace("%hours%", "'"+_t.general_numb_1_1+"'");
        } else if(_rt.equals("file_created_age_between") || _rt.equals("file_edited_age_between") || _rt.equals("folder_created_age_between") || _rt.equals("folder_edited_age_between")) {
            // A range of ages builds the x_hours text twice, once for each bound, and joins the
            // two with " - ".
            _ret = getContext().getString(R.string.x_hours).replace("%hours%", "'"+_t.general_numb_2_1+"'") + " - " + getContext().getString(R.string.x_hours).replace("%hours%", "'"+_t.general_numb_2_2+"'");
        }
        return _ret;
    }

    /**
     * Index 1 of getRuleOptions holds the rule values and index 0 holds the labels at matching
     * positions. getRuleOptions is called again on every loop test and lookup. An unmatched rule
     * returns "-".
     */
    public String getRuleLabel(DataSyncprofilesInclexcl _t) {

        String _rt = _t.general_rule;
        for(int i=0;i<((String[]) viewSyncProfileTabInclexclPopUp.getRuleOptions()[1]).length;i++) {
            String _t2 = ((String[]) viewSyncProfileTabInclexclPopUp.getRuleOptions()[1])[i];
            if(_t2.equals(_rt)) {
                return ((String[]) viewSyncProfileTabInclexclPopUp.getRuleOptions()[0])[i];
            }
        }
        return "-";
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        DataSyncprofilesInclexcl _data = items.get(position);

        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResource, null);
        }

        if (_data != null) {
            TextView tt1 = (TextView) convertView.findViewById(R.id.text1);
            TextView tt2 = (TextView) convertView.findViewById(R.id.text2);
            ImageViewColor mimg = (ImageViewColor) convertView.findViewById(R.id.image1);

            String _line1 = getRuleLabel(_data);
            String _line2 = describeValues(_data);
            int _image1 = R.drawable.icon1_ok_white;

            // Only a general_inclexcl of exactly "include" gets the check icon. Anything else
            // shows the remove icon.
            if (_data.general_inclexcl.equals("include"))
                _image1 = R.drawable.icon1_ok_white;
            else
                _image1 = R.drawable.icon1_remove_white;

            if (tt1 != null) {
                if (_line1 != null && !_line1.equals("")) {
                    tt1.setVisibility(View.VISIBLE);
                    tt1.setText(_line1);
                } else {
                    tt1.setVisibility(View.GONE);
                    tt1.setText("");
                }
            }
            if (tt2 != null) {
                // An empty or null summary hides the second line and clears it for recycled rows.
                if (_line2 != null && !_line2.equals("")) {
                    tt2.setVisibility(View.VISIBLE);
                    tt2.setText(_line2);
                } else {
                    tt2.setVisibility(View.GONE);
                    tt2.setText("");
                }
            }

            if (mimg != null) {
                mimg.setImageResource(_image1);
                // The tint is rebuilt on every bind from the adapter-wide color, so every row gets
                // the same color.
                if(color!=0) {
                    ColorStateList _CS = new ColorStateList(
                            new int[][]{
                                    new int[]{android.R.attr.state_enabled}
                            },
                            new int[]{color}
                    );
                    mimg.setColorFilter(_CS);
                }
            }

        }
        return convertView;
    }
}
