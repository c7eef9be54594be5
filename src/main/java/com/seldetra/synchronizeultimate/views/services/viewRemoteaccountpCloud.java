/*
 * Provides an Android screen for creating or editing one remote account of a fixed type, split
 * into a "General" tab (name, email, password) and an "Advanced" tab (charset, connection flags,
 * timeouts, start folder, user agent). The activity loads the account, the account list and the
 * save settings from its launch extras or saved state, and hands the same bundle to both tab
 * fragments. Saving, testing and closing all find the two fragments by tag and ask each one to
 * validate, report changes or copy its inputs into an account object. A saved account goes back to
 * the caller as the activity result.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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

/**
 * Editor activity that holds the account being edited and passes it to the two tab fragments; it
 * gets form values only through the fragments' validate, hasChanges and collectInto methods.
 */
public class viewRemoteaccountpCloud extends AppCompatActivity {

    /**
     * Fallback title, replaced in onCreate when the account type registry has an entry for
     * serverType.
     */
    String serverName = "pCloud Client";
    /**
     * Key for the account type registry, also stored on new accounts and returned with the saved
     * result.
     */
    String serverType = "pcloud1";
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    ArrayList<DataRemoteaccounts> remoteAccounts = null;
    ViewPager viewPager;
    ActionBarPagerAdapter tabHelper;

    /**
     * Back goes through the same unsaved-changes check as the home button, so edits are not
     * dropped silently.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    /**
     * Extras are read first and saved state second, so after a re-creation the saved copies
     * replace the launch ones; any value still null then gets a default.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Indeterminate progress indicator
        this.requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // Theme
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        // A failed cast or unreadable extra is swallowed and leaves the fields null, so the
        // defaults further down take over.
        try {
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        try {
            if (savedInstanceState != null) {
                remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        if (remoteAccounts == null)
            remoteAccounts = new ArrayList<>();
        // A missing account means a new one: it gets this screen's type, SSL verification turned
        // on and the user agent "syncclient", and the Advanced tab shows these as starting values.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._connection_enablesslverification1 = true;
            remoteAccount._connection_useragent1 = "syncclient";
        }
        if (saveSettings == null)
            saveSettings = new DataSaveSettings();

        // When the registry knows this type, its display name and icon replace the fallback title.
        if (AccountIcons.getAccountTypes(this).get(serverType) != null) {
            DataRemoteAccountsTypes type = AccountIcons.getAccountTypes(this).get(serverType);
            serverName = type._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, type._remoteaccount_type1));
        }
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+serverName);
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        setSupportProgressBarIndeterminateVisibility(false);

        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // A limit of 20 is well above the two tabs, so both pages stay attached and the lookups by
        // tag in validate, hasChanges, saveAndClose and testConnection can find both fragments.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);

        tabHelper = new ActionBarPagerAdapter(this, viewPager);

        // One bundle goes to both tabs, so both fragments begin from the same account object.
        Bundle bundle_general = new Bundle();
        bundle_general.putSerializable("_serverfullname", serverName);
        bundle_general.putSerializable("_servertype", serverType);
        bundle_general.putSerializable("_DataRemoteaccounts", remoteAccount);
        bundle_general.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        bundle_general.putSerializable("_DataSaveSettings", saveSettings);
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabHelper.addTab(generalTab, GeneralTabFragment.class, bundle_general);

        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        tabHelper.addTab(advancedTab, AdvancedTabFragment.class, bundle_general);

        // Restores the tab that was selected before re-creation; a bad index throws and is
        // ignored, which leaves the default tab.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e1) {
            }
        }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 must match the branches in onOptionsItemSelected.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
        return true;
    }

    /**
     * validate returns true when it found a problem and showed an alert, so save and test run only
     * when it returns false.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId()==android.R.id.home) {
            confirmClose();
            return true;
        } else if (item.getItemId()==1) {
            if (!validate()) { saveAndClose(); }
            return true;
        } else if (item.getItemId()==2) {
            if (!validate())
                testConnection();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Stores the selected tab and the three data objects so onCreate can rebuild the screen from
     * savedInstanceState.
     */
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        try {
            savedInstanceState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            savedInstanceState.putSerializable("_DataRemoteaccounts", remoteAccount);
            savedInstanceState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            savedInstanceState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(savedInstanceState);
	}

    /**
     * Returns true when a tab's input is invalid. The General tab is checked first, and only if it
     * passes is the Advanced tab checked, so one alert at most is shown. If a fragment is missing,
     * the cast fails or a null is hit, the catch shows an alert and returns true, which blocks
     * saving and testing.
     */
    public boolean validate() {
        try {
            GeneralTabFragment general = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
            AdvancedTabFragment advanced = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));

