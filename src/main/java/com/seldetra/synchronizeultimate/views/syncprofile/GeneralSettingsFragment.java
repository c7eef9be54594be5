/*
 * Builds the general settings tab of a sync profile in code and moves values between its widgets
 * and a DataSyncprofiles. onCreate reads the profile and save settings from the fragment
 * arguments, falling back to new objects, and onCreateView then fills a scrolling form from that
 * profile: a name, a sync type spinner and three option boxes. Listeners keep the two deletion
 * options from both being on unless the sync type is two-way. Callers read the form back through
 * validateInput, isModified and saveToProfile, which all use widgets created in onCreateView;
 * before that, their caught exceptions decide the result.
 */
package com.seldetra.synchronizeultimate.views.syncprofile;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;

import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSyncprofiles;

public class GeneralSettingsFragment extends Fragment {

    ViewFactory layoutBuilder = new ViewFactory();
    PickerDialogs pickerDialogs = new PickerDialogs();
    /**
     * Assigned in onCreate() and not read anywhere in this class.
     */
    PreferenceStore pref = null;

    /**
     * Profile read in onCreate; it supplies the initial widget values and is the baseline
     * isModified compares against. It is never null once onCreate has run.
     */
    DataSyncprofiles profile = null;
    DataSaveSettings saveSettings = null;

    EditText nameField;
    public Spinner syncTypeSpinner;
    public String[] syncTypeLabels;
    public String[] syncTypeValues;
    public CheckBox syncDeletionsBox;
    CheckBox excludeFromStartStopBox;
    public CheckBox deleteSourceFilesBox;

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The two arrays are parallel: the spinner shows the label at an index and the code stores
        // the value at the same index, so both must keep the same order and length.
        syncTypeLabels = new String[]{"<-  From right to the left side", " -> From left to the right side", "<-> Two-ways"};
        syncTypeValues = new String[]{"toleft", "toright", "twoways"};
        LinearLayout mainLayer = layoutBuilder.createLinearLayout(getActivity());
        ScrollView scroll = layoutBuilder.createScrollView(getActivity());
        LinearLayout layer = layoutBuilder.createLinearLayout(getActivity());
        scroll.addView(layer);
        mainLayer.addView(scroll);
        // Adds 10dp of horizontal padding, converted to pixels for the screen density.
        layer.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

        layer.addView(layoutBuilder.createHeader(getActivity(), "Name"));
        // Relies on profile having been set in onCreate(), which substitutes a new DataSyncprofiles when
        // none was passed.
        nameField = layoutBuilder.createEditText(getActivity(), profile.general_name);
        layer.addView(nameField);

        layer.addView(layoutBuilder.createDivider(getActivity()));


