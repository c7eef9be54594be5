/*
 * Builds the rows of a navigation drawer list from DataNavDrawerItem objects. The constructor
 * reads the theme setting once and picks one text color, which every row then uses. For each
 * position, getView hands the item to createItemView. createItemView inflates either a group-title
 * layout or a normal row and fills whichever text and icon views that layout has. A view is hidden
 * when the item has no value for it. Taps on the two right-hand icons are passed back through
 * NavImageClickListener along with the item that was tapped.
 */
package com.seldetra.synchronizeultimate.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ImageViewColor;
import com.seldetra.synchronizeultimate.library.dataserializable.DataNavDrawerItem;
import com.seldetra.synchronizeultimate.util.ActivityHelper;

import java.util.ArrayList;

public class NavDrawerAdapter extends ArrayAdapter<DataNavDrawerItem> {

    /**
     * context and items are stored by the constructor; items is the same list given to the
     * ArrayAdapter superclass, and getView indexes into it.
     */
    Context context;
    ArrayList<DataNavDrawerItem> items;
    LayoutInflater inflater;

    /**
     * Set only in the constructor, from the "settings_themetype" preference.
     */
    boolean isDarkTheme = false;
    int lightTextColor = 0xFFF3F3F3;
    int darkTextColor = 0xFF4B4B4D;
    /**
     * ARGB text colors; textColor starts equal to darkTextColor and the constructor reassigns it,
     * so rows created later all share the value chosen there.
     */
    int textColor = 0xFF4B4B4D;


    public NavDrawerAdapter(Context context, ArrayList<DataNavDrawerItem> items) {
        super(context, R.layout.drawer_list_item, items);
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);

        ActivityHelper ah = new ActivityHelper(context);
        // Only the exact value "dark" switches to the dark theme; a missing setting falls back to
        // "light", and any other value also keeps the dark text.
        if(ah.getString("settings_themetype", "light").equals("dark")) {
            isDarkTheme = true;
        }

        // Dark theme gets the light text color so text contrasts with the background, and light
        // theme gets the dark one.
        if(isDarkTheme)
            textColor = lightTextColor;
        else
            textColor = darkTextColor;

    }

    /**
     * Each call inflates a new view, choosing the layout from _grouptitle. Any child lookup may
     * return null when the chosen layout lacks that id, so every view is null-checked before use.
     */
    public View createItemView(View convertView, ViewGroup parent, final DataNavDrawerItem navItem) {

        View myView = null;

        if(navItem._grouptitle)
            myView = inflater.inflate(R.layout.drawer_list_item_title, null);
        else
            myView = inflater.inflate(R.layout.drawer_list_item, null);

        ImageViewColor _image1_left = (ImageViewColor)myView.findViewById(R.id._image1_left);
        ImageViewColor _image1_right = (ImageViewColor)myView.findViewById(R.id._image1_right);
        ImageViewColor _image2_right = (ImageViewColor)myView.findViewById(R.id._image2_right);
        TextView _text1 = (TextView)myView.findViewById(R.id._text1);
        TextView _text1_right = (TextView)myView.findViewById(R.id._text1_right);

        String text1 = navItem._text1;
        String text2 = navItem._text2;
        String text1_right = navItem._text1_right;
        int image1_left = navItem._icon1_left;
        Drawable image1_left_drawable = navItem._drawable1_left;
        int image1_right = navItem._icon1_right;
        int image2_right = navItem._icon2_right;

        if(_text1!=null) {
            // A null or empty string hides the view with GONE, so it takes no space and the
            // remaining views close up around it.
            if(text1!=null && !text1.equals("")) {
                _text1.setVisibility(View.VISIBLE);
                _text1.setText(text1);
                _text1.setTextColor(textColor);
            } else {
                _text1.setVisibility(View.GONE);
            }
        }

        if(_text1_right!=null) {
            if(text1_right!=null && !text1_right.equals("")) {
                _text1_right.setVisibility(View.VISIBLE);
                _text1_right.setText(text1_right);
                _text1_right.setTextColor(textColor);
            } else {
                _text1_right.setVisibility(View.GONE);
            }
        }

        if(_image1_left!=null) {
            // The left icon is hidden only when there is neither a positive resource id nor a
            // drawable. When both are set, the drawable wins. For example, _icon1_left = 0 with a
            // non-null drawable still shows the drawable.
            if(image1_left<=0 && image1_left_drawable==null) {
                _image1_left.setVisibility(View.GONE);
            } else {

                _image1_left.setVisibility(View.VISIBLE);
                if(image1_left_drawable!=null) {
                    _image1_left.setImageDrawable(image1_left_drawable);
                } else {
                    _image1_left.setImageResource(image1_left);
                }

                // A color of 0 means no tint. The single-entry ColorStateList maps the enabled
                // state to the item's color before it is handed to ImageViewColor.setColorFilter.
                if(navItem._icon1_left_color!=0) {
                    int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}};
                    int[] colors = new int[]{
                            navItem._icon1_left_color
                    };
                    ColorStateList myList=new ColorStateList(states, colors);
                    _image1_left.setColorFilter(myList);
                }
            }
        }

        if(_image1_right!=null) {
            // Right icons come only from resource ids; an id of 0 or below hides the view.
            if(image1_right<=0) {
                _image1_right.setVisibility(View.GONE);
            } else {
                _image1_right.setVisibility(View.VISIBLE);
                _image1_right.setImageResource(image1_right);
                if(navItem._icon1_right_color!=0) {
                    int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}};
                    int[] colors = new int[]{
                            navItem._icon1_right_color
                    };
                    ColorStateList myList=new ColorStateList(states, colors);
                    _image1_right.setColorFilter(myList);
                }
                // The click listener is attached only when the item supplies one. The anonymous
                // listener captures navItem, which is final for this reason, so the callback gets
                // the whole row item.
                if(navItem._image1_right_listener!=null) {
                    _image1_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            navItem._image1_right_listener.onImageClick(navItem);
                        }
                    });
                }
            }
        }

        // Same handling as the first right icon, using the _icon2_right fields and
        // _image2_right_listener.
        if(_image2_right!=null) {
            if(image2_right<=0) {
                _image2_right.setVisibility(View.GONE);
            } else {
                _image2_right.setVisibility(View.VISIBLE);
                _image2_right.setImageResource(image2_right);
                if(navItem._icon2_right_color!=0) {
                    int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}};
                    int[] colors = new int[]{
                            navItem._icon2_right_color
                    };
                    ColorStateList myList=new ColorStateList(states, colors);
                    _image2_right.setColorFilter(myList);
                }
                if(navItem._image2_right_listener!=null) {
                    _image2_right.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            navItem._image2_right_listener.onImageClick(navItem);
                        }
                    });
                }
            }
        }

        return(myView);

    }



    @Override
    public View getView (final int position, View convertView, ViewGroup parent) {

        // The position indexes the list passed to the constructor.
        return createItemView(convertView, parent, items.get(position));

    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    /**
     * Callback for taps on a row's right-hand icons; it receives the item whose icon was tapped.
     */
    public interface NavImageClickListener {
        void onImageClick(DataNavDrawerItem dataNavDrawerItem);
    }

}