            if (general.validate()) {
                return true;
            } else if (advanced.validate()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: "+e.getMessage());
            return true;
        }
    }

    /**
     * Returns true when either tab's inputs differ from the loaded account. On any exception, such
     * as a fragment not yet created, it returns false, so the caller closes without asking.
     */
    public boolean hasChanges() {
        try {
            GeneralTabFragment general = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
            AdvancedTabFragment advanced = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));

            if (general.hasChanges()) {
                return true;
            } else if (advanced.hasChanges()) {
                return true;
            } else {
                return false;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Copies both tabs' inputs into the held account and returns it with RESULT_OK. It does not
     * validate, so callers check validate first.
     */
    public void saveAndClose() {
        try {
            GeneralTabFragment general = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
            AdvancedTabFragment advanced = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));

            //Collect all the data
            remoteAccount = general.collectInto(remoteAccount);
            remoteAccount = advanced.collectInto(remoteAccount);

            // stats
            if (remoteAccount.statistics_created<1)
                remoteAccount.statistics_created=(new Date()).getTime();
            remoteAccount.statistics_edited=(new Date()).getTime();

            //Send the data back
            Intent i = new Intent();
            // The caller gets back the edited account and the server type; a failure before this
            // point shows an alert and leaves the activity open.
            i.putExtra("_DataRemoteaccounts", remoteAccount);
            i.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, i);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: "+e.getMessage());
        }
    }

    /**
     * Builds a separate account from the current inputs so testing never changes the account being
     * edited. It carries the type and the edited account's unique id.
     */
    public void testConnection() {
        DataRemoteaccounts testremoteaccount = new DataRemoteaccounts();
        try {
            testremoteaccount.general_remoteaccounttype = serverType;
            testremoteaccount.general_uniqueid=remoteAccount.general_uniqueid;

            GeneralTabFragment general = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,0));
            AdvancedTabFragment advanced = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager,1));

            //Collect all the data
            testremoteaccount = general.collectInto(testremoteaccount);
            testremoteaccount = advanced.collectInto(testremoteaccount);
        } catch (Exception e) {
        }

        //test
        RemoteAccountTester.testConnection(this, saveSettings, testremoteaccount);
    }

    /**
     * With no changes, or if hasChanges throws internally and so reports none, the activity
     * finishes at once as cancelled; otherwise the user picks Save or Disregard, and dismissing
     * the dialog keeps the editor open.
     */
    public void confirmClose() {
        if (hasChanges()) {
            new AlertDialog.Builder(viewRemoteaccountpCloud.this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // If validation fails, an alert is shown and the activity stays open
                            // with the edits kept.
                            if (!validate())
                                saveAndClose();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            setResult(Activity.RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create().show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * General tab: shows the name and login fields and compares them with the account it received
     * as an argument.
     */
    public static class GeneralTabFragment extends Fragment {
        ViewFactory l = new ViewFactory();

        DataRemoteaccounts remoteAccount = null;
        ArrayList<DataRemoteaccounts> remoteAccounts = null;
        DataSaveSettings saveSettings = null;
        /**
         * These views exist only after onCreateView, so validate, hasChanges and collectInto hit a
         * null before then and fall into their catch branches.
         */
        EditText nameInput, usernameInput, passwordInput;


        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Builds an outer vertical layout around a scroll view that holds the padded inner
            // layout, so the form scrolls when it is taller than the screen.
            LinearLayout layoutl = l.createVerticalLayout(getActivity());
            ScrollView scroll = l.createScrollView(getActivity());
            LinearLayout layout = l.createVerticalLayout(getActivity());
            scroll.addView(layout);
            layoutl.addView(scroll);
            layout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            /* name */
            layout.addView(l.createSeparatorTextView(getActivity(), "Name"));
            // Each field starts with the value from the account; a null value presumably shows as
            // an empty field.
            nameInput = l.createEditText(getActivity(), remoteAccount.general_name);
            layout.addView(nameInput);
            layout.addView(l.createSpacerTextView(getActivity()));

            /* login */
            layout.addView(l.createSeparatorTextView(getActivity(), "Login"));

            // email
            layout.addView(l.createSpacerTextView(getActivity()));
            layout.addView(l.createTextView(getActivity(), "Email"));
            usernameInput = l.createEditText(getActivity(), remoteAccount._login_username);
            layout.addView(usernameInput);
            // password
            layout.addView(l.createSpacerTextView(getActivity()));
            layout.addView(l.createTextView(getActivity(), "Password"));
            passwordInput = l.createEditText(getActivity(), remoteAccount._login_password);
            // The password input type masks the characters as they are typed.
            passwordInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout.addView(passwordInput);

            return layoutl;
        }

        /**
         * Writes the trimmed inputs into the given object and returns that same object. If a view
         * is still null, the exception stops the copying, and the fields already written stay set.
         */
        public DataRemoteaccounts collectInto(DataRemoteaccounts finddata) {
            try {
                finddata.general_name = nameInput.getText().toString().trim();
                finddata._login_username = usernameInput.getText().toString().trim();
                finddata._login_password = passwordInput.getText().toString().trim();
            } catch (Exception e) {
            }
            return finddata;
        }

        /**
         * Arguments come from the activity's shared bundle; any missing object is replaced by an
         * empty default so onCreateView can read fields without a null check on the holder.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments()!=null) {
                    String serverName = getArguments().getString("_serverfullname");
                    String serverType = getArguments().getString("_servertype");
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                    remoteAccounts = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
                    saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
                }
            } catch (Exception e) {
            }
            if (remoteAccount == null)
                remoteAccount = new DataRemoteaccounts();
            if (saveSettings == null)
                saveSettings = new DataSaveSettings();
            if (remoteAccounts == null)
                remoteAccounts = new ArrayList<>();
        }

        /**
         * Returns true and shows one alert for the first empty field, in the order name, username,
         * password. Whitespace-only input counts as empty because of trim.
         */
        public boolean validate() {
            try {
                if (nameInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                } else if (usernameInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
                    return true;
                } else if (passwordInput.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid password on the 'General' tab.");
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: "+e.getMessage());
                return true;
            }
        }

        /**
         * Compares the trimmed inputs with the stored values. If a stored value is null, any input
         * counts as changed; for example, an empty name field against a null general_name gives
         * "".equals(null), which is false, so this returns true.
         */
        public boolean hasChanges() {
            try {
                if (!nameInput.getText().toString().trim().equals(remoteAccount.general_name)) { return true;
                } else if (!usernameInput.getText().toString().trim().equals(remoteAccount._login_username)) { return true;
                } else if (!passwordInput.getText().toString().trim().equals(remoteAccount._login_password)) { return true;
                } else { return false; }
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Advanced tab: charset choice, connection options, timeouts, start folder and user agent,
     * taken from the account in its arguments.
     */
    public static class AdvancedTabFragment extends Fragment {
        ViewFactory l = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;
        CheckBox keepAliveCheck, followRedirectsCheck, sslVerifyCheck;
        EditText connectTimeoutInput, readTimeoutInput, userAgentInput, startFolderInput;
        Spinner charsetSpinner;
        /**
         * Parallel arrays with the same indices: charsetNames holds what the spinner shows and
         * charsetValues holds what is stored, and they differ only at index 0.
         */
        String[] charsetNames, charsetValues;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout layoutl = l.createVerticalLayout(getActivity());
            ScrollView scroll = l.createScrollView(getActivity());
            LinearLayout layout = l.createVerticalLayout(getActivity());
            scroll.addView(layout);
            layoutl.addView(scroll);
            layout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            //charset
            layout.addView(l.createSeparatorTextView(getActivity(), "Charset"));
            charsetSpinner = new Spinner(getActivity());
            ArrayList<String> temp = new ArrayList<String>();

            // The list starts with a blank entry followed by every charset name available at
            // runtime, in the map's sorted key order.
            SortedMap<String, Charset> charsets = Charset.availableCharsets();
            temp.add("");
            for (String charset : charsets.keySet()) {
                temp.add(charset);
            }
            charsetNames = temp.toArray(new String[0]);
            charsetValues = temp.toArray(new String[0]);

            // Entry 0 is shown as "Automatic" but stored as an empty string.
            charsetNames[0] = "Automatic";
            charsetValues[0] = "";

            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(adapter);
            // Selects the first position whose value matches the stored charset. If the stored
            // value is null or not in the list, nothing matches and the spinner stays at position
            // 0, "Automatic"; a stored "UTF-8" selects the position of that name.
            for (int i=0;i<charsetValues.length;i++) {
                if (charsetValues[i].equals(remoteAccount._charset_name)) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            }
            layout.addView(charsetSpinner);

            //connection settings
            layout.addView(l.createSpacerTextView(getActivity()));
            layout.addView(l.createSeparatorTextView(getActivity(), "Connection"));
            keepAliveCheck = l.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
            layout.addView(keepAliveCheck);
            followRedirectsCheck = l.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
            layout.addView(followRedirectsCheck);
            sslVerifyCheck = l.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
            layout.addView(sslVerifyCheck);
            //connection timeout
            layout.addView(l.createSpacerTextView(getActivity()));
            layout.addView(l.createTextView(getActivity(), "Connect timeout (ms)"));
            // Timeouts are kept as strings and edited as plain text, and collectInto checks them
            // as integers.
            connectTimeoutInput = l.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            layout.addView(connectTimeoutInput);
            //read timeout
            layout.addView(l.createSpacerTextView(getActivity()));
            layout.addView(l.createTextView(getActivity(), "Read timeout (ms)"));
            readTimeoutInput = l.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
            layout.addView(readTimeoutInput);
            // start folder
            layout.addView(l.createSpacerTextView(getActivity()));
            layout.addView(l.createTextView(getActivity(), "Start folder"));
            startFolderInput = l.createEditText(getActivity(), remoteAccount._dest_startfolder);
            layout.addView(startFolderInput);
            //User-agent
            layout.addView(l.createSpacerTextView(getActivity()));
            layout.addView(l.createTextView(getActivity(), "User agent"));
            userAgentInput = l.createEditText(getActivity(), remoteAccount._connection_useragent1);
            layout.addView(userAgentInput);

            return layoutl;
        }

        /**
         * Timeouts take the parsed input only when it is a valid integer, which also makes the
         * form normal, so " 0300 " becomes "300". Empty or non-numeric input falls back to the
         * stored string. The spinner position maps back through charsetValues, so "Automatic"
         * stores "". The object passed in is changed and then returned.
         */
        public DataRemoteaccounts collectInto(DataRemoteaccounts finddata) {
            try {
                String connectTimeout = remoteAccount._connection_timeout1_string;
                try { connectTimeout=""+Integer.parseInt(connectTimeoutInput.getText().toString().trim()); } catch (Exception e) {}
                String readTimeout = remoteAccount._connection_readtimeout1_string;
                try { readTimeout=""+Integer.parseInt(readTimeoutInput.getText().toString().trim()); } catch (Exception e) {}
                finddata._charset_name=charsetValues[charsetSpinner.getSelectedItemPosition()];
                finddata._connection_keepalive1=keepAliveCheck.isChecked();
                finddata._connection_followredirects1=followRedirectsCheck.isChecked();
                finddata._connection_enablesslverification1=sslVerifyCheck.isChecked();
                finddata._connection_timeout1_string=connectTimeout;
                finddata._connection_readtimeout1_string=readTimeout;
                finddata._dest_startfolder=startFolderInput.getText().toString().trim();
                finddata._connection_useragent1=userAgentInput.getText().toString().trim();
            } catch (Exception e) {
            }
            return finddata;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments()!=null) {
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {
            }
            if (remoteAccount == null)
                remoteAccount = new DataRemoteaccounts();
        }

        /**
         * The start folder must begin and end with "/": "/" and "/backup/" pass, while "",
         * "backup/" and "/backup" fail with an alert and a return of true.
         */
        public boolean validate() {
            try {
                String startFolder=startFolderInput.getText().toString().trim();
                if (!startFolder.startsWith("/") || !startFolder.endsWith("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                } else {
                    return false;
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
                return true;
            }
        }

        /**
         * Checks the fields in the order charset, three flags, the two timeouts, start folder and
         * user agent, and returns true at the first difference. The timeouts are compared as raw
         * trimmed text, so typing "0300" over a stored "300" counts as a change even though
         * collectInto would save "300". An exception, such as views not created yet, returns
         * false.
         */
        public boolean hasChanges() {
            try {
                if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)) { return true;
                } else if (keepAliveCheck.isChecked()!=remoteAccount._connection_keepalive1) { return true;
                } else if (followRedirectsCheck.isChecked()!=remoteAccount._connection_followredirects1) { return true;
                } else if (sslVerifyCheck.isChecked()!=remoteAccount._connection_enablesslverification1) { return true;
                } else if (!connectTimeoutInput.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)) { return true;
                } else if (!readTimeoutInput.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)) { return true;
                } else if (!startFolderInput.getText().toString().trim().equals(remoteAccount._dest_startfolder)) { return true;
                } else if (!userAgentInput.getText().toString().trim().equals(remoteAccount._connection_useragent1)) { return true;
                } else { return false; }
            } catch (Exception e) {
            }
            return false;
        }
    }

}
