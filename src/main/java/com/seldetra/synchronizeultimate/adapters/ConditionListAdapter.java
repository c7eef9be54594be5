/*
 * Turns sync-profile conditions into list rows. The first line is the rule's display label, the
 * second line shows the quoted Wi-Fi network name for the two Wi-Fi rules, and an icon shows
 * whether the condition allows or blocks running. Labels come from the parallel ruleValues and
 * ruleLabels arrays of viewSyncProfileTabConditionPopUp, matched by index. Rows are recycled views
 * inflated from the given layout, and a nonzero color tints the icon.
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
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesCondition;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfileTabConditionPopUp;

import java.util.ArrayList;

public class ConditionListAdapter extends ArrayAdapter<DataSyncprofilesCondition> {

    int layoutResource = 0;
    /**
     * Zero means no tint. Any other value becomes the icon's color filter on every bind.
     */
    int color = 0;

    /**
     * This is the same list handed to ArrayAdapter, and getView reads entries from it by position.
     */
    private ArrayList<DataSyncprofilesCondition> conditions;

    public ConditionListAdapter(Context context, int layoutResource, ArrayList<DataSyncprofilesCondition> conditions, int color) {
        super(context, layoutResource, conditions);
        this.conditions = conditions;
        this.layoutResource = layoutResource;
        this.color = color;
    }

    /**
     * Scans ruleValues in order for the condition's general_rule and returns the label at the same
     * index, so the two arrays must stay the same length and order. For example, a rule equal to
     * ruleValues[2] returns ruleLabels[2]. An unknown rule returns "-".
     */
    public String getRuleLabel(DataSyncprofilesCondition _t) {
        String _ret = "-";

        String _rt = _t.general_rule;
        for(int i=0;i<viewSyncProfileTabConditionPopUp.ruleValues.length;i++) {
            String _t2 = viewSyncProfileTabConditionPopUp.ruleValues[i];
            if(_t2.equals(_rt)) {
                _ret = viewSyncProfileTabConditionPopUp.ruleLabels[i];
                break;
            }
        }

        return _ret;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // A row is inflated only when no recycled view is offered. A recycled row keeps its old
        // contents until the code below overwrites them.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResource, null);
        }

        DataSyncprofilesCondition _data = conditions.get(position);

        if (_data != null) {
            TextView tt1 = (TextView) convertView.findViewById(R.id.text1);
            TextView tt2 = (TextView) convertView.findViewById(R.id.text2);
            ImageViewColor mimg = (ImageViewColor) convertView.findViewById(R.id.image1);

            String _line1 = getRuleLabel(_data);
            // Every rule except the two Wi-Fi rules shows "-" on the second line.
            String _line2 = "-";
            int _image1 = R.drawable.icon1_ok_white;

            if (_data.general_rule.equals("wifi_network_connected") || _data.general_rule.equals("wifi_network_disconnected")) {
                _line2 = "'"+_data.general_wifi_wifinetwork+"'";
            }
            // Any general_type other than "allowrunning" shows the remove icon.
            if (_data.general_type.equals("allowrunning"))
                _image1 = R.drawable.icon1_ok_white;
            else
                _image1 = R.drawable.icon1_remove_white;

            if (tt1 != null) {
                // An empty or null label hides the line and clears its text, so a recycled row
                // shows no stale label.
                if (_line1 != null && !_line1.equals("")) {
                    tt1.setVisibility(View.VISIBLE);
                    tt1.setText(_line1);
                } else {
                    tt1.setVisibility(View.GONE);
                    tt1.setText("");
                }
            }
            if (tt2 != null) {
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
                if(color!=0) {
                    // A one-entry state list that maps the enabled state to the chosen color.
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
