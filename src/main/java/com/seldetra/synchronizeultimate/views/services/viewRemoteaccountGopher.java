/*
 * Edits one Gopher remote account in a two-tab screen and hands the result back to the caller. The
 * activity reads the account, the account list and save settings from its launching intent or
 * saved state, and fills in defaults for a new account. It passes all three in one bundle to the
 * General and Advanced tab fragments. Each fragment builds its form from that account and offers
 * fillAccount, hasValidationErrors and hasChanges. The activity finds both fragments by their
 * pager tags and calls these methods in turn to save, test or confirm closing. Saving copies both
 * tabs into the account, stamps its times and returns it with RESULT_OK, while closing without
 * saving returns RESULT_CANCELED.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import java.util.ArrayList;
import java.util.Date;

/**
 * Hosts the two tab fragments and owns the account being edited. Every action that reads the forms
 * goes through the fragments found under the pager's tags, so both must exist before Save, Test or
 * close runs.
 */
public class viewRemoteaccountGopher extends AppCompatActivity {

    /**
     * Pager that holds both tab fragments. Its id is set to R.id.pager, the same id passed to
     * AppUtils.getFragmentTag when the fragments are looked up.
     */
    ViewPager viewPager;
    ActionBarPagerAdapter tabsPagerHelper;

    /**
     * Shown in the action bar, and replaced by the registered name of the account type when
     * AccountIcons has an entry for it.
     */
    String title = "Gopher Client";
    /**
     * Type key for this screen. It is stamped on new and test accounts, used to look up the name
     * and icon, and returned as _servertype on save.
     */
    String accountType = "gopher1";

    /**
     * Account under edit. It stays as loaded until saveAccount fills it from both tabs, so the
     * instance state written in onSaveInstanceState holds these values, not what is typed in the
     * fields.
     */
    DataRemoteaccounts remoteAccount = null;
    /**
     * Carried from the intent into the tab bundle and the instance state, and also handed to the
     * connection test.
     */
    DataSaveSettings saveSettings = null;
    ArrayList<DataRemoteaccounts> remoteAccountsList = null;

    /**
     * Form for name, host and port. It keeps its own account from the arguments as the baseline
     * that hasChanges compares with and that fillAccount falls back to for an unparseable port.
     */
    public static class GopherGeneralFragment extends Fragment {

        ViewFactory layoutBuilder = new ViewFactory();

        /**
         * Set in onCreate and never null after it. onCreateView reads it, which relies on the
         * fragment lifecycle running onCreate first.
         */
        DataRemoteaccounts remoteAccount = null;

        EditText nameField;
        EditText hostField;
        EditText portField;

        public GopherGeneralFragment() {
            new PickerDialogs();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            // An outer layout holds a scroll view around the form column, so the form can scroll
            // when it is taller than the screen.
            LinearLayout contents = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView tab = layoutBuilder.createScrollView(getActivity());
            LinearLayout tab_content = layoutBuilder.createVerticalLayout(getActivity());

            tab.addView(tab_content);
            contents.addView(tab);

            // Side padding of 10dp is converted to pixels for the device density, with no top or
            // bottom padding.
            tab_content.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            tab_content.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Name"));
            // Each field is prefilled from the stored account, which is also the baseline
            // hasChanges compares against.
            nameField = layoutBuilder.createEditText(getActivity(), remoteAccount.general_name);
            tab_content.addView(nameField);

            tab_content.addView(layoutBuilder.createSpacerTextView(getActivity()));

            tab_content.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connection"));

            tab_content.addView(layoutBuilder.createSpacerTextView(getActivity()));
            tab_content.addView(layoutBuilder.createTextView(getActivity(), "Host"));
            hostField = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_host);
            tab_content.addView(hostField);

            tab_content.addView(layoutBuilder.createSpacerTextView(getActivity()));
            tab_content.addView(layoutBuilder.createTextView(getActivity(), "Port"));
            // The port field starts from the stored port, with 1 and 999999 given to the builder
            // as its bounds.
            portField = layoutBuilder.createIntEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);
            tab_content.addView(portField);

