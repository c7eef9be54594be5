/*
 * Edits one remote account of the internal shell type in a two-tab screen and returns it to the
 * caller when saved. The account, the full account list and the save settings arrive as
 * serializable extras or from saved state, and are passed to both tab fragments through one shared
 * bundle. Save, back and home all go through fragment lookups: the General tab supplies the
 * trimmed name, the Shell tab supplies its settings, and both are asked for errors and pending
 * changes. A successful save stamps the edit times and finishes with RESULT_OK and the account in
 * the result intent; otherwise the screen finishes with RESULT_CANCELED.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;
import java.util.Date;

public class viewRemoteaccountInternalShell extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Default title, replaced in onCreate by the registered name of the account type when one is
     * found.
     */
    String title = "Internal Shell";
    /**
     * Key of the account type; used to look up title and icon, set on a new account and returned
     * as "_servertype".
     */
    String remoteAccountType = "internalshell1";
    ActionBarPagerAdapter tabsHelper;
    ViewPager viewPager;

    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    ArrayList<DataRemoteaccounts> remoteAccountsList = null;

    // Activity lifecycle events

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes prompt as the home button instead of closing
        // at once.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before super.onCreate adds content, so this call comes
        // first.
        super.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            // Intent extras are read first; any failure is swallowed and leaves the fields null so
            // the defaults below apply.
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception _ex) {
        }

        // Restore saved data from the instance state if there is
        if (savedInstanceState != null) {
            try {
                // Saved state takes precedence over the intent, so edits survive a rotation or
                // process restart.
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception _ex) {
            }
        }

        // Initialize missing save data in case it is missing
        if (remoteAccountsList == null)
            remoteAccountsList = new ArrayList<DataRemoteaccounts>();
        // With no account supplied, a blank one is created and tagged with this screen's type, so
        // the screen also serves to create a new account.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = remoteAccountType;
        }
        if (saveSettings == null) {
            saveSettings = new DataSaveSettings();
        }

        // Apply title and icon of the account type
        if (AccountIcons.getAccountTypes(this).get(remoteAccountType) != null) {
            // Title and icon come from the type registry; if the key is not registered, the
            // default title stays and no icon is set.
            DataRemoteAccountsTypes rat = AccountIcons.getAccountTypes(this).get(remoteAccountType);
            title = rat._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, rat._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);
        // Mode 2 is the action bar's tab navigation, which the pager adapter uses to show the two
        // tabs.
        getSupportActionBar().setNavigationMode(2);
        setSupportProgressBarIndeterminateVisibility(false);

        viewPager = new ViewPager(this);
        // The fixed pager id is part of the fragment tags used later to find both tab fragments.
        viewPager.setId(R.id.pager);
        // A limit of 20 keeps both pages alive whichever tab is shown, so the tag lookups in
        // validation and saving do not find a missing fragment.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        tabsHelper = new ActionBarPagerAdapter(this, viewPager);

        // Both tabs receive the same bundle, so each fragment reads the same account object as its
        // starting values.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_DataRemoteaccounts", remoteAccount);
        bundle.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
        bundle.putSerializable("_DataSaveSettings", saveSettings);
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabsHelper.addTab(generalTab, GeneralTabFragment.class, bundle);
        ActionBar.Tab shellTab = getSupportActionBar().newTab();
        shellTab.setText("Shell");
        // Tab order matters: the General tab is position 0 and the Shell tab position 1, matching
        // the indexes used in every fragment lookup.
        tabsHelper.addTab(shellTab, viewRemoteaccountShell.ShellTab.class, bundle);

        if (savedInstanceState != null) {
            try {
                // Restores the tab saved in onSaveInstanceState; an out-of-range index throws and
                // is ignored, leaving the first tab.
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception _ex) {
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item id 1 is what onOptionsItemSelected checks; 5 combines the show-if-room and
        // with-text flags.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
            return true;
        } else if (item.getItemId() == 1) {
            // Saving only proceeds when neither tab reports a problem; the error message is shown
            // by the validation itself.
            if (!hasValidationErrors()) {
                saveAndClose();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

    }

    // Saving

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The selected tab index is stored so onCreate can reselect it.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception _ex) {
        }
        super.onSaveInstanceState(outState);
    }

    // Validation and closure

    public boolean hasValidationErrors() {
        try {
            // Fragments are found by the tag built from the pager id and page position; if one is
            // not found, the call on it throws and is reported below.
            GeneralTabFragment generalFragment = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            viewRemoteaccountShell.ShellTab shellFragment = (viewRemoteaccountShell.ShellTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (generalFragment.hasNameErrors()) return true;

            // A true result from the Shell tab is treated as an error and blocks saving, just like
            // a true from the name check.
            if (shellFragment.validateInput()) return true;

        } catch (Exception _ex) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + _ex.getMessage());
            // Any failure counts as a validation error so a half-checked account is never saved.
            return true;
        }

        return false;
    }

    public boolean hasUnsavedChanges() {
        try {
            GeneralTabFragment generalFragment = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            viewRemoteaccountShell.ShellTab shellFragment = (viewRemoteaccountShell.ShellTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            // Exceptions here are swallowed and yield false, so a failed lookup lets the screen
            // close without prompting.
            if (generalFragment.isNameChanged()) return true;

            if (shellFragment.hasChanges()) return true;

        } catch (Exception _ex) {
        }

        return false;
    }

    public void saveAndClose() {
        try {
            GeneralTabFragment generalFragment = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            viewRemoteaccountShell.ShellTab shellFragment = (viewRemoteaccountShell.ShellTab) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            // The name is applied first, then the Shell tab fills in its fields on the same
            // account object.
            remoteAccount = generalFragment.applyNameTo(remoteAccount);
            remoteAccount = shellFragment.collectSettings(remoteAccount);

            // The created time is only set once, when it is still 0 or negative; the edited time
            // is refreshed on every save.
            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();

            Intent intent = new Intent();
            intent.putExtra("_DataRemoteaccounts", remoteAccount);
            intent.putExtra("_servertype", remoteAccountType);
            // The caller gets the updated account and the type key; the account list is not
            // returned.
            setResult(Activity.RESULT_OK, intent);

            finish();
        } catch (Exception ex) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + ex.getMessage());
        }
    }

    public void confirmClose() {
        if (hasUnsavedChanges()) {
            // Save runs the same validation as the menu item; on failure the dialog is already
            // dismissed and the screen stays open.
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?").setPositiveButton("Save", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (!hasValidationErrors()) {
                        saveAndClose();
                    }
                }
            }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Disregarding returns RESULT_CANCELED with no data, so the caller keeps its
                    // previous account.
                    setResult(Activity.RESULT_CANCELED, null);
                    finish();
                }
            }).setCancelable(true).create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    // Tab fragments

    public static class GeneralTabFragment extends Fragment {

        ViewFactory layoutBuilder = new ViewFactory();
        PickerDialogs pickerDialogs = new PickerDialogs();
        /**
         * Set only in onCreateView; the validation and change checks below throw, and fall into
         * their catch blocks, if no view was created yet.
         */
        EditText nameInput;

        /**
         * Starting values read from the arguments in onCreate, which runs before onCreateView uses
         * them.
         */
        DataRemoteaccounts remoteAccount = null;


        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Main view
            LinearLayout mainView = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout innerView = layoutBuilder.createVerticalLayout(getActivity());
            scrollView.addView(innerView);
            mainView.addView(scrollView);

            innerView.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            // general
            innerView.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Name"));
            // Prefills the field with the stored name; for a new account this is whatever the
            // blank account holds.
            nameInput = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
            innerView.addView(nameInput);

            return mainView;
        }

        public DataRemoteaccounts applyNameTo(DataRemoteaccounts sas) {
            try {
                // Writes the trimmed text into the given account; on failure the account is
                // returned unchanged.
                sas.general_name = nameInput.getText().toString().trim();
            } catch (Exception ex) {
            }
            return sas;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            PreferenceStore prefs = new PreferenceStore(getActivity());
            try {
                if (getArguments() != null) {
                    // A missing or unreadable argument falls back to a blank account below, so
                    // onCreateView never sees null.
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception _ex) {
            }
            if (remoteAccount == null) {
                remoteAccount = new DataRemoteaccounts();
            }
        }

        public boolean hasNameErrors() {
            try {
                // Whitespace-only input counts as empty: "  " trims to "" and the alert is shown
                // before returning true.
                if (nameInput.getText().toString().trim().equals(""))
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the '" + "General" + "' tab.");
                else
                    return false;
            } catch (Exception _ex) {
                // Failures report themselves and still return true, so saving stops.
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + _ex.getMessage());
            }

            return true;
        }

        public boolean isNameChanged() {
            try {
                // Input is trimmed before comparing, so stored "Home" and typed " Home " are equal
                // and not a change; a null stored name makes any input count as changed.
                if (!nameInput.getText().toString().trim().equals(remoteAccount.general_name))
                    return true;
            } catch (Exception _ex) {
            }
            return false;
        }

    }

}
