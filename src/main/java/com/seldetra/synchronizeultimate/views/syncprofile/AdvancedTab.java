/*
 * Builds a scrolling form in code for a sync profile's advanced options, fills it from the profile
 * and app settings passed as fragment arguments, and reads it back. onCreate must run first,
 * because onCreateView reads syncProfile on almost every line and onCreate guarantees it is never
 * null. onCreateView creates every widget and ends with setSyncType, which enables or hides
 * controls and loads the two conflict spinners through updateConflictSpinners. The host then calls
 * validateSettings (true means an error alert was shown), hasSettingsChanged (compares widgets
 * with the loaded profile) and collectSettings (copies widget values into a profile it is given).
 * Parallel label and value arrays map spinner positions to the strings stored in the profile.
 */
package com.seldetra.synchronizeultimate.views.syncprofile;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.sync.TransferUtils;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;

/**
 * Keeps every input widget in a field so that validateSettings, hasSettingsChanged and
 * collectSettings can read them after onCreateView. Those three methods dereference the fields
 * directly, so they assume onCreateView has already run; before that they rely on their own
 * try/catch blocks.
 */
public class AdvancedTab extends Fragment {

    /**
     * Builds the titles, labels, spacers, check boxes and number fields. Each factory call
     * receives the initial value from syncProfile, so the widgets start out showing the stored
     * settings.
     */
    ViewFactory layoutHelper = new ViewFactory();
    /**
     * The same instance both builds the log file save dialog and, in the dialog's Save callback,
     * supplies fileNameField and displayPath. That callback therefore reads state the dialog left
     * on this object.
     */
    PickerDialogs fileDialogHelper = new PickerDialogs();
    /**
     * Created in onCreate and read only by the time-stamped folder Help button, which uses it to
     * preview the next incremental counter value.
     */
    PreferenceStore settingsReader;

    CheckBox retryIfFailedCheck;
    EditText maxTriesInput;

    CheckBox rescanMediaCheck;
    CheckBox resyncSourceModifiedCheck;
    CheckBox wifiTurnOffAfterStopCheck;
    CheckBox wifiTurnOnBeforeStartCheck;
    CheckBox wifiTurnOffIfNotEnabledCheck;
    /**
     * Number of seconds entered for the wait after WIFI is turned on. It sits inside
     * wifiTimeoutLayout, which is visible only while the turn-on-before-start box is checked.
     */
    EditText wifiTimeoutInput;
    LinearLayout wifiTimeoutLayout;

    CheckBox stopServiceCheck;
    CheckBox notificationProgressCheck;

    CheckBox wifiLockCheck;
    CheckBox keepAliveCheck;
    CheckBox keepScreenOnCheck;

    /**
     * Folder and file selection boxes. The subfolders box is built but never attached to the
     * layout; collectSettings and hasSettingsChanged still read its checked state, which keeps the
     * profile's stored value.
     */
    CheckBox syncFoldersCheck;
    CheckBox syncSubfoldersCheck;
    CheckBox syncHiddenFoldersCheck;
    CheckBox syncEmptyFoldersCheck;
    CheckBox syncFilesCheck;
    CheckBox syncHiddenFilesCheck;
    CheckBox syncEmptyFilesCheck;

    /**
     * Starts without an adapter. updateConflictSpinners gives it one, using the one-way or the
     * two-way arrays depending on the sync type.
     */
    Spinner firstTimeConflictSpinner;
    /**
     * Each label array runs parallel to its value array: the spinner shows labels[i], and the
     * profile stores values[i] for the same position i.
     */
    String[] oneWayConflictLabels;
    String[] oneWayConflictValues;
    String[] twoWayConflictLabels;
    String[] twoWayConflictValues;

    /**
     * Hidden together with databaseConflictLayout when database comparison is off. The first-time
     * spinner below it stays visible in either case.
     */
    TextView firstTimeConflictLabel;
    LinearLayout databaseConflictLayout;
    Spinner databaseConflictSpinner;
    CheckBox useDatabaseCheck;
    CheckBox useFileSizeCheck;
    CheckBox useLastModifiedCheck;
    CheckBox useChecksumCheck;
    CheckBox useMd5Check;
    CheckBox useSha1Check;

    CheckBox tempFileSchemeCheck;

    CheckBox timestampedFolderCheck;
    EditText timestampedFolderNameInput;
    LinearLayout timestampedFolderLayout;

    /**
     * Selects the overall logging level. Its position indexes loggingValues when the setting is
     * read back.
     */
    Spinner loggingSpinner;
    String[] loggingLabels;
    String[] loggingValues;

    EditText differenceMsInput;
    EditText differenceBytesInput;
    EditText freeSpaceInput;

    CheckBox logToFileCheck;
    LinearLayout logFileLayout;
    Spinner logFileTypeSpinner;
    String[] logFileTypeLabels;
    String[] logFileTypeValues;
    EditText logFileLocationInput;
    EditText logMaxSizeInput;
    EditText logMaxFilesInput;

    EditText handleFileRetryInput;
    CheckBox failAllHandleFileCheck;

    EditText listFilesRetryInput;
    CheckBox failAllListFilesCheck;

    EditText connectRetryInput;

    /**
     * The history check box and its two limit fields are created in onCreateView but not attached
     * to ll1. Their values still flow through collectSettings and hasSettingsChanged unchanged
     * unless the profile's values are edited elsewhere.
     */
    CheckBox historyEnabledCheck;
    EditText historyMaxSyncsInput;
    EditText historyMaxTransfersInput;
    LinearLayout historyLayout;

    /**
     * Public together with its label and value arrays, so code outside the fragment can reach the
     * advanced sync type selector. Its position indexes syncTypeValues.
     */
    public Spinner syncTypeSpinner;
    public String[] syncTypeLabels;
    public String[] syncTypeValues;

    /**
     * Shown only when the advanced sync type is "tofilebasedfolderstructure" and the profile is
     * not two-way.
     */
    LinearLayout fileBasedFolderLayout;
    EditText fileBasedFolderNameInput;

    /**
     * The profile as loaded in onCreate. It is the baseline that hasSettingsChanged compares
     * against and the source of fallback numbers in collectSettings; collectSettings writes to its
     * parameter, not to this field.
     */
    DataSyncprofiles syncProfile = null;
    /**
     * The app-wide settings. Only validateSettings reads them, to stop the profile from logging to
     * the same file the app itself logs to.
     */
    DataSaveSettings saveSettings = null;


    /**
     * Holds the most recent log file dialog returned by show(), so that its Cancel button can
     * dismiss it.
     */
    AlertDialog logFileDialog;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Set by setSyncType. Until then it is empty, and any value other than "twoways" makes the
     * read-back methods use the one-way conflict arrays.
     */
    String syncType = "";

