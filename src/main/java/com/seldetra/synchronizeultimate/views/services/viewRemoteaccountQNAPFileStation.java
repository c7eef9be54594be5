/*
 * An Android activity for editing one remote account of a single fixed type, with a General tab
 * and an Advanced tab that are each backed by a fragment. onCreate takes the account, the account
 * list and the save settings from the launching intent or from saved state, and fills in defaults
 * where they are missing. It then hands all of them to both tab fragments in one argument bundle.
 * Each fragment builds its form from that account, and the activity finds the fragments by pager
 * tag to validate, to detect changes, to copy field values onto an account or to run a connection
 * test. The validate methods return true when a check fails, so callers go on only when they get
 * false.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;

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

public class viewRemoteaccountQNAPFileStation extends androidx.appcompat.app.AppCompatActivity {
    /**
     * Default title. It is replaced in onCreate when the account-type table has an entry for
     * serverType.
     */
    String serverName = "QNAP File Station Client";
    /**
     * Key into the account-type table. It is also stamped on new accounts and test accounts and
     * returned in the save result.
     */
    String serverType = "qnapfilestation1";
    /**
     * The account being edited, which the tabs use as their baseline. saveAccount replaces it with
     * the edited copy just before the activity finishes.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    ArrayList<DataRemoteaccounts> remoteAccountsArray = null;

    ViewPager pager;
    ActionBarPagerAdapter tabHelper;

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes prompt as the home button, so edits are not
        // dropped silently.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // This must be requested before setContentView below, or Android throws. The spinner it
        // enables is hidden right after.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // All three reads share one try, so a failed cast skips the reads after it. The null
        // checks further down then supply defaults.
        try {
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccountsArray = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception ex) {
        }

        // Saved state is read after the intent extras, so on recreation it overrides whatever the
        // intent carried.
        if (savedInstanceState != null) {
            try {
                remoteAccountsArray = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception ex) {
            }
        }

        // The fragments receive these objects in their arguments, so each one is made non-null
        // here.
        if (remoteAccountsArray == null)
            remoteAccountsArray = new ArrayList<DataRemoteaccounts>();

        // These are the defaults for a new account: plain http on port 8080, SSL verification on
        // and modified timestamps preserved.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._connection_enablesslverification1 = true;
            remoteAccount._connection_protocol1 = "http";
            remoteAccount._dest_port1 = 8080;
            remoteAccount._preserve_modifiedtimestamp = true;
        }

        if (saveSettings == null)
            saveSettings = new DataSaveSettings();

        // If serverType has no entry in the type table, the default title and the theme's icon
        // stay in place.
        if (AccountIcons.getAccountTypes(this).get(serverType) != null) {
            DataRemoteAccountsTypes localAccount = AccountIcons.getAccountTypes(this).get(serverType);
            serverName = localAccount._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, localAccount._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverName);
        // Tabs navigation mode.
        getSupportActionBar().setNavigationMode(2);

        setSupportProgressBarIndeterminateVisibility(false);

        // The pager is built in code. Its id is what AppUtils.getFragmentTag(R.id.pager, n) uses,
        // so the tag lookups in validateInputs and the other methods depend on it.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 is far above the two tabs, so both fragments stay created while either
        // page is showing. The tag lookups need both fragments to exist.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        tabHelper = new ActionBarPagerAdapter(this, pager);
        // One bundle is shared by both tabs. Each fragment reads only the keys it needs.
        Bundle arguments = new Bundle();
        arguments.putSerializable("_serverfullname", serverName);
        arguments.putSerializable("_servertype", serverType);
        arguments.putSerializable("_DataRemoteaccounts", remoteAccount);
        arguments.putSerializable("_DataRemoteaccounts_Array", remoteAccountsArray);
        arguments.putSerializable("_DataSaveSettings", saveSettings);
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        // The order tabs are added sets their pager positions: General is 0 and Advanced is 1. The
        // fragment lookups use these positions.
        tabHelper.addTab(generalTab, GeneralTabFragment.class, arguments);
        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        tabHelper.addTab(advancedTab, AdvancedTabFragment.class, arguments);

        // If we have a previous instance restore the action bar state.
        if (savedInstanceState != null) {
            // If the saved index cannot be applied, the exception is ignored and the default tab
            // stays selected.
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {}
        }
    }

    @Override
    @SuppressLint("NewApi")
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 (Save) and 2 (Test) are the ids that onOptionsItemSelected switches on.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else if (item.getItemId() == 1) {
            // validateInputs returns true when a check failed, so saving happens only on false.
            if (!validateInputs())
                saveAccount();
        } else if (item.getItemId() == 2) {
            if (!validateInputs())
                testAccount();
        } else
            return super.onOptionsItemSelected(item);
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // The tab index and the three model objects are stored under the same keys that
            // onCreate reads back.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());

            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsArray);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception ex) {}
        super.onSaveInstanceState(outState);
    }

    /**
     * Runs the General checks and then the Advanced checks, and stops at the first failure; each
     * failing check shows its own alert. If a fragment is not found, the null reference throws,
     * the error alert is shown and true is returned.
     */
    public boolean validateInputs() {
        try {
            final GeneralTabFragment frag0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            final AdvancedTabFragment frag1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (frag0.validateGeneral()) return true;
            if (frag1.validateAdvanced()) return true;
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * True if either tab differs from the baseline account. Any exception, such as a missing
     * fragment, counts as no changes, so confirmClose then closes without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            final GeneralTabFragment frag0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            final AdvancedTabFragment frag1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (frag0.isGeneralChanged()) return true;
            if (frag1.isAdvancedChanged()) return true;
        } catch (Exception e) { }
        return false;
    }

    public void saveAccount() {
        try {
            final GeneralTabFragment frag0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            final AdvancedTabFragment frag1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            // General fields are written first and Advanced fields second, both onto the same
            // account object.
            remoteAccount = frag0.applyToAccount(remoteAccount);
            remoteAccount = frag1.applyToAccount(remoteAccount);
            // A creation time below 1, such as 0 on a new account, is replaced with the current
            // time in milliseconds. An existing account keeps its original creation time.
            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = new Date().getTime();
            // The edit time is refreshed on every save.
            remoteAccount.statistics_edited = new Date().getTime();
            Intent result = new Intent();
            result.putExtra("_DataRemoteaccounts", remoteAccount);
            result.putExtra("_servertype", serverType);
            // The caller receives the edited account and its type under these extra keys.
            setResult(RESULT_OK, result);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    public void testAccount() {
        // A separate account is built so that testing never changes remoteAccount. Only the type
        // and unique id are taken from the original.
        DataRemoteaccounts testAccount = new DataRemoteaccounts();
        try {
            testAccount.general_remoteaccounttype = serverType;
            testAccount.general_uniqueid = remoteAccount.general_uniqueid;

            final GeneralTabFragment frag0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            final AdvancedTabFragment frag1 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            testAccount = frag0.applyToAccount(testAccount);
            testAccount = frag1.applyToAccount(testAccount);
        } catch (Exception e) {}
        RemoteAccountTester.testConnection(this, saveSettings, testAccount);
    }

    public void confirmClose() {
        // Asks only when a tab reports changes; otherwise the activity closes at once with
        // RESULT_CANCELED.
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            // If validation fails, the dialog is already dismissed and the
                            // activity stays open showing the alert.
                            if (!validateInputs())
                                saveAccount();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED, null);
                            finish();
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

    /**
     * Form for name, protocol, host, port and login. The remoteAccount it reads from its arguments
     * is both the source of the initial field values and the baseline for change detection.
     */
    public static class GeneralTabFragment extends Fragment {
        ViewFactory layoutBuilder = new ViewFactory();

        DataRemoteaccounts remoteAccount = null;
        ArrayList<DataRemoteaccounts> remoteAccountsArray = null;
        DataSaveSettings saveSettings = null;

        EditText nameField;
        Spinner protocolSpinner;
        String[] protocolLabels;
        String[] protocolValues;
        EditText hostField;
        EditText portField;
        EditText usernameField;
        EditText passwordField;

        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Builds a base layout holding a scroll view that holds the padded form column. Fields are
         * filled from remoteAccount, which onCreate has already made non-null because fragments
         * get onCreate before onCreateView.
         */
        public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout baseLayout = layoutBuilder.createLinearLayout(getActivity());
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout view = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(view);
            baseLayout.addView(scrollView);
            view.setPadding(AppUtils.dpToPx(getActivity(), 10), 0,
                    AppUtils.dpToPx(getActivity(), 10), 0);

            // Name.
            view.addView(layoutBuilder.createTitle(getActivity(), "Name"));
            nameField = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
            view.addView(nameField);

            // Connection
            view.addView(layoutBuilder.createSpacer(getActivity()));
            view.addView(layoutBuilder.createTitle(getActivity(), "Connection"));

            // Protocol
            view.addView(layoutBuilder.createSpacer(getActivity()));
            view.addView(layoutBuilder.createLabel(getActivity(), "Protocol"));
            protocolSpinner = new Spinner(getActivity());
            // Labels and values are parallel arrays: a spinner position indexes both.
            protocolLabels = new String[]{"HTTP", "HTTPS"};
            protocolValues = new String[]{"http", "https"};
            ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, protocolLabels);
            spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            protocolSpinner.setAdapter(spinnerArrayAdapter1);
            // If the stored protocol matches neither value, no selection is made and the spinner
            // stays at index 0, "http".
            for (int i = 0; i < protocolValues.length; i++) {
                if (protocolValues[i].equals(remoteAccount._connection_protocol1)) {
                    protocolSpinner.setSelection(i);
                    break;
                }
            }
            view.addView(protocolSpinner);
            // Switching protocol swaps only the ports 5000 and 5001. For example, port "5000" with
            // HTTPS chosen becomes "5001", while "8080" is left as it is.
            protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        // The listener may fire before portField is assigned below, so it returns
                        // early in that case.
                        if (portField == null)
                            return;
                        if (protocolValues[position].equals("https") && portField.getText().toString().equals("5000"))
                            portField.setText("5001");
                        else if (protocolValues[position].equals("http") && portField.getText().toString().equals("5001"))
                            portField.setText("5000");
                    } catch (Exception ex) {
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // Host
            view.addView(layoutBuilder.createSpacer(getActivity()));
            view.addView(layoutBuilder.createLabel(getActivity(), "Host"));
            hostField = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_host);
            view.addView(hostField);

            // Port
            view.addView(layoutBuilder.createSpacer(getActivity()));
            view.addView(layoutBuilder.createLabel(getActivity(), "Port"));
            portField = layoutBuilder.createIntEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);
            view.addView(portField);

            // Login
            view.addView(layoutBuilder.createSpacer(getActivity()));
            view.addView(layoutBuilder.createTitle(getActivity(), "Login"));

            // Username
            view.addView(layoutBuilder.createSpacer(getActivity()));
            view.addView(layoutBuilder.createLabel(getActivity(), "Username"));
            usernameField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_username);
            view.addView(usernameField);

            // Password
            view.addView(layoutBuilder.createSpacer(getActivity()));
            view.addView(layoutBuilder.createLabel(getActivity(), "Password"));
            passwordField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_password);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            view.addView(passwordField);

            return baseLayout;
        }

        /**
         * Copies trimmed field values onto the given account and returns that same object. A port
         * that does not parse falls back to the baseline port, so empty text with a stored 8080
         * writes 8080. An exception partway through leaves the later fields unwritten.
         */
        public DataRemoteaccounts applyToAccount(DataRemoteaccounts account) {
            try {
                int port = remoteAccount._dest_port1;
                try {
                    port = Integer.parseInt(portField.getText().toString().trim());
                } catch (Exception e) {}

                account.general_name = nameField.getText().toString().trim();
                account._connection_protocol1 = protocolValues[protocolSpinner.getSelectedItemPosition()];
                account._dest_host = hostField.getText().toString().trim();
                account._dest_port1 = port;
                account._login_username = usernameField.getText().toString().trim();
                account._login_password = passwordField.getText().toString().trim();
            } catch (Exception e) {}
            return account;
        }

        /**
         * Reads this tab's models from the arguments. The null defaults let onCreateView read
         * remoteAccount without checks.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    String serverName = getArguments().getString("_serverfullname");
                    String serverType = getArguments().getString("_servertype");
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                    remoteAccountsArray = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
                    saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
                }
            } catch (Exception ex) {
            }

            if (remoteAccount == null)
                remoteAccount = new DataRemoteaccounts();
            if (saveSettings == null)
                saveSettings = new DataSaveSettings();
            if (remoteAccountsArray == null)
                remoteAccountsArray = new ArrayList<DataRemoteaccounts>();

        }

        /**
         * Checks name, host, port, username and password in that order. It shows an alert and
         * returns true at the first failure, and returns false when all pass.
         */
        public boolean validateGeneral() {
            try {
                if (nameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                } else if (hostField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
                    return true;
                } else if (portField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
                    return true;
                } else {
                    // When the text does not parse, the baseline port is checked instead. For
                    // example, "abc" with a stored 8080 passes this check.
                    int port = remoteAccount._dest_port1;
                    try {
                        port = Integer.parseInt(portField.getText().toString());
                    } catch (Exception e) {}
                    if (port <= 0) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
                        return true;
                    }
                    else if (usernameField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
                        return true;
                    }
                    else if (passwordField.getText().toString().trim().equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid password on the 'General' tab.");
                        return true;
                    }
                }
            } catch (Exception ex) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + ex.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares trimmed field values with the baseline account. The port is compared as an int,
         * so "08080" equals a stored 8080. Any exception gives false.
         */
        public boolean isGeneralChanged() {
            try {
                int port = remoteAccount._dest_port1;
                try {
                    port = Integer.parseInt(portField.getText().toString().trim());
                } catch (Exception e) {}

                if (!nameField.getText().toString().trim().equals(remoteAccount.general_name)) return true;
                if (!protocolValues[protocolSpinner.getSelectedItemPosition()].equals(remoteAccount._connection_protocol1)) return true;
                if (!hostField.getText().toString().trim().equals(remoteAccount._dest_host)) return true;
                if (port != remoteAccount._dest_port1) return true;
                if (!usernameField.getText().toString().trim().equals(remoteAccount._login_username)) return true;
                if (!passwordField.getText().toString().trim().equals(remoteAccount._login_password)) return true;
            } catch (Exception e) {}
            return false;
        }
    }

    /**
     * Form for charset, connection options, timeouts and start folder. Its remoteAccount from the
     * arguments is the baseline shown and compared against.
     */
    public static class AdvancedTabFragment extends Fragment {
        ViewFactory layoutBuilder = new ViewFactory();

        DataRemoteaccounts remoteAccount = null;

        CheckBox preserveTimestampBox;
        Spinner charsetSpinner;
        String[] charsetLabels;
        String[] charsetValues;
        CheckBox keepAliveBox;
        CheckBox followRedirectsBox;
        CheckBox sslVerifyBox;
        EditText connectTimeoutField;
        EditText readTimeoutField;
        EditText startFolderField;

        public void onDestroy() {
            super.onDestroy();
        }

        public android.view.View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout baseLayout = layoutBuilder.createLinearLayout(getActivity());
            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout view = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(view);
            baseLayout.addView(scrollView);
            view.setPadding(AppUtils.dpToPx(getActivity(), 10), 0,
                    AppUtils.dpToPx(getActivity(), 10), 0);

            // Created but not added to the layout.
            preserveTimestampBox = layoutBuilder.createCheckBox(getActivity(), "Preserve timestamp modified", remoteAccount._preserve_modifiedtimestamp);

            // Charset
            view.addView(layoutBuilder.createTitle(getActivity(), "Charset"));
            charsetSpinner = new Spinner(getActivity());
            @SuppressWarnings("rawtypes")
            ArrayList allCharsetsL = new ArrayList();
            @SuppressWarnings("rawtypes")
            SortedMap<String, Charset> allCharsetsS = java.nio.charset.Charset.availableCharsets();
            allCharsetsL.add("");
            for (String set : allCharsetsS.keySet()) {
                allCharsetsL.add(set);
            }

            // Both arrays come from the same list. Only entry 0 differs between them: it is
            // labeled "Automatic" and stores the empty string.
            charsetLabels = (String[]) allCharsetsL.toArray(new String[0]);
            charsetValues = (String[]) allCharsetsL.toArray(new String[0]);
            charsetLabels[0] = "Automatic";
            charsetValues[0] = "";
            ArrayAdapter<String> spinnerArrayAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetLabels);
            spinnerArrayAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(spinnerArrayAdapter1);
            // A stored charset name that matches no entry leaves the spinner at index 0,
            // "Automatic".
            for (int i = 0; i < charsetValues.length; i++) {
                if (charsetValues[i].equals(remoteAccount._charset_name)) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            }
            view.addView(charsetSpinner);

            // Connection
            view.addView(layoutBuilder.createSpacer(getActivity()));
            view.addView(layoutBuilder.createTitle(getActivity(), "Connection"));
            keepAliveBox = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
            view.addView(keepAliveBox);
            followRedirectsBox = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
            view.addView(followRedirectsBox);
            sslVerifyBox = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
            view.addView(sslVerifyBox);

            // Connect timeout
            view.addView(layoutBuilder.createSpacer(getActivity()));
            view.addView(layoutBuilder.createLabel(getActivity(), "Connect timeout (ms)"));
            // Timeouts are edited as plain strings, matching the string fields on the account.
            connectTimeoutField = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            view.addView(connectTimeoutField);

            // Read timeout
            view.addView(layoutBuilder.createSpacer(getActivity()));
            view.addView(layoutBuilder.createLabel(getActivity(), "Read timeout (ms)"));
            readTimeoutField = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
            view.addView(readTimeoutField);

            // Start folder
            view.addView(layoutBuilder.createSpacer(getActivity()));
            view.addView(layoutBuilder.createLabel(getActivity(), "Start folder"));
            startFolderField = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            view.addView(startFolderField);

            return baseLayout;
        }

        /**
         * Copies the Advanced fields onto the given account and returns it. Timeouts are
         * normalized through parseInt, so " 030 " is stored as "30", while text that does not
         * parse keeps the baseline string. The timestamp box is never shown, so it writes back the
         * baseline value it was created with.
         */
        public DataRemoteaccounts applyToAccount(DataRemoteaccounts account) {
            try {
                String connectTimeout = remoteAccount._connection_timeout1_string;
                try {
                    connectTimeout = "" + Integer.parseInt(connectTimeoutField.getText().toString().trim());
                } catch (Exception e) {}

                String readTimeout = remoteAccount._connection_readtimeout1_string;
                try {
                    readTimeout = "" + Integer.parseInt(readTimeoutField.getText().toString().trim());
                } catch (Exception e) {}

                account._preserve_modifiedtimestamp = preserveTimestampBox.isChecked();
                account._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
                account._connection_keepalive1 = keepAliveBox.isChecked();
                account._connection_followredirects1 = followRedirectsBox.isChecked();
                account._connection_enablesslverification1 = sslVerifyBox.isChecked();
                account._connection_timeout1_string = connectTimeout;
                account._connection_readtimeout1_string = readTimeout;
                account._dest_startfolder = startFolderField.getText().toString().trim();
            } catch (Exception e) { }
            return account;
        }

        /**
         * Only the account is read from the shared arguments. A new empty account stands in when
         * it is absent, so onCreateView can use it.
         */
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception ex) {
            }

            if (remoteAccount == null) {
                remoteAccount = new DataRemoteaccounts();
            }

        }

        /**
         * The trimmed start folder must both start and end with "/". For example, "/" and "/data/"
         * pass, while "/data" and "" fail with an alert and return true.
         */
        public boolean validateAdvanced() {
            try {
                if (startFolderField.getText().toString().trim().startsWith("/") &&
                        startFolderField.getText().toString().trim().endsWith("/")) {
                } else {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }
            } catch (Exception ex) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + ex.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Timeouts are compared as raw trimmed text. So "030" against a stored "30" counts as a
         * change even though applyToAccount would store "30". Any exception gives false.
         */
        public boolean isAdvancedChanged() {
            try {
                if (preserveTimestampBox.isChecked() != remoteAccount._preserve_modifiedtimestamp) return true;
                if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)) return true;
                if (keepAliveBox.isChecked() != remoteAccount._connection_keepalive1) return true;
                if (followRedirectsBox.isChecked() != remoteAccount._connection_followredirects1) return true;
                if (sslVerifyBox.isChecked() != remoteAccount._connection_enablesslverification1) return true;
                if (!connectTimeoutField.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)) return true;
                if (!readTimeoutField.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)) return true;
                if (!startFolderField.getText().toString().trim().equals(remoteAccount._dest_startfolder)) return true;
            } catch (Exception e) {}
            return false;
        }
    }
}
