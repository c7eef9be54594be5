/*
 * Edits one remote cloud account record of type "meocloud1" in an activity with two tabbed
 * fragments, General and Advanced, hosted in a ViewPager. The edited account, the account list and
 * the save settings come from saved state or intent extras, or are created empty, and are handed
 * to both fragments as arguments. General holds the name and runs the OAuth2 login: Connect opens
 * a web view for the authorization URL, and the returned code is exchanged for tokens on a worker
 * thread. Those tokens are written into Advanced's token fields and into a PreferenceStore. Save,
 * Test and exit each check both tabs, General first and then Advanced, before acting.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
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
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.remote.MeoCloudRemote;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * The account, the account list and the settings held here are the objects that both tab fragments
 * receive. Save returns the edited account to the caller with RESULT_OK, and every cancel path
 * returns RESULT_CANCELED with no data.
 */
public class viewRemoteaccountMEOCloud extends AppCompatActivity {
    /**
     * Fallback title, used only when AccountIcons has no entry for serverType; otherwise onCreate
     * replaces it with the registered account-type name.
     */
    String serverFullName = "MEO Cloud Client";
    /**
     * Type key used three ways: to look up the name and icon, to stamp new or test accounts, and
     * as part of the logger tag "viewRemoteaccount" + serverType.
     */
    String serverType = "meocloud1";
    /**
     * The record being edited; saveAndFinish replaces it with the object returned by the
     * fragments' fillAccount calls.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    /**
     * Only passed on to the fragment arguments and the saved state; this activity never reads
     * entries from it.
     */
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    ViewPager pager;
    ActionBarPagerAdapter pagerHelper;

    @Override
    public void onBackPressed() {
        confirmExit();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this comes before
        // setContentView and the rest of onCreate.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        ThemeHelper.applyTheme(this);

        super.onCreate(savedInstanceState);

        // Any failure while reading the extras is ignored; fields it could not set stay null and
        // get default objects below.
        try {
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }
        // When the activity is recreated, the saved values override the extras, because these
        // assignments run after the extras were read.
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
        // A new account starts with this screen's type and with SSL verification on, so the
        // Advanced checkbox shows as checked for a new account.
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._connection_enablesslverification1 = true;
        }
        if (saveSettings == null)
            saveSettings = new DataSaveSettings();