    /**
     * Creates the whole form in code rather than from XML, wires visibility listeners between the
     * widgets, and calls setSyncType last so that sync-type-dependent state is applied after every
     * widget exists.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Spinner values and labels
        twoWayConflictLabels = new String[]{"Overwrite oldest", "Overwrite newest",
                "Overwrite smallest", "Overwrite biggest",
                "Keep left side file", "Keep right side file",
                "Skip file"};
        // Must stay in the same order as twoWayConflictLabels. For example, "Keep left side file"
        // at index 4 maps to "keepleft", and index 4 is what the spinner position returns.
        twoWayConflictValues = new String[]{"overwriteoldest", "overwritenewest",
                "overwritesmallest", "overwritebiggest",
                "keepleft", "keepright",
                "skipfile"};
        oneWayConflictLabels = new String[]{"Overwrite", "Overwrite if older", "Overwrite if newer",
                "Overwrite if smaller", "Overwrite if bigger",
                "Skip file"};
        // The six one-way values, in the same order as oneWayConflictLabels. Both sets end with
        // "skipfile", which validateSettings treats as needing no comparison method.
        oneWayConflictValues = new String[]{"overwrite", "overwriteifolder", "overwriteifnewer",
                "overwriteifsmaller", "overwriteifbigger",
                "skipfile"};

        // Three levels for the general log. The log-file arrays below leave out "nothing", so a
        // log file always records either everything or only errors.
        loggingLabels = new String[]{"No logging", "Log all", "Only log errors"};
        loggingValues = new String[]{"nothing", "all", "onlyerrors"};
        logFileTypeLabels = new String[]{"Log all", "Only log errors"};
        logFileTypeValues = new String[]{"all", "onlyerrors"};

        syncTypeLabels = new String[]{"Normal", "Sync to flat folder", "Sync to file based folder structure"};
        // "tofilebasedfolderstructure" is the only value that reveals the folder structure name
        // field, both in the spinner listener and in setSyncType.
        syncTypeValues = new String[]{"normal", "toflatfolder", "tofilebasedfolderstructure"};


        //This view is built using code
        LinearLayout mainLayout = layoutHelper.createLinearLayout(getContext());
        // create a scrollView
        ScrollView sv1 = layoutHelper.createScrollView(getContext());
        //  create a LinearLayout inside this scroll view
        LinearLayout ll1 = layoutHelper.createLinearLayout(getContext());
        // ll1 is the single child of the scroll view, and every section below is added to ll1 so
        // the whole form scrolls as one column.
        sv1.addView(ll1);
        // add scrollview to the linear layout
        mainLayout.addView(sv1);
        // Adds 10dp of padding on the left and right only, converted to pixels for the current
        // screen density.
        ll1.setPadding(AppUtils.dpToPx(getContext(), 10), 0, AppUtils.dpToPx(getContext(), 10), 0);

        // The collapsible sections are created before any widget because check box listeners and
        // setSyncType switch their visibility. retryLayout is declared near setSyncType but is
        // created here in the same way.
        logFileLayout = layoutHelper.createLinearLayout(getContext());
        historyLayout = layoutHelper.createLinearLayout(getContext());
        timestampedFolderLayout = layoutHelper.createLinearLayout(getContext());
        retryLayout = layoutHelper.createLinearLayout(getContext());
        wifiTimeoutLayout = layoutHelper.createLinearLayout(getContext());
        databaseConflictLayout = layoutHelper.createLinearLayout(getContext());
        fileBasedFolderLayout = layoutHelper.createLinearLayout(getContext());

        TextView synctoflatfolderLabel = layoutHelper.createTitle(getContext(), "Synchronize to subfolder");
        // Makes the first title able to take focus, including in touch mode.
        synctoflatfolderLabel.setFocusable(true);
        synctoflatfolderLabel.setFocusableInTouchMode(true);
        ll1.addView(synctoflatfolderLabel);

        // Enable
        timestampedFolderCheck = layoutHelper.createCheckBox(getContext(), "Copy files to time-stamped folder", syncProfile._timestampedfolder_enable);
        // Attached after the box is created with its stored value, so it does not fire for that
        // initial value. The starting visibility of the section is applied by setSyncType at the
        // end of onCreateView.
        timestampedFolderCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {
                    timestampedFolderLayout.setVisibility(View.VISIBLE);
                } else {
                    timestampedFolderLayout.setVisibility(View.GONE);
                }
            }
        });
        ll1.addView(timestampedFolderCheck);

        // The time-stamped section consists of a spacer, a label and an inflated row holding an
        // EditText and a Button, looked up by the ids EditText01 and Button01.
        timestampedFolderLayout.addView(layoutHelper.createSpacer(getContext()));
        // labels
        TextView timestampedfoldernameLabel = layoutHelper.createLabel(getContext(), "Time-stamped folder name");
        timestampedFolderLayout.addView(timestampedfoldernameLabel);
        // EditText01 is the edit text that needs to be set
        View rowView5 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
        timestampedFolderNameInput = (EditText) rowView5.findViewById(R.id.EditText01);
        timestampedFolderNameInput.setText(syncProfile._timestampedfolder_name);
        // Button01 is the button that needs to be set
        ((Button) rowView5.findViewById(R.id.Button01)).setText("Help");
        ((Button) rowView5.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds a preview from the current, unsaved text rather than from the stored
                // profile, so the user sees the effect of edits before saving.
                String timestampedfolderName = timestampedFolderNameInput.getText().toString();
                timestampedfolderName = TransferUtils.replaceTimeVariables(getContext(), timestampedfolderName);
                // Substitutes the counter value the next sync would use: the stored
                // "sett_incrementalcounter" plus one. With nothing stored, the default of 0 yields
                // 1.
                timestampedfolderName = TransferUtils.replaceIncrementalCounter(timestampedfolderName, settingsReader.getInt("sett_incrementalcounter", 0) + 1);
                // Shows the expanded name first and then the supported placeholders. The text
                // lists placeholders only; replaceTimeVariables and replaceIncrementalCounter
                // perform the actual substitution.
                AppUtils.showAlert(getContext(), "Information", "Current folder name:\n" + timestampedfolderName + "\n\n" +
                        "You can use the following variables:\n" +
                        "%year%\n" +
                        "%month%\n" +
                        "%day%\n" +
                        "%hour%\n" +
                        "%minute%\n" +
                        "%second%\n" +
                        "%dayofyear%\n" +
                        "%millisecond%\n" +
                        "%weekofyear%\n" +
                        "%incrementalcounter%\n" +
                        "%month_name_short%\n" +
                        "%month_name_long%\n" +
                        "%day_name_short%\n" +
                        "%day_name_long%\n" +
                        "%time_ampm%\n" +
                        "%android_id%\n" +
                        "%unique_id_user_generated%" +
                        "");
            }
        });
        timestampedFolderLayout.addView(rowView5);
        // Starts hidden. For a one-way profile setSyncType re-shows it when the box is checked;
        // for "twoways" it stays hidden and the box is unchecked.
        timestampedFolderLayout.setVisibility(View.GONE); // by default
        ll1.addView(timestampedFolderLayout);

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "Handle conflicts"));

        firstTimeConflictLabel = layoutHelper.createLabel(getContext(), "First time conflict");
        ll1.addView(firstTimeConflictLabel);
        // Left empty here because its labels depend on the sync type. The adapter is installed
        // later by updateConflictSpinners.
        firstTimeConflictSpinner = new Spinner(getContext());
        ll1.addView(firstTimeConflictSpinner);

        // databaseconfilct
        databaseConflictLayout.addView(layoutHelper.createSpacer(getContext()));
        // The database conflict spinner lives inside databaseConflictLayout so that a single
        // visibility change hides it together with its spacer and label.
        databaseConflictLayout.addView(layoutHelper.createLabel(getContext(), "Database conflict"));
        databaseConflictSpinner = new Spinner(getContext());
        databaseConflictLayout.addView(databaseConflictSpinner);
        ll1.addView(databaseConflictLayout);

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "Compare"));

        //useDatabase
        useDatabaseCheck = layoutHelper.createCheckBox(getContext(), "Use database", syncProfile._compare_usedatabase);
        ll1.addView(useDatabaseCheck);
        // Toggles the database conflict section and the first-time label together. The first-time
        // spinner is left alone because it applies whether or not a database is used.
        useDatabaseCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {
                    databaseConflictLayout.setVisibility(View.VISIBLE);
                    firstTimeConflictLabel.setVisibility(View.VISIBLE);
                } else {
                    databaseConflictLayout.setVisibility(View.GONE);
                    firstTimeConflictLabel.setVisibility(View.GONE);
                }
            }
        });
        // Applies the initial hidden state directly, because the listener above is registered
        // after the box already holds its stored value.
        if (!syncProfile._compare_usedatabase) {
            databaseConflictLayout.setVisibility(View.GONE);
            firstTimeConflictLabel.setVisibility(View.GONE);
        }

        //useFileSize
        useFileSizeCheck = layoutHelper.createCheckBox(getContext(), "Use file size check for comparison", syncProfile._compare_usefilesize);
        ll1.addView(useFileSizeCheck);
        // This listener refers to differenceBytesInput, which is assigned further down. That works
        // because the callback runs only when the user later toggles the box, after onCreateView
        // has finished.
        useFileSizeCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {
                    differenceBytesInput.setEnabled(true);
                } else {
                    differenceBytesInput.setEnabled(false);
                }
            }
        });

        //useLastModified
        useLastModifiedCheck = layoutHelper.createCheckBox(getContext(), "Use file last modified date check for comparison", syncProfile._compare_usefilelastmodified);
        ll1.addView(useLastModifiedCheck);
        useLastModifiedCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {
                    differenceMsInput.setEnabled(true);
                } else {
                    differenceMsInput.setEnabled(false);
                }
            }
        });

        //useChecksum
        useChecksumCheck = layoutHelper.createCheckBox(getContext(), "Use file checksum for comparison", syncProfile._compare_usechecksum);
        ll1.addView(useChecksumCheck);
        // Only checking the box shows the notice; unchecking it does nothing.
        useChecksumCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {
                    AppUtils.showAlert(getContext(), "Information", "This could slow down folder listing. Also, for internal synchronization make sure you add it as a remote account " +
                            "and on the 'Advanced' tab enable the use of hashes.");
                }
            }
        });

        //useMd5 (not shown)
        useMd5Check = layoutHelper.createCheckBox(getContext(), "Use file MD5 checksum for comparison", syncProfile._compare_usemd5checksum);

        //useSha1 (not shown)
        useSha1Check = layoutHelper.createCheckBox(getContext(), "Use file SHA1 checksum for comparison", syncProfile._compare_usesha1checksum);

        // diff
        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "Difference in bytes"));
        ll1.addView(layoutHelper.createLabel(getContext(), "Set the allowed difference in bytes when comparing files."));
        // The factory receives the stored byte tolerance and the bounds 0 to 999999999.
        // validateSettings rejects only an empty field.
        differenceBytesInput = layoutHelper.createLongEditText(getContext(), syncProfile._differenceinbytesallowedforcompare, 0L, 999999999L);
        ll1.addView(differenceBytesInput);
        // The byte tolerance is greyed out while file size comparison is off, matching what
        // useFileSizeCheck's listener does on later changes.
        if (!syncProfile._compare_usefilesize)
            differenceBytesInput.setEnabled(false);

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "Difference in ms"));
        ll1.addView(layoutHelper.createLabel(getContext(), "Set the allowed difference in ms when comparing files."));
        // Same bounds as the byte tolerance. This field is enabled only while the last modified
        // comparison is checked.
        differenceMsInput = layoutHelper.createLongEditText(getContext(), syncProfile._differenceinmsallowedforcompare, 0L, 999999999L);
        ll1.addView(differenceMsInput);
        if (!syncProfile._compare_usefilelastmodified)
            differenceMsInput.setEnabled(false);

        // required local space
        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "Free space"));
        ll1.addView(layoutHelper.createLabel(getContext(), "Set the required local amount of free space (mb) " +
                "in order to run the synchronization."));
        // Free space is in megabytes with bounds 0 to 999999999. This field is shown
        // unconditionally and must not be empty to pass validateSettings.
        freeSpaceInput = layoutHelper.createLongEditText(getContext(), syncProfile._requiredlocalfreespaceinmb, 0L, 999999999L);
        ll1.addView(freeSpaceInput);

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "Logging"));

        //showLog
        loggingSpinner = new Spinner(getContext());
        // Uses the platform's simple spinner layouts for the closed spinner and for its drop-down
        // rows.
        ArrayAdapter loggingAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, loggingLabels);
        loggingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loggingSpinner.setAdapter(loggingAdapter);
        // Selects the position whose value equals the stored logging level. If no value matches,
        // setSelection is never called and the spinner keeps the adapter's default position.
        for (int i = 0; i < loggingValues.length; i++) {
            if (loggingValues[i].equals(syncProfile.general_logging)) {
                loggingSpinner.setSelection(i);
                break;
            }
        }
        ll1.addView(loggingSpinner);

        // log to file
        logToFileCheck = layoutHelper.createCheckBox(getContext(), "Enable logging to file", syncProfile.general_logtofile);
        // Turning the option on both reveals the log file section and shows a notice. Turning it
        // off only hides the section, and the field values are kept.
        logToFileCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (!arg1)
                    logFileLayout.setVisibility(LinearLayout.GONE);
                else {
                    logFileLayout.setVisibility(LinearLayout.VISIBLE);
                    AppUtils.showAlert(getContext(), "Information",
                            "If you have a lot of log items and you enable this option the app might become slow." +
                                    " If that happens please disable the logging to a file."
                    );
                }
            }
        });
        ll1.addView(logToFileCheck);
        // The log-file section holds the log type spinner, the file path row with its Browse
        // button, and the size and count limits.
        logFileLayout.addView(layoutHelper.createSpacer(getContext()));
        // labels
        TextView labelslogtoFileType = layoutHelper.createLabel(getContext(), "Log following type to file");
        logFileLayout.addView(labelslogtoFileType);
        logFileTypeSpinner = new Spinner(getContext());
        ArrayAdapter logFileAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, logFileTypeLabels);
        logFileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        logFileTypeSpinner.setAdapter(logFileAdapter);
        // Same lookup as for the logging level. For example, a stored "onlyerrors" selects
        // position 1, "Only log errors".
        for (int i = 0; i < logFileTypeValues.length; i++) {
            if (logFileTypeValues[i].equals(syncProfile.general_loggingfiletype)) {
                logFileTypeSpinner.setSelection(i);
                break;
            }
        }
        logFileLayout.addView(logFileTypeSpinner);

        // labels
        logFileLayout.addView(layoutHelper.createSpacer(getContext()));
        logFileLayout.addView(layoutHelper.createLabel(getContext(), "Log file"));
        // EditText01 is the edit text that needs to be set
        View rowView8 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
        // The path can be typed directly or filled in by BrowseLogFileListener. Both
        // collectSettings and the comparisons use the trimmed text.
        logFileLocationInput = (EditText) rowView8.findViewById(R.id.EditText01);
        logFileLocationInput.setText(syncProfile.general_logtofile_fileloc);
        // Button01 is the button that needs to be set
        ((Button) rowView8.findViewById(R.id.Button01)).setText("Browse");
        ((Button) rowView8.findViewById(R.id.Button01)).setOnClickListener(new BrowseLogFileListener());
        logFileLayout.addView(rowView8);

        // labels
        logFileLayout.addView(layoutHelper.createSpacer(getContext()));
        TextView labeltonotificationmaxsize = layoutHelper.createLabel(getContext(), "Maximum log file size (kB)");
        logFileLayout.addView(labeltonotificationmaxsize);
        // The maximum log size is a long in kB with bounds 0 to 999999. The maximum file count
        // below is an int with the same bounds.
        logMaxSizeInput = layoutHelper.createLongEditText(getContext(), syncProfile.general_logtofile_maxfilesize, 0L, 999999L);
        logFileLayout.addView(logMaxSizeInput);
        // labels
        logFileLayout.addView(layoutHelper.createSpacer(getContext()));
        TextView labeltonotificationmaxfiles = layoutHelper.createLabel(getContext(), "Maximum log files");
        logFileLayout.addView(labeltonotificationmaxfiles);
        logMaxFilesInput = layoutHelper.createIntEditText(getContext(), syncProfile.general_logtofile_maxfiles, 0, 999999);
        logFileLayout.addView(logMaxFilesInput);

        // Hidden from the start when logging to a file is off. validateSettings checks the fields
        // inside this section only while the box is checked.
        if (!syncProfile.general_logtofile)
            logFileLayout.setVisibility(LinearLayout.GONE);
        ll1.addView(logFileLayout);

        // use history (not shown)
        historyEnabledCheck = layoutHelper.createCheckBox(getContext(), "Enable history", syncProfile.general_history_enabled);
        // Switches historyLayout. The box, historyLayout and the two limit fields are not placed
        // in ll1 here, and historyLayout receives no child views.
        historyEnabledCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (!arg1)
                    historyLayout.setVisibility(LinearLayout.GONE);
                else
                    historyLayout.setVisibility(LinearLayout.VISIBLE);
            }
        });
        // Because these two fields are never attached to a window, isShown() returns false for
        // them, so validateSettings skips their empty checks. collectSettings still parses them.
        historyMaxSyncsInput = layoutHelper.createIntEditText(getContext(), syncProfile.general_history_maxsyncs, 0, 999999);
        historyMaxTransfersInput = layoutHelper.createIntEditText(getContext(), syncProfile.general_history_maxupldownl, 0, 999999);

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "What to synchronize"));

        // folders and files
        syncFoldersCheck = layoutHelper.createCheckBox(getContext(), "Synchronize folders", syncProfile._sync_folder);
        // The folder and file boxes are stored independently. Nothing here disables the hidden or
        // empty options when folders or files are unchecked.
        ll1.addView(syncFoldersCheck);
        // Created with the stored value but not added to ll1, so the user cannot change it and its
        // stored value passes through unchanged.
        syncSubfoldersCheck = layoutHelper.createCheckBox(getContext(), "Synchronize subfolders", syncProfile._sync_folder_sub);
        syncHiddenFoldersCheck = layoutHelper.createCheckBox(getContext(), "Synchronize hidden folders", syncProfile._sync_folder_hidden);
        ll1.addView(syncHiddenFoldersCheck);
        syncEmptyFoldersCheck = layoutHelper.createCheckBox(getContext(), "Synchronize empty folders", syncProfile._sync_folder_empty);
        ll1.addView(syncEmptyFoldersCheck);

        syncFilesCheck = layoutHelper.createCheckBox(getContext(), "Synchronize files", syncProfile._sync_file);
        ll1.addView(syncFilesCheck);
        syncHiddenFilesCheck = layoutHelper.createCheckBox(getContext(), "Synchronize hidden files", syncProfile._sync_file_hidden);
        ll1.addView(syncHiddenFilesCheck);
        syncEmptyFilesCheck = layoutHelper.createCheckBox(getContext(), "Synchronize empty files", syncProfile._sync_file_empty);
        ll1.addView(syncEmptyFilesCheck);

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "During synchronization"));

        //notificationprogress
        notificationProgressCheck = layoutHelper.createCheckBox(getContext(), "Hide notification progress", syncProfile._notificationprogress_hide);
        ll1.addView(notificationProgressCheck);

        //wifilock
        wifiLockCheck = layoutHelper.createCheckBox(getContext(), "Keep a WIFI lock", syncProfile._keepwifilock);
        ll1.addView(wifiLockCheck);

        //keepalive
        keepAliveCheck = layoutHelper.createCheckBox(getContext(), "Keep the device alive", syncProfile._keepdevicealive);
        // Shows the keep-screen-on box only while keep-alive is checked. The listener refers to
        // keepScreenOnCheck before that field is assigned, which works because it runs only on
        // later toggles.
        keepAliveCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1)
                    keepScreenOnCheck.setVisibility(LinearLayout.VISIBLE);
                else
                    keepScreenOnCheck.setVisibility(LinearLayout.GONE);
            }
        });
        ll1.addView(keepAliveCheck);
        //keep screen on
        keepScreenOnCheck = layoutHelper.createCheckBox(getContext(), "Keep the device screen on", syncProfile._keepdevicealive_full);
        ll1.addView(keepScreenOnCheck);
        // Initial visibility for keep-screen-on. Its checked value is still saved when it is
        // hidden.
        if (!syncProfile._keepdevicealive)
            keepScreenOnCheck.setVisibility(LinearLayout.GONE);

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "WIFI"));
        //wifi off after stop
        wifiTurnOffAfterStopCheck = layoutHelper.createCheckBox(getContext(), "Turn off WIFI after stop synchronization", syncProfile._wifi_turnoffafterstop);
        ll1.addView(wifiTurnOffAfterStopCheck);

        //wifi off if not enabled
        wifiTurnOffIfNotEnabledCheck = layoutHelper.createCheckBox(getContext(), "Turn off WIFI after stop synchronization if it was not enabled when started", syncProfile._wifi_turnoffafterstop_ifnotenabledwhenstart);
        ll1.addView(wifiTurnOffIfNotEnabledCheck);

        //wifi on before start
        wifiTurnOnBeforeStartCheck = layoutHelper.createCheckBox(getContext(), "Turn on WIFI before start synchronization", syncProfile._wifi_turnonafterstart);
        ll1.addView(wifiTurnOnBeforeStartCheck);

        // Reveals the wait-time field only while turning WIFI on before the sync is selected. The
        // field itself is created just below.
        wifiTurnOnBeforeStartCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (!arg1)
                    wifiTimeoutLayout.setVisibility(LinearLayout.GONE);
                else
                    wifiTimeoutLayout.setVisibility(LinearLayout.VISIBLE);
            }
        });
        // wait time after turning wifi on
        wifiTimeoutLayout.addView(layoutHelper.createSpacer(getContext()));
        wifiTimeoutLayout.addView(layoutHelper.createLabel(getContext(), "Wait in seconds before continue"));
        wifiTimeoutInput = layoutHelper.createIntEditText(getContext(), syncProfile._wifi_turnonafterstart_timeout, 0, 999999);
        wifiTimeoutLayout.addView(wifiTimeoutInput);
        // Hidden from the start when turning WIFI on is off. Its number is still collected and
        // compared either way.
        if (!syncProfile._wifi_turnonafterstart)
            wifiTimeoutLayout.setVisibility(LinearLayout.GONE);
        ll1.addView(wifiTimeoutLayout);

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "Failed"));

        //retry if failed
        retryIfFailedCheck = layoutHelper.createCheckBox(getContext(), "Retry synchronization if failed", syncProfile._retryiffailed);
        ll1.addView(retryIfFailedCheck);

        // Same show and hide pattern for the maximum tries field inside retryLayout.
        retryIfFailedCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (!arg1)
                    retryLayout.setVisibility(LinearLayout.GONE);
                else
                    retryLayout.setVisibility(LinearLayout.VISIBLE);
            }
        });
        retryLayout.addView(layoutHelper.createSpacer(getContext()));
        retryLayout.addView(layoutHelper.createLabel(getContext(), "Maximum tries"));
        // Maximum tries uses int bounds 0 to 999999. An empty value is not rejected by
        // validateSettings; collectSettings then keeps the stored number.
        maxTriesInput = layoutHelper.createIntEditText(getContext(), syncProfile._retryiffailed_maxtries, 0, 999999);
        retryLayout.addView(maxTriesInput);
        if (!syncProfile._retryiffailed)
            retryLayout.setVisibility(LinearLayout.GONE);
        ll1.addView(retryLayout);

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "Error handling"));

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createLabel(getContext(), "Connect retries"));
        // The three retry counts are ints from 0 to 999999. The list-files and handle-file counts
        // each sit next to a box that decides whether a failure stops the whole sync.
        connectRetryInput = layoutHelper.createIntEditText(getContext(), syncProfile._error_connect_retry, 0, 999999);
        ll1.addView(connectRetryInput);

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createLabel(getContext(), "List files retries"));
        listFilesRetryInput = layoutHelper.createIntEditText(getContext(), syncProfile._error_listfiles_retry, 0, 999999);
        ll1.addView(listFilesRetryInput);
        failAllListFilesCheck = layoutHelper.createCheckBox(getContext(), "Fail all if list files failed", syncProfile._error_listfiles_stopalliffailed);
        ll1.addView(failAllListFilesCheck);

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createLabel(getContext(), "Handle file retries"));
        handleFileRetryInput = layoutHelper.createIntEditText(getContext(), syncProfile._error_handlefile_retry, 0, 999999);
        ll1.addView(handleFileRetryInput);
        failAllHandleFileCheck = layoutHelper.createCheckBox(getContext(), "Fail all if handle file failed", syncProfile._error_handlefile_stopalliffailed);
        ll1.addView(failAllHandleFileCheck);

        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "More"));

        // Offered only for one-way profiles; setSyncType disables it for "twoways", but its
        // checked state is still saved.
        resyncSourceModifiedCheck = layoutHelper.createCheckBox(getContext(), "Only resync if source file modified (ignore target deletion)", syncProfile._resync_source_modified_only);
        ll1.addView(resyncSourceModifiedCheck);

        //rescanmedia
        rescanMediaCheck = layoutHelper.createCheckBox(getContext(), "Rescan media library after synchronization", syncProfile._rescanmedialibaftersync);
        ll1.addView(rescanMediaCheck);

        // stop service
        stopServiceCheck = layoutHelper.createCheckBox(getContext(), "Stop service after sync stopped", syncProfile._stopservice_sync_stopped);
        ll1.addView(stopServiceCheck);

        // Checking the box shows a warning about how the service stops. Unchecking it shows
        // nothing.
        stopServiceCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
                if (arg1) {
                    AppUtils.showAlert(getContext(), "Warning", "This will stop the service when all service connections have been unbound," +
                                    " so make sure you closed the app using the back key before the sync is stopped."
                    );
                }
            }
        });

        //temp file scheme (not shown)
        tempFileSchemeCheck = layoutHelper.createCheckBox(getContext(), "Use temporary file scheme (add *.tmp)", syncProfile._usetempfilescheme);

        // advanced sync type
        ll1.addView(layoutHelper.createSpacer(getContext()));
        ll1.addView(layoutHelper.createTitle(getContext(), "Advanced sync type"));
        // The spinner's position indexes syncTypeValues. For example, position 2 selects
        // "tofilebasedfolderstructure".
        syncTypeSpinner = new Spinner(getContext());
        ArrayAdapter syncTypeAdapter = new ArrayAdapter(getContext(), android.R.layout.simple_spinner_item, syncTypeLabels);
        syncTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        syncTypeSpinner.setAdapter(syncTypeAdapter);
        // Selects the stored advanced sync type. This runs before the listener below is set, so
        // the listener is not called by this selection.
        for (int i = 0; i < syncTypeValues.length; i++) {
            if (syncTypeValues[i].equals(syncProfile._advanced_synctype)) {
                syncTypeSpinner.setSelection(i);
                break;
            }
        }
        ll1.addView(syncTypeSpinner);
        // Reveals the folder structure name field only for the file-based type. The catch covers a
        // position outside syncTypeValues.
        syncTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                try {
                    if(syncTypeValues[position].equals("tofilebasedfolderstructure"))
                        fileBasedFolderLayout.setVisibility(View.VISIBLE);
                    else
                        fileBasedFolderLayout.setVisibility(View.GONE);
                } catch (Exception e) { }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        // file based folder structure name
        fileBasedFolderLayout.addView(layoutHelper.createSpacer(getContext()));
        fileBasedFolderLayout.addView(layoutHelper.createLabel(getContext(), "File based folder structure name"));
        // EditText01 is the edit text that needs to be set
        View rowView6 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
        fileBasedFolderNameInput = (EditText) rowView6.findViewById(R.id.EditText01);
        fileBasedFolderNameInput.setText(syncProfile._advanced_synctype_filebasedfolderstructure);
        // Button01 is the button that needs to be set
        ((Button) rowView6.findViewById(R.id.Button01)).setText("Help");
        ((Button) rowView6.findViewById(R.id.Button01)).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.showAlert(getContext(), "Information", "You can use the following variables:\n" +
                        "%general_time_<dateformat>%\n" +
                        "%file_lastmodified_<dateformat>%\n" +
                        "%file_created_<dateformat>%\n" +
                        "%file_accessed_<dateformat>%\n" +
                        "\n" +
                        "<dateformat>: For example yyyy-MM-dd\n" +
                        "\n" +
                        "%file_size_readable%\n" +
                        "%file_size_bytes%\n" +
                        "%file_owner_id%\n" +
                        "%file_owner_name%\n" +
                        "%file_version_id%\n" +
                        "%file_version_name%\n" +
                        "%file_group_id%\n" +
                        "%file_group_name%\n" +
                        "%file_id%\n" +
                        "%file_name%\n" +
                        "%file_name_withoutextension%\n" +
                        "%file_extension%\n" +
                        "%file_packagename%\n" +
                        "%file_permission_octal%\n" +
                        "%file_permission_readable%\n" +
                        "%file_type%\n" +
                        "%file_path_partamount%\n" +
                        "%file_pid%\n" +
                        "%file_uid%\n" +
                        "%file_content_type%\n" +
                        "%file_content_encoding%\n" +
                        "%file_content_disposition%\n" +
                        "");
            }
        });
        fileBasedFolderLayout.addView(rowView6);
        // Hidden by default. setSyncType decides the real state from the spinner's selection and
        // the sync type.
        fileBasedFolderLayout.setVisibility(View.GONE); // by default
        ll1.addView(fileBasedFolderLayout);

        ll1.addView(layoutHelper.createSpacer(getContext()));

        // This must run after every widget exists, because it reads and changes the time-stamped
        // box, both layouts, the resync box and the sync type spinner.
        setSyncType(syncProfile._synctype);

        // Called again outside setSyncType's try block, so the conflict spinners are filled here
        // even if an earlier step in setSyncType threw.
        updateConflictSpinners(syncProfile._synctype);

        // Return the real layout
        return mainLayout;

    }

    /**
     * Copies every widget value into nVal and returns that same object. Numbers that fail to parse
     * keep the value they had in the profile loaded in onCreate; they do not keep nVal's own
     * value.
     */
    public DataSyncprofiles collectSettings(DataSyncprofiles nVal) {
        // The local syncProfile hides the field of the same name. In this method, this.syncProfile
        // is the loaded baseline and the unqualified name is the target being written.
        DataSyncprofiles syncProfile = nVal;

        // If any unguarded step throws, the outer catch returns nVal with only the fields assigned
        // before that point updated.
        try {
            // Numbers, defaulting to the values the tab was opened with
            long differenceMs = this.syncProfile._differenceinmsallowedforcompare;
            long differenceBytes = this.syncProfile._differenceinbytesallowedforcompare;
            long requiredfreespace = this.syncProfile._requiredlocalfreespaceinmb;
            long logToFileMaxFileSize = this.syncProfile.general_logtofile_maxfilesize;
            int logToFileMaxFiles = this.syncProfile.general_logtofile_maxfiles;
            int historyMaxSyncs = this.syncProfile.general_history_maxsyncs;
            int historyMaxTransfers = this.syncProfile.general_history_maxupldownl;
            int wifiTimeout = this.syncProfile._wifi_turnonafterstart_timeout;
            int retryIfFailed = this.syncProfile._retryiffailed_maxtries;
            int connectRetry = this.syncProfile._error_connect_retry;
            int listFilesRetry = this.syncProfile._error_listfiles_retry;
            int handleFileRetry = this.syncProfile._error_handlefile_retry;

            // Each parse is guarded separately. For example, an empty differenceMs field throws
            // NumberFormatException, and the loaded value stays in use, so one bad field cannot
            // stop the others.
            try {
                differenceMs = Long.parseLong(differenceMsInput.getText().toString());
            } catch (Exception e) { }

            try {
                differenceBytes = Long.parseLong(differenceBytesInput.getText().toString());
            } catch (Exception e) { }

            try {
                requiredfreespace = Long.parseLong(freeSpaceInput.getText().toString());
            } catch (Exception e) { }

            try {
                logToFileMaxFileSize = Long.parseLong(logMaxSizeInput.getText().toString());
            } catch (Exception e) { }

            try {
                logToFileMaxFiles = Integer.parseInt(logMaxFilesInput.getText().toString());
            } catch (Exception e) { }

            try {
                historyMaxSyncs = Integer.parseInt(historyMaxSyncsInput.getText().toString());
            } catch (Exception e) { }

            try {
                historyMaxTransfers = Integer.parseInt(historyMaxTransfersInput.getText().toString());
            } catch (Exception e) { }

            try {
                wifiTimeout = Integer.parseInt(wifiTimeoutInput.getText().toString());
            } catch (Exception e) { }

            try {
                retryIfFailed = Integer.parseInt(maxTriesInput.getText().toString());
            } catch (Exception e) { }

            try {
                connectRetry = Integer.parseInt(connectRetryInput.getText().toString());
            } catch (Exception e) { }

            try {
                listFilesRetry = Integer.parseInt(listFilesRetryInput.getText().toString());
            } catch (Exception e) { }

            try {
                handleFileRetry = Integer.parseInt(handleFileRetryInput.getText().toString());
            } catch (Exception e) { }


            // other
            String firstTimeConflict = "";
            String databaseConflict = "";
            // The conflict choices go only into the fields for the current sync type. The other
            // direction's stored conflict values in nVal are left as they were.
            if(syncType.equals("twoways")) {
                firstTimeConflict = twoWayConflictValues[firstTimeConflictSpinner.getSelectedItemPosition()];
                databaseConflict = twoWayConflictValues[databaseConflictSpinner.getSelectedItemPosition()];
                syncProfile._2w_handleconflicts = firstTimeConflict;
                syncProfile._2w_handleconflicts_database = databaseConflict;
            } else {
                firstTimeConflict = oneWayConflictValues[firstTimeConflictSpinner.getSelectedItemPosition()];
                databaseConflict = oneWayConflictValues[databaseConflictSpinner.getSelectedItemPosition()];
                syncProfile._1w_handleconflicts = firstTimeConflict;
                syncProfile._1w_handleconflicts_database = databaseConflict;
            }

            // From here on each check box maps one-to-one to a boolean on the profile. The order
            // is free, since no assignment depends on another.
            syncProfile._retryiffailed = retryIfFailedCheck.isChecked();
            syncProfile._retryiffailed_maxtries = retryIfFailed;

            syncProfile._wifi_turnoffafterstop = wifiTurnOffAfterStopCheck.isChecked();
            syncProfile._wifi_turnonafterstart = wifiTurnOnBeforeStartCheck.isChecked();
            syncProfile._wifi_turnonafterstart_timeout = wifiTimeout;
            syncProfile._wifi_turnoffafterstop_ifnotenabledwhenstart = wifiTurnOffIfNotEnabledCheck.isChecked();

            syncProfile._rescanmedialibaftersync = rescanMediaCheck.isChecked();
            syncProfile._resync_source_modified_only = resyncSourceModifiedCheck.isChecked();
            syncProfile._stopservice_sync_stopped = stopServiceCheck.isChecked();

            syncProfile._compare_usedatabase = useDatabaseCheck.isChecked();

            syncProfile._compare_usechecksum = useChecksumCheck.isChecked();
            syncProfile._compare_usemd5checksum = useMd5Check.isChecked();
            syncProfile._compare_usesha1checksum = useSha1Check.isChecked();
            syncProfile._compare_usefilesize = useFileSizeCheck.isChecked();
            syncProfile._compare_usefilelastmodified = useLastModifiedCheck.isChecked();

            syncProfile._sync_folder = syncFoldersCheck.isChecked();
            syncProfile._sync_folder_sub = syncSubfoldersCheck.isChecked();
            syncProfile._sync_folder_hidden = syncHiddenFoldersCheck.isChecked();
            syncProfile._sync_folder_empty = syncEmptyFoldersCheck.isChecked();
            syncProfile._sync_file_empty = syncEmptyFilesCheck.isChecked();
            syncProfile._sync_file = syncFilesCheck.isChecked();
            syncProfile._sync_file_hidden = syncHiddenFilesCheck.isChecked();


            syncProfile._usetempfilescheme = tempFileSchemeCheck.isChecked();

            syncProfile._timestampedfolder_enable = timestampedFolderCheck.isChecked();
            // Text fields are trimmed before they are stored. hasSettingsChanged trims them too,
            // so extra spaces alone do not count as a change.
            syncProfile._timestampedfolder_name = timestampedFolderNameInput.getText().toString().trim();

            syncProfile._notificationprogress_hide = notificationProgressCheck.isChecked();
            syncProfile._keepwifilock = wifiLockCheck.isChecked();
            syncProfile._keepdevicealive = keepAliveCheck.isChecked();
            syncProfile._keepdevicealive_full = keepScreenOnCheck.isChecked();

            syncProfile._differenceinmsallowedforcompare = differenceMs;
            syncProfile._differenceinbytesallowedforcompare = differenceBytes;
            syncProfile._requiredlocalfreespaceinmb = requiredfreespace;

            // Spinner positions index the value arrays directly. A position outside an array
            // throws, and the outer catch leaves every later field unwritten.
            syncProfile.general_logging = loggingValues[loggingSpinner.getSelectedItemPosition()];
            syncProfile.general_logtofile = logToFileCheck.isChecked();
            syncProfile.general_loggingfiletype = logFileTypeValues[logFileTypeSpinner.getSelectedItemPosition()];
            syncProfile.general_logtofile_fileloc = logFileLocationInput.getText().toString().trim();
            syncProfile.general_logtofile_maxfilesize = logToFileMaxFileSize;
            syncProfile.general_logtofile_maxfiles = logToFileMaxFiles;

            syncProfile.general_history_enabled = historyEnabledCheck.isChecked();
            syncProfile.general_history_maxsyncs = historyMaxSyncs;
            syncProfile.general_history_maxupldownl = historyMaxTransfers;

            syncProfile._error_connect_retry = connectRetry;
            syncProfile._error_listfiles_retry = listFilesRetry;
            syncProfile._error_listfiles_stopalliffailed = failAllListFilesCheck.isChecked();
            syncProfile._error_handlefile_retry = handleFileRetry;
            syncProfile._error_handlefile_stopalliffailed = failAllHandleFileCheck.isChecked();

            // The advanced sync type is saved for every profile, including two-way ones, where
            // setSyncType only disables the spinner.
            syncProfile._advanced_synctype = syncTypeValues[syncTypeSpinner.getSelectedItemPosition()];
            syncProfile._advanced_synctype_filebasedfolderstructure = fileBasedFolderNameInput.getText().toString().trim();

        } catch (Exception e) { }

        // Returns nVal, which has been changed in place, so the caller's object and the returned
        // one are the same.
        return syncProfile;
    }

