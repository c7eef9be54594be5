/*
 * Shows a list of PickerItem entries as a grid inside a dialog with no title bar, and reports taps
 * back through the config's click listener. The caller must pass a PickerConfig with setConfig and
 * the items with setItems before the fragment is created; onCreate dismisses the dialog when no
 * config is present. onCreateView builds the grid and a GridAdapter over the same items list.
 * onActivityCreated then wires click and long-click listeners that look up items by their adapter
 * position in that list.
 */
package com.seldetra.synchronizeultimate.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ImageViewColor;

import java.util.List;

public class GridFragment extends DialogFragment {
    /**
     * Shared by the click listeners and the adapter, so a grid position indexes the same element
     * in both.
     */
    List<PickerItem> items = null;
    PickerConfig config = null;
    GridView gridView = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.grid, container, false);

        gridView = (GridView) v.findViewById(R.id.gridview);
        // The column count comes entirely from the config, so config must already be set when the
        // view is built.
        gridView.setNumColumns(config.columnCount);

        // Rows are inflated through config.context rather than the fragment's own context, using
        // the layout from config.layoutResId.
        GridAdapter adapter = new GridAdapter(config.context, config, items);
        gridView.setAdapter(adapter);

        return v;
    }

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The listeners are attached here because gridView is only assigned in onCreateView, which
		// runs earlier in the lifecycle.
		super.onActivityCreated(savedInstanceState);

        gridView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                config.clickListener.onItemSelected(position, items.get(position));
                // Returning true consumes the long press, so the plain click listener does not
                // also fire for it.
                return true;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                config.clickListener.onItemClick(position, items.get(position));
            }
        });
	}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// When there is no config, for example because setConfig was never called before creation,
		// the dialog is closed at once.
		if (config == null)
			dismiss();
	}
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final Dialog dialog = super.onCreateDialog(savedInstanceState);
        // The no-title feature has to be requested before the dialog's content is set, so it is
        // done here as the dialog is built.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    public void setConfig(PickerConfig config) {
        this.config = config;
    }
    public void setItems(List<PickerItem> items) {
        this.items = items;
    }



    public class GridAdapter extends ArrayAdapter<PickerItem> {
        List<PickerItem> items = null;
        PickerConfig config = null;

        /**
         * Passes config.layoutResId to the base ArrayAdapter as the row layout and keeps the list
         * for getView.
         */
        public GridAdapter(Context activity, PickerConfig config, List<PickerItem> list) {
            super(activity, config.layoutResId, list);

            items = list;
            this.config = config;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View vi = convertView;
            // Reuses a recycled row when the grid offers one; otherwise it inflates the configured
            // layout with no parent.
            if (vi == null) {
                LayoutInflater vi2 = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                vi = vi2.inflate(config.layoutResId, null);
            }

            PickerItem item = items.get(position);
            if (item!=null) {
                // Any of the three views may be absent from the row layout, so each one is filled
                // only when it is found.
                TextView text1 = (TextView) vi.findViewById(R.id.text1);
                TextView text2 = (TextView) vi.findViewById(R.id.text2);
                ImageViewColor image1 = (ImageViewColor) vi.findViewById(R.id.image1);

                if (text1 != null) {
                    if (item.name==null || item.name.equals("")) {
                        text1.setVisibility(View.GONE);
                        // Clearing the text as well as hiding it keeps a recycled row from
                        // carrying the previous item's name.
                        text1.setText("");
                    } else {
                        text1.setVisibility(View.VISIBLE);
                        text1.setText(item.name);
                    }
                }

                if (text2 != null) {
                    if (item.subtitle==null || item.subtitle.equals("")) {
                        text2.setVisibility(View.GONE);
                        text2.setText("");
                    } else {
                        text2.setVisibility(View.VISIBLE);
                        text2.setText(item.subtitle);
                    }
                }

                if (image1!=null) {
                    // A drawable icon takes precedence over a resource id, and an imageResource of
                    // 0 means there is no resource.
                    if (item.icon!=null)
                        image1.setImageDrawable(item.icon);
                    else if (item.imageResource!=0)
                        image1.setImageResource(item.imageResource);

                    // A tintColor of 0 means no tint, so fully transparent black cannot be chosen.
                    // Any other value is passed as a one-entry list that maps the enabled state to
                    // that colour.
                    if (item.tintColor!=0)
                        image1.setColorFilter(new ColorStateList(new int[][]{new int[]{android.R.attr.state_enabled}}, new int[]{item.tintColor}));
                }
            }

            return vi;
        }

    }
}
