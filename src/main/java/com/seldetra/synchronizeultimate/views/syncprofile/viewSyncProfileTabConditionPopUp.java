/*
 * Edits one sync condition in a form built in code. The condition holds an allow/disallow type,
 * one of ten rules, a WiFi SSID or BSSID, a number of seconds for the time rules and a force-stop
 * flag. onCreate reads the profile, settings and condition from intent extras, then builds
 * sections whose visibility follows the chosen rule and type. Save copies the widgets back into
 * the condition and returns it as "_DataSyncprofilesCondition" with RESULT_OK. Back and Up both go
 * through confirmClose, which compares the widgets with the stored values before leaving. "Select
 * network" checks coarse location permission, shows scanned networks through PickerDialogs and
 * writes the chosen SSID or BSSID into the text field.
 */
package com.seldetra.synchronizeultimate.views.syncprofile;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.app.ActivityCompat;
import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesCondition;

/**
 * Launched for a result; it returns either RESULT_OK with the edited condition or RESULT_CANCELED
 * with no data.
 */
public class viewSyncProfileTabConditionPopUp extends AppCompatActivity {

    public viewSyncProfileTabConditionPopUp() {
    }

    @Override
    public void onBackPressed() {
        // Routes hardware back through the same unsaved-changes check as the Up button.
        confirmClose();
    }

    /**
     * These three section containers are created in onCreate before the build methods run, because
     * those methods fill them and updateVisibility and the type listener toggle them.
     */
    LinearLayout advancedLayout;
    LinearLayout wifiLayout;
    LinearLayout syncTimeLayout;

    Spinner typeSpinner;
    Spinner ruleSpinner;
    CheckBox forceStopCheckBox;
    EditText wifiNetworkEdit;
    EditText lastSyncEdit;

    LinearLayout contentLayout;

