/*
 * Shows the start/stop rules of one sync profile as a list and lets the user add, edit or remove
 * them. The profile and settings arrive as fragment arguments. Add, a tap or the long-press "Edit"
 * entry launch viewSyncProfileTabStartStopPopUp for a result. That launch carries the profile, the
 * settings, a map of every profile's unique id to its name read from the bound serviceAll, and,
 * for edits, the chosen rule. onActivityResult puts the returned rule back into the list and
 * rebuilds the adapter. The service is bound in onActivityCreated and unbound in onDestroy. A host
 * reads the edits back through attachStartStopRules and hasChanges.
 */
package com.seldetra.synchronizeultimate.views.syncprofile;

import android.app.Activity;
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
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;
import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.adapters.StartStopAdapter;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesStartStop;
import com.seldetra.synchronizeultimate.serviceAll;

import java.util.HashMap;
import java.util.Iterator;

public class StartStopRulesFragment extends ListFragment {

    public StartStopRulesFragment() { }

    /**
     * Held but not used by any method in this class.
     */
    com.seldetra.synchronizeultimate.classes.layout.ViewFactory layoutHelper = new com.seldetra.synchronizeultimate.classes.layout.ViewFactory();
    com.seldetra.synchronizeultimate.classes.layout.PickerDialogs wifiHelper = new com.seldetra.synchronizeultimate.classes.layout.PickerDialogs();
    /**
     * Working copy whose general_data_startstop list backs the adapter; it comes from the
     * arguments in onActivityCreated, or is created empty when missing.
     */
    public DataSyncprofiles syncProfiles = null;
    DataSaveSettings saveSettings = null;
    /**
     * Set and cleared only by serviceConnection's callbacks, so it stays null until the
     * asynchronous bind completes.
     */
    serviceAll service = null;
    /**
     * One code serves both add and edit launches, because onActivityResult treats a returned rule
     * the same way in either case.
     */
    int requestCode = 9;
    /**
     * Set by every accepted editor result and every removal, and never reset here, so hasChanges
     * reports any edit made since creation.
     */
    boolean changed = false;

