/*
 * Binds a list of sync profiles to rows that show a name, the connection direction, the last-run
 * status and a start or stop button. For each row, onBindViewHolder looks for the worker thread
 * whose profile has the same unique id as the row. It builds the status text, icons and progress
 * from that thread's future and synchronizer flags, and falls back to the profile's stored
 * timestamps when there is no thread. Row taps, long presses and button taps all go to one shared
 * ItemActionListener, with an action string and a position. In widget-configuration mode the
 * button is hidden, and a checkbox on each row records selections in checkedItems, keyed by
 * adapter position.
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
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.listeners.ItemActionListener;
import com.seldetra.synchronizeultimate.classes.layout.ImageViewColor;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.util.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

public class SyncProfileAdapter extends RecyclerView.Adapter<SyncProfileAdapter.SyncProfileViewHolder> {
    /**
     * Static, so one listener serves every adapter instance, and the latest setListener call on
     * any adapter replaces it. Every click handler calls it directly, so it must be set before the
     * first tap.
     */
    private static ItemActionListener listener;
    Context context = null;
    /**
     * Tint for the action button; 0 means no tint is applied.
     */
    int colorFilter = 0;
    public ArrayList<DataSyncprofiles> syncProfiles;
    public ArrayList<DataWorkerThread> workerThreads;
    /**
     * Maps adapter position to true for each checked row in widget-configuration mode. Unchecked
     * rows are removed rather than stored as false, so a key being present is what marks a row as
     * checked.
     */
    public HashMap<Integer, Boolean> checkedItems = new HashMap<>();
    /**
     * Only "viewWidgetConfig" changes the binding; any other value gives the normal start/stop
     * row.
     */
    String viewMode = "viewStart";

    public SyncProfileAdapter(Context context, ArrayList<DataSyncprofiles> syncProfiles, ArrayList<DataWorkerThread> workerThreads, String viewMode, int colorFilter) {
        this.context = context;
        this.syncProfiles = syncProfiles;
        this.workerThreads = workerThreads;
        this.viewMode = viewMode;
        this.colorFilter = colorFilter;
    }

    @Override
    public int getItemCount() {
        return (this.syncProfiles != null) ? this.syncProfiles.size() : 0;
    }

    public void setListener(ItemActionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onBindViewHolder(SyncProfileViewHolder holder, final int position) {
        final DataSyncprofiles item = syncProfiles.get(position);

        String tv1 = item.general_name;
        String tv2 = context.getString(R.string.loading) + "...";
        String tv3LastStarted = context.getString(R.string.loading) + "...";

        // Timestamps below 1000 ms count as never set. Example: finished 0 and started 0 gives the
        // done label with "-"; finished 0 and started at a real time gives the started-last label
        // with that time. Any real finish time takes priority over the start time.
        if (item.statistics_finishedlast < 1000L) {
            if (item.statistics_startedlast < 1000L) {
                tv3LastStarted = context.getString(R.string.done) + ": -";
            } else {
                tv3LastStarted = context.getString(R.string.started_last) + ": " + AppUtils.formatDateTime(context, item.statistics_startedlast);
            }
        } else {
            tv3LastStarted = context.getString(R.string.done) + ": " + AppUtils.formatDateTime(context, item.statistics_finishedlast);
        }

        // "toright" gives "A -> B", "toleft" gives "A <- B", and any other type gives "A <-> B".
        // If a connection type has no entry in the lookup, the exception is swallowed and the
        // subtitle keeps the loading text.
        try {
            if (item._synctype.equals("toright"))
                tv2 = AccountIcons.getAccountTypes(context).get(item._connection1_type)._remoteaccount_shortname1 + " -> " + AccountIcons.getAccountTypes(context).get(item._connection2_type)._remoteaccount_shortname1;
            else if (item._synctype.equals("toleft"))
                tv2 = AccountIcons.getAccountTypes(context).get(item._connection1_type)._remoteaccount_shortname1 + " <- " + AccountIcons.getAccountTypes(context).get(item._connection2_type)._remoteaccount_shortname1;
            else
                tv2 = AccountIcons.getAccountTypes(context).get(item._connection1_type)._remoteaccount_shortname1 + " <-> " + AccountIcons.getAccountTypes(context).get(item._connection2_type)._remoteaccount_shortname1;
        } catch (Exception ex) {
        }

        // Hidden by default; only the running branch below shows it again.
        holder.progressBar.setVisibility(View.GONE);

        // find the worker thread belonging to this profile, if any
        DataWorkerThread workerThreadData = null;
        // The first worker whose profile id matches wins; no match means the profile is idle.
        for (DataWorkerThread work : this.workerThreads) {
            if (work._DataSyncprofiles.general_uniqueid.equals(item.general_uniqueid)) {
                workerThreadData = work;
                break;
            }
        }

        int imageLeft = R.drawable.icon2_status_empty_red;
        int imageRight = R.drawable.icon1_start2_white;
        // Checks run in priority order: cancelled, then error, then done, then pending or running.
        // Future.isDone is also true for a cancelled future, so cancellation must be tested first
        // or it would show as finished. These status texts use the worker's copy of the profile,
        // not the row item.
        if (workerThreadData != null) {
            if (workerThreadData._futuredata.isCancelled()) {
                holder.progressBar.setVisibility(View.GONE);
                tv3LastStarted = context.getString(R.string.cancelled) + ": " + AppUtils.formatDateTime(context, workerThreadData._DataSyncprofiles.statistics_finishedlast);
            } else if (workerThreadData._ClassWorkerThreadSynchronize.hadError) {
                holder.progressBar.setVisibility(View.GONE);
                tv3LastStarted = context.getString(R.string.error) + ": " + AppUtils.formatDateTime(context, workerThreadData._DataSyncprofiles.statistics_finishedlast);
            } else if (workerThreadData._futuredata.isDone()) {
                holder.progressBar.setVisibility(View.GONE);
                imageLeft = R.drawable.icon2_status;
                tv3LastStarted = context.getString(R.string.done) + ": " + AppUtils.formatDateTime(context, workerThreadData._DataSyncprofiles.statistics_finishedlast);
            } else {
                if (!workerThreadData._ClassWorkerThreadSynchronize.started) {
                    holder.progressBar.setVisibility(View.GONE);
                    imageLeft = R.drawable.icon2_status_empty_yellow;
                    tv3LastStarted = context.getString(R.string.waiting) + ": " + AppUtils.formatDateTime(context, workerThreadData._DataSyncprofiles.statistics_startedlast);
                } else {
                    holder.progressBar.setVisibility(View.VISIBLE);
                    tv3LastStarted = workerThreadData._ClassWorkerThreadSynchronize.notificationText;
                    imageLeft = R.drawable.icon2_status_empty_green;
                }
                // Only a pending or running worker gets the stop icon, and that icon in turn
                // selects the stop click handler below.
                imageRight = R.drawable.icon1_stop2_white;
            }
        } else {
            // With no worker the row shows the green empty status and keeps the start icon.
            imageLeft = R.drawable.icon2_status_empty_green;
        }

        if (holder.titleView != null) holder.titleView.setText(tv1);
        if (holder.subtitleView != null) holder.subtitleView.setText(tv2);
        if (holder.statusView != null) holder.statusView.setText(tv3LastStarted);
        if (holder.statusIcon != null) holder.statusIcon.setImageResource(imageLeft);
        if (holder.actionIcon != null) {
            holder.actionIcon.setImageResource(imageRight);
            // The handler is attached again on every bind because holders are recycled. Comparing
            // imageRight picks "imageright1_stop" or "imageright1_start", and it reports the
            // position passed to this bind.
            if (imageRight == R.drawable.icon1_stop2_white) {
                holder.actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick("imageright1_stop", position);
                    }
                });
            } else {
                holder.actionIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        listener.onItemClick("imageright1_start", position);
                    }
                });
            }
            // Builds a one-entry state list that maps the enabled state to colorFilter.
            if (colorFilter != 0) {
                ColorStateList myColorStateList = new ColorStateList(
                        new int[][]{
                                new int[]{android.R.attr.state_enabled}
                        },
                        new int[]{
                                colorFilter
                        }
                );
                holder.actionIcon.setColorFilter(myColorStateList);
            }
        }
        // Progress is a percent against a max of 100, and indeterminate mode is copied from the
        // worker. Rows without a worker skip this step because their bar was hidden above.
        if (holder.progressBar != null && workerThreadData != null) {
            holder.progressBar.setIndeterminate(workerThreadData._ClassWorkerThreadSynchronize.indeterminate);
            holder.progressBar.setMax(100);
            holder.progressBar.setProgress(workerThreadData._ClassWorkerThreadSynchronize.progressPercent);
        }


        if (this.viewMode.equals("viewWidgetConfig")) {
            if (holder.actionIcon != null) holder.actionIcon.setVisibility(View.GONE);
            holder.selectBox.setVisibility(View.VISIBLE);
            // The new listener is attached before setChecked, so the change event that setChecked
            // fires updates this row's entry. Otherwise it would update the entry of whatever
            // position a recycled holder was bound to earlier.
            holder.selectBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        checkedItems.put(position, isChecked);
                    } else {
                        checkedItems.remove(position);
                    }
                }
            });
            // Restores the box from the map, because a recycled holder still carries the previous
            // row's checked state.
            holder.selectBox.setChecked((checkedItems.get(position) == null) ? false : true);
        }
    }

    @Override
    public SyncProfileAdapter.SyncProfileViewHolder onCreateViewHolder(final ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_item_overview_syncprofiles, null);
        SyncProfileViewHolder vh = new SyncProfileViewHolder(view);
        return vh;
    }

    /**
     * Caches the child views of one row and forwards taps and long presses on the whole row. A
     * lookup that finds no view leaves its field null, and the bind checks for null on most of
     * them.
     */
    public class SyncProfileViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        ImageView statusIcon = null;
        ImageViewColor actionIcon = null;
        TextView titleView = null;
        TextView subtitleView = null;
        TextView statusView = null;
        ProgressBar progressBar = null;
        CheckBox selectBox = null;

        public SyncProfileViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);

            titleView = (TextView) view.findViewById(R.id.text1);
            subtitleView = (TextView) view.findViewById(R.id.text2);
            statusView = (TextView) view.findViewById(R.id.text3);
            statusIcon = (ImageView) view.findViewById(R.id.image1);
            actionIcon = (ImageViewColor) view.findViewById(R.id.image2);
            progressBar = (ProgressBar) view.findViewById(R.id.progress1);
            selectBox = (CheckBox) view.findViewById(R.id.selectbox1);
        }

        @Override
        public void onClick(View v) {
            // Reports the holder's current position, which is RecyclerView.NO_POSITION (-1) while
            // the row is not bound or a layout is pending.
            listener.onItemClick("click", getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick("longclick", getAdapterPosition());
            // Returning true consumes the long press, so no click follows when the finger lifts.
            return true;
        }
    }
}
