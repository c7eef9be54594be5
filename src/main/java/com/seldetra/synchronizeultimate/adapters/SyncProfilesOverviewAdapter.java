/*
 * Binds a list of sync profiles into RecyclerView rows, each showing the profile name, a direction
 * label built from the short names of its two account types, and a status line with an icon. For
 * each row, onBindViewHolder looks through workerThreads for the thread whose profile has the same
 * unique id. That thread's future and synchronizer flags then decide the icon, the detail text,
 * the progress bar and whether the right-hand button means start or stop. Row clicks, long clicks
 * and button taps go to the static listener with an action string and a position, so setListener
 * needs to run before rows can be clicked. In widget-config mode a checkbox replaces the button
 * and records its state in checkedPositions.
 */
package com.seldetra.synchronizeultimate.adapters;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.ads.RemoteAccountHelper;
import com.seldetra.synchronizeultimate.listeners.ItemActionListener;
import com.seldetra.synchronizeultimate.classes.layout.ImageViewColor;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.util.DialogHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncProfilesOverviewAdapter extends RecyclerView.Adapter<SyncProfilesOverviewAdapter.OverviewViewHolder> {

    Context context = null;
    public ArrayList<DataSyncprofiles> profiles;
    // Shared by all instances; the last one set receives the item actions
    private static ItemActionListener listener;
    public ArrayList<DataWorkerThread> workerThreads;
    int tintColor = 0;

    /**
     * Keys are adapter positions that are currently checked; unchecking removes the key instead of
     * storing false, so the key set alone is the selection.
     */
    public HashMap<Integer, Boolean> checkedPositions = new HashMap<Integer, Boolean>();
    /**
     * Only "viewWidgetConfig" is tested in onBindViewHolder; any other value leaves the checkbox
     * as the layout sets it and keeps the start/stop button.
     */
    String viewMode = "viewStart";

    /**
     * The lists are stored by reference, so the caller's later changes to them appear on the next
     * bind; a tcolor of 0 means no tint is applied.
     */
    public SyncProfilesOverviewAdapter(Context c, ArrayList<DataSyncprofiles> d, ArrayList<DataWorkerThread> r, String z, int tcolor) {
        context = c;
        profiles = d;
        workerThreads = r;
        viewMode = z;
        tintColor = tcolor;
    }

    public void setListener(ItemActionListener listener) {
        SyncProfilesOverviewAdapter.listener = listener;
    }

    @Override
    public void onBindViewHolder(OverviewViewHolder holder, final int position) {
        DataSyncprofiles d = profiles.get(position);

        String title = d.general_name;
        String description = context.getString(R.string.loading)+"...";
        String details = context.getString(R.string.loading)+"...";
        // Timestamps below 1000 count as unset. With finished 0 and started 5000 the row shows
        // "started last" for 5000; with both below 1000 it shows "done: -"; any finished value of
        // 1000 or more wins.
        if (d.statistics_finishedlast<1000 && d.statistics_startedlast<1000)
            details = context.getString(R.string.done) + ": -";
        else if (d.statistics_finishedlast<1000 && d.statistics_startedlast>=1000)
            details = context.getString(R.string.started_last) + ": " + DialogHelper.formatDuration(context, d.statistics_startedlast);
        else
            details = context.getString(R.string.done) + ": " + DialogHelper.formatDuration(context, d.statistics_finishedlast);

        // Any exception here, for example a null _synctype or a missing account type, is swallowed
        // and leaves the "Loading..." text. "toright" gives "->", "toleft" gives "<-", and every
        // other value gives "<->".
        try{
            if (d._synctype.equals("toright"))
                description = ((DataRemoteAccountsTypes) RemoteAccountHelper.getAccountTypes(context).get(d._connection1_type))._remoteaccount_shortname1 + " -> " + ((DataRemoteAccountsTypes) RemoteAccountHelper.getAccountTypes(context).get(d._connection2_type))._remoteaccount_shortname1;
            else if (d._synctype.equals("toleft"))
                description = ((DataRemoteAccountsTypes) RemoteAccountHelper.getAccountTypes(context).get(d._connection1_type))._remoteaccount_shortname1 + " <- " + ((DataRemoteAccountsTypes) RemoteAccountHelper.getAccountTypes(context).get(d._connection2_type))._remoteaccount_shortname1;
            else
                description = ((DataRemoteAccountsTypes) RemoteAccountHelper.getAccountTypes(context).get(d._connection1_type))._remoteaccount_shortname1 + " <-> " + ((DataRemoteAccountsTypes) RemoteAccountHelper.getAccountTypes(context).get(d._connection2_type))._remoteaccount_shortname1;
        }catch (Exception e){}

        holder.progressBar.setVisibility(View.GONE);
        // These defaults are kept for cancelled and error states; the branches below overwrite
        // them for the other states.
        int icon = R.drawable.icon2_status_empty_red;
        int imageright1 = R.drawable.icon1_start2_white;
        DataWorkerThread workerThread = null;
        // This is a linear scan per bound row, and it takes the first thread whose profile id
        // matches.
        for (int i = 0; i < workerThreads.size(); i++) {
            DataWorkerThread f = workerThreads.get(i);
            if (f._DataSyncprofiles.general_uniqueid.equals(d.general_uniqueid)) {
                workerThread = f;
                break;
            }
        }
        // Cancelled and error are checked before done, so they take precedence over a finished
        // future. The running state is reached only while the future is not done, and "waiting"
        // means neither started nor done.
        if (workerThread != null) {
            if (workerThread._futuredata.isCancelled()) {
                holder.progressBar.setVisibility(View.GONE);
                details = context.getString(R.string.cancelled) + ": " + DialogHelper.formatDuration(context, workerThread._DataSyncprofiles.statistics_finishedlast);
            } else if (workerThread._ClassWorkerThreadSynchronize.hasError==true) {
                holder.progressBar.setVisibility(View.GONE);
                details = context.getString(R.string.error) + ": " + DialogHelper.formatDuration(context, workerThread._DataSyncprofiles.statistics_finishedlast);
            } else if (workerThread._futuredata.isDone()) {
                holder.progressBar.setVisibility(View.GONE);
                icon = R.drawable.icon2_status;
                details = context.getString(R.string.done) + ": " + DialogHelper.formatDuration(context, workerThread._DataSyncprofiles.statistics_finishedlast);
            } else if (workerThread._ClassWorkerThreadSynchronize.isStarted) {
                holder.progressBar.setVisibility(View.VISIBLE);
                details = workerThread._ClassWorkerThreadSynchronize.statusText;
                icon = R.drawable.icon2_status_empty_green;
                imageright1 = R.drawable.icon1_stop2_white;
            } else {
                holder.progressBar.setVisibility(View.GONE);
                details = context.getString(R.string.waiting) + ": " + DialogHelper.formatDuration(context, workerThread._DataSyncprofiles.statistics_startedlast);
                icon = R.drawable.icon2_status_empty_yellow;
                imageright1 = R.drawable.icon1_stop2_white;
            }
        }else{
            // With no matching thread, the row shows a green icon and keeps the start button.
            icon = R.drawable.icon2_status_empty_green;
        }


        if (holder.titleText != null) {
            holder.titleText.setText(title);
        }
        if (holder.subtitleText != null) {
            holder.subtitleText.setText(description);
        }
        if (holder.detailText != null) {
            holder.detailText.setText(details);
        }
        if (holder.icon != null) {
            holder.icon.setImageResource(icon);
        }
        if (holder.colorIcon != null) {
            holder.colorIcon.setImageResource(imageright1);
            // A new listener replaces the previous one on each bind. It captures the bind-time
            // position, so stop is sent for running or waiting threads and start otherwise.
            if (imageright1 == R.drawable.icon1_stop2_white) {
                holder.colorIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemAction("imageright1_stop", position);
                    }
                });
            }else{
                holder.colorIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemAction("imageright1_start", position);
                    }
                });
            }
            // The tint is set only for the enabled state, and only when a nonzero colour was
            // passed in.
            if (tintColor!=0)
                holder.colorIcon.setColorFilter(new ColorStateList(
                        new int[][]{new int[]{android.R.attr.state_enabled}},
                        new int[]{tintColor}
                ));
        }
        if (holder.progressBar != null) {
            // Without a thread the bar keeps whatever values it had before, but it was hidden at
            // the start of binding.
            if (workerThread != null) {
                holder.progressBar.setIndeterminate(workerThread._ClassWorkerThreadSynchronize.isIndeterminate);
                holder.progressBar.setMax(100);
                holder.progressBar.setProgress(workerThread._ClassWorkerThreadSynchronize.progress);
            }
        }

        if (viewMode.equals("viewWidgetConfig")) {
            if (holder.colorIcon != null) holder.colorIcon.setVisibility(View.GONE);
            holder.selectBox.setVisibility(View.VISIBLE);

            // The listener is replaced before setChecked runs. Otherwise a recycled holder's old
            // listener would write this row's state under the position it was previously bound to.
            holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedPositions.put(position, isChecked);
                    } else {
                        checkedPositions.remove(position);
                    }
                }
            });

            // A missing key means unchecked, because unchecked positions are removed from the map.
            Boolean tmpB = checkedPositions.get(position);
            if (tmpB==null)
                tmpB=false;

            holder.selectBox.setChecked(tmpB);
        }

    }

    @Override
    public OverviewViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflating with a null parent means the root's layout_ attributes are not resolved
        // against the RecyclerView.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item_overview_syncprofiles, null);
        return new OverviewViewHolder(view);
    }

    @Override
    public int getItemCount() {
        // A null profile list shows as an empty list rather than failing.
        return profiles != null ? profiles.size() : 0;
    }

    public class OverviewViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        TextView titleText;
        TextView subtitleText;
        TextView detailText;
        ImageView icon;
        ImageViewColor colorIcon;
        ProgressBar progressBar;
        CheckBox selectBox;

        public OverviewViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            titleText = (TextView) itemView.findViewById(R.id.text1);
            subtitleText = (TextView) itemView.findViewById(R.id.text2);
            detailText = (TextView) itemView.findViewById(R.id.text3);
            icon = (ImageView) itemView.findViewById(R.id.image1);
            // The cast needs image2 to be an ImageViewColor. onBindViewHolder checks these views
            // for null, except selectBox.
            colorIcon = (ImageViewColor) itemView.findViewById(R.id.image2);
            progressBar = (ProgressBar) itemView.findViewById(R.id.progress1);
            selectBox = (CheckBox) itemView.findViewById(R.id.selectbox1);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the current position, unlike the button handlers, which use
            // the position captured at bind time. It can return RecyclerView.NO_POSITION while the
            // layout is being updated.
            listener.onItemAction("click", getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // Long presses go through a separate listener method from normal clicks, with the
            // fixed action "longclick".
            listener.onItemLongClick("longclick", getAdapterPosition());
            // Returning true consumes the long press.
            return true;
        }

    }

}
