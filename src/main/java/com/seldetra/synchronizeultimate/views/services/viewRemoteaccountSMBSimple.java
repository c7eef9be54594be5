/*
 * Edits one SMB remote account in a two-tab screen and hands the finished account back to the
 * calling activity as its result. The account, the list of existing accounts and the save settings
 * come from the launching intent or, after recreation, from saved state. They are passed as
 * fragment arguments to a General tab and an Advanced tab, and each tab builds its own fields from
 * its copy of the account. Save, Test and close first look up both tab fragments by their pager
 * tag, then validate them, then copy their field values into an account object, always General
 * before Advanced. Closing with unsaved edits asks whether to save or discard them.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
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

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * The account being edited is only updated by saveAccount; until then the tab fields hold the
 * edits, and onSaveInstanceState stores the account as it was when the screen opened.
 */
public class viewRemoteaccountSMBSimple extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Static so the static nested GeneralFragment can read the captions without a reference to the
     * activity; onCreate sets both before the tabs are built.
     */
    public static String usernameLabel = "";
    public static String passwordLabel = "";

    ViewPager pager;
    ActionBarPagerAdapter tabManager;

    String title = "SMB Client";
    /**
     * Default type, used only when the activity starts without any extras.
     */
    String serverType = "smb1";

    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;

    ArrayList<DataRemoteaccounts> remoteAccountsList = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content view is set, so this comes first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);

        try {
            // If the extras exist but lack "_servertype", getString returns null and replaces the
            // "smb1" default; the null check below then turns it into an empty string. A wrong
            // cast or a missing key is swallowed, leaving the fields null for the defaults below.
            if (getIntent().getExtras() != null) {
                serverType = getIntent().getExtras().getString("_servertype");
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // Saved state is read after the intent, so after a rotation or other recreation the saved
        // values win over the launch extras.
        if (savedInstanceState != null) {
            try {
                serverType = savedInstanceState.getString("_servertype");
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }


        if (serverType == null)
            serverType = "";
        if (remoteAccountsList == null)
            remoteAccountsList = new ArrayList<DataRemoteaccounts>();

        // No account was passed in, so a new one is created with the SMB port 445 and a default
        // buffer size, typed with the current server type.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;

            remoteAccount._dest_port1 = 445;
            remoteAccount._other_buffer1 = 128000;

            // This server type also gets a fixed host URL. The host is not editable on either tab;
            // GeneralFragment.applyTo copies it unchanged.
            if (serverType.equals("smb1_hidrive1")) {
                remoteAccount._dest_port1 = 445;
                remoteAccount._dest_host = "smb://smb.hidrive.strato.com/root";
            }
        }
        if (saveSettings == null) saveSettings = new DataSaveSettings();

        // The title and icon come from the account type table only when the server type is known;
        // otherwise the default "SMB Client" title stays and no icon is set.
        if (AccountIcons.getAccountTypes(viewRemoteaccountSMBSimple.this).get(serverType) != null) {
            DataRemoteAccountsTypes account_type = AccountIcons.getAccountTypes(viewRemoteaccountSMBSimple.this).get(serverType);
            title = account_type._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(viewRemoteaccountSMBSimple.this, account_type._remoteaccount_type1));
        }


        usernameLabel = "Username";
        passwordLabel = "Password";

        boolean showAnonymousField = false;
        if (serverType.equals("smb1_hidrive1")) {
            showAnonymousField = false;
        }


        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);

        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);
        // tab navigation mode
        getSupportActionBar().setNavigationMode(2);
        setSupportProgressBarIndeterminateVisibility(false);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit well above the two tabs keeps both tab fragments alive once created, so the tag
        // lookups in validateTabs, hasUnsavedChanges and saveAccount can find the tab that is not
        // on screen.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabManager = new ActionBarPagerAdapter(this, pager);

        // Both tabs get the same bundle and each reads "_DataRemoteaccounts" from it in its own
        // onCreate, so the tabs start from the same account values.
        Bundle args = new Bundle();
        args.putSerializable("_DataRemoteaccounts", remoteAccount);
        args.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
        args.putSerializable("_DataSaveSettings", saveSettings);

        tabManager.addTab(getSupportActionBar().newTab().setText("General"), GeneralFragment.class, args);
        tabManager.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedFragment.class, args);

        // Restores the tab that was selected before recreation, using the index stored under "tab"
        // in onSaveInstanceState.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // The item ids 1 (Save) and 2 (Test) are the ids onOptionsItemSelected checks for.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(android.view.MenuItem item) {
        // The Up button goes through the same unsaved-changes prompt as the back key.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
            return true;
        } else if (item.getItemId() == 1) {
            //save
            if (!validateTabs())
                saveAccount();
            return true;
        } else if (item.getItemId() == 2) {//test
            if (!validateTabs())
                testConnection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        //store attribs in savedinstance state
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putString("_servertype", serverType);
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        confirmClose();
    }

    /**
     * Returns true when a tab reports a problem or when the lookup fails, for example when a
     * fragment is not found and the cast or call throws. General is checked first; if it fails,
     * Advanced is not checked, so at most one alert from the tabs is shown. Each tab's validate
     * shows its own alert before returning true.
     */
    public boolean validateTabs() {
        try {
            GeneralFragment tabGeneral = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment tabAdvanced = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(
                    AppUtils.getFragmentTag(R.id.pager, 1));
            if (tabGeneral.validate())
                return true;
            if (tabAdvanced.validate())
                return true;
        } catch (Exception err) {
            AppUtils.showAlert(viewRemoteaccountSMBSimple.this, "Error", "An error occured during the validation: " + err.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Reports a change if either tab's fields differ from the account values that tab loaded. Any
     * exception, such as a tab fragment not being found, is swallowed and counts as "no changes",
     * so the screen then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralFragment tabGeneral = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment tabAdvanced = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(
                    AppUtils.getFragmentTag(R.id.pager, 1));

            if (tabGeneral.hasChanges())
                return true;
            if (tabAdvanced.hasChanges())
                return true;
        } catch (Exception err) {
        }
        return false;
    }

    public void saveAccount() {
        try {
            GeneralFragment tabGeneral = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment tabAdvanced = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(
                    AppUtils.getFragmentTag(R.id.pager, 1));

            // General fills name, login and the fixed connection values; Advanced then fills the
            // buffer and start folder. The two tabs set different fields, so the order does not
            // overwrite anything.
            remoteAccount = tabGeneral.applyTo(remoteAccount);
            remoteAccount = tabAdvanced.applyTo(remoteAccount);

            // A creation time below 1 means the account has never been saved, so it is stamped
            // once; the edit time is updated on every save.
            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();

            // The caller receives the updated account and its server type with RESULT_OK; finish
            // closes the screen only when no exception occurred.
            Intent i = new Intent();
            i.putExtra("_DataRemoteaccounts", remoteAccount);
            i.putExtra("_servertype", serverType);
            setResult(RESULT_OK, i);
            finish();
        } catch (Exception err) {
            AppUtils.showAlert(viewRemoteaccountSMBSimple.this, "Error", "An error occured during the saving: " + err.getMessage());
        }
    }

    /**
     * Builds a separate account from the current field values so a test never changes
     * remoteAccount. The type and unique id are copied from the edited account.
     */
    public void testConnection() {
        DataRemoteaccounts ra = new DataRemoteaccounts();

        try {
            ra.general_remoteaccounttype = serverType;
            ra.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralFragment tabGeneral = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(
                    AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment tabAdvanced = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(
                    AppUtils.getFragmentTag(R.id.pager, 1));

            ra = tabGeneral.applyTo(ra);
            ra = tabAdvanced.applyTo(ra);
        } catch (Exception err) {
        }
        RemoteAccountTester.testConnection(viewRemoteaccountSMBSimple.this, saveSettings, ra);
    }

    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(viewRemoteaccountSMBSimple.this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Validation runs again here; if it fails, the dialog closes and the
                            // activity stays open so the user can correct the field named in the
                            // alert.
                            if (!validateTabs())
                                saveAccount();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Discarding returns RESULT_CANCELED with no data, so the caller gets
                            // no account back.
                            viewRemoteaccountSMBSimple.this.setResult(RESULT_CANCELED, null);
                            viewRemoteaccountSMBSimple.this.finish();
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }


    //FRAGMENTS
    public static class GeneralFragment extends Fragment {

        /**
         * Tab with the account name, username and password. It reads its account from the fragment
         * arguments in onCreate, which runs before onCreateView, so remoteAccount is never null
         * when the fields are built.
         */
        com.seldetra.synchronizeultimate.classes.layout.ViewFactory layoutBuilder = new com.seldetra.synchronizeultimate.classes.layout.ViewFactory();
        PickerDialogs pickersDialog = new PickerDialogs();

        EditText usernameField;
        EditText passwordField;
        EditText nameField;

        DataRemoteaccounts remoteAccount = null;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {

            LinearLayout linear0 = layoutBuilder.createLinearLayout(getActivity());

            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout linear1 = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(linear1);
            linear0.addView(scrollView);
            // The outer layout holds a scroll view whose inner column is padded by 10 dp on the
            // left and right, so long forms can scroll.
            linear1.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            linear1.addView(layoutBuilder.createSectionHeader(getActivity(), "Name"));
            nameField = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
            linear1.addView(nameField);

            linear1.addView(layoutBuilder.createSpacer(getActivity()));
            linear1.addView(layoutBuilder.createSectionHeader(getActivity(), "Login"));
            linear1.addView(layoutBuilder.createSpacer(getActivity()));

            linear1.addView(layoutBuilder.createLabel(getActivity(), usernameLabel));
            usernameField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_username);
            linear1.addView(usernameField);

            linear1.addView(layoutBuilder.createSpacer(getActivity()));
            linear1.addView(layoutBuilder.createLabel(getActivity(), passwordLabel));
            passwordField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_password);
            // Combining the text class with the password variation masks the characters as they
            // are typed.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            linear1.addView(passwordField);

            return linear0;
        }

        /**
         * Writes this tab's values into the given account and returns it. Name, username and
         * password are taken from the fields, with leading and trailing spaces removed. Host,
         * port, domain and the anonymous flag are copied unchanged from the account this tab
         * loaded, because this tab has no fields for them. If the views were never created, the
         * resulting exception leaves the account only partly filled.
         */
        public DataRemoteaccounts applyTo(DataRemoteaccounts ra) {

            try {
                ra.general_name = nameField.getText().toString().trim();
                ra._dest_host = remoteAccount._dest_host;
                ra._dest_port1 = remoteAccount._dest_port1;
                ra._dest_domain = remoteAccount._dest_domain;
                ra._login_anonymous = remoteAccount._login_anonymous;
                ra._login_username = usernameField.getText().toString().trim();
                ra._login_password = passwordField.getText().toString().trim();
            } catch (Exception e) {
            }
            return ra;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {
            }
            if (remoteAccount == null) remoteAccount = new DataRemoteaccounts();
        }

        /**
         * Returns true when input is invalid, after showing an alert naming the problem. The
         * username is only required while its field and all its parents are visible.
         */
        public boolean validate() {
            try {
                if (nameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }
                if (usernameField.isShown()) {
                    if (usernameField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
                        return true;
                    }
                }
                return false;
            } catch (Exception err) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + err.getMessage());
                return true;
            }
        }

        /**
         * Compares the trimmed field text with the loaded values. A stored value that is null
         * never equals the text, so it counts as a change. For example, a loaded name of "Office"
         * with the field showing "Office " counts as unchanged because of the trim.
         */
        public boolean hasChanges() {

            try {
                if (!nameField.getText().toString().trim().equals(remoteAccount.general_name))
                    return true;
                if (!usernameField.getText().toString().trim().equals(remoteAccount._login_username))
                    return true;
                if (!passwordField.getText().toString().trim().equals(remoteAccount._login_password))
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

    }

    /**
     * Tab with the transfer buffer size and the start folder, loaded from the fragment arguments
     * like the General tab.
     */
    public static class AdvancedFragment extends Fragment {

        com.seldetra.synchronizeultimate.classes.layout.ViewFactory layoutBuilder = new com.seldetra.synchronizeultimate.classes.layout.ViewFactory();

        EditText bufferField;
        EditText startFolderField;

        DataRemoteaccounts remoteAccount = null;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                      Bundle savedInstanceState) {

            LinearLayout linear0 = layoutBuilder.createLinearLayout(getActivity());

            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout linear1 = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(linear1);
            linear0.addView(scrollView);
            linear1.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            linear1.addView(layoutBuilder.createSectionHeader(getActivity(), "Buffer (bytes)"));
            // The number field is created with the account's buffer value and the bounds 0 and
            // 999999 as passed to the factory.
            bufferField = layoutBuilder.createNumberEditText(getActivity(), remoteAccount._other_buffer1, 0, 999999);
            linear1.addView(bufferField);

            linear1.addView(layoutBuilder.createSpacer(getActivity()));
            linear1.addView(layoutBuilder.createSectionHeader(getActivity(), "Connection"));
            linear1.addView(layoutBuilder.createSpacer(getActivity()));
            linear1.addView(layoutBuilder.createLabel(getActivity(), "Start folder"));
            startFolderField = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            linear1.addView(startFolderField);

            return linear0;
        }

        /**
         * When the buffer text does not parse as an int, for example when it is empty or "12a",
         * the loaded buffer value is kept. For a new account that is the 128000 default. The start
         * folder is stored trimmed.
         */
        public DataRemoteaccounts applyTo(DataRemoteaccounts ra) {

            try {
                int _other_buffer1 = remoteAccount._other_buffer1;
                try {
                    _other_buffer1 = Integer.parseInt(bufferField.getText().toString().trim());
                } catch (Exception err) {
                }
                ra._other_buffer1 = _other_buffer1;
                ra._dest_startfolder = startFolderField.getText().toString().trim();
            } catch (Exception e) {
            }

            return ra;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {
            }
            if (remoteAccount == null) remoteAccount = new DataRemoteaccounts();
        }

        public boolean validate() {
            try {
                if (bufferField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a buffer on the 'Advanced' tab.");
                    return true;
                }
                // Both ends must be a slash: "/" alone and "/data/" pass, while "data/" and
                // "/data" are rejected.
                if (!startFolderField.getText().toString().trim().startsWith("/") || !startFolderField.getText().toString().trim().endsWith("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }
                return false;
            } catch (Exception err) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + err.getMessage());
                return true;
            }
        }

        /**
         * Unlike applyTo, the buffer text is parsed without trimming. Text such as " 64000" fails
         * to parse, falls back to the loaded value and so does not count as a change.
         */
        public boolean hasChanges() {

            try {
                int _other_buffer1 = remoteAccount._other_buffer1;
                try {
                    _other_buffer1 = Integer.parseInt(bufferField.getText().toString());
                } catch (Exception err) {
                }
                if (_other_buffer1 != remoteAccount._other_buffer1)
                    return true;
                // A start folder that was null when loaded never equals the field text, so it
                // always counts as a change.
                if (!startFolderField.getText().toString().trim().equals(remoteAccount._dest_startfolder))
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

    }

}