    /**
     * Replaces the adapters of both conflict spinners with the label set for the given type and
     * selects the stored value from the matching profile fields. Any earlier selection is lost, so
     * the spinners always show the profile's values after this call.
     */
    public void updateConflictSpinners(String syncType) {
        // "twoways" selects the two-way labels and the _2w_ fields; every other string, including
        // an empty one, selects the one-way labels and the _1w_ fields.
        if(syncType.equals("twoways")) {
            ArrayAdapter logFileAdapter = new ArrayAdapter(getContext(),android.R.layout.simple_spinner_item, twoWayConflictLabels);
            logFileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            firstTimeConflictSpinner.setAdapter(logFileAdapter);
            // A linear search for the stored value. If there is no match, no selection is made and
            // the new adapter's default position stays.
            for (int i = 0; i < twoWayConflictValues.length; i++) {
                if (twoWayConflictValues[i].equals(syncProfile._2w_handleconflicts)) {
                    firstTimeConflictSpinner.setSelection(i);
                    break;
                }
            }

            // The database spinner gets its own adapter instance over the same labels, and its
            // selection comes from the separate database conflict field.
            ArrayAdapter logFileAdapter2 = new ArrayAdapter(getContext(),android.R.layout.simple_spinner_item, twoWayConflictLabels);
            logFileAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            databaseConflictSpinner.setAdapter(logFileAdapter2);
            for (int i = 0; i < twoWayConflictValues.length; i++) {
                if (twoWayConflictValues[i].equals(syncProfile._2w_handleconflicts_database)) {
                    databaseConflictSpinner.setSelection(i);
                    break;
                }
            }
        } else {
            // One-way branch: six labels, and the selections come from _1w_handleconflicts and
            // _1w_handleconflicts_database.
            ArrayAdapter logFileAdapter = new ArrayAdapter(getContext(),android.R.layout.simple_spinner_item, oneWayConflictLabels);
            logFileAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            firstTimeConflictSpinner.setAdapter(logFileAdapter);
            for (int i = 0; i < oneWayConflictValues.length; i++) {
                if (oneWayConflictValues[i].equals(syncProfile._1w_handleconflicts)) {
                    firstTimeConflictSpinner.setSelection(i);
                    break;
                }
            }

            ArrayAdapter logFileAdapter2 = new ArrayAdapter(getContext(),android.R.layout.simple_spinner_item, oneWayConflictLabels);
            logFileAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            databaseConflictSpinner.setAdapter(logFileAdapter2);
            for (int i = 0; i < oneWayConflictValues.length; i++) {
                if (oneWayConflictValues[i].equals(syncProfile._1w_handleconflicts_database)) {
                    databaseConflictSpinner.setSelection(i);
                    break;
                }
            }
        }
    }

