/*
 * Lists the sync service's file-manager workers and lets the user stop them or remove the finished
 * ones. The fragment binds to serviceAll when its activity is created. Each connection and each
 * menu action calls refreshList, which sorts the service's fileManagerThreads in place, running
 * workers first. It then wraps that list in a WorkerListAdapter and restarts a one-second polling
 * timer. Positions from a row tap, the stop dialog and the row buttons are used as indexes into
 * that sorted service list. Stopping a worker cancels its future with interruption and also calls
 * cancel on its file-manager worker.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.ListFragment;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.adapters.WorkerListAdapter;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataWorkerThread;
import com.seldetra.synchronizeultimate.listeners.ItemActionListener;
import com.seldetra.synchronizeultimate.serviceAll;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class SyncWorkersFragment extends ListFragment {

    PickerDialogs dialogFactory = new PickerDialogs();
    /**
     * Row-button handler passed to each adapter that refreshList builds; assigned in
     * onActivityCreated.
     */
    ItemActionListener listener = null;

    /**
     * Takes no arguments; the empty bundle only gives the fragment an arguments object.
     */
    static SyncWorkersFragment newInstance() {
        SyncWorkersFragment f = new SyncWorkersFragment();
        Bundle bdl = new Bundle();
        f.setArguments(bdl);
        return f;
    }

    serviceAll syncService = null;
    WorkerListAdapter listAdapter = null;
    /**
     * refreshList cancels the previous timer before scheduling a new one, and onDestroy cancels
     * the last one, so at most one polls at a time.
     */
    Timer refreshTimer = null;

    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            syncService = ((com.seldetra.synchronizeultimate.LocalBinder) service).getService();
            // Fills the list as soon as the binder arrives, since onActivityCreated can only show
            // the loading state until then.
            refreshList();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Called when the connection with the service has been lost unexpectedly.
            syncService = null;
        }
    };

    @Override
    public void onDestroy() {
        // Cancelling stops the timer thread from posting further refreshes after the fragment is
        // destroyed.
        if (refreshTimer!=null) {
            try {
                refreshTimer.cancel();
            } catch (Exception e) { }
            try {
                refreshTimer = null;
            } catch (Exception e) { }
        }
        //unBindService
        try { getActivity().unbindService(serviceConnection); } catch (Exception e) { }
        super.onDestroy();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, getString(R.string.stop_all)).setIcon(R.drawable.ic_action_stop_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, getString(R.string.clean)).setIcon(R.drawable.ic_action_remove_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 3, 0, getString(R.string.refresh)).setIcon(R.drawable.ic_action_refresh_dark), 5);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Tapping a row offers to stop the worker at that position.
        showStopDialog(position);
    }

    Boolean is_singleview = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new PreferenceStore(getActivity());
        listener = new WorkerActionListener();

        ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(ThemeHelper.getFragmentSubtitlePadding(this)+"Workers");

        setEmptyText(getString(R.string.nothing_found));
        setHasOptionsMenu(true);
        // The list stays in its loading state until refreshList has a service to read.
        setListShown(false);

        getListView().setDividerHeight(0);
        getListView().setDivider(null);

        // If a service reference is already held, the list is refreshed directly instead of
        // binding again.
        if (syncService == null) {
            try {
                getActivity().bindService(new Intent(getActivity(), serviceAll.class), serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) { }
        } else {
            refreshList();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // handleMenuItem returns false for ids it does not handle, which passes them on to the
        // base class.
        if(handleMenuItem(item.getItemId()))
        {
            return true;
        }
        else
        {
            return super.onOptionsItemSelected(item);
        }

    }

    int selectedPosition = 0;
    String[] dialogItems;
    public void showStopDialog(final int position) {
        // Create menu items and select listener
        selectedPosition = position;

        // Compose list with menu items
        dialogItems = new String[] { getString(R.string.stop) };
        // Finished workers get no dialog, since there is nothing left to stop.
        if (syncService.fileManagerThreads.get(selectedPosition)._futuredata.isDone()) { // not active
            return;
        }

        // Build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(dialogItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which==0) { // stop

                    DataWorkerThread classWorkerThread = syncService.fileManagerThreads.get(selectedPosition);
                    // Checked again on click because the worker may have finished while the dialog
                    // was open; cancel(true) interrupts a running task, and the worker's own
                    // cancel is called too.
                    if (!classWorkerThread._futuredata.isDone()) {
                        classWorkerThread._futuredata.cancel(true);
                        classWorkerThread._ClassWorkerThreadFileManager.cancel();
                    }

                    try {
                        Toast.makeText(getActivity(), getString(R.string.stopped), Toast.LENGTH_SHORT).show();
                    } catch (Exception e) { }
                }
            }
        });

        // Show dialog
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public boolean handleMenuItem(int item) {
        if (item == 1) { // Stop all

            if (syncService != null) {
                // Only running workers are cancelled; finished entries stay in the list until
                // Clean removes them.
                for (DataWorkerThread item2 : syncService.fileManagerThreads) {
                    if (!item2._futuredata.isDone()) {
                        item2._futuredata.cancel(true);
                        item2._ClassWorkerThreadFileManager.cancel();
                    }
                }
                try {
                    Toast.makeText(getActivity(), getString(R.string.stopped), Toast.LENGTH_SHORT).show();
                } catch (Exception e) { }
            }

            refreshList();
            return true;
        } else if (item == 2) {  // Clean

            if (syncService != null) {
                // Removal goes through the iterator so the list can shrink while it is being
                // walked; only finished workers are removed.
                Iterator<DataWorkerThread> iter = syncService.fileManagerThreads.iterator();
                while (iter.hasNext()) {
                    DataWorkerThread item2 = iter.next();
                    if (item2._futuredata.isDone()) {
                        iter.remove();
                    }
                }
                try {
                    Toast.makeText(getActivity(), getString(R.string.cleaned), Toast.LENGTH_SHORT).show();
                } catch (Exception e) { }
            }

            refreshList();
            return true;
        } else if (item == 3) { // Refresh
            refreshList();
            return true;
        }
        return false;
    }

    final class WorkerActionListener implements ItemActionListener {
        public WorkerActionListener() {

        }

        @Override
        public void onItemClick(String button, int position) {
            selectedPosition = position;

            // Only the "imageright1" button acts and any other button id is ignored; exceptions
            // while stopping, such as an out-of-range position, are swallowed.
            if (button.equals("imageright1")) { // stop

                try {

                    DataWorkerThread classWorkerThread = syncService.fileManagerThreads.get(selectedPosition);
                    if (!classWorkerThread._futuredata.isDone()) {
                        classWorkerThread._futuredata.cancel(true);
                        classWorkerThread._ClassWorkerThreadFileManager.cancel();
                    }

                    Toast.makeText(getActivity(), getString(R.string.stopped), Toast.LENGTH_SHORT).show();
                } catch (Exception e) { }
            }

        }

        @Override
        public void onItemLongClick(String button, int position) {

        }
    }

    public void refreshList() {
        try {
            setListShown(false);

            if (syncService != null) {
                // This is the service's own list, not a copy, so the sort below changes the order
                // that later fileManagerThreads.get calls see.
                final ArrayList<DataWorkerThread> dfileMan = syncService.fileManagerThreads;
                // Running workers first, finished ones last
                Collections.sort(dfileMan, new Comparator<DataWorkerThread>() {
                    @Override
                    public int compare(DataWorkerThread o1, DataWorkerThread o2) {
                        // Nonzero only when exactly one worker is done. If o1 is running and o2 is
                        // done, the result is -1, placing o1 first; the reverse gives 1. Equal
                        // states give 0, and Collections.sort is stable, so their existing order
                        // is kept.
                        return (o2._futuredata.isDone()^o1._futuredata.isDone()? (o2._futuredata.isDone()?-1:1):0);
                    }
                });
                int selected = ThemeHelper.getThemeColor(getActivity());
                listAdapter = new WorkerListAdapter(getActivity(), R.layout.list_item_overview_syncprofiles, dfileMan, listener, selected);
                setListAdapter(listAdapter);
            }

            if (refreshTimer!=null) {
                try { refreshTimer.cancel(); } catch (Exception e) { }
            }
            // Runs on the timer's own thread every second after a one-second delay, and posts its
            // check to the UI thread.
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (listAdapter == null || syncService == null) {
                                return;
                            }
                            // A changed count means workers were added or removed, so the list is
                            // rebuilt and re-sorted; otherwise the existing rows are redrawn with
                            // their current state.
                            if (listAdapter.items.size()!=syncService.fileManagerThreads.size()) {
                                refreshList();
                            } else {
                                listAdapter.notifyDataSetChanged();
                            }
                        }
                    });
                }
            }, 1000, 1000);

            // Any exception in the steps above skips this line and leaves the list in its loading
            // state.
            setListShown(true);
        } catch (Exception e) { }
    }
}
