/*
 * Edits or creates one Synology File Station remote account in a two-tab activity whose General
 * and Advanced forms fill a shared DataRemoteaccounts object. The account, the account list and
 * save settings arrive as serializable intent extras or from saved state, and the same argument
 * bundle is handed to both tab fragments. The activity never reads the form widgets itself; it
 * finds each fragment by its pager tag and calls that fragment's validation, change-check and fill
 * methods. General always runs before Advanced. The finished account goes back to the caller as an
 * activity result, and the test action sends a separate copy to RemoteAccountTester.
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

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.SortedMap;

/**
 * The host activity owns the baseline account and the tabs, and it decides whether closing ends in
 * save, discard or a prompt.
 */
public class viewRemoteaccountSynologyFileStation extends AppCompatActivity {

    ViewPager pager;
    ActionBarPagerAdapter tabHelper;

    /**
     * This is the fallback title, replaced in onCreate when AccountIcons has an entry for
     * serverType.
     */
    String serverName = "Synology File Station Client";
    /**
     * This key looks up the display name and icon, is stamped on a new account and on test
     * accounts, and returns with the saved result.
     */
    String serverType = "synologyfilestation1";

    /**
     * This is the baseline account. Fragments compare their widgets against their own deserialized
     * copy, and saveRemoteAccount fills this object and returns it.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;

    /**
     * This list is only passed through to the fragments' arguments and into saved state.
     */
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    /**
     * Loads the data, applies defaults, sets up the action bar, then builds the pager and tabs and
     * restores the selected tab. The tab restore only works after the tabs exist.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate and setContentView, because Android accepts window features
        // only before content is set.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Intent extras are read first. Any failure is swallowed and leaves the fields null, so
        // the defaults below take over.
        try {
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // Saved state is read after the intent, so after recreation it overrides whatever the
        // intent supplied.
        if (savedInstanceState != null) {
            try {
                remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        if (remoteAccounts == null)
            remoteAccounts = new ArrayList<DataRemoteaccounts>();

        // With no incoming account, this starts a new one. Protocol http pairs with port 5000, the
        // same pairing the General tab's protocol listener swaps against 5001.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._connection_enablesslverification1 = true;
            remoteAccount._connection_protocol1 = "http";
            remoteAccount._dest_port1 = 5000;
            remoteAccount._preserve_modifiedtimestamp = true;
            remoteAccount._preserve_createdtimestamp = true;
            remoteAccount._preserve_accessedtimestamp = true;
        }
        if (saveSettings == null)
            saveSettings = new DataSaveSettings();

        // A missing type entry leaves the default name and no icon, and the title is still set
        // below.
        if (AccountIcons.getAccountTypes(this).get(serverType) != null) {
            DataRemoteAccountsTypes tempra = AccountIcons.getAccountTypes(this).get(serverType);
            serverName = tempra._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, tempra._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The subtitle padding from ThemeHelper is prepended to the server name to build the
        // title.
        getSupportActionBar().setTitle(((ThemeHelper.getActivitySubtitlePadding(this)) + serverName));

        // Tab navigation mode must be set before addTab so the tabs show in the action bar.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        setSupportProgressBarIndeterminateVisibility(false);

        // The pager is built in code and needs the fixed id R.id.pager. Every fragment lookup
        // passes that id to AppUtils.getFragmentTag.
        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 keeps every page within twenty positions of the current one alive. With
        // two tabs, neither fragment is torn down while the other is shown.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);
        tabHelper = new ActionBarPagerAdapter(this, pager);

        // One bundle serves both tabs. Each fragment reads the entries it needs in its own
        // onCreate.
        Bundle simple1Args = new Bundle();
        simple1Args.putSerializable("_serverfullname", serverName);
        simple1Args.putSerializable("_servertype", serverType);
        simple1Args.putSerializable("_DataRemoteaccounts", remoteAccount);
        simple1Args.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        simple1Args.putSerializable("_DataSaveSettings", saveSettings);

        tabHelper.addTab(getSupportActionBar().newTab().setText("General"), GeneralFragment.class, simple1Args);
        tabHelper.addTab(getSupportActionBar().newTab().setText("Advanced"), AdvancedFragment.class, simple1Args);

        // The tab restore sits after both addTab calls so the saved index exists. A bad index is
        // ignored and the first tab stays selected.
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
        // Item ids 1 (Save) and 2 (Test) are the ids onOptionsItemSelected switches on.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow goes through the same unsaved-changes prompt as the back button.
        if (item.getItemId() == android.R.id.home) {
            closeWithPrompt();
        } else if (item.getItemId() == 1) {
            // validateInput returns true when there is an error, so save runs only when it returns
            // false. Test below follows the same rule.
            if (!validateInput()) saveRemoteAccount();
        } else if (item.getItemId() == 2) {
            if (!validateInput()) testConnection();
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Back never finishes directly; closeWithPrompt decides whether to ask first.
     */
    @Override
    public void onBackPressed() {
        closeWithPrompt();
    }