    com.seldetra.synchronizeultimate.classes.layout.ViewFactory layoutHelper = new com.seldetra.synchronizeultimate.classes.layout.ViewFactory();
    com.seldetra.synchronizeultimate.classes.layout.PickerDialogs wifiHelper = new com.seldetra.synchronizeultimate.classes.layout.PickerDialogs();
    DataSyncprofiles syncProfiles = null;
    DataSaveSettings saveSettings = null;
    /**
     * The condition being edited; saveCondition writes into this object itself and then sends it
     * back.
     */
    DataSyncprofilesCondition condition = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            if (getIntent().getExtras() != null) {
                syncProfiles = (DataSyncprofiles) getIntent().getExtras().getSerializable("_DataSyncprofiles");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");

                condition = (DataSyncprofilesCondition) getIntent().getExtras().getSerializable("_DataSyncprofilesCondition");
            }
        } catch (Exception e) {
        }

        if (syncProfiles == null) syncProfiles = new DataSyncprofiles();
        if (saveSettings == null) saveSettings = new DataSaveSettings();

        // A new condition starts with the profile's sync type copied onto it.
        if (condition == null) {
            condition = new DataSyncprofilesCondition();
            condition.general_synctype = syncProfiles.general_synctype;
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(viewSyncProfileTabConditionPopUp.this) + "Add Condition");

        LinearLayout outerRootLayout = layoutHelper.createVerticalLayout(this);

        ScrollView scrollView = layoutHelper.createScrollView(this);
        contentLayout = layoutHelper.createVerticalLayout(this);
        scrollView.addView(contentLayout);
        outerRootLayout.addView(scrollView);

        contentLayout.setPadding(AppUtils.dpToPx(viewSyncProfileTabConditionPopUp.this, 10), 0, AppUtils.dpToPx(viewSyncProfileTabConditionPopUp.this, 10), 0);

        // These two layouts are created but never attached
        View spacer1 = layoutHelper.createVerticalLayout(viewSyncProfileTabConditionPopUp.this);
        layoutHelper.createVerticalLayout(viewSyncProfileTabConditionPopUp.this);

        // Must exist before the build calls below, which add children to them and attach them to
        // contentLayout.
        advancedLayout = layoutHelper.createVerticalLayout(viewSyncProfileTabConditionPopUp.this);
        wifiLayout = layoutHelper.createVerticalLayout(viewSyncProfileTabConditionPopUp.this);
        syncTimeLayout = layoutHelper. createVerticalLayout(viewSyncProfileTabConditionPopUp.this);

        // Call order sets the on-screen order of sections. buildAdvancedSection must come after
        // buildTypeSection because it reads typeSpinner's selection to decide its own visibility.
        buildTypeSection();
        buildRuleSection();
        buildWifiSection();
        buildLastSyncSection();
        buildAdvancedSection();

        // Initial visibility is applied directly here, since the wifi and time sections are built
        // hidden and the rule listener ignores its first callback.
        updateVisibility(condition.general_rule);

        setContentView(outerRootLayout);


    }

    @Override
   public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is the id onOptionsItemSelected treats as Save.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == 1) {
            // validateInput returns true on an error, so saving happens only when it returns
            // false; otherwise its alert stays up and the activity stays open.
            if (!validateInput())
                saveCondition();
        } else if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Returns true when input is invalid. Only the section currently on screen is checked, using
     * isShown, so a hidden WiFi field may be empty.
     */
    public boolean validateInput() {
        try {
            if (wifiLayout.isShown()) {
                String toSave = wifiNetworkEdit.getText().toString().trim();
                if (toSave.equals("")) {
                    AppUtils.showAlert(viewSyncProfileTabConditionPopUp.this, "Error", "Please enter a WIFI SSID or BSSID.");
                    return true;
                }
            } else if (syncTimeLayout.isShown()) {
                // Only emptiness is checked here; text that fails to parse is handled in
                // saveCondition by keeping the stored value.
                if (lastSyncEdit.getText().toString().equals("")) {
                    AppUtils.showAlert(viewSyncProfileTabConditionPopUp.this, "Error", "You need to fill in a value.");
                    return true;
                }
            }
        } catch (Exception ex) {
            AppUtils.showAlert(viewSyncProfileTabConditionPopUp.this, "Error", "An error occured during the validation: " + ex.getMessage());
            return true;
        }
        return false;
    }

    /**
     * A seconds text that fails to parse falls back to the stored value and so does not count as a
     * change. Any exception returns false, which lets confirmClose close without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            long tmpLongInt = condition.general_lastsync_time;
            try {
                // For example, with 60 stored, the text "120" gives 120 and counts as a change,
                // while text that cannot be parsed keeps 60 and does not.
                tmpLongInt = Long.parseLong(lastSyncEdit.getText().toString());
            } catch (Exception e) {}

            // Spinner positions map into the value arrays, so the comparison is against stored
            // strings; a stored null type or rule never equals a value and counts as a change.
            if (!typeValues[typeSpinner.getSelectedItemPosition()].equals(condition.general_type))
                return true;
            else if (!ruleValues[ruleSpinner.getSelectedItemPosition()].equals(condition.general_rule))
                return true;
            else if (!wifiNetworkEdit.getText().toString().trim().equals(condition.general_wifi_wifinetwork))
                return true;
            else if (forceStopCheckBox.isChecked() != condition._advanced_forcestop)
                return true;
            else if (tmpLongInt != condition.general_lastsync_time)
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Copies every field back regardless of which section is visible, so a WiFi network typed
     * earlier is kept even under a power rule.
     */
    public void saveCondition() {
        try {
            long tmpLongInt = condition.general_lastsync_time;
            try {
                tmpLongInt = Long.parseLong(lastSyncEdit.getText().toString());
            } catch (Exception e) {}

            condition.general_type = typeValues[typeSpinner.getSelectedItemPosition()];
            condition.general_rule = ruleValues[ruleSpinner.getSelectedItemPosition()];
            condition.general_wifi_wifinetwork = wifiNetworkEdit.getText().toString().trim();
            condition._advanced_forcestop = forceStopCheckBox.isChecked();
            condition.general_lastsync_time = tmpLongInt;

            Intent intent = new Intent();
            intent.putExtra("_DataSyncprofilesCondition", condition);
            // Any exception before here skips setResult and finish and leaves the activity open
            // behind the alert.
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception ex) {
            AppUtils.showAlert(viewSyncProfileTabConditionPopUp.this, "Error", "An error occured during the saving: " + ex.getMessage());
        }
    }

    /**
     * Save re-runs validation, and invalid input leaves the activity open. Disregard returns
     * RESULT_CANCELED. Because the dialog is cancelable, dismissing it keeps the editor open.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(viewSyncProfileTabConditionPopUp.this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!validateInput())
                                saveCondition();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    }).setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Built after the type spinner exists; the force-stop option is hidden while the type is
     * "allowrunning", the same rule the type listener applies later.
     */
    public void buildAdvancedSection() {
        advancedLayout.addView(layoutHelper.createSpacerTextView(viewSyncProfileTabConditionPopUp.this));
        advancedLayout.addView(layoutHelper.createSeparatorTextView(viewSyncProfileTabConditionPopUp.this, "Advanced"));

        forceStopCheckBox = layoutHelper.createCheckBox(viewSyncProfileTabConditionPopUp.this, "Force stop if this rule is applied and the synchronization is already running.", condition._advanced_forcestop);
        advancedLayout.addView(forceStopCheckBox);

        contentLayout.addView(advancedLayout);

        if (typeValues[typeSpinner.getSelectedItemPosition()].equals("allowrunning"))
            advancedLayout.setVisibility(View.GONE);
        else
            advancedLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Paired by index with ruleValues: the spinner shows these labels and its position picks the
     * stored value, so both arrays must keep the same order and length.
     */
    public static final String[] ruleLabels = {"WIFI connected", "WIFI disconnected", "WIFI network connected", "WIFI network disconnected", "Power connected", "Power disconnected", "Sync started less than", "Sync stopped less than", "Sync started more than", "Sync stopped more than"};
    public static final String[] ruleValues = {"wifi_connected", "wifi_disconnected", "wifi_network_connected", "wifi_network_disconnected", "power_connected", "power_disconnected", "sync_last_started_less", "sync_last_stopped_less", "sync_last_started_more", "sync_last_stopped_more"};

    /**
     * Counts the rule spinner's callbacks so the listener can skip its first one.
     */
    int ruleSkipFirst = 0;

    public void buildRuleSection() {
        contentLayout.addView(layoutHelper.createSpacerTextView(viewSyncProfileTabConditionPopUp.this));
        contentLayout.addView(layoutHelper.createSeparatorTextView(viewSyncProfileTabConditionPopUp.this, "Rule"));

        ruleSpinner = layoutHelper.createSpinner(viewSyncProfileTabConditionPopUp.this, ruleLabels);
        contentLayout.addView(ruleSpinner);

        ruleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // The first callback comes from the initial setup, not from the user
                if (ruleSkipFirst == 0) {
                    ruleSkipFirst++;
                    return;
                }

                // After the first callback, each user choice re-applies section visibility for the
                // newly picked rule.
                updateVisibility(ruleValues[position]);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Selects the spinner entry matching the stored rule; with no match the spinner stays at
        // its first entry, "WIFI connected".
        for (int i = 0; i < ruleValues.length; i++) {
            if (ruleValues[i].equals(condition.general_rule)) {
                ruleSpinner.setSelection(i);
                break;
            }
        }
    }

    /**
     * Seeded with the stored seconds and built hidden; updateVisibility shows it only for the four
     * sync-time rules.
     */
    public void buildLastSyncSection() {
        syncTimeLayout.addView(layoutHelper.createSpacerTextView(viewSyncProfileTabConditionPopUp.this));
        syncTimeLayout.addView(layoutHelper.createTextView(viewSyncProfileTabConditionPopUp.this, "Seconds"));

        // Passes 0 and 1000000000000f to createFloatEditText along with the stored seconds as the
        // field's starting value.
        lastSyncEdit = layoutHelper.createFloatEditText(viewSyncProfileTabConditionPopUp.this, condition.general_lastsync_time, 0, 1000000000000f);
        syncTimeLayout.addView(lastSyncEdit);

        syncTimeLayout.setVisibility(View.GONE);
        contentLayout.addView(syncTimeLayout);
    }

    public void buildWifiSection() {
        wifiLayout.addView(layoutHelper.createSpacerTextView(viewSyncProfileTabConditionPopUp.this));
        wifiLayout.addView(layoutHelper.createTextView(viewSyncProfileTabConditionPopUp.this, "Fill in the WIFI BSSID or SSID."));

        // The inflated row holds EditText01 for the network text and Button01, which opens the
        // network picker.
        View editTextView = LayoutInflater.from(this).inflate(R.layout.part_edittextbutton1, wifiLayout, false);
        wifiNetworkEdit = (EditText) editTextView.findViewById(R.id.EditText01);
        wifiNetworkEdit.setText(condition.general_wifi_wifinetwork);
        ((Button) editTextView.findViewById(R.id.Button01)).setText("Select network");
        ((Button) editTextView.findViewById(R.id.Button01)).setOnClickListener(new WifiSelectClickListener());
        wifiLayout.addView(editTextView);
        wifiLayout.setVisibility(View.GONE);
        contentLayout.addView(wifiLayout);
    }

    /**
     * Hides both optional sections, then shows at most one. For example, "sync_last_stopped_more"
     * shows the seconds field, "wifi_network_connected" shows the WiFi field and "power_connected"
     * shows neither.
     */
    public void updateVisibility(String ruleValue) {
        wifiLayout.setVisibility(View.GONE);
        syncTimeLayout.setVisibility(View.GONE);

        if (ruleValue.equals("wifi_network_connected") || ruleValue.equals("wifi_network_disconnected"))
            wifiLayout.setVisibility(View.VISIBLE);
        else if (ruleValue.equals("sync_last_started_less") || ruleValue.equals("sync_last_started_more") || ruleValue.equals("sync_last_stopped_less") || ruleValue.equals("sync_last_stopped_more"))
            syncTimeLayout.setVisibility(View.VISIBLE);
    }


    /**
     * Filled in buildTypeSection and read by index from both spinners' positions, so they are null
     * until that method runs.
     */
    String[] typeLabels;
    String[] typeValues;

    int typeSkipFirst = 0;

    public void buildTypeSection() {
        typeLabels = new String[]{"Disallow running", "Allow running"};
        typeValues = new String[]{"disallowrunning", "allowrunning"};

        contentLayout.addView(layoutHelper.createSeparatorTextView(viewSyncProfileTabConditionPopUp.this, "Type"));

        typeSpinner = layoutHelper. createSpinner(viewSyncProfileTabConditionPopUp.this, typeLabels);
        contentLayout.addView(typeSpinner);

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                // The first callback comes from the initial setup, not from the user
                if (typeSkipFirst == 0) {
                    typeSkipFirst++;
                    return;
                }

                // After the first callback, the advanced section follows the type: hidden for
                // allow running, shown for disallow running.
                if (typeValues[position].equals("allowrunning"))
                    advancedLayout.setVisibility(View.GONE);
                else
                    advancedLayout.setVisibility(View.VISIBLE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        // Selects the stored type; with no match the first entry, "Disallow running", stays
        // selected.
        for (int i = 0; i < typeValues.length; i++) {
            if (typeValues[i].equals(condition.general_type)) {
                typeSpinner.setSelection(i);
                break;
            }
        }
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // 19 is the request code used in checkLocationPermission. If the permission is denied,
            // nothing is shown.
            case 19: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    showWifiNetworks();
                }
                return;
            }
        }
    }

    public void checkLocationPermission() {
        // Runtime permissions exist from API 23 on; below that, or once granted, the network list
        // opens directly.
        if (Build.VERSION.SDK_INT >= 23 && ContextCompat.checkSelfPermission(viewSyncProfileTabConditionPopUp.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(viewSyncProfileTabConditionPopUp.this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 19);
        } else {
            showWifiNetworks();
        }
    }

    /**
     * The network list dialog, kept in a field so the nested item, Refresh and Close handlers can
     * dismiss it.
     */
    AlertDialog dialog = null;
    /**
     * Item labels for the SSID/BSSID choice, reused across taps and reset on each one so a
     * previous network's text does not remain.
     */
    String[] wifiChoices = {"SSID", "BSSID"};
    int selectedWifi = 0;

    public void showWifiNetworks() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        boolean wifiEnabled = wifiManager.isWifiEnabled();
        // With WiFi off, only an information alert is shown and no picker dialog is built.
        if (!wifiEnabled) {
            AppUtils.showAlert(viewSyncProfileTabConditionPopUp.this, "Information", "It looks like your WIFI is disabled. Please enable it and try again.");

            return;
        } else {
            AlertDialog.Builder builder = wifiHelper.createWifiDialog(viewSyncProfileTabConditionPopUp.this, null, "Select a WIFI network");
            // The list position indexes both ssidList and bssidList, so the two lists must stay in
            // step.
            wifiHelper.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    selectedWifi = position;

                    wifiChoices[0] = "SSID";
                    wifiChoices[1] = "BSSID";
                    // If either list lacks the position, the plain "SSID" and "BSSID" labels
                    // remain.
                    try {
                        wifiChoices[0] = "SSID (" + wifiHelper.ssidList.get(selectedWifi) + ")";
                        wifiChoices[1] = "BSSID (" + wifiHelper.bssidList.get(selectedWifi) + ")";
                    } catch (Exception ex) {

                    }

                    AlertDialog.Builder builder = new AlertDialog.Builder(viewSyncProfileTabConditionPopUp.this);
                    builder.setItems(wifiChoices, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface _dialog, int which) {
                            try {
                                if (which == 0) {
                                    wifiNetworkEdit.setText(wifiHelper.ssidList.get(selectedWifi));
                                } else if (which == 1) {
                                    wifiNetworkEdit.setText(wifiHelper.bssidList.get(selectedWifi));
                                }
                            } catch (Exception ex) {
                            }

                            try {
                                // Unregistering throws when the receiver is not registered, so the
                                // call is guarded; it runs once a choice is made.
                                unregisterReceiver(wifiHelper.wifiScanReceiver);
                            } catch (Exception e) {
                            }

                            if (dialog != null) {
                                dialog.dismiss();
                            }
                        }
                    });
                    builder.create().show();


                }
            });

            // Refresh dismisses the current list and re-runs the permission check, which opens a
            // new dialog.
            builder.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface _dialog, int which) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                    checkLocationPermission();
                }
            });

            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface _dialog, int which) {
                    try {
                        unregisterReceiver(wifiHelper.wifiScanReceiver);
                    } catch (Exception e) {
                    }
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });

            // Back or tapping outside cancels the dialog; this also unregisters the scan receiver,
            // as Close does.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    try {
                        unregisterReceiver(wifiHelper.wifiScanReceiver);
                    } catch (Exception e) {
                    }
                }
            });

            // show returns the created dialog, which is stored so the nested handlers can dismiss
            // it later.
            dialog = builder.show();
        }


    }



    /**
     * Every tap on "Select network" starts with the permission check rather than opening the
     * picker directly.
     */
    final class WifiSelectClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            checkLocationPermission();
        }
    }

}
