/*
 * Lets the user edit the settings of one remote account of type "jottacloud1" and hand the result
 * back to the activity that started it. The activity takes the account, the account list and the
 * save settings from the saved instance state or, failing that, the intent extras, and passes them
 * in one argument bundle to two tab fragments inside a ViewPager. The General tab holds the name
 * and login, and the Advanced tab holds the charset, connection flags, timeouts and start folder.
 * Save and Test both validate the two tabs first. Save then copies the fields into the account and
 * returns it as the result, while Test copies them into a scratch account. Back and Up ask before
 * discarding edits.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

public class viewRemoteaccountJottacloud extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Shown in the title. Replaced by the registered display name when AccountIcons knows
     * serverType.
     */
    String serverName = "Jottacloud";
    /**
     * Type key written into new and test accounts, used to look up the display name and icon, and
     * returned with the saved account.
     */
    String serverType = "jottacloud1";
    /**
     * The account being edited. Screen edits only reach it when saveAndFinish runs.
     */
    DataRemoteaccounts remoteAccount = null;


    DataSaveSettings settings = null;
    ArrayList<DataRemoteaccounts> accountList = null;

    //for page viewer
    ViewPager viewPager;
    /**
     * Binds the action bar tabs to viewPager. Tabs are added in order, so "General" is position 0
     * and "Advanced" is position 1, the positions the activity uses when it looks the fragments up
     * by tag.
     */
    ActionBarPagerAdapter tabHelper;

    /**
     * General tab: builds the name, username and password fields from the account in its
     * arguments, and writes them back, validates them or compares them against that account on
     * request from the activity.
     */
    public static class GeneralTabFragment extends Fragment {

        ViewFactory layoutBuilder = new ViewFactory();

        DataRemoteaccounts account = null;
        DataSaveSettings settings = null;
        ArrayList<DataRemoteaccounts> accountList = null;

        LinearLayout loginLayout;

        //fields
        EditText nameField, usernameField, passwordField;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout linearLayout = layoutBuilder.createLinearLayout(getActivity());
            LinearLayout baseLayout = linearLayout;
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            linearLayout = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(linearLayout);
            baseLayout.addView(scrollView);
            linearLayout.setPadding(AppUtils.dpToPx(getActivity(),10),0,AppUtils.dpToPx(getActivity(),10),0);

            loginLayout = layoutBuilder.createLinearLayout(getActivity());
            linearLayout.addView(layoutBuilder.createTitle(getActivity(), "Name"));
            nameField = layoutBuilder.createEditText(getActivity(), account.general_name);
            linearLayout.addView(nameField);

            linearLayout.addView(layoutBuilder.createSpacer(getActivity()));
            linearLayout.addView(layoutBuilder.createTitle(getActivity(), "Login"));

            loginLayout.addView(layoutBuilder.createSpacer(getActivity()));
            loginLayout.addView(layoutBuilder.createLabel(getActivity(), "Username"));
            usernameField = layoutBuilder.createEditText(getActivity(), account._login_username);
            loginLayout.addView(usernameField);

            loginLayout.addView(layoutBuilder.createSpacer(getActivity()));
            loginLayout.addView(layoutBuilder.createLabel(getActivity(), "Password"));
            passwordField = layoutBuilder.createEditText(getActivity(), account._login_password);
            // Combines the text class with the password variation so the typed characters are
            // masked.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            loginLayout.addView(passwordField);

            linearLayout.addView(loginLayout);
            return baseLayout;
        }

        /**
         * Writes the trimmed text of the three fields into the given account and returns that same
         * object. If a field has no view yet, the exception is swallowed and the account comes
         * back with only the fields set before the failure.
         */
        public DataRemoteaccounts collectGeneralSettings(DataRemoteaccounts account) {
            try {
                account.general_name = nameField.getText().toString().trim();

                account._login_username = usernameField.getText().toString().trim();
                account._login_password = passwordField.getText().toString().trim();
            } catch (Exception e) {
            }
            return account;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    String serverFullName = getArguments().getString("_serverfullname");
                    String serverType = getArguments().getString("_servertype");
                    account = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                    accountList = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
                    settings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
                }
            } catch (Exception e) {
            }

            if (account == null) {
                account = new DataRemoteaccounts();
            }
            if (settings == null) {
                settings = new DataSaveSettings();
            }
            if (accountList == null) {
                accountList = new ArrayList<DataRemoteaccounts>();
            }

        }

        /**
         * Returns true when there is an error, after already showing the alert. A name of only
         * spaces trims to "" and fails.
         */
        public boolean validateGeneralName() {
            try {
                if (nameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares the trimmed field text with the account from the arguments. Any exception, for
         * example from views that were never created, makes it report no changes.
         */
        public boolean hasChanges() {
            try {
                if (
                        !nameField.getText().toString().trim().equals(account.general_name) ||
                                !usernameField.getText().toString().trim().equals(account._login_username) ||
                                !passwordField.getText().toString().trim().equals(account._login_password)) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

    }

    /**
     * Advanced tab: builds the charset spinner, the connection checkboxes, the timeouts and the
     * start folder field from the account in its arguments.
     */
    public static class AdvancedTabFragment extends Fragment {

        /**
         * Parallel to charsetValues: both arrays are built from the same list, so index i names
         * and stores the same charset. Index 0 is the "Automatic" entry.
         */
        String[] charsetNames;
        String[] charsetValues;

        ViewFactory layoutBuilder = new ViewFactory();

        DataRemoteaccounts account = null;

        CheckBox keepAliveBox, followRedirectsBox;
        CheckBox sslVerifyBox, jniBox;

        Spinner charsetSpinner;
        EditText connectTimeoutField, readTimeoutField, startFolderField;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout linearLayout = layoutBuilder.createLinearLayout(getActivity());
            LinearLayout baseLayout = linearLayout;
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            linearLayout = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(linearLayout);
            baseLayout.addView(scrollView);
            linearLayout.setPadding(AppUtils.dpToPx(getActivity(),10),0,AppUtils.dpToPx(getActivity(),10),0);

            charsetSpinner = new Spinner(getActivity());
            ArrayList<String> charsets2 = new ArrayList<>();
            // availableCharsets is a sorted map, so the names after the blank first entry come in
            // alphabetical order.
            SortedMap<String, Charset> charsets0 = Charset.availableCharsets();
            charsets2.add("");
            for (String charsetName : charsets0.keySet()) {
                charsets2.add(charsetName);
            }
            charsetNames = charsets2.toArray(new String[0]);
            charsetValues = charsets2.toArray(new String[0]);
            // The blank first slot shows as "Automatic" but stores "", so choosing it saves an
            // empty charset name.
            charsetNames[0] = "Automatic";
            charsetValues[0] = "";
            ArrayAdapter<String> aa = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
            aa.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(aa);
            // Selects the position whose stored value equals the account's charset. For example,
            // if the account stores "UTF-8", the spinner lands one past UTF-8's index in the
            // sorted set. If nothing matches, the spinner keeps its default first position,
            // "Automatic".
            for (int i = 0; i < charsetValues.length; i++) {
                if (charsetValues[i].equals(account._charset_name)) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            }

            linearLayout.addView(layoutBuilder.createTitle(getActivity(), "Connection"));
            keepAliveBox = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", account._connection_keepalive1);
            linearLayout.addView(keepAliveBox);
            followRedirectsBox = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", account._connection_followredirects1);
            linearLayout.addView(followRedirectsBox);
            sslVerifyBox = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", account._connection_enablesslverification1);
            linearLayout.addView(sslVerifyBox);
            // The box is created even when it is not added, so on older devices
            // collectAdvancedSettings and hasChanges still read the account's original JNI value
            // from it.
            jniBox = layoutBuilder.createCheckBox(getActivity(), "Enable JNI", account._connection_enablejni1);
            // the JNI option is only offered from API level 17 on
            if (Build.VERSION.SDK_INT >= 17) {
                linearLayout.addView(jniBox);
            }

            linearLayout.addView(layoutBuilder.createSpacer(getActivity()));
            linearLayout.addView(layoutBuilder.createLabel(getActivity(), "Connect timeout (ms)"));
            connectTimeoutField = layoutBuilder.createEditText(getActivity(), account._connection_timeout1_string);
            linearLayout.addView(connectTimeoutField);

            linearLayout.addView(layoutBuilder.createSpacer(getActivity()));
            linearLayout.addView(layoutBuilder.createLabel(getActivity(), "Read timeout (ms)"));
            readTimeoutField = layoutBuilder.createEditText(getActivity(), account._connection_readtimeout1_string);
            linearLayout.addView(readTimeoutField);

            linearLayout.addView(layoutBuilder.createSpacer(getActivity()));
            linearLayout.addView(layoutBuilder.createLabel(getActivity(), "Start folder"));
            startFolderField = layoutBuilder.createEditText(getActivity(), account._dest_startfolder);
            linearLayout.addView(startFolderField);
            return baseLayout;
        }

        /**
         * The fallback values for the timeouts come from this.account, the fragment's own argument
         * account, and not from the parameter. Input " 5000 " is stored as "5000", "05000" is
         * stored as "5000", and "abc" or "" keeps the fragment's original string. The remaining
         * fields are copied from the widgets as they stand.
         */
        public DataRemoteaccounts collectAdvancedSettings(DataRemoteaccounts account) {
            try {
                String _connection_timeout1_string = this.account._connection_timeout1_string;
                try {
                    _connection_timeout1_string = "" + Integer.parseInt(connectTimeoutField.getText().toString().trim());
                } catch (Exception e) {
                }
                String _connection_readtimeout1_string = this.account._connection_readtimeout1_string;
                try {
                    _connection_readtimeout1_string = "" + Integer.parseInt(readTimeoutField.getText().toString().trim());
                } catch (Exception e) {
                }

                account._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
                account._connection_keepalive1 = keepAliveBox.isChecked();
                account._connection_followredirects1 = followRedirectsBox.isChecked();
                account._connection_enablesslverification1 = sslVerifyBox.isChecked();
                account._connection_enablejni1 = jniBox.isChecked();
                account._connection_timeout1_string = _connection_timeout1_string;
                account._connection_readtimeout1_string = _connection_readtimeout1_string;
                account._dest_startfolder = startFolderField.getText().toString().trim();
            } catch (Exception e) {
            }
            return account;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    account = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {
            }
            if (account == null) {
                account = new DataRemoteaccounts();
            }
        }

        /**
         * Returns true on an error, after showing the alert. The trimmed text must both start and
         * end with "/": "/" and "/docs/" pass, while "/docs" and "docs/" fail.
         */
        public boolean validateStartFolder() {
            try {
                if (!startFolderField.getText().toString().trim().startsWith("/") || !startFolderField.getText().toString().trim().endsWith("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares the raw trimmed timeout text, so "05000" against a stored "5000" counts as a
         * change even though saving would store the same number. Any exception makes it report no
         * changes.
         */
        public boolean hasChanges() {
            try {
                if (
                        !charsetValues[charsetSpinner.getSelectedItemPosition()].equals(account._charset_name) ||
                                !(keepAliveBox.isChecked() == account._connection_keepalive1) ||
                                !(followRedirectsBox.isChecked() == account._connection_followredirects1) ||
                                !(sslVerifyBox.isChecked() == account._connection_enablesslverification1) ||
                                !(jniBox.isChecked() == account._connection_enablejni1) ||
                                !connectTimeoutField.getText().toString().trim().equals(account._connection_timeout1_string) ||
                                !readTimeoutField.getText().toString().trim().equals(account._connection_readtimeout1_string) ||
                                !startFolderField.getText().toString().trim().equals(account._dest_startfolder)) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

    }

    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before the content view is set, which happens further
        // down in this method.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        try {
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                accountList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                settings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // Saved state is read after the intent extras, so after a recreation its values take
        // precedence over the extras.
        if (savedInstanceState != null) {
            try {
                accountList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                settings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        if (accountList == null) {
            accountList = new ArrayList<DataRemoteaccounts>();
        }

        // A new account gets this screen's type and starts with SSL verification switched on,
        // which the Advanced tab then shows as checked.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._connection_enablesslverification1 = true;
        }

        if (settings == null) {
            settings = new DataSaveSettings();
        }

        // Only when the type is registered are the display name and icon taken from the registry.
        // Otherwise the default serverName is kept and no icon is set.
        if (AccountIcons.getAccountTypes(this).get(serverType) != null) {
            DataRemoteAccountsTypes acc0type = AccountIcons.getAccountTypes(this).get(serverType);
            serverName = acc0type._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, acc0type._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverName);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        setSupportProgressBarIndeterminateVisibility(false);

        viewPager = new ViewPager(this);
        // The fragment lookups in this class build their tags from R.id.pager, so the pager needs
        // this id.
        viewPager.setId(R.id.pager);
        // A limit well above the two pages keeps both tab fragments created while either one is
        // shown, so the lookups find both fragments and their views.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        tabHelper = new ActionBarPagerAdapter(this, viewPager);

        // One bundle is shared by both tabs. Each fragment reads only the keys it needs.
        Bundle args = new Bundle();
        args.putSerializable("_serverfullname", serverName);
        args.putSerializable("_servertype", serverType);
        args.putSerializable("_DataRemoteaccounts", remoteAccount);
        args.putSerializable("_DataRemoteaccounts_Array", accountList);
        args.putSerializable("_DataSaveSettings", settings);
        
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabHelper.addTab(generalTab, GeneralTabFragment.class, args);
        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
      	tabHelper.addTab(advancedTab, AdvancedTabFragment.class, args);
          
        // Restores the selected tab after the tabs exist. A missing "tab" key gives 0, the General
        // tab.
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
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark),
                MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and Test both stop at the first validation error, whose alert is already showing,
        // and still return true so the item counts as handled.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else if (item.getItemId() == 1) {
            if (hasValidationError())
                return true;
            saveAndFinish();
        } else if (item.getItemId() == 2) {
            if (hasValidationError())
                return true;
            testConnection();
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", accountList);
            outState.putSerializable("_DataSaveSettings", settings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Finds the two tabs by the tag built from the pager id and position 0 or 1. The General name
     * is checked first, so at most one alert appears. If a fragment is missing, the resulting
     * exception is reported and counted as an error.
     */
    public boolean hasValidationError() {
        try {
            GeneralTabFragment fra = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fra_a = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (fra.validateGeneralName()) {
                return true;
            }
            if (fra_a.validateStartFolder()) {
                return true;
            }
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * True if either tab reports a difference. A failed lookup counts as no changes, and the
     * screen then closes without a prompt.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralTabFragment fra = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fra_a = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (fra.hasChanges()) {
                return true;
            } else if (fra_a.hasChanges()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Writes both tabs into remoteAccount in turn, General first, then Advanced. The creation time
     * is set only when it is below 1, for example 0 on a new account, and the edit time is always
     * set to now. The result code -1 equals Activity.RESULT_OK, and the caller receives the
     * account and the type key.
     */
    public void saveAndFinish() {
        try {
            GeneralTabFragment fra = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fra_a = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccount = fra.collectGeneralSettings(remoteAccount);
            remoteAccount = fra_a.collectAdvancedSettings(remoteAccount);

            if (remoteAccount.statistics_created < 1) {
                remoteAccount.statistics_created = new Date().getTime();
            }
            remoteAccount.statistics_edited = new Date().getTime();

            Intent i = new Intent();
            i.putExtra("_DataRemoteaccounts", remoteAccount);
            i.putExtra("_servertype", serverType);
            setResult(-1, i);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    public void testConnection() {
        // The test runs on a fresh account that takes only the type and unique id from
        // remoteAccount, with everything else read from the tabs, so testing never changes the
        // account that gets saved.
        DataRemoteaccounts temp_account = new DataRemoteaccounts();
        try {
            temp_account.general_remoteaccounttype = serverType;
            temp_account.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralTabFragment fra = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment fra_a = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            temp_account = fra.collectGeneralSettings(temp_account);
            temp_account = fra_a.collectAdvancedSettings(temp_account);
        } catch (Exception e) {
        }

        // Runs even if collecting failed part of the way, in which case it uses whatever fields
        // were filled in before the failure.
        RemoteAccountTester.testConnection(this, settings, temp_account);
    }

    /**
     * Without detected changes, the screen closes at once with RESULT_CANCELED. Otherwise a dialog
     * offers Save or Disregard.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Validation runs again here. If it fails, the alert shows and
                                    // the screen stays open.
                                    if (!hasValidationError())
                                        saveAndFinish();
                                }
                            })
                    .setNegativeButton("Disregard",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    setResult(RESULT_CANCELED, null);
                                    finish();
                                }
                            })
                    .setCancelable(true)
                    .create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

}