        layer.addView(layoutBuilder.createHeader(getActivity(), "Sync type"));
        syncTypeSpinner = new Spinner(getActivity());
        ArrayAdapter<String> adapter1 = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, syncTypeLabels);
        adapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        syncTypeSpinner.setAdapter(adapter1);
        // Selects the entry whose stored value matches the profile, e.g. "twoways" selects index
        // 2. If nothing matches, the spinner stays on its first entry, "toleft".
        for (int i1 = 0; i1 < syncTypeValues.length; i1++) {
            if (syncTypeValues[i1].equals(profile._synctype)) {
                syncTypeSpinner.setSelection(i1);
                break;
            }
        }
        layer.addView(syncTypeSpinner);
        // The listener uses deleteSourceFilesBox and syncDeletionsBox, which are only assigned
        // further down in this method. Any exception inside it, including one from a box that does
        // not exist yet, is swallowed by the catch.
        syncTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                try {
                    // In two-way mode delete-from-source is cleared and locked while sync
                    // deletions is unlocked. In the one-way modes, delete-from-source is locked
                    // only while sync deletions is checked, matching the checkbox listeners below.
                    if (syncTypeValues[pos].equals("twoways")) {
                        deleteSourceFilesBox.setEnabled(false);
                        deleteSourceFilesBox.setChecked(false);
                        syncDeletionsBox.setEnabled(true);
                    } else if (syncDeletionsBox.isChecked()) {
                        deleteSourceFilesBox.setChecked(false);
                        deleteSourceFilesBox.setEnabled(false);
                    } else {
                        deleteSourceFilesBox.setEnabled(true);
                    }

                    // When hosted by viewSyncProfile, passes the chosen value, such as "toright",
                    // to its filterAdvanced.
                    if (getActivity() instanceof viewSyncProfile)
                        ((viewSyncProfile) getActivity()).filterAdvanced(syncTypeValues[pos]);
                } catch (Exception e) { }
            }
            public void onNothingSelected(AdapterView<?> parent) { }
        });

        layer.addView(layoutBuilder.createDivider(getActivity()));
        layer.addView(layoutBuilder.createHeader(getActivity(), "Other"));

        syncDeletionsBox = layoutBuilder.createCheckBox(getActivity(), "Synchronize deletions", profile._sync_deletions);
        layer.addView(syncDeletionsBox);
        syncDeletionsBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking either deletion option shows the same warning; unchecking shows
                // nothing.
                if (isChecked)
                    AppUtils.showAlert(getActivity(), "Warning", "Please be careful when enabling this option. Use at your own risk!");

                // Outside two-way mode the two deletion options exclude each other: checking sync
                // deletions clears and disables delete-from-source, and unchecking it enables that
                // box again. In two-way mode this listener changes no other box.
                if (!syncTypeValues[syncTypeSpinner.getSelectedItemPosition()].equals("twoways")) {
                    if (isChecked) {
                        // Clearing the other box through setChecked fires that box's own listener
                        // with false, which only enables this box, so the two listeners do not
                        // loop.
                        deleteSourceFilesBox.setChecked(false);
                        deleteSourceFilesBox.setEnabled(false);
                    } else {
                        deleteSourceFilesBox.setEnabled(true);
                    }
                }
            }
        });
        deleteSourceFilesBox = layoutBuilder.createCheckBox(getActivity(), "Delete files from source after sync", profile._deletefilesfromsource);
        layer.addView(deleteSourceFilesBox);
        deleteSourceFilesBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    AppUtils.showAlert(getActivity(), "Warning", "Please be careful when enabling this option. Use at your own risk!");

                // Mirror of the sync deletions rule: outside two-way mode, checking
                // delete-from-source clears and disables sync deletions, and unchecking enables it
                // again.
                if (!syncTypeValues[syncTypeSpinner.getSelectedItemPosition()].equals("twoways")) {
                    if (isChecked) {
                        syncDeletionsBox.setChecked(false);
                        syncDeletionsBox.setEnabled(false);
                    } else {
                        syncDeletionsBox.setEnabled(true);
                    }
                }
            }
        });

        // Applies the one-way exclusion to the values loaded from the profile, because the
        // listeners only react to later changes. The test reads the stored _synctype, not the
        // spinner.
        if (!profile._synctype.equals("twoways")) {
            if (profile._sync_deletions) {
                // Activity.runOnUiThread runs the action at once when called on the UI thread, as
                // onCreateView is, so the boxes are set before the view is returned.
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            deleteSourceFilesBox.setChecked(false);
                            deleteSourceFilesBox.setEnabled(false);
                        } catch (Exception e) {}
                    }
                });
            }
            if (profile._deletefilesfromsource) {
                getActivity().runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            syncDeletionsBox.setChecked(false);
                            syncDeletionsBox.setEnabled(false);
                        } catch (Exception e) {}
                    }
                });
            }
        }

        excludeFromStartStopBox = layoutBuilder.createCheckBox(getActivity(), "Exclude from overview 'Start all' / 'Stop all'", profile._excludefromoverviewstartstop);
        layer.addView(excludeFromStartStopBox);
        excludeFromStartStopBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only checking the box shows the information alert; unchecking is silent.
                if (isChecked) {
                    AppUtils.showAlert(getActivity(), "Information", "When you use the buttons, on the overview window, to 'Start all' or 'Stop all', this synchronization profile will not be included.");
                }
            }
        });

        // Returns the outer layout that holds the scroll view around the form.
        return mainLayer;
    }

    // The information you'll use to copy info to the settings, before saving the profile.
    public DataSyncprofiles saveToProfile(DataSyncprofiles profile) {
        // Writes the form into the given profile and returns that same object. The name is
        // trimmed, and the sync type comes from the spinner index, e.g. index 1 stores "toright".
        // If a widget is missing, the exception stops the copy at that field and later fields keep
        // their old values.
        try {
            profile.general_name = nameField.getText().toString().trim();
            profile._synctype = syncTypeValues[syncTypeSpinner.getSelectedItemPosition()];
            profile._deletefilesfromsource = deleteSourceFilesBox.isChecked();
            profile._excludefromoverviewstartstop = excludeFromStartStopBox.isChecked();
            profile._sync_deletions = syncDeletionsBox.isChecked();
        } catch (Exception e) { }
        return profile;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        pref = new PreferenceStore(getActivity());

        // A failing read or cast is swallowed; the null checks below then supply new objects, so
        // profile and saveSettings are never null after onCreate.
        try {
            if (getArguments()!=null) {
                profile = (DataSyncprofiles) getArguments().getSerializable("_DataSyncprofiles");
                saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) { }

        if (profile==null) {
            profile = new DataSyncprofiles();
        }
        if (saveSettings==null) {
            saveSettings = new DataSaveSettings();
        }
    }

    /**
     * Returns true when the input is invalid, showing an alert, and false when it is valid. A name
     * of only spaces, such as "   ", trims to empty and fails. An exception, for example when the
     * view was never created, also counts as invalid.
     */
    public boolean validateInput() {
        try {
            if (nameField.getText().toString().trim().equals("")) {
                AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                return true;
            }
        } catch (Exception e) {
            AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Compares each widget with the profile read in onCreate, trimming the name as saveToProfile
     * does. Any exception, such as a missing view, makes it report no change.
     */
    public boolean isModified() {
        try {
            if (!nameField.getText().toString().trim().equals(profile.general_name)
                    || !syncTypeValues[syncTypeSpinner.getSelectedItemPosition()].equals(profile._synctype)
                    || deleteSourceFilesBox.isChecked()!=profile._deletefilesfromsource
                    || excludeFromStartStopBox.isChecked()!=profile._excludefromoverviewstartstop
                    || syncDeletionsBox.isChecked()!=profile._sync_deletions)
                return true;
        } catch (Exception e) { }
        return false;
    }

}
