/*
 * Edits one start/stop rule of a sync profile. The rule, the owning profile, the save settings and
 * a map of all profiles arrive as serializable intent extras. onCreate builds every option section
 * into one scrolling form and hides them, and updateVisibleSections then shows only the sections
 * that belong to the chosen rule type. The Save path calls validateInput, which checks only
 * visible sections, before saveChanges copies every widget back into startStopSettings and returns
 * it with RESULT_OK. Back and Up both go through confirmExit, which asks hasChanges whether to
 * prompt before closing.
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
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.FileUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import it.sauronsoftware.cron4j.SchedulingPattern;
import it.sauronsoftware.cron4j.Predictor;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofilesStartStop;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * All working state lives in the fields below and is assigned in onCreate. The build methods need
 * their section layouts created first, and the listeners, validateInput, hasChanges and
 * saveChanges then read the widgets those build methods assign.
 */
public class viewSyncProfileTabStartStopPopUp extends AppCompatActivity {

    /**
     * typeLabels and typeValues are parallel arrays. The spinner shows typeLabels[i] and
     * saveChanges stores typeValues[i], so position 12 shows "Cronjob" and stores "cronjob".
     * Adding or reordering a type must change both arrays at the same index, because the value
     * strings are what updateVisibleSections and the type listener compare against.
     */
    public static final String[] typeLabels = {
            "WIFI connected",
            "WIFI disconnected",
            "WIFI network connected",
            "WIFI network disconnected",
            "Instant sync (listener)",
            "On boot",
            "On clean app start",
            "Call",
            "Sync profile stopped",
            "Sync profile started",
            "Power connected",
            "Power disconnected",
            "Cronjob",
            "Interval",
            "Schedule",
            "Schedule alarm (Power efficient)",
            "Dock connected",
            "Dock disconnected",
            "Media mounted",
            "Media unmounted",
            "Battery low",
            "Battery ok",
            "Storage low",
            "Storage ok",
            "Intent received",
            "Camera button pressed"};
    /**
     * These are the stored type keys, matched by index to typeLabels. buildTypeSection searches
     * this array for the stored general_type to preselect the spinner. A stored value that is not
     * found leaves the spinner on index 0, which is "wifi_connected".
     */
    public static final String[] typeValues = {
            "wifi_connected",
            "wifi_disconnected",
            "wifi_network_connected",
            "wifi_network_disconnected",
            "instant_sync",
            "onboot",
            "oncleanappstart",
            "call",
            "syncprofile_stopped",
            "syncprofile_started",
            "power_connected",
            "power_disconnected",
            "cronjob",
            "interval",
            "schedule",
            "alarmschedule",
            "dock_connected",
            "dock_disconnected",
            "mediamounted",
            "mediaunmounted",
            "battery_low",
            "battery_ok",
            "storage_low",
            "storage_ok",
            "intentreceived",
            "camerabutton"};

    // Views
    LinearLayout contentLayout, wifiLayout, smsLayout, callLayout, cronjobLayout, intervalLayout, customIntervalLayout, scheduleLayout, intentLayout, syncProfileLayout, syncProfileResultLayout, instantSyncLayout, customFolderLayout;
    /**
     * One text input per section. Each is prefilled from startStopSettings in its build method and
     * read back with trim() in hasChanges and saveChanges. All of them are assigned in onCreate,
     * because the save path reads every one even when its section is hidden.
     */
    EditText wifiNetworkField, smsFromField, smsBodyField, callContainsField, cronjobRuleField, customIntervalField, intentActionField, syncProfileIdField, customFolderField;
    /**
     * Spinner positions map back to stored strings through parallel arrays. typeSpinner uses
     * typeValues, intervalSpinner uses intervalValues, actionSpinner uses actionValues, and the
     * error, cancelled, did-something and allowed-to-run spinners all use resultValues.
     */
    Spinner actionSpinner, typeSpinner, intervalSpinner, errorSpinner, cancelledSpinner, didSomethingSpinner, allowedToRunSpinner;
    /**
     * The weekday boxes map to stored day numbers with Sunday as 1 and Monday through Saturday as
     * 2 through 7. buildScheduleSection reads that numbering, hasChanges compares with it and
     * saveChanges writes it.
     */
    CheckBox deleteFromPhoneBox, matchLowercaseBox, mondayBox, tuesdayBox, wednesdayBox, thursdayBox, fridayBox, saturdayBox, sundayBox;
    /**
     * hourNNBox stands for hour NN of the day and is stored as that integer in
     * general_schedule_hours, so hour07Box is 7 and hour23Box is 23.
     */
    CheckBox hour00Box, hour01Box, hour02Box, hour03Box, hour04Box, hour05Box, hour06Box, hour07Box, hour08Box, hour09Box, hour10Box, hour11Box;
    CheckBox hour12Box, hour13Box, hour14Box, hour15Box, hour16Box, hour17Box, hour18Box, hour19Box, hour20Box, hour21Box, hour22Box, hour23Box;
    /**
     * Instant-sync options. customFolderEnableBox also shows or hides customFolderLayout through
     * the change listener set in buildInstantSyncSection.
     */
    CheckBox excludeSubfoldersBox, customFolderEnableBox;

