/*
 * Shows a list of worker threads as rows, one per DataWorkerThread. getView reuses or inflates a
 * row, picks a status text and icon from the worker's state, and fills the title, status, details,
 * progress bar and stop image. A tap on the stop image reports "imageright1" and the row position
 * to the ItemActionListener given at construction.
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

import java.util.ArrayList;

@SuppressLint("UseSparseArrays")
public class WorkerListAdapter extends ArrayAdapter<DataWorkerThread> {

    /**
     * The same list handed to the ArrayAdapter constructor; getView reads each row from it by
     * position.
     */
    public ArrayList<DataWorkerThread> items;
    int layoutResource = 0;
    ItemActionListener listener = null;
    /**
     * Zero means no tint: the stop image keeps its drawable's own colours.
     */
    int tintColor = 0;

    public WorkerListAdapter(Context context, int textViewResourceId, ArrayList<DataWorkerThread> f, ItemActionListener listener, int tcolor) {
        super(context, textViewResourceId, f);
        this.layoutResource = textViewResourceId;
        this.items = f;
        this.listener = listener;
        this.tintColor = tcolor;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old views, so every branch below must reset visibility as well
        // as the text.
        View v = convertView;

        if (v == null) {
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The row is inflated without a parent.
            v = vi.inflate(layoutResource, null);

        }

        DataWorkerThread o = items.get(position);
        // A null entry leaves the row's views as they were.
        if (o != null) {

            TextView text1 = (TextView) v.findViewById(R.id.text1);
            TextView text2 = (TextView) v.findViewById(R.id.text2);
            ImageView image1 = (ImageView) v.findViewById(R.id.image1);
            ImageViewColor image2 = (ImageViewColor) v.findViewById(R.id.image2);
            TextView text3 = (TextView) v.findViewById(R.id.text3);
            ProgressBar progress1 = (ProgressBar) v.findViewById(R.id.progress1);

            String title = o._ClassWorkerThreadFileManager.title;
            // Both start as the loading text; only the running branch replaces details, and in
            // every other branch text3 is hidden.
            String status = getContext().getString(R.string.loading)+"...";
            String details = getContext().getString(R.string.loading)+"...";

            int icon = AppFlavor.getLauncherIcon("current");

            // Status text and icon follow the worker's state
            if (o._futuredata.isCancelled()) {
                // The order of checks matters: a cancelled Future also reports isDone, so testing
                // isCancelled first keeps a cancelled worker from showing as done. An error is
                // tested before isDone, so a finished worker that failed shows as an error.
                text3.setVisibility(View.GONE);
                progress1.setVisibility(View.GONE);
                status = getContext().getString(R.string.cancelled);
                icon = R.drawable.icon2_status_empty_red;
                if (image2 != null)
                    image2.setVisibility(View.GONE);
            } else if (o._ClassWorkerThreadFileManager.hasError==true) {
                text3.setVisibility(View.GONE);
                progress1.setVisibility(View.GONE);
                status = getContext().getString(R.string.error);
                icon = R.drawable.icon2_status_empty_red;
                if (image2 != null)
                    image2.setVisibility(View.GONE);
            } else if (o._futuredata.isDone()) {
                text3.setVisibility(View.GONE);
                progress1.setVisibility(View.GONE);
                status = getContext().getString(R.string.done);
                icon = R.drawable.icon2_status;
                if (image2 != null)
                    image2.setVisibility(View.GONE);
            } else if (!o._ClassWorkerThreadFileManager.started) {
                // The worker is queued but not yet started: the stop image stays visible so it can
                // still be stopped.
                text3.setVisibility(View.GONE);
                progress1.setVisibility(View.GONE);
                status = getContext().getString(R.string.waiting);
                icon = R.drawable.icon2_status_empty_yellow;
                if (image2 != null)
                    image2.setVisibility(View.VISIBLE);
            } else {
                // Only a started worker that is not cancelled, failed or done shows the details
                // line and the progress bar.
                text3.setVisibility(View.VISIBLE);
                progress1.setVisibility(View.VISIBLE);
                status = getContext().getString(R.string.started);
                details = o._ClassWorkerThreadFileManager.message;
                icon = R.drawable.icon2_status_empty_green;
                if (image2 != null)
                    image2.setVisibility(View.VISIBLE);
            }

            if (text1 != null)
                text1.setText(title);
            if (text2 != null)
                text2.setText(status);
            if (text3 != null)
                text3.setText(details);
            if (image1 != null)
                image1.setImageResource(icon);
            if (image2 != null) {
                image2.setImageResource(R.drawable.icon1_stop2_white);
                // A new listener is set on every bind, so a recycled row reports its current
                // position rather than the one it was first built for.
                image2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick("imageright1", position);
                    }
                });
                // The ColorStateList names only the enabled state, so the tint applies while the
                // image is enabled.
                if (tintColor!=0) {
                    image2.setColorFilter(new ColorStateList(
                            new int[][]{new int[]{android.R.attr.state_enabled}},
                            new int[]{tintColor}
                    ));
                }
            }
            if (progress1 != null) {
                // The bar is indeterminate when the worker cannot give a percentage.
                progress1.setIndeterminate(o._ClassWorkerThreadFileManager.indeterminate);
                // The maximum is 100, so percent is read as a share: a percent of 45 fills 45 of
                // 100.
                progress1.setMax(100);
                progress1.setProgress(o._ClassWorkerThreadFileManager.percent);
            }
        }

        return v;
    }

}