    /**
     * Runs before onCreateView in the fragment lifecycle. It loads the profile and the app
     * settings so that the view code can read them without null checks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needs a context, so it is created here rather than in the field initializer.
        settingsReader = new PreferenceStore(getContext());

        try {
            if (getArguments()!=null) {
                // Both objects are read from the argument bundle under the keys
                // "_DataSyncprofiles" and "_DataSaveSettings". A failed cast or read is ignored
                // and leaves the field null.
                syncProfile=((DataSyncprofiles)getArguments().getSerializable("_DataSyncprofiles"));
                saveSettings=((DataSaveSettings)getArguments().getSerializable("_DataSaveSettings"));
            }
        } catch (Exception e) {
        }
        // Falls back to new default objects when an argument is missing, so every later access to
        // syncProfile and saveSettings can skip null checks.
        if (syncProfile!=null) {
        } else
            syncProfile = new DataSyncprofiles();
        if (saveSettings!=null) {
        } else
            saveSettings = new DataSaveSettings();
    }

    /**
     * Created in onCreateView and toggled by retryIfFailedCheck. It holds the maximum tries label
     * and field.
     */
    LinearLayout retryLayout;
    /**
     * Records the type for the read-back methods, then adjusts the widgets. For "twoways" the
     * time-stamped option is forced off and disabled, the resync-only and advanced type controls
     * are disabled, and the file-based section is hidden. Other types re-enable these controls and
     * restore their sections from the current widget state.
     */
    public void setSyncType(String syncType) {
        this.syncType = syncType;
        try {
            // Everything runs inside the try, so a call made before onCreateView has created the
            // widgets only stores syncType.
            if (syncType.equals("twoways")) {
                // hide copy to timestamped folder
                timestampedFolderCheck.setEnabled(false);
                // Unchecking fires the time-stamped listener, which hides the section as well.
                // collectSettings will then save the time-stamped folder as disabled.
                timestampedFolderCheck.setChecked(false);
                timestampedFolderLayout.setVisibility(View.GONE);

                fileBasedFolderLayout.setVisibility(View.GONE);

                resyncSourceModifiedCheck.setEnabled(false);
                // Only disabled, not reset: the stored advanced type keeps its value for two-way
                // profiles.
                syncTypeSpinner.setEnabled(false);

                // Both branches reload the conflict spinners, because their labels differ between
                // one-way and two-way.
                updateConflictSpinners(syncType);
            } else {
                // Restores the time-stamped section from the box's current state; the box may have
                // been unchecked by an earlier switch to "twoways".
                timestampedFolderCheck.setEnabled(true);
                if(timestampedFolderCheck.isChecked())
                    timestampedFolderLayout.setVisibility(View.VISIBLE);
                else
                    timestampedFolderLayout.setVisibility(View.GONE);

                // Uses the spinner's current position rather than the stored profile value, so an
                // unsaved change of the advanced type is respected.
                if(syncTypeValues[syncTypeSpinner.getSelectedItemPosition()].equals("tofilebasedfolderstructure"))
                    fileBasedFolderLayout.setVisibility(View.VISIBLE);
                else
                    fileBasedFolderLayout.setVisibility(View.GONE);

                resyncSourceModifiedCheck.setEnabled(true);
                syncTypeSpinner.setEnabled(true);

                updateConflictSpinners(syncType);
            }
        } catch (Exception e) { }
    }