        // If the type is registered, its display name replaces the default title and its icon is
        // set on the action bar; if not, the title stays "MEO Cloud Client" and no icon is set.
        if (AccountIcons.getAccountTypes(this).get(serverType) != null) {
            DataRemoteAccountsTypes dht = AccountIcons.getAccountTypes(this).get(serverType);
            serverFullName = dht._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(this, dht._remoteaccount_type1));
        }


        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        String sub_title = ThemeHelper.getActivitySubtitlePadding(this) + serverFullName;
        getSupportActionBar().setTitle(sub_title);


        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        setSupportProgressBarIndeterminateVisibility(false);


        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 is far above the two pages, so both fragments stay attached. The lookups
        // by AppUtils.getFragmentTag(R.id.pager, 0 or 1) in this class depend on finding both
        // fragments at all times.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        pagerHelper = new ActionBarPagerAdapter(this, pager);

        // Both tabs get the same keys, so each fragment builds its form from the same account
        // object. Each fragment also reads only the keys it needs.
        Bundle tab1args = new Bundle();
        tab1args.putSerializable("_serverfullname", serverFullName);
        tab1args.putSerializable("_servertype", serverType);
        tab1args.putSerializable("_DataRemoteaccounts", remoteAccount);
        tab1args.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        tab1args.putSerializable("_DataSaveSettings", saveSettings);
        ActionBar.Tab tab = getSupportActionBar().newTab();
        tab.setText("General");
        pagerHelper.addTab(tab, GeneralFragment.class, tab1args);

        ActionBar.Tab tab2 = getSupportActionBar().newTab();
        tab2.setText("Advanced");
        // Page order matters: General is index 0 and Advanced is index 1, and every lookup in this
        // class uses those indices.
        pagerHelper.addTab(tab2, AdvancedFragment.class, tab1args);

        // The saved tab index is restored after the tabs exist; an index that fails to apply is
        // ignored, and the first tab stays selected.
        if (savedInstanceState != null)
            try {
                getSupportActionBar().setSelectedNavigationItem(savedInstanceState.getInt("tab"));
            } catch (Exception e) {
            }
    }

    @SuppressLint("NewApi")
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Menu ids 1 (Save) and 2 (Test) are the ids onOptionsItemSelected matches on.
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 1, Menu.NONE, "Save").setIcon(R.drawable.ic_action_save_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        MenuItemCompat.setShowAsAction(menu.add(Menu.NONE, 2, Menu.NONE, "Test").setIcon(R.drawable.ic_action_about_dark), MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The Up button takes the same path as Back. Save and Test do nothing more if either tab
        // reports a problem, because the tab has already shown its own alert.
        if (item.getItemId() == android.R.id.home) {
            confirmExit();
            return true;
        } else if (item.getItemId() == 1) {
            if (hasValidationError())
                return true;

            saveAndFinish();
            return true;
        } else if (item.getItemId() == 2) {
            if (hasValidationError())
                return true;

            testConnection();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        try {
            // Only the tab index and the three model objects are stored. The field values come
            // from launch unless saveAndFinish has already replaced remoteAccount.
            outState.putInt("tab", getSupportActionBar().getSelectedNavigationIndex());
            outState.putSerializable("_DataRemoteaccounts", remoteAccount);
            outState.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
            outState.putSerializable("_DataSaveSettings", saveSettings);
        } catch (Exception e) {
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true to mean "stop". General is checked first, so at most one tab's alert is shown.
     * If a fragment cannot be found, the resulting exception shows a generic alert and also
     * returns true, so the action is blocked.
     */
    public boolean hasValidationError() {
        try {
            GeneralFragment tab1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment tab2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (tab1.validateInput())
                return true;
            if (tab2.validateInput())
                return true;
        } catch (Exception e) {
            AppUtils.showAlert(this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * If either tab lookup fails, the exception is swallowed and the method reports no changes.
     * confirmExit then closes the screen without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralFragment tab1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment tab2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (tab1.hasChanges())
                return true;
            if (tab2.hasChanges())
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Fills the account from General (the name) and then Advanced (everything else), timestamps it
     * in epoch milliseconds and returns it. statistics_created is set only while it is below 1, so
     * an existing account keeps its creation time; statistics_edited is updated on every save. If
     * anything throws, an alert is shown and the screen stays open.
     */
    public void saveAndFinish() {
        try {
            GeneralFragment tab1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment tab2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

            remoteAccount = tab1.fillAccount(remoteAccount);
            remoteAccount = tab2.fillAccount(remoteAccount);
            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();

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
     * Tests with a fresh account, not the edited one. Only the type and uniqueid are copied from
     * the edited account, and everything else comes from the current form values. A save and a
     * test therefore never share an object. Fill errors are ignored, so the test still runs with
     * whatever was filled in.
     */
    public void testConnection() {

        DataRemoteaccounts temp_remoteAccount = new DataRemoteaccounts();
        try {
            temp_remoteAccount.general_remoteaccounttype = serverType;
            temp_remoteAccount.general_uniqueid = remoteAccount.general_uniqueid;
            GeneralFragment tab1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment tab2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            temp_remoteAccount = tab1.fillAccount(temp_remoteAccount);
            temp_remoteAccount = tab2.fillAccount(temp_remoteAccount);
        } catch (Exception e) {
        }

        RemoteAccountTester.testConnection(this, saveSettings, temp_remoteAccount);
    }

    /**
     * With changes, the dialog offers Save, which validates again and then saves, or Disregard,
     * which cancels. If validation fails, the dialog goes away and the screen stays open. With no
     * changes, the screen closes right away with RESULT_CANCELED.
     */
    public void confirmExit() {
        if (hasUnsavedChanges()) {
            new AlertDialog.Builder(this)
                    .setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int whichButton) {
                                    if (hasValidationError())
                                        return;

                                    saveAndFinish();
                                }
                            })
                    .setNegativeButton("Disregard",
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(
                                        DialogInterface dialog,
                                        int which) {
                                    setResult(RESULT_CANCELED, null);
                                    finish();
                                }
                            }).setCancelable(true).create().show();
            return;
        } else {
            setResult(RESULT_CANCELED, null);
            finish();
            return;
        }
    }


    /**
     * The General tab holds the account name and the Connect button. It also receives the login
     * result: it parses the callback URL, exchanges the code for tokens, and pushes them into the
     * Advanced tab.
     */
    public static class GeneralFragment extends Fragment {
        ViewFactory formBuilder = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;
        ArrayList<DataRemoteaccounts> remoteAccounts = null;
        DataSaveSettings saveSettings = null;
        /**
         * The same value is passed to startActivityForResult in ConnectButtonListener and matched
         * in onActivityResult.
         */
        int requestCode = 5;
        String serverFullName = "";
        String serverType = "";

        EditText nameEdit;

        /**
         * Set on the worker thread in onActivityResult, then read by the runnable that thread
         * posts to the UI thread, after the assignment.
         */
        OAuth2AccessToken oauthToken = null;
        OAuth20Service oauthService = null;
        String authCode = "";
        String errorMessage = "";


        RemoteClient connection = null;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // Views are nested as outer vertical layout, then scroll view, then a padded vertical
            // layout that holds the form rows.
            LinearLayout main_layout = formBuilder.createVerticalLayout(getActivity());
            ScrollView sv = formBuilder.createScrollView(getActivity());
            LinearLayout layout = formBuilder.createVerticalLayout(getActivity());
            sv.addView(layout);
            main_layout.addView(sv);

            layout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            layout.addView(formBuilder.createSeparatorTextView(getActivity(), "Name"));
            // Starts with the stored name. hasChanges compares the trimmed text against that same
            // stored value.
            nameEdit = formBuilder.createEditText(getActivity(), remoteAccount.general_name);
            layout.addView(nameEdit);

            layout.addView(formBuilder.createSpacerTextView(getActivity()));





            layout.addView(formBuilder.createSeparatorTextView(getActivity(), "Connect"));
            Button connectB = formBuilder.inflateButton(getActivity());
            connectB.setText("Connect with your MEO Cloud");
            connectB.setOnClickListener(new ConnectButtonListener());
            layout.addView(connectB);


            return main_layout;
        }

        /**
         * Writes only the trimmed name into the given object and returns that same object. If the
         * view is not built yet, the name is left unchanged.
         */
        public DataRemoteaccounts fillAccount(DataRemoteaccounts temp_remoteAccount) {
            try {
                temp_remoteAccount.general_name = nameEdit.getText().toString().trim();
            } catch (Exception e) {
            }
            return temp_remoteAccount;
        }

        /**
         * Handles only requestCode 5. A cancelled web view returns before any dialog is created.
         * The code comes from the "code" query parameter of the URL the web view returned under
         * "_rough_url". A missing or empty code shows an alert and returns before the progress
         * dialog is shown.
         */
        @Override
        public void onActivityResult(int requestCodeI, int resultCode, final Intent data) {
            if (requestCodeI == requestCode) {
                if (resultCode == RESULT_CANCELED)
                    return;

                // The progress dialog is created here but shown only after a code has been found,
                // so a bad callback never leaves a dialog open.
                final ProgressDialogHelper progressDialog = new ProgressDialogHelper(getActivity(), true);
                try {
                    progressDialog.setMessage("Connecting...");
                } catch (Exception | Error e) {
                }


                try {
                    String str_code = data.getStringExtra("_rough_url");
                    Uri uri = Uri.parse(str_code);
                    authCode = uri.getQueryParameter("code");
                    if (authCode == null || authCode.equals("")) {
                        AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
                        return;
                    }
                } catch (final Exception e) {
                    Log.e("onActivityResult", "err", e);
                    AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
                }

                try {
                    progressDialog.showDialog();
                } catch (Exception | Error e) {
                }

                // The token exchange is a blocking network call, so it runs on its own thread. All
                // view and dialog work is posted back with runOnUiThread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // A screen recreated during the login (e.g. rotated) has a new fragment
                            // without the service Connect built; it is built again from the copy
                            // Connect left in the arguments, which survive the recreation.
                            if (oauthService == null)
                                oauthService = AccountIcons.createRemoteAccount(getActivity(), new EventLogger(getActivity(), saveSettings, "viewRemoteaccount"+serverType, "", remoteAccount), (DataRemoteaccounts) getArguments().getSerializable("_connect_DataRemoteaccounts")).getOAuth2Service();
                            // Exchanges the one-time code for an access token, a refresh token and
                            // an expiry, using the service configured when Connect was pressed.
                            oauthToken = oauthService.getAccessToken(authCode);

                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // Putting the tokens into the Advanced fields is what lets its
                                    // validateInput pass and its fillAccount copy them on save.
                                    // The same change also makes its hasChanges report true.
                                    AdvancedFragment tab2 = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));

                                    tab2.accessTokenEdit.setText(oauthToken.getAccessToken());
                                    tab2.refreshTokenEdit.setText(oauthToken.getRefreshToken());

                                    // Tokens are stored under the uniqueid of the edited account,
                                    // not the random id that Connect gave its temporary account.
                                    PreferenceStore prefs = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);
                                    String tokenText = "OAuth2AccessToken: " + oauthToken.toString();
                                    prefs.putString("access_token", oauthToken.getAccessToken());
                                    prefs.putString("refresh_token", oauthToken.getRefreshToken());
                                    prefs.putInt("expires_in", oauthToken.getExpiresIn().intValue());
                                    // The expiry is an absolute time in milliseconds: now plus
                                    // expires_in seconds times 1000. Multiplying by 1000L does the
                                    // math in long. For example, expires_in 3600 at now =
                                    // 1,000,000 gives 4,600,000. A large value such as 3,000,000
                                    // seconds would pass the int limit if multiplied as int.
                                    prefs.putLong("expiry", (new Date().getTime()) + (oauthToken.getExpiresIn().intValue() * 1000L));
                                    prefs.putLong("date_time", (new Date().getTime()));
                                    prefs.putString("rawresponse", oauthToken.getRawResponse());

                                    AppUtils.showAlert(getActivity(), "Information", "You're now connected to your account.");
                                }
                            });
                        } catch (Exception e) {
                            // The message goes into a field so the posted runnable can read it.
                            // The surrounding try also catches the case where getActivity()
                            // returns null because the fragment is gone.
                            Log.e("onActivityResult", "exception", e);
                            errorMessage = "An error occured while verifying:\n\n" + e.getMessage();

                            try { getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    AppUtils.showAlert(getActivity(), "Error", errorMessage);
                                }
                            }); } catch (Exception | Error e2) {}
                        }

                        // Runs after both outcomes. Runnables posted from one thread run in order,
                        // so the dialog closes after the success or error alert has been queued.
                        // Hide and dismiss are each guarded on their own.
                        try {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        progressDialog.hideDialog();
                                    } catch (Exception | Error e) {
                                    }
                                    try {
                                        progressDialog.dismissDialog();
                                    } catch (Exception | Error e) {
                                    }
                                }
                            });
                        } catch (Exception | Error e) {
                        }
                    }
                }).start();
            }
        }

        /**
         * Runs before onCreateView, so the account, settings and list are never null when the form
         * is built.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    serverFullName = getArguments().getString("_serverfullname");
                    serverType = getArguments().getString("_servertype");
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
         * Returns true when the name is blank after trimming, for example "   ", and shows the
         * alert itself.
         */
        public boolean validateInput() {
            try {
                if (nameEdit.getText().toString().trim().equals("")) {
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
         * Compares the trimmed text with the stored name. If general_name is null,
         * String.equals(null) is false, so a change is reported even for an empty field.
         */
        public boolean hasChanges() {
            try {
                if (!nameEdit.getText().toString().trim().equals(remoteAccount.general_name)) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }


        /**
         * Prepares the login. It builds a temporary account with a random 24-character id and
         * fills it from both tabs, so custom API settings on Advanced shape the OAuth service.
         * Because General's fillAccount overwrote the name with the typed one, the name is then
         * reset to serverFullName. The temporary account is also stored in the arguments so
         * onActivityResult can rebuild the service.
         */
        final class ConnectButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                try {
                    DataRemoteaccounts temp_remoteAccount = new DataRemoteaccounts();
                    temp_remoteAccount.general_name = serverFullName;
                    temp_remoteAccount.general_remoteaccounttype = serverType;
                    // This random id is used only for the temporary account; the edited account
                    // keeps its own uniqueid.
                    temp_remoteAccount.general_uniqueid = AppUtils.randomAlphanumeric(24);
                    GeneralFragment tab1 = (GeneralFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
                    AdvancedFragment tab2 = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                    tab1.fillAccount(temp_remoteAccount);
                    tab2.fillAccount(temp_remoteAccount);

                    temp_remoteAccount.general_name = serverFullName;
                    EventLogger logger = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount"+serverType, "", remoteAccount);
                    connection = AccountIcons.createRemoteAccount(getActivity(), logger, temp_remoteAccount);
                    oauthService = connection.getOAuth2Service();
                    // The copy kept in the arguments is what onActivityResult uses to rebuild the
                    // service when oauthService is null on a recreated fragment.
                    getArguments().putSerializable("_connect_DataRemoteaccounts", temp_remoteAccount);

                    Intent intent = new Intent(getActivity(), viewRemoteaccountWebview.class);
                    intent.putExtra("_DataRemoteaccounts", temp_remoteAccount);
                    intent.putExtra("_DataRemoteaccounts_Array", remoteAccounts);
                    intent.putExtra("_DataSaveSettings", saveSettings);
                    // The web view gets the authorization URL to open and
                    // MeoCloudRemote.localBaseUrl as the callback base. The default API key and
                    // secret pair is passed under the "_invisible" extra.
                    intent.putExtra("_url_auth", oauthService.getAuthorizationUrl());
                    intent.putExtra("_url_callback", MeoCloudRemote.localBaseUrl);
                    intent.putExtra("_invisible", new String[]{MeoCloudRemote.defaultApiKey, MeoCloudRemote.defaultApiSecret});
                    startActivityForResult(intent, requestCode);
                } catch (Exception e) {
                    Log.e("ERROR SCRIBE 1", "AA", e);
                    AppUtils.showAlert(getActivity(), "Information", "Error preparing data: " + e.getMessage());
                    return;
                }
            }
        }
    }


    /**
     * The Advanced tab holds charset, connection, start-folder, token and custom-API settings. Its
     * token fields are also written from General after a login.
     */
    public static class AdvancedFragment extends Fragment {
        ViewFactory formBuilder = new ViewFactory();
        DataRemoteaccounts remoteAccount = null;

        /**
         * Parallel arrays with the same index: names are shown in the spinner and values are
         * stored. Index 0 is the display label "Automatic" with the empty value.
         */
        String[] charsetNames, charsetValues;
        Spinner charsetSpinner;
        CheckBox keepAliveCheckBox, followRedirectsCheckBox, sslVerifyCheckBox;
        EditText connectTimeoutEdit, readTimeoutEdit, startFolderEdit;
        LinearLayout customConnectLayout;
        CheckBox customConnectCheckBox;
        EditText accessTokenEdit, refreshTokenEdit;
        LinearLayout customApiLayout;
        CheckBox customApiCheckBox;
        EditText apiKeyEdit, apiSecretEdit, apiScopeEdit, apiCallbackEdit;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout main_layout = formBuilder.createVerticalLayout(getActivity());
            ScrollView sv = formBuilder.createScrollView(getActivity());
            final LinearLayout layout = formBuilder.createVerticalLayout(getActivity());
            sv.addView(layout);
            main_layout.addView(sv);

            layout.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            // Both collapsible sections are created before their checkboxes so that the listeners
            // can show and hide them.
            customConnectLayout = formBuilder.createVerticalLayout(getActivity());
            customApiLayout = formBuilder.createVerticalLayout(getActivity());

            layout.addView(formBuilder.createSeparatorTextView(getActivity(), "Charset"));
            charsetSpinner = new Spinner(getActivity());
            ArrayList<String> charsetsArray = new ArrayList<String>();
            // The map is sorted, so the spinner lists charsets in a fixed order after "Automatic".
            SortedMap<String, Charset> sm = Charset.availableCharsets();
            charsetsArray.add("");
            for (String key : sm.keySet())
                charsetsArray.add(key);
            charsetNames = charsetsArray.toArray(new String[0]);
            charsetValues = charsetsArray.toArray(new String[0]);
            charsetNames[0] = "Automatic";
            charsetValues[0] = "";
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetNames);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(adapter);
            // Selects the stored charset. If the stored name matches no entry, for example null or
            // a charset this device lacks, the selection stays at index 0, "Automatic".
            for (int i = 0; i < charsetValues.length; i++)
                if (charsetValues[i].equals(remoteAccount._charset_name))
                    charsetSpinner.setSelection(i);
            layout.addView(charsetSpinner);

            layout.addView(formBuilder.createSpacerTextView(getActivity()));


            layout.addView(formBuilder.createSeparatorTextView(getActivity(), "Connection"));
            keepAliveCheckBox = formBuilder.createCheckBox(getActivity(), "Enable keep connections alive", remoteAccount._connection_keepalive1);
            layout.addView(keepAliveCheckBox);
            followRedirectsCheckBox = formBuilder.createCheckBox(getActivity(), "Enable follow redirects", remoteAccount._connection_followredirects1);
            layout.addView(followRedirectsCheckBox);
            sslVerifyCheckBox = formBuilder.createCheckBox(getActivity(), "Enable SSL verification", remoteAccount._connection_enablesslverification1);
            layout.addView(sslVerifyCheckBox);

            layout.addView(formBuilder.createSpacerTextView(getActivity()));

            layout.addView(formBuilder.createTextView(getActivity(), "Connect timeout (ms)"));
            // Timeouts are edited and stored as text. fillAccount turns that text into a clean
            // integer string.
            connectTimeoutEdit = formBuilder.createEditText(getActivity(), remoteAccount._connection_timeout1_string);
            layout.addView(connectTimeoutEdit);
            layout.addView(formBuilder.createSpacerTextView(getActivity()));
            layout.addView(formBuilder.createTextView(getActivity(), "Read timeout (ms)"));
            readTimeoutEdit = formBuilder.createEditText(getActivity(), remoteAccount._connection_readtimeout1_string);
            layout.addView(readTimeoutEdit);

            layout.addView(formBuilder.createSpacerTextView(getActivity()));

            layout.addView(formBuilder.createTextView(getActivity(), "Start folder"));
            startFolderEdit = formBuilder.createEditText(getActivity(), remoteAccount._dest_startfolder);
            layout.addView(startFolderEdit);

            layout.addView(formBuilder.createSpacerTextView(getActivity()));
            layout.addView(formBuilder.createSeparatorTextView(getActivity(), "Connect data"));
            customConnectCheckBox = formBuilder.createCheckBox(getActivity(), "Set custom connect data", remoteAccount._login_custom);
            layout.addView(customConnectCheckBox);
            // The listener is attached after the checkbox gets its stored state. As a result, the
            // warning appears only when the user checks the box, not when the form is built.
            customConnectCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (!checked)
                        customConnectLayout.setVisibility(View.GONE);
                    else {
                        customConnectLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn't work. Only use if you know what you are doing.");
                    }
                }
            });

            customConnectLayout.addView(formBuilder.createSpacerTextView(getActivity()));
            customConnectLayout.addView(formBuilder.createTextView(getActivity(), "Access token"));
            accessTokenEdit = formBuilder.createEditText(getActivity(), remoteAccount._login_token);
            customConnectLayout.addView(accessTokenEdit);
            customConnectLayout.addView(formBuilder.createSpacerTextView(getActivity()));
            customConnectLayout.addView(formBuilder.createTextView(getActivity(), "Refresh token"));
            refreshTokenEdit = formBuilder.createEditText(getActivity(), remoteAccount._login_refreshtoken);
            customConnectLayout.addView(refreshTokenEdit);


            // Starts hidden and is shown only when the stored flag is set. The checkbox listener
            // handles changes after that.
            customConnectLayout.setVisibility(View.GONE);
            layout.addView(customConnectLayout);
            if (remoteAccount._login_custom)
                customConnectLayout.setVisibility(View.VISIBLE);

            layout.addView(formBuilder.createSpacerTextView(getActivity()));
            layout.addView(formBuilder.createSeparatorTextView(getActivity(), "API data"));
            // Works like the custom connect section: hidden unless the stored flag is set, with a
            // warning shown when the user checks the box.
            customApiCheckBox = formBuilder.createCheckBox(getActivity(), "Use custom backend API data", remoteAccount._api_custombackend1);
            layout.addView(customApiCheckBox);
            customApiCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
                    if (!checked)
                        customApiLayout.setVisibility(View.GONE);
                    else {
                        customApiLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
                    }
                }
            });

            customApiLayout.addView(formBuilder.createSpacerTextView(getActivity()));
            customApiLayout.addView(formBuilder.createTextView(getActivity(), "Key"));
            apiKeyEdit = formBuilder.createEditText(getActivity(), remoteAccount._api_key);
            customApiLayout.addView(apiKeyEdit);
            customApiLayout.addView(formBuilder.createSpacerTextView(getActivity()));
            customApiLayout.addView(formBuilder.createTextView(getActivity(), "Secret"));
            apiSecretEdit = formBuilder.createEditText(getActivity(), remoteAccount._api_secret);
            customApiLayout.addView(apiSecretEdit);

            customApiLayout.addView(formBuilder.createSpacerTextView(getActivity()));
            customApiLayout.addView(formBuilder.createTextView(getActivity(), "Scope"));
            apiScopeEdit = formBuilder.createEditText(getActivity(), remoteAccount._api_scope1);
            customApiLayout.addView(apiScopeEdit);

            customApiLayout.addView(formBuilder.createSpacerTextView(getActivity()));
            customApiLayout.addView(formBuilder.createTextView(getActivity(), "Callback"));
            apiCallbackEdit = formBuilder.createEditText(getActivity(), remoteAccount._api_callback1);
            customApiLayout.addView(apiCallbackEdit);

            customApiLayout.setVisibility(View.GONE);
            layout.addView(customApiLayout);
            if (remoteAccount._api_custombackend1)
                customApiLayout.setVisibility(View.VISIBLE);

            return main_layout;
        }

        /**
         * Copies every Advanced setting into the given object and returns it. The preference store
         * uses this fragment's own account id, whatever object is passed in. An exception partway
         * through stops the copying, and the object is returned only partly filled.
         */
        public DataRemoteaccounts fillAccount(DataRemoteaccounts temp_remoteAccount) {
            try {
                PreferenceStore prefs = new PreferenceStore(getActivity(), remoteAccount.general_uniqueid);

                String connectTimeout = remoteAccount._connection_timeout1_string;
                try {
                    // Text that is not an integer keeps the stored value. For example, " 1500 "
                    // becomes "1500", "007" becomes "7", and "abc" or a blank field keeps
                    // remoteAccount's value.
                    connectTimeout = "" + Integer.parseInt(connectTimeoutEdit.getText().toString().trim());
                } catch (Exception e) {
                }

                String readTimeout = remoteAccount._connection_readtimeout1_string;
                try {
                    readTimeout = "" + Integer.parseInt(readTimeoutEdit.getText().toString().trim());
                } catch (Exception e) {
                }

                // Maps the spinner position back to its value, so "Automatic" is stored as the
                // empty string.
                temp_remoteAccount._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
                temp_remoteAccount._connection_keepalive1 = keepAliveCheckBox.isChecked();
                temp_remoteAccount._connection_followredirects1 = followRedirectsCheckBox.isChecked();
                temp_remoteAccount._connection_enablesslverification1 = sslVerifyCheckBox.isChecked();
                temp_remoteAccount._connection_timeout1_string = connectTimeout;
                temp_remoteAccount._connection_readtimeout1_string = readTimeout;
                temp_remoteAccount._dest_startfolder = startFolderEdit.getText().toString().trim();
                temp_remoteAccount._login_custom = customConnectCheckBox.isChecked();
                // A token is written to the preference store and the object only when the field
                // differs from the token already on the passed object.
                if (!accessTokenEdit.getText().toString().trim().equals(temp_remoteAccount._login_token)) {
                    prefs.putString("access_token", accessTokenEdit.getText().toString().trim());
                    temp_remoteAccount._login_token = accessTokenEdit.getText().toString().trim();
                }
                if (!refreshTokenEdit.getText().toString().trim().equals(temp_remoteAccount._login_refreshtoken)) {
                    prefs.putString("refresh_token", refreshTokenEdit.getText().toString().trim());
                    temp_remoteAccount._login_refreshtoken = refreshTokenEdit.getText().toString().trim();
                }
                // Custom API values are copied even when the section is hidden.
                temp_remoteAccount._api_custombackend1 = customApiCheckBox.isChecked();
                temp_remoteAccount._api_key = apiKeyEdit.getText().toString().trim();
                temp_remoteAccount._api_secret = apiSecretEdit.getText().toString().trim();
                temp_remoteAccount._api_scope1 = apiScopeEdit.getText().toString().trim();
                temp_remoteAccount._api_callback1 = apiCallbackEdit.getText().toString().trim();
            } catch (Exception e) {
            }
            return temp_remoteAccount;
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

            if (remoteAccount == null)
                remoteAccount = new DataRemoteaccounts();
        }

        /**
         * Returns true and shows an alert when either token is blank or when the start folder does
         * not both start and end with "/". For example, "/" and "/Docs/" pass, while "/Docs" and
         * an empty field fail.
         */
        public boolean validateInput() {
            try {
                if (accessTokenEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
                    return true;
                }
                if (refreshTokenEdit.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
                    return true;
                }
                if (!(startFolderEdit.getText().toString().trim().startsWith("/") && startFolderEdit.getText().toString().trim().endsWith("/"))) {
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
         * Compares the raw trimmed text of each field with the stored values. Text such as "007"
         * counts as a change even though fillAccount would save "7". A null stored charset
         * compared with the selected "" also counts as a change. Any exception means no changes.
         */
        public boolean hasChanges() {
            try {
                if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(remoteAccount._charset_name))
                    return true;
                if (keepAliveCheckBox.isChecked() != remoteAccount._connection_keepalive1)
                    return true;
                if (followRedirectsCheckBox.isChecked() != remoteAccount._connection_followredirects1)
                    return true;
                if (sslVerifyCheckBox.isChecked() != remoteAccount._connection_enablesslverification1)
                    return true;
                if (!connectTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_timeout1_string))
                    return true;
                if (!readTimeoutEdit.getText().toString().trim().equals(remoteAccount._connection_readtimeout1_string))
                    return true;
                if (!startFolderEdit.getText().toString().trim().equals(remoteAccount._dest_startfolder))
                    return true;
                if (customConnectCheckBox.isChecked() != remoteAccount._login_custom)
                    return true;
                if (!accessTokenEdit.getText().toString().trim().equals(remoteAccount._login_token))
                    return true;
                if (!refreshTokenEdit.getText().toString().trim().equals(remoteAccount._login_refreshtoken))
                    return true;
                if (customApiCheckBox.isChecked() != remoteAccount._api_custombackend1)
                    return true;
                if (!apiKeyEdit.getText().toString().trim().equals(remoteAccount._api_key))
                    return true;
                if (!apiSecretEdit.getText().toString().trim().equals(remoteAccount._api_secret))
                    return true;
                if (!apiScopeEdit.getText().toString().trim().equals(remoteAccount._api_scope1))
                    return true;
                if (!apiCallbackEdit.getText().toString().trim().equals(remoteAccount._api_callback1))
                    return true;
            } catch (Exception e) {
            }
            return false;
        }
    }

}
