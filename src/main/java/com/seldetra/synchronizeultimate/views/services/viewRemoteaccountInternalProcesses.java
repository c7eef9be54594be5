/*
 * Provides an editing screen for one remote account of a fixed internal-processes type, split into
 * a General tab (the account name) and an Advanced tab (three process display options held in
 * spinners). The activity takes the account, the account list and the save settings from its
 * launch intent or from saved state, then hands the same three objects to both tab fragments
 * through one argument bundle. Save, Test and close all look up the two fragments by pager tag,
 * validate them, and copy their widget values into an account object. Saving returns the filled
 * account to the caller with RESULT_OK; discarding or closing with nothing changed returns
 * RESULT_CANCELED.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;
import java.util.Date;

public class viewRemoteaccountInternalProcesses extends AppCompatActivity {
    String title = "Internal processes Client";

    /**
     * Fixed type key, used to look up the title and icon, stamped on new and test accounts, and
     * returned under "_servertype" on save.
     */
    String accountType = "internalprocesses1";
    /**
     * Account being edited; it also serves as the base object that saveAndFinish fills from both
     * tabs.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    ViewPager pager;
    ActionBarPagerAdapter tabHelper;

    @Override
    public void onBackPressed() {
        confirmAndClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is added, so this comes ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Called ahead of super.onCreate so any theme it applies is in place before the window and
        // its views are built.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}

        // Read after the intent extras, so after a recreation the saved copies replace whatever
        // the intent supplied.
        if (savedInstanceState != null) {
            try {
                remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        if (remoteAccounts == null)
            remoteAccounts = new ArrayList<>();

        // With no account passed in, a new one is made with the fixed type and both process
        // options set to "auto", which the Advanced tab spinners then preselect.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = accountType;
            remoteAccount._processes_list_type = "auto";
            remoteAccount._processes_name_type = "auto";
        }

        if (saveSettings == null) {
            saveSettings = new DataSaveSettings();
        }

        //get ico
        if (AccountIcons.getAccountTypes(this).get(accountType) != null) {
            DataRemoteAccountsTypes d = AccountIcons.getAccountTypes(this).get(accountType);
            title = d._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, d._remoteaccount_type1));
        }

        //set settings
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        setSupportProgressBarIndeterminateVisibility(false);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // Keeps up to 20 pages on each side of the current one, so with two tabs both fragments
        // stay attached, and the tag lookups in the save, test and validation methods expect to
        // find both.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        tabHelper = new ActionBarPagerAdapter(this, pager);

        // One bundle is shared by both tabs, so each fragment starts from the same account object
        // and keeps it as the baseline for its change checks.
        Bundle ______args = new Bundle();
        ______args.putSerializable("_DataRemoteaccounts", remoteAccount);
        ______args.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        ______args.putSerializable("_DataSaveSettings", saveSettings);
        tabHelper.addTab(getSupportActionBar().newTab().setText("General"), GeneralTabFragment.class, ______args);
        tabHelper.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedTabFragment.class, ______args);

        // Runs only after both tabs are added, since the restored index selects among existing
        // tabs; an out-of-range index is swallowed and the default tab stays.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Show-as-action flag 5 combines SHOW_AS_ACTION_IF_ROOM (1) with SHOW_AS_ACTION_WITH_TEXT
        // (4); item ids 1 and 2 are the ids matched in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home (up) button follows the same confirm path as the back key, so unsaved edits are
        // never dropped without a prompt.
        if (item.getItemId() == android.R.id.home) {
            confirmAndClose();
            return true;
        } else if (item.getItemId() == 1) {
            // Both Save and Test validate first; validation shows its own alert, so on failure
            // nothing else happens and the screen stays open.
            if (!hasValidationErrors())
                saveAndFinish();
            return true;
        } else if (item.getItemId() == 2) {
            if (!hasValidationErrors())
                testRemoteAccount();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Stores the selected tab and the three data objects under the same keys onCreate
            // reads them from.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true on the first tab with an error, so at most one alert is shown per check; the
     * General tab is checked first. If a fragment lookup returns null, the resulting exception is
     * reported in an alert and also counts as an error, which blocks saving and testing.
     */
    public boolean hasValidationErrors() {
        try {
            GeneralTabFragment fragmentArray_0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fragmentArray_1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (fragmentArray_0.hasErrors())
                return true;
            else if (fragmentArray_1.hasErrors())
                return true;
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Unlike validation, any exception here is swallowed and reported as no changes, so
     * confirmAndClose then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralTabFragment fragmentArray_0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fragmentArray_1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (fragmentArray_0.hasChanges())
                return true;
            else if (fragmentArray_1.hasChanges())
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Each tab writes only its own fields into the same account object, General the name and
     * Advanced the three process options, so fields owned by neither tab keep their incoming
     * values. The creation time is set only when it is below 1, for example 0 on a new account,
     * while the edit time is updated on every save.
     */
    public void saveAndFinish() {
        try {
            GeneralTabFragment fragmentArray_0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fragmentArray_1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccount = fragmentArray_0.fillRemoteAccount(remoteAccount);
            remoteAccount = fragmentArray_1.fillRemoteAccount(remoteAccount);

            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataRemoteaccounts", remoteAccount);
            returnIntent.putExtra("_servertype", accountType);
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Builds a separate account from the current widget values so testing never alters the account
     * being edited; only the type and unique id are carried over. If a fragment lookup fails, the
     * exception is swallowed and the partly filled account is still passed to the tester.
     */
    public void testRemoteAccount() {
        DataRemoteaccounts remoteAccountNew = new DataRemoteaccounts();
        try {
            remoteAccountNew.general_remoteaccounttype = accountType;
            remoteAccountNew.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralTabFragment fragmentArray_0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fragmentArray_1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccountNew = fragmentArray_0.fillRemoteAccount(remoteAccountNew);
            remoteAccountNew = fragmentArray_1.fillRemoteAccount(remoteAccountNew);
        } catch (Exception e) {}

        RemoteAccountTester.testConnection(this, saveSettings, remoteAccountNew);
    }


    /**
     * With unsaved changes, offers Save or Disregard; Save runs the same validation as the menu
     * item, so on a validation error the activity stays open. Without changes it cancels and
     * closes at once.
     */
    public void confirmAndClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                            // Specifying a listener allows you to take an action before dismissing the dialog.
                            // The dialog is automatically dismissed when a dialog button is clicked.
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!hasValidationErrors())
                                saveAndFinish();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            viewRemoteaccountInternalProcesses.this.setResult(RESULT_CANCELED, null);
                            viewRemoteaccountInternalProcesses.this.finish();
                        }
                    })
                    .setCancelable(true).create().show();
        } else {
            viewRemoteaccountInternalProcesses.this.setResult(RESULT_CANCELED, null);
            viewRemoteaccountInternalProcesses.this.finish();
        }
    }


    /**
     * Edits the account name; the account read from its arguments is kept unchanged as the
     * baseline that hasChanges compares against.
     */
    public static class GeneralTabFragment extends Fragment {
        PickerDialogs pickerDialogs = new PickerDialogs();
        ViewFactory layoutBuilder = new ViewFactory();

        DataRemoteaccounts remoteAccount = null;

        EditText nameEditText;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Missing or unreadable arguments fall back to an empty account, so onCreateView can
            // always read general_name.
            try {
                if (getArguments() != null)
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e) {
            }
            if (remoteAccount == null) {
                remoteAccount = new DataRemoteaccounts();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds the layout in code as an outer layout holding a scroll view, which in turn
            // holds the padded column where the fields are added.
            LinearLayout inflatedView = layoutBuilder.createLinearLayout(getActivity());
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());

            LinearLayout linearLayout = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(linearLayout);
            inflatedView.addView(scrollView);

            linearLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0); //padding is in dps

            linearLayout.addView(layoutBuilder.createLabel(getActivity(), "Name"));
            nameEditText = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
            linearLayout.addView(nameEditText);

            return inflatedView;
        }

        /**
         * Writes the trimmed name into the given object and returns that same object; if the view
         * has not been created yet, the exception is swallowed and the object comes back
         * unchanged.
         */
        public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts remoteAccount) {
            try {
                remoteAccount.general_name = nameEditText.getText().toString().trim();
            } catch (Exception e) {
            }
            return remoteAccount;
        }

        /**
         * The name is trimmed before the check, so a name of only spaces, such as "   ", becomes
         * "" and is rejected with an alert.
         */
        public boolean hasErrors() {
            try {
                if (nameEditText.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }
                return false;
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * Compares the trimmed text with the stored name, so adding only leading or trailing
         * spaces does not count as a change; any exception is reported as no change.
         */
        public boolean hasChanges() {
            try {
                if (!nameEditText.getText().toString().trim().equals(remoteAccount.general_name)) return true;
            } catch (Exception e) {
            }
            return false;
        }
    }


    /**
     * Edits three process options, each shown as a spinner backed by a pair of parallel arrays:
     * labels for display and the stored values at matching positions.
     */
    public static class AdvancedTabFragment extends Fragment {
        ViewFactory layoutBuilder = new ViewFactory();

        DataRemoteaccounts remoteAccount = null;

        /**
         * listTypeLabels and listTypeValues must stay the same length and order, because a spinner
         * position selects from the labels and is then used as an index into the values.
         */
        Spinner listTypeSpinner;
        String[] listTypeLabels;
        String[] listTypeValues;

        Spinner nameTypeSpinner;
        String[] nameTypeLabels;
        String[] nameTypeValues;

        Spinner groupTypeSpinner;
        String[] groupTypeLabels;
        String[] groupTypeValues;


        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null)
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e) {
            }
            // Falls back to an empty account so the preselection loops in onCreateView can still
            // run.
            if (remoteAccount == null) {
                remoteAccount = new DataRemoteaccounts();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout inflatedView = layoutBuilder.createLinearLayout(getActivity());
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());

            LinearLayout linearLayout = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(linearLayout);
            inflatedView.addView(scrollView);

            linearLayout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0); //padding is in dps


            linearLayout.addView(layoutBuilder.createLabel(getActivity(), "List type"));

            listTypeSpinner = new Spinner(getActivity());
            listTypeLabels = new String[]{"Auto", "All", "Processes", "Services", "Tasks"};
            listTypeValues = new String[]{"auto", "all", "processes", "services", "tasks"};
            ArrayAdapter<String> spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listTypeLabels);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            listTypeSpinner.setAdapter(spinnerArrayAdapter);
            // Preselects the position whose value matches the stored one; for example "services"
            // is found at index 3 and shows "Services". A value not in the list leaves position 0,
            // "auto", so saving would then write "auto".
            for (int i = 0; i < listTypeValues.length; i++) {
                if (listTypeValues[i].equals(remoteAccount._processes_list_type)) {
                    listTypeSpinner.setSelection(i);
                    break;
                }
            }
            linearLayout.addView(listTypeSpinner);
            linearLayout.addView(layoutBuilder.createSpacer(getActivity()));


            linearLayout.addView(layoutBuilder.createLabel(getActivity(), "Display name"));

            nameTypeSpinner = new Spinner(getActivity());
            nameTypeLabels = new String[]{"Auto", "App name", "App name and version", "Package name", "Process name"};
            // Same label-to-value pairing as the list type: position 2 shows "App name and
            // version" and stores "nameversion".
            nameTypeValues = new String[]{"auto", "name", "nameversion", "package", "process"};
            spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, nameTypeLabels);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            nameTypeSpinner.setAdapter(spinnerArrayAdapter);
            for (int i = 0; i < nameTypeValues.length; i++) {
                if (nameTypeValues[i].equals(remoteAccount._processes_name_type)) {
                    nameTypeSpinner.setSelection(i);
                    break;
                }
            }
            linearLayout.addView(nameTypeSpinner);


            // The group type spinner is set up but not added to the layout.
            groupTypeSpinner = new Spinner(getActivity());
            groupTypeLabels = new String[]{"Auto", "Type"};
            groupTypeValues = new String[]{"auto", "type"};
            spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, groupTypeLabels);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            groupTypeSpinner.setAdapter(spinnerArrayAdapter);
            for (int i = 0; i < groupTypeValues.length; i++) {
                if (groupTypeValues[i].equals(remoteAccount._processes_group_type)) {
                    groupTypeSpinner.setSelection(i);
                    break;
                }
            }

            return inflatedView;
        }

        /**
         * The three writes share one try block, so if one throws, the writes after it are skipped
         * while the object is still returned.
         */
        public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts remoteAccount) {
            try {
                remoteAccount._processes_list_type = listTypeValues[listTypeSpinner.getSelectedItemPosition()];

                remoteAccount._processes_name_type = nameTypeValues[nameTypeSpinner.getSelectedItemPosition()];

                remoteAccount._processes_group_type = groupTypeValues[groupTypeSpinner.getSelectedItemPosition()];
            } catch (Exception e) {
            }
            return remoteAccount;
        }

        /**
         * Each spinner can only hold one of its listed values, so this tab reports no validation
         * errors.
         */
        public boolean hasErrors() {
            return false;
        }

        /**
         * Maps each spinner position back to its value and compares it with the account from the
         * arguments, returning true at the first difference; any exception is reported as no
         * change.
         */
        public boolean hasChanges() {
            try {
                if (!listTypeValues[listTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._processes_list_type))
                    return true;
                else if (!nameTypeValues[nameTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._processes_name_type))
                    return true;
                else if (!groupTypeValues[groupTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._processes_group_type))
                    return true;
            } catch (Exception e) {
            }
            return false;
        }
    }
}