    /**
     * Returns true when a problem was found and an error alert has been shown, and false when
     * every check passes. Checks run in a fixed order and stop at the first failure, so the user
     * sees one message at a time.
     */
    public boolean validateSettings() {
        try {

            // invalid differencems
            if(differenceMsInput.getText().toString().trim().equals("")) {
                // Only empty or whitespace-only text fails. Text that does not parse as a number
                // passes, and collectSettings then keeps the loaded value for it.
                AppUtils.showAlert(getContext(), "Error", "You need to enter a valid difference in ms on the 'Advanced' tab.");
                return true;
            }

            // invalid differencebytes
            if(differenceBytesInput.getText().toString().trim().equals("")) {
                AppUtils.showAlert(getContext(), "Error", "You need to enter a valid difference in bytes on the 'Advanced' tab.");
                return true;
            }

            // invalid free space
            if(freeSpaceInput.getText().toString().trim().equals("")) {
                AppUtils.showAlert(getContext(), "Error", "You need to enter a valid amount of free space on the 'Advanced' tab.");
                return true;
            }

            // invalid history maxsyncs
            if(historyMaxSyncsInput.isShown()) {
                // Checked only while the field is shown on screen, so hidden inputs never block
                // saving.
                if(historyMaxSyncsInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getContext(), "Error", "You need to enter a valid maximum amount of synchronizations for the history on the 'Advanced' tab.");
                    return true;
                }
            }

            // invalid history maxuplodsdownloads
            if(historyMaxTransfersInput.isShown()) {
                if(historyMaxTransfersInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getContext(), "Error", "You need to enter a valid maximum amount of uploads/downloads for the history on the 'Advanced' tab.");
                    return true;
                }
            }

