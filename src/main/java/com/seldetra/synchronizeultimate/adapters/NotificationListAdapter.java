/*
 * Fills a list of notification rules for a sync profile, one row per DataSyncprofilesNotification.
 * Each row's first line joins a type label and a rule label, which are looked up in parallel value
 * and label arrays held by viewSyncProfileTabNotificationPopUp. Its second line shows the fields
 * that matter for that rule, such as email recipient and subject, notification lines, toast text
 * or sound path. Every row shows the same email icon, tinted when a nonzero iconColor was given.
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
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesNotification;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfileTabNotificationPopUp;

import java.util.ArrayList;

public class NotificationListAdapter extends ArrayAdapter<DataSyncprofilesNotification> {

    /**
     * Layout inflated for each new row; it should contain the ids text1, text2 and image1, though
     * each lookup is null-checked.
     */
    int layoutResId = 0;

    private ArrayList<DataSyncprofilesNotification> notifications;
    /**
     * Tint color for row icons; 0 leaves the icon untinted.
     */
    int iconColor = 0;

    // Constructor
    public NotificationListAdapter(Context context, int layoutResourceId, ArrayList<DataSyncprofilesNotification> notifications, int iconColor) {
        super(context, layoutResourceId, notifications);
        this.notifications = notifications;
        this.layoutResId = layoutResourceId;
        this.iconColor = iconColor;
    }


    /**
     * ruleValues and ruleLabels are used as parallel arrays. The label at the index of the first matching key is
     * returned, and an unknown or null rule gives "-".
     */
    public String getRuleLabel(DataSyncprofilesNotification u) {
        String ret = "-";

        for(int i=0; i<viewSyncProfileTabNotificationPopUp.ruleValues.length; i++) {
            // equals is called on the array entry, so a null general_rule simply matches nothing
            // and "-" is returned.
            if(viewSyncProfileTabNotificationPopUp.ruleValues[i].equals(u.general_rule))
                return viewSyncProfileTabNotificationPopUp.ruleLabels[i];
        }
        return ret;
    }

    /**
     * Same lookup for the type, using typeValues and typeLabels.
     */
    public String getTypeLabel(DataSyncprofilesNotification u) {
        String ret = "-";

        for(int i=0; i<viewSyncProfileTabNotificationPopUp.typeValues.length; i++) {
            if(viewSyncProfileTabNotificationPopUp.typeValues[i].equals(u.general_type))
                return viewSyncProfileTabNotificationPopUp.typeLabels[i];
        }

        return ret;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        // convertView is reused when the list passes one in; a layout is inflated only when no
        // recycled row is available.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResId, null);
        }

        DataSyncprofilesNotification p = notifications.get(position);

        if (p != null) {
            TextView text1 = (TextView) v.findViewById(R.id.text1);
            TextView text2 = (TextView) v.findViewById(R.id.text2);
            ImageViewColor image1 = (ImageViewColor) v.findViewById(R.id.image1);

            // For example, a type labelled "Error" with rule "email" gives "Error -> " followed by
            // the email rule's label.
            String _text1 = getTypeLabel(p)+ " -> " + getRuleLabel(p);
            String _text2 = "-";

            // The literal comes first in each equals, so a null general_rule skips every branch
            // and the second line stays "-". Null fields are concatenated as "null" inside the
            // quotes.
            if("email".equals(p.general_rule))
                _text2 = "'"+p.general_email_to+"' - '"+p.general_email_subject+"'";
            else if("notification".equals(p.general_rule))
                _text2 = "'"+p.general_notif_line1+"' - '"+p.general_notif_line2+"'";
            else if("toast".equals(p.general_rule))
                _text2 = "'"+p.general_toast_text+"'";
            else if("sound".equals(p.general_rule)) {
                // An empty sound path shows the localized R.string.default_ text rather than two
                // empty quotes.
                if(p.general_path.equals(""))
                    _text2 = getContext().getString(R.string.default_);
                else
                    _text2 = "'"+p.general_path+"'";
            }


            // Both branches set the text, so a recycled row never keeps the previous item's text
            // when it is hidden.
            if (text1 != null) {
                if (_text1 != null && !_text1.equals("")) {
                    text1.setVisibility(View.VISIBLE);
                    text1.setText(_text1);
                } else {
                    text1.setVisibility(View.GONE);
                    text1.setText("");
                }
            }

            if (text2 != null) {
                if (_text2 != null && !_text2.equals("")) {
                    text2.setVisibility(View.VISIBLE);
                    text2.setText(_text2);
                } else {
                    text2.setVisibility(View.GONE);
                    text2.setText("");
                }
            }

            if (image1 != null) {

                // The icon does not depend on the rule; every row gets the same drawable.
                image1.setImageResource(R.drawable.icon1_email_white);
                if(iconColor!=0) {
                    int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}};
                    int[] colors = new int[]{
                            iconColor
                    };
                    ColorStateList myList=new ColorStateList(states, colors);
                    image1.setColorFilter(myList);
                }

            }

        }
        return v;

    }

}
