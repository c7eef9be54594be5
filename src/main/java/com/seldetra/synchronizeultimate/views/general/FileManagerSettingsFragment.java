/*
 * Shows the file manager settings as a dialog fragment: a scrollable form of spinners, check boxes
 * and text fields, filled from the DataFilemanagerSettings object passed in the arguments Bundle.
 * newInstance packs two settings objects and an origin string, onCreate unpacks them and fills in
 * defaults, and onCreateView builds the views and selects each spinner's row by matching the
 * stored value against a values array. When the fragment is destroyed after its dialog was
 * created, hasValidationError checks the fields on screen and saveToSettings copies the form into
 * a new settings object for a viewFileManager host. settingsChanged compares the same form against
 * the opening settings without writing anything. All three read the view fields directly, so they
 * need onCreateView to have run first.
 */
package com.seldetra.synchronizeultimate.views.general;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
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

import androidx.fragment.app.DialogFragment;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.library.dataserializable.DataFilemanagerSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.views.filemanager.viewFileManager;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Each spinner has a labels array shown to the user and a values array indexed the same way. The
 * value at the selected position is what gets stored and compared, so the two arrays of a pair
 * must keep the same length and order. Adding a setting means touching onCreateView,
 * saveToSettings and settingsChanged together.
 */
public class FileManagerSettingsFragment extends DialogFragment {
    // General components
    ViewFactory viewBuilder = new ViewFactory();
    /**
     * The browse listeners read displayPath and fileNameField from this object after the user
     * presses Save, so both listeners use this one shared instance.
     */
    PickerDialogs dialogBuilder = new PickerDialogs();

    // Data
    DataSaveSettings saveSettings = null;
    /**
     * The set the fragment was opened with. onDestroy() passes a fresh object to saveToSettings, so this
     * stays the baseline for fallbacks and change detection.
     */
    DataFilemanagerSettings filemanagerSettings = null;
    /**
     * Holds the picker dialog most recently shown by a browse listener. Each picker's Cancel
     * handler dismisses whatever this field holds when it is clicked. The local variable of the
     * same name in onCreateDialog hides this field and never writes to it.
     */
    AlertDialog dialog = null;
    /**
     * Only the value "filemanagersession" changes the layout: it adds the session name and custom
     * settings box and leaves out the threads field. onCreate turns null into an empty string so
     * that the equals calls here can't throw.
     */
    String openedFrom = "";

    // Views
    LinearLayout customSettingsLayout;
    /**
     * Holds the log file type, path and size limits. It is visible only while logToFileCheck is
     * ticked, both at setup and through the box's listener.
     */
    LinearLayout logSettingsLayout;
    /**
     * Holds the four line editors and the Variables button. It is visible only while the list data
     * type spinner is on "custom".
     */
    LinearLayout listDataLayout;
    EditText sessionNameEdit;
    EditText tempFolderEdit;
    /**
     * Always created, but added to the form only outside session mode. hasValidationError checks
     * it only when it is shown, while saveToSettings and settingsChanged read it either way.
     */
    EditText threadsEdit;
    CheckBox showServiceIconCheck;
    CheckBox cleanupTempCheck;
    CheckBox useCustomSettingsCheck;
    CheckBox hideTabBarCheck;
    Spinner fragmentsXSpinner;
    Spinner fragmentsYSpinner;
    Spinner tabLongClickSpinner;
    String[] tabLongClickLabels;
    String[] tabLongClickValues;
    Spinner selectedTabClickSpinner;
    String[] selectedTabClickLabels;
    String[] selectedTabClickValues;
    Spinner pathLongClickSpinner;
    String[] pathLongClickLabels;
    String[] pathLongClickValues;
    Spinner backPressSpinner;
    String[] backPressLabels;
    String[] backPressValues;
    Spinner itemClickSpinner;
    String[] itemClickLabels;
    String[] itemClickValues;
    Spinner itemLongClickSpinner;
    String[] itemLongClickLabels;
    String[] itemLongClickValues;
    Spinner listGridSpinner;
    String[] listGridLabels;
    String[] listGridValues;
    Spinner sortSpinner;
    String[] sortLabels;
    String[] sortValues;
    Spinner sortFoldersSpinner;
    String[] sortFoldersLabels;
    String[] sortFoldersValues;
    Spinner multiSelectSpinner;
    String[] multiSelectLabels;
    String[] multiSelectValues;
    Spinner hiddenFilesSpinner;
    String[] hiddenFilesLabels;
    String[] hiddenFilesValues;
    EditText connectRetryEdit;
    EditText listFilesRetryEdit;
    CheckBox stopAllListFilesCheck;
    EditText handleFileRetryEdit;
    CheckBox stopAllHandleFileCheck;
    Spinner loggingSpinner;
    String[] loggingLabels;
    String[] loggingValues;
    CheckBox logToFileCheck;
    Spinner logFileTypeSpinner;
    String[] logFileTypeLabels;
    String[] logFileTypeValues;
    EditText logFileEdit;
    EditText logMaxFileSizeEdit;
    EditText logMaxFilesEdit;
    Spinner listDataTypeSpinner;
    String[] listDataTypeLabels;
    String[] listDataValues;
    EditText listDataLine1LeftEdit;
    EditText listDataLine1RightEdit;
    EditText listDataLine2LeftEdit;
    EditText listDataLine2RightEdit;
    EditText listDataLine3LeftEdit;
    EditText listDataLine3RightEdit;
    EditText listDataLine4LeftEdit;
    EditText listDataLine4RightEdit;
    /**
     * Built in onCreateView rather than declared as constants, because their length depends on
     * AccountIcons.getIconSize(). The X and Y spinners share both arrays.
     */
    String[] fragmentLabels;
    String[] fragmentValues;

    /**
     * A newline-separated list of placeholders that the Variables button shows as it is. Nothing
     * in this class substitutes them.
     */
    public static String listDataVariables = "%name%\n" +
            "%app_type%\n" +
            "%content_encoding%\n" +
            "%content_type%\n" +
            "%extension%\n" +
            "%group_id%\n" +
            "%group_name%\n" +
            "%hash%\n" +
            "%hash_md5%\n" +
            "%hash_sha1%\n" +
            "%id%\n" +
            "%name_without_extension%\n" +
            "%owner_id%\n" +
            "%owner_name%\n" +
            "%package_name%\n" +
            "%parent%\n" +
            "%path%\n" +
            "%path_link%\n" +
            "%permissions_octal%\n" +
            "%permissions_readable%\n" +
            "%server_encryption%\n" +
            "%version_id%\n" +
            "%version_name%\n" +
            "%accessedtime%\n" +
            "%accessedtime_localformat%\n" +
            "%createdtime%\n" +
            "%createdtime_localformat%\n" +
            "%content_length_words%\n" +
            "%pid%\n" +
            "%traffic_received%\n" +
            "%traffic_received_packets%\n" +
            "%traffic_send%\n" +
            "%traffic_send_packets%\n" +
            "%uid%\n" +
            "%lastmodifiedtime%\n" +
            "%lastmodifiedtime_local%\n" +
            "%length_words%";

    /**
     * The Bundle keys here must match those read back in onCreate(), where a missing or null value is
     * replaced by a default. A name of "filemanagersession" adds the session name field and the
     * custom settings box and leaves out the threads field.
     */
    public static FileManagerSettingsFragment newInstance(String name, DataSaveSettings delI, DataFilemanagerSettings config) {
        // The fragment gets its inputs only through the arguments set below, not through
        // constructor parameters or setters. The framework recreates fragments with the
        // no-argument constructor and restores the arguments, so state passed this way is not
        // lost.
        FileManagerSettingsFragment myFragment = new FileManagerSettingsFragment();

        Bundle args = new Bundle();
        args.putSerializable("_DataSaveSettings", delI);
        args.putSerializable("_DataFilemanagerSettings", config);
        // A null name is stored as given; onCreate later treats it as an empty string.
        args.putString("_from", name);
        myFragment.setArguments(args);

        return myFragment;
    }


