/*
 * Edits a single SFTP remote account in a two-tab screen and hands the result back to the calling
 * activity. The activity reads the account, account list, save settings and server type from its
 * intent extras or saved state, fills in defaults for a new account, and gives one shared argument
 * bundle to a General and an Advanced tab fragment. Each fragment builds its form from that
 * account and keeps it as the baseline for change detection and for fallback numbers. Save, Test
 * and Save-on-close look both fragments up by tag and validate before they fill, General first and
 * then Advanced. Saving returns the filled account with RESULT_OK, and closing without saving
 * returns RESULT_CANCELED.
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
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.PickerDialogs;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataOther;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * Owns the account being edited and the two tab fragments that show it. Its data fields go into
 * onSaveInstanceState and are read back in onCreate.
 */
public class viewRemoteaccountSFTP extends androidx.appcompat.app.AppCompatActivity {

    ViewPager viewPager;
    ActionBarPagerAdapter tabHelper;
    /**
     * Kept when the server type has no entry in the AccountIcons type map. Otherwise onCreate
     * replaces it with that entry's display name.
     */
    String title = "SFTP Client";
    /**
     * Default type, also written into new accounts and sent back with the saved result.
     */
    String serverType = "sftp1";
    /**
     * The account sent back on save. It stays null until onCreate loads it or creates a new one.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    /**
     * Carried into the tab arguments and the saved state under the same key as the intent extra.
     */
    ArrayList<DataRemoteaccounts> remoteAccountList = null;

