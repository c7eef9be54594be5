/*
 * Lists the run conditions of a sync profile and edits them through a separate popup activity.
 * onActivityCreated loads the profile and save settings from the fragment arguments, then wires
 * taps to editing, long presses to an Edit/Remove menu, and the Add menu item to a popup for a new
 * condition. Each popup is started with one request code, and onActivityResult merges the returned
 * condition into the profile's condition list before rebuilding the adapter. Callers read the
 * outcome through copyConditionsInto and hasChanges.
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
import com.seldetra.synchronizeultimate.adapters.ConditionListAdapter;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesCondition;

import java.util.Iterator;

public class RunConditionsFragment extends ListFragment {

    ViewFactory layoutBuilder = new ViewFactory();
    PickerDialogs pickerDialogs = new PickerDialogs();

    DataSyncprofiles syncProfiles = null;
    DataSaveSettings saveSettings = null;
    /**
     * Request code for each popup started here; results with any other code are ignored. The
     * onActivityResult parameter of the same name shadows this field, which is why that method
     * reads this.requestCode.
     */
    int requestCode = 9;

    /**
     * Set when a condition is removed or a popup returns one; nothing here resets it.
     */
    boolean changed = false;
    String itemActions[] = {"Edit", "Remove"};
    /**
     * Row index remembered for the Edit/Remove dialog, whose click handler runs after showItemMenu
     * returns.
     */
    int selectedPosition = 0;

    public RunConditionsFragment() {
        super();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    // The information you'll use to copy info to the settings, before saving the profile.
    public DataSyncprofiles copyConditionsInto(DataSyncprofiles profile) {
        try {
            // Assigns the list reference itself, so both profiles share one condition list
            // afterwards.
            profile.general_data_conditions = syncProfiles.general_data_conditions;
        } catch (Exception e) { }
        return profile;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            if (requestCode != this.requestCode)
                return;

            // A cancelled popup returns early without setting changed.
            if (resultCode == Activity.RESULT_CANCELED)
                return;

            // A result without a condition shows an error and also leaves changed unset.
            DataSyncprofilesCondition rule = (DataSyncprofilesCondition)data.getSerializableExtra("_DataSyncprofilesCondition");
            if (rule == null) {
                AppUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
                return;
            }

            changed = true;
            // if an existing one, delete old one first
            Iterator<DataSyncprofilesCondition> iterator = syncProfiles.general_data_conditions.iterator();
            // Removes any stored condition with the returned id, then assigns a new id from
            // SettingsStorage and appends. For ids [x, y] with x returned, the list becomes [y, x]
            // with x under its new id, so an edited condition moves to the end.
            while (iterator.hasNext()) {
                if (iterator.next().general_uniqueid.equals(rule.general_uniqueid))
                    iterator.remove();
            }

            rule.general_uniqueid = SettingsStorage.generateUniqueIdForConditions(syncProfiles.general_data_conditions);
            syncProfiles.general_data_conditions.add(rule);
            refreshList();
        } catch (Exception e) {
            AppUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Adds the Add action with id 1, matching the case in handleMenuItem.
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

        setEmptyText("No run conditions yet");
        setHasOptionsMenu(true);
        // Hides the list until refreshList sets the first adapter, at which point ListFragment
        // shows it.
        setListShown(false);

        refreshList();


        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long id) {
                // Returning true consumes the long press, so the click listener below does not
                // also fire.
                showItemMenu(position);
                return(true);
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
                editCondition(position);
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
     * Opens the popup with the profile, the save settings and the condition at the position; a bad
     * index throws and shows an error alert.
     */
    public void editCondition(int position){
        selectedPosition = position;
        try {
            Intent intent1 = new Intent(getActivity(), viewSyncProfileTabConditionPopUp.class);
            intent1.putExtra("_DataSyncprofiles", syncProfiles);
            intent1.putExtra("_DataSaveSettings", saveSettings);
            intent1.putExtra("_DataSyncprofilesCondition", syncProfiles.general_data_conditions.get(selectedPosition));
            startActivityForResult(intent1, requestCode);
        } catch (Exception e) {
            AppUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
        }
    }

    /**
     * Returns true when the item is consumed. For id 1, a viewSyncProfile host whose hasItemQuota
     * returns true for the current count consumes the item without opening the popup; otherwise
     * the popup opens with no condition extra. An exception returns false, sending the item to the
     * superclass.
     */
    public boolean handleMenuItem(int id) {
        switch (id) {
            case 1:
                try {
                    if (getActivity() instanceof viewSyncProfile) {
                        String test = "2:" + syncProfiles.general_data_conditions.size();
                        if (((viewSyncProfile) getActivity()).activityResultHandler.hasItemQuota(syncProfiles.general_data_conditions.size()))
                            return true;
                    }

                    Intent intent1 = new Intent(getActivity(), viewSyncProfileTabConditionPopUp.class);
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
                    // Edit opens the condition at selectedPosition like editCondition; Remove
                    // deletes that index and redraws the list.
                    if (which == 0){
                        Intent intent1 = new Intent(getActivity(), viewSyncProfileTabConditionPopUp.class);
                        intent1.putExtra("_DataSyncprofiles", syncProfiles);
                        intent1.putExtra("_DataSaveSettings", saveSettings);
                        intent1.putExtra("_DataSyncprofilesCondition", syncProfiles.general_data_conditions.get(selectedPosition));
                        startActivityForResult(intent1, requestCode);
                    } else if (which == 1){
                        changed = true;
                        syncProfiles.general_data_conditions.remove(selectedPosition);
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
     * Always false; conditions cannot be reordered here.
     */
    public boolean canReorder() {
        return false;
    }

    // Whether this tab has unsaved changes.
    public boolean hasChanges() {
        // Reports only the changed flag, so an unchanged condition returned from the popup still
        // counts as a change.
        try {
            if (changed)
                return true;
        } catch (Exception e) { }
        return false;
    }

    /**
     * Replaces the adapter with a new one over the live condition list and the current theme
     * color.
     */
    public void refreshList(){
        final int color = ThemeHelper.getThemeColor(getActivity());
        setListAdapter(new ConditionListAdapter(getActivity(), R.layout.list_item1, syncProfiles.general_data_conditions, color));
    }
}
