/*
 * Edits one SFTP remote-account record in a two-tab screen and returns it to the calling activity
 * as a result. The activity takes the server type, account, account list and save settings from
 * intent extras or restored state. It fills defaults for a new account, picks login labels and an
 * authentication mode for the server type, then passes the account to both tab fragments through
 * one shared argument bundle. Each fragment keeps the account it was created with as a baseline
 * for change detection, and copies its form values onto a target account in applyFormTo. Save and
 * Test first validate both tabs, then merge General and then Advanced into one account; Back and
 * Up ask before discarding edits.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.SortedMap;

public class viewRemoteaccountSFTPSimple extends androidx.appcompat.app.AppCompatActivity {
    ViewPager viewPager;
    ActionBarPagerAdapter pagerAdapter;
    /**
     * The title falls back to "SFTP Client" when the server type has no registered account-type
     * entry; serverType is replaced in onCreate by extras or restored state.
     */
    String title = "SFTP Client", serverType = "sftp1";
    /**
     * Stays null until onCreate, which assigns an account from extras, restored state or a new
     * default one, so later methods can read it without null checks.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    /**
     * Only carried along: it goes into the fragments' arguments and the saved state, and no shown
     * code here reads its contents.
     */
    ArrayList<DataRemoteaccounts> remoteAccountsList = null;

    @Override
    public void onBackPressed() {
        // Back goes through the same unsaved-changes prompt as the Up button.
        closeWithConfirmation();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must run before super.onCreate and setContentView, because a window accepts feature
        // requests only before content is added. The indeterminate progress feature is what
        // setSupportProgressBarIndeterminateVisibility turns off further down.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        // The theme is applied before super.onCreate so the window is built with it.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);
        try {
            // Intent extras give the starting values. A failed cast or lookup is swallowed, so
            // fields keep their declared values or whatever was assigned before the failure.
            if (getIntent().getExtras() != null) {
                serverType = getIntent().getExtras().getString("_servertype");
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // After recreation the restored state overrides the extras. A missing key reads as null
        // here, and the null checks below replace it with a default.
        if (savedInstanceState != null) {
            try {
                serverType = savedInstanceState.getString("_servertype");
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }
        // A null type becomes "", which matches none of the preset branches, so a new account gets
        // only the generic defaults and the "both" authentication mode.
        if (serverType == null)
            serverType = "";
        if (remoteAccountsList == null)
            remoteAccountsList = new ArrayList<DataRemoteaccounts>();
        // Only a brand-new account gets defaults: port 22, automatic cipher, empty start folder,
        // password login on and key login off. The preset branches then add the server host.
        // Neither tab has an input for host or port, so these values reach the saved account only
        // because GeneralTabFragment.applyFormTo copies them from its baseline.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._dest_port1 = 22;
            remoteAccount._ssh_cipher_type = "auto";
            remoteAccount._dest_startfolder = "";
            remoteAccount._login_password_enabled = true;
            remoteAccount._login_key_enabled = false;

            if (serverType.equals("sftp1_4shared1")) {
                remoteAccount._dest_port1 = 22;
                remoteAccount._dest_host = "sftp.4shared.com";
            } else if (serverType.equals("sftp1_adrive1")) {
                remoteAccount._dest_port1 = 22;
                remoteAccount._dest_host = "sftp.adrive.com";
            } else if (serverType.equals("sftp1_livedrive1")) {
                remoteAccount._dest_port1 = 22;
                remoteAccount._dest_host = "sftp.livedrive.com";
            } else if (serverType.equals("sftp1_hidrive1")) {
                remoteAccount._dest_port1 = 22;
                remoteAccount._dest_host = "sftp.hidrive.strato.com";
            } else if (serverType.equals("sftp1_filesanywhere1")) {
                remoteAccount._dest_port1 = 22;
                remoteAccount._dest_host = "sftp.filesanywhere.com";
            } else if (serverType.equals("sftp1_drivepop1")) {
                remoteAccount._dest_port1 = 22;
                remoteAccount._dest_host = "sftp.livedrive.com";
            } else if (serverType.equals("sftp1_varsitycloud1")) {
                remoteAccount._dest_port1 = 22;
                remoteAccount._dest_host = "sftp.varsitycloud.co";
            } else if (serverType.equals("sftp1_mevvo1")) {
                remoteAccount._dest_port1 = 22;
                remoteAccount._dest_host = "sftp.mevvo.com";
            } else if (serverType.equals("sftp1_strongspace1")) {
                remoteAccount._dest_port1 = 22;
                // The host keeps the literal %username% token; nothing in this class substitutes
                // it.
                remoteAccount._dest_host = "%username%.strongspace.com";
            } else if (serverType.equals("sftp1_memstore1")) {
                remoteAccount._dest_port1 = 22;
                remoteAccount._dest_host = "sftp.storage.memset.com";
            } else if (serverType.equals("sftp1_ikeepincloud1")) {
                remoteAccount._dest_port1 = 22;
                remoteAccount._dest_host = "%username%.ikeepincloud.com";
            } else if (serverType.equals("sftp1_iozetalivedrive1")) {
                remoteAccount._dest_port1 = 22;
                remoteAccount._dest_host = "sftp.iozeta.com";
            }

        }
        if (saveSettings == null)
            saveSettings = new DataSaveSettings();

        // The title and action bar icon come from the registered entry for serverType. With no
        // entry, the default title stays and no icon is set.
        if (AccountIcons.getAccountTypes(this).get(serverType) != null) {
            DataRemoteAccountsTypes rTLAct = AccountIcons.getAccountTypes(this).get(serverType);
            title = rTLAct._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, rTLAct._remoteaccount_type1));
        }

        // Labels and mode are static so the fragments can read them in onCreateView, which is why
        // they must be assigned here before the pager creates the fragment views. Types not listed
        // keep the generic labels and "both", which shows both login checkboxes. The "password"
        // mode leaves every key control out of the General tab.
        authMode = "both";
        userLabel = "Username";
        passwordLabel = "Password";
        keyLabel = "Key";
        if (serverType.equals("sftp1_4shared1")) {
            userLabel = "Login";
            passwordLabel = "Password";
            authMode = "password";
        } else if (serverType.equals("sftp1_adrive1")) {
            userLabel = "Email";
            passwordLabel = "Password";
            authMode = "both";
        } else if (serverType.equals("sftp1_livedrive1")) {
            userLabel = "Email";
            passwordLabel = "Password";
            authMode = "password";
        } else if (serverType.equals("sftp1_hidrive1")) {
            authMode = "password";
        } else if (serverType.equals("sftp1_filesanywhere1")) {
            authMode = "password";
        } else if (serverType.equals("sftp1_drivepop1")) {
            userLabel = "Personal web-address";
            passwordLabel = "Password";
            authMode = "password";
        } else if (serverType.equals("sftp1_varsitycloud1")) {
            userLabel = "Email";
            passwordLabel = "Password";
            authMode = "password";
        } else if (serverType.equals("sftp1_mevvo1")) {
            userLabel = "Email address or personal web-address";
            passwordLabel = "Password";
            authMode = "password";
        } else if (serverType.equals("sftp1_strongspace1")) {
            userLabel = "Username / Email";
            passwordLabel = "Password";
            authMode = "password";
        } else if (serverType.equals("sftp1_memstore1")) {
            userLabel = "Username followed by a full-stop and the container username (example: myaccount1.admin)";
            passwordLabel = "Password";
            authMode = "password";
        } else if (serverType.equals("sftp1_ikeepincloud1")) {
            userLabel = "Login";
            passwordLabel = "Password";
            authMode = "password";
        } else if (serverType.equals("sftp1_iozetalivedrive1")) {
            userLabel = "Email";
            passwordLabel = "Password";
            authMode = "password";
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);
        // Mode 2 is the action bar's tab navigation, which the two tabs added below need, as does
        // getSelectedNavigationIndex in onSaveInstanceState.
        getSupportActionBar().setNavigationMode(2);
        setSupportProgressBarIndeterminateVisibility(false);

        // The pager is built in code. Its id R.id.pager is the same id passed to
        // AppUtils.getFragmentTag whenever the tab fragments are looked up.
        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // A limit of 20 is far above the two tabs, so both fragments stay alive while the user
        // switches tabs; validation, save, test and the close check all look up both of them.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
        this.pagerAdapter = new ActionBarPagerAdapter(
                this, viewPager);

        // Both tabs get this same bundle and read the account under the same key, so they start
        // from the same account data.
        Bundle defaultArguments = new Bundle();
        defaultArguments.putSerializable("_DataRemoteaccounts", remoteAccount);
        defaultArguments.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
        defaultArguments.putSerializable("_DataSaveSettings", saveSettings);

        // Create Actionbar Tabs
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        // The order of addTab fixes the positions the fragment lookups use: General is 0 and
        // Advanced is 1.
        pagerAdapter.addTab(generalTab, viewRemoteaccountSFTPSimple.GeneralTabFragment.class, defaultArguments);
        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        pagerAdapter.addTab(advancedTab, AdvancedFragment.class, defaultArguments);

        // The saved tab is restored only after both tabs exist. A missing key reads as 0, the
        // General tab, and any failure is swallowed.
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
        // Item ids 1 and 2 are the ones matched in onOptionsItemSelected for Save and Test.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and Test both stop when a tab reports a validation error; the validator has already
        // shown its alert by then.
        if (item.getItemId() == android.R.id.home)
            closeWithConfirmation();
        else if (item.getItemId() == 1) {
            if (hasValidationErrors() == true)
                return true;
            saveAndFinish();
        } else if (item.getItemId() == 2) {
            if (hasValidationErrors() == true)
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
            // Stores the tab index and the activity's own fields. Form edits reach remoteAccount
            // only in saveAndFinish, so unsaved edits are not part of what is written here.
            // Failures are swallowed so the superclass call still runs.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putString("_servertype", serverType);
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true when saving or testing must be blocked. General is checked before Advanced, so
     * at most one validation alert appears per attempt. If a fragment is missing, the lookup
     * yields null and the call throws, which also blocks and shows an error alert.
     */
    public boolean hasValidationErrors() {
        try {
            GeneralTabFragment f0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment f1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (f0.validate() == true)
                return true;
            if (f1.validate() == true)
                return true;
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Returns true if either tab's controls differ from the account that tab was created with. Any
     * exception, including a missing fragment, counts as no changes, so closing then goes ahead
     * without a prompt.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralTabFragment f0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment f1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (f0.hasChanges() == true)
                return true;
            if (f1.hasChanges() == true)
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Applies General and then Advanced onto the same account; the two tabs write different
     * fields.
     */
    public void saveAndFinish() {
        try {
            GeneralTabFragment f0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment f1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccount = f0.applyFormTo(remoteAccount);
            remoteAccount = f1.applyFormTo(remoteAccount);

            // A creation time below 1 is treated as not yet stamped and gets the current time in
            // milliseconds, for example 0 becomes now; an account that already has one keeps it.
            // The edit time is updated on every save.
            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();

            // The result carries the edited account and the server type back to the caller. Any
            // exception above shows an alert and leaves the activity open.
            Intent intent = new Intent();
            intent.putExtra("_DataRemoteaccounts", remoteAccount);
            intent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Builds a separate account, so a test run leaves remoteAccount unchanged. It copies the type
     * and unique id, then both forms. Exceptions while applying are swallowed and the test still
     * runs with whatever fields were set.
     */
    public void testConnection() {
        DataRemoteaccounts testAccount = new DataRemoteaccounts();
        try {
            testAccount.general_remoteaccounttype = serverType;
            testAccount.general_uniqueid = remoteAccount.general_uniqueid;
            GeneralTabFragment f0 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment f1 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            testAccount = f0.applyFormTo(testAccount);
            testAccount = f1.applyFormTo(testAccount);
        } catch (Exception e) {
        }

        // RemoteAccountTester receives the activity, the save settings and the assembled test
        // account.
        RemoteAccountTester.testConnection(this, saveSettings, testAccount);
    }

    public void closeWithConfirmation() {
        // The prompt appears only when a tab reports changes. Save re-validates, and an error
        // keeps the activity open with the alert shown. Disregard, and the no-changes branch,
        // finish with RESULT_CANCELED. Because the dialog is cancelable, dismissing it returns to
        // the editor.
        if (hasUnsavedChanges() == true) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            if (hasValidationErrors() == true)
                                return;
                            saveAndFinish();
                        }
                    }).setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            viewRemoteaccountSFTPSimple.this.setResult(RESULT_CANCELED, null);
                            viewRemoteaccountSFTPSimple.this.finish();
                        }
                    }).setCancelable(true)
                    .create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }

    /**
     * Static state shared by the activity and both fragment classes. onCreate reassigns it on
     * every creation, so the most recently created activity's values are the ones the fragments
     * read.
     */
    public static String userLabel = "", passwordLabel = "", keyLabel = "";
    public static String authMode = "";





    /**
     * Advanced tab: compression, strict host key checking, start folder, charset, client version
     * and proxy settings. The remoteAccount field is the baseline that hasChanges compares
     * against, and it supplies the options this tab has no control for.
     */
    public static class AdvancedFragment extends Fragment {

        ViewFactory vF = new ViewFactory();

        DataRemoteaccounts remoteAccount = null;

        EditText startFolderField;
        CheckBox compressionBox;
        CheckBox strictHostKeyBox;
        Spinner charsetSpinner;
        /**
         * Parallel arrays: the spinner shows charsetNames[i] and stores charsetValues[i] for the
         * same position i.
         */
        String[] charsetNames, charsetValues;
        EditText clientVersionField;
        Spinner proxyTypeSpinner;
        /**
         * Parallel arrays for the proxy spinner, matched by position like the charset arrays.
         */
        String[] proxyTypeNames, proxyTypeValues;
        EditText proxyHostField;
        EditText proxyPortField;
        CheckBox proxyAnonymousBox;
        EditText proxyUsernameField;
        EditText proxyPasswordField;
        /**
         * proxyLayout holds all proxy fields and contains proxyAuthLayout, so hiding proxyLayout
         * also hides the proxy credentials.
         */
        LinearLayout proxyLayout, proxyAuthLayout;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // An outer layout wraps a scroll view that holds the form column, so long forms can
            // scroll.
            LinearLayout baseLayout = vF.createVerticalLayout(getActivity());

            ScrollView scrollview = vF.createScrollView(getActivity());

            LinearLayout baseLayout2 = vF.createVerticalLayout(getActivity());
            scrollview.addView(baseLayout2);

            baseLayout.addView(scrollview);

            // 10 dp of side padding, converted to pixels for the current screen density.
            baseLayout2.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            // Both layouts are created before the listeners that toggle them are attached.
            proxyAuthLayout = vF.createVerticalLayout(getActivity());
            proxyLayout = vF.createVerticalLayout(getActivity());

            // connection
            baseLayout2.addView(vF.createSeparatorTextView(getActivity(), "Connection"));

            // Initial states come from remoteAccount, which onCreate has already set to a non-null
            // account because onCreate runs before onCreateView.
            compressionBox = vF.createCheckBox(getActivity(), "Enable compression", remoteAccount._compression_enabled);
            baseLayout2.addView(compressionBox);

            strictHostKeyBox = vF.createCheckBox(getActivity(), "Enable strict host key checking", remoteAccount._login_key_stricthostkeychecking);
            baseLayout2.addView(strictHostKeyBox);

            // startfolder
            baseLayout2.addView(vF.createSpacerTextView(getActivity()));
            baseLayout2.addView(vF.createTextView(getActivity(), "Start folder"));
            startFolderField = vF.createEditText(getActivity(), remoteAccount._dest_startfolder);
            baseLayout2.addView(startFolderField);

            // charset
            baseLayout2.addView(vF.createSpacerTextView(getActivity()));
            baseLayout2.addView(vF.createSeparatorTextView(getActivity(), "Charset"));
            charsetSpinner = new Spinner(getActivity());
            // The list starts with "" for automatic, followed by every charset name the runtime
            // reports, in the sorted key order of the SortedMap.
            List<String> list = new ArrayList<String>();
            SortedMap<String, Charset> charsetsF = Charset.availableCharsets();
            list.add("");
            for (Iterator<String> iter = charsetsF.keySet().iterator(); iter.hasNext(); ) {
                String element = iter.next();
                list.add(element);
            }
            // Both arrays start as copies of the same list and differ only at index 0, which shows
            // "Automatic" and stores "". For example, if the runtime reports two charsets, indexes
            // 1 and 2 show and store the same name.
            charsetNames = list.toArray(new String[0]);
            charsetValues = list.toArray(new String[0]);
            charsetNames[0] = "Automatic";
            charsetValues[0] = "";
            ArrayAdapter<String> dataAdapter2 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
            dataAdapter2.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(dataAdapter2);
            // Selects the entry whose value equals the saved name. If none matches, such as a null
            // name or a charset this device lacks, the spinner stays at position 0 and saving
            // would store "".
            for (int i = 0; i < charsetValues.length; i++) {
                if (charsetValues[i].equals(remoteAccount._charset_name)) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            }
            baseLayout2.addView(charsetSpinner);

            // client version
            baseLayout2.addView(vF.createSpacerTextView(getActivity()));
            baseLayout2.addView(vF.createSeparatorTextView(getActivity(), "Client version"));
            clientVersionField = vF.createEditText(getActivity(), remoteAccount._ssh_client_version);
            baseLayout2.addView(clientVersionField);

            // proxy
            baseLayout2.addView(vF.createSpacerTextView(getActivity()));
            baseLayout2.addView(vF.createSeparatorTextView(getActivity(), "Proxy"));
            proxyTypeSpinner = new Spinner(getActivity());
            proxyTypeNames = new String[]{"None", "HTTP Tunnel", "Socks v4", "Socks v5"};
            // "" means no proxy; the other entries line up with "HTTP Tunnel", "Socks v4" and
            // "Socks v5" by position.
            proxyTypeValues = new String[]{"", "httptunnel", "socks4", "socks5"};
            ArrayAdapter<String> dataAdapter3 = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, proxyTypeNames);
            dataAdapter3.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            proxyTypeSpinner.setAdapter(dataAdapter3);
            for (int i = 0; i < proxyTypeValues.length; i++) {
                if (proxyTypeValues[i].equals(remoteAccount._proxy_type)) {
                    proxyTypeSpinner.setSelection(i);
                    break;
                }
            }
            baseLayout2.addView(proxyTypeSpinner);
            // Keeps the proxy fields hidden whenever the selected type stores "".
            proxyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        if (proxyTypeValues[position].equals(""))
                            proxyLayout.setVisibility(LinearLayout.GONE);
                        else
                            proxyLayout.setVisibility(LinearLayout.VISIBLE);
                    } catch (Exception e) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            });

            proxyLayout.addView(vF.createSpacerTextView(getActivity()));
            proxyLayout.addView(vF.createTextView(getActivity(), "Host"));
            proxyHostField = vF.createEditText(getActivity(), remoteAccount._proxy_host);
            proxyLayout.addView(proxyHostField);

            proxyLayout.addView(vF.createSpacerTextView(getActivity()));
            proxyLayout.addView(vF.createTextView(getActivity(), "Port"));
            // The port field receives the saved proxy port and the bounds 0 and 999999.
            proxyPortField = vF.createIntEditText(getActivity(), remoteAccount._proxy_port, 0, 999999);
            proxyLayout.addView(proxyPortField);

            proxyAnonymousBox = vF.createCheckBox(getActivity(), "Enable anonymous login", remoteAccount._proxy_login_anonymous);
            proxyLayout.addView(proxyAnonymousBox);
            // Checking anonymous login hides the proxy username and password; unchecking shows
            // them.
            proxyAnonymousBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                    if (ischecked == true)
                        proxyAuthLayout.setVisibility(LinearLayout.GONE);
                    else
                        proxyAuthLayout.setVisibility(LinearLayout.VISIBLE);
                }
            });

            proxyAuthLayout.addView(vF.createSpacerTextView(getActivity()));
            proxyAuthLayout.addView(vF.createTextView(getActivity(), "Username"));
            proxyUsernameField = vF.createEditText(getActivity(), remoteAccount._proxy_username);
            proxyAuthLayout.addView(proxyUsernameField);

            proxyAuthLayout.addView(vF.createSpacerTextView(getActivity()));
            proxyAuthLayout.addView(vF.createTextView(getActivity(), "Password"));
            proxyPasswordField = vF.createEditText(getActivity(), remoteAccount._proxy_password);
            proxyPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            proxyAuthLayout.addView(proxyPasswordField);

            // The proxy block starts hidden and is shown only when the saved type is not "". It
            // must be added to the column before the auth block is nested inside it.
            proxyLayout.setVisibility(LinearLayout.GONE);
            baseLayout2.addView(proxyLayout);
            if (!remoteAccount._proxy_type.equals(""))
                proxyLayout.setVisibility(LinearLayout.VISIBLE);

            // The credentials start hidden and are shown unless the saved account uses anonymous
            // proxy login; since they sit inside proxyLayout, they are visible only when both
            // conditions allow it.
            proxyAuthLayout.setVisibility(LinearLayout.GONE);
            proxyLayout.addView(proxyAuthLayout);
            if (!remoteAccount._proxy_login_anonymous)
                proxyAuthLayout.setVisibility(LinearLayout.VISIBLE);

            return baseLayout;

        }

        /**
         * Writes this tab's values onto the given account and returns it. The parameter shadows
         * the field, so this.remoteAccount is the baseline and remoteAccount is the target.
         * Options with no control here (timeouts, keep-alive, cipher, forwarding, X11) are copied
         * from the baseline so they survive the save. A throw part way through leaves earlier
         * fields written and later ones untouched, and the target is still returned.
         */
        public DataRemoteaccounts applyFormTo(DataRemoteaccounts remoteAccount) {
            try {
                // The port falls back to the baseline when the text is not an integer: "" or "80a"
                // keeps the saved port, while " 8080 " becomes 8080 after trimming.
                int port = this.remoteAccount._proxy_port;
                try {
                    port = Integer.parseInt(proxyPortField.getText().toString().trim());
                } catch (Exception e) {
                }

                remoteAccount._login_key_stricthostkeychecking = strictHostKeyBox.isChecked();

                remoteAccount._compression_enabled = compressionBox.isChecked();
                remoteAccount._dest_startfolder = startFolderField.getText().toString().trim();
                remoteAccount._ssh_connect_timeout_string = this.remoteAccount._ssh_connect_timeout_string;
                remoteAccount._ssh_connection_timeout_string = this.remoteAccount._ssh_connection_timeout_string;
                remoteAccount._ssh_server_alivecountmax = this.remoteAccount._ssh_server_alivecountmax;
                remoteAccount._ssh_server_aliveinterval = this.remoteAccount._ssh_server_aliveinterval;
                // The stored charset and proxy type come from the value arrays at the spinner's
                // position, not from the text shown.
                remoteAccount._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
                remoteAccount._ssh_cipher_type = this.remoteAccount._ssh_cipher_type;
                remoteAccount._ssh_xforwarding_enable = this.remoteAccount._ssh_xforwarding_enable;
                remoteAccount._ssh_agentforwarding_enable = this.remoteAccount._ssh_agentforwarding_enable;
                remoteAccount._ssh_x11_enable = this.remoteAccount._ssh_x11_enable;
                remoteAccount._ssh_x11_host = this.remoteAccount._ssh_x11_host;
                remoteAccount._ssh_x11_port = this.remoteAccount._ssh_x11_port;
                remoteAccount._ssh_x11_cookie = this.remoteAccount._ssh_x11_cookie;
                remoteAccount._ssh_client_version = clientVersionField.getText().toString().trim();
                remoteAccount._proxy_type = proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()];
                remoteAccount._proxy_host = proxyHostField.getText().toString().trim();
                remoteAccount._proxy_port = port;
                remoteAccount._proxy_login_anonymous = proxyAnonymousBox.isChecked();
                remoteAccount._proxy_username = proxyUsernameField.getText().toString().trim();
                remoteAccount._proxy_password = proxyPasswordField.getText().toString().trim();
            } catch (Exception e) {
            }
            return remoteAccount;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Runs before onCreateView, so the account from the arguments is in place before the
            // form reads it. Without arguments, or on a failed cast, an empty account is used.
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null)
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e) {
            }
            if (remoteAccount == null)
                remoteAccount = new DataRemoteaccounts();
        }


        /**
         * Returns true when the tab is invalid, after showing an alert about the first failing
         * field. The proxy checks use isShown, so fields hidden by the "None" type or by anonymous
         * login are skipped.
         */
        public boolean validate() {
            try {
                if (proxyHostField.isShown() && proxyHostField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy host on the 'Advanced' tab.");
                    return true;
                }
                if (proxyPortField.isShown() && proxyPortField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy port on the 'Advanced' tab.");
                    return true;
                }
                if (proxyUsernameField.isShown() && proxyUsernameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy username on the 'Advanced' tab.");
                    return true;
                }
                if (proxyPasswordField.isShown() && proxyPasswordField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy password on the 'Advanced' tab.");
                    return true;
                }

                // An empty start folder is allowed. Otherwise it must start and end with "/": "/"
                // and "/backup/" pass, "/backup" fails.
                if (!startFolderField.getText().toString().trim().equals("") && (!startFolderField.getText().toString().trim().startsWith("/") || !startFolderField.getText().toString().trim().endsWith("/"))) {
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
         * Compares each control with the baseline. The port is parsed without trimming, and text
         * that does not parse counts as the baseline port, so clearing the port field alone does
         * not register as a change. Any exception reads as no changes.
         */
        public boolean hasChanges() {
            try {
                int port = remoteAccount._proxy_port;
                try {
                    port = Integer.parseInt(proxyPortField.getText().toString());
                } catch (Exception e) {
                }

                if ((strictHostKeyBox.isChecked() != remoteAccount._login_key_stricthostkeychecking) ||
                        (compressionBox.isChecked() != remoteAccount._compression_enabled) ||
                        !startFolderField.getText().toString().trim().equals(remoteAccount._dest_startfolder) ||
                        !charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name) ||
                        !clientVersionField.getText().toString().trim().equals(remoteAccount._ssh_client_version) ||
                        !proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._proxy_type) ||
                        !proxyHostField.getText().toString().trim().equals(remoteAccount._proxy_host) ||
                        port != remoteAccount._proxy_port ||
                        proxyAnonymousBox.isChecked() != remoteAccount._proxy_login_anonymous ||
                        !proxyUsernameField.getText().toString().trim().equals(remoteAccount._proxy_username) ||
                        !proxyPasswordField.getText().toString().trim().equals(remoteAccount._proxy_password)
                )
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

    }

    /**
     * General tab: account name, username, password login and key login. Which controls appear
     * depends on the static authMode and labels that the activity assigns before this view is
     * created.
     */
    public static class GeneralTabFragment extends Fragment {

        ViewFactory vF = new ViewFactory();
        PickerDialogs pD = new PickerDialogs();

        DataRemoteaccounts remoteAccount = null;

        EditText nameField;
        EditText usernameField;
        CheckBox passwordEnabledBox;
        EditText passwordField;
        CheckBox keyEnabledBox;
        /**
         * Key passphrase, private key location and public key location, all inside keyLayout.
         */
        EditText passphraseField, privateKeyField, publicKeyField;

        LinearLayout keyLayout;
        /**
         * Holds the open fallback file browser so an item click can dismiss it.
         */
        AlertDialog pickerDialog = null;
        /**
         * Request codes tell onActivityResult which key field the document picker was opened for.
         */
        final int privateKeyRequestCode = 12, publicKeyRequestCode = 13;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout baseLayout = vF.createVerticalLayout(getActivity());

            ScrollView scrollview = vF.createScrollView(getActivity());

            LinearLayout baseLayout2 = vF.createVerticalLayout(getActivity());
            scrollview.addView(baseLayout2);

            baseLayout.addView(scrollview);

            baseLayout2.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            keyLayout = vF.createVerticalLayout(getActivity());

            baseLayout2.addView(vF.createSeparatorTextView(getActivity(), "Name"));
            nameField = vF.createEditText(getActivity(), remoteAccount.general_name);
            baseLayout2.addView(nameField);

            // login
            baseLayout2.addView(vF.createSpacerTextView(getActivity()));
            baseLayout2.addView(vF.createSeparatorTextView(getActivity(), "Login"));

            baseLayout2.addView(vF.createSpacerTextView(getActivity()));
            // The label above the username box is the server-specific userLabel.
            baseLayout2.addView(vF.createTextView(getActivity(), userLabel));
            usernameField = vF.createEditText(getActivity(), remoteAccount._login_username);
            baseLayout2.addView(usernameField);

            // password
            if (!authMode.equals("key")) {
                baseLayout2.addView(vF.createSpacerTextView(getActivity()));
                baseLayout2.addView(vF.createTextView(getActivity(), passwordLabel));
            }
            // The checkbox is always created but added only in "both" mode. In "password" mode it
            // stays out of the layout, yet its checked state, taken from _login_password_enabled,
            // is still read by applyFormTo, validate and hasChanges. Its listener shows or hides
            // the password field.
            passwordEnabledBox = vF.createCheckBox(getActivity(), "Enable password login", remoteAccount._login_password_enabled);
            passwordEnabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                    if (ischecked == true)
                        passwordField.setVisibility(LinearLayout.VISIBLE);
                    else
                        passwordField.setVisibility(LinearLayout.GONE);
                }
            });
            if (authMode.equals("both"))
                baseLayout2.addView(passwordEnabledBox);

            // The password field is added unless the mode is "key", and starts hidden when the
            // saved account has password login off.
            passwordField = vF.createEditText(getActivity(), remoteAccount._login_password);
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            if (!authMode.equals("key"))
                baseLayout2.addView(passwordField);
            if (!remoteAccount._login_password_enabled)
                passwordField.setVisibility(LinearLayout.GONE);

            // key
            if (!authMode.equals("password")) {
                baseLayout2.addView(vF.createSpacerTextView(getActivity()));
                baseLayout2.addView(vF.createTextView(getActivity(), keyLabel));
            }
            // Key login follows the same pattern: the checkbox is added only in "both" mode, and
            // checking it shows keyLayout plus a reminder that the key is loaded from the stored
            // path when authenticating.
            keyEnabledBox = vF.createCheckBox(getActivity(), "Enable key login", remoteAccount._login_key_enabled);
            keyEnabledBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean ischecked) {
                    if (ischecked == true) {
                        keyLayout.setVisibility(LinearLayout.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Make sure you don't remove the key on your device. When we try to authenticate we will use the key and for that we will need to load the key from the path given.");
                    } else
                        keyLayout.setVisibility(LinearLayout.GONE);
                }
            });
            if (authMode.equals("both"))
                baseLayout2.addView(keyEnabledBox);

            keyLayout.addView(vF.createSpacerTextView(getActivity()));
            keyLayout.addView(vF.createTextView(getActivity(), "Key password"));
            passphraseField = vF.createEditText(getActivity(), remoteAccount._login_key_passphrase);
            passphraseField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            keyLayout.addView(passphraseField);

            keyLayout.addView(vF.createSpacerTextView(getActivity()));
            keyLayout.addView(vF.createTextView(getActivity(), "Private key location"));
            // Each key location row is inflated from a layout holding an edit text and a Browse
            // button. attachToRoot is false because the row is added to keyLayout rather than to
            // the container.
            View p1v = inflater.inflate(R.layout.part_edittextbutton1, container, false);
            this.privateKeyField = (EditText) p1v.findViewById(R.id.EditText01);
            this.privateKeyField.setText(remoteAccount._login_key_privatekeyloc);
            ((Button) p1v.findViewById(R.id.Button01)).setText("Browse");
            ((Button) p1v.findViewById(R.id.Button01)).setOnClickListener(new PrivateKeyBrowseListener());
            keyLayout.addView(p1v);

            keyLayout.addView(vF.createSpacerTextView(getActivity()));
            keyLayout.addView(vF.createTextView(getActivity(), "Public key location"));
            View p1v2 = inflater.inflate(R.layout.part_edittextbutton1, container, false);
            this.publicKeyField = (EditText) p1v2.findViewById(R.id.EditText01);
            this.publicKeyField.setText(remoteAccount._login_key_publickeyloc);
            ((Button) p1v2.findViewById(R.id.Button01)).setText("Browse");
            ((Button) p1v2.findViewById(R.id.Button01)).setOnClickListener(new PublicKeyBrowseListener());
            keyLayout.addView(p1v2);

            // keyLayout is attached unless the mode is "password", and starts hidden when the
            // saved account has key login off.
            if (!authMode.equals("password"))
                baseLayout2.addView(keyLayout);
            if (!remoteAccount._login_key_enabled)
                keyLayout.setVisibility(LinearLayout.GONE);

            return baseLayout;

        }

        /**
         * Writes this tab's values onto the given account and returns it. Host, port and the
         * anonymous flag have no control here and are copied from the baseline, which is how
         * preset hosts set by the activity end up in the saved account. A throw part way through
         * leaves the target partly updated.
         */
        public DataRemoteaccounts applyFormTo(DataRemoteaccounts remoteAccount) {
            try {
                remoteAccount.general_name = nameField.getText().toString().trim();

                remoteAccount._dest_host = this.remoteAccount._dest_host;
                remoteAccount._dest_port1 = this.remoteAccount._dest_port1;

                remoteAccount._login_anonymous = this.remoteAccount._login_anonymous;
                remoteAccount._login_username = usernameField.getText().toString().trim();
                remoteAccount._login_password_enabled = passwordEnabledBox.isChecked();
                remoteAccount._login_password = passwordField.getText().toString().trim();
                remoteAccount._login_key_enabled = keyEnabledBox.isChecked();
                remoteAccount._login_key_passphrase = passphraseField.getText().toString().trim();
                remoteAccount._login_key_privatekeyloc = privateKeyField.getText().toString().trim();
                remoteAccount._login_key_publickeyloc = publicKeyField.getText().toString().trim();

            } catch (Exception e) {
            }
            return remoteAccount;
        }


        /**
         * Picker results come back here because the browse listeners call the fragment's own
         * startActivityForResult. A cancel leaves the field unchanged; otherwise the picked
         * document URI is stored as text in the matching field.
         */
        @Override
        @SuppressLint("NewApi")
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode == privateKeyRequestCode) {
                if (resultCode == RESULT_CANCELED)
                    return;
                try {
                    Uri uri = data.getData();
                    // Taking persistable read permission keeps access to the document across
                    // restarts, which the stored URI string depends on. A result without data
                    // throws and ends in the error alert.
                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    privateKeyField.setText(uri.toString());
                    String selected = "data:" + uri.toString();
                } catch (Exception e) {
                    Log.e("onActivityResult", "err", e);
                    AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
                }
            }
            if (requestCode == publicKeyRequestCode) {
                if (resultCode == RESULT_CANCELED)
                    return;
                try {
                    Uri uri = data.getData();
                    // Same handling as the private key branch, for the public key field.
                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    publicKeyField.setText(uri.toString());
                    String selected = "data:" + uri.toString();
                } catch (Exception e) {
                    Log.e("onActivityResult", "err", e);
                    AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Reads the account from the arguments before onCreateView runs, with an empty account
            // as fallback.
            super.onCreate(savedInstanceState);
            PreferenceStore pS = new PreferenceStore(getActivity());

            try {
                if (getArguments() != null)
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e) {
            }
            if (remoteAccount == null)
                remoteAccount = new DataRemoteaccounts();
        }


        /**
         * Returns true when the tab is invalid. Checks run in order: name, username only while it
         * is shown, a private key path when key login is checked, then at least one login type.
         * For a new account in "password" mode the hidden key box is unchecked and the hidden
         * password box checked, so the last check passes. The public key path is never required.
         */
        public boolean validate() {
            try {
                if (nameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }
                if (usernameField.isShown() && usernameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
                    return true;
                }

                if (keyEnabledBox.isChecked() && privateKeyField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You did not select a valid private key location on the 'General' tab.");
                    return true;
                }

                if (!keyEnabledBox.isChecked() && !passwordEnabledBox.isChecked()) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enable at least one type of authentication on the 'General' tab.");
                    return true;
                }

            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
                return true;
            }
            return false;
        }


        /**
         * Compares each control with the baseline; any exception reads as no changes.
         */
        public boolean hasChanges() {
            try {
                if (!nameField.getText().toString().trim().equals(remoteAccount.general_name) ||
                        !usernameField.getText().toString().trim().equals(remoteAccount._login_username) ||
                        passwordEnabledBox.isChecked() != remoteAccount._login_password_enabled ||
                        !passwordField.getText().toString().trim().equals(remoteAccount._login_password) ||
                        keyEnabledBox.isChecked() != remoteAccount._login_key_enabled ||
                        !passphraseField.getText().toString().trim().equals(remoteAccount._login_key_passphrase) ||
                        !privateKeyField.getText().toString().trim().equals(remoteAccount._login_key_privatekeyloc) ||
                        !publicKeyField.getText().toString().trim().equals(remoteAccount._login_key_publickeyloc)
                )
                    return true;
            } catch (Exception e) {
            }
            return false;
        }


        /**
         * Chooses the public key file. On API 21 and later it opens the system document picker for
         * any openable type, and the result arrives in onActivityResult under
         * publicKeyRequestCode. Older versions use the PickerDialogs file browser instead.
         */
        final class PublicKeyBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Create the ACTION_OPEN_DOCUMENT intent

                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        startActivityForResult(intent, publicKeyRequestCode);

                        return;
                    }
                    AlertDialog.Builder alert = pD.createFileBrowserDialog(getActivity(), "Select public key", null, "", null);

                    // pD.listView is set up by createFileBrowserDialog, so this listener can be
                    // attached only after that call. A directory item is listed; if its own path
                    // fails, the folderPaths entry at the same position is tried. A file item
                    // writes its folderPaths entry into the field and closes the dialog.
                    pD.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            DataOther folderitem = pD.fileItems.get(position);
                            if (folderitem._filelist_file_isfile == false) {
                                try {
                                    pD.listDirectory(folderitem._filelist_file_path);
                                } catch (Exception e) {
                                    pD.listDirectory(pD.folderPaths.get(position));
                                }
                            } else {
                                String selected = pD.folderPaths.get(position);

                                publicKeyField.setText(selected);

                                if (pickerDialog != null)
                                    pickerDialog.dismiss();
                            }
                        }
                    });
                    // Cancelling shows a message and leaves the field as it was.
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.showAlert(getActivity(), "Canceled", "You canceled, try again.");
                        }
                    });
                    // show() returns the dialog it displays; it is kept so a file click can
                    // dismiss it.
                    pickerDialog = alert.show();
                }
            }
        }

        /**
         * Works like PublicKeyBrowseListener, but fills the private key field and uses
         * privateKeyRequestCode.
         */
        final class PrivateKeyBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        // Create the ACTION_OPEN_DOCUMENT intent

                        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                        intent.addCategory(Intent.CATEGORY_OPENABLE);
                        intent.setType("*/*");
                        startActivityForResult(intent, privateKeyRequestCode);

                        return;
                    }
                    // Fallback file browser for versions before API 21.
                    AlertDialog.Builder alert = pD.createFileBrowserDialog(getActivity(), "Select private key", null, "", null);

                    pD.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            DataOther folderitem = pD.fileItems.get(position);
                            if (folderitem._filelist_file_isfile == false) {
                                try {
                                    pD.listDirectory(folderitem._filelist_file_path);
                                } catch (Exception e) {
                                    pD.listDirectory(pD.folderPaths.get(position));
                                }
                            } else {
                                String selected = pD.folderPaths.get(position);

                                privateKeyField.setText(selected);

                                if (pickerDialog != null)
                                    pickerDialog.dismiss();
                            }
                        }
                    });
                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.showAlert(getActivity(), "Canceled", "You canceled, try again.");
                        }
                    });
                    // Kept so a file click can dismiss the dialog.
                    pickerDialog = alert.show();
                }
            }
        }
    }
}
