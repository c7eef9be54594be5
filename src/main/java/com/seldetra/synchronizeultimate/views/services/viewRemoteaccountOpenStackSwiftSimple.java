/*
 * Provides a two-tab Android screen for creating or editing one remote storage account of a given
 * server type, setting defaults for new accounts and per-type login labels before the tabs are
 * built. The activity reads the account, the account list and the save settings from its intent or
 * saved state. It passes them in one bundle to a General and an Advanced tab fragment hosted by a
 * ViewPager, and later finds those fragments by pager tag to validate them, detect edits, or copy
 * their inputs back into an account. Save returns the filled account to the caller, while Test
 * fills a fresh account and hands it to RemoteAccountTester. The static protocol and label strings
 * are shared state: onCreate sets them and the General tab reads them while building its view.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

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
 * Results sent to the caller: RESULT_OK with the account and server type after a successful save,
 * RESULT_CANCELED with no data when the user closes without edits or discards them.
 */
public class viewRemoteaccountOpenStackSwiftSimple extends AppCompatActivity {

    /**
     * Title shown in the action bar; replaced by the account type's name when AccountIcons knows
     * the type, otherwise this default stays.
     */
    String serverName="OpenStack Swift Client";
    /**
     * Server type key; overwritten from the intent extras or saved state and forced to "" when
     * those give null, so the later equals checks never run on null.
     */
    String serverType="openstackobjectstorageswift1";
    /**
     * Account being edited; if neither the intent nor saved state supplies one, onCreate creates a
     * new account and fills per-type defaults.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    /**
     * Passed through to the General tab in the shared bundle and kept in saved state so recreation
     * does not lose it.
     */
    ArrayList<DataRemoteaccounts> remoteAccountsList = null;

    /**
     * Semicolon-delimited with a leading and trailing ';' so contains(";http;") matches whole
     * tokens; ";http;https;" yields two protocol entries, "" yields none.
     */
    public static String allowedProtocols = "";
    /**
     * Label texts for the login fields; the General tab reads both when it builds its view, so
     * they must be set before the tabs are created.
     */
    public static String usernameLabel = "";
    public static String passwordLabel = "";

