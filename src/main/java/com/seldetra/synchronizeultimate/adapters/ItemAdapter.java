/*
 * Turns generic DataOther entries into two-line list rows. _start_txt1 and _start_txt2 fill the
 * text lines, _start_image1 gives an icon resource and _start_image1_color gives an optional tint.
 * A row is inflated from the given layout only when no recycled view is offered, and each empty
 * text hides its line.
 */
package com.seldetra.synchronizeultimate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ImageViewColor;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;

import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class ItemAdapter extends ArrayAdapter<DataOther> {

    int layoutResource;

    /**
     * This is the same list passed to ArrayAdapter, and getView reads entries from it by position.
     */
    private ArrayList<DataOther> items;

    public ItemAdapter(Context context, int layoutResource, ArrayList<DataOther> items) {
        super(context, layoutResource, items);
        this.items = items;
        this.layoutResource = layoutResource;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // The layout is inflated with a null parent, so the layout params of the XML root are not
        // applied.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(layoutResource, null);
        }

        DataOther _data = items.get(position);

        if (_data != null) {
            TextView tt1 = (TextView) convertView.findViewById(R.id.text1);
            TextView tt2 = (TextView) convertView.findViewById(R.id.text2);
            ImageViewColor mimg = (ImageViewColor) convertView.findViewById(R.id.image1);

            if (tt1 != null) {
                // A null or empty text hides the line and clears it, so a recycled row shows no
                // earlier text.
                if (_data._start_txt1 != null && !_data._start_txt1.equals("")) {
                    tt1.setVisibility(View.VISIBLE);
                    tt1.setText(_data._start_txt1);
                } else {
                    tt1.setVisibility(View.GONE);
                    tt1.setText("");
                }
            }
            if (tt2 != null) {
                if (_data._start_txt2 != null && !_data._start_txt2.equals("")) {
                    tt2.setVisibility(View.VISIBLE);
                    tt2.setText(_data._start_txt2);
                } else {
                    tt2.setVisibility(View.GONE);
                    tt2.setText("");
                }
            }

            if (mimg != null) {
                // A resource id of 0 means no icon, and only a nonzero id is passed to
                // setImageResource.
                if (_data._start_image1 != 0) {
                    mimg.setImageResource(_data._start_image1);

                    // A nonzero color becomes a one-state ColorStateList used as the icon's tint.
                    if(_data._start_image1_color!=0) {
                        ColorStateList _CS = new ColorStateList(
                                new int[][]{
                                        new int[]{android.R.attr.state_enabled}
                                },
                                new int[]{_data._start_image1_color}
                        );
                        mimg.setColorFilter(_CS);
                    }
                }
            }

        }
        return convertView;
    }
}