    /**
     * Stores the tab index and the three data objects that onCreate reads back when
     * savedInstanceState is not null. The account stored is the activity's field, not the current
     * form contents.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * The General tab holds name, protocol, host, port, username and password. It keeps the
     * account it received as the reference for fallbacks and change detection, and writes edits
     * only into whatever object is passed to fillRemoteAccount.
     */
    public static class GeneralFragment extends Fragment {

        ViewFactory formBuilder = new ViewFactory();

        DataRemoteaccounts remoteAccount = null;
        ArrayList<DataRemoteaccounts> remoteAccounts = null;
        DataSaveSettings saveSettings = null;

        EditText nameEdit;
        Spinner protocolSpinner;
        EditText hostEdit;
        EditText portEdit;
        EditText usernameEdit;
        EditText passwordEdit;

        /**
         * Parallel to protocolLabels: index i shows protocolLabels[i] and stores
         * protocolValues[i].
         */
        String[] protocolValues;
        String[] protocolLabels;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            // Layout order is outer LinearLayout, then ScrollView, then inner LinearLayout. All
            // fields go into the inner layout, which gets 10dp side padding.
            LinearLayout layout = formBuilder.createLinearLayout(getActivity());
            ScrollView scrollview = formBuilder.createScrollView(getActivity());
            LinearLayout layout1 = formBuilder.createLinearLayout(getActivity());
            scrollview.addView(layout1);
            layout.addView(scrollview);