    /**
     * Back goes through confirmAndClose so unsaved edits prompt the user instead of being dropped.
     */
    @Override
    public void onBackPressed() {
        confirmAndClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // Window features must be requested before any content is added, so this runs first; the
        // progress indicator it enables is hidden again further down.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // The theme is applied before super.onCreate so the window is set up with it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Intent extras are the first source; a failed lookup or cast is ignored and leaves the
        // remaining fields as they were.
        try {
            if (getIntent().getExtras() != null) {
                serverType = getIntent().getExtras().getString("_servertype");
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception ignored) {}

        // Saved state replaces the intent values; a key missing from it sets that field to null,
        // which the null checks below repair.
        if (savedInstanceState != null) {
            try {
                serverType = savedInstanceState.getString("_servertype");
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception ignored) {
            }
        }

        // Normalises missing inputs so the code below can call equals and read the list without
        // null checks.
        if (serverType==null)
            serverType="";
        if (remoteAccountsList==null)
            remoteAccountsList = new ArrayList<DataRemoteaccounts>();

        // Only a new account gets defaults; an account passed in keeps its own values. Every new
        // account starts as https on port 443 with SSL verification on, then the matching type
        // branch sets its host and, for two types, a different port.
        if (remoteAccount==null) {
            // default values
            remoteAccount = new DataRemoteaccounts();

            // Stored on the account because the General tab builds its endpoint list from
            // general_remoteaccounttype, not from serverType.
            remoteAccount.general_remoteaccounttype=serverType;

            remoteAccount._connection_enablesslverification1=true;
            remoteAccount._connection_protocol1="https";
            remoteAccount._dest_port1=443;

            // A type matched by none of these branches keeps the https/443 defaults and no host.
            if (serverType.equals("openstackobjectstorageswift1_rackspacecloudfiles1")) {
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=443;
                remoteAccount._dest_host="identity.api.rackspacecloud.com/v2.0/tokens";

            } else if (serverType.equals("openstackobjectstorageswift1_hpcloudobjectstorage1")) {
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=35357;
                remoteAccount._dest_host="region-a.geo-1.identity.hpcloudsvc.com/v2.0/tokens";

            } else if (serverType.equals("openstackobjectstorageswift1_internapagilefiles1")) {
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=443;
                remoteAccount._dest_host="auth.storage.santa-clara.internapcloud.net/auth/v1.0";

            } else if (serverType.equals("openstackobjectstorageswift1_cloudcaobjectstorage1")) {
                // This type alone starts with SSL verification off; the Advanced tab shows the
                // flag as a checkbox built from this value.
                remoteAccount._connection_enablesslverification1=false;
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=443;
                remoteAccount._dest_host="objects.east-1.cloud.ca";

            } else if (serverType.equals("openstackobjectstorageswift1_softlayerobjectstorage1")) {
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=443;
                remoteAccount._dest_host="ams01.objectstorage.softlayer.net/auth/v1.0";

            } else if (serverType.equals("openstackobjectstorageswift1_memstore1")) {
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=443;
                remoteAccount._dest_host="auth.storage.memset.com/v1.0";

            } else if (serverType.equals("openstackobjectstorageswift1_entercloudsuite1")) {
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=5000;
                remoteAccount._dest_host="api.entercloudsuite.com/v2.0/tokens";

            } else if (serverType.equals("openstackobjectstorageswift1_oraclestoragecloudservice1")) {
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=443;
                remoteAccount._dest_host="storage.us2.oraclecloud.com/auth/v1.0";

            } else if (serverType.equals("openstackobjectstorageswift1_evaultlts21")) {
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=443;
                remoteAccount._dest_host="auth.lts2.evault.com";

            } else if (serverType.equals("openstackobjectstorageswift1_oktawavecloudstorage1")) {
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=443;
                remoteAccount._dest_host="ocs-pl.oktawave.com/auth/v1.0/";

            } else if (serverType.equals("openstackobjectstorageswift1_clodoru1")) {
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=443;
                remoteAccount._dest_host="api.clodo.ru";

            } else if (serverType.equals("openstackobjectstorageswift1_greench1")) {
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=443;
                remoteAccount._dest_host="api.flexcloud.green.ch/api/keystone/v2.0/tokens";

            } else if (serverType.equals("openstackobjectstorageswift1_internapagilecloud1")) {
                remoteAccount._connection_protocol1="https";
                remoteAccount._dest_port1=443;
                remoteAccount._dest_host="auth.storage.santa-clara.internapcloud.net/auth/v1.0";

            }
        }

        if (saveSettings==null)
            saveSettings = new DataSaveSettings();

        // Types unknown to AccountIcons keep the default title and the action bar's existing icon.
        if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
            DataRemoteAccountsTypes tmp = AccountIcons.getAccountTypes(this).get(serverType);
            serverName = tmp._remoteaccount_name1;

            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this,tmp._remoteaccount_type1));
        }

        // The statics are reset on every onCreate so values from a previously opened type do not
        // carry over; the default is no protocol choice with Email/Password labels.
        allowedProtocols="";
        usernameLabel="Email";
        passwordLabel="Password";

        // Only three branches set allowedProtocols, so only those types get a protocol picker;
        // every other type saves the account's stored protocol.
        if (serverType.equals("openstackobjectstorageswift1_rackspacecloudfiles1")) {
            usernameLabel="Username";
            passwordLabel="API Key";

        } else if (serverType.equals("openstackobjectstorageswift1_hpcloudobjectstorage1")) {
            usernameLabel="Tenant ID:Account Username";
            passwordLabel="Secret Key";

        } else if (serverType.equals("openstackobjectstorageswift1_internapagilefiles1")) {
            usernameLabel="Client Login";
            passwordLabel="Password";

        } else if (serverType.equals("openstackobjectstorageswift1_cloudcaobjectstorage1")) {
            usernameLabel="Account Name";
            passwordLabel="API Key";

        } else if (serverType.equals("openstackobjectstorageswift1_softlayerobjectstorage1")) {
            usernameLabel="Username";
            passwordLabel="API Key";
            allowedProtocols=";http;https;";

        } else if (serverType.equals("openstackobjectstorageswift1_memstore1")) {
            usernameLabel="Memstore Name.admin";
            passwordLabel="Memstore API Key";

        } else if (serverType.equals("openstackobjectstorageswift1_entercloudsuite1")) {
            usernameLabel="Tenant ID:Email";
            passwordLabel="Password";

        } else if (serverType.equals("openstackobjectstorageswift1_oraclestoragecloudservice1")) {
            usernameLabel="ServiceName-IdentityDomain:Username";
            passwordLabel="Oracle Cloud Password";

        } else if (serverType.equals("openstackobjectstorageswift1_evaultlts21")) {
            usernameLabel="Email";
            passwordLabel="Password";

        } else if (serverType.equals("openstackobjectstorageswift1_oktawavecloudstorage1")) {
            usernameLabel="Login";
            passwordLabel="Password";
            allowedProtocols=";http;https;";

        } else if (serverType.equals("openstackobjectstorageswift1_clodoru1")) {
            usernameLabel="Storage";
            passwordLabel="Password";
            allowedProtocols=";http;https;";

        } else if (serverType.equals("openstackobjectstorageswift1_greench1")) {
            usernameLabel="Username";
            passwordLabel="Password";

        } else if (serverType.equals("openstackobjectstorageswift1_internapagilecloud1")) {
            usernameLabel="Username";
            passwordLabel="Password";

        }

        // Navigation mode 2 is ActionBar.NAVIGATION_MODE_TABS, giving the tab bar that
        // ActionBarPagerAdapter fills below.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this)+serverName);
        getSupportActionBar().setNavigationMode(2);
        setSupportProgressBarIndeterminateVisibility(false);

        // The id is the same one passed to AppUtils.getFragmentTag to find the tab fragments
        // later; the offscreen limit keeps both tab fragments and their views alive so the tab not
        // on screen can still be validated and read.
        pager = new ViewPager(this);
        pager.setId(com.seldetra.synchronizeultimate.R.id.pager);
        pager.setOffscreenPageLimit(20);

        setContentView(pager);

        pagerAdapter = new ActionBarPagerAdapter(this, pager);

        // One bundle is shared by both tabs; the General tab reads the account, list and settings
        // from it, the Advanced tab only the account.
        Bundle bundle = new Bundle();
        bundle.putSerializable("_serverfullname",serverName);
        bundle.putSerializable("_servertype",serverType);
        bundle.putSerializable("_DataRemoteaccounts",remoteAccount);
        bundle.putSerializable("_DataRemoteaccounts_Array",remoteAccountsList);
        bundle.putSerializable("_DataSaveSettings",saveSettings);

        // Tab order is fixed: General at position 0 and Advanced at position 1, matching the
        // indexes used in every fragment lookup.
        pagerAdapter.addTab(getSupportActionBar().newTab()
                        .setText("General"),
                GeneralTabFragment.class, bundle);
        pagerAdapter.addTab(getSupportActionBar().newTab()
                        .setText("Advanced"),
                AdvancedTabFragment.class, bundle);

        // Reselects the tab saved in onSaveInstanceState; an invalid index or any other failure is
        // ignored and the default tab stays.
        if (savedInstanceState != null) {
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception ignored) {}
        }

    }

    ViewPager pager;
    ActionBarPagerAdapter pagerAdapter;

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Item ids 1 and 2 are dispatched in onOptionsItemSelected; the show-as-action value 5
        // combines SHOW_AS_ACTION_IF_ROOM (1) and SHOW_AS_ACTION_WITH_TEXT (4).
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(com.seldetra.synchronizeultimate.R.drawable.ic_action_save_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(com.seldetra.synchronizeultimate.R.drawable.ic_action_about_dark), 5);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow behaves exactly like the back key.
        if (item.getItemId()==android.R.id.home) {
            //if nothing changed just close, if changed ask to save.
            confirmAndClose();

        } else if (item.getItemId()==1) {
            //save

            if (hasValidationError())
                return true;

            // Reached only when both tabs pass validation; saveAccount closes the screen on
            // success.
            saveAccount();

        } else if (item.getItemId()==2) {
            //test

            if (hasValidationError())
                return true;

            // Testing neither saves nor closes the screen.
            testConnection();

        }  else
            return super.onOptionsItemSelected(item);

        // Returning true marks the item as handled so the framework does not process it further.
        return true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the activity fields as they stand, not the tab inputs, so a recreated activity
        // builds its tabs from the same account it started with.
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putString("_servertype",serverType);
            outState.putSerializable("_DataRemoteaccounts",remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array",remoteAccountsList);
            outState.putSerializable("_DataSaveSettings",saveSettings);
        } catch (Exception ignored) {}
        super.onSaveInstanceState(outState);
    }


    /**
     * Returns true when there is an error, not when the input is valid. The General tab is checked
     * first and only then the Advanced tab, and each validate shows its own alert, so at most one
     * alert appears. A missing fragment raises an exception that is reported here and also blocks
     * save and test.
     */
    public boolean hasValidationError() {
        try {
            GeneralTabFragment mFragmentA = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(com.seldetra.synchronizeultimate.R.id.pager, 0));
            AdvancedTabFragment mFragmentB = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(com.seldetra.synchronizeultimate.R.id.pager, 1));

            if (mFragmentA.validate()) {
                return true;
            }

            if (mFragmentB.validate()) {
                return true;
            }
        } catch (Exception e) {
            AppUtils.showAlert(this,"Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Any exception, such as a missing fragment, counts as no changes, which lets confirmAndClose
     * close without asking.
     */
    public boolean hasUnsavedChanges() {

        try {
            GeneralTabFragment mFragmentA = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(com.seldetra.synchronizeultimate.R.id.pager, 0));
            AdvancedTabFragment mFragmentB = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(com.seldetra.synchronizeultimate.R.id.pager, 1));

            if (mFragmentA.hasChanges())
                return true;

            if (mFragmentB.hasChanges())
                return true;

        } catch (Exception ignored) {
        }

        return false;
    }

    /**
     * Fills the account from the General tab and then the Advanced tab; each fillAccount writes
     * into the object it is given and returns it, so both tabs' inputs end up on remoteAccount.
     */
    public void saveAccount() {
        try {
            GeneralTabFragment mFragmentA = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(com.seldetra.synchronizeultimate.R.id.pager, 0));
            AdvancedTabFragment mFragmentB = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(com.seldetra.synchronizeultimate.R.id.pager, 1));

            DataRemoteaccounts fill = remoteAccount;
            fill = mFragmentA.fillAccount(fill);
            remoteAccount = fill;
            DataRemoteaccounts fill2 = remoteAccount;
            fill2 = mFragmentB.fillAccount(fill2);
            remoteAccount = fill2;

            // The creation time is set only once: an unset value below 1 becomes the current time
            // in milliseconds, while an existing timestamp is kept. The edited time is refreshed
            // on every save.
            if (remoteAccount.statistics_created<1)
                remoteAccount.statistics_created=new Date().getTime();
            remoteAccount.statistics_edited=new Date().getTime();

            // setResult is called before finish so the caller receives the account and type.
            Intent resIntent = new Intent();
            resIntent.putExtra("_DataRemoteaccounts", remoteAccount);
            resIntent.putExtra("_servertype",serverType);
            setResult(RESULT_OK, resIntent);
            finish();
        } catch (Exception e) {
            // On failure the screen stays open with an alert and no result is set.
            AppUtils.showAlert(this,"Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * A fresh account is filled so that a test never changes remoteAccount; only the type and
     * unique id are carried over, and every other field comes from the tabs or from
     * DataRemoteaccounts defaults.
     */
    public void testConnection() {
        DataRemoteaccounts copyRemoteAccount = new DataRemoteaccounts();

        // Lookup or fill errors are ignored, and the test below still runs with whatever was
        // filled up to that point.
        try {

            copyRemoteAccount.general_remoteaccounttype=serverType;
            copyRemoteAccount.general_uniqueid=remoteAccount.general_uniqueid;

            GeneralTabFragment mFragmentA = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(com.seldetra.synchronizeultimate.R.id.pager, 0));
            AdvancedTabFragment mFragmentB = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(com.seldetra.synchronizeultimate.R.id.pager, 1));


            copyRemoteAccount = mFragmentA.fillAccount(copyRemoteAccount);
            copyRemoteAccount = mFragmentB.fillAccount(copyRemoteAccount);

        } catch (Exception ignored) {
        }

        RemoteAccountTester.testConnection(viewRemoteaccountOpenStackSwiftSimple.this, saveSettings, copyRemoteAccount);

    }

    /**
     * Without edits the screen closes at once with RESULT_CANCELED. With edits a dialog asks
     * first: Save closes only when validation passes and saveAccount succeeds, Disregard closes
     * with RESULT_CANCELED, and cancelling the dialog leaves the screen open.
     */
    public void confirmAndClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("Save").setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!hasValidationError()) {
                                saveAccount();
                            }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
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


    /* ############### GENERAL ############### */
    public static class GeneralTabFragment extends Fragment {

        /**
         * The General tab holds the name, the optional protocol and endpoint pickers, and the
         * login fields. Its views are created in onCreateView and read by fillAccount, validate
         * and hasChanges, so those must run after the view exists.
         */
        ViewFactory layoutBuilder = new ViewFactory();

        //bundle data
        DataRemoteaccounts remoteAccount = null;
        ArrayList<DataRemoteaccounts> remoteAccounts = null;
        DataSaveSettings saveSettings = null;

        EditText nameField;

        /**
         * protocolLabels and protocolValues are parallel: the spinner position indexes both, so
         * entry i's label and value belong together.
         */
        Spinner protocolSpinner;
        String[]  protocolLabels;
        String[] protocolValues;

        /**
         * Parallel like the protocol arrays; both stay empty for types without an endpoint list.
         */
        Spinner endpointSpinner;
        String[]  endpointLabels;
        String[] endpointValues;

        /**
         * Writes the tab's inputs into the given account and returns it. The bundled account
         * (this.remoteAccount) supplies the values for hidden pickers and for a port that cannot
         * be parsed: port text "8080" gives 8080, while "abc" keeps the stored port such as 443.
         * Any exception stops filling and returns the account as filled so far.
         */
        public DataRemoteaccounts fillAccount(DataRemoteaccounts remoteAccount) {
            try {
                int fillPort=this.remoteAccount._dest_port1;
                try { fillPort=Integer.parseInt(portField.getText().toString().trim()); } catch (Exception ignored) {}

                remoteAccount.general_name=nameField.getText().toString().trim();

                // isShown is false when the spinner was never added to the layout (fewer than two
                // protocols), so the stored protocol is kept instead of indexing an empty array.
                if (protocolSpinner.isShown())
                    remoteAccount._connection_protocol1=protocolValues[protocolSpinner.getSelectedItemPosition()];
                else
                    remoteAccount._connection_protocol1=this.remoteAccount._connection_protocol1;

                // The endpoint spinner is only added when its list has entries, so hidden means
                // the stored host is kept.
                if (endpointSpinner.isShown())
                    remoteAccount._dest_host=endpointValues[endpointSpinner.getSelectedItemPosition()];
                else
                    remoteAccount._dest_host=this.remoteAccount._dest_host;
                remoteAccount._dest_port1=fillPort;

                // Both login values are trimmed, so leading and trailing spaces are never saved.
                remoteAccount._login_username=usernameField.getText().toString().trim();
                remoteAccount._login_password=passwordField.getText().toString().trim();

            } catch (Exception ignored) {
            }
            return remoteAccount;
        }

        EditText portField;
        EditText usernameField;
        EditText passwordField;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Arguments come from the bundle built by the activity; any that are null or fail to
            // cast are replaced below with empty objects so onCreateView can read their fields.
            super.onCreate(savedInstanceState);

            try {
                if ((this.getArguments() != null)) {
                    this.getArguments().getString("_serverfullname");
                    this.getArguments().getString("_servertype");
                    remoteAccount = (DataRemoteaccounts)this.getArguments().getSerializable("_DataRemoteaccounts");
                    remoteAccounts = (ArrayList<DataRemoteaccounts>) this.getArguments().getSerializable("_DataRemoteaccounts_Array");
                    saveSettings = (DataSaveSettings)this.getArguments().getSerializable("_DataSaveSettings");
                }
            } catch (Exception ignored) {
            }


            if (remoteAccount==null) {
                remoteAccount = new DataRemoteaccounts();
            }
            if (saveSettings==null) {
                saveSettings = new DataSaveSettings();
            }
            if (remoteAccounts==null) {
                remoteAccounts = new ArrayList<DataRemoteaccounts>();
            }
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout top = layoutBuilder.createLinearLayout(getActivity());

            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout tab = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(tab);
            top.addView(scrollView);

            tab.setPadding(AppUtils.dpToPx(getActivity(), 10),0,AppUtils.dpToPx(getActivity(), 10),0);

            /* ############### GENERAL ############### */
            tab.addView(layoutBuilder.createHeader(getActivity(), "Name"));
            // Starts with the stored name; hasChanges later compares the trimmed text against it.
            nameField = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
            tab.addView(nameField);

            //set protocol
            protocolSpinner = new Spinner(getActivity());

            //get protocols
            ArrayList<String> protocolLabels1 = new ArrayList<String>();
            ArrayList<String> protocolValues1 = new ArrayList<String>();
            // Tokens are matched with their delimiters, so ";http;https;" adds HTTP then HTTPS and
            // "" leaves both arrays empty.
            if (allowedProtocols.contains(";http;")) {
                protocolLabels1.add("HTTP");
                protocolValues1.add("http");
            }
            if (allowedProtocols.contains(";https;")) {
                protocolLabels1.add("HTTPS");
                protocolValues1.add("https");
            }
            protocolLabels = protocolLabels1.toArray(new String[0]);
            protocolValues = protocolValues1.toArray(new String[0]);

            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, protocolLabels);

            // Drop down layout style - list view with radio button
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            protocolSpinner.setAdapter(dataAdapter1);

            // Preselects the stored protocol; if nothing matches, the spinner stays on its first
            // entry.
            for (int i=0; i<protocolValues.length; i++)
                if (protocolValues[i].equals(remoteAccount._connection_protocol1))
                    protocolSpinner.setSelection(i);

            // Switching protocol swaps the port only when it holds the other protocol's default:
            // choosing https while the port reads "80" sets "443", choosing http while it reads
            // "443" sets "80", and a custom port such as "8080" is left unchanged.
            protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (portField!=null) {
                            if (protocolValues[position].equals("https") && portField.getText().toString().equals("80")) {
                                portField.setText("443");
                            } else if (protocolValues[position].equals("http") && portField.getText().toString().equals("443")) {
                                portField.setText("80");
                            }
                        }
                    } catch (Exception ignored) {}
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            // The picker is shown only when there is a real choice; with zero or one entry it
            // stays out of the layout and fillAccount keeps the stored protocol.
            if (protocolLabels.length>1) {
                tab.addView(layoutBuilder.createSpacer(getActivity()));
                tab.addView(layoutBuilder.createHeader(getActivity(), "Connection"));

                tab.addView(layoutBuilder.createSpacer(getActivity()));
                tab.addView(layoutBuilder.createLabel(getActivity(), "Protocol"));
                tab.addView(protocolSpinner);
            }

            //set endpoint
            endpointSpinner = new Spinner(getActivity());

            //get endpoints
            ArrayList<String> endpointLabels1 = new ArrayList<String>();
            ArrayList<String> endpointValues1 = new ArrayList<String>();
            // The endpoint list is keyed by the account's stored type. Four types get choices;
            // every other type gets an empty list, no picker, and keeps its stored host.
            if (remoteAccount.general_remoteaccounttype.equals("openstackobjectstorageswift1_rackspacecloudfiles1")) {
                endpointLabels1.add("Rackspace US");
                endpointValues1.add("identity.api.rackspacecloud.com/v2.0/tokens");
                endpointLabels1.add("Rackspace UK");
                endpointValues1.add("lon.identity.api.rackspacecloud.com/v2.0/tokens");
            } else if (remoteAccount.general_remoteaccounttype.equals("openstackobjectstorageswift1_hpcloudobjectstorage1")) {
                endpointLabels1.add("Region A");
                endpointValues1.add("region-a.geo-1.identity.hpcloudsvc.com/v2.0/tokens");
                endpointLabels1.add("Region B");
                endpointValues1.add("region-b.geo-1.identity.hpcloudsvc.com/v2.0/tokens");
            } else if (remoteAccount.general_remoteaccounttype.equals("openstackobjectstorageswift1_softlayerobjectstorage1")) {
                endpointLabels1.add("Amsterdam");
                endpointValues1.add("ams01.objectstorage.softlayer.net/auth/v1.0");
                endpointLabels1.add("Amsterdam Private Network");
                endpointValues1.add("ams01.objectstorage.service.networklayer.com/auth/v1.0");
                endpointLabels1.add("Dallas");
                endpointValues1.add("dal05.objectstorage.softlayer.net/auth/v1.0");
                endpointLabels1.add("Dallas Private Network");
                endpointValues1.add("dal05.objectstorage.service.networklayer.com/auth/v1.0");
                endpointLabels1.add("Singapore");
                endpointValues1.add("sng01.objectstorage.softlayer.net/auth/v1.0");
                endpointLabels1.add("Singapore Private Network");
                endpointValues1.add("sng01.objectstorage.service.networklayer.com/auth/v1.0");
            } else if (remoteAccount.general_remoteaccounttype.equals("openstackobjectstorageswift1_memstore1")) {
                endpointLabels1.add("1.0");
                endpointValues1.add("auth.storage.memset.com/v1.0");
                endpointLabels1.add("Keystone");
                endpointValues1.add("auth.storage.memset.com/v2.0/tokens");
            }
            endpointLabels = endpointLabels1.toArray(new String[0]);
            endpointValues = endpointValues1.toArray(new String[0]);

            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, endpointLabels);

            // Drop down layout style - list view with radio button
            dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            endpointSpinner.setAdapter(dataAdapter2);

            // Preselects the stored host; a stored host that matches no entry leaves position 0
            // selected, and because the picker is shown, fillAccount then writes that first
            // endpoint.
            for (int i=0; i<endpointValues.length; i++)
                if (endpointValues[i].equals(remoteAccount._dest_host))
                    endpointSpinner.setSelection(i);

            if (endpointLabels1.size()>0) {
                // The Connection header is added here only when the protocol block did not add it,
                // so it appears at most once.
                if (protocolLabels.length<=1) {
                    tab.addView(layoutBuilder.createSpacer(getActivity()));
                    tab.addView(layoutBuilder.createHeader(getActivity(), "Connection"));
                }

                tab.addView(layoutBuilder.createSpacer(getActivity()));
                tab.addView(layoutBuilder.createLabel(getActivity(), "Endpoint"));
                tab.addView(endpointSpinner);
            }

            // the port field is created but not shown
            portField = layoutBuilder.createNumberEditText(getActivity(), remoteAccount._dest_port1, 1,999999);

            tab.addView(layoutBuilder.createSpacer(getActivity()));
            tab.addView(layoutBuilder.createHeader(getActivity(), "Login"));

            tab.addView(layoutBuilder.createSpacer(getActivity()));
            // The label texts are the statics set by the activity for the current server type.
            tab.addView(layoutBuilder.createLabel(getActivity(), usernameLabel));
            usernameField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_username);
            tab.addView(usernameField);

            tab.addView(layoutBuilder.createSpacer(getActivity()));
            tab.addView(layoutBuilder.createLabel(getActivity(), passwordLabel));
            passwordField = layoutBuilder.createEditText(getActivity(), remoteAccount._login_password);
            // Combining the text class with the password variation masks the typed characters.
            passwordField.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);
            tab.addView(passwordField);

            return top;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Returns true on the first failing check after showing its alert, in the order name,
         * empty port, port at or below zero, username, password. The port is parsed untrimmed and
         * falls back to the stored port: "0" is rejected, while " 21" fails to parse and is judged
         * by the stored port instead.
         */
        public boolean validate() {
            try {
                int getPort = remoteAccount._dest_port1;
                try { getPort=Integer.parseInt(portField.getText().toString()); } catch (Exception ignored) {}

                if (nameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error","You need to enter a valid name on the 'General' tab.");
                    return true;
                } else if (portField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error","You need to enter a valid http port on the 'General' tab.");
                    return true;
                } else if (getPort<=0) {
                    AppUtils.showAlert(getActivity(), "Error","You need to enter a valid http port on the 'General' tab.");
                    return true;
                } else if (usernameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error","You need to enter a valid username on the 'General' tab.");
                    return true;
                } else if (passwordField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error","You need to enter a valid password on the 'General' tab.");
                    return true;
                }
                return false;
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error","An error occured during the validation of the 'General' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * Compares each input with the bundled account and returns true at the first difference.
         * Because the port falls back to the stored value, unparsable port text counts as
         * unchanged. Any exception reports no changes.
         */
        public boolean hasChanges() {
            try {
                int getPort = remoteAccount._dest_port1;
                try { getPort=Integer.parseInt(portField.getText().toString().trim()); } catch (Exception ignored) {}

                if (!nameField.getText().toString().trim().equals(remoteAccount.general_name)) {
                    return true;
                } else if (protocolSpinner.isShown() && !protocolValues[protocolSpinner.getSelectedItemPosition()].equals(remoteAccount._connection_protocol1)) {
                    return true;
                } else if (endpointSpinner.isShown() && !endpointValues[endpointSpinner.getSelectedItemPosition()].equals(remoteAccount._dest_host)) {
                    return true;
                } else if (getPort!=remoteAccount._dest_port1) {
                    return true;
                } else if (!usernameField.getText().toString().trim().equals(remoteAccount._login_username)) {
                    return true;
                } else if (!passwordField.getText().toString().trim().equals(remoteAccount._login_password)) {
                    return true;
                }
            } catch (Exception ignored) {}
            return false;
        }

    }




    /* ############### ADVANCED ############### */
    public static class AdvancedTabFragment extends Fragment {

        /**
         * The Advanced tab holds the context, charset, connection flags, timeouts and start
         * folder, each initialised from the bundled account and read back by fillAccount, validate
         * and hasChanges.
         */
        ViewFactory layoutBuilder = new ViewFactory();

        //bundle data
        DataRemoteaccounts remoteAccount = null;

        /**
         * Parallel arrays over the available charsets, with index 0 meaning automatic (label
         * "Automatic", value "").
         */
        Spinner charsetSpinner;
        String[]  charsetLabels;
        String[] charsetValues;

        CheckBox keepAliveCheck;
        CheckBox followRedirectsCheck;
        CheckBox sslVerificationCheck;

        EditText connectTimeoutField;
        EditText readTimeoutField;

        EditText startFolderField;

        EditText contextField;

        /**
         * Timeouts are parsed as integers and turned back into strings, so " 0300 " is stored as
         * "300". Empty or unparsable text keeps the stored string, so clearing the field does not
         * clear the timeout.
         */
        public DataRemoteaccounts fillAccount(DataRemoteaccounts remoteAccount) {
            try {
                String fillCTimeout=this.remoteAccount._connection_timeout1_string;
                try { fillCTimeout=Integer.parseInt(connectTimeoutField.getText().toString().trim())+""; } catch (Exception ignored) {}

                String fillRTimeout=this.remoteAccount._connection_readtimeout1_string;
                try { fillRTimeout=Integer.parseInt(readTimeoutField.getText().toString().trim())+""; } catch (Exception ignored) {}

                    // Position 0 stores "" for automatic; other positions store the charset's
                    // canonical name.
                    remoteAccount._charset_name=charsetValues[charsetSpinner.getSelectedItemPosition()];

                    remoteAccount._connection_keepalive1=keepAliveCheck.isChecked();
                    remoteAccount._connection_followredirects1=followRedirectsCheck.isChecked();
                    remoteAccount._connection_enablesslverification1=sslVerificationCheck.isChecked();

                    remoteAccount._connection_timeout1_string=fillCTimeout;
                    remoteAccount._connection_readtimeout1_string=fillRTimeout;

                    remoteAccount._dest_startfolder = startFolderField.getText().toString().trim();

                    remoteAccount._dest_context = contextField.getText().toString().trim();

            } catch (Exception ignored) {
            }
            return remoteAccount;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Only the account is read from the shared bundle; a missing or failed one is replaced
            // by a new account so onCreateView can read its fields.
            try {
                if (this.getArguments() != null) {
                    remoteAccount = (DataRemoteaccounts) this.getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception ignored) {
            }

            if (remoteAccount==null) {
                remoteAccount = new DataRemoteaccounts();
            }

        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {


            LinearLayout top = layoutBuilder.createLinearLayout(getActivity());

            ScrollView scrollView = layoutBuilder.createScrollView(getActivity());
            LinearLayout tab = layoutBuilder.createLinearLayout(getActivity());
            scrollView.addView(tab);
            top.addView(scrollView);

            // 10dp of horizontal padding with none at the top or bottom, the same as on the
            // General tab.
            int padding5leftv = AppUtils.dpToPx(getActivity(), 10);
            int padding5topv = 0;
            int padding5rightv = AppUtils.dpToPx(getActivity(), 10);
            int padding5bottomv = 0;
            tab.setPadding(padding5leftv, padding5topv, padding5rightv, padding5bottomv);

            /* ############### GENERAL ############### */

            tab.addView(layoutBuilder.createHeader(getActivity(), "Context"));
            contextField = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_context);
            tab.addView(contextField);

            /* ############### CHARSET ############### */
            tab.addView(layoutBuilder.createSpacer(getActivity()));
            tab.addView(layoutBuilder.createHeader(getActivity(), "Charset"));

            charsetSpinner = new Spinner(getActivity());

                ArrayList<String> charsetLabels1 = new ArrayList<String>();

                // availableCharsets is sorted by name; a leading "" slot is added so index 0 can
                // mean automatic and real names start at index 1.
                SortedMap<String, Charset> allcharsets = Charset.availableCharsets();
                charsetLabels1.add("");
                for (String key : allcharsets.keySet())
                    charsetLabels1.add(key);

                // toArray creates two separate arrays, so relabelling index 0 does not change its
                // value.
                charsetLabels = charsetLabels1.toArray(new String[0]);
                charsetValues = charsetLabels1.toArray(new String[0]);

                charsetLabels[0]="Automatic";
                charsetValues[0]="";

            // Creating adapter for spinner
            ArrayAdapter<String> dataAdapter1 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetLabels);

            // Drop down layout style - list view with radio button
            dataAdapter1.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

            // attaching data adapter to spinner
            charsetSpinner.setAdapter(dataAdapter1);

            // Preselects the stored charset; a stored "" matches index 0, and an unknown name also
            // leaves index 0 (automatic) selected.
            for (int i=0; i<charsetValues.length; i++)
                if (charsetValues[i].equals(remoteAccount._charset_name))
                    charsetSpinner.setSelection(i);

            tab.addView(charsetSpinner);

            /* ############### CONNECTION ############### */
            tab.addView(layoutBuilder.createSpacer(getActivity()));
            tab.addView(layoutBuilder.createHeader(getActivity(), "Connection"));

            // Each checkbox starts from the stored flag; hasChanges compares its checked state
            // with that flag.
            keepAliveCheck = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
            tab.addView(keepAliveCheck);

            followRedirectsCheck = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
            tab.addView(followRedirectsCheck);

            sslVerificationCheck = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
            tab.addView(sslVerificationCheck);

            tab.addView(layoutBuilder.createSpacer(getActivity()));
            tab.addView(layoutBuilder.createLabel(getActivity(), "Connect timeout (ms)"));
            // Timeouts are entered as free text; only fillAccount parses them into numbers.
            connectTimeoutField = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            tab.addView(connectTimeoutField);

            tab.addView(layoutBuilder.createSpacer(getActivity()));
            tab.addView(layoutBuilder.createLabel(getActivity(), "Read timeout (ms)"));
            readTimeoutField = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
            tab.addView(readTimeoutField);

            /* ############### OTHER ############### */

            tab.addView(layoutBuilder.createSpacer(getActivity()));
            tab.addView(layoutBuilder.createLabel(getActivity(), "Start folder"));
            startFolderField = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            tab.addView(startFolderField);

            return top;
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Only the start folder is checked, and it must begin and end with "/" after trimming: "/"
         * and "/backup/" pass, "" and "/backup" fail. Returns true on error after showing the
         * alert.
         */
        public boolean validate() {
            try {
                if (!(startFolderField.getText().toString().trim().startsWith("/") && startFolderField.getText().toString().trim().endsWith("/"))) {
                    AppUtils.showAlert(getActivity(), "Error","You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error","An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Compares the raw trimmed timeout text, so "0300" against a stored "300" counts as a
         * change even though fillAccount would save "300". Any exception reports no changes.
         */
        public boolean hasChanges() {
            try {
                    if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name)) {
                        return true;
                    } else if (keepAliveCheck.isChecked()!=remoteAccount._connection_keepalive1) {
                        return true;
                    } else if (followRedirectsCheck.isChecked()!=remoteAccount._connection_followredirects1) {
                        return true;
                    } else if (sslVerificationCheck.isChecked()!=remoteAccount._connection_enablesslverification1) {
                        return true;
                    } else if (!connectTimeoutField.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)) {
                        return true;
                    } else if (!readTimeoutField.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string)) {
                        return true;
                    } else if (!startFolderField.getText().toString().trim().equals(remoteAccount._dest_startfolder)) {
                        return true;
                    } else if (!contextField.getText().toString().trim().equals(remoteAccount._dest_context)) {
                        return true;
                    }
            } catch (Exception ignored) {}
            return false;
        }

    }


}