    /**
     * Set only in onCreateDialog. onDestroy() pushes settings back only when this is true.
     */
    boolean dialogShown = false;

    /**
     * Destruction is the point where the settings are applied; the dialog has no explicit OK
     * button of its own in this class.
     */
    @Override
    public void onDestroy() {
        // Settings are pushed only when getActivity() is a viewFileManager and dialogShown is true, which
        // only onCreateDialog sets. Input that fails validation is dropped. hasValidationError
        // shows its own alert and nothing is applied.
        try {
            // instanceof is also false when getActivity() returns null, so a fragment that is
            // already detached pushes nothing.
            if (getActivity() instanceof viewFileManager) {
                if (dialogShown == true) {
                    if (hasValidationError() == false) {
                        DataFilemanagerSettings tfilemanagerSettings = new DataFilemanagerSettings();
                        // saveToSettings fills and returns the object it is given. If a view read
                        // throws partway through, the rest of this object keeps whatever a new
                        // DataFilemanagerSettings starts with.
                        tfilemanagerSettings = saveToSettings(tfilemanagerSettings);

                        ((viewFileManager) getActivity()).applySettings(tfilemanagerSettings);
                    }
                }
            }
        } catch (Exception e) {
        }
        // Runs whether or not the apply step failed, because the empty catch above absorbs any
        // exception.
        super.onDestroy();
    }


