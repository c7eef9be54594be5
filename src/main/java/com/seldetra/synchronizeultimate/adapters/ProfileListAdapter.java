/*
 * Fills list rows from sync-worker entries by reading each worker's future and its
 * _ClassWorkerThreadSynchronize fields: hadError, started, the timestamps, notificationText and
 * progress. getView chooses one state branch, which sets the status text, the status icon and
 * which extra views show. It then writes the texts, the icons, the stop button and the progress
 * bar. A stop tap reports "imageright1" and the row position to clickListener, and the adapter
 * does nothing more itself.
 */
package com.seldetra.synchronizeultimate.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AppFlavor;
import com.seldetra.synchronizeultimate.listeners.ItemActionListener;
import com.seldetra.synchronizeultimate.classes.layout.ImageViewColor;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.util.DialogHelper;

import java.util.ArrayList;

/**
 * One row per sync worker: a status icon and a status text with a time, plus a stop button and a
 * progress bar while it has started.
 */
@SuppressLint("UseSparseArrays")
public class ProfileListAdapter extends ArrayAdapter<DataWorkerThread> {

    int layoutResId = 0;
    /**
     * Must be non-null before any stop tap, because onClick calls it without a check.
     */
    ItemActionListener clickListener = null;
    /**
     * Zero leaves the stop button untinted.
     */
    int iconColor = 0;

    /**
     * This is the same list passed to ArrayAdapter, so a change made through either reference
     * shows in both.
     */
    public ArrayList<DataWorkerThread> items;

    // Constructor
    public ProfileListAdapter(Context context, int layoutResId, ArrayList<DataWorkerThread> workers, ItemActionListener clickListener, int iconColor) {
        super(context, layoutResId, workers);
        this.layoutResId = layoutResId;
        this.items = workers;
        this.clickListener = clickListener;
        this.iconColor = iconColor;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        // Rows are recycled, so each state branch below sets the visibility of text3, progress1
        // and image2 itself.
        View v = convertView;
        // The layout is inflated with a null parent, so the layout params of the XML root are not
        // applied.
        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(layoutResId, null);
        }

        DataWorkerThread p = items.get(position);