            layout1.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            layout1.addView(formBuilder.createHeader(getActivity(), "Name"));
            nameEdit = formBuilder.createEditText(getActivity(), remoteAccount.general_name);
            layout1.addView(nameEdit);
            layout1.addView(formBuilder.createSpacer(getActivity()));
            layout1.addView(formBuilder.createHeader(getActivity(), "Connection"));
            layout1.addView(formBuilder.createSpacer(getActivity()));
            layout1.addView(formBuilder.createLabel(getActivity(), "Protocol"));
            protocolSpinner = new Spinner(getActivity());
            protocolLabels = new String[]{"HTTP", "HTTPS"};
            protocolValues = new String[]{"http", "https"};
            ArrayAdapter<String> langArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, protocolLabels);
            langArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            protocolSpinner.setAdapter(langArray);
            // Selects the stored protocol. If nothing matches, for example a null protocol, the
            // spinner keeps its default position 0, which is HTTP.
            for (int i = 0; i < protocolValues.length; i++) {
                if (protocolValues[i].equals(remoteAccount._connection_protocol1)) {
                    protocolSpinner.setSelection(i);
                    break;
                }
            }
            layout1.addView(protocolSpinner);
            // Switch between the default HTTP and HTTPS ports when the protocol changes
            protocolSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> arg0, View arg1, int i, long arg3) {
                    try {
                        if (portEdit != null) {
                            if (protocolValues[i].equals("https") && portEdit.getText().toString().equals("5000")) {
                                portEdit.setText("5001");
                            } else if (protocolValues[i].equals("http") && portEdit.getText().toString().equals("5001")) {
                                portEdit.setText("5000");
                            }
                        }
                    } catch (Exception ex) {
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> arg0) {
                }
            });
            layout1.addView(formBuilder.createSpacer(getActivity()));
            layout1.addView(formBuilder.createLabel(getActivity(), "Host"));
            hostEdit = formBuilder.createEditText(getActivity(), remoteAccount._dest_host);
            layout1.addView(hostEdit);
            layout1.addView(formBuilder.createSpacer(getActivity()));
            layout1.addView(formBuilder.createLabel(getActivity(), "Port"));
            // The current port and the bounds 1 and 999999 go to ViewFactory's numeric field
            // builder.
            portEdit = formBuilder.createNumberEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);
            layout1.addView(portEdit);
            layout1.addView(formBuilder.createSpacer(getActivity()));
            layout1.addView(formBuilder.createHeader(getActivity(), "Login"));
            layout1.addView(formBuilder.createSpacer(getActivity()));
            layout1.addView(formBuilder.createLabel(getActivity(), "Username"));
            usernameEdit = formBuilder.createEditText(getActivity(), remoteAccount._login_username);
            layout1.addView(usernameEdit);
            layout1.addView(formBuilder.createSpacer(getActivity()));
            layout1.addView(formBuilder.createLabel(getActivity(), "Password"));
            passwordEdit = formBuilder.createEditText(getActivity(), remoteAccount._login_password);
            // Combining TYPE_CLASS_TEXT with TYPE_TEXT_VARIATION_PASSWORD masks the characters as
            // they are typed.
            passwordEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            layout1.addView(passwordEdit);

            return layout;
        }

        /**
         * Copies the trimmed field values into itemtofill and returns that same object. A port
         * that does not parse as an integer keeps this fragment's stored port: text "abc" with a
         * stored 5000 writes 5000. If any step throws, the fields assigned so far stay set and the
         * object is still returned.
         */
        public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts itemtofill) {
            try {
                int port = remoteAccount._dest_port1;
                try {
                    port = Integer.parseInt(portEdit.getText().toString().trim());
                } catch (Exception ce) {
                }

                itemtofill.general_name = nameEdit.getText().toString().trim();
                // The spinner position indexes protocolValues, so the stored value is lowercase
                // "http" or "https", not the label.
                itemtofill._connection_protocol1 = protocolValues[protocolSpinner.getSelectedItemPosition()];
                itemtofill._dest_host = hostEdit.getText().toString().trim();
                itemtofill._dest_port1 = port;
                itemtofill._login_username = usernameEdit.getText().toString().trim();
                itemtofill._login_password = passwordEdit.getText().toString().trim();
            } catch (Exception ex) {
            }
            return itemtofill;
        }

        /**
         * Reads the account, account list and settings from the arguments, swallowing failures.
         * Any missing object is replaced with an empty one, so later methods can read fields
         * without null checks.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            try {
                if (getArguments() != null) {
                    getArguments().getString("_serverfullname");
                    getArguments().getString("_servertype");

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
                remoteAccounts = new ArrayList<DataRemoteaccounts>();

        }

        /**
         * Checks name, host, port, username and password in that order. The first failure shows
         * one alert and returns true. Any exception also counts as an error.
         */
        public boolean hasValidationError() {
            try {
                if (nameEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }
                if (hostEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
                    return true;
                }
                if (portEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
                    return true;
                } else {
                    // A port that is non-empty but not an integer falls back to the stored port
                    // and is judged by it. "0" or "-3" fails, while "21" passes.
                    int hport = remoteAccount._dest_port1;
                    try {
                        hport = Integer.parseInt(portEdit.getText().toString());
                    } catch (Exception ce) {
                    }
                    if (hport <= 0) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid http port on the 'General' tab.");
                        return true;
                    }
                }
                if (usernameEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid username on the 'General' tab.");
                    return true;
                }
                if (passwordEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid password on the 'General' tab.");
                    return true;
                }
                return false;
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * Returns true as soon as any trimmed field differs from the account this fragment
         * received. The port is compared after the same parse-or-fallback as fillRemoteAccount. An
         * exception makes it report no change.
         */
        public boolean hasChanges() {
            try {
                int port = remoteAccount._dest_port1;
                try {
                    port = Integer.parseInt(portEdit.getText().toString().trim());
                } catch (Exception ce) {
                }

                if (!nameEdit.getText().toString().trim().equals(remoteAccount.general_name) ||
                        !protocolValues[protocolSpinner.getSelectedItemPosition()].equals(remoteAccount._connection_protocol1) ||
                        !hostEdit.getText().toString().trim().equals(remoteAccount._dest_host) ||
                        port != remoteAccount._dest_port1 ||
                        !usernameEdit.getText().toString().trim().equals(remoteAccount._login_username) ||
                        !passwordEdit.getText().toString().trim().equals(remoteAccount._login_password))
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

    }

    /**
     * The Advanced tab holds timestamp preservation, charset, connection flags, timeouts and the
     * start folder, with the same fill, validate and change-check contract as GeneralFragment.
     */
    public static class AdvancedFragment extends Fragment {

        ViewFactory formBuilder = new ViewFactory();

        DataRemoteaccounts remoteAccount = null;

        CheckBox preserveModifiedBox;
        CheckBox preserveCreatedBox;
        CheckBox preserveAccessedBox;
        Spinner charsetSpinner;
        /**
         * Parallel to charsetLabels. Index 0 is labelled Automatic and stores an empty string, and
         * every other index holds the same charset name in both arrays.
         */
        String[] charsetValues;
        String[] charsetLabels;
        CheckBox keepAliveBox;
        CheckBox followRedirectsBox;
        CheckBox enableSslBox;

        EditText connectTimeoutEdit;
        EditText readTimeoutEdit;

        EditText startFolderEdit;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

            LinearLayout layout = formBuilder.createLinearLayout(getActivity());
            ScrollView scrollview = formBuilder.createScrollView(getActivity());
            LinearLayout layout1 = formBuilder.createLinearLayout(getActivity());
            scrollview.addView(layout1);
            layout.addView(scrollview);

            layout1.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            preserveModifiedBox = formBuilder.createCheckBox(getActivity(), "Preserve timestamp modified", remoteAccount._preserve_modifiedtimestamp);
            preserveCreatedBox = formBuilder.createCheckBox(getActivity(), "Preserve timestamp created", remoteAccount._preserve_createdtimestamp);
            preserveAccessedBox = formBuilder.createCheckBox(getActivity(), "Preserve timestamp accessed", remoteAccount._preserve_accessedtimestamp);
            layout1.addView(formBuilder.createHeader(getActivity(), "Charset"));
            charsetSpinner = new Spinner(getActivity());
            // Charset.availableCharsets returns a map sorted by charset name, so the list is a
            // blank placeholder followed by the names in that order.
            ArrayList<String> charsetsList = new ArrayList<String>();
            SortedMap<String, Charset> charsets = Charset.availableCharsets();
            charsetsList.add("");
            for (String key : charsets.keySet()) {
                charsetsList.add(key);
            }
            // Both arrays are built from the same list, so replacing element 0 in each gives the
            // Automatic entry without shifting the real names.
            charsetLabels = charsetsList.toArray(new String[0]);
            charsetValues = charsetsList.toArray(new String[0]);
            charsetLabels[0] = "Automatic";
            charsetValues[0] = "";
            ArrayAdapter<String> langArray = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetLabels);
            langArray.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(langArray);
            // A stored charset that is null or unavailable matches nothing, so the spinner stays
            // on Automatic at index 0.
            for (int i = 0; i < charsetValues.length; i++) {
                if (charsetValues[i].equals(remoteAccount._charset_name)) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            }
            layout1.addView(charsetSpinner);
            layout1.addView(formBuilder.createSpacer(getActivity()));
            layout1.addView(formBuilder.createHeader(getActivity(), "Connection"));
            keepAliveBox = formBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
            layout1.addView(keepAliveBox);
            followRedirectsBox = formBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
            layout1.addView(followRedirectsBox);
            enableSslBox = formBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
            layout1.addView(enableSslBox);
            layout1.addView(formBuilder.createSpacer(getActivity()));
            layout1.addView(formBuilder.createLabel(getActivity(), "Connect timeout (ms)"));
            // Timeouts are edited as free text and stored as strings. fillRemoteAccount normalizes
            // them through an integer parse.
            connectTimeoutEdit = formBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            layout1.addView(connectTimeoutEdit);
            layout1.addView(formBuilder.createSpacer(getActivity()));
            layout1.addView(formBuilder.createLabel(getActivity(), "Read timeout (ms)"));
            readTimeoutEdit = formBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
            layout1.addView(readTimeoutEdit);
            layout1.addView(formBuilder.createSpacer(getActivity()));
            layout1.addView(formBuilder.createLabel(getActivity(), "Start folder"));
            startFolderEdit = formBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            layout1.addView(startFolderEdit);

            return layout;

        }

        /**
         * Each timeout text is parsed as an integer and written back as a string. " 0300 " becomes
         * "300", and text that is not an integer keeps this fragment's stored string. The rest of
         * the fields are copied straight from the widgets.
         */
        public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts itemtofill) {
            try {
                String connect_timeout = remoteAccount._connection_timeout1_string;
                try {
                    connect_timeout = "" + Integer.parseInt(connectTimeoutEdit.getText().toString().trim());
                } catch (Exception e) {
                }
                String read_timeout = remoteAccount._connection_readtimeout1_string;
                try {
                    read_timeout = "" + Integer.parseInt(readTimeoutEdit.getText().toString().trim());
                } catch (Exception e) {
                }

                itemtofill._preserve_modifiedtimestamp = preserveModifiedBox.isChecked();
                itemtofill._preserve_createdtimestamp = preserveCreatedBox.isChecked();
                itemtofill._preserve_accessedtimestamp = preserveAccessedBox.isChecked();
                // Position 0 writes the empty string, which is what the Automatic choice stores.
                itemtofill._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
                itemtofill._connection_keepalive1 = keepAliveBox.isChecked();
                itemtofill._connection_followredirects1 = followRedirectsBox.isChecked();
                itemtofill._connection_enablesslverification1 = enableSslBox.isChecked();
                itemtofill._connection_timeout1_string = connect_timeout;
                itemtofill._connection_readtimeout1_string = read_timeout;
                itemtofill._dest_startfolder = startFolderEdit.getText().toString().trim();
            } catch (Exception ex) {
            }
            return itemtofill;
        }

        /**
         * Only the account is read from the arguments; a new empty account stands in when it is
         * missing.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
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
         * The trimmed start folder must begin and end with "/". "/" alone and "/backup/" pass,
         * while "/backup" or an empty field shows the alert and returns true.
         */
        public boolean hasValidationError() {
            try {
                if (startFolderEdit.getText().toString().trim().startsWith("/") && startFolderEdit.getText().toString().trim().endsWith("/")) {
                } else {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }
                return false;
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
                return true;
            }
        }

        /**
         * The timeout fields are compared as raw trimmed text, so "0300" against a stored "300"
         * counts as a change. The charset is compared through the spinner's stored value.
         */
        public boolean hasChanges() {
            try {
                if (preserveModifiedBox.isChecked() != remoteAccount._preserve_modifiedtimestamp ||
                        preserveCreatedBox.isChecked() != remoteAccount._preserve_createdtimestamp ||
                        preserveAccessedBox.isChecked() != remoteAccount._preserve_accessedtimestamp ||
                        !charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name) ||
                        keepAliveBox.isChecked() != remoteAccount._connection_keepalive1 ||
                        followRedirectsBox.isChecked() != remoteAccount._connection_followredirects1 ||
                        enableSslBox.isChecked() != remoteAccount._connection_enablesslverification1 ||
                        !connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string) ||
                        !readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string) ||
                        !startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder))
                    return true;
            } catch (Exception e) {
            }
            return false;
        }

    }

    /**
     * Fills the activity's baseline account from General and then Advanced, so fields neither form
     * touches, such as unique id and type, carry through. It stamps the timestamps and returns the
     * account with RESULT_OK. Any exception, including a fragment that is not found, shows an
     * alert and keeps the activity open.
     */
    public void saveRemoteAccount() {
        try {

            // Fragments are found by the tag AppUtils.getFragmentTag builds from the pager id and
            // the page index: 0 for General, 1 for Advanced.
            GeneralFragment gfragment = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment afragment = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccount = gfragment.fillRemoteAccount(remoteAccount);
            remoteAccount = afragment.fillRemoteAccount(remoteAccount);

            // The created time is set only when it is below 1, such as a new account's 0. The
            // edited time is refreshed on every save.
            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = new java.util.Date().getTime();
            remoteAccount.statistics_edited = new java.util.Date().getTime();

            Intent returnIntent = new Intent();
            returnIntent.putExtra("_DataRemoteaccounts", remoteAccount);
            returnIntent.putExtra("_servertype", serverType);
            setResult(RESULT_OK, returnIntent);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Returns true when input is invalid. General is checked first, so the Advanced alert appears
     * only once General passes, and the user sees at most one alert per attempt.
     */
    public boolean validateInput() {
        try {
            GeneralFragment gfragment = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment afragment = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (gfragment.hasValidationError())
                return true;
            if (afragment.hasValidationError())
                return true;
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * True if either tab reports a difference from its baseline. A lookup failure returns false,
     * which lets closeWithPrompt finish without asking.
     */
    public boolean hasChanges() {
        try {
            GeneralFragment gfragment = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment afragment = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (gfragment.hasChanges())
                return true;
            if (afragment.hasChanges())
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds a throwaway account carrying the type and existing unique id, filled from both tabs,
     * so testing never alters remoteAccount. The tester is called even if filling threw partway.
     */
    public void testConnection() {
        DataRemoteaccounts testaccount = new DataRemoteaccounts();
        try {
            testaccount.general_remoteaccounttype = serverType;
            testaccount.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralFragment gfragment = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment afragment = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            testaccount = gfragment.fillRemoteAccount(testaccount);
            testaccount = afragment.fillRemoteAccount(testaccount);
        } catch (Exception e) {
        }

        RemoteAccountTester.testConnection(this, saveSettings, testaccount);
    }

    /**
     * With changes, Save re-validates and saves only on success; a failed validation leaves the
     * activity open after its alert. Disregard finishes with RESULT_CANCELED. Without changes, the
     * activity closes straight away with RESULT_CANCELED.
     */
    public void closeWithPrompt() {
        if (hasChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!validateInput())
                                saveRemoteAccount();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int whichButton) {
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

}
