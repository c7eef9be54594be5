/*
 * Provides an Android screen for creating or editing one Google Sites remote account, split into a
 * "General" tab and an "Advanced" tab that share the account, the account list and the save
 * settings through one argument bundle. Each menu action, the back key and the Up button reach
 * both tab fragments by fragment tag, so validation, change detection, saving and connection
 * testing all read the current widget values. The General tab starts an OAuth 2 authorization in
 * an external viewer, catches the redirect through a broadcast receiver, swaps the code for tokens
 * on a background thread, and writes them into the Advanced tab and a per-account preference
 * store. Saving fills a copy of the account from both tabs, stamps its timestamps and returns it
 * to the caller as the activity result.
 */
package com.seldetra.synchronizeultimate.views.services;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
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

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import androidx.core.view.MenuItemCompat;
import androidx.appcompat.app.ActionBar;

import com.seldetra.synchronizeultimate.R;
import com.seldetra.synchronizeultimate.accounts.AccountIcons;
import com.seldetra.synchronizeultimate.classes.layout.ActionBarPagerAdapter;
import com.seldetra.synchronizeultimate.classes.layout.ProgressDialogHelper;
import com.seldetra.synchronizeultimate.classes.layout.ViewFactory;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteAccountsTypes;
import com.seldetra.synchronizeultimate.library.dataserializable.DataRemoteaccounts;
import com.seldetra.synchronizeultimate.library.dataserializable.DataSaveSettings;
import com.seldetra.synchronizeultimate.remote.RemoteClient;
import com.seldetra.synchronizeultimate.util.AppUtils;
import com.seldetra.synchronizeultimate.util.EventLogger;
import com.seldetra.synchronizeultimate.util.PreferenceStore;
import com.seldetra.synchronizeultimate.util.ThemeHelper;

import com.github.scribejava.core.model.OAuth2AccessToken;
import com.github.scribejava.core.oauth.OAuth20Service;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Date;
import java.util.SortedMap;

/**
 * Hosts the two tab fragments in a ViewPager and coordinates validation, saving, testing and
 * closing across them; the edited account travels in and out only through intent extras and the
 * activity result.
 */
