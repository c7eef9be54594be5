/*
 * Feeds a spinner with rows that pair a label and an icon, each tied to a DataRemoteaccounts
 * entry. getView and getDropDownView both pass through getItemView, which fills text1 and image1.
 * fixedWidth is state shared by all rows. The first row without an icon saves the image's layout
 * width, and every later bind restores that width before checking whether its own row has an icon.
 * This lets recycled views switch between full width and the shrunk width.
 */
package com.seldetra.synchronizeultimate.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;

import java.util.ArrayList;

/**
 * Adapter for icon-and-label rows. The same row view serves as a spinner's closed view and its
 * drop-down entries.
 */
public class RemoteAccountSpinnerAdapter extends ArrayAdapter<RemoteAccountSpinnerAdapter.RemoteAccountSpinnerItem> {

    int layoutResId = 0;

    /**
     * Stays -1 until a row without an icon records the image's original width. From then on, every
     * row with an icon gets that width back.
     */
    int fixedWidth = -1;

    // Constructor
    public RemoteAccountSpinnerAdapter(Context context, int layoutResourceId, ArrayList<RemoteAccountSpinnerAdapter.RemoteAccountSpinnerItem> objects) {
        super(context, layoutResourceId, objects);
        this.layoutResId = layoutResourceId;
    }

    public View getItemView(int position, View convertView, ViewGroup parent) {

        View v = convertView;
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Inflation passes the parent with attachToRoot false, so the row's XML layout params
            // are created for that parent type but not attached.
            v = vi.inflate(layoutResId, parent, false);
        }

        TextView label = v.findViewById(R.id.text1);
        if(label!=null) {
            // An empty label hides the text view.
            if(!getItem(position).label.equals("")) {
                label.setText(getItem(position).label);
                label.setVisibility(View.VISIBLE);
            } else
                label.setVisibility(View.GONE);
        }

        ImageView image = v.findViewById(R.id.image1);
        if(image!=null) {

            // Restoring the width first matters because a recycled view shrunk to 5 px would
            // otherwise keep that width for a row that has an icon.
            if(fixedWidth!=-1) {
                ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                layoutParams.width = fixedWidth;
                image.setLayoutParams(layoutParams);
            }

            // A drawable wins over a resource id. Only -1 marks "no resource id".
            if(getItem(position).iconDrawable!=null)
                image.setImageDrawable(getItem(position).iconDrawable);
            else if(getItem(position).iconResId!=-1)
                image.setImageResource(getItem(position).iconResId);
            else {
                // Clears any icon left by a recycled view, then shrinks the image to 5 px so it
                // takes almost no room. For example, a 48 px image has 48 stored in fixedWidth and
                // is set to 5; the next row with an icon is restored to 48.
                try { image.setImageDrawable(null); } catch (Exception e) {}
                try {
                    ViewGroup.LayoutParams layoutParams = image.getLayoutParams();
                    // Only the first icon-less row saves the width. Later ones leave fixedWidth
                    // unchanged, even if their views differ.
                    if(fixedWidth==-1)
                        fixedWidth = layoutParams.width;
                    layoutParams.width = 5;
                    image.setLayoutParams(layoutParams);
                } catch (Exception e) {}
            }
        }

        return v;

    }

    @Override
    public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
        // Drop-down entries use the same layout and binding as the closed spinner view.
        return getItemView(position, cnvtView, prnt);
    }

    @Override
    public View getView(int pos, View cnvtView, ViewGroup prnt) {
        return getItemView(pos, cnvtView, prnt);
    }

    /**
     * One entry: a label, an optional icon as a drawable or resource id, and the account it stands
     * for.
     */
    public static class RemoteAccountSpinnerItem {
        /**
         * -1 means there is no resource icon. getItemView checks this only when iconDrawable is
         * null.
         */
        int iconResId = -1;
        Drawable iconDrawable = null;
        String label = "";
        /**
         * The only public field, and the adapter never reads it while binding rows.
         */
        public DataRemoteaccounts account = null;

        public RemoteAccountSpinnerItem(String label, int iconResId, Drawable iconDrawable, DataRemoteaccounts account) {
            this.iconResId = iconResId;
            this.iconDrawable = iconDrawable;
            this.label = label;
            this.account = account;
        }

    }

}
