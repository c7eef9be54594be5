/*
 * Edits the settings of one root-type remote account in a two-tab form and hands the result back
 * to the calling screen. onCreate takes the account, the account list and the save settings from
 * the intent or, after recreation, from saved state. It then builds a ViewPager whose General and
 * Advanced fragments both receive the same bundle. The activity never reads form fields itself:
 * validation, change detection, saving and the connection test each look up both fragments by
 * pager tag and ask them in turn, General first. Each fragment keeps the account it was given as
 * its baseline for hasChanges, and writes its inputs into whatever account object fillFromForm
 * receives.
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
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.util.ArrayList;
import java.util.Date;

/**
 * Every option input lives in the two nested fragments, so any new option has to be handled there,
 * in onCreateView, fillFromForm, isValid and hasChanges.
 */
public class viewRemoteaccountInternalRoot extends AppCompatActivity {

    //view
    String title = "Root Client";
    /**
     * Type key stamped onto new and tested accounts, returned as the _servertype extra on save,
     * and used to look up the display name and icon.
     */
    String accountType = "internalroot1";

    //main
    DataRemoteaccounts remoteAccount = null;
    /**
     * Passed through unchanged to the fragment bundle and to the connection tester; a new instance
     * is used when none arrives.
     */
    DataSaveSettings saveSettings = null;
    /**
     * Kept in saved state and in the fragment arguments so it survives recreation; an empty list
     * is used when none is supplied.
     */
    ArrayList<DataRemoteaccounts> remoteAccountsList = null;

    /**
     * Tabs are added in order, so General is page 0 and Advanced is page 1, which are the indices
     * used in every fragment lookup below.
     */
    ActionBarPagerAdapter pagerHelper;
    ViewPager viewPager;

