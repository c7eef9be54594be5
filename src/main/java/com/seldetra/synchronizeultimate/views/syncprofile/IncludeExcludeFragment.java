/*
 * Lists the include/exclude rules of a sync profile and edits them through a separate popup
 * activity. onActivityCreated loads the profile and save settings from the fragment arguments,
 * then wires taps to editing, long presses to an Edit/Remove menu, and the Add menu item to a
 * popup for a new rule. Each popup is started with the same request code, and onActivityResult
 * merges the returned rule into the profile's rule list and rebuilds the adapter. Callers read the
 * outcome through copyInclexclInto and hasChanges.
 */
package com.seldetra.synchronizeultimate.views.syncprofile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import androidx.fragment.app.ListFragment;
import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.adapters.InclexclListAdapter;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesInclexcl;

import java.util.Iterator;

public class IncludeExcludeFragment extends ListFragment {

    ViewFactory layoutBuilder = new ViewFactory();
    PickerDialogs pickerDialogs = new PickerDialogs();

    DataSyncprofiles syncProfiles = null;
    DataSaveSettings saveSettings = null;
    /**
     * Request code for each popup started here; onActivityResult ignores results carrying any
     * other code. Its parameter of the same name shadows this field, hence this.requestCode there.
     */
    int requestCode = 19;

    /**
     * Set when a rule is removed or a popup returns a rule. No code here clears it, so hasChanges
     * stays true afterwards.
     */
    boolean changed = false;
    String itemActions[] = {"Edit", "Remove"};
    /**
     * Index of the row last tapped or long-pressed, read again by the menu's click handler after
     * the dialog is shown.
     */
    int selectedPosition = 0;

    public IncludeExcludeFragment() {
        super();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // The information you'll use to copy info to the settings, before saving the profile.
    public DataSyncprofiles copyInclexclInto(DataSyncprofiles profile) {
        try {
            // Hands over the same list object, not a copy, so the target profile and this fragment
            // then share one list.
            profile.general_data_inclexcl = syncProfiles.general_data_inclexcl;
        } catch (Exception e) { }
        return profile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode != this.requestCode)
                return;

            // A cancelled popup leaves the list unchanged and does not set changed.
            if (resultCode == Activity.RESULT_CANCELED)
                return;

            // A result without a rule shows an error and also leaves changed unset.
            DataSyncprofilesInclexcl rule = (DataSyncprofilesInclexcl)data.getSerializableExtra("_DataSyncprofilesInclexcl");
            if (rule == null) {
                AppUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
                return;
            }

            changed = true;
            // if an existing one, delete old one first
            Iterator<DataSyncprofilesInclexcl> iterator = syncProfiles.general_data_inclexcl.iterator();
            // Any stored rule with the returned rule's id is removed first; the rule then gets a
            // new id from SettingsStorage and is appended. For ids [a, b, c] with b returned, the
            // list becomes [a, c, b] with b under its new id, so an edited rule moves to the end.
            while (iterator.hasNext()) {
                if (iterator.next().general_uniqueid.equals(rule.general_uniqueid))
                    iterator.remove();
            }

            rule.general_uniqueid = SettingsStorage.generateUniqueIdForInclexcls(syncProfiles.general_data_inclexcl);
            syncProfiles.general_data_inclexcl.add(rule);
            refreshList();
        } catch (Exception e) {
            AppUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the Add action with id 1, the id handleMenuItem checks for.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Add").setIcon(R.drawable.ic_action_new_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        try {
            if (getArguments()!=null) {
                syncProfiles = (DataSyncprofiles) getArguments().getSerializable("_DataSyncprofiles");
                saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) { }

        if (syncProfiles==null) {
            syncProfiles = new DataSyncprofiles();
        }
        if (saveSettings==null) {
            saveSettings = new DataSaveSettings();
        }

        setEmptyText("No Include/Exclude rules yet");
        setHasOptionsMenu(true);
        // Hides the list at first; the refreshList call below sets an adapter, which makes
        // ListFragment show the list again.
        setListShown(false);

        refreshList();


        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            // Returning true consumes the long press, so the item click handler below does not
            // also run.
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
                showItemMenu(position);
                return(true);
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                editRule(position);
            }
        });


    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuItem(item.getItemId()))
            return true;

        return super.onOptionsItemSelected(item);
    }

    /**
     * Opens the popup with the profile, the save settings and the rule at the position. An
     * out-of-range position throws, and the catch shows an error alert.
     */
    public void editRule(int position){
        selectedPosition = position;
        try {
            Intent intent1 = new Intent(getActivity(), viewSyncProfileTabInclexclPopUp.class);
            intent1.putExtra("_DataSyncprofiles", syncProfiles);
            intent1.putExtra("_DataSaveSettings", saveSettings);
            intent1.putExtra("_DataSyncprofilesInclexcl", syncProfiles.general_data_inclexcl.get(selectedPosition));
            startActivityForResult(intent1, requestCode);
        } catch (Exception e) {
            AppUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
        }
    }

    /**
     * Returns true when the item is consumed. For id 1, if the host is viewSyncProfile and its
     * hasItemQuota returns true for the current rule count, the item is consumed without opening
     * the popup. Otherwise the popup opens without a rule extra. An exception returns false, so
     * onOptionsItemSelected passes the item to the superclass.
     */
    public boolean handleMenuItem(int id) {
        switch (id) {
            case 1:
                try {
                    if (getActivity() instanceof viewSyncProfile) {
                        if (((viewSyncProfile) getActivity()).activityResultHandler.hasItemQuota(syncProfiles.general_data_inclexcl.size()))
                            return true;
                    }
                    Intent intent1 = new Intent(getActivity(), viewSyncProfileTabInclexclPopUp.class);
                    intent1.putExtra("_DataSyncprofiles", syncProfiles);
                    intent1.putExtra("_DataSaveSettings", saveSettings);
                    startActivityForResult(intent1, requestCode);
                    return true;
                } catch (Exception e) {
                    return false;
                }
            default:
                break;
        }
        return false;
    }

    public void showItemMenu(int position) {
        selectedPosition = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(itemActions, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    // Choice 0 opens the rule at selectedPosition as editRule does; choice 1
                    // removes that index from the list and redraws it.
                    if (which == 0){
                        Intent intent1 = new Intent(getActivity(), viewSyncProfileTabInclexclPopUp.class);
                        intent1.putExtra("_DataSyncprofiles", syncProfiles);
                        intent1.putExtra("_DataSaveSettings", saveSettings);
                        intent1.putExtra("_DataSyncprofilesInclexcl", syncProfiles.general_data_inclexcl.get(selectedPosition));
                        startActivityForResult(intent1, requestCode);
                    } else if (which == 1){
                        changed = true;
                        syncProfiles.general_data_inclexcl.remove(selectedPosition);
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
     * Always false; reordering is not offered for this list.
     */
    public boolean canReorder() {
        return false;
    }

    // Whether this tab has unsaved changes.
    public boolean hasChanges() {
        // Reflects only the changed flag, so a popup that returns a rule with identical values
        // still counts as a change.
        try {
            if (changed)
                return true;
        } catch (Exception e) { }
        return false;
    }

    /**
     * Builds a new adapter over the live rule list, tinted with the theme color; each change is
     * shown by replacing the adapter.
     */
    public void refreshList(){
        final int color = ThemeHelper.getThemeColor(getActivity());
        setListAdapter(new InclexclListAdapter(getActivity(), R.layout.list_item1, syncProfiles.general_data_inclexcl, color));
    }
}
