/*
 * Drives a ListView of DataList rows, each with a title, a subtitle, an image and a checkbox, and
 * keeps a running list of checked items. The initial selection is built once from the items'
 * _isselected flags. After that, the checkbox listeners add items to selectedItems and remove
 * them. Each checkbox's tag holds the item its row currently shows, so a recycled view's listener
 * acts on the right item.
 */
package com.seldetra.synchronizeultimate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.library.dataserializable.DataList;

import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class SelectableListAdapter extends ArrayAdapter<DataList> {

    int layoutResId = 0;

    ArrayList<DataList> items;
    /**
     * This holds the checked items and is compared with the == DataList.equals contract through
     * contains and remove. The constructor fills it with clone() results, while the listener adds
     * the list's own objects, so membership depends on DataList equality rather than identity.
     */
    public ArrayList<DataList> selectedItems = new ArrayList<DataList>();

    public SelectableListAdapter(Context context, int layoutResource, ArrayList<DataList> arrayList, String allUnSelect) {
        super(context, layoutResource, arrayList);
        items = arrayList;
        layoutResId = layoutResource;

        // Only items flagged _isselected start out checked. An item whose clone throws
        // CloneNotSupportedException is left out of the starting selection without any notice.
        for (DataList _item:items){
            if (_item._isselected){
                try {
                    selectedItems.add((DataList) _item.clone());
                } catch (CloneNotSupportedException e) {}
            }
        }
    }

    @Override
    public DataList getItem(int i) {
        // An index past the end returns null instead of throwing. getView then skips filling in
        // the text and image.
        if (i < items.size())
            return items.get(i);
        return null;
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        final DataList o = getItem(position);

        try {
            // The listener is attached only when a new row view is inflated. It reads the item
            // from the checkbox tag each time it fires, so when the view is reused it acts on
            // whatever item was tagged last.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(layoutResId, null);
                CheckBox checkbox1 = (CheckBox) v.findViewById(R.id.selectboxitem);
                if (checkbox1 != null) {
                    checkbox1.setTag(o);
                    checkbox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                        @Override
                        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                            if (buttonView == null)
                                return;
                            DataList _item = (DataList)buttonView.getTag();
                            if (_item == null)
                                return;

                            // On a check, any equal entry is removed before the item is added.
                            // This keeps one entry per item and moves it to the end of the list.
                            if (!isChecked)
                                selectedItems.remove(_item);
                            else {
                                if (selectedItems.contains(_item)) {
                                    selectedItems.remove(_item);
                                }
                                selectedItems.add(_item);
                            }
                        }
                    });
                    if (selectedItems.contains(o))
                        checkbox1.setChecked(true);
                    else
                        checkbox1.setChecked(false);
                }
            }
            TextView title = (TextView) v.findViewById(R.id.text1);
            TextView subtitle = (TextView) v.findViewById(R.id.text2);
            ImageView image1 = (ImageView) v.findViewById(R.id.image1);

            CheckBox checkbox1 = (CheckBox) v.findViewById(R.id.selectboxitem);
            if (checkbox1 != null){
                DataList _doa = (DataList)checkbox1.getTag();

                // The view is retagged only when it shows an item with a different
                // general_uniqueid. The tag is set before setChecked so that, when the checked
                // state changes, the listener updates selectedItems for the new item and not the
                // old one.
                if ((_doa == null || !_doa.general_uniqueid.equals(o.general_uniqueid)) && o != null){
                    checkbox1.setTag(o);
                    if (selectedItems.contains(o))
                        checkbox1.setChecked(true);
                    else
                        checkbox1.setChecked(false);
                }
            }

            if (o != null) {
                String _line1 = o._line1;
                String _line2 = o._line2;
                int _image1 = o._image1;

                if (title != null)
                    title.setText(_line1);

                if (subtitle != null)
                    subtitle.setText(_line2);

                if (image1 != null)
                    image1.setImageResource(_image1);
            }
        }catch (Exception ex){

        }

        // If any exception is thrown above, the row is returned as far as it had been filled in.
        return v;
    }
}