    // Misc
    ViewFactory layoutHelper = new ViewFactory();
    /**
     * One helper serves both the WIFI network picker and the folder browser. After building a
     * dialog with it, this activity reads its listView, ssidList, bssidList, wifiScanReceiver and
     * displayPath fields.
     */
    PickerDialogs networkHelper = new PickerDialogs();
    /**
     * Maps each profile's unique id to its display name. showSyncProfilePicker lists the values
     * and writes the chosen key into syncProfileIdField.
     */
    HashMap<String, String> syncProfileMap;
    DataSyncprofiles syncProfile;
    DataSaveSettings saveSettings;
    DataSyncprofilesStartStop startStopSettings;
    /**
     * The last dialog shown by the WIFI picker or the folder browser, kept so their buttons and
     * the SSID/BSSID chooser can dismiss it. It is overwritten each time either dialog opens.
     */
    AlertDialog dialog;
    /**
     * Counts onItemSelected callbacks for the type and interval spinners. The first callback,
     * fired for the selection made while building, is ignored so that opening the form neither
     * reshows sections nor pops alerts.
     */
    int intervalSelectionCount, typeSelectionCount;
    /**
     * intervalValues is parallel to intervalLabels and holds seconds: "Every 2 hours" is "7200" (2
     * × 3600) and "Every week" is "604800" (7 × 86400). "custom" is the only non-numeric entry,
     * and selecting it reveals the custom interval field.
     */
    String intervalLabels[], intervalValues[];
    /**
     * Label and value pairs for the action and result spinners, the two WIFI option texts, and the
     * item texts and keys of the sync profile picker currently shown.
     */
    String actionLabels[], actionValues[], resultLabels[], resultValues[], wifiOptions[], dialogItems[], dialogKeys[];
    /**
     * Position of the network last tapped in the WIFI picker, within networkHelper's parallel
     * ssidList and bssidList. comsapps_OnClickListener reads it to copy that network's SSID or
     * BSSID into the field.
     */
    int selectedWifiIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);

        // --- Init ---
        dialog = null;
        // All state is reset on each onCreate. The spinner counters must start at zero for the
        // first-callback skip to work, and wifiOptions starts with the plain two labels that the
        // picker later rewrites.
        selectedWifiIndex = 0;
        typeSelectionCount = 0;
        intervalSelectionCount = 0;
        intervalValues = null;
        wifiOptions = new String[]{"SSID", "BSSID"};
        syncProfile = null;
        syncProfileMap = null;
        saveSettings = null;
        startStopSettings = null;
        dialogItems = null;
        dialogKeys = null;

        // Index 0 ("-" stored as "") is the "any" choice of each result spinner, while "yes" and
        // "no" are the stored values. The three entries line up by index with resultLabels.
        resultLabels = new String[]{"-", "Yes", "No"};
        resultValues = new String[]{"", "yes", "no"};

        // --- Get the sync profile ---
        try {
            // The extras are read in turn. If any read or cast throws, the rest of the block is
            // skipped and the null checks below supply empty defaults, so the form still opens
            // instead of crashing.
            if (getIntent().getExtras() != null) {
                syncProfile = (DataSyncprofiles) getIntent().getExtras().getSerializable("_DataSyncprofiles");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
                syncProfileMap = (HashMap<String, String>) getIntent().getExtras().getSerializable("_DataSyncprofiles_Array_Map");
                startStopSettings = (DataSyncprofilesStartStop) getIntent().getExtras().getSerializable("_DataSyncprofilesStartStop");
            }
        } catch (Exception e) {

        }

        // --- Set default objects if they are null ---
        if (syncProfile == null)
            syncProfile = new DataSyncprofiles();

        if (saveSettings == null)
            saveSettings = new DataSaveSettings();

        if (syncProfileMap == null)
            syncProfileMap = new HashMap<String, String>();

        // A new rule takes the profile's general_synctype and preselects "86400" seconds, which is
        // "Every day" at index 9 of intervalValues.
        if (startStopSettings == null) {
            startStopSettings = new DataSyncprofilesStartStop();
            startStopSettings.general_synctype = syncProfile.general_synctype;
            startStopSettings.general_interval_pred = "86400";
        }

        // --- Init views ---
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The helper supplies a prefix placed before the "Add Rule" title text.
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + "Add Rule");

        // layout_main holds a ScrollView that holds contentLayout. Every section is added to
        // contentLayout, so the whole form scrolls as one column.
        LinearLayout layout_main = layoutHelper.createLinearLayout(this);
        ScrollView contentScroller = layoutHelper.createScrollView(this);
        contentLayout = layoutHelper.createLinearLayout(this);
        contentScroller.addView(contentLayout);
        layout_main.addView(contentScroller);

        // 10 dp of left and right padding, converted to pixels for this screen's density.
        contentLayout.setPadding(AppUtils.dpToPx(this, 10), 0, AppUtils.dpToPx(this, 10), 0);

        // The section containers are created before any build method runs, because those methods
        // fill them and updateVisibleSections toggles every one of them.
        wifiLayout = layoutHelper.createLinearLayout(this);
        smsLayout = layoutHelper.createLinearLayout(this);
        callLayout = layoutHelper.createLinearLayout(this);
        cronjobLayout = layoutHelper.createLinearLayout(this);
        intervalLayout = layoutHelper.createLinearLayout(this);
        customIntervalLayout = layoutHelper.createLinearLayout(this);
        scheduleLayout = layoutHelper.createLinearLayout(this);
        intentLayout = layoutHelper.createLinearLayout(this);
        syncProfileLayout = layoutHelper.createLinearLayout(this);
        syncProfileResultLayout = layoutHelper.createLinearLayout(this);
        instantSyncLayout = layoutHelper.createLinearLayout(this);
        customFolderLayout = layoutHelper.createLinearLayout(this);

        // --- Show all the sections, but only selected sections should we make visible ---
        buildTypeSection();
        // From here on, sections are appended below the type spinner in call order, which is also
        // their on-screen order, ending with the action spinner. buildSyncProfileSection relies on
        // resultLabels and resultValues having been set above.
        buildWifiSection();
        buildSmsSection();
        buildCallSection();
        buildCronjobSection();
        buildIntervalSection();
        buildScheduleSection();
        buildIntentSection();
        buildSyncProfileSection();
        buildInstantSyncSection();
        buildActionSection();

        // Runs only after every section exists, because it hides all of them before showing those
        // for the stored type. The type listener ignores its first callback, so this call alone
        // sets the opening state.
        updateVisibleSections(startStopSettings.general_type);

        // --- Set content view ---
        setContentView(layout_main);

    }

    /**
     * Builds the type spinner and its listener, then preselects the stored general_type. Later
     * selections call updateVisibleSections with the chosen key, and the "instant_sync" and
     * "alarmschedule" types also show an explanatory alert.
     */
    public void buildTypeSection() {
        contentLayout.addView(layoutHelper.createTitle(this, "Type"));
        typeSpinner = layoutHelper.createSpinner(this, typeLabels);
        contentLayout.addView(typeSpinner);
        typeSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // The first callback comes from the initial selection, skip it
                if (typeSelectionCount == 0) {
                    typeSelectionCount++;
                    return;
                }

                // The position becomes its key, so position 13 gives "interval" and shows the
                // interval section, while position 5 ("onboot") matches no branch and leaves every
                // section hidden.
                updateVisibleSections(typeValues[i]);

                if (typeValues[i].equals("instant_sync")) {
                    AppUtils.showAlert(viewSyncProfileTabStartStopPopUp.this, "Warning", "The instant synchronize rule will only work for folders/files located on this device. It also might be memory intensive depending on how many folders/files this synchronization profile is about.");
                } else if (typeValues[i].equals("alarmschedule")) {
                    AppUtils.showAlert(viewSyncProfileTabStartStopPopUp.this, "Information", "If you enable this alarm you can fully exit the app and the sync will still start at the set time (+/- 15 minutes depending on Android). On the advanced tab you can enable to stop the service after the sync is stopped to further improve your battery life.");
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

            }
        });

        // Linear search for the stored key. The break stops at the first match, and no match keeps
        // position 0.
        for (int z = 0; z < typeValues.length; z++) {
            if (typeValues[z].equals(startStopSettings.general_type)) {
                typeSpinner.setSelection(z);
                break;
            }
        }

    }

    /**
     * Uses its own ArrayAdapter rather than the layout helper. Position z maps to actionValues[z],
     * which saveChanges stores in general_dostartstop, so "Restart synchronization" stores
     * "restartsync".
     */
    public void buildActionSection() {
        contentLayout.addView(layoutHelper.createSpacer(this));
        contentLayout.addView(layoutHelper.createTitle(this, "Do this"));
        actionSpinner = new Spinner(this);
        actionLabels = new String[]{"Start synchronization", "Stop synchronization", "Switch status synchronization", "Restart synchronization"};
        actionValues = new String[]{"startsync", "stopsync", "switchsync", "restartsync"};
        ArrayAdapter<String> ad = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, actionLabels);
        ad.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        actionSpinner.setAdapter(ad);
        contentLayout.addView(actionSpinner);

        // Preselects the stored action. An unknown or empty stored value leaves "Start
        // synchronization" selected.
        for (int z = 0; z < actionValues.length; z++) {
            if (actionValues[z].equals(startStopSettings.general_dostartstop)) {
                actionSpinner.setSelection(z);
                break;
            }
        }
    }

    /**
     * Builds a network field prefilled from general_wifi_wifinetwork and a button that reaches the
     * picker through requestWifiPermission. The section starts hidden and is shown only for the
     * two wifi_network types.
     */
    public void buildWifiSection() {
        wifiLayout.addView(layoutHelper.createSpacer(this));
        wifiLayout.addView(layoutHelper.createLabel(this, "Fill in the WIFI BSSID or SSID."));

        LayoutInflater inflater = LayoutInflater.from(this);
        // The layout is inflated with wifiLayout as parent but not attached, so it gets that
        // parent's layout params and is added explicitly below.
        View layout = inflater.inflate(R.layout.part_edittextbutton1, wifiLayout, false);
        wifiNetworkField = (EditText) layout.findViewById(R.id.EditText01);
        wifiNetworkField.setText(startStopSettings.general_wifi_wifinetwork);
        ((Button) layout.findViewById(R.id.Button01)).setText("Select network");
        ((Button) layout.findViewById(R.id.Button01)).setOnClickListener(new WifiClickListener());

        wifiLayout.addView(layout);
        wifiLayout.setVisibility(View.GONE);
        contentLayout.addView(wifiLayout);

    }

    /**
     * The SMS section's fields and checkboxes are built and prefilled from the general_sms
     * settings. updateVisibleSections makes this section visible only when the type is "sms".
     */
    public void buildSmsSection() {
        smsLayout.addView(layoutHelper.createSpacer(this));
        smsLayout.addView(layoutHelper.createLabel(this, "When you leave the following two fields empty all will be parsed accoring to this rule."));
        smsLayout.addView(layoutHelper.createSpacer(this));
        smsLayout.addView(layoutHelper.createLabel(this, "From contains"));
        smsFromField = layoutHelper.createEditText(this, startStopSettings.general_sms_contains_from);
        smsLayout.addView(smsFromField);
        smsLayout.addView(layoutHelper.createSpacer(this));
        smsLayout.addView(layoutHelper.createLabel(this, "Body contains"));
        smsBodyField = layoutHelper.createEditText(this, startStopSettings.general_sms_contains_body);
        smsLayout.addView(smsBodyField);
        smsLayout.addView(layoutHelper.createSpacer(this));
        matchLowercaseBox = layoutHelper.createCheckBox(this, "Match the containing fields on lowercase", startStopSettings.general_sms_matchonlowercase);
        smsLayout.addView(matchLowercaseBox);
        deleteFromPhoneBox = layoutHelper.createCheckBox(this, "Do not store the received message on the phone", startStopSettings.general_sms_deletefromphone);
        smsLayout.addView(deleteFromPhoneBox);
        smsLayout.setVisibility(View.GONE);
        contentLayout.addView(smsLayout);

    }

    /**
     * A single "number contains" filter prefilled from general_call_contains_from. Its help text
     * says an empty value matches all calls.
     */
    public void buildCallSection() {
        callLayout.addView(layoutHelper.createSpacer(this));
        callLayout.addView(layoutHelper.createLabel(this, "When you leave the following field empty all will be parsed accoring to this rule."));
        callLayout.addView(layoutHelper.createSpacer(this));
        callLayout.addView(layoutHelper.createLabel(this, "Number contains"));
        callContainsField = layoutHelper.createEditText(this, startStopSettings.general_call_contains_from);
        callLayout.addView(callContainsField);
        callLayout.setVisibility(View.GONE);
        contentLayout.addView(callLayout);

    }

    /**
     * Builds the rule text field, then a RelativeLayout row with a Validate button pinned left and
     * a Help button pinned right.
     */
    public void buildCronjobSection() {
        cronjobLayout.addView(layoutHelper.createSpacer(this));
        cronjobLayout.addView(layoutHelper.createLabel(this, "Cronjob rule"));
        cronjobRuleField = layoutHelper.createEditText(this, startStopSettings.general_cronjob_rule);
        cronjobLayout.addView(cronjobRuleField);

        RelativeLayout container = layoutHelper.createRelativeLayout(this);
        Button really_save = layoutHelper.createRelativeButton(this);
        really_save.setText("Validate");
        really_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String message = "";
                try {
                    // The cron4j SchedulingPattern constructor throws on a malformed rule, which
                    // jumps to the catch with the parser's message. For a valid rule, a Predictor
                    // starting from the current time supplies the next matching dates, each
                    // formatted as yyyy-MM-dd HH:mm:ss on its own line.
                    SchedulingPattern tempCronParser = new SchedulingPattern(cronjobRuleField.getText().toString().trim());
                    message = "Valid cronjob rule! Execution prediction for the next 30 times:\n";

                    Predictor ct = new Predictor(cronjobRuleField.getText().toString().trim());
                    for (int i = 0; i < 30; i++) {
                        Date d = ct.nextMatchingDate();
                        message += "\n" + new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(d);
                    }
                } catch (Exception ex) {
                    message = "Cronjob format error: " + ex.getMessage();
                }

                AppUtils.showAlert(viewSyncProfileTabStartStopPopUp.this, "Validate", message);

            }
        });

        // The cast needs createRelativeButton to give its button RelativeLayout.LayoutParams.
        // Adding the rule then pins Validate to the container's left edge, and Help gets the
        // matching right-edge rule below.
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) really_save.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        really_save.setLayoutParams(params);

        Button help = layoutHelper.createRelativeButton(this);
        help.setText("Help");
        help.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Shows static syntax help for the same cron4j pattern format that the Validate
                // button and validateInput parse.
                AppUtils.showAlert(viewSyncProfileTabStartStopPopUp.this, "Help", "A crontab-like pattern is a string split in five space separated parts. Each part is intended as:\n\nMinutes sub-pattern.\nDuring which minutes of the hour should the task been launched? The values range is from 0 to 59.\n\nHours sub-pattern.\nDuring which hours of the day should the task been launched? The values range is from 0 to 23.\n\nDays of month sub-pattern.\nDuring which days of the month should the task been launched? The values range is from 1 to 31. The special value \"L\" can be used to recognize the last day of month.\n\nMonths sub-pattern.\nDuring which months of the year should the task been launched? The values range is from 1 (January) to 12 (December), otherwise this sub-pattern allows the aliases \"jan\", \"feb\", \"mar\", \"apr\", \"may\", \"jun\", \"jul\", \"aug\", \"sep\", \"oct\", \"nov\" and \"dec\".\n\nDays of week sub-pattern.\nDuring which days of the week should the task been launched? The values range is from 0 (Sunday) to 6 (Saturday), otherwise this sub-pattern allows the aliases \"sun\", \"mon\", \"tue\", \"wed\", \"thu\", \"fri\" and \"sat\".\n\nThe star wildcard character is also admitted, indicating \"every minute of the hour\", \"every hour of the day\", \"every day of the month\", \"every month of the year\" and \"every day of the week\", according to the sub-pattern in which it is used.\n\nOnce the scheduler is started, a task will be launched when the five parts in its scheduling pattern will be true at the same time.\n\nSome examples:\n\n5 * * * *\nThis pattern causes a task to be launched once every hour, at the begin of the fifth minute (00:05, 01:05, 02:05 etc.).\n\n* * * * *\nThis pattern causes a task to be launched every minute.\n\n* 12 * * Mon\nThis pattern causes a task to be launched every minute during the 12th hour of Monday.\n\n* 12 16 * Mon\nThis pattern causes a task to be launched every minute during the 12th hour of Monday, 16th, but only if the day is the 16th of the month.\n\nEvery sub-pattern can contain two or more comma separated values.\n\n59 11 * * 1,2,3,4,5\nThis pattern causes a task to be launched at 11:59AM on Monday, Tuesday, Wednesday, Thursday and Friday.\n\nValues intervals are admitted and defined using the minus character.\n\n59 11 * * 1-5\nThis pattern is equivalent to the previous one.\n\nThe slash character can be used to identify step values within a range. It can be used both in the form */c and a-b/c. The subpattern is matched every c values of the range 0,maxvalue or a-b.\n\n*/5 * * * *\nThis pattern causes a task to be launched every 5 minutes (0:00, 0:05, 0:10, 0:15 and so on).\n\n3-18/5 * * * *\nThis pattern causes a task to be launched every 5 minutes starting from the third minute of the hour, up to the 18th (0:03, 0:08, 0:13, 0:18, 1:03, 1:08 and so on).\n\n*/15 9-17 * * *\nThis pattern causes a task to be launched every 15 minutes between the 9th and 17th hour of the day (9:00, 9:15, 9:30, 9:45 and so on... note that the last execution will be at 17:45).\n\nAll the fresh described syntax rules can be used together.\n\n* 12 10-16/2 * *\nThis pattern causes a task to be launched every minute during the 12th hour of the day, but only if the day is the 10th, the 12th, the 14th or the 16th of the month.\n\n* 12 1-15,17,20-25 * *\nThis pattern causes a task to be launched every minute during the 12th hour of the day, but the day of the month must be between the 1st and the 15th, the 20th and the 25, or at least it must be the 17th.\n\nFinally you can combine more scheduling patterns into one, with the pipe character:\n\n0 5 * * *|8 10 * * *|22 17 * * *\nThis pattern causes a task to be launched every day at 05:00, 10:08 and 17:22.");
            }
        });

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams) help.getLayoutParams();
        params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        help.setLayoutParams(params2);

        container.addView(really_save);
        container.addView(help);

        cronjobLayout.addView(container);
        cronjobLayout.setVisibility(View.GONE);
        contentLayout.addView(cronjobLayout);

    }

    /**
     * Builds a spinner of preset intervals plus a nested custom interval block. That block is
     * shown only while the "custom" entry is selected.
     */
    public void buildIntervalSection() {
        intervalLayout.addView(layoutHelper.createSpacer(this));
        intervalLayout.addView(layoutHelper.createLabel(this, "Run every"));
        intervalLabels = new String[]{"Every 5 minutes", "Every 15 minutes", "Every 30 minutes", "Every 45 minutes", "Every hour", "Every 2 hours", "Every 6 hours", "Every 12 hours", "Every 18 hours", "Every day", "Every 2 days", "Every week", "Every 4 weeks", "Every 8 weeks", "Custom"};
        intervalValues = new String[]{"300", "900", "1800", "2700", "3600", "7200", "21600", "43200", "64800", "86400", "172800", "604800", "2419200", "4838400", "custom"};
        intervalSpinner = layoutHelper.createSpinner(this, intervalLabels);

        intervalLayout.addView(intervalSpinner);
        intervalSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // The first callback comes from the initial selection, skip it
                if (intervalSelectionCount == 0) {
                    intervalSelectionCount++;
                    return;
                }
                // After the first callback, choosing "custom" (the last position) reveals the
                // custom field, and any preset hides it again.
                if (intervalValues[i].equals("custom")) {
                    customIntervalLayout.setVisibility(View.VISIBLE);
                } else {
                    customIntervalLayout.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(android.widget.AdapterView<?> adapterView) {

            }
        });

        // Preselects the stored general_interval_pred, so "86400" selects "Every day". A value not
        // in the list keeps position 0, "300".
        for (int z = 0; z < intervalValues.length; z++) {
            if (intervalValues[z].equals(startStopSettings.general_interval_pred)) {
                intervalSpinner.setSelection(z);
                break;
            }
        }

        // --- custom interval ---
        customIntervalLayout.addView(layoutHelper.createSpacer(this));
        customIntervalLayout.addView(layoutHelper.createLabel(this, "Custom interval (minutes)"));
        customIntervalField = layoutHelper.createNumberEditText(this, startStopSettings.general_interval_custom, 1, 99999);
        customIntervalLayout.addView(customIntervalField);
        customIntervalLayout.setVisibility(View.GONE);
        intervalLayout.addView(customIntervalLayout);
        intervalLayout.setVisibility(View.GONE);
        contentLayout.addView(intervalLayout);

        // The listener ignores its first callback, so the custom block's opening visibility is set
        // here from the preselected position.
        if (intervalValues[intervalSpinner.getSelectedItemPosition()].equals("custom")) {
            customIntervalLayout.setVisibility(View.VISIBLE);
        } else {
            customIntervalLayout.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the day and hour checkboxes. updateVisibleSections shows this one section for both
     * the "schedule" and "alarmschedule" types.
     */
    public void buildScheduleSection() {
        scheduleLayout.addView(layoutHelper.createSpacer(this));
        scheduleLayout.addView(layoutHelper.createLabel(this, "Days"));

        // Days use Sunday = 1 and Monday to Saturday = 2 to 7. A stored set holding 2 and 6
        // therefore checks Monday and Friday, and saveChanges writes the same numbers back.
        boolean mondayChecked = startStopSettings.general_schedule_days.contains(2) ? true : false;
        boolean tuesdayChecked = startStopSettings.general_schedule_days.contains(3) ? true : false;
        boolean wednesdayChecked = startStopSettings.general_schedule_days.contains(4) ? true : false;
        boolean thursdayChecked = startStopSettings.general_schedule_days.contains(5) ? true : false;
        boolean fridayChecked = startStopSettings.general_schedule_days.contains(6) ? true : false;
        boolean saturdayChecked = startStopSettings.general_schedule_days.contains(7) ? true : false;
        boolean sundayChecked = startStopSettings.general_schedule_days.contains(1) ? true : false;

        mondayBox = layoutHelper.createCheckBox(this, "Monday", mondayChecked);
        scheduleLayout.addView(mondayBox);
        tuesdayBox = layoutHelper.createCheckBox(this, "Tuesday", tuesdayChecked);
        scheduleLayout.addView(tuesdayBox);
        wednesdayBox = layoutHelper.createCheckBox(this, "Wednesday", wednesdayChecked);
        scheduleLayout.addView(wednesdayBox);
        thursdayBox = layoutHelper.createCheckBox(this, "Thursday", thursdayChecked);
        scheduleLayout.addView(thursdayBox);
        fridayBox = layoutHelper.createCheckBox(this, "Friday", fridayChecked);
        scheduleLayout.addView(fridayBox);
        saturdayBox = layoutHelper.createCheckBox(this, "Saterday", saturdayChecked);
        scheduleLayout.addView(saturdayBox);
        sundayBox = layoutHelper.createCheckBox(this, "Sunday", sundayChecked);
        scheduleLayout.addView(sundayBox);

        scheduleLayout.addView(layoutHelper.createSpacer(this));
        scheduleLayout.addView(layoutHelper.createLabel(this, "Hours"));

        // Hours are stored as 0 to 23 and each box is labelled with its hour. A stored 14 checks
        // "14:00".
        boolean zeroChecked = startStopSettings.general_schedule_hours.contains(0) ? true : false;
        boolean oneChecked = startStopSettings.general_schedule_hours.contains(1) ? true : false;
        boolean twoChecked = startStopSettings.general_schedule_hours.contains(2) ? true : false;
        boolean threeChecked = startStopSettings.general_schedule_hours.contains(3) ? true : false;
        boolean fourChecked = startStopSettings.general_schedule_hours.contains(4) ? true : false;
        boolean fiveChecked = startStopSettings.general_schedule_hours.contains(5) ? true : false;
        boolean sixChecked = startStopSettings.general_schedule_hours.contains(6) ? true : false;
        boolean sevenChecked = startStopSettings.general_schedule_hours.contains(7) ? true : false;
        boolean eightChecked = startStopSettings.general_schedule_hours.contains(8) ? true : false;
        boolean nineChecked = startStopSettings.general_schedule_hours.contains(9) ? true : false;
        boolean tenChecked = startStopSettings.general_schedule_hours.contains(10) ? true : false;
        boolean elevenChecked = startStopSettings.general_schedule_hours.contains(11) ? true : false;
        boolean twelveChecked = startStopSettings.general_schedule_hours.contains(12) ? true : false;
        boolean thirteenChecked = startStopSettings.general_schedule_hours.contains(13) ? true : false;
        boolean fourteenChecked = startStopSettings.general_schedule_hours.contains(14) ? true : false;
        boolean fifteenChecked = startStopSettings.general_schedule_hours.contains(15) ? true : false;
        boolean sixteenChecked = startStopSettings.general_schedule_hours.contains(16) ? true : false;
        boolean seventeenChecked = startStopSettings.general_schedule_hours.contains(17) ? true : false;
        boolean eighteenChecked = startStopSettings.general_schedule_hours.contains(18) ? true : false;
        boolean nineteenChecked = startStopSettings.general_schedule_hours.contains(19) ? true : false;
        boolean twentyChecked = startStopSettings.general_schedule_hours.contains(20) ? true : false;
        boolean twentyoneChecked = startStopSettings.general_schedule_hours.contains(21) ? true : false;
        boolean twentytwoChecked = startStopSettings.general_schedule_hours.contains(22) ? true : false;
        boolean twentythreeChecked = startStopSettings.general_schedule_hours.contains(23) ? true : false;

        hour00Box = layoutHelper.createCheckBox(this, "00:00", zeroChecked);
        scheduleLayout.addView(hour00Box);
        hour01Box = layoutHelper.createCheckBox(this, "01:00", oneChecked);
        scheduleLayout.addView(hour01Box);
        hour02Box = layoutHelper.createCheckBox(this, "02:00", twoChecked);
        scheduleLayout.addView(hour02Box);
        hour03Box = layoutHelper.createCheckBox(this, "03:00", threeChecked);
        scheduleLayout.addView(hour03Box);
        hour04Box = layoutHelper.createCheckBox(this, "04:00", fourChecked);
        scheduleLayout.addView(hour04Box);
        hour05Box = layoutHelper.createCheckBox(this, "05:00", fiveChecked);
        scheduleLayout.addView(hour05Box);
        hour06Box = layoutHelper.createCheckBox(this, "06:00", sixChecked);
        scheduleLayout.addView(hour06Box);
        hour07Box = layoutHelper.createCheckBox(this, "07:00", sevenChecked);
        scheduleLayout.addView(hour07Box);
        hour08Box = layoutHelper.createCheckBox(this, "08:00", eightChecked);
        scheduleLayout.addView(hour08Box);
        hour09Box = layoutHelper.createCheckBox(this, "09:00", nineChecked);
        scheduleLayout.addView(hour09Box);
        hour10Box = layoutHelper.createCheckBox(this, "10:00", tenChecked);
        scheduleLayout.addView(hour10Box);
        hour11Box = layoutHelper.createCheckBox(this, "11:00", elevenChecked);
        scheduleLayout.addView(hour11Box);
        hour12Box = layoutHelper.createCheckBox(this, "12:00", twelveChecked);
        scheduleLayout.addView(hour12Box);
        hour13Box = layoutHelper.createCheckBox(this, "13:00", thirteenChecked);
        scheduleLayout.addView(hour13Box);
        hour14Box = layoutHelper.createCheckBox(this, "14:00", fourteenChecked);
        scheduleLayout.addView(hour14Box);
        hour15Box = layoutHelper.createCheckBox(this, "15:00", fifteenChecked);
        scheduleLayout.addView(hour15Box);
        hour16Box = layoutHelper.createCheckBox(this, "16:00", sixteenChecked);
        scheduleLayout.addView(hour16Box);
        hour17Box = layoutHelper.createCheckBox(this, "17:00", seventeenChecked);
        scheduleLayout.addView(hour17Box);
        hour18Box = layoutHelper.createCheckBox(this, "18:00", eighteenChecked);
        scheduleLayout.addView(hour18Box);
        hour19Box = layoutHelper.createCheckBox(this, "19:00", nineteenChecked);
        scheduleLayout.addView(hour19Box);
        hour20Box = layoutHelper.createCheckBox(this, "20:00", twentyChecked);
        scheduleLayout.addView(hour20Box);
        hour21Box = layoutHelper.createCheckBox(this, "21:00", twentyoneChecked);
        scheduleLayout.addView(hour21Box);
        hour22Box = layoutHelper.createCheckBox(this, "22:00", twentytwoChecked);
        scheduleLayout.addView(hour22Box);
        hour23Box = layoutHelper.createCheckBox(this, "23:00", twentythreeChecked);
        scheduleLayout.addView(hour23Box);
        scheduleLayout.setVisibility(View.GONE);
        contentLayout.addView(scheduleLayout);

    }

    /**
     * A single field for the intent action to match, prefilled from general_intentreceived_action
     * and hidden until that type is chosen.
     */
    public void buildIntentSection() {
        intentLayout.addView(layoutHelper.createSpacer(this));
        intentLayout.addView(layoutHelper.createLabel(this, "Action"));
        intentActionField = layoutHelper.createEditText(this, startStopSettings.general_intentreceived_action);
        intentLayout.addView(intentActionField);
        intentLayout.setVisibility(View.GONE);
        contentLayout.addView(intentLayout);

    }

    /**
     * Builds a unique-id field with a picker button, plus a nested block of four yes/no/any result
     * spinners. updateVisibleSections shows that block only for "syncprofile_stopped".
     */
    public void buildSyncProfileSection() {
        // ID
        syncProfileLayout.addView(layoutHelper.createSpacer(this));
        syncProfileLayout.addView(layoutHelper.createLabel(this, "Unique ID"));

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.part_edittextbutton1, syncProfileLayout, false);
        syncProfileIdField = (EditText) layout.findViewById(R.id.EditText01);
        syncProfileIdField.setText(startStopSettings.general_syncprofile_uniqueid);
        ((Button) layout.findViewById(R.id.Button01)).setText("Sync Profile");
        ((Button) layout.findViewById(R.id.Button01)).setOnClickListener(new SyncProfileClickListener());
        syncProfileLayout.addView(layout);

        // did_error / did_cancelled / did_something / was_allowedtorun
        syncProfileResultLayout.addView(layoutHelper.createSpacer(this));
        syncProfileResultLayout.addView(layoutHelper.createLabel(this, "Gave an error"));
        // Each result spinner gets its own adapter over resultLabels and is preselected by
        // matching resultValues. A stored "" selects "-", and an unmatched value also stays on
        // "-".
        errorSpinner = new Spinner(this);
        ArrayAdapter<String> ad2 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resultLabels);
        ad2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        errorSpinner.setAdapter(ad2);
        syncProfileResultLayout.addView(errorSpinner);
        for (int z = 0; z < resultValues.length; z++) {
            if (resultValues[z].equals(startStopSettings.general_syncprofile_did_error)) {
                errorSpinner.setSelection(z);
                break;
            }
        }

        syncProfileResultLayout.addView(layoutHelper.createSpacer(this));
        syncProfileResultLayout.addView(layoutHelper.createLabel(this, "Was cancelled"));
        cancelledSpinner = new Spinner(this);
        ArrayAdapter<String> ad3 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resultLabels);
        ad3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        cancelledSpinner.setAdapter(ad3);
        syncProfileResultLayout.addView(cancelledSpinner);
        for (int z = 0; z < resultValues.length; z++) {
            if (resultValues[z].equals(startStopSettings.general_syncprofile_did_cancelled)) {
                cancelledSpinner.setSelection(z);
                break;
            }
        }

        syncProfileResultLayout.addView(layoutHelper.createSpacer(this));
        syncProfileResultLayout.addView(layoutHelper.createLabel(this, "Did something"));
        didSomethingSpinner = new Spinner(this);
        ArrayAdapter<String> ad4 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resultLabels);
        ad4.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        didSomethingSpinner.setAdapter(ad4);
        syncProfileResultLayout.addView(didSomethingSpinner);
        for (int z = 0; z < resultValues.length; z++) {
            if (resultValues[z].equals(startStopSettings.general_syncprofile_did_something)) {
                didSomethingSpinner.setSelection(z);
                break;
            }
        }

        syncProfileResultLayout.addView(layoutHelper.createSpacer(this));
        syncProfileResultLayout.addView(layoutHelper.createLabel(this, "Was allowed to run"));
        allowedToRunSpinner = new Spinner(this);
        ArrayAdapter<String> ad5 = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, resultLabels);
        ad5.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        allowedToRunSpinner.setAdapter(ad5);
        syncProfileResultLayout.addView(allowedToRunSpinner);
        for (int z = 0; z < resultValues.length; z++) {
            if (resultValues[z].equals(startStopSettings.general_syncprofile_did_allowedtorun)) {
                allowedToRunSpinner.setSelection(z);
                break;
            }
        }

        // The result block is nested inside syncProfileLayout, so hiding syncProfileLayout also
        // hides it.
        syncProfileLayout.addView(syncProfileResultLayout);

        syncProfileLayout.setVisibility(View.GONE);
        contentLayout.addView(syncProfileLayout);

    }

    /**
     * Builds an exclude-subfolders box and a custom-folder box, and nests the folder field inside
     * instantSyncLayout. The listener below keeps the folder block in step with the box.
     */
    public void buildInstantSyncSection() {
        instantSyncLayout.addView(layoutHelper.createSpacer(this));

        excludeSubfoldersBox = layoutHelper.createCheckBox(this, "Exclude sub folders", startStopSettings.general_instantsync_subfolders_exclude);
        instantSyncLayout.addView(excludeSubfoldersBox);

        customFolderEnableBox = layoutHelper.createCheckBox(this, "Set custom folder", startStopSettings.general_instantsync_customfolder_enable);
        instantSyncLayout.addView(customFolderEnableBox);
        customFolderEnableBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView,
                                         boolean isChecked) {
                // The listener is attached after the box was created with its stored state, so it
                // reacts only to later changes. The opening visibility comes from
                // updateVisibleSections.
                if (isChecked) {
                    customFolderLayout.setVisibility(View.VISIBLE);
                } else {
                    customFolderLayout.setVisibility(View.GONE);
                }
            }
        });

        customFolderLayout.addView(layoutHelper.createSpacer(this));
        customFolderLayout.addView(layoutHelper.createLabel(this, "Folder"));

        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.part_edittextbutton1, customFolderLayout, false);
        customFolderField = (EditText) layout.findViewById(R.id.EditText01);
        customFolderField.setText(startStopSettings.general_instantsync_customfolder);
        ((Button) layout.findViewById(R.id.Button01)).setText("Browse");
        ((Button) layout.findViewById(R.id.Button01)).setOnClickListener(new FolderBrowseClickListener());

        customFolderLayout.addView(layout);
        instantSyncLayout.addView(customFolderLayout);
        instantSyncLayout.setVisibility(View.GONE);
        contentLayout.addView(instantSyncLayout);

    }

    /**
     * Hides every top-level section, then shows the one for save_type. The branches form one
     * if/else chain, so at most one section appears, and types with no branch, such as "onboot" or
     * "power_connected", show none. Only the syncprofile and instant_sync branches also set the
     * visibility of their nested blocks.
     */
    public void updateVisibleSections(String save_type) {
        wifiLayout.setVisibility(View.GONE);
        smsLayout.setVisibility(View.GONE);
        callLayout.setVisibility(View.GONE);
        cronjobLayout.setVisibility(View.GONE);
        intervalLayout.setVisibility(View.GONE);
        scheduleLayout.setVisibility(View.GONE);
        intentLayout.setVisibility(View.GONE);
        syncProfileLayout.setVisibility(View.GONE);
        instantSyncLayout.setVisibility(View.GONE);

        if (save_type.equals("wifi_network_connected") || save_type.equals("wifi_network_disconnected")) {
            wifiLayout.setVisibility(View.VISIBLE);
        } else if (save_type.equals("sms")) {
            smsLayout.setVisibility(View.VISIBLE);
        } else if (save_type.equals("call")) {
            callLayout.setVisibility(View.VISIBLE);
        } else if (save_type.equals("cronjob")) {
            cronjobLayout.setVisibility(View.VISIBLE);
        } else if (save_type.equals("interval")) {
            intervalLayout.setVisibility(View.VISIBLE);
        } else if (save_type.equals("schedule")) {
            scheduleLayout.setVisibility(View.VISIBLE);
        } else if (save_type.equals("alarmschedule")) {
            scheduleLayout.setVisibility(View.VISIBLE);
        } else if (save_type.equals("intentreceived")) {
            intentLayout.setVisibility(View.VISIBLE);
        } else if (save_type.equals("syncprofile_stopped") || save_type.equals("syncprofile_started")) {
            syncProfileLayout.setVisibility(View.VISIBLE);
            if (save_type.equals("syncprofile_stopped")) {
                syncProfileResultLayout.setVisibility(View.VISIBLE);
            } else {
                syncProfileResultLayout.setVisibility(View.GONE);
            }
        } else if (save_type.equals("instant_sync")) {
            instantSyncLayout.setVisibility(View.VISIBLE);

            // Reads the stored flag rather than the checkbox, so reselecting instant sync shows
            // the custom folder block according to the saved setting.
            if (startStopSettings.general_instantsync_customfolder_enable) {
                customFolderLayout.setVisibility(View.VISIBLE);
            } else {
                customFolderLayout.setVisibility(View.GONE);
            }

        }

    }

    /**
     * Adds a single item with id 1, labelled "Save" and shown in the action bar with its text when
     * there is room. onOptionsItemSelected matches this same id.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        int itemId = item.getItemId();
        // Each else binds to the nearest if. For Save, validateInput returns true on failure after
        // showing its alert, so the form stays open; otherwise saveChanges stores and finishes.
        // The Up button goes through confirmExit, just as Back does.
        if (itemId == 1)
            if (validateInput())
                return true;
            else
                saveChanges();
        else if (itemId == android.R.id.home) {
            confirmExit();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes check as the Up button instead of closing at
        // once.
        confirmExit();
    }

    /**
     * Returns true when the form must not be saved and false when it may. Each check runs only if
     * its section's isShown() is true, which also requires every ancestor to be visible, so the
     * nested custom interval check applies only while the interval section itself is showing. An
     * unexpected exception shows an alert and returns true.
     */
    public boolean validateInput() {
        try {
            // --- Wifi ---
            if (wifiLayout.isShown() && wifiNetworkField.getText().toString().trim().equals("")) {
                AppUtils.showAlert(this, "Error", "Please enter a WIFI SSID or BSSID.");
                return true;
            }

            if (callLayout.isShown() && false) {

            }

            // An empty rule is rejected first. Otherwise the same cron4j parser as the Validate
            // button must accept the trimmed text.
            if (cronjobLayout.isShown()) {
                if (cronjobRuleField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(this, "Error", "Please enter a cronjob rule.");
                    return true;
                }

                String message = "";
                try {
                    // --- Validate ---
                    SchedulingPattern tempCronParser = new SchedulingPattern(cronjobRuleField.getText().toString().trim());
                } catch (Exception ex) {
                    message = message + "Cronjob format error: " + ex.getMessage();
                    AppUtils.showAlert(this, "Error", message);
                    return true;
                }

            }

            // The custom interval must be non-empty only while the "custom" entry is showing, and
            // its number is not parsed here.
            if (intervalLayout.isShown() && customIntervalLayout.isShown() && customIntervalField.getText().toString().trim().equals("")) {
                AppUtils.showAlert(this, "Error", "You need to enter a valid custom interval.");
                return true;
            }

            if (intentLayout.isShown() && false) {

            }

            // The linked profile id only has to be non-empty here and is not looked up in
            // syncProfileMap.
            if (syncProfileLayout.isShown() && syncProfileIdField.getText().toString().trim().equals("")) {
                AppUtils.showAlert(this, "Error", "You need to enter a valid sync profile ID.");
                return true;
            }

            // With the custom folder enabled, the trimmed path must be non-empty and
            // FileUtils.exists2 must accept it.
            if (instantSyncLayout.isShown()) {
                if (customFolderEnableBox.isChecked()) {
                    if (!FileUtils.exists2(customFolderField.getText().toString().trim()) || customFolderField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(this, "Error", "You need to enter a valid folder location.");
                        return true;
                    }
                }
            }

            // --- Done checking ---
            return false;
        } catch (Exception ex) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + ex.getMessage());
        }

        return true;
    }

    /**
     * Returns true when any widget differs from startStopSettings, comparing trimmed text,
     * checkbox states and spinner values mapped through their arrays. Fields of hidden sections
     * are compared too. If anything throws, the method answers false, so confirmExit closes
     * without asking.
     */
    public boolean hasChanges() {
        try {
            // Text that is not an integer, such as an empty field, falls back to the stored value
            // and so does not count as a change.
            int newCustomInterval = startStopSettings.general_interval_custom;
            try {
                newCustomInterval = Integer.parseInt(customIntervalField.getText().toString());
            } catch (Exception e) {
            }

            if (!typeValues[typeSpinner.getSelectedItemPosition()].equals(startStopSettings.general_type)
                    || !actionValues[actionSpinner.getSelectedItemPosition()].equals(startStopSettings.general_dostartstop)
                    || !wifiNetworkField.getText().toString().trim().equals(startStopSettings.general_wifi_wifinetwork)
                    || !callContainsField.getText().toString().trim().equals(startStopSettings.general_call_contains_from)
                    || !cronjobRuleField.getText().toString().trim().equals(startStopSettings.general_cronjob_rule)
                    || !intervalValues[intervalSpinner.getSelectedItemPosition()].equals(startStopSettings.general_interval_pred) || newCustomInterval != startStopSettings.general_interval_custom
                    || !intentActionField.getText().toString().trim().equals(startStopSettings.general_intentreceived_action)
                    || mondayBox.isChecked() != startStopSettings.general_schedule_days.contains(2) || tuesdayBox.isChecked() != startStopSettings.general_schedule_days.contains(3) || wednesdayBox.isChecked() != startStopSettings.general_schedule_days.contains(4) || thursdayBox.isChecked() != startStopSettings.general_schedule_days.contains(5) || fridayBox.isChecked() != startStopSettings.general_schedule_days.contains(6) || saturdayBox.isChecked() != startStopSettings.general_schedule_days.contains(7) || sundayBox.isChecked() != startStopSettings.general_schedule_days.contains(1)
                    || hour00Box.isChecked() != startStopSettings.general_schedule_hours.contains(0) || hour01Box.isChecked() != startStopSettings.general_schedule_hours.contains(1) || hour02Box.isChecked() != startStopSettings.general_schedule_hours.contains(2) || hour03Box.isChecked() != startStopSettings.general_schedule_hours.contains(3) || hour04Box.isChecked() != startStopSettings.general_schedule_hours.contains(4) || hour05Box.isChecked() != startStopSettings.general_schedule_hours.contains(5) || hour06Box.isChecked() != startStopSettings.general_schedule_hours.contains(6) || hour07Box.isChecked() != startStopSettings.general_schedule_hours.contains(7) || hour08Box.isChecked() != startStopSettings.general_schedule_hours.contains(8) || hour09Box.isChecked() != startStopSettings.general_schedule_hours.contains(9) || hour10Box.isChecked() != startStopSettings.general_schedule_hours.contains(10) || hour11Box.isChecked() != startStopSettings.general_schedule_hours.contains(11) || hour12Box.isChecked() != startStopSettings.general_schedule_hours.contains(12) || hour13Box.isChecked() != startStopSettings.general_schedule_hours.contains(13) || hour14Box.isChecked() != startStopSettings.general_schedule_hours.contains(14) || hour15Box.isChecked() != startStopSettings.general_schedule_hours.contains(15) || hour16Box.isChecked() != startStopSettings.general_schedule_hours.contains(16) || hour17Box.isChecked() != startStopSettings.general_schedule_hours.contains(17) || hour18Box.isChecked() != startStopSettings.general_schedule_hours.contains(18) || hour19Box.isChecked() != startStopSettings.general_schedule_hours.contains(19) || hour20Box.isChecked() != startStopSettings.general_schedule_hours.contains(20) || hour21Box.isChecked() != startStopSettings.general_schedule_hours.contains(21) || hour22Box.isChecked() != startStopSettings.general_schedule_hours.contains(22) || hour23Box.isChecked() != startStopSettings.general_schedule_hours.contains(23)
                    || !syncProfileIdField.getText().toString().trim().equals(startStopSettings.general_syncprofile_uniqueid) || !resultValues[errorSpinner.getSelectedItemPosition()].equals(startStopSettings.general_syncprofile_did_error) || !resultValues[cancelledSpinner.getSelectedItemPosition()].equals(startStopSettings.general_syncprofile_did_cancelled) || !resultValues[didSomethingSpinner.getSelectedItemPosition()].equals(startStopSettings.general_syncprofile_did_something) || !resultValues[allowedToRunSpinner.getSelectedItemPosition()].equals(startStopSettings.general_syncprofile_did_allowedtorun)
                    || excludeSubfoldersBox.isChecked() != startStopSettings.general_instantsync_subfolders_exclude || customFolderEnableBox.isChecked() != startStopSettings.general_instantsync_customfolder_enable || !customFolderField.getText().toString().trim().equals(startStopSettings.general_instantsync_customfolder)
            ) {
                return true;
            }

        } catch (Exception ex) {

        }
        return false;
    }

    /**
     * Copies every widget into startStopSettings whatever the type, so values in hidden sections
     * are kept as well. It then returns the object as the "_DataSyncprofilesStartStop" extra with
     * RESULT_OK and finishes. Callers run validateInput first, and an exception shows an alert and
     * leaves the form open.
     */
    public void saveChanges() {
        try {
            // As in hasChanges, text that is not an integer keeps the previous custom interval.
            int newCustomInterval = startStopSettings.general_interval_custom;
            try {
                newCustomInterval = Integer.parseInt(customIntervalField.getText().toString());
            } catch (Exception e) {
            }

            startStopSettings.general_type = typeValues[typeSpinner.getSelectedItemPosition()];
            startStopSettings.general_dostartstop = actionValues[actionSpinner.getSelectedItemPosition()];
            startStopSettings.general_wifi_wifinetwork = wifiNetworkField.getText().toString().trim();
            startStopSettings.general_call_contains_from = callContainsField.getText().toString().trim();
            startStopSettings.general_cronjob_rule = cronjobRuleField.getText().toString().trim();
            startStopSettings.general_interval_pred = intervalValues[intervalSpinner.getSelectedItemPosition()];
            startStopSettings.general_interval_custom = newCustomInterval;
            startStopSettings.general_intentreceived_action = intentActionField.getText().toString().trim();
            startStopSettings.general_syncprofile_uniqueid = syncProfileIdField.getText().toString().trim();
            startStopSettings.general_syncprofile_did_error = resultValues[errorSpinner.getSelectedItemPosition()];
            startStopSettings.general_syncprofile_did_cancelled = resultValues[cancelledSpinner.getSelectedItemPosition()];
            startStopSettings.general_syncprofile_did_something = resultValues[didSomethingSpinner.getSelectedItemPosition()];
            startStopSettings.general_syncprofile_did_allowedtorun = resultValues[allowedToRunSpinner.getSelectedItemPosition()];

            // The day and hour lists are cleared and rebuilt from the checkboxes in the same
            // numbering buildScheduleSection reads, so unchecking every box stores empty lists.
            startStopSettings.general_schedule_days.clear();
            if (mondayBox.isChecked())
                startStopSettings.general_schedule_days.add(2);
            if (tuesdayBox.isChecked())
                startStopSettings.general_schedule_days.add(3);
            if (wednesdayBox.isChecked())
                startStopSettings.general_schedule_days.add(4);
            if (thursdayBox.isChecked())
                startStopSettings.general_schedule_days.add(5);
            if (fridayBox.isChecked())
                startStopSettings.general_schedule_days.add(6);
            if (saturdayBox.isChecked())
                startStopSettings.general_schedule_days.add(7);
            if (sundayBox.isChecked())
                startStopSettings.general_schedule_days.add(1);

            startStopSettings.general_schedule_hours.clear();
            if (hour00Box.isChecked())
                startStopSettings.general_schedule_hours.add(0);
            if (hour01Box.isChecked())
                startStopSettings.general_schedule_hours.add(1);
            if (hour02Box.isChecked())
                startStopSettings.general_schedule_hours.add(2);
            if (hour03Box.isChecked())
                startStopSettings.general_schedule_hours.add(3);
            if (hour04Box.isChecked())
                startStopSettings.general_schedule_hours.add(4);
            if (hour05Box.isChecked())
                startStopSettings.general_schedule_hours.add(5);
            if (hour06Box.isChecked())
                startStopSettings.general_schedule_hours.add(6);
            if (hour07Box.isChecked())
                startStopSettings.general_schedule_hours.add(7);
            if (hour08Box.isChecked())
                startStopSettings.general_schedule_hours.add(8);
            if (hour09Box.isChecked())
                startStopSettings.general_schedule_hours.add(9);
            if (hour10Box.isChecked())
                startStopSettings.general_schedule_hours.add(10);
            if (hour11Box.isChecked())
                startStopSettings.general_schedule_hours.add(11);
            if (hour12Box.isChecked())
                startStopSettings.general_schedule_hours.add(12);
            if (hour13Box.isChecked())
                startStopSettings.general_schedule_hours.add(13);
            if (hour14Box.isChecked())
                startStopSettings.general_schedule_hours.add(14);
            if (hour15Box.isChecked())
                startStopSettings.general_schedule_hours.add(15);
            if (hour16Box.isChecked())
                startStopSettings.general_schedule_hours.add(16);
            if (hour17Box.isChecked())
                startStopSettings.general_schedule_hours.add(17);
            if (hour18Box.isChecked())
                startStopSettings.general_schedule_hours.add(18);
            if (hour19Box.isChecked())
                startStopSettings.general_schedule_hours.add(19);
            if (hour20Box.isChecked())
                startStopSettings.general_schedule_hours.add(20);
            if (hour21Box.isChecked())
                startStopSettings.general_schedule_hours.add(21);
            if (hour22Box.isChecked())
                startStopSettings.general_schedule_hours.add(22);
            if (hour23Box.isChecked())
                startStopSettings.general_schedule_hours.add(23);

            startStopSettings.general_instantsync_subfolders_exclude = excludeSubfoldersBox.isChecked();
            startStopSettings.general_instantsync_customfolder_enable = customFolderEnableBox.isChecked();
            startStopSettings.general_instantsync_customfolder = customFolderField.getText().toString().trim();

            // The caller gets the edited object back under the same extra key that onCreate read
            // it from.
            Intent output = new Intent();
            output.putExtra("_DataSyncprofilesStartStop", startStopSettings);
            setResult(RESULT_OK, output);
            finish();

        } catch (Exception ex) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + ex.getMessage());
        }
    }

    /**
     * With no changes, the form cancels and finishes at once. Otherwise a cancelable dialog offers
     * two choices. Save runs validateInput and saves only if it passes, leaving the form open with
     * the error alert if not. Disregard returns RESULT_CANCELED with no data.
     */
    public void confirmExit() {
        if (hasChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    if (!validateInput())
                                        saveChanges();
                                }
                            })
                    .setNegativeButton("Disregard",
                            new DialogInterface.OnClickListener() {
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
     * The network button's handler goes through the permission check, never straight to the
     * picker.
     */
    final class WifiClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            requestWifiPermission();
        }
    }

    /**
     * Below API 23 the coarse location permission is granted at install, so the picker opens
     * directly. Otherwise it opens only if the permission is already held, and if not a request
     * with code 19 is sent and onRequestPermissionsResult finishes the flow.
     */
    public void requestWifiPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            showWifiPicker();
        } else {
            // Permission has not been granted and must be requested.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 19);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 19 is the code sent by requestWifiPermission. A denial or an empty grantResults array
        // does nothing, so the user stays on the form.
        if (requestCode == 19) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                showWifiPicker();
            }
        }
    }

    /**
     * Refuses to open while WIFI is off. Otherwise it shows a network list built by PickerDialogs,
     * and tapping a network opens a second chooser between its SSID and BSSID, handled by
     * comsapps_OnClickListener.
     */
    public void showWifiPicker() {
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifi.isWifiEnabled()) {
            AppUtils.showAlert(this, "Information", "It looks like your WIFI is disabled. Please enable it and try again.");
            return;
        }

        AlertDialog.Builder builder = networkHelper.createWifiDialog(this, null, "Select a WIFI network");
        networkHelper.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(android.widget.AdapterView<?> adapterView, View view, int i, long l) {
                // The labels are reset to plain "SSID" and "BSSID" first, so the chooser still
                // shows usable options if the list lookup throws. The index is kept for when an
                // option is picked.
                selectedWifiIndex = i;
                wifiOptions[0] = "SSID";
                wifiOptions[1] = "BSSID";
                try {
                    wifiOptions[0] = "SSID (" + networkHelper.ssidList.get(selectedWifiIndex) + ")";
                    wifiOptions[1] = "BSSID (" + networkHelper.bssidList.get(selectedWifiIndex) + ")";
                } catch (Exception ex) {
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(viewSyncProfileTabStartStopPopUp.this);
                builder.setItems(wifiOptions, new comsapps_OnClickListener());
                builder.create().show();
            }
        });
        // Refresh dismisses the current list and starts over through the permission check, which
        // builds and stores a new dialog.
        builder.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // --- Dismiss the dialog ---
                if (viewSyncProfileTabStartStopPopUp.this.dialog != null)
                    viewSyncProfileTabStartStopPopUp.this.dialog.dismiss();

                requestWifiPermission();
            }
        });
        // Close and cancel both unregister the scan receiver. The try absorbs the
        // IllegalArgumentException that unregisterReceiver throws when the receiver is not
        // registered.
        builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                try {
                    unregisterReceiver(networkHelper.wifiScanReceiver);
                } catch (Exception ex) {

                }

                // --- Dismiss the dialog ---
                if (viewSyncProfileTabStartStopPopUp.this.dialog != null)
                    viewSyncProfileTabStartStopPopUp.this.dialog.dismiss();
            }
        });
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                try {
                    unregisterReceiver(networkHelper.wifiScanReceiver);
                } catch (Exception ex) {

                }
            }
        });

        // Kept in the shared dialog field so that Refresh, Close and the SSID/BSSID chooser can
        // dismiss this list.
        dialog = builder.show();

    }

    /**
     * which 0 copies the SSID and 1 the BSSID of the network at selectedWifiIndex into the field.
     * It then unregisters the scan receiver and dismisses the list dialog, so a single pick ends
     * the whole picker flow.
     */
    final class comsapps_OnClickListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            try {
                if (which == 0) {
                    wifiNetworkField.setText(networkHelper.ssidList.get(selectedWifiIndex));
                } else if (which == 1) {
                    wifiNetworkField.setText(networkHelper.bssidList.get(selectedWifiIndex));
                }
            } catch (Exception ex) {

            }

            try {
                unregisterReceiver(networkHelper.wifiScanReceiver);
            } catch (Exception ex) {

            }

            // --- Dismiss the dialog ---
            if (viewSyncProfileTabStartStopPopUp.this.dialog != null)
                viewSyncProfileTabStartStopPopUp.this.dialog.dismiss();
        }
    }

    final class SyncProfileClickListener implements android.view.View.OnClickListener {
        public void onClick(View v) {
            showSyncProfilePicker();
        }
    }

    /**
     * Offers every profile in syncProfileMap except the one this rule belongs to, and writes the
     * chosen id into syncProfileIdField.
     */
    public void showSyncProfilePicker() {
        // There is nothing to offer when the map is empty or its only entry is the current
        // profile's own id.
        if (syncProfileMap.size() == 0 || (syncProfileMap.size() == 1 && syncProfile != null && syncProfileMap.containsKey(syncProfile.general_uniqueid))) {
            AppUtils.showAlert(this, "Information", "No sync profiles to select from yet.");
            return;
        }

        int currentPos = 0;
        // The arrays hold the full map size when the current id is shorter than 3 characters, and
        // one less otherwise to leave room for skipping the current profile. A map of 4 that
        // includes the current profile gives 3 slots.
        if (syncProfile == null || syncProfile.general_uniqueid.trim().length() < 3) {
            dialogItems = new String[syncProfileMap.size()];
            dialogKeys = new String[syncProfileMap.size()];
        } else {
            dialogItems = new String[syncProfileMap.size() - 1];
            dialogKeys = new String[syncProfileMap.size() - 1];
        }

        // HashMap iteration order is unspecified, so the list order may vary. Keys and names are
        // written at the same index, so a tapped position always maps to its own id.
        for (Map.Entry<String, String> entry : syncProfileMap.entrySet()) {
            if (syncProfile != null && entry.getKey().equals(syncProfile.general_uniqueid))
                continue;

            dialogKeys[currentPos] = entry.getKey();
            dialogItems[currentPos] = entry.getValue();
            currentPos++;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(dialogItems, new comsapps2_OnClickListener());
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * which indexes dialogKeys, so the field receives the profile's unique id, not the name shown
     * in the list.
     */
    final class comsapps2_OnClickListener implements DialogInterface.OnClickListener {

        public void onClick(DialogInterface dialog, int which) {
            try {

                // update the sync profile field
                syncProfileIdField.setText(dialogKeys[which]);

            } catch (Exception ex) {

            }
        }
    }

    // --- Folder ---
    final class FolderBrowseClickListener implements android.view.View.OnClickListener {
        /**
         * The browser starts at the field's path, or at the external storage root when the field
         * is empty. It falls back to "/" if either lookup throws.
         */
        public void onClick(View v) {
            String message = "/";
            try {
                if (!customFolderField.getText().toString().equals("")) {
                    message = customFolderField.getText().toString();
                } else {
                    message = Environment.getExternalStorageDirectory().getAbsolutePath();
                }
            } catch (Exception ex) {
            }

            try {
                AlertDialog.Builder builder = networkHelper.createFileBrowserDialog(viewSyncProfileTabStartStopPopUp.this, "Select folder", null, message, null);
                builder.setPositiveButton("Select", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // The chosen folder is the browser's current displayPath with "/"
                        // appended, so a displayPath of /sdcard/Music becomes "/sdcard/Music/".
                        String chosenFolder = networkHelper.displayPath + "/";
                        // fill in the chosen source path
                        customFolderField.setText(chosenFolder);
                    }
                });
                builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (viewSyncProfileTabStartStopPopUp.this.dialog != null)
                            viewSyncProfileTabStartStopPopUp.this.dialog.dismiss();
                    }
                });
                // Kept in the shared dialog field so that the Cancel button above can dismiss it.
                dialog = builder.show();
            } catch (Exception ex) {
            }

        }
    }

}