            // copy to another folder > invalid name
            if(timestampedFolderCheck.isChecked() && timestampedFolderNameInput.getText().toString().trim().equals("")) {
                // A name is required only when the time-stamped option is checked. For "twoways",
                // setSyncType has unchecked it, so this check cannot fire.
                AppUtils.showAlert(getContext(), "Error", "You need to enter a valid time-stamp folder name on the 'Advanced' tab.");
                return true;
            }

            // no comparison is set
            String firstTimeConflict = "";
            String databaseConflict = "";
            // Reads the conflict choices with the same arrays that collectSettings uses, so
            // validation judges the values that would actually be saved.
            if(syncType.equals("twoways")) {
                firstTimeConflict = twoWayConflictValues[firstTimeConflictSpinner.getSelectedItemPosition()];
                databaseConflict = twoWayConflictValues[databaseConflictSpinner.getSelectedItemPosition()];
            } else {
                firstTimeConflict = oneWayConflictValues[firstTimeConflictSpinner.getSelectedItemPosition()];
                databaseConflict = oneWayConflictValues[databaseConflictSpinner.getSelectedItemPosition()];
            }


            // Fails when a conflict action other than "skipfile" could apply and none of size,
            // last modified or checksum is checked. For example, database off, first-time
            // "overwrite" and all three unchecked match the third clause. With the database on, a
            // non-skip database action alone is enough, as in the second clause. MD5 and SHA1 are
            // not part of this test.
            if(
                    ((useDatabaseCheck.isChecked() && !firstTimeConflict.equals("skipfile")) && !useFileSizeCheck.isChecked() && !useLastModifiedCheck.isChecked() && !useChecksumCheck.isChecked() ) ||
                    ((useDatabaseCheck.isChecked() && !databaseConflict.equals("skipfile")) && !useFileSizeCheck.isChecked() && !useLastModifiedCheck.isChecked() && !useChecksumCheck.isChecked() ) ||
                            (!useDatabaseCheck.isChecked() && !firstTimeConflict.equals("skipfile") && !useFileSizeCheck.isChecked() && !useLastModifiedCheck.isChecked() && !useChecksumCheck.isChecked() )

            ){
                AppUtils.showAlert(getContext(), "Error", "You need to select at least one comparison method on the 'Advanced' tab.");
                return true;
            }

