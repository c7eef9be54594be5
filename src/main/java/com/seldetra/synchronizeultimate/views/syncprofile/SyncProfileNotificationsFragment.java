/*
 * Shows a sync profile's notification rules as a list and opens
 * viewSyncProfileTabNotificationPopUp to add or edit them. The profile and settings come from the
 * fragment arguments, and new empty objects are used if they are missing. Tapping a row edits that
 * rule, a long press offers Edit or Remove, and the Add menu item opens the popup with no rule.
 * Every popup result comes back through onActivityResult, goes into the shared rule list, and
 * causes the list to be rebuilt. The host reads the outcome through copyNotifications and
 * hasChanges.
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
import com.seldetra.synchronizeultimate.adapters.NotificationListAdapter;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.SettingsStorage;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesNotification;

import java.util.Iterator;

public class SyncProfileNotificationsFragment extends ListFragment {

    /*
    This fragment is for the notification rules tab on the syncprofile activity.
    Rules are added and edited through: viewSyncProfileTabNotificationPopUp
    */

    ViewFactory viewFactory = new ViewFactory();
    PickerDialogs pickerDialogs = new PickerDialogs();

    DataSyncprofiles syncProfiles = null;
    DataSaveSettings saveSettings = null;

    /**
     * All three launch paths use this code, and onActivityResult ignores results carrying any
     * other code.
     */
    int requestCode = 19;
    /**
     * Set on any accepted result or removal and never cleared here, so once set, hasChanges keeps
     * reporting true.
     */
    boolean changed = false;

    String[] menuItems = new String[]{"Edit", "Remove"};
    /**
     * Index of the row last tapped or long-pressed. The Edit and Remove handlers read this field,
     * not the dialog's position parameter.
     */
    int selectedPosition = 0;

    public SyncProfileNotificationsFragment() {
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Assigns this fragment's list reference to the given profile, so both objects then share one
     * list. If the argument is null, the exception is swallowed and null is returned.
     */
    public DataSyncprofiles copyNotifications(DataSyncprofiles syncProfiles) {
        try {
            syncProfiles.general_data_notifications = this.syncProfiles.general_data_notifications;
        } catch (Exception e) {
        }
        return syncProfiles;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        try {
            if (requestCode == this.requestCode) {

                // A cancelled popup returns before changed is set, so backing out leaves no
                // pending change.
                if (resultCode == Activity.RESULT_CANCELED) {
                    return;
                }

                // A null intent throws here and the outer catch shows the alert.
                DataSyncprofilesNotification _DataSyncprofilesNotification = (DataSyncprofilesNotification) intent.getSerializableExtra("_DataSyncprofilesNotification");
                if (_DataSyncprofilesNotification == null) {
                    AppUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
                    return;
                }

                changed = true;
                // Removing through the iterator avoids a ConcurrentModificationException. Every
                // entry whose id matches the returned rule is dropped, so an edited rule replaces
                // its old copy instead of being duplicated.
                for (Iterator<DataSyncprofilesNotification> iterator = syncProfiles.general_data_notifications.iterator(); iterator.hasNext(); ) {
                    DataSyncprofilesNotification namep2 = iterator.next();
                    if (namep2.general_uniqueid.equals(_DataSyncprofilesNotification.general_uniqueid)) {
                        iterator.remove();
                    }
                }
                // The id is generated only after the old copy is removed. Both new and edited
                // rules get a fresh id and are appended, so an edited rule moves to the end of the
                // list.
                _DataSyncprofilesNotification.general_uniqueid = SettingsStorage.generateUniqueIdForNotifications(syncProfiles.general_data_notifications);
                syncProfiles.general_data_notifications.add(_DataSyncprofilesNotification);

                refreshList();
            }
        } catch (Exception e) {
            AppUtils.showAlert(getActivity(), "Error", "Something went wrong receiving the data, please try again.");
        }
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Id 1 is the value handleMenuAction checks for. The flag 5 combines
        // SHOW_AS_ACTION_IF_ROOM (1) and SHOW_AS_ACTION_WITH_TEXT (4).
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Add").setIcon(R.drawable.ic_action_new_dark), 5);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Any failure while reading the arguments, such as a bad cast, is ignored, and the null
        // checks below supply empty defaults.
        try {
            //get the data from the arguments
            if (getArguments() != null) {
                syncProfiles = (DataSyncprofiles) getArguments().getSerializable("_DataSyncprofiles");
                saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        if (syncProfiles == null) {
            syncProfiles = new DataSyncprofiles();
        }
        if (saveSettings == null) {
            saveSettings = new DataSaveSettings();
        }

        setEmptyText("No notification rules yet");
        setHasOptionsMenu(true);
        // The list starts hidden, and the first adapter set in refreshList lets ListFragment
        // reveal it.
        setListShown(false);

        refreshList();

        getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                showItemMenu(position);
                // Returning true consumes the long press, so the item click listener does not also
                // open the rule.
                return true;
            }
        });

        getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openNotification(position);
            }
        });
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (handleMenuAction(item.getItemId())) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    public void openNotification(int position) {
        selectedPosition = position;
        try {
            Intent i = new Intent(getActivity(), viewSyncProfileTabNotificationPopUp.class);
            i.putExtra("_DataSyncprofiles", syncProfiles);
            i.putExtra("_DataSaveSettings", saveSettings);
            // If the position is out of range, get throws and the catch shows the message instead
            // of launching.
            i.putExtra("_DataSyncprofilesNotification", syncProfiles.general_data_notifications.get(selectedPosition));
            startActivityForResult(i, requestCode);
        } catch (Exception e) {
            AppUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
        }
    }


    public boolean handleMenuAction(int action) {
        if (action == 1) {
            try {
                // When the host is viewSyncProfile and hasItemQuota returns true for the current
                // rule count, the Add action is consumed without opening the popup.
                if(getActivity() instanceof viewSyncProfile && ((viewSyncProfile)getActivity()).activityResultHandler.hasItemQuota(syncProfiles.general_data_notifications.size())) {
                    return true;
                }

                Intent i = new Intent(getActivity(), viewSyncProfileTabNotificationPopUp.class);
                i.putExtra("_DataSyncprofiles", syncProfiles);
                i.putExtra("_DataSaveSettings", saveSettings);
                startActivityForResult(i, requestCode);
            } catch (Exception e) {
                // Returning false on failure lets onOptionsItemSelected fall through to the
                // superclass.
                return false;
            }
            return true;
        }

        return false;
    }


    public void showItemMenu(final int position) {
        selectedPosition = position;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setItems(menuItems, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    if (which == 0) {
                        Intent i = new Intent(getActivity(), viewSyncProfileTabNotificationPopUp.class);
                        i.putExtra("_DataSyncprofiles", syncProfiles);
                        i.putExtra("_DataSaveSettings", saveSettings);
                        i.putExtra("_DataSyncprofilesNotification", syncProfiles.general_data_notifications.get(selectedPosition));
                        startActivityForResult(i, requestCode);
                    }
                    else if (which == 1) {
                        // Index-based removal. After a removal, positions in the list shift, which
                        // is why selectedPosition is set again on every tap.
                        changed = true;
                        syncProfiles.general_data_notifications.remove(selectedPosition);
                        refreshList();
                    }
                } catch (Exception e) {
                    AppUtils.showAlert(getActivity(), "Error", "An error occured: " + e.getMessage());
                }
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }


    /**
     * Always false, so this tab never blocks saving.
     */
    public boolean isSaveDisabled() {
        return false;
    }

    /**
     * Reports the changed flag.
     */
    public boolean hasChanges() {
        try {
            if(changed == true) { return true; }
        } catch(Exception e) {}
        return false;
    }


    public void refreshList() {
        int themeColor = ThemeHelper.getThemeColor(getActivity());
        // A new adapter is built on every call over the live rule list, so additions and removals
        // made directly on that list appear only after this runs.
        setListAdapter (new NotificationListAdapter(getActivity(), R.layout.list_item1, syncProfiles.general_data_notifications, themeColor));
    }

}