    @Override
    public void onBackPressed() {
        // Sends the back key through the same unsaved-changes prompt as the up button instead of
        // closing at once.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView further down.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        Bundle extras = null;
        // A missing or wrongly typed extra is swallowed here, which leaves the field null so that
        // the defaults below fill it.
        try {
            if (getIntent().getExtras()!=null) {
                extras = getIntent().getExtras();
                remoteAccount = (DataRemoteaccounts) extras.getSerializable("_DataRemoteaccounts");
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) extras.getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) extras.getSerializable("_DataSaveSettings");
            }
        } catch(Exception ex) {}

        // Saved state is read after the intent, so after recreation the copies stored by
        // onSaveInstanceState replace the original extras.
        if (savedInstanceState != null) {
            try {
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch(Exception ex) {}
        }

        if (remoteAccountsList==null)
            remoteAccountsList = new ArrayList<DataRemoteaccounts>();

        // A new account gets the type key and empty execute and list method values. The empty
        // string is the value of the Auto entry in both Advanced spinners, so both open on Auto.
        if (remoteAccount==null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = accountType;
            remoteAccount._root_executecommands_type = "";
            remoteAccount._root_listmethod_type = "";
        }

        // A default instance keeps later code, such as the connection test, from receiving null
        // settings.
        if (saveSettings==null)
            saveSettings = new DataSaveSettings();

        //only then we set the icons
        if (AccountIcons.getAccountTypes(this).get(accountType)!=null) {
            // When the type is registered, its name replaces the default title and its icon is set
            // on the action bar; otherwise the hardcoded title is shown and no icon is set here.
            DataRemoteAccountsTypes at = AccountIcons.getAccountTypes(this).get(accountType);
            this.title = at._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, at._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+this.title);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        setSupportProgressBarIndeterminateVisibility(false);

        viewPager = new ViewPager(this);
        // Every fragment lookup builds its tag from R.id.pager, so this id and those calls must
        // stay in step.
        viewPager.setId(R.id.pager);
        // With a limit of 20, both pages are created and kept alive together. The Advanced
        // fragment and its inputs therefore exist even if the user never opens that tab, and the
        // lookups in validation, saving and testing rely on that.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
        pagerHelper = new ActionBarPagerAdapter(this, viewPager);

        // Both tabs receive this same bundle; each fragment reads only the account from it and
        // keeps that account as its own baseline.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_DataRemoteaccounts", remoteAccount);
        bundle.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
        bundle.putSerializable("_DataSaveSettings", saveSettings);

        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        pagerHelper.addTab(generalTab, GeneralTabFragment.class, bundle);
        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        pagerHelper.addTab(advancedTab, AdvancedTabFragment.class, bundle);
        // Restores the tab that was selected before recreation; any failure is ignored and the
        // default tab stays selected.
        try {
            if (savedInstanceState!=null)
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
        } catch(Exception ex) {}
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item ids 1 and 2 are the ones onOptionsItemSelected dispatches on, so they must stay in
        // step with it.
        MenuItem save = menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark);
        MenuItemCompat.setShowAsAction(save, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItem test = menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark);
        MenuItemCompat.setShowAsAction(test, MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Home, Save and Test are consumed here and return true; any other id falls through to the
        // default handling.
        if (item.getItemId()==android.R.id.home) {
            confirmClose();

        } else if (item.getItemId()==1) {
            // hasValidationErrors returns true only after an alert has been shown, so save and
            // test run only when both tabs pass.
            if (hasValidationErrors()) {
                //nothing to do, the error is probably already shown
            } else {
                save();
            }

        } else if (item.getItemId()==2) {
            if (hasValidationErrors()) {
                //nothing to do, the error is probably already shown
            } else {
                testConnection();
            }

        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The account stored here is whatever remoteAccount currently holds. Only save
            // reassigns it, so unsaved form edits are not part of this copy.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch(Exception ex) {}
        super.onSaveInstanceState(outState);
    }

    /*
    Help functions
    */
    public boolean hasValidationErrors() {
        // Returns true when either tab reports a problem; each fragment's isValid returns true on
        // a problem and shows its own alert. General is checked first, and a failure there returns
        // before Advanced is asked, so only one alert appears. A fragment that cannot be found
        // makes the call throw. That is reported and also counted as an error, which blocks save
        // and test.
        try {
            GeneralTabFragment fragment1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fragment2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (fragment1.isValid())
                return true;
            if (fragment2.isValid())
                return true;

            return false;
        } catch(Exception ex) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + ex.getMessage());
            return true;
        }
    }

    public boolean hasUnsavedChanges() {
        // Returns true as soon as either tab differs from the account it was given. Any exception,
        // such as a fragment not being found, is swallowed and treated as no changes, so closing
        // then goes ahead without a prompt.
        try {
            GeneralTabFragment fragment1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fragment2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (fragment1.hasChanges())
                return true;
            if (fragment2.hasChanges())
                return true;
        } catch(Exception ex) { }
        return false;
    }

    public void save() {
        // Merges both tabs into the current account object, General first, then stamps the times
        // and returns the account to the caller as RESULT_OK.
        try {
            GeneralTabFragment fragment1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fragment2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));


            // Fields that neither tab writes, such as the unique id and the statistics, keep their
            // values from the received account.
            remoteAccount = fragment1.fillFromForm(remoteAccount);
            remoteAccount = fragment2.fillFromForm(remoteAccount);

            // Only a creation time below 1, for example 0, is replaced with the current time in
            // milliseconds; any positive value is kept. The edit time is refreshed on every save.
            if(remoteAccount.statistics_created<1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();

            Intent returnIntent = new Intent();
            // The merged account goes back under the same key it was sent with, together with the
            // account type.
            returnIntent.putExtra("_DataRemoteaccounts", remoteAccount);
            returnIntent.putExtra("_servertype", accountType);
            setResult(RESULT_OK,returnIntent);
            finish();
        } catch(Exception ex) {
            // On failure an alert is shown and the activity stays open with the form as it was.
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + ex.getMessage());
        }
    }

    public void testConnection() {
        // Builds a throwaway account from the form so that testing never alters remoteAccount.
        // Fields not on the form keep the fresh object's defaults, apart from the type and the
        // unique id copied in here.
        DataRemoteaccounts drTmp = new DataRemoteaccounts();
        try {
            drTmp.general_remoteaccounttype = accountType;
            drTmp.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralTabFragment fragment1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fragment2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            drTmp = fragment1.fillFromForm(drTmp);
            drTmp = fragment2.fillFromForm(drTmp);
        } catch(Exception ex) { }

        // Runs even when the form could not be read, using the save settings received from the
        // caller.
        RemoteAccountTester.testConnection(this, saveSettings, drTmp);
    }

    public void confirmClose() {
        // With unsaved changes the user picks Save or Disregard. Save validates first; on an error
        // the dialog closes but the activity stays open. Disregard closes as cancelled, and
        // dismissing the dialog simply returns to editing. Without changes the activity closes as
        // cancelled straight away.
        if(hasUnsavedChanges()) {
            //save, disregard or cancel
            new AlertDialog.Builder(this).setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (hasValidationErrors()) {
                                //nothing to do, the error is probably already shown
                            } else {
                                save();
                            }
                        }
                    } )
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //we don't save the changes
                            setResult(RESULT_CANCELED, null);
                            // Cancelled with no result intent, so nothing of the edit is handed
                            // back.
                            finish();
                        }
                    } )
                    .setCancelable(true)
                    .create().show();
        } else {
            //we don't save the changes
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /*
    TABS FRAGMENT
     */
    public static class GeneralTabFragment extends Fragment {
        PickerDialogs pickerDialogs = new PickerDialogs();
        ViewFactory formBuilder = new ViewFactory();
        /**
         * Baseline account from the arguments: it prefills the name field, and hasChanges compares
         * against it.
         */
        DataRemoteaccounts remoteAccount = null;

        EditText nameInput;

        public GeneralTabFragment() {

        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds a scrollable column: an outer layout holding a ScrollView, which holds the
            // padded form layout. onCreate has already run by now, so remoteAccount is never null
            // here.
            LinearLayout mainLayout = formBuilder.createLinearLayout(getActivity());
            ScrollView scroller = formBuilder.createScrollView(getActivity());
            LinearLayout layoutW = formBuilder.createLinearLayout(getActivity());
            scroller.addView(layoutW);
            mainLayout.addView(scroller);

            // 10 dp of side padding, converted to pixels for the current screen density.
            layoutW.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            layoutW.addView(formBuilder.createTitle(getActivity(), "Name"));
            nameInput = formBuilder.createEditText(getActivity(), remoteAccount.general_name);
            layoutW.addView(nameInput);

            return mainLayout;
        }

        /*
        Help functions
         */
        public DataRemoteaccounts fillFromForm(DataRemoteaccounts dr) {
            // Writes only the trimmed name into the given account and returns that same object. If
            // the view is not built yet, the exception is swallowed and the account comes back
            // unchanged.
            try {
                dr.general_name = nameInput.getText().toString().trim();
            } catch(Exception ex) { }
            return dr;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Arguments come from the activity's shared bundle. A missing or wrongly typed account
            // falls back to an empty one, so onCreateView can always read from it.
            try {
                if(getArguments()!=null)
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch(Exception ex) { }

            if (remoteAccount==null)
                remoteAccount = new DataRemoteaccounts();

        }

        public boolean isValid() {
            try {
                // Returns true, after showing an alert, when the name is empty after trimming: "
                // " fails while " Home " passes.
                if (nameInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }
            } catch(Exception ex) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + ex.getMessage());
                return true;
            }
            return false;
        }

        public boolean hasChanges() {
            try {
                // Compares the trimmed input with the stored name, so surrounding spaces alone are
                // not a change: stored "Home" with input " Home " gives false. A null stored name
                // makes equals fail, so any input then counts as a change.
                if (!nameInput.getText().toString().trim().equals(remoteAccount.general_name))
                    return true;
            } catch(Exception ex) { }
            return false;
        }

    }

    public static class AdvancedTabFragment extends Fragment {
        ViewFactory formBuilder = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;

        LinearLayout maxSizeLayout;
        EditText maxSizeInput;
        CheckBox parseAppsCheck;
        CheckBox parseHashCheck;
        EditText startFolderInput;

        String[] executeCommandsLabels;
        /**
         * Labels and values are parallel arrays. The spinner shows the labels, and its selected
         * position indexes into the values, so both orders must stay matched.
         */
        String[] executeCommandsValues;
        Spinner executeCommandsSpinner;

        String[] listMethodLabels;
        String[] listMethodValues;
        Spinner listMethodSpinner;

        CheckBox preserveModifiedCheck;
        CheckBox preserveAccessedCheck;
        CheckBox preservePermissionsCheck;
        CheckBox preserveOwnerCheck;
        CheckBox preserveGroupCheck;

        CheckBox customPermissionsCheck;
        EditText customPermissionsInput;
        CheckBox customOwnerCheck;
        EditText customOwnerInput;
        CheckBox customGroupCheck;
        EditText customGroupInput;

        CheckBox disallowStatCheck;
        CheckBox disallowLsCheck;
        CheckBox disallowFileCheck;
        CheckBox disallowSymlinksCheck;

        public AdvancedTabFragment() {

        }

        @Override
        public void onDestroy()
        {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout mainLayout = formBuilder.createLinearLayout(getActivity());
            ScrollView scroller = formBuilder.createScrollView(getActivity());
            LinearLayout layoutW = formBuilder.createLinearLayout(getActivity());
            scroller.addView(layoutW);
            mainLayout.addView(scroller);

            layoutW.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            // Created before the hash checkbox so that the checkbox's listener can toggle it; it
            // holds the label and input for the maximum file size.
            maxSizeLayout = formBuilder.createLinearLayout(getActivity());

            layoutW.addView(formBuilder.createTitle(getActivity(), "Details"));
            parseAppsCheck = formBuilder.createCheckBox(getActivity(), "Enable apps parsing", remoteAccount._other_parse_apps);
            layoutW.addView(parseAppsCheck);
            parseHashCheck = formBuilder.createCheckBox(getActivity(), "Enable file hashes", remoteAccount._other_parse_hash);
            parseHashCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The size block is shown only while file hashes are enabled; unchecking hides
                    // it but keeps its text.
                    if (!isChecked) {
                        maxSizeLayout.setVisibility(View.GONE);
                    } else {
                        maxSizeLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            layoutW.addView(parseHashCheck);
            maxSizeLayout.addView(formBuilder.createSpacer(getActivity()));
            maxSizeLayout.addView(formBuilder.createLabel(getActivity(), "Maximum file size (bytes)"));
            maxSizeInput = formBuilder.createLongEditText(getActivity(), remoteAccount._other_maxsize1, 0L, 999999999999999999L);
            maxSizeLayout.addView(maxSizeInput);
            // Hidden first, then shown only if hashes are stored as enabled; after that the
            // checkbox listener keeps it in step.
            maxSizeLayout.setVisibility(View.GONE);
            layoutW.addView(maxSizeLayout);
            if (remoteAccount._other_parse_hash) {
                maxSizeLayout.setVisibility(View.VISIBLE);
            }

            layoutW.addView(formBuilder.createSpacer(getActivity()));
            layoutW.addView(formBuilder.createTitle(getActivity(), "Execute commands"));
            executeCommandsSpinner = new Spinner(getActivity());
            executeCommandsLabels = new String[]{"Auto", "Busybox", "Toolbox", "System"};
            executeCommandsValues = new String[]{"", "busybox", "toolbox", "system"};
            ArrayAdapter<String> spinnerArrayAdapter;
            spinnerArrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, executeCommandsLabels);
            spinnerArrayAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            executeCommandsSpinner.setAdapter(spinnerArrayAdapter);
            //set current selected
            for (int i = 0; i < executeCommandsValues.length; i++)
                if (executeCommandsValues[i].equals(remoteAccount._root_executecommands_type)) {
                    // Selects the entry whose value equals the stored one. If none matches, for
                    // example an unknown or null value, the spinner stays on position 0, Auto.
                    // Stored "toolbox" matches index 2.
                    executeCommandsSpinner.setSelection(i);
                    break;
                }
            layoutW.addView(executeCommandsSpinner);

            layoutW.addView(formBuilder.createSpacer(getActivity()));
            layoutW.addView(formBuilder.createTitle(getActivity(), "List method"));
            listMethodSpinner = new Spinner(getActivity());
            listMethodLabels = new String[]{"Auto", "stat", "ls"};
            listMethodValues = new String[]{"", "stat1", "ls1"};
            ArrayAdapter<String> spinnerArrayAdapter2;
            spinnerArrayAdapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, listMethodLabels);
            spinnerArrayAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            listMethodSpinner.setAdapter(spinnerArrayAdapter2);
            //set current selected
            for (int i = 0; i < listMethodValues.length; i++)
                if (listMethodValues[i].equals(remoteAccount._root_listmethod_type)) {
                    // Same lookup for the list method: stored "ls1" selects index 2, labelled ls,
                    // and anything unmatched stays on Auto.
                    listMethodSpinner.setSelection(i);
                    break;
                }
            layoutW.addView(listMethodSpinner);


            layoutW.addView(formBuilder.createSpacer(getActivity()));
            layoutW.addView(formBuilder.createTitle(getActivity(), "Preserve"));
            preserveModifiedCheck = formBuilder.createCheckBox(getActivity(), "Preserve timestamp modified", remoteAccount._preserve_modifiedtimestamp);
            layoutW.addView(preserveModifiedCheck);
            preserveAccessedCheck = formBuilder.createCheckBox(getActivity(), "Preserve timestamp accessed", remoteAccount._preserve_accessedtimestamp);
            layoutW.addView(preserveAccessedCheck);
            preservePermissionsCheck = formBuilder.createCheckBox(getActivity(), "Preserve permissions", remoteAccount._preserve_permissions);
            layoutW.addView(preservePermissionsCheck);
            preserveOwnerCheck = formBuilder.createCheckBox(getActivity(), "Preserve owner", remoteAccount._preserve_owner);
            layoutW.addView(preserveOwnerCheck);
            preserveGroupCheck = formBuilder.createCheckBox(getActivity(), "Preserve group", remoteAccount._preserve_group);
            layoutW.addView(preserveGroupCheck);

            layoutW.addView(formBuilder.createSpacer(getActivity()));
            layoutW.addView(formBuilder.createTitle(getActivity(), "Preserve custom"));
            customPermissionsCheck = formBuilder.createCheckBox(getActivity(), "Set custom permissions", remoteAccount._preserve_custom_permissions);
            layoutW.addView(customPermissionsCheck);
            // The listener reads customPermissionsInput only when the box is toggled later, so it
            // can be attached before that field is assigned just below.
            customPermissionsCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        customPermissionsInput.setVisibility(View.VISIBLE);
                    } else {
                        customPermissionsInput.setVisibility(View.GONE);
                    }
                }
            });
            customPermissionsInput = formBuilder.createEditText(getActivity(), remoteAccount._preserve_custom_permissions_data);
            layoutW.addView(customPermissionsInput);
            // Each custom value input starts hidden unless its box is stored as checked; the
            // listeners keep it in step afterwards.
            if (!remoteAccount._preserve_custom_permissions)
                customPermissionsInput.setVisibility(View.GONE);
            customOwnerCheck = formBuilder.createCheckBox(getActivity(), "Set custom owner", remoteAccount._preserve_custom_owner);
            layoutW.addView(customOwnerCheck);
            customOwnerCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        customOwnerInput.setVisibility(View.VISIBLE);
                    } else {
                        customOwnerInput.setVisibility(View.GONE);
                    }
                }
            });
            customOwnerInput = formBuilder.createEditText(getActivity(), remoteAccount._preserve_custom_owner_data);
            layoutW.addView(customOwnerInput);
            if (!remoteAccount._preserve_custom_owner)
                customOwnerInput.setVisibility(View.GONE);
            customGroupCheck = formBuilder.createCheckBox(getActivity(), "Set custom group", remoteAccount._preserve_custom_group);
            layoutW.addView(customGroupCheck);
            customGroupCheck.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked) {
                        customGroupInput.setVisibility(View.VISIBLE);
                    } else {
                        customGroupInput.setVisibility(View.GONE);
                    }
                }
            });
            customGroupInput = formBuilder.createEditText(getActivity(), remoteAccount._preserve_custom_group_data);
            layoutW.addView(customGroupInput);
            if (!remoteAccount._preserve_custom_group)
                customGroupInput.setVisibility(View.GONE);

            layoutW.addView(formBuilder.createSpacer(getActivity()));
            layoutW.addView(formBuilder.createTitle(getActivity(), "Extract information"));
            disallowStatCheck = formBuilder.createCheckBox(getActivity(), "Disallow extra use stat", remoteAccount._root_extractinfo_disallowed1);
            layoutW.addView(disallowStatCheck);
            disallowLsCheck = formBuilder.createCheckBox(getActivity(), "Disallow extra use ls", remoteAccount._root_extractinfo_disallowed2);
            layoutW.addView(disallowLsCheck);
            disallowFileCheck = formBuilder.createCheckBox(getActivity(), "Disallow extra us file", remoteAccount._root_extractinfo_disallowed3);
            layoutW.addView(disallowFileCheck);

            layoutW.addView(formBuilder.createSpacer(getActivity()));
            layoutW.addView(formBuilder.createTitle(getActivity(), "Connection"));

            //folder opts
            layoutW.addView(formBuilder.createSpacer(getActivity()));
            layoutW.addView(formBuilder.createLabel(getActivity(), "Start folder"));
            startFolderInput = formBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            layoutW.addView(startFolderInput);

            layoutW.addView(formBuilder.createSpacer(getActivity()));
            layoutW.addView(formBuilder.createTitle(getActivity(), "Other"));
            //general opts
            disallowSymlinksCheck = formBuilder.createCheckBox(getActivity(), "Disallow extract symlinks", remoteAccount._root_extractsymlinks_disallowed1);
            layoutW.addView(disallowSymlinksCheck);

            return mainLayout;
        }

        /*
        Help functions
         */
        public DataRemoteaccounts fillFromForm(DataRemoteaccounts dr) {
            // All writes share one try, so an exception partway leaves the earlier fields written
            // and the later ones as they were, and the same account is still returned.
            try {
                // The stored size is the fallback, so empty, non-numeric or too-large text keeps
                // the old value instead of failing. With a stored size of 5000, input "" writes
                // 5000 and input "2048" writes 2048.
                long maxSize = remoteAccount._other_maxsize1;
                try {
                    maxSize = Long.parseLong(maxSizeInput.getText().toString());
                } catch(Exception ex) { }

                dr._other_parse_apps = parseAppsCheck.isChecked();
                dr._other_parse_hash = parseHashCheck.isChecked();
                dr._other_maxsize1 = maxSize;

                // Trimmed here to match the trimmed comparison in hasChanges and the check in
                // isValid.
                dr._dest_startfolder = startFolderInput.getText().toString().trim();

                // Maps the selected position back to its stored value; position 0 gives the empty
                // string for Auto.
                dr._root_executecommands_type = executeCommandsValues[executeCommandsSpinner.getSelectedItemPosition()];
                dr._root_listmethod_type = listMethodValues[listMethodSpinner.getSelectedItemPosition()];

                dr._preserve_modifiedtimestamp = preserveModifiedCheck.isChecked();
                dr._preserve_accessedtimestamp = preserveAccessedCheck.isChecked();
                dr._preserve_permissions = preservePermissionsCheck.isChecked();
                dr._preserve_owner = preserveOwnerCheck.isChecked();
                dr._preserve_group = preserveGroupCheck.isChecked();

                dr._preserve_custom_permissions = customPermissionsCheck.isChecked();
                dr._preserve_custom_permissions_data = customPermissionsInput.getText().toString().trim();
                dr._preserve_custom_owner = customOwnerCheck.isChecked();
                dr._preserve_custom_owner_data = customOwnerInput.getText().toString().trim();
                dr._preserve_custom_group = customGroupCheck.isChecked();
                dr._preserve_custom_group_data = customGroupInput.getText().toString().trim();

                dr._root_extractinfo_disallowed1 = disallowStatCheck.isChecked();
                dr._root_extractinfo_disallowed2 = disallowLsCheck.isChecked();
                dr._root_extractinfo_disallowed3 = disallowFileCheck.isChecked();

                dr._root_extractsymlinks_disallowed1 = disallowSymlinksCheck.isChecked();

            } catch(Exception ex) { }
            return dr;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if(getArguments()!=null)
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch(Exception ex) { }

            if (remoteAccount==null)
                remoteAccount = new DataRemoteaccounts();
        }

        public boolean isValid() {
            // Returns true on a problem, after showing an alert. The checks run in order and only
            // the first failure is shown: a size left empty while hashes are on, then the start
            // folder, then any custom value left empty while its box is checked.
            try {
                if (parseHashCheck.isChecked() && maxSizeInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a max size on the 'Advanced' tab.");
                    return true;
                } else if (!startFolderInput.getText().toString().trim().startsWith("/") || !startFolderInput.getText().toString().trim().endsWith("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                } else if ((customPermissionsCheck.isChecked() && customPermissionsInput.getText().toString().trim().equals("")) ||
                    (customOwnerCheck.isChecked() && customOwnerInput.getText().toString().trim().equals("")) ||
                    (customGroupCheck.isChecked() && customGroupInput.getText().toString().trim().equals(""))
                ) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid preserver value on the 'Advanced' tab.");
                    return true;
                }
            } catch(Exception ex) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + ex.getMessage());
                return true;
            }
            return false;
        }
        public boolean hasChanges() {
            try {
                // Parsing falls back to the stored size as in fillFromForm, so text that cannot be
                // parsed counts as unchanged here.
                long maxSize = remoteAccount._other_maxsize1;
                try {
                    maxSize = Long.parseLong(maxSizeInput.getText().toString());
                } catch(Exception ex) { }

                // Each form value is compared with the baseline account in the order fillFromForm
                // writes them, and the first difference returns true. Strings are trimmed first,
                // and a null stored string makes equals fail, so that field counts as changed.
                if (!(parseAppsCheck.isChecked() == remoteAccount._other_parse_apps))
                    return true;
                else if (!(parseHashCheck.isChecked() == remoteAccount._other_parse_hash))
                    return true;
                else if (!(maxSize == remoteAccount._other_maxsize1))
                    return true;

                else if (!(startFolderInput.getText().toString().trim().equals(remoteAccount._dest_startfolder)))
                    return true;

                else if (!(executeCommandsValues[executeCommandsSpinner.getSelectedItemPosition()].equals(remoteAccount._root_executecommands_type)))
                    return true;
                else if (!(listMethodValues[listMethodSpinner.getSelectedItemPosition()].equals(remoteAccount._root_listmethod_type)))
                    return true;

                else if (!(preserveModifiedCheck.isChecked() == remoteAccount._preserve_modifiedtimestamp))
                    return true;
                else if (!(preserveAccessedCheck.isChecked() == remoteAccount._preserve_accessedtimestamp))
                    return true;
                else if (!(preservePermissionsCheck.isChecked() == remoteAccount._preserve_permissions))
                    return true;
                else if (!(preserveOwnerCheck.isChecked() == remoteAccount._preserve_owner))
                    return true;
                else if (!(preserveGroupCheck.isChecked() == remoteAccount._preserve_group))
                    return true;

                else if (!(customPermissionsCheck.isChecked() == remoteAccount._preserve_custom_permissions))
                    return true;
                else if (!(customPermissionsInput.getText().toString().trim().equals(remoteAccount._preserve_custom_permissions_data)))
                    return true;
                else if (!(customOwnerCheck.isChecked() == remoteAccount._preserve_custom_owner))
                    return true;
                else if (!(customOwnerInput.getText().toString().trim().equals(remoteAccount._preserve_custom_owner_data)))
                    return true;
                else if (!(customGroupCheck.isChecked() == remoteAccount._preserve_custom_group))
                    return true;
                else if (!(customGroupInput.getText().toString().trim().equals(remoteAccount._preserve_custom_group_data)))
                    return true;

                else if (!(disallowStatCheck.isChecked() == remoteAccount._root_extractinfo_disallowed1))
                    return true;
                else if (!(disallowLsCheck.isChecked() == remoteAccount._root_extractinfo_disallowed2))
                    return true;
                else if (!(disallowFileCheck.isChecked() == remoteAccount._root_extractinfo_disallowed3))
                    return true;

                else if (!(disallowSymlinksCheck.isChecked() == remoteAccount._root_extractsymlinks_disallowed1))
                    return true;

            } catch(Exception ex) { }
            // Reached when nothing differs or when an exception was swallowed, for example if the
            // views are not built yet; both cases report no changes.
            return false;
        }
    }
}
