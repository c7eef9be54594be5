/*
 * Edits one SMB remote account on a two-tab screen and returns the result to the calling activity.
 * onCreate takes the account, the account list and the save settings from the launching intent or
 * from saved state, and fills in defaults for a new account. It then passes one argument bundle to
 * a General and an Advanced fragment, which a ViewPager hosts behind action-bar tabs. Save, Test
 * and back navigation each find the two fragments by pager tag, validate them, and have each one
 * copy its widget values onto an account object. Save returns that account with RESULT_OK, Test
 * passes a separate copy to RemoteAccountTester, and closing without saving returns
 * RESULT_CANCELED.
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
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Date;

public class viewRemoteaccountSMB extends AppCompatActivity {

    /**
     * Shown in the action bar, and replaced by the account type's display name when AccountIcons
     * knows the server type.
     */
    String title = "SMB Client";

    /**
     * Account type key. It falls back to "smb1" when neither the intent nor the saved state
     * supplies one, and it is returned with the saved account so the caller can see which type was
     * edited.
     */
    String serverType = "smb1";
    /**
     * Baseline account: both fragments read their first widget values from it, and saveAndFinish
     * writes the edited values back onto it.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    ArrayList<DataRemoteaccounts> remoteAccounts = null;
    ViewPager pager;
    /**
     * Adapter that binds each action-bar tab to a fragment page of pager.
     */
    ActionBarPagerAdapter tabHelper;

    /**
     * Back goes through the same unsaved-changes prompt as the Up button, so it does not close
     * straight away.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set, so it comes before
        // super.onCreate and setContentView. It enables the indeterminate progress spinner, which
        // is hidden again further down.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Intent extras are read first. A missing extra or a failed cast is swallowed and leaves
        // the field null for the defaults below.
        try {
            if (getIntent().getExtras()!=null) {
                serverType = getIntent().getExtras().getString("_servertype");
                remoteAccount = (DataRemoteaccounts)getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList<DataRemoteaccounts>)getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings)getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}

        // Saved state is read after the extras, so after a configuration change its values replace
        // whatever the intent carried.
        if (savedInstanceState!=null){
            try {
                serverType = savedInstanceState.getString("_servertype");
                remoteAccounts = (ArrayList<DataRemoteaccounts>)savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts)savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings)savedInstanceState.getSerializable("_DataSaveSettings");

            } catch (Exception e) {}
        }

        // Either source may leave a value null, for example getString on a missing key, so each
        // field gets a fallback here.
        if (serverType==null)
            serverType = "smb1";
        if (remoteAccounts==null)
            remoteAccounts = new ArrayList<DataRemoteaccounts>();

        // A missing account means a new one is being created. It starts with SMB port 445, a
        // 128000-byte buffer and both timestamp-preserve flags on, and these become the baseline
        // the fragments compare against.
        if (remoteAccount==null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;

            remoteAccount._dest_port1 = 445;
            remoteAccount._other_buffer1 = 128000;

            remoteAccount._preserve_modifiedtimestamp = true;
            remoteAccount._preserve_createdtimestamp = true;
        }
        if (saveSettings==null) {
            saveSettings = new DataSaveSettings();
        }


        // When AccountIcons does not know the type, the default title stays and no icon is set.
        if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
            DataRemoteAccountsTypes remoteAccountsTypes = AccountIcons.getAccountTypes(this).get(serverType);
            title = remoteAccountsTypes._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, remoteAccountsTypes._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);

        // Tab navigation mode is what makes the action-bar tabs added below visible.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        setSupportProgressBarIndeterminateVisibility(false);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit well above the two pages keeps both fragments created. The tag lookups in
        // validateTabs, hasUnsavedChanges, saveAndFinish and testConnection can then find the
        // Advanced tab even if the user never opened it.
        pager.setOffscreenPageLimit(20);
        // The id is set before the adapter is attached because the fragment lookups below build
        // their tags from R.id.pager.
        setContentView(pager);
        tabHelper = new ActionBarPagerAdapter(this, pager);

        // Both tabs receive this same bundle, so each fragment starts from the same account
        // values.
        Bundle args1 = new Bundle();
        args1.putSerializable("_DataRemoteaccounts", remoteAccount);
        args1.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        args1.putSerializable("_DataSaveSettings", saveSettings);
        tabHelper.addTab(getSupportActionBar().newTab().setText("General"), GeneralFragment.class, args1);
        tabHelper.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedFragment.class, args1);


        // Restores the tab that was selected. A missing key reads as 0, the first tab, and any
        // exception is swallowed.
        if (savedInstanceState!=null)
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {}

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are the values onOptionsItemSelected checks for Save and Test. Each
        // item is shown in the action bar with its text when there is room.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, Menu.NONE,"Save").setIcon(R.drawable.ic_action_save_dark),MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 2, Menu.NONE,"Test").setIcon(R.drawable.ic_action_about_dark),MenuItemCompat.SHOW_AS_ACTION_IF_ROOM | MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // validateTabs returns true when a check fails, so Save and Test go ahead only on false.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
            return true;
        } else if (item.getItemId() == 1) {
            if (!validateTabs())
                saveAndFinish();
            return true;
        } else if (item.getItemId() == 2) {
            if (!validateTabs())
                testConnection();
            return true;
        }
        // Any other item goes to the default handling.
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // remoteAccount only receives widget values in saveAndFinish. This therefore stores the
        // baseline the screen was opened with, together with the selected tab index and the type.
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putString("_servertype", serverType);
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {}
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when validation fails. The General tab is checked first and returns at once on
     * failure, so only one alert is shown, and the Advanced tab is checked only when General
     * passes. Any exception, such as a lookup returning null, shows an error alert and also counts
     * as a failure, which blocks Save and Test.
     */
    public boolean validateTabs() {
        try {
            GeneralFragment x0 = ((GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
            AdvancedFragment x1 = ((AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));

            if (x0.validateGeneralTab())
                return true;

            if (x1.validateAdvancedTab())
                return true;

            return false;
        } catch (Exception e) {
            AppUtils.showAlert(viewRemoteaccountSMB.this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
    }

    /**
     * Reports true as soon as either tab differs from its baseline. An exception in a lookup or
     * comparison is swallowed and reads as no changes, so confirmClose then closes without
     * prompting.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralFragment x0 = ((GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
            AdvancedFragment x1 = ((AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));

            if (x0.hasChanges())
                return true;

            if (x1.hasChanges())
                return true;

        } catch (Exception e) {}
        return false;
    }

    /**
     * Both tabs write onto the same account in turn, General first, and each sets only its own
     * fields. An exception shows an alert and keeps the screen open with no result set.
     */
    public void saveAndFinish() {

        try {
            GeneralFragment x0 = ((GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
            AdvancedFragment x1 = ((AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));

            remoteAccount = x0.saveFields(remoteAccount);
            remoteAccount = x1.saveFields(remoteAccount);

            // A created time below 1 marks an account that was never saved. A new account with 0
            // gets the current time while an existing one keeps its value, and the edited time is
            // refreshed on every save.
            if (remoteAccount.statistics_created<1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();

            // The caller receives the edited account and its server type through the result
            // intent.
            Intent data = new Intent();
            data.putExtra("_DataRemoteaccounts", remoteAccount);
            data.putExtra("_servertype", serverType);
            setResult(Activity.RESULT_OK, data);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(viewRemoteaccountSMB.this, "Error", "An error occured during the saving: " + e.getMessage());
        }

    }

    /**
     * Builds a fresh account so testing never changes the baseline. Only the type and unique id
     * are carried over before the tabs copy their field values in. If a lookup throws, the
     * exception is swallowed and the test still runs with whatever was copied so far.
     */
    public void testConnection() {
        DataRemoteaccounts tmp_remoteAccount = new DataRemoteaccounts();
        try {
            tmp_remoteAccount.general_remoteaccounttype = serverType;
            tmp_remoteAccount.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralFragment x0 = ((GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0)));
            AdvancedFragment x1 = ((AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1)));

            tmp_remoteAccount = x0.saveFields(tmp_remoteAccount);
            tmp_remoteAccount = x1.saveFields(tmp_remoteAccount);
        } catch (Exception e) {}

        RemoteAccountTester.testConnection(viewRemoteaccountSMB.this, saveSettings, tmp_remoteAccount);
    }

    /**
     * When there are changes, a dialog lets the user save or discard. Saving is still subject to
     * validation, so a failing check keeps the screen open. Without changes the activity closes at
     * once with RESULT_CANCELED.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(viewRemoteaccountSMB.this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!validateTabs())
                                saveAndFinish();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Discarding returns RESULT_CANCELED with no data, so the caller gets
                            // nothing to store.
                            setResult(Activity.RESULT_CANCELED, null);
                            finish();
                        }
                    })
                    .setCancelable(true)
                    .create()
                    .show();
        } else {
            setResult(Activity.RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Name, host, port, domain and login fields for the account. Its baseline account comes from
     * the fragment arguments in onCreate, which the lifecycle runs before onCreateView reads it.
     * The host activity calls validateGeneralTab, hasChanges and saveFields on it.
     */
    public static class GeneralFragment extends Fragment {

        ViewFactory layoutBuilder;
        PickerDialogs discoveryHelper;
        EditText nameEdit, hostEdit, portEdit, domainEdit, usernameEdit, passwordEdit;
        CheckBox anonymousCheckbox;
        DataRemoteaccounts remoteAccount = null;
        /**
         * The discovery dialog currently shown, kept so its own click handlers can dismiss it.
         */
        android.app.AlertDialog discoveryDialog = null;
        /**
         * Holds the username and password rows so the anonymous checkbox can hide them as a group.
         */
        LinearLayout loginLayout;

        /**
         * The helpers are built in the no-argument constructor because the framework recreates
         * fragments through it.
         */
        public GeneralFragment() {
            layoutBuilder = new ViewFactory();
            discoveryHelper = new PickerDialogs();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // The outer layout wraps a scroll view that holds the content column, so a long form
            // can scroll.
            LinearLayout newLinear1 = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView newScroll = layoutBuilder.createScrollView(getActivity());
            LinearLayout newLinear2 = layoutBuilder.createVerticalLayout(getActivity());

            newScroll.addView(newLinear2);
            newLinear1.addView(newScroll);

            // 10 dp of left and right padding, converted to pixels for the current screen density.
            newLinear2.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);



            // Created early so the login rows can be added to it and placed below the checkbox.
            loginLayout= layoutBuilder.createVerticalLayout(getActivity());

            newLinear2.addView(layoutBuilder.createSeparatorTextView(getActivity(),"Name"));

            nameEdit = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
            newLinear2.addView(nameEdit);

            newLinear2.addView(layoutBuilder.createSpacerTextView(getActivity()));

            newLinear2.addView(layoutBuilder.createSeparatorTextView(getActivity(),"Connection"));

            newLinear2.addView(layoutBuilder.createSpacerTextView(getActivity()));

            newLinear2.addView(layoutBuilder.createTextView(getActivity(), "Host"));

            // The host row is inflated from a layout that pairs an edit text with a button, and
            // the button opens the discovery dialog.
            View view = inflater.inflate(R.layout.part_edittextbutton1, container, false);
            hostEdit = (EditText) view.findViewById(R.id.EditText01);
            hostEdit.setText(remoteAccount._dest_host);
            ((Button) view.findViewById(R.id.Button01)).setText("Search");
            ((Button) view.findViewById(R.id.Button01)).setOnClickListener(new SearchClickListener());
            newLinear2.addView(view);

            newLinear2.addView(layoutBuilder.createSpacerTextView(getActivity()));

            newLinear2.addView(layoutBuilder.createTextView(getActivity(), "Port"));

            // The integer field is created with the stored port and the bounds 1 and 999999.
            portEdit = layoutBuilder.createIntEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);
            newLinear2.addView(portEdit);

            newLinear2.addView(layoutBuilder.createSpacerTextView(getActivity()));

            newLinear2.addView(layoutBuilder.createTextView(getActivity(), "Domain"));

            domainEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_domain);
            newLinear2.addView(domainEdit);

            newLinear2.addView(layoutBuilder.createSpacerTextView(getActivity()));

            newLinear2.addView(layoutBuilder.createSeparatorTextView(getActivity(),"Login"));

            // The listener below only reacts to later toggles. The starting visibility is set
            // after the rows are added.
            anonymousCheckbox = layoutBuilder.createCheckBox(getActivity(), "Enable anonymous login", remoteAccount._login_anonymous);
            newLinear2.addView(anonymousCheckbox);
            anonymousCheckbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (isChecked)
                        loginLayout.setVisibility(View.GONE);
                    else
                        loginLayout.setVisibility(View.VISIBLE);
                }
            });

            loginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            loginLayout.addView(layoutBuilder.createTextView(getActivity(), "Username"));

            usernameEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._login_username);
            loginLayout.addView(usernameEdit);

            loginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));

            loginLayout.addView(layoutBuilder.createTextView(getActivity(), "Password"));

            passwordEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._login_password);
            // Combining the text class with the password variation masks the typed characters.
            passwordEdit.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            loginLayout.addView(passwordEdit);

            // Hidden by default and shown only for non-anonymous accounts, which matches the
            // checkbox before any toggle. Username and password are still saved while hidden.
            loginLayout.setVisibility(View.GONE);
            newLinear2.addView(loginLayout);
            if (!remoteAccount._login_anonymous)
                loginLayout.setVisibility(View.VISIBLE);

            return newLinear1;
        }

        /**
         * Copies the widget values onto the given account and returns that same object. Port text
         * that does not parse falls back to the baseline port, so "abc" with a baseline of 445
         * stores 445. Any other exception stops the copy partway, and the partly updated object is
         * still returned.
         */
        public DataRemoteaccounts saveFields(DataRemoteaccounts getfromfile) {
            try {
                int getPort = remoteAccount._dest_port1;
                try {
                    getPort = Integer.parseInt(portEdit.getText().toString().trim());
                } catch (Exception e) {}

                // Every text value is trimmed before it is stored, so leading and trailing spaces
                // never reach the account.
                getfromfile.general_name = nameEdit.getText().toString().trim();

                getfromfile._dest_host = hostEdit.getText().toString().trim();
                getfromfile._dest_port1 = getPort;
                getfromfile._dest_domain = domainEdit.getText().toString().trim();

                getfromfile._login_anonymous = anonymousCheckbox.isChecked();
                getfromfile._login_username = usernameEdit.getText().toString().trim();
                getfromfile._login_password = passwordEdit.getText().toString().trim();
            } catch (Exception e) {

            }
            return getfromfile;
        }

        /**
         * Reads the baseline account from the arguments. A missing or unreadable argument gives an
         * empty account, so the view code never sees null.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments()!=null) {
                    remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {}

            if (remoteAccount==null)
                remoteAccount = new DataRemoteaccounts();
        }

        /**
         * Returns true and shows one alert for the first failed check, in this order: empty name,
         * empty host, host containing '/', empty port, port not above 0. Port text that does not
         * parse is judged by the baseline port, while "0" or "-5" parse and fail.
         */
        public boolean validateGeneralTab() {
            try {
                if (nameEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }

                if (hostEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
                    return true;
                }

                if (hostEdit.getText().toString().trim().contains("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "The host can not contain '/' on the 'General' tab.");
                    return true;
                }

                if (portEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
                    return true;
                }

                int getPort = remoteAccount._dest_port1;
                try {
                    getPort = Integer.parseInt(portEdit.getText().toString());
                } catch (Exception e) {}
                if (getPort<=0) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
                    return true;
                }

                return false;
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * Compares each trimmed field with the baseline and stops at the first difference. The
         * port goes through the same parse-with-fallback as saveFields, so "445" against a
         * baseline of 445 counts as unchanged.
         */
        public boolean hasChanges() {
            try {
                int getPort = remoteAccount._dest_port1;
                try {
                    getPort = Integer.parseInt(portEdit.getText().toString().trim());
                } catch (Exception e) {}

                if (!nameEdit.getText().toString().trim().equals(remoteAccount.general_name))
                    return true;

                if (!hostEdit.getText().toString().trim().equals(remoteAccount._dest_host))
                    return true;

                if (getPort != remoteAccount._dest_port1)
                    return true;

                if (!domainEdit.getText().toString().trim().equals(remoteAccount._dest_domain))
                    return true;

                if (anonymousCheckbox.isChecked() != remoteAccount._login_anonymous)
                    return true;

                if (!usernameEdit.getText().toString().trim().equals(remoteAccount._login_username))
                    return true;

                if (!passwordEdit.getText().toString().trim().equals(remoteAccount._login_password))
                    return true;
            } catch (Exception e) {}

            return false;
        }

        /**
         * Opens the discovery dialog from the host row's Search button.
         */
        final class SearchClickListener implements android.view.View.OnClickListener {

            @Override
            public void onClick(View v) {
                showDiscoveryDialog();
                return;
            }
        }

        /**
         * Shows a dialog of servers found by DNS-SD discovery for the SMB service type
         * "_smb._tcp.local.". The list click handler is attached to the helper's list view after
         * the builder has been created.
         */
        public void showDiscoveryDialog() {
            AlertDialog.Builder builder = discoveryHelper.createBonjourDialog(getActivity(), "SMB Servers", "_smb._tcp.local.");
            discoveryHelper.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Picking a server closes the dialog first. The name is filled only when it is
                    // empty, so a typed name is kept. Host and port are replaced only when the
                    // entry has a non-empty address or a non-zero port.
                    if (discoveryDialog!=null)
                        try { discoveryDialog.dismiss(); } catch (Exception e) {}
                    try {
                        DataOther item = discoveryHelper.bonjourItems.get(position);
                        if (nameEdit.getText().toString().trim().equals(""))
                            nameEdit.setText(item._bonjourlist_name);
                        if (!item._bonjourlist_hostaddress.equals(""))
                            hostEdit.setText(item._bonjourlist_hostaddress);
                        if (item._bonjourlist_port!=0)
                            portEdit.setText(item._bonjourlist_port+"");
                    } catch (Exception e) {}
                }
            });
            // Refresh stops the running discovery and calls this method again, which builds a new
            // dialog and starts a new search.
            builder.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (discoveryDialog!=null)
                        try { discoveryDialog.dismiss(); } catch (Exception e) {}
                    discoveryHelper.stopDiscovery();
                    showDiscoveryDialog();
                }
            });
            // Close and cancel both stop discovery so it does not keep running after the dialog
            // goes away.
            builder.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (discoveryDialog!=null)
                        try { discoveryDialog.dismiss(); } catch (Exception e) {}
                    discoveryHelper.stopDiscovery();
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    discoveryHelper.stopDiscovery();
                }
            });
            try {
                // Stored so the list and button handlers above can dismiss this exact dialog. A
                // failed show is swallowed and leaves the earlier reference in place.
                discoveryDialog = builder.show();
            } catch (Exception e) {}
        }

    }


    /**
     * SMB 2 toggle, preserve flags, buffer size and start folder. It follows the same baseline,
     * save, validate and change-check pattern as the General tab.
     */
    public static class AdvancedFragment extends Fragment {

        ViewFactory layoutBuilder;
        EditText bufferEdit, startFolderEdit;
        CheckBox smb2Checkbox, preserveModifiedCheckbox, preserveCreatedCheckbox, preservePermissionsCheckbox;
        DataRemoteaccounts remoteAccount = null;

        public AdvancedFragment() {
            layoutBuilder = new ViewFactory();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            LinearLayout newLinear1 = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView newScroll = layoutBuilder.createScrollView(getActivity());
            LinearLayout newLinear2 = layoutBuilder.createVerticalLayout(getActivity());

            newScroll.addView(newLinear2);
            newLinear1.addView(newScroll);

            newLinear2.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            newLinear2.addView(layoutBuilder.createSeparatorTextView(getActivity(),"General"));

            // Built from the baseline account read in onCreate, which the fragment lifecycle runs
            // before this method.
            smb2Checkbox = layoutBuilder.createCheckBox(getActivity(), "Enable SMB 2 support", remoteAccount._smb_smb2_enable);
            newLinear2.addView(smb2Checkbox);

            newLinear2.addView(layoutBuilder.createSpacerTextView(getActivity()));

            newLinear2.addView(layoutBuilder.createSeparatorTextView(getActivity(),"Preserve"));

            // Only the permissions checkbox is shown; the timestamp checkboxes keep their stored values
            preserveModifiedCheckbox = layoutBuilder.createCheckBox(getActivity(), "Preserve timestamp modified", remoteAccount._preserve_modifiedtimestamp);
            preserveCreatedCheckbox = layoutBuilder.createCheckBox(getActivity(), "Preserve timestamp created", remoteAccount._preserve_createdtimestamp);
            preservePermissionsCheckbox = layoutBuilder.createCheckBox(getActivity(), "Preserve permissions", remoteAccount._preserve_permissions);
            newLinear2.addView(preservePermissionsCheckbox);

            newLinear2.addView(layoutBuilder.createSpacerTextView(getActivity()));

            newLinear2.addView(layoutBuilder.createSeparatorTextView(getActivity(),"Buffer (bytes)"));

            // Buffer field with the stored size and the bounds 0 and 999999.
            bufferEdit = layoutBuilder.createIntEditText(getActivity(), remoteAccount._other_buffer1, 0, 999999);
            newLinear2.addView(bufferEdit);

            newLinear2.addView(layoutBuilder.createSpacerTextView(getActivity()));

            newLinear2.addView(layoutBuilder.createSeparatorTextView(getActivity(),"Connection"));

            newLinear2.addView(layoutBuilder.createSpacerTextView(getActivity()));

            newLinear2.addView(layoutBuilder.createTextView(getActivity(), "Start folder"));

            startFolderEdit = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            newLinear2.addView(startFolderEdit);

            return newLinear1;
        }

        /**
         * Copies the tab's values onto the given account, including the two timestamp flags whose
         * checkboxes hold the stored values. A buffer that does not parse keeps the baseline, so
         * an unreadable field with a baseline of 128000 stores 128000.
         */
        public DataRemoteaccounts saveFields(DataRemoteaccounts getfromfile) {
            try {

                int getBuffer = remoteAccount._other_buffer1;
                try {
                    getBuffer = Integer.parseInt(bufferEdit.getText().toString().trim());
                } catch (Exception e) {}


                getfromfile._smb_smb2_enable = smb2Checkbox.isChecked();

                getfromfile._preserve_modifiedtimestamp = preserveModifiedCheckbox.isChecked();
                getfromfile._preserve_createdtimestamp = preserveCreatedCheckbox.isChecked();
                getfromfile._preserve_permissions = preservePermissionsCheckbox.isChecked();

                getfromfile._other_buffer1 = getBuffer;

                getfromfile._dest_startfolder = startFolderEdit.getText().toString().trim();
            } catch (Exception e) {

            }
            return getfromfile;
        }

        /**
         * Same fallback as the General tab: an unreadable argument gives an empty account, so
         * onCreateView can read its fields.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments()!=null) {
                    remoteAccount = (DataRemoteaccounts)getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {}

            if (remoteAccount==null)
                remoteAccount = new DataRemoteaccounts();
        }

        /**
         * Returns true with one alert on the first failure: an empty buffer, or a trimmed start
         * folder that does not both start and end with "/". So "/" and "/data/" pass, while "",
         * "data/" and "/data" fail.
         */
        public boolean validateAdvancedTab() {
            try {
                if (bufferEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a buffer on the 'Advanced' tab.");
                    return true;
                }

                if (!startFolderEdit.getText().toString().trim().startsWith("/") || !startFolderEdit.getText().toString().trim().endsWith("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }

                return false;
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: "+e.getMessage());
                return true;
            }
        }

        /**
         * Stops at the first difference from the baseline, checking the checkboxes first, then the
         * buffer, then the trimmed start folder.
         */
        public boolean hasChanges() {
            try {
                int getBuffer = remoteAccount._other_buffer1;
                try {
                    getBuffer = Integer.parseInt(bufferEdit.getText().toString());
                } catch (Exception e) {}

                if (smb2Checkbox.isChecked() != remoteAccount._smb_smb2_enable)
                    return true;

                if (preserveModifiedCheckbox.isChecked() != remoteAccount._preserve_modifiedtimestamp)
                    return true;

                if (preserveCreatedCheckbox.isChecked() != remoteAccount._preserve_createdtimestamp)
                    return true;

                if (preservePermissionsCheckbox.isChecked() != remoteAccount._preserve_permissions)
                    return true;

                // The buffer is parsed with the baseline as fallback, so a field still showing the
                // stored number counts as unchanged.
                if (getBuffer != remoteAccount._other_buffer1)
                    return true;

                if (!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder))
                    return true;
            } catch (Exception e) {}
            return false;
        }

    }
}