    @Override
    public void onBackPressed() {
        // Back runs the same unsaved-changes prompt as the home button, so edits are not dropped
        // without asking.
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Indeterminate progress indicator in the title bar
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS );
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Reads the intent extras first. A failed cast or lookup is swallowed, so any field left
        // null is caught by the fallbacks below.
        try {
            if (getIntent().getExtras()!=null) {
                serverType = getIntent().getExtras().getString("_servertype");
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccountList = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {}

        // When the activity is recreated, the saved bundle overrides the extras, so the values
        // last stored by onSaveInstanceState win.
        if (savedInstanceState!=null) {
            try {
                serverType = savedInstanceState.getString("_servertype");
                remoteAccountList = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {}
        }

        // getString gives null when the key is absent from the bundle it read, so the type falls
        // back to the same default as the field.
        if (serverType==null) serverType="sftp1";
        if (remoteAccountList==null) remoteAccountList = new ArrayList<DataRemoteaccounts>();
        // A new account starts with port 22, cipher "auto" (the first cipher spinner entry,
        // "Automatically") and an empty start folder, which the Advanced tab accepts as valid.
        if (remoteAccount==null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._dest_port1 = 22;
            remoteAccount._ssh_cipher_type = "auto";
            remoteAccount._dest_startfolder = "";
            remoteAccount._ssh_client_version = "";
        }
        // A blank settings object keeps the later connection test from getting null settings.
        if (saveSettings==null) saveSettings = new DataSaveSettings();

        // Looks up the display name and icon for this server type. If there is no entry, the title
        // stays "SFTP Client" and no icon is set.
        if (AccountIcons.getAccountTypes(this).get(serverType)!=null) {
            DataRemoteAccountsTypes _dataList1 = AccountIcons.getAccountTypes(this).get(serverType);
            title = _dataList1._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, _dataList1._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        // The title is prefixed with the padding string from ThemeHelper before it is shown.
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + title);
        getSupportActionBar().setNavigationMode(2);
        // Hides the title-bar spinner requested before super.onCreate until something turns it on.
        setSupportProgressBarIndeterminateVisibility(false);

        // The pager is built in code. setId gives it R.id.pager, the same id passed to
        // AppUtils.getFragmentTag in every fragment lookup, so the two must stay in step.
        viewPager = new ViewPager(this);
        viewPager.setId(R.id.pager);
        // A limit of 20 is well above the two tabs, so both fragments and their views stay alive.
        // validateTabs, saveRemoteAccount and testConnection read both tabs' inputs directly, and
        // a torn-down page would throw inside their try blocks.
        viewPager.setOffscreenPageLimit(20);
        setContentView(viewPager);
        tabHelper = new ActionBarPagerAdapter(this, viewPager);

        // Both tabs get this same bundle, so they read the same account, list and settings under
        // the same keys.
        Bundle mArgs = new Bundle();
        mArgs.putSerializable("_DataRemoteaccounts", remoteAccount);
        mArgs.putSerializable("_DataRemoteaccounts_Array", remoteAccountList);
        mArgs.putSerializable("_DataSaveSettings", saveSettings);

        // The order of addTab fixes the positions: General at 0 and Advanced at 1, which are the
        // indexes used in the fragment lookups below.
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabHelper.addTab(generalTab, GeneralTabFragment.class, mArgs);
        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        tabHelper.addTab(advancedTab, AdvancedTabFragment.class, mArgs);

        // Restores the selected tab. This has to run after both tabs are added, or the saved index
        // would point past the tab list.
        if (savedInstanceState!=null) {
            try {
                int tabIndex = savedInstanceState.getInt("tab");
                getSupportActionBar().setSelectedNavigationItem(tabIndex);
            } catch (Exception e) {}
        }

    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Item ids 1 (Save) and 2 (Test) are the values onOptionsItemSelected checks for.
        MenuItem mRemove = menu.add(0, 1, 0, "Save").setIcon(R.drawable.ic_action_save_dark);
        MenuItemCompat.setShowAsAction(mRemove, 5);

        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test").setIcon(R.drawable.ic_action_about_dark), 5);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow goes through the same close prompt as Back.
        if (item.getItemId() == android.R.id.home) {
            confirmClose();
        } else if (item.getItemId() == 1) {
            // validateTabs returns true when a check fails, so saving runs only when it returns
            // false. The failing check has already shown its alert.
            if (!validateTabs())
                saveRemoteAccount();
        } else if (item.getItemId() == 2) {
            // Test uses the same validation as Save, so a connection is only tried with a form
            // that passes both tabs.
            if (!validateTabs())
                testConnection();
        } else {
            // Other ids go to the framework default, and its answer is returned unchanged.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState1) {
        // Stores the selected tab index and the three data objects under the keys onCreate reads
        // back. A failure is swallowed so super still runs.
        try {
            savedInstanceState1.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            savedInstanceState1.putSerializable("_DataRemoteaccounts", remoteAccount);
            savedInstanceState1.putSerializable("_DataRemoteaccounts_Array", remoteAccountList);
            savedInstanceState1.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {}
        super.onSaveInstanceState(savedInstanceState1);
    }

    /**
     * Returns true when either tab is invalid or when the lookup or a check throws, for example
     * when a tab fragment is not found and is null. General is checked first and Advanced only if
     * General passes, so the user sees at most one alert per attempt.
     */
    public boolean validateTabs() {

        try {
            GeneralTabFragment t1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment t2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            boolean generalInvalid = t1.validateGeneralTab();
            if (generalInvalid==true) return true;
            boolean advancedInvalid = t2.validateAdvancedTab();
            if (advancedInvalid==true) return true;
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * Returns true as soon as one tab differs from its baseline account. If either lookup or check
     * throws, the method falls through to false, so the activity closes without a prompt.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralTabFragment t1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment t2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (t1.isGeneralTabChanged())
                return true;
            if (t2.isAdvancedTabChanged())
                return true;
        } catch (Exception e) {}
        return false;
    }

    /**
     * Copies both tabs into remoteAccount and returns it to the caller. The two fill methods write
     * separate sets of fields, so neither overwrites the other's values.
     */
    public void saveRemoteAccount() {
        try {
            GeneralTabFragment t1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment t2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccount = t1.fillRemoteAccount(remoteAccount);
            remoteAccount = t2.fillRemoteAccount(remoteAccount);

            // The creation time is set only while it is below 1, which is the case for a fresh
            // account. The edit time is refreshed on every save. Both are epoch milliseconds from
            // Date.getTime().
            if (remoteAccount.statistics_created<1)
                remoteAccount.statistics_created = (new Date()).getTime();
            remoteAccount.statistics_edited = (new Date()).getTime();

            // The result carries the account and the server type, so the caller can tell which
            // kind of account came back.
            Intent cIntent = new Intent();
            cIntent.putExtra("_DataRemoteaccounts", remoteAccount);
            cIntent.putExtra("_servertype", serverType);            
            setResult(RESULT_OK, cIntent);
            finish();

        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Builds a separate account for the test, so remoteAccount keeps its stored values until a
     * real save. The type and unique id are copied by hand because neither tab's fill method
     * writes them.
     */
    public void testConnection() {
        DataRemoteaccounts tcRemoteAccount = new DataRemoteaccounts();
        try {
            tcRemoteAccount.general_remoteaccounttype = serverType;
            tcRemoteAccount.general_uniqueid = remoteAccount.general_uniqueid;

            GeneralTabFragment t1 = (GeneralTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedTabFragment t2 = (AdvancedTabFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            tcRemoteAccount = t1.fillRemoteAccount(tcRemoteAccount);
            tcRemoteAccount = t2.fillRemoteAccount(tcRemoteAccount);
        } catch (Exception e) {}
        RemoteAccountTester.testConnection(this, saveSettings, tcRemoteAccount);
    }

    /**
     * Asks before closing only when a tab reports changes. Otherwise it finishes at once with
     * RESULT_CANCELED.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this).setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        // Save from the dialog follows the menu path. If validation fails, the
                        // alert is shown and the activity stays open.
                        public void onClick(DialogInterface dialog, int whichButton) {
                            if (!validateTabs())
                                saveRemoteAccount();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Disregard drops the edits. The caller receives RESULT_CANCELED with
                            // no data.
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

    /**
     * Builds and reads the General tab: name, host, port and the login section. It is a public
     * static nested class, so the fragment manager can create it again without an instance of the
     * activity.
     */
    public static class GeneralTabFragment extends Fragment {

        /**
         * These inputs are set in onCreateView and read by fillRemoteAccount, validateGeneralTab
         * and isGeneralTabChanged. They are null until the view is built, and those methods catch
         * the resulting exception.
         */
        EditText nameField;
        EditText hostField;
        EditText portField;
        /**
         * Holds the username, password and key inputs. It is hidden while anonymous login is
         * ticked.
         */
        LinearLayout loginLayout;
        CheckBox anonymousLoginCheck;
        EditText usernameField;
        CheckBox passwordEnabledCheck;
        EditText passwordField;
        /**
         * Holds the key inputs. It is nested inside loginLayout, so hiding the login section also
         * hides the key inputs.
         */
        LinearLayout keyLayout;
        CheckBox keyEnabledCheck;
        EditText privateKeyField;
        EditText publicKeyField;
        EditText keyPassphraseField;


        ViewFactory layoutFactory = new ViewFactory();
        /**
         * Holds the file and Bonjour list views and the item lists that the pickers' click
         * listeners read by position.
         */
        PickerDialogs fileBrowser = new PickerDialogs();
        /**
         * The baseline account from the fragment arguments. It supplies the initial form values,
         * the fallback numbers and the values compared in isGeneralTabChanged.
         */
        DataRemoteaccounts remoteAccount = null;
        /**
         * Holds the dialog shown last, which is either the server browser or a key file picker.
         * Their item clicks and buttons dismiss it through this field.
         */
        AlertDialog serverDialog = null;

        @Override
        public void onDestroy() {
            // Only delegates to the superclass. Any dialogs or discovery still open are not
            // touched here.
            super.onDestroy();
        }

        /**
         * Builds the whole form in code from remoteAccount. It relies on onCreate having run
         * first, so the baseline account is never null.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            // Layout nesting is mainView containing a ScrollView, which contains ml. The inputs go
            // into ml so the form scrolls as one column.
            LinearLayout mainView = layoutFactory.createVerticalLayout(getActivity());
            ScrollView ms = layoutFactory.createScrollView(getActivity());
            LinearLayout ml = layoutFactory.createVerticalLayout(getActivity());

            ms.addView(ml);
            mainView.addView(ms);

            // Adds 10 dp of side padding, converted to pixels for the current screen density.
            ml.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            // These containers are created before the checkboxes, so the checkbox listeners added
            // below can already refer to them.
            loginLayout = layoutFactory.createVerticalLayout(getActivity());
            keyLayout = layoutFactory.createVerticalLayout(getActivity());

            ml.addView(layoutFactory.createSeparatorTextView(getActivity(), "Name"));
            nameField = layoutFactory.createEditText(getActivity(), remoteAccount.general_name);
            ml.addView(nameField);

            //Connection
            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createSeparatorTextView(getActivity(), "Connection"));

            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createTextView(getActivity(), "Host"));
            // Inflates a row with an EditText01 and a Button01. attachToRoot is false, so the row
            // is added by hand below.
            View hostLayout = inflater.inflate(R.layout.part_edittextbutton1, container, false);
            hostField = ((EditText) hostLayout.findViewById(R.id.EditText01));
            hostField.setText(remoteAccount._dest_host);
            ((Button) hostLayout.findViewById(R.id.Button01)).setText("Search");
            ((Button) hostLayout.findViewById(R.id.Button01)).setOnClickListener(new SearchHostListener());
            ml.addView(hostLayout);

            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createTextView(getActivity(), "Port"));
            // The port box is built with the stored port and the bounds 1 and 999999.
            portField = layoutFactory.createIntEditText(getActivity(), remoteAccount._dest_port1, 1, 999999);
            ml.addView(portField);

            //Login
            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createSeparatorTextView(getActivity(), "Login"));

            anonymousLoginCheck = layoutFactory.createCheckBox(getActivity(), "Enable anonymous login", remoteAccount._login_anonymous);
            ml.addView(anonymousLoginCheck);
            // Ticking anonymous hides every credential input. Unticking shows them again.
            anonymousLoginCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        loginLayout.setVisibility(View.GONE);
                    } else {
                        loginLayout.setVisibility(View.VISIBLE);
                    }
                }
            });

            loginLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
            loginLayout.addView(layoutFactory.createTextView(getActivity(), "Username"));
            usernameField = layoutFactory.createEditText(getActivity(), remoteAccount._login_username);
            loginLayout.addView(usernameField);

            loginLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
            loginLayout.addView(layoutFactory.createTextView(getActivity(), "Password"));
            passwordEnabledCheck = layoutFactory.createCheckBox(getActivity(), "Enable password login", remoteAccount._login_password_enabled);
            loginLayout.addView(passwordEnabledCheck);
            // The listener is attached after the box gets its initial state, so building the form
            // does not trigger it. passwordField is assigned just below and only used on later
            // clicks.
            passwordEnabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        passwordField.setVisibility(View.VISIBLE);
                    } else {
                        passwordField.setVisibility(View.GONE);
                    }
                }
            });
            passwordField = layoutFactory.createEditText(getActivity(), remoteAccount._login_password);
            // The input type masks the typed password.
            passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            loginLayout.addView(passwordField);
            // Matches the starting visibility to the stored flag, because the listener only reacts
            // to later changes.
            if (!remoteAccount._login_password_enabled)
                passwordField.setVisibility(View.GONE);

            loginLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
            loginLayout.addView(layoutFactory.createTextView(getActivity(), "Key"));
            keyEnabledCheck = layoutFactory.createCheckBox(getActivity(), "Enable key login", remoteAccount._login_key_enabled);
            loginLayout.addView(keyEnabledCheck);
            // Each time key login is ticked, an information alert is shown as well as the key
            // section. No alert appears on form build, since the listener is added after the
            // initial state.
            keyEnabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        keyLayout.setVisibility(View.VISIBLE);

                        AppUtils.showAlert(getActivity(), "Information", "Make sure you don't remove the key on your device. " +
                                "When we try to authenticate we will use the key and for that we will need to load the key from the path given.");
                    } else {
                        keyLayout.setVisibility(View.GONE);
                    }
                }
            });

            keyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
            keyLayout.addView(layoutFactory.createTextView(getActivity(), "Key password"));
            // The key passphrase box is masked the same way as the password.
            keyPassphraseField = layoutFactory.createEditText(getActivity(), remoteAccount._login_key_passphrase);
            keyPassphraseField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            keyLayout.addView(keyPassphraseField);

            keyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
            keyLayout.addView(layoutFactory.createTextView(getActivity(), "Private key location"));
            // Each inflate returns its own row. findViewById on that row's root finds its own
            // EditText01 and Button01, even though every row reuses the same ids.
            View key2Layout = inflater.inflate(R.layout.part_edittextbutton1, container, false);
            privateKeyField = ((EditText) key2Layout.findViewById(R.id.EditText01));
            privateKeyField.setText(remoteAccount._login_key_privatekeyloc);
            ((Button) key2Layout.findViewById(R.id.Button01)).setText("Browse");
            ((Button) key2Layout.findViewById(R.id.Button01)).setOnClickListener(new PrivateKeyBrowseListener());
            // Only the private key row is checked by validateGeneralTab. The public key location
            // may stay empty.
            keyLayout.addView(key2Layout);

            keyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
            keyLayout.addView(layoutFactory.createTextView(getActivity(), "Public key location"));
            View key3Layout = inflater.inflate(R.layout.part_edittextbutton1, container, false);
            publicKeyField = ((EditText) key3Layout.findViewById(R.id.EditText01));
            publicKeyField.setText(remoteAccount._login_key_publickeyloc);
            ((Button) key3Layout.findViewById(R.id.Button01)).setText("Browse");
            ((Button) key3Layout.findViewById(R.id.Button01)).setOnClickListener(new PublicKeyBrowseListener());
            keyLayout.addView(key3Layout);

            // The key section is added inside the login section, so anonymous login hides it
            // together with the username and password.
            loginLayout.addView(keyLayout);
            if (!remoteAccount._login_key_enabled)
                keyLayout.setVisibility(View.GONE);

            // The section is hidden first and then shown again unless the account is anonymous. It
            // ends up visible exactly when _login_anonymous is false.
            loginLayout.setVisibility(View.GONE);    
            ml.addView(loginLayout);
            if (!remoteAccount._login_anonymous)
                loginLayout.setVisibility(View.VISIBLE);

            return mainView;
        }

        /**
         * Writes every General input, trimmed, into the given object and returns that same object.
         * If an input throws part way, the fields already written keep their new values and the
         * rest are left unchanged.
         */
        public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts _remoteAccount) {
            try {

                // The port falls back to the baseline when the text does not parse. With a
                // baseline of 22, the text "22a" gives 22 and the text "2222" gives 2222.
                int i5=remoteAccount._dest_port1;

                try { i5=Integer.parseInt(portField.getText().toString().trim()); } catch (Exception e) {}

                _remoteAccount.general_name = nameField.getText().toString().trim();

                _remoteAccount._dest_host = hostField.getText().toString().trim();
                _remoteAccount._dest_port1 = i5;
                _remoteAccount._login_anonymous = anonymousLoginCheck.isChecked();
                _remoteAccount._login_username = usernameField.getText().toString().trim();
                _remoteAccount._login_password_enabled = passwordEnabledCheck.isChecked();
                _remoteAccount._login_password = passwordField.getText().toString().trim();
                _remoteAccount._login_key_enabled = keyEnabledCheck.isChecked();
                _remoteAccount._login_key_passphrase = keyPassphraseField.getText().toString().trim();
                _remoteAccount._login_key_privatekeyloc = privateKeyField.getText().toString().trim();
                _remoteAccount._login_key_publickeyloc = publicKeyField.getText().toString().trim();
                
            } catch (Exception e) {}
            return _remoteAccount;
        }

        /**
         * Request code that routes the picker result for the private key back through
         * onActivityResult.
         */
        int privateKeyRequestCode = 12;
        @SuppressLint("NewApi")
        final class PrivateKeyBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT>=21) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, privateKeyRequestCode);
                } else {
                    // Below API 21, the in-app file browser from PickerDialogs is used instead.
                    AlertDialog.Builder ab = fileBrowser.createFileBrowserDialog(getActivity(), "Select private key", null, "", null);
                    fileBrowser.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                            // fileItems and folderPaths are read at the same position, so the
                            // click handler expects the two lists to stay in the same order.
                            DataOther fileItem = fileBrowser.fileItems.get(position);
                            // A directory click lists that directory. If listing by the item's own
                            // path throws, it retries with the folderPaths entry at that position.
                            if (!fileItem._filelist_file_isfile) {
                                try {
                                    fileBrowser.listDirectory(fileItem._filelist_file_path);
                                } catch (Exception ea) {
                                    fileBrowser.listDirectory(fileBrowser.folderPaths.get(position));
                                }
                            } else {
                                // A file click puts its folderPaths entry into the field and
                                // closes the dialog through serverDialog.
                                String filepath = fileBrowser.folderPaths.get(position);
                                privateKeyField.setText(filepath);
                                if (serverDialog != null) serverDialog.dismiss();
                            }
                        }
                    });

                    // Cancelling the file browser shows a message. The field keeps its previous
                    // value.
                    ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.showAlert(getActivity(), "Canceled", "You canceled, try again.");
                        }
                    });
                    // The shown dialog is stored, so the item click above can dismiss it.
                    serverDialog = ab.show();
                }
            }
        }

        /**
         * Request code that routes the picker result for the public key back through
         * onActivityResult.
         */
        int publicKeyRequestCode = 13;
        @SuppressLint("NewApi")
        final class PublicKeyBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                if (Build.VERSION.SDK_INT>=21) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, publicKeyRequestCode);
                } else {
                    AlertDialog.Builder ab = fileBrowser.createFileBrowserDialog(getActivity(), "Select public key", null, "", null);
                    fileBrowser.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                            DataOther fileItem = fileBrowser.fileItems.get(position);
                            if (!fileItem._filelist_file_isfile) {
                                try {
                                    fileBrowser.listDirectory(fileItem._filelist_file_path);
                                } catch (Exception ea) {
                                    fileBrowser.listDirectory(fileBrowser.folderPaths.get(position));
                                }
                            } else {
                                // The chosen path replaces the public key text, and the dialog is
                                // closed through the same shared serverDialog field.
                                String filepath = fileBrowser.folderPaths.get(position);
                                publicKeyField.setText(filepath);
                                if (serverDialog != null) serverDialog.dismiss();
                            }
                        }
                    });

                    ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.showAlert(getActivity(), "Canceled", "You canceled, try again.");
                        }
                    });
                    serverDialog = ab.show();
                }
            }
        }

        /**
         * Handles results from the document pickers, told apart by request code. A cancelled pick
         * returns at once and leaves the field as it was.
         */
        @SuppressLint("NewApi")
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            if (requestCode == privateKeyRequestCode) {
                if (resultCode == RESULT_CANCELED)
                    return;
                try {
                    // A null result intent or URI throws here. The catch logs it and shows an
                    // alert.
                    Uri uri = data.getData();
                    // Asks for persistable read access, so the content URI stays readable after
                    // the app or device restarts.
                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    // The field holds the content URI string rather than a file system path.
                    privateKeyField.setText(uri.toString());
                    String callPath = "data:" + uri.toString();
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
                    // Same persistable read grant as for the private key, here for the public key
                    // URI.
                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);

                    publicKeyField.setText(uri.toString());
                    String callPath = "data:" + uri.toString();
                } catch (Exception e) {
                    Log.e("onActivityResult", "err", e);
                    AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            // Creates a PreferenceStore with the activity. The instance is not kept in a field.
            super.onCreate(savedInstanceState);
            new PreferenceStore(getActivity());

            // Reads the baseline account from the arguments bundle. A failed cast is swallowed,
            // and an empty account takes its place.
            try {
                if (getArguments() != null)
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e) {}
            if (remoteAccount==null) remoteAccount = new DataRemoteaccounts();
        }

        /**
         * Returns true after the first failed check, once its alert has been shown. Returns false
         * when every check passes. An exception also counts as a failure and shows its own alert.
         */
        public boolean validateGeneralTab() {
            try {

                if (nameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid name on the 'General' tab.");
                    return true;
                }

                if (hostField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid host on the 'General' tab.");
                    return true;
                }
                // A slash in the host is rejected, so a value such as "host/path" fails here.
                if (hostField.getText().toString().trim().contains("/")) {
                    AppUtils.showAlert(getActivity(), "Error", "The host can not contain '/' on the 'General' tab.");
                    return true;
                }

                if (portField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
                    return true;
                }
                // Parses the untrimmed text and falls back to the baseline if that fails. A port
                // of "0" or "-5" parses to 0 or below and is rejected.
                int i5=remoteAccount._dest_port1;
                try { i5=Integer.parseInt(portField.getText().toString()); } catch (Exception e) {}
                if (i5<=0) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid port on the 'General' tab.");
                    return true;
                }

                // An empty private key location fails only while key login is ticked.
                if (keyEnabledCheck.isChecked() && privateKeyField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You did not select a valid private key location on the 'General' tab.");
                    return true;
                }

                // Unless anonymous login is ticked, at least one of password or key login must be
                // enabled.
                if (!anonymousLoginCheck.isChecked() && !keyEnabledCheck.isChecked() && !passwordEnabledCheck.isChecked()) {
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
         * Compares each trimmed input with the baseline and returns true on the first difference.
         * The port uses the same fallback as fillRemoteAccount, so an unparsable port counts as
         * unchanged. If the check throws, it returns false.
         */
        public boolean isGeneralTabChanged() {
            try {

                int i5=remoteAccount._dest_port1;
                try { i5=Integer.parseInt(portField.getText().toString().trim()); } catch (Exception e) {}

                if (!(nameField.getText().toString().trim().equals(remoteAccount.general_name)) ||
                        !(hostField.getText().toString().trim().equals(remoteAccount._dest_host)) || i5!=(remoteAccount._dest_port1) ||
                        anonymousLoginCheck.isChecked()!=(remoteAccount._login_anonymous) ||
                        !(usernameField.getText().toString().trim().equals(remoteAccount._login_username)) ||
                        passwordEnabledCheck.isChecked()!=(remoteAccount._login_password_enabled) ||
                        !(passwordField.getText().toString().trim().equals(remoteAccount._login_password)) ||
                        keyEnabledCheck.isChecked()!=(remoteAccount._login_key_enabled) ||
                        !(keyPassphraseField.getText().toString().trim().equals(remoteAccount._login_key_passphrase)) ||
                        !(privateKeyField.getText().toString().trim().equals(remoteAccount._login_key_privatekeyloc)) ||
                        !(publicKeyField.getText().toString().trim().equals(remoteAccount._login_key_publickeyloc)) ) {
                    return true;
                }

            } catch (Exception e) {}
            return false;
        }

        /**
         * Opens a Bonjour dialog that browses the DNS-SD service type for SFTP over TCP in the
         * local domain. Picking a server copies its details into the form.
         */
        public void showServerBrowser() {
            AlertDialog.Builder ab = fileBrowser.createBonjourDialog(getActivity(), "SFTP Servers", "_sftp._tcp.local.");

            fileBrowser.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                    // The dismiss is wrapped in try, so a dialog that is already gone does not
                    // stop the form from being filled.
                    if (serverDialog != null)
                        try {
                            serverDialog.dismiss();
                        } catch (Exception e) {}

                    try {
                        // A picked service sets the name only when the name box is empty, so a
                        // name the user typed is kept. It sets the host only when the address is
                        // not empty, and the port only when it is non-zero. For example, a service
                        // on port 2222 writes "2222" into the port box.
                        DataOther n_dc = fileBrowser.bonjourItems.get(position);
                        if (nameField.getText().toString().trim().equals(""))
                            nameField.setText(n_dc._bonjourlist_name);
                        if (!n_dc._bonjourlist_hostaddress.equals(""))
                            hostField.setText(n_dc._bonjourlist_hostaddress);
                        if (n_dc._bonjourlist_port != 0)
                            portField.setText("" + n_dc._bonjourlist_port);
                    } catch (Exception e) {}
                }
            });

            // Refresh closes the current dialog, stops discovery and calls this method again. This
            // builds a new dialog, which replaces serverDialog.
            ab.setPositiveButton("Refresh", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface arg0, int arg1) {
                    if (serverDialog != null)
                        try {
                            serverDialog.dismiss();
                        } catch (Exception e) {}
                    fileBrowser.stopDiscovery();
                    showServerBrowser();
                }
            });

            // Close dismisses the dialog and stops discovery.
            ab.setNegativeButton("Close", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    if (serverDialog != null)
                        try {
                            serverDialog.dismiss();
                        } catch (Exception e) {}
                    fileBrowser.stopDiscovery();
                }
            });

            // Back or a tap outside the dialog also stops discovery.
            ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    fileBrowser.stopDiscovery();
                }
            });

            // If show throws, the error is swallowed and serverDialog keeps its earlier value.
            try {
                serverDialog = ab.show();
            } catch (Exception e) {
            }
        }

        /**
         * Click handler for the host row's Search button. It opens the server browser.
         */
        final class SearchHostListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                showServerBrowser();
            }
        }
    }

    /**
     * Builds and reads the Advanced tab: preserve flags, host key, timeouts, charset, cipher,
     * forwarding, X11, client version and proxy. It uses the same baseline pattern as the General
     * tab.
     */
    public static class AdvancedTabFragment extends Fragment {

        /**
         * These inputs are set in onCreateView and read by fillRemoteAccount, validateAdvancedTab
         * and isAdvancedTabChanged. Until the view exists they are null, and those methods catch
         * the resulting exception.
         */
        EditText x11PortField;
        EditText x11CookieField;
        EditText clientVersionField;

        LinearLayout proxyLayout;
        Spinner proxyTypeSpinner;
        /**
         * Labels and values are parallel arrays. A spinner position picks the label shown and the
         * value stored at the same index.
         */
        String[] proxyTypeLabels;
        String[] proxyTypeValues;
        EditText proxyHostField;
        EditText proxyPortField;
        LinearLayout proxyLoginLayout;
        CheckBox proxyAnonymousCheck;
        EditText proxyUsernameField;
        EditText proxyPasswordField;
        CheckBox preserveTimestampCheck;
        CheckBox preservePermissionsCheck;
        CheckBox preserveOwnerCheck;
        CheckBox preserveGroupCheck;
        CheckBox strictHostKeyCheck;
        LinearLayout knownHostsLayout;
        CheckBox knownHostsEnabledCheck;
        EditText knownHostsFileField;
        CheckBox compressionCheck;
        EditText connectTimeoutField;
        EditText connectionTimeoutField;
        EditText aliveCountMaxField;
        EditText aliveIntervalField;
        EditText startFolderField;
        Spinner charsetSpinner;
        /**
         * Built from the same list, so each label matches its value. Index 0 alone is relabelled
         * "Automatic" for the empty value.
         */
        String[] charsetLabels;
        String[] charsetValues;
        Spinner cipherSpinner;
        String[] cipherLabels;
        String[] cipherValues;
        CheckBox x11ForwardingCheck;
        CheckBox agentForwardingCheck;
        LinearLayout x11Layout;
        CheckBox x11EnableCheck;
        EditText x11HostField;


        ViewFactory layoutFactory = new ViewFactory();
        PickerDialogs fileBrowser = new PickerDialogs();
        DataRemoteaccounts remoteAccount = null;
        /**
         * Holds the known-hosts file browser, so its item click can dismiss it.
         */
        AlertDialog browserDialog = null;

        @Override
        public void onDestroy() {
            // Only delegates to the superclass.
            super.onDestroy();
        }

        /**
         * Builds the Advanced form in code from the baseline account set in onCreate.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            LinearLayout mainView = layoutFactory.createVerticalLayout(getActivity());

            ScrollView ms = layoutFactory.createScrollView(getActivity());
            LinearLayout ml = layoutFactory.createVerticalLayout(getActivity());

            ms.addView(ml);
            mainView.addView(ms);

            ml.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            // The toggled sections are created before the checkboxes and the spinner, so their
            // listeners can refer to them.
            x11Layout = layoutFactory.createVerticalLayout(getActivity());
            proxyLoginLayout = layoutFactory.createVerticalLayout(getActivity());
            proxyLayout = layoutFactory.createVerticalLayout(getActivity());
            knownHostsLayout = layoutFactory.createVerticalLayout(getActivity());

            //Preserve
            ml.addView(layoutFactory.createSeparatorTextView(getActivity(), "Preserve"));

            preserveTimestampCheck = layoutFactory.createCheckBox(getActivity(), "Preserve timestamp modified", remoteAccount._preserve_modifiedtimestamp);
            ml.addView(preserveTimestampCheck);

            preservePermissionsCheck = layoutFactory.createCheckBox(getActivity(), "Preserve permissions", remoteAccount._preserve_permissions);
            ml.addView(preservePermissionsCheck);

            preserveOwnerCheck = layoutFactory.createCheckBox(getActivity(), "Preserve owner", remoteAccount._preserve_owner);
            ml.addView(preserveOwnerCheck);

            preserveGroupCheck = layoutFactory.createCheckBox(getActivity(), "Preserve group", remoteAccount._preserve_group);
            ml.addView(preserveGroupCheck);

            //Host key
            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createSeparatorTextView(getActivity(), "Host key"));

            // Strict host key checking is a simple flag with no dependent inputs.
            strictHostKeyCheck = layoutFactory.createCheckBox(getActivity(), "Enable strict host key checking", remoteAccount._login_key_stricthostkeychecking);
            ml.addView(strictHostKeyCheck);

            knownHostsEnabledCheck = layoutFactory.createCheckBox(getActivity(), "Enable known hosts file", remoteAccount._login_knownhosts_enabled);
            ml.addView(knownHostsEnabledCheck);
            // Shows the known-hosts file row while the box is ticked.
            knownHostsEnabledCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        knownHostsLayout.setVisibility(View.VISIBLE);
                    } else {
                        knownHostsLayout.setVisibility(View.GONE);
                    }
                }
            });

            knownHostsLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
            knownHostsLayout.addView(layoutFactory.createTextView(getActivity(), "Known hosts file location"));
            // Inflates the same edit-and-button row used on the General tab. Its button opens the
            // known-hosts picker.
            View key2Layout = inflater.inflate(R.layout.part_edittextbutton1, container, false);
            knownHostsFileField = ((EditText) key2Layout.findViewById(R.id.EditText01));
            knownHostsFileField.setText(remoteAccount._login_knownhosts_file);
            ((Button) key2Layout.findViewById(R.id.Button01)).setText("Browse");
            ((Button) key2Layout.findViewById(R.id.Button01)).setOnClickListener(new KnownHostsBrowseListener());
            knownHostsLayout.addView(key2Layout);

            ml.addView(knownHostsLayout);
            // Hidden from the start when the stored flag is off, because the listener only reacts
            // to later changes.
            if (!remoteAccount._login_knownhosts_enabled)
                knownHostsLayout.setVisibility(View.GONE);

            //Connection
            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createSeparatorTextView(getActivity(), "Connection"));

            compressionCheck = layoutFactory.createCheckBox(getActivity(), "Enable compression", remoteAccount._compression_enabled);
            ml.addView(compressionCheck);

            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createTextView(getActivity(), "Connect timeout (ms)"));
            // Both timeouts are shown as their stored strings in plain text boxes.
            // fillRemoteAccount stores them again as integers written out as strings.
            connectTimeoutField = layoutFactory.createEditText(getActivity(), remoteAccount._ssh_connect_timeout_string);
            ml.addView(connectTimeoutField);

            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createTextView(getActivity(), "Connection timeout (ms)"));
            connectionTimeoutField = layoutFactory.createEditText(getActivity(), remoteAccount._ssh_connection_timeout_string);
            ml.addView(connectionTimeoutField);

            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createTextView(getActivity(), "Connection alive max count"));
            // The alive count and interval use integer boxes with bounds 0 and 999999. The
            // validation messages describe 0 as unlimited for the count and as disabled for the
            // interval.
            aliveCountMaxField = layoutFactory.createIntEditText(getActivity(), remoteAccount._ssh_server_alivecountmax, 0, 999999);
            ml.addView(aliveCountMaxField);

            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createTextView(getActivity(), "Connection alive interval"));
            aliveIntervalField = layoutFactory.createIntEditText(getActivity(), remoteAccount._ssh_server_aliveinterval, 0, 999999);
            ml.addView(aliveIntervalField);

            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createTextView(getActivity(), "Start folder"));
            // The start folder must be empty, or start and end with "/"; validateAdvancedTab
            // enforces this.
            startFolderField = layoutFactory.createEditText(getActivity(), remoteAccount._dest_startfolder);
            ml.addView(startFolderField);

            //Charset
            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createSeparatorTextView(getActivity(), "Charset"));

            // Builds the charset choices: an empty entry first, then every charset name the
            // runtime reports, in the sorted key order of Charset.availableCharsets().
            charsetSpinner = new Spinner(getActivity());
            ArrayList<String> sLA = new ArrayList<String>();
            SortedMap<String, Charset> charsets = Charset.availableCharsets();
            sLA.add("");
            for (String key : charsets.keySet())
                sLA.add(key);

            // Two arrays are copied from one list, so changing index 0 in one does not change the
            // other.
            charsetLabels = sLA.toArray(new String[0]);
            charsetValues = sLA.toArray(new String[0]);
            charsetLabels[0] = "Automatic";
            charsetValues[0] = "";
            ArrayAdapter<CharSequence> charsetAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, charsetLabels);
            charsetAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(charsetAdapter);
            // Selects the stored charset by value. An empty name selects "Automatic" at index 0. A
            // name not in the list leaves the spinner on its first entry.
            for (int i = 0; i < charsetValues.length; i++)
                if (charsetValues[i].equals(remoteAccount._charset_name)) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            ml.addView(charsetSpinner);

            //Cipher
            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createSeparatorTextView(getActivity(), "Cipher"));

            cipherSpinner = new Spinner(getActivity());
            // Four fixed cipher choices. The stored value is the lower-case code at the same index
            // as its label.
            cipherLabels = new String[]{"Automatically", "None", "Default", "AES"};
            cipherValues = new String[]{"auto", "none", "default", "aes"};
            ArrayAdapter<CharSequence> cipherAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, cipherLabels);
            cipherAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            cipherSpinner.setAdapter(cipherAdapter);
            // New accounts store "auto", so the loop selects index 0, "Automatically".
            for (int i = 0; i < cipherValues.length; i++)
                if (cipherValues[i].equals(remoteAccount._ssh_cipher_type)) {
                    cipherSpinner.setSelection(i);
                    break;
                }
            ml.addView(cipherSpinner);

            //Forwarding
            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createSeparatorTextView(getActivity(), "Forwarding"));

            x11ForwardingCheck = layoutFactory.createCheckBox(getActivity(), "Enable X forwarding", remoteAccount._ssh_xforwarding_enable);
            ml.addView(x11ForwardingCheck);

            agentForwardingCheck = layoutFactory.createCheckBox(getActivity(), "Enable agent forwarding", remoteAccount._ssh_agentforwarding_enable);
            ml.addView(agentForwardingCheck);

            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createSeparatorTextView(getActivity(), "X11"));

            x11EnableCheck = layoutFactory.createCheckBox(getActivity(), "Enable X11", remoteAccount._ssh_x11_enable);
            ml.addView(x11EnableCheck);
            // Shows the X11 host, port and cookie only while X11 is ticked.
            x11EnableCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (!isChecked) {
                        x11Layout.setVisibility(View.GONE);
                    } else {
                        x11Layout.setVisibility(View.VISIBLE);
                    }
                }
            });

            x11Layout.addView(layoutFactory.createSpacerTextView(getActivity()));
            x11Layout.addView(layoutFactory.createTextView(getActivity(), "Host"));
            x11HostField = layoutFactory.createEditText(getActivity(), remoteAccount._ssh_x11_host);
            x11Layout.addView(x11HostField);

            x11Layout.addView(layoutFactory.createSpacerTextView(getActivity()));
            x11Layout.addView(layoutFactory.createTextView(getActivity(), "Port"));
            // The X11 port box is built with the bounds 0 and 999999.
            x11PortField = layoutFactory.createIntEditText(getActivity(), remoteAccount._ssh_x11_port, 0, 999999);
            x11Layout.addView(x11PortField);

            x11Layout.addView(layoutFactory.createSpacerTextView(getActivity()));
            x11Layout.addView(layoutFactory.createTextView(getActivity(), "Cookie"));
            x11CookieField = layoutFactory.createEditText(getActivity(), remoteAccount._ssh_x11_cookie);
            x11Layout.addView(x11CookieField);

            // Hidden from the start when X11 is off. This also keeps the X11 inputs out of
            // validation, which checks only inputs that are shown.
            ml.addView(x11Layout);
            if (!remoteAccount._ssh_x11_enable)
                x11Layout.setVisibility(View.GONE);


            //client version
            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createSeparatorTextView(getActivity(), "Client version"));
            // Free-text client version. New accounts start with it empty.
            clientVersionField = layoutFactory.createEditText(getActivity(), remoteAccount._ssh_client_version);
            ml.addView(clientVersionField);

            //proxy
            ml.addView(layoutFactory.createSpacerTextView(getActivity()));
            ml.addView(layoutFactory.createSeparatorTextView(getActivity(), "Proxy"));
            
            proxyTypeSpinner = new Spinner(getActivity());
            proxyTypeLabels = new String[]{"None", "HTTP Tunnel", "Socks v4", "Socks v5"};
            // An empty value means no proxy and hides the whole proxy section.
            proxyTypeValues = new String[]{"", "httptunnel", "socks4", "socks5"};
            ArrayAdapter<CharSequence> proxytypeAdapter = new ArrayAdapter(getActivity(), android.R.layout.simple_spinner_item, proxyTypeLabels);
            proxytypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            proxyTypeSpinner.setAdapter(proxytypeAdapter);
            // Selects the stored proxy type. A type not in the list leaves the first entry,
            // "None".
            for (int i = 0; i < proxyTypeValues.length; i++)
                if (proxyTypeValues[i].equals(remoteAccount._proxy_type)) {
                    proxyTypeSpinner.setSelection(i);
                    break;
                }
            ml.addView(proxyTypeSpinner);
            
            // Any non-empty proxy type shows the proxy section. An index outside the array is
            // swallowed by the try.
            proxyTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    try {
                        String val = proxyTypeValues[position];
                        if (val.equals("")) {
                            proxyLayout.setVisibility(View.GONE);
                        } else {
                            proxyLayout.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                    }
                }

                public void onNothingSelected(AdapterView<?> parent) {}
            });

            proxyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
            proxyLayout.addView(layoutFactory.createTextView(getActivity(), "Host"));
            proxyHostField = layoutFactory.createEditText(getActivity(), remoteAccount._proxy_host);
            proxyLayout.addView(proxyHostField);
            
            proxyLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
            proxyLayout.addView(layoutFactory.createTextView(getActivity(), "Port"));
            // The proxy port box is built with the bounds 0 and 999999.
            proxyPortField = layoutFactory.createIntEditText(getActivity(), remoteAccount._proxy_port, 0, 999999);
            proxyLayout.addView(proxyPortField);
            
            proxyAnonymousCheck = layoutFactory.createCheckBox(getActivity(), "Enable anonymous login", remoteAccount._proxy_login_anonymous);
            proxyLayout.addView(proxyAnonymousCheck);
            // Ticking proxy anonymous login hides the proxy username and password.
            proxyAnonymousCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        proxyLoginLayout.setVisibility(View.GONE);
                    } else {
                        proxyLoginLayout.setVisibility(View.VISIBLE);
                    }
                }
            });
            
            proxyLoginLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
            proxyLoginLayout.addView(layoutFactory.createTextView(getActivity(), "Username"));
            proxyUsernameField = layoutFactory.createEditText(getActivity(), remoteAccount._proxy_username);
            proxyLoginLayout.addView(proxyUsernameField);

            proxyLoginLayout.addView(layoutFactory.createSpacerTextView(getActivity()));
            proxyLoginLayout.addView(layoutFactory.createTextView(getActivity(), "Password"));
            proxyPasswordField = layoutFactory.createEditText(getActivity(), remoteAccount._proxy_password);
            // The proxy password box is masked.
            proxyPasswordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
            proxyLoginLayout.addView(proxyPasswordField);
                        
            // Hidden first and shown again when a proxy type is stored, so the starting state
            // matches the spinner's selection.
            proxyLayout.setVisibility(View.GONE);
            ml.addView(proxyLayout);
            if (!remoteAccount._proxy_type.equals(""))
                proxyLayout.setVisibility(View.VISIBLE);
            
            // The proxy login section is added inside the proxy section, so its fields are shown
            // only when a proxy type is set and anonymous proxy login is off.
            proxyLoginLayout.setVisibility(View.GONE);
            proxyLayout.addView(proxyLoginLayout);
            if (!remoteAccount._proxy_login_anonymous)
                proxyLoginLayout.setVisibility(View.VISIBLE);

            return mainView;
        }

        /**
         * Writes every Advanced input into the given object and returns that object. The numbers
         * are parsed from trimmed text and fall back to the baseline when parsing fails. If an
         * input throws part way, the fields already written are kept.
         */
        public DataRemoteaccounts fillRemoteAccount(DataRemoteaccounts _remoteAccount) {
            try {


                // The timeout text goes through an int parse and back to a string, so "0050"
                // becomes "50". Text that does not parse, such as "abc", keeps the baseline
                // string.
                String i2=remoteAccount._ssh_connect_timeout_string;
                try { i2=""+Integer.parseInt(connectTimeoutField.getText().toString().trim()); } catch (Exception e) {}
                
                String i3=remoteAccount._ssh_connection_timeout_string;
                try { i3=""+Integer.parseInt(connectionTimeoutField.getText().toString().trim()); } catch (Exception e) {}

                int i4=remoteAccount._ssh_server_alivecountmax;
                try { i4=Integer.parseInt(aliveCountMaxField.getText().toString().trim()); } catch (Exception e) {}

                int i5=remoteAccount._ssh_server_aliveinterval;
                try { i5=Integer.parseInt(aliveIntervalField.getText().toString().trim()); } catch (Exception e) {}

                int i6=remoteAccount._ssh_x11_port;
                try { i6=Integer.parseInt(x11PortField.getText().toString().trim()); } catch (Exception e) {}

                int i7=remoteAccount._proxy_port;
                try { i7=Integer.parseInt(proxyPortField.getText().toString().trim()); } catch (Exception e) {}
                
                _remoteAccount._login_knownhosts_enabled = knownHostsEnabledCheck.isChecked();
                _remoteAccount._login_knownhosts_file = knownHostsFileField.getText().toString().trim();

                _remoteAccount._preserve_modifiedtimestamp = preserveTimestampCheck.isChecked();
                _remoteAccount._preserve_permissions = preservePermissionsCheck.isChecked();
                _remoteAccount._preserve_owner = preserveOwnerCheck.isChecked();
                _remoteAccount._preserve_group = preserveGroupCheck.isChecked();

                _remoteAccount._login_key_stricthostkeychecking = strictHostKeyCheck.isChecked();
                _remoteAccount._compression_enabled = compressionCheck.isChecked();

                _remoteAccount._ssh_connect_timeout_string = i2;
                _remoteAccount._ssh_connection_timeout_string = i3;
                _remoteAccount._ssh_server_alivecountmax = i4;
                _remoteAccount._ssh_server_aliveinterval = i5;
                _remoteAccount._dest_startfolder = startFolderField.getText().toString().trim();
                // Stores the value, not the label, at the selected position, so "Automatic" is
                // saved as the empty string.
                _remoteAccount._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
                // The cipher code comes from the parallel values array, so "Automatically" is
                // saved as "auto".
                _remoteAccount._ssh_cipher_type = cipherValues[cipherSpinner.getSelectedItemPosition()];


                _remoteAccount._ssh_xforwarding_enable = x11ForwardingCheck.isChecked();
                _remoteAccount._ssh_agentforwarding_enable = agentForwardingCheck.isChecked();

                _remoteAccount._ssh_x11_enable = x11EnableCheck.isChecked();
                _remoteAccount._ssh_x11_host = x11HostField.getText().toString().trim();
                _remoteAccount._ssh_x11_port = i6;
                _remoteAccount._ssh_x11_cookie = x11CookieField.getText().toString().trim();

                _remoteAccount._ssh_client_version = clientVersionField.getText().toString().trim();

                // "None" is saved as the empty string, which hides the proxy section the next time
                // the form is built.
                _remoteAccount._proxy_type = proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()];
                _remoteAccount._proxy_host = proxyHostField.getText().toString().trim();
                _remoteAccount._proxy_port = i7;
                _remoteAccount._proxy_login_anonymous = proxyAnonymousCheck.isChecked();
                _remoteAccount._proxy_username = proxyUsernameField.getText().toString().trim();
                _remoteAccount._proxy_password = proxyPasswordField.getText().toString().trim();
                

            } catch (Exception e) {}
            return _remoteAccount;
        }

        /**
         * Request code that routes the known-hosts picker result back through onActivityResult.
         */
        int knownHostsRequestCode = 21;
        @SuppressLint("NewApi")
        final class KnownHostsBrowseListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                // On API 21 and above, the system document picker is used, with the result handled
                // under knownHostsRequestCode.
                if (Build.VERSION.SDK_INT>=21) {
                    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                    intent.addCategory(Intent.CATEGORY_OPENABLE);
                    intent.setType("*/*");
                    startActivityForResult(intent, knownHostsRequestCode);
                } else {
                    // Below API 21, the in-app file browser is used. Directory clicks navigate and
                    // file clicks fill the field.
                    AlertDialog.Builder ab = fileBrowser.createFileBrowserDialog(getActivity(), "Select known hosts file", null, "", null);
                    fileBrowser.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> a, View v, int position, long id) {

                            DataOther fileItem = fileBrowser.fileItems.get(position);
                            if (!fileItem._filelist_file_isfile) {
                                try {
                                    fileBrowser.listDirectory(fileItem._filelist_file_path);
                                } catch (Exception ea) {
                                    fileBrowser.listDirectory(fileBrowser.folderPaths.get(position));
                                }
                            } else {
                                // A file click puts its folderPaths entry into the field and
                                // closes browserDialog.
                                String filepath = fileBrowser.folderPaths.get(position);
                                knownHostsFileField.setText(filepath);
                                if (browserDialog != null) browserDialog.dismiss();
                            }
                        }
                    });
                    // Cancelling shows a message. The field keeps its previous value.
                    ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            AppUtils.showAlert(getActivity(), "Canceled", "You canceled, try again.");
                        }
                    });
                    browserDialog = ab.show();
                }
            }
        }

        /**
         * Handles the known-hosts picker result. A cancelled pick returns without changing the
         * field.
         */
        @SuppressLint("NewApi")
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {

            if (requestCode == knownHostsRequestCode) {
                if (resultCode == RESULT_CANCELED)
                    return;
                try {
                    Uri uri = data.getData();
                    // Unlike the key pickers, this asks for persistable write access as well as
                    // read access to the chosen document.
                    getActivity().getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

                    // The field stores the content URI string. A null result throws above, and the
                    // catch logs it and shows an alert.
                    knownHostsFileField.setText(uri.toString());
                    String callPath = "data:" + uri.toString();
                } catch (Exception e) {
                    Log.e("onActivityResult", "err", e);
                    AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
                }
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Reads the baseline account from the arguments. If it is missing or fails to cast, an
            // empty account takes its place.
            try {
                if (getArguments() != null)
                    remoteAccount = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e) {}
            if (remoteAccount == null) remoteAccount = new DataRemoteaccounts();
        }

        /**
         * Returns true after the first failed check, once its alert has been shown, and false when
         * all checks pass. Most checks on conditional inputs are gated by isShown, so inputs
         * inside hidden sections are skipped.
         */
        public boolean validateAdvancedTab() {
            try {

                // Only emptiness is checked for the alive count and interval here.
                if (aliveCountMaxField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a connection alive count (or 0 to be unlimited) on the 'Advanced' tab.");
                    return true;
                }

                if (aliveIntervalField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a connection interval (or 0 to disable) on the 'Advanced' tab.");
                    return true;
                }

                // isShown is true only when the view and all its ancestors are visible and
                // attached, so the X11 host is required only while Enable X11 is ticked.
                if (x11HostField.isShown() && x11HostField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter an X11 host on the 'Advanced' tab.");
                    return true;
                }

                if (x11PortField.isShown() && x11PortField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter an X11 port on the 'Advanced' tab.");
                    return true;
                }

                // The proxy host and port are required only when a proxy type other than None is
                // selected.
                if (proxyHostField.isShown() && proxyHostField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy host on the 'Advanced' tab.");
                    return true;
                }

                if (proxyPortField.isShown() && proxyPortField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy port on the 'Advanced' tab.");
                    return true;
                }

                // The proxy username and password are required only when a proxy type is set and
                // anonymous proxy login is off.
                if (proxyUsernameField.isShown() && proxyUsernameField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy username on the 'Advanced' tab.");
                    return true;
                }

                if (proxyPasswordField.isShown() && proxyPasswordField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a proxy password on the 'Advanced' tab.");
                    return true;
                }

                // An empty folder passes. Otherwise it must start and end with a slash: "/" and
                // "/data/" pass, while "data/" and "/data" fail.
                if (!startFolderField.getText().toString().trim().equals("") &&
                        (!startFolderField.getText().toString().trim().startsWith("/") ||  !startFolderField.getText().toString().trim().endsWith("/"))) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to enter a valid start folder which starts and ends with a / on the 'Advanced' tab.");
                    return true;
                }

                // As on the General tab, a file location is required only while its checkbox is
                // ticked.
                if (knownHostsEnabledCheck.isChecked() && knownHostsFileField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You did not select a valid known hosts location on the 'Advanced' tab.");
                    return true;
                }

            } catch (Exception e) {
                AppUtils.showAlert(getActivity(), "Error", "An error occured during the validation of the 'Advanced' tab: " + e.getMessage());
                return true;
            }
            return false;
        }

        /**
         * Returns true if any Advanced input differs from the baseline, and false on no difference
         * or on an exception. The numbers are parsed from untrimmed text, so text with surrounding
         * spaces counts as the baseline value.
         */
        public boolean isAdvancedTabChanged() {
            try {
                // Timeouts are compared as normalised strings. With a stored "50", the text "050"
                // becomes "50" and counts as unchanged.
                String i2=remoteAccount._ssh_connect_timeout_string;
                try { i2=""+Integer.parseInt(connectTimeoutField.getText().toString()); } catch (Exception e) {}
                
                String i3=remoteAccount._ssh_connection_timeout_string;
                try { i3=""+Integer.parseInt(connectionTimeoutField.getText().toString()); } catch (Exception e) {}

                int i4=remoteAccount._ssh_server_alivecountmax;
                try { i4=Integer.parseInt(aliveCountMaxField.getText().toString()); } catch (Exception e) {}

                int i5=remoteAccount._ssh_server_aliveinterval;
                try { i5=Integer.parseInt(aliveIntervalField.getText().toString()); } catch (Exception e) {}

                int i6=remoteAccount._ssh_x11_port;
                try { i6=Integer.parseInt(x11PortField.getText().toString()); } catch (Exception e) {}

                int i7=remoteAccount._proxy_port;
                try { i7=Integer.parseInt(proxyPortField.getText().toString()); } catch (Exception e) {}

                // Each input is compared with its baseline field, and the spinners are compared
                // through their value arrays. The condition short-circuits at the first
                // difference.
                if (knownHostsEnabledCheck.isChecked()!=(remoteAccount._login_knownhosts_enabled) ||
                        !(knownHostsFileField.getText().toString().trim().equals(remoteAccount._login_knownhosts_file)) ||
                        preserveTimestampCheck.isChecked()!=(remoteAccount._preserve_modifiedtimestamp) ||
                        preservePermissionsCheck.isChecked()!=(remoteAccount._preserve_permissions) ||
                        preserveOwnerCheck.isChecked()!=(remoteAccount._preserve_owner) ||
                        preserveGroupCheck.isChecked()!=(remoteAccount._preserve_group) ||
                        strictHostKeyCheck.isChecked()!=(remoteAccount._login_key_stricthostkeychecking) ||
                        compressionCheck.isChecked()!=(remoteAccount._compression_enabled) ||
                        !i2.equals(remoteAccount._ssh_connect_timeout_string) ||
                        !i3.equals(remoteAccount._ssh_connection_timeout_string) ||
                        i4!=(remoteAccount._ssh_server_alivecountmax) ||
                        i5!=(remoteAccount._ssh_server_aliveinterval) ||
                        !(startFolderField.getText().toString().trim().equals(remoteAccount._dest_startfolder)) ||
                        !charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name) ||
                        !cipherValues[cipherSpinner.getSelectedItemPosition()].equals(remoteAccount._ssh_cipher_type) ||

                        x11ForwardingCheck.isChecked()!=(remoteAccount._ssh_xforwarding_enable) ||
                        agentForwardingCheck.isChecked()!=(remoteAccount._ssh_agentforwarding_enable) ||
                        x11EnableCheck.isChecked()!=(remoteAccount._ssh_x11_enable) ||
                        !(x11HostField.getText().toString().trim().equals(remoteAccount._ssh_x11_host)) ||
                        i6!=(remoteAccount._ssh_x11_port) ||
                        !(x11CookieField.getText().toString().trim().equals(remoteAccount._ssh_x11_cookie)) ||

                        !(clientVersionField.getText().toString().trim().equals(remoteAccount._ssh_client_version)) ||

                        !proxyTypeValues[proxyTypeSpinner.getSelectedItemPosition()].equals(remoteAccount._proxy_type) ||
                        !(proxyHostField.getText().toString().trim().equals(remoteAccount._proxy_host)) ||
                        i7!=(remoteAccount._proxy_port) ||
                        proxyAnonymousCheck.isChecked()!=(remoteAccount._proxy_login_anonymous) ||
                        !(proxyUsernameField.getText().toString().trim().equals(remoteAccount._proxy_username)) ||
                        !(proxyPasswordField.getText().toString().trim().equals(remoteAccount._proxy_password)) ) {

                    // One differing input is enough to ask the user whether to save on close.
                    return true;
                }

            } catch (Exception e) {}
            return false;
        }

    }

}