        if (p != null) {
            View view1 = v.findViewById(R.id.view1);
            TextView text1 = (TextView) v.findViewById(R.id.text1);
            TextView text2 = (TextView) v.findViewById(R.id.text2);
            ImageView image1 = (ImageView) v.findViewById(R.id.image1);
            ImageViewColor image2 = (ImageViewColor) v.findViewById(R.id.image2);
            TextView text3 = (TextView) v.findViewById(R.id.text3);
            ProgressBar progress1 = (ProgressBar) v.findViewById(R.id.progress1);

            // The title line always comes from the profile's general_name.
            String _text1 = p._DataSyncprofiles.general_name;
            // Both text lines start as the loading text. Every branch overwrites _text2, but only
            // the started branch sets _text3.
            String _text2 = getContext().getString(R.string.loading)+"...";
            String _text3 = getContext().getString(R.string.loading)+"...";
            // Fallback icon; every branch below replaces it.
            int _image1 = AppFlavor.getLauncherIcon("current");

            // A cancelled Future also reports isDone(), so cancellation must be tested before the
            // isDone() check below, or a cancelled worker would show as done. The order is
            // cancelled, then hadError, then done, then started (green "started" row), else the yellow
            // "waiting" row.
            if(p._futuredata.isCancelled()) {

                text3.setVisibility(View.GONE);
                progress1.setVisibility(View.GONE);

                // The cancelled, error and done rows print the time from endedAt; the started and
                // waiting rows print startedAt.
                _text2 = getContext().getString(R.string.cancelled)+": "+ DialogHelper.formatDate(getContext(), p._ClassWorkerThreadSynchronize.endedAt);
                if(image2!=null)
                    image2.setVisibility(View.GONE);
                // Cancelled and error rows share the red icon; only the status text tells them
                // apart.
                _image1 = R.drawable.icon2_status_empty_red;

            } else if(p._ClassWorkerThreadSynchronize.hadError) {

                text3.setVisibility(View.GONE);
                progress1.setVisibility(View.GONE);

                _text2 = getContext().getString(R.string.error)+": "+ DialogHelper.formatDate(getContext(), p._ClassWorkerThreadSynchronize.endedAt);
                if(image2!=null)
                    image2.setVisibility(View.GONE);
                _image1 = R.drawable.icon2_status_empty_red;

            } else {
                // Reached only when the worker is not cancelled and hadError is false.
                if(p._futuredata.isDone()) {
                    text3.setVisibility(View.GONE);
                    progress1.setVisibility(View.GONE);
                    // A finished worker gets the plain icon2_status drawable rather than one of
                    // the "empty" colored variants.
                    _image1 = R.drawable.icon2_status;
                    _text2 = getContext().getString(R.string.done)+": "+ DialogHelper.formatDate(getContext(), p._ClassWorkerThreadSynchronize.endedAt);
                    if(image2!=null)
                        image2.setVisibility(View.GONE);
                } else {
                    // text3 shows notificationText only here. In every other state it is hidden, so its
                    // "Loading..." default is never visible.
                    if(p._ClassWorkerThreadSynchronize.started) {
                        text3.setVisibility(View.VISIBLE);
                        progress1.setVisibility(View.VISIBLE);
                        _image1 = R.drawable.icon2_status_empty_green;
                        // A running worker shows when it started, not a duration.
                        _text2 = getContext().getString(R.string.started) + ": " + DialogHelper.formatDate(getContext(), p._ClassWorkerThreadSynchronize.startedAt);
                        _text3 = p._ClassWorkerThreadSynchronize.notificationText;
                        if(image2!=null)
                            image2.setVisibility(View.VISIBLE);
                    } else {
                        text3.setVisibility(View.GONE);
                        progress1.setVisibility(View.GONE);
                        // A worker that has neither finished nor started is marked yellow. Its
                        // stop button stays visible, as on started rows.
                        _image1 = R.drawable.icon2_status_empty_yellow;
                        _text2 = getContext().getString(R.string.waiting) + ": " + DialogHelper.formatDate(getContext(), p._ClassWorkerThreadSynchronize.startedAt);
                        if(image2!=null)
                            image2.setVisibility(View.VISIBLE);
                    }
                }
            }

            // view1 is hidden on every row.
            if(view1!=null) {
                view1.setVisibility(View.GONE);
            }

            if(text1!=null) {
                text1.setText(_text1);
            }

            if(text2!=null) {
                text2.setText(_text2);
            }

            if(text3!=null) {
                text3.setText(_text3);
            }

            if(image1!=null) {
                image1.setImageResource(_image1);
            }

            if(image2!=null) {
                // The stop icon is set on every bind, even on rows where image2 was just hidden.
                image2.setImageResource(R.drawable.icon1_stop2_white);
                // The listener is replaced on each bind, so a stop tap reports this row's current
                // position, not the one the recycled view was first built for.
                image2.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View imageView) {
                        ProfileListAdapter.this.clickListener.onItemClick("imageright1", position);
                    }
                });

                if(iconColor!=0) {
                    int[][] states = new int[][]{new int[]{android.R.attr.state_enabled}};
                    int[] colors = new int[]{
                            iconColor
                    };
                    ColorStateList myList=new ColorStateList(states, colors);
                    // With a zero iconColor, a recycled row keeps whatever color filter it already
                    // had.
                    image2.setColorFilter(myList);
                }

            }

            if(progress1!=null) {
                // setMax comes before setProgress because ProgressBar clamps progress to the
                // current max. With max 100, a value of 45 fills 45% of the bar.
                progress1.setIndeterminate(p._ClassWorkerThreadSynchronize.indeterminate);
                progress1.setMax(100);
                // Indeterminate mode and progress are written on every row, even when the bar is
                // hidden, so a recycled row does not keep another worker's values.
                progress1.setProgress(p._ClassWorkerThreadSynchronize.progressPercent);
            }
        }

        return v;

    }

}