            // file based folder structure > invalid name
            if(fileBasedFolderNameInput.isShown() && fileBasedFolderNameInput.getText().toString().trim().equals("")) {
                // isShown() is true only while the file-based section is visible, which requires a
                // one-way profile with "tofilebasedfolderstructure" selected.
                AppUtils.showAlert(getContext(), "Error", "You need to enter a valid file based folder structure name on the 'Advanced' tab.");
                return true;
            }

            // log to file > check some values
            if(logToFileCheck.isChecked()) {

                // invalid maximum log file size
                if(logMaxSizeInput.getText().toString().trim().equals("")) {
                    // The log limits and the path are checked only when file logging is on;
                    // otherwise their values are saved without being checked.
                    AppUtils.showAlert(getContext(), "Error", "You need to enter a valid maximum log file size on the 'Advanced' tab.");
                    return true;
                }

                // invalid maximum log files
                if(logMaxFilesInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getContext(), "Error", "You need to enter a valid amount of maximum log files on the 'Advanced' tab.");
                    return true;
                }

                // The profile's log path is compared, after trimming, with the app settings' log
                // path exactly as stored. Any other spelling of the same file is not caught.
                if(logFileLocationInput.getText().toString().trim().equals(saveSettings.settings_log_logtofile_fileloc)) {
                    AppUtils.showAlert(getContext(), "Error", "The settings of this app are already using the log file you specified on the 'Advanced' tab.");
                    return true;
                }

            }

        } catch (Exception e) {
            // Any exception during validation counts as a failure, so a broken state blocks saving
            // instead of passing.
            AppUtils.showAlert(getContext(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
            return true;
        }

        // Reached only when no check returned early.
        return false;
    }

    /**
     * Returns true as soon as any widget differs from the profile loaded in onCreate. Numbers are
     * parsed with the same fallbacks as in collectSettings, so a field that does not parse counts
     * as unchanged.
     */
    public boolean hasSettingsChanged() {
        // An exception anywhere, such as an out-of-range spinner position, makes the method return
        // false, meaning no change.
        try {
            // Numbers
            long differenceMs = syncProfile._differenceinmsallowedforcompare;
            long differenceBytes = syncProfile._differenceinbytesallowedforcompare;
            long requiredfreespace = syncProfile._requiredlocalfreespaceinmb;
            long logToFileMaxFileSize = syncProfile.general_logtofile_maxfilesize;
            int logToFileMaxFiles = syncProfile.general_logtofile_maxfiles;
            int historyMaxSyncs = syncProfile.general_history_maxsyncs;
            int historyMaxTransfers = syncProfile.general_history_maxupldownl;
            int wifiTimeout = syncProfile._wifi_turnonafterstart_timeout;
            int retryIfFailed = syncProfile._retryiffailed_maxtries;
            int connectRetry = syncProfile._error_connect_retry;
            int listFilesRetry = syncProfile._error_listfiles_retry;
            int handleFileRetry = syncProfile._error_handlefile_retry;

            // Empty or non-numeric text keeps the loaded value. For example, clearing the ms field
            // and entering nothing is not reported as a change.
            try {
                differenceMs = Long.parseLong(differenceMsInput.getText().toString());
            } catch (Exception e) { }

            try {
                differenceBytes = Long.parseLong(differenceBytesInput.getText().toString());
            } catch (Exception e) { }

            try {
                requiredfreespace = Long.parseLong(freeSpaceInput.getText().toString());
            } catch (Exception e) { }

            try {
                logToFileMaxFileSize = Long.parseLong(logMaxSizeInput.getText().toString());
            } catch (Exception e) { }

            try {
                logToFileMaxFiles = Integer.parseInt(logMaxFilesInput.getText().toString());
            } catch (Exception e) { }

            try {
                historyMaxSyncs = Integer.parseInt(historyMaxSyncsInput.getText().toString());
            } catch (Exception e) { }

            try {
                historyMaxTransfers = Integer.parseInt(historyMaxTransfersInput.getText().toString());
            } catch (Exception e) { }

            try {
                wifiTimeout = Integer.parseInt(wifiTimeoutInput.getText().toString());
            } catch (Exception e) { }

            try {
                retryIfFailed = Integer.parseInt(maxTriesInput.getText().toString());
            } catch (Exception e) { }

            try {
                connectRetry = Integer.parseInt(connectRetryInput.getText().toString());
            } catch (Exception e) { }

            try {
                listFilesRetry = Integer.parseInt(listFilesRetryInput.getText().toString());
            } catch (Exception e) { }

            try {
                handleFileRetry = Integer.parseInt(handleFileRetryInput.getText().toString());
            } catch (Exception e) { }

            // other
            String firstTimeConflict = "";
            String databaseConflict = "";
            // Only the conflict fields for the current sync type are compared. The fields for the
            // other direction cannot change in this form.
            if(syncType.equals("twoways")) {
                firstTimeConflict = twoWayConflictValues[firstTimeConflictSpinner.getSelectedItemPosition()];
                databaseConflict = twoWayConflictValues[databaseConflictSpinner.getSelectedItemPosition()];

                // Returns early on a conflict difference, so the long comparison below runs only
                // when both conflict choices match.
                if(!firstTimeConflict.equals(syncProfile._2w_handleconflicts) || !databaseConflict.equals(syncProfile._2w_handleconflicts_database))
                    return true;
            } else {
                firstTimeConflict = oneWayConflictValues[firstTimeConflictSpinner.getSelectedItemPosition()];
                databaseConflict = oneWayConflictValues[databaseConflictSpinner.getSelectedItemPosition()];

                if(!firstTimeConflict.equals(syncProfile._1w_handleconflicts) || !databaseConflict.equals(syncProfile._1w_handleconflicts_database))
                    return true;
            }

            // One OR chain over every saved setting, in the same grouping as collectSettings. The
            // trailing false lets each line end with ||, so new comparisons can be added at any
            // position.
            if (
                    retryIfFailedCheck.isChecked() != syncProfile._retryiffailed ||
                            retryIfFailed != syncProfile._retryiffailed_maxtries ||

                            wifiTurnOffAfterStopCheck.isChecked() != syncProfile._wifi_turnoffafterstop ||
                            wifiTurnOnBeforeStartCheck.isChecked() != syncProfile._wifi_turnonafterstart ||
                            wifiTimeout != syncProfile._wifi_turnonafterstart_timeout ||
                            wifiTurnOffIfNotEnabledCheck.isChecked() != syncProfile._wifi_turnoffafterstop_ifnotenabledwhenstart ||

                            rescanMediaCheck.isChecked() != syncProfile._rescanmedialibaftersync ||
                            resyncSourceModifiedCheck.isChecked() != syncProfile._resync_source_modified_only ||
                            stopServiceCheck.isChecked() != syncProfile._stopservice_sync_stopped ||

                            useDatabaseCheck.isChecked() != syncProfile._compare_usedatabase ||
                            useChecksumCheck.isChecked() != syncProfile._compare_usechecksum ||
                            useMd5Check.isChecked() != syncProfile._compare_usemd5checksum ||
                            useSha1Check.isChecked() != syncProfile._compare_usesha1checksum ||
                            useFileSizeCheck.isChecked() != syncProfile._compare_usefilesize ||
                            useLastModifiedCheck.isChecked() != syncProfile._compare_usefilelastmodified ||

                            syncFoldersCheck.isChecked() != syncProfile._sync_folder ||
                            syncSubfoldersCheck.isChecked() != syncProfile._sync_folder_sub ||
                            syncHiddenFoldersCheck.isChecked() != syncProfile._sync_folder_hidden ||
                            syncEmptyFoldersCheck.isChecked() != syncProfile._sync_folder_empty ||
                            syncEmptyFilesCheck.isChecked() != syncProfile._sync_file_empty ||
                            syncFilesCheck.isChecked() != syncProfile._sync_file ||
                            syncHiddenFilesCheck.isChecked() != syncProfile._sync_file_hidden ||

                            tempFileSchemeCheck.isChecked() != syncProfile._usetempfilescheme ||

                            timestampedFolderCheck.isChecked() != syncProfile._timestampedfolder_enable ||
                            !timestampedFolderNameInput.getText().toString().trim().equals(syncProfile._timestampedfolder_name) ||

                            notificationProgressCheck.isChecked() != syncProfile._notificationprogress_hide ||
                            wifiLockCheck.isChecked() != syncProfile._keepwifilock ||
                            keepAliveCheck.isChecked() != syncProfile._keepdevicealive ||
                            keepScreenOnCheck.isChecked() != syncProfile._keepdevicealive_full ||

                            differenceMs != syncProfile._differenceinmsallowedforcompare ||
                            differenceBytes != syncProfile._differenceinbytesallowedforcompare ||
                            requiredfreespace != syncProfile._requiredlocalfreespaceinmb ||

                            !loggingValues[loggingSpinner.getSelectedItemPosition()].equals(syncProfile.general_logging) ||
                            logToFileCheck.isChecked() != syncProfile.general_logtofile ||
                            !logFileTypeValues[logFileTypeSpinner.getSelectedItemPosition()].equals(syncProfile.general_loggingfiletype) ||
                            !logFileLocationInput.getText().toString().trim().equals(syncProfile.general_logtofile_fileloc) ||
                            logToFileMaxFileSize != syncProfile.general_logtofile_maxfilesize ||
                            logToFileMaxFiles != syncProfile.general_logtofile_maxfiles ||

                            historyEnabledCheck.isChecked() != syncProfile.general_history_enabled ||
                            historyMaxSyncs != syncProfile.general_history_maxsyncs ||
                            historyMaxTransfers != syncProfile.general_history_maxupldownl ||

                            connectRetry != syncProfile._error_connect_retry ||
                            listFilesRetry != syncProfile._error_listfiles_retry ||
                            failAllListFilesCheck.isChecked() != syncProfile._error_listfiles_stopalliffailed ||
                            handleFileRetry != syncProfile._error_handlefile_retry ||
                            failAllHandleFileCheck.isChecked() != syncProfile._error_handlefile_stopalliffailed ||

                            !syncTypeValues[syncTypeSpinner.getSelectedItemPosition()].equals(syncProfile._advanced_synctype) ||
                            !fileBasedFolderNameInput.getText().toString().trim().equals(syncProfile._advanced_synctype_filebasedfolderstructure) ||

                            false
                    )
                return true;
        } catch (Exception e) { }


        // Reached when nothing differs or when an exception was caught.
        return false;
    }

    /**
     * Opens a save-file dialog for the log path. On Save it writes the chosen directory and name
     * into logFileLocationInput; it does not store anything in the profile.
     */
    final class BrowseLogFileListener implements View.OnClickListener {
        public void onClick(View v) {
            // "/" is used only if reading the external storage directory throws.
            String defaultpath = "/";
            try {
                defaultpath = Environment.getExternalStorageDirectory().getAbsolutePath();
            } catch (Exception e) { }
            // Suggests "synchronizeultimate.log" in the start directory. The builder comes back
            // without buttons, so Save and Cancel are added here.
            AlertDialog.Builder dialog = fileDialogHelper.createFileSaveDialog(getContext(), "Log file", "synchronizeultimate.log", null, defaultpath, null);
            dialog.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Reads the helper's name field and current directory when Save is pressed, so
                    // the user's navigation and typing inside the dialog decide the result.
                    String selFile = fileDialogHelper.fileNameField.getText().toString();
                    // Joins the directory and name with "/". For example, a directory "/storage"
                    // and the name "sync.log" give "/storage/sync.log".
                    String selFilePath = fileDialogHelper.displayPath + "/" + selFile;

                    logFileLocationInput.setText(selFilePath);
                }
            });

            dialog.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Uses the stored dialog reference. If show() has not yet assigned it, nothing
                    // is dismissed here.
                    if (logFileDialog != null)
                        logFileDialog.dismiss();
                }
            });
            // Keeps the shown dialog so the Cancel handler can dismiss it. Each Browse click
            // replaces the reference with the new dialog.
            logFileDialog = dialog.show();
        }
    }

}