    /**
     * Runs after onCreate, so filemanagerSettings and openedFrom are non-null here. Sections are
     * added in display order: the optional session name, the two fragment count spinners, the
     * optional custom settings box, and then customSettingsLayout, which holds every other
     * section.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Build views
        LinearLayout mainLayout = viewBuilder.createVerticalLayout(getActivity());
        ScrollView localScrollView = viewBuilder.createScrollView(getActivity());
        LinearLayout mainScrollLayout = viewBuilder.createVerticalLayout(getActivity());

        // Only the scroll view goes straight into mainLayout; every section below is added to
        // mainScrollLayout or to layouts nested inside it, so the whole form scrolls as one.
        localScrollView.addView(mainScrollLayout);

        mainLayout.addView(localScrollView);

        // Created early because the checkbox listeners and the code below add children to these
        // layouts and set their visibility before they are attached to the form.
        customSettingsLayout = viewBuilder.createVerticalLayout(getActivity());
        logSettingsLayout = viewBuilder.createVerticalLayout(getActivity());

        // Load data
        sessionNameEdit = viewBuilder.createEditText(getActivity(), filemanagerSettings.settings_filemanager_session_name);

        // Init views
        if (openedFrom.equals("filemanagersession")) {
            // Only session mode attaches the name field. Elsewhere it stays detached, so isShown()
            // is false and validation skips it, but saveToSettings still writes its trimmed text
            // as the session name.
            mainScrollLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
            mainScrollLayout.addView(viewBuilder.createTextView(getActivity(), "Session name"));
            mainScrollLayout.addView(sessionNameEdit);

            mainScrollLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        }

        mainScrollLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Number of File Manager fragments"));

        mainScrollLayout.addView(viewBuilder.createTextView(getActivity(), "Horizontal"));

        //Number of fragments X Spinner
        fragmentsXSpinner = new Spinner(getActivity());

        // Row 0 is "Automatically" with value "0", followed by one row per number up to
        // AccountIcons.getIconSize() inclusive. With an icon size of 4, the values are
        // "0","1","2","3","4", giving five rows.
        List<String> fragmentsLabelsTemp = new ArrayList<String>();
        List<String> fragmentsValuesTemp = new ArrayList<String>();
        fragmentsLabelsTemp.add("Automatically");
        fragmentsValuesTemp.add("0");
        for (int i = 1; i <= AccountIcons.getIconSize(); i++) {
            fragmentsLabelsTemp.add("" + i);
            fragmentsValuesTemp.add("" + i);
        }
        fragmentLabels = fragmentsLabelsTemp.toArray(new String[0]);
        fragmentValues = fragmentsValuesTemp.toArray(new String[0]);

        ArrayAdapter<String> fragmentsXAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, fragmentLabels);
        fragmentsXAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fragmentsXSpinner.setAdapter(fragmentsXAdapter);

        mainScrollLayout.addView(fragmentsXSpinner);

        // Matches the stored count as a string. If nothing matches, for example a stored 7 when
        // only 1 to 4 exist, the spinner stays on row 0, and saving then stores 0.
        for (int i = 0; i < fragmentValues.length; i++) {
            if (fragmentValues[i].equals("" + filemanagerSettings.settings_filemanager_fragments_number_x)) {
                fragmentsXSpinner.setSelection(i);
                break;
            }
        }


        mainScrollLayout.addView(viewBuilder.createTextView(getActivity(), "Vertical"));

        //Number of fragments Y Spinner
        fragmentsYSpinner = new Spinner(getActivity());

        // Uses the same fragmentLabels as the X spinner, so both directions offer identical
        // choices and index into the same fragmentValues.
        ArrayAdapter<String> fragmentsYAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, fragmentLabels);
        fragmentsYAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fragmentsYSpinner.setAdapter(fragmentsYAdapter);

        mainScrollLayout.addView(fragmentsYSpinner);

        for (int i = 0; i < fragmentValues.length; i++) {
            if (fragmentValues[i].equals("" + filemanagerSettings.settings_filemanager_fragments_number_y)) {
                fragmentsYSpinner.setSelection(i);
                break;
            }
        }


        //Use custom settings
        useCustomSettingsCheck = viewBuilder.createCheckBox(getActivity(), "Use custom settings", filemanagerSettings.settings_filemanager_use_custom);
        // Shows or hides all of customSettingsLayout. The user can only reach this box in session
        // mode, because it is added to the form only there.
        useCustomSettingsCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (isChecked == true) {
                    customSettingsLayout.setVisibility(View.VISIBLE);
                } else {
                    customSettingsLayout.setVisibility(View.GONE);
                }
            }
        });

        // Outside session mode the checkbox is never added, so customSettingsLayout stays visible
        // whatever use_custom says, and the box keeps the state it was created with.
        if (openedFrom.equals("filemanagersession")) {
            mainScrollLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
            mainScrollLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Custom settings"));
            mainScrollLayout.addView(useCustomSettingsCheck);

            // The listener reacts only to later changes, so the starting visibility for an
            // unticked stored flag has to be set here by hand.
            if (!filemanagerSettings.settings_filemanager_use_custom) {
                customSettingsLayout.setVisibility(View.GONE);
            }
        }

        mainScrollLayout.addView(customSettingsLayout);


        //Temporary folder
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        TextView tempFolderTitle = viewBuilder.createSeparatorTextView(getActivity(), "Temporary folder");
        // A plain TextView cannot take focus in touch mode by default; these two calls make this
        // title focusable in both modes.
        tempFolderTitle.setFocusable(true);
        tempFolderTitle.setFocusableInTouchMode(true);
        customSettingsLayout.addView(tempFolderTitle);


        // Inflated with container as the parent for layout parameters but not attached (false),
        // because it is added to customSettingsLayout by hand below rather than to the container.
        View vEdit = inflater.inflate(R.layout.part_edittextbutton1, container, false);
        tempFolderEdit = (EditText) vEdit.findViewById(R.id.EditText01);
        tempFolderEdit.setText(filemanagerSettings.settings_filemanager_tempfolder);

        Button qEdit = (Button) vEdit.findViewById(R.id.Button01);
        qEdit.setText("Browse");
        // Opens a folder picker that writes the chosen path, always ending in "/", into
        // tempFolderEdit.
        qEdit.setOnClickListener(new TempFolderBrowseListener());

        customSettingsLayout.addView(vEdit);


        //Threads
        threadsEdit = viewBuilder.createIntEditText(getActivity(), filemanagerSettings.settings_filemanager_threads, 1, 99999);

        // Session mode leaves threadsEdit detached. saveToSettings still parses it and stores its
        // number, or falls back to the opening value if the text doesn't parse.
        if (!openedFrom.equals("filemanagersession")) {
            customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
            customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Simultaneous threads"));
            customSettingsLayout.addView(threadsEdit);
        }


        //General
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "General"));

        // Each check box starts from the stored flag and is copied back with isChecked() in
        // saveToSettings.
        showServiceIconCheck = viewBuilder.createCheckBox(getActivity(), "Show service icon", filemanagerSettings.settings_filemanager_showserviceicon);
        customSettingsLayout.addView(showServiceIconCheck);

        cleanupTempCheck = viewBuilder.createCheckBox(getActivity(), "Clean up the temporary folder when done", filemanagerSettings.settings_filemanager_cleanuptemponcomplete);
        customSettingsLayout.addView(cleanupTempCheck);

        hideTabBarCheck = viewBuilder.createCheckBox(getActivity(), "Hide the tab bar", filemanagerSettings.settings_filemanager_tabbar_hidetabbar);
        customSettingsLayout.addView(hideTabBarCheck);


        //Logging
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Logging"));

        //Logging Spinner
        loggingSpinner = new Spinner(getActivity());

        // Labels and values are built differently but must stay index-aligned: "No logging" pairs
        // with "nothing", "Log all" with "all", and "Only log errors" with "onlyerrors".
        List<String> loggingLabelsTemp = new ArrayList<String>();
        loggingLabelsTemp.add("No logging");
        loggingLabelsTemp.add("Log all");
        loggingLabelsTemp.add("Only log errors");

        loggingLabels = loggingLabelsTemp.toArray(new String[0]);

        loggingValues = new String[]{"nothing", "all", "onlyerrors"};

        ArrayAdapter<String> loggingAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, loggingLabels);
        loggingAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        loggingSpinner.setAdapter(loggingAdapter);

        // A stored value not found in loggingValues leaves row 0 selected, so saving would then
        // store "nothing".
        for (int i = 0; i < loggingValues.length; i++) {
            if (loggingValues[i].equals(filemanagerSettings.settings_filemanager_logging)) {
                loggingSpinner.setSelection(i);
                break;
            }
        }

        customSettingsLayout.addView(loggingSpinner);

        //Enable logging
        logToFileCheck = viewBuilder.createCheckBox(getActivity(), "Enable logging to file", filemanagerSettings.settings_filemanager_logtofile);
        // The listener is attached after the box is created with its stored state, so the warning
        // below only appears when the user ticks the box, not during setup.
        logToFileCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton arg0, boolean isChecked) {
                if (isChecked == false) {
                    logSettingsLayout.setVisibility(View.GONE);
                } else {
                    logSettingsLayout.setVisibility(View.VISIBLE);
                    AppUtils.showAlert(getActivity(), "Information", "If you have a lot of log items and you enable this option the app might become slow. If that happens please disable the logging to a file.");
                }
            }
        });
        customSettingsLayout.addView(logToFileCheck);

        //Logging layout
        logSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        logSettingsLayout.addView(viewBuilder.createTextView(getActivity(), "Log following type to file"));

        //Log to file Spinner
        logFileTypeSpinner = new Spinner(getActivity());

        // Unlike the main logging spinner, there is no "nothing" entry here. A stored value other
        // than "all" or "onlyerrors" falls back to row 0, which is "all".
        logFileTypeLabels = new String[]{"Log all", "Only log errors"};
        logFileTypeValues = new String[]{"all", "onlyerrors"};

        ArrayAdapter<String> logFileTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, logFileTypeLabels);
        logFileTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        logFileTypeSpinner.setAdapter(logFileTypeAdapter);

        for (int i = 0; i < logFileTypeValues.length; i++) {
            if (logFileTypeValues[i].equals(filemanagerSettings.settings_filemanager_loggingfiletype)) {
                logFileTypeSpinner.setSelection(i);
                break;
            }
        }

        logSettingsLayout.addView(logFileTypeSpinner);

        logSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));

        //Log file field
        logSettingsLayout.addView(viewBuilder.createTextView(getActivity(), "Log file"));

        // A second copy of the same edit-plus-button layout; its own EditText01 and Button01 are
        // looked up from vEdit2, so they don't clash with the temp folder ones.
        View vEdit2 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
        logFileEdit = (EditText) vEdit2.findViewById(R.id.EditText01);
        logFileEdit.setText(filemanagerSettings.settings_filemanager_logtofile_fileloc);

        Button qEdit2 = (Button) vEdit2.findViewById(R.id.Button01);
        qEdit2.setText("Browse");
        // Opens a save-file picker and writes the chosen folder plus file name into logFileEdit.
        qEdit2.setOnClickListener(new LogFileBrowseListener());

        logSettingsLayout.addView(vEdit2);

        logSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));

        //Maximum log file size
        logSettingsLayout.addView(viewBuilder.createTextView(getActivity(), "Maximum log file size (kB)"));
        // The limits 0 and 999999 are passed to createIntEditText. hasValidationError only checks
        // that these fields aren't empty, and only while logging to file is ticked.
        logMaxFileSizeEdit = viewBuilder.createIntEditText(getActivity(), filemanagerSettings.settings_filemanager_logtofile_maxfilesize, 0, 999999);
        logSettingsLayout.addView(logMaxFileSizeEdit);

        logSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));

        //Maximum log files
        logSettingsLayout.addView(viewBuilder.createTextView(getActivity(), "Maximum log files"));
        logMaxFilesEdit = viewBuilder.createIntEditText(getActivity(), filemanagerSettings.settings_filemanager_logtofile_maxfiles, 0, 999999);
        logSettingsLayout.addView(logMaxFilesEdit);

        // Starting visibility mirrors the stored flag, because the listener above only fires on
        // later changes.
        if (filemanagerSettings.settings_filemanager_logtofile == false) {
            logSettingsLayout.setVisibility(View.GONE);
        }

        customSettingsLayout.addView(logSettingsLayout);


        //Item click
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Item click"));

        //Item click Spinner
        itemClickSpinner = new Spinner(getActivity());

        // Nine labels paired with nine values. "Show options list" stores "optionslist", and "Show
        // information" stores "showinformation".
        itemClickLabels = new String[]{"Auto", "Nothing", "Open", "Open as", "Edit", "Edit as", "Show information", "Show options list", "Remove"};
        itemClickValues = new String[]{"auto", "nothing", "open", "openas", "edit", "editas", "showinformation", "optionslist", "remove"};

        ArrayAdapter<String> itemClickAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, itemClickLabels);
        itemClickAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        itemClickSpinner.setAdapter(itemClickAdapter);

        customSettingsLayout.addView(itemClickSpinner);

        for (int i = 0; i < itemClickValues.length; i++) {
            if (itemClickValues[i].equals(filemanagerSettings.settings_filemanager_item_click)) {
                itemClickSpinner.setSelection(i);
                break;
            }
        }


        //Item long click
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Item long click"));

        //Item long click Spinner
        itemLongClickSpinner = new Spinner(getActivity());

        // The same nine entries as item click, plus "drag" as the tenth.
        itemLongClickLabels = new String[]{"Auto", "Nothing", "Open", "Open as", "Edit", "Edit as", "Show information", "Show options list", "Remove", "Drag"};
        itemLongClickValues = new String[]{"auto", "nothing", "open", "openas", "edit", "editas", "showinformation", "optionslist", "remove", "drag"};

        ArrayAdapter<String> itemLongClickAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, itemLongClickLabels);
        itemLongClickAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        itemLongClickSpinner.setAdapter(itemLongClickAdapter);

        customSettingsLayout.addView(itemLongClickSpinner);

        for (int i = 0; i < itemLongClickValues.length; i++) {
            if (itemLongClickValues[i].equals(filemanagerSettings.settings_filemanager_item_longclick)) {
                itemLongClickSpinner.setSelection(i);
                break;
            }
        }


        //Selected tab click
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Selected tab click"));

        //Selected tab click Spinner
        selectedTabClickSpinner = new Spinner(getActivity());

        // Thirteen paired entries. Path long click uses the same set, and tab long click adds
        // "drag".
        selectedTabClickLabels = new String[]{"Auto", "Nothing", "Folder up", "Show options list", "Toggle hidden files", "Toggle grid/list", "Toggle select multiple", "Manual change path", "Sort", "Server status", "Show information", "Refresh", "Delete tab"};
        selectedTabClickValues = new String[]{"auto", "nothing", "folderup", "optionslist", "togglehiddenfiles", "togglegridlist", "toggleselectmultiple", "manualchangepath", "sort", "serverstatus", "showinformation", "refresh", "deletetab"};

        ArrayAdapter<String> selectedTabClickAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, selectedTabClickLabels);
        selectedTabClickAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        selectedTabClickSpinner.setAdapter(selectedTabClickAdapter);

        customSettingsLayout.addView(selectedTabClickSpinner);

        for (int i = 0; i < selectedTabClickValues.length; i++) {
            if (selectedTabClickValues[i].equals(filemanagerSettings.settings_filemanager_selected_tab_click)) {
                selectedTabClickSpinner.setSelection(i);
                break;
            }
        }


        //Tab long click
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Tab long click"));

        //Tab long click Spinner
        tabLongClickSpinner = new Spinner(getActivity());

        // The same thirteen entries as selected tab click, plus "drag" at index 13.
        tabLongClickLabels = new String[]{"Auto", "Nothing", "Folder up", "Show options list", "Toggle hidden files", "Toggle grid/list", "Toggle select multiple", "Manual change path", "Sort", "Server status", "Show information", "Refresh", "Delete tab", "Drag"};
        tabLongClickValues = new String[]{"auto", "nothing", "folderup", "optionslist", "togglehiddenfiles", "togglegridlist", "toggleselectmultiple", "manualchangepath", "sort", "serverstatus", "showinformation", "refresh", "deletetab", "drag"};

        ArrayAdapter<String> tabLongClickAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, tabLongClickLabels);
        tabLongClickAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        tabLongClickSpinner.setAdapter(tabLongClickAdapter);

        customSettingsLayout.addView(tabLongClickSpinner);

        for (int i = 0; i < tabLongClickValues.length; i++) {
            if (tabLongClickValues[i].equals(filemanagerSettings.settings_filemanager_tab_longclick)) {
                tabLongClickSpinner.setSelection(i);
                break;
            }
        }


        //Path long click
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Path long click"));

        //Path long click Spinner
        pathLongClickSpinner = new Spinner(getActivity());

        // Identical to the selected tab click set, with no "drag" entry.
        pathLongClickLabels = new String[]{"Auto", "Nothing", "Folder up", "Show options list", "Toggle hidden files", "Toggle grid/list", "Toggle select multiple", "Manual change path", "Sort", "Server status", "Show information", "Refresh", "Delete tab"};
        pathLongClickValues = new String[]{"auto", "nothing", "folderup", "optionslist", "togglehiddenfiles", "togglegridlist", "toggleselectmultiple", "manualchangepath", "sort", "serverstatus", "showinformation", "refresh", "deletetab"};

        ArrayAdapter<String> pathLongClickAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, pathLongClickLabels);
        pathLongClickAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pathLongClickSpinner.setAdapter(pathLongClickAdapter);

        customSettingsLayout.addView(pathLongClickSpinner);

        for (int i = 0; i < pathLongClickValues.length; i++) {
            if (pathLongClickValues[i].equals(filemanagerSettings.settings_filemanager_path_longclick)) {
                pathLongClickSpinner.setSelection(i);
                break;
            }
        }


        //Back press
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Backpress"));

        //Back press Spinner
        backPressSpinner = new Spinner(getActivity());

        // Six entries. "Options" stores "optionslist", like the options entries of the other
        // spinners.
        backPressLabels = new String[]{"Auto", "Nothing", "Folder up", "Save", "Options", "Close"};
        backPressValues = new String[]{"auto", "nothing", "folderup", "save", "optionslist", "close"};

        ArrayAdapter<String> backPressAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, backPressLabels);
        backPressAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        backPressSpinner.setAdapter(backPressAdapter);

        customSettingsLayout.addView(backPressSpinner);

        for (int i = 0; i < backPressValues.length; i++) {
            if (backPressValues[i].equals(filemanagerSettings.settings_filemanager_backpress)) {
                backPressSpinner.setSelection(i);
                break;
            }
        }


        //Error handling
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Error handling"));


        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createTextView(getActivity(), "Connect retries"));

        // Retry fields accept 0 as the lower limit. Empty or unparsable text keeps the opening
        // value when saving and counts as unchanged in settingsChanged.
        connectRetryEdit = viewBuilder.createIntEditText(getActivity(), filemanagerSettings.settings_filemanager_error_connect_retry, 0, 999999);
        customSettingsLayout.addView(connectRetryEdit);


        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createTextView(getActivity(), "List files retries"));

        listFilesRetryEdit = viewBuilder.createIntEditText(getActivity(), filemanagerSettings.settings_filemanager_error_listfiles_retry, 0, 999999);
        customSettingsLayout.addView(listFilesRetryEdit);

        // Paired with the retry field above it, and saved as its own flag.
        stopAllListFilesCheck = viewBuilder.createCheckBox(getActivity(), "Stop all if list files failed", filemanagerSettings.settings_filemanager_error_listfiles_stopalliffailed);
        customSettingsLayout.addView(stopAllListFilesCheck);


        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createTextView(getActivity(), "Handle file retries"));

        handleFileRetryEdit = viewBuilder.createIntEditText(getActivity(), filemanagerSettings.settings_filemanager_error_handlefile_retry, 0, 999999);
        customSettingsLayout.addView(handleFileRetryEdit);

        stopAllHandleFileCheck = viewBuilder.createCheckBox(getActivity(), "Stop all if handle file failed", filemanagerSettings.settings_filemanager_error_handlefile_stopalliffailed);
        customSettingsLayout.addView(stopAllHandleFileCheck);


        //List/grid
        listGridSpinner = new Spinner(getActivity());

        // Three paired entries: "auto", "list" and "grid".
        listGridLabels = new String[]{"Auto", "List", "Grid"};
        listGridValues = new String[]{"auto", "list", "grid"};

        ArrayAdapter<String> listGridAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listGridLabels);
        listGridAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listGridSpinner.setAdapter(listGridAdapter);

        // The selection is set before the version check below. On older releases the spinner is
        // never shown, but it still holds the stored value, so saveToSettings writes that value
        // back unchanged.
        for (int i = 0; i < listGridValues.length; i++) {
            if (listGridValues[i].equals(filemanagerSettings.settings_filemanager_listgrid)) {
                listGridSpinner.setSelection(i);
                break;
            }
        }

        // The layout type section is shown only from HONEYCOMB on; below that the setting passes
        // through as stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
            customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Default layout type"));

            customSettingsLayout.addView(listGridSpinner);
        }

        //Sort by
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Default sort"));

        //Sort by Spinner
        sortSpinner = new Spinner(getActivity());

        // Seven paired entries; the sort directions are spelled out in the values, for example
        // "Name Desc." stores "namedesc".
        sortLabels = new String[]{"Auto", "Name Asc.", "Name Desc.", "Edited Asc.", "Edited Desc.", "Size Asc.", "Size Desc."};
        sortValues = new String[]{"auto", "nameasc", "namedesc", "editedasc", "editeddesc", "sizeasc", "sizedesc"};

        ArrayAdapter<String> sortAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sortLabels);
        sortAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortSpinner.setAdapter(sortAdapter);

        customSettingsLayout.addView(sortSpinner);

        for (int i = 0; i < sortValues.length; i++) {
            if (sortValues[i].equals(filemanagerSettings.settings_filemanager_sort)) {
                sortSpinner.setSelection(i);
                break;
            }
        }


        //Sort folders by
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Default sort folders"));

        //Sort folders Spinner
        sortFoldersSpinner = new Spinner(getActivity());

        // Four paired entries controlling where folders go in the sort: "nothing", "first" or
        // "last", plus "auto".
        sortFoldersLabels = new String[]{"Auto", "Nothing", "First", "Last"};
        sortFoldersValues = new String[]{"auto", "nothing", "first", "last"};

        ArrayAdapter<String> sortFoldersAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, sortFoldersLabels);
        sortFoldersAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sortFoldersSpinner.setAdapter(sortFoldersAdapter);

        customSettingsLayout.addView(sortFoldersSpinner);

        for (int i = 0; i < sortFoldersValues.length; i++) {
            if (sortFoldersValues[i].equals(filemanagerSettings.settings_filemanager_sort_folders)) {
                sortFoldersSpinner.setSelection(i);
                break;
            }
        }


        //Multi select
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Default select multiple"));

        //Multi select Spinner
        multiSelectSpinner = new Spinner(getActivity());

        // Three paired entries: "auto", "multiple" and "single".
        multiSelectLabels = new String[]{"Auto", "Multiple", "Single"};
        multiSelectValues = new String[]{"auto", "multiple", "single"};

        ArrayAdapter<String> multiSelectAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, multiSelectLabels);
        multiSelectAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        multiSelectSpinner.setAdapter(multiSelectAdapter);

        customSettingsLayout.addView(multiSelectSpinner);

        for (int i = 0; i < multiSelectValues.length; i++) {
            if (multiSelectValues[i].equals(filemanagerSettings.settings_filemanager_multiselect)) {
                multiSelectSpinner.setSelection(i);
                break;
            }
        }


        //Hidden files
        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Default hidden files"));

        //Hidden files Spinner
        hiddenFilesSpinner = new Spinner(getActivity());

        // Three paired entries: "auto", "show" and "hide".
        hiddenFilesLabels = new String[]{"Auto", "Show", "Hide"};
        hiddenFilesValues = new String[]{"auto", "show", "hide"};

        ArrayAdapter<String> hiddenFilesAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, hiddenFilesLabels);
        hiddenFilesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        hiddenFilesSpinner.setAdapter(hiddenFilesAdapter);

        customSettingsLayout.addView(hiddenFilesSpinner);

        for (int i = 0; i < hiddenFilesValues.length; i++) {
            if (hiddenFilesValues[i].equals(filemanagerSettings.settings_filemanager_hiddenfiles)) {
                hiddenFilesSpinner.setSelection(i);
                break;
            }
        }


        //Default list/grid data
        listDataLayout = viewBuilder.createVerticalLayout(getActivity());

        customSettingsLayout.addView(viewBuilder.createSpacerTextView(getActivity()));
        customSettingsLayout.addView(viewBuilder.createSeparatorTextView(getActivity(), "Default list data"));

        //List data Spinner
        listDataTypeSpinner = new Spinner(getActivity());

        // Four paired entries. Only "custom" opens the line editors below.
        listDataTypeLabels = new String[]{"Auto", "Simple", "Advanced", "Custom"};
        listDataValues = new String[]{"auto", "simple", "advanced", "custom"};

        ArrayAdapter<String> listDataTypeAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listDataTypeLabels);
        listDataTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        listDataTypeSpinner.setAdapter(listDataTypeAdapter);

        // Looks up the selected value by position. An index outside listDataValues throws, the
        // exception is absorbed, and the visibility stays as it was.
        listDataTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                try {
                    if (listDataValues[arg2].equals("custom")) {
                        listDataLayout.setVisibility(View.VISIBLE);
                    } else {
                        listDataLayout.setVisibility(View.GONE);
                    }
                } catch (Exception e) {
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        customSettingsLayout.addView(listDataTypeSpinner);

        for (int i = 0; i < listDataValues.length; i++) {
            if (listDataValues[i].equals(filemanagerSettings.settings_filemanager_listdata_type)) {
                listDataTypeSpinner.setSelection(i);
                break;
            }
        }


        //List data line 1
        View listDataLine1View = inflater.inflate(R.layout.part_textviewedittext2, customSettingsLayout, false);
        ((TextView) listDataLine1View.findViewById(R.id.TextView01)).setText("Line 1");
        // Each line has a label and a left and right field taken from part_textviewedittext2. They
        // are inflated against customSettingsLayout for layout parameters but added to
        // listDataLayout.
        listDataLine1LeftEdit = (EditText) listDataLine1View.findViewById(R.id.EditText01);
        listDataLine1RightEdit = (EditText) listDataLine1View.findViewById(R.id.EditText02);
        listDataLayout.addView(listDataLine1View);

        //List data line 2
        View listDataLine2View = inflater.inflate(R.layout.part_textviewedittext2, customSettingsLayout, false);
        ((TextView) listDataLine2View.findViewById(R.id.TextView01)).setText("Line 2");
        listDataLine2LeftEdit = (EditText) listDataLine2View.findViewById(R.id.EditText01);
        listDataLine2RightEdit = (EditText) listDataLine2View.findViewById(R.id.EditText02);
        listDataLayout.addView(listDataLine2View);

        //List data line 3
        View listDataLine3View = inflater.inflate(R.layout.part_textviewedittext2, customSettingsLayout, false);
        ((TextView) listDataLine3View.findViewById(R.id.TextView01)).setText("Line 3");
        listDataLine3LeftEdit = (EditText) listDataLine3View.findViewById(R.id.EditText01);
        listDataLine3RightEdit = (EditText) listDataLine3View.findViewById(R.id.EditText02);
        listDataLayout.addView(listDataLine3View);

        //List data line 4
        View listDataLine4View = inflater.inflate(R.layout.part_textviewedittext2, customSettingsLayout, false);
        ((TextView) listDataLine4View.findViewById(R.id.TextView01)).setText("Line 4");
        listDataLine4LeftEdit = (EditText) listDataLine4View.findViewById(R.id.EditText01);
        listDataLine4RightEdit = (EditText) listDataLine4View.findViewById(R.id.EditText02);
        listDataLayout.addView(listDataLine4View);


        //Hide the right field of line 1
        listDataLine1RightEdit.setVisibility(View.GONE);


        //Fill list data lines
        listDataLine1LeftEdit.setText(filemanagerSettings.settings_filemanager_listdata_line1_left);
        listDataLine1RightEdit.setText(filemanagerSettings.settings_filemanager_listdata_line1_right);

        listDataLine2LeftEdit.setText(filemanagerSettings.settings_filemanager_listdata_line2_left);
        listDataLine2RightEdit.setText(filemanagerSettings.settings_filemanager_listdata_line2_right);

        listDataLine3LeftEdit.setText(filemanagerSettings.settings_filemanager_listdata_line3_left);
        listDataLine3RightEdit.setText(filemanagerSettings.settings_filemanager_listdata_line3_right);

        listDataLine4LeftEdit.setText(filemanagerSettings.settings_filemanager_listdata_line4_left);
        listDataLine4RightEdit.setText(filemanagerSettings.settings_filemanager_listdata_line4_right);


        //Variables button
        Button variablesBtn = viewBuilder.inflateButton(getActivity());
        variablesBtn.setText("Variables");
        variablesBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shows the placeholder list as plain alert text; picking a placeholder doesn't
                // insert it into any field.
                AppUtils.showAlert(getActivity(), "Variables", listDataVariables);
            }
        });
        listDataLayout.addView(variablesBtn);
        // Added last, so the list data editors and the Variables button sit at the bottom of the
        // custom settings section.
        customSettingsLayout.addView(listDataLayout);

        // Sets the starting visibility directly, because the spinner's listener may not have fired
        // by the time the view is returned.
        if (!filemanagerSettings.settings_filemanager_listdata_type.equals("custom")) {
            listDataLayout.setVisibility(View.GONE);
        }


        // Adds 10dp of padding on the left and right only; top and bottom stay at 0.
        mainLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

        // Return the view for the dialog
        return mainLayout;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Any failure while reading the arguments, such as a ClassCastException from a value of
        // the wrong type, is absorbed, and the defaults below take over.
        try {
            if (getArguments() != null) {
                saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
                filemanagerSettings = (DataFilemanagerSettings) getArguments().getSerializable("_DataFilemanagerSettings");
                openedFrom = getArguments().getString("_from");
            }
        } catch (Exception e) {
        }

        // Each missing value becomes a fresh default object, so later code can access these fields
        // without null checks.
        if (saveSettings == null) {
            saveSettings = new DataSaveSettings();
        }
        if (filemanagerSettings == null) {
            filemanagerSettings = new DataFilemanagerSettings();
        }
        if (openedFrom == null) {
            openedFrom = "";
        }

        // Only session mode asks to take part in the options menu.
        if (openedFrom.equals("filemanagersession")) {
            setHasOptionsMenu(true);
        }
    }

    /**
     * Runs only when the fragment is shown as a dialog, which lets dialogShown tell that case
     * apart from being embedded as a plain fragment.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        dialogShown = true;
        // requestFeature has to be called before the window's content is set. It is done right
        // after creation, which is before the view from onCreateView is installed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    /**
     * The start folder is external storage, and the suggested name is
     * "synchronizeultimatefilemanager.log".
     */
    final class LogFileBrowseListener implements View.OnClickListener {
        public void onClick(View v) {
            // Used as the start folder only if asking for the external storage directory throws.
            String startFolderKit = "/";
            try {
                startFolderKit = Environment.getExternalStorageDirectory().getAbsolutePath();
            } catch (Exception e) {
            }
            AlertDialog.Builder alert = dialogBuilder.createFileSaveDialog(getActivity(), "Log file", "synchronizeultimatefilemanager.log", null, startFolderKit, null);
            alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    String tname = dialogBuilder.fileNameField.getText().toString();
                    // Joins the picker's folder and file name with a slash. For example,
                    // displayPath "/sdcard/logs" and name "a.log" give "/sdcard/logs/a.log".
                    String tpath = dialogBuilder.displayPath + "/" + tname;
                    logFileEdit.setText(tpath);
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Read when Cancel is clicked, by which time the field holds the dialog
                    // returned by alert.show() below.
                    AlertDialog shownDialog = FileManagerSettingsFragment.this.dialog;
                    if (shownDialog != null) {
                        shownDialog.dismiss();
                    }
                }
            });
            // Stored so that the Cancel handler can dismiss this picker.
            dialog = alert.show();
        }
    }

    /**
     * Opens a folder picker with an empty start path and copies the chosen folder into
     * tempFolderEdit.
     */
    final class TempFolderBrowseListener implements View.OnClickListener {
        public void onClick(View v) {
            AlertDialog.Builder alert = dialogBuilder.createFileOpenDialog(getActivity(), "Temporary location", null, "", null);
            alert.setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Always appends a slash, so displayPath "/sdcard/tmp" becomes "/sdcard/tmp/".
                    // This matches the trailing-slash form that validation normalises to.
                    String tpath = dialogBuilder.displayPath + "/";
                    tempFolderEdit.setText(tpath);
                }
            });
            alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    AlertDialog shownDialog = FileManagerSettingsFragment.this.dialog;
                    if (shownDialog != null) {
                        shownDialog.dismiss();
                    }
                }
            });
            dialog = alert.show();
        }
    }


    /**
     * Runs the checks in a fixed order and stops at the first failure, which shows one alert and
     * returns true. Only fields that are on screen (isShown) are checked, so hidden sections such
     * as the session name outside session mode never block saving.
     */
    public boolean hasValidationError() {
        // Starts at 1, so empty or non-numeric text passes the thread check, and saveToSettings
        // then keeps the opening thread count.
        int ttthreads = 1;
        try {
            ttthreads = Integer.parseInt(threadsEdit.getText().toString());
        } catch (Exception e1) {
        }

        //check for errors
        try {
            // For example, "0" or "-3" fails this check, while "1" passes.
            if (threadsEdit.isShown() && ttthreads < 1) {
                AppUtils.showAlert(getActivity(), "Error", "Please enter a value greater than 1 for the simultaneous threads on the 'File Manager' tab.");
                return true;
            }
            if (tempFolderEdit.isShown()) {
                String apath = tempFolderEdit.getText().toString().trim();
                // Normalises to a trailing slash, so "/sdcard/tmp" and "/sdcard/tmp/" are checked
                // the same way. Empty input becomes "/".
                if (!apath.endsWith("/")) {
                    apath += "/";
                }
                // Creates the folder while validating, before the checks below. The result of
                // mkdirs isn't used; the parent check below decides whether the path is accepted.
                if (!new File(apath).exists()) {
                    new File(apath).mkdirs();
                }

                // Rejects the root, including empty input that became "/", the external storage
                // root itself, and any path whose parent is missing. For "/sdcard/tmp/", File
                // drops the trailing slash and the parent is "/sdcard", which must exist.
                if (apath.equals("") || apath.equals("/") || apath.equals(Environment.getExternalStorageDirectory() + "/") || new File(apath).getParentFile() == null || !new File(apath).getParentFile().exists()) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid temporary folder on the 'File Manager' tab.");
                    return true;
                }
            }
            // Checked only in session mode, where the field is attached; the name must not be
            // empty after trimming.
            if (sessionNameEdit.isShown() && sessionNameEdit.getText().toString().trim().equals("")) {
                AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid session name on the 'File Manager' tab.");
                return true;
            }
            // The log checks apply only while the log-to-file box is on screen and ticked; an
            // unticked box skips all three.
            if (logToFileCheck.isShown() && logToFileCheck.isChecked()) {
                if (logMaxFileSizeEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid maximum log file size on the 'File Manager' tab.");
                    return true;
                }
                if (logMaxFilesEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid amount of maximum log files on the 'File Manager' tab.");
                    return true;
                }
                // Compares the trimmed path with the app-wide log file from saveSettings, so the
                // file manager log can't be set to the exact same path string as the app's own
                // log.
                if (logFileEdit.getText().toString().trim().equals(saveSettings.settings_log_logtofile_fileloc)) {
                    AppUtils.showAlert(getActivity(), "Error", "The settings of this app are already using the log file you specified on the 'File Manager' tab.");
                    return true;
                }
            }
        } catch (Exception e) {
            // Any unexpected exception, such as a null view when this runs before onCreateView, is
            // reported and treated as a failure, so onDestroy applies nothing.
            AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation on the 'File Manager' tab: " + e.getMessage());
            return true;
        }
        return false;
    }


    /**
     * Fills the given object from the form and returns that same object. Numbers fall back to the
     * opening values when their text doesn't parse, and spinners store the value at their selected
     * index. If any read throws, the catch ends the copying at that point and the object comes
     * back partly filled.
     */
    public DataFilemanagerSettings saveToSettings(DataFilemanagerSettings filemanagerSettings) {
        try {
            //get values, falling back to the settings this fragment was opened with
            int ttthreads = this.filemanagerSettings.settings_filemanager_threads;
            try {
                // For example, "12" gives 12, while "" or "abc" keeps the opening thread count.
                ttthreads = Integer.parseInt(threadsEdit.getText().toString());
            } catch (Exception e) {
            }
            int ttlogfile_filesize = this.filemanagerSettings.settings_filemanager_logtofile_maxfilesize;
            try {
                ttlogfile_filesize = Integer.parseInt(logMaxFileSizeEdit.getText().toString());
            } catch (Exception e) {
            }
            int ttlogfile_files = this.filemanagerSettings.settings_filemanager_logtofile_maxfiles;
            try {
                ttlogfile_files = Integer.parseInt(logMaxFilesEdit.getText().toString());
            } catch (Exception e) {
            }
            //session name
            filemanagerSettings.settings_filemanager_session_name = sessionNameEdit.getText().toString().trim();

            int tt_fragmentsx = this.filemanagerSettings.settings_filemanager_fragments_number_x;
            try {
                // The selected position indexes fragmentValues: position 0 gives "0"
                // (Automatically), and position 3 gives 3.
                tt_fragmentsx = Integer.parseInt(fragmentValues[fragmentsXSpinner.getSelectedItemPosition()]);
            } catch (Exception e) {
            }
            int tt_fragmentsy = this.filemanagerSettings.settings_filemanager_fragments_number_y;
            try {
                tt_fragmentsy = Integer.parseInt(fragmentValues[fragmentsYSpinner.getSelectedItemPosition()]);
            } catch (Exception e) {
            }

            //error handling
            int ttterror_connect_retry = this.filemanagerSettings.settings_filemanager_error_connect_retry;
            try {
                ttterror_connect_retry = Integer.parseInt(connectRetryEdit.getText().toString());
            } catch (Exception e) {
            }
            int ttterror_listfiles_retry = this.filemanagerSettings.settings_filemanager_error_listfiles_retry;
            try {
                ttterror_listfiles_retry = Integer.parseInt(listFilesRetryEdit.getText().toString());
            } catch (Exception e) {
            }
            int ttterror_handlefile_retry = this.filemanagerSettings.settings_filemanager_error_handlefile_retry;
            try {
                ttterror_handlefile_retry = Integer.parseInt(handleFileRetryEdit.getText().toString());
            } catch (Exception e) {
            }


            // Written outside session mode too, where the hidden box keeps the state it was
            // created with.
            filemanagerSettings.settings_filemanager_use_custom = useCustomSettingsCheck.isChecked();
            filemanagerSettings.settings_filemanager_tempfolder = tempFolderEdit.getText().toString().trim();
            filemanagerSettings.settings_filemanager_threads = ttthreads;
            filemanagerSettings.settings_filemanager_showserviceicon = showServiceIconCheck.isChecked();
            filemanagerSettings.settings_filemanager_cleanuptemponcomplete = cleanupTempCheck.isChecked();
            filemanagerSettings.settings_filemanager_fragments_number_x = tt_fragmentsx;
            filemanagerSettings.settings_filemanager_fragments_number_y = tt_fragmentsy;
            filemanagerSettings.settings_filemanager_tabbar_hidetabbar = hideTabBarCheck.isChecked();

            // getSelectedItemPosition returns -1 when nothing is selected. That index throws, the
            // catch ends the copy, and the remaining fields keep the values they had.
            filemanagerSettings.settings_filemanager_tab_longclick = tabLongClickValues[tabLongClickSpinner.getSelectedItemPosition()];
            filemanagerSettings.settings_filemanager_selected_tab_click = selectedTabClickValues[selectedTabClickSpinner.getSelectedItemPosition()];
            filemanagerSettings.settings_filemanager_path_longclick = pathLongClickValues[pathLongClickSpinner.getSelectedItemPosition()];
            filemanagerSettings.settings_filemanager_backpress = backPressValues[backPressSpinner.getSelectedItemPosition()];

            filemanagerSettings.settings_filemanager_item_click = itemClickValues[itemClickSpinner.getSelectedItemPosition()];
            filemanagerSettings.settings_filemanager_item_longclick = itemLongClickValues[itemLongClickSpinner.getSelectedItemPosition()];
            filemanagerSettings.settings_filemanager_listgrid = listGridValues[listGridSpinner.getSelectedItemPosition()];
            filemanagerSettings.settings_filemanager_sort = sortValues[sortSpinner.getSelectedItemPosition()];
            filemanagerSettings.settings_filemanager_sort_folders = sortFoldersValues[sortFoldersSpinner.getSelectedItemPosition()];
            filemanagerSettings.settings_filemanager_multiselect = multiSelectValues[multiSelectSpinner.getSelectedItemPosition()];
            filemanagerSettings.settings_filemanager_hiddenfiles = hiddenFilesValues[hiddenFilesSpinner.getSelectedItemPosition()];

            filemanagerSettings.settings_filemanager_logging = loggingValues[loggingSpinner.getSelectedItemPosition()];
            filemanagerSettings.settings_filemanager_logtofile = logToFileCheck.isChecked();
            filemanagerSettings.settings_filemanager_loggingfiletype = logFileTypeValues[logFileTypeSpinner.getSelectedItemPosition()];
            filemanagerSettings.settings_filemanager_logtofile_fileloc = logFileEdit.getText().toString().trim();
            filemanagerSettings.settings_filemanager_logtofile_maxfilesize = ttlogfile_filesize;
            filemanagerSettings.settings_filemanager_logtofile_maxfiles = ttlogfile_files;

            filemanagerSettings.settings_filemanager_error_connect_retry = ttterror_connect_retry;
            filemanagerSettings.settings_filemanager_error_listfiles_retry = ttterror_listfiles_retry;
            filemanagerSettings.settings_filemanager_error_listfiles_stopalliffailed = stopAllListFilesCheck.isChecked();
            filemanagerSettings.settings_filemanager_error_handlefile_retry = ttterror_handlefile_retry;
            filemanagerSettings.settings_filemanager_error_handlefile_stopalliffailed = stopAllHandleFileCheck.isChecked();

            filemanagerSettings.settings_filemanager_listdata_type = listDataValues[listDataTypeSpinner.getSelectedItemPosition()];
            // List data lines are stored untrimmed, unlike the session name, temp folder and log
            // path above.
            filemanagerSettings.settings_filemanager_listdata_line1_left = listDataLine1LeftEdit.getText().toString();
            filemanagerSettings.settings_filemanager_listdata_line1_right = listDataLine1RightEdit.getText().toString();
            filemanagerSettings.settings_filemanager_listdata_line2_left = listDataLine2LeftEdit.getText().toString();
            filemanagerSettings.settings_filemanager_listdata_line2_right = listDataLine2RightEdit.getText().toString();
            filemanagerSettings.settings_filemanager_listdata_line3_left = listDataLine3LeftEdit.getText().toString();
            filemanagerSettings.settings_filemanager_listdata_line3_right = listDataLine3RightEdit.getText().toString();
            filemanagerSettings.settings_filemanager_listdata_line4_left = listDataLine4LeftEdit.getText().toString();
            filemanagerSettings.settings_filemanager_listdata_line4_right = listDataLine4RightEdit.getText().toString();
        } catch (Exception e) {
        }
        // Returns the parameter object, not this.filemanagerSettings, so the opening set is never
        // changed by saving.
        return filemanagerSettings;
    }


    /**
     * Returns true as soon as any form value differs from the opening settings. It uses the same
     * parse fallbacks as saveToSettings, so numeric text that doesn't parse counts as unchanged.
     * Any exception during the comparison makes it return false.
     */
    public boolean settingsChanged() {
        try {
            //get values
            int ttthreads = filemanagerSettings.settings_filemanager_threads;
            try {
                ttthreads = Integer.parseInt(threadsEdit.getText().toString());
            } catch (Exception e) {
            }
            int ttlogfile_filesize = filemanagerSettings.settings_filemanager_logtofile_maxfilesize;
            try {
                ttlogfile_filesize = Integer.parseInt(logMaxFileSizeEdit.getText().toString());
            } catch (Exception e) {
            }
            int ttlogfile_files = filemanagerSettings.settings_filemanager_logtofile_maxfiles;
            try {
                ttlogfile_files = Integer.parseInt(logMaxFilesEdit.getText().toString());
            } catch (Exception e) {
            }
            //error handling
            int ttterror_connect_retry = filemanagerSettings.settings_filemanager_error_connect_retry;
            try {
                ttterror_connect_retry = Integer.parseInt(connectRetryEdit.getText().toString());
            } catch (Exception e) {
            }
            int ttterror_listfiles_retry = filemanagerSettings.settings_filemanager_error_listfiles_retry;
            try {
                ttterror_listfiles_retry = Integer.parseInt(listFilesRetryEdit.getText().toString());
            } catch (Exception e) {
            }
            int ttterror_handlefile_retry = filemanagerSettings.settings_filemanager_error_handlefile_retry;
            try {
                ttterror_handlefile_retry = Integer.parseInt(handleFileRetryEdit.getText().toString());
            } catch (Exception e) {
            }
            // Mirrors the assignments in saveToSettings, so a new setting has to be added in both
            // places. Fragment counts are compared as strings: position 2 gives "2", which is
            // compared with "" + the stored int.
            if (useCustomSettingsCheck.isChecked() != filemanagerSettings.settings_filemanager_use_custom
                    || !tempFolderEdit.getText().toString().trim().equals(filemanagerSettings.settings_filemanager_tempfolder)
                    || ttthreads != filemanagerSettings.settings_filemanager_threads
                    || showServiceIconCheck.isChecked() != filemanagerSettings.settings_filemanager_showserviceicon

                    || !sessionNameEdit.getText().toString().trim().equals(filemanagerSettings.settings_filemanager_session_name)
                    || !fragmentValues[fragmentsXSpinner.getSelectedItemPosition()].equals("" + filemanagerSettings.settings_filemanager_fragments_number_x)
                    || !fragmentValues[fragmentsYSpinner.getSelectedItemPosition()].equals("" + filemanagerSettings.settings_filemanager_fragments_number_y)

                    || hideTabBarCheck.isChecked() != filemanagerSettings.settings_filemanager_tabbar_hidetabbar

                    || !tabLongClickValues[tabLongClickSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_tab_longclick)
                    || !selectedTabClickValues[selectedTabClickSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_selected_tab_click)
                    || !pathLongClickValues[pathLongClickSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_path_longclick)
                    || !backPressValues[backPressSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_backpress)

                    || !itemClickValues[itemClickSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_item_click)
                    || !itemLongClickValues[itemLongClickSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_item_longclick)
                    || !listGridValues[listGridSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_listgrid)
                    || !sortValues[sortSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_sort)
                    || !sortFoldersValues[sortFoldersSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_sort_folders)
                    || !multiSelectValues[multiSelectSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_multiselect)
                    || !hiddenFilesValues[hiddenFilesSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_hiddenfiles)

                    || !loggingValues[loggingSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_logging)
                    || logToFileCheck.isChecked() != filemanagerSettings.settings_filemanager_logtofile
                    || !logFileTypeValues[logFileTypeSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_loggingfiletype)
                    || !logFileEdit.getText().toString().trim().equals(filemanagerSettings.settings_filemanager_logtofile_fileloc)
                    || ttlogfile_filesize != filemanagerSettings.settings_filemanager_logtofile_maxfilesize
                    || ttlogfile_files != filemanagerSettings.settings_filemanager_logtofile_maxfiles

                    || ttterror_connect_retry != filemanagerSettings.settings_filemanager_error_connect_retry
                    || ttterror_listfiles_retry != filemanagerSettings.settings_filemanager_error_listfiles_retry
                    || stopAllListFilesCheck.isChecked() != filemanagerSettings.settings_filemanager_error_listfiles_stopalliffailed
                    || ttterror_handlefile_retry != filemanagerSettings.settings_filemanager_error_handlefile_retry
                    || stopAllHandleFileCheck.isChecked() != filemanagerSettings.settings_filemanager_error_handlefile_stopalliffailed

                    || !listDataValues[listDataTypeSpinner.getSelectedItemPosition()].equals(filemanagerSettings.settings_filemanager_listdata_type)
                    || !listDataLine1LeftEdit.getText().toString().trim().equals(filemanagerSettings.settings_filemanager_listdata_line1_left)
                    || !listDataLine1RightEdit.getText().toString().trim().equals(filemanagerSettings.settings_filemanager_listdata_line1_right)
                    || !listDataLine2LeftEdit.getText().toString().trim().equals(filemanagerSettings.settings_filemanager_listdata_line2_left)
                    || !listDataLine2RightEdit.getText().toString().trim().equals(filemanagerSettings.settings_filemanager_listdata_line2_right)
                    || !listDataLine3LeftEdit.getText().toString().trim().equals(filemanagerSettings.settings_filemanager_listdata_line3_left)
                    || !listDataLine3RightEdit.getText().toString().trim().equals(filemanagerSettings.settings_filemanager_listdata_line3_right)
                    || !listDataLine4LeftEdit.getText().toString().trim().equals(filemanagerSettings.settings_filemanager_listdata_line4_left)
                    || !listDataLine4RightEdit.getText().toString().trim().equals(filemanagerSettings.settings_filemanager_listdata_line4_right)) {
                // Any single difference is enough; the || chain stops at the first differing
                // setting.
                return true;
            }
        } catch (Exception e) {
        }
        // Reached when nothing differs or when any comparison threw.
        return false;
    }
}