public class viewRemoteaccountGoogleSites extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Created in onCreate with the fixed id R.id.pager; the fragment lookup tags are built from
     * that same id, so changing it breaks every lookup of the two tabs.
     */
    ViewPager pager;
    /**
     * Binds the action bar tabs to the pager pages; tab order decides page positions, General at 0
     * and Advanced at 1.
     */
    ActionBarPagerAdapter tabHelper;

    /**
     * Default title, replaced in onCreate by the registered name when the account type table holds
     * an entry for serverType.
     */
    String serverName = "Google Sites Client";
    /**
     * Key into the account type table and the type stamped on new, tested and returned accounts.
     */
    String serverType = "googlesites1";
    /**
     * The account being edited; never null after onCreate, a new account of serverType when none
     * was passed in.
     */
    DataRemoteaccounts remoteAccount = null;
    DataSaveSettings saveSettings = null;
    /**
     * Other configured accounts as received from the caller, only passed on to the General tab and
     * kept across state saves.
     */
    ArrayList<DataRemoteaccounts> remoteAccounts = null;

    /**
     * Routes the back key through the same unsaved-changes prompt as the Up button.
     */
    @Override
    public void onBackPressed() {
        confirmClose();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must be requested before any content is set, which is why it comes first, ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Runs before super.onCreate and before any view exists, so the chosen theme is in place
        // when the window content is built.
        ThemeHelper.applyTheme(this);
        super.onCreate(savedInstanceState);

        // Intent extras give the starting data; a failing cast is swallowed so the screen still
        // opens with defaults.
        try {
            if (getIntent().getExtras() != null) {
                remoteAccount = (DataRemoteaccounts) getIntent().getExtras().getSerializable("_DataRemoteaccounts");
                remoteAccounts = (ArrayList<DataRemoteaccounts>) getIntent().getExtras().getSerializable("_DataRemoteaccounts_Array");
                saveSettings = (DataSaveSettings) getIntent().getExtras().getSerializable("_DataSaveSettings");
            }
        } catch (Exception e) {
        }

        // Saved state is read after the extras, so after recreation it replaces whatever the
        // intent carried.
        if (savedInstanceState != null) {
            try {
                remoteAccounts = (ArrayList<DataRemoteaccounts>) savedInstanceState.getSerializable("_DataRemoteaccounts_Array");
                remoteAccount = (DataRemoteaccounts) savedInstanceState.getSerializable("_DataRemoteaccounts");
                saveSettings = (DataSaveSettings) savedInstanceState.getSerializable("_DataSaveSettings");
            } catch (Exception e) {
            }
        }

        // Defaults fill only what is still null, so a new account gets SSL verification switched
        // on while a passed-in account keeps its own setting.
        if (remoteAccounts == null)
            remoteAccounts = new ArrayList<DataRemoteaccounts>();
        if (remoteAccount == null) {
            remoteAccount = new DataRemoteaccounts();
            remoteAccount.general_remoteaccounttype = serverType;
            remoteAccount._connection_enablesslverification1 = true;
        }
        if (saveSettings == null)
            saveSettings = new DataSaveSettings();

        // When the type table knows serverType, its display name and type icon replace the
        // defaults; otherwise the title keeps "Google Sites Client" and no icon is set.
        if (AccountIcons.getAccountTypes(viewRemoteaccountGoogleSites.this).get(serverType) != null) {
            DataRemoteAccountsTypes temp_dlftpc = AccountIcons.getAccountTypes(viewRemoteaccountGoogleSites.this).get(serverType);
            serverName = temp_dlftpc._remoteaccount_name1;
            getSupportActionBar().setIcon(AccountIcons.getAccountTypeIconById(viewRemoteaccountGoogleSites.this, temp_dlftpc._remoteaccount_type1));
        }

        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setTitle(ThemeHelper.getActivitySubtitlePadding(this) + serverName);
        // Mode 2 is the action bar's tab navigation mode, needed for the two tabs added below.
        getSupportActionBar().setNavigationMode(2);
        setSupportProgressBarIndeterminateVisibility(false);

        pager = new ViewPager(this);
        pager.setId(R.id.pager);
        // A limit of 20 exceeds the two pages, so both fragments stay created and
        // findFragmentByTag can reach the Advanced tab's widgets even before the user opens it.
        pager.setOffscreenPageLimit(20);
        setContentView(pager);

        // Must be created after setContentView(pager) and before the tabs are added.
        tabHelper = new ActionBarPagerAdapter(viewRemoteaccountGoogleSites.this, pager);

        // One bundle serves both tabs, so both start from the same account, list and settings.
        Bundle tabBundle = new Bundle();
        tabBundle.putSerializable("_serverfullname", serverName);
        tabBundle.putSerializable("_servertype", serverType);
        tabBundle.putSerializable("_DataRemoteaccounts", remoteAccount);
        tabBundle.putSerializable("_DataRemoteaccounts_Array", remoteAccounts);
        tabBundle.putSerializable("_DataSaveSettings", saveSettings);
        ActionBar.Tab generalTab = getSupportActionBar().newTab();
        generalTab.setText("General");
        tabHelper.addTab(generalTab, GeneralFragment.class, tabBundle);
        ActionBar.Tab advancedTab = getSupportActionBar().newTab();
        advancedTab.setText("Advanced");
        tabHelper.addTab(advancedTab, AdvancedFragment.class, tabBundle);

        // Restores the selected tab after recreation; a missing or out-of-range index is ignored.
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
        // Show-as-action flag 5 combines "if room" (1) and "with text" (4); item ids 1 and 2 are
        // what onOptionsItemSelected dispatches on.
        MenuItemCompat.setShowAsAction(menu.add(0, 1, 0, "Save")
                .setIcon(R.drawable.ic_action_save_dark), 5);
        MenuItemCompat.setShowAsAction(menu.add(0, 2, 0, "Test")
                .setIcon(R.drawable.ic_action_about_dark), 5);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // validateInput returns true on failure, so the negations run saving or testing only when
        // both tabs passed.
        if (item.getItemId() == android.R.id.home) {
            // Home button: ask whether to save before closing
            confirmClose();
        } else if (item.getItemId() == 1) {
            // Save button: save the edited account and return it as result
            if (!validateInput())
                saveAndFinish();
        } else if (item.getItemId() == 2) {
            // Test button: test the current configuration
            if (!validateInput())
                testConnection();
        } else {
            // Unknown ids fall back to the default handling; handled ids return true below.
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Saves the selected tab index and the three data objects under the same keys onCreate reads
     * back.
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
     * Returns true when validation fails, showing an alert for the first failure found; General is
     * checked before Advanced, so at most one message appears. A missing fragment or any other
     * exception also counts as a failure with its own alert.
     */
    public boolean validateInput() {
        try {
            GeneralFragment fragment1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (fragment1.validateGeneral())
                return true;
            if (fragment2.validateAdvanced())
                return true;
        } catch (Exception e) {
            AppUtils.showAlert(viewRemoteaccountGoogleSites.this, "Error", "An error occured during the validation: " + e.getMessage());
            return true;
        }
        return false;
    }

    /**
     * True when either tab's widgets differ from the account the tab was built from; any
     * exception, such as a fragment not found, is treated as no changes, so the screen then closes
     * without asking.
     */
    public boolean hasUnsavedChanges() {
        try {
            GeneralFragment fragment1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            if (fragment1.hasGeneralChanges())
                return true;
            if (fragment2.hasAdvancedChanges())
                return true;
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Builds the result by letting General then Advanced write their widget values into
     * remoteAccount; the timestamps and result are set only if neither step throws, otherwise an
     * alert shows and the screen stays open.
     */
    public void saveAndFinish() {
        try {
            GeneralFragment fragment1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            remoteAccount = fragment1.fillAccount(remoteAccount);
            remoteAccount = fragment2.fillAccount(remoteAccount);
            // The creation time is set only when it is still below 1, so only the first save
            // stamps it, while the edit time is renewed on every save.
            if (remoteAccount.statistics_created < 1)
                remoteAccount.statistics_created = new Date().getTime();
            remoteAccount.statistics_edited = new Date().getTime();
            // save, send, finish
            Intent intent = new Intent();
            intent.putExtra("_DataRemoteaccounts", remoteAccount);
            intent.putExtra("_servertype", serverType);
            // The caller receives the filled account and its server type; the activity closes
            // straight after.
            setResult(RESULT_OK, intent);
            finish();
        } catch (Exception e) {
            AppUtils.showAlert(viewRemoteaccountGoogleSites.this, "Error", "An error occured during the saving: " + e.getMessage());
        }
    }

    /**
     * Tests the values currently on screen without touching remoteAccount, by filling a fresh
     * account instead.
     */
    public void testConnection() {
        DataRemoteaccounts datcurrent = new DataRemoteaccounts();
        try {
            datcurrent.general_remoteaccounttype = serverType;
            // The unique id is copied so the test and any preference writes inside fillAccount
            // refer to the same account as the saved one.
            datcurrent.general_uniqueid = remoteAccount.general_uniqueid;
            GeneralFragment fragment1 = (GeneralFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
            AdvancedFragment fragment2 = (AdvancedFragment) getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
            // If filling throws, the partly filled account is still passed to the tester below.
            datcurrent = fragment1.fillAccount(datcurrent);
            datcurrent = fragment2.fillAccount(datcurrent);
        } catch (Exception e) {
        }
        RemoteAccountTester.testConnection(viewRemoteaccountGoogleSites.this, saveSettings, datcurrent);
    }

    /**
     * Closes at once with RESULT_CANCELED when nothing changed; otherwise asks whether to save or
     * discard. Dismissing the cancelable dialog leaves the screen open.
     */
    public void confirmClose() {
        if (hasUnsavedChanges()) {
            AlertDialog.Builder bld = new AlertDialog.Builder(viewRemoteaccountGoogleSites.this);
            bld.setTitle("Save")
                    .setMessage("Do you want to save or disregard all the made changes and close?")
                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Save goes through validation first, so invalid input keeps the
                            // dialog's owner open with the validation alert.
                            if (!validateInput())
                                saveAndFinish();
                        }
                    })
                    .setNegativeButton("Disregard", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Disregard ends the screen with RESULT_CANCELED and no data, leaving
                            // the caller's account untouched.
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
     * General tab: holds the account name and the connect button that runs the OAuth flow; its
     * receiver and token fields live here because the redirect is handled by this fragment.
     */
    public static class GeneralFragment extends Fragment {
        ViewFactory layoutBuilder = new ViewFactory();

        DataRemoteaccounts account = null;
        ArrayList<DataRemoteaccounts> accounts = null;
        DataSaveSettings saveSettings = null;
        /**
         * Filled from the shared bundle; serverName is also forced as the name of the temporary
         * account used for authorization.
         */
        String serverName = "", serverType = "";

        /**
         * Only widget of this tab read by validation, change detection and fillAccount.
         */
        EditText nameField;

        /**
         * Reads its arguments under the same keys the activity wrote; any of the three objects
         * left null is replaced by an empty instance so later code need not check.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null) {
                    serverName = getArguments().getString("_serverfullname");
                    serverType = getArguments().getString("_servertype");
                    account = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
                    accounts = (ArrayList<DataRemoteaccounts>) getArguments().getSerializable("_DataRemoteaccounts_Array");
                    saveSettings = (DataSaveSettings) getArguments().getSerializable("_DataSaveSettings");
                }
            } catch (Exception e) {
            }
            if (account == null)
                account = new DataRemoteaccounts();
            if (saveSettings == null)
                saveSettings = new DataSaveSettings();
            if (accounts == null)
                accounts = new ArrayList<DataRemoteaccounts>();
        }

        /**
         * Builds the tab in code: a scroll view holding a padded vertical list with the name field
         * and the connect button.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout linearLayoutFragmentContent = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView scrollView1 = layoutBuilder.createScrollView(getActivity());
            LinearLayout linearLayout1 = layoutBuilder.createVerticalLayout(getActivity());
            scrollView1.addView(linearLayout1);
            linearLayoutFragmentContent.addView(scrollView1);

            // 10 dp horizontal padding only; top and bottom stay at 0.
            linearLayout1.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);

            linearLayout1.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Name"));
            // Starts with the stored name, which hasGeneralChanges compares against later.
            nameField = layoutBuilder.createEditText(getActivity(), account.general_name);
            linearLayout1.addView(nameField);

            linearLayout1.addView(layoutBuilder.createSpacerTextView(getActivity()));
            linearLayout1.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connect"));
            Button connectButton = layoutBuilder.inflateButton(getActivity());
            connectButton.setText("Connect with your Google Site");
            connectButton.setOnClickListener(new ConnectButtonListener());
            linearLayout1.addView(connectButton);

            return linearLayoutFragmentContent;
        }

        /**
         * Starts the authorization: builds a throwaway account from both tabs' current values,
         * opens an OAuth 2 session for it, registers the redirect receiver and opens the
         * authorization URL.
         */
        final class ConnectButtonListener implements View.OnClickListener {
            @Override
            public void onClick(View v) {
                try {
                    DataRemoteaccounts datra = new DataRemoteaccounts();
                    datra.general_name = serverName;
                    datra.general_remoteaccounttype = serverType;
                    // The temporary account gets a random 24-character id; the tokens are later
                    // stored under the edited account's id, not this one.
                    datra.general_uniqueid = AppUtils.randomAlphanumeric(24);
                    GeneralFragment fragment1 = (GeneralFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 0));
                    AdvancedFragment fragment2 = (AdvancedFragment) getActivity().getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                    datra = fragment1.fillAccount(datra);
                    datra = fragment2.fillAccount(datra);
                    // Set again after filling because General's fillAccount overwrote it with the
                    // name field's text.
                    datra.general_name = serverName;
                    EventLogger logger = new EventLogger(getActivity(), saveSettings, "viewRemoteaccount" + serverType, "", account);
                    // The session built from the throwaway account supplies the OAuth 2 service
                    // used both for the URL here and for the code exchange in handleRedirect.
                    oauthSession = AccountIcons.createRemoteAccount(getActivity(), logger, datra);
                    oauthService = oauthSession.getOAuth2Service();
                    try {
                        IntentFilter oauthFilter = new IntentFilter(getString(R.string.package_name) + ".oauth");
                        // From API 33 (TIRAMISU) a registered receiver must declare whether it is
                        // exported; RECEIVER_NOT_EXPORTED limits delivery to broadcasts from this
                        // app. Registration failures are ignored, so the flow still opens the
                        // browser.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            getActivity().registerReceiver(oauthReceiver, oauthFilter, Context.RECEIVER_NOT_EXPORTED);
                        } else {
                            getActivity().registerReceiver(oauthReceiver, oauthFilter);
                        }
                    } catch (Exception e) {
                    }
                    // The string from oauthService.getAuthorizationUrl with the state is opened with ACTION_VIEW. The result
                    // comes back through oauthReceiver.
                    oauthState = AppUtils.randomAlphanumeric(24);
                    // The state value is stored before the viewer opens, so the receiver can
                    // compare it against the redirect's "state" query parameter.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(oauthService.getAuthorizationUrl(java.util.Collections.singletonMap("state", oauthState))));
                    startActivity(intent);
                } catch (Exception e) {
                    Log.e("ERROR SCRIBE 1", "AA", e);
                    AppUtils.showAlert(getActivity(), "Information", "Error preparing data: " + e.getMessage());
                }
            }
        }

        /**
         * Returns true on failure: an empty or whitespace-only name, or an exception such as the
         * field not yet created, shows an alert.
         */
        public boolean validateGeneral() {
            try {
                if (nameField.getText().toString().trim().equals("")) {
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
         * Writes only the trimmed name into the given account and returns the same object; if the
         * field is missing the account comes back unchanged.
         */
        public DataRemoteaccounts fillAccount(DataRemoteaccounts account) {
            try {
                account.general_name = nameField.getText().toString().trim();
            } catch (Exception e) {
            }
            return account;
        }

        /**
         * Compares the trimmed text with the stored name; a null stored name always counts as
         * changed, while trailing spaces alone do not.
         */
        public boolean hasGeneralChanges() {
            try {
                if (!nameField.getText().toString().trim().equals(account.general_name)) {
                    return true;
                }
            } catch (Exception e) {
            }
            return false;
        }

        /**
         * Unregisters the receiver in case no redirect arrived; an exception from a receiver
         * already removed or never registered is ignored.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            try {
                getActivity().unregisterReceiver(oauthReceiver);
            } catch (Exception e) {
            }
        }

        // Receives the OAuth redirect and hands it on once
        private BroadcastReceiver oauthReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only a URI that contains both "oauth2redirect" and "googlesites" and carries the
                // state sent with this session starts the token exchange. The receiver unregisters
                // after any broadcast, including one that does not match.
                if (intent.getParcelableExtra("data") != null) {
                    // The redirect URI arrives as the "data" parcelable extra of the broadcast.
                    Uri uri = (Uri) intent.getParcelableExtra("data");
                    String url = uri.toString();
                    // All three conditions must hold; for example, a matching URI whose state
                    // differs from oauthState is dropped, and null oauthState rejects every
                    // redirect.
                    if (url.contains("oauth2redirect") && url.contains("googlesites") && oauthState != null && oauthState.equals(uri.getQueryParameter("state")))
                        handleRedirect(uri.toString());
                }
                // Unregistering here makes the receiver single-use, so a second broadcast after a
                // failed match is not seen until the button is pressed again.
                try {
                    getActivity().unregisterReceiver(oauthReceiver);
                } catch (Exception e) {
                }
            }
        };

        /**
         * Code from the redirect, read on the background thread in handleRedirect.
         */
        String authCode = "";
        /**
         * Random value sent with the authorization request; null until the connect button has been
         * pressed.
         */
        String oauthState = null;
        /**
         * Written on the worker thread and read by the UI runnable that shows the error.
         */
        String errorMessage = "";
        /**
         * Session and service from the last connect press; handleRedirect uses oauthService, so
         * the button must run before any redirect is handled.
         */
        RemoteClient oauthSession = null;
        OAuth20Service oauthService = null;
        /**
         * Written on the worker thread, then read inside the UI-thread runnable that follows.
         */
        OAuth2AccessToken oauthToken = null;

        /**
         * Extracts the "code" parameter, shows a progress dialog, exchanges the code for tokens on
         * a new thread, then on the UI thread fills the Advanced tab's token fields, stores the
         * tokens and reports the result. The dialog is hidden and dismissed after either outcome.
         */
        public void handleRedirect(final String oo) {
            // Captured up front because getActivity can return null once the worker finishes if
            // the fragment has detached.
            final FragmentActivity activity = getActivity();
            final ProgressDialogHelper progressDialog = new ProgressDialogHelper(getActivity(), true);
            try {
                progressDialog.setMessage("Connecting...");
            } catch (Exception il) {
            } catch (Error il) {
            }

            try {
                Uri uri = Uri.parse(oo);
                authCode = uri.getQueryParameter("code");
                // An empty or missing code stops here with an alert, before the dialog is shown or
                // any thread starts.
                if (authCode == null || authCode.equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "The verification code seems empty. Please try again later.");
                    return;
                }
            } catch (Exception e) {
                Log.e("onActivityResult", "err", e);
                AppUtils.showAlert(getActivity(), "Error", "Error receiving data: " + e.getMessage());
            }

            try {
                progressDialog.showDialog();
            } catch (Exception il) {
            } catch (Error il) {
            }

            // The token request runs off the main thread because it is a blocking network call;
            // every view change is posted back with runOnUiThread.
            Thread newThread = new Thread(new Runnable() {
                public void run() {
                    try {
                        // Uses the service from the connect press with the code from the redirect;
                        // a failure jumps to the catch below and shows its message.
                        oauthToken = oauthService.getAccessToken(authCode);

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                // Skips the update when the fragment is no longer attached, since
                                // the views and tags below belong to it.
                                if (getActivity() == null) return;
                                AdvancedFragment fragment2 = (AdvancedFragment) activity.getSupportFragmentManager().findFragmentByTag(AppUtils.getFragmentTag(R.id.pager, 1));
                                // Writing the tokens into the Advanced fields makes them count as
                                // changes, so closing afterwards prompts to save.
                                fragment2.accessTokenField.setText(oauthToken.getAccessToken());
                                fragment2.refreshTokenField.setText(oauthToken.getRefreshToken());

                                // Stored under the edited account's unique id, the same id the
                                // Advanced tab's fillAccount uses for its preference store.
                                PreferenceStore logingmail = new PreferenceStore(activity, account.general_uniqueid);
                                String x_oauthrawresponse_old = "OAuth2AccessToken: " + oauthToken.toString();
                                logingmail.putString("access_token", oauthToken.getAccessToken());
                                logingmail.putString("refresh_token", oauthToken.getRefreshToken());
                                logingmail.putInt("expires_in", oauthToken.getExpiresIn().intValue());
                                // Expiry is the current time plus expires_in seconds in
                                // milliseconds; for 3600 seconds that is now plus 3,600,000 ms.
                                // The 1000L factor makes the product a long.
                                logingmail.putLong("expiry", (new Date().getTime() + (oauthToken.getExpiresIn().intValue() * 1000L)));
                                logingmail.putLong("date_time", new Date().getTime());
                                logingmail.putString("rawresponse", oauthToken.getRawResponse());

                                AppUtils.showAlert(activity, "Information", "You're now connected to your account.");
                            }
                        });
                    } catch (Exception UnsupportedEncodingException) {
                        Log.e("onActivityResult", "exception", UnsupportedEncodingException);
                        // Kept in a field so the posted runnable can read it.
                        errorMessage = "An error occured while verifying:\n\n" + UnsupportedEncodingException.getMessage();

                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                if (getActivity() == null) return;
                                AppUtils.showAlert(activity, "Error", errorMessage);
                            }
                        });
                    }

                    // Posted after the success or error runnable, so on the UI queue the dialog
                    // closes after the token fields are set or the error alert is raised.
                    try {
                        activity.runOnUiThread(new Runnable() {
                            public void run() {
                                try {
                                    progressDialog.hideDialog();
                                } catch (Exception il) {
                                } catch (Error il) {
                                }
                                try {
                                    progressDialog.dismissDialog();
                                } catch (Exception il) {
                                } catch (Error il) {
                                }
                            }
                        });
                    } catch (Exception il) {
                    } catch (Error il) {
                    }
                }
            });
            newThread.start();
        }

    }

    /**
     * Advanced tab: charset, connection options, start folder, and two collapsible sections for
     * token overrides and custom API data, with validation, change detection and copying into an
     * account.
     */
    public static class AdvancedFragment extends Fragment {
        ViewFactory layoutBuilder = new ViewFactory();

        /**
         * Baseline for change detection and source of the fallback timeouts and the preference
         * store id in fillAccount.
         */
        DataRemoteaccounts account = null;

        /**
         * Spinner positions line up one-to-one with charsetLabels and charsetValues.
         */
        Spinner charsetSpinner;
        /**
         * Labels shown in the spinner; only index 0 differs from the values, reading "Automatic".
         */
        String[] charsetLabels;
        String[] charsetValues;
        CheckBox keepAliveBox, followRedirectsBox, sslVerifyBox;
        EditText connectTimeoutField, readTimeoutField, startFolderField;
        LinearLayout customLoginLayout;
        CheckBox customLoginBox;
        EditText accessTokenField, refreshTokenField;
        LinearLayout customApiLayout;
        CheckBox customApiBox;
        EditText apiKeyField, apiSecretField, apiScopeField, apiCallbackField;

        @Override
        public void onDestroy() {
            super.onDestroy();
        }

        /**
         * Only the account is read from the arguments; a missing one becomes an empty account.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            try {
                if (getArguments() != null)
                    account = (DataRemoteaccounts) getArguments().getSerializable("_DataRemoteaccounts");
            } catch (Exception e) {
            }
            if (account == null)
                account = new DataRemoteaccounts();
        }

        /**
         * Builds the tab in code; each widget starts from the matching account field, and each
         * collapsible section starts hidden unless its flag is set.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            LinearLayout linearLayoutFragmentContent = layoutBuilder.createVerticalLayout(getActivity());
            ScrollView scrollView1 = layoutBuilder.createScrollView(getActivity());
            LinearLayout linearLayout1 = layoutBuilder.createVerticalLayout(getActivity());
            scrollView1.addView(linearLayout1);
            linearLayoutFragmentContent.addView(scrollView1);

            linearLayout1.setPadding(AppUtils.dpToPx(getActivity(), 10), 0, AppUtils.dpToPx(getActivity(), 10), 0);
            customLoginLayout = layoutBuilder.createVerticalLayout(getActivity());
            customApiLayout = layoutBuilder.createVerticalLayout(getActivity());

            linearLayout1.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Charset"));
            charsetSpinner = new Spinner(getActivity());
            ArrayList<String> spinnerArray = new ArrayList<String>();
            // Available charsets come as a sorted map, so the list after the empty first entry is
            // in key order.
            SortedMap<String, Charset> charsets = Charset.availableCharsets();
            spinnerArray.add("");
            for (String s_key : charsets.keySet()) {
                spinnerArray.add(s_key);
            }
            // Two separate arrays from the same list, so changing label 0 leaves value 0 as the
            // empty string meaning automatic.
            charsetLabels = spinnerArray.toArray(new String[0]);
            charsetValues = spinnerArray.toArray(new String[0]);
            charsetLabels[0] = "Automatic";
            charsetValues[0] = "";
            ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, charsetLabels);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            charsetSpinner.setAdapter(adapter);
            // Selects the first entry equal to the stored charset name; with no match, for example
            // a null name, the spinner stays at 0, "Automatic".
            for (int i = 0; i < charsetValues.length; i++)
                if (charsetValues[i].equals(account._charset_name)) {
                    charsetSpinner.setSelection(i);
                    break;
                }
            linearLayout1.addView(charsetSpinner);

            linearLayout1.addView(layoutBuilder.createSpacerTextView(getActivity()));
            linearLayout1.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connection"));
            // Each checkbox's initial state mirrors the stored flag.
            keepAliveBox = layoutBuilder.createCheckBox(getActivity(), "Enable keep connections alive", account._connection_keepalive1);
            linearLayout1.addView(keepAliveBox);
            followRedirectsBox = layoutBuilder.createCheckBox(getActivity(), "Enable follow redirects", account._connection_followredirects1);
            linearLayout1.addView(followRedirectsBox);
            sslVerifyBox = layoutBuilder.createCheckBox(getActivity(), "Enable SSL verification", account._connection_enablesslverification1);
            linearLayout1.addView(sslVerifyBox);
            linearLayout1.addView(layoutBuilder.createSpacerTextView(getActivity()));
            linearLayout1.addView(layoutBuilder.createTextView(getActivity(), "Connect timeout (ms)"));
            // Timeouts are edited as text; fillAccount later normalizes them through
            // Integer.parseInt.
            connectTimeoutField = layoutBuilder.createEditText(getActivity(), account._connection_timeout1_string);
            linearLayout1.addView(connectTimeoutField);
            linearLayout1.addView(layoutBuilder.createSpacerTextView(getActivity()));
            linearLayout1.addView(layoutBuilder.createTextView(getActivity(), "Read timeout (ms)"));
            readTimeoutField = layoutBuilder.createEditText(getActivity(), account._connection_readtimeout1_string);
            linearLayout1.addView(readTimeoutField);
            linearLayout1.addView(layoutBuilder.createSpacerTextView(getActivity()));
            linearLayout1.addView(layoutBuilder.createTextView(getActivity(), "Start folder"));
            startFolderField = layoutBuilder.createEditText(getActivity(), account._dest_startfolder);
            linearLayout1.addView(startFolderField);

            linearLayout1.addView(layoutBuilder.createSpacerTextView(getActivity()));
            linearLayout1.addView(layoutBuilder.createSeparatorTextView(getActivity(), "Connect data"));
            // The listener is attached after the box is created with its stored state, so opening
            // the tab does not trigger the information alert.
            customLoginBox = layoutBuilder.createCheckBox(getActivity(), "Set custom connect data", account._login_custom);
            linearLayout1.addView(customLoginBox);
            // Unchecking hides the section while keeping its field contents; checking shows it
            // together with a warning alert.
            customLoginBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        customLoginLayout.setVisibility(View.GONE);
                    } else {
                        customLoginLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Set the custom connect data in case the automatic connecting doesn't work. Only use if you know what you are doing.");
                    }
                }
            });
            customLoginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customLoginLayout.addView(layoutBuilder.createTextView(getActivity(), "Access token"));
            accessTokenField = layoutBuilder.createEditText(getActivity(), account._login_token);
            customLoginLayout.addView(accessTokenField);
            customLoginLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customLoginLayout.addView(layoutBuilder.createTextView(getActivity(), "Refresh token"));
            refreshTokenField = layoutBuilder.createEditText(getActivity(), account._login_refreshtoken);
            customLoginLayout.addView(refreshTokenField);
            // Added hidden and then shown only when the stored flag is set, so the layout matches
            // the checkbox on first display.
            customLoginLayout.setVisibility(View.GONE);
            linearLayout1.addView(customLoginLayout);
            if (account._login_custom)
                customLoginLayout.setVisibility(View.VISIBLE);

            linearLayout1.addView(layoutBuilder.createSpacerTextView(getActivity()));
            linearLayout1.addView(layoutBuilder.createSeparatorTextView(getActivity(), "API data"));
            // Same pattern as the connect data section: box built with its stored state, listener
            // attached afterwards, section hidden unless the flag is set.
            customApiBox = layoutBuilder.createCheckBox(getActivity(), "Use custom backend API data", account._api_custombackend1);
            linearLayout1.addView(customApiBox);
            customApiBox.setOnCheckedChangeListener(new android.widget.CompoundButton.OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!isChecked) {
                        customApiLayout.setVisibility(View.GONE);
                    } else {
                        customApiLayout.setVisibility(View.VISIBLE);
                        AppUtils.showAlert(getActivity(), "Information", "Create your own developer account and set the API information here. Only use if you know what you are doing.");
                    }
                }
            });
            customApiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customApiLayout.addView(layoutBuilder.createTextView(getActivity(), "Key"));
            apiKeyField = layoutBuilder.createEditText(getActivity(), account._api_key);
            customApiLayout.addView(apiKeyField);
            customApiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customApiLayout.addView(layoutBuilder.createTextView(getActivity(), "Secret"));
            apiSecretField = layoutBuilder.createEditText(getActivity(), account._api_secret);
            customApiLayout.addView(apiSecretField);
            customApiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customApiLayout.addView(layoutBuilder.createTextView(getActivity(), "Scope"));
            apiScopeField = layoutBuilder.createEditText(getActivity(), account._api_scope1);
            customApiLayout.addView(apiScopeField);
            customApiLayout.addView(layoutBuilder.createSpacerTextView(getActivity()));
            customApiLayout.addView(layoutBuilder.createTextView(getActivity(), "Callback"));
            apiCallbackField = layoutBuilder.createEditText(getActivity(), account._api_callback1);
            customApiLayout.addView(apiCallbackField);
            customApiLayout.setVisibility(View.GONE);
            linearLayout1.addView(customApiLayout);
            if (account._api_custombackend1)
                customApiLayout.setVisibility(View.VISIBLE);

            return linearLayoutFragmentContent;
        }

        /**
         * Returns true on failure, reporting the first problem only: empty access token, then
         * empty refresh token, then a bad start folder. Any exception, for example before the
         * views exist, also fails with an alert.
         */
        public boolean validateAdvanced() {
            try {
                if (accessTokenField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
                    return true;
                }
                if (refreshTokenField.getText().toString().trim().equals("")) {
                    AppUtils.showAlert(getActivity(), "Error", "You need to connect to your account on the 'General'.");
                    return true;
                }
                // The trimmed folder must begin and end with "/": "/" and "/docs/" pass, "/docs"
                // and "docs/" fail.
                if (!startFolderField.getText().toString().trim().startsWith("/") || !startFolderField.getText().toString().trim().endsWith("/")) {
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
         * Copies every widget value into the given account and returns it; any exception ends
         * copying early and returns the account as far as it got. Fallbacks and the preference
         * store use this tab's own account, not the parameter.
         */
        public DataRemoteaccounts fillAccount(DataRemoteaccounts account) {
            try {
                // Keyed by the stored account's unique id, matching the store written by
                // handleRedirect.
                PreferenceStore sharedPref = new PreferenceStore(getActivity(), this.account.general_uniqueid);
                // A non-integer entry keeps the stored value; " 3000 " becomes "3000" and "0300"
                // becomes "300".
                String timeout_string = this.account._connection_timeout1_string;
                try {
                    timeout_string = "" + Integer.parseInt(connectTimeoutField.getText().toString().trim());
                } catch (Exception e) {
                    timeout_string = this.account._connection_timeout1_string;
                }
                String readtimeout_string = this.account._connection_readtimeout1_string;
                try {
                    readtimeout_string = "" + Integer.parseInt(readTimeoutField.getText().toString().trim());
                } catch (Exception e) {
                    readtimeout_string = this.account._connection_readtimeout1_string;
                }

                // Index 0 maps to the empty string, meaning automatic.
                account._charset_name = charsetValues[charsetSpinner.getSelectedItemPosition()];
                account._connection_keepalive1 = keepAliveBox.isChecked();
                account._connection_followredirects1 = followRedirectsBox.isChecked();
                account._connection_enablesslverification1 = sslVerifyBox.isChecked();
                account._connection_timeout1_string = timeout_string;
                account._connection_readtimeout1_string = readtimeout_string;
                account._dest_startfolder = startFolderField.getText().toString().trim();
                account._login_custom = customLoginBox.isChecked();
                // Tokens are written to the preference store only when the text differs from the
                // account's current token, so unchanged tokens cause no write.
                if (!accessTokenField.getText().toString().trim().equals(account._login_token)) {
                    sharedPref.putString("access_token", accessTokenField.getText().toString().trim());
                    account._login_token = accessTokenField.getText().toString().trim();
                }
                if (!refreshTokenField.getText().toString().trim().equals(account._login_refreshtoken)) {
                    sharedPref.putString("refresh_token", refreshTokenField.getText().toString().trim());
                    account._login_refreshtoken = refreshTokenField.getText().toString().trim();
                }
                account._api_custombackend1 = customApiBox.isChecked();
                account._api_key = apiKeyField.getText().toString().trim();
                account._api_secret = apiSecretField.getText().toString().trim();
                account._api_scope1 = apiScopeField.getText().toString().trim();
                account._api_callback1 = apiCallbackField.getText().toString().trim();
            } catch (Exception e) {
            }
            return account;
        }

        /**
         * True when any widget differs from the stored account; text is compared trimmed, so "3000
         * " equals "3000" while "03000" counts as a change. Any exception, such as views not yet
         * created, is treated as no change.
         */
        public boolean hasAdvancedChanges() {
            try {
                // A null stored string never equals the field text, so null fields always count as
                // changed.
                if (!charsetValues[charsetSpinner.getSelectedItemPosition()].equals(account._charset_name) ||
                        keepAliveBox.isChecked() != account._connection_keepalive1 ||
                        followRedirectsBox.isChecked() != account._connection_followredirects1 ||
                        sslVerifyBox.isChecked() != account._connection_enablesslverification1 ||
                        !connectTimeoutField.getText().toString().trim().equals(account._connection_timeout1_string) ||
                        !readTimeoutField.getText().toString().trim().equals(account._connection_readtimeout1_string) ||
                        !startFolderField.getText().toString().trim().equals(account._dest_startfolder) ||
                        customLoginBox.isChecked() != account._login_custom ||
                        !accessTokenField.getText().toString().trim().equals(account._login_token) ||
                        !refreshTokenField.getText().toString().trim().equals(account._login_refreshtoken) ||
                        customApiBox.isChecked() != account._api_custombackend1 ||
                        !apiKeyField.getText().toString().trim().equals(account._api_key) ||
                        !apiSecretField.getText().toString().trim().equals(account._api_secret) ||
                        !apiScopeField.getText().toString().trim().equals(account._api_scope1) ||
                        !apiCallbackField.getText().toString().trim().equals(account._api_callback1))
                    return true;
            } catch (Exception e) {
            }
            return false;
        }
    }
}