            return contents;
        }

        /**
         * Writes the trimmed name, host and port into the given account and returns that same
         * object, so the General and Advanced tabs can be chained onto one account. If a field is
         * not built yet, the outer catch leaves the account partly filled and still returns it.
         */
        public DataRemoteaccounts fillAccount(DataRemoteaccounts connection1) {
            try {
                // Port text that does not parse keeps the stored port. With a stored 70, the text
                // 'abc' writes 70 and the text '8070' writes 8070.
                int r_port = remoteAccount._dest_port1;
                try {
                    r_port = Integer.parseInt(portField.getText().toString().trim());
                } catch (Exception e) {
                }

                connection1.general_name = nameField.getText().toString().trim();

                connection1._dest_host = hostField.getText().toString().trim();
                connection1._dest_port1 = r_port;

            } catch (Exception e) {
            }
            return connection1;
        }

        /**
         * Takes the account from the '_DataRemoteaccounts' argument. A missing bundle, a missing
         * key or a failed cast leaves a new empty account instead, so later code reads it without
         * null checks.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {
            }
            if (remoteAccount == null) {
                remoteAccount = new DataRemoteaccounts();
            }
        }

        // Returns true when the input on this tab is invalid.
        public boolean hasValidationErrors() {
            // Checks run in order and only the first failure raises an alert: empty name, empty
            // host, a host containing '/', empty port, and then a port not above zero.
            try {
                if (nameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                } else if (hostField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
                    return true;
                } else if (hostField.getText().toString().trim().contains("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "The host can not contain '/' on the 'General' tab.");
                    return true;
                } else if (portField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
                    return true;
                } else {
                    // Port text that does not parse falls back to the stored port. So 'x' passes
                    // when the stored port is 70, but '0' or '-21' is rejected.
                    int r_port = remoteAccount._dest_port1;
                    try {
                        r_port = Integer.parseInt(portField.getText().toString());
                    } catch (Exception e) {
                    }

                    if (r_port <= 0) {
                        AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
                        return true;
                    }
                    return false;
                }
            } catch (Exception e) {
                // Any exception, such as a field not built yet, counts as invalid, so nothing is
                // saved or tested.
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'General' tab: " + e.getMessage());
                return true;
            }
        }

        // Returns true when the input differs from the stored account.
        public boolean hasChanges() {
            // Compares the trimmed field text with the stored account, and the first difference
            // answers true. An unparseable port maps to the stored port, so it never counts as a
            // change. Any exception reports no changes, which lets the screen close without
            // asking.
            try {
                int r_port = remoteAccount._dest_port1;
                try {
                    r_port = Integer.parseInt(portField.getText().toString().trim());
                } catch (Exception e) {
                }

                if (!nameField.getText().toString().trim().equals(remoteAccount.general_name)) {
                    return true;
                } else if (!hostField.getText().toString().trim().equals(remoteAccount._dest_host)) {
                    return true;
                } else if (r_port != remoteAccount._dest_port1) {
                    return true;
                }
                return false;
            } catch (Exception e) {
            }
            return false;
        }
    }

    /**
     * Form for the timeout, start folder, transfer type and five custom characters. It handles
     * arguments the same way as the General tab and offers the same fill, validate and
     * change-check methods.
     */
    public static class GopherAdvancedFragment extends Fragment {

        ViewFactory layoutBuilder = new ViewFactory();

        DataRemoteaccounts remoteAccount = null;

        EditText timeoutField;
        EditText startFolderField;

        Spinner transferTypeSpinner;
        /**
         * Parallel to transferTypeValues: the label at a spinner position names the value stored
         * at the same index. For example, position 1 shows 'Textual' and stores 'textual'.
         */
        String[] transferTypeLabels;
        String[] transferTypeValues;

        CheckBox customCharsCheckBox;

        EditText commandEndLineField;
        EditText carriageReturnField;
        EditText carriageReturnLineFeedField;
        EditText lineFeedField;
        EditText tabularField;

        /**
         * Holds the five custom character fields, so one visibility switch shows or hides them
         * all.
         */
        LinearLayout customCharsLayout;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
            LinearLayout contents = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView tab = layoutBuilder.createScrollView(getActivity());
            LinearLayout tab_content = layoutBuilder.createVerticalLayout(getActivity());

            tab.addView(tab_content);
            contents.addView(tab);

            tab_content.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            // Created before the checkbox and its listener, so the listener always has a layout to
            // toggle.
            customCharsLayout = layoutBuilder.createVerticalLayout(getActivity());

            tab_content.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connection"));

            tab_content.addView(layoutBuilder.createSpacerTextView(getActivity()));
            tab_content.addView(layoutBuilder.createTextView(getActivity(), "Connect timeout (ms)"));
            // The timeout is edited as the stored string, not as a number.
            timeoutField = layoutBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            tab_content.addView(timeoutField);

            tab_content.addView(layoutBuilder.createSpacerTextView(getActivity()));
            tab_content.addView(layoutBuilder.createTextView(getActivity(), "Start folder"));
            startFolderField = layoutBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            tab_content.addView(startFolderField);

            tab_content.addView(layoutBuilder.createSpacerTextView(getActivity()));
            tab_content.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Transfer type"));
            transferTypeSpinner = new Spinner(getActivity());
            transferTypeLabels = new String[]{"Binary", "Textual"};
            transferTypeValues = new String[]{"binary", "textual"};
            // The adapter shows only the labels, and the stored value is matched to a position
            // separately below.
            ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, transferTypeLabels);
            dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            transferTypeSpinner.setAdapter(dataAdapter);
            // Selects the position whose value equals the stored transfer type. If none matches,
            // the spinner keeps its first item, Binary.
            for (int i = 0; i < transferTypeValues.length; i++) {
                if (transferTypeValues[i].equals(remoteAccount._connection_filetransfer_type)) {
                    transferTypeSpinner.setSelection(i);
                    break;
                }
            }
            tab_content.addView(transferTypeSpinner);

            tab_content.addView(layoutBuilder.createSpacerTextView(getActivity()));
            tab_content.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Characters"));
            customCharsCheckBox = layoutBuilder.createCheckBox(getActivity(), "Enable custom characters", remoteAccount._gopher_charcust_enable);
            tab_content.addView(customCharsCheckBox);
            // The listener is attached after the box gets its initial state, so that state does
            // not trigger it. Only later taps by the user toggle the section.
            customCharsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                    if (!isChecked) {
                        customCharsLayout.setVisibility(View.GONE);
                    } else {
                        customCharsLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            customCharsLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customCharsLayout.addView(layoutBuilder.createTextView(getActivity(), "Command line end"));
            commandEndLineField = layoutBuilder.createEditText(getActivity(), remoteAccount._gopher_charcust_commandendline);
            customCharsLayout.addView(commandEndLineField);
            customCharsLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customCharsLayout.addView(layoutBuilder.createTextView(getActivity(), "Carriage return"));
            carriageReturnField = layoutBuilder.createEditText(getActivity(), remoteAccount._gopher_charcust_carriagereturn);
            customCharsLayout.addView(carriageReturnField);
            customCharsLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customCharsLayout.addView(layoutBuilder.createTextView(getActivity(), "Carriage return and line feed"));
            carriageReturnLineFeedField = layoutBuilder.createEditText(getActivity(), remoteAccount._gopher_charcust_carriagereturnlinefeed);
            customCharsLayout.addView(carriageReturnLineFeedField);
            customCharsLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customCharsLayout.addView(layoutBuilder.createTextView(getActivity(), "Line feed"));
            lineFeedField = layoutBuilder.createEditText(getActivity(), remoteAccount._gopher_charcust_linefeed);
            customCharsLayout.addView(lineFeedField);
            customCharsLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customCharsLayout.addView(layoutBuilder.createTextView(getActivity(), "Tabular"));
            tabularField = layoutBuilder.createEditText(getActivity(), remoteAccount._gopher_charcust_tabular);
            customCharsLayout.addView(tabularField);

            tab_content.addView(customCharsLayout);

            // Sets the section's first visibility from the stored flag, since the listener does
            // not run for the initial state.
            if (!remoteAccount._gopher_charcust_enable) {
                customCharsLayout.setVisibility(View.GONE);
            }

            return contents;
        }

        /**
         * Writes every Advanced field into the given account and returns that same object. The
         * checkbox and all five custom characters are written whatever the section's visibility.
         */
        public DataRemoteaccounts fillAccount(DataRemoteaccounts connection1) {
            try {
                // The timeout is parsed and then turned back into text, so ' 0500 ' is stored as
                // '500'. Text that does not parse keeps the stored string.
                String timeout = remoteAccount._connection_timeout1_string;
                try {
                    timeout = "" + Integer.parseInt(timeoutField.getText().toString().trim());
                } catch (Exception e) {
                }

                connection1._connection_timeout1_string = timeout;
                connection1._dest_startfolder = startFolderField.getText().toString().trim();
                // The spinner position indexes transferTypeValues, so the label and value arrays
                // must keep the same length and order.
                connection1._connection_filetransfer_type = transferTypeValues[transferTypeSpinner.getSelectedItemPosition()];

                connection1._gopher_charcust_enable = customCharsCheckBox.isChecked();
                connection1._gopher_charcust_commandendline = commandEndLineField.getText().toString().trim();
                connection1._gopher_charcust_carriagereturn = carriageReturnField.getText().toString().trim();
                connection1._gopher_charcust_carriagereturnlinefeed = carriageReturnLineFeedField.getText().toString().trim();
                connection1._gopher_charcust_linefeed = lineFeedField.getText().toString().trim();
                connection1._gopher_charcust_tabular = tabularField.getText().toString().trim();

            } catch (Exception e) {
            }
            return connection1;
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Same argument handling as the General tab: with no usable argument, a new empty
            // account becomes the baseline.
            try {
                if (getArguments() != null) {
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                }
            } catch (Exception e) {
            }
            if (remoteAccount == null) {
                remoteAccount = new DataRemoteaccounts();
            }
        }

        // Returns true when the input on this tab is invalid; custom characters are only checked while shown.
        public boolean hasValidationErrors() {
            // isShown() is true only when the field and every parent are visible, so the custom
            // characters are checked only while the section is open. The start folder must both
            // start and end with '/': '/' and '/pub/' pass, while '/pub' and 'pub/' fail.
            try {

                // The custom character values are kept even while the section is hidden, so fillAccount()
                // still saves them and ticking the box again brings them back.
                if (commandEndLineField.isShown() && commandEndLineField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter all custom characters on the 'Advanced' tab.");
                    return true;
                } else if (carriageReturnField.isShown() && carriageReturnField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter all custom characters on the 'Advanced' tab.");
                    return true;
                } else if (carriageReturnLineFeedField.isShown() && carriageReturnLineFeedField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter all custom characters on the 'Advanced' tab.");
                    return true;
                } else if (lineFeedField.isShown() && lineFeedField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter all custom characters on the 'Advanced' tab.");
                    return true;
                } else if (tabularField.isShown() && tabularField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter all custom characters on the 'Advanced' tab.");
                    return true;
                } else if (!startFolderField.getText().toString().trim().startsWith("/") || !startFolderField.getText().toString().trim().endsWith("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }
            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        // Returns true when the input differs from the stored account.
        public boolean hasChanges() {
            // Compares each field's trimmed text, the spinner's value and the checkbox with the
            // stored account. Hidden custom characters still count, since their text is compared
            // regardless of visibility. Any exception reports no changes.
            try {

                if (!timeoutField.getText().toString().trim().equals(remoteAccount._connection_timeout1_string)) {
                    return true;
                } else if (!transferTypeValues[transferTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._connection_filetransfer_type)) {
                    return true;
                } else if (customCharsCheckBox.isChecked() != remoteAccount._gopher_charcust_enable) {
                    return true;
                } else if (!commandEndLineField.getText().toString().trim().equals(remoteAccount._gopher_charcust_commandendline)) {
                    return true;
                } else if (!carriageReturnField.getText().toString().trim().equals(remoteAccount._gopher_charcust_carriagereturn)) {
                    return true;
                } else if (!carriageReturnLineFeedField.getText().toString().trim().equals(remoteAccount._gopher_charcust_carriagereturnlinefeed)) {
                    return true;
                } else if (!lineFeedField.getText().toString().trim().equals(remoteAccount._gopher_charcust_linefeed)) {
                    return true;
                } else if (!tabularField.getText().toString().trim().equals(remoteAccount._gopher_charcust_tabular)) {
                    return true;
                } else if (!startFolderField.getText().toString().trim().equals(remoteAccount._dest_startfolder)) {
                    return true;
                } else {
                    return false;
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
        // Window features must be requested before setContentView is called below, so this comes
        // first.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);


        // The intent extras give the initial account, list and settings. A failed cast leaves the
        // fields as they were.
        try {
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // After a recreation, the saved state replaces the intent values. A key missing there
        // reads as null and falls to the defaults below.
        if (savedInstanceState != null) {
            try {
                remoteAccountsList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        if (remoteAccountsList == null) {
            remoteAccountsList = new ArrayList<DataRemoteaccounts>();
        }

        // A new account gets this screen's type, port 70 and binary transfer before the tabs read
        // it.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = accountType;
            remoteAccount._dest_port1 = 70;
            remoteAccount._connection_filetransfer_type = "binary";
        }

        if (saveSettings == null) {
            saveSettings = new DataSaveSettings();
        }

        // When the type has a registered entry, its name becomes the title and its icon goes in
        // the action bar.
        if (AccountIcons.getAccountTypes(this).get(accountType) != null) {
            DataRemoteAccountsTypes rdo = AccountIcons.getAccountTypes(this).get(accountType);
            title = rdo._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, rdo._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);
        getSupportActionBar().setNavigationMode(2);
        // Hides the indeterminate progress indicator requested above.
        setSupportProgressBarIndeterminateVisibility(false);

        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // A limit well above the two tabs keeps both fragments and their views alive. This lets
        // the tag lookups in validateTabs, hasUnsavedChanges, saveAccount and testConnection find
        // both fragments.
        viewPager.setOffscreenPageLimit(20);

        setContentView(viewPager);

        tabsPagerHelper = new ActionBarPagerAdapter(this, viewPager);

        // Both tabs get the same bundle and read the account from its '_DataRemoteaccounts' key.
        Bundle options = new Bundle();
        options.putSerializable("_DataRemoteaccounts", remoteAccount);
        options.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
        options.putSerializable("_DataSaveSettings", saveSettings);


        // The order in which tabs are added fixes positions 0 and 1, which the activity uses to
        // find the General and Advanced fragments.
        tabsPagerHelper.addTab(getSupportActionBar().newTab().setText("General"), GopherGeneralFragment.class, options);
        tabsPagerHelper.addTab(getSupportActionBar().newTab().setText("Advanced"), GopherAdvancedFragment.class, options);

        // Restores the tab selected before recreation, and ignores an index that cannot be
        // applied.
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
        // Item ids 1 and 2 are the ids onOptionsItemSelected dispatches on.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Save and Test run only when validateTabs reports no errors. Otherwise its alert has
        // already told the user what is wrong.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else if (item.getItemId() == 1) {
            if (!validateTabs()) {
                saveAccount();
            }
        } else if (item.getItemId() == 2) {
            if (!validateTabs()) {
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
            // Stores the selected tab and the three data objects under the same keys that onCreate
            // reads back.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());

            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccountsList);
            outState.putSerializable("_DataSaveSettings", saveSettings);

        } catch (Exception e) {
        }
        super.onSaveInstanceState(outState);
    }

    // Returns true when any tab has invalid input.
    public boolean validateTabs() {
        // General is checked before Advanced, so at most one alert shows. A missing fragment
        // throws on the call and is reported as an error, which blocks saving and testing.
        try {
            GopherGeneralFragment ft_General = (GopherGeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            GopherAdvancedFragment ft_Advanced = (GopherAdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            if (ft_General.hasValidationErrors()) {
                return true;
            } else if (ft_Advanced.hasValidationErrors()) {
                return true;
            }
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    public boolean hasUnsavedChanges() {
        // True when either tab differs from its baseline account. Any exception, such as a
        // fragment not being found, answers false.
        try {
            GopherGeneralFragment ft_General = (GopherGeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            GopherAdvancedFragment ft_Advanced = (GopherAdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (ft_General.hasChanges()) {
                return true;
            } else if (ft_Advanced.hasChanges()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    public void saveAccount() {
        // Fills General and then Advanced into the same account. The two tabs write different
        // fields, so the order does not change the result.
        try {
            GopherGeneralFragment ft_General = (GopherGeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            GopherAdvancedFragment ft_Advanced = (GopherAdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccount = ft_General.fillAccount(remoteAccount);
            remoteAccount = ft_Advanced.fillAccount(remoteAccount);

            // A creation time below 1, as on a new account, is set once to the current epoch
            // milliseconds. The edit time is set on every save.
            if (remoteAccount.statistics_created < 1) {
                remoteAccount.statistics_created = new Date().getTime();
            }
            remoteAccount.statistics_edited = new Date().getTime();

            // Returns the account and this screen's type to the caller and closes the screen.
            Intent intent = new Intent();
            intent.putExtra("_DataRemoteaccounts", remoteAccount);
            intent.putExtra("_servertype", accountType);
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    public void testConnection() {
        // Tests the typed settings without changing remoteAccount. A fresh account gets this type
        // and the stored unique id, and then both tabs fill it.
        DataRemoteaccounts tmp = new DataRemoteaccounts();
        try {
            tmp.general_remoteaccounttype = accountType;
            tmp.general_uniqueid = remoteAccount.general_uniqueid;

            GopherGeneralFragment ft_General = (GopherGeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            GopherAdvancedFragment ft_Advanced = (GopherAdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            tmp = ft_General.fillAccount(tmp);
            tmp = ft_Advanced.fillAccount(tmp);
        } catch (Exception e) {
        }
        // Runs even if filling failed part way, using whatever was filled, together with the save
        // settings.
        RemoteAccountTester.testConnection(this, saveSettings, tmp);
    }

    public void confirmClose() {
        // With no changes, the screen closes cancelled at once. Otherwise a cancelable dialog
        // offers Save, which validates first and keeps the screen open if a tab is invalid, or
        // Disregard, which closes cancelled. Dismissing the dialog keeps the screen open.
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if (!validateTabs()) {
                                saveAccount();
                            }
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            setResult(RESULT_CANCELED, null);
                            finish();
                        }
                    }).setCancelable(true).create().show();
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
        }
    }
}
