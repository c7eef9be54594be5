/*
 * Fills a ListView with start/stop rules for a sync profile. Each row shows the rule's trigger
 * type label as its title and a subtitle of the form "detail -> action". The two static label
 * helpers are public, so the same text can be built outside this adapter. The type labels come
 * from the parallel typeValues and typeLabels arrays of viewSyncProfileTabStartStopPopUp. Row
 * views are reused when a view is passed in, and are inflated from the given layout only when none
 * is.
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
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesStartStop;
import com.seldetra.synchronizeultimate.views.syncprofile.viewSyncProfileTabStartStopPopUp;

import java.util.ArrayList;

public class StartStopAdapter extends ArrayAdapter<DataSyncprofilesStartStop> {

    int layoutResId = 0;
    private ArrayList<DataSyncprofilesStartStop> items;
    int tint = 0;

    public StartStopAdapter(Context context, int layoutResource, ArrayList<DataSyncprofilesStartStop> arrayList, int tint) {
        super(context, layoutResource, arrayList);
        items = arrayList;
        layoutResId = layoutResource;
        this.tint = tint;
    }

    /**
     * This maps the four known general_dostartstop codes to string resources. Any other code gives
     * the error string instead of failing.
     */
    public static String getActionLabel(Context context, DataSyncprofilesStartStop _item){
        String _val = "";
        if (_item.general_dostartstop.equals("startsync")) {
            _val = context.getString(R.string.start);
        }else if (_item.general_dostartstop.equals("stopsync")) {
            _val = context.getString(R.string.stop);
        }else if (_item.general_dostartstop.equals("switchsync")) {
            _val = context.getString(R.string.switch_);
        }else if (_item.general_dostartstop.equals("restartsync")) {
            _val = context.getString(R.string.restart);
        }else{
            _val = context.getString(R.string.error);
        }
        return _val;
    }

    public static String getTypeLabel(DataSyncprofilesStartStop _item){
        // typeValues and typeLabels are parallel arrays: the label at index b belongs to the
        // value at index b. An unmatched or null type gives "-".
        for (int b=0; b<viewSyncProfileTabStartStopPopUp.typeValues.length; b++) {
            String _val = viewSyncProfileTabStartStopPopUp.typeValues[b];
            if (_val.equals(_item.general_type))
                return viewSyncProfileTabStartStopPopUp.typeLabels[b];
        }
        return "-";
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResId, null);
        }

        // The list read here is the same one given to the ArrayAdapter superclass, so the
        // positions match getCount.
        DataSyncprofilesStartStop o = items.get(position);
        if (o != null) {
            TextView title = (TextView) v.findViewById(R.id.text1);
            TextView subtitle = (TextView) v.findViewById(R.id.text2);
            ImageViewColor icon = (ImageViewColor) v.findViewById(R.id.image1);

            // The subtitle starts as the plain action label. The type checks below replace it for
            // types that have a detail to show, and any other type keeps the plain label.
            String line1 = getTypeLabel(o);
            String line2 = getActionLabel(getContext(), o);

            // For the two wifi types, the subtitle becomes the network label, a single colon, the
            // quoted network name, then the action. A connected rule for network home with action
            // startsync reads "<network>: 'home' -> <start>". The other types below use "::".
            if (o.general_type.equals("wifi_network_connected") || o.general_type.equals("wifi_network_disconnected")){
                line2 = getContext().getString(R.string.network) + ": '" + o.general_wifi_wifinetwork+ "' -> " + getActionLabel(getContext(), o);
            }
            if (o.general_type.equals("call")){
                line2 = getContext().getString(R.string.from) + ":: '" + o.general_call_contains_from+ "' -> " + getActionLabel(getContext(), o);
            }
            if (o.general_type.equals("cronjob")){
                line2 = getContext().getString(R.string.rule) + ":: '" + o.general_cronjob_rule+ "' -> " + getActionLabel(getContext(), o);
            }
            // A custom interval shows general_interval_custom. Any preset shows the
            // general_interval_pred value itself as the seconds.
            if (o.general_type.equals("interval") && o.general_interval_pred.equals("custom")){
                line2 = getContext().getString(R.string.seconds) + ":: '" + o.general_interval_custom + "' -> "+getActionLabel(getContext(), o);
            }else if (o.general_type.equals("interval") && !o.general_interval_pred.equals("custom")){
                line2 = getContext().getString(R.string.seconds) + ":: '" + o.general_interval_pred + "' -> "+getActionLabel(getContext(), o);
            }
            if (o.general_type.equals("intentreceived")) {
                line2 = getContext().getString(R.string.action) + ":: '" + o.general_intentreceived_action + "' -> "+getActionLabel(getContext(), o);
            }

            // Null or empty text hides the view with GONE and clears it, so a reused row does not
            // keep text from the item it last showed.
            if (title != null)
                if (line1 !=null && !line1.equals("")) {
                    title.setVisibility(View.VISIBLE);
                    title.setText(line1);
                }else{
                    title.setVisibility(View.GONE);
                    title.setText("");
                }

            if (subtitle != null)
                if (line2 !=null && !line2.equals("")) {
                    subtitle.setVisibility(View.VISIBLE);
                    subtitle.setText(line2);
                }else{
                    subtitle.setVisibility(View.GONE);
                    subtitle.setText("");
                }

            if (icon != null) {
                icon.setImageResource(R.drawable.icon1_profiles_white);
                // The tint is set once in the constructor. A value of 0 leaves the profile icon
                // uncoloured.
                if (tint!=0)
                    icon.setColorFilter(new ColorStateList(new int[][] {new int[]{android.R.attr.state_enabled}}, new int[] {tint}));
            }

        }

        return v;
    }
}