    @Override
    public void onDestroy() {
        try {
            // Binding in onActivityCreated is itself wrapped in a try, so unbinding is guarded the
            // same way in case the bind never happened.
            getActivity().unbindService(serviceConnection);
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    /**
     * Only the rule list reference is assigned, so the given profile and this fragment then share
     * one list object; if syncProfiles is null the exception is swallowed and the argument is
     * returned unchanged.
     */
    public DataSyncprofiles attachStartStopRules(DataSyncprofiles syncprofiles) {
        try {
            syncprofiles.general_data_startstop = syncProfiles.general_data_startstop;
        } catch (Exception e) {
        }
        return syncprofiles;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Results with any other request code are ignored.
            if (requestCode == this.requestCode) {
                // A cancelled editor leaves the list untouched and does not set changed.
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }

                // A null data intent throws here and lands in the outer catch, which shows the
                // same alert as a missing extra.
                DataSyncprofilesStartStop syncProfile = (DataSyncprofilesStartStop) data.getSerializableExtra("_DataSyncprofilesStartStop");
                if (syncProfile == null) {
                    AppUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
                } else {
                    changed = true;

                    // Drop the previous version of an edited rule before adding the returned one
                    for (Iterator<DataSyncprofilesStartStop> iterator = syncProfiles.general_data_startstop.iterator(); iterator.hasNext(); ) {
                        DataSyncprofilesStartStop value = iterator.next();
                        if (value.general_uniqueid.equals(syncProfile.general_uniqueid))
                            iterator.remove();
                    }

                    // The id is regenerated from the list after the old entry was removed, so an
                    // edited rule is stored under whatever generateUniqueIdForStartStops returns
                    // now, not necessarily the id it came back with.
                    syncProfile.general_uniqueid = SettingsStorage.generateUniqueIdForStartStops(syncProfiles.general_data_startstop);

                    // Values below 10 are replaced with one from nextFreeUniqueIntAll over every
                    // profile the service holds. For example, a new rule with 0 gets a fresh
                    // value, while a rule carrying 12 keeps it.
                    if (syncProfile.general_uniqueint < 10)
                        syncProfile.general_uniqueint = SettingsStorage.nextFreeUniqueIntAll(service.syncProfiles);

                    // Appended at the end, so an edited rule moves to the bottom of the list.
                    syncProfiles.general_data_startstop.add(syncProfile);

                    refreshList();
                }
            }
        } catch (Exception ex) {
            AppUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Item id 1 is the id handleMenuItem checks for.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Add").setIcon(com.seldetra.synchronizeultimate.R.drawable.ic_action_new_dark), 5);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            if (getArguments() != null) {
                syncProfiles = (DataSyncprofiles) getArguments().getSerializable("_DataSyncprofiles");
                saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // Falling back to empty objects gives refreshList and the editors a list to work on even
        // without arguments.
        if (syncProfiles == null) syncProfiles = new DataSyncprofiles();
        if (saveSettings == null) saveSettings = new DataSaveSettings();

        setEmptyText("No Start/Stop rules yet");
        setHasOptionsMenu(true);
        // The list stays hidden until refreshList sets an adapter, which ListFragment then uses to
        // show it.
        setListShown(false);

        refreshList();

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showItemMenu(position);
                return true;
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openEditor(position);
            }
        });

        // The connection fills service asynchronously; until it does, the editor launches throw on
        // service.syncProfiles and report the error instead of opening.
        if (service == null) {
            try {
                Intent serviceAll = new Intent(getActivity(), serviceAll.class);
                getActivity().bindService(serviceAll, serviceConnection, Context.BIND_AUTO_CREATE);
            } catch (Exception e) {
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuItem(item.getItemId()))
            return true;
        else
            return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the position in selectedPosition before the launch; any failure, including an index
     * outside the list, is shown as an alert with the exception message.
     */
    public void openEditor(int position) {
        selectedPosition = position;
        try {
            Intent intent = new Intent(getActivity(), viewSyncProfileTabStartStopPopUp.class);
            intent.putExtra("_DataSyncprofiles", syncProfiles);
            intent.putExtra("_DataSaveSettings", saveSettings);

            HashMap<String, String> uniqueids = new HashMap();
            // The map lets the editor show other profiles by name while only their ids are stored.
            for (DataSyncprofiles value : service.syncProfiles)
                uniqueids.put(value.general_uniqueid, value.general_name);
            intent.putExtra("_DataSyncprofiles_Array_Map", uniqueids);

            intent.putExtra("_DataSyncprofilesStartStop", syncProfiles.general_data_startstop.get(selectedPosition));
            startActivityForResult(intent, requestCode);
        } catch (Exception e) {
            AppUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
        }
    }

    public boolean handleMenuItem(int itemId) {
        if (itemId == 1) {
            try {
                // When the host is viewSyncProfile and its hasItemQuota returns true for the
                // current rule count, no editor opens, yet the item still counts as handled.
                if (getActivity() instanceof viewSyncProfile) {
                    if (((viewSyncProfile) getActivity()).activityResultHandler.hasItemQuota(syncProfiles.general_data_startstop.size()))
                        return true;
                }

                Intent intent = new Intent(getActivity(), viewSyncProfileTabStartStopPopUp.class);
                intent.putExtra("_DataSyncprofiles", syncProfiles);
                intent.putExtra("_DataSaveSettings", saveSettings);

                HashMap<String, String> uniqueids = new HashMap();
                for (DataSyncprofiles value : service.syncProfiles)
                    uniqueids.put(value.general_uniqueid, value.general_name);
                intent.putExtra("_DataSyncprofiles_Array_Map", uniqueids);
                startActivityForResult(intent, requestCode);
            } catch (Exception e) {
                // Returning false here lets onOptionsItemSelected fall through to the superclass.
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Shared between openEditor and showItemMenu; the dialog click reads it later, so the row
     * long-pressed is the row edited or removed.
     */
    int selectedPosition = 0;
    /**
     * Order matters: index 0 edits and index 1 removes in the dialog's click handler.
     */
    final String[] itemLabels = new String[]{"Edit", "Remove"};

    public void showItemMenu(int position) {
        selectedPosition = position;

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(itemLabels, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (which == 0) {
                        Intent intent = new Intent(getActivity(), viewSyncProfileTabStartStopPopUp.class);
                        intent.putExtra("_DataSyncprofiles", syncProfiles);
                        intent.putExtra("_DataSaveSettings", saveSettings);

                        HashMap<String, String> uniqueids = new HashMap();
                        for (DataSyncprofiles value : service.syncProfiles)
                            uniqueids.put(value.general_uniqueid, value.general_name);
                        intent.putExtra("_DataSyncprofiles_Array_Map", uniqueids);

                        intent.putExtra("_DataSyncprofilesStartStop", syncProfiles.general_data_startstop.get(selectedPosition));
                        startActivityForResult(intent, requestCode);
                    } else if (which == 1) {
                        changed = true;
                        // Removal by index is applied at once, without a confirmation step.
                        syncProfiles.general_data_startstop.remove(selectedPosition);
                        refreshList();
                    }
                } catch (Exception e) {
                    AppUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
                }
            }
        });
        builder.create().show();

    }

    /**
     * The cast to LocalBinder only works when the service runs in this process and returns that
     * binder type.
     */
    ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName arg0, IBinder arg1) {
            com.seldetra.synchronizeultimate.LocalBinder binder = (com.seldetra.synchronizeultimate.LocalBinder) arg1;
            service = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            service = null;
        }
    };

    /**
     * Always false.
     */
    public boolean isLocked() {
        return false;
    }

    /**
     * Reports only the changed flag; the try cannot catch anything here.
     */
    public boolean hasChanges() {
        try {
            if (changed)
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * A new adapter is built from the current list on every call, so each add, edit or removal
     * redraws the whole list with the current theme color.
     */
    public void refreshList() {
        int color = ThemeHelper.getThemeColor(getActivity());
        setListAdapter(new StartStopAdapter(getActivity(), com.seldetra.synchronizeultimate.R.layout.list_item1, syncProfiles.general_data_startstop, color));
    }

}
